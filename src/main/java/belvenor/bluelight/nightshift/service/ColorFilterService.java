/*
 * Lays a full-screen translucent colour over the screen and arranges a restart when its task is
 * removed. Each start command swaps in a fresh view, tinted with the colour stored in the default
 * shared preferences and added through the window manager; onDestroy takes it off. When the task
 * is swiped away, an alarm sends an ONNIGHTMODE broadcast to NotificationReceiver ten seconds
 * later.
 */
package belvenor.bluelight.nightshift.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import java.util.Calendar;

import belvenor.bluelight.nightshift.R;
import belvenor.bluelight.nightshift.prefs.FilterPrefKeys;
import belvenor.bluelight.nightshift.recever.NotificationReceiver;

public class ColorFilterService extends Service {
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    public static View overlayView;
    boolean filterEnabled = true;
    SharedPreferences preferences;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (overlayView != null) {
            windowManager.removeView(overlayView);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A repeated start command first removes the view that this service added (windowManager
        // is set once it has added one), so that one overlay shows at a time and onDestroy clears
        // the screen.
        if (overlayView != null && windowManager != null) {
            windowManager.removeView(overlayView);
        }
        // A null parent means the window parameters below set the view's size, not the layout
        // root's own attributes.
        overlayView = LayoutInflater.from(this).inflate(R.layout.view, null);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Color.parseColor takes #RRGGBB or #AARRGGBB and throws IllegalArgumentException
        // otherwise, so a bad stored value stops the overlay from being added.
        String colorHex = preferences.getString(FilterPrefKeys.FILTER_COLOR, "#61c0ca33");
        overlayView.setBackgroundColor(Color.parseColor(colorHex));
        // Full screen. Not focusable and not touch modal, so keys and touches reach the apps
        // beneath, while TRANSLUCENT lets the colour's alpha show them through.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(overlayView, layoutParams);
        // A sticky restart may pass a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // With request code 0 and no flags, a matching pending broadcast is reused rather than
        // duplicated.
        Intent restartServiceIntent = new Intent(getApplicationContext(), NotificationReceiver.class);
        restartServiceIntent.setAction("belvenor.bluelight.nightshift.ONNIGHTMODE");
        PendingIntent restartServicePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, restartServiceIntent, 0);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Calendar restartServiceTime = Calendar.getInstance();
        restartServiceTime.setTimeInMillis(System.currentTimeMillis());
        // For example, if the clock reads 1,000,000 ms, the alarm is set for 1,010,000 ms.
        restartServiceTime.add(Calendar.SECOND, 10);

        // On Marshmallow and up the alarm may fire during Doze but, being RTC, does not wake the
        // device. On Lollipop it wakes it, and older releases use set, whose timing the system may
        // adjust.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmService.setExactAndAllowWhileIdle(AlarmManager.RTC,
                    restartServiceTime.getTimeInMillis(),
                    restartServicePendingIntent);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop
            alarmService.setExact(AlarmManager.RTC_WAKEUP, restartServiceTime.getTimeInMillis(),
                    restartServicePendingIntent);

        } else {
            // Pre-Lollipop
            alarmService.set(AlarmManager.RTC, restartServiceTime.getTimeInMillis(),
                    restartServicePendingIntent);
        }
    }
}
