package ge.devtool.app.model

/** The version of this running copy, compared against the releases on offer. */
const val APP_VERSION = "1.0.0"
