// Stand-in for the radio world around the phone under Robolectric: the BLE advertising and GATT
// link of the device stand-ins (PendantStub, GlassesStub), their Wi-Fi hotspots as the phone's
// Wi-Fi scan sees them, and the networks ConnectivityManager hands the app. Not a real radio.
package com.ixvono.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.SocketFactory
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork

/** A device's Wi-Fi access point; the phone sees it in scans and may join it only while [on]. */
class Hotspot(val ssid: String, val pwd: String, val bssid: String) {
    @Volatile var on = false
        internal set
}

/**
 * A BLE peripheral: one GATT service with a writable characteristic [writeUuid] (the app's tx) and
 * a notifying one [notifyUuid] with its CCCD (the app's rx). Bytes the app writes reach [onBytes] on
 * the device's own thread; [notifyApp] sends bytes back in MTU-3 pieces.
 */
abstract class BleDeviceStub(
    val name: String,
    val address: String,
    serviceUuid: UUID,
    writeUuid: UUID,
    notifyUuid: UUID,
) {
    private val writeChar = BluetoothGattCharacteristic(
        writeUuid,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
    )
    private val notifyChar = BluetoothGattCharacteristic(
        notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ,
    ).apply {
        addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(writeChar)
        addCharacteristic(notifyChar)
    }

    /** The device's Wi-Fi hotspot, up while the phone may fetch its files. */
    abstract val hotspot: Hotspot

    /** The hotspot's HTTP server, bound to this machine by [start]. */
    protected var server: HttpServer? = null

    /** Answers one request to the hotspot's HTTP server. */
    protected abstract fun serve(ex: HttpExchange)

    /** Starts the HTTP server (port 0 picks a free one) and, under Robolectric, advertises over BLE. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> try { serve(ex) } catch (_: Exception) {} finally { ex.close() } }
        s.start()
        server = s
        if (runCatching { RuntimeEnvironment.getApplication() != null }.getOrDefault(false)) advertise()
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        if (hotspot.on) DeviceRadio.setHotspot(hotspot, false)
        shutdown()
    }

    /** The device's processor: handles writes and sends notifications in order. */
    protected val worker: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, name).apply { isDaemon = true } }

    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var app: BluetoothGattCallback? = null
    @Volatile private var mtu = 23
    @Volatile private var notifying = false

    /** Delay before each answer, as a device takes a moment; the app subscribes after writing. */
    @Volatile var replyDelayMs = 100L

    /** True while a phone holds the GATT link (the device does not advertise then). */
    val isConnected: Boolean get() = gatt != null

    protected abstract fun onBytes(bytes: ByteArray)

    /** Sends [bytes] on the notify characteristic after [replyDelayMs]; dropped when notifications are off. */
    protected fun notifyApp(bytes: ByteArray) {
        worker.schedule(Runnable {
            val g = gatt ?: return@Runnable
            val cb = app ?: return@Runnable
            if (!notifying) return@Runnable
            val n = mtu - 3
            for (off in bytes.indices step n) {
                cb.onCharacteristicChanged(g, notifyChar, bytes.copyOfRange(off, minOf(bytes.size, off + n)))
            }
        }, replyDelayMs, TimeUnit.MILLISECONDS)
    }

    /** Test hook: the device drops the link (out of range, powered off). */
    fun dropLink() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    /** Starts advertising through [DeviceRadio]. */
    protected fun advertise() = DeviceRadio.add(this)

    protected fun shutdown() {
        DeviceRadio.remove(this)
        dropLink()
        worker.shutdownNow()
    }

    internal fun bluetoothDevice(adapter: BluetoothAdapter): BluetoothDevice =
        adapter.getRemoteDevice(address).also { d ->
            shadowOf(d).setName(name)
            shadowOf(d).setGattConnectionInterceptor { g -> onGatt(g) }
        }

    /** A phone called connectGatt: offer the service, watch the link, then accept the connection. */
    private fun onGatt(g: BluetoothGatt) {
        val s = shadowOf(g)
        s.addDiscoverableService(service)
        s.allowCharacteristicNotification(notifyChar)
        val appCb = s.gattCallback
        s.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gg: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt = gg; app = appCb; mtu = 23
                } else if (gatt === gg) {
                    gatt = null; notifying = false
                }
                appCb.onConnectionStateChange(gg, status, newState)
            }

            override fun onServicesDiscovered(gg: BluetoothGatt, status: Int) = appCb.onServicesDiscovered(gg, status)

            @Suppress("DEPRECATION")
            override fun onDescriptorWrite(gg: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                if (d.characteristic === notifyChar && d.uuid == CCCD) {
                    notifying = d.value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true
                }
                appCb.onDescriptorWrite(gg, d, status)
            }

            override fun onMtuChanged(gg: BluetoothGatt, m: Int, status: Int) {
                mtu = m
                appCb.onMtuChanged(gg, m, status)
            }

            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(gg: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val bytes = c.value?.copyOf()
                appCb.onCharacteristicWrite(gg, c, status)
                if (bytes != null && c.uuid == writeChar.uuid) worker.execute { onBytes(bytes) }
            }
        })
        // The connection is always accepted after a fixed 50 ms. On Android, connectGatt can also
        // fail or time out.
        worker.schedule(Runnable { s.notifyConnection(address) }, 50, TimeUnit.MILLISECONDS)
    }

    companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    }
}

/**
 * The air between the phone and the device stand-ins. Enables the Bluetooth adapter, reports each
 * advertising device once to every active LE scan (on the main looper, as Android does), lists the
 * hotspots that are on as Wi-Fi scan results, and answers Wi-Fi network requests (see
 * [WifiRadioShadow]) with a [Network] whose sockets reach this machine while the hotspot stays on.
 */
object DeviceRadio {
    private val devices = CopyOnWriteArrayList<BleDeviceStub>()
    private val hotspots = CopyOnWriteArrayList<Hotspot>()
    private val reported = ConcurrentHashMap.newKeySet<Pair<ScanCallback, BleDeviceStub>>()
    private val links = ConcurrentHashMap<Network, Pair<Hotspot, ConnectivityManager.NetworkCallback>>()
    private val netIds = AtomicInteger(100)
    private var air: ScheduledExecutorService? = null

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private fun adapter(): BluetoothAdapter =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    @Synchronized internal fun add(device: BleDeviceStub) {
        shadowOf(adapter()).setEnabled(true)
        devices += device
        if (air == null) {
            air = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "radio").apply { isDaemon = true } }
                .also { it.scheduleWithFixedDelay({ runCatching { advertise() } }, 50, 50, TimeUnit.MILLISECONDS) }
        }
    }

    @Synchronized internal fun remove(device: BleDeviceStub) {
        devices -= device
        if (devices.isEmpty()) {
            air?.shutdownNow()
            air = null
            reported.clear()
            links.clear()
            hotspots.clear()
        }
    }

    @Suppress("DEPRECATION")
    private fun advertise() {
        val adapter = adapter()
        val scanner = adapter.bluetoothLeScanner ?: return
        val active = shadowOf(scanner).scanCallbacks
        reported.retainAll { it.first in active }
        for (d in devices) for (cb in active) {
            if (d.isConnected || !reported.add(cb to d)) continue
            // Each device is reported once per scan callback, with no scan record and a fixed RSSI
            // of -50. On Android, CALLBACK_TYPE_ALL_MATCHES delivers a result for every
            // advertisement received, with the measured RSSI.
            Handler(Looper.getMainLooper()).post {
                if (!d.isConnected && cb in shadowOf(scanner).scanCallbacks) {
                    cb.onScanResult(
                        ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        ScanResult(d.bluetoothDevice(adapter), null, -50, SystemClock.elapsedRealtimeNanos()),
                    )
                }
            }
        }
    }

    /** Turns [h] on or off; turning off loses every network joined through it. */
    @Suppress("DEPRECATION")
    fun setHotspot(h: Hotspot, on: Boolean) {
        h.on = on
        if (on) hotspots.addIfAbsent(h) else hotspots.remove(h)
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Every hotspot gets the same security flags, a level of -45 and 2437 MHz, where a real
        // scan reports what it measured for each access point.
        shadowOf(wifi).setScanResults(hotspots.map {
            android.net.wifi.ScanResult().apply {
                SSID = it.ssid; BSSID = it.bssid; capabilities = "[WPA2-PSK-CCMP][ESS]"; level = -45; frequency = 2437
            }
        })
        if (!on) {
            for ((net, link) in links) if (link.first === h) {
                links.remove(net)
                link.second.onLostSafely(net)
            }
        }
    }

    private fun ConnectivityManager.NetworkCallback.onLostSafely(net: Network) =
        runCatching { onLost(net) }

    /** A Wi-Fi network request: joins the hotspot the specifier names when it is on and the passphrase fits. */
    internal fun request(request: NetworkRequest, cb: ConnectivityManager.NetworkCallback) {
        val spec = request.networkSpecifier as? WifiNetworkSpecifier ?: return
        val ssid = spec.ssidPatternMatcher?.path
        val psk = spec.wifiConfiguration?.preSharedKey?.trim('"').orEmpty()
        // The join comes after a fixed 300 ms and asks the user nothing. On Android, a
        // WifiNetworkSpecifier request needs the user to approve it in a system dialog.
        val run = Runnable {
            val h = hotspots.firstOrNull { it.on && it.ssid == ssid && (it.pwd.isEmpty() || it.pwd == psk) }
            if (h == null) {
                cb.onUnavailable()
            } else {
                val net = ShadowNetwork.newInstance(netIds.incrementAndGet())
                shadowOf(net).setSocketFactory(HotspotSockets(h))
                links[net] = h to cb
                cb.onAvailable(net)
            }
        }
        (air ?: return).schedule(run, 300, TimeUnit.MILLISECONDS)
    }

    /** Plain sockets to this machine, refused once the hotspot is off. */
    private class HotspotSockets(private val h: Hotspot) : SocketFactory() {
        private val plain = getDefault()
        private fun up(): SocketFactory = if (h.on) plain else throw IOException("Wi-Fi ${h.ssid} is gone")
        override fun createSocket(): Socket = up().createSocket()
        override fun createSocket(host: String, port: Int): Socket = up().createSocket(host, port)
        override fun createSocket(host: String, port: Int, lh: InetAddress, lp: Int): Socket =
            up().createSocket(host, port, lh, lp)
        override fun createSocket(host: InetAddress, port: Int): Socket = up().createSocket(host, port)
        override fun createSocket(host: InetAddress, port: Int, lh: InetAddress, lp: Int): Socket =
            up().createSocket(host, port, lh, lp)
    }
}

/**
 * ConnectivityManager shadow that hands Wi-Fi network requests to [DeviceRadio]; list it in
 * `@Config(shadows = [WifiRadioShadow::class])` so WifiConnector can join a device hotspot.
 */
@Implements(ConnectivityManager::class)
class WifiRadioShadow : ShadowConnectivityManager() {
    @Implementation
    override fun requestNetwork(request: NetworkRequest, networkCallback: ConnectivityManager.NetworkCallback, timeoutMs: Int) {
        super.requestNetwork(request, networkCallback, timeoutMs)
        DeviceRadio.request(request, networkCallback)
    }
}
