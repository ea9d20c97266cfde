/*
 * Drives ActivityIconDetails with the icon service running and the catalogue loaded into the
 * database by a plain CoreMain(app) before each test. open() builds the intent as the chooser
 * does, copying name, description and purchase id from the stored type-2 icon with that key. Tests
 * cover the state shown for installed and uninstalled icons, the SKUs the donation and tithe
 * dialogs ask billing for, and the purchase path through purchase(), which delivers a result to
 * onActivityResult and waits for the thanks dialog, in three cases: success without a widget,
 * success for widget 5, and a purchase the service refuses.
 */
package com.dalbero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest extends AppTestBase {

    /** Records what the app asks the billing service for; it owns nothing and cannot buy. */
    static class RecordingBilling extends IInAppBillingService.Unpaid {
        /**
         * Each entry is "sku:payload" in call order; the app puts the icon key in the payload.
         */
        final List<String> asked = new ArrayList<>();

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            asked.add(sku + ":" + developerPayload);
            // The superclass still builds the answer, so recording the call changes nothing the
            // app gets back.
            return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
        }
    }

    private Application app;

    @Before
    public void loadCatalogue() throws Exception {
        app = RuntimeEnvironment.getApplication();
        startService();
        // The CoreMain constructor runs the catalogue load itself, so the database holds the icons
        // before open() reads them.
        new CoreMain(app);
    }

    /** Opens the details screen as the chooser does, from the row of the icon in the icon list. */
    private ActivityIconDetails open(String iconKey, int widgetId) {
        Intent details = new Intent(app, ActivityIconDetails.class)
                .putExtra("icon_key", iconKey).putExtra("widget_id", widgetId).putExtra("icon_type", 2);
        // Only the entry whose key matches adds extras; an unknown key leaves name, description
        // and purchase id absent.
        for (OrtIcon icon : new CoreDataSource(app).getIcons(2)) {
            if (icon.icon_key.equals(iconKey)) {
                details.putExtra("icon_name", icon.icon_name).putExtra("icon_description", icon.icon_description)
                        .putExtra("purchase_id", icon.purchase_id);
            }
        }
        // setup() runs create, start and resume, so the views can be read at once.
        return Robolectric.buildActivity(ActivityIconDetails.class, details).setup().get();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void showsTheIconWithItsPreviewAndInstalledStateAndUpCloses() throws Exception {
        // "nicholas" is free and got its file on load, and widget 5 is given, so the installed
        // label and the choose button are expected.
        ActivityIconDetails installed = open("nicholas", 5);
        assertEquals("St. Nicholas the Wonderworker", ((TextView) installed.findViewById(R.id.tv_icon_label)).getText().toString());
        assertEquals("Icon of St. Nicholas, Archbishop of Myra in Lycia.",
                ((TextView) installed.findViewById(R.id.tv_description)).getText().toString());
        // The old image view hides when the full image finishes loading, so the drawable is
        // checked only after that.
        waitFor(() -> visibility(installed, R.id.i_icon_image_old) == View.GONE);
        assertNotNull(((ImageView) installed.findViewById(R.id.i_icon_image)).getDrawable());
        assertEquals(View.GONE, visibility(installed, R.id.progressBar2));
        assertEquals(View.VISIBLE, visibility(installed, R.id.tv_icon_installed));
        assertEquals(View.VISIBLE, visibility(installed, R.id.b_choose_as_widget));
        assertEquals(View.GONE, visibility(installed, R.id.b_install_icon));

        // "kazan" with widget id 0 has no file, so only the install button is expected, with
        // neither the installed label nor the choose button.
        ActivityIconDetails notInstalled = open("kazan", 0);
        assertEquals(View.VISIBLE, visibility(notInstalled, R.id.b_install_icon));
        assertEquals(View.GONE, visibility(notInstalled, R.id.tv_icon_installed));
        assertEquals(View.GONE, visibility(notInstalled, R.id.b_choose_as_widget));

        // The home item (the Up arrow) must be handled and finish the activity.
        assertTrue(shadowOf(notInstalled).clickMenuItem(android.R.id.home));
        assertTrue(notInstalled.isFinishing());
    }

    @Test
    public void donationButtonsAskBillingForTheirSkusWithTheIconKey() throws Exception {
        RecordingBilling billing = new RecordingBilling();
        // The billing bind intent, its action plus the store package, is routed to the recorder,
        // so the activity's bindService connects to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        ActivityIconDetails details = open("kazan", 0);
        // Idling delivers the service connection before any button is pressed.
        shadowOf(Looper.getMainLooper()).idle();

        // For an icon not bought, the install button opens the donation dialog.
        details.findViewById(R.id.b_install_icon).performClick();
        Dialog donation = ShadowDialog.getLatestDialog();
        assertTrue(donation.isShowing());
        for (int button : new int[] {R.id.b_donate_1, R.id.b_donate_2, R.id.b_donate_3}) {
            donation.findViewById(button).performClick();
        }
        // The fourth donation button opens the tithe dialog, which then becomes the latest dialog.
        donation.findViewById(R.id.b_donate_4).performClick();
        Dialog tithe = ShadowDialog.getLatestDialog();
        assertTrue(tithe.isShowing());
        for (int button : new int[] {R.id.b_desyatina_1, R.id.b_desyatina_2, R.id.b_desyatina_3}) {
            tithe.findViewById(button).performClick();
        }

        // b_donate_4 only opens the tithe dialog; the empty SKU it also asks for buys nothing
        billing.asked.removeIf(asked -> asked.startsWith(":"));
        // Three donation SKUs come first, then the three tithe ones, each with "kazan" as payload.
        assertEquals(List.of("donation_small:kazan", "donation_normal:kazan", "donation_big:kazan",
                "donation_s_small:kazan", "donation_s_normal:kazan", "donation_s_big:kazan"), billing.asked);
        // No purchase screen is expected to start from these answers.
        assertNull(shadowOf(details).getNextStartedActivityForResult());
    }

    /** Delivers the purchase screen's answer as the host does, and waits for the thanks dialog. */
    private Dialog purchase(ActivityIconDetails details, String iconKey) throws Exception {
        // The result data has the fields the app reads: order id, product id, token, and the icon
        // key in developerPayload.
        String data = "{\"orderId\":\"order-7\",\"productId\":\"donation_small\","
                + "\"purchaseToken\":\"token-7\",\"developerPayload\":\"" + iconKey + "\"}";
        // Request code 1001 is the code this activity is expected to treat as a purchase result.
        shadowOf(details).callOnActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "signature"));
        // The thanks dialog already exists right after the result, while its work is still
        // running; each poll then moves the main looper clock 100 ms so delayed posts run until
        // ll_thanks shows.
        Dialog thanks = ShadowDialog.getLatestDialog();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return thanks.findViewById(R.id.ll_thanks).getVisibility() == View.VISIBLE;
        });
        return thanks;
    }

    @Test
    public void purchaseResultRecordsThePurchaseAndDownloadsThePaidIcon() throws Exception {
        ActivityIconDetails details = open("kazan", 0);
        Dialog thanks = purchase(details, "kazan");

        Button close = thanks.findViewById(R.id.b_close);
        // With no widget id, the close button keeps its plain label and the screen switches to the
        // installed state.
        assertEquals(app.getString(R.string.close_button), close.getText().toString());
        assertEquals(View.GONE, visibility(details, R.id.b_install_icon));
        assertEquals(View.VISIBLE, visibility(details, R.id.tv_icon_installed));
        CoreDataSource data = new CoreDataSource(app);
        // The order id is stored as the purchase id, and the paid icon's file now exists in the
        // icon folder.
        assertEquals("order-7", data.getPurchaseIdByIconKey("kazan"));
        assertTrue(new File(iconFolder(), data.getFileNameByIconKey("kazan")).isFile());
        close.performClick();
        // With no widget, closing only dismisses the dialog.
        assertFalse(thanks.isShowing());
    }

    @Test
    public void purchaseForAWidgetEndsOnChooseAsWidget() throws Exception {
        ActivityIconDetails details = open("kazan", 5);
        Button close = purchase(details, "kazan").findViewById(R.id.b_close);
        // With widget 5, the close button becomes "choose as widget"; clicking it maps widget 5 to
        // "kazan", sets RESULT_OK and finishes.
        assertEquals(app.getString(R.string.choose_as_widget), close.getText().toString());
        close.performClick();
        assertEquals("kazan", new CoreMain(app, true).GetIconKeyByWidgetId(5).result);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertTrue(details.isFinishing());
    }

    @Test
    public void refusedPurchaseShowsTheLoadError() throws Exception {
        ActivityIconDetails details = open("kazan", 0);
        // the service no longer sells this icon, so it refuses the purchase
        editCatalogue("\"icon_product\": 1, \"icon_order\": 3", "\"icon_product\": 0, \"icon_order\": 3");
        Dialog thanks = purchase(details, "kazan");
        // The refusal shows in the same dialog: icon_load_error as heading, the service's message
        // as text, and the install button still visible.
        assertEquals(app.getString(R.string.icon_load_error), ((TextView) thanks.findViewById(R.id.text_info)).getText().toString());
        assertEquals("Purchase id not found", ((TextView) thanks.findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, visibility(details, R.id.b_install_icon));
    }
}
