package online.dortetor.transcriber.analytics

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * DataStore for analytics settings.
 */
private val Context.analyticsConsentDataStore: DataStore<Preferences> by preferencesDataStore("analytics_consent")
