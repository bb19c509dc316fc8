/*
 * Material list of an ad; the constructor wraps the given JSON in a single AdViewItem, so the list
 * is built with exactly one item.
 */
package cn.obtevel.android.ad;

import java.util.ArrayList;

import org.json.JSONObject;

public final class AdItemList {

	/**素材列表*/
    private ArrayList items = null;

    protected AdItemList(AdInfo adInfo, JSONObject json) throws Exception {
        items = new ArrayList();
        AdViewItem item = new AdViewItem(adInfo, json);
        items.add(item);
    }

    public final ArrayList getItems() {
        return items;
    }
}
