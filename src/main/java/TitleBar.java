class TitleBar {}
