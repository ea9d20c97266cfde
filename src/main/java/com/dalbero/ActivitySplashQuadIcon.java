/*
 * Splash screen that first asks each of the four widget providers to redraw its placed widgets and
 * reports the widget id back to the host as the activity result. It then runs SplashLoadingTask
 * against the splash progress bar. The task calls back onTaskFinished, which counts a progress of
 * exactly 100 as success and passes the widget id and ICON_TYPE on to the next screen. Any other
 * progress shows an error and a refresh button. The refresh button goes through the overridden
 * recreate, which resets the status views and starts a fresh task in the same activity instead of
 * rebuilding it.
 */
package com.dalbero;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ActivitySplashQuadIcon extends Activity implements SplashLoadingTask.LoadingTaskFinishedListener {
	public ProgressBar progressBar;
	private ImageLoader imageloader;
	Context activity_context;
	private int widgetID;
	private String UniquewidgetID;
	/**
	 * Read from the extras with default 0 and forwarded unchanged; ChooseIconActivity loads its
	 * type-1 list only when it receives 1, so a missing extra here leads to the type-2 list.
	 */
	private int ICON_TYPE;
	@Override
	public void onCreate(Bundle savedInstanceState) { 

	    // No title bar
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    
	    // Stays invalid when the intent has no extras, so that case takes the cancel branch below
	    // and later opens the guide.
	    widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
	    UniquewidgetID = AppWidgetManager.EXTRA_APPWIDGET_ID;
	    activity_context = this;
		imageloader = ImageLoader.getInstance(); // Get singleton instance
		Utils.initImageLoader(imageloader,getApplicationContext());
		
		
		// Извлекаем ID создаваемого нами виджета из переданного интента
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
		    widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		    ICON_TYPE = extras.getInt("ICON_TYPE", 0);
		}
		// Если не удалось получить код привязываемого виджета, возвращаем отмену.
		if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
		    setResult(RESULT_CANCELED);
		}
		
		 AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(this);
		 // Each widget provider redraws its own placed widgets.
		 for (Class<?> provider : new Class<?>[] {MyWidgetProvider.class, MyWidgetProviderMedium.class,
				 MyWidgetProviderIconSmall.class, MyWidgetProviderIconBig.class}) {
			 ComponentName mComponentName = new ComponentName(this.getPackageName(), provider.getName());
			 Intent mIntent1 = new Intent(ActivitySplashQuadIcon.this, provider);
			 // Ids of this provider's placed widgets, carried in the update broadcast so it names
			 // which widgets to redraw.
			 int[] mWidgetIDs = mAppWidgetManager.getAppWidgetIds(mComponentName);
			 mIntent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			 mIntent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mWidgetIDs);
			 this.sendBroadcast(mIntent1);
		 }
		
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		
		// The last setResult call wins, so this replaces the RESULT_CANCELED above and the host
		// gets RESULT_OK with widgetID, even when that id is still INVALID_APPWIDGET_ID.
		setResult(RESULT_OK, resultValue);
											
		// Load activity_splash.xml file
		setContentView(R.layout.activity_splash);
		
		// Set custom font for labels
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/cyrillic_old.ttf");
		TextView tv_label = (TextView) findViewById(R.id.tv_label); tv_label.setTypeface(tf);
		TextView tv_label2 = (TextView) findViewById(R.id.tv_label2); tv_label2.setTypeface(tf);
		
				
		
		// Splash Screen progressBar instance
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.activity_splash_progress_bar);
		// Status text label
		TextView errortext = (TextView)findViewById(R.id.tvStatus);
		errortext.setText(getString(R.string.splash_loading_label));
		errortext.setTypeface(tf);
		// Refresh button
		Button bRefresh = (Button)findViewById(R.id.bRefresh);
		bRefresh.setVisibility(View.GONE);
		
		ProgressBar progressBarInfinite = (ProgressBar) findViewById(R.id.progressBarInfinite);
		progressBarInfinite.setVisibility(View.VISIBLE);
		
		// The task is given this progress bar and this activity as its finish listener;
		// completeSplash later reads that same bar's progress to decide success.
		SplashLoadingTask splashLoadingTask = new SplashLoadingTask(this, progressBar, this);
	    splashLoadingTask.execute();
	}
	@Override
    public void onTaskFinished() {
        completeSplash();
    }
	
	
    /**
     * Success is judged only by the progress bar reading exactly 100, so a task that stops early,
     * at 99 for instance, falls into the error branch.
     */
    private void completeSplash() {
    	// Get progressBar instance
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.activity_splash_progress_bar); 
		
        // Check progressBar value
        if(progressBar.getProgress() == 100){
                // Launch App if progressBar has completed
                startApp();  
                // Finishing removes the splash from the back stack, so Back from the next screen
                // does not return here.
                finish();
        }else{
        // Show error if progressBar has not completed
                TextView errortext = (TextView)findViewById(R.id.tvStatus);
                errortext.setText(getString(R.string.LoadingDatabaseMessageError));
        		// Refresh button
        		Button bRefresh = (Button)findViewById(R.id.bRefresh);
        		bRefresh.setVisibility(View.VISIBLE);
        		ProgressBar progressBarInfinite = (ProgressBar) findViewById(R.id.progressBarInfinite);
        		progressBarInfinite.setVisibility(View.GONE);
        		bRefresh.setOnClickListener(new View.OnClickListener() {
        	        @Override
        	        public void onClick(View arg0) {
        	            // Calls this class's own recreate, not the framework's, so onCreate does
        	            // not run again and the widget update broadcasts are not resent.
        	            recreate();
        	        }
        	    });
        }
    }
    /**
     * Overridden to retry loading in place: it restores the loading state of the views and starts
     * a new SplashLoadingTask, keeping widgetID, ICON_TYPE and the result already set.
     */
    @Override
    public void recreate() {
    	// Get instance
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.activity_splash_progress_bar);
		TextView errortext = (TextView)findViewById(R.id.tvStatus);
		errortext.setText(getString(R.string.splash_loading_label));
		Button bRefresh = (Button)findViewById(R.id.bRefresh);
		bRefresh.setVisibility(View.GONE);
		ProgressBar progressBarInfinite = (ProgressBar) findViewById(R.id.progressBarInfinite);
		progressBarInfinite.setVisibility(View.VISIBLE);
			
		SplashLoadingTask splashLoadingTask = new SplashLoadingTask(this, progressBar, this);
	    splashLoadingTask.execute();
    }
    
	private void startApp() {
		// Create an Intent to launch the next activity
		Intent intent;
		// INVALID_APPWIDGET_ID is 0, so a launch without a widget id goes to the guide, while a
		// widget configuration launch, for example with id 42, goes to the icon chooser.
		if (widgetID > 0){
			intent = new Intent(ActivitySplashQuadIcon.this, ChooseIconActivity.class);
		}else{
			intent = new Intent(ActivitySplashQuadIcon.this, ActivityGuide.class);
		}
		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		intent.putExtra("ICON_TYPE", ICON_TYPE);
		startActivity(intent);
	}
	/**
	 * When the activity handles a configuration change itself, this runs instead of a restart, so
	 * the splash views and any running task are kept.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	}
}
