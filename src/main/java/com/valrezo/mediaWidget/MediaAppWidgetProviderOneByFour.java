/*
 * Widget provider that tags its work with whichWidget 0. It starts RatingsHandlerRetrieverService
 * on update and passes broadcasts to the inherited handleIntent only when instances of it are
 * placed.
 */
package com.valrezo.mediaWidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class MediaAppWidgetProviderOneByFour extends RatingAppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Update widget
        try {
            Intent serviceIntent = new Intent();
            serviceIntent.setComponent(new ComponentName(context, RatingsHandlerRetrieverService.class));
            serviceIntent.putExtra("whichWidget", 0);
            context.startService(serviceIntent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            intent.putExtra("whichWidget", 0);
            // As in the Normal provider, the component is named by fixed strings, so the instance
            // count depends on that package name matching the installed one.
            ComponentName thisAppWidget = new ComponentName("iTunes.Sync.Android", "com.valrezo.mediaWidget.MediaAppWidgetProviderOneByFour");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);
            if (ids.length > 0) {
                // An empty id array skips handleIntent, so broadcasts are ignored until an
                // instance of this widget exists; this provider's counter value is 10.
                intent.putExtra("musiccounternumberkey", 10);
                handleIntent(context, intent);
            }
        } catch (Exception e) {
        }
    }
}
