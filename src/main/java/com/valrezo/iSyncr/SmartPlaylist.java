/*
 * Holds one smart playlist's settings: a name, a row limit, a limit-by key, a sort-by field key, a
 * direction, and a list of rule rows. It is built either empty with a limit of 1000 or from a DOM
 * playlist element. Display labels are translated to stored keys in two ways. Limit-by uses static
 * label and value arrays that getLimitByLabels fills. Sort-by uses RuleRow's field keys.
 * getLimitByLabels must run before limitByIndex or setLimitByLabel, because those read the arrays
 * it loads.
 */
package com.valrezo.iSyncr;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.settings.LayoutIds;
import app.settings.StringResIds;
import com.valrezo.tools.ResourceStrings;

public class SmartPlaylist {

    public SmartPlaylist() {
        limit = 1000;
        rules = new ArrayList<RuleRow>();
    }

    public void addRule(RuleRow row) {
        rules.add(row);
    }

    /**
     * Finds limitBy's position in limitByValues; if limitByValues is {"items","minutes"} and
     * limitBy is "minutes", it returns 1. An unmatched value also yields 0, the same as the first
     * entry.
     */
    public int limitByIndex() {
        int i = 0;
        for (String p : limitByValues)
            if (p.equals(limitBy)) return i;
            else i++;
        return 0;
    }

    public int sortByIndex() {
        int i = 0;
        // Works the same way over RuleRow's field keys, falling back to index 0.
        for (String pp : RuleRow.getFieldKeys()) {
            if (pp.equals(sortBy)) return i;
            i++;
        }
        return 0;
    }

    public String[] getLimitByLabels(Context context) {
        // The arrays are static, so only the first call on any instance loads them, and only that
        // call's context is used. setLimitByLabel pairs labels and values by index, so the
        // resource array must follow the same order as these labels.
        if (limitByLabels == null) {
            limitByLabels = new String[]{
                    ResourceStrings.get(StringResIds.limitByLabel1),
                    ResourceStrings.get(StringResIds.limitByLabel2),
                    ResourceStrings.get(StringResIds.limitByLabel3),
                    ResourceStrings.get(StringResIds.limitByLabel4),
                    ResourceStrings.get(StringResIds.limitByLabel5),
                    ResourceStrings.get(StringResIds.limitByLabel6),
                    ResourceStrings.get(StringResIds.limitByLabel7),
                    ResourceStrings.get(StringResIds.limitByLabel8),
                    ResourceStrings.get(StringResIds.limitByLabel9),
                    ResourceStrings.get(StringResIds.limitByLabel10),
                    ResourceStrings.get(StringResIds.limitByLabel11)
            };
            limitByValues = context.getResources().getStringArray(LayoutIds.limitByValues);
        }
        return limitByLabels;
    }

    public void setLimitByLabel(String s) {
        int i = 0;
        for (String p : limitByLabels) {
            // A label that matches nothing leaves limitBy unchanged.
            if (p.equals(s)) {
                limitBy = limitByValues[i];
                return;
            }
            i++;
        }
    }

    public void setSortBy(String s) {
        sortBy = RuleRow.fieldKeyForLabel(s);
    }

    public SmartPlaylist(Node node) {
        limit = 1000;
        rules = new ArrayList<RuleRow>();
        NamedNodeMap namednodemap = node.getAttributes();
        // A missing attribute makes getNamedItem yield null and this throws, as does a non-numeric
        // limit in parseInt.
        name = namednodemap.getNamedItem("name").getNodeValue();
        limit = Integer.parseInt(namednodemap.getNamedItem("limit").getNodeValue());
        limitBy = namednodemap.getNamedItem("limitby").getNodeValue();
        sortBy = namednodemap.getNamedItem("sortby").getNodeValue();
        // Only the exact string "true" sets ascending; "TRUE" or "yes" gives false.
        ascending = namednodemap.getNamedItem("ascending").getNodeValue().equals("true");
        NodeList nodelist = node.getChildNodes();
        for (int i = 0; i < nodelist.getLength(); i++) {
            Node node1 = nodelist.item(i);
            // Type 1 is Node.ELEMENT_NODE, so whitespace text between rules is skipped. Every
            // element child becomes a RuleRow whatever its tag name.
            if (node1.getNodeType() == 1) {
                RuleRow rulerow = new RuleRow(node1);
                rules.add(rulerow);
            }
        }

    }

    public static String limitByLabels[] = null;
    public static String limitByValues[] = null;
    String name;
    int limit;
    String limitBy;
    String sortBy;
    boolean ascending;
    List<RuleRow> rules;
}
