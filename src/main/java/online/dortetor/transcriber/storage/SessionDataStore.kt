package online.dortetor.transcriber.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "session_preferences")

/** The preferences store of the recording session choice (mode and selected note). */
fun getDataStore(context: Context): DataStore<Preferences> = context.applicationContext.sessionDataStore
