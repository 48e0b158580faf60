/*
 * Robolectric tests that run the app against a WatchdogServerStub. One test feeds synthetic
 * accelerometer samples from a background thread straight into the service's listener. It then
 * checks the car states, the status texts and the events that reach the server, first for knocks
 * and then for a slow tilt. The other test writes UserCommand JSON to the service's TCP command
 * port and checks the JSON answers, closed connections and app states. The helpers share one
 * ObjectMapper, and the socket helper reads until the answer parses.
 */
package ru.meldaria.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import ru.meldaria.i.IMobileAgentProfile;
import ru.meldaria.i.support.AppStatesEnum;
import ru.meldaria.i.support.CarStatesEnum;
import ru.meldaria.i.support.DBLinks;
import ru.meldaria.i.support.EventClassesEnum;
import ru.meldaria.j.EventWithAtach;
import ru.meldaria.j.UserCommand;
import ru.meldaria.stub.WatchdogServerStub;

@RunWith(RobolectricTestRunner.class)
public class AlertAndCommandsTest {

    /**
     * Shared by send() for writing commands and reading answers; an ObjectMapper can be reused
     * across calls once configured.
     */
    private static final ObjectMapper OM = new ObjectMapper();

    /** Accelerometer samples every 10 ms: gravity, tiny noise, an optional knock and tilt. */
    private static final class Feeder extends Thread {
        final WatchdogService w;
        /**
         * Fixed seed, so the noise sequence is the same on every run.
         */
        final Random random = new Random(1);
        /**
         * Written by the test thread and read by the feeder loop; volatile makes the stop visible
         * to the loop.
         */
        volatile boolean running = true;
        /**
         * Each pending knock adds 30 to z of one sample, and the feeder counts it down.
         */
        volatile int knocks;
        /**
         * Target angle in degrees, set by the test; angle below moves toward it and is touched
         * only by the feeder thread.
         */
        volatile double tilt;
        double angle;

        Feeder(WatchdogService w) {
            this.w = w;
        }

        private float noise() {
            // nextFloat is in [0, 1), so the noise is in [-0.02, 0.02).
            return (random.nextFloat() - 0.5f) * 0.04f;
        }

        @Override
        public void run() {
            while (running) {
                // Tilts 0.1 degree a sample (10 degrees a second), slow as a jack.
                angle += Math.max(-0.1, Math.min(0.1, tilt - angle));
                double r = Math.toRadians(angle);
                // Gravity 9.81 is split between x and z by the angle: at 0 degrees (0, 0, 9.81),
                // at 20 degrees about (3.36, 0, 9.22), plus noise on each axis.
                float[] v = {(float) (9.81 * Math.sin(r)) + noise(), noise(), (float) (9.81 * Math.cos(r)) + noise()};
                if (knocks > 0) {
                    // With knocks = 3, three consecutive samples carry the spike.
                    v[2] += 30;
                    knocks--;
                }
                // Calls the listener directly on this thread, so the samples skip SensorManager;
                // nanoTime gives their timestamps.
                w.sensorEventListener.pushValues(System.nanoTime(), v);
                try {
                    // About 100 samples per second.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread.
                    return;
                }
            }
        }
    }

    @Test
    public void pokeAndTiltRaiseAlertsAndSendEvents() throws Exception {
        // setup() runs create, start, resume and visible on the activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MeldariaApplication app = activity.getA();
        WatchdogServerStub server = TestSupport.server(app);
        // An accelerometer resolving 0.01 m/s^2, as common phone sensors do.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ReflectionHelpers.setField(sensor, "mResolution", 0.01f);
        // The sensor is added before the service is started, so it is already present when the
        // service starts.
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        WatchdogService service = TestSupport.startService(activity);

        ((EditText) activity.findViewById(R.id.user_name_editor)).setText(TestSupport.USER);
        ((EditText) activity.findViewById(R.id.password_editor)).setText(TestSupport.PASSWORD);
        // Signs up through the screen; the switch-on button appearing marks that sign-up went
        // through.
        activity.findViewById(R.id.sign_up_button).performClick();
        TestSupport.idleUntil(() -> activity.findViewById(R.id.switch_on_button) != null);
        // The three settings below shorten the waits to 1 s, and a critical angle of 5 degrees
        // lets the 20-degree tilt later exceed it.
        app.setInt(IMobileAgentProfile.DELAY_PUSH_ALERT_EVENT_IN_SECONDS, 1);
        app.setInt(IMobileAgentProfile.WATCHDOG_SERVICE_START_DELAY_IN_SECONDS, 1);
        app.setFloat("critical-angle", 5);
        // No GPS fix in the garage, only the cell.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(7801, 23101);
        shadowOf(telephony).setCellLocation(cell);
        // "25001" is the operator code; the cell id 23101 is what the check below looks for.
        shadowOf(telephony).setNetworkOperator("25001");

        // Samples are already flowing when watch is switched on, so calibration has data.
        Feeder feeder = new Feeder(service);
        feeder.start();
        try {
            activity.switchOnWatch();
            // A null calibrationTimer marks that calibration has ended.
            TestSupport.idleUntil(() -> service.calibrationTimer == null);
            // Lets about 150 quiet samples pass after calibration; they must not change the state
            // from U.
            Thread.sleep(1500);
            assertEquals(CarStatesEnum.U, app.getCarState());
            // The drive-away check sees the last samples: a standing car, no -1 for an empty window.
            assertEquals(0, service.getAverageAccelerationForLastSecond(), 0.5);

            // Three spikes should move the first detection to CP and show the poke status.
            feeder.knocks = 3;
            TestSupport.idleUntil(() -> app.getFirstDetectionCarState() == CarStatesEnum.CP
                    && statusIs(activity, R.string.car_poke));
            short sate = DBLinks.link(EventClassesEnum.SATE);
            // Waits until events of all three classes, SAE, 12 and SATE, have arrived.
            TestSupport.idleUntil(() -> events(server).keySet().containsAll(
                    Arrays.asList(DBLinks.link(EventClassesEnum.SAE), (short) 12, sate)));
            assertEquals(CarStatesEnum.CP, app.getCarState());
            assertEquals("sensor-data-json", events(server).get((short) 12).getDescription());
            // The SATE content must carry the cell id set above, since GPS is off.
            assertTrue(new String(events(server).get(sate).getContent(), "UTF-8").contains("23101"));

            // Switching off and on starts a new calibration, after which the car state is U again.
            activity.findViewById(R.id.switch_off_button).performClick();
            activity.switchOnWatch();
            TestSupport.idleUntil(() -> service.calibrationTimer == null);
            Thread.sleep(1000);
            assertEquals(CarStatesEnum.U, app.getCarState());
            // The feeder reaches 5 degrees after about 50 samples (0.5 s) and 20 degrees after
            // about 2 s.
            feeder.tilt = 20;
            TestSupport.idleUntil(() -> app.getCarState() == CarStatesEnum.WS && statusIs(activity, R.string.steal_wheels));
            assertEquals(CarStatesEnum.WS, app.getFirstDetectionCarState());
            activity.findViewById(R.id.switch_off_button).performClick();
        } finally {
            // Stops and joins the feeder before the server stops, so no sample arrives after the
            // test, even when an assertion fails.
            feeder.running = false;
            feeder.join();
            server.stop();
        }
    }

    @Test
    public void userCommandsOverTcp() throws Exception {
        int port = TestSupport.freePort();
        MeldariaApplication app = (MeldariaApplication) RuntimeEnvironment.getApplication();
        // Prefs as after a sign-up of user 7 and agent 9, with the command port, committed before
        // the service starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("userId", 7).putLong("mobileAgentId", 9L)
                .putBoolean("first-sign-up", false).putInt(WatchdogService.UC_PORT_KEY, port).commit();
        WatchdogServerStub server = TestSupport.server(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WatchdogService service = TestSupport.startService(activity);
        try {
            app.getOffscreenExecutor().switchOnWatch();
            assertEquals(AppStatesEnum.CAC, app.getAppState());
            // Type 4 from user 7 answers with JSON null and moves the app to CASO.
            assertTrue(send(port, 7, 4).isNull());
            assertEquals(AppStatesEnum.CASO, app.getAppState());

            // Type 3 is refused with error id -1, and the state is left as it was.
            JsonNode refused = send(port, 7, 3);
            assertEquals(-1, refused.get("error-message").get("id").asLong());
            assertEquals(AppStatesEnum.CASO, app.getAppState());
            assertTrue(service.isStopped());

            // Set directly, so type 5 must answer these exact integers.
            service.lat = 55751244;
            service.lon = 37618423;
            JsonNode location = send(port, 7, 5);
            assertEquals(55751244, location.get("lat").asInt());
            assertEquals(37618423, location.get("lon").asInt());

            // User 8 differs from the stored user 7, so the connection closes without an answer.
            assertNull(send(port, 8, 5));
            // Args of plain values are read; an object of another class closes the connection.
            assertEquals(55751244, send(port, 7, 5, "now", 1).get("lat").asInt());
            assertNull(send(port, 7, 5, new Date()));
        } finally {
            service.onDestroy();
            server.stop();
        }
        // Binding succeeds only if onDestroy released the command port; otherwise the constructor
        // throws.
        new ServerSocket(port).close();
    }

    private static boolean statusIs(MainActivity activity, int stringId) {
        TextView status = (TextView) activity.findViewById(R.id.whatchdog_status_text);
        // contentEquals, because getText returns a CharSequence that may not be a String.
        return activity.getString(stringId).contentEquals(status.getText());
    }

    /** The events the stand-in got, the last of each class. */
    private static Map<Short, EventWithAtach> events(WatchdogServerStub server) {
        Map<Short, EventWithAtach> events = new HashMap<Short, EventWithAtach>();
        for (EventWithAtach event : server.getEvents()) {
            // A later event of the same class replaces an earlier one.
            events.put(event.getEventClassId(), event);
        }
        return events;
    }

    /** Sends one command of agent 9 over TCP: the JSON answer, or null when the connection is closed. */
    private static JsonNode send(int port, int userId, int typeId, Object... args) throws IOException {
        UserCommand command = new UserCommand();
        command.setUserId(userId);
        command.setMobileAgentId(9);
        command.setUserCommandTypeId((short) typeId);
        if (args.length > 0) {
            // All arguments go in as one Object[] through a single writeObject call.
            ByteArrayOutputStream serializedArgs = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(serializedArgs)) {
                out.writeObject(args);
            }
            command.setArgs(serializedArgs.toByteArray());
        }
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // A read that gets nothing for 10 s throws SocketTimeoutException instead of hanging
            // the test.
            socket.setSoTimeout(10000);
            // Plain JSON with no length prefix or terminator, and the output side stays open.
            socket.getOutputStream().write(OM.writeValueAsBytes(command));
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Tries to parse everything read so far after each chunk; an answer split in two
            // chunks fails the first parse and succeeds on the second.
            for (int n; (n = socket.getInputStream().read(buffer)) >= 0; ) {
                answer.write(buffer, 0, n);
                try {
                    return OM.readTree(answer.toString("UTF-8"));
                } catch (IOException incomplete) {
                    // Read on.
                }
            }
            // The stream ended with no complete JSON, including the case of a close with no data.
            return null;
        }
    }
}
