/*
 * Widget provider that tags its work with whichWidget 2. Updates start
 * RatingsHandlerRetrieverService, and broadcasts go to the inherited handleIntent only while at
 * least one instance of this widget is placed.
 */
package com.valrezo.mediaWidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class MediaAppWidgetProviderBig extends RatingAppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Update widget
        try {
            Intent serviceIntent = new Intent();
            serviceIntent.setComponent(new ComponentName(context, RatingsHandlerRetrieverService.class));
            serviceIntent.putExtra("whichWidget", 2);
            // Exceptions from starting the service are swallowed, so an update that cannot start
            // it does nothing.
            context.startService(serviceIntent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            intent.putExtra("whichWidget", 2);
            ComponentName thisAppWidget = new ComponentName(context, MediaAppWidgetProviderBig.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);
            if (ids.length > 0) {
                // musiccounternumberkey is set to 1 here, against 5 and 10 in the other two
                // providers.
                intent.putExtra("musiccounternumberkey", 1);
                handleIntent(context, intent);
            }
        } catch (Exception e) {
        }
    }
}
