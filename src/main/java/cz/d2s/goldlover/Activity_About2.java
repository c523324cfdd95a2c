/*
 * Shows the installed app version and lets the user send a diagnostic report, with both the action
 * bar home arrow and the system back key leading to Activity_Main. onCreate reads the package's
 * versionName into TV_Version and wires BTN_SendLog to ACRA, and both exit paths go through
 * backToMainActivity, which starts Activity_Main and finishes this screen.
 */
package cz.d2s.goldlover;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.acra.ACRA;

public class Activity_About2 extends AppCompatActivity {

    private final static String TAG = "GL." + Activity_About2.class.getSimpleName();
    /**
     * Computed once when the class is loaded, so it holds the id of the process that loaded it.
     */
    private final static String processId = Integer.toString(android.os.Process.myPid());
    /**
     * Matches the "GL." prefix as a whole word, the same prefix every TAG in the app starts with.
     */
    private final static String PATTERN = "\\bGL\\.";

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prepare activity
        setContentView(R.layout.activity_about2);
        setTitle("O aplikaci");
        context = this;

        // Enable actionbar back button
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Shown when the package lookup throws NameNotFoundException, since the empty catch keeps
        // this value.
        String versionName = "0.01";
        try {
             versionName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        TextView tvVersion = findViewById(R.id.TV_Version);
        tvVersion.setText(versionName);




        Button btnSendLog = findViewById(R.id.BTN_SendLog);
        btnSendLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // send silent exception
                ACRA.getErrorReporter().handleSilentException(new Exception());

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // The home arrow starts Activity_Main explicitly instead of relying on the back stack,
            // and super still runs afterwards.
            backToMainActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        backToMainActivity();
        super.onBackPressed();
    }

    //----- HELPER ----------------------------------------------------------------
    //Return into Main page
    public void backToMainActivity(){

        // No intent flags are set, so whether a new Activity_Main is created depends on its launch
        // mode.
        Intent intent = new Intent(this, Activity_Main.class);
        startActivity(intent);
        finish();

    }
}
