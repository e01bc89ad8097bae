/*
 * Runs a bound Android service that opens and tracks BLE GATT connections for two connection
 * types, SENZEBAND and MAGENE, each held in a single reusable slot in shared static tables. A
 * connect call is validated, the address is recorded as connecting, and a worker thread opens the
 * GATT link with a callback chosen by type. Connection, discovery and descriptor events each move
 * the device one step on: claim the slot, discover services, enable notifications, write the
 * queued configuration descriptors one at a time, and finally mark the address connected and send
 * the start command. Results reach connectCB either directly or through broadcasts that
 * servicesReceiver turns back into callback calls. initialize must run before connectBT, because
 * it sets the adapter and creates the slots that every later lookup indexes into.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

/**
 * Clients bind, fetch the instance through localBinder, then call initialize before anything else;
 * without it the adapter is null, so connectBT and disconnectBT report an error, and the slot
 * tables stay empty.
 */
public class DeviceServicesActivity extends Service {
    /**
     * Set only by initialize; every connect and disconnect checks it first and reports a failure
     * while it is null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Receives every connection result. When returnInUIThread is false it is called on whichever
     * worker or GATT thread produced the result; when true, servicesReceiver calls it after
     * receiving the matching broadcast. changeConnectionInterface replaces it.
     */
    public MainActivity.connectionCallBackInterface connectCB;


    /**
     * Slot tables shared by every caller because they are static. initialize fills each with
     * exactly one slot; slots are reset and reused, never removed, and lookups find a slot either
     * by the identity of its BluetoothGatt or by its stored address.
     */
    public static Vector<mGattClass> mBluetoothSenzeBandGatt = new Vector<mGattClass>(1);
    public static Vector<mGattClass> mBluetoothMageneGatt = new Vector<mGattClass>(1);
    /**
     * Addresses with a connection in progress. connectBT adds the address before its worker thread
     * starts; it leaves when descriptor setup completes, on a disconnect, on some failure paths,
     * or through removeCurrentlyConnecting. connectBT refuses new attempts once this list and
     * currentlyConnected hold two entries between them.
     */
    public static Vector<String> currentlyConnecting = new Vector<String>(1);
    /**
     * Addresses whose notification setup has finished; the descriptor-write handlers are the
     * places that add to it, once their descriptor queue is empty.
     */
    public static Vector<String> currentlyConnected = new Vector<String>(1);

    /**
     * Standard Bluetooth UUIDs in the 16-bit base range, named by their fields: the measurement
     * characteristic that setRxNotifyMagene subscribes to for MAGENE devices.
     */
    private static final UUID CSC_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002A5B-0000-1000-8000-00805f9b34fb");
    /**
     * The client characteristic configuration descriptor; both subscribe routines set it to the
     * enable-notification value and queue it for writing.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID SERVER_CHARACTERISTIC_CONFIG = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristics on which setRxNotifications enables notifications for a version 1 device.
     * Seeing any one of them makes the device version 1, and setup succeeds only if all seven
     * carry a configuration descriptor.
     */
    private static final List<UUID> TXListV1 = Arrays.asList(
            UUID.fromString("d44bc439-abfd-45a2-b575-925416129601"),
            UUID.fromString("d44bc439-abfd-45a2-b575-925416129602"),
            UUID.fromString("d44bc439-abfd-45a2-b575-925416129603"),
            UUID.fromString("d44bc439-abfd-45a2-b575-925416129604"),
            UUID.fromString("d44bc439-abfd-45a2-b575-925416129605"),
            UUID.fromString("d44bc439-abfd-45a2-b575-925416129606"),
            UUID.fromString("d44bc439-abfd-45a2-b575-925416129607"));

    /**
     * Characteristic that sendTXCommand writes commands to when a slot's version is 1; RXListV2
     * plays the same role for version 2.
     */
    private static final List<UUID> RXListV1 = Arrays.asList(
            UUID.fromString("d44bc439-abfd-45a2-b575-925416129600"));

    private static final List<UUID> RXListV2 = Arrays.asList(
            UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"));

    /**
     * The single notifying characteristic of a version 2 device; a match sets version 2 only when
     * no version 1 characteristic was found in the same scan of services.
     */
    private static final List<UUID> TXListV2 = Arrays.asList(
            UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"));
    //Commands and acknowledgement exchanged with the Senzeband
    private static final String sendCommand = "434D44F2001C6E";
    /**
     * Written to version 2 slots by servicesReceiver when it gets ACTION_SENZEBAND_STOP_SEND.
     */
    private static final String stopCommand = "434D44F3002F5F";
    /**
     * Sent to a version 1 device once all its descriptors are written; the device's reply is
     * recognised by its hex form in onCharacteristicChanged and leads to sendCommand.
     */
    private static final String disableSleepCommand = "434D44F701FF7B8C";
    /**
     * Compared with the uppercase text that byteArrayToHex produces, using a case-sensitive
     * equals, so it has to stay uppercase. A notification matching it is consumed as a setup step
     * and never forwarded to grabCharacteristicChanged.
     */
    private static final String disableSleepACK = "41434BF701FFEB8A";
    /**
     * Read at each reporting site when the result is reported, so changing it affects results
     * reported afterwards, including those of connections already in progress.
     */
    private boolean returnInUIThread = false;
    /**
     * One binder per service instance; every bind hands out the same object.
     */
    private final IBinder mBinder = new localBinder();


    /**
     * Resets every table and list, recreates the slots, and registers servicesReceiver once. Always
     * returns true.
     */
    public boolean initialize(BluetoothAdapter adapter,
                              MainActivity.connectionCallBackInterface callback) {
        mBluetoothAdapter = adapter;
        connectCB = callback;
        // Clearing the static tables discards any slot state from an earlier initialize before
        // fresh slots are created, so indexes handed out before this call no longer refer to the
        // same slot objects.
        mBluetoothSenzeBandGatt.clear();
        mBluetoothMageneGatt.clear();
        currentlyConnected.clear();
        currentlyConnecting.clear();
        // Creates exactly one SENZEBAND slot and one MAGENE slot, so each table tracks at most one
        // device at a time; connectBT separately caps the address lists at two entries in total.
        for (int i = 0; i < 1; i++) {
            mGattClass newSenze = new mGattClass();
            newSenze.used = false;
            mBluetoothSenzeBandGatt.add(newSenze);
            mGattClass newMagene = new mGattClass();
            newMagene.used = false;
            mBluetoothMageneGatt.add(newMagene);
        }
        // Delivery is limited to broadcasts from this app, which covers the ones this service
        // sends. A repeated initialize keeps the one registration.
        if (receiverRegistered) {
            return true;
        }
        bluetoothConstants.registerAppReceiver(this, servicesReceiver, bluetoothConstants.BLEServiceFilter());
        receiverRegistered = true;

        return true;
    }

    /**
     * Lets initialize register the receiver only once and lets onDestroy unregister it only if
     * registration actually happened.
     */
    private boolean receiverRegistered = false;

    @Override
    public void onDestroy() {
        if (receiverRegistered) unregisterReceiver(servicesReceiver);
        super.onDestroy();
    }

    /**
     * The receiver reads connectCB when each broadcast arrives, so results already broadcast but
     * not yet delivered also go to the new listener.
     */
    public void changeConnectionInterface(MainActivity.connectionCallBackInterface callback) {
        connectCB = callback;
    }

    /**
     * True routes results through app broadcasts handled by servicesReceiver; false calls
     * connectCB in place on the thread that produced the result.
     */
    public void connection_ReturnInUIThread(boolean value) {
        returnInUIThread = value;
    }


    /**
     * Listener for SENZEBAND notification payloads. index is the slot whose gatt matched the
     * notifying gatt, or -1 when none did. It is called on the GATT callback thread, not on a new
     * worker thread.
     */
    public static interface grabCharacteristicChangedInterface {
        void grabCharacteristic(byte[] value, int index);
    }

    /**
     * Static, so one listener serves the whole process; if it is still null when a notification
     * arrives, the resulting exception is caught and only logged in onCharacteristicChanged.
     */
    public static grabCharacteristicChangedInterface grabCharacteristicChanged;

    /**
     * Receives the characteristic object itself from a MAGENE notification, together with the
     * MAGENE slot index; unlike the SENZEBAND path there is no try/catch around this call.
     */
    public static interface grabMageneCharacteristicChangedInterface {
        void grabMageneCharacteristic(BluetoothGattCharacteristic mageneCharacteristic, int index);
    }

    public static grabMageneCharacteristicChangedInterface grabMageneCharacteristicChanged;


    @Override
    public IBinder onBind(Intent intent) {
        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, " BINDED");
        return mBinder;
    }

    public class localBinder extends Binder {
        /**
         * Package-private, so only code in this package can obtain the service instance from the
         * binder.
         */
        DeviceServicesActivity getService() {
            // Return this instance of LocalService so clients can call public methods
            return DeviceServicesActivity.this;
        }
    }

    /**
     * Targets slot 0, the only SENZEBAND slot initialize creates.
     */
    public void writeCommand(String command) {
        writeCommand(command, 0);
    }

    /**
     * index must name an existing SENZEBAND slot, otherwise Vector.get throws
     * ArrayIndexOutOfBoundsException. The slot must already hold discovered services and a version
     * of 1 or 2, since sendTXCommand walks gattServices and picks its target characteristic by
     * that version.
     */
    public void writeCommand(String command, int index) {
        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "update Write Command");
        sendTXCommand(mBluetoothSenzeBandGatt.get(index), command);
    }

    /**
     * Checks run in a fixed order and the first failure is reported and ends the call: capacity,
     * adapter, an attempt already in progress for the address, address format, then an address
     * already held by a SENZEBAND slot. The method returns at once; the outcome of the attempt
     * arrives later through connectCB or a broadcast.
     */
    public void connectBT(String address, int connectiontype) {

        MainActivity.LogError(bluetoothConstants.SERVICE_TAG,
                String.format("connectBT(%s, %s)", address, connectiontype));

        // Counts entries in both lists. Example: one connected device plus one pending attempt
        // gives 1 + 1 = 2, so this and any further call is refused until one of them leaves its
        // list.
        if (currentlyConnected.size() + currentlyConnecting.size() >= 2) {
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Max number of connections have been reached.");
            if (returnInUIThread) {
                Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_CONNECTION_FAIL_STATUS);
                intent.putExtra(bluetoothConstants.SERVICES_DATA, new String[]{address, "Max number of connections have been reached."});
                sendBroadcast(intent);
            } else {
                connectCB.connectionFail(address, "Max number of connections have been reached.");
            }
            return;
        }

        if (mBluetoothAdapter == null) {
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "mBluetooth Adapter is null.");
            if (returnInUIThread) {
                Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_CONNECTION_FAIL_STATUS);
                intent.putExtra(bluetoothConstants.SERVICES_DATA, new String[]{address, "Bluetooth Adapter is null. Have you called initializeNSB?"});
                sendBroadcast(intent);
            } else {
                connectCB.connectionFail(address, "Bluetooth Adapter is null. Have you called initializeNSB?");
            }
            return;
        }
        // Matching ignores case, so the same address written in another letter case is also
        // refused while the first attempt runs.
        if (checkCurrentlyConnecting(address)) {
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "This address is still currently connecting " + address);

            if (returnInUIThread) {
                Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_CONNECTION_FAIL_STATUS);
                intent.putExtra(bluetoothConstants.SERVICES_DATA, new String[]{address, "This address is still currently connecting: " + address + "\n If you want to connect something else, cancel this connection by calling cancelConnection."});
                sendBroadcast(intent);
            } else {
                connectCB.connectionFail(address, "This address is still currently connecting: " + address + "\n If you want to connect something else, cancel this connection by calling cancelConnection.");
            }
            return;
        }
        // checkBluetoothAddress accepts only the colon-separated form with uppercase hex digits,
        // so a lowercase address is rejected here even though the later lookups ignore case.
        if (BluetoothAdapter.checkBluetoothAddress(address)) {
            // Only SENZEBAND slots are searched, so an address held by the MAGENE slot does not
            // stop the call at this point.
            if (checkAddressExists(address)) {
                MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "This address is already in the list of connected devices");

                if (returnInUIThread) {
                    Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_CONNECTION_FAIL_STATUS);
                    intent.putExtra(bluetoothConstants.SERVICES_DATA, new String[]{address, "This address is already in the list of connected devices"});
                    sendBroadcast(intent);
                } else {
                    connectCB.connectionFail(address, "This address is already in the list of connected devices");
                }
                return;
            }

            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Trying to create a new connection.");


            // Recorded before the thread starts, so a second connectBT for the same address in the
            // meantime is refused by checkCurrentlyConnecting.
            currentlyConnecting.add(address);
            // connectActual runs on its own thread, so connectBT returns without waiting for the
            // adapter or the GATT connect call.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Start new connect thread.");
                    connectActual(address, connectiontype);
                }
            }).start();


        } else {
            MainActivity.LogError(bluetoothConstants.SERVICE_TAG, "Invalid address. Address is: " + address);

            if (returnInUIThread) {
                Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_CONNECTION_FAIL_STATUS);
                intent.putExtra(bluetoothConstants.SERVICES_DATA, new String[]{address, "Invalid address. Address is: " + address});
                sendBroadcast(intent);
            } else {
                connectCB.connectionFail(address, "Invalid address. Address is: " + address);
            }
        }

    }

    /**
     * Runs on the worker thread from connectBT. It opens a direct connection (autoConnect false)
     * with the callback of the requested type; the slot receives the gatt only later, when the
     * state callback reports STATE_CONNECTED. A type matching neither ordinal does nothing
     * further, and the address then stays in currentlyConnecting until removeCurrentlyConnecting
     * or a later state event removes it.
     */
    private void connectActual(String address, int connectionType) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address; connectBT has
        // already checked the format before starting this thread.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "No such BluetoothDevice available. ");
            currentlyConnecting.remove(address);
            if (returnInUIThread) {
                Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_CONNECTION_FAIL_STATUS);
                intent.putExtra(bluetoothConstants.SERVICES_DATA, new String[]{address, "Invalid address. Address is: " + address});
                sendBroadcast(intent);
            } else {
                connectCB.connectionFail(address, "No such BluetoothDevice available");
            }
            return;
        }


        // connectionType arrives as an enum ordinal and is compared against
        // bluetoothConstants.connectionType values.
        if (connectionType == bluetoothConstants.connectionType.MAGENE.ordinal()) {
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Connect magene device avaliable.");
            // The transport argument exists from API 23; it asks for a low-energy link, while
            // older versions fall back to the call without a transport.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                device.connectGatt(this, false,
                        mageneGattCallBack, BluetoothDevice.TRANSPORT_LE);
            } else {
                device.connectGatt(this, false,
                        mageneGattCallBack);
            }
            if (device == null) {
                MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "No such magene device available.");
                if (returnInUIThread) {
                    Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_CONNECTION_FAIL_STATUS);
                    intent.putExtra(bluetoothConstants.SERVICES_DATA, new String[]{address, "No such magene Address available."});
                    sendBroadcast(intent);
                } else {
                    connectCB.connectionFail(address, "No such magene Address available.");
                }
                return;
            }
        } else if (connectionType == bluetoothConstants.connectionType.SENZEBAND.ordinal()) {
            // A disconnect before STATE_CONNECTED then counts as a failed attempt.
            mGattClass slot = mBluetoothSenzeBandGatt.get(getFirstEmptyGatt(bluetoothConstants.connectionType.SENZEBAND));
            // If the only slot is still held by a connected device, getFirstEmptyGatt returns that
            // slot anyway and its state is left untouched, so the earlier device's CONNECTED mark
            // decides how a disconnect is reported.
            if (!slot.used) slot.mConnectionState = BluetoothProfile.STATE_CONNECTING;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                device.connectGatt(this, false,
                        mSenzeBandGattCallBack, BluetoothDevice.TRANSPORT_LE);
            } else {
                device.connectGatt(this, false,
                        mSenzeBandGattCallBack);
            }

            if (device == null) {
                MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "No such Senzeband Address available.");
                currentlyConnecting.remove(address);
                if (returnInUIThread) {
                    Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_CONNECTION_FAIL_STATUS);
                    intent.putExtra(bluetoothConstants.SERVICES_DATA, new String[]{address, "No such Senzeband Address available."});
                    sendBroadcast(intent);
                } else {
                    connectCB.connectionFail(address, "No such Senzeband Address available.");
                }
            }


        }
    }

    /**
     * Only addresses in currentlyConnected, or in currentlyConnecting once their slot holds the
     * gatt (a setup that failed), are disconnected; removing a connected one first makes a
     * repeated call return false. disconnect() only starts the teardown. The slot is reset and the
     * gatt closed when the STATE_DISCONNECTED callback arrives. The broken-connection report here
     * always names the SENZEBAND type.
     */
    public boolean disconnectBT(String address) {
        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Trying to disconnect " + address);
        // Vector.remove(Object) matches case-sensitively and removes only the first equal entry,
        // unlike the case-insensitive slot lookup below. An address still connecting passes this
        // check without being removed here; the STATE_DISCONNECTED handler clears it from both
        // lists later.
        if (currentlyConnected.remove(address) == false && !currentlyConnecting.contains(address)) {
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "The BT object related to this address is disconnected or disconnecting");
            return false;
        }
        if (mBluetoothAdapter == null) {
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "mBluetooth Adapter is null.");
            if (returnInUIThread) {
                Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_ERROR_LOG);
                intent.putExtra(bluetoothConstants.SERVICES_DATA, "Bluetooth Adapter is null.");
                sendBroadcast(intent);
            } else {
                connectCB.errorLog("Bluetooth Adapter is null.");
            }
            return false;
        }
        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Disconnecting Bluetooth " + address);
        // Searches SENZEBAND slots first, then MAGENE slots, comparing addresses without regard to
        // case.
        mGattClass removeGatt = findGattFromList(address);

        if (removeGatt == null || removeGatt.mbluetoothGatt == null) {
            MainActivity.LogWarning(bluetoothConstants.SERVICE_TAG, "No such connection exists");
            if (returnInUIThread) {
                Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_ERROR_LOG);
                intent.putExtra(bluetoothConstants.SERVICES_DATA, "No such connection exists");
                sendBroadcast(intent);
            } else {
                connectCB.errorLog("No such connection exists");
            }
            return false;
        }
        // The broken-connection report below goes out right after disconnect is requested; the
        // handler for the later STATE_DISCONNECTED callback sends its own report for the same
        // address as well.
        removeGatt.mbluetoothGatt.disconnect();
        if (returnInUIThread) {
            Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_CONNECTION_BROKEN_STATUS);
            intent.putExtra(bluetoothConstants.SERVICES_DATA, address);
            sendBroadcast(intent);
        } else {
            connectCB.connectionBroken(address, bluetoothConstants.connectionType.SENZEBAND.ordinal());
        }

        return true;

    }

    /**
     * Removes every match ignoring case; i-- makes the loop re-check the element that shifts into
     * the removed position. Example: with [A, a, B] and address A, index 0 is removed, i returns
     * to 0 and finds a, which is removed too, and B is kept. The GATT attempt itself is not
     * cancelled.
     */
    public void removeCurrentlyConnecting(String address) {
        for (int i = 0; i < currentlyConnecting.size(); i++) {
            if (address.equalsIgnoreCase(currentlyConnecting.get(i))) {
                currentlyConnecting.remove(i--);
            }
        }
    }

    /**
     * Connection, discovery and descriptor-write events each start a new thread, so the callback
     * returns before its handler runs, and handlers for the same device are not ordered with
     * respect to each other. Notifications are handled directly on the callback thread.
     */
    private final BluetoothGattCallback mSenzeBandGattCallBack = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, String.format("onConnectionStateChange() address: %s status: %d  newState: %d", gatt.getDevice().getAddress(), status, newState));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connectedSenzeBandThread(gatt, status, newState);
                }
            }).start();


        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    discoverSenzeBandServicesThread(gatt, status);
                }
            }).start();


        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "onCharacteristicChanged");
            try {
                if (!byteArrayToHex(characteristic.getValue()).equals(disableSleepACK)) {
                    grabCharacteristicChanged.grabCharacteristic(characteristic.getValue(), getGattIndexFromList(gatt));
                } else {
                    mGattClass tempGatt = findGattFromList(gatt);
                    if (tempGatt.gattDescriptors.size() > 0) {
                        BluetoothGattDescriptor gattDescriptor = tempGatt.gattDescriptors.pollFirst();
                        tempGatt.mbluetoothGatt.writeDescriptor(gattDescriptor);
                    } else {
                        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "characteristic.getValue" + (tempGatt));
                        sendTXCommand(tempGatt, sendCommand);
                        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "characteristic.getValue" + (byteArrayToHex(characteristic.getValue())));
                    }
                }
            } catch (Exception e) {
                MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Exception on characteristic received" + e.getMessage());
            }

        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    descriptorWriteCheckThread(gatt);
                }
            }).start();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "ON CHARACTERISTIC READ");

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "ON CHARACTERISTIC WRITE");
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor,
                                     int status) {
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "ON DESCRIPTOR READ");
        }

        // Follows the 512-byte MTU request that connectedSenzeBandThread makes for version 2
        // devices. On success the gatt is put into slot 0, the only SENZEBAND slot, and discovery
        // is started again; a failed change does nothing here.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mBluetoothSenzeBandGatt.get(0).mbluetoothGatt = gatt;
                gatt.discoverServices();
                Log.i(bluetoothConstants.SERVICE_TAG, "onMtuChanged" + mtu);
            }
        }
    };
    /**
     * Same structure as the SENZEBAND callback, but the connection status is not passed on, only
     * newState, and notifications are forwarded as the whole characteristic instead of its bytes.
     */
    private final BluetoothGattCallback mageneGattCallBack = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

            // Only newState reaches connectedMageneThread; a nonzero status with a connected state
            // is therefore treated as a normal connection.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connectedMageneThread(gatt, newState);
                }
            }).start();


        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    discoverMageneServicesThread(gatt, status);
                }
            }).start();


        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Identity lookup across both tables, SENZEBAND first; -1 when the gatt is no longer
            // held by any slot.
            int index = getGattIndexFromList(gatt);

            grabMageneCharacteristicChanged.grabMageneCharacteristic(characteristic, index);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    descriptorWriteCheckThreadMagene(gatt);
                }
            }).start();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "ON CHARACTERISTIC READ");

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "ON CHARACTERISTIC WRITE");
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor,
                                     int status) {
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "ON DESCRIPTOR READ");
        }
    };

    /**
     * The action is compared by reference with ==. This only matches when the caller passes the
     * bluetoothConstants field itself, as every caller here does. Any other action is sent with the address
     * only.
     */
    private void broadcastUpdate(String action, int index, String ADDRESS) {
        Intent intent = new Intent(action);

        intent.putExtra(bluetoothConstants.ADDRESS_TO_USE,
                ADDRESS);

        if (action == bluetoothConstants.ACTION_NEW_SENZEBAND_CONNECTED) {
            intent.putExtra(bluetoothConstants.INDEX_TO_USE,
                    index);
        } else if (action == bluetoothConstants.ACTION_NEW_MAGENE_CONNECTED) {
            intent.putExtra(bluetoothConstants.INDEX_TO_USE,
                    index);
        } else if (action == bluetoothConstants.ACTION_SENZEBAND_DISCONNECTED) {
            intent.putExtra(bluetoothConstants.INDEX_TO_USE,
                    index);
        } else if (action == bluetoothConstants.ACTION_MAGENE_DISCONNECTED) {
            intent.putExtra(bluetoothConstants.INDEX_TO_USE,
                    index);
        }

        sendBroadcast(intent);
    }


    /**
     * Walks services and their characteristics in the order the gatt lists them and returns at the
     * first hit: 1 for a UUID in TXListV1, 2 for TXListV2. It returns -1 when nothing matches,
     * including for an empty service list.
     */
    private int getZenretixDeviceVersion(List<BluetoothGattService> gattservices) {
        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "getZenretixDeviceVersion");
        for (int i = 0; i < gattservices.size(); i++) {
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "getZenretixDeviceVersion service:" + i);
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattservices.get(i).getCharacteristics();
            for (int j = 0; j < gattCharacteristics.size(); j++) {
                MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "getZenretixDeviceVersion characteristics:" + j);
                UUID characterisicUUID = gattCharacteristics.get(j).getUuid();
                MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "getZenretixDeviceVersion characteristics uuid:" + characterisicUUID);
                if (TXListV1.contains(characterisicUUID)) {
                    return 1;
                } else if (TXListV2.contains(characterisicUUID)) {
                    return 2;
                }
            }
        }
        return -1;
    }

    /**
     * Runs on its own thread for every SENZEBAND state change. On connect the slot takes the gatt,
     * the address and the version known from scanning, and service discovery starts. On disconnect
     * the result is reported, the slot is reset and the gatt closed. Any other newState is ignored
     * here.
     */
    private void connectedSenzeBandThread(BluetoothGatt gatt, int status, int newState) {
        // Worked out before the branch. With the single slot this is 0 whether the slot is free or
        // used; -1 only when the table has no slots, which happens before initialize.
        int index = getFirstEmptyGatt(bluetoothConstants.connectionType.SENZEBAND);

        if (newState == BluetoothProfile.STATE_CONNECTED) {

            // Version as recorded by the scanner for this address; setRxNotifications later
            // overwrites it from the characteristics the device actually exposes.
            int version = DeviceScanActivity.getInstance().getSenzeBandVersion(gatt.getDevice().getAddress());
            if (index < 0) {
                MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "connectedSenzeBandThread() : mBluetoothSenzeBandGatt is not freed up yet, so we free up the 1st element ");
                resetGattFromList(gatt, bluetoothConstants.connectionType.SENZEBAND);
                index = getFirstEmptyGatt(bluetoothConstants.connectionType.SENZEBAND);
                if (index < 0) {
                    MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "connectedSenzeBandThread() : Error freeing up mBluetoothSenzeBandGatt");
                    index = 0;
                }
            }

            // Removes the address the slot held before it is overwritten, not the new device's
            // address; the new one stays in currentlyConnecting until descriptorWriteCheckThread
            // moves it to currentlyConnected.
            currentlyConnecting.remove(mBluetoothSenzeBandGatt.get(index).address);
            mBluetoothSenzeBandGatt.get(index).address = gatt.getDevice().getAddress();
            mBluetoothSenzeBandGatt.get(index).version = version;
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG,
                    "Android Version:" + android.os.Build.VERSION.SDK_INT + " mBluetoothSenzeBandGatt.get(index).version = " + mBluetoothSenzeBandGatt.get(index).version);
            // Version 2 devices get a larger MTU below Android 14
            if (version == 2 && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Discovery is also started further down in any case, and again from onMtuChanged
                // if the MTU change succeeds.
                MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "ZENRETIX V2() " + "gatt.requestMtu(512)");
                gatt.requestMtu(512);
            }

            // Storing the gatt here is what lets the discovery, descriptor and notification
            // callbacks find this slot by identity, so it has to happen before discovery can
            // report back.
            mBluetoothSenzeBandGatt.get(index).mbluetoothGatt = gatt;
            mBluetoothSenzeBandGatt.get(index).used = true;
            // Replaces the STATE_CONNECTING mark set by connectActual, so a later disconnect of
            // this device is reported as a broken link rather than a failed attempt.
            mBluetoothSenzeBandGatt.get(index).mConnectionState = STATE_CONNECTED;

            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Connected to senzeband GATT server on index. "
                    + index);

            // Attempts to discover services after successful connection.
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Attempting to start service discovery");

            // When discovery cannot start, disconnectBT finds the address in currentlyConnecting
            // and the gatt in the slot, so it requests the disconnect and sends its broken report
            // before the failure report below.
            if (!gatt.discoverServices()) {
                disconnectBT(gatt.getDevice().getAddress());

                if (returnInUIThread) {
                    Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_CONNECTION_FAIL_STATUS);
                    intent.putExtra(bluetoothConstants.SERVICES_DATA, new String[]{gatt.getDevice().getAddress(), "Discovering services has failed."});
                    sendBroadcast(intent);
                } else {
                    connectCB.connectionFail(gatt.getDevice().getAddress(), "Discovering services has failed.");
                }
            }
            // These broadcasts go out whether or not discovery started; listeners receive the
            // scanned version, the slot index and the address.
            Intent intent = new Intent(bluetoothConstants.ACTION_SENZEBAND_ADDRESS_DATA);
            intent.putExtra(bluetoothConstants.SENZEBAND_VERSION, version);
            intent.putExtra(bluetoothConstants.INDEX_TO_USE, index);
            intent.putExtra(bluetoothConstants.ADDRESS_TO_USE, gatt.getDevice().getAddress());

            sendBroadcast(intent);


            // The action name doubles as the extra key under which the address is stored.
            Intent intent2 = new Intent(bluetoothConstants.ACTION_SENZEBAND_MCUID_DATA);

            intent2.putExtra(bluetoothConstants.ACTION_SENZEBAND_MCUID_DATA, gatt.getDevice().getAddress());
            intent2.putExtra(bluetoothConstants.INDEX_TO_USE, index);

            sendBroadcast(intent2);


        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (index < 0) {
                index = 0;
            }
            // Both lists drop the address before anything is reported, so connectBT can accept the
            // same address again as soon as the listener hears of the disconnect.
            currentlyConnected.remove(gatt.getDevice().getAddress());
            currentlyConnecting.remove(gatt.getDevice().getAddress());
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Disconnected from senzeband GATT server.");
            // STATE_CONNECTING is set only by connectActual and is replaced on STATE_CONNECTED, so
            // this check separates an attempt that never connected from a link that dropped after
            // connecting.
            if (mBluetoothSenzeBandGatt.get(index).mConnectionState == BluetoothProfile.STATE_CONNECTING) {
                MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Connection failed");
                if (returnInUIThread) {
                    Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_CONNECTION_FAIL_STATUS);
                    intent.putExtra(bluetoothConstants.SERVICES_DATA, gatt.getDevice().getAddress());
                    sendBroadcast(intent);
                } else {
                    connectCB.connectionFail(gatt.getDevice().getAddress(), "Disconnected while connecting");
                }
            } else {
                MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Connection broken");
                if (returnInUIThread) {
                    Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_CONNECTION_BROKEN_STATUS);
                    intent.putExtra(bluetoothConstants.SERVICES_DATA, gatt.getDevice().getAddress());
                    sendBroadcast(intent);
                } else {
                    connectCB.connectionBroken(gatt.getDevice().getAddress(), bluetoothConstants.connectionType.SENZEBAND.ordinal());
                }
            }

            // resetGattFromList sets the same state again when it finds the gatt; this line still
            // applies when the slot holds a different gatt.
            mBluetoothSenzeBandGatt.get(index).mConnectionState = STATE_DISCONNECTED;

            // The reset closes the gatt when a slot holds it; otherwise it is closed here, so on
            // this path the disconnected gatt is closed by one branch or the other.
            if (!resetGattFromList(gatt, bluetoothConstants.connectionType.SENZEBAND)) {
                MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Manually close gatt");
                gatt.close();
            }
            Intent intent = new Intent(bluetoothConstants.ACTION_SENZEBAND_DISCONNECTED);
            intent.putExtra(bluetoothConstants.INDEX_TO_USE, index);
            sendBroadcast(intent);

            // The authentication step is told last, after the slot has been freed and the
            // disconnect broadcast sent.
            if (DeviceAuthenticationActivity.AuthenticationRequired()) {
                DeviceAuthenticationActivity.instance.disconnectedFromSenzeBand();
            }
        }
    }

    /**
     * A failed discovery status is only logged; the link stays open and the address stays in
     * currentlyConnecting. On success the slot is found by the gatt identity stored earlier by
     * connectedSenzeBandThread or onMtuChanged.
     */
    private void discoverSenzeBandServicesThread(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mGattClass tempGattClass = findGattFromList(gatt);
            if (setRxNotifications(tempGattClass)) {
                MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, " Opening RX channels");
            } else {
                MainActivity.LogWarning(bluetoothConstants.SERVICE_TAG, " Failed to open all RX channels. Will now disconnect itself");
                if (returnInUIThread) {
                    Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_ERROR_LOG);
                    intent.putExtra(bluetoothConstants.SERVICES_DATA, "Failed to open all RX channels. Will now disconnect itself");
                    sendBroadcast(intent);
                } else {
                    connectCB.errorLog("Failed to open all RX channels. Will now disconnect itself");
                }
                // Requests the disconnect; the later STATE_DISCONNECTED handler resets the slot
                // and closes the gatt.
                disconnectBT(gatt.getDevice().getAddress());
            }

        } else {
            MainActivity.LogWarning(bluetoothConstants.SERVICE_TAG, "onServicesDiscovered received: " + status);
        }

    }

    /**
     * Drives the descriptor chain: each completed write pops and writes the next queued
     * descriptor, and the callback that finds the queue empty finishes setup. Example for a
     * version 1 device: setRxNotifications queues 7 and writes the first, the next six callbacks
     * write the other 6, and the seventh callback finds the queue empty, sends disableSleepCommand
     * and reports success.
     */
    private void descriptorWriteCheckThread(BluetoothGatt gatt) {
        final mGattClass tempGattClass = findGattFromList(gatt);
        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "descriptorWriteCheckThread");
        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "tempGattClass.gattDescriptors.size():" + tempGattClass.gattDescriptors.size());
        if (tempGattClass.gattDescriptors.size() > 0) {
            BluetoothGattDescriptor gattDescriptor = tempGattClass.gattDescriptors.pollFirst();
            tempGattClass.mbluetoothGatt.writeDescriptor(gattDescriptor);
        } else {
            // Write data to Characteristic
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "tempGattClass.version = " + tempGattClass.version);
            // Version 2 asks for high connection priority, then sends sendCommand 3000 ms later on
            // the Timer's own thread; the success report below does not wait for that write.
            if (tempGattClass.version == 2) {
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        sendTXCommand(tempGattClass, sendCommand);
                    }
                };
                // Start TimerTask in 3 seconds
                new Timer().schedule(timerTask, 3000);
            } else if (tempGattClass.version == 1) {
                // For version 1 the device's acknowledgement arrives in onCharacteristicChanged,
                // which then sends sendCommand because the queue is empty. Any other version value
                // sends nothing at this point.
                sendTXCommand(tempGattClass, disableSleepCommand);
            }

            // This is the only place a Senzeband address enters currentlyConnected. Until all
            // descriptors are written, disconnectBT finds the device in currentlyConnecting.
            currentlyConnecting.remove(gatt.getDevice().getAddress());
            currentlyConnected.add(gatt.getDevice().getAddress());
            if (returnInUIThread) {
                Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_CONNECTION_SUCCEED_STATUS);
                intent.putExtra(bluetoothConstants.SERVICES_DATA, gatt.getDevice().getAddress());
                sendBroadcast(intent);
            } else {
                connectCB.connectionSucceed(gatt.getDevice().getAddress(), bluetoothConstants.connectionType.SENZEBAND.ordinal());
            }

        }
    }

    /**
     * Runs on its own thread for every MAGENE state change. Unlike the SENZEBAND path, the slot
     * gets no version and no earlier connecting mark, and four cases are handled: connected,
     * disconnected, the STATE_TIMEOUT value, and every other newState.
     */
    private void connectedMageneThread(BluetoothGatt gatt, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {

            // First unused MAGENE slot, or the last slot when all are used, so a second MAGENE
            // connection takes over the slot of the first.
            int index = getFirstEmptyGatt(bluetoothConstants.connectionType.MAGENE);
            mBluetoothMageneGatt.get(index).address = gatt.getDevice().getAddress();

            mBluetoothMageneGatt.get(index).mbluetoothGatt = gatt;
            mBluetoothMageneGatt.get(index).used = true;
            mBluetoothMageneGatt.get(index).mConnectionState = STATE_CONNECTED;
            // The slot index is announced before discovery starts, so listeners learn it even if
            // setup later fails.
            broadcastUpdate(bluetoothConstants.ACTION_NEW_MAGENE_CONNECTED, index, mBluetoothMageneGatt.get(index).address);

            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Connected to Magene GATT server on index. " + index);
            // Attempts to discover services after successful connection.
            if (!gatt.discoverServices()) {
                MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "gatt.discoverServices() has returned false");
                disconnectBT(gatt.getDevice().getAddress());
                if (returnInUIThread) {
                    Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_CONNECTION_FAIL_STATUS);
                    intent.putExtra(bluetoothConstants.SERVICES_DATA, new String[]{gatt.getDevice().getAddress(), "Discovering services has failed."});
                    sendBroadcast(intent);
                } else {

                    connectCB.connectionFail(gatt.getDevice().getAddress(), "Discovering services has failed");
                }
            }
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Discovering services has succeeded");
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Index and address are read before resetGattFromList clears the slot, because the
            // identity lookup no longer finds the gatt once the slot's reference is null.
            int index = getGattIndexFromList(gatt);
            String tempAddress = gatt.getDevice().getAddress();
            currentlyConnected.remove(gatt.getDevice().getAddress());
            currentlyConnecting.remove(gatt.getDevice().getAddress());
            if (!resetGattFromList(gatt, bluetoothConstants.connectionType.MAGENE)) {
                MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Manually close gatt");
                gatt.close();
            }
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Disconnected from Magene GATT server.");
            if (returnInUIThread) {
                Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_CONNECTION_BROKEN_STATUS);
                intent.putExtra(bluetoothConstants.SERVICES_DATA, gatt.getDevice().getAddress());
                intent.putExtra(bluetoothConstants.CONNECTION_TYPE, "MAGENE");
                sendBroadcast(intent);
            } else {
                connectCB.connectionBroken(gatt.getDevice().getAddress(), bluetoothConstants.connectionType.MAGENE.ordinal());
            }

            // Two disconnect broadcasts go out here: first one carrying only the index, then one
            // from broadcastUpdate with the index and the address.
            Intent intent = new Intent(bluetoothConstants.ACTION_MAGENE_DISCONNECTED);
            intent.putExtra(bluetoothConstants.INDEX_TO_USE, index);
            sendBroadcast(intent);
            broadcastUpdate(bluetoothConstants.ACTION_MAGENE_DISCONNECTED, index, tempAddress);
        } else if (newState == STATE_TIMEOUT) {
            currentlyConnected.remove(gatt.getDevice().getAddress());
            currentlyConnecting.remove(gatt.getDevice().getAddress());
            int index = getGattIndexFromList(gatt);
            String tempAddress = gatt.getDevice().getAddress();
            if (returnInUIThread) {
                Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_CONNECTION_BROKEN_STATUS);
                intent.putExtra(bluetoothConstants.SERVICES_DATA, gatt.getDevice().getAddress());
                intent.putExtra(bluetoothConstants.CONNECTION_TYPE, "MAGENE");
                sendBroadcast(intent);
                broadcastUpdate(bluetoothConstants.ACTION_MAGENE_DISCONNECTED, index, tempAddress);
            } else {
                connectCB.connectionBroken(gatt.getDevice().getAddress(), bluetoothConstants.connectionType.MAGENE.ordinal());
            }

            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Disconnected from magene GATT server Timeout.");
            if (returnInUIThread) {
                Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_ERROR_LOG);
                intent.putExtra(bluetoothConstants.SERVICES_DATA, "Disconnected from the magene GATT server Timeout");
                sendBroadcast(intent);
            } else {
                connectCB.errorLog("Disconnected from the magene GATT server Timeout");
            }
            broadcastUpdate(bluetoothConstants.ACTION_MAGENE_DISCONNECTED, index, tempAddress);
            resetGattFromList(gatt, bluetoothConstants.connectionType.MAGENE);
        } else {
            // If connection is broken unexpectedly, all connections and gatt objects will be removed from the global array
            currentlyConnected.remove(gatt.getDevice().getAddress());
            currentlyConnecting.remove(gatt.getDevice().getAddress());

            // Any newState other than connected, disconnected or the STATE_TIMEOUT value, such as
            // the platform's connecting or disconnecting states, ends up here and is handled as a
            // broken link.
            int index = getGattIndexFromList(gatt);
            String tempAddress = gatt.getDevice().getAddress();
            if (returnInUIThread) {
                Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_CONNECTION_BROKEN_STATUS);
                intent.putExtra(bluetoothConstants.SERVICES_DATA, gatt.getDevice().getAddress());
                intent.putExtra(bluetoothConstants.CONNECTION_TYPE, "MAGENE");
                sendBroadcast(intent);

            } else {
                connectCB.connectionBroken(gatt.getDevice().getAddress(), bluetoothConstants.connectionType.MAGENE.ordinal());
            }
            resetGattFromList(gatt, bluetoothConstants.connectionType.MAGENE);
            broadcastUpdate(bluetoothConstants.ACTION_MAGENE_DISCONNECTED, index, tempAddress);
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Disconnected from senzeband GATT server because of this status. " + newState);
            if (returnInUIThread) {
                Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_ERROR_LOG);
                intent.putExtra(bluetoothConstants.SERVICES_DATA, "Disconnected from senzeband GATT server because of this status: " + newState);
                sendBroadcast(intent);

            } else {
                connectCB.errorLog("Disconnected from senzeband GATT server because of this status: " + newState);
            }
        }
    }


    /**
     * Finds the MAGENE slot by gatt identity and subscribes to the measurement characteristic. On
     * failure the disconnect broadcast is sent only in broadcast mode, and in both modes
     * disconnectBT then starts the teardown.
     */
    private void discoverMageneServicesThread(BluetoothGatt gatt, int status) {
        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "discoverMageneServicesThread() " + status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, " Opening RX channels");
            if (!setRxNotifyMagene(findGattFromList(gatt, bluetoothConstants.connectionType.MAGENE))) {

                MainActivity.LogWarning(bluetoothConstants.SERVICE_TAG, " Failed to open all RX channels. Will now disconnect itself");
                if (returnInUIThread) {
                    Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_ERROR_LOG);
                    intent.putExtra(bluetoothConstants.SERVICES_DATA, "Failed to open all RX channels. Will now disconnect itself");
                    sendBroadcast(intent);
                    broadcastUpdate(bluetoothConstants.ACTION_MAGENE_DISCONNECTED, getGattIndexFromList(gatt), gatt.getDevice().getAddress());
                } else {
                    connectCB.errorLog("Failed to open all RX channels. Will now disconnect itself");
                }
                disconnectBT(gatt.getDevice().getAddress());
            }

        } else {
            MainActivity.LogWarning(bluetoothConstants.SERVICE_TAG, "onServicesDiscovered received: " + status);
        }
    }

    /**
     * Same chain as descriptorWriteCheckThread. setRxNotifyMagene queues exactly one descriptor
     * and writes it at once, so the first callback already finds the queue empty and marks the
     * device connected after that single write.
     */
    private void descriptorWriteCheckThreadMagene(BluetoothGatt gatt) {
        mGattClass tempGattClass = findGattFromList(gatt, bluetoothConstants.connectionType.MAGENE);
        if (tempGattClass.gattDescriptors.size() > 0) {
            BluetoothGattDescriptor gattDescriptor = tempGattClass.gattDescriptors.pollFirst();
            tempGattClass.mbluetoothGatt.writeDescriptor(gattDescriptor);
        } else {
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            currentlyConnecting.remove(gatt.getDevice().getAddress());
            currentlyConnected.add(gatt.getDevice().getAddress());
            if (returnInUIThread) {
                Intent intent = new Intent(bluetoothConstants.ACTION_SERVICE_CONNECTION_SUCCEED_STATUS);
                intent.putExtra(bluetoothConstants.SERVICES_DATA, gatt.getDevice().getAddress());
                intent.putExtra(bluetoothConstants.CONNECTION_TYPE, "MAGENE");
                sendBroadcast(intent);
            } else {
                connectCB.connectionSucceed(gatt.getDevice().getAddress(), bluetoothConstants.connectionType.MAGENE.ordinal());
            }
        }
    }

    /**
     * Reads the services from the gatt and, for each characteristic in either TX list, enables
     * local notifications and queues its configuration descriptor set to the enable value. V1
     * takes precedence when setting the version. Success needs every expected descriptor: 7 for
     * V1, 1 for V2. Example: if one of seven V1 characteristics lacks the descriptor, 6 are
     * queued, nothing is written and the false return leads to a disconnect; queued entries stay
     * in the queue.
     */
    private Boolean setRxNotifications(mGattClass gattClass) {
        gattClass.gattServices = gattClass.mbluetoothGatt.getServices();

        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "gattClass.gattServices.size() = " + gattClass.gattServices.size());
        boolean isV1 = false;
        boolean isV2 = false;
        for (int i = 0; i < gattClass.gattServices.size(); i++) {
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "service index: " + i);
            for (int j = 0; j < gattClass.gattServices.get(i).getCharacteristics().size(); j++) {
                MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "characteristics index: " + j);
                UUID uuid = gattClass.gattServices.get(i).getCharacteristics().get(j).getUuid();
                MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "uuid: " + uuid);
                isV1 = isV1 || TXListV1.contains(uuid);
                isV2 = isV2 || TXListV2.contains(uuid);
                if (TXListV1.contains(uuid) || TXListV2.contains(uuid)) {
                    MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "edited getServices " + gattClass.gattServices.get(i).getCharacteristics().get(j));
                    BluetoothGattCharacteristic tempGATTCharacteristic = gattClass.gattServices.get(i).getCharacteristics().get(j);
                    // setCharacteristicNotification only changes local delivery; the device starts
                    // sending once the queued descriptor has been written to it.
                    Boolean setCharacteristicSucceed = gattClass.mbluetoothGatt.setCharacteristicNotification(tempGATTCharacteristic, true);
                    BluetoothGattDescriptor getClientDescriptor = tempGATTCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);

                    Log.i(bluetoothConstants.SERVICE_TAG, "setCharacteristicSucceed = " + setCharacteristicSucceed);
                    Log.i(bluetoothConstants.SERVICE_TAG, "getClientDescriptor = " + getClientDescriptor);

                    if (setCharacteristicSucceed && getClientDescriptor != null
                    ) {
                        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG,
                                "BluetoothGattDescriptor found! getClientDescriptor.getUuid() = " + getClientDescriptor.getUuid());
                        getClientDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gattClass.gattDescriptors.addLast(getClientDescriptor);
                    }
                }
            }

        }
        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "gattClass.gattDescriptors.size() = " + gattClass.gattDescriptors.size());
        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "isV1 = " + isV1);
        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "isV2 = " + isV2);

        if (isV1) {
            gattClass.version = 1;
        } else if (isV2) {
            gattClass.version = 2;
        }
        // Exact counts: a device exposing the seven V1 characteristics and the V2 one as well
        // queues 8 descriptors and fails this check.
        if ((isV1 && gattClass.gattDescriptors.size() == 7) ||
                (isV2 && gattClass.gattDescriptors.size() == 1)) {
            BluetoothGattDescriptor bgd = gattClass.gattDescriptors.pollFirst();
            // Only the first write starts here; the rest follow one per onDescriptorWrite, since
            // the Android GATT client handles one outstanding operation at a time.
            gattClass.mbluetoothGatt.writeDescriptor(bgd);
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "gattClass.mbluetoothGatt.writeDescriptor(bgd) uuid=" + bgd.getUuid());
        } else {
            return false;
        }

        return true;

    }

    /**
     * Needs gattServices already filled by setRxNotifications. The slot's version picks the target
     * list: 1 or 2 use their RX list, any other value an empty list, so nothing is written. The
     * hex command is decoded and written with response to each matching characteristic, and the
     * write result is only logged.
     */
    private void sendTXCommand(mGattClass gattClass, String command) {
        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "sendTXCommand command = " + command);
        int version = gattClass.version;
        List<UUID> list = new ArrayList<UUID>();
        if (version == 1)
            list = RXListV1;
        if (version == 2)
            list = RXListV2;
        BluetoothGattCharacteristic tempGATTCharacteristic;
        for (int i = 0; i < gattClass.gattServices.size(); i++) {
            for (int j = 0; j < gattClass.gattServices.get(i).getCharacteristics().size(); j++) {
                if (list.contains(gattClass.gattServices.get(i).getCharacteristics().get(j).getUuid())) {
                    tempGATTCharacteristic = gattClass.gattServices.get(i).getCharacteristics().get(j);
                    tempGATTCharacteristic.setValue(hexStringToByteArray(command));
                    tempGATTCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "sendTXCommand command = " + command + " write succeed " + gattClass.mbluetoothGatt.writeCharacteristic(tempGATTCharacteristic));
                }
            }
        }
    }

    /**
     * Same pattern as setRxNotifications with one target, the measurement characteristic. It
     * succeeds only when exactly one configuration descriptor ends up queued, which is then
     * written right away; zero or several queued entries return false.
     */
    private Boolean setRxNotifyMagene(mGattClass gattClass) {
        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "setRxNotifyMagene() " + gattClass.address);
        gattClass.gattServices = gattClass.mbluetoothGatt.getServices();
        for (int i = 0; i < gattClass.gattServices.size(); i++) {
            for (int j = 0; j < gattClass.gattServices.get(i).getCharacteristics().size(); j++) {
                if (
                        CSC_MEASUREMENT_CHARACTERISTIC_UUID.equals(gattClass.gattServices.get(i).getCharacteristics().get(j).getUuid())
                ) {
                    MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "edited getServices " + gattClass.gattServices.get(i).getCharacteristics().get(j));
                    BluetoothGattCharacteristic tempGATTCharacteristic = gattClass.gattServices.get(i).getCharacteristics().get(j);
                    Boolean setCharacteristicSucceed = gattClass.mbluetoothGatt.setCharacteristicNotification(tempGATTCharacteristic, true);
                    BluetoothGattDescriptor getClientDescriptor = tempGATTCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);

                    if (setCharacteristicSucceed && getClientDescriptor != null
                    ) {
                        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "BluetoothGattDescriptor found!");
                        getClientDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gattClass.gattDescriptors.addLast(getClientDescriptor);
                    }
                }
            }

        }

        if (gattClass.gattDescriptors.size() == 1) {
            BluetoothGattDescriptor bgd = gattClass.gattDescriptors.pollFirst();
            gattClass.mbluetoothGatt.writeDescriptor(bgd);
        } else {
            return false;
        }

        return true;

    }

    /**
     * Reads the services again and writes the one-character string "A" without response to every
     * characteristic whose UUID text matches, ignoring case, keeping the last match in
     * storedCharacteristic.
     */
    private void sendTXMageneCommand(mGattClass gattClass) {
        gattClass.gattServices = gattClass.mbluetoothGatt.getServices();
        for (int i = 0; i < gattClass.gattServices.size(); i++) {
            for (int j = 0; j < gattClass.gattServices.get(i).getCharacteristics().size(); j++) {
                if (gattClass.gattServices.get(i).getCharacteristics().get(j).getUuid().toString().equalsIgnoreCase("0000ffe3-0000-1000-8000-00805f9b34fb")) {
                    gattClass.storedCharacteristic = gattClass.gattServices.get(i).getCharacteristics().get(j);
                    gattClass.storedCharacteristic.setValue("A");
                    gattClass.storedCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    MainActivity.LogInfo("ContentValues", "MAGENE WRITE SUCCEED " + gattClass.mbluetoothGatt.writeCharacteristic(gattClass.storedCharacteristic));
                }
            }
        }
    }


    /**
     * 0 and 2 equal BluetoothProfile.STATE_DISCONNECTED and STATE_CONNECTED, so they compare
     * directly with newState and with a slot's mConnectionState.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_TIMEOUT = 8;

    /**
     * Frees the first slot of the given type whose gatt is this same object: clears its fields,
     * closes the gatt and drops the reference. Returns false when no slot matches or the type is
     * neither, and the callers that check it then close the gatt themselves.
     */
    private boolean resetGattFromList(BluetoothGatt gatt, bluetoothConstants.connectionType type) {

        // For resetting senzeBand gatt
        if (type == bluetoothConstants.connectionType.SENZEBAND) {
            for (int i = 0; i < mBluetoothSenzeBandGatt.size(); i++) {
                if (gatt == mBluetoothSenzeBandGatt.get(i).mbluetoothGatt) {
                    mBluetoothSenzeBandGatt.get(i).used = false;
                    mBluetoothSenzeBandGatt.get(i).address = "";
                    if (mBluetoothSenzeBandGatt.get(i).gattServices != null)
                        mBluetoothSenzeBandGatt.get(i).gattServices.clear();
                    mBluetoothSenzeBandGatt.get(i).storedCharacteristic = null;
                    if (mBluetoothSenzeBandGatt.get(i).gattDescriptors != null)
                        mBluetoothSenzeBandGatt.get(i).gattDescriptors.clear();
                    mBluetoothSenzeBandGatt.get(i).mConnectionState = STATE_DISCONNECTED;
                    mBluetoothSenzeBandGatt.get(i).mbluetoothGatt.close();
                    mBluetoothSenzeBandGatt.get(i).mbluetoothGatt = null;

                    return true;
                }
            }
        } else if (type == bluetoothConstants.connectionType.MAGENE) {
            MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Disconnect from Magene");
            for (int i = 0; i < mBluetoothMageneGatt.size(); i++) {
                if (gatt == mBluetoothMageneGatt.get(i).mbluetoothGatt) {
                    MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Disconnect from mBOT inside");
                    mBluetoothMageneGatt.get(i).used = false;
                    mBluetoothMageneGatt.get(i).address = "";
                    mBluetoothMageneGatt.get(i).storedCharacteristic = null;
                    mBluetoothMageneGatt.get(i).mConnectionState = STATE_DISCONNECTED;
                    if (mBluetoothMageneGatt.get(i).gattServices != null)
                        mBluetoothMageneGatt.get(i).gattServices.clear();
                    if (mBluetoothMageneGatt.get(i).gattDescriptors != null)
                        mBluetoothMageneGatt.get(i).gattDescriptors.clear();
                    if (mBluetoothMageneGatt.get(i).mbluetoothGatt != null) {
                        mBluetoothMageneGatt.get(i).mbluetoothGatt.close();
                        mBluetoothMageneGatt.get(i).mbluetoothGatt = null;
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Identity lookup within one table only; returns null when no slot holds this gatt or the type
     * is neither.
     */
    private mGattClass findGattFromList(BluetoothGatt gatt, bluetoothConstants.connectionType type) {
        if (type == bluetoothConstants.connectionType.SENZEBAND) {
            for (int i = 0; i < mBluetoothSenzeBandGatt.size(); i++) {
                if (gatt == mBluetoothSenzeBandGatt.get(i).mbluetoothGatt) {
                    return mBluetoothSenzeBandGatt.get(i);
                }
            }
        } else if (type == bluetoothConstants.connectionType.MAGENE) {
            for (int i = 0; i < mBluetoothMageneGatt.size(); i++) {
                if (gatt == mBluetoothMageneGatt.get(i).mbluetoothGatt) {
                    return mBluetoothMageneGatt.get(i);
                }
            }
        }

        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, " There is no relavant gatt inside the array ");
        return null;
    }

    /**
     * Searches SENZEBAND slots before MAGENE slots; the first identity match wins.
     */
    private mGattClass findGattFromList(BluetoothGatt gatt) {
        for (int i = 0; i < mBluetoothSenzeBandGatt.size(); i++) {
            if (gatt == mBluetoothSenzeBandGatt.get(i).mbluetoothGatt) {
                return mBluetoothSenzeBandGatt.get(i);
            }
        }
        for (int i = 0; i < mBluetoothMageneGatt.size(); i++) {
            if (gatt == mBluetoothMageneGatt.get(i).mbluetoothGatt) {
                return mBluetoothMageneGatt.get(i);
            }
        }

        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, " There is no relavant gatt inside the array ");
        return null;
    }

    /**
     * Matches ignoring case on the stored address; address must not be null. Reset slots hold an
     * empty string and never-used slots hold null, and neither matches a real address.
     */
    private mGattClass findGattFromList(String address) {

        for (int i = 0; i < mBluetoothSenzeBandGatt.size(); i++) {
            if (address.equalsIgnoreCase(mBluetoothSenzeBandGatt.get(i).address)) {
                MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "address is " + mBluetoothSenzeBandGatt.get(i).address);

                return mBluetoothSenzeBandGatt.get(i);
            }
        }
        for (int i = 0; i < mBluetoothMageneGatt.size(); i++) {
            if (address.equalsIgnoreCase(mBluetoothMageneGatt.get(i).address)) {
                MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "address is " + mBluetoothMageneGatt.get(i).address);
                return mBluetoothMageneGatt.get(i);
            }
        }

        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "Could not find gatt inside the array " + address);
        return null;
    }

    /**
     * The index is within whichever table matched, so 0 can mean the SENZEBAND slot or the MAGENE
     * slot and the result alone does not say which.
     */
    public int getGattIndexFromList(String address) {

        for (int i = 0; i < mBluetoothSenzeBandGatt.size(); i++) {
            if (address.equalsIgnoreCase(mBluetoothSenzeBandGatt.get(i).address)) {
                return i;
            }
        }
        for (int i = 0; i < mBluetoothMageneGatt.size(); i++) {
            if (address.equalsIgnoreCase(mBluetoothMageneGatt.get(i).address)) {
                return i;
            }
        }

        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, " There is no relavant gatt index inside the array " + address);
        return -1;
    }

    /**
     * Identity version of the lookup above; the not-found log calls gatt.getDevice, so gatt must
     * not be null.
     */
    private int getGattIndexFromList(BluetoothGatt gatt) {

        for (int i = 0; i < mBluetoothSenzeBandGatt.size(); i++) {
            if (gatt == mBluetoothSenzeBandGatt.get(i).mbluetoothGatt) {
                return i;
            }
        }

        for (int i = 0; i < mBluetoothMageneGatt.size(); i++) {
            if (gatt == mBluetoothMageneGatt.get(i).mbluetoothGatt) {
                return i;
            }
        }

        MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, " There is no relavant gatt index inside the array " + gatt.getDevice().getAddress().toString());
        return -1;
    }


    /**
     * Returns the first unused slot; when every slot is used it returns the last one, and the
     * caller overwrites it. Example with one slot: 0 whether free or used. -1 only for an empty
     * table or a type that is neither.
     */
    private int getFirstEmptyGatt(bluetoothConstants.connectionType type) {
        if (type == bluetoothConstants.connectionType.SENZEBAND) {
            for (int i = 0; i < mBluetoothSenzeBandGatt.size(); i++) {
                if (!mBluetoothSenzeBandGatt.get(i).used) {
                    return i;
                }
            }
            return mBluetoothSenzeBandGatt.size() - 1;
        } else if (type == bluetoothConstants.connectionType.MAGENE) {
            for (int i = 0; i < mBluetoothMageneGatt.size(); i++) {
                if (!mBluetoothMageneGatt.get(i).used) {
                    return i;
                }
            }
            return mBluetoothMageneGatt.size() - 1;
        }
        return -1;
    }

    /**
     * Only SENZEBAND slots are checked, ignoring case.
     */
    private boolean checkAddressExists(String address) {
        for (int i = 0; i < mBluetoothSenzeBandGatt.size(); i++) {
            if (address.equalsIgnoreCase(mBluetoothSenzeBandGatt.get(i).address)) {
                return true;
            }
        }
        return false;
    }

    private boolean checkCurrentlyConnecting(String address) {
        for (int i = 0; i < currentlyConnecting.size(); i++) {
            if (address.equalsIgnoreCase(currentlyConnecting.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the string two characters at a time, high digit first: "0A1F" gives {0x0A, 0x1F}. It
     * expects an even length and hex digits only; an odd length throws
     * StringIndexOutOfBoundsException, and a non-hex character makes Character.digit return -1,
     * which corrupts that byte.
     */
    static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Two uppercase digits per byte: {0x0A, (byte) 0xF1} gives "0AF1", since %02X prints a
     * negative byte as its unsigned two-digit value. A null array throws NullPointerException.
     */
    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b : a)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }


    /**
     * State of one slot. used marks it as claimed, address and mbluetoothGatt are the keys the
     * lookups use, gattServices is the service list read at setup, and gattDescriptors is the
     * queue of configuration descriptors still to be written. Resets clear these fields; the
     * object itself stays in its table.
     */
    private class mGattClass {
        private String address;
        private BluetoothGatt mbluetoothGatt;
        private List<BluetoothGattService> gattServices;
        private boolean used = false;
        private BluetoothGattCharacteristic storedCharacteristic;
        private int mConnectionState = STATE_DISCONNECTED;
        private int version = -1; //senzebandVersion: -1 => not found, 1 => old, 2 => new
        private LinkedList<BluetoothGattDescriptor> gattDescriptors = new LinkedList<BluetoothGattDescriptor>();
    }

    // Broadcast Receiver forwarding service events to the connection callback

    private final BroadcastReceiver servicesReceiver = new BroadcastReceiver() {

        // Turns the service's own broadcasts into connectCB calls when returnInUIThread is set,
        // and handles start, stop and free-form command requests for a SENZEBAND slot. Success and
        // broken reports always pass the SENZEBAND ordinal, as the CONNECTION_TYPE extra is not
        // read. A fail broadcast has to carry a two-element string array of address and message.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (bluetoothConstants.ACTION_SERVICE_ERROR_LOG.equals(action)) {
                final String ErrorData = intent.getStringExtra(bluetoothConstants.SERVICES_DATA);
                connectCB.errorLog(ErrorData);
            } else if (bluetoothConstants.ACTION_SERVICE_CONNECTION_FAIL_STATUS.equals(action)) {
                final String[] ConStrings = intent.getStringArrayExtra(bluetoothConstants.SERVICES_DATA);
                connectCB.connectionFail(ConStrings[0], ConStrings[1]);
            } else if (bluetoothConstants.ACTION_SERVICE_CONNECTION_SUCCEED_STATUS.equals(action)) {
                final String ConString = intent.getStringExtra(bluetoothConstants.SERVICES_DATA);
                connectCB.connectionSucceed(ConString, bluetoothConstants.connectionType.SENZEBAND.ordinal());
            } else if (bluetoothConstants.ACTION_SERVICE_CONNECTION_BROKEN_STATUS.equals(action)) {
                final String ConString = intent.getStringExtra(bluetoothConstants.SERVICES_DATA);
                connectCB.connectionBroken(ConString, bluetoothConstants.connectionType.SENZEBAND.ordinal());
            } else if (bluetoothConstants.ACTION_SENZEBAND_START_SEND.equals(action)) {
                final int index = intent.getIntExtra(bluetoothConstants.INDEX_TO_USE, -1);
                MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "action = ACTION_SENZEBAND_START_SEND index=" + index);

                // -1 is the default when the index extra is missing; only slots with version 2
                // receive the command, and any other version is skipped without a report.
                if (index >= 0) {
                    mGattClass mg = mBluetoothSenzeBandGatt.get(index);
                    MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "gattClass.version = " + mg.version);
                    if (mg.version == 2) {
                        sendTXCommand(mg, sendCommand);
                    }
                }
            } else if (bluetoothConstants.ACTION_SENZEBAND_STOP_SEND.equals(action)) {
                final int index = intent.getIntExtra(bluetoothConstants.INDEX_TO_USE, -1);
                if (index >= 0) {
                    mGattClass mg = mBluetoothSenzeBandGatt.get(index);
                    if (mg.version == 2) {
                        sendTXCommand(mg, stopCommand);
                    }
                }
            } else if (bluetoothConstants.ACTION_SENZEBAND_COMMAND_SEND.equals(action)) {
                final int index = intent.getIntExtra(bluetoothConstants.INDEX_TO_USE, -1);
                // The command is a hex string that sendTXCommand decodes into bytes before
                // writing.
                final String command = intent.getStringExtra(bluetoothConstants.COMMAND_TO_SEND);
                MainActivity.LogInfo(bluetoothConstants.SERVICE_TAG, "ACTION_SENZEBAND_COMMAND_SEND index=" + index + " command = " + command);

                if (index >= 0) {
                    mGattClass mg = mBluetoothSenzeBandGatt.get(index);
                    if (mg.version == 2) {
                        sendTXCommand(mg, command);
                    }
                }
            }
        }
    };

    /**
     * Resets and closes every SENZEBAND slot, then stops the service; the MAGENE slot and both
     * address lists are left as they are.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // clean up gattclass state
        for (int i = 0; i < mBluetoothSenzeBandGatt.size(); i++) {
            mBluetoothSenzeBandGatt.get(i).used = false;
            mBluetoothSenzeBandGatt.get(i).address = "";
            if (mBluetoothSenzeBandGatt.get(i).gattServices != null)
                mBluetoothSenzeBandGatt.get(i).gattServices.clear();
            mBluetoothSenzeBandGatt.get(i).storedCharacteristic = null;
            if (mBluetoothSenzeBandGatt.get(i).gattDescriptors != null)
                mBluetoothSenzeBandGatt.get(i).gattDescriptors.clear();
            mBluetoothSenzeBandGatt.get(i).mConnectionState = STATE_DISCONNECTED;
            if (mBluetoothSenzeBandGatt.get(i).mbluetoothGatt != null)
                mBluetoothSenzeBandGatt.get(i).mbluetoothGatt.close();
            mBluetoothSenzeBandGatt.get(i).mbluetoothGatt = null;
        }

        super.onTaskRemoved(rootIntent);

        this.stopSelf();
    }

}
