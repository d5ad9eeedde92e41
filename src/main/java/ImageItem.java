class ImageItem {}
