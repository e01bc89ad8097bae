// Stand-in for the SenzeBand headband, V1 or V2 (a device, not available here), on Robolectric's
// Bluetooth shadows: it advertises as the band version given, offers that version's GATT service
// (V1: write ...600 and notify ...601-607; V2: write 6e400002, notify 6e400003), answers CMD frames
// with ACK frames and OTA frames with OTA replies, and on the start command streams EEG packets
// built from the samples given (cycling through them): V1 one 2041-byte packet a second in
// 20-byte notifications, V2 one 645-byte packet every 200 ms in 80-byte notifications.
package com.zenretix.NSBUnityAndroidPlugin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;

public class SenzeBandStandIn extends StandInPeripheral {
    private static final String V1_CHARACTERISTIC = "d44bc439-abfd-45a2-b575-92541612960"; // + digit 0-7
    private static final String V2_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String V2_WRITE = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String V2_NOTIFY = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    private static final int CMD_START = 0xF2, CMD_STOP = 0xF3, CMD_FIRMWARE = 0xF7;
    private static final int ACC_X = 12, ACC_Y = -20, ACC_Z = 1000; // lying still, face up

    private final int version;
    private final List<int[]> samples;
    private final int battery;
    private final String firmware;
    private volatile BluetoothGattCharacteristic notify, write;
    private ScheduledFuture<?> stream; // touched on the device's thread only
    private int next;

    /** samples: rows of 4 channel values (raw units); null or empty gives a 10 Hz sine. */
    public SenzeBandStandIn(int version, String address, List<int[]> samples, int battery, String firmware) {
        super(address, "ZENRETIX-SB" + version);
        if (version != 1 && version != 2) throw new IllegalArgumentException("version 1 or 2");
        this.version = version;
        this.samples = samples == null || samples.isEmpty() ? sine(250) : new ArrayList<>(samples);
        this.battery = battery;
        this.firmware = firmware == null ? "" : firmware;
    }

    /** Reads rows of 4 numbers (comma, semicolon or blank separated; rounded); other lines are skipped. */
    public static List<int[]> readSamples(String csvPath) {
        List<int[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(csvPath))) {
                String[] f = line.trim().split("[,;\\s]+");
                if (f.length < 4 || !f[0].matches("[-+]?\\d+(\\.\\d*)?")) continue; // blank or header line
                int[] row = new int[4];
                for (int i = 0; i < 4; i++) row[i] = (int) Math.round(Double.parseDouble(f[i]));
                rows.add(row);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    private static List<int[]> sine(int rate) {
        List<int[]> rows = new ArrayList<>();
        for (int i = 0; i < rate; i++) {
            int v = (int) Math.round(500 * Math.sin(2 * Math.PI * 10 * i / rate));
            rows.add(new int[] {v, v, v, v});
        }
        return rows;
    }

    @Override
    byte[] advertisement() {
        // V1 lists service FFF0 (bluetoothConstants.UUID[0]); V2 lists none and says "NEEUROV2" in
        // its manufacturer data. More than 31 bytes: advertisement plus scan response, as a phone sees it.
        int uuid16 = version == 1 ? (int) (UUID.fromString(bluetoothConstants.UUID[0]).getMostSignificantBits() >>> 32) & 0xFFFF : -1;
        return advertising(name, uuid16, 0xFFFF, ("NEEUROV" + version).getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    BluetoothGattService service() {
        if (version == 1) {
            BluetoothGattService s = new BluetoothGattService(UUID.fromString(bluetoothConstants.UUID[0]),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 1; i <= 7; i++) {
                BluetoothGattCharacteristic c = characteristic(s, V1_CHARACTERISTIC + i, true);
                if (i == 1) notify = c;
            }
            write = characteristic(s, V1_CHARACTERISTIC + 0, false); // the write one last, as bands list it
            return s;
        }
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(V2_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = characteristic(s, V2_NOTIFY, true);
        write = characteristic(s, V2_WRITE, false);
        return s;
    }

    @Override
    void written(UUID c, byte[] f) {
        if (!c.equals(write.getUuid())) return;
        if (f.length >= 7 && f[0] == 'C' && f[1] == 'M' && f[2] == 'D') {
            int len = f[4] & 0xFF, cmd = f[3] & 0xFF;
            if (f.length != 7 + len || crc16(f, 5 + len) != ((f[5 + len] & 0xFF) << 8 | (f[6 + len] & 0xFF))) return;
            if (cmd == CMD_START) {
                if (stream == null) stream = every(version == 1 ? 1000 : 200, this::sendPacket);
            } else if (cmd == CMD_STOP) {
                stopStreaming();
            } else {
                send(frame(new byte[] {'A', 'C', 'K', (byte) cmd}, cmd == CMD_FIRMWARE && len == 0
                        ? firmware.getBytes(StandardCharsets.US_ASCII) : Arrays.copyOfRange(f, 5, 5 + len)));
            }
        } else if (f.length >= 3 && (f[0] & 0xFF) == 0x68) { // OTA: 68 cmd ... sum
            byte[] r = {0x68, f[1], (byte) (sum8(f, f.length - 1) == (f[f.length - 1] & 0xFF) ? 0 : 1), 0};
            r[3] = (byte) sum8(r, 3);
            send(r);
        }
    }

    /** "ACK" cmd, length, data, CRC-16/XMODEM big-endian of all bytes before it. */
    private static byte[] frame(byte[] head, byte[] data) {
        byte[] r = new byte[head.length + 1 + data.length + 2];
        System.arraycopy(head, 0, r, 0, head.length);
        r[head.length] = (byte) data.length;
        System.arraycopy(data, 0, r, head.length + 1, data.length);
        put(r, r.length - 2, 2, crc16(r, r.length - 2), false);
        return r;
    }

    @Override
    void disconnected() {
        stopStreaming();
    }

    private void stopStreaming() {
        if (stream != null) stream.cancel(false);
        stream = null;
    }

    private void sendPacket() {
        int header = version == 1 ? bluetoothConstants.packageHeaderSizeV1 : bluetoothConstants.packageHeaderSizeV2;
        int count = version == 1 ? 250 : 50, width = version == 1 ? 2 : 3, limit = 1 << (8 * width - 1);
        byte[] p = new byte[header + count * 4 * width]; // 2041 (V1) or 645 (V2); reserved header bytes stay 0
        System.arraycopy(("NEEURO" + version).getBytes(StandardCharsets.US_ASCII), 0, p, 0, 7);
        p[7] = (byte) battery;
        put(p, 8, 2, ACC_X, false);
        put(p, 10, 2, ACC_Y, false);
        put(p, 12, 2, ACC_Z, false);
        for (int s = 0, at = header; s < count; s++) {
            int[] row = samples.get(next);
            next = (next + 1) % samples.size();
            for (int ch = 0; ch < 4; ch++, at += width) put(p, at, width, Math.max(-limit, Math.min(limit - 1, row[ch])), false);
        }
        send(p);
    }

    /** Cut into notifications of the version's characteristic length. */
    private void send(byte[] data) {
        int max = version == 1 ? bluetoothConstants.maxBTCharacteristicLenV1 : bluetoothConstants.maxBTCharacteristicLenV2;
        for (int at = 0; at < data.length; at += max) notifyApp(notify, Arrays.copyOfRange(data, at, Math.min(data.length, at + max)));
    }
}
