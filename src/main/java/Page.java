class Page {}
