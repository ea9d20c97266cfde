/*
 * Runs the launcher path, ActivitySplashQuadIcon with no extras, with the icon service running or
 * not. launch() builds the splash through setup(), and nextScreen() waits for the activity it
 * starts next. Tests check the first load (icons and version in the database, free icon files on
 * the SD card, progress at 100, guide opened), the refresh button after a load fails while the
 * service is down, and that a second launch reloads the catalogue only once its version is raised.
 */
package com.dalbero;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {

    private ActivityController<ActivitySplashQuadIcon> launch() {
        return Robolectric.buildActivity(ActivitySplashQuadIcon.class).setup();
    }

    private Intent launchToNextScreen() throws InterruptedException {
        launch();
        return nextScreen();
    }

    @Test
    public void launcherLoadsCatalogueDownloadsFreeIconsAndOpensGuide() throws Exception {
        startService();
        // With no widget extras the splash ends on the guide rather than the chooser.
        ActivitySplashQuadIcon splash = launch().get();

        Intent next = nextScreen();
        assertEquals(ActivityGuide.class.getName(), next.getComponent().getClassName());
        // The bar reaches 100 only after a load without error.
        assertEquals(100, ((android.widget.ProgressBar) splash.findViewById(R.id.activity_splash_progress_bar)).getProgress());

        CoreDataSource data = new CoreDataSource(RuntimeEnvironment.getApplication());
        // Five icons at version 1 are stored, and exactly three files, those of the free keys, are
        // written.
        assertEquals(5, data.getIconsCount());
        assertEquals(1, data.getDataVersion());
        List<String> files = Arrays.asList(iconFolder().list());
        assertEquals(3, files.size());
        for (String freeKey : new String[] {"nicholas", "pantocrator", "deesis"}) {
            assertEquals(true, files.contains(data.getFileNameByIconKey(freeKey)));
        }
        // "kazan" has no file name, so getFileNameByIconKey answers "".
        assertEquals("", data.getFileNameByIconKey("kazan"));
        data.close();
    }

    @Test
    public void refreshAfterServiceDownLoadsOnceServiceIsBack() throws Exception {
        // No service is running, so the load fails and the refresh button appears with the error
        // message.
        ActivitySplashQuadIcon splash = launch().get();
        View refresh = splash.findViewById(R.id.bRefresh);
        waitFor(() -> refresh.getVisibility() == View.VISIBLE);
        assertEquals(splash.getString(R.string.LoadingDatabaseMessageError),
                ((TextView) splash.findViewById(R.id.tvStatus)).getText().toString());

        startService();
        // The same splash retries on click once the service is up and then goes on to the guide.
        refresh.performClick();

        assertEquals(ActivityGuide.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void secondLaunchReloadsOnlyWhenTheCatalogueVersionIsRaised() throws Exception {
        startService();
        launchToNextScreen();
        // Renaming without raising the version must leave the stored name as it was on the next
        // launch.
        editCatalogue("\"Deesis\"", "\"Deesis, renamed\"");

        launchToNextScreen();
        assertEquals("Deesis", triptychNames().get(0));

        // Only after the version goes from 1 to 2 does a launch store the new name.
        editCatalogue("\"version\": 1", "\"version\": 2");
        launchToNextScreen();
        assertEquals("Deesis, renamed", triptychNames().get(0));
    }

    /**
     * "Deesis" is the first type-1 icon, so index 0 shows whether the rename reached the database.
     */
    private static List<String> triptychNames() {
        CoreDataSource data = new CoreDataSource(RuntimeEnvironment.getApplication());
        List<String> names = new ArrayList<>();
        for (OrtIcon icon : data.getIcons(1)) {
            names.add(icon.icon_name);
        }
        data.close();
        return names;
    }
}
