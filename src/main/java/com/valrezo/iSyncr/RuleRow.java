/*
 * Models one smart playlist rule (field key, operation key, value and required flag) and builds
 * the editor row that changes it. A rule is created from values or from a rule XML element;
 * createView later inflates the row, wiring a field spinner, an operation spinner filtered by the
 * field's column type, a text or date input, a required checkbox and a summary button. Field and
 * operation labels live in lazily loaded static arrays that match their key arrays by index.
 * Within one owner playlist only one rule shows its editor at a time; the others read back their
 * inputs and collapse to a summary button.
 */
package com.valrezo.iSyncr;

import android.content.Context;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.valrezo.tools.ResourceStrings;

import app.velvetec.LocaleFlags;
import app.settings.LayoutIds;
import app.settings.SongDatabase2;
import app.settings.StringResIds;
import app.settings.ViewIds;

import app.library.SyncStorage;

public class RuleRow
{
    /**
     * Each array below holds the operation keys offered for one column type; loadOperations picks
     * one by the type code from SongDatabase2.getColumnType.
     */
    public final static String[] numericOperations =
    {
            "is", "isGreater", "isLess",
    };
    public final static String[] booleanOperations =
    {
            "is", "isNot",
    };
    public final static String[] dateOperations =
    {
            "isGreater", "isLess",
    };
    public final static String[] textOperations =
    {
            "is", "contains", "doesNotContain"
    };
    /**
     * Parallel arrays: the label at index i describes the key at index i. They are static, filled
     * once on first use and shared by every rule; getFieldKeys returns null until getFieldLabels
     * has run.
     */
    public static String[] operationLabels, fieldLabels;
    public static String[] operationKeys, fieldKeys;

    public boolean required;
    public String field;  // field key, e.g. dateAdded
    public String operation;  // is, isNot (boolean)
    /**
     * Holds the typed text for text and number fields, decimal epoch milliseconds for dates, and
     * "1" for booleans after readValues, where the operation carries the truth.
     */
    public String value;
    public String[] operationLabelsForField;
    public String[] operationKeysForField;
    public Button button = null;
    /**
     * When true createView opens the editor, otherwise it shows only the summary button; reset
     * sets it back to true.
     */
    public boolean editing = true;
    public SmartPlaylist owner = null;
    /**
     * Column type code, 0 text, 1 number, 2 date, 3 boolean; -1 until applyFieldType runs.
     */
    public int fieldType = -1;
    public LinearLayout editorLayout = null;
    public View view = null;
    /**
     * Set by createView and cleared by reset; every method that touches the view or resources
     * needs it.
     */
    private Context context = null;

    public RuleRow(boolean required, String field, String operation, String value)
    {
        setValues(required, field, operation, value);
    }

    private void setValues(boolean required, String field, String operation, String value)
    {
        this.required = required;
        this.field = field;
        this.operation = operation;
        this.value = value;
    }

    @SuppressWarnings("hiding")
    private void loadOperationLists()
    {
        // Loads only once, and must run before applyFieldType, because building operation labels
        // looks keys up in operationKeys and operationLabels.
        if (operationLabels == null)
        {
            operationLabels = new String[]
            {
                    ResourceStrings.get(StringResIds.operationLabel1),
                    ResourceStrings.get(StringResIds.operationLabel2),
                    ResourceStrings.get(StringResIds.operationLabel3),
                    ResourceStrings.get(StringResIds.operationLabel4),
                    ResourceStrings.get(StringResIds.operationLabel5),
                    ResourceStrings.get(StringResIds.operationLabel6)
            };
            operationKeys = context.getResources().getStringArray(LayoutIds.operationKeyArray);
        }
    }

    /**
     * Records the type, rebuilds the operation spinner for the current field, then shows only the
     * input that type uses; a type outside 0 to 3 leaves both inputs' visibility untouched.
     */
    private void applyFieldType(int newFieldType)
    {
        fieldType = newFieldType;
        setupOperationSpinner();

        AutoCompleteTextView text = (AutoCompleteTextView) view.findViewById(ViewIds.valueText);
        ISyncrApp.applyRegularFont(context, text);
        DatePicker date = (DatePicker) view.findViewById(ViewIds.valueDatePicker);
        switch (fieldType)
        {
        case 0: // text
            text.setVisibility(View.VISIBLE);
            text.setInputType(InputType.TYPE_CLASS_TEXT);
            date.setVisibility(View.GONE);
            // The song database is closed when this block exits, after the autocomplete adapter
            // for the field's column has been attached.
            try (SongDatabase2 songDB = new SongDatabase2())
            {
                text.setAdapter(songDB.getAdapterForColumn(context, field));

                text.setThreshold(0);
            }
            break;
        case 2: // date
            text.setVisibility(View.GONE);
            date.setVisibility(View.VISIBLE);
            // An adapter attached earlier for a text field stays on the input, so a threshold of
            // 25 typed characters keeps its suggestions from showing for short input.
            text.setThreshold(25);
            break;
        case 1: // number
            text.setVisibility(View.VISIBLE);
            text.setInputType(InputType.TYPE_CLASS_PHONE);
            text.setThreshold(25);
            date.setVisibility(View.GONE);
            break;
        case 3: // boolean
            text.setVisibility(View.GONE);
            date.setVisibility(View.GONE);
            text.setThreshold(25);
            break;
        }
    }

    /**
     * Calendar.getInstance starts at the current moment and set changes only year, month and day,
     * so the result is the picked day at the current clock time in the default time zone. Month is
     * zero-based in both, so it passes through unchanged.
     */
    private static String pickerToMillis(DatePicker picker)
    {
        int year = picker.getYear();
        int month = picker.getMonth();
        int day = picker.getDayOfMonth();
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        return "" + cal.getTimeInMillis(); //$NON-NLS-1$
    }

    public static String[] getFieldKeys()
    {
        return fieldKeys;
    }

    /**
     * Linear search of fieldLabels returning the key at the same index, or null when no label
     * matches; getFieldLabels must have loaded the arrays first.
     */
    public static String fieldKeyForLabel(String fieldLabel)
    {
        int jj = 0;
        for (String ff : fieldLabels)
        {
            if (ff.equals(fieldLabel))
            {
                return fieldKeys[jj];
            }
            jj++;
        }

        return null;
    }

    /**
     * Returns an empty string for an unknown key so the summary text can still be built.
     */
    private String fieldLabelForKey(String key)
    {
        int jj = 0;
        for (String kk : fieldKeys)
        {
            if (kk.equals(key))
            {
                return fieldLabels[jj];
            }
            jj++;
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * The first call also loads fieldKeys, so it must run before getFieldKeys or either lookup;
     * later calls ignore cont and return the cached array.
     */
    public static String[] getFieldLabels(Context cont)
    {
        if (fieldLabels == null)
        {
            fieldLabels = new String[]
            {
                    ResourceStrings.get(StringResIds.fieldLabel1),
                    ResourceStrings.get(StringResIds.fieldLabel2),
                    ResourceStrings.get(StringResIds.fieldLabel3),
                    ResourceStrings.get(StringResIds.fieldLabel4),
                    ResourceStrings.get(StringResIds.fieldLabel5),
                    ResourceStrings.get(StringResIds.fieldLabel6),
                    ResourceStrings.get(StringResIds.fieldLabel7),
                    ResourceStrings.get(StringResIds.fieldLabel8),
                    ResourceStrings.get(StringResIds.fieldLabel9),
                    ResourceStrings.get(StringResIds.fieldLabel10),
                    ResourceStrings.get(StringResIds.fieldLabel11)
            };
            fieldKeys = cont.getResources().getStringArray(LayoutIds.fieldKeyArray);
        }
        return fieldLabels;
    }

    private String operationLabelForKey(String key)
    {
        int jj = 0;
        for (String kk : operationKeys)
        {
            if (kk.equals(key))
            {
                return operationLabels[jj];
            }
            jj++;
        }

        return ""; //$NON-NLS-1$
    }

    /**
     * Boolean rules ignore value and show "Is True" for operation "is" and "Is False" otherwise.
     * Date values are epoch milliseconds formatted with DateFormat.getDateFormat; a non-numeric
     * one throws NumberFormatException. Other types return value unchanged.
     */
    private String formatValue(String value)
    {
        if (fieldType == 3)
        {
            if (operation.equals("is")) //$NON-NLS-1$
            {
                value = "Is True"; //$NON-NLS-1$
            }
            else
            {
                value = "Is False"; //$NON-NLS-1$
            }
            return value;
        }

        if (fieldType == 2)
        {
            long millis = Long.parseLong(value);
            Date date = new Date(millis);
            value = DateFormat.getDateFormat(context).format(date);
        }
        return value;
    }

    /**
     * Collapses every other rule of the owner through refreshLabel, which also saves their edited
     * inputs, and expands this one; rules without a built view are skipped by refreshLabel's null
     * check.
     */
    private void showEditor()
    {
        for (RuleRow rr : owner.rules)
        {
            if (rr != this)
            {
                rr.refreshLabel();
            }
            else
            {
                rr.button.setVisibility(View.GONE);
                rr.editorLayout.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * position indexes fieldKeys, matching the adapter built from fieldLabels in
     * setupFieldSpinner; the new field's column type then switches the input and the operation
     * list.
     */
    private void selectField(AdapterView parent, View v, int position, long id)
    {
        field = fieldKeys[position];
        int columnType = SongDatabase2.getColumnType(SongDatabase2.toColumnName(field));
        applyFieldType(columnType);
    }

    /**
     * A null or non-numeric value falls back to now; if updateDate rejects the computed day, the
     * picker is set to today instead.
     */
    private static void setPickerDate(String d, DatePicker picker)
    {
        Long tm = null;
        try
        {
            tm = Long.parseLong(d);
        }
        catch (Throwable t)
        {
            tm = Calendar.getInstance().getTimeInMillis();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(tm);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        try
        {
            picker.updateDate(year, month, day);
        }
        catch (Exception e)
        {
            tm = Calendar.getInstance().getTimeInMillis();
            cal = Calendar.getInstance();
            cal.setTimeInMillis(tm);
            picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * Prepares the inputs for the type, then copies the stored value in: text and numbers into the
     * text box, dates into the picker, while booleans have no input to fill.
     */
    private void updateValueView(int fieldType)
    {
        applyFieldType(fieldType);

        setupOperationSpinner();

        EditText text = (EditText) view.findViewById(ViewIds.valueText);
        ISyncrApp.applyRegularFont(context, text);
        DatePicker picker = (DatePicker) view.findViewById(ViewIds.valueDatePicker);
        switch (fieldType)
        {
        case 0: // text
            text.setText(value);
            break;
        case 2: // date
            setPickerDate(value, picker);
            break;
        case 1: // number
            text.setText(value);
            break;
        case 3: // boolean
            break;
        }
    }

    /**
     * Unknown column types fall back to the text operations. Boolean labels are fixed as Yes and
     * No at indexes 0 and 1, matching "is" and "isNot"; other labels come from
     * operationLabelForKey and are empty for keys missing from operationKeys.
     */
    private void loadOperations(String key)
    {
        String[] ops = textOperations;
        String column = SongDatabase2.toColumnName(key);
        int columnType = SongDatabase2.getColumnType(column);
        switch (columnType)
        {
        case 0: // text
            ops = textOperations;
            break;
        case 1: // number
            ops = numericOperations;
            break;
        case 2: // date
            ops = dateOperations;
            break;
        case 3: // boolean
            ops = booleanOperations;
            break;
        }

        operationKeysForField = ops;
        operationLabelsForField = new String[ops.length];

        int ii = 0;
        // build the labels
        if (columnType == 3)
        {
            operationLabelsForField[0] = "Yes"; //$NON-NLS-1$
            operationLabelsForField[1] = "No"; //$NON-NLS-1$
        }
        else
        {
            for (String op : ops)
            {
                operationLabelsForField[ii] = operationLabelForKey(op);
                ii++;
            }
        }
    }

    private void setupFieldSpinner()
    {
        Spinner fieldSpinner = (Spinner) view.findViewById(ViewIds.fieldSpinner);

        // Hides the soft keyboard when the spinner is touched; returning false lets the spinner
        // still handle the touch and open.
        fieldSpinner.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return false;
            }

        });

        fieldSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView parent, View v, int position, long id)
            {
                selectField(parent, v, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView parent)
            {
            }
        });

        ArrayAdapter<String> fields = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, getFieldLabels(context));
        fields.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fieldSpinner.setAdapter(fields);

        // Preselects the rule's stored field; if its key is not found, the spinner keeps its
        // default first item.
        int ii = 0;
        for (String f : getFieldKeys())
        {
            if (f.equals(field))
            {
                fieldSpinner.setSelection(ii);
                break;
            }
            ii++;
        }
    }

    private void setupOperationSpinner()
    {
        Spinner operationSpinner = (Spinner) view.findViewById(ViewIds.operationSpinner);

        operationSpinner.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return false;
            }

        });

        operationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView parent, View v, int position, long id)
            {
                // Reads operationKeysForField at selection time, so the position always maps into
                // the list built for the current field.
                operation = operationKeysForField[position];
            }

            @Override
            public void onNothingSelected(AdapterView parent)
            {
            }
        });

        loadOperations(field);

        ArrayAdapter<String> operations = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, operationLabelsForField);
        operations.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        operationSpinner.setAdapter(operations);

        // If the stored operation is not among this field's keys, nothing is preselected here and
        // operation becomes whichever key the spinner reports as selected.
        int ii = 0;
        for (String f : this.operationKeysForField)
        {
            if (f.equals(operation))
            {
                operationSpinner.setSelection(ii);
                break;
            }
            ii++;
        }

    }

    /**
     * Drops all view references so the next createView inflates a fresh row; field, operation,
     * value and required are kept, and editing makes the new row open in the editor.
     */
    public void reset()
    {
        view = null;
        editorLayout = null;
        button = null;
        context = null;
        editing = true;
    }

    /**
     * Does nothing until createView has run. Otherwise saves the inputs through readValues,
     * collapses the editor and writes a one-line summary on the button: a text rule with operation
     * contains and value abc reads field label, operation label, abc; in Japanese the value comes
     * before the operation; a boolean rule reads field label = the true or false label picked by
     * its operation.
     */
    public void refreshLabel()
    {
        if (this.button != null)
        {
            this.readValues();
            button.setVisibility(View.VISIBLE);
            editorLayout.setVisibility(View.GONE);

            String field = fieldLabelForKey(this.field);
            String operation = operationLabelForKey(this.operation);
            String value = formatValue(this.value);

            String text = null;
            if (LocaleFlags.isJapanese)
            {
                if (fieldType == 3)
                {
                    if (this.operation.equals("is")) //$NON-NLS-1$
                    {
                        value = ResourceStrings.get(StringResIds.isTrueLabel);
                    }
                    else
                    {
                        value = ResourceStrings.get(StringResIds.isFalseLabel);
                    }
                    text = field + " = " + value; //$NON-NLS-1$
                }
                else
                {
                    text = field + " " + value + " " + operation; //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            else
            {
                if (fieldType == 3)
                {
                    if (this.operation.equals("is")) //$NON-NLS-1$
                    {
                        value = ResourceStrings.get(StringResIds.isTrueLabel);
                    }
                    else
                    {
                        value = ResourceStrings.get(StringResIds.isFalseLabel);
                    }
                    text = field + " = " + value; //$NON-NLS-1$
                }
                else
                {
                    text = field + " " + operation + " " + value; //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            button.setText(text);
        }
    }

    /**
     * Builds the row only while view is null; later calls return the cached view and ignore their
     * arguments. Order matters: field arrays load in setupFieldSpinner and operation arrays in
     * loadOperationLists before applyFieldType builds the operation spinner, and button and
     * editorLayout are found before showEditor or refreshLabel use them.
     */
    public View createView(final Context context, final SmartPlaylist owner)
    {
        if (view == null)
        {
            this.owner = owner;
            this.context = context;
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(LayoutIds.ruleRow, null);

            this.setupFieldSpinner();

            loadOperationLists();

            int columnType = SongDatabase2.getColumnType(SongDatabase2.toColumnName(this.field));
            applyFieldType(columnType);

            button = (Button) view.findViewById(ViewIds.ruleButton);
            editorLayout = (LinearLayout) view.findViewById(ViewIds.editorLayout);

            updateValueView(fieldType);

            CheckBox optional = (CheckBox) view.findViewById(ViewIds.requiredCheckBox);
            ISyncrApp.applyRegularFont(context, optional);
            optional.setText(ResourceStrings.get(StringResIds.requiredLabel));
            optional.setChecked(required);

            // Tapping the summary hides the keyboard and reopens this rule's editor, collapsing
            // the others.
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    InputMethodManager imm = (InputMethodManager) RuleRow.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    showEditor();
                }
            });

            if (editing)
            {
                showEditor();
            }
            else
            {
                this.refreshLabel();
            }
        }
        return view;
    }

    /**
     * Requires the view from createView. Booleans always store "1" because the is or isNot
     * operation carries the truth; dates store the picked day as epoch milliseconds; text and
     * numbers store the typed text, trimmed so "  abc " becomes "abc".
     */
    public void readValues()
    {
        if (fieldType == 3)
        {
            value = "1"; //$NON-NLS-1$
        }
        else
        {
            if (fieldType == 2)
            {
                DatePicker picker = (DatePicker) view.findViewById(ViewIds.valueDatePicker);
                value = pickerToMillis(picker);
            }
            else
            {
                EditText text = (EditText) view.findViewById(ViewIds.valueText);
                value = text.getText().toString();
            }
        }
        value = value.trim();

        CheckBox optional = (CheckBox) view.findViewById(ViewIds.requiredCheckBox);
        optional.setText(ResourceStrings.get(StringResIds.requiredLabel));
        required = optional.isChecked();
    }

    /**
     * All four attributes must be present, since a missing one makes getNamedItem return null and
     * the chained call throw. required is true only for the exact text "true".
     */
    public RuleRow(Node rule)
    {
        NamedNodeMap atts = rule.getAttributes();
        required = atts.getNamedItem("required").getNodeValue().equals("true") ? true : false; //$NON-NLS-1$ //$NON-NLS-2$

        field = atts.getNamedItem("field").getNodeValue(); //$NON-NLS-1$
        operation = atts.getNamedItem("operation").getNodeValue(); //$NON-NLS-1$
        value = atts.getNamedItem("value").getNodeValue(); //$NON-NLS-1$

        // For these three time fields the stored number is parsed and passed through
        // SyncStorage.convertTime, then kept as a decimal string; a non-numeric value throws
        // NumberFormatException.
        if (field.equals("lastPlayed") || field.equals("lastSkipped") || field.equals("dateAdded")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        {

            value = "" + SyncStorage.convertTime(Long.parseLong(value));
        }
    }
}
