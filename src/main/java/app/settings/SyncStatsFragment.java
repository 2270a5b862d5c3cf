/*
 * Shows the result of the last sync: the status time and date, per-category file counts and an
 * animated pie chart, plus buttons that open another app or the home page. onCreateView does all
 * the work, reading the status string and counts from SyncSettings. Each count becomes a text
 * label and a pie slice, and the errors and limited rows are shown or hidden according to their
 * counts. The view is rebuilt from SyncSettings on every onCreateView call, so it reflects the
 * values stored at that moment. showDialog puts a confirmation dialog on screen from any thread.
 */
package app.settings;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.valrezo.iSyncr.ActivityMain;
import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.iSyncr.PieGraph;
import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.ResourceStrings;

/**
 *  This class displays the results of a sync to a user.
 *
 */
public class SyncStatsFragment extends Fragment
{
    /**
     * The inflated root, reassigned on each onCreateView call; only the lookups inside
     * onCreateView read it.
     */
    private View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Bound to the limited row's click; opens the screen PremiumFacade identifies as sync_status.
     */
    private void onSyncStatusClick(View view)
    {
        PremiumFacade.startScreen(getActivity(), "sync_status");
    }

    /**
     * Does nothing when the fragment is detached. Otherwise the work goes through runOnUiThread,
     * which runs it at once if already on the UI thread, and the dialog is shown under the tag
     * "dialog", the same tag used to look up an earlier one.
     */
    public void showDialog(final DialogFragment dialog)
    {
        final Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    FragmentTransaction ft = activity.getFragmentManager()
                            .beginTransaction();
                    Fragment prev = activity.getFragmentManager()
                            .findFragmentByTag("dialog");
                    if (prev != null)
                    {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    // Create and show the dialog.
                    dialog.show(activity.getFragmentManager(), "dialog");
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        try
        {
            // Inflate the layout for this fragment
            contentView = inflater.inflate(LayoutIds.syncStatsLayout, null);

            // A view id missing from the layout makes its setText throw, and the outer catch turns
            // that into a null view.
            TextView startedTextView = (TextView) contentView.findViewById(ViewIds.startedLabel);
            startedTextView.setText(ResourceStrings.get(StringResIds.syncStartedLabel));

            TextView finishedTextView = (TextView) contentView.findViewById(ViewIds.finishedLabel);
            finishedTextView.setText(ResourceStrings.get(StringResIds.syncFinishedLabel));

            TextView removeTitle = (TextView) contentView.findViewById(ViewIds.removedLabel);
            removeTitle.setText(ResourceStrings.get(StringResIds.filesRemovedLabel));

            TextView filesCopiedTextView = (TextView) contentView.findViewById(ViewIds.copiedCount);
            TextView filesPreexistingTextView = (TextView) contentView.findViewById(ViewIds.preexistingCount);
            TextView filesRemovedTextView = (TextView) contentView.findViewById(ViewIds.removedCount);

            TextView errorsTextView = (TextView) contentView.findViewById(ViewIds.errorsCount);
            TextView unlicensedTextView = (TextView) contentView.findViewById(ViewIds.liteLimitedCount);

            TextView lastSyncTimeTextView = (TextView) contentView.findViewById(ViewIds.lastSyncTime);
            TextView lastSyncDateTextView = (TextView) contentView.findViewById(ViewIds.lastSyncDate);

            // get sync status
            String statusString = SyncSettings.getSyncStatus(getActivity());
            // The status is split on " - ": "A - B" gives time "A" and date "B". With no
            // separator, the whole string goes to the time label and the date label keeps its
            // layout text.
            String[] array = statusString.split(" - ");
            lastSyncTimeTextView.setText(array[0]);
            if (array.length > 1)
                lastSyncDateTextView.setText(array[1]);


            // Captured for the impression check only; the click listener below fetches the
            // activity again, since the fragment may have been detached by click time.
            final Activity a = getActivity();
            // Logs an impression when the SyncSettings.cachedValue package is not installed, or
            // when the activity is missing or finishing.
            if (a == null || a.isFinishing() || !ActivityResults.isPackageInstalled(a, SyncSettings.cachedValue, false))
            {
                // The impression is logged with value 0, while the click path below logs a
                // separate event whose label ends in "_s", with value 100.
                String prefix = "FRocketPlayerAd";
                ISyncrApp.logEvent("Purchase", prefix, prefix, 0L);
            }

            TextView rocketPlayerCheckButton = (TextView) contentView.findViewById(ViewIds.rocketPlayerButton);
            rocketPlayerCheckButton.setText(ResourceStrings.get(StringResIds.rocketPlayerButtonText));
            // The click checks again that the activity is present and not finishing. If the
            // package is installed it is launched in a new task; otherwise a purchase event is
            // logged and WifiSyncFragment's ConfirmDialogFragment is shown through showDialog.
            rocketPlayerCheckButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        final Activity a = getActivity();
                        if (a != null && !a.isFinishing())
                        {
                            if (ActivityResults.isPackageInstalled(a, SyncSettings.cachedValue, false))
                                ActivityResults.launchPackage(a, SyncSettings.cachedValue, Intent.FLAG_ACTIVITY_NEW_TASK);
                            else
                            {
                                String prefix = "FRocketPlayerAd";
                                ISyncrApp.logEvent("Purchase", prefix, prefix + "_s", 100L);

                                WifiSyncFragment.ConfirmDialogFragment cdf = new WifiSyncFragment.ConfirmDialogFragment();
                                showDialog(cdf);
                            }
                        }
                    }
                });

            TextView settingsTextView = (TextView) contentView.findViewById(ViewIds.settingsButton);
            settingsTextView.setText(ResourceStrings.get(StringResIds.settingsButtonText));
            // Returns to the home page; the cast assumes an ActivityMain host, and a detached
            // fragment does nothing.
            settingsTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    ActivityMain a = (ActivityMain) getActivity();
                    if (a != null)
                        a.showHomePage();
                }
            });

            ActivityMain main = (ActivityMain) getActivity();
            if (main != null)
            {
                // Passes false to the host's refresh item while the view is built; a detached
                // fragment skips the call.
                main.updateRefreshItem(false);
            }

            // Each of these four values is read once here and feeds both a text label and a pie
            // slice below.
            int copied = SyncSettings.getMediaSongNumber();
            int preexisting = SyncSettings.getMaxAlbumSize();
            int errors = SyncSettings.getMediaRetryCount();
            int removed = SyncSettings.getMediaReadErrors();

            // pie chart stuff
            PieGraph pg = (PieGraph) contentView.findViewById(ViewIds.pieGraph);
            // Clears slices left from an earlier build, so the chart holds only this call's three
            // to five slices.
            pg.removeSlices();

            PathStyle currentPath = new PathStyle();
            currentPath.setColor(Color.parseColor("#ff01c853"));
            currentPath.setSelectedColor(Color.BLACK);
            currentPath.setTitle("CopiedFiles");
            // Each slice starts at value 1 with its count as the goal that animateToGoalValues
            // targets once every slice is added; for example, copied = 40 sets goal 40 on a slice
            // whose value is 1.
            currentPath.setValue((float) 1.0);
            currentPath.setGoalValue(copied);
            pg.addSlice(currentPath);
            filesCopiedTextView.setText(String.valueOf(copied));

            PathStyle currentPath2 = new PathStyle();
            currentPath2.setColor(Color.parseColor("#ff03a9f5"));
            currentPath2.setSelectedColor(Color.BLACK);
            currentPath2.setTitle("PreExisting");
            currentPath2.setValue((float) 1.0);
            currentPath2.setGoalValue(preexisting);
            pg.addSlice(currentPath2);
            filesPreexistingTextView.setText(String.valueOf(preexisting));

            // The caption, row and optional divider are visible only when errors > 0; with 0 they
            // are set GONE, the count label is left untouched and no errors slice is added.
            if (errors > 0)
            {
                PathStyle currentPath3 = new PathStyle();
                currentPath3.setColor(Color.parseColor("#ffff4181"));
                currentPath3.setSelectedColor(Color.BLACK);
                currentPath3.setTitle("Errors");
                currentPath3.setValue((float) 1.0);
                currentPath3.setGoalValue(errors);
                pg.addSlice(currentPath3);
                errorsTextView.setText(String.valueOf(errors));

                TextView errorsCaption = (TextView) contentView.findViewById(ViewIds.errorsCaption);
                errorsCaption.setText(ResourceStrings.get(StringResIds.errorsCaption));
                errorsCaption.setVisibility(View.VISIBLE);

                View errorsLower = contentView
                        .findViewById(ViewIds.errorsRow);
                errorsLower.setVisibility(View.VISIBLE);
                // Tapping the errors row asks ActivityMain to show its pending fragment.
                errorsLower.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        ActivityMain a = (ActivityMain) getActivity();
                        if (a != null)
                        {
                            a.showPendingFragment();
                        }
                    }
                });

                View errorsLowerSecondary = contentView
                        .findViewById(ViewIds.errorsDivider);
                // Only the divider is null-checked, since the layout may lack it; the caption and
                // row are used without a check.
                if (errorsLowerSecondary != null)
                    errorsLowerSecondary.setVisibility(View.VISIBLE);
            } else
            {
                View errorsCaption = contentView.findViewById(ViewIds.errorsCaption);
                errorsCaption.setVisibility(View.GONE);

                View errorsLower = contentView
                        .findViewById(ViewIds.errorsRow);
                errorsLower.setVisibility(View.GONE);

                View errorsLowerSecondary = contentView
                        .findViewById(ViewIds.errorsDivider);
                if (errorsLowerSecondary != null)
                    errorsLowerSecondary.setVisibility(View.GONE);
            }

            //Set the Data.
            PathStyle currentPath4 = new PathStyle();
            currentPath4.setColor(Color.parseColor("#ff7e57c2"));
            currentPath4.setSelectedColor(Color.BLACK);
            currentPath4.setTitle("Removed");
            currentPath4.setValue((float) 1.0);
            currentPath4.setGoalValue(removed);
            pg.addSlice(currentPath4);
            filesRemovedTextView.setText(String.valueOf(removed));

            int small;
            // && short-circuits, so the assignment runs only when shouldShowUpgradeSnackbar is
            // true, and small is read only where both parts held; for example, level 7 adds a
            // slice with goal 7.
            if (SupportMailer.shouldShowUpgradeSnackbar() && (small = SyncSettings.getMediaLibraryLevel()) > 0)
            {
                PathStyle currentPath5 = new PathStyle();
                currentPath5.setColor(Color.parseColor("#ffffa727"));
                currentPath5.setSelectedColor(Color.BLACK);
                currentPath5.setTitle("LiteLimited");
                currentPath5.setValue((float) 1.0);
                currentPath5.setGoalValue(small);
                pg.addSlice(currentPath5);
                unlicensedTextView.setText(String.valueOf(small));

                TextView unlicensedCaption = (TextView) contentView
                        .findViewById(ViewIds.liteLimitedCaption);
                unlicensedCaption.setText(ResourceStrings.get(StringResIds.liteLimitedCaption));
                unlicensedCaption.setVisibility(View.VISIBLE);

                View unlicensedCaptionSecondary = contentView
                        .findViewById(ViewIds.liteLimitedCaptionDivider);
                if (unlicensedCaptionSecondary != null)
                    unlicensedCaptionSecondary.setVisibility(View.VISIBLE);

                View unlicensedLower = contentView
                        .findViewById(ViewIds.liteLimitedRow);
                unlicensedLower.setVisibility(View.VISIBLE);
                unlicensedLower
                        .setOnClickListener(v -> onSyncStatusClick(v));

                View unlicensedLowerSecondary = contentView
                        .findViewById(ViewIds.liteLimitedDivider);
                if (unlicensedLowerSecondary != null)
                    unlicensedLowerSecondary.setVisibility(View.VISIBLE);
            } else
            {
                // Hiding covers the caption, its divider, the row and the row divider, with both
                // dividers null-checked as optional.
                View unlicensedCaption = contentView
                        .findViewById(ViewIds.liteLimitedCaption);
                unlicensedCaption.setVisibility(View.GONE);

                View unlicensedCaptionSecondary = contentView
                        .findViewById(ViewIds.liteLimitedCaptionDivider);
                if (unlicensedCaptionSecondary != null)
                    unlicensedCaptionSecondary.setVisibility(View.GONE);

                View unlicensedLower = contentView
                        .findViewById(ViewIds.liteLimitedRow);
                unlicensedLower.setVisibility(View.GONE);

                View unlicensedLowerSecondary = contentView
                        .findViewById(ViewIds.liteLimitedDivider);
                if (unlicensedLowerSecondary != null)
                    unlicensedLowerSecondary.setVisibility(View.GONE);
            }

            //Set some properties of the Graph.
            pg.setInnerCircleRatio(210);
            // Chart settings are applied after all slices are added, and animateToGoalValues then
            // runs once with an accelerate-decelerate curve.
            pg.setDuration(2000);
            pg.setInterpolator(new AccelerateDecelerateInterpolator());

            pg.animateToGoalValues();

            return contentView;

        } catch (Exception e)
        {
        }
        // Reached only when setup threw; a null view leaves the fragment without UI.
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        // Up closes the hosting activity; any other item returns false and is left to others.
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                getActivity().finish();
                return true;
            }
            default:
            {
            }
        }
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
