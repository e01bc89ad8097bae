// Shared base of the stand-ins for the Bluetooth LE devices the plug-in talks to (the headband and
// the cycling sensor; devices, not available here), on Robolectric's Bluetooth shadows: a device
// advertises through ShadowBluetoothLeScanner, serves a GATT service through the gatt that
// ShadowBluetoothDevice's connection interceptor hands it, sees every write through a relay put in
// front of the app's BluetoothGattCallback, and sends notifications from a thread of its own.
package com.zenretix.NSBUnityAndroidPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

abstract class StandInPeripheral {
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final String address;
    final String name;
    /** The device's own thread: connection events, replies, streams and feeds all run here, in order. */
    private final ScheduledExecutorService radio;
    private final Set<UUID> enabled = ConcurrentHashMap.newKeySet();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;

    StandInPeripheral(String address, String name) {
        this.address = address.toUpperCase();
        this.name = name;
        radio = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, name + " " + this.address);
            t.setDaemon(true);
            return t;
        });
    }

    /** The advertising bytes (AD structures) the device sends. */
    abstract byte[] advertisement();
    /** A fresh GATT service for one connection. */
    abstract BluetoothGattService service();
    /** On the device's thread: the app wrote value to characteristic c. */
    void written(UUID c, byte[] value) {}
    /** On the device's thread: the app enabled notifications of characteristic c. */
    void notificationsEnabled(UUID c) {}
    /** On the device's thread: the link is gone. */
    void disconnected() {}

    /**
     * Makes the device discoverable and connectable: names the BluetoothDevice that
     * getRemoteDevice(address) returns, hooks its connectGatt, adds the scan result for later scans
     * and hands it at once to scans already running (null or empty filter list = every device, as on
     * a phone; Robolectric's own startScan gives nothing to an empty filter list, so place a device
     * after the scan has started).
     */
    public void place() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -55,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            List<ScanFilter> filters = scan.scanFilters();
            if (scan.scanCallback() != null
                    && (filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Ends the device's thread; nothing is sent after this returns. */
    public void stop() {
        radio.shutdownNow();
        try {
            radio.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void connected(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattService service = service();
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        enabled.clear();
        app = shadow.getGattCallback();
        gatt = g;
        shadow.setGattCallback(new Relay(app));
        // connectGatt itself reports nothing; the device answers a moment later, as over the air.
        post(() -> shadow.notifyConnection(address));
    }

    /** Sends a notification of c (value set on it) to the app, if connected and enabled. */
    void notifyApp(BluetoothGattCharacteristic c, byte[] value) {
        BluetoothGatt g = gatt;
        BluetoothGattCallback cb = app;
        if (g == null || cb == null || !shadowOf(g).isConnected() || !enabled.contains(c.getUuid())) return;
        c.setValue(value);
        cb.onCharacteristicChanged(g, c, value); // its default calls the two-argument form
    }

    void post(Runnable r) {
        later(r, 0);
    }

    void later(Runnable r, long ms) {
        try {
            radio.schedule(guarded(r), ms, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException stopped) {
            // the device is switched off
        }
    }

    ScheduledFuture<?> every(long periodMs, Runnable r) {
        return radio.scheduleAtFixedRate(guarded(r), periodMs, periodMs, TimeUnit.MILLISECONDS);
    }

    private Runnable guarded(Runnable r) {
        return () -> {
            try {
                r.run();
            } catch (RuntimeException | AssertionError e) {
                System.err.println(name + ": " + e); // an exception must not end a periodic task
            }
        };
    }

    // ---- GATT and byte helpers ----

    static BluetoothGattCharacteristic characteristic(BluetoothGattService s, String uuid, boolean notify) {
        BluetoothGattCharacteristic c = notify
                ? new BluetoothGattCharacteristic(UUID.fromString(uuid), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ)
                : new BluetoothGattCharacteristic(UUID.fromString(uuid), BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notify) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        s.addCharacteristic(c);
        return c;
    }

    /** Flags, complete local name, 16-bit service UUID list (none if uuid16 < 0), manufacturer data. */
    static byte[] advertising(String name, int uuid16, int manufacturerId, byte[] manufacturerData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ad(out, 0x01, new byte[] {0x06}); // LE general discoverable, BR/EDR not supported
        ad(out, 0x09, name.getBytes(StandardCharsets.US_ASCII));
        if (uuid16 >= 0) ad(out, 0x03, new byte[] {(byte) uuid16, (byte) (uuid16 >> 8)});
        byte[] m = new byte[manufacturerData.length + 2];
        m[0] = (byte) manufacturerId;
        m[1] = (byte) (manufacturerId >> 8);
        System.arraycopy(manufacturerData, 0, m, 2, manufacturerData.length);
        ad(out, 0xFF, m);
        return out.toByteArray();
    }

    private static void ad(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    /** Writes v as a width-byte integer at b[at]; big-endian, or little-endian if le. */
    static void put(byte[] b, int at, int width, int v, boolean le) {
        for (int i = 0; i < width; i++) b[at + (le ? i : width - 1 - i)] = (byte) (v >> (8 * i));
    }

    static int sum8(byte[] b, int n) {
        int s = 0;
        for (int i = 0; i < n; i++) s += b[i] & 0xFF;
        return s & 0xFF;
    }

    /** CRC-16/XMODEM (poly 0x1021, init 0) of the first n bytes. */
    static int crc16(byte[] b, int n) {
        int crc = 0;
        for (int i = 0; i < n; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    /** Stands in front of the app's callback: forwards everything and tells the device what it needs. */
    private final class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Relay(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                gatt = null;
                post(StandInPeripheral.this::disconnected);
            }
            to.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            to.onCharacteristicWrite(g, c, status);
            later(() -> written(c.getUuid(), value), 20); // answered a moment later, as over the air
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCCD.equals(d.getUuid())) {
                UUID c = d.getCharacteristic().getUuid();
                if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    enabled.remove(c);
                } else if (enabled.add(c)) {
                    post(() -> notificationsEnabled(c));
                }
            }
            to.onDescriptorWrite(g, d, status);
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int s) { to.onServicesDiscovered(g, s); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { to.onCharacteristicRead(g, c, s); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int s) { to.onCharacteristicRead(g, c, v, s); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int s) { to.onDescriptorRead(g, d, s); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int s, byte[] v) { to.onDescriptorRead(g, d, s, v); }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int s) { to.onMtuChanged(g, mtu, s); }
        @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int s) { to.onReadRemoteRssi(g, rssi, s); }
        @Override public void onReliableWriteCompleted(BluetoothGatt g, int s) { to.onReliableWriteCompleted(g, s); }
        @Override public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int s) { to.onPhyUpdate(g, tx, rx, s); }
        @Override public void onPhyRead(BluetoothGatt g, int tx, int rx, int s) { to.onPhyRead(g, tx, rx, s); }
        @Override public void onServiceChanged(BluetoothGatt g) { to.onServiceChanged(g); }
    }
}
