package online.dortetor.transcriber.ui.rating

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared top-level so a single DataStore instance owns this file per process.
 */
private val Context.ratingDataStore: DataStore<Preferences> by preferencesDataStore(name = "rating_preferences")
