package online.dortetor.transcriber.ui.components

/**
 * 顶部通知状态
 */
data class TopNotificationState(
    val message: String = "",
    val icon: String = "🎙️",
    val isVisible: Boolean = false,
    /** 最近一次转写的文本 */
    val transcribedText: String? = null,
)
