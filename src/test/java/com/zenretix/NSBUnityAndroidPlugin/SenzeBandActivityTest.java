/*
 * Feeds band notifications straight into DeviceServicesActivity.grabCharacteristicChanged and
 * checks which EEGDelegateInterface callbacks senzeBandActivity makes, and with what values.
 * Packets are built from tone arrays following the header layout, then cut into pieces no longer
 * than the characteristic length. The delegate is a proxy that records each method name in order
 * and the first argument of its latest call. A test can therefore compare the exact callback
 * sequence against v1Calls or v2Calls and then read values back. Each test begins with start,
 * which sets the edition and starts receiving on index 0.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import static com.zenretix.NSBUnityAndroidPlugin.bluetoothConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The band's notifications, fed through DeviceServicesActivity.grabCharacteristicChanged, reaching the delegate. */
@RunWith(RobolectricTestRunner.class)
public class SenzeBandActivityTest {
	/**
	 * PACKET lists what each packet produces in the expected sequences; ANALYSIS lists what each
	 * analysed second produces, in that order.
	 */
	private static final List<String> PACKET = Arrays.asList("EEG_GetBattery", "EEG_GetAccXYZ");
	private static final List<String> ANALYSIS = Arrays.asList("EEG_GetAttention", "EEG_GetRelaxation", "EEG_GetMentalWorkload",
			"EEG_GetABDT", "EEG_GetABDTRaw", "EEG_GetABDTNorm", "EEG_ChannelStatus", "EEG_GetSignalReadyStatus",
			"EEG_GetFilteredData", "EEG_GetEnvironmentData");
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> calls = new ArrayList<>();
	/**
	 * proxy stores null here for methods called without arguments.
	 */
	private final Map<String, Object> args = new HashMap<>(); // each callback's latest argument
	private final MainActivity.EEGDelegateInterface delegate = proxy(MainActivity.EEGDelegateInterface.class);

	private <T> T proxy(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, a) -> {
			calls.add(method.getName());
			args.put(method.getName(), a == null ? null : a[0]);
			return null;
		}));
	}

	private senzeBandActivity start(String edition) {
		SigproStandIn.setEdition(edition);
		senzeBandActivity band = Robolectric.buildService(senzeBandActivity.class).create().get();
		band.initializeSenzeBand(delegate);
		band.EEG_StartReceiving(0);
		return band;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One second of the 4 channels interleaved at 250 Hz, each a sine of hz. */
	private static int[] tone(double hz, double amplitude) {
		int[] values = new int[1000];
		for (int i = 0; i < values.length; i++)
			values[i] = (int) Math.round(amplitude * Math.sin(2 * Math.PI * hz * (i / 4) / 250.0));
		return values;
	}

	/** A packet as the layout says: tag, battery 87 %, accelerometer 1, -2, 300, then the values. */
	private static byte[] packet(int version, int[] values) {
		// Each value takes version + 1 bytes, 2 in V1 and 3 in V2, so 1000 values make a V1 packet
		// of the V1 header size plus 2000 bytes. The tag comes from the space-separated decimals
		// of the header constant. Byte 7 holds the battery and bytes 8 to 13 the three 2-byte
		// accelerometer readings.
		int width = version + 1, header = version == 1 ? packageHeaderSizeV1 : packageHeaderSizeV2;
		byte[] p = new byte[header + width * values.length];
		String[] tag = (version == 1 ? SBV1_HEADER : SBV2_HEADER).split(" ");
		for (int i = 0; i < tag.length; i++)
			p[i] = (byte) Integer.parseInt(tag[i]);
		p[7] = 87;
		int[] acc = {1, -2, 300};
		for (int i = 0; i < acc.length; i++)
			StandInPeripheral.put(p, 8 + 2 * i, 2, acc[i], false);
		for (int i = 0; i < values.length; i++)
			StandInPeripheral.put(p, header + width * i, width, values[i], false);
		return p;
	}

	/**
	 * Sends slices of size bytes, the last one possibly shorter: 45 bytes with size 20 go out as
	 * 20, 20 and 5.
	 */
	private static void notify(byte[] bytes, int size) {
		for (int i = 0; i < bytes.length; i += size)
			DeviceServicesActivity.grabCharacteristicChanged.grabCharacteristic(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + size)), 0);
	}

	private static void v1(int[] second) {
		notify(packet(1, second), maxBTCharacteristicLenV1);
	}

	/** The second as five 200 ms packets. */
	private static void v2(int[] second) {
		// Packet k carries values 200k to 200k + 199, which is 50 samples per channel; k = 2 sends
		// values 400 to 599.
		for (int k = 0; k < 5; k++)
			notify(packet(2, Arrays.copyOfRange(second, 200 * k, 200 * k + 200)), maxBTCharacteristicLenV2);
	}

	/**
	 * For each packet come battery, accelerometer and, when raw data is on, the 200 ms raw block.
	 * After the fifth packet come the float raw data of the whole second and then the analysis.
	 */
	private static List<String> v2Calls(boolean raw) {
		List<String> list = new ArrayList<>();
		for (int k = 0; k < 5; k++) {
			list.addAll(PACKET);
			if (raw)
				list.add("EEG_GetRawData200ms");
		}
		if (raw)
			list.add("EEG_GetRawDataFloat");
		list.addAll(ANALYSIS);
		return list;
	}

	/**
	 * A V1 second is a single packet, so its raw data comes once, before the analysis.
	 */
	private static List<String> v1Calls() {
		List<String> list = new ArrayList<>(PACKET);
		list.add("EEG_GetRawData");
		list.addAll(ANALYSIS);
		return list;
	}

	private float value(String callback) {
		return (Float) args.get(callback);
	}

	/**
	 * Reads the latest array for the callback and compares it value by value, with no tolerance.
	 */
	private void assertValues(int[] expected, String callback) {
		readFloatArray got = (readFloatArray) args.get(callback);
		assertEquals(expected.length, got.length());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], got.get(i), 0);
	}

	@Test
	public void v1AndV2PacketsInPiecesReachTheCallbacks() {
		start("ZENRETIX");
		int[] alpha = tone(10, 1000);
		v1(alpha);
		assertEquals(v1Calls(), calls);
		// The battery byte 87 arrives as the text "87".
		assertEquals("87", args.get("EEG_GetBattery"));
		assertValues(new int[]{1, -2, 300}, "EEG_GetAccXYZ");
		readIntArray raw = (readIntArray) args.get("EEG_GetRawData");
		for (int i = 0; i < alpha.length; i++)
			assertEquals(alpha[i], raw.get(i));
		// The 10 Hz tone must read as relaxed and not attentive; the 20 Hz tone further down must
		// read the other way round.
		assertTrue(value("EEG_GetRelaxation") > 90 && value("EEG_GetAttention") < 10);
		assertEquals(1000, ((readFloatArray) args.get("EEG_GetFilteredData")).length());

		calls.clear();
		// 100000 lies outside the 16-bit range of ±32767 but within the 24-bit range of ±8388607.
		int[] beta = tone(20, 100000); // needs the 24 bits of V2
		v2(beta);
		assertEquals(v2Calls(true), calls);
		assertValues(beta, "EEG_GetRawDataFloat");
		assertTrue(value("EEG_GetAttention") > 90 && value("EEG_GetRelaxation") < 10);
	}

	@Test
	public void packetsAreDroppedWhileNotReceivingAndAfterAuthenticationTimeOut() {
		// The first packet comes before AUTHENTICATION_SUCCEED. calls is not cleared before the
		// first empty-list check, so that packet must have produced nothing either.
		senzeBandActivity band = start("BASIC");
		v1(tone(10, 1000));
		app.sendBroadcast(new Intent(AUTHENTICATION_SUCCEED));
		idle();
		band.EEG_StopReceiving(0);
		v1(tone(10, 1000));
		assertEquals(Collections.emptyList(), calls);
		band.EEG_StartReceiving(0);
		v1(tone(10, 1000));
		assertEquals(v1Calls(), calls);

		calls.clear();
		// After AUTHENTICATION_TIME_OUT, packets stay dropped even when receiving is started
		// again.
		app.sendBroadcast(new Intent(AUTHENTICATION_TIME_OUT));
		idle();
		v1(tone(10, 1000));
		band.EEG_StartReceiving(0);
		v1(tone(10, 1000));
		assertEquals(Collections.emptyList(), calls);
		// Collects the start and stop requests for index 0, in order. There is one START for each
		// of the three EEG_StartReceiving calls and one STOP for EEG_StopReceiving. A second STOP
		// falls between the second and third starts, where only the time-out and a packet were
		// sent.
		List<String> startStop = new ArrayList<>();
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if (sent.getAction().endsWith("_SEND") && sent.getIntExtra(INDEX_TO_USE, -1) == 0)
				startStop.add(sent.getAction());
		assertEquals(Arrays.asList(ACTION_SENZEBAND_START_SEND, ACTION_SENZEBAND_STOP_SEND, ACTION_SENZEBAND_START_SEND,
				ACTION_SENZEBAND_STOP_SEND, ACTION_SENZEBAND_START_SEND), startStop);
	}

	@Test
	public void uiThreadModeDeliversOnTheMainThreadAndRawDataOnlyWhenAsked() {
		senzeBandActivity band = start("ZENRETIX");
		// In this mode the callbacks are held until the main looper idles. Raw-data callbacks stay
		// out until EEG_ReturnRawDataInUIThread is switched on.
		band.EEG_ReturnInUIThread(true);
		int[] beta = tone(20, 100000);
		v2(beta);
		assertEquals(Collections.emptyList(), calls);
		idle();
		assertEquals(v2Calls(false), calls);
		assertTrue(value("EEG_GetAttention") > 90);

		calls.clear();
		band.EEG_ReturnRawDataInUIThread(true);
		v2(beta);
		idle();
		assertEquals(v2Calls(true), calls);
		assertValues(beta, "EEG_GetRawDataFloat");
	}

	@Test
	public void acknowledgementReachesCommandAckAndABadCrcOneIsDropped() {
		start("ZENRETIX");
		// The last two bytes hold the CRC-16 of the first five. Flipping the low bit of the final
		// byte makes the second copy fail the check, so only one commandACK comes through.
		byte[] ack = {0x41, 0x43, 0x4B, (byte) 0xF2, 0, 0, 0};
		StandInPeripheral.put(ack, 5, 2, StandInPeripheral.crc16(ack, 5), false);
		notify(ack, ack.length);
		ack[6] ^= 1;
		notify(ack, ack.length);
		assertEquals(Arrays.asList("commandACK"), calls);
		assertEquals(COMMAND_ACK_START, args.get("commandACK"));
	}

	private static void reply(int command, int status) {
		// A four-byte frame whose last byte is the low byte of the sum of the first three: command
		// 2 with status 1 ends in 0x68 + 2 + 1 = 0x6B.
		notify(new byte[]{0x68, (byte) command, (byte) status, (byte) (0x68 + command + status)}, 4);
	}

	/** The whole update runs on a band stand-in in DevicesTest; here its failures. */
	@Test
	public void anErrorReplyOrAnUnreadableFileEndsTheFirmwareUpdate() {
		senzeBandActivity band = start("ZENRETIX");
		// With the last command set to the comm check, a status-1 reply for command 0x03 leaves
		// the update running. The same status for 0x02 ends it with the comm check failure text.
		band.lastOTACommand = commCheckCommand;
		band.startFirmwareAutoUpdate("firmware.bin", 0);
		reply(0x03, 1);
		assertTrue(band.isFirmwareAutoUpdateInProgress());
		reply(0x02, 1);
		assertEquals("Failed: comm check, status 01", args.get("OTA_GetResult"));
		assertFalse(band.isFirmwareAutoUpdateInProgress());

		// A path that cannot be read ends the upload with a failure that names the path.
		band.OTAUpload("no/such/firmware.bin", 0);
		assertEquals("Failed: cannot read no/such/firmware.bin", args.get("OTA_GetResult"));
	}
}
