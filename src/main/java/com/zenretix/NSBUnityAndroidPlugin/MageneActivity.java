/*
 * Turns cycling speed and cadence notifications from a BLE characteristic into text records of the
 * form speed>distance>totalDistance>cadence and hands them to a delegate. initializeMagene must
 * run first: it creates the MageneClass slot, registers the broadcast receiver and installs the
 * parser as DeviceServicesActivity's characteristic callback. The parser splits each packet into
 * wheel and crank parts and feeds onWheelMeasurementReceived and onCrankMeasurementReceived, which
 * keep the previous readings in fields to compute differences. Records go straight to the
 * delegate, or, when returnInUIThread is set, out as a broadcast that mageneResults passes to the
 * delegate only if returnRawDataInUIThread is also set.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Vector;

public class MageneActivity extends Service {
	/**
	 * Gets one slot per call to initializeMagene; every caller here uses index 0, so get(0) fails
	 * until initializeMagene has run.
	 */
	private Vector<MageneClass> mageneInstances = new Vector<MageneClass>(1);
	private boolean returnInUIThread = false;
	private boolean returnRawDataInUIThread = false;
	private grabCharCBmag grabMageneCharacteristicChanged = new grabCharCBmag();
	/**
	 * Cumulative wheel count from the first wheel packet, or -1 before it; distance is measured
	 * from this value.
	 */
	private long mInitialWheelRevolutions = -1;

	/**
	 * The mLast fields hold the previous packet's values, with -1 meaning no packet yet, so the
	 * first packet only primes them.
	 */
	private long mLastWheelRevolutions = -1;
	private int mLastWheelEventTime = -1;
	private int mLastCrankRevolutions = -1;
	private int mLastCrankEventTime = -1;
	/**
	 * Cached so the distances can be published again while the wheel event time stops changing.
	 */
	private float lasttotalDistance = 0;
	private float lastdistance = 0;
	/**
	 * Counts consecutive crank packets whose event time did not change.
	 */
	private int countCrank = 0;
	
	public class MageneClass {
		public MainActivity.MageneDelegateInterface mageneDelegate;
		public String dataReceived;
		public String totalSize;
		public void reset() {
			this.dataReceived = "";
			this.totalSize = "";
		}
	}

	/**
	 * Computes speed and distance from the wheel counter. Example: a change of 2 revolutions over
	 * 1024 ticks (1 s) gives 2 * 2340 / 1000 / 1 = 4.68 per second, and the record is
	 * '4.68>distance>totalDistance>0'.
	 */
	public void onWheelMeasurementReceived(long cumulativeWheelRevolutions, int lastWheelEvent) {
		int prevWheelEvent;
		float wheelEventTime;
		float totalDistance;
		float distance;
		MageneClass mc = mageneInstances.get(0);

		// calculate wheel cadence
		prevWheelEvent = mLastWheelEventTime;
		// An unchanged event time means no new wheel event, so speed is sent as 0 with the cached
		// distances and the stored previous values are left as they were.
		if (mLastWheelEventTime == lastWheelEvent) {
			// publish the last known distances
			String mageneData = "0" + ">" + lastdistance + ">" + lasttotalDistance + ">" + "0";
			
			if(!returnInUIThread)
				mc.mageneDelegate.MAG_Data(mageneData);
			else {
				Intent intent = new Intent(ACTION_MAGENE_CYCLE);
		    	intent.putExtra(MAG_DATA, mageneData);
		    	intent.putExtra(INDEX_TO_USE, 0); //this should always be index zero
		    	sendBroadcast(intent);
			}
		} else {
			// Skipped for the first packet; the fields below are still primed.
			if (mLastWheelRevolutions >= 0) {
				if (lastWheelEvent < prevWheelEvent) // rollover
				{
					// Event times come from a 16-bit counter that wraps, e.g. prev 65000, last 500
					// gives 65536 + 500 - 65000 = 1036 ticks.
					wheelEventTime = 65536 + lastWheelEvent - prevWheelEvent;
				} else {
					wheelEventTime = lastWheelEvent - prevWheelEvent;
				}
				// Event times count in 1/1024 s, so this turns ticks into seconds.
				wheelEventTime /= 1024.0f; // 2048 represents 2 second period

				long prevWheelRevolutions = mLastWheelRevolutions;
				float wheelCircumference = 2340.0f; // Wheel circumference
				totalDistance = cumulativeWheelRevolutions * wheelCircumference / 1000.0f;
				// totalDistance uses the device's whole count, distance only the revolutions since
				// mInitialWheelRevolutions.
				distance = (cumulativeWheelRevolutions - mInitialWheelRevolutions) * wheelCircumference / 1000.0f;
				lastdistance = distance;
				lasttotalDistance = totalDistance;
				String mageneData = (cumulativeWheelRevolutions - prevWheelRevolutions) * wheelCircumference / 1000.0f / (wheelEventTime)
						+ ">" + distance + ">" + totalDistance + ">" + "0";
				if(!returnInUIThread)
					mc.mageneDelegate.MAG_Data(mageneData);
				else {
					Intent intent = new Intent(ACTION_MAGENE_CYCLE);
			    	intent.putExtra(MAG_DATA, mageneData);
			    	intent.putExtra(INDEX_TO_USE, 0); //this should always be index zero
			    	sendBroadcast(intent);
				}
			}
			mLastWheelRevolutions = cumulativeWheelRevolutions;
			mLastWheelEventTime = lastWheelEvent;
		}
	}

	/**
	 * Computes crank cadence in revolutions per minute as revolution change * 60 / seconds.
	 * Example: 3 revolutions over 2048 ticks (2 s) gives 3 * 60 / 2 = 90, sent as '0>0>0>90'.
	 */
	public void onCrankMeasurementReceived(int cumulativeCrankRevolutions, int lastCrankEvent) {
		int prevCrankEvent;
		float crankEventTime;
		MageneClass mc = mageneInstances.get(0);

		// calculate crank cadence
		prevCrankEvent = mLastCrankEventTime;
		if (mLastCrankEventTime == lastCrankEvent) {
			countCrank = countCrank + 1;
		} else {
			countCrank = 0;
		}
		// After five repeated event times in a row a zero cadence is published and the counter
		// restarts, so a stopped crank reads 0 instead of the last cadence.
		if (countCrank == 5) {
			// publish zero cadence after repeated unchanged crank events
			String cadCrank = "0" + ">" + "0" + ">" + "0" + ">" + "0";
			if(!returnInUIThread)
				mc.mageneDelegate.MAG_Data(cadCrank);
			else {
				Intent intent = new Intent(ACTION_MAGENE_CYCLE);
		    	intent.putExtra(MAG_DATA, cadCrank);
		    	intent.putExtra(INDEX_TO_USE, 0); //this should always be index zero
		    	sendBroadcast(intent);
			}
			countCrank = 0;
		}

		if (mLastCrankRevolutions >= 0) {
			// Same 16-bit wrap handling as for the wheel event time.
			if (lastCrankEvent < prevCrankEvent) // rollover
			{
				crankEventTime = 65536 + lastCrankEvent - prevCrankEvent;
			} else {
				crankEventTime = lastCrankEvent - prevCrankEvent;
			}
			crankEventTime /= 1024; // 2048 represents 2 second period

			float crankCadence;

			crankCadence = (cumulativeCrankRevolutions - mLastCrankRevolutions) * 60.0f / (crankEventTime);

			// With an unchanged event time the divisor is 0, so a zero revolution change gives NaN
			// and fails this test; a negative change, as when the 16-bit revolution count wraps,
			// is not published either.
			if (crankCadence > 0) {
				// publish
				String cadCrank = "0" + ">" + "0" + ">" + "0" + ">" + crankCadence;
				if(!returnInUIThread)
					mc.mageneDelegate.MAG_Data(cadCrank);
				else {
					Intent intent = new Intent(ACTION_MAGENE_CYCLE);
			    	intent.putExtra(MAG_DATA, cadCrank);
			    	intent.putExtra(INDEX_TO_USE, 0); //this should always be index zero
			    	sendBroadcast(intent);
				}
			}

		}
		mLastCrankRevolutions = cumulativeCrankRevolutions;
		mLastCrankEventTime = lastCrankEvent;
	}
	
	 public class localBinder extends Binder {
	    	/**
	    	 * Lets a bound client reach this service object and call its methods directly.
	    	 */
	    	MageneActivity getService() {
	    		return MageneActivity.this;
	    	}
	}
    private final IBinder mBinder = new localBinder();

	@Override
	public void onDestroy() {
		// initializeMagene, which registers mageneResults, is what adds an instance.
		if (!mageneInstances.isEmpty()) unregisterReceiver(mageneResults);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
    }
	
	/******************************************************************************************************************/
	/********** Broadcast Action Constants ****************************************************************************/
	/******************************************************************************************************************/
	
	private final static String ACTION_NEW_MAGENE_CONNECTED = "com.example.bluetooth.le.ACTION_NEW_MAGENE_CONNECTED";
	private final static String ACTION_MAGENE_DISCONNECTED = "com.example.bluetooth.le.ACTION_MAGENE_DISCONNECTED";	
	private final static String ACTION_MAGENE_CYCLE = "com.example.bluetooth.le.ACTION_MAGENE_CYCLE";
	private final static String MAG_DATA = "com.example.bluetooth.le.MAG_DATA";
	private final static String INDEX_TO_USE = "com.example.bluetooth.le.INDEX_TO_USE";
	
	/******************************************************************************************************************/
	/******************************************************************************************************************/
	/******************************************************************************************************************/
	
	private final BroadcastReceiver mageneResults = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Actions are compared against the constants above; any other action is ignored.
            if (ACTION_NEW_MAGENE_CONNECTED.equals(action)) {
            	//Device was connected - nothing to do
            } else if (ACTION_MAGENE_DISCONNECTED.equals(action)) {
            	//Device was disconnected - reset its instance
            	Thread t = new Thread(new Runnable() {
					public void run() {
						// An intent without INDEX_TO_USE yields -1, which deinitializeMAG ignores.
						deinitializeMAG(intent.getIntExtra(INDEX_TO_USE, -1));
					}
            	});
            	t.start();
            } else if(ACTION_MAGENE_CYCLE.equals(action)) {
            	//Data that was broadcasted - pump back only if we are in UI thread mode
            	if(returnRawDataInUIThread) {
            		// Uses the slot named in the intent; broadcasts built in this class always
            		// carry index 0.
            		MageneClass mc = mageneInstances.get(intent.getIntExtra(INDEX_TO_USE, -1));
            		mc.mageneDelegate.MAG_Data(intent.getStringExtra(MAG_DATA));
            	}
            }
        }
    };
    
    /**
     * initialize the MageneClass class
     */
    public void initializeMagene(MainActivity.MageneDelegateInterface queuedMageneDelegate) {
    	MainActivity.LogInfo(bluetoothConstants.MAGENE_TAG, "MAGENE Initialized");
    	// From here on, packets handed to DeviceServicesActivity's callback reach grabCharCBmag.
    	DeviceServicesActivity.grabMageneCharacteristicChanged = this.grabMageneCharacteristicChanged;
    	// Adds one slot per call, while the delegate below is always set on index 0.
    	for(int i=0;i<1;i++) {
			this.mageneInstances.add(new MageneClass());
		}
		bluetoothConstants.registerAppReceiver(this, mageneResults, bluetoothConstants.mageneIntentFilter());
		this.pumpEEGDelegate(queuedMageneDelegate, 0);
    }
    
    /**
     * Swaps the delegate of slot 0; the slot must already exist.
     */
    public void changeMageneInterface(MainActivity.MageneDelegateInterface queuedMageneDelegate) {
    	this.pumpEEGDelegate(queuedMageneDelegate, 0);
    }
    
    /**
     * Sets the delegate of the instance at indexToUse
     * @param eegDelegate
     */
    public void pumpEEGDelegate(MainActivity.MageneDelegateInterface eegDelegate, int indexToUse) {
    	MageneClass mc = this.mageneInstances.get(indexToUse);
    	MainActivity.LogInfo(bluetoothConstants.MAGENE_TAG, "Pump MAGENE Delegate " + indexToUse);
    	mc.mageneDelegate = eegDelegate;
    }

	
    /**
     * Resets the instance at indexToUse
     */
    private void deinitializeMAG(int indexToUse) {
    	if(indexToUse==-1) return;
    	// reset clears the received-data strings but keeps the delegate.
    	MageneClass eegIn = this.mageneInstances.get(indexToUse);
    	eegIn.reset();
    }
	
    /**
     * Task in UI thread on data available
     */
    public void EEG_ReturnInUIThread(boolean returnVal) {
    	// When true, records are sent as ACTION_MAGENE_CYCLE broadcasts instead of calling the
    	// delegate on the calling thread.
    	this.returnInUIThread = returnVal;
    }
    /**
     * Return raw values in UI thread
     */
    public void EEG_ReturnRawDataInUIThread(boolean returnVal) {
    	// Gates mageneResults: broadcast records reach the delegate only while this is true.
    	this.returnRawDataInUIThread = returnVal;
    }
    
    /******* GRAB FROM THE GATT BLE CHARACTERISTIC *****/

	private class grabCharCBmag implements DeviceServicesActivity.grabMageneCharacteristicChangedInterface {
		/**
		 * Byte 0 holds flags: bit 0 means wheel data, bit 1 crank data. Wheel data takes 6 bytes
		 * from offset 1 (a 32-bit revolution count, then a 16-bit event time at offset 5), so
		 * crank data starts at offset 7 when wheel data is present and at 1 otherwise, as a 16-bit
		 * revolution count followed by a 16-bit event time.
		 */
		public void grabMageneCharacteristic(final BluetoothGattCharacteristic characteristic, int index) {
			
				final byte[] mageneData = characteristic.getValue();
				int index_offset = 0;
				
				final byte flags = mageneData[index_offset];
				boolean wheelDataPresent = (flags & 0x01) > 0;
				boolean crankDataPresent = (flags & 0x02) > 0;
				int firstValue = 1;
				if(wheelDataPresent) {
					long cumulativeWheelRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, firstValue);
					int lastWheelEvent = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5);
					// Set before the wheel handler runs so distance counts from the first packet
					// seen.
					if (mInitialWheelRevolutions < 0) mInitialWheelRevolutions = cumulativeWheelRevolutions;

					onWheelMeasurementReceived(cumulativeWheelRevolutions,lastWheelEvent);
					firstValue = firstValue + 6;
				}
				if(crankDataPresent) {
					int cumulativeCrankRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, firstValue);
					int lastCrankEvent = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, firstValue+2);
					onCrankMeasurementReceived(cumulativeCrankRevolutions,lastCrankEvent);
				}
				
		}
	}

    /******* UTILITY FUNCTIONS *****/

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Writes two uppercase hex digits per byte, high nibble first; for example bytes {0x0A, -1}
     * give '0AFF'.
     */
    public static String bytesToHex(byte[] bytes) {
      char[] hexChars = new char[bytes.length * 2];
      for (int j = 0; j < bytes.length; j++) {
          // Masking with 0xFF stops sign extension, so -1 becomes 255 rather than a negative
          // index.
          int v = bytes[j] & 0xFF;
          hexChars[j * 2] = hexArray[v >>> 4];
          hexChars[j * 2 + 1] = hexArray[v & 0x0F];
      }
      return new String(hexChars);
    }
    
    /**
     * Reads a byte as unsigned, so -1 gives 255.
     */
    private int BytestoInteger(byte ByteValue) {
    	return ByteValue & 0xFF;
    }
}
