package ge.devtool.app.model

import kotlinx.serialization.json.Json

/** The JSON of GitHub's and the mirror's answers, which carry keys the code doesn't read. */
val wireJson = Json { ignoreUnknownKeys = true }
