package online.dortetor.transcriber.data.entity

enum class PerformanceLevel {
    FASTEST,
    FAST,
    BALANCED,
    SLOW,
    SLOWEST
}
