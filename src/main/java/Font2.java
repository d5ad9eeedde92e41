class Font2 {}
