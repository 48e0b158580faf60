/*
 * Phone state listener that copies the GSM signal strength and bit error rate into the running
 * watchdog service, and marks the application in service while the signal level is above zero.
 */
package ru.meldaria.android.app;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * Keeps the GSM signal strength, its bit error rate and the in-service flag.
 */
public class CellularNetworkStateListener extends PhoneStateListener {

    private final MeldariaApplication a;

    public CellularNetworkStateListener(MeldariaApplication a) {
        this.a = a;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        WatchdogService watchdogService = a.getWatchdogService();
        if (watchdogService != null) {
            watchdogService.gsmSignalStrength = signalStrength.getGsmSignalStrength();
            watchdogService.gsmBitErrorRate = signalStrength.getGsmBitErrorRate();
        }
        // Level 0 means no signal, and this flag is set even when no watchdog service runs.
        a.setInService(signalStrength.getLevel() > 0);
    }
}
