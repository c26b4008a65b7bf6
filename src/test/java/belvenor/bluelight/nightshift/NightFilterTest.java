/*
 * Robolectric tests drive the app end to end by launching MainActivity, tapping the posted
 * notification, firing the alarm a swipe leaves behind and sending unknown actions. runServices
 * stands in for the platform's broadcast and service delivery. It keeps each created
 * ServiceController in the running map under its class name, so a later stop destroys that same
 * instance. Every step that sends an intent must be followed by runServices before asserting.
 * Assertions read the window manager's overlay views and the notification with id 1000.
 */
package belvenor.bluelight.nightshift;

import static android.content.Context.ALARM_SERVICE;
import static android.content.Context.NOTIFICATION_SERVICE;
import static android.content.Context.WINDOW_SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belvenor.bluelight.nightshift.prefs.FilterPrefKeys;
import belvenor.bluelight.nightshift.recever.NotificationReceiver;
import belvenor.bluelight.nightshift.service.ColorFilterService;
import belvenor.bluelight.nightshift.service.NotificationService;

@RunWith(RobolectricTestRunner.class)
public class NightFilterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * An entry lives from a service's first start until it is stopped or stops itself, so repeated
     * starts reach one instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    /** Does what Android does and Robolectric leaves out: delivers the broadcasts, runs the services started and destroys those stopped. */
    private void runServices() throws Exception {
        // Idling the main looper delivers the queued broadcasts, so NotificationReceiver runs and
        // queues its start and stop intents before they are drained below.
        shadowOf(Looper.getMainLooper()).idle();
        // Stops are drained before starts, and a stop for a service that was never started finds
        // no entry and is ignored.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // Only the first start creates the service; later starts deliver onStartCommand to the
            // existing instance.
            if (!running.containsKey(name)) {
                running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            }
            running.get(name).withIntent(intent).startCommand(0, 1);
            // A service that stopped itself during the command is destroyed and dropped, so the
            // next start creates a fresh one.
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                running.remove(name).destroy();
            }
        }
    }

    private void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // It finishes in onCreate, so Android takes it no further.
        assertTrue(Robolectric.buildActivity(MainActivity.class, launcher).create().get().isFinishing());
        runServices();
    }

    private List<View> overlays() {
        // Each overlay view held by the window manager is listed here, so the size counts filters
        // on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WINDOW_SERVICE))).getViews();
    }

    private Notification notification() {
        // This is null when nothing has been posted under id 1000, which the last test relies on.
        return shadowOf((NotificationManager) app.getSystemService(NOTIFICATION_SERVICE)).getNotification(1000);
    }

    /**
     * text is a string resource id. An active filter pairs with the R.string.off text, and no
     * filter pairs with R.string.on.
     */
    private void assertFilter(int overlayCount, int text) {
        assertEquals(overlayCount, overlays().size());
        assertEquals(app.getString(text), notification().extras.getString(Notification.EXTRA_TEXT));
    }

    private void tapNotification() throws Exception {
        // The content intent broadcasts whichever action the notification carries, and runServices
        // then delivers it.
        notification().contentIntent.send();
        runServices();
    }

    @Test
    public void launchTurnsTheFilterOnInTheStoredColour() throws Exception {
        // commit writes synchronously, so the service finds #800000ff when it builds the overlay.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(FilterPrefKeys.FILTER_COLOR, "#800000ff").commit();
        launch();
        View overlay = overlays().get(0);
        int colour = ((ColorDrawable) overlay.getBackground()).getColor();
        System.out.printf("Overlay colour: #%08x; notification: %s%n", colour, notification().extras.getString(Notification.EXTRA_TEXT));
        assertFilter(1, R.string.off);
        // #800000ff parses to alpha 0x80 over pure blue, and it must reach the overlay unchanged.
        assertEquals(Color.parseColor("#800000ff"), colour);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
    }

    @Test
    public void theNotificationTurnsTheFilterOffAndOnAgainInTheDefaultColour() throws Exception {
        launch();
        // The first tap sends OFF and removes the overlay. The second sends ON, and with no stored
        // colour the overlay must be #61c0ca33.
        tapNotification();
        assertFilter(0, R.string.on);
        tapNotification();
        assertFilter(1, R.string.off);
        assertEquals(Color.parseColor("#61c0ca33"), ((ColorDrawable) overlays().get(0).getBackground()).getColor());
    }

    @Test
    public void afterASwipeTheAlarmTurnsTheFilterOnOnceAndOffClearsIt() throws Exception {
        launch();
        // A separate instance, built but never created, is enough to call onTaskRemoved, after
        // which an alarm must be scheduled.
        Robolectric.buildService(ColorFilterService.class).get().onTaskRemoved(null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(ALARM_SERVICE)).getNextScheduledAlarm();
        long ahead = alarm.triggerAtTime - System.currentTimeMillis();
        // The trigger time is read after scheduling, so for an alarm set 10000 ms ahead, ahead
        // comes out at 10000 or slightly less and passes, while 9000 or less fails.
        assertTrue(ahead > 9000 && ahead <= 10000);
        alarm.operation.send();
        runServices();
        assertFilter(1, R.string.off);
        tapNotification();
        assertFilter(0, R.string.on);
    }

    @Test
    public void aMissingOrUnknownActionDoesNothing() throws Exception {
        // The receiver gets an action it does not know and returns before starting any service.
        app.sendBroadcast(new Intent(app, NotificationReceiver.class).setAction("other"));
        runServices();
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // Null and unknown intents go straight to onStartCommand, and no overlay or notification
        // may follow.
        service.onStartCommand(null, 0, 1);
        service.onStartCommand(new Intent("other"), 0, 1);
        assertEquals(0, overlays().size());
        assertNull(notification());
    }
}
