/*
 * Scans for Bluetooth LE devices and reports each new match once per session through the callback
 * given to initializeScan. A single shared instance holds the scanner, which scanLeDevice creates
 * lazily once the adapter is on. onScanResult classifies each advertisement by device name,
 * service UUIDs and manufacturer data, records the device in a session list and a stored list, and
 * keeps the band version per MAC address for getSenzeBandVersion. clearBLEDeviceList empties only
 * the session lists, so the next scan reports the same devices again.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DeviceScanActivity {

    private static DeviceScanActivity instance;
    private BluetoothLeScanner mBLEScanner;
    private ScanSettings mScanSettings;

    /**
     * Maps a MAC address to a band version: 1 when the advertisement lists service UUIDs, 2 when
     * its manufacturer data carries the "NEEUROV2" marker.
     */
    private Map<String,Integer> deviceAddressSBVersionMapping = new HashMap<>();

    private ArrayList<ScanFilter> mScanFilter = new ArrayList<>();
    /**
     * Session lists: onScanResult ignores any device already in either list until
     * clearBLEDeviceList empties them.
     */
    public ArrayList<BluetoothDevice> mBLEZenretixDevices = new ArrayList<>();

    public ArrayList<BluetoothDevice> mageneBLEDevice = new ArrayList<>();
    /**
     * The stored lists keep every device ever matched; nothing in this class clears them.
     */
    private ArrayList<BluetoothDevice> mageneBLEDeviceStored = new ArrayList<>();
    public ArrayList<BluetoothDevice> mBLEDeviceStored = new ArrayList<>();

    /**
     * Filled by initializeScan. onScanResult accepts a version-1 band only if one of its
     * advertised UUIDs equals an entry here. Repeated initializeScan calls append duplicates,
     * which do not change compareUUID's result.
     */
    private ArrayList<ParcelUuid> pUUIDList = new ArrayList<>();

    private BluetoothAdapter mBluetoothAdapter;
    private MainActivity.scanCallBackInterface callback;
    private String TAG = "BLEScan";
    private String BLEDevicesString = "";

    private DeviceScanActivity() {
        instance = this;
    }

    public Integer getSenzeBandVersion(String macAddress){
        // -1 means no scan has classified this address.
        Integer senzeBandVersion = -1;
        if(deviceAddressSBVersionMapping.containsKey(macAddress)){
            senzeBandVersion = deviceAddressSBVersionMapping.get(macAddress);
        }
        return senzeBandVersion;
    }

    public static DeviceScanActivity getInstance() {
        if (instance == null) {
            instance = new DeviceScanActivity();
        }
        return instance;
    }

    public void initializeScan(BluetoothAdapter adapter, MainActivity.scanCallBackInterface callBackInterface) {

        mBluetoothAdapter = adapter;
        callback = callBackInterface;

        MainActivity.LogInfo(bluetoothConstants.SCAN_TAG, " initialize Scan");

        // With no adapter, callback is still stored but no scanner is ever created, so
        // scanLeDevice does nothing.
        if (mBluetoothAdapter == null) {
            return;
        }
        // Requests that Bluetooth be turned on; the adapter may still be off when setBTAdapter
        // runs just below, in which case scanLeDevice retries later.
        mBluetoothAdapter.enable();

        // BluetoothLeScanner needs API level 21, so older devices stop here with neither a scanner
        // nor a UUID list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        setBTAdapter();
        pUUIDList.add(new ParcelUuid(UUID.fromString(bluetoothConstants.UUID[0])));
        pUUIDList.add(new ParcelUuid(UUID.fromString(bluetoothConstants.UUID[1])));
    }

    private boolean setBTAdapter() {
        MainActivity.LogInfo(TAG, " in scanActivity setBTAdapter");
        // Creates the scanner only while the adapter is on, since getBluetoothLeScanner gives null
        // while Bluetooth is off; low-latency mode trades battery for faster results.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            MainActivity.LogInfo(TAG, " in scanActivity setBTAdapter 2");
            mBLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mScanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            return true;
        } else {
            return false;
        }
    }

    private void setScanFilter() {

        ScanFilter temp = null;

        temp = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(bluetoothConstants.UUID[0]))).build();
        mScanFilter.add(temp);
        temp = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(bluetoothConstants.UUID[1]))).build();
        mScanFilter.add(temp);
    }

    public void scanLeDevice(final boolean enable) {

        MainActivity.LogInfo(TAG, "in scanLeDevice: "+enable);

        // Retries scanner creation, which covers Bluetooth coming on after initializeScan.
        if(mBLEScanner == null){
            setBTAdapter();
        }

        if (enable) {
            if (mBLEScanner != null) {

                MainActivity.LogInfo(TAG, " START SCAN ");

                // Flushing and stopping first means a scan already running with the same callback
                // cannot make startScan fail as already started.
                mBLEScanner.flushPendingScanResults(mScanCallBack);
                mBLEScanner.stopScan(mScanCallBack);
                // Devices are sorted by type in onScanResult, not through these filters.
                mBLEScanner.startScan(mScanFilter, mScanSettings, mScanCallBack);
            }
        } else if (mBLEScanner != null ) {
            mBLEScanner.stopScan(mScanCallBack);
        }
    }

    private ScanCallback mScanCallBack = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG + "Scan Failed", "Error Code: " + errorCode);
            super.onScanFailed(errorCode);
        }

        // Examines an advertisement only if the device is in neither session list. A name
        // containing ZENRETIX in any case makes the device a band candidate; isMageneDevice's type
        // is considered only when that test fails and bluetoothConstants.MageneSupport is set.
        // Each accepted device goes into its session list, into its stored list if not already
        // there, and to callScanCB with its type name.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            BluetoothDevice newDevice = result.getDevice();

            String deviceName = result.getScanRecord().getDeviceName();
            String address = newDevice.toString();
            String scanRecord = result.getScanRecord().toString();

            String deviceInfo = String.format("Bluetooth scanned device : %s with address %s \n Scan record: %s",
                    deviceName, address, scanRecord);

            MainActivity.LogInfo(TAG,deviceInfo);

            boolean isZenretix = false;
            boolean isMagene = false;
            if(!mBLEZenretixDevices.contains(newDevice) && !mageneBLEDevice.contains(newDevice)) {

                isMagene = isMageneDevice(result);
                isZenretix = isZenretixDevice(result);
                if(isZenretix) {

                    MainActivity.LogInfo(TAG, " Adding mBLEZenretixDevices " + newDevice.getName() + " Address is: " + newDevice.getAddress());
                    List<ParcelUuid> serviceUUIDs = result.getScanRecord().getServiceUuids();
                    String serviceData = getRawManufacturerSpecificData(result);

                    // When service UUIDs are present, version 1 is recorded before any UUID is
                    // compared. A named band whose UUIDs all miss pUUIDList therefore still gets
                    // version 1 but is neither listed nor reported, and since it stays out of the
                    // session list its later advertisements are examined again.
                    if (serviceUUIDs != null) {
                        deviceAddressSBVersionMapping.put(newDevice.getAddress(), 1);
                        for (int i = 0; i < serviceUUIDs.size(); i++) {
                            MainActivity.LogInfo(TAG, serviceUUIDs.get(i).toString());

                            if (compareUUID(serviceUUIDs.get(i))) {
                                mBLEZenretixDevices.add(newDevice);
                                if(!mBLEDeviceStored.contains(newDevice)){
                                    mBLEDeviceStored.add(newDevice);
                                }
                                callScanCB(newDevice.getAddress(), bluetoothConstants.DEVICE_NAME_SENZEBAND_V1);
                                // Returning after the first matching UUID means the device is
                                // added and reported only once.
                                return;
                            }

                        }
                    } else if (serviceData != null && serviceData.contains("NEEUROV2")) {
                        // Reached only when the advertisement has no service UUID list; the
                        // manufacturer data, read back as characters, must contain the marker
                        // text.
                        Log.i(bluetoothConstants.SCAN_TAG, " Adding NEEUROV2 mBLEDevice " + newDevice.getName());
                        mBLEZenretixDevices.add(newDevice);
                        if(!mBLEDeviceStored.contains(newDevice)){
                            mBLEDeviceStored.add(newDevice);
                        }
                        callScanCB(newDevice.getAddress(), bluetoothConstants.DEVICE_NAME_SENZEBAND_V2);
                        // The version is recorded after the callback runs, so getSenzeBandVersion
                        // called from inside deviceFoundCB still returns -1 for this address.
                        deviceAddressSBVersionMapping.put(newDevice.getAddress(), 2);
                    }
                }
                else if(bluetoothConstants.MageneSupport && isMagene) {
                    MainActivity.LogInfo(bluetoothConstants.SCAN_TAG, "Magene UUID "+result.getScanRecord().getDeviceName());
                    mageneBLEDevice.add(newDevice);
                    if(!mageneBLEDeviceStored.contains(newDevice)){
                        mageneBLEDeviceStored.add(newDevice);
                    }
                    callScanCB(newDevice.getAddress(), bluetoothConstants.DEVICE_NAME_MAGENE);
                }
            }
        }

        private String getRawManufacturerSpecificData(ScanResult result) {
            List<byte[]> byteArray = new ArrayList<>();
            SparseArray<byte[]> sparseArrayData = result.getScanRecord().getManufacturerSpecificData();

            for (int i = 0; i < sparseArrayData.size(); i++) {
                int manufacturerID = sparseArrayData.keyAt(i);
                byte[] sparseValue = sparseArrayData.get(manufacturerID);
                byte[] identifier = new byte[sparseValue.length + 2];
                identifier[0] = (byte)(manufacturerID & 0xFF);
                identifier[1] = (byte)((manufacturerID >> 8) & 0xFF);
                System.arraycopy(sparseValue, 0, identifier, 2, sparseValue.length);
                byteArray.add(identifier);
            }
            if (byteArray.size() > 0) {
                return hexToASCII(bytesToHex(byteArray.get(0)));
            }
            return "";
        }

        private boolean isZenretixDevice(ScanResult result){
            String deviceName = result.getScanRecord().getDeviceName();
            if(deviceName!=null){
                // The match ignores case, so "Zenretix-01" is accepted as well as "ZENRETIX-01".
                deviceName = deviceName.toUpperCase();
                if(deviceName.contains("ZENRETIX")){
                    return true;
                }
            }
            return false;
        }

        // All three tests must pass: the service UUID list, printed as text, contains the fixed
        // UUID string; the name is valid; and the manufacturer check holds. A name starting
        // "BK463" satisfies both the name and manufacturer checks by itself. Any other name must
        // be two integers joined by a single hyphen, such as "12-34" but not "12-ab" or "1-2-3",
        // and the printed manufacturer data must contain "65535".
        private boolean isMageneDevice(ScanResult result){
            boolean value = false;
            String deviceName = result.getScanRecord().getDeviceName();
            MainActivity.LogInfo(TAG,"isMageneDevice devicename="+deviceName);
            if(deviceName ==null){
                return false;
            }
            boolean isMageneServiceUUIDMatched = false;
            boolean isManufacturerMadDate = false;
            boolean isValidDeviceName = false;
            List<ParcelUuid> serviceUuids = result.getScanRecord().getServiceUuids();
            if (serviceUuids != null && serviceUuids.toString().contains("00001816-0000-1000-8000-00805f9b34fb")) {
                isMageneServiceUUIDMatched = true;
            }
            if(deviceName.startsWith("BK463")){
                isValidDeviceName = true;
                isManufacturerMadDate = true;
            }else{
                // names of the form "<number>-<number>" are accepted
                String[] splits = deviceName.split("-");
                if(splits.length==2){
                    try{
                        int number = Integer.parseInt(splits[0]);
                        number = Integer.parseInt(splits[1]);
                        isValidDeviceName = true;
                    }catch (NumberFormatException ex){
                        isValidDeviceName = false;
                    }
                    String mandata = result.getScanRecord().getManufacturerSpecificData().toString();
                    isManufacturerMadDate = mandata.contains("65535");
                }
            }

            if(isValidDeviceName && isManufacturerMadDate && isMageneServiceUUIDMatched){
                value = true;
            }
            return value;
        }
    };

    /**
     * Only the session lists are emptied; the stored lists and the version map stay, so devices
     * already found are reported again on the next scan while their versions remain known.
     */
    public void clearBLEDeviceList() {
        MainActivity.LogInfo(TAG,"in clearBLEDeviceList");
        mBLEZenretixDevices.clear();
        mageneBLEDevice.clear();
    }

    /**
     * Returns the addresses of session devices whose name contains exactly "ZENRETIX", "zenretix"
     * or "Zenretix". Other casings such as "ZenRetix" pass isZenretixDevice but are left out here.
     */
    public ArrayList<String> returnDeviceList() {
        ArrayList<String> list = new ArrayList<String>();

        for (int i = 0; i < mBLEZenretixDevices.size(); i++) {
            MainActivity.LogInfo(TAG,"device name is "+mBLEZenretixDevices.get(i).getName());
            if(mBLEZenretixDevices.get(i).getName().contains("ZENRETIX") || mBLEZenretixDevices.get(i).getName().contains("zenretix") || mBLEZenretixDevices.get(i).getName().contains("Zenretix")){
                MainActivity.LogInfo(TAG, "device name is " + mBLEZenretixDevices.get(i).getName());
                list.add(mBLEZenretixDevices.get(i).getAddress());
            }
        }
        return list;
    }

    /**
     * callback comes from initializeScan, which must have run before any scan result arrives.
     */
    private void callScanCB(String deviceAddress, String deviceType) {
        callback.deviceFoundCB(deviceAddress, deviceType);
    }

    private boolean compareUUID(ParcelUuid uuid){
        for(int i =0; i<pUUIDList.size();i++){
            if (uuid.equals(pUUIDList.get(i))){
                return true;
            }
        }
        return false;
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Writes two uppercase hex digits per byte; masking with 0xFF keeps negative bytes in 0–255,
     * so (byte)-1 becomes 255 and "FF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    /**
     * Reads the text two hex digits at a time and turns each pair into the char with that code, 0
     * to 255; input from bytesToHex always has even length.
     */
    private static String hexToASCII(String hexValue)
    {
        StringBuilder output = new StringBuilder("");
        for (int i = 0; i < hexValue.length(); i += 2)
        {
            String str = hexValue.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }
}
