package cz.d2s.goldlover;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends AppTestBase {

    @Test
    public void startShowsOnePagePerStoredCache() {
        grantPermissions();
        storeCache("GC1AAA", 'T', "Stará lípa", 50.1, 14.4, 60, false);
        storeCache("GC2BBB", 'M', "Nový most", 50.2, 14.5, 10, false);

        Activity_Main activity = startMain().get();

        ViewPager pager = activity.findViewById(R.id.VP_Caches);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.CL_Main).getVisibility());
        String texts = visibleTexts(pager).toString();
        assertTrue(texts, texts.contains("Stará lípa") && texts.contains("Nový most"));
        assertTrue(texts, texts.contains("2/2"));
    }
}
