class BrowserCanvas {}
