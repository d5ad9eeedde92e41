class TextUtil {}
