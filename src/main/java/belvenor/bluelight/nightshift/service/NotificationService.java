/*
 * Posts one toggle notification per start command and then stops itself. The start intent's action
 * picks the notification: ONNIGHTMODE posts one whose tap broadcasts OFFNIGHTMODE to
 * NotificationReceiver, and OFFNIGHTMODE posts the reverse, so each tap asks for the opposite
 * mode. Both use the same id, so the newer one replaces the older.
 */
package belvenor.bluelight.nightshift.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import belvenor.bluelight.nightshift.R;
import belvenor.bluelight.nightshift.recever.NotificationReceiver;

public class NotificationService extends Service {

    private void postNightModeOn() {
        // Request code 0 is shared with postNightModeOff, but the differing action makes the two
        // intents distinct, so each keeps its own pending broadcast.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0,
                new Intent(this,NotificationReceiver.class).setAction("belvenor.bluelight.nightshift.OFFNIGHTMODE"), 0);
        Notification n = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.off))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.icon_noti))
                .setSmallIcon(R.drawable.icon_noti)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Id 1000 is shared with postNightModeOff, so this replaces whichever toggle is showing
        // instead of stacking a second one.
        notificationManager.notify(1000, n);
        stopSelf();
    }

    /**
     * Mirror of postNightModeOn: it shows the on string and a tap broadcasts ONNIGHTMODE.
     */
    private void postNightModeOff() {
        PendingIntent pi = PendingIntent.getBroadcast(this, 0,
                new Intent(this, NotificationReceiver.class).setAction("belvenor.bluelight.nightshift.ONNIGHTMODE"), 0);

        Notification n = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.on))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.icon_noti))
                .setSmallIcon(R.drawable.icon_noti)
                .build();

        NotificationManager notificationManager=
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(1000, n);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent. That, a missing action or any other action
        // matches no case, so nothing is posted and stopSelf is not called.
        if(intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "belvenor.bluelight.nightshift.ONNIGHTMODE":
                    postNightModeOn();
                    break;
                case "belvenor.bluelight.nightshift.OFFNIGHTMODE":
                    postNightModeOff();
                    break;
            }
        }
        return START_STICKY;
    }

}
