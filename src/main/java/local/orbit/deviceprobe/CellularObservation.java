/*
 * Builds a JSON snapshot of the device's cellular state: SIM and network operator fields, data
 * network type, display network info, overall signal level, and up to 16 nearby cells. On API 31
 * and later it registers a display-info callback and requests a fresh cell-info update, waiting up
 * to 1.5 s and 2.5 s on latches that those callbacks count down. Both callbacks run on the main
 * executor, so read must be called off the main thread or both waits simply time out. Telephony
 * failures end up as a "reason" key rather than being thrown, an interrupted wait is thrown to the
 * caller, and the display callback is unregistered in finally once registered.
 */
package local.orbit.deviceprobe;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CellularObservation {
    static JSONObject read(Context context) throws JSONException, InterruptedException {
        JSONObject out = new JSONObject();
        // Below API 31 the result holds only the reason key, because registerTelephonyCallback
        // needs that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return out.put("reason", "requires_api31");
        }
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        Display display = new Display();
        // Set only after registration succeeds, so if an earlier getter throws, finally does not
        // try to unregister a callback that was never added.
        boolean registered = false;
        try {
            out.put("sim_operator", telephony.getSimOperator());
            out.put("network_operator", telephony.getNetworkOperator());
            out.put("sim_country", telephony.getSimCountryIso());
            out.put("network_country", telephony.getNetworkCountryIso());
            out.put("sim_name", telephony.getSimOperatorName());
            out.put("network_name", telephony.getNetworkOperatorName());
            out.put("data_network_type", telephony.getDataNetworkType());
            telephony.registerTelephonyCallback(context.getMainExecutor(), display);
            registered = true;
            // The await result is ignored; on timeout value stays null and both display keys are
            // left out.
            display.ready.await(1_500, TimeUnit.MILLISECONDS);
            if (display.value != null) {
                out.put("display_network_type", display.value.getNetworkType());
                out.put("display_override", display.value.getOverrideNetworkType());
            }
            SignalStrength signal = telephony.getSignalStrength();
            if (signal != null) out.put("signal_level", signal.getLevel());

            // One-element arrays let the anonymous callback write back into these locals, which
            // Java requires to be effectively final.
            final List<CellInfo>[] holder = new List[1];
            final boolean[] updated = new boolean[]{false};
            final CountDownLatch latch = new CountDownLatch(1);
            telephony.requestCellInfoUpdate(context.getMainExecutor(),
                new TelephonyManager.CellInfoCallback() {
                    @Override public void onCellInfo(List<CellInfo> result) {
                        // Written under holder's lock, so a late callback after the wait times out
                        // cannot be seen half done.
                        synchronized (holder) {
                            holder[0] = result;
                            // The flag is separate from holder because a delivered list may itself
                            // be null, and that case must still count as received.
                            updated[0] = true;
                        }
                        latch.countDown();
                    }
                    @Override public void onError(int code, Throwable error) {
                        // Counting down on error ends the wait early, so the cached list is used
                        // without waiting the full 2.5 s.
                        latch.countDown();
                    }
                });
            latch.await(2_500, TimeUnit.MILLISECONDS);
            // Flag and list are read once, together, so the key and the rows agree.
            final boolean received;
            final List<CellInfo> update;
            synchronized (holder) {
                received = updated[0];
                update = holder[0];
            }
            out.put("cell_update_received", received);
            // Falls back to the cached getAllCellInfo list when no update arrived, whether from
            // timeout or onError.
            List<CellInfo> cells = received ? update : telephony.getAllCellInfo();
            out.put("cells", cells(cells));
        } catch (SecurityException e) {
            out.put("reason", "permission_denied");
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            out.put("reason", "telephony_unavailable");
        } finally {
            if (registered) {
                try { telephony.unregisterTelephonyCallback(display); } catch (Exception ignored) {}
            }
        }
        return out;
    }

    static class Display extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {
        /**
         * Volatile because the main thread writes it while the calling thread reads it after the
         * latch wait.
         */
        volatile TelephonyDisplayInfo value;
        final CountDownLatch ready = new CountDownLatch(1);
        @Override public void onDisplayInfoChanged(TelephonyDisplayInfo info) {
            value = info;
            ready.countDown();
        }
    }

    static JSONArray cells(List<CellInfo> input) throws JSONException {
        JSONArray out = new JSONArray();
        if (input == null) return out;
        for (CellInfo cell : input) {
            // The cap checks rows actually written, so skipped cell types do not use up any of the
            // 16 slots.
            if (out.length() >= 16) break;
            JSONObject row = new JSONObject();
            row.put("registered", cell.isRegistered());
            long nowNanos = SystemClock.elapsedRealtimeNanos();
            long timestamp = cell.getTimeStamp();
            // getTimeStamp uses the elapsed-realtime clock in nanoseconds; a timestamp of
            // 5_000_000_000 against now 5_250_000_000 gives 250 ms, while zero or a future stamp
            // gives null.
            row.put("age_ms", timestamp > 0 && timestamp <= nowNanos ? (nowNanos - timestamp) / 1_000_000 : JSONObject.NULL);
            CellSignalStrength signal = null;
            if (cell instanceof CellInfoLte) {
                CellInfoLte value = (CellInfoLte) cell;
                CellIdentityLte id = value.getCellIdentity();
                row.put("type", "LTE");
                row.put("mcc", id.getMccString());
                row.put("mnc", id.getMncString());
                number(row, "ci", id.getCi());
                number(row, "tac", id.getTac());
                number(row, "pci", id.getPci());
                number(row, "arfcn", id.getEarfcn());
                signal = value.getCellSignalStrength();
            } else if (cell instanceof CellInfoNr) {
                CellInfoNr value = (CellInfoNr) cell;
                // The cast is needed because CellInfoNr.getCellIdentity is declared to return the
                // base CellIdentity type.
                CellIdentityNr id = (CellIdentityNr) value.getCellIdentity();
                row.put("type", "NR");
                row.put("mcc", id.getMccString());
                row.put("mnc", id.getMncString());
                number(row, "nci", id.getNci());
                number(row, "tac", id.getTac());
                number(row, "pci", id.getPci());
                number(row, "arfcn", id.getNrarfcn());
                signal = value.getCellSignalStrength();
            } else if (cell instanceof CellInfoGsm) {
                CellInfoGsm value = (CellInfoGsm) cell;
                CellIdentityGsm id = value.getCellIdentity();
                row.put("type", "GSM");
                row.put("mcc", id.getMccString());
                row.put("mnc", id.getMncString());
                number(row, "lac", id.getLac());
                number(row, "cid", id.getCid());
                number(row, "arfcn", id.getArfcn());
                signal = value.getCellSignalStrength();
            } else if (cell instanceof CellInfoWcdma) {
                CellInfoWcdma value = (CellInfoWcdma) cell;
                CellIdentityWcdma id = value.getCellIdentity();
                row.put("type", "WCDMA");
                row.put("mcc", id.getMccString());
                row.put("mnc", id.getMncString());
                number(row, "lac", id.getLac());
                number(row, "cid", id.getCid());
                number(row, "arfcn", id.getUarfcn());
                signal = value.getCellSignalStrength();
            } else {
                // Any other cell type adds no row and does not reach the signal block.
                continue;
            }
            // dbm goes through number as well, so a MAX_VALUE reading still becomes null even
            // though negative dbm is kept.
            if (signal != null) {
                number(row, "dbm", signal.getDbm());
                number(row, "level", signal.getLevel());
            }
            out.put(row);
        }
        return out;
    }

    // Unavailable sentinels and negative values become null; only dbm may be negative.
    static void number(JSONObject row, String key, long value) throws JSONException {
        // Int values arrive widened to long, so an int sentinel still equals Integer.MAX_VALUE;
        // for example a ci of 2147483647 and a tac of -1 both become null, while a dbm of -95 is
        // kept.
        row.put(key, value == Integer.MAX_VALUE || value == Long.MAX_VALUE || (value < 0 && !key.equals("dbm")) ? JSONObject.NULL : value);
    }
}
