class LinkItem {}
