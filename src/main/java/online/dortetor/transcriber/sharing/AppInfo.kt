package online.dortetor.transcriber.sharing

/**
 * Information about a resolved app
 */
data class AppInfo(
    val packageName: String,
    val appName: String,
    val platformType: PlatformType
)
