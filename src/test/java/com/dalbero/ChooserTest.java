/*
 * Drives the icon chooser screen under Robolectric with the icon service running. Before each test
 * it starts the service, maps widget 5 to "nicholas" through CoreMain, and builds
 * ChooseIconActivity for widget 5 and icon type 2, keeping its ListView so row() can render
 * adapter rows on demand. The tests check row names, the installed badge and highlight, thumbnail
 * and background loading, the details intent that a row click sends, the clear-cache menu action,
 * and the menu of a chooser that has no icons or no icon table.
 */
package com.dalbero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChooserTest extends AppTestBase {

    private ChooseIconActivity chooser;
    private ListView list;
    /**
     * Kept so a test can change an extra and build another chooser for the same widget id.
     */
    private Intent open;

    @Before
    public void openChooser() throws Exception {
        // The service must be up before the activity is built, because the thumbnail and
        // background loads waited on below are requests to it.
        startService();
        open = new Intent(RuntimeEnvironment.getApplication(), ChooseIconActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5).putExtra("ICON_TYPE", 2);
        // The mapping is written before the activity is built, so the chooser already sees widget
        // 5 holding "nicholas" and highlights that row.
        new CoreMain(RuntimeEnvironment.getApplication(), true).AddWidget(5, "nicholas");
        chooser = Robolectric.buildActivity(ChooseIconActivity.class, open).setup().get();
        list = chooser.findViewById(R.id.list);
    }

    /**
     * Passing a null convertView makes the adapter build a new row on every call, so a test that
     * waits on a row's spinner keeps the one view it got.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsTheIconsOfItsTypeWithThumbnailsBadgesAndHighlight() throws Exception {
        // Type-2 icons are expected in this order, so row 1 is "nicholas" and row 2 is "kazan".
        String[] names = {"Christ Pantocrator", "St. Nicholas the Wonderworker", "Theotokos of Kazan"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) row(i).findViewById(R.id.text)).getText().toString());
        }
        View nicholas = row(1);
        // Only the row of the icon mapped to widget 5 is expected to carry this background colour.
        assertEquals(0x44ffffff, ((ColorDrawable) nicholas.findViewById(R.id.ll_parent).getBackground()).getColor());
        // The badge is expected for "nicholas" but not for "kazan", the one key LaunchTest shows
        // gets no file on the first load.
        assertEquals(View.VISIBLE, nicholas.findViewById(R.id.image_loaded).getVisibility());
        assertEquals(View.GONE, row(2).findViewById(R.id.image_loaded).getVisibility());
        // The thumbnail loads asynchronously and the row's spinner hides when it finishes, so the
        // drawable is only checked after polling.
        waitFor(() -> nicholas.findViewById(R.id.progressBar2).getVisibility() == View.GONE);
        assertNotNull(((ImageView) nicholas.findViewById(R.id.image)).getDrawable());

        assertEquals("1.0", ((TextView) chooser.findViewById(R.id.tv_version)).getText().toString());
        // The background picture also loads asynchronously; bgimage turns visible once it is set.
        waitFor(() -> chooser.findViewById(R.id.bgimage).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) chooser.findViewById(R.id.bgpicture)).getDrawable());

        // Clicking row 2 must start the details screen for a result, carrying kazan's key, no
        // purchase id because nothing was bought, and the widget id and type from the chooser's
        // own intent.
        shadowOf(list).performItemClick(2);
        Intent details = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(ActivityIconDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("kazan", details.getStringExtra("icon_key"));
        assertEquals(null, details.getStringExtra("purchase_id"));
        assertEquals(5, details.getIntExtra("widget_id", -1));
        assertEquals(2, details.getIntExtra("icon_type", -1));
    }

    @Test
    public void clearCacheMenuEmptiesTheImageDiskCache() throws Exception {
        // ImageLoader is a process-wide singleton, so an earlier test can leave this thumbnail in
        // memory; clearing that first makes this row's load go through the disk cache checked
        // below.
        ImageLoader.getInstance().clearMemoryCache();
        View nicholas = row(1);
        waitFor(() -> nicholas.findViewById(R.id.progressBar2).getVisibility() == View.GONE);
        // The thumbnail's request URL is the key the disk cache files it under.
        String thumb = "http://service.example/icons/getthumb/?icon_key=nicholas";
        assertTrue(ImageLoader.getInstance().getDiskCache().get(thumb).exists());

        // clickMenuItem answers true when the activity handled the item; afterwards the disk cache
        // has no entry, so get returns null.
        assertTrue(shadowOf(chooser).clickMenuItem(R.id.action_settings));
        assertEquals(null, ImageLoader.getInstance().getDiskCache().get(thumb));
    }

    @Test
    public void chooserWithoutRecordsOpensEmptyAndItsMenuStillWorks() throws Exception {
        // Turning every type-1 entry into type 2 leaves no triptychs, and raising the version is
        // what makes a stored catalogue reload, as LaunchTest checks.
        editCatalogue("\"icon_type\": 1", "\"icon_type\": 2");
        editCatalogue("\"version\": 1", "\"version\": 2");
        // The same intent is reused with type 1, so the new chooser must show an empty list.
        open.putExtra("ICON_TYPE", 1);
        ListView triptychs = Robolectric.buildActivity(ChooseIconActivity.class, open).setup().get().findViewById(R.id.list);
        assertEquals(0, triptychs.getAdapter().getCount());

        SQLiteDatabase database = new MySQLiteHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // With ort_icons dropped the chooser has no icon table to read; the test only asks that
        // its menu still handles the click.
        database.execSQL("DROP TABLE ort_icons");
        database.close();
        ChooseIconActivity unloaded = Robolectric.buildActivity(ChooseIconActivity.class, open).setup().get();
        assertTrue(shadowOf(unloaded).clickMenuItem(R.id.action_settings));
    }
}
