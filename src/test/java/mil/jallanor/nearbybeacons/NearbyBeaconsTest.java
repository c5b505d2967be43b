/*
 * Checks the example app end to end: each test drives the page's side through Cordova's bridge,
 * reports beacons with MessagesClient's static report methods and asserts on what results, namely
 * the web view's last script, the posted notifications, the toast and the broadcasts. startApp
 * builds a fresh ExampleApp before every test, and its constructor clears the process-wide
 * subscriptions. The tests require init before any event arrives and page events only for
 * registered kinds. A found beacon is shown as a notification, and tapping it hands the message to
 * the page.
 */
package mil.jallanor.nearbybeacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;

import com.google.android.gms.nearby.messages.BleSignal;
import com.google.android.gms.nearby.messages.Distance;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessagesClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NearbyBeaconsTest {
    /**
     * Texts keyed by message type; a type absent here, such as lamp, has no text.
     */
    private static final String TEXTS = "{\"door\": \"You are at the front door.\", \"hall\": \"You are in the main hall.\"}";
    private final Message door = new Message("front door".getBytes(), "fortbelvoir", "door");
    private ExampleApp app;
    private String launchUrl;

    @Before
    public void startApp() {
        app = new ExampleApp();
        // Kept so a test can assert that nothing new reached the web view.
        launchUrl = app.lastScript();
    }

    /** Asserts that the web view's last script dispatches the DOM event, and gives its message. */
    private JSONObject pageEvent(String eventType) throws Exception {
        // For OnLost the script must be javascript:var event = new CustomEvent("OnLost");
        // event.message = {...};document.dispatchEvent(event); cutting off both ends leaves the
        // JSON.
        String prefix = "javascript:var event = new CustomEvent(\"" + eventType + "\"); event.message = ";
        String suffix = ";document.dispatchEvent(event);";
        String script = app.lastScript();
        assertTrue(script, script.startsWith(prefix) && script.endsWith(suffix));
        return new JSONObject(script.substring(prefix.length(), script.length() - suffix.length()));
    }

    private void assertIsDoor(JSONObject message) throws Exception {
        assertEquals("front door", message.getString("CONTENT"));
        assertEquals("fortbelvoir", message.getString("NAMESPACE"));
        assertEquals("door", message.getString("TYPE"));
    }

    private void initAndRegister(String event) throws Exception {
        app.exec("init", "[\"Fort Belvoir\", " + TEXTS + "]");
        app.exec("registerFor" + event + "MessageEvents", "[]");
    }

    private String notificationText() {
        // Throws IndexOutOfBoundsException when nothing was posted.
        return app.notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void initAnswersSuccessAndSubscribes() throws Exception {
        // Registered before init, the lost report must leave the last script unchanged.
        app.exec("registerForOnLostMessageEvents", "[]");
        MessagesClient.reportLost(door);
        assertEquals(launchUrl, app.lastScript());

        // Cordova's encoding: 21 characters follow; S success, 0 no kept callback, 1 status OK;
        // callback NearbyBeacons2, as the register call took 1; then an empty JSON object.
        assertEquals("21 S01 NearbyBeacons2 {}", app.exec("init", "[\"Fort Belvoir\", " + TEXTS + "]"));
        MessagesClient.reportLost(door);
        pageEvent("OnLost");
    }

    @Test
    public void foundBeaconNotifiesAndTapHandsItToThePage() throws Exception {
        initAndRegister("OnFound");
        MessagesClient.reportFound(door);

        // In the foreground a found beacon gives a notification, not a page event; the page gets
        // it only after the tap.
        assertEquals(launchUrl, app.lastScript());
        assertEquals(1, app.notifications().size());
        Notification notification = app.notifications().get(0);
        assertEquals("Fort Belvoir", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You are at the front door.", notificationText());
        assertEquals("FortBelvoirBeaconChannelID", notification.getChannelId());

        app.tap(notification);
        assertIsDoor(pageEvent("OnFound"));
    }

    @Test
    public void foundBeaconNotifiesWithAnAdaptiveLauncherIcon() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Swaps the launcher icon for an adaptive one; the notification must still be posted.
        shadowOf(application.getPackageManager()).setApplicationIcon(application.getPackageName(),
                new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(Color.WHITE)));
        initAndRegister("OnFound");
        MessagesClient.reportFound(door);
        assertEquals("You are at the front door.", notificationText());
    }

    @Test
    public void lostBeaconReachesThePage() throws Exception {
        initAndRegister("OnLost");
        MessagesClient.reportLost(door);
        assertIsDoor(pageEvent("OnLost"));
    }

    @Test
    public void distanceChangeReachesThePage() throws Exception {
        initAndRegister("OnDistanceChanged");
        // Taken before the report so the event's timestamp can be bounded on both sides.
        long before = System.currentTimeMillis();
        MessagesClient.reportDistanceChanged(door, new Distance(1, 2.5));

        JSONObject message = pageEvent("OnDistanceChanged");
        assertIsDoor(message);
        assertEquals(2.5, message.getDouble("DISTANCE_METERS"), 0);
        assertEquals(1, message.getInt("DISTANCE_ACCURACY"));
        long timestamp = message.getLong("DISTANCE_TIMESTAMP");
        assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());
    }

    @Test
    public void bleSignalChangeReachesThePage() throws Exception {
        initAndRegister("OnBleSignalChanged");
        MessagesClient.reportBleSignalChanged(door, new BleSignal(-60, -12));

        JSONObject message = pageEvent("OnBleSignalChanged");
        assertIsDoor(message);
        assertEquals(-60, message.getInt("BLESIGNAL_RSSI"));
        assertEquals(-12, message.getInt("BLESIGNAL_TXPOWER"));
    }

    @Test
    public void inTheBackgroundBeaconsComeThroughTheReceiverUntilTheAppStartsAgain() throws Exception {
        assertEquals("FortBelvoirBeaconChannelID", app.notificationManager().getNotificationChannels().get(0).getId());
        initAndRegister("OnFound");
        app.exec("registerForOnLostMessageEvents", "[]");

        // Once stopped, a found beacon comes through an intent handled on the main looper, so
        // nothing is posted until idle runs it.
        app.activity.pause().stop();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Entering background mode."));
        MessagesClient.reportFound(door);
        assertEquals(0, app.notifications().size());
        app.idle();
        assertEquals("You are at the front door.", notificationText());

        app.activity.restart().resume();
        // Back in the foreground, the lost beacon must reach the page with no further broadcast
        // sent.
        int broadcasts = app.broadcastsSent();
        MessagesClient.reportLost(door);
        assertIsDoor(pageEvent("OnLost"));
        assertEquals(broadcasts, app.broadcastsSent());
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        // 34 characters follow; F failure, 0, then 7, Cordova's status for an invalid action;
        // NearbyBeacons1, the first exec; s marks a string message.
        assertEquals("34 F07 NearbyBeacons1 sInvalid action", app.exec("scanForUnicorns", "[]"));
    }

    @Test
    public void onlyConfiguredTypesNotifyAndARepeatOfTheLastDoesNot() throws Exception {
        initAndRegister("OnFound");
        MessagesClient.reportFound(door);
        app.notificationManager().cancelAll();

        // door right after door repeats the last type and lamp has no text, so neither notifies.
        MessagesClient.reportFound(door);
        MessagesClient.reportFound(new Message("lamp".getBytes(), "fortbelvoir", "lamp"));
        assertEquals(0, app.notifications().size());

        // hall comes between, so door is no longer a repeat and notifies again.
        MessagesClient.reportFound(new Message("main hall".getBytes(), "fortbelvoir", "hall"));
        MessagesClient.reportFound(door);
        assertEquals("You are at the front door.", notificationText());
    }

    @Test
    public void eventsNotRegisteredForNeverReachThePage() throws Exception {
        // Subscribed by init but registered for nothing, so no report may reach the page or the
        // shade.
        app.exec("init", "[\"Fort Belvoir\", " + TEXTS + "]");
        MessagesClient.reportFound(door);
        MessagesClient.reportLost(door);
        MessagesClient.reportDistanceChanged(door, new Distance(1, 2.5));
        MessagesClient.reportBleSignalChanged(door, new BleSignal(-60, -12));

        assertEquals(launchUrl, app.lastScript());
        assertEquals(0, app.notifications().size());
    }

    @Test
    public void initWithoutTextsNotifiesNothing() throws Exception {
        // Title only: with no texts, a found door posts nothing.
        app.exec("init", "[\"Fort Belvoir\"]");
        app.exec("registerForOnFoundMessageEvents", "[]");
        MessagesClient.reportFound(door);
        assertEquals(0, app.notifications().size());
    }
}
