/*
 * Runs a short-lived foreground service of location type, started with a 32-hex-digit nonce. Its
 * static foregroundNonce tells the provider which nonce currently holds the foreground. A valid
 * start enters the foreground once and schedules its own stop after 20 seconds. A stop action ends
 * the service for the matching nonce or when it is idle, and destruction clears the shared nonce
 * only if it still belongs to this instance.
 */
package local.orbit.deviceprobe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public final class LocationProbeService extends Service {
    /**
     * Read from the provider's binder thread, hence volatile; it is set only after startForeground
     * succeeds.
     */
    private static volatile String foregroundNonce;

    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable expire = () -> stopSelf();
    /**
     * Nonce that claimed this instance; further starts are ignored until the service is destroyed.
     */
    private String activeNonce;

    static boolean ownsForeground(final String nonce) {
        return nonce != null && nonce.equals(foregroundNonce);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is created on each service creation; creating one with an existing id
        // updates it rather than duplicating it.
        final NotificationManager manager = getSystemService(NotificationManager.class);
        final NotificationChannel channel = new NotificationChannel(
            "orbit-device-probe",
            "ORBIT temporary device check",
            NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Temporary location check; automatically stops within 20 seconds");
        manager.createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String nonce = intent == null ? null : intent.getStringExtra("nonce");
        // With an invalid or missing nonce, the service stops only if nothing is active, so a
        // stray intent cannot end a running check.
        if (nonce == null || !nonce.matches("[a-f0-9]{32}")) {
            if (activeNonce == null)
                stopSelf();
            return START_NOT_STICKY;
        }
        // A stop carrying a different nonce while another nonce is active is ignored.
        if ("stop".equals(intent.getStringExtra("action"))) {
            if (nonce.equals(activeNonce)) {
                stopSelf();
            } else if (activeNonce == null) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        // Only the first valid start claims the service; a later nonce gets no foreground and so
        // stays waiting at the provider.
        if (activeNonce != null)
            return START_NOT_STICKY;
        activeNonce = nonce;
        final Notification notification = new Notification.Builder(this, "orbit-device-probe")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("ORBIT device check")
            .setContentText("Checking this emulator's simulated GPS; stops automatically")
            .setOngoing(true)
            .build();
        try {
            startForeground(
                2301,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            // Published only after startForeground succeeds, so the provider never reports ready
            // for a rejected start.
            foregroundNonce = nonce;
            // The 20-second self-stop is shorter than the provider's 25-second kill deadline.
            timer.postDelayed(expire, 20_000);
        } catch (RuntimeException rejected) {
            // If the platform rejects the foreground start, the service stops and the provider
            // keeps reporting waiting for that nonce.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        timer.removeCallbacksAndMessages(null);
        // Clears the shared flag only if it still names this instance's nonce.
        if (activeNonce != null && activeNonce.equals(foregroundNonce)) {
            foregroundNonce = null;
        }
        activeNonce = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
