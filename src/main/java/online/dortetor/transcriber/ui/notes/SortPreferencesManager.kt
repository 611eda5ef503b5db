package online.dortetor.transcriber.ui.notes

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

// DataStore extension
val Context.sortPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(name = "note_sort_preferences")
