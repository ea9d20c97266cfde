/*
 * Shows the details of one icon and lets the user pay for it and attach it to a home-screen
 * widget. onCreate reads the icon's name, key, description, purchase id, widget id and type from
 * the launching Intent, sizes the image area by type, and layers a cached thumbnail under a larger
 * preview that hides it once loaded. The install button opens a donation dialog whose buttons turn
 * into a payment type, then a SKU sent to the in-app billing service bound at the end of onCreate.
 * The billing result returns through onActivityResult under request code 1001 and is processed by
 * GetIconAsyncTask. After a successful purchase, ChooseAsWidgetButtonListener broadcasts update
 * intents to four widget providers and finishes with RESULT_OK.
 */
package com.dalbero;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActivityIconDetails extends ActionBarActivity {

    private static final String TAG = MyWidgetProviderIconBig.class.getSimpleName();
    private ImageLoader imageloader;
    private DisplayImageOptions options;
    /**
     * Same as options but without the memory cache or fade-in; used for the large preview, so each
     * full-size preview is decoded from the disk cache or network rather than held in memory.
     */
    private DisplayImageOptions options_instant;
    ViewHolder holder;
    Context activity_context;
    private Typeface tf;

    String icon_name;
    String icon_key;
    String icon_description;
    String purchase_id;
    /**
     * Defaults to AppWidgetManager.INVALID_APPWIDGET_ID when the caller passes no widget; the code
     * treats only values above zero as a widget to attach the icon to.
     */
    private int widgetID;
    /**
     * 1 selects a full-width image area 160dp high; any other value, including the default 0,
     * selects a 250dp area.
     */
    int icon_type;

    /**
     * These four update intents are built once in onCreate and reused; each click of the widget
     * button puts a fresh id array into them before broadcasting.
     */
    private Intent WidgetProviderIntent_triptih_small;
    private Intent WidgetProviderIntent_triptih_big;
    private Intent WidgetProviderIntent_quadicon_small;
    private Intent WidgetProviderIntent_quadicon_big;

    CoreMain coreMain;

    Dialog dialog;
    Dialog dialog_desyatina;

    IInAppBillingService mService;

    /**
     * Indexed by payment type in invokePurchase: types 1 to 3 map to the first three SKUs and
     * types 4 to 6 to the "s" SKUs.
     */
    String SKU_SMALL = "donation_small";
    String SKU_NORMAL = "donation_normal";
    String SKU_BIG = "donation_big";
    String SKU_S_SMALL = "donation_s_small";
    String SKU_S_NORAML = "donation_s_normal";
    String SKU_S_BIG = "donation_s_big";

    /**
     * Fills mService when the billing service binds and clears it on disconnect. Binding is
     * asynchronous, so mService stays null for a while after onCreate; calls made on it in that
     * window throw, and the catch blocks around them absorb this.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.view_icon_layout);
        // A fully transparent action bar with an empty title leaves only the up arrow over the
        // content.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        getSupportActionBar().setTitle("");

        activity_context = this;
        coreMain = new CoreMain(this);

        imageloader = ImageLoader.getInstance();
        // The shared loader singleton must be configured before the displayImage calls below.
        Utils.initImageLoader(imageloader, getApplicationContext());
        options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.NONE_SAFE)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .considerExifParams(true)
                .build();

        options_instant = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.NONE_SAFE)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(false)
                .considerExifParams(true)
                .build();

        // Each intent targets one provider class with ACTION_APPWIDGET_UPDATE, so a broadcast asks
        // that provider to refresh the widget ids placed in EXTRA_APPWIDGET_IDS.
        WidgetProviderIntent_triptih_small = new Intent(this, MyWidgetProvider.class);
        WidgetProviderIntent_triptih_small.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        WidgetProviderIntent_triptih_big = new Intent(this, MyWidgetProviderMedium.class);
        WidgetProviderIntent_triptih_big.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        WidgetProviderIntent_quadicon_small = new Intent(this, MyWidgetProviderIconSmall.class);
        WidgetProviderIntent_quadicon_small.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        WidgetProviderIntent_quadicon_big = new Intent(this, MyWidgetProviderIconBig.class);
        WidgetProviderIntent_quadicon_big.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);


        // Loaded once and reused for the labels on this screen, in both donation dialogs and in
        // the thanks dialog built by GetIconAsyncTask.
        tf = Typeface.createFromAsset(getAssets(), "fonts/cyrillic_old.ttf");

        holder = new ViewHolder();
        holder.b_install_icon = (Button) findViewById(R.id.b_install_icon);
        holder.b_choose_as_widget = (Button) findViewById(R.id.b_choose_as_widget);
        holder.tv_icon_label = (TextView) findViewById(R.id.tv_icon_label);
        holder.tv_icon_label.setTypeface(tf);
        holder.i_icon_image = (ImageView) findViewById(R.id.i_icon_image);
        holder.i_icon_image_old = (ImageView) findViewById(R.id.i_icon_image_old);
        holder.tv_description = (TextView) findViewById(R.id.tv_description);
        holder.tv_icon_installed = (TextView) findViewById(R.id.tv_icon_installed);
        holder.tv_icon_installed.setTypeface(tf);
        holder.rl_image = (RelativeLayout)findViewById(R.id.rl_image);
        holder.progressBar2 = (ProgressBar) findViewById(R.id.progressBar2);

        // Donation dialog, built once here and only shown later by InstallButtonListener; the
        // window wraps its content and is centered.
        dialog = new Dialog(activity_context, R.style.myDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        TextView text = (TextView) dialog.findViewById(R.id.text);
        text.setTypeface(tf);
        TextView text_info = (TextView) dialog.findViewById(R.id.text_info);
        text_info.setTypeface(tf);

        // All four buttons share DonateButtonListener, which tells them apart by view id.
        int[] buttons = {R.id.b_donate_1, R.id.b_donate_2, R.id.b_donate_3, R.id.b_donate_4};
        int i;
        for (i = 0; i < buttons.length; i++) {
            Button buttonNum = (Button) dialog.findViewById(buttons[i]);
            buttonNum.setOnClickListener(DonateButtonListener);
        }

        //Desyatina dialog window
        dialog_desyatina = new Dialog(activity_context, R.style.myDialogStyle);
        // Second dialog, opened by the fourth donation button; its three buttons also go to
        // DonateButtonListener and map to payment types 4 to 6.
        dialog_desyatina.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_desyatina.setContentView(R.layout.custom_dialog_desyatina);
        window = dialog_desyatina.getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        TextView text_desyatina = (TextView) dialog_desyatina.findViewById(R.id.text);
        text_desyatina.setTypeface(tf);
        TextView text_info_desyatina = (TextView) dialog_desyatina.findViewById(R.id.text_info);
        text_info_desyatina.setTypeface(tf);

        int[] buttons_desyatina = {R.id.b_desyatina_1, R.id.b_desyatina_2, R.id.b_desyatina_3};
        for (i = 0; i < buttons_desyatina.length; i++) {
            Button buttonNum = (Button) dialog_desyatina.findViewById(buttons_desyatina[i]);
            buttonNum.setOnClickListener(DonateButtonListener);
        }

        // Missing string extras come back null; a null purchase_id is what marks the icon as not
        // yet bought in the visibility logic below.
        Intent intent = getIntent();
        icon_name = intent.getStringExtra("icon_name");
        icon_key = intent.getStringExtra("icon_key");
        icon_description = intent.getStringExtra("icon_description");
        purchase_id = intent.getStringExtra("purchase_id");
        widgetID = intent.getIntExtra("widget_id", AppWidgetManager.INVALID_APPWIDGET_ID);
        icon_type = intent.getIntExtra("icon_type", 0);

        // Example: with icon_type 1, rl_image and both image views take the full width and 160dp
        // height; with any other type, rl_image wraps its width and all three are 250dp high.
        if (icon_type == 1) {
            Utils.setViewWidth(holder.rl_image, WindowManager.LayoutParams.MATCH_PARENT);
            Utils.setViewHeight(holder.rl_image, Utils.DpInPx(160, activity_context.getApplicationContext()));

            Utils.setViewWidth(holder.i_icon_image_old, WindowManager.LayoutParams.MATCH_PARENT);
            Utils.setViewHeight(holder.i_icon_image_old, Utils.DpInPx(160, activity_context.getApplicationContext()));

            Utils.setViewWidth(holder.i_icon_image, WindowManager.LayoutParams.MATCH_PARENT);
            Utils.setViewHeight(holder.i_icon_image, Utils.DpInPx(160, activity_context.getApplicationContext()));
        } else {
            Utils.setViewWidth(holder.rl_image, WindowManager.LayoutParams.WRAP_CONTENT);
            Utils.setViewHeight(holder.rl_image, Utils.DpInPx(250, activity_context.getApplicationContext()));

            Utils.setViewWidth(holder.i_icon_image_old, WindowManager.LayoutParams.MATCH_PARENT);
            Utils.setViewHeight(holder.i_icon_image_old, Utils.DpInPx(250, activity_context.getApplicationContext()));

            Utils.setViewWidth(holder.i_icon_image, WindowManager.LayoutParams.MATCH_PARENT);
            Utils.setViewHeight(holder.i_icon_image, Utils.DpInPx(250, activity_context.getApplicationContext()));
        }

        holder.tv_icon_label.setText(this.icon_name);

        // Both images are visible at first so the thumbnail shows underneath while the larger
        // preview is still loading.
        holder.i_icon_image.setVisibility(View.VISIBLE);
        holder.tv_description.setText(this.icon_description);
        holder.i_icon_image_old.setVisibility(View.VISIBLE);

        // Thumbnail load, cached in memory and on disk with a 300ms fade. Its start callback shows
        // the progress bar; its finish callbacks are empty, so the bar stays up until the
        // preview's listener hides it.
        imageloader.displayImage("http://icons-api.example/icons/getthumb/?icon_key=" + icon_key, holder.i_icon_image_old, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                holder.progressBar2.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }
        });
        // Large preview. On success it hides the thumbnail and the progress bar; on failure it
        // only hides the bar, so the thumbnail remains as the shown image.
        imageloader.displayImage("http://icons-api.example/icons/getpreview/?icon_key=" + icon_key, holder.i_icon_image, options_instant, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                holder.progressBar2.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder.i_icon_image_old.setVisibility(View.GONE);
                holder.progressBar2.setVisibility(View.GONE);
            }
        });
        holder.b_install_icon.setOnClickListener(this.InstallButtonListener);
        holder.b_choose_as_widget.setOnClickListener(this.ChooseAsWidgetButtonListener);

        // Bought icon: hide install, show the installed label, and offer the widget button only
        // when a widget id above zero was passed in. Not bought: show only the install button.
        if (this.purchase_id != null) {
            holder.b_install_icon.setVisibility(View.GONE);
            holder.tv_icon_installed.setVisibility(View.VISIBLE);
            if (widgetID > 0) {
                holder.b_choose_as_widget.setVisibility(View.VISIBLE);
            } else {
                holder.b_choose_as_widget.setVisibility(View.GONE);
            }
        } else {
            holder.b_install_icon.setVisibility(View.VISIBLE);
            holder.tv_icon_installed.setVisibility(View.GONE);
            holder.b_choose_as_widget.setVisibility(View.GONE);
        }


        // The explicit package limits the bind to the billing app; BIND_AUTO_CREATE starts the
        // service if needed, and mServiceConn receives the binder later.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The up arrow closes this screen; other items go to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    /**
     * Holds the view references found once in onCreate so later callbacks and GetIconAsyncTask
     * reach them without repeated findViewById calls.
     */
    static class ViewHolder {
        Button b_install_icon;
        Button b_choose_as_widget;
        TextView tv_icon_label;
        ImageView i_icon_image;
        ImageView i_icon_image_old;
        TextView tv_description;
        TextView tv_icon_installed;
        RelativeLayout rl_image;
        ProgressBar progressBar2;

    }


    /**
     * Builds a cancelable alert whose single button simply cancels it.
     */
    public void ShowErrorMessage(String Title, String Message, String PositiveButtonText) {
        AlertDialog.Builder ad = new AlertDialog.Builder(activity_context);
        ad.setTitle(Title);
        ad.setMessage(Message);
        ad.setPositiveButton(PositiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();
            }
        });
        ad.setCancelable(true);
        ad.show();
    }


    /**
     * Puts the one current widget id into a one-element array; AddWidget runs only for a valid id,
     * but the update broadcasts go to all four providers every time. It is also called with a null
     * view from the thanks dialog, so it must not rely on its argument.
     */
    public View.OnClickListener ChooseAsWidgetButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            int[] ids = {widgetID};

            if (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
                coreMain.AddWidget(widgetID, icon_key);
            }

            // putExtra replaces the id array left on the reused intent by any earlier click.
            WidgetProviderIntent_triptih_small.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            ActivityIconDetails.this.sendBroadcast(WidgetProviderIntent_triptih_small);

            WidgetProviderIntent_triptih_big.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            ActivityIconDetails.this.sendBroadcast(WidgetProviderIntent_triptih_big);

            WidgetProviderIntent_quadicon_small.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            ActivityIconDetails.this.sendBroadcast(WidgetProviderIntent_quadicon_small);

            WidgetProviderIntent_quadicon_big.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            ActivityIconDetails.this.sendBroadcast(WidgetProviderIntent_quadicon_big);


            CharSequence text = getString(R.string.setted_up_as_widget) + " " + icon_name;
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(activity_context, text, duration);
            toast.show();


            // The returned intent carries no extras; the caller learns only RESULT_OK.
            Intent resultIntent = new Intent();
            setResult(Activity.RESULT_OK, resultIntent);

            ActivityIconDetails.this.finish();
        }
    };

    /**
     * Only opens the donation dialog; the purchase starts from that dialog's buttons.
     */
    public View.OnClickListener InstallButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            dialog.show();
        }
    };


    /**
     * Maps payment type to SKU: 1 to SKU_SMALL, 2 to SKU_NORMAL, 3 to SKU_BIG, 4 to 6 to the
     * matching "s" SKUs; any other value leaves mySku empty. Both billing calls use API version 3
     * and the "inapp" item type.
     */
    public void invokePurchase(int record_payment_type, String record_key) {
        String mySku = "";
        if (record_payment_type == 1) mySku = SKU_SMALL;
        if (record_payment_type == 2) mySku = SKU_NORMAL;
        if (record_payment_type == 3) mySku = SKU_BIG;
        if (record_payment_type == 4) mySku = SKU_S_SMALL;
        if (record_payment_type == 5) mySku = SKU_S_NORAML;
        if (record_payment_type == 6) mySku = SKU_S_BIG;


        try {

            // Any exception from this owned-items query, including one from a null mService, is
            // swallowed so the buy request below still runs.
            Bundle ownedItems = mService.getPurchases(3, this.getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                String continuationToken =
                        ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);
                }
            }
        } catch (Exception ex) {
        }


        try {
            // record_key is passed as the developer payload; doInBackground reads it back as
            // "developerPayload" to know which icon was paid for.
            Bundle buyIntentBundle = mService.getBuyIntent(3, this.getPackageName(), mySku, "inapp", record_key);


            try {
                // Without a BUY_INTENT nothing is launched and no error is shown. Request code
                // 1001 is the value onActivityResult checks; the three zeros are the fill-in flags
                // mask, flag values and extra flags.
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent != null) {
                    startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0));
                }
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    String payload = "";

    /**
     * Maps the clicked view to a payment type: the first three donation buttons give 1 to 3, the
     * three second-dialog buttons give 4 to 6, unknown ids give 1. The fourth donation button
     * opens the second dialog and leaves donate_type at 0.
     */
    public View.OnClickListener DonateButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int donate_type = 0;
            switch (v.getId()) {
                case R.id.b_donate_1:
                    donate_type = 1;
                    break;

                case R.id.b_donate_2:
                    donate_type = 2;
                    break;

                case R.id.b_donate_3:
                    donate_type = 3;
                    break;

                case R.id.b_donate_4:
                    dialog_desyatina.show();
                    break;

                case R.id.b_desyatina_1:
                    donate_type = 4;
                    break;

                case R.id.b_desyatina_2:
                    donate_type = 5;
                    break;

                case R.id.b_desyatina_3:
                    donate_type = 6;
                    break;

                default:
                    donate_type = 1;
                    break;
            }

            // The first three buttons close only the first dialog; a second-dialog choice closes
            // both, since that dialog is opened on top of the first.
            if (dialog != null && (v.getId() == R.id.b_donate_1 || v.getId() == R.id.b_donate_2 || v.getId() == R.id.b_donate_3)) {
                dialog.hide();
            }

            if (dialog != null && dialog_desyatina != null && (v.getId() == R.id.b_desyatina_1 || v.getId() == R.id.b_desyatina_2 || v.getId() == R.id.b_desyatina_3)) {
                dialog.hide();
                dialog_desyatina.hide();
            }

            // The icon key travels through the purchase as its developer payload.
            invokePurchase(donate_type, icon_key);
        }
    };

    /**
     * Holds the most recently started task; a new one is created for each successful purchase
     * result.
     */
    GetIconAsyncTask iconAsyncTask;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results for request 1001 with RESULT_OK are processed; a cancelled or failed
        // purchase returns here and is ignored.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                try {
                    iconAsyncTask = new GetIconAsyncTask();
                    iconAsyncTask.execute(data);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows a non-cancelable thanks dialog in onPreExecute, processes the purchase in
     * doInBackground, then configures the dialog's button and cross-fades to the thanks content in
     * onPostExecute. result is written on the background thread and read only in onPostExecute,
     * which runs after it.
     */
    class GetIconAsyncTask extends AsyncTask<Intent, Void, Void> {
        private CoreMainResult result;
        TextView text_info;
        TextView text;
        Dialog thanks_dialog;
        Button b_close;
        LinearLayout ll_thanks;
        LinearLayout ll_icon_loading_container;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is built for each task, so no state carries over from a previous
            // purchase.
            thanks_dialog = new Dialog(activity_context, R.style.myDialogStylePadding);
            thanks_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            thanks_dialog.setContentView(R.layout.custom_dialog_thanks_message);
            Window window = thanks_dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);

            text_info = (TextView) thanks_dialog.findViewById(R.id.text_info);
            text_info.setTypeface(tf);

            text = (TextView) thanks_dialog.findViewById(R.id.text);
            text.setTypeface(tf);

            TextView tv_icon_downloading = (TextView) thanks_dialog.findViewById(R.id.tv_icon_downloading);
            tv_icon_downloading.setTypeface(tf);

            ll_icon_loading_container = (LinearLayout) thanks_dialog.findViewById(R.id.ll_icon_loading_container);
            ll_icon_loading_container.setVisibility(View.VISIBLE);

            ll_thanks = (LinearLayout) thanks_dialog.findViewById(R.id.ll_thanks);
            ll_thanks.setVisibility(View.GONE);

            ImageView icon_image = (ImageView) thanks_dialog.findViewById(R.id.icon_image);
            // This listener changes the main screen's thumbnail and progress bar, not anything in
            // the dialog.
            imageloader.displayImage("http://icons-api.example/icons/getthumb/?icon_key=" + icon_key, icon_image, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    holder.progressBar2.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.i_icon_image_old.setVisibility(View.GONE);
                    holder.progressBar2.setVisibility(View.GONE);
                }
            });

            b_close = (Button) thanks_dialog.findViewById(R.id.b_close);
            // Not cancelable, so the dialog closes only through the b_close listeners set in
            // onPostExecute or the exception path there.
            thanks_dialog.setCancelable(false);
            thanks_dialog.show();
        }

        @Override
        protected Void doInBackground(Intent... params) {
            try {
                Intent data = params[0];
                // A missing or malformed purchase JSON, or a missing field, throws JSONException;
                // the outer catch then leaves result null.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                JSONObject jo = new JSONObject(purchaseData);
                String sku = jo.getString("productId");
                String orderId = jo.getString("orderId");
                String purchaseToken = jo.getString("purchaseToken");
                // This is the icon key sent as payload in invokePurchase, so the fetch below
                // targets the icon that was paid for.
                String iconKey = jo.getString("developerPayload");

                int response = 0;
                // Consuming lets the same SKU be bought again later; any failure here is ignored
                // so the purchase is still recorded.
                try {
                    response = mService.consumePurchase(3, getPackageName(), purchaseToken);
                } catch (Exception e) {
                }

                // The purchase is stored before the icon is requested; IconGetByKey's result
                // decides the success or error branch in onPostExecute.
                coreMain.PurchaseAdd(dataSignature, sku, purchaseData);

                result = coreMain.IconGetByKey(iconKey);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {

                // Success means a result exists without hasError. With a widget id above zero, the
                // button becomes "choose as widget", closes the dialog and runs
                // ChooseAsWidgetButtonListener, which finishes the activity. Otherwise it becomes
                // a close button and the screen switches to its installed state.
                if (result != null && !result.hasError) {
                    holder.b_install_icon.setVisibility(View.GONE);

                    if (widgetID > 0) {
                        b_close.setText(getString(R.string.choose_as_widget));
                        b_close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                if (thanks_dialog != null)
                                    thanks_dialog.hide();
                                ChooseAsWidgetButtonListener.onClick(null);
                            }
                        });
                    } else {
                        b_close.setText(getString(R.string.close_button));
                        b_close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                if (thanks_dialog != null)
                                    thanks_dialog.hide();
                            }
                        });
                        holder.b_install_icon.setVisibility(View.GONE);
                        holder.tv_icon_installed.setVisibility(View.VISIBLE);
                    }


                } else {
                    // The exact message "No SD found" is replaced by a localized string; any other
                    // error message is shown as given, under the load-error heading.
                    String error_message_details = "";
                    if (result.errorMessage.equals("No SD found")) {
                        error_message_details = getString(R.string.no_sd_found);
                    } else {
                        error_message_details = result.errorMessage;
                    }
                    text_info.setText(getString(R.string.icon_load_error));
                    text.setText(error_message_details);
                    b_close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            if (thanks_dialog != null)
                                thanks_dialog.hide();
                        }
                    });
                }

                // Cross-fade: the loading container fades out, and when that animation ends it is
                // removed and the thanks container fades in.
                final Animation mAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                final Animation mAnimationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

                mAnimationFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        ll_icon_loading_container.setVisibility(View.GONE);
                        ll_thanks.startAnimation(mAnimationFadeIn);
                        ll_thanks.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                ll_icon_loading_container.startAnimation(mAnimationFadeOut);
            } catch (Exception e) {
                // Any exception while updating the dialog hides it, so the non-cancelable dialog
                // cannot remain on screen without a working button.
                e.printStackTrace();
                if (thanks_dialog != null)
                    thanks_dialog.hide();
            }


        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
