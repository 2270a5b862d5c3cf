/*
 * Keeps item ids and titles in two parallel lists whose indexes match. show() copies both and
 * builds a ListPopupWindow on the host's UI thread, and the clicked row's position picks the id in
 * the copy to build the MenuSelection.
 */
package com.valrezo.tools.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import java.util.ArrayList;
import java.util.List;

import menus.MenuSelection;

/**
 * A drop-down list of titled items shown under an anchor view. Choosing an item closes the list
 * and hands the listener a MenuSelection with the item's id.
 */
public class PopupMenu {

    public interface OnItemSelectedListener {
        void onItemSelected(MenuSelection selection);
    }

    private final Activity activity;
    /** The list's width in dp. */
    private final int width;
    private final List<Integer> ids = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private OnItemSelectedListener listener;

    public PopupMenu(Activity activity, int width) {
        this.activity = activity;
        this.width = width;
    }

    public void addItem(int id, String title) {
        ids.add(id);
        titles.add(title);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Shows the list on the main thread of the given activity. */
    public void show(Activity host, final View anchor) {
        // Copies taken on the caller's thread before posting, so items added later don't change a
        // list already shown.
        final List<Integer> shownIds = new ArrayList<>(ids);
        final List<String> shownTitles = new ArrayList<>(titles);
        host.runOnUiThread(() -> {
            // Built with the constructor's activity; host only supplies the thread.
            final ListPopupWindow popup = new ListPopupWindow(activity);
            popup.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, shownTitles));
            popup.setAnchorView(anchor);
            // dp to pixels: 200 dp at density 2.75 gives 550 px.
            popup.setWidth(Math.round(width * activity.getResources().getDisplayMetrics().density));
            popup.setModal(true);
            popup.setOnItemClickListener((parent, view, position, rowId) -> {
                popup.dismiss();
                // The listener field is read at click time, so a listener set after show() still
                // gets the selection.
                if (listener != null)
                    listener.onItemSelected(new MenuSelection(shownIds.get(position)));
            });
            popup.show();
        });
    }
}
