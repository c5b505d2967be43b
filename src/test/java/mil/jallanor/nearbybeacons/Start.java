/*
 * Runs one scripted session of the example app and prints each bridge answer and whatever changed
 * after each step: the page's last script and any new notification. It calls init, registers all
 * four event kinds and an unknown action, then reports beacons, taps the last notification and
 * sends the app to the background and back. Every step ends in printChanges, which compares
 * against lastScript and lastNotification so only new output is printed.
 */
package mil.jallanor.nearbybeacons;

import android.app.Notification;

import com.google.android.gms.nearby.messages.BleSignal;
import com.google.android.gms.nearby.messages.Distance;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessagesClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs example's app under Robolectric (Android's stand-in here), does the page's part
 * through Cordova's JS bridge, reports beacons through the Nearby stand-in and prints what the
 * page, the notification shade and the screen are given. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private ExampleApp app;
    private String lastScript;
    /**
     * The notification printed last, compared by identity; the tap below acts on it, which by then
     * is the door's.
     */
    private Notification lastNotification;

    @Test
    public void run() throws Exception {
        app = new ExampleApp();
        lastScript = app.lastScript();
        System.out.println("> the app starts: notification channel " + app.notificationManager().getNotificationChannels().get(0).getId()
                + "\n  page is given: " + lastScript);

        exec("init", "[\"Fort Belvoir\", {\"door\": \"You are at the front door.\", \"hall\": \"You are in the main hall.\"}]");
        exec("registerForOnFoundMessageEvents", "[]");
        exec("registerForOnLostMessageEvents", "[]");
        exec("registerForOnDistanceChangedMessageEvents", "[]");
        exec("registerForOnBleSignalChangedMessageEvents", "[]");
        // Shows the failure answer Cordova gives for an action that is refused.
        exec("scanForUnicorns", "[]");

        Message door = new Message("front door".getBytes(), "fortbelvoir", "door");
        radio("found beacon 'door'", () -> MessagesClient.reportFound(door));
        radio("found beacon 'lamp' (no text configured)", () -> MessagesClient.reportFound(new Message("lamp".getBytes(), "fortbelvoir", "lamp")));
        radio("lost beacon 'door'", () -> MessagesClient.reportLost(door));
        radio("distance to 'door' changed", () -> MessagesClient.reportDistanceChanged(door, new Distance(1, 2.5)));
        radio("BLE signal of 'door' changed", () -> MessagesClient.reportBleSignalChanged(door, new BleSignal(-60, -12)));

        System.out.println("> the user taps the notification");
        app.tap(lastNotification);
        printChanges();

        System.out.println("> the app goes to the background");
        // Stopping the activity puts the app in the background, so the hall report that follows
        // comes through an intent rather than the listener.
        app.activity.pause().stop();
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        radio("found beacon 'hall' while in the background", () -> MessagesClient.reportFound(new Message("main hall".getBytes(), "fortbelvoir", "hall")));
        System.out.println("> the app comes back");
        app.activity.restart().resume();
        radio("lost beacon 'hall'", () -> MessagesClient.reportLost(new Message("main hall".getBytes(), "fortbelvoir", "hall")));
    }

    private void exec(String action, String args) throws Exception {
        System.out.println("> cordova.exec NearbyBeacons." + action + " " + args + "\n  answer: " + app.exec(action, args));
        printChanges();
    }

    private void radio(String what, Runnable report) {
        System.out.println("> radio: " + what);
        report.run();
        // Runs the main looper so intents from a background report are handled before printing;
        // without it the background notification would not appear.
        app.idle();
        printChanges();
    }

    private void printChanges() {
        // Prints the script only when it differs, so a step that hands the page nothing prints no
        // page line.
        if (!app.lastScript().equals(lastScript)) {
            lastScript = app.lastScript();
            System.out.println("  page is given: " + lastScript);
        }
        for (Notification notification : app.notifications()) {
            // Identity, not equals: any notification object other than the one printed last counts
            // as new.
            if (notification != lastNotification) {
                lastNotification = notification;
                System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }
}
