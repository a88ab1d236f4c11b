package app.request

/** Options of a batch load, passed through to the client unchanged. */
class ConfigOptions
