class PageCache {}
