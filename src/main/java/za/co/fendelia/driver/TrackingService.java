/*
 * Foreground service that records location fixes for one trip and passes each one as a JSON string
 * to the live MainActivity, or to PointStore when no activity is live. start records a heartbeat
 * and launches the service with the trip and label. onStartCommand saves them to shared prefs and
 * shows a location-type notification, then begin subscribes to the GPS and network providers,
 * takes a partial wake lock and schedules the watchdog. The static running, tripId and lastFixAt
 * fields are read from other classes, for example TripWebView checks running. Callers must keep
 * calling touch, or the watchdog stops the service after 48 hours without contact.
 */
package za.co.fendelia.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import org.json.JSONObject;

public class TrackingService extends Service implements LocationListener {

    static final String PREFS = "trip_recorder";
    static final int NOTIFICATION_ID = 7;
    static final String CHANNEL = "trip";
    static final long GPS_EVERY_MS = 10_000;        // target GPS cadence
    static final long NETWORK_EVERY_MS = 60_000;    // sparse network cadence
    static final long QUIET_STOP_MS = 48L * 60 * 60 * 1000; // backstop: stop after 48h without the web app

    /** True while the service is collecting points. */
    static volatile boolean running = false;
    /** The trip id currently being collected. */
    static volatile String tripId = null;
    /** Time of the last accepted fix. */
    static volatile long lastFixAt = 0;

    private LocationManager lm;
    private PowerManager.WakeLock wake;
    private long lastGpsAt = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper every ten minutes; if "last_contact" was never written the default
     * is now, so the check passes and it reschedules itself.
     */
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            long beat = prefs(TrackingService.this).getLong("last_contact", System.currentTimeMillis());
            if (System.currentTimeMillis() - beat > QUIET_STOP_MS) {
                stopSelf(); // no contact from the web app for too long
            } else {
                handler.postDelayed(this, 10 * 60_000L);
            }
        }
    };

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Record that the web app is alive (a bridge call just happened). */
    static void touch(Context c) {
        prefs(c).edit().putLong("last_contact", System.currentTimeMillis()).apply();
    }

    /** Start collecting for this trip. The trip is persisted so a restarted service can resume it. */
    static void start(Context c, String trip, String label) {
        touch(c);
        // A null label becomes "", so the label extra is never null.
        Intent i = new Intent(c, TrackingService.class).putExtra("trip", trip).putExtra("label", label == null ? "" : label);
        // On API 26+ the service must call startForeground soon after this, which onStartCommand
        // does before subscribing to any location source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
        else c.startService(i);
    }

    static void stop(Context c) {
        // The saved trip is removed before stopping, so a later sticky restart with a null intent
        // finds no trip and stops itself.
        prefs(c).edit().remove("trip").remove("label").apply();
        c.stopService(new Intent(c, TrackingService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences p = prefs(this);
        // A null Intent arrives when the service is restarted (START_STICKY) after the
        // process died: fall back to the persisted trip rather than stopping.
        String trip = intent != null ? intent.getStringExtra("trip") : p.getString("trip", null);
        String label = intent != null ? intent.getStringExtra("label") : p.getString("label", "");
        if (trip == null || trip.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Saved on every start so that a restart with a null intent resumes the same trip and
        // label.
        p.edit().putString("trip", trip).putString("label", label == null ? "" : label).apply();
        // Promote to a foreground service before attaching a location source: if the promotion
        // fails we stop without ever having requested updates.
        try {
            goForeground(label);
        } catch (Exception e) {
            running = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        // Set even when already running, so a second start with another trip id tags later points
        // with it without subscribing again.
        tripId = trip;
        // begin runs only once per running period, so repeat starts add no second listener, wake
        // lock or watchdog.
        if (!running) {
            running = true;
            begin();
        }
        return START_STICKY; // restart me (same trip) if the process is killed
    }

    private void goForeground(String label) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only when it is missing; later starts find it and skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, getString(R.string.channel_trip), NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(getString(R.string.channel_trip_desc));
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // With a label "Loading" the text is "Loading · " followed by notif_text; with an empty
        // label it is notif_text alone.
        String text = (label != null && !label.isEmpty()) ? label + " · " + getString(R.string.notif_text) : getString(R.string.notif_text);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(getString(R.string.notif_title))
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setColor(0xFF1FA37A)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(pi);
        // Pre-8 fallback; on 8+ the channel importance applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_LOW);
        // Show the notification immediately instead of letting the system defer it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        Notification n = b.build();
        // API 29+ passes the location service type with the notification; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }
    }

    private void begin() {
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm != null) {
            try {
                // A min distance of 0 means fixes come on time alone; a missing permission or
                // provider is swallowed, leaving the other provider or neither.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_EVERY_MS, 0f, this, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException ignored) {}
            try {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, NETWORK_EVERY_MS, 0f, this, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException ignored) {}
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fendelia:trip");
            // Not reference counted, so the single release in onDestroy frees it however many
            // times acquire ran.
            wake.setReferenceCounted(false);
            wake.acquire();
        }
        // The first watchdog check comes ten minutes after begin.
        handler.postDelayed(watchdog, 10 * 60_000L);
    }

    @Override
    public void onLocationChanged(Location l) {
        // Fixes with no accuracy or a radius over 2000 m are dropped before they can reset any
        // timer.
        if (l == null || !l.hasAccuracy() || l.getAccuracy() > 2000) return;
        long now = System.currentTimeMillis();
        // GPS wins; network fixes only count once GPS has been quiet for a minute.
        if (LocationManager.GPS_PROVIDER.equals(l.getProvider())) lastGpsAt = now;
        else if (now - lastGpsAt < 60_000) return;

        lastFixAt = now;
        String json;
        try {
            JSONObject o = new JSONObject();
            o.put("lat", l.getLatitude());
            o.put("lng", l.getLongitude());
            // Rounds to one decimal: 12.345 becomes 123.45, rounds to 123, then 12.3.
            o.put("acc", Math.round(l.getAccuracy() * 10) / 10.0);
            o.put("t", l.getTime());
            o.put("src", l.getProvider());
            if (l.hasSpeed()) o.put("spd", Math.round(l.getSpeed() * 10) / 10.0);
            // The mock key is written only when true; a real fix leaves it out entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? l.isMock() : l.isFromMockProvider()) o.put("mock", true);
            o.put("trip", tripId == null ? "" : tripId);
            json = o.toString();
        } catch (Exception e) {
            return; // a bad field must not break the stream
        }
        // live is read once into a local, so it cannot turn null between the check and the call.
        MainActivity a = MainActivity.live;
        if (a != null) a.deliverFix(json); // push straight to the live activity, else queue on disk
        else PointStore.add(this, json);
    }

    @Override
    public void onDestroy() {
        running = false;
        tripId = null;
        // Removes the pending watchdog, so it cannot fire after the service is gone.
        handler.removeCallbacksAndMessages(null);
        if (lm != null) {
            try { lm.removeUpdates(this); } catch (Exception ignored) {}
        }
        if (wake != null && wake.isHeld()) wake.release();
        // STOP_FOREGROUND_REMOVE also takes the ongoing notification off screen.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
}
