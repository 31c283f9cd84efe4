package model

/**
 * One install state reported by Play while an update downloads and installs.
 *
 * @property _status The install status.
 * @property bytesDownloaded Bytes downloaded so far.
 * @property totalBytesToDownload Total bytes of the update.
 * @property installErrorCode Play's InstallErrorCode, 0 when there is no error.
 */
data class DownloadInfo(
    val _status: InstallStatus,
    val bytesDownloaded: Long,
    val totalBytesToDownload: Long,
    val installErrorCode: Int
)
