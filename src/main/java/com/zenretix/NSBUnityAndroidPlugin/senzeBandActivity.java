package com.zenretix.NSBUnityAndroidPlugin;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

/**
 * The SenzeBand service, twin of MageneActivity: turns the band's notifications into the EEG
 * delegate's callbacks, hands on the answers to commands and runs firmware updates.
 *
 * What the band notifies, in pieces of any size:
 * - EEG packets of fullBTPackageSizeV1 (2041) or fullBTPackageSizeV2 (645) bytes:
 *     bytes 0-6   the tag, SBV1_HEADER or SBV2_HEADER ("NEEURO1", "NEEURO2")
 *     byte 7      battery percent
 *     bytes 8-13  accelerometer X, Y, Z, signed 16-bit big-endian
 *     up to packageHeaderSizeV1 (41) or packageHeaderSizeV2 (45): reserved
 *     then V1: 1000 (HW_BUFFER_SIZE) signed 16-bit big-endian values, the 4 channels interleaved,
 *     one second at 250 Hz; V2: 200 signed 24-bit big-endian values, interleaved, 200 ms.
 * - Acknowledgements: "ACK" (41 43 4B), the command byte, a length byte, that many data bytes and
 *   the CRC-16/XMODEM (polynomial 0x1021, initial 0) of all bytes before it, big-endian; commands
 *   to the band have the same form with "CMD".
 * - Firmware-update replies: 68, the command byte, a status byte (00 ok) and a checksum, the sum of
 *   the bytes before it modulo 256, as in every OTA frame sent (68 02 6A). A block is 68 01, block
 *   count, block index and data length (16-bit little-endian each), 00 00, at most 200 data bytes
 *   and the checksum; the CRC check is 68 05, the file's CRC-16/XMODEM big-endian, the checksum.
 * Bytes outside a packet that are no whole, valid frame are dropped.
 */
public class senzeBandActivity extends Service {
	private static final byte[] TAG_V1 = tag(bluetoothConstants.SBV1_HEADER);
	private static final byte[] TAG_V2 = tag(bluetoothConstants.SBV2_HEADER);
	private static final byte[] ACK = {0x41, 0x43, 0x4B};
	private static final byte OTA = 0x68;
	private static final int OTA_BLOCK_SIZE = 200;
	// Named in a failed result, by OTA command byte
	private static final String[] OTA_STEPS = {"", "block upload", "comm check", "erase", "restart", "CRC check"};

	private Vector<SenzeBandClass> senzeBandInstances = new Vector<SenzeBandClass>(1);
	private boolean returnInUIThread = false;
	private boolean returnRawDataInUIThread = false;
	private volatile boolean allowed = false;
	private grabCharCB grabCharacteristicChanged = new grabCharCB();

	// The OTA frame last sent, in hex; MainActivity.grabInputCommand sets it for the ones it writes
	volatile String lastOTACommand = "";
	private volatile boolean otaInProgress = false;
	private String otaPath;
	private int otaIndex;
	private byte[] otaFile;
	private int otaBlocksDone;

	private static class SenzeBandClass {
		MainActivity.EEGDelegateInterface eegDelegate;
		int version = -1;
		String mcuID = "";
		volatile boolean receiving = false;
		byte[] packet;	// the packet being assembled, null outside one
		int filled;
		float[] second = new float[bluetoothConstants.HW_BUFFER_SIZE];	// V2: a second of values
		int packets;	// V2 packets in second
		void reset() {
			version = -1;
			mcuID = "";
			receiving = false;
			packet = null;
			packets = 0;
		}
	}

	public class localBinder extends Binder {
		senzeBandActivity getService() {
			return senzeBandActivity.this;
		}
	}
	private final IBinder mBinder = new localBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final BroadcastReceiver senzeBandResults = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final int index = intent.getIntExtra(bluetoothConstants.INDEX_TO_USE, 0);

			if (bluetoothConstants.AUTHENTICATION_SUCCEED.equals(action) || bluetoothConstants.LICENCEKEY_SUCCEED.equals(action)) {
				allowed = true;
			} else if (bluetoothConstants.AUTHENTICATION_TIME_OUT.equals(action) || bluetoothConstants.LICENCEKEY_TIME_OUT.equals(action)) {
				allowed = false;
				for (int i = 0; i < senzeBandInstances.size(); i++)
					EEG_StopReceiving(i);
			} else if (bluetoothConstants.ACTION_SENZEBAND_ADDRESS_DATA.equals(action)) {
				int version = intent.getIntExtra(bluetoothConstants.SENZEBAND_VERSION, -1);
				senzeBandInstances.get(index).version = version;
				if (version == 1 || version == 2)
					delegate(index).GetSenzeBandVersion(version == 1 ? bluetoothConstants.DEVICE_NAME_SENZEBAND_V1 : bluetoothConstants.DEVICE_NAME_SENZEBAND_V2);
				delegate(index).EEG_GetConnectionStatus(true);
			} else if (bluetoothConstants.ACTION_SENZEBAND_MCUID_DATA.equals(action)) {
				senzeBandInstances.get(index).mcuID = intent.getStringExtra(bluetoothConstants.ACTION_SENZEBAND_MCUID_DATA);
				delegate(index).EEG_GetMCUID(senzeBandInstances.get(index).mcuID);
			} else if (bluetoothConstants.ACTION_SENZEBAND_DISCONNECTED.equals(action)) {
				SenzeBandClass sb = senzeBandInstances.get(index);
				synchronized (sb) {
					sb.reset();
				}
				delegate(index).EEG_GetConnectionStatus(false);
				if (otaInProgress)
					endOTA("Failed: band disconnected");
			} else if (bluetoothConstants.ACTION_SENZEBAND_FAKE_PPG_DATA.equals(action)) {
				delegate(index).PPG_GetRawData(new readIntArray(new int[]{intent.getIntExtra("FAKE_IR", 0), intent.getIntExtra("FAKE_RED", 0)}));
			} else {
				// Results broadcast in UI thread mode
				deliver(intent, returnRawDataInUIThread);
			}
		}
	};

	/**
	 * Sets up the one slot, takes the band's notifications and registers for the band's, the
	 * authentication's and the licence key's broadcasts. Called again, as DeviceServicesActivity's
	 * initialize is, it starts a new slot with the receiver still registered once.
	 */
	public void initializeSenzeBand(MainActivity.EEGDelegateInterface eegDelegate) {
		MainActivity.LogInfo(bluetoothConstants.SENZEBAND_TAG, "SENZEBAND Initialized");
		boolean registered = !senzeBandInstances.isEmpty();
		SenzeBandClass sb = new SenzeBandClass();
		sb.eegDelegate = eegDelegate;
		senzeBandInstances.clear();
		senzeBandInstances.add(sb);
		// EEG results are allowed from the start only where no check applies
		allowed = !DeviceAuthenticationActivity.AuthenticationRequired() && !SDKVersionControl.isStandardPlus();
		DeviceServicesActivity.grabCharacteristicChanged = this.grabCharacteristicChanged;
		if (!registered) {
			registerReceiver(senzeBandResults, bluetoothConstants.senzeBandIntentFilter());
			registerReceiver(senzeBandResults, bluetoothConstants.authenticationFilter());
			registerReceiver(senzeBandResults, bluetoothConstants.licencekeyFilter());
		}
	}

	/**
	 * Task in UI thread on data available
	 */
	public void EEG_ReturnInUIThread(boolean returnVal) {
		this.returnInUIThread = returnVal;
	}
	/**
	 * Return raw values in UI thread
	 */
	public void EEG_ReturnRawDataInUIThread(boolean returnVal) {
		this.returnRawDataInUIThread = returnVal;
	}

	/**
	 * Version 2 bands get the start command from DeviceServicesActivity; version 1 bands send from
	 * their connection on.
	 */
	public void EEG_StartReceiving(int indexToUse) {
		senzeBandInstances.get(indexToUse).receiving = true;
		broadcast(new Intent(bluetoothConstants.ACTION_SENZEBAND_START_SEND), indexToUse);
	}

	public void EEG_StopReceiving(int indexToUse) {
		senzeBandInstances.get(indexToUse).receiving = false;
		broadcast(new Intent(bluetoothConstants.ACTION_SENZEBAND_STOP_SEND), indexToUse);
	}

	public void ChangeAttentionModel(double[] onsetValues, double[] offsetValues, double[] feature) {
		EEGAnalyser.ChangeAttentionModel(feature, onsetValues, offsetValues);
	}

	public String getMCUID(int indexToUse) {
		return senzeBandInstances.get(indexToUse).mcuID;
	}

	public String GetEnvironmentData(int level) {
		return EEGAnalyser.GetEnvironmentData(level);
	}

	public boolean SetEnvironmentThreshold(int level, String data) {
		return EEGAnalyser.SetEnvironmentThreshold(level, data);
	}

	public float[] EEG_Get5060HzPower(int indexToUse) {
		return EEGAnalyser.Get5060Hz(senzeBandInstances.get(indexToUse).version);
	}

	/******* FIRMWARE UPDATE *****/

	/**
	 * True from startFirmwareAutoUpdate, OTAUpload or OTACheckCRC until OTA_GetResult.
	 */
	public boolean isFirmwareAutoUpdateInProgress() {
		return otaInProgress;
	}

	/**
	 * MainActivity has sent the comm check; its ok reply leads to erase, upload, CRC check and
	 * restart.
	 */
	public synchronized void startFirmwareAutoUpdate(String binPath, int indexToUse) {
		otaInProgress = true;
		otaPath = binPath;
		otaIndex = indexToUse;
	}

	public synchronized void OTAUpload(String binPath, int indexToUse) {
		otaInProgress = true;
		otaIndex = indexToUse;
		otaBlocksDone = 0;
		try (RandomAccessFile file = new RandomAccessFile(binPath, "r")) {
			otaFile = new byte[(int) file.length()];
			file.readFully(otaFile);
		} catch (Exception e) {
			endOTA("Failed: cannot read " + binPath);
			return;
		}
		sendBlock();
	}

	public synchronized void OTACheckCRC(int indexToUse) {
		otaInProgress = true;
		otaIndex = indexToUse;
		if (otaFile == null) {
			endOTA("Failed: no firmware uploaded");
			return;
		}
		int crc = crc16(otaFile, 0, otaFile.length);
		sendOTA(new byte[]{OTA, 0x05, (byte) (crc >> 8), (byte) crc, 0});
	}

	private int blockCount() {
		return (otaFile.length + OTA_BLOCK_SIZE - 1) / OTA_BLOCK_SIZE;
	}

	private void sendBlock() {
		int start = otaBlocksDone * OTA_BLOCK_SIZE;
		int length = Math.min(OTA_BLOCK_SIZE, otaFile.length - start);
		byte[] frame = new byte[11 + length];
		int[] fields = {blockCount(), otaBlocksDone, length};
		frame[0] = OTA;
		frame[1] = 0x01;
		for (int i = 0; i < fields.length; i++) {
			frame[2 + 2 * i] = (byte) fields[i];
			frame[3 + 2 * i] = (byte) (fields[i] >> 8);
		}
		System.arraycopy(otaFile, start, frame, 10, length);
		sendOTA(frame);
	}

	/**
	 * Fills in the checksum and writes the frame through DeviceServicesActivity.
	 */
	private void sendOTA(byte[] frame) {
		frame[frame.length - 1] = (byte) sum(frame, 0, frame.length - 1);
		lastOTACommand = DeviceServicesActivity.byteArrayToHex(frame);
		broadcast(new Intent(bluetoothConstants.ACTION_SENZEBAND_COMMAND_SEND).putExtra(bluetoothConstants.COMMAND_TO_SEND, lastOTACommand), otaIndex);
	}

	/**
	 * Takes the next step on the ok reply to lastOTACommand and ends the update on an error.
	 */
	private synchronized void otaReply(int command, int status) {
		byte[] last = hexStringToByteArray(lastOTACommand);
		if (!otaInProgress || last.length < 2 || last[0] != OTA || (last[1] & 0xFF) != command)
			return;
		if (status != 0) {
			endOTA(String.format("Failed: %s, status %02X", OTA_STEPS[command], status));
		} else if (command == 0x02) {
			MainActivity.getInstance().grabInputCommand(bluetoothConstants.COMMAND_INPUT_ERASE);
		} else if (command == 0x03) {
			broadcast(new Intent(bluetoothConstants.ACTION_SENZEBAND_FW_UPLOAD).putExtra(bluetoothConstants.FW_BIN_PATH, otaPath), otaIndex);
		} else if (command == 0x01) {
			delegate(otaIndex).OTA_GetUploadingProgress(++otaBlocksDone);
			if (otaBlocksDone < blockCount())
				sendBlock();
			else
				broadcast(new Intent(bluetoothConstants.ACTION_SENZEBAND_FW_CHECK_CRC), otaIndex);
		} else if (command == 0x05) {
			MainActivity.getInstance().grabInputCommand(bluetoothConstants.COMMAND_INPUT_RESTART_OTA);
		} else if (command == 0x04) {
			endOTA("Success");
		}
	}

	private synchronized void endOTA(String result) {
		otaInProgress = false;
		otaFile = null;
		delegate(otaIndex).OTA_GetResult(result);
	}

	/******* GRAB FROM THE GATT BLE CHARACTERISTIC *****/

	private class grabCharCB implements DeviceServicesActivity.grabCharacteristicChangedInterface {
		public void grabCharacteristic(byte[] value, int index) {
			SenzeBandClass sb = senzeBandInstances.get(index);
			synchronized (sb) {
				for (int at = 0; at < value.length; ) {
					if (sb.packet != null) {
						int n = Math.min(value.length - at, sb.packet.length - sb.filled);
						System.arraycopy(value, at, sb.packet, sb.filled, n);
						at += n;
						sb.filled += n;
						if (sb.filled == sb.packet.length) {
							byte[] packet = sb.packet;
							sb.packet = null;
							if (sb.receiving && allowed)
								onPacket(sb, packet, index);
						}
					} else if (startsWith(value, at, TAG_V1) || startsWith(value, at, TAG_V2)) {
						sb.packet = new byte[startsWith(value, at, TAG_V1) ? bluetoothConstants.fullBTPackageSizeV1 : bluetoothConstants.fullBTPackageSizeV2];
						sb.filled = 0;
					} else {
						at += frame(value, at, index);
					}
				}
			}
		}
	}

	/**
	 * Handles the acknowledgement or firmware-update reply at value[at] and returns its length, or 1
	 * when none starts there.
	 */
	private int frame(byte[] value, int at, int index) {
		int left = value.length - at;
		if (startsWith(value, at, ACK) && left >= 5 && left >= 7 + (value[at + 4] & 0xFF)) {
			int length = 7 + (value[at + 4] & 0xFF);
			if (crc16(value, at, length - 2) == (be(value, at + length - 2, 2) & 0xFFFF))
				acknowledge(Arrays.copyOfRange(value, at, at + length), index);
			return length;
		}
		if (value[at] == OTA && left >= 4 && sum(value, at, 3) == (value[at + 3] & 0xFF)) {
			otaReply(value[at + 1] & 0xFF, value[at + 2] & 0xFF);
			return 4;
		}
		return 1;
	}

	private void acknowledge(byte[] frame, int index) {
		int command = frame[3] & 0xFF;
		int length = frame[4] & 0xFF;
		String data = new String(frame, 5, length, StandardCharsets.US_ASCII);
		String ack = DeviceServicesActivity.byteArrayToHex(frame);
		if (command == 0xF2)
			ack = bluetoothConstants.COMMAND_ACK_START;
		else if (command == 0xF3)
			ack = bluetoothConstants.COMMAND_ACK_STOP;
		else if (command == 0xF8)
			ack = bluetoothConstants.COMMAND_ACK_LED;
		else if (command == 0xFD && length == 1 && frame[5] == 1)
			ack = bluetoothConstants.COMMAND_ACK_AC_LEAD_OFF;
		else if (command == 0xFD && length == 1 && frame[5] == 0)
			ack = bluetoothConstants.COMMAND_ACK_DC_LEAD_OFF;
		else if (command == 0xF7 && data.matches("[\\x20-\\x7E]+")) {
			delegate(index).EEG_GetFirmWareVersion(data);
			return;
		}
		delegate(index).commandACK(ack);
	}

	/**
	 * Reports a whole packet's battery, accelerometer and values, and a second's analysis.
	 */
	private void onPacket(SenzeBandClass sb, byte[] p, int index) {
		int version = p.length == bluetoothConstants.fullBTPackageSizeV1 ? 1 : 2;
		send(new Intent(bluetoothConstants.ACTION_SENZEBAND_BATT_DATA).putExtra(bluetoothConstants.EEG_DATA, String.valueOf(p[7] & 0xFF)), index);
		send(new Intent(bluetoothConstants.ACTION_SENZEBAND_ACC_DATA).putExtra(bluetoothConstants.EEG_DATA, new float[]{be(p, 8, 2), be(p, 10, 2), be(p, 12, 2)}), index);
		if (version == 1) {
			int[] values = new int[bluetoothConstants.HW_BUFFER_SIZE];
			for (int i = 0; i < values.length; i++)
				values[i] = be(p, bluetoothConstants.packageHeaderSizeV1 + 2 * i, 2);
			send(new Intent(bluetoothConstants.ACTION_SENZEBAND_RAW_DATA).putExtra(bluetoothConstants.EEG_DATA, values), index);
			EEGAnalyser.AnalyseEEG(values, values.length, 1);
		} else {
			float[] values = new float[(bluetoothConstants.fullBTPackageSizeV2 - bluetoothConstants.packageHeaderSizeV2) / 3];
			for (int i = 0; i < values.length; i++)
				values[i] = be(p, bluetoothConstants.packageHeaderSizeV2 + 3 * i, 3);
			send(new Intent(bluetoothConstants.ACTION_SENZEBAND_RAW_DATA_200ms).putExtra(bluetoothConstants.EEG_DATA, values), index);
			System.arraycopy(values, 0, sb.second, sb.packets * values.length, values.length);
			if (++sb.packets < sb.second.length / values.length)
				return;
			sb.packets = 0;
			float[] second = sb.second.clone();
			send(new Intent(bluetoothConstants.ACTION_SENZEBAND_RAW_DATA).putExtra(bluetoothConstants.EEG_DATA, second), index);
			EEGAnalyser.AnalyseEEGByVersion(second, second.length, 2, 0);
		}

		// Mental states are read as MainActivity.SetEEGData reads them
		float[] mentalState = EEGAnalyser.GetMentalState(version);
		send(new Intent(bluetoothConstants.ACTION_SENZEBAND_MENTAL_STATE_DATA)
				.putExtra(bluetoothConstants.EEG_ATTENTION_DATA, mentalState[2])
				.putExtra(bluetoothConstants.EEG_RELAXATION_DATA, mentalState[0])
				.putExtra(bluetoothConstants.EEG_MENTALWORKLOAD_DATA, mentalState[3]), index);
		send(new Intent(bluetoothConstants.ACTION_SENZEBAND_ABDT_DATA)
				.putExtra(bluetoothConstants.ABDT_DATA, EEGAnalyser.GetABDT(version))
				.putExtra(bluetoothConstants.EEG_DATA, EEGAnalyser.GetABDTRaw(version))
				.putExtra(bluetoothConstants.ABDT_NORM_DATA, EEGAnalyser.GetABDTNorm(version)), index);
		double[][] channels = new double[bluetoothConstants.NUM_CHANNELS][];
		int total = 0;
		for (int c = 0; c < channels.length; c++)
			total += (channels[c] = EEGAnalyser.GetFilteredData(c)).length;
		float[] filtered = new float[total];
		for (int c = 0, k = 0; c < channels.length; c++)
			for (double v : channels[c])
				filtered[k++] = (float) v;
		// Signal ready, filtered data and environment have no action of their own
		send(new Intent(bluetoothConstants.ACTION_SENZEBAND_CHANNEL_DATA)
				.putExtra(bluetoothConstants.EEG_DATA, EEGAnalyser.GetChannelOK(version))
				.putExtra(bluetoothConstants.ACTION_SIGNAL_READY_STATUS, EEGAnalyser.GetSignalReady(version))
				.putExtra(bluetoothConstants.EEG_FILTERED_DATA, filtered)
				.putExtra(bluetoothConstants.EEG_ENVIRONMENT_DATA, EEGAnalyser.GetEnvironmentData(0)), index);
	}

	/**
	 * Hands a result to the delegate now, or in UI thread mode broadcasts it for the receiver.
	 */
	private void send(Intent result, int index) {
		if (returnInUIThread)
			broadcast(result, index);
		else
			deliver(result.putExtra(bluetoothConstants.INDEX_TO_USE, index), true);
	}

	private void deliver(Intent result, boolean raw) {
		final String action = result.getAction();
		MainActivity.EEGDelegateInterface d = delegate(result.getIntExtra(bluetoothConstants.INDEX_TO_USE, 0));
		if (bluetoothConstants.ACTION_SENZEBAND_BATT_DATA.equals(action)) {
			d.EEG_GetBattery(result.getStringExtra(bluetoothConstants.EEG_DATA));
		} else if (bluetoothConstants.ACTION_SENZEBAND_ACC_DATA.equals(action)) {
			d.EEG_GetAccXYZ(new readFloatArray(result.getFloatArrayExtra(bluetoothConstants.EEG_DATA)));
		} else if (bluetoothConstants.ACTION_SENZEBAND_RAW_DATA.equals(action) && raw) {
			// V1 sends its second as int values, V2 as float values
			Object values = result.getExtras().get(bluetoothConstants.EEG_DATA);
			if (values instanceof int[])
				d.EEG_GetRawData(new readIntArray((int[]) values));
			else
				d.EEG_GetRawDataFloat(new readFloatArray((float[]) values));
		} else if (bluetoothConstants.ACTION_SENZEBAND_RAW_DATA_200ms.equals(action) && raw) {
			d.EEG_GetRawData200ms(new readFloatArray(result.getFloatArrayExtra(bluetoothConstants.EEG_DATA)));
		} else if (bluetoothConstants.ACTION_SENZEBAND_MENTAL_STATE_DATA.equals(action)) {
			d.EEG_GetAttention(result.getFloatExtra(bluetoothConstants.EEG_ATTENTION_DATA, 0));
			d.EEG_GetRelaxation(result.getFloatExtra(bluetoothConstants.EEG_RELAXATION_DATA, 0));
			d.EEG_GetMentalWorkload(result.getFloatExtra(bluetoothConstants.EEG_MENTALWORKLOAD_DATA, 0));
		} else if (bluetoothConstants.ACTION_SENZEBAND_ABDT_DATA.equals(action)) {
			d.EEG_GetABDT(new readFloatArray(result.getFloatArrayExtra(bluetoothConstants.ABDT_DATA)));
			d.EEG_GetABDTRaw(new readFloatArray(result.getFloatArrayExtra(bluetoothConstants.EEG_DATA)));
			d.EEG_GetABDTNorm(new readFloatArray(result.getFloatArrayExtra(bluetoothConstants.ABDT_NORM_DATA)));
		} else if (bluetoothConstants.ACTION_SENZEBAND_CHANNEL_DATA.equals(action)) {
			d.EEG_ChannelStatus(new readBoolArray(result.getBooleanArrayExtra(bluetoothConstants.EEG_DATA)));
			d.EEG_GetSignalReadyStatus(result.getBooleanExtra(bluetoothConstants.ACTION_SIGNAL_READY_STATUS, false));
			d.EEG_GetFilteredData(new readFloatArray(result.getFloatArrayExtra(bluetoothConstants.EEG_FILTERED_DATA)));
			d.EEG_GetEnvironmentData(result.getStringExtra(bluetoothConstants.EEG_ENVIRONMENT_DATA));
		}
	}

	/******* UTILITY FUNCTIONS *****/

	private MainActivity.EEGDelegateInterface delegate(int index) {
		return senzeBandInstances.get(index).eegDelegate;
	}

	private void broadcast(Intent intent, int index) {
		sendBroadcast(intent.putExtra(bluetoothConstants.INDEX_TO_USE, index));
	}

	/**
	 * The checksum of OTA frames: the sum of data's first length bytes modulo 256, as two
	 * uppercase hex digits.
	 */
	public String OTA_CheckSum(int length, byte[] data) {
		return String.format("%02X", sum(data, 0, length));
	}

	private static int sum(byte[] data, int from, int length) {
		int sum = 0;
		for (int i = from; i < from + length; i++)
			sum += data[i] & 0xFF;
		return sum & 0xFF;
	}

	/**
	 * CRC-16/XMODEM: polynomial 0x1021, initial 0.
	 */
	private static int crc16(byte[] data, int from, int length) {
		int crc = 0;
		for (int i = from; i < from + length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = ((crc << 1) ^ ((crc & 0x8000) != 0 ? 0x1021 : 0)) & 0xFFFF;
		}
		return crc;
	}

	/**
	 * The signed big-endian value of the width bytes at data[from].
	 */
	private static int be(byte[] data, int from, int width) {
		int value = data[from];
		for (int i = 1; i < width; i++)
			value = (value << 8) | (data[from + i] & 0xFF);
		return value;
	}

	private static boolean startsWith(byte[] data, int from, byte[] prefix) {
		if (data.length - from < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
			if (data[from + i] != prefix[i])
				return false;
		return true;
	}

	// The tag's bytes from its decimal values
	private static byte[] tag(String header) {
		String[] values = header.split(" ");
		byte[] tag = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			tag[i] = (byte) Integer.parseInt(values[i]);
		return tag;
	}

	/**
	 * DeviceServicesActivity's: "0AFF" gives {0x0A, (byte) 0xFF}.
	 */
	public static byte[] hexStringToByteArray(String s) {
		return DeviceServicesActivity.hexStringToByteArray(s);
	}
}
