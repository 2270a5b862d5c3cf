/*
 * The current value lives in time: onSetInitialValue loads it, onBindDialogView splits it into the
 * picker, and onDialogClosed formats the picker back to "HH:mm" and stores it. The picker exists
 * only after onCreateDialogView, so binding and closing depend on that having run first.
 */
package app.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * A time of day picked in a dialog and stored as "HH:mm" (24-hour), "00:00" by default. Only OK
 * stores it, after the change listener agrees.
 */
public class TimePreference extends DialogPreference {
	private String time = "00:00";
	private TimePicker picker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		return picker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		picker.setCurrentHour(hourOf(time));
		picker.setCurrentMinute(minuteOf(time));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Clearing focus commits a value still being typed into the picker's fields before it
			// is read.
			picker.clearFocus();
			// Locale.US keeps the digits ASCII, e.g. hour 7 and minute 5 give "07:05".
			String value = String.format(Locale.US, "%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
			if (callChangeListener(value)) {
				time = value;
				persistString(value);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When restoring finds nothing stored, the current value is kept; a null default also
		// keeps "00:00".
		time = restorePersistedValue ? getPersistedString(time) : (defaultValue != null ? defaultValue.toString() : time);
	}

	/**
	 * The hour of "HH:mm"; 0 when the text is not in that form.
	 */
	static int hourOf(String value) {
		try {
			// Null text, a missing part or non-digits all land in the catch, e.g. "ab:10" gives 0.
			return Integer.parseInt(value.split(":")[0].trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static int minuteOf(String value) {
		try {
			// Text with no colon has no index 1, so "7" gives 0 here.
			return Integer.parseInt(value.split(":")[1].trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
