/*
 * Receives the two night-mode broadcasts: ON starts ColorFilterService and OFF stops it, and
 * either then forwards the same action to NotificationService. Any other action, or none, returns
 * before either service is touched.
 */
package belvenor.bluelight.nightshift.recever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import belvenor.bluelight.nightshift.service.ColorFilterService;
import belvenor.bluelight.nightshift.service.NotificationService;

/**
 * Turns the filter on or off, then has NotificationService post the notification whose tap does
 * the opposite.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent filter = new Intent(context, ColorFilterService.class);
        if ("belvenor.bluelight.nightshift.ONNIGHTMODE".equals(intent.getAction())) {
            context.startService(filter);
        } else if ("belvenor.bluelight.nightshift.OFFNIGHTMODE".equals(intent.getAction())) {
            context.stopService(filter);
        } else {
            return;
        }
        // Forwarding the received action lets NotificationService choose which notification to
        // post.
        context.startService(new Intent(context, NotificationService.class).setAction(intent.getAction()));
    }
}
