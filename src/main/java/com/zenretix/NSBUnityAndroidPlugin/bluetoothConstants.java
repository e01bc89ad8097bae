/*
 * Collects the values the Bluetooth side of the plugin shares: device names, per-version packet
 * and characteristic sizes, signal thresholds, hex command strings, log tags, broadcast action and
 * extra names, and two service UUIDs. The action strings tie senders to receivers: a receiver
 * registered through registerAppReceiver with one of the filter builders below gets an action only
 * if that builder adds it. Each builder returns a new IntentFilter per call, so a caller may add
 * actions to its copy without touching another's.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public class bluetoothConstants {

	/**
	 * This and the other primitive and String constants here are compile-time constants that javac
	 * copies into each class reading them, so a change needs those classes rebuilt too.
	 */
	static final boolean logStuff = true;
	/**
	 * Not a compile-time constant: it is computed by SDKVersionControl.isZenretix() once, when
	 * this class is first initialized, and keeps that value for the rest of the process.
	 */
	static final boolean MageneSupport = SDKVersionControl.isZenretix();
	public enum connectionType{
		SENZEBAND,
		MAGENE
	}
	/**
	 * After the package name: the signature permission, declared in the manifest, that keeps the
	 * receivers to this app's own broadcasts below API 33.
	 */
	static final String RECEIVER_PERMISSION = ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
	static final String DEVICE_NAME_SENZEBAND_V1 = "SENZEBAND_V1";
	static final String DEVICE_NAME_SENZEBAND_V2 = "SENZEBAND_V2";
	static final String DEVICE_NAME_MAGENE = "MAGENE";
	
	/**
	 * Written as decimal byte values separated by spaces, unlike the hex command strings below;
	 * the two headers differ only in their last value, 49 against 50.
	 */
	static final String SBV1_HEADER = "78 69 69 85 82 79 49";
	static final String SBV2_HEADER = "78 69 69 85 82 79 50";

	/**
	 * Per-version limits: version 2 allows 80, four times version 1's 20.
	 */
	public static final int maxBTCharacteristicLenV1 = 20;
	public static final int maxBTCharacteristicLenV2 = 80;
	public static final int maxBTConnections = 1;
	public static final int HW_BUFFER_SIZE = 1000;
	public static final float HW_SIGNAL_MEAN = 0;
	/**
	 * Thresholds held as float; the high and low mean bounds differ by a factor of 1000, 15000
	 * against 15.
	 */
	public static final float EEG_MIN_ATTENTION_THRESHOLD = 63.0f;
	public static final float HIGH_MEAN_THRESHOLD = 15000.0f;
	public static final float LOW_MEAN_THRESHOLD = 15.0f;
	public static final float HIGH_GAMMA_MEAN_THRESHOLD = 0.1f;
	public static final float HIGH_50to60Hz_MEAN_THRESHOLD = 0.08f;
	public static final int NUM_SAMPLES_TO_TRACK = 4;
	public static final int NUM_CHANNELS = 4;
	public static final int NUM_FREQTYPES = 5;
	public static final int NUM_MENTALSTATES = 4;
	/**
	 * The part left after the header is 2041 - 41 = 2000 for version 1 and 645 - 45 = 600 for
	 * version 2; changing a total or a header size shifts that figure.
	 */
	public static final int fullBTPackageSizeV1 = 2041;
	public static final int packageHeaderSizeV1 = 41;
	public static final int fullBTPackageSizeV2 = 645;
	public static final int packageHeaderSizeV2 = 45;
	/**
	 * Plain words rather than hex digits, unlike the command strings that follow.
	 */
	static final String COMMAND_INPUT_COMM_CHECK = "COMMAND_COMM_CHECK";
	static final String COMMAND_INPUT_ERASE = "COMMAND_ERASE";
	static final String COMMAND_INPUT_RESTART_OTA = "COMMAND_RESTART_OTA";
	static final String COMMAND_ACK_START = "COMMAND_ACK_START";
	static final String COMMAND_ACK_STOP = "COMMAND_ACK_STOP";
	static final String COMMAND_ACK_LED = "COMMAND_ACK_LED";
	static final String COMMAND_ACK_EVOKE = "COMMAND_ACK_EVOKE";
	static final String COMMAND_ACK_AC_LEAD_OFF = "COMMAND_ACK_AC_LEAD_OFF";
	static final String COMMAND_ACK_DC_LEAD_OFF = "COMMAND_ACK_DC_LEAD_OFF";
	/**
	 * Each command is a hex string with an even number of digits, two per byte; most begin with
	 * the bytes 43 4D 44, while the three short ones below begin with 68. Any edit must keep the
	 * digit count even.
	 */
	static final String startCommand = "434D44F2001C6E"; 
	static final String stopCommand = "434D44F3002F5F"; 
	static final String bootCommand = "434D44FC003F61";
	static final String fwCommand = "434D44F700E39B";
	static final String calStartCommand = "434D44FB0101003C";
	static final String calStopCommand = "434D44FB0100101D";
	static final String faCommand = "434D44FA0055AA";
	/**
	 * Three-byte commands starting with 68, the same first byte as the update data in Testing.
	 */
	static final String restartOTACommand = "68046C";
	static final String commCheckCommand = "68026A";
	static final String eraseCommand = "68036B"; 
	/**
	 * All seven light strings are 28 hex digits, 14 bytes, and share the opening 43 4D 44 F8 07.
	 */
	static final String redLightCommand = "434D44F807010000037207768038";
	static final String blueLightCommand = "434D44F807000001037207769208";
	static final String greenLightCommand = "434D44F807000100037207767DF9";
	static final String yellowLightCommand = "434D44F80701010003720776C598";
	static final String magentaLightCommand = "434D44F807010001037207762A69";
	static final String cyanLightCommand = "434D44F80700010103720776D7A8";
	static final String stopRGBCommand = "434D44F80700000000000000922B";
	/**
	 * ppgOnCommand and ppgStartCommand hold the same string, so sending either writes identical
	 * bytes; ppgOffCommand and ppgStopCommand differ.
	 */
	static final String ppgOnCommand = "434D44F90201019819";
	static final String ppgStartCommand = "434D44F90201019819";
	static final String ppgOffCommand = "434D44F9020000BB09";
	static final String ppgStopCommand = "434D44F9020001AB28";
	static final String acLeadoffCommand = "434D44FD0101B29C";
	static final String dcLeadoffCommand = "434D44FD0100A2BD";
	

	/**
	 * Log tags, one per area of the plugin, so output can be filtered by tag.
	 */
	static final String AUTHENTICATION_TAG = "NSB_Log_Authen";
	static final String INTERFACE_TAG = "NSB_Log_Interface";
	static final String MAGENE_TAG = "NSB_Log_Magene";
	static final String SCAN_TAG = "NSB_Log_Scan";
	static final String SENZEBAND_TAG = "NSB_Log_SenzeBand";
	static final String SERVICE_TAG = "NSB_Log_Service";

	

	
	/**
	 * Action and extra names are matched by exact string equality, so senders and receivers should
	 * both refer to these constants rather than retype the text. The names from SENZEBAND_DATA to
	 * SENZEBAND_VERSION appear in none of the filter builders below.
	 */
	public static final String SENZEBAND_DATA = "com.example.bluetooth.le.SENZEBAND_DATA";
	public static final String MAG_DATA = "com.example.bluetooth.le.MAG_DATA";
	public static final String EEG_DATA = "com.example.bluetooth.le.EEG_DATA";
	public static final String ABDT_DATA = "com.example.bluetooth.le.ABDT_DATA";
	public static final String ABDT_NORM_DATA = "com.example.bluetooth.le.ABDT_NORM_DATA";
	public static final String EEG_ATTENTION_DATA = "com.example.bluetooth.le.EEG_ATTENTION_DATA";
	public static final String EEG_RELAXATION_DATA = "com.example.bluetooth.le.EEG_RELAXATION_DATA";
	public static final String EEG_MENTALWORKLOAD_DATA = "com.example.bluetooth.le.EEG_MENTALWORKLOAD_DATA";
	public static final String EEG_ENVIRONMENT_DATA = "com.example.bluetooth.le.EEG_ENVIRONMENT_DATA";
	public static final String EEG_FILTERED_DATA = "com.example.bluetooth.le.EEG_FILTERED_DATA";
	public static final String SENZEBAND_VERSION = "com.example.bluetooth.le.SENZEBAND_VERSION";
	
	public static final String ACTION_SIGNAL_READY_STATUS = "com.example.bluetooth.le.EEG_SIGNAL_READY_STATUS";
	public static final String ACTION_SBCONNECTION_STATUS = "com.example.bluetooth.le.EEG_SBCONNECTION_STATUS";
	public static final String AUTHENTICATION_SUCCEED = "com.example.bluetooth.le.AUTHENTICATION_SUCCEED";
	public static final String AUTHENTICATION_TIME_OUT = "com.example.bluetooth.le.AUTHENTICATION_TIME_OUT";
	public static final String LICENCEKEY_SUCCEED = "com.example.bluetooth.le.LICENCEKEY_SUCCEED";
	public static final String LICENCEKEY_TIME_OUT = "com.example.bluetooth.le.LICENCEKEY_TIME_OUT";
	public static final String ACTION_SENZEBAND_DISCONNECTED = "com.example.bluetooth.le.ACTION_SENZEBAND_DISCONNECTED";
	public static final String ACTION_NEW_SENZEBAND_CONNECTED = "com.example.bluetooth.le.ACTION_NEW_SENZEBAND_CONNECTED";
	public static final String ACTION_NEW_MAGENE_CONNECTED = "com.example.bluetooth.le.ACTION_NEW_MAGENE_CONNECTED";
	public static final String ACTION_SENZEBAND_DATA_AVAILABLE  = "com.example.bluetooth.le.ACTION_SENZEBAND_DATA_AVAILABLE";
	public static final String ACTION_MAGENE_CYCLE = "com.example.bluetooth.le.ACTION_MAGENE_CYCLE";
	public static final String ACTION_SENZEBAND_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_SENZEBAND_SERVICES_DISCOVERED";
	public static final String ACTION_MAGENE_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_MAGENE_SERVICES_DISCOVERED";
	public static final String ACTION_MAGENE_DISCONNECTED = "com.example.bluetooth.le.ACTION_MAGENE_DISCONNECTED";
	public static final String ACTION_SENZEBAND_DATA_RECEIVED = "com.example.bluetooth.le.ACTION_SENZEBAND_DATA_RECEIVED";
	public static final String ACTION_SENZEBAND_VERSION_ADDRESS_MAPPING = "com.example.bluetooth.le.ACTION_SENZEBAND_VERSION_ADDRESS_MAPPING";
	
	/**
	 * The value ends in MENTAL_WORKLOAD_DATA, not MENTAL_STATE_DATA, so text built from the field
	 * name would not match it.
	 */
	public static final String ACTION_SENZEBAND_MENTAL_STATE_DATA = "com.example.bluetooth.le.ACTION_SENZEBAND_MENTAL_WORKLOAD_DATA";
	public static final String ACTION_SENZEBAND_ABDT_DATA = "com.example.bluetooth.le.ACTION_SENZEBAND_ABDT_DATA";
	public static final String ACTION_SENZEBAND_RAW_DATA = "com.example.bluetooth.le.ACTION_SENZEBAND_RAW_DATA";
	public static final String ACTION_SENZEBAND_RAW_DATA_200ms = "com.example.bluetooth.le.ACTION_SENZEBAND_RAW_DATA_200ms";
	public static final String ACTION_SENZEBAND_ACC_DATA = "com.example.bluetooth.le.ACTION_SENZEBAND_ACC_DATA";
	public static final String ACTION_SENZEBAND_ADDRESS_DATA = "com.example.bluetooth.le.ACTION_SENZEBAND_ADDRESS_DATA";
	public static final String ACTION_SENZEBAND_MCUID_DATA = "com.example.bluetooth.le.ACTION_SENZEBAND_MCUID_DATA";
	public static final String ACTION_SENZEBAND_BATT_DATA = "com.example.bluetooth.le.ACTION_SENZEBAND_BATT_DATA";
	public static final String ACTION_SENZEBAND_CHANNEL_DATA = "com.example.bluetooth.le.ACTION_SENZEBAND_CHANNEL_DATA";
	/**
	 * The value's prefix differs from every other action string in this class, so it does not
	 * share their common start.
	 */
	public static final String ACTION_SENZEBAND_TOTAl_LENGTH = "com.exmple.bluetooth.le.ACTION_SENZEBAND_TOTAL_LENGTH";
	public static final String ACTION_SENZEBAND_CHAR_RAW_DATA = "com.example.bluetooth.le.ACTION_SENZEBAND_CHAR_RAW_DATA";
	public static final String ACTION_SENZEBAND_START_SEND = "com.example.bluetooth.le.ACTION_SENZEBAND_START_SEND";
	public static final String ACTION_SENZEBAND_COMMAND_SEND = "com.example.bluetooth.le.ACTION_SENZEBAND_COMMAND_SEND";
	public static final String ACTION_SENZEBAND_STOP_SEND = "com.example.bluetooth.le.ACTION_SENZEBAND_STOP_SEND";
	public static final String ACTION_SENZEBAND_FAKE_PPG_DATA = "com.example.bluetooth.le.ACTION_SENZEBAND_FAKE_PPG_DATA";
	public static final String ACTION_SENZEBAND_FW_CHECK_CRC = "com.example.bluetooth.le.ACTION_SENZEBAND_FW_CHECK_CRC";
	public static final String ACTION_SENZEBAND_FW_UPLOAD = "com.example.bluetooth.le.ACTION_SENZEBAND_FW_UPLOAD";
	public static final String ACTION_SERVICE_CONNECTION_FAIL_STATUS = "com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_FAIL_STATUS";
	public static final String ACTION_SERVICE_CONNECTION_SUCCEED_STATUS = "com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_SUCCEED_STATUS";
	public static final String ACTION_SERVICE_CONNECTION_BROKEN_STATUS = "com.example.bluetooth.le.ACTION_SERVICE_CONNECTION_BROKEN_STATUS";
	public static final String ACTION_SERVICE_ERROR_LOG = "com.example.bluetooth.le.ACTION_SERVICE_ERROR_LOG";
	/**
	 * None of these seven is added to any filter builder below.
	 */
	public static final String ADDRESS_TO_USE = "com.example.bluetooth.le.ADDRESS_TO_USE";
	public static final String INDEX_TO_USE = "com.example.bluetooth.le.INDEX_TO_USE";
	public static final String SERVICES_DATA = "com.example.bluetooth.le.SERVICES_DATA";
	public static final String MAGENE_WRITE_TO = "com.example.bluetooth.le.MAGENE_WRITE_TO";
	public static final String CONNECTION_TYPE = "com.example.bluetooth.le.CONNECTION_TYPE";
	public static final String COMMAND_TO_SEND = "com.example.bluetooth.le.COMMAND_TO_SEND";	
	public static final String FW_BIN_PATH = "com.example.bluetooth.le.FW_BIN_PATH";
	
	/**
	 * Two 128-bit UUIDs on the Bluetooth base UUID, with short values fff0 at index 0 and fee9 at
	 * index 1; an index into this array selects one, so reordering changes which is picked.
	 */
	public static final String[] UUID = new String[]{
		"0000fff0-0000-1000-8000-00805f9b34fb",
		"0000fee9-0000-1000-8000-00805f9b34fb"
	}; 

	/**
	 * Registers the receiver for this app's own broadcasts alone: RECEIVER_NOT_EXPORTED from API 33,
	 * where the three-argument registerReceiver with a flag exists; below it, the signature
	 * permission that only this app holds.
	 */
	static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// The flag form delivers onReceive on the main thread.
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// The permission string is built at runtime from the package name, so it follows the
			// app's package; a null scheduler runs onReceive on the main thread.
			context.registerReceiver(receiver, filter, context.getPackageName() + RECEIVER_PERMISSION, null);
		}
	}

	/**
	 * Eleven SenzeBand actions: disconnection plus the data actions. ACTION_SENZEBAND_ADDRESS_DATA
	 * is also in BLEServiceFilter, so one such broadcast reaches receivers registered with either
	 * filter.
	 */
	public static final IntentFilter senzeBandIntentFilter(){
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(bluetoothConstants.ACTION_SENZEBAND_DISCONNECTED);
		intentFilter.addAction(bluetoothConstants.ACTION_SENZEBAND_MENTAL_STATE_DATA);
		intentFilter.addAction(bluetoothConstants.ACTION_SENZEBAND_ABDT_DATA);
		intentFilter.addAction(bluetoothConstants.ACTION_SENZEBAND_RAW_DATA);
		intentFilter.addAction(bluetoothConstants.ACTION_SENZEBAND_RAW_DATA_200ms);
		intentFilter.addAction(bluetoothConstants.ACTION_SENZEBAND_ACC_DATA);
		intentFilter.addAction(bluetoothConstants.ACTION_SENZEBAND_ADDRESS_DATA);
		intentFilter.addAction(bluetoothConstants.ACTION_SENZEBAND_MCUID_DATA);
		intentFilter.addAction(bluetoothConstants.ACTION_SENZEBAND_BATT_DATA);
		intentFilter.addAction(bluetoothConstants.ACTION_SENZEBAND_CHANNEL_DATA);
		intentFilter.addAction(bluetoothConstants.ACTION_SENZEBAND_FAKE_PPG_DATA);
		return intentFilter;
	}
	
	
	/**
	 * Three Magene actions; ACTION_MAGENE_CYCLE is not among them, so a receiver built from this
	 * filter does not get it.
	 */
	public static final IntentFilter mageneIntentFilter(){
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(bluetoothConstants.ACTION_MAGENE_SERVICES_DISCOVERED);
		intentFilter.addAction(bluetoothConstants.ACTION_NEW_MAGENE_CONNECTED);
		intentFilter.addAction(bluetoothConstants.ACTION_MAGENE_DISCONNECTED);
		return intentFilter;
	}
	
	/**
	 * Only the two authentication outcomes, success and time-out.
	 */
	public static final IntentFilter authenticationFilter(){
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(bluetoothConstants.AUTHENTICATION_SUCCEED);
		intentFilter.addAction(bluetoothConstants.AUTHENTICATION_TIME_OUT);
		return intentFilter;
	}
	
	/**
	 * Same pattern for the licence key outcomes.
	 */
	public static final IntentFilter licencekeyFilter(){
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(bluetoothConstants.LICENCEKEY_SUCCEED);
		intentFilter.addAction(bluetoothConstants.LICENCEKEY_TIME_OUT);
		return intentFilter;
	}
	
	/**
	 * Mixes the four service status and error actions with the SenzeBand start, stop and command
	 * send actions and ACTION_SENZEBAND_ADDRESS_DATA, so one receiver on this filter sees all
	 * eight.
	 */
	public static final IntentFilter BLEServiceFilter(){
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(bluetoothConstants.ACTION_SERVICE_CONNECTION_FAIL_STATUS);
		intentFilter.addAction(bluetoothConstants.ACTION_SERVICE_CONNECTION_SUCCEED_STATUS);
		intentFilter.addAction(bluetoothConstants.ACTION_SERVICE_CONNECTION_BROKEN_STATUS);
		intentFilter.addAction(bluetoothConstants.ACTION_SERVICE_ERROR_LOG);
		
		intentFilter.addAction(bluetoothConstants.ACTION_SENZEBAND_START_SEND);
		intentFilter.addAction(bluetoothConstants.ACTION_SENZEBAND_STOP_SEND);
		intentFilter.addAction(bluetoothConstants.ACTION_SENZEBAND_COMMAND_SEND);
		intentFilter.addAction(bluetoothConstants.ACTION_SENZEBAND_ADDRESS_DATA);
		return intentFilter;
	}

}
