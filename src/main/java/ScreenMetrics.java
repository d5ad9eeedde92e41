class ScreenMetrics {}
