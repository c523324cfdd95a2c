/*
 * Acts as a start screen that shows the main panel and sends each of its six buttons to another
 * screen. onCreate hides CL_EmptyDB, shows CL_Main, then gives each button a listener that starts
 * one activity: the archive list (Activity_List with TYPE ARCHIVE), tools, preferences,
 * notifications, help and about. No state is shared between the listeners, and this screen never
 * finishes itself, so it stays on the back stack under whatever it opened.
 */
package cz.d2s.goldlover;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class Activity_Empty_Database extends AppCompatActivity{


    /**
     * The "GL." prefix lets log lines from every screen be filtered together.
     */
    private static String TAG = "GL." + Activity_Empty_Database.class.getSimpleName();

    // Reference context
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Prepare activity
        context = this;
        // The layout must be set before the findViewById calls below, or they return null and the
        // setVisibility calls throw.
        setContentView(R.layout.activity_empty_database);

        // Hide empty database and render main buttons
        ConstraintLayout CL_EmptyDB = findViewById(R.id.CL_EmptyDB);
        // The layout holds both panels, and this screen always shows the main one and hides the
        // empty-database one.
        CL_EmptyDB.setVisibility(View.GONE);

        ConstraintLayout CL_Main = findViewById(R.id.CL_Main);
        CL_Main.setVisibility(View.VISIBLE);

        Button btnArchive = findViewById(R.id.BT_EmptyDB_Archive);
        btnArchive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The view's context is this activity, so the new screen is pushed on top of it.
                Intent intent = new Intent(v.getContext(), Activity_List.class);
                // The enum travels as a Serializable extra, and Activity_List reads it back with
                // getSerializableExtra("TYPE") and finishes if it is neither ARCHIVE nor
                // ORIENTANTION.
                intent.putExtra("TYPE", Activity_List.Type.ARCHIVE);
                startActivity(intent);
            }
        });

        Button btnTools = findViewById(R.id.BT_EmptyDB_Tools);
        btnTools.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Like the other buttons, this one does not call finish, so back returns here.
                Intent intent = new Intent(v.getContext(), Activity_Tools.class);
                startActivity(intent);
            }
        });

        Button btnSettings = findViewById(R.id.BT_EmptyDB_Settings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(v.getContext(), Activity_Preferences.class);
                startActivity(intent);
            }
        });

        Button btnNotifications = findViewById(R.id.BT_EmptyDB_Notifications);
        btnNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(v.getContext(), Activity_Notifications.class);
                startActivity(intent);
            }
        });


        Button btnHelp = findViewById(R.id.BTN_Help);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(v.getContext(), Activity_Help.class);
                startActivity(intent);
            }
        });

        Button btnAbout = findViewById(R.id.BTN_About);
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the screen that shows the version and the send-log button.
                Intent intent = new Intent(v.getContext(), Activity_About2.class);
                startActivity(intent);
            }
        });

    }


}
