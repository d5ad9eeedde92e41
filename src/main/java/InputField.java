class InputField {}
