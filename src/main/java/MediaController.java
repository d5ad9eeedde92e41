class MediaController {}
