/*
 * Shows the stored sync errors as a list, each row with its title, subtitle and a status icon, and
 * opens an explanatory dialog when a row is tapped. The items list is shared: the fragment refills
 * it in onResume and the adapter reads the same instance, so the adapter must already exist, which
 * onCreateView ensures. The four status bitmaps are static, decoded once on the first onResume and
 * read by the static adapter through package-private getters. Dialog buttons open a help page in a
 * browser or just close the dialog.
 */
package app.settings;

import app.sync.SyncError;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.library.ItemStatus;
import app.velvetec.BitmapUtils;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.ResourceStrings;

import java.util.ArrayList;
import java.util.List;

public class SyncHistoryFragment extends Fragment {
    private ListView listView = null;
    private HistoryAdapter adapter = null;
    /**
     * These four bitmaps are shared by every instance and stay null until the first onResume
     * decodes them.
     */
    private static Bitmap noIcon = null;
    private static Bitmap yesIcon = null;
    private static Bitmap failureIcon = null;
    private static Bitmap pendingIcon = null;
    /**
     * The adapter is built on this same list object, so onResume must refill it in place rather
     * than assign a new list.
     */
    private ArrayList<SyncError> items = new ArrayList<>();

    /**
     * These getters let the static nested adapter reach the icons without holding a fragment
     * reference.
     */
    static Bitmap getNoIcon() {
        return noIcon;
    }

    static Bitmap getFailureIcon() {
        return failureIcon;
    }

    static Bitmap getPendingIcon() {
        return pendingIcon;
    }

    static Bitmap getYesIcon() {
        return yesIcon;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(LayoutIds.layoutSyncHistory, null);

        listView = inflatedView.findViewById(ViewIds.historyList);

        // Both resource ids are 0 because getView inflates its own row layout instead of relying
        // on ArrayAdapter's default.
        adapter = new HistoryAdapter(getActivity(), 0, 0, items);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this::onHistoryItemClick);

        return inflatedView;
    }

    private void onHistoryItemClick(AdapterView parent, View view, int position, long id) {

        // The position indexes into items, the same list the adapter shows, so rows and dialog
        // entries line up.
        showStatusDialog(listView, view, position, id);

    }

    /**
     * Each help handler opens its page and then dismisses the dialog; the dismiss runs even if the
     * page could not be opened, because openUrl swallows its errors.
     */
    private void onCopyHelpClicked(DialogInterface dialog, int __attribute__) {
        openUrl("http://www.syncapp.example/iSyncr/USB-Sync-Errors#copy");
        ActivityResults.dismiss(getActivity(), dialog);
    }
    private void onItunesHelpClicked(DialogInterface dialog, int __attribute__) {
        openUrl("http://www.syncapp.example/iSyncr/USB-Sync-Errors");
        ActivityResults.dismiss(getActivity(), dialog);
    }
    private void onRemoteHelpClicked(DialogInterface dialog, int __attribute__) {
        openUrl("http://www.syncapp.example/iSyncr/USB-Sync-Errors#audible");
        ActivityResults.dismiss(getActivity(), dialog);
    }
    private void onAudibleLinkClicked(DialogInterface dialog, int __attribute__) {
        openUrl("http://www.syncapp.example/iSyncr/USB-Sync-Errors#audible");
        ActivityResults.dismiss(getActivity(), dialog);
    }
    private void onMissingHelpClicked(DialogInterface dialog, int __attribute__) {
        openUrl("http://www.syncapp.example/iSyncr/USB-Sync-Errors#missing");
        ActivityResults.dismiss(getActivity(), dialog);
    }
    /**
     * The Checked and LiteLimited dialogs only close; they open no page.
     */
    private void onCheckedDialogDismissed(DialogInterface dialog, int __attribute__) {
        ActivityResults.dismiss(getActivity(), dialog);
    }
    private void onLiteLimitedDismissed(DialogInterface dialog, int __attribute__) {
        ActivityResults.dismiss(getActivity(), dialog);
    }

    /**
     * Starts an ACTION_VIEW intent for the parsed URL through the activity, which lets the system
     * pick a browser.
     */
    private void openUrl(String url) {
        try {
            Intent actWebsite = new Intent();
            actWebsite.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getActivity().startActivity(browserIntent);
            // Reached only when startActivity returned normally; if no activity can handle the
            // intent, the exception skips this refresh and is ignored.
            PremiumFacade.refreshPremium();
        }
        catch (Exception ex){
            // couldn't start activity.
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        try {
            final Intent intent = getActivity().getIntent();

        }
        catch(Exception ex) {
            // ignored
        }

    }


    /**
     * Static, so it holds no reference to the fragment; it reads the icons through the outer
     * class's static getters.
     */
    private static class HistoryAdapter extends ArrayAdapter<SyncError> {

        /**
         * Cached in each row's tag so recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            TextView titleText;
            TextView subtitleText;
            ImageView statusIcon;
            ProgressBar progressBar;
        }

        private LayoutInflater inflater = null;

        HistoryAdapter(Context context, int resource, int textViewResourceId, List<SyncError> objects) {
            super(context, resource, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Requires the view's tag to be the ViewHolder set by getView. Visibility is reset first
         * because a recycled row may still show the progress bar from an InProgress entry. The
         * failure statuses share one icon, the waiting statuses (Old, Scheduled, Unknown,
         * DifferentSize) share the pending icon, and InProgress swaps the icon for the spinner.
         */
        public static void applyStatusIcon(ItemStatus status, View view) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            holder.subtitleText.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            holder.statusIcon.setVisibility(View.VISIBLE);
            switch (status) {
                case Yes:
                    holder.statusIcon.setImageBitmap(getYesIcon());
                    break;
                case DRM:
                case Remote:
                case Url:
                case ITLP:
                case Audible:
                case NotFoundOnHost:
                case Checked:
                case LiteLimited:
                case Error:
                    holder.statusIcon.setImageBitmap(getFailureIcon());
                    break;
                case InProgress:
                    holder.statusIcon.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    break;
                case Old:
                case Scheduled:
                case Unknown:
                case DifferentSize:
                    holder.statusIcon.setImageBitmap(getPendingIcon());
                    break;
                case No:
                    holder.statusIcon.setImageBitmap(getNoIcon());
                    break;
                // A status with no case keeps whatever bitmap the recycled row last showed.
                default:
                    break;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                SyncError history = getItem(position);

                ViewHolder holder;
                // A new row is inflated and its holder attached only when there is no recycled
                // view to reuse.
                if (convertView == null) {
                    convertView = inflater.inflate(LayoutIds.layoutHistoryItem, null);
                    holder = new ViewHolder();
                    holder.titleText = convertView.findViewById(ViewIds.historyTitle);
                    holder.subtitleText = convertView.findViewById(ViewIds.historySubtitle);
                    holder.statusIcon = convertView.findViewById(ViewIds.historyStatusIcon);
                    holder.progressBar = convertView.findViewById(ViewIds.historyProgress);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.titleText.setText(history.title);
                holder.subtitleText.setText(history.subtitle);

                ItemStatus status = history.status;

                // The row view, not the holder, is passed because applyStatusIcon reads the holder
                // back from the tag.
                applyStatusIcon(status, convertView);

                return convertView;
            }
            catch (Exception ex) {
                return null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs a fixed tag string through ISyncrApp each time the screen is resumed.
        ISyncrApp.logMessage("TrackSyncHistory");

        List<SyncError> history = SyncSettings.getSyncErrors();

        // Clearing and refilling the shared list, then notifying, makes the adapter redraw from
        // the latest stored errors; an empty result leaves an empty list.
        items.clear();

        items.addAll(history);

        adapter.notifyDataSetChanged();
        // All four icons are assigned together, so checking noIcon alone tells whether they have
        // been decoded; later resumes and new fragment instances reuse them.
        if (noIcon == null) {
            noIcon = BitmapUtils.toBitmap(getResources().getDrawable(DrawableIds.iconNo));
            yesIcon = BitmapUtils.toBitmap(getResources().getDrawable(DrawableIds.iconYes));
            failureIcon = BitmapUtils.toBitmap(getResources().getDrawable(DrawableIds.iconFailure));
            pendingIcon = BitmapUtils.toBitmap(getResources().getDrawable(DrawableIds.iconPending));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        // Nothing extra is saved, since the list is reloaded from settings on every resume.
        super.onSaveInstanceState(icicle);
    }


    /**
     * Reads the entry at the tapped position and shows a dialog chosen by its status, each with
     * one neutral button bound to a matching handler. Remote and Url share one dialog. Statuses
     * without a branch here, such as Yes, No, InProgress and Unknown, open nothing. Any exception,
     * for example a position past the end of items, is swallowed, so a failed tap does nothing.
     */
    protected void showStatusDialog(ListView listview, View view, int position, long id) {
        try {
            SyncError history = items.get(position);

            ItemStatus status = history.status;

            // Unknown never gets a dialog, even though it shows the pending icon in the list.
            if (status != ItemStatus.Unknown) {
                if (status == ItemStatus.DRM) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(ResourceStrings.get(app.settings.StringResIds.drmMessage))
                            .setTitle(ResourceStrings.get(app.settings.StringResIds.drmTitle))
                            .setNeutralButton(ResourceStrings.get(app.settings.StringResIds.dialogButton), this::onCopyHelpClicked);
                    // Each branch builds and shows its own dialog; the buttons' handlers dismiss
                    // it through ActivityResults.
                    final AlertDialog d = builder.create();
                    d.show();
                } else if (status == ItemStatus.ITLP) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(ResourceStrings.get(app.settings.StringResIds.itlpMessage))
                            .setTitle(ResourceStrings.get(app.settings.StringResIds.itlpTitle))
                            .setNeutralButton(ResourceStrings.get(app.settings.StringResIds.dialogButton), this::onItunesHelpClicked);
                    final AlertDialog d = builder.create();
                    d.show();
                } else if (status == ItemStatus.Remote || status == ItemStatus.Url) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(ResourceStrings.get(app.settings.StringResIds.remoteMessage))
                            .setTitle(ResourceStrings.get(app.settings.StringResIds.remoteTitle))
                            .setNeutralButton(ResourceStrings.get(app.settings.StringResIds.dialogButton), this::onRemoteHelpClicked);
                    final AlertDialog d = builder.create();
                    d.show();
                } else if (status == ItemStatus.Audible) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(ResourceStrings.get(app.settings.StringResIds.audibleMessage))
                            .setTitle(ResourceStrings.get(app.settings.StringResIds.audibleTitle))
                            .setNeutralButton(ResourceStrings.get(app.settings.StringResIds.dialogButton), this::onAudibleLinkClicked);
                    final AlertDialog d = builder.create();
                    d.show();
                } else if (status == ItemStatus.NotFoundOnHost) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(ResourceStrings.get(app.settings.StringResIds.notFoundMessage))
                            .setTitle(ResourceStrings.get(app.settings.StringResIds.notFoundTitle))
                            .setNeutralButton(ResourceStrings.get(app.settings.StringResIds.dialogButton), this::onMissingHelpClicked);
                    final AlertDialog d = builder.create();
                    d.show();
                } else if (status == ItemStatus.Checked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(ResourceStrings.get(app.settings.StringResIds.checkedMessage))
                            .setTitle(ResourceStrings.get(app.settings.StringResIds.checkedTitle))
                            .setNeutralButton(ResourceStrings.get(app.settings.StringResIds.dialogButton), this::onCheckedDialogDismissed);
                    final AlertDialog d = builder.create();
                    d.show();
                } else if (status == ItemStatus.LiteLimited) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(ResourceStrings.get(app.settings.StringResIds.liteLimitedMessage))
                            .setTitle(ResourceStrings.get(app.settings.StringResIds.liteLimitedTitle))
                            .setNeutralButton(ResourceStrings.get(app.settings.StringResIds.dialogButton), this::onLiteLimitedDismissed);
                    final AlertDialog d = builder.create();
                    d.show();
                }
            }
        }
        catch (Exception ex) {
            // ignored
        }
    }

}
