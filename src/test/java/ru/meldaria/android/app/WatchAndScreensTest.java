/*
 * Drives the main activity screens of a signed-up phone under Robolectric: switching the watch on
 * and off, settings, help, the hidden debug mode with track saving, restart after a crash, and
 * energy saving. Most tests begin with start(), which also creates the watchdog service through
 * TestSupport and keeps it in a field so that tearDown can stop it. Waits go either through
 * idle(), which runs what the main looper has due now, or through TestSupport.idleUntil, which
 * repeats that until a condition holds.
 */
package ru.meldaria.android.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.meldaria.i.support.AppStatesEnum;

@RunWith(RobolectricTestRunner.class)
public class WatchAndScreensTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MeldariaApplication app;

    private WatchdogService service;

    private Thread.UncaughtExceptionHandler handler;

    /** A signed-up phone; its server is a closed local port. */
    @Before
    public void setUp() throws Exception {
        // The default handler is saved here and put back in tearDown, so a handler set during one
        // test does not carry over into the next.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        app = (MeldariaApplication) RuntimeEnvironment.getApplication();
        // freePort closes its socket before returning, so this URL names a loopback port that
        // nothing listens on.
        app.setString(ServicesConnector.SERVER_URL_KEY, "http://127.0.0.1:" + TestSupport.freePort());
        // With the sign-up flag off and state CASO, every test starts from a signed-up phone whose
        // watch is off, which is the state assertSwitchedOff checks for.
        app.setBoolean("first-sign-up", false);
        app.setAppState(AppStatesEnum.CASO);
    }

    @After
    public void tearDown() {
        // The crash test can fail before it assigns the field, and a test may already have stopped
        // the service, so only a running service is stopped here.
        if (service != null && !service.isStopped()) {
            service.stop();
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void switchOnNeedsValidKeyThenLocksAndCountsDown() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.switch_on_button).performClick();
        idle();
        // The message is the first child of the modal's view. It is compared with
        // Html.fromHtml(...).toString(), which is the resource text with its markup removed.
        AlertDialog modal = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = (TextView) ((ViewGroup) shadowOf(modal).getView()).getChildAt(0);
        assertEquals(Html.fromHtml(activity.getString(R.string.expired_user_key)).toString(),
                message.getText().toString());
        assertNotEquals(AppStatesEnum.CAC, app.getAppState());
        assertTrue(service.isStopped());

        // Calling switchOnWatch() directly turns the watch on, where the button click did not. The
        // regex waits for a countdown from 0:00 to 0:39, such as 0:30, with optional trailing
        // spaces.
        activity.switchOnWatch();
        TestSupport.idleUntil(() -> text(activity, R.id.whatchdog_status_text).matches("0:[0-3]\\d\\s*"));
        assertEquals(AppStatesEnum.CAC, app.getAppState());
        assertFalse(service.isStopped());
        assertTrue(app.hasCheckPoint());
        assertLogo(activity, R.drawable.lock);
        // 2 h plus 30 s gives 7200000 + 30000 = 7230000 ms.
        assertEquals(TimeUnit.HOURS.toMillis(2) + TimeUnit.SECONDS.toMillis(30), service.getRestTTLForWatchInMillis());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.charge_us_bar).getVisibility());
        assertTrue(text(activity, R.id.timer_text).contains("2:00"));
    }

    @Test
    public void switchOffByClickAndByLongPress() throws Exception {
        MainActivity activity = start();
        activity.switchOnWatch();
        activity.findViewById(R.id.switch_off_button).performClick();
        assertSwitchedOff(activity);

        activity.switchOnWatch();
        assertEquals(AppStatesEnum.CAC, app.getAppState());
        // performLongClick returns true only when a long-click listener handled the press, so this
        // also checks that the button has one.
        assertTrue(activity.findViewById(R.id.switch_off_button).performLongClick());
        assertSwitchedOff(activity);
    }

    @Test
    public void settingsAreStoredAndMarkedForSignIn() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.settings_text).performClick();
        type(activity, R.id.mobile_agent_name_editor, "Garage car");
        type(activity, R.id.phone_number_editor, "+79001234567");
        CheckBox energy = activity.findViewById(R.id.energy_saving_mode_checkbox);
        energy.performClick();
        CheckBox dialer = activity.findViewById(R.id.manage_with_dialer_checkbox);
        dialer.performClick();
        // Each value is read back right after setText with no further action, so these checks hold
        // only if every editor stores on each text change.
        assertEquals("Garage car", app.getString(MainActivity.MOBILE_AGENT_NAME_EDITOR, ""));
        assertEquals("+79001234567", app.getString(MainActivity.PHONE_NUMBER_EDITOR, ""));
        // The boxes are compared with whatever state the click left, so the test does not depend
        // on their defaults.
        assertEquals(energy.isChecked(), app.getBoolean("enable-energy-saving-mode"));
        assertEquals(dialer.isChecked(), app.getBoolean("manage-with-dialer"));

        activity.findViewById(R.id.additional_settings_text).performClick();
        type(activity, R.id.asd_angle_editor, "2.5");
        assertEquals(2.5f, app.getFloat("critical-angle"), 0f);
        // Unparsable text stores 1.7 instead of keeping the earlier 2.5.
        type(activity, R.id.asd_angle_editor, "x");
        assertEquals(1.7f, app.getFloat("critical-angle"), 0f);
        type(activity, R.id.asd_acceleration_editor, "30");
        assertEquals(30f, app.getFloat("max-acc"), 0f);
        // Minutes and seconds are stored as one delay: 1 * 60 + 5 = 65 s.
        type(activity, R.id.wssd_minutes_editor, "1");
        type(activity, R.id.wssd_seconds_editor, "5");
        assertEquals(65, app.getInt("watchdog-service-start-delay-in-seconds"));

        // Every setting changed above must be among the keys that getMemoryVersions() returns;
        // containsAll lets the set hold other keys too.
        assertTrue(app.getMemoryVersions().containsAll(Arrays.asList("mobile-agent-name", "alert-phone-number",
                "enable-energy-saving-mode", "manage-with-dialer", "critical-angle", "max-acc",
                "watchdog-service-start-delay-in-seconds")));
    }

    @Test
    public void helpShowsInstructionsAndCloses() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.short_help_text).performClick();
        // The help text must contain the Russian word for switching on.
        assertTrue(text(activity, R.id.help_text).contains("Включение"));

        activity.findViewById(R.id.help_close_button).performClick();
        // After closing, the main screen is back, so findViewById finds the switch-on button and
        // returns null for help_text.
        assertNotNull(activity.findViewById(R.id.switch_on_button));
        assertNull(activity.findViewById(R.id.help_text));
    }

    @Test
    public void debugModeSettingsAndSavedTrack() throws Exception {
        MainActivity activity = start();
        View statusBar = activity.findViewById(R.id.status_bar_text);
        // Seven clicks on the status bar are what turn debug mode on; the idle lets posted work
        // finish before the check.
        for (int i = 0; i < 7; i++) {
            statusBar.performClick();
        }
        idle();
        assertTrue(app.isDebugMode());
        View sendLog = activity.findViewById(R.id.send_log_button);
        assertEquals(View.VISIBLE, sendLog.getVisibility());

        // A short click opens a dialog whose children 1 and 3 are editors. As the checks after
        // pressing OK show, child 1 sets max-acc and child 3 sets critical-angle.
        sendLog.performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup editors = (ViewGroup) shadowOf(settings).getView();
        ((TextView) editors.getChildAt(1)).setText("30");
        ((TextView) editors.getChildAt(3)).setText("3");
        press(settings);
        assertEquals(30f, app.getFloat("max-acc"), 0f);
        assertEquals(3f, app.getFloat("critical-angle"), 0f);

        // A folder target gets one file named event12- plus 14 digits and .json, whose JSON holds
        // cls 12; DBLinksTest shows that 12 is the id of EventClassesEnum.STDE.
        File folder = tmp.newFolder("tracks");
        saveTrack(activity, folder);
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("event12-\\d{14}\\.json"));
        assertTrue(new String(Files.readAllBytes(saved[0].toPath()), UTF_8).contains("\"cls\":12"));

        // A plain file as target stays empty and nothing else is written: the temporary root still
        // holds only tracks and plain.txt, and tracks still holds one file.
        File plain = tmp.newFile("plain.txt");
        saveTrack(activity, plain);
        assertEquals(0, plain.length());
        assertEquals(2, tmp.getRoot().list().length);
        assertEquals(1, folder.list().length);
    }

    @Test
    public void crashRestartsAndRestoreKeepsExpiryCheck() throws Exception {
        MainActivity crashed = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The handler is called directly. It must start MainActivity again, with the exception
        // message and the stack trace as extras.
        new MeldariaRuntimeExceptionHandler(crashed, MainActivity.class)
                .uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        Intent restart = shadowOf(crashed).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("boom", restart.getStringExtra("uncaughtException"));
        assertTrue(restart.getStringExtra("stacktrace").contains("RuntimeException: boom"));

        // The watch is set to on (CAC) with a check point, so the restored activity starts from a
        // switched-on phone.
        app.setAppState(AppStatesEnum.CAC);
        app.setCheckPoint(true);
        // The activity built from the restart intent must write the stacktrace extra, byte for
        // byte, to STACK_TRACE_FILE_NAME in the files folder.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        File trace = new File(app.getFilesDir(), MainActivity.STACK_TRACE_FILE_NAME);
        assertEquals(restart.getStringExtra("stacktrace"), new String(Files.readAllBytes(trace.toPath()), UTF_8));

        // Once the looper is idle, the restored watch must have fallen back from CAC to CASO, with
        // the service stopped.
        service = TestSupport.startService(activity);
        idle();
        assertEquals(AppStatesEnum.CASO, app.getAppState());
        assertTrue(service.isStopped());
    }

    @Test
    public void energySavingTurnsAirplaneModeOnAfterCountdown() throws Exception {
        app.setBoolean("enable-energy-saving-mode", true);
        // A 1 s start delay keeps the countdown short. idleUntil then waits up to 30 s, first for
        // airplane mode and then for the watch status text.
        app.setInt("watchdog-service-start-delay-in-seconds", 1);
        MainActivity activity = start();
        assertFalse(new AirplaneMode(app).isEnabled());

        activity.switchOnWatch();
        TestSupport.idleUntil(() -> new AirplaneMode(app).isEnabled());
        TestSupport.idleUntil(() -> text(activity, R.id.whatchdog_status_text).equals(activity.getString(R.string.watch)));
    }

    /**
     * The activity must be set up first, because the service is built from the intent that its
     * setup started.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = TestSupport.startService(activity);
        return activity;
    }

    /**
     * Waits for the not-watch status text, then checks everything a switch-off must undo: state
     * CASO, a stopped service, no check point and the unlock logo.
     */
    private void assertSwitchedOff(MainActivity activity) throws Exception {
        String notWatch = activity.getString(R.string.not_watch);
        TestSupport.idleUntil(() -> text(activity, R.id.whatchdog_status_text).equals(notWatch));
        assertEquals(AppStatesEnum.CASO, app.getAppState());
        assertTrue(service.isStopped());
        assertFalse(app.hasCheckPoint());
        assertLogo(activity, R.drawable.unlock);
    }

    /**
     * Compares the resource id that Robolectric's drawable shadow records for the logo's drawable.
     */
    private void assertLogo(MainActivity activity, int drawableId) {
        Logo logo = activity.findViewById(R.id.app_state_logo);
        assertEquals(drawableId, shadowOf(logo.getLogo()).getCreatedFromResId());
    }

    /**
     * A long click opens the save dialog; the path goes into its first child before OK is pressed.
     */
    private void saveTrack(MainActivity activity, File target) {
        assertTrue(activity.findViewById(R.id.send_log_button).performLongClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(target.getPath());
        press(dialog);
    }

    /**
     * Idling after the click lets the work the button posts to the main looper run before the
     * caller asserts.
     */
    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void type(MainActivity activity, int editorId, String value) {
        ((TextView) activity.findViewById(editorId)).setText(value);
    }

    private static String text(MainActivity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * Runs only tasks the main looper has due now; work on other threads needs
     * TestSupport.idleUntil.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
