/*
 * Drives MainActivity as the host would, against SenzeBandStandIn and MageneStandIn devices placed
 * with UnityHost.place, and checks the callbacks the plug-in makes. Every callback reaches
 * UnityHost.calls as text of the form "Interface.method args". Each test acts through the
 * activity's public methods and then polls that list with await, called or count. Each test first
 * runs initialise, which picks an edition, registers recording proxies for the callback interfaces
 * and starts a scan. Devices placed after that are reported through deviceFoundCB.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import static com.zenretix.NSBUnityAndroidPlugin.UnityHost.calls;
import static com.zenretix.NSBUnityAndroidPlugin.UnityHost.place;
import static com.zenretix.NSBUnityAndroidPlugin.UnityHost.proxy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import com.zenretix.NSBUnityAndroidPlugin.MainActivity.*;

/**
 * The plug-in with the band and Magene stand-ins, end to end. Runs in a fork of its own (surefire
 * reuseForks=false): the ZENRETIX edition is chosen before bluetoothConstants fixes MageneSupport.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	/**
	 * The first two addresses become a version 1 and a version 2 band, the third the MAGENE
	 * device, matching the types expected at discovery.
	 */
	private static final String V1 = "AA:BB:CC:00:00:01", V2 = "AA:BB:CC:00:00:02", MAGENE = "AA:BB:CC:00:00:03";
	private MainActivity activity;

	@Before
	public void setUp() {
		// The edition is chosen before UnityHost.start, so start-up already runs with one;
		// initialise may then switch it for each test.
		SigproStandIn.setEdition("ZENRETIX");
		activity = UnityHost.start();
		activity.setContext(activity);
	}

	@After
	public void tearDown() {
		UnityHost.stopDevices();
	}

	/**
	 * The developer code is DEV-123, there is no licence interface and the licence strings are
	 * empty. Idling the main looper runs the start-up work posted there before the device list is
	 * cleared and scanning begins.
	 */
	private void initialise(String edition) {
		SigproStandIn.setEdition(edition);
		activity.bluetoothInitialization(proxy(NSBFunctionsCallBackInterface.class), proxy(scanCallBackInterface.class),
				proxy(connectionCallBackInterface.class), proxy(EEGDelegateInterface.class),
				proxy(deviceAuthenticationInterface.class), "DEV-123", null, "", "", proxy(MageneDelegateInterface.class));
		shadowOf(Looper.getMainLooper()).idle();
		activity.clearBLEDeviceList();
		activity.startStopScanning(true);
	}

	/**
	 * Matches on the start of the text, so trailing arguments need not be spelled out.
	 */
	private static void await(String call) throws InterruptedException {
		await(c -> c.startsWith(call));
	}

	/**
	 * Polls up to 400 times with 0.05 s waits, 20 s in all, then asserts, so a call that never
	 * comes fails the test instead of hanging it. Each check streams over a fresh copy of calls,
	 * because callbacks may append to it while the check runs.
	 */
	private static void await(Predicate<String> call) throws InterruptedException {
		for (int i = 0; i < 400 && new ArrayList<>(calls).stream().noneMatch(call); i++)
			UnityHost.waitSeconds(0.05);
		assertTrue(new ArrayList<>(calls).stream().anyMatch(call));
	}

	/**
	 * Checks once, without waiting; count likewise looks once and returns how many recorded calls
	 * start with the text.
	 */
	private static boolean called(String call) {
		return new ArrayList<>(calls).stream().anyMatch(c -> c.startsWith(call));
	}

	private static long count(String call) {
		return new ArrayList<>(calls).stream().filter(c -> c.startsWith(call)).count();
	}

	@Test
	public void scanConnectRefuseDisconnectAndMageneData() throws Exception {
		initialise("ZENRETIX");
		place(new SenzeBandStandIn(1, V1, null, 90, ""));
		place(new SenzeBandStandIn(2, V2, null, 90, ""));
		place(new MageneStandIn(MAGENE, Arrays.asList(new int[]{100, 1024, 10, 1024}, new int[]{102, 2048, 11, 2048})));
		// Discovery is checked straight after placing, without await, and each address must be
		// reported with the version or type the test gave it.
		assertTrue(calls.containsAll(Arrays.asList("scanCallBackInterface.deviceFoundCB " + V1 + " SENZEBAND_V1",
				"scanCallBackInterface.deviceFoundCB " + V2 + " SENZEBAND_V2", "scanCallBackInterface.deviceFoundCB " + MAGENE + " MAGENE")));

		// An address of only three octets is refused with "Invalid address".
		activity.connectBT("12:34:56");
		await("connectionCallBackInterface.connectionFail 12:34:56 Invalid address");
		// The second argument is the connection type ordinal, and the success callback echoes it:
		// 0 for a band, 1 for MAGENE.
		activity.connectBT(V2, 0);
		await("connectionCallBackInterface.connectionSucceed " + V2 + " 0");
		activity.connectBT(MAGENE, bluetoothConstants.connectionType.MAGENE.ordinal());
		await("connectionCallBackInterface.connectionSucceed " + MAGENE + " 1");
		// With a band and the MAGENE device already connected, a third connection is refused as
		// over the limit.
		activity.connectBT(V1, 0);
		await("connectionCallBackInterface.connectionFail " + V1 + " Max number of connections have been reached.");

		// 2 wheel revolutions of 2340 mm in 1024/1024 s: 4.68 m/s; a crank revolution a second: 60 rpm
		await("MageneDelegateInterface.MAG_Data 4.68>4.68>238.68>0");
		await("MageneDelegateInterface.MAG_Data 0>0>0>60.0");

		// Dropping the only connected band reports connectionBroken and then an EEG connection
		// status of false.
		activity.disconnectBT(V2);
		await("connectionCallBackInterface.connectionBroken " + V2);
		await("EEGDelegateInterface.EEG_GetConnectionStatus false");
	}

	@Test
	public void eegStreamsEndToEndAndLightsAreAcknowledged() throws Exception {
		initialise("ZENRETIX");
		// This band replays the sample file and reports battery 77 and firmware text "FW 1.0". The
		// assertions below expect these back through EEG_GetBattery and EEG_GetFirmWareVersion.
		place(new SenzeBandStandIn(1, V1, SenzeBandStandIn.readSamples("example/samples.csv"), 77, "FW 1.0"));
		activity.connectBT(V1, 0);
		await("connectionCallBackInterface.connectionSucceed " + V1);
		// Attention arriving shows that analysis ran; by then battery, raw data and an all-true
		// channel status must already have been reported.
		activity.startStopEEG(true);
		await("EEGDelegateInterface.EEG_GetAttention");
		assertTrue(calls.contains("EEGDelegateInterface.EEG_GetBattery 77"));
		assertTrue(called("EEGDelegateInterface.EEG_GetRawData [") && called("EEGDelegateInterface.EEG_ChannelStatus [true,true,true,true]"));

		// Each command gets its answer through the delegate: the light command a commandACK, the
		// version query the firmware text, and PPG start raw PPG data.
		activity.grabInputCommand("COMMAND_LIGHT_RED");
		await("EEGDelegateInterface.commandACK COMMAND_ACK_LED");
		activity.grabInputCommand("COMMAND_FW_VER");
		await("EEGDelegateInterface.EEG_GetFirmWareVersion FW 1.0");
		activity.grabInputCommand("COMMAND_PPG_START");
		await("EEGDelegateInterface.PPG_GetRawData [");
		activity.grabInputCommand("COMMAND_PPG_STOP");
		assertEquals(V1, activity.grabMCUID(""));
	}

	@Test
	public void basicEditionStopsTheEegWhenAuthenticationIsRefused() throws Exception {
		// In BASIC the refused authentication leaves the band connected but stops the EEG. After 4
		// s the connection has succeeded, yet neither battery nor attention has been reported.
		initialise("BASIC");
		place(new SenzeBandStandIn(2, V2, null, 90, ""));
		activity.connectBT(V2, 0);
		activity.startStopEEG(true);
		await("deviceAuthenticationInterface.getAuthenticationResult false");
		UnityHost.waitSeconds(4);
		assertTrue(called("connectionCallBackInterface.connectionSucceed " + V2));
		assertFalse(called("EEGDelegateInterface.EEG_GetBattery") || called("EEGDelegateInterface.EEG_GetAttention"));
	}

	@Test
	public void firmwareUpdateOnAV2Band() throws Exception {
		initialise("ZENRETIX");
		place(new SenzeBandStandIn(2, V2, null, 90, ""));
		activity.connectBT(V2, 0);
		await("connectionCallBackInterface.connectionSucceed " + V2);
		// The firmware is 450 bytes from a Random seeded with 3, so it is the same on every run.
		// The update must report exactly three progress steps and then Success, in that order,
		// with no other OTA callbacks.
		byte[] firmware = new byte[450];
		new Random(3).nextBytes(firmware);
		File bin = File.createTempFile("firmware", ".bin");
		Files.write(bin.toPath(), firmware);

		activity.FirmwareAutoUpdate(bin.getPath(), 0);
		await("EEGDelegateInterface.OTA_GetResult");
		List<String> ota = new ArrayList<>();
		for (String call : new ArrayList<>(calls))
			if (call.startsWith("EEGDelegateInterface.OTA_"))
				ota.add(call.substring("EEGDelegateInterface.".length()));
		assertEquals(Arrays.asList("OTA_GetUploadingProgress 1", "OTA_GetUploadingProgress 2", "OTA_GetUploadingProgress 3",
				"OTA_GetResult Success"), ota);
	}

	@Test
	public void aSecondConnectForAConnectingOrConnectedBandStartsNothing() throws Exception {
		initialise("ZENRETIX");
		place(new SenzeBandStandIn(2, V2, null, 90, ""));
		// The second connect comes while the first is still in progress and is refused; a third
		// one after success is refused as already connected. The last checks prove that neither
		// refused call raised a second success or opened a second GATT.
		activity.connectBT(V2, 0);
		activity.connectBT(V2, 0);
		await("connectionCallBackInterface.connectionFail " + V2 + " This address is still currently connecting");
		await("connectionCallBackInterface.connectionSucceed " + V2);
		activity.connectBT(V2, 0);
		await("connectionCallBackInterface.connectionFail " + V2 + " This address is already in the list of connected devices");
		UnityHost.waitSeconds(1);
		assertEquals(1, count("connectionCallBackInterface.connectionSucceed " + V2));
		assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(V2)).getBluetoothGatts().size());
	}

	@Test
	public void aBandWhoseNotificationsCannotBeSetUpIsDisconnected() throws Exception {
		initialise("ZENRETIX");
		// Strips the descriptors from every characteristic, so the notifications cannot be set up
		// once the band is connected.
		place(new SenzeBandStandIn(2, V2, null, 90, "") {
			@Override
			BluetoothGattService service() {
				BluetoothGattService s = super.service();
				for (BluetoothGattCharacteristic c : s.getCharacteristics()) c.getDescriptors().clear();
				return s;
			}
		});
		activity.connectBT(V2, 0);
		await("connectionCallBackInterface.errorLog Failed to open all RX channels");
		await("connectionCallBackInterface.connectionBroken " + V2);
		await("EEGDelegateInterface.EEG_GetConnectionStatus false");
		// After the failed set-up the address is no longer held as connecting or connected, so
		// reconnecting raises no connectionFail.
		activity.connectBT(V2, 0);
		assertFalse(called("connectionCallBackInterface.connectionFail " + V2));
	}

	@Test
	public void aBandThatNeverConnectsIsReportedAsAFailedConnection() throws Exception {
		initialise("ZENRETIX");
		// No device is placed for this address, so the connection never comes up on its own.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(V1);
		activity.connectBT(V1, 0);
		// Waits up to 100 × 0.05 s until connectGatt has created a GATT, so there is one to
		// receive the simulated change.
		for (int i = 0; i < 100 && shadowOf(device).getBluetoothGatts().isEmpty(); i++) UnityHost.waitSeconds(0.05);
		// A failure while still connecting must surface as connectionFail, never as
		// connectionBroken.
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
		await("connectionCallBackInterface.connectionFail " + V1 + " Disconnected while connecting");
		assertFalse(called("connectionCallBackInterface.connectionBroken"));
	}
}
