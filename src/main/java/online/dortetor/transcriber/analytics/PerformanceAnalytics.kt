/*
 * Keeps one app-wide object that samples JVM heap, device memory and battery state, times app
 * startup and single operations, and counts errors per feature, sending each measurement as a
 * Bundle through AnalyticsManager.logNavigationEvent. The state is shared across calls:
 * appStartTime is set by markAppStartBegin and read by logAppStartupCompleted, so the begin call
 * must come first. errorCounts grows with each trackError call and feeds both the alert check and
 * getErrorStats. baselineMemoryMb is set by the first memory snapshot and compared against by
 * later ones. The logging methods catch their own exceptions and report them to Timber, but
 * trackOperationMemory does not catch, and neither do the getters.
 */
package online.dortetor.transcriber.analytics

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.os.Bundle
import timber.log.Timber

/**
 * Performance Analytics Tracker
 * Monitors app performance metrics
 */
class PerformanceAnalytics private constructor(private val context: Context) {
    
    companion object {
        @Volatile
        private var INSTANCE: PerformanceAnalytics? = null
        
        /**
         * Uses double-checked locking: the second null check inside synchronized stops two threads
         * that both saw null from building two instances. Only the application context is kept, so
         * the singleton does not hold on to the caller's Activity or Service.
         */
        fun getInstance(context: Context): PerformanceAnalytics {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: PerformanceAnalytics(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
        
        // Memory thresholds (MB)
        private const val MEMORY_WARNING_THRESHOLD_MB = 100
        /**
         * getMemoryInfo compares available device memory against these limits with strict
         * less-than. For example, 40 MB gives pressure 3, 75 MB gives 2, and 100 MB or more gives
         * 1.
         */
        private const val MEMORY_CRITICAL_THRESHOLD_MB = 50
        
        // Battery thresholds (%)
        private const val BATTERY_LOW_THRESHOLD = 15
        /**
         * Both battery methods use these with strict less-than, so a level of 4 counts as
         * critical, 5 through 14 as low, and 15 counts as neither.
         */
        private const val BATTERY_CRITICAL_THRESHOLD = 5
        
        // Error rate thresholds (errors per minute)
        private const val ERROR_RATE_WARNING = 5
        /**
         * trackError compares the per-minute rate with >=, so 10 or more raises a critical alert
         * and 5 through 9 raises a warning.
         */
        private const val ERROR_RATE_CRITICAL = 10
    }
    
    /**
     * Each of these is lazy, so the manager and the system services are looked up only on first
     * use and not in the constructor.
     */
    private val analyticsManager by lazy { AnalyticsManager.getInstance(context) }
    private val activityManager by lazy { context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager }
    /**
     * The safe cast yields null when the service is missing. The battery helpers then fall back to
     * -1 rather than throwing.
     */
    private val batteryManager by lazy { context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager }
    
    // Performance state variables
    private var appStartTime = 0L
    /**
     * Starts true and is cleared by logAppStartupCompleted, which also reads it as its default
     * argument. As a result, only the first default call in the process reports a cold start.
     */
    private var coldStart = true
    /**
     * Keys have the form "feature:errorType". Nothing in this class removes entries, so the counts
     * cover the whole life of the instance.
     */
    private val errorCounts = mutableMapOf<String, Int>()
    /**
     * Is a val fixed when the singleton is built, so every error rate is averaged from creation
     * time onward, not over a sliding window.
     */
    private val errorWindowStart = System.currentTimeMillis()
    /**
     * Zero means no baseline yet, and logMemorySnapshot fills it in on its first call.
     */
    private var baselineMemoryMb = 0L
    
    /**
     * Every size is in whole megabytes, because getMemoryInfo truncates with integer division.
     */
    data class MemoryInfo(
        val usedMemMb: Long,
        val maxMemMb: Long,
        val availMemMb: Long,
        val totalMemMb: Long,
        val memoryPressure: Int, // 1=normal, 2=low, 3=critical
        val isLowMemory: Boolean
    )
    
    /**
     * Log app startup performance
     */
    fun logAppStartupCompleted(isColdStart: Boolean = this.coldStart) {
        try {
            // appStartTime stays 0 until markAppStartBegin runs, so the duration is only
            // meaningful after that call.
            val startupDuration = System.currentTimeMillis() - appStartTime
            val memInfo = getMemoryInfo()
            
            val bundle = Bundle().apply {
                putLong("startup_duration_ms", startupDuration)
                putBoolean("is_cold_start", isColdStart)
                putString("startup_type", if (isColdStart) "cold" else "warm")
                putLong("available_memory_mb", memInfo.availMemMb)
                putLong("total_memory_mb", memInfo.totalMemMb)
                putInt("memory_pressure", memInfo.memoryPressure)
                putLong("timestamp", System.currentTimeMillis())
            }
            
            // After this event is sent, coldStart is set to false, so later calls that rely on the
            // default argument report a warm start.
            analyticsManager.logNavigationEvent("app_startup_completed", bundle)
            
            // Mark next start as warm
            this.coldStart = false
            
            Timber.d("App startup completed: ${if (isColdStart) "COLD" else "WARM"} start in ${startupDuration}ms")
            
        } catch (e: Exception) {
            Timber.e(e, "Failed to log app startup")
        }
    }
    
    /**
     * Log battery level and charging status
     */
    fun logBatterySnapshot(context: String = "periodic") {
        try {
            val batteryLevel = getBatteryLevel()
            val isCharging = isCharging()
            
            val bundle = Bundle().apply {
                putString("snapshot_context", context)
                putInt("battery_level_percent", batteryLevel)
                putBoolean("is_charging", isCharging)
                putString("battery_health", getBatteryHealth())
                putString("charge_status", getChargeStatus())
                // Sorts the level into a band. For example, 30 gives "medium" and 72 gives "good".
                // Without a BatteryManager the level is -1, which lands in "critical".
                putString("battery_state", when {
                    batteryLevel < BATTERY_CRITICAL_THRESHOLD -> "critical"
                    batteryLevel < BATTERY_LOW_THRESHOLD -> "low"
                    batteryLevel < 50 -> "medium"
                    else -> "good"
                })
                putLong("timestamp", System.currentTimeMillis())
            }
            
            analyticsManager.logNavigationEvent("battery_snapshot", bundle)
            
        } catch (e: Exception) {
            Timber.e(e, "Failed to log battery snapshot")
        }
    }
    
    /**
     * Log memory usage for performance profiling
     */
    fun logMemorySnapshot(context: String) {
        try {
            val memInfo = getMemoryInfo()
            
            val bundle = Bundle().apply {
                putString("snapshot_context", context)
                putLong("used_memory_mb", memInfo.usedMemMb)
                putLong("max_memory_mb", memInfo.maxMemMb)
                putLong("available_memory_mb", memInfo.availMemMb)
                putLong("total_device_memory_mb", memInfo.totalMemMb)
                putInt("memory_pressure", memInfo.memoryPressure)
                putBoolean("is_low_memory", memInfo.isLowMemory)
                // Uses float division, so a zero maxMemMb gives Infinity or NaN rather than
                // throwing. For example, 64 MB used out of a 256 MB maximum gives 25.0.
                putFloat("memory_usage_percentage", (memInfo.usedMemMb.toFloat() / memInfo.maxMemMb.toFloat()) * 100)
                putLong("timestamp", System.currentTimeMillis())
            }
            
            analyticsManager.logNavigationEvent("memory_snapshot", bundle)
            
            // Check for memory leaks by comparing with baseline
            if (baselineMemoryMb == 0L) {
                baselineMemoryMb = memInfo.usedMemMb
            } else {
                val memoryIncrease = memInfo.usedMemMb - baselineMemoryMb
                if (memoryIncrease > 50) { // 50MB increase from baseline
                    Timber.w("Memory usage increased by ${memoryIncrease}MB from baseline")
                }
            }
            
        } catch (e: Exception) {
            Timber.e(e, "Failed to log memory snapshot")
        }
    }
    
    /**
     * Log network connectivity changes
     */
    fun logNetworkConnectivityChange(isConnected: Boolean, networkType: String) {
        try {
            val bundle = Bundle().apply {
                putBoolean("is_connected", isConnected)
                putString("network_type", networkType)
                putLong("timestamp", System.currentTimeMillis())
            }
            
            analyticsManager.logNavigationEvent("network_connectivity_change", bundle)
            
        } catch (e: Exception) {
            Timber.e(e, "Failed to log network connectivity change")
        }
    }
    
    /**
     * Log network operation performance
     */
    fun logNetworkOperation(
        operationType: String,
        bytesSent: Long,
        bytesReceived: Long,
        durationMs: Long,
        success: Boolean
    ) {
        try {
            val bundle = Bundle().apply {
                putString("operation_type", operationType)
                putLong("bytes_sent", bytesSent)
                putLong("bytes_received", bytesReceived)
                putLong("total_bytes", bytesSent + bytesReceived)
                putLong("duration_ms", durationMs)
                putBoolean("success", success)
                
                if (success && durationMs > 0) {
                    // Bits per millisecond are the same as kilobits per second, so no extra
                    // scaling is needed. For example, 50,000 bytes over 200 ms gives 400,000 bits
                    // / 200 = 2000. The guard skips the value on failure and avoids dividing by
                    // zero.
                    putLong("throughput_kbps", ((bytesSent + bytesReceived) * 8) / durationMs) // kbits per second
                }
                
                putLong("timestamp", System.currentTimeMillis())
            }
            
            analyticsManager.logNavigationEvent("network_operation", bundle)
            
        } catch (e: Exception) {
            Timber.e(e, "Failed to log network operation")
        }
    }
    
    /**
     * Mark the beginning of app startup for metrics collection
     */
    fun markAppStartBegin() {
        // Records the reference time that logAppStartupCompleted subtracts from, so this call must
        // come before that one.
        appStartTime = System.currentTimeMillis()
        Timber.d("PerformanceAnalytics: App start marked at $appStartTime")
    }
    
    /**
     * Track error occurrence for rate monitoring
     */
    fun trackError(featureName: String, errorType: String, isCritical: Boolean = false) {
        try {
            val errorKey = "$featureName:$errorType"
            // The missing-key case starts at 0, so the first error of a given kind stores 1.
            errorCounts[errorKey] = (errorCounts[errorKey] ?: 0) + 1
            
            val bundle = Bundle().apply {
                putString("feature_name", featureName)
                putString("error_type", errorType)
                putBoolean("is_critical", isCritical)
                putInt("error_count_this_session", errorCounts[errorKey] ?: 1)
                putLong("timestamp", System.currentTimeMillis())
            }
            
            analyticsManager.logNavigationEvent("feature_error_occurred", bundle)
            
            // Check error rate
            val errorRate = calculateErrorRate(featureName)
            if (errorRate >= ERROR_RATE_CRITICAL) {
                Timber.e("CRITICAL: High error rate detected for $featureName: $errorRate errors/min")
                logErrorRateAlert(featureName, errorRate, "critical")
            } else if (errorRate >= ERROR_RATE_WARNING) {
                Timber.w("WARNING: Elevated error rate for $featureName: $errorRate errors/min")
                logErrorRateAlert(featureName, errorRate, "warning")
            }
            
        } catch (e: Exception) {
            Timber.e(e, "Failed to track error")
        }
    }
    
    /**
     * Get error statistics for a feature
     */
    fun getErrorStats(featureName: String): ErrorStats {
        // Matching on "name:" keeps a feature named "Rec" from picking up keys that belong to
        // "Record".
        val featureErrors = errorCounts.filterKeys { it.startsWith("$featureName:") }
        val totalErrors = featureErrors.values.sum()
        val errorRate = calculateErrorRate(featureName)
        
        return ErrorStats(
            featureName = featureName,
            totalErrors = totalErrors,
            errorRate = errorRate,
            errorsByType = featureErrors
        )
    }
    
    /**
     * Get current memory information
     */
    fun getMemoryInfo(): MemoryInfo {
        // usedMemMb and maxMemMb describe this process's JVM heap. availMemMb and totalMemMb come
        // from ActivityManager and describe the whole device.
        val runtime = Runtime.getRuntime()
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        
        val usedMemMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
        val maxMemMb = runtime.maxMemory() / (1024 * 1024)
        val availMemMb = memoryInfo.availMem / (1024 * 1024)
        val totalMemMb = memoryInfo.totalMem / (1024 * 1024)
        
        // Pressure depends only on available device memory and ignores heap usage.
        val memoryPressure = when {
            availMemMb < MEMORY_CRITICAL_THRESHOLD_MB -> 3 // Critical
            availMemMb < MEMORY_WARNING_THRESHOLD_MB -> 2 // Low
            else -> 1 // Normal
        }
        
        return MemoryInfo(
            usedMemMb = usedMemMb,
            maxMemMb = maxMemMb,
            availMemMb = availMemMb,
            totalMemMb = totalMemMb,
            memoryPressure = memoryPressure,
            isLowMemory = memoryInfo.lowMemory
        )
    }
    
    /**
     * Monitor memory usage during a specific operation
     */
    fun trackOperationMemory(operationName: String, operation: () -> Unit) {
        // The finally block sends the event even when operation throws, and the exception still
        // reaches the caller. An exception raised while logging here is not caught.
        val beforeMemory = getMemoryInfo()
        val startTime = System.currentTimeMillis()
        
        try {
            operation()
        } finally {
            val afterMemory = getMemoryInfo()
            val duration = System.currentTimeMillis() - startTime
            // Can be negative when garbage collection frees heap during the operation.
            val memoryDelta = afterMemory.usedMemMb - beforeMemory.usedMemMb
            
            val bundle = Bundle().apply {
                putString("operation_name", operationName)
                putLong("memory_delta_mb", memoryDelta)
                putLong("operation_duration_ms", duration)
                putLong("start_memory_mb", beforeMemory.usedMemMb)
                putLong("end_memory_mb", afterMemory.usedMemMb)
                putLong("timestamp", System.currentTimeMillis())
            }
            
            analyticsManager.logNavigationEvent("operation_memory_impact", bundle)
        }
    }
    
    // Private helper methods
    private fun calculateErrorRate(featureName: String): Int {
        // Counts only whole minutes, so for the first minute after creation the method returns 0
        // and no alert can fire. For example, 12 errors after 2.9 minutes gives 12 / 2 = 6, which
        // is a warning.
        val windowDuration = System.currentTimeMillis() - errorWindowStart
        val windowMinutes = (windowDuration / 60000).toInt()
        
        if (windowMinutes == 0) return 0
        
        val recentErrors = errorCounts.filterKeys { it.startsWith("$featureName:") }.values.sum()
        return recentErrors / windowMinutes
    }
    
    /**
     * Sends the alert as its own event, separate from the per-error event that trackError has
     * already logged.
     */
    private fun logErrorRateAlert(featureName: String, errorRate: Int, severity: String) {
        val bundle = Bundle().apply {
            putString("feature_name", featureName)
            putInt("error_rate_per_minute", errorRate)
            putString("severity", severity)
            putLong("timestamp", System.currentTimeMillis())
        }
        
        analyticsManager.logNavigationEvent("error_rate_alert", bundle)
    }
    
    /**
     * Asks BatteryManager for the capacity percentage and returns -1 when the service is
     * unavailable.
     */
    private fun getBatteryLevel(): Int {
        return batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
    }
    
    /**
     * An unavailable service gives a status of -1, which matches neither constant, so the method
     * reports not charging.
     */
    private fun isCharging(): Boolean {
        val status = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS) ?: -1
        return status == BatteryManager.BATTERY_STATUS_CHARGING || 
               status == BatteryManager.BATTERY_STATUS_FULL
    }
    
    private fun getBatteryHealth(): String {
        return "unknown"
    }
    
    /**
     * Branches are checked in order, so a charging device at 100 reports "charging", and "full"
     * appears only when it is not charging. Each branch reads the battery level again. For
     * example, a level of 10 while not charging gives "low".
     */
    private fun getChargeStatus(): String {
        return when {
            isCharging() -> "charging"
            getBatteryLevel() == 100 -> "full"
            getBatteryLevel() < BATTERY_CRITICAL_THRESHOLD -> "critical"
            getBatteryLevel() < BATTERY_LOW_THRESHOLD -> "low"
            else -> "discharging"
        }
    }
    
    // Data classes for performance metrics
    
    data class ErrorStats(
        val featureName: String,
        val totalErrors: Int,
        val errorRate: Int, // errors per minute
        val errorsByType: Map<String, Int>
    )
}
