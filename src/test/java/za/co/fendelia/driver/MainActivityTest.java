/*
 * Exercises MainActivity through the base harness, one group per feature. The groups cover
 * launching the page, keeping navigation on the app's origin, downloads, web geolocation and
 * camera requests, and the file chooser. They also cover the bridge's status, point hand-over,
 * settings, permission and update controls. Most bridge checks first call open() with HOME so the
 * current page counts as the app's own; after open() with a foreign origin the bridge returns
 * neutral values and starts nothing. Later groups check back navigation, recreation, resume
 * notices, renderer crashes and how the hidden WebView reports visibility during a trip.
 */
package za.co.fendelia.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends AppTest {

    /**
     * The script the activity is expected to evaluate to tell the page it has come back. Tests
     * expect it both after a resume and after a permission answer.
     */
    static final String RESUME = "window.dispatchEvent(new Event('fendelia-native-resume'))";

    // ---- job 1: open the app
    @Test
    public void launchShowsTheAppPageWithTheBridge() {
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
        // The launch loads HOME. The user-agent check only looks at the suffix, so the WebView's
        // default string may come before it.
        assertEquals(MainActivity.HOME, shadowOf(web).getLastLoadedUrl());
        assertNotNull(bridge);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith("FendeliaAndroid/1.0.0"));
    }

    @Test
    public void onlyADebuggableBuildTakesTheUrlExtra() {
        // HOME is a mutable static, so its value is saved before any activity gets a chance to
        // rewrite it.
        String home = MainActivity.HOME;
        Intent start = new Intent(Intent.ACTION_MAIN).putExtra("url", "http://localhost:8080/app");
        // Without the debuggable flag, the url extra is ignored and HOME keeps its value.
        Robolectric.buildActivity(MainActivity.class, start).setup();
        assertEquals(home, MainActivity.HOME);
        // The shared ApplicationInfo flags are changed in place. The finally block must undo this
        // together with HOME, APP_HOST and APP_SCHEME, or later tests in the same process could
        // see the local server as home.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            Robolectric.buildActivity(MainActivity.class, start).setup();
            assertEquals("http://localhost:8080/app", MainActivity.HOME);
            // Once HOME points at the local server, isApp follows that host and scheme, so the
            // usual home URL no longer counts as the app.
            assertTrue(MainActivity.isApp("http://localhost:8080/trips"));
            assertFalse(MainActivity.isApp(home));
        } finally {
            app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
            MainActivity.HOME = home;
            MainActivity.APP_HOST = Uri.parse(home).getHost();
            MainActivity.APP_SCHEME = "https";
        }
    }

    // ---- job 2: stay on the app's origin
    static WebResourceRequest request(String url, boolean mainFrame) {
        // Builds a minimal request where only the URL and the main-frame flag vary. It always
        // reports a user gesture, a GET, no headers and no redirect.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void appUrlsLoadInPlaceAndOthersGoOutside() {
        WebViewClient c = shadowOf(web).getWebViewClient();
        // A main-frame load on the app host returns false, so it loads inside the WebView, and
        // nothing is launched outside.
        assertFalse(c.shouldOverrideUrlLoading(web, request("https://drive.fleetapp.example/trips", true)));
        assertNull(nextActivity());
        // A foreign main-frame URL is taken over (true) and handed out as ACTION_VIEW with the
        // same URL.
        assertTrue(c.shouldOverrideUrlLoading(web, request("https://maps.example/x", true)));
        Intent out = nextActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://maps.example/x", out.getDataString());
        // Foreign subframes are also blocked, but unlike the main-frame case no activity is
        // started for them. Subframes on the app host still load.
        assertTrue(c.shouldOverrideUrlLoading(web, request("https://ads.example/frame", false)));
        assertFalse(c.shouldOverrideUrlLoading(web, request("https://drive.fleetapp.example/map", false)));
        assertNull(nextActivity());
        // The older String overload is checked too. Plain http on the app host is overridden, so
        // the scheme matters and not only the host.
        assertTrue(c.shouldOverrideUrlLoading(web, "http://drive.fleetapp.example/app"));

        // A page start on a foreign origin makes the bridge treat the page as foreign, so status()
        // shrinks to an empty object.
        open("https://evil.example/");
        assertEquals("{}", bridge.status());
        // A history update back to an app URL, such as a hash change, restores the bridge without
        // any onPageStarted.
        c.doUpdateVisitedHistory(web, MainActivity.HOME + "#trips", false);
        assertNotEquals("{}", bridge.status());
    }

    // ---- job 3: downloads
    @Test
    public void downloadsOpenOutsideOnlyForTheAppDomain() {
        // These fail the download check in different ways: the wrong scheme, the domain text as a
        // bare suffix with no dot boundary, the domain as a prefix of another host, and a non-web
        // scheme. None of them may start an activity.
        for (String bad : new String[] {"http://fleetapp.example/a.pdf", "https://evilfleetapp.example/a.pdf",
                "https://fleetapp.example.evil.com/a.pdf", "intent://x"}) {
            shadowOf(web).getDownloadListener().onDownloadStart(bad, "", "", "application/pdf", 1);
            assertNull(bad, nextActivity());
        }
        // An https subdomain of the app's parent domain passes, so any host under that domain
        // qualifies, not only the app host.
        shadowOf(web).getDownloadListener().onDownloadStart("https://files.fleetapp.example/a.pdf", "", "", "application/pdf", 1);
        assertEquals("https://files.fleetapp.example/a.pdf", nextActivity().getDataString());
    }

    // ---- job 4: page asks for location
    @Test
    public void locationIsGrantedOnlyToTheAppOrigin() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<String> said = new ArrayList<>();
        GeolocationPermissions.Callback cb = (origin, allow, retain) -> said.add(origin + " " + allow + " " + retain);
        // A foreign origin is refused at once, with allow and retain both false.
        chrome.onGeolocationPermissionsShowPrompt("https://evil.example/", cb);
        // The app origin gets no callback yet, so the list still holds one entry; its answer waits
        // on the Android location prompt.
        chrome.onGeolocationPermissionsShowPrompt(MainActivity.HOME, cb);
        assertEquals(Arrays.asList("https://evil.example/ false false"), said);
        // Allowing the location prompt, which uses request code 11, releases the waiting callback
        // with allow and retain both true.
        assertEquals(11, answer(true));
        // With the permission now held, a later request is answered straight away.
        chrome.onGeolocationPermissionsShowPrompt(MainActivity.HOME, cb);
        assertEquals(Arrays.asList("https://evil.example/ false false", MainActivity.HOME + " true true",
                MainActivity.HOME + " true true"), said);
    }

    // ---- job 5: page asks for the camera
    static final class Ask extends PermissionRequest {
        /**
         * A fake PermissionRequest that records what the activity does with it: the array passed
         * to grant, or the fact that deny was called.
         */
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;
        Ask(String origin, String... resources) { this.origin = origin; this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void cameraVideoIsGrantedToTheAppHostAfterThePrompt() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Ask other = new Ask("https://evil.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Ask audio = new Ask("https://drive.fleetapp.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        Ask video = new Ask("https://drive.fleetapp.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Three requests are made: one from a foreign origin, one from the app host for audio
        // only, and one from the app host for video plus audio.
        chrome.onPermissionRequest(other);
        chrome.onPermissionRequest(audio);
        chrome.onPermissionRequest(video);
        // The first two are denied at once. The video request waits on the Android camera prompt
        // and has nothing granted yet.
        assertTrue(other.denied && audio.denied);
        assertNull(video.granted);
        assertEquals(12, answer(true));
        // After the camera prompt (request code 12) is allowed, only the video resource is
        // granted, and the audio the page also asked for is left out.
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, video.granted);
    }

    @Test
    public void deniedCameraPromptDeniesThePage() {
        // When the user refuses the Android prompt, the waiting web request is denied.
        Ask video = new Ask("https://drive.fleetapp.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(web).getWebChromeClient().onPermissionRequest(video);
        answer(false);
        assertTrue(video.denied);
    }

    // ---- job 6: add a photo
    final List<Uri[]> chosen = new ArrayList<>();
    /**
     * Appends every array the chooser is answered with, nulls included, so tests can count the
     * answers and check each one.
     */
    final ValueCallback<Uri[]> chooser = chosen::add;

    @Test
    public void cameraPhotoReachesThePageThroughThePhotoProvider() throws Exception {
        // With camera permission already held, the chooser opens at once with a camera capture
        // intent among its initial intents.
        grant(Manifest.permission.CAMERA);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, chooser, null);
        ShadowActivity.IntentForResult r = nextForResult();
        Intent camera = (Intent) r.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI uses the app's photo authority and a file name of photo-, then digits,
        // then .jpg.
        assertTrue(photo.toString().matches("content://za\\.co\\.fendelia\\.driver\\.photos/photo-\\d+\\.jpg"));
        // Writes through the provider the way the camera app would write to EXTRA_OUTPUT.
        try (OutputStream o = app.getContentResolver().openOutputStream(photo)) {
            o.write(new byte[] {1, 2, 3});
        }
        // An OK result with no data means the camera wrote to the output URI, so the chooser is
        // answered with that photo.
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertEquals(1, chosen.size());
        assertArrayEquals(new Uri[] {photo}, chosen.get(0));
        // The provider reports the JPEG type and a _size column equal to the bytes written, which
        // is 3 here.
        assertEquals("image/jpeg", app.getContentResolver().getType(photo));
        try (Cursor c = app.getContentResolver().query(photo, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(3, c.getLong(c.getColumnIndex("_size")));
        }
    }

    @Test
    public void pickerAnswersTheChooserOnceAndCancelGivesNull() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onShowFileChooser(web, chooser, null);
        // Without camera permission, the chooser first asks for it with request code 13. Once that
        // is denied, it opens the plain picker with no initial intents.
        assertEquals(13, answer(false)); // no camera: the picker alone
        ShadowActivity.IntentForResult r = nextForResult();
        assertNull(r.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        Uri picked = Uri.parse("content://media/external/images/1");
        // The picked URI comes back as the intent's data. A second result for the same request is
        // ignored, so the page's callback fires only once.
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, chosen.size());
        assertArrayEquals(new Uri[] {picked}, chosen.get(0));

        grant(Manifest.permission.CAMERA);
        chrome.onShowFileChooser(web, chooser, null);
        r = nextForResult();
        // With camera permission, an OK result that has no data and no photo written is answered
        // with null, and so is a cancel.
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, null); // camera wrote nothing
        chrome.onShowFileChooser(web, chooser, null);
        r = nextForResult();
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        // The list now holds the picked array followed by two nulls.
        assertEquals(Arrays.asList(chosen.get(0), null, null), chosen);
    }

    @Test
    public void aSecondChooserAnswersTheFirstWithNull() {
        grant(Manifest.permission.CAMERA);
        List<Uri[]> first = new ArrayList<>();
        // Opening a second chooser before the first is answered closes the first with null. The
        // new callback waits for its own result.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, first::add, null);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, chooser, null);
        assertEquals(1, first.size());
        assertNull(first.get(0));
        assertTrue(chosen.isEmpty());
    }

    // ---- job 9: hand over stored points
    @Test
    public void drainPointsHandsOverAndEmptiesTheQueue() {
        // Points queue in PointStore until the bridge drains them. drainPoints returns them as one
        // JSON array in the order they were added and empties the queue, so the next call gives an
        // empty array.
        PointStore.add(activity, "{\"lat\":1}");
        PointStore.add(activity, "{\"lat\":2}");
        open(MainActivity.HOME);
        assertEquals("[{\"lat\":1},{\"lat\":2}]", bridge.drainPoints());
        assertEquals("[]", bridge.drainPoints());
    }

    // ---- job 11: page reads state
    @Test
    public void statusTellsTheTrustedPageItsState() throws Exception {
        // The trusted page has coarse location but not fine, no notification permission, and one
        // queued point.
        open(MainActivity.HOME);
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        PointStore.add(activity, "{}");
        JSONObject s = new JSONObject(bridge.status());
        assertEquals("1.0.0", s.getString("version"));
        // The android field reports the SDK level the test runtime runs at, which is 35 here.
        assertEquals(35, s.getInt("android"));
        assertTrue(s.getBoolean("location"));
        // Coarse location alone gives location true and precise false.
        assertFalse(s.getBoolean("precise"));
        assertFalse(s.getBoolean("notifications"));
        assertEquals(1, s.getInt("waiting"));
        assertEquals("1.0.0", bridge.version());
        assertEquals(1, bridge.versionCode());
        assertFalse(bridge.isTracking());
        // With no trip running, the trip accessor returns an empty string rather than null.
        assertEquals("", bridge.trackingTrip());
    }

    @Test
    public void everyControlIsRefusedToAnotherOrigin() {
        // Sets up state that the controls could change: one queued point and a running trip T1.
        PointStore.add(activity, "{}");
        TrackingService.running = true;
        TrackingService.tripId = "T1";
        open("https://evil.example/");
        // Each of these calls acts on the app's behalf, so under a foreign origin every one of
        // them must do nothing.
        bridge.startTrip("T2", "x");
        bridge.stopTrip();
        bridge.clearTrip();
        bridge.askPermissions();
        bridge.openAppSettings();
        bridge.openBatterySettings();
        bridge.askBatteryExemption();
        bridge.openLocationSettings();
        bridge.openNotificationSettings();
        bridge.openUpdate("https://fleetapp.example/app.apk");
        // The read-only calls give neutral answers instead of the real state. version() still
        // reports the app version.
        assertEquals("[]", bridge.drainPoints());
        assertEquals("{}", bridge.status());
        assertEquals("", bridge.trackingTrip());
        assertFalse(bridge.isTracking());
        assertEquals("1.0.0", bridge.version());
        // No activity or service was started or stopped, no prompt was opened, and the queued
        // point is still there.
        assertNull(nextActivity());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, PointStore.count(activity));
    }

    // ---- job 12: settings screens
    @Test
    public void settingsControlsOpenTheirScreens() {
        open(MainActivity.HOME);
        bridge.openAppSettings();
        // Each control opens its own settings screen. The app-details and battery-exemption
        // screens carry a package: URI, and the notification screen carries the package name as an
        // extra.
        Intent i = nextActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:za.co.fendelia.driver", i.getDataString());
        bridge.openBatterySettings();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextActivity().getAction());
        bridge.askBatteryExemption();
        i = nextActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals("package:za.co.fendelia.driver", i.getDataString());
        bridge.openLocationSettings();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextActivity().getAction());
        bridge.openNotificationSettings();
        i = nextActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("za.co.fendelia.driver", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void settingsFallBackToTheAppScreenAndExemptAppsAreNotAsked() {
        open(MainActivity.HOME);
        // checkActivities(true) makes starting an unresolved intent fail. Only the registered
        // app-details screen resolves, so the battery, location and notification controls each
        // fall back to app details.
        shadowOf(app).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:za.co.fendelia.driver"));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings";
        ri.activityInfo.name = "Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, ri);
        bridge.openBatterySettings();
        bridge.openLocationSettings();
        bridge.openNotificationSettings();
        for (int n = 0; n < 3; n++) assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextActivity().getAction());
        // Once the package is exempt from battery optimisation, askBatteryExemption opens nothing.
        shadowOf(app.getSystemService(android.os.PowerManager.class))
                .setIgnoringBatteryOptimizations("za.co.fendelia.driver", true);
        bridge.askBatteryExemption();
        assertNull(nextActivity());
    }

    // ---- job 13: ask for permissions
    @Test
    public void askPermissionsPromptsForWhatIsMissingThenResumesThePage() {
        open(MainActivity.HOME);
        // Even with coarse location already granted, the prompt lists fine and coarse together,
        // followed by notifications.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        bridge.askPermissions();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Allowing the prompt, which uses request code 15, makes the activity evaluate the resume
        // event script.
        assertEquals(15, answer(true));
        assertEquals(RESUME, lastJs());
    }

    // ---- job 14: open an update link
    @Test
    public void updateLinksOpenOnlyOnTheAppsHttpsDomain() {
        open(MainActivity.HOME);
        // A foreign host and plain http on the app domain are both refused. Only https on the
        // app's parent domain opens.
        bridge.openUpdate("https://evil.example/app.apk");
        bridge.openUpdate("http://fleetapp.example/app.apk");
        assertNull(nextActivity());
        bridge.openUpdate("https://fleetapp.example/app.apk");
        assertEquals("https://fleetapp.example/app.apk", nextActivity().getDataString());
    }

    // ---- job 15: back, save, resume, renderer crash
    @Test
    public void backGoesThroughHistoryThenMovesTheTaskBack() {
        // Back first steps the WebView's history while it can go back. Only after that does it
        // move the task to the background.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void recreatedActivityRestoresThePageInsteadOfReloadingHome() {
        // The pushed entry is the page the user had reached. After recreate the new view must show
        // that URL rather than HOME, so the saved state is restored instead of reloading.
        shadowOf(web).pushEntryToHistory("https://drive.fleetapp.example/app/trips/9");
        controller.recreate();
        // recreate() replaces the activity and its views, so the base fields are refreshed before
        // use.
        attach();
        assertEquals("https://drive.fleetapp.example/app/trips/9", web.getUrl());
        // live points at the newest instance.
        assertSame(activity, MainActivity.live);
    }

    @Test
    public void resumeTellsOnlyATrustedPage() {
        // While a foreign page is current, a resume evaluates no script.
        open("https://evil.example/");
        controller.pause().resume();
        assertNull(lastJs());
        open(MainActivity.HOME);
        // Clearing live shows that the resume sets it again.
        MainActivity.live = null;
        controller.pause().resume();
        assertEquals(RESUME, lastJs());
        assertSame(activity, MainActivity.live);
    }

    @Test
    public void rendererCrashRebuildsTheView() {
        // Returning true reports the crash as handled. The dead view is destroyed and the rebuild
        // is posted, so the main looper must run before a new activity instance is in live.
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
        assertTrue(shadowOf(web).wasDestroyCalled());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(MainActivity.live);
        assertNotSame(activity, MainActivity.live);
    }

    @Test
    public void destroyingAnOldInstanceKeepsTheNewOneLive() {
        // The second activity becomes live when it is created. Destroying the first must not clear
        // live, but it still destroys the first one's own WebView.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        controller.destroy();
        assertSame(second, MainActivity.live);
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    // ---- job 16: keep the page running while hidden on a trip
    @Test
    public void hiddenPageIsToldOnlyOnChangesWhileTracking() {
        // Visibility is reported only while TrackingService.running is set. Going hidden then
        // evaluates a script ending in screen(false).
        web.onWindowVisibilityChanged(View.GONE);
        assertNull(lastJs()); // not tracking: nothing to tell
        TrackingService.running = true;
        web.onWindowVisibilityChanged(View.GONE);
        assertTrue(lastJs().endsWith("screen(false)"));
        // A marker script shows whether anything new gets evaluated. INVISIBLE after GONE counts
        // as still hidden and adds nothing, and only the switch back to VISIBLE reports
        // screen(true).
        web.evaluateJavascript("mark", null);
        web.onWindowVisibilityChanged(View.INVISIBLE);
        assertEquals("mark", lastJs());
        web.onWindowVisibilityChanged(View.VISIBLE);
        assertTrue(lastJs().endsWith("screen(true)"));
        // A repeated VISIBLE reports nothing, since only changes are sent.
        web.evaluateJavascript("mark", null);
        web.onWindowVisibilityChanged(View.VISIBLE);
        assertEquals("mark", lastJs());
    }
}
