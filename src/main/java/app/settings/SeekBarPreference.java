/*
 * Edits an integer setting with a seek bar in a dialog, with a text label that follows the bar as
 * it moves. onPrepareDialogBuilder inflates the view and seeds it from the persisted value, and
 * onProgressChanged rewrites the label. onDialogClosed saves the progress only when the dialog is
 * confirmed.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrezo.tools.ResourceStrings;

import app.velvetec.PreferenceStore;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
    private SeekBar seekBar;
    private TextView valueText;
    private Context context;
    /**
     * Affects only the label. The stored value is always the raw seek bar progress, never the
     * doubled figure.
     */
    private boolean scaleByTwo = false;

    public SeekBarPreference(Context context, AttributeSet attrs, boolean shouldScaleByTwo)
    {
        super(context, attrs);
        this.context = context;
        scaleByTwo = shouldScaleByTwo;
    }

    /**
     * Left-pads the label with spaces to at least four characters. For example, 5 gives "  5%", 75
     * gives " 75%" and 100 gives "100%". In scaled mode the value is doubled and followed by a
     * space and the unit string, and the padding counts those characters too.
     */
    private String formatValue(int value)
    {
        String returnValue;
        if (scaleByTwo)
        {
            value *= 2;
            returnValue = Integer.valueOf(value).toString() + " " + ResourceStrings.get(StringResIds.scaledUnit);
            int len = 4 - returnValue.length();
            for (int i = 0; i < len; i++)
            {
                returnValue = " " + returnValue;
            }
        }else
        {
            returnValue = Integer.valueOf(value).toString() + "%";
            int len = 4 - returnValue.length();
            for (int i = 0; i < len; i++)
            {
                returnValue = " " + returnValue;
            }
        }

        return returnValue;
    }

    /**
     * Needs onPrepareDialogBuilder to have run, since seekBar is assigned only there. The same
     * progress goes to PreferenceStore, its int cache and this preference's own persisted value,
     * and a cancelled dialog writes nothing.
     */
    @Override protected void onDialogClosed(boolean positiveResult)
    {
        if (positiveResult)
        {
            PreferenceStore.getInstance(context).putInt(getKey(), seekBar.getProgress());
            int value = seekBar.getProgress();
            PreferenceStore.cacheInt(getKey(), value);
            persistInt(value);
        }
    }

    /**
     * The view is attached to the builder before the superclass prepares the rest of the dialog.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        // 75 is used when nothing has been persisted yet.
        int value = getPersistedInt(75);
        LayoutInflater inflater = LayoutInflater.from(context);
        View inflated = inflater.inflate(LayoutIds.seekBarDialog, null);
        seekBar = (SeekBar) inflated.findViewById(ViewIds.seekBar);
        // The progress is set before the listener is attached, so no change callback fires for it,
        // and the label is filled explicitly two lines below.
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(this);
        valueText = (TextView) inflated.findViewById(ViewIds.seekBarValue);
        valueText.setText(formatValue(value));
        builder.setView(inflated);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b)
    {
        valueText.setText(formatValue(i));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }
}
