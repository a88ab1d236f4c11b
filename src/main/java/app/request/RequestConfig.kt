package app.request

/** Request settings of a batch load, passed through to the client unchanged. */
class RequestConfig
