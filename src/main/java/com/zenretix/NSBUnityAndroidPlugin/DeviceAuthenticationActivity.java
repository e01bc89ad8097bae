/*
 * Runs as a bound Android service that checks a developer code, this device's Android ID and a
 * band's MCU ID against a server with one HTTPS GET, then reports the outcome through a
 * MainActivity callback and broadcasts. initializeDAA registers a receiver for band broadcasts;
 * when one brings an MCU ID and the last success has lapsed, getAuthentication builds the query
 * and starts the callAuthenServer task. The task checks connectivity, performs the request off the
 * main thread, and on a 200 records the time and arms a timeout timer; any other result goes
 * through FailedRetry. The lock field allows only one request in flight at a time. The
 * onPostExecute, onCancelled and disconnectedFromSenzeBand methods clear it.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Authenticates the developer code, device and SenzeBand against the authentication server.
 *
 * During onDestroy, the broadcast receiver of SenzeBand is unregistered.
 */

public class DeviceAuthenticationActivity extends Service {
	private static String DAALog = "DeviceAuthenLog";

	private String stagingServer = "apistaging.device-sdk.example";		//	for verifying other services
	private String productionServer = "apiapp.device-sdk.example";

	/**
	 * The developer code is appended straight after the trailing "=", and getAuthentication
	 * appends the other query parameters after it.
	 */
	private String authenticationURL =
			"https://" + productionServer + "/registration/checkDeveloperCode/?developerCode=";

	private String developerCode = "";	//	Your developer code
	private String deviceUniqueId = "";
	private String mcuID = "";
	private String sendTAG = "DAASend";

	/**
	 * All durations are in milliseconds, so hundredtwentyMinutes is 120 * 60 * 1000 = 7,200,000.
	 */
	private final long oneSecond = 1000;
	private final long fiveSeconds = oneSecond * 5;
	private final long tenSeconds = oneSecond * 10;
	private final long twentySeconds = oneSecond * 20;
	private final long thirtySeconds = oneSecond * 30;
	private final long oneMinute = oneSecond * 60;
	private final long tenMinutes = oneMinute * 10;
	private final long twentyMinutes = oneMinute * 20;
	private final long thirtyMinutes = oneMinute * 30;
	private final long sixtyMinutes = oneMinute * 60;
	private final long hundredtwentyMinutes = oneMinute * 120;
	private final long hundredFiftyMinutes = oneMinute * 150;
	private final long succeed_retry = hundredtwentyMinutes;				//	After retrieving a valid authentication, when should we get a new one?
	private final long auth_timeout = hundredtwentyMinutes;		//	After retrieving a valid authentication, how long before we surely timeout it?
	private long fail_retry = fiveSeconds;				//	After a failed authentication request, how long before we retry?
	/**
	 * Wall-clock time of the last 200 response; 0 means no valid authentication, which
	 * GetAuthenticationValidityInMilliseconds and FailedRetry both test for.
	 */
	private long last_authentication = 0;
	/**
	 * 1 while a request is pending, 0 otherwise; it is a plain int, so getAuthentication being
	 * synchronized is what makes its check-and-set atomic.
	 */
	private int lock = 0;

	private callAuthenServer downloadAuthen;

	private MainActivity.deviceAuthenticationInterface callback;
	/**
	 * Set by the constructor so the receiver and other code can reach the running service without
	 * binding.
	 */
	public static DeviceAuthenticationActivity instance;
	private CountDownTimer firstTimer;
	private CountDownTimer authtimeout;

	// local binder so that the calling service can bind to this one
	private final IBinder mBinder = new localBinder();
	public class localBinder extends Binder {
		/**
		 * Lets a client in the same process that binds through onBind get this service object
		 * directly.
		 */
		DeviceAuthenticationActivity getService() {
			return DeviceAuthenticationActivity.this;
		}
	}

	public DeviceAuthenticationActivity() {
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	//We use this receiver to capture the SenzeBand address.
	//This way we can use it in our get auth commands, aside from the UUID we already have
	private final BroadcastReceiver senzeBandResults = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only band version 2 is handled on this action; any other version, or a missing extra
			// (default -1), leaves mcuID untouched.
			if ("com.example.bluetooth.le.ACTION_SENZEBAND_ADDRESS_DATA".equals(action)) {
				MainActivity.LogDebug("ACTION_SENZEBAND_ADDRESS_DATA", "mcuid:"+intent.getStringExtra("com.example.bluetooth.le.ADDRESS_TO_USE"));
				MainActivity.LogDebug("ACTION_SENZEBAND_ADDRESS_DATA", "version:"+intent.getStringExtra("com.example.bluetooth.le.SENZEBAND_VERSION"));
				int version = intent.getIntExtra("com.example.bluetooth.le.SENZEBAND_VERSION", -1);
				if (version==2) {
					mcuID = intent.getStringExtra("com.example.bluetooth.le.ADDRESS_TO_USE");
					if (!AuthenticationRequired()) return;
					// A result below 1 means either never authenticated (0) or the validity window
					// has run out (negative), so a new request is started.
					if (DeviceAuthenticationActivity.instance.GetAuthenticationValidityInMilliseconds() < 1) {
						DeviceAuthenticationActivity.instance.getAuthentication();
					}
				}
			}
			else if ("com.example.bluetooth.le.ACTION_SENZEBAND_MCUID_DATA".equals(action)) {
				// Here the MCU ID is read from an extra whose key is the action string itself.
				mcuID = intent.getStringExtra("com.example.bluetooth.le.ACTION_SENZEBAND_MCUID_DATA");
				if (!AuthenticationRequired()) return;
				if (DeviceAuthenticationActivity.instance.GetAuthenticationValidityInMilliseconds() < 1) {
					DeviceAuthenticationActivity.instance.getAuthentication();
				}
			}
		}
	};

	/**
	 * Every entry point of the service returns early when this is false, so authentication only
	 * happens when SDKVersionControl reports the basic or standard tier.
	 */
	public static boolean AuthenticationRequired() {
		if (SDKVersionControl.isBasic()) return true;
		if (SDKVersionControl.isStandard()) return true;
		return false;
	}
	@Override
	public void onDestroy()
	{
		// Requires initializeDAA to have run, since unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		unregisterReceiver(senzeBandResults);
		super.onDestroy();
	}

	public void initializeDAA()
	{
		//Here we register for the SenzeBand address broadcasts
		this.registerReceiver(senzeBandResults,bluetoothConstants.senzeBandIntentFilter());
	}

	public void setAuthenticationCB(MainActivity.deviceAuthenticationInterface callbackHandle){
		this.callback = callbackHandle;
	}

	public void setDeveloperCode(String DeveloperCode){
		this.developerCode = DeveloperCode;
	}

	public void setDeveloperUniqueID(String DeveloperUniqueID){
		this.deviceUniqueId = DeveloperUniqueID;
	}

	public void setDeveloperUniqueMCUID(String mcuid){ this.mcuID = mcuid; }

	// We call this to fetch the authentication from the server.
	public synchronized void getAuthentication() {
		if (!AuthenticationRequired()) return;
		// A second call while a request is pending is dropped; the flag is set before any further
		// checks.
		if (lock==1) return;
		lock = 1;
		if (developerCode == null || developerCode.length() < 1) {
			MainActivity.LogWarning(DAALog, "Developer code not specified, authentication failed");
			callback.getAuthenticationStatus("Developer code not specified, authentication failed");
			callback.getAuthenticationResult(false);
		}
		String auth = authenticationURL + developerCode;
		// The Android ID replaces whatever setDeveloperUniqueID stored, so the query always
		// carries the ID of this device.
		deviceUniqueId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		String platform = "ANDROID_" + Build.VERSION.SDK_INT;
		// For example, on API level 30 the platform value is "ANDROID_30", and deviceinfo is
		// brand, manufacturer and device joined by underscores.
		auth += "&deviceUniqueId="+deviceUniqueId+"&mcuid="+mcuID+"&devicePlatform="+platform+"&deviceinfo="+GetDeviceInfoString();
		downloadAuthen = new callAuthenServer();
		downloadAuthen.execute(auth);
	}
	static String GetDeviceInfoString()
	{
		String manuf= Build.MANUFACTURER;
		String device=Build.DEVICE;
		String brand=Build.BRAND;
		return brand+"_"+manuf+"_"+device;
	}

	boolean isThereInternet(){
		ConnectivityManager connMgr = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// Counts a network as available while it is still connecting, not only once it is fully
		// connected.
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			return true;
		} else {
			return false;
		}
	}

	// Function to initialize the timer.
	private long currentCountdownLength = Long.MAX_VALUE;
	private long countdownStarted = Long.MAX_VALUE;

	/**
	 * Schedules one call to getAuthentication after countdown_length, replacing any earlier
	 * countdown; the start time and length are kept in the two fields above.
	 */
	private void initializeCountdown(final long countdown_length){
		if (!AuthenticationRequired()) return;
		currentCountdownLength = countdown_length;
		countdownStarted = System.currentTimeMillis();
		MainActivity.LogInfo(DAALog, " InitializeCountdown: " + String.valueOf(countdown_length));
		if (firstTimer!=null) {
			firstTimer.cancel();
		}
		// The timer is created inside a runnable posted to the main looper, so its callbacks run
		// on the main thread whatever thread calls this.
		Handler handler = new Handler(getMainLooper());
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// Tick interval equals the total length, so the timer acts as a single delayed
				// call and onTick does nothing.
				firstTimer = new CountDownTimer(countdown_length, countdown_length) {

					public void onFinish() {
						getAuthentication();
					}
					@Override
					public void onTick(long millisUntilFinished) {}
				}.start();
			}
		};
		handler.post(runnable);
	}
	public long GetAuthenticationValidityInMilliseconds()
	{
		// Returns succeed_retry minus the time since the last success: 30 minutes after a success
		// it gives 7,200,000 - 1,800,000 = 5,400,000; past 120 minutes it goes negative.
		if (last_authentication==0) return 0;
		long temp = System.currentTimeMillis()-last_authentication;
		long diff = succeed_retry - temp;
		return diff;
	}
	/**
	 * Replaces any running timeout timer with a new one that calls FailedRetry after
	 * countdown_length; onPostExecute arms it with auth_timeout after each success.
	 */
	public void ResetAuthenticationTimeout(final long countdown_length)
	{
		if (!AuthenticationRequired()) return;
		MainActivity.LogInfo(DAALog, "Authentication timeout reset: " + String.valueOf(countdown_length));
		if (authtimeout!=null) {
			authtimeout.cancel();
		}
		Handler handler = new Handler(getMainLooper());
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				authtimeout = new CountDownTimer(countdown_length, countdown_length) {

					public void onFinish() {
						MainActivity.LogInfo(DAALog, "Authentication timeout");
						String msg = "Authentication timeout";
						if (!isThereInternet()) {
							msg += ", no internet";
						}
						FailedRetry(msg);
					}
					@Override
					public void onTick(long millisUntilFinished){}
				}.start();
			}
		};
		handler.post(runnable);
	}
	public void FailedRetry(String msg)
	{
		// When last_authentication is 0 the difference is the whole epoch time, so this branch is
		// taken and a failure is reported; a recent success only gets the status message.
		if (System.currentTimeMillis()-last_authentication>auth_timeout) {
			last_authentication = 0;
			callback.getAuthenticationResult(false);
			Intent intent = new Intent("com.example.bluetooth.le.AUTHENTICATION_TIME_OUT");
			sendBroadcast(intent);
		}
		MainActivity.LogInfo(DAALog, msg);
		callback.getAuthenticationStatus(msg);
	}
	//When the SenzeBand disconnects (meaning the serial connection), we need to stop all fetches
	//This is used when the Bluetooth connectivity is lost
	public void disconnectedFromSenzeBand() {
		if (!AuthenticationRequired()) return;
		if (firstTimer!=null) {
			firstTimer.cancel();
		}
		if (downloadAuthen!=null)
			downloadAuthen.cancel(true);
		deviceUniqueId = "";
		mcuID = "";
		lock = 0;
	}

	//	in order to use the HttpUrlConnection and other networking objects, we need an asynctask
	private class callAuthenServer extends AsyncTask<String, Void, HttpResponse>
	{
		/**
		 * Runs on the main thread before the request; cancelling here makes doInBackground skip
		 * the network call and routes the result to onCancelled instead of onPostExecute.
		 */
		protected void onPreExecute()
		{
			if (!AuthenticationRequired()) return;
			if (!isThereInternet())
			{
				FailedRetry("Failed: No internet connection");
				this.cancel(true);
			}
		}

		protected HttpResponse doInBackground(String... authUrl)
		{
			HttpResponse httpResponse = new HttpResponse();
			// Code 1 stands for no HTTP response, so a missing developer code or an exception ends
			// up as a non-200 result and goes to FailedRetry in onPostExecute.
			httpResponse.code = 1;
			if (!AuthenticationRequired()) return httpResponse;
			if (developerCode == null || developerCode.length() < 1) {
				MainActivity.LogWarning(DAALog, "Developer code not specified, authentication failed");
				return httpResponse;
			}
			if (this.isCancelled()==false) {
				HttpURLConnection conn = null;
				try {
					URL url = new URL(authUrl[0]);
					// the query carries the developer code, so only host and path are logged
					MainActivity.LogInfo(DAALog, "Authenticating at " + url.getProtocol() + "://" + url.getHost() + url.getPath());
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					// Each of connect and read may block for at most 10 seconds before an
					// exception ends the attempt.
					conn.setReadTimeout(10000 /* milliseconds */);
					conn.setConnectTimeout(10000 /* milliseconds */);
					conn.connect();
					int responseCode = conn.getResponseCode();

					BufferedReader input = null;
					// Status codes 100 to 399 are read from the normal stream, and everything else
					// from the error stream.
					if (100 <= responseCode && responseCode <= 399) {
						input = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					} else {
						input = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
					}
					StringBuilder sb = new StringBuilder();
					String s = "";
					// readLine drops line breaks, so a multi-line body is stored as one joined
					// string.
					while ((s = input.readLine()) != null) {
						sb.append(s);
					}
					httpResponse.code = responseCode;
					httpResponse.body = sb.toString();
					MainActivity.LogInfo(DAALog, "Authentication Response Code is " + String.valueOf(responseCode));
				} catch (Exception e) {
					MainActivity.LogError(DAALog, "Authentication Exception: " + e.toString());
				} finally {
					if (conn!=null) conn.disconnect();
				}
			}
			return httpResponse;
		}

		protected void onPostExecute(HttpResponse result)
		{
			if (!AuthenticationRequired()) return;
			if (this.isCancelled()==false) {
				String msg = String.valueOf(result);
				if (!isThereInternet()) {
					msg += ", no internet";
				}

				// Only an exact 200 counts as success; on a success the timeout timer is
				// restarted, a success broadcast is sent and the callback gets true.
				if (result.code == 200) {
					last_authentication = System.currentTimeMillis();
					String m = "Authentication success, retry in " + String.valueOf(succeed_retry) + " milliseconds";
					MainActivity.LogInfo(DAALog, m);
					ResetAuthenticationTimeout(auth_timeout);
					Intent intent = new Intent("com.example.bluetooth.le.AUTHENTICATION_SUCCEED");
					sendBroadcast(intent);
					callback.getAuthenticationStatus("Success");
					callback.getAuthenticationResult(true);
				} else {
					FailedRetry("Failed result: \n" + result.body);
				}
			}
			// Releases the lock after success or failure so the next getAuthentication call can
			// proceed.
			lock = 0;
		}
		protected void onCancelled(HttpResponse result)
		{
			if (!AuthenticationRequired()) return;
			// A cancelled task never reaches onPostExecute, so the lock has to be released here
			// instead.
			lock = 0;
		}
	}

	/**
	 * Result carried from doInBackground to onPostExecute; body is null when no response was read.
	 */
	private class HttpResponse
	{
		int code;
		String body;
	}

}
