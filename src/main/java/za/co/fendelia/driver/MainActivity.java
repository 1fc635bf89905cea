/*
 * Hosts one WebView page locked to a single scheme and host, and connects it to native trip
 * tracking, camera and photo picking, and Android settings screens. Navigation callbacks keep the
 * trusted flag in step with the main frame's URL. The JavaScript bridge, fix delivery and resume
 * events all check that flag, while the geolocation and camera prompts check the origin
 * themselves. Permission prompts start from several flows and all end in
 * onRequestPermissionsResult, which uses the request code to resume whichever flow parked its
 * state in fields such as geoCallback, cameraRequest, fileCallback or pendingTrip. The static live
 * field exposes the current instance so deliverFix can be reached from outside; it is set in
 * onCreate and onResume and cleared when the view dies.
 */
package za.co.fendelia.driver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Reported to the page through the user agent suffix, version() and status().
     */
    static final String VERSION = "1.0.0";
    static final int VERSION_CODE = 1;

    // origin served in the web view. Anything else never loads in-app.
    static String HOME = "https://drive.fleetapp.example/app";
    /**
     * Not final: a debuggable build may replace these in onCreate, and isApp, route and
     * answerCamera all compare against the current values.
     */
    static String APP_HOST = "drive.fleetapp.example";
    static String APP_SCHEME = "https";

    // single live instance used by the tracking service to push fixes into the page
    static volatile MainActivity live;

    private FrameLayout root;
    private WebView web;

    /**
     * Request codes tell onRequestPermissionsResult which flow a result belongs to. REQ_TRIP is
     * shared by the location and notification prompts in beginTrip, and REQ_FILE is used only with
     * startActivityForResult.
     */
    private static final int REQ_GEO = 11;
    private static final int REQ_CAM = 12;
    private static final int REQ_FILE_CAM = 13;
    private static final int REQ_TRIP = 14;
    private static final int REQ_SETUP = 15;
    private static final int REQ_FILE = 21;

    /**
     * Held while the location prompt is open, then answered once and cleared together with
     * geoOrigin.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    /**
     * At most one WebView camera request waits at a time; answerCamera denies an older one before
     * replacing it.
     */
    private PermissionRequest cameraRequest;
    /**
     * WebView expects every chooser callback to be answered exactly once, with a Uri array or
     * null.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Output location handed to the camera; kept until onActivityResult decides whether the camera
     * wrote to it.
     */
    private Uri photoUri;
    private boolean fileCapture;
    /**
     * Latest trip asked for while a permission prompt is open; a later startTrip overwrites an
     * earlier one.
     */
    private String pendingTrip;
    private String pendingLabel;
    private boolean askingTrip = false;
    /**
     * An instance field, so a recreated activity may ask for notifications once again.
     */
    private boolean askedNotifications = false;

    // true only while the main page is on the app origin. The bridge refuses
    // everything otherwise.
    private volatile boolean trusted = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Runs before openChooser can create any new photo in this instance.
        PhotoProvider.cleanup(this);

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0B0F14);

        // The override only applies in a debuggable build. Because startsWith("http") also matches
        // "https", either scheme can be set, and the parsed scheme and host replace the statics
        // for every later check.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
            // a debug build may point at another host through the "url" extra
            String dbg = getIntent() != null ? getIntent().getStringExtra("url") : null;
            if (dbg != null && dbg.startsWith("http")) {
                Uri u = Uri.parse(dbg);
                HOME = dbg;
                APP_HOST = u.getHost();
                APP_SCHEME = u.getScheme();
            }
        }

        web = new TripWebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        fitBars();

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        s.setUserAgentString(s.getUserAgentString() + " FendeliaAndroid/" + VERSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing false keeps the renderer at important priority even while the view is not
            // visible.
            web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }

        // Every frame can reach this interface, so each Bridge method that acts checks trusted
        // itself.
        web.addJavascriptInterface(new Bridge(), "FendeliaAndroid");
        web.setDownloadListener(new DownloadListener() {
            @Override public void onDownloadStart(String url, String ua, String cd, String mime, long len) {
                // Downloads never run in the app; openOutside silently drops any URL that fails
                // its domain check.
                openOutside(url);
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframes load in place only on the app origin and are blocked otherwise; only
                // main-frame navigations go through route.
                if (!request.isForMainFrame()) return !isApp(request.getUrl().toString());
                return route(request.getUrl());
            }
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The older overload carries no frame information, so every URL it sees is routed.
                return route(Uri.parse(url));
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Both callbacks reset trusted: onPageStarted covers new page loads, and
                // doUpdateVisitedHistory covers history updates that start no page load.
                trusted = isApp(url);
            }
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                trusted = isApp(url);
            }
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Detach the dead view from root, destroy it and rebuild the activity.
                live = null;
                if (root != null) root.removeView(web);
                web.destroy();
                web = null;
                recreate();
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                // Other origins are refused with retain false, so they are asked again next time.
                // The app origin is granted and remembered at once if either location permission
                // is already held.
                if (!isApp(origin)) { cb.invoke(origin, false, false); return; }
                if (hasLocation()) { cb.invoke(origin, true, true); return; }
                geoCallback = cb; geoOrigin = origin;
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_GEO);
            }
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Posted to the UI thread because answerCamera may show a runtime permission
                // prompt.
                runOnUiThread(new Runnable() { public void run() { answerCamera(request); } });
            }
            @Override
            public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // Answers any leftover callback with null so the earlier chooser does not stay
                // pending.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                fileCapture = params != null && params.isCaptureEnabled();
                // Without the camera permission, the prompt's REQ_FILE_CAM result still opens the
                // chooser, with the camera included only if the permission was granted.
                if (has(Manifest.permission.CAMERA)) openChooser(true);
                else requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_FILE_CAM);
                // Returning true commits the activity to calling cb later, which finishFile does.
                return true;
            }
        });

        live = this;

        if (saved != null) {
            // If nothing was restored, getUrl stays null and HOME is loaded instead.
            web.restoreState(saved);
        }
        if (web.getUrl() == null) web.loadUrl(HOME);
    }

    // From API 35 the app draws edge to edge; pad the page clear of the system
    // bars, the display cutout and the keyboard.
    private void fitBars() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                Insets i = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
                v.setPadding(i.left, i.top, i.right, i.bottom);
                // Consuming the insets keeps child views from padding for the same bars a second
                // time.
                return WindowInsets.CONSUMED;
            }
        });
    }

    /**
     * Compares only scheme and host, so path, port and query are ignored. A null URL, or one with
     * no host, gives false because APP_HOST.equals(null) is false.
     */
    static boolean isApp(String url) {
        if (url == null) return false;
        Uri u = Uri.parse(url);
        return APP_SCHEME.equals(u.getScheme()) && APP_HOST.equals(u.getHost());
    }

    /**
     * A true result stops WebView from loading the URL. App URLs return false and load in place;
     * anything else goes to an outside browsable activity, and is still blocked if no activity can
     * take it.
     */
    private boolean route(Uri u) {
        if (u != null && APP_SCHEME.equals(u.getScheme()) && APP_HOST.equals(u.getHost())) return false;
        if (u == null) return true;
        try { startActivity(new Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE)); }
        catch (ActivityNotFoundException ignored) {}
        return true;
    }

    /**
     * Accepts only https links whose host equals the domain or ends with a dot plus the domain. A
     * host that merely starts with the domain fails the endsWith check. Every other link is
     * dropped.
     */
    private void openOutside(String url) {
        Uri u = url == null ? null : Uri.parse(url);
        if (u == null || !"https".equals(u.getScheme()) || u.getHost() == null
                || !(u.getHost().equals("fleetapp.example") || u.getHost().endsWith(".fleetapp.example"))) return;
        // NEW_TASK is added because the bridge may call this from a non-UI thread.
        try { startActivity(new Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (ActivityNotFoundException ignored) {}
    }

    // Video needs the Android runtime permission, not just the WebView ask.
    private void answerCamera(PermissionRequest request) {
        Uri o = request.getOrigin();
        // A request that does not include video capture is denied outright. When video is present,
        // only video is granted, even if other resources were asked for too.
        boolean video = Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        if (o == null || !APP_HOST.equals(o.getHost()) || !video) { request.deny(); return; }
        if (has(Manifest.permission.CAMERA)) {
            request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        } else {
            if (cameraRequest != null) cameraRequest.deny();
            cameraRequest = request;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAM);
        }
    }

    // One chooser, one result path. The camera writes to a file shared through
    // PhotoProvider; the gallery comes through the system picker.
    private void openChooser(boolean allowCamera) {
        Intent camera = null;
        if (allowCamera) {
            // Each chooser that offers the camera gets a new output URI.
            photoUri = PhotoProvider.newPhoto(this);
            camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // ClipData carries the output URI so the read and write grant flags reach the camera
            // app.
            camera.setClipData(ClipData.newRawUri("photo", photoUri));
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        Intent chosen;
        // With the page's capture attribute the camera opens directly; otherwise the image picker
        // opens and the camera is listed as an extra choice.
        if (fileCapture && camera != null) {
            chosen = camera;
        } else {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
            chosen = Intent.createChooser(pick, "Add photo");
            if (camera != null) chosen.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        }
        // If no activity can start, the page still gets its answer through finishFile(null).
        try { startActivityForResult(chosen, REQ_FILE); }
        catch (Exception e) { finishFile(null); }
    }

    private void finishFile(Uri[] uris) {
        // The callback is cleared after the call so it can never be answered twice.
        if (fileCallback != null) fileCallback.onReceiveValue(uris);
        fileCallback = null;
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // Permission flows do not use this; only the file chooser result is handled here.
        if (req != REQ_FILE) { super.onActivityResult(req, res, data); return; }
        Uri[] uris = null;
        if (res == RESULT_OK) {
            // A picker returns its choice in data. A camera usually returns no data, so photoUri
            // is used only if the file is non-empty. A cancelled or empty capture yields null.
            if (data != null && data.getData() != null) uris = new Uri[]{data.getData()};
            else if (photoUri != null && PhotoProvider.size(this, photoUri) > 0) uris = new Uri[]{photoUri};
        }
        // Cleared on every path so a later result cannot reuse an old capture.
        photoUri = null;
        finishFile(uris);
    }

    private void beginTrip(String tripId, String label) {
        TrackingService.touch(this);
        // While a REQ_TRIP prompt is open, the newest trip is parked and started when the prompt
        // answers.
        if (askingTrip) { pendingTrip = tripId; pendingLabel = label; return; }
        if (!hasLocation()) {
            pendingTrip = tripId; pendingLabel = label; askingTrip = true;
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_TRIP);
            return;
        }
        // Ask for notifications once rather than every time a trip starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !askedNotifications && !has(Manifest.permission.POST_NOTIFICATIONS)) {
            askedNotifications = true;
            pendingTrip = tripId; pendingLabel = label; askingTrip = true;
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_TRIP);
            return;
        }
        // Failures to start are swallowed; the page sees the outcome through isTracking and
        // status.
        try { TrackingService.start(this, tripId, label); } catch (Exception ignored) {}
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        // Only the first grant is read. REQ_GEO uses hasLocation instead, so a coarse-only grant
        // still counts.
        boolean ok = grants != null && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
        if (req == REQ_GEO && geoCallback != null) {
            // Both allow and retain follow whatever location permission now holds.
            geoCallback.invoke(geoOrigin, hasLocation(), hasLocation());
            geoCallback = null; geoOrigin = null;
        } else if (req == REQ_CAM) {
            if (cameraRequest != null) {
                if (ok) cameraRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                else cameraRequest.deny();
            }
            cameraRequest = null;
        } else if (req == REQ_FILE_CAM) {
            openChooser(ok);
        } else if (req == REQ_SETUP) {
            // Let the page re-read the permission state after the setup prompt.
            if (web != null) web.evaluateJavascript(
                    "window.dispatchEvent(new Event('fendelia-native-resume'))", null);
        } else if (req == REQ_TRIP) {
            // Re-enters beginTrip with the parked trip. Example: with no location on API 33+, the
            // first call asks for location; once granted, the second call asks for notifications
            // and sets askedNotifications; the third call starts the service whether or not
            // notifications were allowed. If location is denied, the trip is dropped.
            askingTrip = false;
            String t = pendingTrip, l = pendingLabel;
            pendingTrip = null; pendingLabel = null;
            if (t != null && hasLocation()) beginTrip(t, l);
        }
    }

    // Hands a fresh fix to the trusted page. If the page is gone or does not
    // accept it, the fix is kept in PointStore.
    void deliverFix(final String json) {
        // Callers may be on any thread, so web and trusted are read on the UI thread.
        runOnUiThread(new Runnable() { public void run() {
            if (web == null || !trusted) { PointStore.add(MainActivity.this, json); return; }
            // The JSON is inserted as a JavaScript expression, so it must be a valid literal. The
            // page accepts the fix only if its handler returns something truthy; a missing handler
            // or a thrown error yields "false", and the fix goes to PointStore.
            String js = "(function(){try{return !!(window.__fendeliaNative&&window.__fendeliaNative.fix(" + json + "));}catch(e){return false;}})()";
            web.evaluateJavascript(js, new ValueCallback<String>() {
                public void onReceiveValue(String r) { if (!"true".equals(r)) PointStore.add(MainActivity.this, json); }
            });
        } });
    }

    private boolean has(String p) {
        return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }
    private boolean hasLocation() {
        // A coarse-only grant counts as having location.
        return has(Manifest.permission.ACCESS_FINE_LOCATION) || has(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    // Back pages through history instead of closing the app.
    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) { web.goBack(); return; }
        // Moves the task to the back instead of finishing, so the activity and its page stay
        // alive.
        moveTaskToBack(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Written into the same bundle that onCreate passes to restoreState.
        if (web != null) web.saveState(out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on resume, since a renderer crash or another instance may have cleared or replaced
        // it.
        live = this;
        if (trusted && web != null) web.evaluateJavascript(
            "window.dispatchEvent(new Event('fendelia-native-resume'))", null);
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so an old instance destroyed after a new one's
        // onCreate does not wipe the new reference.
        if (live == this) live = null;
        if (web != null) {
            if (root != null) root.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    // ---- bridge ----------------------------------------------------------
    // Every control is refused unless the page is the app.

    final class Bridge {
        /**
         * These two answer any page; they do not check trusted.
         */
        @JavascriptInterface public String version() { return VERSION; }
        @JavascriptInterface public int versionCode() { return VERSION_CODE; }

        @JavascriptInterface public void startTrip(final String tripId, final String label) {
            // A null or empty trip id is ignored, but a null label is passed on.
            if (!trusted || tripId == null || tripId.isEmpty()) return;
            runOnUiThread(new Runnable() { public void run() { beginTrip(tripId, label); } });
        }

        @JavascriptInterface public void stopTrip() {
            if (!trusted) return;
            runOnUiThread(new Runnable() { public void run() {
                // Clearing pendingTrip means a prompt answered after stopping will not start the
                // trip.
                pendingTrip = null;
                TrackingService.stop(MainActivity.this);
            } });
        }

        @JavascriptInterface public void clearTrip() {
            if (!trusted) return;
            runOnUiThread(new Runnable() { public void run() {
                pendingTrip = null;
                TrackingService.stop(MainActivity.this);
                // Unlike stopTrip, this also discards stored points that have not been delivered.
                PointStore.clear(MainActivity.this);
            } });
        }

        @JavascriptInterface public boolean isTracking() {
            return trusted && TrackingService.running;
        }

        @JavascriptInterface public String trackingTrip() {
            // Read once into a local so the null check and the return use the same value.
            String t = TrackingService.tripId;
            return trusted && t != null ? t : "";
        }

        // JSON array of stored points; empty for an untrusted page.
        @JavascriptInterface public String drainPoints() {
            if (!trusted) return "[]";
            // Calls touch before the stored points are read and returned.
            TrackingService.touch(MainActivity.this);
            return PointStore.drain(MainActivity.this);
        }

        @JavascriptInterface public String status() {
            // Any exception returns the same "{}" an untrusted page gets.
            if (!trusted) return "{}";
            try {
                JSONObject o = new JSONObject();
                o.put("version", VERSION);
                o.put("android", Build.VERSION.SDK_INT);
                o.put("tracking", TrackingService.running);
                o.put("location", hasLocation());
                o.put("precise", has(Manifest.permission.ACCESS_FINE_LOCATION));
                // Below API 33 notifications need no runtime permission, so they count as allowed.
                o.put("notifications", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || has(Manifest.permission.POST_NOTIFICATIONS));
                o.put("camera", has(Manifest.permission.CAMERA));
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                o.put("gpsOn", lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                o.put("batteryUnrestricted", pm != null && pm.isIgnoringBatteryOptimizations(getPackageName()));
                // waiting is the number of fixes still in PointStore.
                o.put("waiting", PointStore.count(MainActivity.this));
                o.put("lastFixAt", TrackingService.lastFixAt);
                return o.toString();
            } catch (Exception e) { return "{}"; }
        }

        @JavascriptInterface public void openAppSettings() {
            if (!trusted) return;
            try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()))); } catch (Exception ignored) {}
        }
        @JavascriptInterface public void openBatterySettings() {
            if (!trusted) return;
            try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Exception e) { openAppSettings(); }
        }
        // Asks Android to exempt the app from battery optimization, falling back
        // to the general battery settings list.
        @JavascriptInterface public void askBatteryExemption() {
            if (!trusted) return;
            runOnUiThread(new Runnable() { public void run() {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                // Does nothing if the app is already exempt.
                if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) return;
                try {
                    startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception e) {
                    try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
                    catch (Exception ignored) {}
                }
            } });
        }
        @JavascriptInterface public void openLocationSettings() {
            if (!trusted) return;
            try { startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); }
            catch (Exception e) { openAppSettings(); }
        }
        @JavascriptInterface public void openNotificationSettings() {
            if (!trusted) return;
            try {
                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            } catch (Exception e) { openAppSettings(); }
        }
        // Shows Android's prompts for whatever location and notification
        // permissions are still missing, unless a trip is already asking.
        @JavascriptInterface public void askPermissions() {
            if (!trusted) return;
            runOnUiThread(new Runnable() { public void run() {
                ArrayList<String> missing = new ArrayList<String>();
                if (!has(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    // Coarse is asked for together with fine whenever fine is missing, even if
                    // coarse is already held.
                    missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !has(Manifest.permission.POST_NOTIFICATIONS)) {
                    missing.add(Manifest.permission.POST_NOTIFICATIONS);
                }
                // Skipped while a trip prompt is open, so two prompts never overlap; the REQ_SETUP
                // result fires the resume event for the page.
                if (missing.isEmpty() || askingTrip) return;
                requestPermissions(missing.toArray(new String[0]), REQ_SETUP);
            } });
        }

        // Opens an update link outside the app; openOutside only accepts https
        // links on the app's own domain.
        @JavascriptInterface public void openUpdate(final String url) {
            if (!trusted) return;
            // Runs on the UI thread; the link is silently dropped if openOutside rejects it.
            runOnUiThread(new Runnable() { public void run() { openOutside(url); } });
        }

    }
}
