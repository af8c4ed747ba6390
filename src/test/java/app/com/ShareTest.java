package app.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Sharing a post from the share sheet of a list: Category's grid, SingleMusic's related posts. */
public class ShareTest extends AppTestCase {

    /** Taps the row's "more", then the sheet's share entry; returns what goes to the chooser. */
    private static Intent share(View row) {
        row.findViewById(R.id.postmoreitem).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.sharepostlayout).performClick();
        assertFalse(sheet.isShowing());
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send;
    }

    @Test
    public void sharesAPostFromAList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Category.class).putExtra("catname", "persianalbum");
        Category category = Robolectric.buildActivity(Category.class, intent).setup().get();
        GridView grid = category.findViewById(R.id.gridview);
        waitFor("the posts", () -> grid.getChildCount() > 0);
        assertEquals("برنامه بیرصدا\nمهسا کیانی - دفتر خاطرات \n http://server.example/post/208",
                share(grid.getChildAt(0)).getStringExtra(Intent.EXTRA_TEXT));

        SingleMusic post = SingleMusicTest.open("101");
        ListView related = post.findViewById(R.id.relatedlist);
        assertEquals("برنامه نمونه\nآرش نیکنام - عاشقانه \n http://server.example/post/113",
                share(related.getChildAt(0)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
