/*
 * Tracks whether a Bluetooth headset is connected and moves voice capture onto it. Connection
 * state reaches the two StateFlows by two paths: broadcasts caught by the receiver that initialize
 * registers, and a one-time query of the headset profile proxy once it binds. startBluetoothSco
 * checks that state, then puts the audio system into communication mode and opens an SCO link.
 * stopBluetoothSco undoes those steps, and getOptimalAudioSource picks a recorder source from the
 * same state. initialize must run before the flows report anything, and release unregisters the
 * receiver, closes the proxy and stops SCO.
 */
package online.dortetor.transcriber.audio

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import timber.log.Timber

class BluetoothAudioManager(
    private val context: Context
) {
    
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * This is null on devices without Bluetooth; initialize then returns early, so no receiver or
     * proxy exists and both flows stay false and null.
     */
    private val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected for the HEADSET profile;
     * checkCurrentConnections does nothing while it is null.
     */
    private var bluetoothHeadset: BluetoothHeadset? = null
    
    /**
     * Written by the receiver, the profile listener and checkCurrentConnections, and read by
     * startBluetoothSco, isScoActive and getOptimalAudioSource; every writer sets it together with
     * _connectedBluetoothDevice.
     */
    private val _isBluetoothHeadsetConnected = MutableStateFlow(false)
    val isBluetoothHeadsetConnected: StateFlow<Boolean> = _isBluetoothHeadsetConnected
    
    private val _connectedBluetoothDevice = MutableStateFlow<BluetoothDevice?>(null)
    val connectedBluetoothDevice: StateFlow<BluetoothDevice?> = _connectedBluetoothDevice
    
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                    // A missing extra counts as STATE_DISCONNECTED, so it clears the connection.
                    // Intermediate states such as connecting or disconnecting match neither branch
                    // below and leave both flows unchanged.
                    val state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED)
                    // May be null; getDeviceName turns a null device into a fixed label, so the
                    // log lines below never throw on it.
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    
                    when (state) {
                        BluetoothHeadset.STATE_CONNECTED -> {
                            _isBluetoothHeadsetConnected.value = true
                            _connectedBluetoothDevice.value = device
                            val deviceName = getDeviceName(device)
                            Timber.d("Bluetooth headset connected: $deviceName")
                        }
                        BluetoothHeadset.STATE_DISCONNECTED -> {
                            _isBluetoothHeadsetConnected.value = false
                            _connectedBluetoothDevice.value = null
                            val deviceName = getDeviceName(device)
                            Timber.d("Bluetooth headset disconnected: $deviceName")
                        }
                    }
                }
                // SCO audio link changes are only logged and never touch the flows, so isScoActive
                // reads AudioManager.isBluetoothScoOn instead.
                BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED -> {
                    val audioState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED)
                    when (audioState) {
                        BluetoothHeadset.STATE_AUDIO_CONNECTED -> {
                            Timber.d("Bluetooth audio connected")
                        }
                        BluetoothHeadset.STATE_AUDIO_DISCONNECTED -> {
                            Timber.d("Bluetooth audio disconnected")
                        }
                    }
                }
            }
        }
    }
    
    private val bluetoothProfileListener = object : BluetoothProfile.ServiceListener {
        override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
            if (profile == BluetoothProfile.HEADSET) {
                // The cast holds because initialize requests only the HEADSET proxy and the
                // profile check guards it. A headset that was already connected before the
                // receiver was registered sends no broadcast, so checkCurrentConnections fills in
                // that state from the proxy.
                bluetoothHeadset = proxy as BluetoothHeadset
                // Check current connection state
                checkCurrentConnections()
                Timber.d("BluetoothHeadset service connected")
            }
        }
        
        override fun onServiceDisconnected(profile: Int) {
            if (profile == BluetoothProfile.HEADSET) {
                bluetoothHeadset = null
                // Clearing both flows here makes startBluetoothSco return false until a new
                // connection broadcast or a fresh proxy sets them again.
                _isBluetoothHeadsetConnected.value = false
                _connectedBluetoothDevice.value = null
                Timber.d("BluetoothHeadset service disconnected")
            }
        }
    }
    
    fun initialize() {
        // Register for Bluetooth headset connection changes
        if (bluetoothAdapter == null) {
            Timber.w("Bluetooth adapter not available")
            return
        }
        
        // The receiver's when handles exactly these two actions; any other intent falls through
        // it.
        val filter = IntentFilter().apply {
            addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
        }
        // The receiver is registered before the proxy is requested, so both paths can write the
        // flows, and whichever reports last decides their value.
        context.registerReceiver(bluetoothReceiver, filter)
        
        // Get the BluetoothHeadset proxy
        bluetoothAdapter.getProfileProxy(context, bluetoothProfileListener, BluetoothProfile.HEADSET)
    }
    
    fun release() {
        try {
            // Android throws IllegalArgumentException for a receiver that was never registered,
            // for example when initialize returned early for a missing adapter or release runs
            // twice.
            context.unregisterReceiver(bluetoothReceiver)
        } catch (e: IllegalArgumentException) {
            Timber.w("Bluetooth receiver not registered")
        }
        
        bluetoothAdapter?.let { adapter ->
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset)
        }
        
        // This runs even if SCO was never started, so release always resets the audio mode to
        // MODE_NORMAL unless that call throws.
        stopBluetoothSco()
    }
    
    /**
     * Returns true once the routing steps ran without throwing, not once SCO is confirmed up;
     * waitForScoConnection polls for that. Returns false when no headset is flagged connected or
     * any outer step throws.
     */
    fun startBluetoothSco(): Boolean {
        if (!isBluetoothHeadsetConnected.value) {
            Timber.w("⚠️ BLUETOOTH FORCE: No headset connected")
            return false
        }
        
        return try {
            val deviceName = getDeviceName(_connectedBluetoothDevice.value)
            
            // 🔥 CRITICAL FIXES FOR FORCE BLUETOOTH MICROPHONE ROUTING
            
            // 1. Set audio mode FIRST - CRITICAL for routing conflicts
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            
            // 2. Disable speaker to prevent conflicts
            audioManager.isSpeakerphoneOn = false
            
            // 3. Modern API routing (Android 12+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31+ this takes the first listed communication device of SCO type. If none
                // is listed, nothing is set, and the SCO calls below still run. A failure here is
                // only logged.
                try {
                    val communicationDevices = audioManager.availableCommunicationDevices
                    val bluetoothDevice = communicationDevices.find { 
                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO 
                    }
                    bluetoothDevice?.let { device ->
                        val result = audioManager.setCommunicationDevice(device)
                        Timber.d("[BT-ROUTING-FIX] 🔊 MODERN ROUTING: setCommunicationDevice result: $result for $deviceName")
                    }
                } catch (e: Exception) {
                    Timber.w(e, "Modern routing failed, falling back to legacy")
                }
            }
            
            // 4. Start SCO connection if not already active
            if (!audioManager.isBluetoothScoOn) {
                // This runs only while isBluetoothScoOn is false, so repeated calls don't restart
                // a live link. The 200 ms sleep that follows blocks the calling thread.
                audioManager.startBluetoothSco()
                // 5. Give SCO time to establish (critical timing)
                Thread.sleep(200)
                Timber.d("[BT-ROUTING-FIX] 🎧 BLUETOOTH FORCE: Started SCO to $deviceName")
            } else {
                Timber.d("[BT-ROUTING-FIX] 🎧 BLUETOOTH FORCE: SCO already active for $deviceName")
            }
            
            // 6. ADDITIONAL FORCE ROUTING: Set specific Bluetooth device routing hints
            try {
                // Look for a Bluetooth SCO input device
                val audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
                // The SCO input lookup only logs the product name; recording does not select this
                // device.
                val bluetoothInputDevice = audioDevices.find { 
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO 
                }
                
                // Log the exact device we're targeting
                bluetoothInputDevice?.let {
                    Timber.d("[BT-ROUTING-FIX] 🔊 BLUETOOTH FORCE: Found Bluetooth input device: ${it.productName}")
                }
                
            } catch (e: Exception) {
                Timber.w(e, "Could not set additional Bluetooth routing hints")
            }
            
            Timber.d("[BT-ROUTING-FIX] 🔊 BLUETOOTH FORCE: Audio routing configured for $deviceName")
            // Reaching this line means no step threw; it says nothing about whether SCO actually
            // came up.
            true
            
        } catch (e: Exception) {
            Timber.e(e, "❌ BLUETOOTH FORCE: Failed to configure audio routing")
            false
        }
    }
    
    /**
     * Undoes startBluetoothSco in reverse order: clear the communication device, stop SCO, then
     * restore MODE_NORMAL. Errors are logged and swallowed, so callers get no failure signal. If
     * stopping SCO throws, the mode reset is skipped.
     */
    fun stopBluetoothSco() {
        try {
            // Clear modern communication device (Android 12+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    audioManager.clearCommunicationDevice()
                    Timber.d("🔇 MODERN ROUTING: Cleared communication device")
                } catch (e: Exception) {
                    Timber.w(e, "Failed to clear communication device")
                }
            }
            
            // Stopped outside the guard too, so a start whose link never came up is withdrawn.
            // The isBluetoothScoOn guard means a second call only logs "already inactive" and
            // still resets the mode.
            audioManager.stopBluetoothSco()
            if (audioManager.isBluetoothScoOn) {
                audioManager.isBluetoothScoOn = false
                Timber.d("🔇 BLUETOOTH AUDIO: Stopped SCO connection")
            } else {
                Timber.d("🔇 BLUETOOTH AUDIO: SCO already inactive")
            }
            
            // Always reset mode when stopping
            audioManager.mode = AudioManager.MODE_NORMAL
            Timber.d("🔇 AUDIO CLEANUP: Mode reset to NORMAL")
        } catch (e: Exception) {
            Timber.e(e, "❌ BLUETOOTH AUDIO: Failed to stop SCO")
        }
    }
    
    /**
     * Both conditions must hold: SCO on while no headset is tracked, or a tracked headset without
     * SCO, gives false.
     */
    fun isScoActive(): Boolean {
        return audioManager.isBluetoothScoOn && isBluetoothHeadsetConnected.value
    }
    
    /**
     * Precedence is Bluetooth flag, then wired headset, then built-in microphone. The last two
     * both return MIC and differ only in the log. The Bluetooth branch returns VOICE_COMMUNICATION
     * whether or not SCO is active.
     */
    fun getOptimalAudioSource(): Int {
        return when {
            isBluetoothHeadsetConnected.value -> {
                // Bluetooth headset connected - FORCING microphone capture through headset
                val deviceName = getDeviceName(_connectedBluetoothDevice.value)
                // The SCO status only labels the log and does not change the returned source.
                val scoStatus = if (audioManager.isBluetoothScoOn) "SCO Active" else "FORCING without SCO"
                Timber.d("[BT-ROUTING-FIX] 📡 AUDIO SOURCE: Bluetooth microphone ($deviceName) - $scoStatus")
                Timber.d("[BT-ROUTING-FIX] 🔥 FORCE BLUETOOTH: Using AudioSource 7 (VOICE_COMMUNICATION)")
                MediaRecorder.AudioSource.VOICE_COMMUNICATION // FORCE Bluetooth microphone
            }
            audioManager.isWiredHeadsetOn -> {
                // Wired headset connected - use its microphone
                Timber.d("🎧 AUDIO SOURCE: Wired headset microphone")
                MediaRecorder.AudioSource.MIC
            }
            else -> {
                // Default to built-in microphone when no headset connected
                Timber.d("📱 AUDIO SOURCE: Built-in device microphone")
                MediaRecorder.AudioSource.MIC
            }
        }
    }
    
    /**
     * Polls isBluetoothScoOn every 50 ms until it is true or maxWaitMs has passed. With the
     * default of 1000 ms, that is about 20 checks, and the last sleep can push the total slightly
     * past 1000.
     */
    fun waitForScoConnection(maxWaitMs: Long = 1000L): Boolean {
        val startTime = System.currentTimeMillis()
        var routingConfirmed = false
        
        // The elapsed time is checked before each sleep, so a maxWaitMs of 0 or less skips waiting
        // and reads the flag once.
        while (!audioManager.isBluetoothScoOn && (System.currentTimeMillis() - startTime) < maxWaitMs) {
            Thread.sleep(50) // Check every 50ms
        }
        
        val scoSuccess = audioManager.isBluetoothScoOn
        
        // Verify actual audio routing
        try {
            // communicationDevice exists only on API 31+; below that currentDevice is null and the
            // check rests on the SCO input list alone.
            val currentDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.communicationDevice
            } else null
            
            // Check if Bluetooth input device is active
            val bluetoothInputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
                .filter { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
            
            // For example, on API 30 with one SCO input listed, currentDevice is null but the list
            // is non-empty, so the result is true.
            routingConfirmed = currentDevice?.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || 
                              bluetoothInputs.isNotEmpty()
            
            Timber.d("[BT-ROUTING-FIX] 🔍 ROUTING CHECK: SCO=$scoSuccess, BluetoothInputs=${bluetoothInputs.size}, CurrentDevice=${currentDevice?.productName}")
            
        } catch (e: Exception) {
            Timber.w(e, "Could not verify audio routing")
        }
        
        val elapsed = System.currentTimeMillis() - startTime
        Timber.d("[BT-ROUTING-FIX] 🕰️ SCO WAIT: ${if (scoSuccess) "SUCCESS" else "TIMEOUT"} after ${elapsed}ms, Routing: $routingConfirmed")
        
        // The result depends only on the SCO flag; routingConfirmed feeds the log above.
        return scoSuccess
    }
    
    /**
     * A null device list leaves both flows as they were, and an empty one clears them. A
     * SecurityException, raised for example on API 31+ without BLUETOOTH_CONNECT, is logged and
     * changes nothing.
     */
    private fun checkCurrentConnections() {
        try {
            bluetoothHeadset?.let { headset ->
                val connectedDevices = headset.connectedDevices
                if (connectedDevices != null) {
                    if (connectedDevices.isNotEmpty()) {
                        _isBluetoothHeadsetConnected.value = true
                        // With several headsets connected, only the first in the proxy's list is
                        // tracked.
                        _connectedBluetoothDevice.value = connectedDevices.first()
                        val deviceName = getDeviceName(connectedDevices.first())
                        Timber.d("Found connected Bluetooth headset: $deviceName")
                    } else {
                        _isBluetoothHeadsetConnected.value = false
                        _connectedBluetoothDevice.value = null
                    }
                }
            }
        } catch (e: SecurityException) {
            Timber.e(e, "Security exception checking Bluetooth connections")
        }
    }
    
    /**
     * Gives "Bluetooth Device" for a null device, a missing permission or a SecurityException, and
     * "Unknown Device" when the name is null. It is used only for log text.
     */
    private fun getDeviceName(device: BluetoothDevice?): String {
        return if (device != null && hasBluetoothConnectPermission()) {
            try {
                device.name ?: "Unknown Device"
            } catch (e: SecurityException) {
                "Bluetooth Device"
            }
        } else {
            "Bluetooth Device"
        }
    }
    
    /**
     * Below API 31 there is no runtime BLUETOOTH_CONNECT permission to check, so the result is
     * always true there.
     */
    private fun hasBluetoothConnectPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == 
                PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }
}
