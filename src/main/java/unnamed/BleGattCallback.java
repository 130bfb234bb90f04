/*
 * Runs one BLE connection attempt through its steps and writes the results into the shared
 * BleConnection. Each callback carries the connection id it was created for, and callbacks for a
 * replaced id are dropped, so an old GATT cannot change the state of a newer one. The steps go in
 * order: connect, request the MTU, record the payload size, discover services, find the write and
 * notify characteristics, write the CCC descriptor, and on a successful descriptor write mark the
 * device CONNECTED. Any failure along the way reports an error and sets FAILED. Incoming
 * notifications go to BleConnection.handleNotification.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

public final class BleGattCallback extends BluetoothGattCallback {
    public final int connectionId;
    public final BleConnection device;

    public BleGattCallback(int connectionId, BleConnection device) {
        this.connectionId = connectionId;
        this.device = device;
    }

    // Callbacks from a connection that has since been replaced are ignored.
    public boolean isCurrent() {
        return this.connectionId == this.device.currentConnectionId;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (!isCurrent()) {
            try {
                // A stale GATT is closed so it does not stay open beside the current one.
                // Exceptions from close are swallowed and the method still returns.
                gatt.close();
            } catch (Exception e) {
            }
            return;
        }
        BleConnection device = this.device;
        // Other states are ignored.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Clearing the flag lets onMtuChanged handle the first MTU result of this connection,
            // and only that one.
            device.mtuNegotiated = false;
            // 512 is only a request; the negotiated value comes back in onMtuChanged, which then
            // starts service discovery.
            gatt.requestMtu(512);
            // A DiscoveryFallbackTask bound to this connection id is launched in the device scope
            // alongside the MTU request.
            BoardUtils.launch(device.scope,
                null,
                new DiscoveryFallbackTask(this.connectionId, device, gatt, null),
                3
            );
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            device.state.setValue(null, ConnectionState.DISCONNECTED);
            // The state is published before the reset runs.
            BleConnection.reset(device);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // Later MTU callbacks on the same connection do not start discovery again.
        if (isCurrent() && !this.device.mtuNegotiated) {
            BleConnection device = this.device;
            device.mtuNegotiated = true;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 3 bytes of each ATT packet are header. For example, an MTU of 23 gives a payload
                // of 20, and an MTU of 20 gives 17, which is raised to the floor of 18. On failure
                // payloadSize is left as it was, and discovery still goes ahead.
                int payload = mtu - 3;
                if (payload < 18) {
                    payload = 18;
                }
                device.payloadSize = payload;
            }
            gatt.discoverServices();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (!isCurrent()) {
            return;
        }
        BleConnection device = this.device;
        BluetoothGattService service = gatt.getService(BleConnection.SERVICE_UUID);
        if (service == null) {
            ErrorLog.report("BLE", BleErrorCode.SERVICE_NOT_FOUND, null);
            device.state.setValue(null, ConnectionState.FAILED);
            return;
        }
        BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(BleConnection.WRITE_CHARACTERISTIC_UUID);
        // The field is assigned before the null check, so a missing characteristic leaves it null.
        device.writeCharacteristic = writeCharacteristic;
        if (writeCharacteristic == null) {
            ErrorLog.report("BLE", BleErrorCode.SERVICE_NOT_FOUND, "нет характеристики записи");
            device.state.setValue(null, ConnectionState.FAILED);
            BleConnection.reset(device);
            return;
        }
        BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(BleConnection.NOTIFY_CHARACTERISTIC_UUID);
        if (notifyCharacteristic != null) {
            // Notification is enabled locally and the CCC descriptor write is sent to the
            // peripheral; the result arrives in onDescriptorWrite.
            gatt.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor cccDescriptor = notifyCharacteristic.getDescriptor(BleConnection.CCC_DESCRIPTOR_UUID);
            if (cccDescriptor != null) {
                cccDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(cccDescriptor);
            }
        }
        // This checks again after the write attempt, so a missing notify characteristic or a
        // missing CCC descriptor both end in FAILED with a reset.
        if (notifyCharacteristic == null || notifyCharacteristic.getDescriptor(BleConnection.CCC_DESCRIPTOR_UUID) == null) {
            ErrorLog.report("BLE", BleErrorCode.SERVICE_NOT_FOUND, "нет notify-характеристики");
            device.state.setValue(null, ConnectionState.FAILED);
            BleConnection.reset(device);
            return;
        }
        // currentConnectionId equals this.connectionId here, because isCurrent passed at the top.
        BoardUtils.launch(device.scope,
            null,
            new SubscriptionTimeoutTask(device.currentConnectionId, device, null),
            3
        );
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (!isCurrent()) {
            return;
        }
        // Writes to any other descriptor do not affect the subscription flow.
        if (!BoardUtils.sameUuid(descriptor.getUuid(), BleConnection.CCC_DESCRIPTOR_UUID)) {
            return;
        }
        BleConnection device = this.device;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // onSubscribed runs before the state change, so observers of CONNECTED see a device
            // that is already subscribed.
            device.onSubscribed();
            device.state.setValue(null, ConnectionState.CONNECTED);
        } else {
            ErrorLog.report("BLE", BleErrorCode.SUBSCRIBE_FAILED, "код " + status);
            device.state.setValue(null, ConnectionState.FAILED);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (isCurrent()) {
            // With no callback registered, write results are dropped.
            WriteCallback callback = this.device.writeCallback;
            if (callback != null) {
                // Only GATT_SUCCESS counts as a successful write; every other status is reported
                // as false.
                callback.onWriteResult(status == BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // On API 33 and later the overload that carries the value handles notifications, so this
        // one returns and each notification is handled once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (!BoardUtils.sameUuid(characteristic.getUuid(), BleConnection.NOTIFY_CHARACTERISTIC_UUID)) {
            return;
        }
        // getValue reads the characteristic's cached value, which can be null.
        byte[] value = characteristic.getValue();
        if (value == null) {
            return;
        }
        BleConnection.handleNotification(this.device, value);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!BoardUtils.sameUuid(characteristic.getUuid(), BleConnection.NOTIFY_CHARACTERISTIC_UUID)) {
            return;
        }
        BleConnection.handleNotification(this.device, value);
    }
}
