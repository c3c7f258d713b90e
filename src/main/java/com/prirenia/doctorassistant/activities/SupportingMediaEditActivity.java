/*
 * Reads a Media and a primary-photo flag from its launch intent, fills the description field and
 * shows the image. It then finishes with one of three results: RESULT_OK with a description,
 * RESULT_OK with the retake flag, or RESULT_CANCELED on back. The primary photo's description
 * comes back as a bare string, which the caller stores on its own photo row. A supporting photo's
 * Media is changed and returned whole, so the caller can update that row.
 */
package com.prirenia.doctorassistant.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.asynctasks.DecryptFileAsyncTask;
import com.prirenia.doctorassistant.model.media.Media;
import com.prirenia.doctorassistant.utils.KeyboardUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.File;

/**
 * Shows one photo of the check-in with its description for editing. Done returns the description:
 * for the primary photo as BUNDLE_PRIMARY_PHOTO_DESCRIPTION, for a supporting photo as the media
 * under "media" with the new description. Retake returns BUNDLE_RETAKE_PHOTO_PRESSED instead (with
 * the media for a supporting photo), and the caller takes the photo again.
 */
public class SupportingMediaEditActivity extends BaseActivity {

    public static final String BUNDLE_PRIMARY_PHOTO_DESCRIPTION = "primary_photo_description";
    public static final String BUNDLE_RETAKE_PHOTO_PRESSED = "retake_photo_pressed";
    /**
     * Must equal the "media" key SupportingMediaActivity reads, because each class keeps its own
     * private constant.
     */
    private static final String BUNDLE_MEDIA = "media";
    private static final String BUNDLE_IS_PRIMARY_PHOTO = "is_primary_photo";

    private Media media;
    private boolean isPrimaryPhoto;
    private EditText etDescription;
    private ImageView ivMedia;

    public static Intent getLaunchIntent(Activity activity, Media media, boolean isPrimaryPhoto) {
        Intent intent = new Intent(activity, SupportingMediaEditActivity.class);
        intent.putExtra(BUNDLE_MEDIA, media);
        intent.putExtra(BUNDLE_IS_PRIMARY_PHOTO, isPrimaryPhoto);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isExitingToRestore()) {
            return;
        }
        setContentView(R.layout.activity_supporting_media_edit);

        // The caller always passes a Media; onCreate uses it right away, both for the description
        // and for the file path.
        media = getIntent().getParcelableExtra(BUNDLE_MEDIA);
        isPrimaryPhoto = getIntent().getBooleanExtra(BUNDLE_IS_PRIMARY_PHOTO, false);

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(isPrimaryPhoto ? R.string.primary_photo_label_title : R.string.supporting_photo_description_title);
        etDescription = (EditText) findViewById(R.id.et_description);
        etDescription.setTypeface(Utils.getFont(this));
        // A null description leaves the field empty rather than showing "null".
        if (media.getDescriptionText() != null) {
            etDescription.setText(media.getDescriptionText());
        }
        ivMedia = (ImageView) findViewById(R.id.iv_media);
        showPhoto();

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.btn_retake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retake();
            }
        });
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
    }

    @Override
    protected void onStart() {
        Utils.logBreadcrumb("Activity Start: SupportingMediaEditActivity");
        super.onStart();
    }

    /**
     * The photo may still be a plain JPEG (its encryption runs in the background after capture) or
     * already encrypted, so it is decoded either way.
     */
    private void showPhoto() {
        final File file = new File(media.getFilePath());
        // A valid JPEG is decoded right away on the main thread; anything else is taken to be
        // encrypted and decrypted in the background.
        if (Utils.jpegIsValid(file)) {
            ivMedia.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            return;
        }
        new DecryptFileAsyncTask(file, new DecryptFileAsyncTask.DecryptCallback() {
            @Override
            public void decryptDone(byte[] data) {
                // The result is dropped if the screen is already finishing, so a late decrypt does
                // not touch a closed screen.
                if (!isFinishing()) {
                    ivMedia.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                }
            }

            // On failure the image view stays empty and the description can still be edited.
            @Override
            public void decryptFailed(Exception e) {
            }
        }).execute();
    }

    private void hideKeyboard() {
        // With no focused view there is no keyboard window to hide.
        if (getCurrentFocus() != null) {
            KeyboardUtils.hideKeyboard(this, getCurrentFocus().getWindowToken());
        }
    }

    private void done() {
        hideKeyboard();
        // Trimmed and never null, so an emptied field sends back "" and overwrites the old
        // description.
        String description = etDescription.getText().toString().trim();
        Intent data = new Intent();
        if (isPrimaryPhoto) {
            data.putExtra(BUNDLE_PRIMARY_PHOTO_DESCRIPTION, description);
        } else {
            // Only this activity's copy of the Media is changed; the caller applies it to the
            // database.
            media.setDescriptionText(description);
            data.putExtra(BUNDLE_MEDIA, media);
        }
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
    }

    private void retake() {
        hideKeyboard();
        Intent data = new Intent();
        data.putExtra(BUNDLE_RETAKE_PHOTO_PRESSED, true);
        // For the primary photo no Media is returned, because the caller closes its own screen to
        // get back to the camera.
        if (!isPrimaryPhoto) {
            data.putExtra(BUNDLE_MEDIA, media);
        }
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        // The caller ignores cancelled results, so edits are lost on back.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
    }

    @Override
    protected boolean needToUseDialogReceiver() {
        return false;
    }
}
