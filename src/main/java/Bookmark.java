class Bookmark {}
