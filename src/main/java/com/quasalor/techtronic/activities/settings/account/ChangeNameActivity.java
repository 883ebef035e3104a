/*
 * Edits the user's display name and a round profile photo. onCreate prefills the name from the
 * cached user and loads a previously stored photo. The photo is kept as a Base64 PNG string in
 * UserCredentialUtil under the user's var name. Picking a photo starts the system picker.
 * onActivityResult decodes the chosen image, scales it to 150×150, masks it to a circle and holds
 * the result in savedBitmap. Saving writes savedBitmap locally at once, then sends the name in a
 * metaData map; on success it updates the cached user's friendly name and closes.
 */
package com.quasalor.techtronic.activities.settings.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.util.UserCredentialUtil;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ChangeNameActivity extends FragmentActivity {
    public static final String TAG = "ChangeName";
    /**
     * Request code that ties the picker result in onActivityResult back to the photo button.
     * Results carrying any other code are ignored there.
     */
    private static final int GET_PHOTO = 2000;
    EditText nameEditText;
    /**
     * The photo that saving will store. It is set from storage in setValues or from a newly picked
     * image, and stays null when neither exists, in which case nothing is written.
     */
    Bitmap savedBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window
                .FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_account_name_change);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout
                .titlebar_settings);

        TextView headerText = (TextView) findViewById(R.id.titlebar_header_text);
        headerText.setText(R.string.account_settings_name);

        setValues();
        setListeners();
    }

    public void backButtonPressed(View view) {
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int
            resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, meaning any result other than RESULT_OK, leaves the current photo
        // unchanged.
        if (requestCode == GET_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // Read only after RESULT_OK, where the picker returns the Uri of the chosen image.
                Uri selectedImageUri = data.getData();

                InputStream inputStream = null;
                try {
                    inputStream = getContentResolver()
                            .openInputStream(selectedImageUri);
                    // A null stream leaves the current photo as it is.
                    if (inputStream == null) {
                        return;
                    }

                    if (Constants.DEBUG) {
                        Log.d(TAG, "Image Size: " + inputStream
                                .available());
                    }

                    // A stream reporting more than 5000000 available bytes is skipped with only a
                    // debug log, so the button keeps its old image.
                    if (inputStream.available() > 5000000) {
                        if (Constants.DEBUG) {
                            Log.d(TAG, "Image is too large.");
                        }
                        return;
                    }

                    // Scales to exactly 150×150 with filtering, whatever the input shape; a
                    // 300×200 image also ends up 150×150. A stream that is not a decodable image
                    // makes decodeStream return null, and the resulting exception is caught below,
                    // leaving the old photo.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                            BitmapFactory.decodeStream(inputStream),
                            150, 150, true);

                    Bitmap roundBitmap = getCircleBitmap
                            (scaledBitmap);
                    // Kept only in memory at this point. It reaches storage only when the save
                    // button is pressed.
                    savedBitmap = roundBitmap;

                    ImageButton addPhotoButton = (ImageButton) findViewById
                            (R.id.change_name_addPhotoButton);
                    // The button shows the round image right away, before anything is saved.
                    addPhotoButton.setImageBitmap(roundBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs before setListeners and reads the cached user without a null check. A missing user name
     * is shown as "Unknown".
     */
    private void setValues() {
        TiWiUser user = TalmeDor.sharedInstance().getUser();

        String userName = user.username();
        if (user.username() == null) {
            userName = "Unknown";
        }

        nameEditText = (EditText) findViewById(R.id
                .change_name_editText);
        nameEditText.setText(userName);

        // This local shadows the field. It is copied into the field only when a stored photo
        // exists, so savedBitmap stays null otherwise.
        Bitmap savedBitmap = retrieveBitmapFromPreferences();
        if (savedBitmap != null) {
            this.savedBitmap = savedBitmap;
            ImageButton addPhotoButton = (ImageButton)
                    findViewById(R.id.change_name_addPhotoButton);
            addPhotoButton.setImageBitmap(savedBitmap);
        }
    }

    private void setListeners() {
        findViewById(R.id.change_name_addPhotoButton).setOnClickListener(new
                                                                                 View.OnClickListener() {
                                                                                     @Override
                                                                                     public void onClick(View v) {
                                                                                         Intent
                                                                                                 getIntent =
                                                                                                 new Intent
                                                                                                         (Intent
                                                                                                                 .ACTION_PICK);
                                                                                         getIntent
                                                                                                 .setType
                                                                                                         ("image/*");
                                                                                         startActivityForResult(getIntent,
                                                                                                 GET_PHOTO);
                                                                                     }
                                                                                 });

        findViewById(R.id.change_name_saveButton).setOnClickListener(new
                                                                             View.OnClickListener() {
                                                                                 @Override
                                                                                 public void onClick(View view) {
                                                                                     // The name is sent as typed, nested as
                                                                                     // {metaData={userName=...}}. The final local lets
                                                                                     // the success callback apply the same value to the
                                                                                     // cached user.
                                                                                     final String
                                                                                             newUserName =
                                                                                             nameEditText
                                                                                                     .getText()
                                                                                                     .toString();
                                                                                     Map<String,
                                                                                             Object>
                                                                                             parameters =
                                                                                             new
                                                                                                     HashMap<String, Object>();
                                                                                     Map<String,
                                                                                             Object>
                                                                                             metaData =
                                                                                             new
                                                                                                     HashMap<String, Object>();
                                                                                     metaData.put("userName",
                                                                                             newUserName);
                                                                                     parameters.put("metaData",
                                                                                             metaData);

                                                                                     // The photo is written locally before the request
                                                                                     // and regardless of its outcome, so it persists even
                                                                                     // when the name change fails.
                                                                                     savePhotoToPreferences();

                                                                                     TalmeDor
                                                                                             .sharedInstance()
                                                                                             .updateUserStringResponse
                                                                                                     (parameters,
                                                                                                             new
                                                                                                                     ResponseObject<String>() {
                                                                                                                         @Override
                                                                                                                         public void success(String responseString) {
                                                                                                                             if (Constants.DEBUG) {
                                                                                                                                 Log.d(TAG,
                                                                                                                                         "New User Name: " + responseString);
                                                                                                                             }

                                                                                                                             // The cached user's friendly name is updated only
                                                                                                                             // here, after the server accepts the change, and
                                                                                                                             // then the screen closes.
                                                                                                                             TalmeDor.sharedInstance()
                                                                                                                                     .getUser()
                                                                                                                                     .setFriendlyUserName(newUserName);

                                                                                                                             finish();
                                                                                                                         }

                                                                                                                         @Override
                                                                                                                         public void failed(String error) {

                                                                                                                             // A failure only logs in debug builds, and the
                                                                                                                             // screen stays open with the edited name.
                                                                                                                             if (Constants.DEBUG) {
                                                                                                                                 Log.d(TAG, "Name change fail: " +
                                                                                                                                         error);
                                                                                                                             }
                                                                                                                         }
                                                                                                                     },

                                                                                                             true);
                                                                                 }
                                                                             });
    }

    /**
     * Draws a circle cut from a square of the bitmap onto a transparent canvas the size of the
     * original. With the 150×150 input from onActivityResult, the square is the whole image and
     * the circle fills the output. A 200×100 input would give a 200×100 output with a 100-pixel
     * circle at the left, holding the center-cropped thumbnail, and transparent pixels to its
     * right.
     */
    private Bitmap getCircleBitmap(Bitmap originalBitmap) {
        Bitmap output = Bitmap.createBitmap(originalBitmap.getWidth
                (), originalBitmap.getHeight(), Bitmap.Config
                .ARGB_8888);
        Canvas canvas = new Canvas(output);

        int squareDimension =
                getSquareCropDimensionForBitmap(originalBitmap);

        // extractThumbnail center-crops and scales to the square side, so the content is not
        // stretched.
        Bitmap squareBitmap =
                ThumbnailUtils.extractThumbnail(originalBitmap,
                        squareDimension, squareDimension);

        final int color = 0xffff0000;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, squareBitmap.getWidth(),
                squareBitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears the new canvas to fully transparent, so everything outside the oval ends up
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        // The oval fills the square rect, giving a circle whose diameter is the shorter side.
        canvas.drawOval(rectF, paint);

        // With SRC_IN the bitmap is drawn only where the oval already covers the canvas. This cuts
        // the image to the circle, and the paint's own color does not appear in the result.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode
                .SRC_IN));
        canvas.drawBitmap(squareBitmap, rect, rect, paint);
        // The intermediate square is recycled right after drawing, since only output is returned.
        squareBitmap.recycle();

        return output;
    }

    /**
     * Returns the shorter side: 300×200 gives 200, 200×300 gives 200, and a square gives its own
     * side.
     */
    private int getSquareCropDimensionForBitmap(Bitmap bitmap) {
        //If the bitmap is wider than it is tall
        //use the height as the square crop dimension
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            return bitmap.getHeight();
        }
        //If the bitmap is taller than it is wide
        //use the width as the square crop dimension
        else {
            return bitmap.getWidth();
        }
    }

    /**
     * Compresses to PNG and Base64-encodes with DEFAULT flags. retrieveBitmapFromPreferences
     * decodes with the same flags, so the stored string round-trips.
     */
    private String encodeToBase64(Bitmap image) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100,
                byteArrayOS);

        return Base64.encodeToString(byteArrayOS.toByteArray(),
                Base64.DEFAULT);
    }

    /**
     * Reads the stored string for the current user's var name. An empty string means no photo was
     * saved and yields null, so setValues keeps the button's default image.
     */
    private Bitmap retrieveBitmapFromPreferences() {
        String encodedImage = UserCredentialUtil.getUserPhoto(this,
                TalmeDor.sharedInstance().getUser()
                        .getVarName());

        if (encodedImage.equals("")) {
            return null;
        }

        byte[] byteArray = Base64.decode(encodedImage,
                Base64.DEFAULT);

        // Decodes the PNG bytes back into a bitmap. It is already round and 150×150, as it was
        // when saved.
        return BitmapFactory.decodeStream(new
                ByteArrayInputStream(byteArray));
    }

    /**
     * With no picked or loaded photo, nothing is written.
     */
    private void savePhotoToPreferences() {
        if (savedBitmap == null) {
            return;
        }

        UserCredentialUtil.setUserPreferencesUserPhoto(this, TalmeDor.sharedInstance()
                .getUser().getVarName(), encodeToBase64(savedBitmap));
    }
}
