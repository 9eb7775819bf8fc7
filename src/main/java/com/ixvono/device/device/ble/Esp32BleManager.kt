package com.ixvono.device.device.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.ixvono.device.protocol.esp32.Esp32Action
import com.ixvono.device.protocol.esp32.Esp32FrameParser
import com.ixvono.device.protocol.esp32.Esp32Response
import com.ixvono.device.protocol.esp32.Esp32ResponseParser
import com.ixvono.device.protocol.esp32.buildEsp32CommandFrame
import com.ixvono.device.service.AppLogger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * ESP32 挂件 BLE 会话：扫描连接 + JSON 命令帧收发。
 *
 * 把扫描/连接/写/收数据委托给 [BleManager]，收到的字节经 [Esp32FrameParser] 拼帧、
 * [Esp32ResponseParser] 解析后发到 [responses]。
 */
class Esp32BleManager(context: Context) {

    private val ble = BleManager(
        context = context,
        serviceUuid = Esp32BleUuids.SERVICE,
        txUuid = Esp32BleUuids.TX,
        rxUuid = Esp32BleUuids.RX,
        namePrefixes = listOf("BL-"),
    )

    private val parser = Esp32FrameParser()

    val state: StateFlow<BleManager.State> = ble.state

    /** 不重放：订阅之前解析出的应答收不到。 */
    private val _responses = MutableSharedFlow<Esp32Response>(replay = 0, extraBufferCapacity = 64)
    val responses: SharedFlow<Esp32Response> = _responses

    init {
        ble.setOnData { raw ->
            parser.feed(raw).forEach { json ->
                try {
                    _responses.tryEmit(Esp32ResponseParser.parse(json))
                } catch (e: Exception) {
                    AppLogger.w("Esp32Ble", "无法解析应答: ${json.take(80)}")
                }
            }
        }
    }

    fun startScan(
        onDeviceFound: (BluetoothDevice) -> Unit,
        onTimeout: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) = ble.startScan(onFound = onDeviceFound, onTimeout = onTimeout, onError = onError)

    fun connect(device: BluetoothDevice) = ble.connect(device)
    fun disconnect() = ble.disconnect()
    val lastConnectedAddress: String? get() = ble.lastConnectedAddress

    fun sendCommand(action: Esp32Action, param: String? = null) =
        ble.write(buildEsp32CommandFrame(action, param))
}
