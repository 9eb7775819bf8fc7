/*
 * Connects the app to a Wi-Fi access point by SSID and password, either through a network request
 * on Android 10 and later or a saved configuration on older releases. connectToDevice and
 * connectGlassesWifi share one registered callback in activeCallback, and each call unregisters
 * the previous request before making its own. The network a callback reports is stored in
 * deviceNetwork, and the whole process is bound to it. A BSSID found by scanning in
 * connectToDevice is cached with its SSID and used to pin later requests for that same SSID.
 */
package com.ixvono.device.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * WiFi 连接器 — 连接设备热点与眼镜WiFi。
 */
class WifiConnector(private val context: Context) {

    companion object {
        const val TAG = "WifiConnector"
    }

    /**
     * Null when the service is missing or of another type, so every later call on it becomes a
     * no-op or a default value.
     */
    private val wifiManager: WifiManager? =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    private val connectivityManager: ConnectivityManager? =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    @Volatile
    var deviceNetwork: Network? = null

    /**
     * The one network request this class keeps registered; it is replaced and unregistered by the
     * next attempt or by connectGlassesWifi.
     */
    private var activeCallback: ConnectivityManager.NetworkCallback? = null

    /** 缓存的glasses BSSID — 连接前扫描发现，specifier用精确BSSID连接 */
    private var cachedBssid: String? = null
    /** The SSID whose scan gave cachedBssid; the BSSID pins only a request for that SSID. */
    private var cachedBssidSsid: String? = null

    /**
     * 连接到设备WiFi AP。
     * Android 10+: 清理旧配置→重新扫描发现BSSID→用specifier精确连接。
     */
    suspend fun connectToDevice(ssid: String, password: String? = null, timeoutMs: Long = 60000L): Boolean =
        withContext(Dispatchers.IO) {
            // An existing association with the SSID skips all cleanup, scanning and requests.
            if (isApConnected(ssid)) return@withContext true
            AppLogger.i(TAG, "connecting to: $ssid")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 1. 确保WiFi已开启
                try {
                    // After Wi-Fi is switched on, the 2 s pause gives the radio time to come up
                    // before configs are removed and scans start.
                    if (wifiManager?.isWifiEnabled != true) {
                        wifiManager?.isWifiEnabled = true
                        AppLogger.i(TAG, "WiFi 已自动开启")
                        delay(2000)
                    }
                } catch (e: Exception) { AppLogger.w(TAG, "WiFi enable: ${e.message}") }

                // 2. 清理旧的 WifiConfiguration
                try {
                    // Saved SSIDs are stored in quotes, so they are stripped before comparing;
                    // every saved entry for the SSID is removed, and the config is saved only if
                    // at least one was removed.
                    val oldConfigs = wifiManager?.configuredNetworks
                    var cleaned = 0
                    oldConfigs?.forEach { cfg ->
                        if (cfg.SSID?.replace("\"", "") == ssid) {
                            wifiManager?.removeNetwork(cfg.networkId)
                            cleaned++
                        }
                    }
                    if (cleaned > 0) {
                        AppLogger.i(TAG, "清理 $cleaned 个旧WiFi配置: $ssid")
                        wifiManager?.saveConfiguration()
                    }
                } catch (e: Exception) { AppLogger.w(TAG, "清理旧配置: ${e.message}") }

                // 3. 等待清理生效后重新扫描
                delay(3000)

                // 4. 清除残留的 WifiNetworkSuggestion
                try {
                    // An empty list removes all of this app's suggestions; a single suggestion for
                    // the SSID is then added, with no passphrase when the password is null or
                    // empty.
                    wifiManager?.removeNetworkSuggestions(emptyList())
                    AppLogger.i(TAG, "已清除所有旧WiFi建议")
                    val suggestionBuilder = WifiNetworkSuggestion.Builder()
                        .setSsid(ssid)
                    if (!password.isNullOrEmpty()) {
                        suggestionBuilder.setWpa2Passphrase(password)
                    }
                    wifiManager?.addNetworkSuggestions(listOf(suggestionBuilder.build()))
                    AppLogger.i(TAG, "WifiNetworkSuggestion added: $ssid")
                } catch (e: Exception) { AppLogger.w(TAG, "suggestion: ${e.message}") }

                // 5. 发现 glasses WiFi — 持续扫描直到找到（最多25秒）
                var found = false
                // One pass per second for up to 25 passes; a new scan starts on passes 1, 5, 10,
                // 15, 20 and 25, and the passes between re-read the last results.
                for (attempt in 1..25) {
                    // 第1次扫描 + 每5次（5秒）再扫一次
                    if (attempt == 1 || attempt % 5 == 0) {
                        wifiManager?.startScan()
                    }
                    delay(1000)
                    // A null result list skips to the next pass; the 1 s delay has already run.
                    val results = wifiManager?.scanResults ?: continue
                    val match = results.firstOrNull { it.SSID == ssid }
                    if (match != null) {
                        found = true
                        // A null BSSID or this fixed value is not cached, so an earlier cache
                        // entry for the same SSID is still used to pin the request.
                        if (match.BSSID != null && match.BSSID != "02:00:00:00:00:00") {
                            cachedBssid = match.BSSID
                            cachedBssidSsid = ssid
                        }
                        AppLogger.i(TAG, "SSID found in scan (attempt $attempt, bssid=$cachedBssid)")
                        break
                    }
                }
                // The request below still goes ahead, without a fresh BSSID, when the scan never
                // saw the SSID.
                if (!found) {
                    AppLogger.w(TAG, "SSID not found after 25s, trying anyway")
                }

                // 6. WifiNetworkSpecifier 连接（最多重试3次）
                val maxRetries = 3
                var connectedNetwork: Network? = null
                var lastError: String? = null
                for (attempt in 1..maxRetries) {
                    try {
                    // The request is open when the password is null or empty, otherwise WPA2.
                    val wifiSpecifier = WifiNetworkSpecifier.Builder()
                        .setSsid(ssid)
                    if (!password.isNullOrEmpty()) {
                        wifiSpecifier.setWpa2Passphrase(password)
                    }
                    // 锁定精确BSSID — 忽略同SSID的其他AP
                    cachedBssid?.takeIf { cachedBssidSsid == ssid }?.let { bssid ->
                        try { wifiSpecifier.setBssid(MacAddress.fromString(bssid)) }
                        catch (_: Exception) {}
                    }
                    // Dropping the INTERNET capability lets an access point with no internet
                    // access satisfy the request.
                    val request = NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(wifiSpecifier.build())
                        .build()

                    // Released by either onAvailable or onUnavailable, so one await covers success
                    // and failure.
                    val latch = CountDownLatch(1)
                    var net: Network? = null
                    // Each retry replaces activeCallback with a fresh callback and latch, so a
                    // late callback from an earlier attempt counts down only its own latch. The
                    // earlier request is released first, so it no longer competes for the network.
                    activeCallback?.let { try { connectivityManager?.unregisterNetworkCallback(it) } catch (_: Exception) {} }
                    // The process is bound at once, so the app's default sockets use this network
                    // as soon as it appears.
                    activeCallback = object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            AppLogger.i(TAG, "specifier onAvailable ✓")
                            net = network
                            deviceNetwork = network
                            connectivityManager?.bindProcessToNetwork(network)
                            latch.countDown()
                        }
                        override fun onUnavailable() {
                            AppLogger.w(TAG, "specifier onUnavailable (retry $attempt/$maxRetries)")
                            latch.countDown()
                        }
                        // Only logs; deviceNetwork keeps the lost network here, unlike the glasses
                        // callback.
                        override fun onLost(network: Network) {
                            AppLogger.w(TAG, "specifier onLost")
                        }
                    }
                    // The request timeout of 120000 ms matches the await below; when it expires
                    // the system calls onUnavailable.
                    connectivityManager?.requestNetwork(request, activeCallback!!, 120000)
                    AppLogger.i(TAG, "specifier requested ($attempt/$maxRetries) → 弹窗「要与Acme搭配使用」")

                    // The await blocks the IO thread rather than suspending. A timeout or a null
                    // net moves on to the next attempt; for example, after onUnavailable on
                    // attempts 1 and 2 there is a 2 s wait each time, then attempt 3 runs with no
                    // wait after it.
                    if (!latch.await(120, TimeUnit.SECONDS)) {
                        lastError = "timeout"
                    } else if (net != null) {
                        connectedNetwork = net
                        AppLogger.i(TAG, "connected! deviceNetwork=$connectedNetwork")
                        break
                    } else {
                        lastError = "设备热点不可用"
                        if (attempt < maxRetries) {
                            delay(2000)
                        }
                    }
                    } catch (e: Exception) {
                        // A thrown exception records its message and starts the next attempt
                        // without a delay.
                        lastError = e.message
                    }
                }
                // On success the callback stays registered, which keeps the request and the
                // process binding alive until the next call replaces them.
                if (connectedNetwork != null) return@withContext true
                lastError?.let { AppLogger.w(TAG, "connect failed after $maxRetries retries: $it") }
                return@withContext false
            }

            // Android 9-: WifiConfiguration
            val conf = WifiConfiguration()
            // The framework expects the SSID in quotes.
            conf.SSID = "\"$ssid\""
            // 4 = WPA2_PSK
            if (password.isNullOrEmpty()) conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            else { conf.allowedKeyManagement.set(4); conf.preSharedKey = "\"$password\"" }
            // addNetwork returns -1 on failure; the polling below still runs until the timeout.
            val netId = wifiManager?.addNetwork(conf) ?: -1
            if (netId != -1) { wifiManager?.enableNetwork(netId, true); wifiManager?.reconnect() }
            // Polls every 500 ms, so the default 60000 ms allows about 120 checks before returning
            // false.
            val start = System.currentTimeMillis()
            while (System.currentTimeMillis() - start < timeoutMs) {
                if (isApConnected(ssid)) { AppLogger.i(TAG, "connected! ${System.currentTimeMillis() - start}ms"); return@withContext true }
                delay(500)
            }
            AppLogger.w(TAG, "connect timeout"); false
        }

    /**
     * The reported SSID is quoted, so the quotes are trimmed before the exact comparison; a
     * missing manager or null info gives false.
     */
    fun isApConnected(ssid: String): Boolean {
        val wifiInfo = wifiManager?.connectionInfo ?: return false
        return wifiInfo.ssid?.trim('"') == ssid
    }

    /**
     * Blocks the calling thread for 800 ms, then reads the current scan list; any exception gives
     * false.
     */
    fun isApVisible(ssid: String): Boolean {
        return try {
            wifiManager?.startScan()
            Thread.sleep(800)
            wifiManager?.scanResults?.any { it.SSID == ssid } == true
        } catch (_: Exception) { false }
    }

    /**
     * Connect to glasses WiFi via WifiNetworkSuggestion + WifiNetworkSpecifier.
     */
    @Suppress("DEPRECATION")
    suspend fun connectGlassesWifi(ssid: String, password: String, timeoutMs: Long = 30000L): Boolean =
        withContext(Dispatchers.IO) {
            if (isApConnected(ssid)) return@withContext true
            AppLogger.i(TAG, "glasses WiFi: $ssid")

            // The process binding to the device network and its request are dropped first, so
            // traffic and the new request are not tied to the old network while switching.
            connectivityManager?.bindProcessToNetwork(null)
            activeCallback?.let { try { connectivityManager?.unregisterNetworkCallback(it) } catch (_: Exception) {} }
            // Cleared together with the process binding, so no stale network is reported while the
            // glasses request is pending.
            deviceNetwork = null
            // The pause lets the system drop the old request before the new one is made.
            delay(2000)

            // Also add WifiNetworkSuggestion for glasses
            try {
                // Replaces all of this app's suggestions with one for the glasses; the password is
                // always applied as WPA2, even when it is empty.
                wifiManager?.removeNetworkSuggestions(emptyList())
                val builder = WifiNetworkSuggestion.Builder().setSsid(ssid)
                builder.setWpa2Passphrase(password)
                wifiManager?.addNetworkSuggestions(listOf(builder.build()))
                AppLogger.i(TAG, "glasses suggestion added")
            } catch (_: Exception) {}

            // Connect via specifier
            val specifier = WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(password).build()
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier).build()
            val latch = CountDownLatch(1)
            var net: Network? = null
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    AppLogger.i(TAG, "glasses specifier onAvailable")
                    net = network; deviceNetwork = network
                    connectivityManager?.bindProcessToNetwork(network)
                    latch.countDown()
                }
                override fun onUnavailable() { latch.countDown() }
                // Cleared only when the lost network is the one currently stored, so a newer
                // network is not wiped.
                override fun onLost(network: Network) { if (deviceNetwork == network) deviceNetwork = null }
            }
            // Stored so the next connect call can unregister this request.
            activeCallback = cb
            // requestNetwork takes the timeout as int milliseconds; the same timeoutMs bounds the
            // await below.
            connectivityManager?.requestNetwork(request, cb, timeoutMs.toInt())
            AppLogger.i(TAG, "glasses specifier requested")
            // True only if a callback fires within the time limit and it was onAvailable;
            // onUnavailable releases the latch with net still null. With the default 30000 ms, no
            // callback within 30 s returns false.
            val ok = latch.await(timeoutMs, TimeUnit.MILLISECONDS) && net != null
            if (ok) AppLogger.i(TAG, "glasses connected!") else AppLogger.w(TAG, "glasses connect failed")
            ok
        }
}
