/*
 * Serves one kind of home-screen widget in the same way as the big-icon provider. onUpdate stores
 * a new CoreMain in a static field and redraws each widget of this provider through WidgetUtils
 * with icon type 2. onReceive hands standard broadcasts to AppWidgetProvider first. A click action
 * ending in a widget id then opens ActivitySplashQuadIcon for that widget with ICON_TYPE 2.
 */
package com.dalbero;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class MyWidgetProviderIconSmall extends AppWidgetProvider {

	private static final String TAG = MyWidgetProviderIconSmall.class.getSimpleName();
	private static CoreMain coreMain; 
	
    @Override
    public void onEnabled(Context context) {    }
 
    @Override
    public void onDisabled(Context context) {    }
  
    @Override
    public void onDeleted(Context context, int[] appWidgetIds){}
      
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	
    	// updateAppWidgets reads the static coreMain, so it is assigned here before the redraw
    	// starts.
    	coreMain = new CoreMain(context);
    	updateAppWidgets(context);
}
    @Override
    public void onReceive(Context context, Intent intent){
        super.onReceive(context, intent);
         
        if (intent != null) {        
            String action = intent.getAction();
     
            // The widget id is the action's suffix, e.g. "com.dalbero.CLICKED_7" gives 7. A
            // non-numeric suffix makes Integer.parseInt throw.
            if(action.startsWith(WidgetUtils.ACTION_MINICALLWIDGET_CLICKED)){
                    
		   String id_widget = action.substring(WidgetUtils.ACTION_MINICALLWIDGET_CLICKED.length());
		   int widget_id = Integer.parseInt(id_widget);
	       int icon_type = intent.getIntExtra("icon_type", 1);
           Intent ChooseIconIntent = new Intent(context,ActivitySplashQuadIcon.class);
           // Starting an activity from a broadcast receiver's context, outside any activity task,
           // requires FLAG_ACTIVITY_NEW_TASK.
           ChooseIconIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           ChooseIconIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
      	   ChooseIconIntent.putExtra("ICON_TYPE", 2);
           PendingIntent.getActivity(context, widget_id, ChooseIconIntent, 0);
           PendingIntent.getActivity(context, widget_id, ChooseIconIntent, 0);
           context.startActivity(ChooseIconIntent);
                } else 
                    if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())){
                    }
        }
    }
    
    /**
     * The ComponentName limits getAppWidgetIds to widgets placed from this provider. An empty
     * array simply draws nothing, and coreMain must have been set by onUpdate beforehand.
     */
    public static void updateAppWidgets(Context context)
    {
	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    ComponentName widgetComponent = new ComponentName(context, MyWidgetProviderIconSmall.class);
	    int[] widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);

	    for (int widgetId : widgetIds) {
	    	WidgetUtils.updateAppWidget(context, appWidgetManager, widgetId, coreMain, 2);
	    }
    }
}
