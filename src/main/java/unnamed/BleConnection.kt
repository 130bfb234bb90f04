/*
 * Carries newline-terminated text messages over Bluetooth LE in one of two ways: as a GATT server
 * that advertises a service and notifies one subscriber, or as a GATT client that connects to a
 * given address. Outgoing text is cut into chunks of payloadSize bytes in outbox, and pump sends
 * one chunk at a time. Each chunk's outcome comes back through writeCallback, which clears writing
 * and pumps the next chunk. Incoming bytes collect in inbox through handleNotification until a
 * newline delivers a message. join and stop raise currentConnectionId, so delayed tasks holding an
 * older id do nothing, and outbox, inbox and writing are changed only under the BleConnection's
 * monitor.
 */
package unnamed

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.ParcelUuid
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

fun interface WriteCallback {
    fun onWriteResult(ok: Boolean)
}

/**
 * Bluetooth LE: the guest joins a host's address as a GATT client (see [BleGattCallback]); the host runs a
 * GATT server. Messages are newline-terminated text, written in chunks of [payloadSize] bytes, one at a time.
 */
class BleConnection(private val context: Context, @JvmField val scope: CoroutineScope) : Connection() {
    /**
     * Raised by every join and stop. The delayed tasks below compare the id they were given with
     * it and do nothing once it differs. It is volatile so their threads read the latest value.
     */
    @Volatile @JvmField var currentConnectionId = 0
    /**
     * Set by DiscoveryFallbackTask when that task starts discovery itself, and cleared by reset.
     */
    @JvmField var mtuNegotiated = false
    /**
     * Bytes per chunk in send. It starts at 20 and, on the host, follows the negotiated MTU.
     */
    @JvmField var payloadSize = 20
    /**
     * Characteristic that pump sends through; on the host it is the notify characteristic. While
     * it is null, pump sends nothing and chunks stay queued.
     */
    @JvmField var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Set by onSubscribed and cleared by reset. While it is null, pump sends nothing.
     */
    @JvmField var writeCallback: WriteCallback? = null
    private var gatt: BluetoothGatt? = null
    private var server: BluetoothGattServer? = null
    /**
     * Central that wrote the CCC descriptor. Notifications go only to this device, and only its
     * disconnect ends the link.
     */
    private var subscriber: BluetoothDevice? = null
    /**
     * Bytes of the message still being received; emptied at each newline.
     */
    private val inbox = ByteArrayOutputStream()
    /**
     * Chunks waiting to go out, oldest first.
     */
    private val outbox = ArrayDeque<ByteArray>()
    /**
     * True while one chunk's result is outstanding, so at most one chunk is in flight.
     */
    private var writing = false
    /**
     * Looked up on each use; the !! throws if the system returns no BluetoothManager.
     */
    private val manager get() = context.getSystemService(BluetoothManager::class.java)!!
    private val advertising = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) = AppLog.log("BLE", "advertising failed: $errorCode")
    }

    override fun getType() = TransportType.BLUETOOTH

    override fun join(address: String) {
        // Tears down any earlier link and raises the id, so tasks tied to that link stop acting.
        stop()
        Transports.bleConnection = this
        // A malformed address fails the join, as a TCP join that can't connect does.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            state.value = ConnectionState.FAILED
            return
        }
        state.value = ConnectionState.CONNECTING
        // autoConnect is false, so this is a direct connection attempt. The callback gets an id
        // two above the one before, since stop raised it once already.
        gatt = manager.adapter.getRemoteDevice(address)
            .connectGatt(context, false, BleGattCallback(++currentConnectionId, this), BluetoothDevice.TRANSPORT_LE)
    }

    override fun host() {
        stop()
        Transports.bleConnection = this
        state.value = ConnectionState.CONNECTING
        // A central subscribes by writing to the CCC descriptor on this characteristic, and
        // onDescriptorWriteRequest treats that write as the start of the link.
        val notify = BluetoothGattCharacteristic(NOTIFY_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(CCC_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // Centrals send their chunks by writing to this characteristic.
        service.addCharacteristic(BluetoothGattCharacteristic(WRITE_CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        service.addCharacteristic(notify)
        writeCharacteristic = notify
        server = manager.openGattServer(context, HostCallback()).apply { addService(service) }
        // A central finds and connects to the host through its connectable advertisement.
        manager.adapter.bluetoothLeAdvertiser?.startAdvertising(AdvertiseSettings.Builder().setConnectable(true).build(),
            AdvertiseData.Builder().addServiceUuid(ParcelUuid(SERVICE_UUID)).build(), null, advertising)
    }

    private inner class HostCallback : BluetoothGattServerCallback() {
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray,
        ) {
            // Only writes to the write characteristic are parsed; other writes are still
            // acknowledged below.
            if (characteristic.uuid == WRITE_CHARACTERISTIC_UUID) handleNotification(this@BleConnection, value)
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray,
        ) {
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
            // Any write to the CCC descriptor, whatever its value, makes that device the
            // subscriber, empties the queue and parser, and reports CONNECTED.
            if (descriptor.uuid == CCC_DESCRIPTOR_UUID) {
                subscriber = device
                onSubscribed()
                state.value = ConnectionState.CONNECTED
            }
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            // Each notification's outcome goes to the callback set in onSubscribed, which frees
            // the queue for the next chunk.
            writeCallback?.onWriteResult(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            // ATT takes 3 bytes of each packet. For example, mtu 185 gives 182-byte chunks, while
            // mtu 20 gives 18 rather than 17.
            payloadSize = maxOf(18, mtu - 3)
        }

        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            // Disconnects of devices other than the subscriber leave the state unchanged.
            if (newState == BluetoothProfile.STATE_DISCONNECTED && device == subscriber) {
                subscriber = null
                state.value = ConnectionState.DISCONNECTED
            }
        }
    }

    /** Called just before CONNECTED: the write queue starts and the parser starts empty. */
    @Synchronized
    fun onSubscribed() {
        inbox.reset()
        outbox.clear()
        writing = false
        // The lambda locks the connection again. The lock is reentrant, so this also works when
        // pump reports a failure from inside send. A failed chunk is logged and dropped, and the
        // next one is sent.
        writeCallback = WriteCallback { ok ->
            synchronized(this) {
                if (!ok) AppLog.log("BLE", "write failed")
                writing = false
                pump()
            }
        }
    }

    @Synchronized
    override fun send(message: Message) {
        // toByteArray uses UTF-8. The newline is what the receiving parser splits on.
        val bytes = (message.encode() + "\n").toByteArray()
        // For example, 45 bytes with payloadSize 20 make chunks of 20, 20 and 5 bytes. The added
        // newline means every message queues at least one chunk.
        for (start in bytes.indices step payloadSize) outbox.add(bytes.copyOfRange(start, minOf(bytes.size, start + payloadSize)))
        pump()
    }

    private fun pump() {
        // Returns without sending when there is no characteristic or callback, when a chunk is
        // outstanding, or when the queue is empty.
        val characteristic = writeCharacteristic ?: return
        val callback = writeCallback ?: return
        if (writing) return
        val chunk = outbox.removeFirstOrNull() ?: return
        writing = true
        val host = server
        val client = subscriber
        // The next chunk goes out when this one's write or notification is reported.
        if (host != null && client != null) {
            // A status other than SUCCESS is reported at once through the callback, which drops
            // the chunk and pumps the next one.
            if (host.notifyCharacteristicChanged(client, characteristic, false, chunk) != BluetoothStatusCodes.SUCCESS) callback.onWriteResult(false)
        } else if (gatt?.writeCharacteristic(characteristic, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothStatusCodes.SUCCESS) {
            // When gatt is null the result is null, which also differs from SUCCESS, so the chunk
            // is reported as failed.
            callback.onWriteResult(false)
        }
    }

    /** Ends the current link; old callbacks are ignored from now on, and host or join may start again. */
    fun stop() {
        // The id is raised first so tasks from the ending link see a mismatch.
        currentConnectionId++
        gatt?.disconnect()
        // reset closes the GATT after the disconnect above and empties the queue and parser.
        reset(this)
        // Advertising is only started by host, which is also the only place server is opened.
        if (server != null) manager.adapter.bluetoothLeAdvertiser?.stopAdvertising(advertising)
        server?.close()
        server = null
        subscriber = null
    }

    override fun close() {
        stop()
        // stop leaves state untouched, so close reports DISCONNECTED itself.
        state.value = ConnectionState.DISCONNECTED
    }

    companion object {
        @JvmField val SERVICE_UUID: UUID = UUID.fromString("8d2c0001-5b6e-4c1a-9f3e-2a7c1e0b9d40")
        @JvmField val WRITE_CHARACTERISTIC_UUID: UUID = UUID.fromString("8d2c0002-5b6e-4c1a-9f3e-2a7c1e0b9d40")
        @JvmField val NOTIFY_CHARACTERISTIC_UUID: UUID = UUID.fromString("8d2c0003-5b6e-4c1a-9f3e-2a7c1e0b9d40")
        /**
         * The standard Client Characteristic Configuration descriptor, which centrals write to in
         * order to subscribe.
         */
        @JvmField val CCC_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Drops the GATT, the characteristic, the queue and any half-received message. */
        @JvmStatic
        fun reset(d: BleConnection) = synchronized(d) {
            // Runs under the same lock that send, the write callback and handleNotification hold,
            // so none of them sees a half-cleared queue or parser.
            d.gatt?.close()
            d.gatt = null
            d.writeCharacteristic = null
            d.mtuNegotiated = false
            // With the callback gone, pump sends nothing until the next onSubscribed.
            d.writeCallback = null
            d.outbox.clear()
            d.writing = false
            d.inbox.reset()
        }

        /** Puts chunks back together; each newline ends a message for the listeners. */
        @JvmStatic
        fun handleNotification(d: BleConnection, bytes: ByteArray) = synchronized(d) {
            // Chunks need not line up with messages. For example, "ab" followed by "c\nd" delivers
            // "abc" and leaves "d" waiting.
            for (b in bytes) {
                if (b == '\n'.code.toByte()) {
                    // Only whole messages are decoded, so a UTF-8 character split across two
                    // chunks is rebuilt before decoding.
                    d.deliver(d.inbox.toString(Charsets.UTF_8.name()))
                    d.inbox.reset()
                } else {
                    d.inbox.write(b.toInt())
                }
            }
        }
    }
}

/** If the MTU answer never comes, discovery starts with the default size. */
class DiscoveryFallbackTask(private val connectionId: Int, private val device: BleConnection, private val gatt: BluetoothGatt, completion: Any?) :
    SuspendTask {
    override suspend fun invokeSuspend() {
        // After 2 s, if the link is unchanged and mtuNegotiated is still false, the task marks it
        // and starts service discovery with the default chunk size.
        delay(2000)
        if (device.currentConnectionId == connectionId && !device.mtuNegotiated) {
            device.mtuNegotiated = true
            gatt.discoverServices()
        }
    }
}

/** A subscription that isn't confirmed in time fails the connection. */
class SubscriptionTimeoutTask(private val connectionId: Int, private val device: BleConnection, completion: Any?) : SuspendTask {
    override suspend fun invokeSuspend() {
        // After 5 s, a link with the same id that has not reached CONNECTED is reported, marked
        // FAILED and reset. A newer link or a connected one is left alone.
        delay(5000)
        if (device.currentConnectionId == connectionId && device.state.value != ConnectionState.CONNECTED) {
            ErrorLog.report("BLE", BleErrorCode.SUBSCRIBE_FAILED, "timeout")
            device.state.value = ConnectionState.FAILED
            BleConnection.reset(device)
        }
    }
}
