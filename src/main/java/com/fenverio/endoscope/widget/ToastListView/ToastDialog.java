package com.fenverio.endoscope.widget.ToastListView;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenverio.endoscope.bean.RankedItem;
import com.fenverio.utils.ResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists ranked items, one row each with its order and priority. A tap on a row closes the dialog
 * and calls the listener with the item, its order as the first int, its priority as the second
 * and its row as the third.
 */
public class ToastDialog extends Dialog implements AdapterView.OnItemClickListener {
    private ResultCallback listener;
    private List<RankedItem> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public ToastDialog(Context context, ResultCallback listener) {
        super(context);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // One plain text line per row, from the platform's list-item layout.
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    /**
     * May be called before or after show(); the rows follow the list's order.
     */
    public void setData(List<RankedItem> data) {
        // A copy keeps the tap lookup in step with the rows: the caller changing its list later
        // cannot shift one against the other.
        items = new ArrayList<>(data);
        adapter.clear();
        for (RankedItem item : items) {
            // Four spaces separate the order from the priority in the row text.
            adapter.add(item.order + "    " + item.priority);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows were added in items' order, so the row position indexes items directly.
        RankedItem item = items.get(position);
        dismiss();
        if (listener != null) {
            // The callback's return value is ignored.
            listener.process(item, item.order, item.priority, position);
        }
    }
}
