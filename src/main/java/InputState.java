class InputState {}
