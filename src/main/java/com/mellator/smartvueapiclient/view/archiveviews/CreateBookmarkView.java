/*
 * A popup with a text field and a save button. Saving passes the typed text to
 * DetailCameraActivity.makeBookmark, then plays the inherited exit animation that removes the
 * popup.
 */
package com.mellator.smartvueapiclient.view.archiveviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.controller.DetailCameraActivity;

public class CreateBookmarkView extends BaseArchiveView {

    EditText editTextCreateBookmark;

    public CreateBookmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.create_bookmark_view, this);
        setupView();

        // Looked up after inflation, because the field exists only once the layout is attached.
        editTextCreateBookmark = (EditText) findViewById(R.id.editTextCreateBookmark);

        final Button btnSaveBookmark = (Button) findViewById(R.id.btnSaveBookmark);
        btnSaveBookmark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSaveBookmarkPressed(btnSaveBookmark);
            }
        });
    }

    void btnSaveBookmarkPressed(View v){
        // The text is sent as typed, an empty string included. The Context must be a
        // DetailCameraActivity, or the cast throws.
        DetailCameraActivity detailCameraActivity = (DetailCameraActivity) getContext();
        detailCameraActivity.makeBookmark(editTextCreateBookmark.getText().toString());
        exitAnimation();
    }
}
