/*
 * Robolectric tests of the app's exchanges with a WatchdogServerStub. They cover sign-up from the
 * screen and through UITaskFactory, errors shown in the network status text, watch-on and
 * GPS-correction events, and sign-in sending changed settings. Each test gets a fresh server and
 * activity from setUp. tearDown destroys the service only when a test started one, and always
 * stops the server. call() turns the After callbacks into a return code by waiting until one of
 * them has run, and awaitEvents waits for the server's event list to grow.
 */
package ru.meldaria.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.function.Consumer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.meldaria.g.Locations;
import ru.meldaria.i.IMobileAgent;
import ru.meldaria.i.support.AppStatesEnum;
import ru.meldaria.i.support.DBLinks;
import ru.meldaria.i.support.EventClassesEnum;
import ru.meldaria.j.EventWithAtach;
import ru.meldaria.stub.WatchdogServerStub;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {

    private MeldariaApplication app;
    private WatchdogServerStub server;
    private MainActivity activity;
    private WatchdogService service;

    @Before
    public void setUp() throws Exception {
        app = (MeldariaApplication) RuntimeEnvironment.getApplication();
        server = TestSupport.server(app);
        app.setInt(WatchdogService.UC_PORT_KEY, 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears dialogs shown while building the activity, so the count checked later covers only
        // the sign-up.
        ShadowDialog.reset();
    }

    @org.junit.After
    public void tearDown() {
        // Only tests that start the service set this field.
        if (service != null) {
            service.onDestroy();
        }
        server.stop();
    }

    @Test
    public void signUpStoresIdsShowsMessageAndRepeatKeepsTheAgent() throws Exception {
        signUpOnScreen(TestSupport.USER, TestSupport.PASSWORD);
        TestSupport.idleUntil(() -> activity.findViewById(R.id.switch_on_button) != null);
        // Waits 500 ms more so that a late second dialog would be counted.
        settle();

        WatchdogServerStub.Agent agent = server.getAgents().get(0);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The ids the server assigned are kept in default shared preferences.
        assertEquals(agent.userId, preferences.getInt("userId", 0));
        assertEquals(agent.id, preferences.getLong("mobileAgentId", 0));
        assertFalse(app.getBoolean("first-sign-up"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String name = app.getString(MainActivity.MOBILE_AGENT_NAME_EDITOR, null);
        ViewGroup message = (ViewGroup) shadowOf(dialog).getView();
        // The dialog's first child shows the agent name that MainActivity stored.
        assertTrue(((TextView) message.getChildAt(0)).getText().toString().contains(name));
        assertEquals("", app.getString("incoming-message", ""));

        // Signing up again sends the stored key: the server keeps the same agent.
        assertEquals(0, call(after -> UITaskFactory.signUp(app, TestSupport.USER, TestSupport.PASSWORD, name, after)));
        // Still one agent after the second sign-up.
        assertEquals(1, server.getAgents().size());
    }

    @Test
    public void signUpErrorsAreShown() throws Exception {
        signUpOnScreen("", TestSupport.PASSWORD);
        TestSupport.idleUntil(() -> "Введите имя и пароль".equals(networkStatus()));
        // The empty name is caught before any request reaches the server.
        assertTrue(server.getAgents().isEmpty());

        signUpOnScreen(TestSupport.USER, "wrong");
        TestSupport.idleUntil(() -> "Ошибка авторизации".equals(networkStatus()));
        // Rechecks after the wait, so that no late status overwrites the error.
        settle();
        assertEquals("Ошибка авторизации", networkStatus());
        assertTrue(server.getAgents().isEmpty());

        // A port from freePort with no server started on it, so the connection fails and the
        // status shows the authorization text.
        app.setString(ServicesConnector.SERVER_URL_KEY, "http://127.0.0.1:" + TestSupport.freePort());
        signUpOnScreen(TestSupport.USER, TestSupport.PASSWORD);
        String authorization = activity.getString(R.string.authorization);
        TestSupport.idleUntil(() -> authorization.equals(networkStatus()));
    }

    @Test
    public void watchOnAndCorrectionLocationEventsReachTheServer() throws Exception {
        assertEquals(0, call(after -> UITaskFactory.signUp(app, TestSupport.USER, TestSupport.PASSWORD, "car", after)));
        service = TestSupport.startService(activity);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(7001, 12345);
        shadowOf(telephony).setCellLocation(cell);
        shadowOf(telephony).setNetworkOperator("25001");
        // Called after the cell and operator are set, so the service holds them before the event
        // is sent.
        service.updateLocation();

        long before = System.currentTimeMillis();
        UITaskFactory.sendWatchOnEvent(app, null);
        EventWithAtach watchOn = awaitEvents(1).get(0);
        assertEquals(DBLinks.link(EventClassesEnum.UPSONBIAOMA), watchOn.getEventClassId());
        // The send time may lag the clock by up to 1 s.
        assertTrue(watchOn.getTime().getTime() >= before - 1000);
        // "25001" splits into MCC 250 (first three digits) and MNC 1.
        assertEquals(250, watchOn.getMcc());
        assertEquals(1, watchOn.getMnc());
        assertEquals(7001, watchOn.getLac());
        assertEquals(12345, watchOn.getCid());
        JsonNode status = new ObjectMapper().readTree(watchOn.getContent());
        assertEquals(DBLinks.link(AppStatesEnum.CAC), status.get("app-state-id").getIntValue());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.751244);
        fix.setLongitude(37.618423);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        // The fix is passed straight to the service's single-update listener, with no
        // LocationManager involved.
        service.singleUpdateLocationListener.onLocationChanged(fix);
        EventWithAtach correction = awaitEvents(2).get(1);
        assertEquals(DBLinks.link(EventClassesEnum.MASCLE), correction.getEventClassId());
        assertTrue(correction.getTime().getTime() >= before - 1000);
        assertEquals(Locations.integerLatitude(55.751244), correction.getLat());
        assertEquals(Locations.integerLongitude(37.618423), correction.getLon());
        // Accuracy 20 arrives as 2000, 100 times the metres value.
        assertEquals(2000, correction.getAcc());
        // A GPS correction carries no GSM location.
        assertNull(correction.gsmLocation);
    }

    @Test
    public void signInSendsSettingsChangedOnThePhone() throws Exception {
        assertEquals(0, call(after -> UITaskFactory.signUp(app, TestSupport.USER, TestSupport.PASSWORD, "car", after)));
        app.setString(MainActivity.PHONE_NUMBER_EDITOR, "+79001234567");
        // Marks the phone-number key as changed, so sign-in sends it.
        app.setMemoryVersion(IMobileAgent.ALERT_PHONE_NUMBER_KEY);

        assertEquals(0, call(after -> UITaskFactory.signIn(app, after)));
        assertEquals("+79001234567", server.getAgents().get(0).properties.get(IMobileAgent.ALERT_PHONE_NUMBER_KEY));
        // A successful sign-in clears the changed-settings list.
        assertTrue(app.getMemoryVersions().isEmpty());
    }

    private void signUpOnScreen(String name, String password) {
        ((EditText) activity.findViewById(R.id.user_name_editor)).setText(name);
        ((EditText) activity.findViewById(R.id.password_editor)).setText(password);
        activity.findViewById(R.id.sign_up_button).performClick();
    }

    /**
     * Runs the main looper for a while, so that a late result would show.
     */
    private static void settle() throws Exception {
        // Keeps the looper running for 500 ms.
        long end = System.currentTimeMillis() + 500;
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
    }

    private String networkStatus() {
        return ((TextView) activity.findViewById(R.id.network_status_text)).getText().toString();
    }

    /**
     * Starts a task with a callback and returns its code once the callback ran.
     */
    private int call(Consumer<After> start) throws Exception {
        // MIN_VALUE means that no callback has run yet; the one-element array lets the anonymous
        // After write the result.
        final int[] code = {Integer.MIN_VALUE};
        start.accept(new After(activity) {
            @Override
            public void success() {
                // Success maps to 0 and failure to its own code.
                code[0] = 0;
            }

            @Override
            public void failure(int returnCode) {
                code[0] = returnCode;
            }
        });
        TestSupport.idleUntil(() -> code[0] != Integer.MIN_VALUE);
        return code[0];
    }

    private List<EventWithAtach> awaitEvents(int count) throws Exception {
        // Waits for at least count events and returns all of them in arrival order, which the
        // callers index.
        TestSupport.idleUntil(() -> server.getEvents().size() >= count);
        return server.getEvents();
    }
}
