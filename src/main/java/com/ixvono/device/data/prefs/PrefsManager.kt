/*
 * Wraps one Jetpack DataStore of preferences with typed accessors for session, AI, HTTP crypto,
 * device, wake-word and audio settings. Each setting is a Flow that maps the store's data stream
 * to that key's value or a fixed default, so collectors see every later write. Suspend getters
 * take only the current value through first(). Writers go through DataStore.edit, and every
 * instance shares the single store the Context delegate creates for "app_prefs".
 */
package com.ixvono.device.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey as booleanKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey as floatKey
import androidx.datastore.preferences.core.stringPreferencesKey as stringKey
import androidx.datastore.preferences.core.stringSetPreferencesKey as stringSetKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The app's one preferences store, file "app_prefs". */
private val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(name = "app_prefs")
/**
 * Routes all reads and writes below to the one delegate-backed store, so separate PrefsManager
 * instances never hold diverging copies.
 */
private fun getAppPrefs(context: Context): DataStore<Preferences> = context.appDataStore

class PrefsManager(private val context: Context) {

    companion object {
        private val TOKEN = stringKey("user_token")
        private val USER_INFO = stringKey("user_info")
        private val QWEN_APIKEY = stringKey("qwen_apikey")
        private val AI_SERVICE = stringKey("ai_service")
        private val HTTP_AES_KEY = stringKey("http_aes_key")
        private val DEVICE_LAST_IP = stringKey("device_last_ip")
        private val WAKE_WORDS = stringSetKey("wake_words")
        private val VOLUME_GAIN = floatKey("volume_gain")
        private val NOISE_REDUCTION = booleanKey("noise_reduction")
    }

    // --- Token ---
    val userToken: Flow<String> = get(TOKEN, "")
    /**
     * first() suspends until the store emits its current snapshot, then stops collecting, giving
     * one value rather than a stream.
     */
    suspend fun getUserToken(): String = userToken.first()
    suspend fun setUserToken(value: String) = put(TOKEN, value)

    // --- User Info ---
    val userInfo: Flow<String> = get(USER_INFO, "")
    suspend fun setUserInfo(json: String) = put(USER_INFO, json)
    /**
     * Both keys go in one edit transaction, so no reader sees the token cleared while the user
     * info remains; afterwards both flows emit their defaults.
     */
    suspend fun clearUser() {
        getAppPrefs(context).edit { it.remove(TOKEN); it.remove(USER_INFO) }
    }

    // --- AI Config ---
    val qwenApiKey: Flow<String> = get(QWEN_APIKEY, "")
    suspend fun getQwenApiKey(): String = qwenApiKey.first()
    suspend fun setQwenApiKey(value: String) = put(QWEN_APIKEY, value)

    /**
     * "qwen" is returned whenever this key has never been written.
     */
    val aiService: Flow<String> = get(AI_SERVICE, "qwen")
    suspend fun setAiService(value: String) = put(AI_SERVICE, value)

    // --- HTTP Crypto ---
    val httpAesKey: Flow<String> = get(HTTP_AES_KEY, "")
    suspend fun getHttpAesKey(): String = httpAesKey.first()
    suspend fun setHttpAesKey(value: String) = put(HTTP_AES_KEY, value)

    // --- Device Last IP ---
    val deviceLastIp: Flow<String> = get(DEVICE_LAST_IP, "")
    suspend fun setDeviceLastIp(value: String) = put(DEVICE_LAST_IP, value)

    // --- Wake Words ---
    val wakeWords: Flow<Set<String>> = getAppPrefs(context).data.map { it[WAKE_WORDS] ?: emptySet() }
    /**
     * Replaces the whole stored set; nothing is merged with earlier words.
     */
    suspend fun setWakeWords(value: Set<String>) =
        getAppPrefs(context).edit { it[WAKE_WORDS] = value }

    // --- Audio Settings ---
    val volumeGain: Flow<Float> = getAppPrefs(context).data.map { it[VOLUME_GAIN] ?: 1.0f }
    val noiseReduction: Flow<Boolean> =
        getAppPrefs(context).data.map { it[NOISE_REDUCTION] ?: false }

    /**
     * No range check is applied; unset gain reads as 1.0f.
     */
    suspend fun setVolumeGain(value: Float) = getAppPrefs(context).edit { it[VOLUME_GAIN] = value }
    suspend fun setNoiseReduction(value: Boolean) =
        getAppPrefs(context).edit { it[NOISE_REDUCTION] = value }

    // --- Generic accessors ---
    suspend fun getString(key: String, default: String = ""): String {
        // Takes a single snapshot of the store; later writes do not affect this result.
        val prefs = getAppPrefs(context).data.first()
        // Keys match by name, so getString("user_token") reads the same entry as userToken.
        return prefs[stringKey(key)] ?: default
    }

    suspend fun putString(key: String, value: String) {
        getAppPrefs(context).edit { it[stringKey(key)] = value }
    }

    /**
     * Shared by every String-valued flow above; a missing key yields the given default.
     */
    private fun get(key: Preferences.Key<String>, default: String): Flow<String> =
        getAppPrefs(context).data.map { it[key] ?: default }

    private suspend fun put(key: Preferences.Key<String>, value: String) {
        getAppPrefs(context).edit { it[key] = value }
    }
}
