/*
 * Base for Robolectric tests that start MainActivity from a launcher intent and then act as both
 * the web page and Android. Before each test it resets TrackingService's static running flag and
 * trip id, then builds and sets up the activity. attach() then pulls the TripWebView and its
 * registered JavaScript interface out of the content view. The helpers drive the WebView client's
 * page starts, grant permissions, answer the last permission prompt through Android's real result
 * path, read the last evaluated script or feed its callback, and fetch started activities while
 * skipping permission-prompt intents.
 */
package za.co.fendelia.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Launches MainActivity as the launcher does and plays the page's and Android's parts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;
    /**
     * Kept so subclasses can pause, recreate or destroy the activity. After recreate() the fields
     * below point at the old instance until attach() runs again.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    TripWebView web;
    MainActivity.Bridge bridge;

    @Before
    public void launch() {
        // These statics outlive a single test, so they are cleared first. Otherwise a trip left
        // running by an earlier test could show up in this test's status and tracking checks.
        TrackingService.running = false;
        TrackingService.tripId = null;
        app = RuntimeEnvironment.getApplication();
        // The launcher's MAIN/LAUNCHER intent is used, and setup() takes the activity through
        // create, start and resume, so the first page load has begun before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        attach();
    }

    void attach() {
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes the WebView is the first child of the content view's first child. If the
        // activity's layout nests it differently, this cast fails for every test.
        web = (TripWebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // Gives the object the activity registered under that script name, or null if none was
        // registered. launchShowsTheAppPageWithTheBridge asserts it is present.
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("FendeliaAndroid");
    }

    /** The main frame starts loading url, as WebView reports it. */
    void open(String url) {
        // Calls onPageStarted directly with no favicon, so the activity's notion of the current
        // page changes without a real load. The bridge's origin checks in the tests follow the URL
        // given here.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    }

    void grant(String... perms) {
        shadowOf(app).grantPermissions(perms);
    }

    /** The user answers the last permission prompt; returns its request code. */
    int answer(boolean allow) {
        // If nothing was requested, r is null and the next line throws, so callers must trigger a
        // prompt first.
        ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        // Granting before the result is dispatched means any check the activity makes while
        // handling it already sees the permissions as held.
        if (allow) grant(r.requestedPermissions);
        // Every requested permission gets the same answer, so mixed answers cannot be simulated.
        // For two permissions and allow=false this gives {DENIED, DENIED}.
        int[] grants = new int[r.requestedPermissions.length];
        Arrays.fill(grants, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
        // Android's own path back, which also ends the prompt so that another may open.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                r.requestCode, Activity.RESULT_OK, result);
        return r.requestCode;
    }

    String lastJs() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** The page's answer to the last evaluateJavascript. */
    void pageAnswers(String result) {
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
    }

    /** The next activity the app started, permission prompts aside. */
    Intent nextActivity() {
        Intent i;
        do i = shadowOf(activity).getNextStartedActivity();
        while (i != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction()));
        return i;
    }

    /**
     * Same skipping as nextActivity, applied to activities started for a result, such as the file
     * chooser.
     */
    ShadowActivity.IntentForResult nextForResult() {
        ShadowActivity.IntentForResult r;
        do r = shadowOf(activity).getNextStartedActivityForResult();
        while (r != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction()));
        return r;
    }
}
