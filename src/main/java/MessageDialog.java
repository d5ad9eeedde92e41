class MessageDialog {}
