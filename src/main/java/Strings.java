class Strings {}
