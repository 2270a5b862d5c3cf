package app.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.tools.ResourceStrings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Set only in populateList and read in onItemClick, so taps work only after a resume has
     * filled the list.
     */
    ListView listView = null;
    private View rootView;

    /**
     * The second key each add*Item writes marks the row kind for onItemClick; only the value under
     * "intent" is ever read back.
     */
    private void addTodoItem(List<Map<String, Object>> data, String title, String command) {
        Map<String, Object> temp = new HashMap<>();
        temp.put("title", title);
        temp.put("todo", command);
        data.add(temp);
    }
    
    private void addEmailItem(List<Map<String, Object>> data, String title, String command) {
        Map<String, Object> temp = new HashMap<>();
        temp.put("title", title);
        temp.put("email", command);
        data.add(temp);
    }

    /**
     * Does nothing while rootView is null, as after a failed inflation. Each call builds a new
     * adapter, so rows and the premium-dependent title are refreshed on every resume.
     */
    private void populateList() {
        if (rootView != null) {
            listView = rootView.findViewById(android.R.id.list);

            // SimpleAdapter copies only the "title" value into text1 of the platform one-line row;
            // the other keys stay in the map for onItemClick.
            listView.setAdapter(new SimpleAdapter(getActivity(), buildHelpItems(""),
                    android.R.layout.simple_list_item_1, new String[] { "title" },
                    new int[] { android.R.id.text1 }));
            listView.setOnItemClickListener(this);
            listView.setTextFilterEnabled(true);
        }
    }

    protected void addIntentItem(List<Map<String, Object>> data, String title, Intent command) {
        Map<String, Object> temp = new HashMap<>();
        temp.put("title", title);
        temp.put("intent", command);
        data.add(temp);
    }

    /**
     * Rows come in this fixed order, which sets their list positions: five web links, one support
     * row, one changelog row, seven in all.
     */
    protected List<Map<String, Object>> buildHelpItems(String filter) {

        List<Map<String, Object>> data = new ArrayList<>();

        Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sync-help.example/iSyncr/Tutorials/USB/iSyncrDesktop"));
        addIntentItem(data, ResourceStrings.get(StringResIds.usbTutorialTitle), intent);

        i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sync-help.example/iSyncr/Tutorials/WiFi"));
        addIntentItem(data, ResourceStrings.get(StringResIds.wifiTutorialTitle), intent);

        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sync-help.example/iSyncr/FAQ"));
        addIntentItem(data, ResourceStrings.get(StringResIds.faqTitle), intent);

        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ResourceStrings.get(StringResIds.helpLinkUrl)));
        addIntentItem(data, ResourceStrings.get(StringResIds.helpLinkTitle), intent);

        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sync-help.example/blog"));
        addIntentItem(data, ResourceStrings.get(StringResIds.blogTitle), intent);

        // Premium status changes only the title; both rows carry the "email" key and lead to the
        // same tap action.
        if(PremiumFacade.isPremium())
            addEmailItem(data, ResourceStrings.get(StringResIds.premiumSupportTitle), "Email Support");
        else
            addEmailItem(data, ResourceStrings.get(StringResIds.supportTitle), "Email Support");

        addTodoItem(data, ResourceStrings.get(StringResIds.changelogTitle), "Show Changelist");

        return data;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Inflated with a null parent, so the layout root's own layout_ attributes are not
            // applied.
            rootView = inflater.inflate(LayoutIds.resIdB, null);
            return rootView;
        }
        catch (Exception ignored) {

        }
        // Reached only when inflation throws, so the fragment gets no view and populateList later
        // skips its work.
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        Activity ma = getActivity();
        if (ma != null) {
            try {
                // SimpleAdapter returns the row map built in buildHelpItems; any failure here is
                // swallowed, so a bad tap simply does nothing.
                Map<String, Object> o = (Map<String, Object>) listView.getItemAtPosition(position);
                if (o.containsKey("todo")) {

                    PremiumFacade.showSupportDialog(getActivity(),"http://www.sync-help.example/iSyncr/Changelog");
                }
                else if (o.containsKey("email")) {
                    PremiumFacade.showOffer(ma);
                }
                else {
                    Intent intent = (Intent) o.get("intent");
                    PremiumFacade.showSupportDialog(getActivity(), intent.getData().toString());
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Home finishes the hosting activity; every other item returns false so it can be handled
     * elsewhere.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                return true;
        }
        return false;
    }

    public void onResume() {
        super.onResume();
        ISyncrApp.logMessage("Help");
        populateList();
    }
}
