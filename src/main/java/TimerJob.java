class TimerJob {}
