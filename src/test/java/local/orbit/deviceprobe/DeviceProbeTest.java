/*
 * Drives the probe end to end under Robolectric through a ShellSession, sending the same am and
 * content command lines a shell session would and checking the JSON each content call returns.
 * Each test gets a fresh local HTTP server that answers with the mutable status and body fields,
 * and its URL goes into the orbit.network.endpoint property that ShellSession also uses for the
 * probe. After closes the session's service, stops the server and clears the property. The command
 * helpers feed finish, which advances simulated seconds until a sample leaves the running state,
 * and the last tests call CellularObservation directly.
 */
package local.orbit.deviceprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class DeviceProbeTest {
    /**
     * Two different nonces of the accepted form, 32 lowercase hex digits, so a test can tell the
     * owning nonce from another one.
     */
    private static final String N = "0123456789abcdef0123456789abcdef";
    private static final String M = "fedcba9876543210fedcba9876543210";
    /**
     * One session per test instance, so its service, uid, location and sensors carry across all
     * commands of one test.
     */
    private final ShellSession shell = new ShellSession();
    /** The network endpoint's answer: HTTP status and body. */
    private int status = 200;
    /**
     * The handler reads body and status on every request, so
     * networkIsUnverifiedUnlessEndpointConfirmsWithinLimits can swap them between samples.
     */
    private String body = "{\"success\":true,\"ip\":\"127.0.0.1\",\"country_code\":\"DE\"}";
    private HttpServer endpoint;

    @Before
    public void startEndpoint() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the property; a
        // backlog of 0 means the system default.
        endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        endpoint.createContext("/", exchange -> {
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A positive length sends a fixed Content-Length; for an empty body this API would
            // take 0 as chunked.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        endpoint.start();
        // Set after start() so the URL carries the port actually bound.
        System.setProperty("orbit.network.endpoint",
            "http://127.0.0.1:" + endpoint.getAddress().getPort() + "/");
    }

    @After
    public void stop() {
        // Destroys any live service so nothing carries into the next test.
        shell.close();
        endpoint.stop(0);
        // Cleared so that a later ShellSession.run with no property launches its own endpoint.
        System.clearProperty("orbit.network.endpoint");
    }

    /**
     * Builds a content command line for ShellSession.run. A null nonce omits --arg, and a null
     * extra omits --extra, whose sensor:s:NAME form the session stores as the string extra
     * sensor=NAME. The answer is the decoded payload or the refusal's class name and message.
     */
    private String content(final String command, final String nonce, final String extra)
            throws Exception {
        return shell.run("content " + command + " --uri content://local.orbit.deviceprobe"
            + (nonce == null ? "" : " --arg " + nonce)
            + (extra == null ? "" : " --extra sensor:s:" + extra));
    }

    /**
     * A refused call answers plain text, not JSON, so this throws JSONException for refusals;
     * tests use content() when they expect one.
     */
    private JSONObject call(final String method, final String nonce) throws Exception {
        return new JSONObject(content("call --method " + method, nonce, null));
    }

    /**
     * The answer names the foreground notification only on the start that first made the service
     * foreground, and ends with Service stopped once the service stopped itself.
     */
    private String start(final String nonce, final String action) throws Exception {
        return shell.run("am start-foreground-service -n local.orbit.deviceprobe/"
            + ".LocationProbeService --es nonce " + nonce
            + (action == null ? "" : " --es action " + action));
    }

    /** Seconds pass until the sample of nonce is no longer running; returns its status. */
    private JSONObject finish(final String nonce) throws Exception {
        // At most 12 simulated seconds; a sample still running after that fails the test.
        for (int second = 0; second < 12; second++) {
            final JSONObject answer = call("status", nonce);
            if (!answer.getString("state").equals("running"))
                return answer;
            shell.passSecond();
        }
        throw new AssertionError("sample still running");
    }

    /** A sample that waits for nothing: no GPS request and no sensor on the device. */
    private JSONObject quickSample() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
            .setLocationEnabled(false);
        start(N, null);
        // Names proximity, which the session has not added, so the report's sensor section gives
        // sensor_unavailable without waiting.
        content("call --method inspect", N, "proximity");
        return finish(N);
    }

    @Test
    public void job1_firstValidStartClaimsForegroundAndStopsItselfAfter20Seconds() throws Exception {
        // Only this first start shows the notification; the second start with M reaches the same
        // service, which is already foreground.
        assertTrue(start(N, null)
            .contains("Foreground notification 2301 on channel orbit-device-probe"));
        start(M, null);
        // Only the nonce that started the service counts as foreground; M's start did not take it
        // over.
        assertEquals("ready", call("foreground", N).getString("state"));
        assertEquals("waiting", call("foreground", M).getString("state"));
        // Twenty simulated seconds with no sample. afterHostStep then destroys the service if it
        // stopped itself, so service must be null and N is no longer ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        shell.afterHostStep();
        assertNull(shell.service);
        assertEquals("waiting", call("foreground", N).getString("state"));
    }

    @Test
    public void job2_stopEndsServiceOnlyForMatchingNonce() throws Exception {
        start(N, null);
        // A stop carrying a nonce other than the owner's leaves the service running.
        assertFalse(start(M, "stop").contains("Service stopped"));
        assertTrue(start(N, "stop").contains("Service stopped"));
        assertEquals("waiting", call("foreground", N).getString("state"));
    }

    @Test
    public void job3_readinessFollowsForeground() throws Exception {
        final JSONObject waiting = call("foreground", N);
        assertEquals("waiting", waiting.getString("state"));
        assertEquals("foreground_readiness", waiting.getString("reason"));
        start(N, null);
        assertEquals("ready", call("foreground", N).getString("state"));
    }

    @Test
    public void job4_plainSampleReportsEverySection() throws Exception {
        // geo takes longitude then latitude, so 52.52 is the latitude read back below.
        shell.run("geo fix 13.405 52.52");
        shell.run("power capacity 45");
        shell.run("operator 26201 Telekom de");
        // cell TYPE MCC MNC ID AREA CHANNEL DBM; for LTE the DBM is set as the RSRP.
        shell.run("cell lte 262 01 2411 4711 1300 -95");
        start(N, null);
        // inspect starts the sample and answers running at once; finish then polls status.
        assertEquals("running", call("inspect", N).getString("state"));
        final JSONObject report = finish(N);
        assertEquals("complete", report.getString("state"));
        final JSONObject cellular = report.getJSONObject("cellular");
        assertEquals("Telekom", cellular.getString("network_name"));
        // 13 is TelephonyManager.NETWORK_TYPE_LTE, which the cell line set through the display
        // info.
        assertEquals(13, cellular.getInt("display_network_type"));
        final JSONObject cell = cellular.getJSONArray("cells").getJSONObject(0);
        assertEquals("LTE", cell.getString("type"));
        assertEquals(-95, cell.getInt("dbm"));
        // The builder set no pci, so the row must hold JSON null instead of an unavailable marker
        // value.
        assertTrue(cell.isNull("pci"));
        assertEquals(45, report.getJSONObject("battery").getInt("level"));
        assertEquals(52.52, report.getJSONObject("gps").getDouble("latitude"), 1e-9);
        assertEquals("DE", report.getJSONObject("network").getString("country_code"));
        assertEquals("127.0.0.1", report.getJSONObject("network").getString("ip"));
    }

    @Test
    public void job5_sensorSampleReadsTheSensorAndSkipsCellular() throws Exception {
        shell.run("geo fix 13.405 52.52");
        shell.run("sensor set light 120");
        start(N, null);
        // The extra picks the sensor to read; the sensor line set its value to 120 and passSecond
        // sends it each second.
        content("call --method inspect", N, "light");
        final JSONObject report = finish(N);
        assertEquals(120.0, report.getJSONObject("sensor").getDouble("value"), 1e-6);
        assertEquals("not_requested_during_sensor_probe",
            report.getJSONObject("cellular").getString("reason"));
    }

    @Test
    public void job6_statusAnswersOnlyTheActiveNonce() throws Exception {
        assertEquals("nonce_not_found", call("status", N).getString("reason"));
        final JSONObject report = quickSample();
        assertEquals("complete", report.getString("state"));
        assertEquals("sensor_unavailable", report.getJSONObject("sensor").getString("reason"));
        // M never sampled, so status for M finds nothing although N's finished sample is still
        // held.
        assertEquals("nonce_not_found", call("status", M).getString("reason"));
    }

    @Test
    public void job7_refusals() throws Exception {
        // With a non-shell uid even the malformed nonce bad gives SecurityException, so the uid is
        // checked before the nonce.
        shell.run("uid 10001");
        assertEquals("java.lang.SecurityException: Shell diagnostic access only",
            content("call --method status", "bad", null));
        shell.run("uid 2000");
        assertEquals("java.lang.IllegalArgumentException: Unknown method",
            content("call --method query", N, null));
        // N has not started the service yet, so it holds no foreground.
        assertEquals("foreground_not_ready", call("inspect", N).getString("reason"));
        start(N, null);
        assertEquals("java.lang.IllegalArgumentException: Unsupported sensor",
            content("call --method inspect", N, "heat"));
        // The refused request left no sample behind.
        assertEquals("nonce_not_found", call("status", N).getString("reason"));
        // The first inspect starts a sample; a second inspect for the same nonce answers running
        // instead of probe_busy.
        call("inspect", N);
        assertEquals("running", call("inspect", N).getString("state"));
        // Another nonce without the foreground is not told that a sample runs.
        assertEquals("foreground_not_ready", call("inspect", M).getString("reason"));
        // After this stop, M owns a fresh foreground while N's sample still runs, so M is turned
        // away as probe_busy.
        start(N, "stop");
        start(M, null);
        assertEquals("probe_busy", call("inspect", M).getString("reason"));
        // Twenty-five simulated seconds pass without passSecond while N's sample runs; the test
        // then expects the process to have been killed, and finish can still read N's final
        // status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        finish(N);
    }

    @Test
    public void job8_cursorEntryPointsAreRefused() throws Exception {
        // Each cursor entry point throws UnsupportedOperationException with no message, which the
        // session prints as null.
        for (final String command : new String[] {"query", "insert", "update", "delete"})
            assertEquals("java.lang.UnsupportedOperationException: null",
                content(command, null, null));
        // getType answers null rather than throwing.
        assertEquals("Result: null", content("gettype", null, null));
    }

    @Test
    public void nonceMustBe32LowercaseHexDigits() throws Exception {
        // Uppercase digits, 31 digits and a missing --arg all fail the same check.
        for (final String nonce : new String[] {N.toUpperCase(), N.substring(1), null})
            assertEquals("java.lang.IllegalArgumentException: Invalid diagnostic nonce",
                content("call --method foreground", nonce, null));
    }

    @Test
    public void serviceStopsOnBadNonceOnlyWhenIdle() throws Exception {
        start(N, null);
        // While N owns the service, a start with an invalid nonce is ignored and does not stop it.
        assertFalse(start("bad", null).contains("Service stopped"));
        assertEquals("ready", call("foreground", N).getString("state"));
        start(N, "stop");
        start(M, "stop");
        // start(N, stop) ended the service; start(M, stop) built a fresh idle one, which stopped
        // too, so none is left.
        assertNull(shell.service);
        assertTrue(start("bad", null).contains("Service stopped"));
    }

    @Test
    public void networkIsUnverifiedUnlessEndpointConfirmsWithinLimits() throws Exception {
        // Three answers that must not count as verified: success false, status 500, and a body
        // padded with 33 KiB of extra characters, which the test expects to exceed the accepted
        // size.
        final Object[][] answers = {
            {200, "{\"success\":false,\"ip\":\"127.0.0.1\",\"country_code\":\"DE\"}"},
            {500, body},
            {200, body.replace("}", ",\"pad\":\"" + "x".repeat(33 * 1024) + "\"}")},
        };
        for (final Object[] answer : answers) {
            status = (Integer) answer[0];
            body = (String) answer[1];
            final JSONObject network = quickSample().getJSONObject("network");
            assertEquals("unverified", network.getString("state"));
            assertEquals("default_route_request_unavailable", network.getString("reason"));
            // Ends this round's service so the next quickSample builds a new one and N can start
            // again.
            start(N, "stop");
        }
        // With the server gone the request fails outright, and the reason must be the same.
        endpoint.stop(0);
        assertEquals("default_route_request_unavailable",
            quickSample().getJSONObject("network").getString("reason"));
    }

    /**
     * An LTE cell with only the timestamp and cell id set; every other field stays unavailable.
     */
    private static CellInfo lte(final long stamp, final int ci) {
        return CellInfoLteBuilder.newBuilder().setTimeStampNanos(stamp)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(ci).build()).build();
    }

    @Test
    public void cellRowsAreCappedAt16WrittenRowsWithUnavailableValuesNull() throws Exception {
        // Advances the simulated clock one second before now is read, so now - 250 ms below stays
        // a positive stamp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final long now = SystemClock.elapsedRealtimeNanos();
        final List<CellInfo> input = new ArrayList<>();
        // Eighteen inputs: a CDMA cell, an LTE cell stamped 0 with the largest int as ci, one
        // stamped 1 s in the future, and 15 stamped 250 ms ago.
        input.add(new CellInfoCdma());
        input.add(lte(0, Integer.MAX_VALUE));
        input.add(lte(now + 1_000_000_000L, 7));
        for (int cell = 0; cell < 15; cell++)
            input.add(lte(now - 250_000_000L, cell));
        final JSONArray rows = CellularObservation.cells(input);
        // By these asserts the CDMA cell writes no row: row 0 is the stamp-0 cell with null age
        // and ci, row 1 the future one with null age, and rows 2 to 15 hold cis 0 to 13, so ci 14
        // falls past the 16-row cap.
        assertEquals(16, rows.length());
        assertTrue(rows.getJSONObject(0).isNull("age_ms"));
        assertTrue(rows.getJSONObject(0).isNull("ci"));
        assertTrue(rows.getJSONObject(1).isNull("age_ms"));
        // now minus now - 250_000_000 ns is 250_000_000 ns, reported as 250 ms.
        assertEquals(250, rows.getJSONObject(2).getLong("age_ms"));
        assertEquals(13, rows.getJSONObject(15).getInt("ci"));

        final JSONObject row = new JSONObject();
        // number writes the value or JSON null: -95 is kept, while -1 and Long.MAX_VALUE both come
        // out null.
        CellularObservation.number(row, "dbm", -95);
        CellularObservation.number(row, "tac", -1);
        CellularObservation.number(row, "nci", Long.MAX_VALUE);
        assertEquals(-95, row.getInt("dbm"));
        assertTrue(row.isNull("tac"));
        assertTrue(row.isNull("nci"));
    }

    @Test
    public void cellularWaitHandsTheInterruptionOn() throws Exception {
        Exception seen = null;
        // The flag is set before read so its wait is interrupted at once; the test expects
        // InterruptedException to come out of read.
        Thread.currentThread().interrupt();
        try {
            CellularObservation.read(RuntimeEnvironment.getApplication());
        } catch (Exception failure) {
            seen = failure;
        }
        // Clears the flag so it does not leak into later tests on this thread.
        Thread.interrupted();
        assertTrue(seen instanceof InterruptedException);
    }
}
