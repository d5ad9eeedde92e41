class Activation {}
