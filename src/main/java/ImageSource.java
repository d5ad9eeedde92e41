class ImageSource {}
