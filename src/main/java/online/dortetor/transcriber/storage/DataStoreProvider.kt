package online.dortetor.transcriber.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** One Preferences DataStore per process for the session-choice preferences. */
private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "session_preferences")

fun getDataStore(context: Context): DataStore<Preferences> = context.sessionDataStore
