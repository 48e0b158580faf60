/*
 * Talks to the server by posting JSON over HTTP to a base URL plus a service path; the URL comes
 * from the settings, falling back to a string resource, and every call goes through the private
 * post method. Sign-up and sign-in both end in store, which writes the session id, the profile and
 * selected properties into shared preferences, keeping values the user changed on the phone since
 * the last sign-in. The event senders build an EventWithAtach, optionally with a packed GPS or GSM
 * location, and push it with the stored session id as a query parameter; until a sign-in stores a
 * sid, that parameter is 0.
 */
package ru.meldaria.android.app;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import ru.meldaria.i.IMobileAgent;
import ru.meldaria.i.IMobileAgentProfile;
import ru.meldaria.i.IMobileAgentState;
import ru.meldaria.i.support.DBLinks;
import ru.meldaria.i.support.EventClassesEnum;
import ru.meldaria.i.support.ServicesEnum;
import ru.meldaria.j.EventWithAtach;
import ru.meldaria.j.SKey;
import ru.meldaria.j.SignInMaRequest;
import ru.meldaria.j.SignInMaResponse;
import ru.meldaria.j.SignUpMa;

/**
 * Calls of the server: JSON posted to its base URL plus a {@link ServicesEnum} path.
 */
public class ServicesConnector {

    /**
     * Key of the server's base URL; the default is the string resource server_url.
     */
    public static final String SERVER_URL_KEY = "server-url";

    /**
     * Preference key of the session id taken from the last sign-in answer and sent with each
     * pushed event.
     */
    static final String SID_KEY = "sid";

    /**
     * Preference key of the user key, kept as Base64 text without line wraps and sent back on the
     * next sign-up.
     */
    static final String SKEY_VALUE_KEY = "skey-value";

    /**
     * Properties of the sign-in request and answer, by the settings that hold them.
     */
    private static final Map<String, String> PROPERTY_SETTINGS = new HashMap<String, String>();

    static {
        // The agent name and the alert number are kept under the main screen's editor keys rather
        // than their property names; settingOf uses this map both when signIn reads settings and
        // when store writes them.
        PROPERTY_SETTINGS.put(IMobileAgent.MOBILE_AGENT_NAME_KEY, MainActivity.MOBILE_AGENT_NAME_EDITOR);
        PROPERTY_SETTINGS.put(IMobileAgent.ALERT_PHONE_NUMBER_KEY, MainActivity.PHONE_NUMBER_EDITOR);
    }

    private final MeldariaApplication a;

    private final ObjectMapper om = new ObjectMapper();

    public ServicesConnector(MeldariaApplication a) {
        this.a = a;
    }

    /**
     * Signs the mobile agent up with the name and password of the user's account.
     *
     * @param mobileAgentState the state made by {@link Hardwares#getState}, or null
     * @return 0, or a {@link NetworkErrors} code
     */
    public int signUp(String userName, byte[] passwordHash, String mobileAgentName, long imei,
            IMobileAgentState mobileAgentState) throws IOException {
        // A given state is reused as the request itself, so it has to be a SignUpMa at run time or
        // the cast throws ClassCastException.
        SignUpMa request = mobileAgentState != null ? (SignUpMa) mobileAgentState : new SignUpMa();
        // The first-sign-up flag is read here and is set to false only after the server answers
        // with a key.
        request.setFirstSignup(a.getBoolean("first-sign-up"));
        request.setName(userName);
        request.setPasswordHash(passwordHash);
        String sKeyValue = a.getString(SKEY_VALUE_KEY, null);
        if (sKeyValue != null) {
            // A stored key is decoded with the same NO_WRAP flag used when it is saved below.
            request.setSKeyValue(Base64.decode(sKeyValue, Base64.NO_WRAP));
        }
        request.setImei(imei);
        request.setMobileAgentName(mobileAgentName);
        try {
            SKey sKey = post(ServicesEnum.KSSU.PATH, request, SKey.class);
            // A missing key and a missing nested sign-in answer both count as a null response, and
            // nothing is stored.
            if (sKey == null || sKey.getCurrentSignInMaResponse() == null) {
                return NetworkErrors.NULL_RESPONSE.code;
            }
            // The ids, the key and the cleared first-sign-up flag are committed before store
            // writes the profile in a second commit.
            a.getPreferences().edit()
                    .putInt("userId", sKey.getUserId())
                    .putLong("mobileAgentId", sKey.getMobileAgentId())
                    .putString(SKEY_VALUE_KEY, Base64.encodeToString(sKey.getValue(), Base64.NO_WRAP))
                    .putBoolean("first-sign-up", false)
                    .commit();
            store((SignInMaResponse) sKey.getCurrentSignInMaResponse());
            return 0;
        } catch (UnknownHostException e) {
            return NetworkErrors.NO_INTERNET.code;
        }
    }

    /**
     * Signs in with the stored ids and sends the settings changed on the phone since.
     *
     * @return 0, or a {@link NetworkErrors} code
     */
    public int signIn() throws IOException {
        SharedPreferences preferences = a.getPreferences();
        SignInMaRequest request = new SignInMaRequest();
        // Without an earlier sign-up, both ids default to 0.
        request.setUserId(preferences.getInt("userId", 0));
        request.setMobileAgentId(preferences.getLong("mobileAgentId", 0));
        Map<String, Object> properties = new HashMap<String, Object>();
        Map<String, ?> settings = preferences.getAll();
        // Only names reported as changed on the phone are sent, each read from its setting key;
        // the alert number property, for instance, is read from the phone editor's setting, and a
        // missing setting sends null.
        for (String name : a.getMemoryVersions()) {
            properties.put(name, settings.get(settingOf(name)));
        }
        request.setProperties(properties);
        try {
            SignInMaResponse response = post(ServicesEnum.KSSI.PATH, request, SignInMaResponse.class);
            if (response == null) {
                return NetworkErrors.NULL_RESPONSE.code;
            }
            // This is reached only after a non-null answer; a null answer or an exception skips
            // it.
            a.clearMemoryVersions();
            store(response);
            return 0;
        } catch (UnknownHostException e) {
            return NetworkErrors.NO_INTERNET.code;
        }
    }

    /**
     * Maps a property name to its preference key, falling back to the name itself when
     * PROPERTY_SETTINGS has no entry for it.
     */
    private static String settingOf(String name) {
        String setting = PROPERTY_SETTINGS.get(name);
        return setting != null ? setting : name;
    }

    /**
     * Stores the sid, the profile and the properties of a sign-in answer; a setting changed on
     * the phone since the last sign-in keeps the phone's value.
     */
    private void store(SignInMaResponse response) {
        Set<String> changed = a.getMemoryVersions();
        SharedPreferences.Editor editor = a.getPreferences().edit();
        // The sid is overwritten unconditionally, even when the answer carries 0.
        editor.putLong(SID_KEY, response.getA());
        // A zero agent id in the answer leaves the stored id untouched.
        if (response.getMobileAgentId() != 0) {
            editor.putLong("mobileAgentId", response.getMobileAgentId());
        }
        if (!changed.contains("critical-angle")) {
            editor.putFloat("critical-angle", response.getAsdMaxAngle());
        }
        if (!changed.contains("max-acc")) {
            editor.putFloat("max-acc", response.getAsdMaxAcceleration());
        }
        if (!changed.contains(IMobileAgentProfile.WATCHDOG_SERVICE_START_DELAY_IN_SECONDS)) {
            editor.putInt(IMobileAgentProfile.WATCHDOG_SERVICE_START_DELAY_IN_SECONDS,
                    response.getWatchdogServiceStartDelayInSeconds());
        }
        if (!changed.contains(IMobileAgentProfile.ENABLE_ENERGY_SAVING_MODE)) {
            editor.putBoolean(IMobileAgentProfile.ENABLE_ENERGY_SAVING_MODE, response.isEnableEnergySavingMode());
        }
        // The push-alert delay has no changed-on-phone check, so the server's value always
        // replaces it.
        editor.putInt(IMobileAgentProfile.DELAY_PUSH_ALERT_EVENT_IN_SECONDS, response.getDelayPushAlertEventInSeconds());
        Map<String, Object> properties = response.getProperties();
        if (properties != null) {
            // Only these three properties are copied, as strings under their setting keys; a null
            // value or a change made on the phone skips one.
            for (String name : new String[] {IMobileAgent.INCOMING_MESSAGE_KEY,
                    IMobileAgent.ALERT_PHONE_NUMBER_KEY, IMobileAgent.MOBILE_AGENT_NAME_KEY}) {
                Object value = properties.get(name);
                if (value != null && !changed.contains(name)) {
                    editor.putString(settingOf(name), String.valueOf(value));
                }
            }
            Object minutes = properties.get(IMobileAgent.USER_KEY_EXPIRED_IN_MINUTES_KEY);
            if (minutes instanceof Number) {
                // The expiry is now plus the minutes in milliseconds, so 30 minutes gives now +
                // 1,800,000; a value that is not a Number leaves the old expiry.
                editor.putLong("expiredDate", System.currentTimeMillis() + ((Number) minutes).longValue() * 60000L);
            }
        }
        editor.commit();
    }

    public void sendMessageA(EventClassesEnum eventClass, String description, byte[] content, Date time)
            throws IOException {
        push(event(eventClass, description, content, time));
    }

    public void sendGpsMessageA(EventClassesEnum eventClass, String description, byte[] content,
            int lat, int lon, int alt, int acc, Date time) throws IOException {
        EventWithAtach event = event(eventClass, description, content, time);
        event.setLat(lat);
        event.setLon(lon);
        event.setAlt(alt);
        event.setAcc(acc);
        // Besides the separate fields, the same four values are packed into a 16-byte block.
        event.gpsLocation = pack(lat, lon, alt, acc);
        push(event);
    }

    public void sendGsmMessageA(EventClassesEnum eventClass, String description, byte[] content,
            int mcc, int mnc, int lac, int cid, Date time) throws IOException {
        EventWithAtach event = event(eventClass, description, content, time);
        event.setMcc(mcc);
        event.setMnc(mnc);
        event.setLac(lac);
        event.setCid(cid);
        // The GSM values are packed in the order mcc, mnc, lac, cid.
        event.gsmLocation = pack(mcc, mnc, lac, cid);
        push(event);
    }

    private static EventWithAtach event(EventClassesEnum eventClass, String description, byte[] content, Date time) {
        EventWithAtach event = new EventWithAtach();
        // The class id is the enum ordinal offset by DBLinks.
        event.setEventClassId(DBLinks.link(eventClass));
        event.setTime(time);
        event.setDescription(description);
        event.setContent(content);
        return event;
    }

    private static byte[] pack(int v0, int v1, int v2, int v3) {
        // ByteBuffer writes big-endian by default, so the four values fill bytes 0-3, 4-7, 8-11
        // and 12-15.
        return ByteBuffer.allocate(16).putInt(v0).putInt(v1).putInt(v2).putInt(v3).array();
    }

    private void push(EventWithAtach event) throws IOException {
        // A sid of 0 is sent when none is stored.
        String path = ServicesEnum.KSEPA.PATH + "?a=" + a.getPreferences().getLong(SID_KEY, 0);
        // Every null answer (non-200 status, empty body or error message) becomes an IOException,
        // so callers see either success or an exception.
        if (post(path, event, JsonNode.class) == null) {
            throw new IOException("Event refused");
        }
    }

    /**
     * Posts the request as JSON and reads the answer.
     *
     * @return the answer, or null when it is empty or an error message
     */
    private <T> T post(String path, Object request, Class<T> answerType) throws IOException {
        // A base URL in the settings overrides the bundled resource; the path is appended as it
        // is.
        String baseUrl = a.getString(SERVER_URL_KEY, a.getResources().getString(R.string.server_url));
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            // Connecting may take up to 10 s and reading up to 20 s; a timeout surfaces as an
            // IOException to the caller.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                om.writeValue(out, request);
            }
            // A status other than 200 returns null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            JsonNode answer;
            try (InputStream in = connection.getInputStream()) {
                answer = om.readTree(in);
            }
            // An answer object that holds error-message counts as a refusal and returns null
            // instead of being mapped to the answer type.
            if (answer == null || answer.isNull() || answer.has("error-message")) {
                return null;
            }
            return om.treeToValue(answer, answerType);
        } finally {
            // The connection is released in finally, on success, on null returns and on
            // exceptions.
            connection.disconnect();
        }
    }
}
