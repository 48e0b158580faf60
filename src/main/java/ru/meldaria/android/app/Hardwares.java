/*
 * Static helpers that read facts of the phone: whether a network is connected, the IMEI, a display
 * name of the device and the mobile agent's state. getState fills a SignUpMa with battery status
 * and level, the GSM values, the links of the app and car states, a last location stamped with the
 * current time, and the package version. getStatus writes that same state as JSON bytes with
 * Jackson.
 */
package ru.meldaria.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.codehaus.jackson.map.ObjectMapper;

import ru.meldaria.g.Locations;
import ru.meldaria.i.IMobileAgentState;
import ru.meldaria.i.support.AppStatesEnum;
import ru.meldaria.i.support.CarStatesEnum;
import ru.meldaria.i.support.DBLinks;
import ru.meldaria.j.SignUpMa;

/**
 * Facts of the phone: network, IMEI, name, and the state of the mobile agent.
 */
public final class Hardwares {

    private static final String TAG = Hardwares.class.getName();

    private Hardwares() {
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * @return the IMEI, or 0 when it is unknown
     */
    public static long getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service, a denied permission, a null id or an id that is not a
            // number all end in the catch below and give 0.
            return Long.parseLong(tm.getDeviceId());
        } catch (Throwable t) {
            Log.w(TAG, "unknown-imei");
            return 0;
        }
    }

    public static String getDeviceName() {
        String model = Build.MODEL;
        // Avoids naming the maker twice: model "X1" of maker "M" gives "M X1", while a model
        // already reading "M X1" stays as it is.
        return model.startsWith(Build.MANUFACTURER) ? model : Build.MANUFACTURER + " " + model;
    }

    /**
     * The state of the mobile agent: battery, GSM, app and car state, last location and version.
     * It is the state part of a sign-up request.
     */
    public static IMobileAgentState getState(MeldariaApplication context,
            AppStatesEnum appState, CarStatesEnum carState,
            int bitErrorRate, int signalStrength,
            int lat, int lon, int alt, int acc,
            int mcc, int mnc, int lac, int cid) {
        SignUpMa state = new SignUpMa();
        // Registering a null receiver for the sticky battery broadcast returns its last intent
        // without subscribing, and null when there is none.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            state.setBatteryStatus(battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // The level is stored as a fraction of the scale, e.g. level 50 with scale 100 gives
            // 0.5; a missing or zero scale leaves it unset instead of dividing by zero.
            if (scale > 0) {
                state.setBatteryPct(battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) scale);
            }
        }
        state.setGsmBitErrorRate(bitErrorRate);
        state.setGsmSignalStrength(signalStrength);
        state.setAppStateId(DBLinks.link(appState));
        state.setCarStateId(DBLinks.link(carState));
        state.setLastLocation(Locations.makeLocation(lat, lon, alt, acc, mcc, mnc, lac, cid,
                System.currentTimeMillis(), DBLinks.link(carState), 0));
        try {
            // Any failure here leaves only the version fields unset, and the rest of the state is
            // still returned.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            state.setVersionCode(info.versionCode);
            state.setVersionName(info.versionName);
        } catch (Throwable t) {
            Log.w(TAG, "unknown-version");
        }
        return state;
    }

    /**
     * @return the state of {@link #getState} as JSON bytes, null when it can't be written
     */
    public static byte[] getStatus(MeldariaApplication context,
            AppStatesEnum appState, CarStatesEnum carState,
            int bitErrorRate, int signalStrength,
            int lat, int lon, int alt, int acc,
            int mcc, int mnc, int lac, int cid) {
        try {
            // A new ObjectMapper is made on each call; any failure of building or writing the
            // state is logged and gives null, so callers must check the result.
            return new ObjectMapper().writeValueAsBytes(getState(context, appState, carState,
                    bitErrorRate, signalStrength, lat, lon, alt, acc, mcc, mnc, lac, cid));
        } catch (Throwable t) {
            Log.wtf(TAG, t);
            return null;
        }
    }
}
