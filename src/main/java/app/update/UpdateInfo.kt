package app.update

/** A newer release on offer: what it is, where its installer and signature are, and its notes. */
data class UpdateInfo(
    val tagName: String,
    val notes: String,
    val publishedAt: String,
    val downloadUrl: String,
    val assetName: String,
    val assetSize: Long,
    val signatureUrl: String?,
    /** Set when the installer can only be had from GitHub's asset API endpoint. */
    val requiresApiDownload: Boolean = false,
    /** The notes of every version the update brings, newest first. */
    val releaseNotes: List<ReleaseNote> = emptyList(),
)

/** The notes of one release [version]. */
data class ReleaseNote(val version: String, val notes: String)
