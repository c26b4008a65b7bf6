package belvenor.bluelight.nightshift;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import belvenor.bluelight.nightshift.recever.NotificationReceiver;

/**
 * The launcher's entry: turns the filter on, which also posts its notification, and closes.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action must match what NotificationReceiver checks, or the broadcast is dropped and
        // nothing turns on.
        sendBroadcast(new Intent(this, NotificationReceiver.class).setAction("belvenor.bluelight.nightshift.ONNIGHTMODE"));
        finish();
    }
}
