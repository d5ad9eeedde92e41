class MenuManager {}
