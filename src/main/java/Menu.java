class Menu {}
