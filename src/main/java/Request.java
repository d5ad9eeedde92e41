class Request {}
