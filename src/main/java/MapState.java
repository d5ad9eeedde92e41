class MapState {}
