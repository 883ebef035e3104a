/*
 * Binds the bookmark JSON objects in SearchBookmarkView.bookmarkData to list rows showing their
 * "meta" and "start_at" strings, plus a delete button drawn with an icon font. viewParent must be
 * set before the list asks for a count or a row, as SearchBookmarkView.setupListView does, because
 * every read goes through it. Tapping the delete button passes that bookmark's object to
 * DetailCameraActivity.deleteBookmark. Lifting a finger elsewhere on the row passes its index to
 * searchBookMark and closes the parent popup.
 */
package com.mellator.smartvueapiclient.view.archiveviews;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.controller.DetailCameraActivity;

import org.json.JSONException;

public class SearchBookmarkAdapter extends BaseAdapter {

    private Context context;
    /**
     * The source of both the data and the exit animation. If it is null, getCount and getView
     * throw.
     */
    public SearchBookmarkView viewParent;

    public SearchBookmarkAdapter(Context c){
        context = c;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if(convertView==null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.search_bookmark_cell, null);
        }

        TextView name = (TextView) convertView.findViewById(R.id.lblSearchBookmarkName);
        TextView date = (TextView) convertView.findViewById(R.id.lblSearchBookmarkDate);
        Button buttonBin = (Button) convertView.findViewById(R.id.btnRemoveBookmark);

        try {
            // Both keys must hold strings. On failure the exception is printed, the typeface step
            // is skipped too, and a recycled cell keeps its old text.
            String nameBookmark = viewParent.bookmarkData.get(position).getString("meta");
            String dateBookmark = viewParent.bookmarkData.get(position).getString("start_at");

            name.setText(nameBookmark);
            date.setText(dateBookmark);

            // The icon font is loaded from assets again on every row binding.
            Typeface myfont = Typeface.createFromAsset(context.getAssets(), "fonts/icomoon.ttf");
            buttonBin.setTypeface(myfont);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The listener is replaced on each binding, so a recycled button deletes the bookmark at
        // its current position. Unlike a row tap, deleting leaves the popup open.
        buttonBin.setOnClickListener(new View.OnClickListener() {
            public final Context contextFinal = context;
            @Override
            public void onClick(View view) {
                DetailCameraActivity detailCameraActivity = (DetailCameraActivity) contextFinal;
                detailCameraActivity.deleteBookmark(viewParent.bookmarkData.get(position));
            }
        });

        convertView.setOnTouchListener(new View.OnTouchListener() {
            public final Context contextFinal = context;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DetailCameraActivity detailCameraActivity = (DetailCameraActivity) contextFinal;
                    // Passes the index, not the object, so the activity has to read it against
                    // bookmarkData as it stands at that moment.
                    detailCameraActivity.searchBookMark(position);
                    viewParent.exitAnimation();
                }

                return true;
            }
        });


        return convertView;
    }

    @Override
    public int getCount() {
        // The size is read on every call, so additions and removals show once the list is
        // notified.
        return viewParent.bookmarkData.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
}
