/*
 * Serves a call-only content provider that, when a shell caller passes a 32-hex-digit nonce,
 * gathers a one-shot JSON report on a background thread. The report covers device, display,
 * telephony, cellular, battery and GPS details, an optional light or proximity reading, and the
 * public network address. Under one lock, call answers readiness, status or inspect requests.
 * Inspect needs the companion service to already hold the foreground for the same nonce, and only
 * one sample runs at a time. Answers come back as Base64 of UTF-8 JSON in a bundle, and a
 * main-looper watchdog kills the process if a sample outlasts 25 seconds.
 */
package local.orbit.deviceprobe;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceProvider extends ContentProvider {
    /**
     * Lock that makes call and the sampling thread's completion see running, activeNonce and
     * snapshot as one consistent set.
     */
    private final Object guard = new Object();
    /**
     * True from the start of an inspect until its worker thread stores a result; while true, a
     * second inspect is refused or answered with the current snapshot.
     */
    private boolean running;
    /**
     * Latest JSON for activeNonce: the running state while sampling, then the full report or a
     * failure record.
     */
    private volatile String snapshot = "{}";
    /**
     * Nonce of the most recent inspect; status returns snapshot only for this value, and it stays
     * set after the sample ends so the result can still be fetched.
     */
    private String activeNonce = "";
    /**
     * Posts the 25-second kill deadline on the main looper, so it fires even if the worker thread
     * is stuck waiting.
     */
    private final Handler watchdog = new Handler(Looper.getMainLooper());

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Encodes the JSON as Base64 of its UTF-8 bytes without line breaks, so the shell side
     * receives a single token; for example {} becomes e30=.
     */
    private Bundle bundle(final String value) {
        final Bundle result = new Bundle();
        result.putString(
            "payload",
            Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        return result;
    }

    /**
     * Builds the small schema-1 record used for every answer that is not a full report, such as
     * waiting, probe_busy or a failure.
     */
    private String state(final String nonce, final String state, final String reason) {
        try {
            final JSONObject value = new JSONObject();
            value.put("schema", 1);
            value.put("nonce", nonce);
            value.put("state", state);
            value.put("reason", reason);
            return value.toString();
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    @Override
    public Bundle call(final String method, final String nonce, final Bundle extras) {
        // Only the adb shell user (uid 2000) may drive the probe.
        if (Binder.getCallingUid() != Process.SHELL_UID)
            throw new SecurityException("Shell diagnostic access only");
        // The nonce must be exactly 32 lowercase hex characters; uppercase, shorter or null values
        // are rejected before any state is touched.
        if (nonce == null || !nonce.matches("[a-f0-9]{32}"))
            throw new IllegalArgumentException("Invalid diagnostic nonce");
        synchronized (guard) {
            // Readiness poll: it reports ready only once the service has entered the foreground
            // under this same nonce, and it changes no sampling state.
            if ("foreground".equals(method)) {
                return bundle(state(
                    nonce,
                    LocationProbeService.ownsForeground(nonce)
                        ? "ready"
                        : "waiting",
                    "foreground_readiness"));
            }
            // Status is answered only for the last inspected nonce, whether it is still running or
            // finished; any other nonce gets nonce_not_found rather than another caller's data.
            if ("status".equals(method)) {
                return bundle(nonce.equals(activeNonce)
                    ? snapshot
                    : state(nonce, "unverified", "nonce_not_found"));
            }
            if (!"inspect".equals(method))
                throw new IllegalArgumentException("Unknown method");
            // The foreground check comes before the busy check, so a caller that is not ready
            // never learns that another sample is running.
            if (!LocationProbeService.ownsForeground(nonce))
                return bundle(state(
                    nonce, "unverified", "foreground_not_ready"));
            // A repeated inspect with the active nonce just returns the current snapshot, so
            // retries are idempotent; a different nonce is refused as busy.
            if (running)
                return bundle(nonce.equals(activeNonce)
                    ? snapshot
                    : state(nonce, "unverified", "probe_busy"));
            // Missing extras and a missing key both mean no sensor, represented as the empty
            // string.
            final String requestedSensor = extras == null
                ? ""
                : extras.getString("sensor", "");
            // Only empty, light or proximity are accepted, and the check runs before running is
            // set, so a bad request leaves no state behind.
            if (!requestedSensor.equals("")
                && !requestedSensor.equals("light")
                && !requestedSensor.equals("proximity")) {
                throw new IllegalArgumentException("Unsupported sensor");
            }
            // These three writes happen together under guard, so status never sees running without
            // a matching nonce and snapshot.
            running = true;
            activeNonce = nonce;
            snapshot = state(nonce, "running", "");
            // Kills the process if the sample for this nonce is still running after the deadline.
            final Runnable expire = () -> {
                synchronized (guard) {
                    // Rechecking under the lock stops a deadline that fires after its sample has
                    // finished from killing the process.
                    if (running && nonce.equals(activeNonce)) {
                        Process.killProcess(Process.myPid());
                    }
                }
            };
            watchdog.postDelayed(expire, 25_000);
            // Sampling runs on its own thread because it waits seconds for GPS, sensors and the
            // network, while call holds guard and must return at once.
            new Thread(() -> {
                String resolved;
                try {
                    resolved = inspect(nonce, requestedSensor).toString();
                } catch (Exception failure) {
                    resolved = state(
                        nonce,
                        "unverified",
                        "sample_failed_" + failure.getClass().getSimpleName());
                }
                // The result and the running flag change together under guard, so status and a new
                // inspect see a matching pair.
                synchronized (guard) {
                    snapshot = resolved;
                    running = false;
                }
                // Removing the deadline outside the lock is enough, because the callback itself
                // rechecks running under guard.
                watchdog.removeCallbacks(expire);
            }, "orbit-device-once").start();
            // Returns the running state just set; the caller polls status to get the finished
            // report.
            return bundle(snapshot);
        }
    }

    /**
     * Builds the report one section after another. The display, telephony, GPS and network
     * sections catch their own failures and record a reason key instead, so one unavailable
     * service does not void the report; an interrupted wait is thrown on.
     */
    private JSONObject inspect(final String nonce, final String requestedSensor) throws Exception {
        final Context context = getContext();
        final JSONObject value = new JSONObject();
        value.put("schema", 1);
        value.put("nonce", nonce);
        value.put("state", "complete");
        // Elapsed-realtime stamps at the start and end show how long sampling took, and they are
        // unaffected by wall-clock changes.
        value.put("sample_started_elapsed_ms", SystemClock.elapsedRealtime());

        final JSONObject device = new JSONObject();
        device.put("brand", Build.BRAND);
        device.put("model", Build.MODEL);
        device.put("api", Build.VERSION.SDK_INT);
        device.put("abis", new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)));
        device.put("locale", context.getResources().getConfiguration()
            .getLocales().toLanguageTags());
        device.put("timezone", TimeZone.getDefault().getID());
        value.put("device", device);

        final JSONObject display = new JSONObject();
        try {
            final Display defaultDisplay = context.getSystemService(DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY);
            // A null default display is reported as a reason rather than raised as an error.
            if (defaultDisplay == null) {
                display.put("reason", "default_display_unavailable");
            } else {
                final DisplayMetrics metrics = new DisplayMetrics();
                // Real metrics give the full panel size including system decorations, not an app
                // window size.
                defaultDisplay.getRealMetrics(metrics);
                display.put("width", metrics.widthPixels);
                display.put("height", metrics.heightPixels);
                display.put("density_dpi", metrics.densityDpi);
            }
        } catch (Exception optional) {
            display.put("reason", "display_observation_unavailable");
        }
        value.put("display", display);

        final JSONObject telephony = new JSONObject();
        try {
            final TelephonyManager manager = context.getSystemService(TelephonyManager.class);
            telephony.put("sim_country", manager.getSimCountryIso());
            telephony.put("network_country", manager.getNetworkCountryIso());
            telephony.put("sim_operator", manager.getSimOperator());
            telephony.put("data_network_type", manager.getDataNetworkType());
        } catch (SecurityException optional) {
            telephony.put("reason", "telephony_permission_unavailable");
        } catch (Exception optional) {
            telephony.put("reason", "telephony_observation_unavailable");
        }
        value.put("telephony", telephony);
        // Cellular details are gathered only for the plain probe; a sensor probe records why they
        // were skipped.
        value.put(
            "cellular",
            requestedSensor.equals("")
                ? CellularObservation.read(context)
                : new JSONObject().put("reason", "not_requested_during_sensor_probe"));

        // Registering a null receiver for the sticky battery broadcast just returns the last
        // battery intent without subscribing; -1 marks any missing extra.
        final Intent battery = context.registerReceiver(
            null,
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        final JSONObject batteryValue = new JSONObject();
        if (battery != null) {
            // Level and scale together give the charge fraction; for example, level 45 with scale
            // 100 means 45 percent.
            batteryValue.put("level", battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
            batteryValue.put("scale", battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
            batteryValue.put("status", battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
            batteryValue.put("plugged", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
        } else {
            batteryValue.put("reason", "battery_broadcast_unavailable");
        }
        value.put("battery", batteryValue);

        final JSONObject gps = new JSONObject();
        try {
            final LocationManager manager = context.getSystemService(LocationManager.class);
            gps.put("enabled", manager.isLocationEnabled());
            // The last known GPS fix is the fallback if no fresh update arrives.
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            gps.put("active_update_received", false);
            // Recorded before the fresh request, so a fix's elapsed_ns can be compared with the
            // moment the request began.
            gps.put("request_started_elapsed_ns", SystemClock.elapsedRealtimeNanos());
            // A fresh fix is requested only when location is enabled; otherwise the wait would
            // simply time out.
            if (manager.isLocationEnabled()) {
                final Location update = currentGps(manager);
                if (update != null) {
                    gps.put("active_update_received", true);
                    location = update;
                }
            }
            if (location == null) {
                gps.put("reason", "no_last_known_gps_fix");
            } else {
                gps.put("latitude", location.getLatitude());
                gps.put("longitude", location.getLongitude());
                gps.put("provider", location.getProvider());
                gps.put("time_ms", location.getTime());
                gps.put("elapsed_ns", location.getElapsedRealtimeNanos());
                // Accuracy is written as JSON null when the fix has none, so the key is always
                // present in a fix record.
                gps.put("accuracy_m", location.hasAccuracy()
                    ? Float.valueOf(location.getAccuracy())
                    : JSONObject.NULL);
                gps.put("mock", location.isMock());
            }
        } catch (SecurityException optional) {
            gps.put("reason", "location_permission_unavailable");
        } catch (InterruptedException interrupted) {
            throw interrupted;
        } catch (Exception optional) {
            gps.put("reason", "gps_unavailable");
        }
        value.put("gps", gps);

        // The sensor section exists only when a sensor was requested.
        if (!requestedSensor.equals("")) {
            value.put("sensor", sampleSensor(requestedSensor));
        }
        value.put("network", sampleNetwork());
        value.put("sample_elapsed_ms", SystemClock.elapsedRealtime());
        value.put("sample_wall_ms", System.currentTimeMillis());
        return value;
    }

    /**
     * Requests one GPS update, delivered on a private looper thread, and waits up to 5 seconds. It
     * returns a copy of the first fix, or null if the wait times out or the provider is disabled.
     */
    private Location currentGps(final LocationManager manager) throws Exception {
        final HandlerThread thread = new HandlerThread("orbit-gps-once");
        thread.start();
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the listener, which can capture only effectively final locals,
        // hand the fix back.
        final Location[] captured = new Location[] {null};
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                if (captured[0] == null) {
                    // Copying detaches the result from the framework's Location object, and the
                    // null check ignores later callbacks.
                    captured[0] = new Location(location);
                    latch.countDown();
                }
            }

            @Override
            public void onProviderEnabled(final String provider) {}

            @Override
            public void onProviderDisabled(final String provider) {
                // Disabling the provider ends the wait early, with captured still null.
                latch.countDown();
            }

            @Override
            public void onStatusChanged(
                final String provider,
                final int status,
                final Bundle extras) {}
        };
        try {
            manager.requestSingleUpdate(
                LocationManager.GPS_PROVIDER,
                listener,
                thread.getLooper());
            latch.await(5, TimeUnit.SECONDS);
            return captured[0];
        } finally {
            // The nested finally makes the looper thread quit even if removing updates throws, and
            // the join waits at most 500 ms so a stuck thread cannot stall the sample.
            try {
                manager.removeUpdates(listener);
            } finally {
                thread.quitSafely();
                thread.join(500);
            }
        }
    }

    /**
     * Fetches the public address and country from an external HTTPS endpoint over the default
     * route, capping both time and size; any failure gives state unverified with one fixed reason.
     */
    private JSONObject sampleNetwork() throws JSONException {
        final JSONObject result = new JSONObject();
        result.put("scope", "own_uid_default_route");
        // A daemon timer, so it never keeps the process alive.
        final Timer deadline = new Timer("orbit-network-deadline", true);
        HttpURLConnection connection = null;
        try {
            final HttpURLConnection active =
                (HttpURLConnection) new URL(System.getProperty("orbit.network.endpoint", "https://ipwho.is")).openConnection();
            connection = active;
            active.setConnectTimeout(4_000);
            active.setReadTimeout(4_000);
            // Redirects are not followed, so a 3xx response fails the HTTP_OK check below.
            active.setInstanceFollowRedirects(false);
            active.setRequestMethod("GET");
            // Hard deadline: abort the connection even if the timeouts do not fire.
            deadline.schedule(new TimerTask() {
                @Override
                public void run() {
                    active.disconnect();
                }
            }, 8_000L);
            // An overall elapsed deadline checked between reads, because the 4-second read timeout
            // applies to each read separately.
            final long deadlineElapsed = SystemClock.elapsedRealtime() + 8_000L;
            if (active.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP result unavailable");
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (final InputStream input = active.getInputStream()) {
                final byte[] buffer = new byte[2_048];
                while (true) {
                    final int count = input.read(buffer);
                    if (count == -1)
                        break;
                    if (SystemClock.elapsedRealtime() > deadlineElapsed)
                        throw new IOException("Request deadline exceeded");
                    // Rejects a body over 32 KiB before writing it; for example, 31,000 bytes plus
                    // a 2,048-byte read is 33,048, which exceeds 32,768 and fails.
                    if (body.size() + count > 32 * 1024)
                        throw new IOException("Response limit exceeded");
                    body.write(buffer, 0, count);
                }
            }
            final JSONObject response = new JSONObject(
                new String(body.toByteArray(), StandardCharsets.UTF_8));
            // The endpoint's success flag must be true, and a missing flag counts as false.
            if (!response.optBoolean("success", false))
                throw new IOException("Endpoint did not confirm response");
            result.put("state", "complete");
            result.put("ip", response.getString("ip"));
            result.put("country_code", response.getString("country_code"));
        } catch (Exception optional) {
            result.put("state", "unverified");
            result.put("reason", "default_route_request_unavailable");
        } finally {
            // Cancelling the timer stops it from disconnecting after this method returns, and the
            // disconnect here also covers early exits.
            deadline.cancel();
            if (connection != null)
                connection.disconnect();
        }
        return result;
    }

    /**
     * Takes one reading from the default light or proximity sensor on a private looper thread,
     * waiting up to 5 seconds; any name other than light selects proximity.
     */
    private JSONObject sampleSensor(final String requestedSensor) throws Exception {
        final JSONObject sensor = new JSONObject();
        sensor.put("name", requestedSensor);
        final SensorManager manager = getContext().getSystemService(SensorManager.class);
        final Sensor defaultSensor = manager.getDefaultSensor(requestedSensor.equals("light")
            ? Sensor.TYPE_LIGHT
            : Sensor.TYPE_PROXIMITY);
        if (defaultSensor == null) {
            sensor.put("reason", "sensor_unavailable");
            return sensor;
        }
        final HandlerThread thread = new HandlerThread("orbit-sensor-once");
        thread.start();
        final CountDownLatch latch = new CountDownLatch(1);
        // NaN means no reading yet, so a timeout and a non-finite value both map to
        // sensor_event_timeout.
        final float[] measured = new float[] {Float.NaN};
        final long[] elapsed = new long[] {0L};
        final SensorEventListener listener = new SensorEventListener() {
            @Override public void onAccuracyChanged(
                final Sensor sensor, final int accuracy) {}

            @Override public void onSensorChanged(final SensorEvent event) {
                if (event.values.length > 0) {
                    measured[0] = event.values[0];
                    elapsed[0] = event.timestamp;
                    latch.countDown();
                }
            }
        };
        try {
            final boolean registered = manager.registerListener(
                listener,
                defaultSensor,
                SensorManager.SENSOR_DELAY_NORMAL,
                new Handler(thread.getLooper()));
            if (!registered) {
                // A refused subscription is reported separately from a timeout.
                sensor.put("reason", "subscription_rejected");
            } else if (!latch.await(5, TimeUnit.SECONDS)
                || Float.isNaN(measured[0])
                || Float.isInfinite(measured[0])) {
                sensor.put("reason", "sensor_event_timeout");
            } else {
                sensor.put("value", measured[0]);
                sensor.put("elapsed_ns", elapsed[0]);
                sensor.put("vendor", defaultSensor.getVendor());
            }
        } finally {
            // The listener is unregistered even when registration failed or the wait timed out,
            // and then the thread stops with a join bounded at 500 ms.
            manager.unregisterListener(listener);
            thread.quitSafely();
            thread.join(500);
        }
        return sensor;
    }

    /**
     * Only call is supported; the cursor-based query, insert, delete and update entry points all
     * throw.
     */
    @Override
    public Cursor query(
        final Uri uri,
        final String[] projection,
        final String selection,
        final String[] selectionArgs,
        final String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(final Uri uri) {
        // No MIME types are served.
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(
        final Uri uri,
        final ContentValues values,
        final String selection,
        final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
