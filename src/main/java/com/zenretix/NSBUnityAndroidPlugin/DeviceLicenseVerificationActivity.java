/*
 * Checks a signed licence key on the device and keeps re-checking it while a paired band stays
 * connected, running as a bound Service. A client binds through localBinder, sets the callback,
 * company ID and key, then calls initializeDLV so band broadcasts reach senzeBandResults. An MCU
 * ID broadcast triggers getLicenseVerification, which verifies the HMAC signature and expiry in
 * verificationKey, reports through the callback and sends a success or time-out broadcast. A valid
 * result starts a 20-minute wait followed by a 10-minute window of once-a-minute re-checks, and a
 * disconnect resets the timers, the IDs and the lock.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;


public class DeviceLicenseVerificationActivity extends Service {

    private static String DAALog = "DeviceLicenceKeyLog";
    private String deviceUniqueId = "";
    private String mcuID = "";
    private String licenceKey = "";

    private String companyID = "";
    private String sendTAG = "DAASend";
    /**
     * Durations in milliseconds for initializeCountdown: 1200000 ms is 20 minutes, 600000 is 10
     * minutes and 60000 is one minute.
     */
    private long twentyMinuteCounter = 1200000, tenMinuteCounter = 600000, oneMinuteCounter = 60000;
    /**
     * Holds 1 while getLicenseVerification runs, so an overlapping or re-entrant call returns at
     * once; disconnectedFromSenzeBand also sets it back to 0.
     */
    private int lock = 0;
    private CountDownTimer tenMin, twentyMin;
    private MainActivity.deviceLicenseVerificationInterface callback;
    private static Context mContext;

    private final IBinder mBinder = new localBinder();
    /**
     * Local binder: clients in the same process call getService to reach this instance directly,
     * without IPC.
     */
    public class localBinder extends Binder {
        DeviceLicenseVerificationActivity getService() {
            return DeviceLicenseVerificationActivity.this;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void initializeDLV(){
        // Must run before band events are expected; until it does, the MCU ID broadcast that
        // starts verification is never received.
        registerReceiver(senzeBandResults, bluetoothConstants.senzeBandIntentFilter());
    }

    public void setVerificationCB(MainActivity.deviceLicenseVerificationInterface myCallBackInterface){
        callback = myCallBackInterface;
    }

    public void setLicenceKey(String key){
        licenceKey = key;
        Log.d("HMAC LicenceKey: ", "set");
    }

    public void setCompanyID(String ID){
        companyID = ID;
        Log.d("HMAC companyID: ", companyID);
    }

    public void setDeveloperUniqueID(String id) { deviceUniqueId = id; }
    public void setDeveloperUniqueMCUID(String MCUId) { mcuID = MCUId; }

    public void getLicenseVerification() {
        // setVerificationCB must have been called first, because callback is invoked directly
        // below.
        if (lock ==1) return;
        lock =1;
        String verification = verificationKey(companyID, licenceKey);

        callback.getVerificationResult(String.valueOf(verification));
        if(verification.contains("Valid")){
            // A valid result restarts the countdown chain, and this is how a successful re-check
            // during the ten-minute window puts off timeUp.
            initializeCountdown();
            sendBroadcast(new Intent("com.example.bluetooth.le.LICENCEKEY_SUCCEED"));
        }
        else if(verification.contains("Expired")){
            // Expired and Error send the same time-out action, so receivers can tell them apart
            // only through the callback string.
            sendBroadcast(new Intent("com.example.bluetooth.le.LICENCEKEY_TIME_OUT"));

        }
        else if(verification.contains("Error")){
            sendBroadcast(new Intent("com.example.bluetooth.le.LICENCEKEY_TIME_OUT"));

        }

        // If verificationKey throws, for example on a key shorter than 13 characters or a non-hex
        // prefix, this line is skipped and lock stays 1 until disconnectedFromSenzeBand clears it.
        lock =0;
    }

    /*
     * Checks the licence key against the company ID.
     * The first 13 characters of the key hold the hex-encoded date data, the rest is its HMAC signature.
     * Returns "Valid:<days left>", "Expired:<days expired>" or "Error".
     * */
    public String verificationKey(String companyID, String licenceKey) {
        String seed = "LICENCE_SEED_PLACEHOLDER";

        // The HMAC key is the fixed seed followed by the company ID, so a key verifies only for
        // the company it was issued to.
        String key = seed + companyID;
        int second = 0;
        String dayMonth = "";
        String year = "";
        String sequence = "";
        String baseBase = "";

        // The 13-character prefix is signed as text, not as decoded bytes.
        String holder = licenceKey.substring(0,13);
        // Thirteen hex digits are at most 16^13 − 1, a 16-digit decimal number, so holderBase
        // never needs more than goodSplitter's 16 slots.
        String holderBase = Long.toString(Long.parseLong(holder, 16));
        String[] splitter = holderBase.split("");
        String[] goodSplitter = new String[16]; //one digit per entry; split("") yields no leading empty entry
        for(int i1=1; i1<=holderBase.length(); ++i1){
            goodSplitter[i1-1] = splitter[i1-1];
        }
        // Deals the 16 decimal digits round-robin into four 4-character fields: year takes digits
        // 0, 4, 8 and 12, dayMonth 1, 5, 9 and 13, sequence 2, 6, 10 and 14, and baseBase 3, 7, 11
        // and 15. For "0123456789012345" this gives year "0482" and dayMonth "1593". A number with
        // fewer than 16 digits leaves null slots, and the loop then throws NullPointerException.
        while (second<4) {
            int third = (second*3) + second;
            year += goodSplitter[third].toString();
            dayMonth += goodSplitter[third+1].toString();
            sequence += goodSplitter[third+2].toString();
            baseBase += goodSplitter[third+3].toString();
            ++second;
        }

        String baseSignature = "";


        try {
            baseSignature = hash_hmac(key, holder);
            Log.d("HMAC:", "signature length: " + baseSignature.length());
            String wholeLicenceKey = holder + baseSignature;
            Log.d("HMAC LicenceKey: ", "length: " + wholeLicenceKey.length());
        } catch (Exception e) {
            Log.d("HMAC:", "stop");
            e.printStackTrace();
        }


        // Everything after the 13-character prefix is the expected signature.
        String decryptedSignature = licenceKey.substring(13,licenceKey.length());
        // Only the year and dayMonth fields decide expiry; sequence and baseBase play no part in
        // the check.
        int NumofDaysLeft = GetDaysPassed(year,dayMonth);
        Log.d("HMAC:", "NumofDaysLeft"+ NumofDaysLeft);

        // This is an exact string match against hash_hmac's Base64 text, so the stored signature
        // must include the trailing line break that Base64.DEFAULT appends. A mismatch gives
        // "Error" whatever the date.
        if (baseSignature.equals(decryptedSignature)) {
            // Zero days left, which is the expiry day itself, still counts as valid.
            if (NumofDaysLeft >=0) {
                Log.d(DAALog, "Valid. Licence Key for " + companyID + ". Licence will expire in " + NumofDaysLeft + " days. Welcome to Examplesoft SDK.");
                return "Valid:"+NumofDaysLeft;
            } else {
                Log.d(DAALog, "Expired. Licence Key has expired for " + Math.abs(NumofDaysLeft) + " days. Please renew your Licence Key.");
                return "Expired:"+Math.abs(NumofDaysLeft);
            }
        } else {
            Log.d(DAALog, "Error. The License Key file has an error, please check with Examplesoft.");
            return "Error";
        }
    }

    /**
     * Counts the days between today and the key's expiry date. day is the first two characters of
     * dayMonth and month is the rest. Today is found by formatting the current date as yyyy/MM/dd
     * and parsing the three parts back. Both dates are fed into their calendars the same way, so
     * month values are handled alike on both sides. A positive result is days left, a negative one
     * is days since expiry.
     */
    public int GetDaysPassed(String year, String dayMonth) {

        int year1 = Integer.parseInt(year);
        int day = Integer.parseInt(dayMonth.substring(0, 2));
        int month = Integer.parseInt(dayMonth.substring(2, dayMonth.length()));

        String strResultNext = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date());
        String[] strDateSplit = strResultNext.split("/");
        int[] nowDate = new int[3];

        // convert String to int
        for (int i2 = 0; i2 < strDateSplit.length; i2++) {
            nowDate[i2] = Integer.parseInt(strDateSplit[i2]);
        }

        Calendar d1 = new GregorianCalendar();
        Calendar d2 = new GregorianCalendar();
        // set keeps the time of day each calendar was created with; the two are built one after
        // the other, so their difference is close to whole days.
        d1.set(year1, month, day);
        d2.set(nowDate[0], nowDate[1], nowDate[2]);
        return daysBetween(d2.getTime(), d1.getTime());
    }

    public int daysBetween(Date d1, Date d2) {
        // Divides the milliseconds by 86400000 and truncates toward zero, so 36 hours gives 1 and
        // −12 hours gives 0; a d2 later than d1 gives a positive count.
        return (int) ((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
    }

    /**
     * Computes HMAC-SHA256 of data under key, both taken as bytes in the platform default charset,
     * and returns it as Base64 text: the 32-byte MAC becomes 44 characters plus the line break
     * Base64.DEFAULT adds.
     */
    private String hash_hmac(String key, String data) throws Exception {

        Mac sha256 = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");

        sha256.init(secret_key);

        byte[] bytes = sha256.doFinal(data.getBytes());

        return Base64.encodeToString(bytes, Base64.DEFAULT);

    }

    /**
     * Cancels any running timers first, so only one chain is ever active, then builds the new
     * timers inside a main-looper post so they are created and tick on the main thread. The
     * 20-minute timer's interval equals its length, so it only waits; its onFinish starts a
     * 10-minute timer that re-verifies every minute. A valid re-check calls back into this method,
     * which cancels tenMin and restarts the wait; if no check succeeds before the ten minutes end,
     * callback.timeUp runs.
     */
    private void initializeCountdown() {
        MainActivity.LogInfo(DAALog, " InitializeCountdown");

        if (tenMin != null) {
            tenMin.cancel();
        }
        if (twentyMin != null) {
            twentyMin.cancel();
        }
        Handler mHandler = new Handler(getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                twentyMin = new CountDownTimer(twentyMinuteCounter, twentyMinuteCounter) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        MainActivity.LogInfo(DAALog, "Start 10 min");

                        tenMin = new CountDownTimer(tenMinuteCounter, oneMinuteCounter) {
                            public void onTick(long millisUntilFinished) {
                                MainActivity.LogInfo(DAALog, "10 min on tick");
                                getLicenseVerification();
                            }

                            public void onFinish() {
                                MainActivity.LogInfo(DAALog, "finished");
                                if(callback!=null){
                                    callback.timeUp();
                                }
                            }
                        }.start();
                    }
                }.start();

            }
        });
    }

    /*
     * BroadcastReceiver
     * */
    private final BroadcastReceiver senzeBandResults = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.example.bluetooth.le.ACTION_SENZEBAND_DISCONNECTED".equals(action)) {
                // A disconnect stops all re-checks; a later MCU ID broadcast starts a fresh
                // verification.
                disconnectedFromSenzeBand();
            } else if ("com.example.bluetooth.le.ACTION_SENZEBAND_ADDRESS_DATA".equals(action)) {
                deviceUniqueId = intent.getStringExtra("com.example.bluetooth.le.ADDRESS_TO_USE");
            } else if ("com.example.bluetooth.le.ACTION_SENZEBAND_MCUID_DATA".equals(action)) {
                // The MCU ID arrives in an extra keyed by the action name itself, and its arrival
                // is what triggers a check.
                mcuID = intent.getStringExtra("com.example.bluetooth.le.ACTION_SENZEBAND_MCUID_DATA");
                getLicenseVerification();
            }
        }
    };

    /**
     * With both timers cancelled, neither timeUp nor any further re-check follows a disconnect;
     * lock is also released, so the next connection can verify even if an earlier check never
     * finished.
     */
    public void disconnectedFromSenzeBand(){
        if (tenMin != null) {
            tenMin.cancel();
        }
        if (twentyMin != null){
            twentyMin.cancel();
        }
        deviceUniqueId = "";
        mcuID = "";
        lock = 0;
    }

    private void enforceCheckID(){
    }
}
