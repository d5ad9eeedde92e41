class Notifier {}
