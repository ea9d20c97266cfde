/*
 * Lets the user pick an icon for one home-screen widget. It reads the widget id and icon type from
 * the launching intent, asks CoreMain for the widget's current icon key, and fills a list with
 * either group-1 or group-2 records from CoreMain. Tapping a row opens ActivityIconDetails for a
 * result, passing the row's attributes and the widget id. When that screen returns RESULT_OK, the
 * activity is recreated, so onCreate reads the key again and rebuilds the list. Layout margins are
 * computed from the screen height on creation and on handled configuration changes, and a
 * background drawable is shown through the shared image loader.
 */
package com.dalbero;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class ChooseIconActivity extends Activity{
	public final static String PUBLIC_STATIC_STRING_IDENTIFIER = "choosed_icon_key";
	private static final String TAG = MyWidgetProviderIconBig.class.getSimpleName();
	/**
	 * Request code for the details screen; onActivityResult acts only on this code.
	 */
	final public static int ICON_DETAILS_REQUEST = 255;
	final public static int ACTIVITY_RESULT_OK = 1;
	final public static int ACTIVITY_RESULT_REDRAW = 2;
    public int Measuredwidth = 0;
    public int Measuredheight = 0;
	Context activity_context;
	private LinearLayout bgimage;
	private ImageView bgpicture;
	private int widgetID;
	private String UniquewidgetID;
	private ImageLoader imageloader;
	private List<OrtIcon> iconsList = null;
	LazyAdapter adapter;
	CoreMain coreMain;
	private Intent IconDetailsIntent;
	public ListView list;
	/**
	 * Position and key of the last tapped row, set just before the details screen opens; they stay
	 * -1 and empty until a row is tapped.
	 */
	private int choosed_list_id = -1;
	private String choosed_list_icon_key = "";
	private int ICON_TYPE;
	private LinearLayout ll_interface;
	private LinearLayout ll_label;
	TextView tv_adjust_icons_label;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // No title bar
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// From API 10 on, all thread policy checks are lifted, so the package and CoreMain lookups
		// made on the main thread later in onCreate are not penalised by StrictMode.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
	    widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
	    UniquewidgetID = AppWidgetManager.EXTRA_APPWIDGET_ID;
	    activity_context = this;
		imageloader = ImageLoader.getInstance(); // Get singleton instance
		Utils.initImageLoader(imageloader,getApplicationContext());
		Intent intent = getIntent();
		
		// Извлекаем ID создаваемого нами виджета из переданного интента
		Bundle extras = intent.getExtras();
		if (extras != null) {
		    widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
		    // Defaults to 1 here, which selects the group-1 list, but ActivitySplashQuadIcon
		    // always puts its own value, and that one defaults to 0.
		    ICON_TYPE = extras.getInt("ICON_TYPE", 1);
		}
		// Если не удалось получить код привязываемого виджета, возвращаем отмену.
		if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
		    // Nothing in this activity sets RESULT_OK afterwards, so an invalid id leaves the
		    // result cancelled.
		    setResult(RESULT_CANCELED);
		}
		// Load the layout presentation for this activity
		setContentView(R.layout.choose_icon_layout);
		
		ll_interface = (LinearLayout) findViewById(R.id.ll_interface);
		ll_label = (LinearLayout) findViewById(R.id.ll_label);
		
		TextView tv_version = (TextView) findViewById(R.id.tv_version);
		// Set custom font for label
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/cyrillic_old.ttf");
		tv_adjust_icons_label = (TextView) findViewById(R.id.tv_adjust_icons_label);
		tv_adjust_icons_label.setTypeface(tf);
				
		main_layout = (RelativeLayout) findViewById(R.id.main_layout);
		bgimage = (LinearLayout) findViewById(R.id.bgimage);
	    bgimage.setVisibility(View.GONE);
	    bgpicture = (ImageView) findViewById(R.id.bgpicture);
	    // Options for the image
		final DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true)
				.considerExifParams(true)
				.build();

	    // Both the failed and the completed load end with the same brown colour and the image
	    // container made visible. An OutOfMemoryError thrown by the display call itself is handled
	    // the same way.
	    try{
	    	imageloader.displayImage("drawable://" + R.drawable.chooser_background,bgpicture,options, new SimpleImageLoadingListener() {
		        @Override
		        public void onLoadingStarted(String imageUri, View view) {}   
	
		        @Override
		        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {   	
		        	main_layout.setBackgroundColor(Color.parseColor("#985426"));
		        	bgimage.setVisibility(View.VISIBLE);
		        } 
		      
		        @Override
		        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		        	bgimage.setVisibility(View.VISIBLE);
		        	main_layout.setBackgroundColor(Color.parseColor("#985426"));	        	
		        }
			});
	    }catch(OutOfMemoryError e){	    	
	    	main_layout.setBackgroundColor(Color.parseColor("#985426"));
	    	bgimage.setVisibility(View.VISIBLE);
	    }
		
		// If the package lookup throws, the label shows 0.0 instead of the version name.
		try{
			PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
		    tv_version.setText(pInfo.versionName);
		}catch(Exception err){
			tv_version.setText("0.0");
		}
		
		coreMain = new CoreMain(this);
		// The stored key for this widget is handed to the adapter as the current key; ICON_TYPE 1
		// loads group-1 records, and any other value loads group 2.
		if(ICON_TYPE==1){			
			LoadTriptihListView((String) coreMain.GetIconKeyByWidgetId(widgetID).result);
		}else{
			LoadIconListView((String) coreMain.GetIconKeyByWidgetId(widgetID).result);
		}
		
		// Set sizes of elements
		setListSize();
	}
	
	// Sets sizes of elements
	public void setListSize(){
		// Scales margins laid out for a 1080 px tall background to the screen height. With a
		// height of 1920 the top area is 1920*222/1080 = 394 px, the bottom margin is 1920*73/1080
		// = 129 px, and the label height is 394 - 2 = 392 px.
		Measuredwidth = Utils.getScreenWidth(this);
		Measuredheight = Utils.getScreenHeight(this);
			
		int orig_bg_height = 1080;
		
		// icons margin
		int orig_icons_margin = 222;
		int label_margin_bottom_px = 2;
		// The subtracted term works out to 1/1080 before it is cast to int, so it is 0 and the
		// margin is just the truncated scaled value.
		int new_icons_margin = (int) ((float) Measuredheight / ((float)orig_bg_height / orig_icons_margin) - (int) (((float)Measuredheight / (float)orig_bg_height) / Measuredheight));
		
		// The variable is reused for the second reference value, the bottom margin below the
		// interface block.
		orig_icons_margin = 73;
		int new_icons_margin_bottom = (int) ((float) Measuredheight / ((float)orig_bg_height / orig_icons_margin) - (int) (((float)Measuredheight / (float)orig_bg_height) / Measuredheight));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	    lp.setMargins(0,0,0,new_icons_margin_bottom);
	    ll_interface.setLayoutParams(lp);
	    
	    
	    LinearLayout.LayoutParams lp_label = 
	    	    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

	    
	    // The label takes the top area's height minus the 2 px gap set below it, so the label plus
	    // its gap equals new_icons_margin.
	    lp_label.height = new_icons_margin - label_margin_bottom_px;
	    lp_label.setMargins(0,0,0,label_margin_bottom_px);
	    ll_label.setLayoutParams(lp_label);
	}
	
    private RelativeLayout main_layout;
    
    /**
     * Both branches end in a fresh onCreate with the original intent, so the widget id, icon type
     * and stored icon key are all read again.
     */
    public void recreate() {
    	if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) 
    	{
    		// Calling default recreate for 11 or more version
            super.recreate();
        }    
    	else
        {
            // Below 11 the default recreate() is not available,
            // so restart the activity manually
            startActivity(getIntent());
            finish();
        }
    }
    
    
	// load list of pictor icons into list view
	public void LoadTriptihListView(String current_icon_key){
		// On hasError, iconsList stays null and the list gets no adapter or click listener, so no
		// row can be tapped.
		CoreMainResult loadedIconsResult = coreMain.GetRecords(1);
		if(loadedIconsResult.hasError==false){
			iconsList = (List<OrtIcon>) loadedIconsResult.result;
			adapter=new LazyAdapter(this, iconsList, current_icon_key);
			// One intent is reused for every tap; each tap rewrites the same extra keys before
			// launching, so no values from an earlier row remain.
			IconDetailsIntent = new Intent();
			IconDetailsIntent.setClass(ChooseIconActivity.this, ActivityIconDetails.class);
			list=(ListView)findViewById(R.id.list);
			list.setAdapter(adapter);  
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    	// Send attributes to Details page
			    	IconDetailsIntent.putExtra("icon_name", iconsList.get(position).icon_name);
			    	IconDetailsIntent.putExtra("icon_key", iconsList.get(position).icon_key);
			    	IconDetailsIntent.putExtra("icon_description", iconsList.get(position).icon_description);
			    	IconDetailsIntent.putExtra("purchase_id", iconsList.get(position).purchase_id);
			    	// The details screen gets the widget id under widget_id and the list group
			    	// under icon_type, matching the group loaded above.
			    	IconDetailsIntent.putExtra("widget_id", widgetID);
			    	IconDetailsIntent.putExtra("icon_type", 1);
			    	choosed_list_id = position;
			    	choosed_list_icon_key = iconsList.get(position).icon_key;
			    	// This request code is matched in onActivityResult; only RESULT_OK from the
			    	// details screen reloads this list.
			    	startActivityForResult(IconDetailsIntent, ICON_DETAILS_REQUEST);
			    }
			});
		}
    }
	
    // load list of icons into list view
	public void LoadIconListView(String current_icon_key){
		// Same flow as LoadTriptihListView, but with group-2 records and icon_type 2 sent to the
		// details screen.
		CoreMainResult loadedIconsResult = coreMain.GetRecords(2);
		if(loadedIconsResult.hasError==false){
			iconsList = (List<OrtIcon>) loadedIconsResult.result;
			adapter=new LazyAdapter(this, iconsList, current_icon_key);
			IconDetailsIntent = new Intent();
			IconDetailsIntent.setClass(ChooseIconActivity.this, ActivityIconDetails.class);
			list=(ListView)findViewById(R.id.list);
			list.setAdapter(adapter);  
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    	// Send attributes to Details page
			    	IconDetailsIntent.putExtra("icon_name", iconsList.get(position).icon_name);
			    	IconDetailsIntent.putExtra("icon_key", iconsList.get(position).icon_key);
			    	IconDetailsIntent.putExtra("icon_description", iconsList.get(position).icon_description);
			    	IconDetailsIntent.putExtra("purchase_id", iconsList.get(position).purchase_id);
			    	IconDetailsIntent.putExtra("widget_id", widgetID);
			    	IconDetailsIntent.putExtra("icon_type", 2);
			    	choosed_list_id = position;
			    	choosed_list_icon_key = iconsList.get(position).icon_key;
			    	startActivityForResult(IconDetailsIntent, ICON_DETAILS_REQUEST);
			    }
			});
		}
    }
	
	/*** When we click on some list item we goes to details window. There we could preview
	 * chosen icon and approve. Here we catching what happens with details activity. 
	 * When RESULT_OK -> it means what activity with icon details approve choosing icon and we
	 * need to recreate current activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
        // See which child activity is calling us back.
        switch (requestCode) {
	        case ICON_DETAILS_REQUEST:
		      // Any other result, such as RESULT_CANCELED when the user backs out, leaves the
		      // current list as it is.
		      if (resultCode==RESULT_OK){
		    	// Need to recreate this activity
		    	recreate();
		      }
		      break;
        }
	  }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			// Clears only the image loader's disk cache, then asks the adapter to redraw its rows.
			imageloader.clearDiskCache();
			// Update view; there is no adapter when the records failed to load
			if (adapter != null) adapter.notifyDataSetChanged();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    // Runs before super and recomputes the margins from the screen size Utils reports, so the
	    // layout follows the change when the activity handles it itself.
	    setListSize();
	    super.onConfigurationChanged(newConfig);

	}
}
