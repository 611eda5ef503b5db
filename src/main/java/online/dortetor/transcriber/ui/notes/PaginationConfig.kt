package online.dortetor.transcriber.ui.notes

// =====================================================================================
// ADVANCED PERFORMANCE DATA CLASSES
// =====================================================================================

/**
 * Configuration for advanced pagination
 */
data class PaginationConfig(
    val pageSize: Int = 50,
    val preloadThreshold: Int = 10,
    val maxPreloadedItems: Int = 200,
    val enableVirtualization: Boolean = true
)
