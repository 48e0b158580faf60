package ru.meldaria.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSensor;

import ru.meldaria.stub.WatchdogServerStub;

/**
 * What the tests share: the stand-in server, the service started as Android starts it, and
 * waiting on the main looper.
 */
final class TestSupport {

    static final String USER = "owner";

    static final String PASSWORD = "secret";

    private TestSupport() {
    }

    /**
     * Starts the stand-in server with one account and points the app at it.
     */
    static WatchdogServerStub server(MeldariaApplication a) throws IOException {
        // Port 0 lets the system pick a free port; getBaseUrl reads the one actually bound.
        WatchdogServerStub server = new WatchdogServerStub(0);
        server.addAccount(USER, PASSWORD);
        a.setString(ServicesConnector.SERVER_URL_KEY, server.getBaseUrl());
        return server;
    }

    /**
     * @return a local port that nothing listens on
     */
    static int freePort() throws IOException {
        // The socket closes on return, so the port is left with nothing listening and connections
        // to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Creates and starts the service that the activity asked for, on a phone with an
     * accelerometer; binding the beep service gives a running one.
     */
    static WatchdogService startService(MainActivity activity) {
        BeepService beepService = Robolectric.buildService(BeepService.class).create().get();
        // Robolectric hands this binder to any bindService call for BeepService; without it the
        // binding never connects.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, BeepService.class), beepService.onBind(null));
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Added only when missing, so a second call in one test does not register another
        // accelerometer.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        // This takes the intent off the queue, so the activity must have started the service since
        // the last call.
        Intent intent = shadowOf(activity).getNextStartedService();
        // Start id 1 and no flags, as for a first start.
        return Robolectric.buildService(WatchdogService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Runs the main looper until the condition holds; fails after 30 s.
     */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met in 30 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The pause gives threads off the main looper time to post their results before the
            // next run.
            Thread.sleep(20);
        }
    }
}
