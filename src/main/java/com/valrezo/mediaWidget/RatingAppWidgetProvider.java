/*
 * Turns the widget's star, shuffle, repeat and forwarded-action broadcasts into work for
 * RatingsHandlerRetrieverService. Star actions become a rating intent handed to queueRating, while
 * the other recognised actions are re-sent to the service with startService, carrying all of the
 * original extras.
 */
package com.valrezo.mediaWidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.valrezo.tools.ResourceStrings;

import app.settings.StringResIds;

abstract class RatingAppWidgetProvider extends AppWidgetProvider
{
	/**
	 * Builds an explicit service intent with the rating under "ratingValue", then copies the
	 * source intent's extras over it. Because putExtras runs last, a "ratingValue" already in the
	 * source wins. A null source is replaced by a bare rating action that adds no extras.
	 */
	public static void sendRating(Context context, Intent i, long rating)
	{ 
		if(context == null)
			return;				
		
		if(i == null)
		{
			i = new Intent("com.valrezo.rating.Set_Rating");
		}
		
		Intent intent = new Intent();
	    ComponentName name = new ComponentName(context, RatingsHandlerRetrieverService.class);
	    intent.putExtra("ratingValue", rating);
        intent.setComponent(name);
        intent.setAction("com.valrezo.rating.Set_Rating");
        intent.putExtras(i);
        
        
        RatingsHandlerRetrieverService.queueRating(intent);      
	}
	
	public void handleIntent(Context context, Intent intent)
	{
		if(context == null)
			return;		
		if(intent == null)
			return;
		try {
			// A null action throws on the comparison below, and the catch at the end swallows it,
			// so such an intent is ignored.
			String action = intent.getAction();
			if (action.equals("com.valrezo.rating.Star1"))
			{
				// Star1 to Star5 map directly to ratings 1 to 5.
				sendRating(context, intent, 1);
			}
			else if (action.equals("com.valrezo.rating.Star2"))
			{
				sendRating(context, intent, 2);				
			}
			else if (action.equals("com.valrezo.rating.Star3"))
			{
				sendRating(context, intent, 3);
			}
			else if (action.equals("com.valrezo.rating.Star4"))
			{
				sendRating(context, intent, 4);
			}
			else if (action.equals("com.valrezo.rating.Star5"))
			{
				sendRating(context, intent, 5);
			}
			else if (action.equals("com.valrezo.rating.Toggle_Shuffle"))
			{
				Intent i = new Intent();
		        ComponentName name = new ComponentName(context, RatingsHandlerRetrieverService.class);
				i.setComponent(name);
				i.setAction(intent.getAction()); 
				i.putExtras(intent);
				context.startService(i);	
			}
			else if (action.equals("com.valrezo.rating.Toggle_Repeat"))
			{
				Intent i = new Intent();
		        ComponentName name = new ComponentName(context, RatingsHandlerRetrieverService.class);
				i.setComponent(name);
				i.setAction(intent.getAction());
				i.putExtras(intent);
				context.startService(i);
			}			
			else if (action.equals(ResourceStrings.get(StringResIds.forwardedAction)))
			{
				Intent i = new Intent();
		        ComponentName name = new ComponentName(context, RatingsHandlerRetrieverService.class);
				i.setComponent(name);
				i.setAction(ResourceStrings.get(StringResIds.forwardedAction));
				i.putExtras(intent);
				context.startService(i);
			}	
			else
			{
				// A widget update queues a track rating lookup with no intent instead of the
				// default update handling; any other unmatched action goes to the base receiver.
				if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action))
				{
					RatingsHandlerRetrieverService.queueTrackRating(null);
				}
				else
					super.onReceive(context, intent);
			}
		} catch (Exception e) {
		}
	}
}
