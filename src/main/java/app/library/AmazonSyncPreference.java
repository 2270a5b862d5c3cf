/*
 * A plain CheckBoxPreference under its own class name; the two-argument constructor lets it be
 * inflated from preference XML.
 */
package app.library;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * The on/off switch for syncing Amazon MP3 downloads back to the desktop ("syncAmazonChecked").
 */
public class AmazonSyncPreference extends CheckBoxPreference {
	public AmazonSyncPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
