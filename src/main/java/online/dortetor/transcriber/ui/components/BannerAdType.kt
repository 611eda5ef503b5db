package online.dortetor.transcriber.ui.components

/**
 * Which banner placement ConditionalBannerAd shows.
 */
enum class BannerAdType {
    BOTTOM_NAVIGATION,
    RECORDING_SCREEN,
}
