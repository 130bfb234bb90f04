/*
 * Tests the Bluetooth LE link in both roles: joining as a client through a shadowed GATT, and
 * hosting with a GATT server and an advertiser. A Screen drives the UI, so joins and hosts go
 * through the view model, while some tests build a BleConnection directly to watch its state
 * alone. Messages are newline-terminated and split into payload-size chunks, so the tests shrink
 * payloadSize to 20 and split incoming bytes to check sending and reassembly. Private fields
 * server, outbox and mServerIf are reached by reflection, and Screen.idle runs the queued
 * main-thread work before each assertion on state.
 */
package unnamed

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.lifecycle.viewModelScope
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt

/** Bluetooth LE through Robolectric's Bluetooth shadows, which stand in for the radio. */
@RunWith(RobolectricTestRunner::class)
class BleTest {
    /**
     * A well-formed MAC address, which getRemoteDevice needs.
     */
    private val address = "11:22:33:44:55:66"
    /**
     * The permissions are granted right after the Screen is built, before any test taps a
     * Bluetooth button.
     */
    private val screen = Screen().also {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
    }
    private val device: BluetoothDevice =
        RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(address)
    /**
     * The client enables notifications by writing this descriptor, so a service without it cannot
     * carry incoming messages.
     */
    private val notify = BluetoothGattCharacteristic(BleConnection.NOTIFY_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        .apply { addDescriptor(BluetoothGattDescriptor(BleConnection.CCC_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE)) }

    /**
     * Tests leave characteristics out of this service to simulate a peer that lacks one.
     */
    private fun service(vararg characteristics: BluetoothGattCharacteristic) =
        BluetoothGattService(BleConnection.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            .apply { characteristics.forEach { addCharacteristic(it) } }

    private val write = BluetoothGattCharacteristic(BleConnection.WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE)

    /** Joins the peer, whose GATT offers [service], and lets the link come up. */
    private fun join(service: BluetoothGattService): BluetoothGatt {
        screen.type(address)
        screen.tap("Bluetooth join")
        // The newest GATT belongs to the join just tapped; earlier joins leave older entries in
        // the list.
        val gatt = shadowOf(device).bluetoothGatts.last()
        // Discovery finds only the services added here.
        shadowOf(gatt).addDiscoverableService(service)
        // Status 0 and state 2 are GATT_SUCCESS and STATE_CONNECTED.
        shadowOf(device).simulateGattConnectionChange(0, 2)
        Screen.idle()
        return gatt
    }

    /** An old client's profile: the view model flags the version. */
    private val oldProfile = ProfileMessage("peer", "Peer", null, null, 1200, "", "", 4, "", 0, 0, "").encode() + "\n"

    @Test
    fun aJoinConnectsSendsInPayloadChunksAndReassemblesNotifications() {
        val gatt = join(service(write, notify))
        assertEquals(ConnectionState.CONNECTED, screen.state.connectionState)
        val connection = screen.viewModel.connection as BleConnection
        // Checks the payload size in effect once the link is up.
        assertEquals(509, connection.payloadSize)
        // Shrinking to 20 forces the chat message into several writes.
        connection.payloadSize = 20
        connection.send(ChatMessage("room", "me", "a message longer than one chunk"))
        val last = shadowOf(gatt).latestWrittenBytes
        assertTrue(last.size <= 20)
        // The terminating newline goes in the last chunk.
        assertEquals('\n'.code.toByte(), last.last())
        val bytes = oldProfile.toByteArray()
        val callback = shadowOf(gatt).gattCallback
        // Split at byte 30, neither part is a whole line, so nothing is decoded until the second
        // part arrives.
        callback.onCharacteristicChanged(gatt, notify, bytes.copyOfRange(0, 30))
        callback.onCharacteristicChanged(gatt, notify, bytes.copyOfRange(30, bytes.size))
        Screen.idle()
        assertTrue(screen.state.versionMismatch)
    }

    @Test
    fun aMalformedAddressOrAMissingServiceOrCharacteristicFails() {
        // The last character, g, is not hexadecimal, so the join fails before any GATT is made.
        screen.type("11:22:33:44:55:6g")
        screen.tap("Bluetooth join")
        assertTrue(screen.state.connectionState in listOf(ConnectionState.FAILED, ConnectionState.DISCONNECTED))
        // A link of its own: through the view model a failure goes on to close the connection.
        for (offered in listOf(BluetoothGattService(UUID.randomUUID(), 0).apply { addCharacteristic(write) }, service(notify), service(write))) {
            // Each case uses its own connection, so the view model's closing after a failure does
            // not change the state being checked.
            val connection = BleConnection(RuntimeEnvironment.getApplication(), screen.viewModel.viewModelScope)
            connection.join(address)
            shadowOf(shadowOf(device).bluetoothGatts.last()).addDiscoverableService(offered)
            shadowOf(device).simulateGattConnectionChange(0, 2)
            // The three offers lack, in turn, the app's service UUID, the write characteristic and
            // the notify characteristic; each must end FAILED.
            assertEquals(ConnectionState.FAILED, connection.state.value)
        }
    }

    @Test
    fun aCallbackOfASupersededConnectionIsIgnoredAndClosesItsGatt() {
        join(service(write, notify))
        // Keeps the callback of the first link before the second join replaces it.
        val old = shadowOf(shadowOf(device).bluetoothGatts.last()).gattCallback
        screen.tap("Bluetooth join")
        assertEquals(ConnectionState.CONNECTING, screen.state.connectionState)
        val stale = ShadowBluetoothGatt.newInstance(device)
        // Delivers a disconnect for a GATT that is not the current one.
        old.onConnectionStateChange(stale, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        Screen.idle()
        assertTrue(shadowOf(stale).isClosed)
        // The disconnect of the replaced link leaves the new connection attempt running.
        assertEquals(ConnectionState.CONNECTING, screen.state.connectionState)
    }

    @Test
    fun theHostAdvertisesTakesWritesAndNotifiesOneChunkAtATime() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE)
        screen.tap("Bluetooth host")
        // With advertising denied, the first tap only asks for the permission.
        assertTrue(Manifest.permission.BLUETOOTH_ADVERTISE in shadowOf(screen.activity).lastRequestedPermission.requestedPermissions)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE)
        screen.tap("Bluetooth host")
        val connection = Transports.bleConnection!!
        val advertiser = shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeAdvertiser)
        // The second tap, with the permission granted, starts one advertisement.
        assertEquals(1, advertiser.advertisementRequestCount)
        val server = BleConnection::class.java.getDeclaredField("server").apply { isAccessible = true }.get(connection) as BluetoothGattServer
        val host = shadowOf(server).gattServerCallback
        val hosted = server.getService(BleConnection.SERVICE_UUID)
        val ccc = hosted.getCharacteristic(BleConnection.NOTIFY_CHARACTERISTIC_UUID).getDescriptor(BleConnection.CCC_DESCRIPTOR_UUID)
        // A client turning on notifications counts as the peer connecting.
        host.onDescriptorWriteRequest(device, 1, ccc, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        Screen.idle()
        assertEquals(ConnectionState.CONNECTED, screen.state.connectionState)
        // No profile has arrived yet, so there is no version flag.
        assertFalse(screen.state.versionMismatch)
        val clientWrite = hosted.getCharacteristic(BleConnection.WRITE_CHARACTERISTIC_UUID)
        val bytes = oldProfile.toByteArray()
        // Split at byte 18, as in the client test, the profile is decoded only after the second
        // write.
        host.onCharacteristicWriteRequest(device, 2, clientWrite, false, true, 0, bytes.copyOfRange(0, 18))
        host.onCharacteristicWriteRequest(device, 3, clientWrite, false, true, 0, bytes.copyOfRange(18, bytes.size))
        Screen.idle()
        assertTrue(screen.state.versionMismatch)

        // The stack registers the server on a device; then a notification goes out.
        BluetoothGattServer::class.java.getDeclaredField("mServerIf").apply { isAccessible = true }.setInt(server, 1)
        val outbox = BleConnection::class.java.getDeclaredField("outbox").apply { isAccessible = true }.get(connection) as ArrayDeque<*>
        connection.payloadSize = 20
        connection.send(ChatMessage("room", "me", "a message of three chunks"))
        // The first chunk goes out at once and the rest wait in the outbox, so at least two remain
        // for a three-chunk message.
        val left = outbox.size
        assertTrue(left >= 2)
        host.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS)
        // Each onNotificationSent sends the next chunk, so the queue shrinks by one.
        assertEquals(left - 1, outbox.size)
        screen.viewModel.connection.close()
        // Closing the connection stops the advertisement.
        assertEquals(0, advertiser.advertisementRequestCount)
    }
}
