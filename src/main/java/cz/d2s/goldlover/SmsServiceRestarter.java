/*
 * Starts SmsService with a plain startService call for every broadcast it receives, without
 * checking the intent's action or any Settings flag.
 */
package cz.d2s.goldlover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SmsServiceRestarter extends BroadcastReceiver {

    private static final String TAG = "GL.SmsServiceRestarter";

    @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            Log.d(TAG, "onReceive");
            context.startService(new Intent(context, SmsService.class));
        }
}
