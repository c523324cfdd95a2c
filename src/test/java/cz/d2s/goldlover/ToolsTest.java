/*
 * Drives the tools screen under Robolectric against a table seeded with five cache rows, checking
 * what each button does to the stored rows and to the counts text. The helpers open the screen,
 * read the TV_Counts text, answer a button's dialog with yes or no, and gather every row.
 */
package cz.d2s.goldlover;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ToolsTest extends AppTestBase {

    Activity_Tools tools;

    void open() {
        storeCache("GC1AAA", 'T', "Stará", 50, 14, 3 * 24 * 60, false);
        storeCache("GC1AAA", 'T', "Stará znovu", 50, 14, 60, false);
        storeCache("GC2BBB", 'E', "Event", 50, 14, 30, false);
        // GC3CCC is the only row stored with the last argument true, which matches the single row
        // "V archivu" counts before any action.
        storeCache("GC3CCC", 'C', "Úklid", 50, 14, 20, true);
        storeCache("GC4DDD", 'M', "Nová", 50, 14, 10, false);
        tools = Robolectric.buildActivity(Activity_Tools.class).setup().get();
    }

    String counts() {
        return ((TextView) tools.findViewById(R.id.TV_Counts)).getText().toString();
    }

    void click(int button, boolean yes) {
        tools.findViewById(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    List<Cache> all() {
        List<Cache> all = Cache.getAllItems(new DatabaseHelper(app), false);
        // Joins the false and true lists; their sizes add up to the table's total of 5 in both
        // tests.
        all.addAll(Cache.getAllItems(new DatabaseHelper(app), true));
        return all;
    }

    @Test
    public void eachActionChangesTheTableAndTheCountsFollow() {
        open();
        assertEquals("Keší celkem: 5\nAktivních: 4\nV archivu: 1", counts());

        // Answering no to the dialog must leave all five rows in place.
        click(R.id.BTN_DeleteDuplicates, false);
        assertEquals(5, all().size());
        click(R.id.BTN_DeleteDuplicates, true);
        assertEquals("Keší celkem: 4\nAktivních: 3\nV archivu: 1", counts());
        // Only the confirmed run sends a DATABASE_UPDATED broadcast, so exactly one is expected.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "cz.d2s.goldlover.DATABASE_UPDATED".equals(i.getAction())).count());

        // The event is archived, not removed: the total stays at 4 while the archived count goes
        // from 1 to 2.
        click(R.id.BTN_DeleteEvents, true);
        assertEquals("Keší celkem: 4\nAktivních: 2\nV archivu: 2", counts());

        // Unarchiving opens no dialog, so a plain click is enough.
        tools.findViewById(R.id.BTN_UnarchiveAll).performClick();
        assertEquals("Keší celkem: 4\nAktivních: 4\nV archivu: 0", counts());

        ((EditText) tools.findViewById(R.id.TB_Days)).setText("2");
        click(R.id.BTN_DeleteOlder, true);
        assertTrue(Cache.getItem(new DatabaseHelper(app), "GC1AAA").isDeleted());
        assertEquals("Keší celkem: 4\nAktivních: 3\nV archivu: 1", counts());

        // With deleteToArchive off, deleting events removes the GC2BBB row, and getItem gives
        // null.
        setPref("deleteToArchive", false);
        click(R.id.BTN_DeleteEvents, true);
        assertNull(Cache.getItem(new DatabaseHelper(app), "GC2BBB"));

        click(R.id.BTN_EmptyTable, true);
        assertEquals("Keší celkem: 0\nAktivních: 0\nV archivu: 0", counts());
    }

    @Test
    public void deletingOlderCachesNeedsTheNumberOfDays() {
        open();
        // With the days field empty, a toast asks for the number of days, no dialog opens and no
        // row is touched.
        tools.findViewById(R.id.BTN_DeleteOlder).performClick();
        assertEquals("Zadejte počet dní", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(5, all().size());
    }
}
