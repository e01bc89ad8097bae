/*
 * Connects a Unity activity to Bluetooth EEG and PPG device services, plus optional device
 * authentication and licence verification services. Unity calls setContext and then a
 * bluetoothInitialization overload. That call stores the callback interfaces in static fields,
 * checks the adapter and location state, binds the services and registers a state receiver. Each
 * ServiceConnection passes the stored callbacks and settings to its service once it connects. Most
 * public methods then forward to a bound service, so they only work after the matching
 * onServiceConnected has run. onActivityResult restarts scanning after the enable dialogs, and
 * onDestroy unbinds only after a completed initialisation.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Callback interfaces, the adapter and two of the bound services are static, so static entry
 * points such as LogInfo and GetEnvironmentData, and the service connections, reach them without
 * an instance.
 */
public class MainActivity extends UnityPlayerActivity
{
	private static final String TAG = "ContentValues";

	private static MainActivity instance = null;

	/**
	 * Returns whichever activity was constructed last, because the constructor stores this; it
	 * builds a new one only when none exists yet. The Log* methods use it to find the logging
	 * sink.
	 */
	public static MainActivity getInstance()
	{
		if(instance == null){
			instance = new MainActivity();
		}

		return instance;
	}

	/**
	 * Every construction overwrites the shared reference, so the most recently built activity is
	 * the one the static methods use.
	 */
	public MainActivity()
	{
		instance = this;
	}

	/**
	 * Closes the file logging opened by setContext.
	 */
	@Override
	public void finalize()
	{
		EEG_FileLogging.close();
	}

	@Override
	public void onLowMemory()
	{
	}

	/**
	 * Created lazily by instance(), never in the constructor.
	 */
	STTBridge stt;

	/**
	 * Unlike getInstance, also ensures stt exists, so the static speech wrappers below can
	 * dereference it without a null check.
	 */
	public static MainActivity instance()
	{
		if(null == instance) instance = new MainActivity();
		if(null == instance.stt) instance.stt = new STTBridge(instance);
		return instance;
	}
	/**
	 * These three static wrappers give Unity speech-to-text control through the shared activity's
	 * STTBridge.
	 */
	public static void StopRecording()
	{
		instance().stt.StopRecording();
	}
	public static void StartRecording()
	{
		instance().stt.StartRecording();
	}
	public static void SettingSpeechToText(String streamingLocation)
	{
		instance().stt.SettingSpeechToText(streamingLocation);
	}

    /**
     * Set by setContext; bluetoothInitialization uses it for the permission check, system
     * services, service binding and receiver registration, so setContext must be called first.
     */
    private Context context;

	/**
	 * Assigned in the connection callbacks and cleared on disconnect, so authenticateUser,
	 * changeAuthenticationInterface and licenseVerification need the matching service connected.
	 */
	private DeviceAuthenticationActivity DAAActivity;
	private DeviceLicenseVerificationActivity DLVActivity;

    /**
     * Name of the Unity GameObject that receives UnitySendMessage calls for Bluetooth
     * initialisation and speech results; it stays empty until setGameObject runs.
     */
    public static String UnityObject = "";

    /**
     * These three values are copied into their services only at connection time, and only when the
     * matching build check in bluetoothInitialization passed; otherwise they stay empty.
     */
    private String devCode = "";
    private String licenceKey = "";
	private String companyID = "";
    /**
     * Static so the service connection and the state receiver can hand it to
     * DeviceServicesActivity; it is null until bluetoothInitialization and stays null on devices
     * without Bluetooth.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Request codes that let onActivityResult tell the enable-Bluetooth result from the
     * location-settings result.
     */
    private int REQUEST_ENABLE_BT = 1;
    private int REQUEST_ENABLE_LOCATION = 2;

    //senzeband
    private boolean senzeBandReturnInUIThreadInitialization = false;
    /**
     * These flags hold a UI-thread choice made before the senzeBand service binds;
     * onServiceConnected replays a true value, and after binding the EEG_Return methods call the
     * service directly instead.
     */
    private boolean senzeBandReturnRawDataInUIThreadInitialization = false;
	private boolean mageneReturnInUIThreadInitialization = false;

	/**
	 * Optional sink that LogInfo, LogWarning and LogError call before writing to the Android log.
	 */
	public interface LogInterface
	{
		void Info(String tag, String msg);
		void Warning(String tag, String msg);
		void Error(String tag, String msg);		
    }
    /**
     * Null until SetLoggingInterface; while null, messages go only to the Android log.
     */
    private LogInterface log = null;

    /**
     * Receives the Bluetooth on/off state at initialisation and on system changes, the error from
     * startStopEEG, and the end of bluetoothInitialization.
     */
    public interface NSBFunctionsCallBackInterface
    {
        void errorLog(String message);
        void bluetoothStatusCallBack(boolean status);
        void initializedFinished();
    }

    /**
     * Handed to DeviceScanActivity.initializeScan during bluetoothInitialization.
     */
    public interface scanCallBackInterface
    {
        void deviceFoundCB(String name, String address);
        void errorLog(String message);
        void scanReset();
    }

    /**
     * Handed to DeviceServicesActivity.initialize both when that service connects and again after
     * Bluetooth turns off.
     */
    public interface connectionCallBackInterface
    {
        void connectionSucceed(String deviceName, int indexToUse);
        void connectionFail(String deviceName, String errorMessage);
        void connectionBroken(String deviceName, int indexToUse);
        void errorLog(String message);
    }

    /**
     * Each bluetoothInitialization call overwrites these three, so the latest caller's callbacks
     * are the ones used.
     */
    private static NSBFunctionsCallBackInterface nsbInterface;
    private static scanCallBackInterface scanCBInterface;
    private static connectionCallBackInterface connectionCBInterface;

	/**
	 * Passed to DeviceAuthenticationActivity on connection and again by
	 * changeAuthenticationInterface.
	 */
	public interface deviceAuthenticationInterface
	{
		public void getAuthenticationStatus(String status);
		public void getAuthenticationResult(boolean passed);
	}

    /**
     * Only assigned when DeviceAuthenticationActivity.AuthenticationRequired() is true.
     */
    private deviceAuthenticationInterface authenInterface;

	/**
	 * Passed to DeviceLicenseVerificationActivity when it connects.
	 */
	public interface deviceLicenseVerificationInterface
	{
		public void getVerificationResult(String status);
		public void timeUp();
	}

	private deviceLicenseVerificationInterface DLVInterface;

    /**
     * Passed to senzeBandActivity.initializeSenzeBand; SetEEGData also calls four of its methods
     * directly with locally computed values.
     */
    public interface EEGDelegateInterface
    {
        void EEG_GetDirection(String direction);
        void EEG_GetRawData(readIntArray rawDataArray);
        void EEG_GetFilteredData(readFloatArray filteredDataArray);
        void EEG_GetSignalReadyStatus(boolean signalReadyStatus);
        void EEG_GetImpedance(readFloatArray impdenceArray);
        void EEG_GetABDT(readFloatArray abdtArray);
        void EEG_GetABDTRaw(readFloatArray abdtArray);
        void EEG_GetABDTNorm(readFloatArray abdtArray);
        void GetSPO2AndHeartRate(readIntArray spo2AndHeartRateArray);
        void PPG_GetRawData(readIntArray ppfRawDataArray);
        void EEG_GetEnvironmentData(String environment);
        void EEG_GetAttention(float attention);
        void EEG_GetRelaxation(float relaxation);
        void EEG_GetMentalWorkload(float mentalWorkload);
        void EEG_GetFirmWareVersion(String firmWareVersion);
        void EEG_GetMCUID(String mcuid);
        void EEG_GetBattery(String battery);
        void EEG_GetConnectionStatus(boolean connectionStatus);
        void EEG_ChannelStatus(readBoolArray channelStatusArray);
        void EEG_GetCalibrationParameters(readFloatArray calibrationParaArray);
        void EEG_GetAccXYZ(readFloatArray accXYZArray);
        void EEG_GetRawData200ms(readFloatArray rawData200msArray);
        void EEG_GetRawDataFloat(readFloatArray rawDataFloatArray);
        void commandACK(String commandACK);
        void OTA_GetUploadingProgress(int noBlock);
        void OTA_GetResult(String result);
        void GetSenzeBandVersion(String version);
    }

    /**
     * Static so the senzeBand service connection can pass it on when binding completes.
     */
    private static EEGDelegateInterface senzeBandInterface;

	public interface MageneDelegateInterface
	{
		void MAG_Data(String ppmString);
	}

	/**
	 * Passed to MageneActivity.initializeMagene when that service connects.
	 */
	private static MageneDelegateInterface mageneInterface;

    /**
     * Null until DeviceServicesActivity connects; connectBT, disconnectBT, cancelConnection,
     * grabInputCommand and the state receiver all dereference it.
     */
    private static DeviceServicesActivity bindedActivity;
    private MageneActivity mageneBindedActivity;
    /**
     * Static so GetEnvironmentData and SetEnvironmentThreshold, which are static, can reach the
     * service; each use outside those two checks for null or requires the connection.
     */
    private static senzeBandActivity senzeBandBindedActivity;

    /**
     * Initialises the authentication service, then gives it the stored callback and developer
     * code. Because the strings are read here, a later change to devCode does not reach an already
     * connected service.
     */
    private final ServiceConnection mDeviceAuthentication = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast requires the service to return its localBinder; any other binder type
            // throws ClassCastException.
            DAAActivity = ((DeviceAuthenticationActivity.localBinder) service).getService();
            DAAActivity.initializeDAA();
            DAAActivity.setAuthenticationCB(authenInterface);
            DAAActivity.setDeveloperCode(devCode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            DAAActivity = null;
        }
    };

    /**
     * Same pattern for licence verification: initialise, then set the callback, licence key and
     * company ID stored by bluetoothInitialization.
     */
    private final ServiceConnection mDeviceVerification = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			DLVActivity = ((DeviceLicenseVerificationActivity.localBinder) service).getService();
			DLVActivity.initializeDLV();
			DLVActivity.setVerificationCB(DLVInterface);
			DLVActivity.setLicenceKey(licenceKey);
			DLVActivity.setCompanyID(companyID);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			DLVActivity = null;
		}
	};

    /**
     * Hands the adapter and connection callbacks to DeviceServicesActivity; onBindingDied and
     * onNullBinding only log and leave bindedActivity as it was.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
             LogInfo(bluetoothConstants.INTERFACE_TAG, "SERVICE " + componentName + " CONNECTED! ");
            bindedActivity = ((DeviceServicesActivity.localBinder) service).getService();

            // The adapter is non-null here because binding only happens after
            // bluetoothInitialization's adapter null check has passed.
            bindedActivity.initialize(mBluetoothAdapter, connectionCBInterface);

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
             LogInfo(bluetoothConstants.INTERFACE_TAG, "SERVICE " + componentName + " DISCONNECTED! ");
            bindedActivity = null;
        }

        @Override
        public void onBindingDied(ComponentName componentName)
        {
             LogInfo(bluetoothConstants.INTERFACE_TAG, "SERVICE " + componentName + " BINDING DIED! ");
        }

        @Override
        public void onNullBinding(ComponentName componentName)
        {
             LogInfo(bluetoothConstants.INTERFACE_TAG, "SERVICE " + componentName + " NULL BINDING! ");
        }
    };

    /**
     * Hands the EEG delegate to the senzeBand service and then replays UI-thread choices that
     * Unity made before the service was bound.
     */
    private final ServiceConnection mSenzeBandConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
			LogInfo(bluetoothConstants.INTERFACE_TAG, "SENZEBAND SERVICE CONNECTED! ");
            senzeBandBindedActivity = ((senzeBandActivity.localBinder) service).getService();
            senzeBandBindedActivity.initializeSenzeBand(senzeBandInterface);

            // Only a true flag is replayed; a false one sends nothing to the service.
            if(senzeBandReturnInUIThreadInitialization)
                senzeBandBindedActivity.EEG_ReturnInUIThread(true);

            if(senzeBandReturnRawDataInUIThreadInitialization)
                senzeBandBindedActivity.EEG_ReturnRawDataInUIThread(true);

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            senzeBandBindedActivity = null;
        }
    };

	/**
	 * Hands the Magene delegate to its service when it connects and replays the stored UI-thread
	 * flag.
	 */
	private final ServiceConnection mageneConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			LogInfo(bluetoothConstants.INTERFACE_TAG, "MAGENE SERVICE CONNECTED! ");
			mageneBindedActivity = ((MageneActivity.localBinder) service).getService();
			mageneBindedActivity.initializeMagene(mageneInterface);

			if(mageneReturnInUIThreadInitialization)
				mageneBindedActivity.EEG_ReturnInUIThread(true);

			if(mageneReturnInUIThreadInitialization)
				mageneBindedActivity.EEG_ReturnRawDataInUIThread(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			mageneBindedActivity = null;
		}
	};

	/**
	 * Must precede bluetoothInitialization, which reads context; file logging is opened with the
	 * application context and closed in finalize.
	 */
	public void setContext(Context context)
	{
		this.context = context;

		EEG_FileLogging.init(getApplicationContext());
	}

	public void SetLoggingInterface(LogInterface log)
	{
		this.log = log;
	}

	/**
	 * The sink comes from getInstance, that is, from the most recently constructed activity, and
	 * the Android log is always written whether or not a sink exists.
	 */
	public static void LogInfo(String tag, String msg)
	{
		LogInterface i = getInstance().log;
		if(null != i) i.Info(tag, msg);
        Log.i(tag, msg);
    }

    /**
     * Goes only to the Android log; the LogInterface has no debug method.
     */
    public static void LogDebug(String tag, String msg)
    {
        Log.d(tag, msg);
    }

	public static void LogError(String tag, String msg)
	{
		LogInterface i = getInstance().log;
		if(null != i) i.Error(tag, msg);
        Log.e(tag, msg);
    }

	public static void LogWarning(String tag, String msg)
	{
		LogInterface i = getInstance().log;
		if(null != i) i.Warning(tag, msg);
        Log.w(tag, msg);
    }

    /**
     * Each shorter overload forwards to the full one with null or empty values, so the parts it
     * omits are skipped. Example: the six-argument form passes null for the licence interface and
     * the Magene delegate.
     */
    public void bluetoothInitialization(NSBFunctionsCallBackInterface nsbfcbi, scanCallBackInterface scbi, connectionCallBackInterface ccbi, EEGDelegateInterface eegdi) {
        bluetoothInitialization(nsbfcbi, scbi, ccbi, eegdi, null, "", null, null, "", null);
    }

	public void bluetoothInitialization(NSBFunctionsCallBackInterface nsbfcbi, scanCallBackInterface scbi, connectionCallBackInterface ccbi, EEGDelegateInterface eegdi, MageneDelegateInterface mdi) {
		bluetoothInitialization(nsbfcbi, scbi, ccbi, eegdi, null, "", null, null, "", mdi);
	}

	public void bluetoothInitialization(NSBFunctionsCallBackInterface nsbfcbi, scanCallBackInterface scbi, connectionCallBackInterface ccbi, EEGDelegateInterface eegdi, deviceAuthenticationInterface dai, String developerCode) {
		bluetoothInitialization(nsbfcbi, scbi, ccbi, eegdi, dai, developerCode, null, "", "", null);
	}

    /**
     * Order: store callbacks, load native libraries, keep the authentication and licence values,
     * request location, fetch the adapter, report Bluetooth state, check API level and location,
     * bind services, set up scanning, register the receiver, report completion. An early return
     * leaves initialised false, skips initializedFinished, and makes onDestroy skip unbinding.
     */
    public void bluetoothInitialization(NSBFunctionsCallBackInterface nsbfcbi, scanCallBackInterface scbi, connectionCallBackInterface ccbi, EEGDelegateInterface eegdi, deviceAuthenticationInterface dai, String developerCode, deviceLicenseVerificationInterface dlvi, String key, String ID, MageneDelegateInterface mdi)
    {
        LogInfo(bluetoothConstants.INTERFACE_TAG, "Plugin init, SDK version: " + SDKVersionControl.GetPluginVersion());
        LogInfo(bluetoothConstants.INTERFACE_TAG, "Developer code provided: " + (developerCode != null && !developerCode.isEmpty()));
        nsbInterface = nsbfcbi;
        scanCBInterface = scbi;
        connectionCBInterface = ccbi;
        senzeBandInterface = eegdi;
		mageneInterface = mdi;

		// Native libraries are loaded before any service is bound or EEG analysis can run.
		SDKVersionControl.LoadJNILibs();

		// When authentication is not required, authenInterface and devCode keep whatever values
		// they held before.
		if(DeviceAuthenticationActivity.AuthenticationRequired())
		{
			authenInterface = dai;
			devCode = developerCode;
		}

		if(SDKVersionControl.isStandardPlus())
		{
			DLVInterface = dlvi;
			licenceKey = key;
			companyID = ID;
		}

        // The permission request is asynchronous and this method does not wait for it. Its result
        // goes to onRequestPermissionsResult, not onActivityResult, even though request code 1
        // matches REQUEST_ENABLE_BT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }

        final BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null)
        {
            Log.e(bluetoothConstants.INTERFACE_TAG, "BT adapter not supported");
            return;
        }

        LogInfo(bluetoothConstants.INTERFACE_TAG, "Checking bluetooth status...");
        // With Bluetooth off, the system enable dialog is shown and false is reported at once;
        // initialisation continues, and onActivityResult starts scanning if the user accepts.
        if(!mBluetoothAdapter.isEnabled())
        {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            LogInfo(bluetoothConstants.INTERFACE_TAG, "BluetoothStateChanged to OFF");
            nsbInterface.bluetoothStatusCallBack(false);
        }
        else
        {
            LogInfo(bluetoothConstants.INTERFACE_TAG, "BluetoothStateChanged to ON");
            nsbInterface.bluetoothStatusCallBack(true);
        }

        // Below API 21 the state has already been reported, but nothing is bound and initialised
        // stays false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            Log.e(bluetoothConstants.INTERFACE_TAG, "Android version is less than 21. Suspending Bluetooth");
            return;
        }
        // Applies from API 23. The dialog cannot be dismissed by touching outside it, and OK opens
        // location settings under REQUEST_ENABLE_LOCATION. Binding continues without waiting for
        // the user.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            LogInfo(bluetoothConstants.INTERFACE_TAG, "Build Version > Lollipop_MR1");
            if(!isLocationEnabled(context))
            {
                // isLocationEnabled is called again here, so this always logs false.
                LogInfo(bluetoothConstants.INTERFACE_TAG, "Location service is " + isLocationEnabled(context));
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Location Services Not Active");
                builder.setMessage("Please enable Location Services and GPS");
                // Show location settings when the user acknowledges the alert dialog
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, REQUEST_ENABLE_LOCATION);

                    }
                });
                Dialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        }

        // BIND_AUTO_CREATE creates each service if needed, but onServiceConnected arrives later on
        // the main thread. The service fields are therefore still null when this method returns,
        // and callers must wait for the connections.
        LogInfo(bluetoothConstants.INTERFACE_TAG, "Binding device services...");
        Intent gattServiceIntent = new Intent(context, DeviceServicesActivity.class);
        context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        LogInfo(bluetoothConstants.INTERFACE_TAG, "Starting scan...");
        // Scanning is set up with the same adapter and the scan callbacks; startStopScanning and
        // onActivityResult drive it later.
        DeviceScanActivity.getInstance().initializeScan(mBluetoothAdapter, scanCBInterface);
        gattServiceIntent = new Intent(context, senzeBandActivity.class);
        context.bindService(gattServiceIntent, mSenzeBandConnection, Context.BIND_AUTO_CREATE);

		// At most one of the two licensing services is bound; authentication wins when both build
		// checks hold.
		if(DeviceAuthenticationActivity.AuthenticationRequired())
		{
			gattServiceIntent = new Intent(context, DeviceAuthenticationActivity.class);
			context.bindService(gattServiceIntent, mDeviceAuthentication, Context.BIND_AUTO_CREATE);
		}
		else if(SDKVersionControl.isStandardPlus())
		{
			gattServiceIntent = new Intent(context, DeviceLicenseVerificationActivity.class);
			context.bindService(gattServiceIntent, mDeviceVerification, Context.BIND_AUTO_CREATE);
		}

		gattServiceIntent = new Intent(context, MageneActivity.class);
		LogInfo(bluetoothConstants.INTERFACE_TAG, "MAGENE ! " + gattServiceIntent);
		context.bindService(gattServiceIntent, mageneConnection, Context.BIND_AUTO_CREATE);

        try
        {
            // Registration failure is only logged; initialisation still reports completion. The
            // receiver takes the system's ACTION_STATE_CHANGED, and the two firmware-update steps
            // from this app alone.
            IntentFilter statusFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(bluetoothStatusReceiver, statusFilter);
            IntentFilter firmwareFilter = new IntentFilter(bluetoothConstants.ACTION_SENZEBAND_FW_UPLOAD);
            firmwareFilter.addAction(bluetoothConstants.ACTION_SENZEBAND_FW_CHECK_CRC);
            bluetoothConstants.registerAppReceiver(context, bluetoothStatusReceiver, firmwareFilter);
            LogInfo(bluetoothConstants.INTERFACE_TAG, "Register bluetooth receiver: Success");

        }
        catch (Exception e)
        {
            Log.e(bluetoothConstants.INTERFACE_TAG, "Register bluetooth receiver: Fail, " +e.getMessage());
        }

        // Reported even if receiver registration failed, and before any service connection has
        // completed.
        nsbInterface.initializedFinished();

        // initialised is set only here, after every step; it is the signal onDestroy uses to
        // unbind.
        btInitDone();
        initialised = true;
	}

    boolean initialised = false;

    /**
     * Sends completedBTInit to the GameObject named by UnityObject, so setGameObject should have
     * been called first.
     */
    public void btInitDone()
    {
        UnityPlayer.UnitySendMessage(UnityObject,"completedBTInit", "");
    }

    public void clearBLEDeviceList()
    {
        DeviceScanActivity.getInstance().clearBLEDeviceList();
    }

    /**
     * Also the target for speech results sent from onActivityResult.
     */
    public void setGameObject(String gameobjectName)
    {
        UnityObject = gameobjectName;
    }

    /**
     * Uses device slot 0; the two-argument overload chooses the slot.
     */
    public void connectBT(String deviceName)
    {
        bindedActivity.connectBT(deviceName,0);
    }

    /**
     * Non-null only between COMMAND_PPG_START and COMMAND_PPG_STOP.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * After a 200 ms delay, broadcasts ACTION_SENZEBAND_FAKE_PPG_DATA every 40 ms, 25 times a
     * second, with FAKE_IR and FAKE_RED extras that are zero outside the time window.
     */
    private void startTimer()
    {
        timer = new Timer();

        timerTask = new TimerTask()
        {
            // Both tables hold 25 entries and are read at the same index, so IR and red values
            // stay paired.
            private int[] FAKE_PPG_IR_DATA = new int[]{141250,141324,141211,140785,140403,140234,140193,140297,140489,140543,140525,140544,140606,140680,140803,140865,140979,141099,141243,141375,141434,141266,140820,140417,140210};
            private int[] FAKE_PPG_RED_DATA = new int[]{147132,178114,156308,142009,168522,150309,145908,169132,184537,135517,195194,177329,196219,172034,143680,155721,156194,156125,171824,132355,173936,136898,137476,176552,172314};
            // Advances only inside the window, so the table sequence resumes where it stopped.
            private int count = 0;

            @Override
            public void run()
            {

				int irValue = 0;
				int redValue = 0;

                int currentSecond = new GregorianCalendar().get(Calendar.SECOND);
                // fake values are sent only during the first half of every 30 seconds
                boolean isSPOPeriod = currentSecond % 30 < 15;

                Intent gattServiceIntent = new Intent(bluetoothConstants.ACTION_SENZEBAND_FAKE_PPG_DATA);
                if(isSPOPeriod){
                    // Example: at second 3 with count 27, 3 % 30 = 3 is inside the window and the
                    // index is 27 % 25 = 2; at second 47, 47 % 30 = 17, so zeros are sent and
                    // count stays put.
                    int fakeCount = count % FAKE_PPG_IR_DATA.length;
                    irValue = FAKE_PPG_IR_DATA[fakeCount];
                    redValue = FAKE_PPG_RED_DATA[fakeCount];
                    count++;
                }

                gattServiceIntent.putExtra("FAKE_IR", irValue);
                gattServiceIntent.putExtra("FAKE_RED", redValue);
                sendBroadcast(gattServiceIntent);
            }
        };

        // Timer.schedule with a period uses fixed-delay execution, so a late run pushes the
        // following runs back rather than bunching them.
        timer.schedule(timerTask, 200, 40);
    }

    /**
     * The null check makes a second stop, or a stop with no start, do nothing.
     */
    private void stopTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Maps a command name to a fixed hex frame and writes it through the device service. Unknown
     * names, and OTA names when the build is not the Zenretix build, are only logged.
     */
    public void grabInputCommand(String commandNo)
    {
		boolean isZenretix = SDKVersionControl.isZenretix();
		// Dereferences the senzeBand service before the null-command check, so this method needs
		// that service bound even for a null argument.
		senzeBandBindedActivity.isFirmwareAutoUpdateInProgress();

        if (commandNo == null)
        {
            LogInfo(bluetoothConstants.SERVICE_TAG, "grabInputCommand receives null command.");
            return;
        }

        // Stays null when no branch matches, which routes to the log below instead of a write.
        String command = null;

        // Matching is exact and case-sensitive, and the first matching branch wins.
        if (commandNo.equals("COMMAND_AC_LEADOFF") )
        {
            command = bluetoothConstants.acLeadoffCommand;
        }

        else if (commandNo.equals("COMMAND_DC_LEADOFF") )
        {
            command = bluetoothConstants.dcLeadoffCommand;
        }

        else if (commandNo.equals("COMMAND_LIGHT_RED"))
        {
            command = bluetoothConstants.redLightCommand;
        }

        else if (commandNo.equals("COMMAND_LIGHT_GREEN"))
        {
            command = bluetoothConstants.greenLightCommand;
        }

        else if (commandNo.equals("COMMAND_LIGHT_BLUE"))
        {
            command = bluetoothConstants.blueLightCommand;
        }

        else if (commandNo.equals("COMMAND_LIGHT_CYAN"))
        {
            command = bluetoothConstants.cyanLightCommand;
        }

        else if (commandNo.equals("COMMAND_LIGHT_MAGENTA"))
        {
            command = bluetoothConstants.magentaLightCommand;
        }

        else if (commandNo.equals("COMMAND_LIGHT_YELLOW"))
        {
            command = bluetoothConstants.yellowLightCommand;
        }

        else if (commandNo.equals("COMMAND_STOP_RGB"))
        {
            command = bluetoothConstants.stopRGBCommand;
        }

        else if (commandNo.equals("COMMAND_CMD_FA"))
        {
            command = bluetoothConstants.faCommand;
        }

        else if (commandNo.equals("COMMAND_FW_VER"))
        {
            command = bluetoothConstants.fwCommand;
        }

        else if (commandNo.equals("COMMAND_CAL_START"))
        {
            command = bluetoothConstants.calStartCommand;
        }

        else if (commandNo.equals("COMMAND_CAL_STOP"))
        {
            command = bluetoothConstants.calStopCommand;
        }

        else if (commandNo.equals("COMMAND_START"))
        {
            command = bluetoothConstants.startCommand;
        }

        else if (commandNo.equals("COMMAND_STOP"))
        {
            command = bluetoothConstants.stopCommand;
        }

        else if (commandNo.equals("COMMAND_PPG_START"))
        {
            // PPG start and stop also start and stop the timer that broadcasts table values.
            command = bluetoothConstants.ppgStartCommand;
            startTimer();
        }

        else if(commandNo.equals("COMMAND_PPG_STOP"))
        {
            command = bluetoothConstants.ppgStopCommand;
            stopTimer();
        }

		else if (commandNo.equals("COMMAND_BOOT") && isZenretix)
		{
			command = bluetoothConstants.bootCommand;
			senzeBandBindedActivity.lastOTACommand = bluetoothConstants.bootCommand;
		}

		else if (commandNo.equals(bluetoothConstants.COMMAND_INPUT_COMM_CHECK) && isZenretix)
		{
			command = bluetoothConstants.commCheckCommand;
			senzeBandBindedActivity.lastOTACommand = bluetoothConstants.commCheckCommand;
		}

		else if (commandNo.equals(bluetoothConstants.COMMAND_INPUT_ERASE) && isZenretix)
		{
			command = bluetoothConstants.eraseCommand;
			senzeBandBindedActivity.lastOTACommand = bluetoothConstants.eraseCommand;
		}

		else if (commandNo.equals(bluetoothConstants.COMMAND_INPUT_RESTART_OTA) && isZenretix)
		{
			command = bluetoothConstants.restartOTACommand;
			senzeBandBindedActivity.lastOTACommand = bluetoothConstants.restartOTACommand;
		}

        if(command != null)
        {
            // Every frame goes out through DeviceServicesActivity, including the OTA ones recorded
            // on the senzeBand service.
            bindedActivity.writeCommand(command);
        }
        else
        {
            LogInfo(bluetoothConstants.SERVICE_TAG, "grabInputCommand no command matched:" + commandNo);
        }
    }

	/**
	 * The comm-check command is queued before the update starts. This method and the other OTA
	 * entry points do nothing outside the Zenretix build.
	 */
	public void FirmwareAutoUpdate(String binPath, int indexToUse)
	{
		if(!SDKVersionControl.isZenretix())
			return;

        grabInputCommand(bluetoothConstants.COMMAND_INPUT_COMM_CHECK);
        // The path and slot index pass through unchanged; the service drives the update from here.
        senzeBandBindedActivity.startFirmwareAutoUpdate(binPath, indexToUse);
	}

	/**
	 * Reached directly or from the receiver on ACTION_SENZEBAND_FW_UPLOAD, so the build check
	 * applies to both routes.
	 */
	public void OTAUpload(String binPath, int indexToUse)
	{
		if(!SDKVersionControl.isZenretix())
			return;

		senzeBandBindedActivity.OTAUpload(binPath, indexToUse);
	}

	/**
	 * Reached directly or from the receiver on ACTION_SENZEBAND_FW_CHECK_CRC.
	 */
	public void OTACheckCRC(int indexToUse)
	{
		if(!SDKVersionControl.isZenretix())
			return;

		senzeBandBindedActivity.OTACheckCRC(indexToUse);
	}

    public void connectBT(String deviceName, int indexToUse)
    {
        bindedActivity.connectBT(deviceName,indexToUse);
    }

    public void disconnectBT(String deviceName)
    {
        bindedActivity.disconnectBT(deviceName);
    }

    /**
     * Drops the named device from the service's set of pending connections.
     */
    public void cancelConnection(String deviceName)
    {
        bindedActivity.removeCurrentlyConnecting(deviceName);
    }

    /**
     * True starts scanning and false stops it, through the scanner set up during initialisation.
     */
    public void startStopScanning(boolean toScan)
    {
        DeviceScanActivity.getInstance().scanLeDevice(toScan);
    }

    /**
     * LE 2M PHY is a Bluetooth 5 feature, so its presence reports "5"; its check exists from API 26,
     * so "4" is reported below it. The adapter must already have been set by
     * bluetoothInitialization.
     */
    public String getBluetoothVersion()
    {
        // The && short-circuits, so below API 26 isLe2MPhySupported is never called. Example: on
        // API 25 the result is "4" whatever the hardware.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mBluetoothAdapter.isLe2MPhySupported()) {
            return "5";
        }
        return "4";
    }

	/**
	 * All three checks use this process's pid and uid and are logged. BLUETOOTH_CONNECT is logged
	 * only and never decides the result.
	 */
	public boolean isBluetoothPermissionGranted()
	{
		int btPermission = checkPermission(
				Manifest.permission.BLUETOOTH, android.os.Process.myPid(), android.os.Process.myUid());
		int btConnectPermission = checkPermission(
				Manifest.permission.BLUETOOTH_CONNECT, android.os.Process.myPid(), android.os.Process.myUid());
		int btScanPermission = checkPermission(
				Manifest.permission.BLUETOOTH_SCAN, android.os.Process.myPid(), android.os.Process.myUid());

		LogInfo(TAG, "btPermission=" + btPermission + " btConnectPermission=" + btConnectPermission + " btScanPermission=" + btScanPermission);

		// BLUETOOTH_SCAN exists from API 31 and decides the result there; BLUETOOTH does below it
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return btScanPermission == PackageManager.PERMISSION_GRANTED;
		}
		return btPermission == PackageManager.PERMISSION_GRANTED;
	}

    /**
     * Device index 0 is the only slot this method drives. A missing service is reported through
     * nsbInterface, and nothing is sent.
     */
    public void startStopEEG(boolean start)
    {
        if (senzeBandBindedActivity == null){
            nsbInterface.errorLog("InitializedBT has not been completed yet. To ensure that its completed before calling, you can call this in the 2nd parameter of InitializedBT");
            return;
        }

        if (start)
        {
            senzeBandBindedActivity.EEG_StartReceiving(0);
        }
        else
        {
            senzeBandBindedActivity.EEG_StopReceiving(0);
        }
    }

    /**
     * Runs the native analyser on caller-supplied samples for slot 0 and forwards the results.
     * Mental-state index 2 goes out as attention, 0 as relaxation and 3 as workload. An empty
     * array is still analysed with length 0. The EEG delegate must already be set.
     */
    public void SetEEGData(int[] t_EEGData)
    {
        if(t_EEGData.length > 0)
            LogInfo(TAG, "SetEEGData(): " + Arrays.toString(t_EEGData));
        else
            LogInfo(TAG, "SetEEGData()");

        EEGAnalyser.AnalyseEEG(t_EEGData, t_EEGData.length,0);
        float[] mentalState = EEGAnalyser.GetMentalState(0);
        senzeBandInterface.EEG_GetAttention(mentalState[2]);
        senzeBandInterface.EEG_GetRelaxation(mentalState[0]);
        senzeBandInterface.EEG_GetMentalWorkload(mentalState[3]);
        senzeBandInterface.EEG_GetABDT(new readFloatArray(EEGAnalyser.GetABDT(0)));
    }

    /**
     * Ignored without an error while the senzeBand service is not bound.
     */
    public void ChangeAttentionModel(double[] onsetValues, double[] offsetValues, double[] feature)
    {
        LogInfo(TAG, "ChangeAttentionModel()");

        if(senzeBandBindedActivity != null)
        {
            senzeBandBindedActivity.ChangeAttentionModel(onsetValues, offsetValues, feature);
        }
    }

    /**
     * Returns the slot 0 MCU ID from the service, or a fixed not-ready message while the service
     * is unbound.
     */
    public String grabMCUID(String mcuid)
    {
        String in = "";

        if(senzeBandBindedActivity != null)
        {
            in = senzeBandBindedActivity.getMCUID(0);
        }
        else{
            in = "MCU ID not ready yet.";
        }

        return in;
    }

    /**
     * Returns null while the senzeBand service is unbound; otherwise the service's string is
     * logged and returned.
     */
    public static String GetEnvironmentData(int currentEnvirEnum)
    {
        if (senzeBandBindedActivity == null)
            return null;

        String result = senzeBandBindedActivity.GetEnvironmentData(currentEnvirEnum);
        LogInfo(bluetoothConstants.INTERFACE_TAG, "GetEnvironmentData(): java string = "+ result);

        return result;
    }

    /**
     * Applies the threshold to slot 0 and does nothing while unbound.
     */
    public static void SetEnvironmentThreshold(String thresholdString)
    {
        if (senzeBandBindedActivity == null)
            return;

        senzeBandBindedActivity.SetEnvironmentThreshold(0, thresholdString);
    }

    /**
     * Once the service is bound, the stored flag is no longer updated, so a later rebind replays
     * the value saved before the first binding.
     */
    public void EEG_ReturnInUIThread(boolean pass)
    {
        if(senzeBandBindedActivity != null)
        {
            senzeBandBindedActivity.EEG_ReturnInUIThread(pass);
        }
        else
        {
            senzeBandReturnInUIThreadInitialization = pass;
        }
    }

    public void EEG_ReturnRawDataInUIThread(boolean pass)
    {
        if(senzeBandBindedActivity != null)
        {
            senzeBandBindedActivity.EEG_ReturnRawDataInUIThread(pass);
        }
        else
        {
            senzeBandReturnRawDataInUIThreadInitialization = pass;
        }
    }

    /**
     * Reads slot 0 and requires the senzeBand service to be bound.
     */
    public float[] EEG_Get5060HzPower()
    {
        return senzeBandBindedActivity.EEG_Get5060HzPower(0);
    }

	/**
	 * Stores the new callback for later connections and pushes it to the connected service at
	 * once, so DAAActivity must be connected.
	 */
	public void changeAuthenticationInterface(deviceAuthenticationInterface DAI)
	{
		authenInterface = DAI;
		DAAActivity.setAuthenticationCB(DAI);
	}

	/**
	 * The outcome arrives through the deviceAuthenticationInterface callbacks, not as a return
	 * value.
	 */
	public void authenticateUser()
	{
		DAAActivity.getAuthentication();
	}

	/**
	 * Reads the static DeviceAuthenticationActivity.instance rather than the bound DAAActivity.
	 * Without required authentication it returns Long.MAX_VALUE.
	 */
	public long getAuthenticationValidityPeriod()
	{
		if(DeviceAuthenticationActivity.AuthenticationRequired())
		{
			return DeviceAuthenticationActivity.instance.GetAuthenticationValidityInMilliseconds();
		}
		else
		{
			return Long.MAX_VALUE;
		}
	}

	/**
	 * The result arrives through the deviceLicenseVerificationInterface callbacks.
	 */
	public void licenseVerification()
	{
		DLVActivity.getLicenseVerification();
	}

    /**
     * A missing LOCATION_MODE setting leaves locationMode at 0, which equals LOCATION_MODE_OFF, so
     * the result is false. Below API 21 it is always false.
     */
    private boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        boolean isEnabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            isEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
            return isEnabled;

        }
        return false;
    }

    /**
     * Handles Bluetooth state changes and the two firmware steps. On STATE_OFF it reports false,
     * re-initialises DeviceServicesActivity with the same adapter and callbacks, and broadcasts a
     * slot 0 disconnect. Intermediate states such as turning on are ignored, and the -1 default
     * matches neither branch.
     */
    private final BroadcastReceiver bluetoothStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LogInfo(bluetoothConstants.INTERFACE_TAG, "bluetoothStatusReceiver.onReceive()");
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF)
                {
					LogInfo(bluetoothConstants.INTERFACE_TAG, "BluetoothStateChanged to OFF");
                    nsbInterface.bluetoothStatusCallBack(false);
                    // Requires DeviceServicesActivity to be bound when Bluetooth turns off.
                    bindedActivity.initialize(mBluetoothAdapter, connectionCBInterface);

					Intent gattServiceIntent = new Intent(bluetoothConstants.ACTION_SENZEBAND_DISCONNECTED);
                    gattServiceIntent.putExtra(bluetoothConstants.INDEX_TO_USE, 0);
                    sendBroadcast(gattServiceIntent);
                }
                else if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON )
                {
					LogInfo(bluetoothConstants.INTERFACE_TAG, "BluetoothStateChanged to ON");
                    nsbInterface.bluetoothStatusCallBack(true);
                }
            }
            else if(bluetoothConstants.ACTION_SENZEBAND_FW_UPLOAD.equals(action))
            {
                // The slot index defaults to 0 when the extra is absent.
                String filePath = intent.getStringExtra(bluetoothConstants.FW_BIN_PATH);
                int indexToUse = intent.getIntExtra(bluetoothConstants.INDEX_TO_USE, 0);
                OTAUpload(filePath, indexToUse);
            }
            else if(bluetoothConstants.ACTION_SENZEBAND_FW_CHECK_CRC.equals(action))
            {
                int indexToUse = intent.getIntExtra(bluetoothConstants.INDEX_TO_USE, 0);
                OTACheckCRC(indexToUse);
            }
        }
    };

    /**
     * Unbinding runs only after a completed initialisation. unbindService throws
     * IllegalArgumentException for a connection that is not bound; the first failure skips the
     * remaining unbinds, and super.onDestroy still runs in finally.
     */
    @Override
    protected void onDestroy()
    {
        if (!initialised) {
            super.onDestroy();
            return;
        }

        try
        {
            this.unbindService(mServiceConnection);
            this.unbindService(mSenzeBandConnection);
            this.unbindService(mageneConnection);

			if(DeviceAuthenticationActivity.AuthenticationRequired())
			{
				this.unbindService(mDeviceAuthentication);
			}

			if(SDKVersionControl.isStandardPlus())
			{
				this.unbindService(mDeviceVerification);
			}
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
            Log.e(TAG, e.getLocalizedMessage());

        }
        finally
        {
            super.onDestroy();
        }
    }

    /**
     * A speech recognizer's result (STTBridge.OpenSpeechToText) goes to Unity as a final result. A
     * cancelled Bluetooth or location request returns without starting a scan or calling super.
     * Every other result, any request code included, starts scanning.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the first recognised phrase, at index 0, goes to Unity; the Bluetooth checks below
        // are skipped for speech results.
        if(data != null && data.hasExtra(RecognizerIntent.EXTRA_RESULTS))
        {
            UnityPlayer.UnitySendMessage(UnityObject, STTActivity.UNITY_RESULT, data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0));
            return;
        }
        // Example: accepting the enable-Bluetooth dialog gives REQUEST_ENABLE_BT with RESULT_OK,
        // which passes both checks and starts scanning; declining it returns here.
        if(requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED)
        {
            return;
        }
        if(requestCode == REQUEST_ENABLE_LOCATION && resultCode == RESULT_CANCELED)
        {
            return;
        }
        LogInfo(bluetoothConstants.INTERFACE_TAG, "BT Enabled!");
        super.onActivityResult(requestCode, resultCode, data);
        // Relies on the scanner having been initialised with the adapter during
        // bluetoothInitialization.
        DeviceScanActivity.getInstance().scanLeDevice(true);
    }
}
