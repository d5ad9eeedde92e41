class LoadProgress {}
