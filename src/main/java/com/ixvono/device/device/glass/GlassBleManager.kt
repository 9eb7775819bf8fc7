/*
 * Opens a glasses BLE session by configuring a BleManager with the glasses UUIDs and name
 * prefixes, then turns its traffic into typed frames. Incoming byte chunks go through one
 * Ac55FrameParser kept for the whole session, so a frame split across notifications is rebuilt
 * before it is emitted on frames. Outgoing commands are built by Ac55Frame.buildCmd and written
 * straight to the BleManager.
 */
package com.ixvono.device.device.glass

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.ixvono.device.device.ble.BleManager
import com.ixvono.device.protocol.glass.Ac55Command
import com.ixvono.device.protocol.glass.Ac55Frame
import com.ixvono.device.protocol.glass.Ac55FrameParser
import com.ixvono.device.protocol.glass.Ac55ParsedFrame
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 眼镜 BLE 会话：扫描连接 + 帧解析。
 *
 * 把扫描/连接/写/收数据委托给 [BleManager]。
 */
class GlassBleManager(context: Context) {

    /**
     * RX and TX are passed as given by GlassBleUuids, and scanning only reports devices matching
     * these name prefixes.
     */
    private val ble = BleManager(
        context = context,
        serviceUuid = GlassBleUuids.SERVICE,
        txUuid = GlassBleUuids.TX,
        rxUuid = GlassBleUuids.RX,
        namePrefixes = listOf("JL-", "M89-S"),
    )

    private val parser = Ac55FrameParser()

    val state: StateFlow<BleManager.State> = ble.state

    /**
     * No replay means only collectors already subscribed receive a frame; with none, it is
     * dropped, and when 64 frames are buffered for a slow collector tryEmit returns false and that
     * frame is lost.
     */
    private val _frames = MutableSharedFlow<Ac55ParsedFrame>(replay = 0, extraBufferCapacity = 64)
    val frames: SharedFlow<Ac55ParsedFrame> = _frames

    init {
        // One raw chunk can yield zero, one or several parsed frames, each emitted in order.
        ble.setOnData { raw -> parser.feed(raw).forEach { _frames.tryEmit(it) } }
    }

    fun startScan(
        onDeviceFound: (BluetoothDevice) -> Unit,
        onTimeout: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) = ble.startScan(onFound = onDeviceFound, onTimeout = onTimeout, onError = onError)

    fun connect(device: BluetoothDevice) = ble.connect(device)
    fun disconnect() = ble.disconnect()
    fun release() = ble.release()
    val lastConnectedAddress: String? get() = ble.lastConnectedAddress
    val lastConnectedName: String? get() = ble.lastConnectedName

    fun sendFrame(frame: ByteArray) = ble.write(frame)

    fun sendCmd(cmd: Ac55Command, param: Int) {
        sendFrame(Ac55Frame.buildCmd(cmd.cmd, param))
    }
}
