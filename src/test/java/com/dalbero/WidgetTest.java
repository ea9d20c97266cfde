/*
 * Exercises the home-screen widgets through Robolectric's AppWidgetManager shadow with the icon
 * service running. place() creates a widget of a given provider on the small icon layout, hint()
 * reads its hint text, and redraw() sends one id's update broadcast to MyWidgetProviderIconSmall
 * and idles the looper. Tests cover a new widget's hint and tap, the splash intent a tap starts,
 * the redraw on launch, the configure flow, choosing an icon through chooser and details, and the
 * file checks made on each draw.
 */
package com.dalbero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppTestBase {

    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        startService();
    }

    private int place(Class<?> provider) {
        // All providers start on widget_icon_small; the raw Class cast is needed because
        // createWidget takes a typed provider class.
        return widgets.createWidget((Class) provider, R.layout.widget_icon_small);
    }

    private String hint(int widgetId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.hint_message)).getText().toString();
    }

    @Test
    public void eachPlacedWidgetAsksForAnIconAndCanBeTapped() {
        // Each of the four providers must start asking for an icon and have a click handler on
        // widget_id.
        Class<?>[] kinds = {MyWidgetProvider.class, MyWidgetProviderMedium.class,
                MyWidgetProviderIconSmall.class, MyWidgetProviderIconBig.class};
        for (Class<?> kind : kinds) {
            int id = place(kind);
            assertEquals(app.getString(R.string.click_to_put), hint(id));
            assertTrue(widgets.getViewFor(id).findViewById(R.id.widget_id).hasOnClickListeners());
        }
    }

    @Test
    public void tapOpensSplashWithTheWidgetsIdAndType() throws Exception {
        int triptych = place(MyWidgetProviderMedium.class);
        int icon = place(MyWidgetProviderIconBig.class);
        // Each pair holds a widget id and the ICON_TYPE its tap should carry: 1 for the medium
        // triptych, 2 for the big icon.
        int[][] expected = {{triptych, 1}, {icon, 2}};
        for (int[] widget : expected) {
            // The click fires the widget's pending intent; nextScreen() then picks up the splash
            // it starts.
            widgets.getViewFor(widget[0]).findViewById(R.id.widget_id).performClick();
            Intent started = nextScreen();
            assertEquals(ActivitySplashQuadIcon.class.getName(), started.getComponent().getClassName());
            assertEquals(widget[0], started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
            assertEquals(widget[1], started.getIntExtra("ICON_TYPE", -1));
        }

        // Redrawing the triptych widget with type 2 makes its next tap carry 2, so the type comes
        // from the last draw and not from the provider class.
        WidgetUtils.updateAppWidget(app, AppWidgetManager.getInstance(app), triptych, new CoreMain(app, true), 2);
        widgets.getViewFor(triptych).findViewById(R.id.widget_id).performClick();
        assertEquals(2, nextScreen().getIntExtra("ICON_TYPE", -1));
    }

    @Test
    public void launchRedrawsThePlacedWidgets() throws Exception {
        int id = place(MyWidgetProviderIconSmall.class);
        // The mapping is written before launch so the splash's redraw has an icon to show;
        // ll_guide hides once the widget shows it.
        new CoreMain(app, true).AddWidget(id, "nicholas");
        Robolectric.buildActivity(ActivitySplashQuadIcon.class).setup();
        waitFor(() -> widgets.getViewFor(id).findViewById(R.id.ll_guide).getVisibility() == View.GONE);
        // The splash still starts its next screen; taking it here keeps it from leaking into a
        // later check.
        nextScreen();
    }

    @Test
    public void configureAnswersOkWithTheWidgetIdAndOpensTheIconList() throws Exception {
        int id = place(MyWidgetProviderIconSmall.class);
        // A configure intent carries the widget id; the splash must answer RESULT_OK with that id
        // right away and then open the chooser.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivitySplashQuadIcon splash = Robolectric.buildActivity(ActivitySplashQuadIcon.class, configure).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
        assertEquals(id, shadowOf(splash).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        Intent chooser = nextScreen();
        assertEquals(ChooseIconActivity.class.getName(), chooser.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(ChooseIconActivity.class, chooser).setup().get().findViewById(R.id.list);
        // The chooser the splash starts lists three icons, the same count as the type-2 list in
        // ChooserTest.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void choosingAnInstalledIconSetsItOnTheWidget() throws Exception {
        int id = place(MyWidgetProviderIconSmall.class);
        Intent open = new Intent(app, ChooseIconActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("ICON_TYPE", 2);
        ActivityController<ChooseIconActivity> chooser = Robolectric.buildActivity(ChooseIconActivity.class, open).setup();
        ListView list = chooser.get().findViewById(R.id.list);
        // Row 0 is "Christ Pantocrator", one of the free icons, so its details show the choose
        // button.
        shadowOf(list).performItemClick(0);
        Intent details = shadowOf(chooser.get()).getNextStartedActivityForResult().intent;

        ActivityIconDetails screen = Robolectric.buildActivity(ActivityIconDetails.class, details).setup().get();
        View choose = screen.findViewById(R.id.b_choose_as_widget);
        assertEquals(View.VISIBLE, choose.getVisibility());
        choose.performClick();

        // Choosing finishes with RESULT_OK, toasts the icon name, and redraws the widget with the
        // icon's image.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(app.getString(R.string.setted_up_as_widget) + " Christ Pantocrator", ShadowToast.getTextOfLatestToast());
        waitFor(() -> widgets.getViewFor(id).findViewById(R.id.ll_guide).getVisibility() == View.GONE);
        assertNotNull(((ImageView) widgets.getViewFor(id).findViewById(R.id.iv_icon_image)).getDrawable());

        // Handing the details result back makes the chooser reload, and row 0 now carries the
        // highlight of the icon mapped to this widget.
        shadowOf(chooser.get()).receiveResult(details, Activity.RESULT_OK, new Intent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView reloaded = chooser.get().findViewById(R.id.list);
        View row = reloaded.getAdapter().getView(0, null, reloaded);
        assertEquals(0x44ffffff, ((ColorDrawable) row.findViewById(R.id.ll_parent).getBackground()).getColor());
    }

    private void redraw(int widgetId) throws InterruptedException {
        app.sendBroadcast(new Intent(app, MyWidgetProviderIconSmall.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        // Idling lets the provider handle the broadcast before the hint is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void iconFileIsCheckedOnEveryDraw() throws Exception {
        int id = place(MyWidgetProviderIconSmall.class);
        // The plain constructor runs the catalogue load, so the free files exist for the checks
        // below.
        CoreMain coreMain = new CoreMain(app);
        coreMain.AddWidget(id, "nicholas");
        File free = new File(iconFolder(), new CoreDataSource(app).getFileNameByIconKey("nicholas"));
        // Appending one byte changes the file's MD5, so the next draw reports "MD5 is not valid".
        Files.write(free.toPath(), new byte[] {1}, StandardOpenOption.APPEND);
        redraw(id);
        assertEquals("MD5 is not valid", hint(id));

        String purchase = "{\"orderId\":\"order-1\",\"productId\":\"donation_small\","
                + "\"purchaseToken\":\"token-1\",\"developerPayload\":\"kazan\"}";
        // The purchase is recorded straight through CoreMain, with no billing screen involved.
        assertFalse(coreMain.PurchaseAdd("signature", "donation_small", purchase).hasError);
        coreMain.AddWidget(id, "kazan");
        redraw(id);
        File paid = new File(iconFolder(), new CoreDataSource(app).getFileNameByIconKey("kazan"));
        assertTrue(paid.delete());
        // With the paid file deleted, the next draw downloads it again and shows the downloading
        // hint.
        redraw(id);
        assertTrue(paid.isFile());
        assertEquals(app.getString(R.string.downloading_of_icon), hint(id));

        // With the SD card reported as removed, a draw shows no_sd_found.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        redraw(id);
        assertEquals(app.getString(R.string.no_sd_found), hint(id));
    }
}
