// Stand-in for the Magene cycling speed/cadence sensor (a device, not available here), on
// Robolectric's Bluetooth shadows: it advertises as "BK463-1" with the Cycling Speed and Cadence
// service 0x1816 and manufacturer id 0xFFFF, offers the CSC Measurement characteristic 0x2A5B with
// its 0x2902 descriptor, and once notifications are enabled sends the measurements given to it,
// one a second, on its own thread; it stops after the last one (it does not cycle).
package com.zenretix.NSBUnityAndroidPlugin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;

public class MageneStandIn extends StandInPeripheral {
    private static final String CSC_SERVICE = "00001816-0000-1000-8000-00805f9b34fb";
    private static final String CSC_MEASUREMENT = "00002a5b-0000-1000-8000-00805f9b34fb";

    private final List<int[]> measurements;
    private volatile BluetoothGattCharacteristic measurement;
    private ScheduledFuture<?> feed; // touched on the device's thread only
    private int next;

    /** measurements: rows {wheelRevs, wheelTime, crankRevs, crankTime} (times in 1/1024 s). */
    public MageneStandIn(String address, List<int[]> measurements) {
        super(address, "BK463-1");
        this.measurements = new ArrayList<>(measurements);
    }

    @Override
    byte[] advertisement() {
        return advertising(name, 0x1816, 0xFFFF, new byte[] {0x01, 0x02});
    }

    @Override
    BluetoothGattService service() {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(CSC_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        measurement = characteristic(s, CSC_MEASUREMENT, true);
        return s;
    }

    @Override
    void notificationsEnabled(UUID c) {
        if (!c.equals(measurement.getUuid()) || feed != null) return;
        next = 0;
        feed = every(1000, () -> {
            if (next >= measurements.size()) {
                feed.cancel(false);
                return;
            }
            notifyApp(measurement, value(measurements.get(next++)));
        });
    }

    @Override
    void disconnected() {
        if (feed != null) feed.cancel(false);
        feed = null;
    }

    /** Flags 0x03 (wheel and crank data), then uint32 + uint16 + uint16 + uint16, little-endian. */
    static byte[] value(int[] m) {
        byte[] v = new byte[11];
        v[0] = 0x03;
        put(v, 1, 4, m[0], true);
        put(v, 5, 2, m[1], true);
        put(v, 7, 2, m[2], true);
        put(v, 9, 2, m[3], true);
        return v;
    }
}
