/*
 * Puts a draggable launcher-icon view over other apps and, while the stored shake setting is on,
 * listens to the accelerometer; both a tap and a strong shake end in openQuickRecord. The overlay
 * is added only in onCreate, and only if overlay permission is granted at that moment. A settings
 * collector in the service's main-thread scope registers and unregisters the sensor listener.
 * onDestroy cancels that scope before releasing the sensor and removing the view, so a late
 * setting update cannot register the listener again.
 */
package online.dortetor.transcriber.bubble

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.ImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import online.dortetor.transcriber.R
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Floating record bubble drawn over other apps (needs the overlay permission). Tapping it, or
 * shaking the device while shake-to-record is on, opens the app on a quick recording, the same
 * way as the "Quick Record" launcher shortcut.
 */
class FloatingBubbleService : Service(), SensorEventListener {

    companion object {
        /**
         * Measured against the acceleration magnitude divided by standard gravity. A resting
         * device reads about 1 g; 30 m/s² gives about 3.06 g and counts as a shake.
         */
        private const val SHAKE_THRESHOLD_G = 2.7f
        /**
         * One shake produces many sensor events, and this pause lets only the first of them open
         * the recording.
         */
        private const val SHAKE_PAUSE_MS = 1500L

        fun start(context: Context) {
            context.startService(Intent(context, FloatingBubbleService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FloatingBubbleService::class.java))
        }
    }

    /**
     * The Main dispatcher means the collector registers and unregisters the sensor on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var windowManager: WindowManager? = null
    private var bubble: ImageView? = null
    private var sensorManager: SensorManager? = null
    private var lastShakeAt = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Permission is checked only here, so a permission granted later shows the bubble only
        // after the service is created again.
        if (Settings.canDrawOverlays(this)) addBubble()
        // Follows the stored setting, so a change made while the bubble runs takes effect at once.
        scope.launch {
            SettingsPreferencesManager(applicationContext).shakeToRecordFlow.collect { enabled ->
                if (enabled) listenForShakes() else stopShakeListening()
            }
        }
    }

    /**
     * After the system kills it, the service is recreated and onCreate runs again, re-checking
     * permission and the setting.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        scope.cancel()
        stopShakeListening()
        // removeView runs only when a bubble was actually added.
        bubble?.let { windowManager?.removeView(it) }
        bubble = null
        super.onDestroy()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun addBubble() {
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        // 56 dp converted to pixels, used for both width and height.
        val size = (56 * resources.displayMetrics.density).toInt()
        val params = WindowManager.LayoutParams(
            size, size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = 0
            // Starts at the left edge, three bubble heights below the top.
            y = size * 3
        }
        val view = ImageView(this).apply {
            setImageResource(R.drawable.ic_launcher)
            contentDescription = getString(R.string.start_recording)
        }
        // Drag to move; a touch that barely moves counts as a tap.
        var downX = 0f
        var downY = 0f
        var startX = 0
        var startY = 0
        // Returning true consumes every event, so no click listener would fire; a tap is detected
        // on ACTION_UP instead.
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX; downY = event.rawY; startX = params.x; startY = params.y
                }
                MotionEvent.ACTION_MOVE -> {
                    // Raw screen coordinates are used because the view moves with the finger, so
                    // view-relative coordinates would keep shifting.
                    params.x = startX + (event.rawX - downX).toInt()
                    params.y = startY + (event.rawY - downY).toInt()
                    wm.updateViewLayout(v, params)
                }
                MotionEvent.ACTION_UP -> {
                    // The 10 is in raw pixels, not dp, so the tap tolerance is smaller in physical
                    // size on denser screens.
                    if (abs(event.rawX - downX) < 10 && abs(event.rawY - downY) < 10) openQuickRecord()
                }
            }
            true
        }
        wm.addView(view, params)
        windowManager = wm
        bubble = view
    }

    private fun openQuickRecord() {
        // Carries the same extra as the launcher shortcut. CLEAR_TASK replaces any existing task
        // of the app, so the quick recording opens on a fresh start.
        val intent = Intent(Intent.ACTION_MAIN)
            .setClassName(this, "online.dortetor.transcriber.MainActivity")
            .putExtra("shortcut_action", "action_quick_record")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    private fun listenForShakes() {
        // A repeated true from the settings flow does not register the listener a second time.
        if (sensorManager != null) return
        val sm = getSystemService(SENSOR_SERVICE) as SensorManager
        // Without an accelerometer, sensorManager stays null, so the next true emission tries
        // again.
        val accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
        sensorManager = sm
    }

    private fun stopShakeListening() {
        sensorManager?.unregisterListener(this)
        sensorManager = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = Triple(event.values[0], event.values[1], event.values[2])
        // For example, values of (0, 9.8, 29) have a magnitude of about 30.6 m/s², or about 3.1 g,
        // which is above the threshold.
        val gForce = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
        val now = System.currentTimeMillis()
        if (gForce > SHAKE_THRESHOLD_G && now - lastShakeAt > SHAKE_PAUSE_MS) {
            lastShakeAt = now
            openQuickRecord()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
