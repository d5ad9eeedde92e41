class BookmarkView {}
