class ListItem {}
