/*
 * Drives photo sharing from an options menu. Picking an entry first requires the user to accept
 * terms of service stored in shared preferences, then starts either a gallery picker or the camera
 * with a request code. onActivityResult matches that code and decodes and shrinks the chosen image
 * with ImageProcesserAsyncTask. It reports through the two abstract callbacks: onOperationStarted
 * before processing, then onPhotoOutputStream with the JPEG buffer or null. The tempFile field
 * carries the camera's output location from launch to result, so both calls must go to the same
 * instance.
 */
package com.ellera.omegle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ellera.omegle.fragments.dialogs.YesCancelFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public abstract class PhotoSharingHandler {

    /**
     * Private request codes that route results back to the matching case in onActivityResult.
     */
    private static final int TAKE_PHOTO_CODE = 9001;
    private static final int PICK_PHOTO_CODE = 9002;
    private File tempFile;

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.sharephotomenu, menu);

    }

    public boolean onOptionsItemSelected(final Fragment f, final MenuItem item) {

        if (item.getItemId() == R.id.menu_pick_from_gallery
                || item.getItemId() == R.id.menu_take_a_photo) {

            final SharedPreferences sharedPreferences = f.getActivity().getSharedPreferences("photosharing", Context.MODE_PRIVATE);

            // Until the terms are accepted, both menu entries open the terms dialog instead, and
            // the entry is consumed.
            if (!sharedPreferences.getBoolean("tosAccepted", false)) {
                YesCancelFragment yfc = new YesCancelFragment() {
                    protected boolean onOk() {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("tosAccepted", true);
                        // commit writes synchronously, so the re-entrant call below already sees
                        // the flag and goes on to launch the chosen action.
                        editor.commit();
                        PhotoSharingHandler.this.onOptionsItemSelected(f, item);
                        return true;
                    }

                    protected View getContentView() {
                        setTitle(R.string.terms_of_service);
                        getOkButton().setText(R.string.accept);
                        getCancelButton().setText(R.string.no_thanks);

                        // Makes dialog fullscreen
                        Dialog d = getDialog();
                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        lp.copyFrom(d.getWindow().getAttributes());
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                        // Copying the current attributes before setting MATCH_PARENT keeps the
                        // dialog's other window settings.
                        d.getWindow().setAttributes(lp);

                        WebView wv = new WebView(getActivity());
                        wv.loadUrl("file:///android_asset/termsofservice.html");
                        return wv;
                    }
                };
                yfc.show(f.getFragmentManager(), "tosDialog");

                return true;
            }

            if (item.getItemId() == R.id.menu_pick_from_gallery) {

                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                f.startActivityForResult(intent, PICK_PHOTO_CODE);

                return true;
            } else if (item.getItemId() == R.id.menu_take_a_photo) {

                // The camera writes the full image to this file through EXTRA_OUTPUT; the data
                // Intent is not read for this request.
                tempFile = new File(Environment.getExternalStorageDirectory(), "image.tmpasdasdasd");
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                f.startActivityForResult(intent, TAKE_PHOTO_CODE);

                return true;
            }
        }

        return false;
    }

    public boolean onActivityResult(final Context ctx, int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results fall through and return false.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {

                case TAKE_PHOTO_CODE:
                    // Without a recorded file the image cannot be found, so the user gets a toast
                    // and no callbacks fire.
                    if (tempFile != null) {
                        onOperationStarted();
                        try {
                            new ImageProcesserAsyncTask() {
                                @Override
                                protected void onPostExecute(ByteArrayOutputStream scaledFile) {
                                    PhotoSharingHandler.this.onPhotoOutputStream(scaledFile);
                                    // Deleted only after delivery; the buffer is already in
                                    // memory, so the file is no longer needed.
                                    tempFile.delete();
                                }
                            }.execute(new FileInputStream(tempFile));
                        } catch (FileNotFoundException fnfe) {
                            fnfe.printStackTrace();
                            // Pairs the onOperationStarted call above with a null result when the
                            // file cannot be opened.
                            onPhotoOutputStream(null);
                        }
                    } else {
                        Toast.makeText(ctx, R.string.invalid_image, Toast.LENGTH_LONG).show();
                    }
                    return true;

                case PICK_PHOTO_CODE:
                    onOperationStarted();
                    // The picker returns the chosen content Uri in data.
                    Uri selectedImageUri = data.getData();
                    try {
                        // If the stream cannot be opened, onPhotoOutputStream receives null.
                        InputStream input = ctx.getContentResolver().openInputStream(selectedImageUri);
                        new ImageProcesserAsyncTask() {
                            @Override
                            protected void onPostExecute(ByteArrayOutputStream scaledFile) {
                                PhotoSharingHandler.this.onPhotoOutputStream(scaledFile);
                            }
                        }.execute(input);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        onPhotoOutputStream(null);
                    }

                    // Unlike the camera case, this breaks out to return false even though the
                    // result was handled.
                    break;

            }
        }

        return false;
    }

    /**
     * Runs on the UI thread before background decoding starts.
     */
    protected abstract void onOperationStarted();

    /**
     * Receives null if the image could not be opened, decoded or compressed.
     */
    protected abstract void onPhotoOutputStream(ByteArrayOutputStream photoStream);

}
