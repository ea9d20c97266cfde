package com.dalbero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void launcherWithoutServiceShowsLoadingErrorAndRefresh() throws Exception {
        ActivitySplashQuadIcon splash = Robolectric.buildActivity(ActivitySplashQuadIcon.class).setup().get();
        TextView status = splash.findViewById(R.id.tvStatus);
        for (int i = 0; i < 500 && splash.findViewById(R.id.bRefresh).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(splash.getString(R.string.LoadingDatabaseMessageError), status.getText().toString());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.bRefresh).getVisibility());
    }
}
