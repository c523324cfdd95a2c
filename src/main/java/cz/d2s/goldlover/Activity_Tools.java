/*
 * Offers maintenance actions over the cache table, each button calling a static Cache method with
 * this activity's one DatabaseHelper. Every action except unarchiving goes through confirm, which
 * runs it only on the positive answer. After any action, databaseUpdated sends the
 * DATABASE_UPDATED broadcast and rewrites the counts line, so the counts always reflect the table
 * after the last action.
 */
package cz.d2s.goldlover;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Database upkeep: counts, delete caches older than a number of days, unarchive all, delete
 * duplicates, delete events and empty the table. Destructive actions are confirmed first.
 */
public class Activity_Tools extends AppCompatActivity {

    /**
     * Created once in onCreate and shared by every button handler, confirm's actions and
     * showCounts.
     */
    private DatabaseHelper databaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools);
        setTitle("Nástroje");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        databaseHelper = new DatabaseHelper(this);

        findViewById(R.id.BTN_DeleteOlder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String days = ((EditText) findViewById(R.id.TB_Days)).getText().toString();
                // Empty input is reported with an error toast, and nothing is asked or deleted.
                if (days.isEmpty()) {
                    Utilities.showErrorToast(Activity_Tools.this, "Zadejte počet dní");
                    return;
                }
                // deleteAll compares with the received column, which holds seconds
                final long cutoff = System.currentTimeMillis() / 1000 - Long.parseLong(days) * 24 * 60 * 60;
                // The cutoff is computed when the button is pressed, not when the dialog is
                // confirmed: for "7" it is the current time in seconds minus 7 * 86400 = 604800.
                confirm("Opravdu chcete smazat keše starší " + days + " dní?", new Runnable() {
                    public void run() {
                        Cache.deleteAll(databaseHelper, cutoff);
                    }
                });
            }
        });

        findViewById(R.id.BTN_UnarchiveAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unarchiving runs at once without a dialog and then reports the change itself,
                // since it does not pass through confirm.
                Cache.unarchiveAll(databaseHelper);
                databaseUpdated();
            }
        });

        findViewById(R.id.BTN_DeleteDuplicates).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm("Opravdu chcete smazat duplicitní keše?", new Runnable() {
                    public void run() {
                        Cache.deleteDuplicates(databaseHelper);
                    }
                });
            }
        });

        findViewById(R.id.BTN_DeleteEvents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm("Opravdu chcete smazat všechny eventy?", new Runnable() {
                    public void run() {
                        Cache.deleteEvents(databaseHelper);
                    }
                });
            }
        });

        findViewById(R.id.BTN_EmptyTable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm("Opravdu chcete smazat všechny keše včetně archivu?", new Runnable() {
                    public void run() {
                        Cache.emptyTheTable(databaseHelper);
                    }
                });
            }
        });

        // Fills the counts line once at start; afterwards only databaseUpdated refreshes it.
        showCounts();
    }

    /**
     * Builds a yes/no dialog whose action runs on the main thread only when "Ano" is pressed; "Ne"
     * only dismisses, leaving the table and counts untouched.
     */
    private void confirm(String message, final Runnable action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Nástroje");
        builder.setMessage(message);
        builder.setPositiveButton("Ano", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                action.run();
                // The broadcast and recount come after the action, so receivers and the counts
                // line see the changed table.
                databaseUpdated();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Ne", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void databaseUpdated() {
        // Any receiver registered for this action string learns that the table changed.
        sendBroadcast(new Intent("cz.d2s.goldlover.DATABASE_UPDATED"));
        showCounts();
    }

    private void showCounts() {
        // The true flag counts archived caches as well and false only live ones, so the archive
        // figure is their difference: 10 in total and 7 live show 3 in the archive.
        int all = Cache.getItemsCount(databaseHelper, true);
        int live = Cache.getItemsCount(databaseHelper, false);
        ((TextView) findViewById(R.id.TV_Counts)).setText(String.format("Keší celkem: %s\nAktivních: %s\nV archivu: %s", all, live, all - live));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
