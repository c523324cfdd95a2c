/*
 * Logs the call, then hands an empty task to the shared AsyncTask executor, so nothing runs beyond
 * the log line.
 */
package cz.d2s.goldlover;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class Test {
    private static final String TAG = "GL.Test";

    public static void run(Context context) {
        Log.v(TAG, "run");

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
