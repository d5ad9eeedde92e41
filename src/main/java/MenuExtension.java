class MenuExtension {}
