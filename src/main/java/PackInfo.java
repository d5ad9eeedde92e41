class PackInfo {}
