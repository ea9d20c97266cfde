/*
 * Draws one widget's RemoteViews. It asks CoreMain for the icon key stored for the widget, then
 * either prompts for an icon, shows CoreMain's error text, or shows the bitmap fitted to the
 * screen width and hides the guide. Afterwards it attaches a click broadcast carrying the widget
 * id and icon type and pushes the views to the manager.
 */
package com.dalbero;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

public class WidgetUtils {

	 private static final String TAG = MyWidgetProvider.class.getSimpleName();
	 /**
	  * A click action is this prefix followed by the widget id, and the providers parse that
	  * suffix back out.
	  */
	 public static final String ACTION_MINICALLWIDGET_CLICKED="com.dalbero.CLICKED_";
	 static final String WIDGET_UPDATE_ACTION = "com.javatechig.intent.action.UPDATE_WIDGET";
	    /**
	     * Shows the icon assigned to the widget and sets its click intent.
	     * @param appWidgetId widget id.
	     */
	    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
	            int appWidgetId, CoreMain coreMain, int icon_type) {
	    	
	        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_icon_small);
	        
	        try {
	        	
	        	updateViews.setTextViewText(R.id.hint_message, context.getString(R.string.downloading_of_icon));
		        
	        	CoreMainResult loadedIconsResult = coreMain.GetIconKeyByWidgetId(appWidgetId);
		        	
		        String IconKey = (String) loadedIconsResult.result;
		          
		          // With an empty key only the hint changes, so the guide stays visible and no
		          // bitmap is set.
		          if (IconKey.length() == 0) {
		          	updateViews.setTextViewText(R.id.hint_message, context.getString(R.string.click_to_put));
		          }
		          
	    		  if (IconKey.length() > 0) {
	        		
	        		CoreMainResult result = coreMain.IconGetByKey(IconKey);
	        		
		        	if (result.hasError) {
		        		String error_message_details;
		        		// The "No SD found" message is replaced by a localized string, and any
		        		// other error text is shown as CoreMain returned it.
		        		if (result.errorMessage.equals("No SD found")) {
		        			error_message_details = context.getString(R.string.no_sd_found);
		        		} else error_message_details = result.errorMessage;
		        		updateViews.setTextViewText(R.id.hint_message, error_message_details);
		        	} else {
		        	
		        		Bitmap IconImage = (Bitmap) result.result;
	        			
		        		int screen_width = Utils.getScreenWidthContext(context);
	        		  
		        			// Caps the target width at the bitmap's own width so it is never
		        			// enlarged: a 500-pixel icon on a 1080-pixel screen stays 500 wide,
		        			// while a 1500 by 1000 icon becomes 1080 by 720.
		        			if (screen_width >= IconImage.getWidth()) screen_width = IconImage.getWidth();
		        		
		        		updateViews.setImageViewBitmap(R.id.iv_icon_image, Utils.scaleDownBitmap(IconImage, screen_width, context));
	        		  
		        		updateViews.setViewVisibility(R.id.ll_guide, View.GONE);
		        	}
	    		  }
			} catch (Exception ex) {
				// Any exception during lookup or scaling swaps the hint for the load-error text.
				// The click intent below is still attached, so the widget stays tappable.
				ex.printStackTrace();
				updateViews.setTextViewText(R.id.hint_message, context.getString(R.string.icon_load_error_oom));
			}
	        
	        // All widgets share request code 0. Their PendingIntents stay distinct only because
	        // each action string carries its own widget id; a redraw replaces the icon_type extra.
	        Intent intent = new Intent(context, MyWidgetProvider.class);
	        intent.setAction(ACTION_MINICALLWIDGET_CLICKED+String.valueOf(appWidgetId));
	        intent.putExtra("icon_type", icon_type);
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
	        		PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	        updateViews.setOnClickPendingIntent(R.id.widget_id, pendingIntent);
	        
	        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	    }
	}
