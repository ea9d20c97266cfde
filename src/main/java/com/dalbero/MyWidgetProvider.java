package com.dalbero;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Provider for the small triptych widget. Every widget's tap is addressed to this provider, so its
 * tap branch opens the splash with the tapped widget's own icon type.
 */
public class MyWidgetProvider extends AppWidgetProvider {

	private static final String TAG = MyWidgetProvider.class.getSimpleName();
	private static CoreMain coreMain;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	coreMain = new CoreMain(context);
    	updateAppWidgets(context);
    }

    @Override
    public void onReceive(Context context, Intent intent){
        super.onReceive(context, intent);

        if (intent != null && intent.getAction() != null
                && intent.getAction().startsWith(WidgetUtils.ACTION_MINICALLWIDGET_CLICKED)) {
            String id_widget = intent.getAction().substring(WidgetUtils.ACTION_MINICALLWIDGET_CLICKED.length());
            Intent ChooseIconIntent = new Intent(context, ActivitySplashQuadIcon.class);
            ChooseIconIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ChooseIconIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, Integer.parseInt(id_widget));
            // WidgetUtils puts the tapped widget's type (1 triptych, 2 icon) on its click intent.
            ChooseIconIntent.putExtra("ICON_TYPE", intent.getIntExtra("icon_type", 1));
            context.startActivity(ChooseIconIntent);
        }
    }

    /**
     * Redraws every placed instance of this provider with icon type 1.
     */
    public static void updateAppWidgets(Context context)
    {
	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class));

	    for (int widgetId : widgetIds) {
	    	WidgetUtils.updateAppWidget(context, appWidgetManager, widgetId, coreMain, 1);
	    }
    }
}
