/*
 * A popup holding a list of bookmark JSON objects. setupListView must run before refreshTable,
 * which casts and notifies the adapter that setupListView installed. Callers change bookmarkData
 * in place and then call refreshTable to redraw the rows.
 */
package com.mellator.smartvueapiclient.view.archiveviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.mellator.smartvueapiclient.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchBookmarkView extends BaseArchiveView {

    /**
     * Never reassigned here, and the adapter reads it on each count and bind, so edits to this
     * list are what the rows show.
     */
    public List<JSONObject> bookmarkData = new ArrayList<JSONObject>();

    ListView listViewBookmarks;
    private Context context;

    public SearchBookmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(getContext(), R.layout.search_bookmark_view, this);
        setupView();
    }

    // Bookmark methods

    public void setupListView(){
        listViewBookmarks = (ListView) findViewById(R.id.listViewBookmarks);
        // Built with the constructor's Context, so the adapter's casts reach the same activity as
        // this view.
        SearchBookmarkAdapter searchBookmarkAdapter = new SearchBookmarkAdapter(context);
        searchBookmarkAdapter.viewParent = this;
        listViewBookmarks.setAdapter(searchBookmarkAdapter);
    }

    public void refreshTable(){
        // Throws NullPointerException if setupListView has not run, since listViewBookmarks is
        // still null then.
        SearchBookmarkAdapter adapter = (SearchBookmarkAdapter) listViewBookmarks.getAdapter();
        // Notifying makes the list read getCount again and rebind its rows from bookmarkData.
        adapter.notifyDataSetChanged();
        listViewBookmarks.invalidateViews();
        listViewBookmarks.invalidate();
    }
}
