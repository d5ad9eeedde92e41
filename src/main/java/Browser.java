class Browser {}
