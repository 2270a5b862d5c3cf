/*
 * Lets the user build or edit a rule-based playlist held in LiveListState.current. onCreate shows
 * one row view per rule, lets the user add or clear rules, and enables the finish button only
 * while at least one rule exists. The finish button opens dialog 12, a three-page settings dialog
 * that edits the limit, limit-by choice, sort field, sort direction and name of the same shared
 * config. On its last page it reads every rule row, writes the settings back to config, saves it
 * through LiveListStore, asks MediaInfoService for an update and closes both the dialog and the
 * activity. The dialog's inflated view lives in the activity field dialogView, so the activity and
 * the dialog share it.
 */
package com.valrezo.iSyncr;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.velvetec.DeviceCapabilities;

import app.settings.DrawableIds;
import app.settings.LayoutIds;
import app.settings.StringResIds;
import app.settings.ViewIds;

import com.valrezo.tools.ResourceStrings;

public class ActivityBuildLiveList extends AppCompatActivity {

    /**
     * Holds the rule row views in the same order as config.rules; the add and clear handlers
     * change both together so they stay aligned.
     */
    private LinearLayout filterContainer = null;
    /**
     * Inflated by the first settings dialog to be created and then reused; a later dialog instance
     * sees it non-null and skips refilling the fields from config.
     */
    private LinearLayout dialogView = null;
    private Handler h = new Handler();
    /**
     * The activity's finish button, distinct from the dialog's own right button; it is only
     * assigned when config is non-null.
     */
    private Button buttonRight = null;
	/**
	 * The shared playlist being edited, taken from LiveListState.current; the rule rows and the
	 * settings dialog write into it directly.
	 */
	private SmartPlaylist config = null;

    /**
     * Call after any change to config.rules so the finish button matches the rule count, e.g.
     * after a clear the size is 0 and the button is disabled. Needs config and buttonRight to be
     * set.
     */
    private void updateButtonEnabled() {
        int rulesSize = config.rules.size();
        buttonRight.setEnabled(rulesSize > 0);
    }

    /**
     * The keyboard is hidden for the clicked view's window first, then dialog 12 is shown, which
     * onCreateDialog builds as a LiveListSettingsDialog.
     */
    private void showSettingsDialog(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        showDialog(12);
    }

    /**
     * A three-page wizard over dialogView: step records the visible page, the right button moves
     * from page 1 to 2 to 3 and saves on page 3, and cancel returns to page 1 and dismisses.
     */
    public class LiveListSettingsDialog extends Dialog {
        /**
         * Current page, 1 to 3, read by the right button's click handler to choose between
         * advancing and saving.
         */
        private int step = 1;
        private Button right = null;
        private View page1 = null;
        private View page2 = null;
        private View page3 = null;

        /**
         * Only this method looks up the three page views, so it must run before showStepTwo or
         * showStepThree, which use the stored fields. It also resets the button label to the
         * next-step text.
         */
        private void showStepOne() {
            step = 1;
            page1 = dialogView.findViewById(ViewIds.page1);
            page2 = dialogView.findViewById(ViewIds.page2);
            page3 = dialogView.findViewById(ViewIds.page3);
            page1.setVisibility(View.VISIBLE);
            page2.setVisibility(View.GONE);
            page3.setVisibility(View.GONE);
            right.setText(ResourceStrings.get(StringResIds.nextStep));
        }

        /**
         * Leaves the button label as showStepOne set it, so it still reads as next step.
         */
        private void showStepTwo() {
            step = 2;
            page1.setVisibility(View.GONE);
            page2.setVisibility(View.VISIBLE);
            page3.setVisibility(View.GONE);
        }

        /**
         * The button is relabelled as finish, so its next click takes the save branch.
         */
        private void showStepThree() {
            step = 3;
            page1.setVisibility(View.GONE);
            page2.setVisibility(View.GONE);
            page3.setVisibility(View.VISIBLE);
            right.setText(ResourceStrings.get(StringResIds.finishStep));
        }


        public LiveListSettingsDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

            // Fields are filled from config and listeners wired only on the first inflation; after
            // that the view is reused with whatever the user last left in it.
            if (dialogView == null) {
                LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                dialogView = (LinearLayout) factory.inflate(LayoutIds.liveListSettings, null);

                EditText limitNumber = (EditText) dialogView.findViewById(ViewIds.limitNumber);
                // The limit is shown as decimal text and parsed back to a number on save.
                limitNumber.setText("" + config.limit);

                TextView tv1 = (TextView) dialogView.findViewById(ViewIds.firstLabel);
                tv1.setText(ResourceStrings.get(StringResIds.firstLabel));


                TextView tv2 = (TextView) dialogView.findViewById(ViewIds.secondLabel);
                tv2.setText(ResourceStrings.get(StringResIds.secondLabel));

                TextView tv3 = (TextView) dialogView.findViewById(ViewIds.thirdLabel);
                tv3.setText(ResourceStrings.get(StringResIds.thirdLabel));

                TextView tv4 = (TextView) dialogView.findViewById(ViewIds.fourthLabel);
                tv4.setText(ResourceStrings.get(StringResIds.fourthLabel));

                Spinner limitByChoice = (Spinner) dialogView.findViewById(ViewIds.limitBySpinner);
                // The limit-by spinner lists config's own labels and preselects
                // config.limitByIndex(); on save the selected label string is passed back to
                // setLimitByLabel.
                ArrayAdapter<String> limitSelection = new ArrayAdapter<String>(ActivityBuildLiveList.this, android.R.layout.simple_spinner_item, config.getLimitByLabels(ActivityBuildLiveList.this));
                limitSelection.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                limitByChoice.setAdapter(limitSelection);
                limitByChoice.setSelection(config.limitByIndex());

                Spinner sortByChoice = (Spinner) dialogView.findViewById(ViewIds.sortBySpinner);
                // The sort spinner uses the rule field labels; on save the selected label string
                // goes to setSortBy.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityBuildLiveList.this, android.R.layout.simple_spinner_item, RuleRow.getFieldLabels(ActivityBuildLiveList.this));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sortByChoice.setAdapter(adapter);
                sortByChoice.setSelection(config.sortByIndex());


                CheckBox ascCheckBox = (CheckBox) dialogView.findViewById(ViewIds.ascendingCheckBox);
                ascCheckBox.setText(ResourceStrings.get(StringResIds.ascending));
                ascCheckBox.setChecked(config.ascending);

                EditText nameText = (EditText) dialogView.findViewById(ViewIds.playlistName);
                nameText.setText(config.name);
                right = (Button) dialogView.findViewById(ViewIds.rightButton);
                right.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Pages 1 and 2 only advance; all reading and saving happens on the click
                        // made from page 3.
                        if (step == 1) {
                            showStepTwo();
                        } else if (step == 2) {
                            showStepThree();
                        } else {
                            // Kept to detect a rename and to restore the name if saving fails.
                            String oldName = config.name;
                            // Each rule row copies its on-screen values into its rule before
                            // config is saved.
                            for (RuleRow rr : config.rules)
                                rr.readValues();

                            EditText limitNumber = (EditText) dialogView.findViewById(ViewIds.limitNumber);
                            try {
                                // Parsed as long and then cast to int, so a value above
                                // Integer.MAX_VALUE wraps, e.g. 3000000000 becomes -1294967296.
                                // Empty or non-numeric text throws NumberFormatException and the
                                // limit falls back to 1000.
                                long limit = Long.parseLong(limitNumber.getText().toString());
                                config.limit = (int) limit;
                            } catch (NumberFormatException ex) {
                                config.limit = 1000;
                            }
                            Spinner limitBySelection = (Spinner) dialogView.findViewById(ViewIds.limitBySpinner);
                            config.setLimitByLabel((String) limitBySelection.getSelectedItem());
                            Spinner sortBySelection = (Spinner) dialogView.findViewById(ViewIds.sortBySpinner);
                            config.setSortBy((String) sortBySelection.getSelectedItem());
                            CheckBox ascCheckBox = (CheckBox) dialogView.findViewById(ViewIds.ascendingCheckBox);

                            config.ascending = ascCheckBox.isChecked();
                            EditText nameText = (EditText) dialogView.findViewById(ViewIds.playlistName);
                            config.name = nameText.getText().toString();
                            // On a failure while saving, the name is restored, the error is shown
                            // and the dialog stays open so the save can be tried again.
                            try {
                                if (!config.name.equals(oldName)) {
                                    // Delete the old and resave

                                    SmartPlaylist sp = new SmartPlaylist();
                                    // A playlist carrying only the old name is saved with true as
                                    // the last argument, and the device playlist with that name is
                                    // deleted, before config is saved under the new name.
                                    sp.name = oldName;
                                    LiveListStore.savePlaylist(ActivityBuildLiveList.this, sp, true);
                                    MediaPlaylistSync.deletePlaylist(ActivityBuildLiveList.this, oldName);
                                }
                                LiveListStore.savePlaylist(ActivityBuildLiveList.this, config, false);
                                // Reached only when every save step above succeeded, since any
                                // exception jumps to the catch and returns.
                                MediaInfoService.requestUpdate(true);
                            } catch (Exception ex) {
                                config.name = oldName;
                                Toast.makeText(ActivityBuildLiveList.this, ex.toString(), Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The activity is finished as well, so a successful save also leaves
                            // the rule editor.
                            dismissDialog(12);
                            finish();
                        }
                    }
                });

                Button wrongButton = (Button) dialogView.findViewById(ViewIds.cancelButton);
                wrongButton.setText(ResourceStrings.get(StringResIds.cancel));
                // Resetting to page one before dismissing matters because the same dialog is shown
                // again later; the values typed into the fields are kept.
                wrongButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showStepOne();
                        dismissDialog(12);
                    }
                });
            }
            // Every dialog creation starts on page one.
            showStepOne();
            setContentView(dialogView);
            setTitle(ResourceStrings.get(StringResIds.liveListSettingsTitle));
            WindowManager.LayoutParams wmlp = getWindow().getAttributes();
            // Widens the dialog window to the full screen width.
            wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            getWindow().setAttributes(wmlp);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // 12 is the settings dialog id; if building it throws, control falls through to the
        // superclass, which gives no dialog.
        if (id == 12) {
            try {
                return new LiveListSettingsDialog(this);
            } catch (Exception e) {
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onCreate(Bundle savedInstanceState) {
        DeviceCapabilities.isLollipopOrLater();
        // Lets the window draw behind the system bars; the insets listener below then moves
        // content clear of them.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(LayoutIds.activityBuildLiveList, null);
        setContentView(view);

        Toolbar toolbar = findViewById(ViewIds.toolbar);
        View lowerView = findViewById(ViewIds.bottomPanel);
        // Moves the toolbar below the status bar by the top inset and pads the bottom panel by the
        // bottom inset, keeping its other padding. The insets are returned unconsumed so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            androidx.core.graphics.Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            mlp.topMargin = insets.top;
            toolbar.setLayoutParams(mlp);

            if(lowerView != null) {
                lowerView.setPadding(lowerView.getPaddingLeft(), lowerView.getPaddingTop(),lowerView.getPaddingRight(), insets.bottom);
            }
            return windowInsets;
        });

        setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(androidx.core.content.ContextCompat.getDrawable(this, DrawableIds.overflowIcon));

        filterContainer = (LinearLayout) view.findViewById(ViewIds.ruleContainer);

        // A null config means there is nothing to edit, and the activity finishes instead of
        // wiring the buttons.
        config = LiveListState.current;
        if (config != null) {
            for (RuleRow r : config.rules) {
                // Each rule is reset before its row view is built for this activity.
                r.reset();
                filterContainer.addView(r.createView(this, config));
            }

            Button left = (Button) findViewById(ViewIds.clearButton);
            ISyncrApp.applyRegularFont(this, left);
            left.setText(ResourceStrings.get(StringResIds.clearRules));
            left.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Views and rules are cleared together so the container and config.rules stay
                    // in step, then the finish button is disabled.
                    filterContainer.removeAllViews();
                    config.rules.clear();
                    updateButtonEnabled();
                }
            });

            Button addRule = (Button) findViewById(ViewIds.addRuleButton);
            ISyncrApp.applyRegularFont(this, addRule);
            addRule.setText(ResourceStrings.get(StringResIds.addRule));
            addRule.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Add a rule
                    RuleRow r = new RuleRow(false, "artist", "contains", "");
                    // The rule goes into config and its row into the container, keeping both in
                    // the same order, then the finish button is re-checked.
                    config.addRule(r);
                    filterContainer.addView(r.createView(ActivityBuildLiveList.this, config));
                    updateButtonEnabled();
                }
            });

            buttonRight = (Button) findViewById(ViewIds.rightButton);
            ISyncrApp.applyRegularFont(this, buttonRight);
            buttonRight.setText(ResourceStrings.get(StringResIds.finishStep));
            // Finishing does not save directly; it opens the settings dialog, whose last page does
            // the save.
            buttonRight.setOnClickListener(v -> showSettingsDialog(v));
            // Sets the starting state, so a config with no rules opens with the finish button
            // disabled.
            updateButtonEnabled();
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            // The action bar setup below still runs before the activity closes.
            finish();
        }

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("");
        ab.setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is handled, by closing the editor; other items return false.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ISyncrApp.logValue(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
