package com.zenretix.NSBUnityAndroidPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does Unity's part for the plug-in, with Robolectric as the Android host: builds MainActivity, lets
 * bindService reach the real services, answers every callback interface with a printing proxy (as Unity's
 * AndroidJavaProxy does) and runs a script whose lines call the plug-in's public methods by name (as
 * AndroidJavaObject.Call does). Run: mvn -q test -Dtest=UnityHost -Dscript=example/demo.script
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	/** Every callback the plug-in made, one line each: "Interface.method arg ...". */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	public static MainActivity activity;
	/** The devices placed: SenzeBand and Magene stand-ins. */
	public static final List<StandInPeripheral> devices = new ArrayList<>();
	private static String lastSpoken;

	/** Builds MainActivity with the Bluetooth adapter on and every service of the manifest bindable. */
	public static MainActivity start() {
		stopDevices();
		calls.clear();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		for (Class<? extends Service> type : Arrays.asList(DeviceServicesActivity.class, senzeBandActivity.class,
				MageneActivity.class, DeviceAuthenticationActivity.class, DeviceLicenseVerificationActivity.class)) {
			Service service = Robolectric.buildService(type).create().get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
					new ComponentName(app, type), service.onBind(null));
		}
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return activity;
	}

	/** A callback interface answered by printing and recording each call with its arguments. */
	public static <T> T proxy(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
			if (method.getDeclaringClass() == Object.class)
				return method.getName().equals("equals") ? p == args[0]
						: method.getName().equals("hashCode") ? System.identityHashCode(p) : type.getSimpleName() + " proxy";
			StringBuilder line = new StringBuilder(type.getSimpleName() + "." + method.getName());
			for (Object arg : args == null ? new Object[0] : args)
				line.append(' ').append(show(arg));
			calls.add(line.toString());
			System.out.println(line);
			return null;
		}));
	}

	/** An array, or a readIntArray, readFloatArray or readBoolArray read through its get and length, as Unity does. */
	private static String show(Object arg) throws ReflectiveOperationException {
		boolean wrapper = arg != null && arg.getClass().getSimpleName().startsWith("read");
		if (arg == null || !(wrapper || arg.getClass().isArray()))
			return String.valueOf(arg);
		int length = wrapper ? (int) arg.getClass().getMethod("length").invoke(arg) : Array.getLength(arg);
		StringBuilder text = new StringBuilder("[");
		for (int i = 0; i < length; i++)
			text.append(i == 0 ? "" : ",").append(wrapper ? arg.getClass().getMethod("get", int.class).invoke(arg, i) : Array.get(arg, i));
		return text.append(']').toString();
	}

	/** Lets time pass: the main looper's clock and the real threads of the bands and timers. */
	public static void waitSeconds(double seconds) throws InterruptedException {
		for (long step = 0; step < seconds * 20; step++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Runs one script line; a wrong name or argument prints an error line. */
	public static void run(String line) {
		List<String> words = new ArrayList<>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line.trim());
		while (m.find())
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		if (words.isEmpty() || words.get(0).startsWith("#"))
			return;
		System.out.println("> " + line.trim());
		try {
			String name = words.get(0);
			List<String> rest = words.subList(1, words.size());
			if (name.equals("wait"))
				waitSeconds(Double.parseDouble(rest.get(0)));
			else if (name.equals("bluetooth"))
				switchBluetooth(rest.get(0).equals("on"));
			else if (name.equals("band"))
				place(new SenzeBandStandIn(rest.get(0).equals("V1") ? 1 : 2, rest.get(1), SenzeBandStandIn.readSamples(rest.get(2)),
						rest.size() > 3 ? Integer.parseInt(rest.get(3)) : 100, rest.size() > 4 ? rest.get(4) : ""));
			else if (name.equals("magene")) {
				List<int[]> measurements = new ArrayList<>();
				for (String measurement : rest.subList(1, rest.size()))
					measurements.add((int[]) convert(int[].class, measurement));
				place(new MageneStandIn(rest.get(0), measurements));
			} else if (name.equals("say"))
				say(String.join(" ", rest));
			else {
				Object result = name.contains(".") ? callStatic(name.substring(0, name.indexOf('.')),
						name.substring(name.indexOf('.') + 1), rest) : call(activity, MainActivity.class, name, rest);
				if (result != null)
					System.out.println("= " + show(result));
			}
			shadowOf(Looper.getMainLooper()).idle();
			printSpoken();
		} catch (Exception e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			System.out.println("error: " + line.trim() + ": " + cause);
		}
	}

	/** Places a device stand-in; it is found by scans running now (place it after startStopScanning true). */
	public static <T extends StandInPeripheral> T place(T device) {
		device.place();
		devices.add(device);
		return device;
	}

	/** Switches the devices off. */
	public static void stopDevices() {
		for (StandInPeripheral device : devices)
			device.stop();
		devices.clear();
	}

	private static void switchBluetooth(boolean on) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
	}

	/** Stands in for the recognition service: the text is the result of the pending recognition. */
	private static void say(String text) {
		ArrayList<String> results = new ArrayList<>(Collections.singletonList(text));
		ShadowActivity.IntentForResult pending = shadowOf(activity).peekNextStartedActivityForResult();
		if (pending != null && RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(pending.intent.getAction())) {
			shadowOf(activity).getNextStartedActivityForResult();
			shadowOf(activity).receiveResult(pending.intent, Activity.RESULT_OK,
					new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, results);
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(bundle);
	}

	private static void printSpoken() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		String spoken = tts == null ? null : shadowOf(tts).getLastSpokenText();
		if (spoken != null && !spoken.equals(lastSpoken))
			System.out.println("TextToSpeech speaks: " + spoken);
		lastSpoken = spoken;
	}

	/** Class.method: a static method, or one of STTBridge's on MainActivity.instance().stt. */
	private static Object callStatic(String className, String name, List<String> words) throws Exception {
		Class<?> type = Class.forName(UnityHost.class.getPackage().getName() + "." + className);
		Object target = type == STTBridge.class ? MainActivity.instance().stt : null;
		return call(target, type, name, words);
	}

	/** Calls the public method of that name and argument count, converting each word by its parameter's type. */
	public static Object call(Object target, Class<?> type, String name, List<String> words) throws Exception {
		for (Method method : type.getDeclaredMethods()) {
			if (!method.getName().equals(name) || method.getParameterCount() != words.size()
					|| (target == null && !Modifier.isStatic(method.getModifiers())))
				continue;
			Class<?>[] params = method.getParameterTypes();
			Object[] args = new Object[params.length];
			for (int i = 0; i < params.length; i++)
				args[i] = convert(params[i], words.get(i));
			method.setAccessible(true);
			return method.invoke(target, args);
		}
		if (name.equals("main") && words.isEmpty()) // a program's main, with no arguments
			return type.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		throw new NoSuchMethodException(type.getSimpleName() + "." + name + " with " + words.size() + " arguments");
	}

	private static Object convert(Class<?> type, String word) throws IOException {
		if (type.isInterface())
			return word.equals("null") ? null : proxy(type);
		if (type.isArray()) {
			String list = word.startsWith("@") ? String.join(",", Files.readAllLines(Paths.get(word.substring(1)))) : word;
			String[] items = list.trim().isEmpty() ? new String[0] : list.trim().split("\\s*[,\\n]\\s*");
			Object array = Array.newInstance(type.getComponentType(), items.length);
			for (int i = 0; i < items.length; i++)
				Array.set(array, i, convert(type.getComponentType(), items[i]));
			return array;
		}
		if (type == int.class) return Integer.parseInt(word);
		if (type == long.class) return Long.parseLong(word);
		if (type == float.class) return Float.parseFloat(word);
		if (type == double.class) return Double.parseDouble(word);
		if (type == boolean.class) return Boolean.parseBoolean(word);
		if (type.isInstance(activity)) return activity;
		return word.equals("null") ? null : word;
	}

	@Test
	public void runScript() throws IOException {
		start();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "example/demo.script"))))
			run(line);
		stopDevices();
	}
}
