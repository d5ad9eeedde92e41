class Persistence {}
