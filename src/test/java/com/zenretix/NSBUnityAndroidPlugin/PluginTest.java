/*
 * Drives MainActivity and its helpers the way the host engine calls them, mostly without a
 * connected device, and checks what comes back. Callback interfaces are recording proxies whose
 * calls land in UnityHost.calls. Messages for the engine's UnitySendMessage are read from captured
 * standard output, and authentication and licence broadcasts are collected by action into
 * broadcasts. EEG analysis tests feed tone arrays through SetEEGData and read the latest reported
 * value with last. setUp starts in the BASIC edition with game object "Game" and a logging proxy.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import static com.zenretix.NSBUnityAndroidPlugin.UnityHost.calls;
import static com.zenretix.NSBUnityAndroidPlugin.UnityHost.proxy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.zenretix.NSBUnityAndroidPlugin.MainActivity.*;

/** The plug-in's start, analysis, checks and helpers, driven as Unity drives them. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	/**
	 * Receives everything printed while a test runs. setUp points System.out here with auto-flush
	 * on, and tearDown restores the stream saved in stdout.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;
	private MainActivity activity;
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		SigproStandIn.setEdition("BASIC");
		System.setOut(new PrintStream(out, true));
		activity = UnityHost.start();
		activity.setContext(activity);
		activity.setGameObject("Game");
		activity.SetLoggingInterface(proxy(LogInterface.class));
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
	}

	private void initialise(String developerCode, String licenceKey) {
		activity.bluetoothInitialization(proxy(NSBFunctionsCallBackInterface.class), proxy(scanCallBackInterface.class),
				proxy(connectionCallBackInterface.class), proxy(EEGDelegateInterface.class),
				proxy(deviceAuthenticationInterface.class), developerCode,
				proxy(deviceLicenseVerificationInterface.class), licenceKey, "ACME", null);
		// Registered for both the authentication and the licence-key filters, so broadcasts holds
		// the actions of both kinds in arrival order.
		BroadcastReceiver recorder = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) { broadcasts.add(intent.getAction()); }
		};
		activity.registerReceiver(recorder, bluetoothConstants.authenticationFilter());
		activity.registerReceiver(recorder, bluetoothConstants.licencekeyFilter());
		// Runs what bluetoothInitialization posted to the main looper, such as the initialisation
		// callbacks the first test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 300 times, sleeping 50 ms and idling the main looper each round so posted
	 * callbacks and broadcasts are delivered. After about 15 s the final assertion fails the test.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Returns the argument of the most recent call with that name, parsed as a float. If none was
	 * recorded, found stays null and Float.parseFloat throws a NullPointerException.
	 */
	private static float last(String call) {
		String found = null;
		for (String line : new ArrayList<>(calls))
			if (line.startsWith(call + " ")) found = line.substring(call.length() + 1);
		return Float.parseFloat(found);
	}

	/** 250 samples of 4 interleaved channels: a sine of the given frequency at 250 Hz. */
	static int[] tone(double hz) {
		// The integer division i / 4 gives the four interleaved entries of one instant the same
		// sample index: entries 0 to 3 are sample 0, entries 4 to 7 sample 1, and so on up to
		// sample 249. At 10 Hz, sample 6 is round(60 × sin(2π × 10 × 6 / 250)) = round(59.9) = 60.
		int[] data = new int[1000];
		for (int i = 0; i < data.length; i++)
			data[i] = (int) Math.round(60 * Math.sin(2 * Math.PI * hz * (i / 4) / 250.0));
		return data;
	}

	@Test
	public void startReportsBluetoothAndInitialisationToUnity() {
		initialise("", "");
		assertTrue(calls.contains("NSBFunctionsCallBackInterface.bluetoothStatusCallBack true"));
		assertTrue(calls.contains("NSBFunctionsCallBackInterface.initializedFinished"));
		assertTrue(out.toString().contains("UnitySendMessage Game completedBTInit"));
		assertTrue(calls.stream().anyMatch(c -> c.startsWith("LogInterface.Info NSB_Log_Interface Plugin init")));

		// Turning the adapter off and broadcasting STATE_OFF must lead to a
		// bluetoothStatusCallBack of false once the looper runs.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(calls.contains("NSBFunctionsCallBackInterface.bluetoothStatusCallBack false"));
	}

	@Test
	public void startStopEegBeforeTheServicesAreBoundReportsAnError() {
		// With the field cleared, starting the EEG must report that initialisation has not
		// completed instead of starting anything.
		ReflectionHelpers.setStaticField(MainActivity.class, "senzeBandBindedActivity", null); // as at the first start
		activity.bluetoothInitialization(proxy(NSBFunctionsCallBackInterface.class), proxy(scanCallBackInterface.class),
				proxy(connectionCallBackInterface.class), proxy(EEGDelegateInterface.class),
				proxy(deviceAuthenticationInterface.class), "", null, "", "", null);
		activity.startStopEEG(true);
		assertTrue(calls.stream().anyMatch(c -> c.startsWith("NSBFunctionsCallBackInterface.errorLog InitializedBT has not been completed")));
	}

	@Test
	public void destroyingBeforeInitialisationEndsTheActivity() {
		List<Activity> destroyed = new ArrayList<>();
		// The listener is registered after setup, so destroyed must end up holding exactly this
		// activity, once.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) { destroyed.add(a); }
		});
		controller.destroy();
		assertEquals(Arrays.asList(controller.get()), destroyed);
	}

	@Test
	public void setEEGDataAnalysesWhatUnityHandsIn() {
		initialise("", "");
		// The 10 Hz tone gives the baseline. A 20 Hz tone must lower relaxation and raise
		// attention by more than 50 points over it, and an empty array must report attention 0.
		activity.SetEEGData(tone(10));
		float alphaRelaxation = last("EEGDelegateInterface.EEG_GetRelaxation"), alphaAttention = last("EEGDelegateInterface.EEG_GetAttention");
		assertTrue(calls.stream().anyMatch(c -> c.startsWith("EEGDelegateInterface.EEG_GetABDT [")));
		activity.SetEEGData(tone(20));
		assertTrue(last("EEGDelegateInterface.EEG_GetRelaxation") < alphaRelaxation);
		assertTrue(last("EEGDelegateInterface.EEG_GetAttention") > alphaAttention + 50);

		activity.SetEEGData(new int[0]);
		assertEquals(0, last("EEGDelegateInterface.EEG_GetAttention"), 0);
	}

	@Test
	public void changeAttentionModelMovesAttention() {
		initialise("", "");
		activity.SetEEGData(tone(20));
		assertTrue(last("EEGDelegateInterface.EEG_GetAttention") > 90);
		// After the change, the same 20 Hz tone that scored above 90 must score below 10.
		double[] alphaOnly = {1, 0, 0, 0, 0};
		activity.ChangeAttentionModel(new double[5], new double[]{1, 1, 1, 1, 1}, alphaOnly);
		activity.SetEEGData(tone(20));
		assertTrue(last("EEGDelegateInterface.EEG_GetAttention") < 10);
	}

	@Test
	public void environmentThresholdAndReadings() {
		initialise("", "");
		// The 40 Hz tone is judged not ok under the default threshold and ok once the threshold is
		// "0.08,1.0".
		activity.SetEEGData(tone(40));
		assertTrue(MainActivity.GetEnvironmentData(0).endsWith("ok=false"));
		MainActivity.SetEnvironmentThreshold("0.08,1.0");
		assertTrue(MainActivity.GetEnvironmentData(0).endsWith("ok=true"));
		assertEquals(4, activity.EEG_Get5060HzPower().length);
		// getBluetoothVersion answers "5" when the adapter supports the LE 2M PHY and "4"
		// otherwise.
		for (boolean le2M : new boolean[]{true, false}) {
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsLe2MPhySupported(le2M);
			assertEquals(le2M ? "5" : "4", activity.getBluetoothVersion());
		}
	}

	@Test
	public void standardPlusRefusesAMadeUpLicenceKey() throws Exception {
		SigproStandIn.setEdition("STANDARD_PLUS");
		// digits 2300010021007200: year 2027, day 31, month 12, then a signature that is not the key's
		initialise("", Long.toHexString(2300010021007200L).toUpperCase() + "bm90IGEgc2lnbmF0dXJl");
		// Sending an MCU id starts verification of the key, which must report exactly one Error;
		// the extra is put under the same name as the action.
		activity.sendBroadcast(new Intent(bluetoothConstants.ACTION_SENZEBAND_MCUID_DATA)
				.putExtra(bluetoothConstants.ACTION_SENZEBAND_MCUID_DATA, "MCU-1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("deviceLicenseVerificationInterface.getVerificationResult Error"), calls.stream()
				.filter(c -> c.startsWith("deviceLicenseVerificationInterface")).collect(java.util.stream.Collectors.toList()));
		// A second verification, started by call; by its end the recorder must hold two licence
		// time-outs and nothing else.
		activity.licenseVerification();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(bluetoothConstants.LICENCEKEY_TIME_OUT, bluetoothConstants.LICENCEKEY_TIME_OUT), broadcasts);
	}

	@Test
	public void basicAuthenticationIsRefusedWithAndWithoutDeveloperCode() throws Exception {
		// Runs once with a developer code and once without. calls and broadcasts are cleared
		// first, so each round sees only its own results. Each round must time out, report false
		// and never true, and leave a validity period below 1.
		for (String developerCode : new String[]{"DEV-123", ""}) {
			calls.clear();
			broadcasts.clear();
			initialise(developerCode, "");
			activity.authenticateUser();
			await(() -> broadcasts.contains(bluetoothConstants.AUTHENTICATION_TIME_OUT));
			assertTrue(calls.contains("deviceAuthenticationInterface.getAuthenticationResult false"));
			assertTrue(!calls.contains("deviceAuthenticationInterface.getAuthenticationResult true"));
			assertTrue(activity.getAuthenticationValidityPeriod() < 1);
		}
	}

	@Test
	public void testingPrintsTheOtaChecksumOfItsPayload() throws Exception {
		// Testing.main prints the checksum of its own OTA payload, expected to be 96.
		Testing.main(new String[0]);
		assertTrue(out.toString().contains("checkSum = 96"));
	}

	@Test
	public void logResultsWritesItsLines() throws Exception {
		File file = new File(activity.getExternalFilesDir(null), "Unity/eeg_data.csv");
		// The empty middle array writes no line, so the file holds just "1.0,2.0" and
		// "true,false". Each of the 100 calls below then adds one line: 2 + 100 = 102.
		EEG_FileLogging.LogResults(new float[]{1, 2}, new float[]{}, new boolean[]{true, false}, false);
		await(() -> file.length() > 0);
		assertEquals("1.0,2.0\ntrue,false\n", new String(Files.readAllBytes(file.toPath())));
		for (int i = 0; i < 100; i++) EEG_FileLogging.LogResults(new float[2000], new float[]{}, new boolean[]{}, true);
		await(() -> lines(file) == 102);
	}

	/**
	 * Returns -1 when the file cannot be read, so await keeps polling instead of failing at once.
	 */
	private static int lines(File file) {
		try {
			return Files.readAllLines(file.toPath()).size();
		} catch (IOException e) {
			return -1;
		}
	}

	@Test
	public void fftPutsAToneInItsBin() {
		// Four whole cycles of a cosine over 32 samples. The power must be 0.5 in bin 4 and zero
		// in bins 0, 3 and 5.
		double[] x = new double[32], power = new double[32];
		for (int i = 0; i < 32; i++) x[i] = Math.cos(2 * Math.PI * 4 * i / 32);
		new fft().FFT(x, new double[32], new double[32], 32, power);
		assertEquals(0.5, power[4], 1e-9);
		assertEquals(0, power[5] + power[3] + power[0], 1e-9);
	}

	@Test
	public void speechToTextReachesUnity() {
		// Recognition results delivered to the latest recognizer must be forwarded as an
		// OnSpeechResult message to game object Game.
		MainActivity.SettingSpeechToText("en-US");
		MainActivity.StartRecording();
		shadowOf(Looper.getMainLooper()).idle();
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello band")));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		assertTrue(out.toString().contains("UnitySendMessage Game OnSpeechResult hello band"));

		// After OpenSpeechToText, UnityHost.run with "say ..." must produce the same message
		// carrying the spoken words.
		STTBridge.OpenSpeechToText("Speak");
		UnityHost.run("say open result");
		assertTrue(out.toString().contains("UnitySendMessage Game OnSpeechResult open result"));
	}

	@Test
	public void textToSpeechReachesTheEngine() {
		// The engine is read back through its shadow: the text must be spoken as given, and
		// StopTextToSpeed must stop it.
		STTBridge bridge = MainActivity.instance().stt;
		bridge.OpenTextToSpeed("relax now");
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals("relax now", shadowOf(tts).getLastSpokenText());
		bridge.StopTextToSpeed();
		assertTrue(shadowOf(tts).isStopped());
	}
}
