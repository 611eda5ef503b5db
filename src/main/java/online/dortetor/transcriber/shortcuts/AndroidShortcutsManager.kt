/*
 * Publishes two dynamic launcher shortcuts, quick record and new note, that open MainActivity with
 * a string extra naming the action, and turns that extra back into a ShortcutAction on launch.
 * Each recognised launch reports the shortcut to ShortcutManager and bumps a usage count and
 * last-used time. These are kept in the private 'shortcuts_config' SharedPreferences, which
 * getShortcutConfig reads and saveShortcutConfig writes back whole. createQuickRecordShortcuts
 * must run before any shortcut carries the extra, and disableShortcuts removes the set. Failures
 * in system calls are logged through Timber rather than thrown.
 */
package online.dortetor.transcriber.shortcuts

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import online.dortetor.transcriber.MainActivity
import online.dortetor.transcriber.R
import timber.log.Timber

/**
 * Manages Android App Shortcuts for quick recording access
 * Provides long-press shortcuts for "Quick Record" and "New Note" actions
 */
class AndroidShortcutsManager(private val context: Context) {
    
    /**
     * The IDs name the shortcuts to ShortcutManager, while the action values travel in the intent
     * extra keyed by INTENT_EXTRA_SHORTCUT_ACTION; handleShortcutIntent matches on the action
     * values only.
     */
    companion object {
        const val SHORTCUT_QUICK_RECORD = "quick_record"
        const val SHORTCUT_NEW_NOTE = "new_note"
        const val INTENT_EXTRA_SHORTCUT_ACTION = "shortcut_action"
        const val ACTION_QUICK_RECORD = "action_quick_record"
        const val ACTION_NEW_NOTE = "action_new_note"
    }
    
    /**
     * Check if app shortcuts are supported on this device
     */
    fun areShortcutsSupported(): Boolean {
        // Reports support unconditionally, without querying the device.
        return true
    }
    
    /**
     * Get shortcuts configuration
     */
    private fun getShortcutConfig(): AndroidShortcutConfig {
        val prefs = context.getSharedPreferences("shortcuts_config", Context.MODE_PRIVATE)
        return AndroidShortcutConfig(
            shortcutUsageCount = prefs.getInt("usage_count", 0),
            lastUsedTimestamp = prefs.getLong("last_used", 0),
            preferredRecordingMode = try {
                // valueOf throws on a stored name that matches no enum constant, and the catch
                // then falls back to NEW_NOTE, as happens when the key is missing.
                PreferredRecordingMode.valueOf(
                    prefs.getString("preferred_mode", PreferredRecordingMode.NEW_NOTE.name)
                    ?: PreferredRecordingMode.NEW_NOTE.name
                )
            } catch (e: Exception) {
                PreferredRecordingMode.NEW_NOTE
            }
        )
    }
    
    /**
     * Report shortcut usage to the system and update usage tracking
     */
    private fun reportShortcutUsed(shortcutId: String) {
        try {
            val shortcutManager = context.getSystemService(ShortcutManager::class.java)
            // A null service skips the system report, but the local counter below is still
            // updated.
            shortcutManager?.reportShortcutUsed(shortcutId)
            
            // Update usage tracking
            val config = getShortcutConfig()
            // This reads the config, changes it and writes it back: the count rises by one, for
            // example from 4 to 5, and the time becomes now, while copy keeps the stored preferred
            // mode.
            saveShortcutConfig(
                config.copy(
                    shortcutUsageCount = config.shortcutUsageCount + 1,
                    lastUsedTimestamp = System.currentTimeMillis()
                )
            )
            
            Timber.d("Reported shortcut usage for: $shortcutId")
        } catch (e: Exception) {
            Timber.w(e, "Error reporting shortcut usage")
        }
    }
    
    /**
     * Save shortcuts configuration
     */
    private fun saveShortcutConfig(config: AndroidShortcutConfig) {
        val prefs = context.getSharedPreferences("shortcuts_config", Context.MODE_PRIVATE)
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a following getShortcutConfig sees the new values.
        prefs.edit()
            .putInt("usage_count", config.shortcutUsageCount)
            .putLong("last_used", config.lastUsedTimestamp)
            .putString("preferred_mode", config.preferredRecordingMode.name)
            .apply()
    }
    
    /**
     * Log current shortcut usage tracking
     */
    private fun updateShortcutUsageTracking() {
        // Only reads and logs the stored values; nothing is written here.
        val config = getShortcutConfig()
        
        Timber.d("Shortcut usage: count=${config.shortcutUsageCount}, lastUsed=${config.lastUsedTimestamp}")
    }
    
    /**
     * Create and setup dynamic shortcuts with usage tracking
     */
    fun createQuickRecordShortcuts() {
        try {
            val shortcutManager = context.getSystemService(ShortcutManager::class.java)
            // getSystemService yields null when the service is unavailable, and the early return
            // leaves existing shortcuts untouched.
            if (shortcutManager == null) {
                Timber.e("ShortcutManager not available")
                return
            }
            
            // The list is installed as the whole dynamic set in a single assignment that replaces
            // what was there, so repeated calls do not add duplicates.
            val shortcuts = mutableListOf<ShortcutInfo>()
            
            // Quick Record shortcut
            val quickRecordIntent = Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_MAIN
                putExtra(INTENT_EXTRA_SHORTCUT_ACTION, ACTION_QUICK_RECORD)
                // NEW_TASK with CLEAR_TASK clears the task the activity would join, so
                // MainActivity starts as the root of a fresh task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            
            // Rank 0 places Quick Record ahead of New Note, which has rank 1, in the launcher's
            // list.
            val quickRecordShortcut = ShortcutInfo.Builder(context, SHORTCUT_QUICK_RECORD)
                .setShortLabel("Quick Record")
                .setLongLabel("Start Quick Voice Recording")
                .setIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
                .setIntent(quickRecordIntent)
                .setRank(0) // Higher priority
                .build()
            
            shortcuts.add(quickRecordShortcut)
            
            // New Note shortcut
            val newNoteIntent = Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_MAIN
                putExtra(INTENT_EXTRA_SHORTCUT_ACTION, ACTION_NEW_NOTE)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            
            val newNoteShortcut = ShortcutInfo.Builder(context, SHORTCUT_NEW_NOTE)
                .setShortLabel("New Note")
                .setLongLabel("Create New Voice Note")
                .setIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
                .setIntent(newNoteIntent)
                .setRank(1) // Lower priority than quick record
                .build()
            
            shortcuts.add(newNoteShortcut)
            
            // Apply shortcuts
            shortcutManager.dynamicShortcuts = shortcuts
            
            Timber.d("Created ${shortcuts.size} dynamic shortcuts")
            
            // Update usage tracking
            updateShortcutUsageTracking()
            
        } catch (e: Exception) {
            Timber.e(e, "Error creating dynamic shortcuts")
        }
    }
    
    /**
     * Remove all dynamic shortcuts
     */
    fun disableShortcuts() {
        try {
            val shortcutManager = context.getSystemService(ShortcutManager::class.java)
            shortcutManager?.removeAllDynamicShortcuts()
            
            Timber.d("Removed all dynamic shortcuts")
        } catch (e: Exception) {
            Timber.e(e, "Error removing shortcuts")
        }
    }
    
    /**
     * Handle shortcut intent when app is launched from shortcut
     * Returns the appropriate action to execute
     */
    fun handleShortcutIntent(intent: Intent): ShortcutAction? {
        // This is null when the intent has no such extra, as in an ordinary launch.
        val shortcutAction = intent.getStringExtra(INTENT_EXTRA_SHORTCUT_ACTION)
        
        return when (shortcutAction) {
            ACTION_QUICK_RECORD -> {
                Timber.d("Handling quick record shortcut")
                // reportShortcutUsed catches its own exceptions, so a tracking failure never stops
                // the action from being returned.
                reportShortcutUsed(SHORTCUT_QUICK_RECORD)
                ShortcutAction.QUICK_RECORD
            }
            ACTION_NEW_NOTE -> {
                Timber.d("Handling new note shortcut")
                reportShortcutUsed(SHORTCUT_NEW_NOTE)
                ShortcutAction.NEW_NOTE
            }
            else -> {
                // A missing extra returns null without logging; only an unrecognised non-null
                // value is logged as a warning.
                if (shortcutAction != null) {
                    Timber.w("Unknown shortcut action: $shortcutAction")
                }
                null
            }
        }
    }
}
