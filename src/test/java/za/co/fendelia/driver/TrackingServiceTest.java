/*
 * Tests the trip path from the bridge, through the permission prompts, to TrackingService. It then
 * covers how fixes reach the page or PointStore, how trips stop and clear, and how the service
 * handles sticky restarts and long silence. startTrip() grants fine location and notifications,
 * makes the page the app's own, and runs the service with the intent the app started. run()
 * creates the service and delivers one start command, as Android would. fix() builds a location
 * with fixed coordinates and time.
 */
package za.co.fendelia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

public class TrackingServiceTest extends AppTest {

    /**
     * Kept so a test can destroy the same service instance it started.
     */
    ServiceController<TrackingService> service;

    /** Android starts the service with the intent the app sent. */
    TrackingService run(Intent sent) {
        // Delivers the start command with no flags and start id 1.
        service = Robolectric.buildService(TrackingService.class, sent).create().startCommand(0, 1);
        return service.get();
    }

    TrackingService startTrip(String trip) {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        open(MainActivity.HOME);
        bridge.startTrip(trip, "");
        return run(shadowOf(app).getNextStartedService());
    }

    static Location fix(String provider, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(-33.92);
        l.setLongitude(18.42);
        // A negative accuracy leaves the fix with no accuracy at all, which tests use to send such
        // a fix.
        if (accuracy >= 0) l.setAccuracy(accuracy);
        l.setTime(1000);
        return l;
    }

    LocationManager locations() {
        return app.getSystemService(LocationManager.class);
    }

    // ---- job 7: start a trip
    @Test
    public void startTripPromptsThenRunsTheForegroundService() {
        open(MainActivity.HOME);
        bridge.startTrip("T1", "Loading");
        // Location and notifications are asked in two separate prompts, both using request code
        // 14. The service intent appears after both are allowed.
        assertEquals(14, answer(true)); // location
        assertEquals(14, answer(true)); // notifications
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("T1", sent.getStringExtra("trip"));
        TrackingService s = run(sent);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("trip", n.getChannelId());
        assertEquals(app.getString(R.string.notif_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The label passed to startTrip comes first in the notification text, joined to the fixed
        // text by a middle dot.
        assertEquals("Loading · " + app.getString(R.string.notif_text), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The service instance listens to both the GPS and network providers and holds a wake
        // lock.
        assertTrue(shadowOf(locations()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(s));
        assertTrue(shadowOf(locations()).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(s));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(bridge.isTracking());
        assertEquals("T1", bridge.trackingTrip());
    }

    @Test
    public void onlyTheNewestTripWaitingOnAPromptStartsAndDeniedLocationDropsIt() {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        open(MainActivity.HOME);
        bridge.startTrip("A", "");
        bridge.startTrip("B", "");
        // While the trip's prompt is open, askPermissions opens no second prompt, and the later
        // trip B replaces A as the one waiting on it.
        bridge.askPermissions(); // no second prompt while the trip's is open
        assertEquals(14, answer(true));
        assertEquals("B", shadowOf(app).getNextStartedService().getStringExtra("trip"));

        // With location denied and the prompt refused, trip C is dropped and no service starts.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        bridge.startTrip("C", "");
        assertEquals(14, answer(false));
        assertNull(shadowOf(app).getNextStartedService());
    }

    // ---- job 8: deliver fixes
    @Test
    public void fixesArePushedToThePage() throws Exception {
        TrackingService s = startTrip("T1");
        s.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 4.56f));
        // The fix reaches the page as a script that calls a page function with the JSON object.
        // The test cuts out the text between .fix( and the end of the try block to read it.
        String js = lastJs();
        String json = js.substring(js.indexOf(".fix(") + 5, js.indexOf("));}catch"));
        JSONObject o = new JSONObject(json);
        assertEquals(-33.92, o.getDouble("lat"), 1e-9);
        // Accuracy is rounded to one decimal, so 4.56 becomes 4.6.
        assertEquals(4.6, o.getDouble("acc"), 1e-9);
        assertEquals("gps", o.getString("src"));
        assertEquals("T1", o.getString("trip"));
        // A callback answer of true means the page took the fix, so nothing is queued.
        pageAnswers("true");
        assertEquals(0, PointStore.count(app));
    }

    @Test
    public void fixesAreKeptWhenThePageCannotTakeThem() {
        TrackingService s = startTrip("T1");
        s.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 5));
        // An answer of false queues the fix. With a foreign page current, or with no live
        // activity, the fix is queued without asking the page.
        pageAnswers("false");
        assertEquals(1, PointStore.count(app));
        open("https://evil.example/");
        s.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 5));
        assertEquals(2, PointStore.count(app));
        controller.pause().stop().destroy();
        assertNull(MainActivity.live);
        s.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 5));
        assertEquals(3, PointStore.count(app));
    }

    @Test
    public void poorAndOverruledFixesAreDropped() {
        TrackingService s = startTrip("T1");
        controller.pause().stop().destroy(); // fixes now go straight to PointStore
        // A fix with no accuracy and one at 2001 m are both dropped.
        s.onLocationChanged(fix(LocationManager.GPS_PROVIDER, -1));
        s.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 2001));
        assertEquals(0, PointStore.count(app));
        s.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 30)); // no GPS yet: kept
        // The network fix before any GPS fix and the GPS fix at 2000 m are kept. The network fix
        // after that GPS fix is dropped, so the count is 2.
        s.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 2000));
        s.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 30));
        assertEquals(2, PointStore.count(app));
    }

    // ---- job 10: stop or clear a trip
    @Test
    public void stopTripStopsTheServiceAndClearTripAlsoEmptiesTheQueue() {
        TrackingService s = startTrip("T1");
        PointStore.add(app, "{}");
        // stopTrip stops the service and removes the saved trip, but queued points stay for the
        // page to drain.
        bridge.stopTrip();
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(TrackingService.prefs(app).getString("trip", null));
        // Destroying the service clears the tracking flag, removes its foreground notification,
        // unregisters all location listeners and releases the wake lock.
        service.destroy();
        assertFalse(bridge.isTracking());
        assertTrue(shadowOf(s).isForegroundStopped());
        assertTrue(shadowOf(s).getNotificationShouldRemoved());
        assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, PointStore.count(app));

        startTrip("T2");
        // clearTrip stops the service in the same way and also empties PointStore.
        bridge.clearTrip();
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, PointStore.count(app));
    }

    // ---- job 17: survive a restart, stop when forgotten
    @Test
    public void stickyRestartResumesTheSavedTripOrStops() {
        // A trip id saved in the service preferences lets a restart with a null intent resume that
        // trip and return START_STICKY.
        TrackingService.prefs(app).edit().putString("trip", "T9").putString("label", "x").apply();
        TrackingService s = Robolectric.buildService(TrackingService.class).create().get();
        assertEquals(Service.START_STICKY, s.onStartCommand(null, 0, 1));
        assertEquals("T9", TrackingService.tripId);
        assertTrue(TrackingService.running);

        // Without a saved trip, the null-intent restart stops itself and returns START_NOT_STICKY.
        TrackingService.prefs(app).edit().clear().apply();
        TrackingService fresh = Robolectric.buildService(TrackingService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, fresh.onStartCommand(null, 0, 2));
        assertTrue(shadowOf(fresh).isStoppedBySelf());
    }

    @Test
    public void watchdogStopsAfterTwoDaysWithoutContact() {
        TrackingService s = startTrip("T1");
        // Ten minutes of looper time with recent contact leave the service running. The second
        // ten-minute step shows that a check runs within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertFalse(shadowOf(s).isStoppedBySelf());
        // Moving last contact back to just past QUIET_STOP_MS makes the next check stop the
        // service.
        TrackingService.prefs(app).edit().putLong("last_contact",
                System.currentTimeMillis() - TrackingService.QUIET_STOP_MS - 1).apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
