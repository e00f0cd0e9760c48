/*
 * onHandleIntent runs on the IntentService worker thread and first checks that Bluetooth LE
 * scanning is possible. It then calls scan, which keeps a scan running for SCAN_MILLIS while the
 * callback turns each iBeacon advertisement into a sighting object. record merges the new
 * sightings in front of the stored history in shared preferences. getSightings reads that same
 * stored JSON array for this class and for the history screen.
 */
package com.pelnenix.bearing.beacons;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Looks for iBeacon advertisements for a short while and adds what it saw to the beacon history
 * (newest first, at most 100 sightings). Without an enabled Bluetooth LE adapter, or without the
 * permission to scan, it stops at once.
 */
public class BeaconMonitoringService extends IntentService
{
    private static final String TAG = BeaconMonitoringService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_BEACONS;

    /**
     * Each start blocks the worker thread this long while scanning.
     */
    private static final long SCAN_MILLIS = 10000L;
    private static final int HISTORY_SIZE = 100;
    /**
     * Preferences file holding the history as one JSON array string under the key sightings.
     */
    private static final String PREFERENCES = "beacon_history";

    public BeaconMonitoringService()
    {
        super(TAG);
    }

    public static void startService(Context context, String reason)
    {
        Intent intent = new Intent(context, BeaconMonitoringService.class);
        // The reason is only written to the debug log.
        intent.putExtra("reason", reason);
        context.startService(intent);
    }

    /**
     * The sightings recorded so far, newest first: {"time" (epoch ms), "uuid", "major", "minor",
     * "rssi"}.
     */
    public static JSONArray getSightings(Context context)
    {
        // A missing key reads as "[]", an empty history.
        String stored = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("sightings", "[]");
        try
        {
            return new JSONArray(stored);
        }
        catch (JSONException e)
        {
            CCLogger.warn(TAG, "getSightings", "stored history unreadable", e);
            // An unreadable value reads as empty, and the next record then replaces it with only
            // new sightings.
            return new JSONArray();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (DEBUG) CCLogger.log(TAG, "onHandleIntent", "started: " + intent.getStringExtra("reason"));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Requires Android 5.0 for the LE scanner API, the LE hardware feature, an adapter that is
        // switched on, and on Android 12 and later the BLUETOOTH_SCAN grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                || adapter == null || !adapter.isEnabled()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED))
        {
            if (DEBUG) CCLogger.log(TAG, "onHandleIntent", "no Bluetooth LE scanning here; stopping");
            // Nothing is scanned or recorded; the stored history is left as it is.
            return;
        }
        // Intents that arrive meanwhile wait in the IntentService queue and each runs its own scan
        // afterwards.
        List<JSONObject> seen = scan(adapter);
        if (DEBUG) CCLogger.log(TAG, "onHandleIntent", seen.size() + " beacon sightings");
        // A scan that saw nothing writes nothing.
        if (!seen.isEmpty())
        {
            record(seen);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private List<JSONObject> scan(BluetoothAdapter adapter)
    {
        // Synchronized because scan callbacks add entries from another thread than the one that
        // returns the list.
        final List<JSONObject> seen = Collections.synchronizedList(new ArrayList<JSONObject>());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // The scanner can be null, for example when Bluetooth was switched off after the check;
        // nothing is then seen.
        if (scanner == null)
        {
            return seen;
        }
        ScanCallback callback = new ScanCallback()
        {
            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                JSONObject sighting = sighting(result);
                if (sighting != null)
                {
                    // Inserted at the front so the list is newest first; every advertisement is
                    // its own entry, so a beacon heard ten times gives ten sightings.
                    seen.add(0, sighting);
                }
            }
        };
        scanner.startScan(callback);
        // The sleep keeps the scan running; stopScan must get the same callback object that
        // started it.
        SystemClock.sleep(SCAN_MILLIS);
        scanner.stopScan(callback);
        return seen;
    }

    /**
     * An iBeacon advertisement (Apple manufacturer data 0x02 0x15, then uuid, major, minor), or
     * null for anything else.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static JSONObject sighting(ScanResult result)
    {
        ScanRecord record = result.getScanRecord();
        // 0x004C is Apple's Bluetooth company identifier; the returned data starts after those id
        // bytes.
        byte[] data = record == null ? null : record.getManufacturerSpecificData(0x004C);
        // 22 bytes = the 2 prefix bytes, 16 uuid bytes, 2 major and 2 minor bytes; shorter data or
        // another prefix is not an iBeacon.
        if (data == null || data.length < 22 || data[0] != 0x02 || data[1] != 0x15)
        {
            return null;
        }
        StringBuilder uuid = new StringBuilder();
        for (int i = 2; i < 18; i++)
        {
            // Dashes before bytes 6, 8, 10 and 12 give the 8-4-4-4-12 hex uuid layout.
            if (i == 6 || i == 8 || i == 10 || i == 12)
            {
                uuid.append('-');
            }
            // Masking with 0xff stops sign extension, so byte -1 prints as ff rather than
            // ffffffff.
            uuid.append(String.format(Locale.US, "%02x", data[i] & 0xff));
        }
        JSONObject sighting = new JSONObject();
        try
        {
            sighting.put("time", System.currentTimeMillis());
            sighting.put("uuid", uuid.toString());
            // Big-endian 16-bit value: bytes 0x01 0x02 give 258, within 0 to 65535.
            sighting.put("major", ((data[18] & 0xff) << 8) | (data[19] & 0xff));
            sighting.put("minor", ((data[20] & 0xff) << 8) | (data[21] & 0xff));
            sighting.put("rssi", result.getRssi());
        }
        catch (JSONException e)
        {
            // The advertisement is then skipped rather than recorded half-built.
            return null;
        }
        return sighting;
    }

    private synchronized void record(List<JSONObject> seen)
    {
        JSONArray history = getSightings(this);
        JSONArray updated = new JSONArray();
        // New sightings first, then old ones, capped at HISTORY_SIZE: 30 new and 90 stored keep
        // all 30 plus the newest 70 stored; 120 new keep only the first 100 new.
        for (int i = 0; i < seen.size() && updated.length() < HISTORY_SIZE; i++)
        {
            updated.put(seen.get(i));
        }
        for (int i = 0; i < history.length() && updated.length() < HISTORY_SIZE; i++)
        {
            updated.put(history.opt(i));
        }
        SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString("sightings", updated.toString());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getSightings already sees the merge.
        editor.apply();
    }
}
