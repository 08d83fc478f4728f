/*
 * The probe's start under Robolectric, which stands in for the device: it plays the adb shell's and
 * the emulator console's part for a session file, one command a line ("#" starts a comment),
 * echoing each command and then its answer. Run it as
 *   mvn -q test -Dtest=ShellSession -Dsession=FILE
 * Unless -Dorbit.network.endpoint is given, it starts stubs/NetworkEndpoint.java with the table
 * that -Dtable names (stubs/countries.txt by default) and points the probe at it.
 */
package local.orbit.deviceprobe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SignalStrengthBuilder;

/**
 * Its run test needs -Dsession to name a file; DeviceProbeTest instead creates an instance and
 * calls run(String), passSecond, afterHostStep and close, and reads service.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellSession {
    /**
     * The Robolectric application whose system-service shadows every command changes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** Calling uid of the content calls; the shell's until a uid line changes it. */
    private int uid = 2000;
    /** The emulator's GPS fix, sent again each second of a sleep. */
    private Location fix;
    /** Sensors that the device has, with the value sent to their listeners each second. */
    private final Map<Sensor, Float> sensors = new HashMap<>();
    /**
     * Every cell added so far; each cell line appends one and hands the whole list to telephony
     * again.
     */
    private final List<CellInfo> cells = new ArrayList<>();
    /**
     * Signal strengths of those cells in the same order, combined into the SignalStrength that
     * telephony reports.
     */
    private final List<CellSignalStrength> registeredSignals = new ArrayList<>();
    /** The live service instance, or null when none runs. */
    ServiceController<LocationProbeService> service;
    /**
     * Increased before each startCommand, so every start gets a new, larger start id.
     */
    private int startId;
    /** Set once the process was killed; the session ends there. */
    boolean killed;

    @Test
    public void run() throws Exception {
        // A child process, named in full because android.os.Process is imported.
        java.lang.Process endpoint = null;
        // An endpoint given by property is used as is; otherwise one is launched here and
        // destroyed in finally.
        if (System.getProperty("orbit.network.endpoint") == null)
            endpoint = startEndpoint(System.getProperty("table", "stubs/countries.txt"));
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("session")))) {
                final int comment = line.indexOf('#');
                // Text from the first # on is dropped before trimming, and blank lines are skipped
                // without an echo.
                line = (comment >= 0 ? line.substring(0, comment) : line).trim();
                if (line.isEmpty())
                    continue;
                System.out.println("$ " + line);
                final String answer = run(line);
                if (!answer.isEmpty())
                    System.out.println(answer);
                if (killed)
                    break;
            }
        } finally {
            // Runs even when a command throws, so the service is destroyed and the child endpoint
            // ended.
            close();
            if (endpoint != null)
                endpoint.destroy();
        }
    }

    private static java.lang.Process startEndpoint(final String table) throws Exception {
        final int port;
        // Binding port 0 finds a free port; the socket is closed again so the child can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the endpoint's source file with this JVM's java launcher, which runs a single
        // source file directly; its stderr goes to this console and its stdout is read below.
        final java.lang.Process endpoint = new ProcessBuilder(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/NetworkEndpoint.java", String.valueOf(port), table)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start();
        // The endpoint prints one line once it listens.
        if (new BufferedReader(new InputStreamReader(endpoint.getInputStream())).readLine() == null)
            throw new IllegalStateException("stubs/NetworkEndpoint.java did not start");
        // Set only after the child printed its line, so the probe is never pointed at a port not
        // yet listening.
        System.setProperty("orbit.network.endpoint", "http://127.0.0.1:" + port + "/");
        return endpoint;
    }

    /** Runs one command line and returns its answer. */
    String run(final String line) throws Exception {
        // Commands index the words directly, so a line with too few words throws
        // ArrayIndexOutOfBoundsException out of run.
        final String[] word = line.split("\\s+");
        switch (word[0]) {
            case "pm":
                shadowOf(app).grantPermissions(word[2]);
                return "";
            case "geo":
                final LocationManager location = app.getSystemService(LocationManager.class);
                // A geo line also turns location on again, undoing a setLocationEnabled(false)
                // such as quickSample's.
                shadowOf(location).setLocationEnabled(true);
                fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLongitude(Double.parseDouble(word[2]));
                fix.setLatitude(Double.parseDouble(word[3]));
                sendFix();
                return "OK";
            case "sensor":
                // Only light is recognized; any other name makes a proximity sensor.
                final Sensor sensor = ShadowSensor.newInstance(
                    word[2].equals("light") ? Sensor.TYPE_LIGHT : Sensor.TYPE_PROXIMITY);
                // Drops an earlier entry of the same type, so only the newest sensor of a type
                // gets the per-second events.
                sensors.keySet().removeIf(known -> known.getType() == sensor.getType());
                shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
                sensors.put(sensor, Float.parseFloat(word[3]));
                return "OK";
            case "power":
                // Sticky, so a receiver registered later still gets the last level; a scale of 100
                // makes the level a percentage.
                app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(word[2]))
                    .putExtra(BatteryManager.EXTRA_SCALE, 100));
                return "OK";
            case "uid":
                // 2000 is the shell's uid on Android; content() hands this value to ShadowBinder
                // before each call.
                uid = Integer.parseInt(word[1]);
                return "";
            case "operator":
                final TelephonyManager operator = app.getSystemService(TelephonyManager.class);
                // operator MCCMNC NAME ISO sets the SIM and the network to the same three values.
                shadowOf(operator).setSimOperator(word[1]);
                shadowOf(operator).setNetworkOperator(word[1]);
                shadowOf(operator).setSimOperatorName(word[2]);
                shadowOf(operator).setNetworkOperatorName(word[2]);
                shadowOf(operator).setSimCountryIso(word[3]);
                shadowOf(operator).setNetworkCountryIso(word[3]);
                return "OK";
            case "cell":
                addCell(word);
                return "OK";
            case "am":
                return startService(word);
            case "content":
                return content(word);
            case "sleep":
                // killed is checked each second, so a sleep ends early once the process was
                // killed.
                for (int second = 0; second < Integer.parseInt(word[1]) && !killed; second++)
                    passSecond();
                return killed ? "Process " + Process.myPid() + " was killed" : "";
            default:
                return "Unknown command: " + line;
        }
    }

    private void sendFix() {
        // New wall and elapsed times make each resend a fresh reading, and a copy is delivered so
        // later changes to the field leave the sent one as it was.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(new Location(fix));
    }

    /** One second: the fix and the sensor values go out, and the main looper runs what is due. */
    void passSecond() throws InterruptedException {
        // Nothing is sent before the first geo line.
        if (fix != null)
            sendFix();
        for (final Map.Entry<Sensor, Float> sensor : sensors.entrySet())
            shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder()
                    .setSensor(sensor.getKey())
                    .setValues(new float[] {sensor.getValue()})
                    .setTimestamp(SystemClock.elapsedRealtimeNanos())
                    .build(),
                sensor.getKey());
        // Ten rounds of running due main-looper work with 100 ms real sleeps give work on other
        // threads about a second of real time to post results to the main looper.
        for (int step = 0; step < 10; step++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Then the simulated clock moves one second on and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        afterHostStep();
    }

    /** The host destroys a service that stopped itself, and notes a killed process. */
    void afterHostStep() {
        // A service that stopped itself is destroyed here and the controller dropped, so the next
        // start builds a new service.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        // Read again after each step, so a kill during a test's own idleFor is seen at the next
        // afterHostStep.
        killed = ShadowProcess.wasKilled(Process.myPid());
    }

    /**
     * cell TYPE MCC MNC ID AREA CHANNEL DBM: lte, nr and gsm are named, and any other type becomes
     * WCDMA.
     */
    private void addCell(final String[] word) {
        final String mcc = word[2];
        final String mnc = word[3];
        final int id = Integer.parseInt(word[4]);
        final int area = Integer.parseInt(word[5]);
        final int channel = Integer.parseInt(word[6]);
        final int dbm = Integer.parseInt(word[7]);
        // Stamped with the current elapsed time, so the cell's age counts from when its line ran.
        final long now = SystemClock.elapsedRealtimeNanos();
        final CellInfo cell;
        final int networkType;
        // DBM becomes RSRP for LTE, SS-RSRP for NR, RSSI for GSM and RSCP for WCDMA.
        switch (word[1]) {
            case "lte":
                cell = CellInfoLteBuilder.newBuilder().setRegistered(true).setTimeStampNanos(now)
                    .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(mcc).setMnc(mnc)
                        .setCi(id).setTac(area).setEarfcn(channel).build())
                    .setCellSignalStrength(
                        CellSignalStrengthLteBuilder.newBuilder().setRsrp(dbm).build())
                    .build();
                networkType = TelephonyManager.NETWORK_TYPE_LTE;
                break;
            case "nr":
                cell = CellInfoNrBuilder.newBuilder().setRegistered(true).setTimeStampNanos(now)
                    .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc(mcc).setMnc(mnc)
                        .setNci(id).setTac(area).setNrarfcn(channel).build())
                    .setCellSignalStrength(
                        CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(dbm).build())
                    .build();
                networkType = TelephonyManager.NETWORK_TYPE_NR;
                break;
            case "gsm":
                cell = CellInfoGsmBuilder.newBuilder().setRegistered(true).setTimeStampNanos(now)
                    .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc(mcc).setMnc(mnc)
                        .setCid(id).setLac(area).setArfcn(channel).build())
                    .setCellSignalStrength(
                        CellSignalStrengthGsmBuilder.newBuilder().setRssi(dbm).build())
                    .build();
                networkType = TelephonyManager.NETWORK_TYPE_GSM;
                break;
            default:
                cell = CellInfoWcdmaBuilder.newBuilder().setRegistered(true).setTimeStampNanos(now)
                    .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc(mcc).setMnc(mnc)
                        .setCid(id).setLac(area).setUarfcn(channel).build())
                    .setCellSignalStrength(
                        CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(dbm).build())
                    .build();
                networkType = TelephonyManager.NETWORK_TYPE_UMTS;
        }
        cells.add(cell);
        registeredSignals.add(cell.getCellSignalStrength());
        // The radio registered on this cell sets the network type and the overall signal.
        final TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The latest cell line decides the data and display network type, while earlier cells stay
        // in both lists.
        shadowOf(telephony).setDataNetworkType(networkType);
        shadowOf(telephony).setTelephonyDisplayInfo(new TelephonyDisplayInfo(
            networkType, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE, false));
        shadowOf(telephony).setSignalStrength(
            SignalStrengthBuilder.newBuilder().setCellSignalStrengths(registeredSignals).build());
        // Fresh copies, so later cell lines do not change lists the shadow already holds; the
        // snapshot and the callback both get every cell.
        shadowOf(telephony).setAllCellInfo(new ArrayList<>(cells));
        shadowOf(telephony).setCallbackCellInfos(new ArrayList<>(cells));
    }

    private String startService(final String[] word) {
        // The component in the am line is not parsed; the service class is fixed, and only --es
        // KEY VALUE pairs from the third word on become string extras.
        final Intent intent = new Intent().setClassName(app, LocationProbeService.class.getName());
        for (int at = 2; at + 2 < word.length; at++)
            if (word[at].equals("--es"))
                intent.putExtra(word[++at], word[++at]);
        // A service is created only when none lives, so repeated starts reach the same instance
        // with new start ids.
        if (service == null)
            service = Robolectric.buildService(LocationProbeService.class, intent).create();
        // Whether the service was already foreground, so the notification is reported only on the
        // start that first sets it.
        final boolean before = shadowOf(service.get()).getLastForegroundNotificationId() != 0;
        service.withIntent(intent).startCommand(0, ++startId);
        final String started = "Starting service: " + intent;
        final int notification = shadowOf(service.get()).getLastForegroundNotificationId();
        // Runs before answering, so a start that made the service stop itself answers Service
        // stopped and leaves service null.
        afterHostStep();
        if (service == null)
            return started + "\nService stopped";
        return before || notification == 0 ? started : started + "\nForeground notification "
            + notification + " on channel "
            + shadowOf(service.get()).getLastForegroundNotification().getChannelId();
    }

    private String content(final String[] word) {
        String uri = null;
        String method = null;
        String arg = null;
        final Bundle extras = new Bundle();
        // Options come in pairs from the third word on; a trailing option without a value is
        // ignored.
        for (int at = 2; at + 1 < word.length; at += 2) {
            switch (word[at]) {
                case "--uri": uri = word[at + 1]; break;
                case "--method": method = word[at + 1]; break;
                case "--arg": arg = word[at + 1]; break;
                case "--extra":
                    // --extra KEY:TYPE:VALUE; the type is skipped and the value stored as a
                    // string, keeping any further colons.
                    final String[] extra = word[at + 1].split(":", 3);
                    extras.putString(extra[0], extra[2]);
                    break;
                default: break;
            }
        }
        // Sets the calling uid the provider sees for this call to the session's uid.
        ShadowBinder.setCallingUid(uid);
        final ContentResolver resolver = app.getContentResolver();
        try {
            switch (word[1]) {
                case "call":
                    final Bundle result = resolver.call(
                        Uri.parse(uri), method, arg, extras.isEmpty() ? null : extras);
                    // The payload string is Base64, decoded here to UTF-8 text.
                    return new String(
                        Base64.decode(result.getString("payload"), Base64.DEFAULT),
                        StandardCharsets.UTF_8);
                case "query":
                    final Cursor cursor = resolver.query(Uri.parse(uri), null, null, null, null);
                    // A null cursor prints none instead of a count.
                    return "Rows: " + (cursor == null ? "none" : cursor.getCount());
                case "insert":
                    return "Inserted: " + resolver.insert(Uri.parse(uri), new ContentValues());
                case "update":
                    return "Updated: " + resolver.update(Uri.parse(uri), new ContentValues(), null, null);
                case "delete":
                    return "Deleted: " + resolver.delete(Uri.parse(uri), null, null);
                case "gettype":
                    return "Result: " + resolver.getType(Uri.parse(uri));
                default:
                    return "Unknown content command: " + word[1];
            }
        } catch (RuntimeException refused) {
            return refused.getClass().getName() + ": " + refused.getMessage();
        }
    }

    /** Ends the session: the live service is destroyed. */
    void close() {
        // A second close finds service null and does nothing, so the finally in run and
        // DeviceProbeTest's After can both reach here.
        if (service != null)
            service.destroy();
        service = null;
    }
}
