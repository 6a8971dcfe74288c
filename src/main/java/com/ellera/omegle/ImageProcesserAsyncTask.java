/*
 * Decodes an image stream in the background and shrinks it so its longer side is at most 800
 * pixels, keeping the aspect ratio. It then JPEG-compresses the image at quality 80 into an
 * in-memory buffer. Subclasses receive that buffer, or null, in onPostExecute on the UI thread.
 */
package com.ellera.omegle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@SuppressWarnings("WeakerAccess")
public abstract class ImageProcesserAsyncTask extends AsyncTask<InputStream, Void, ByteArrayOutputStream> {

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected ByteArrayOutputStream doInBackground(InputStream... params) {

        Bitmap bp = BitmapFactory.decodeStream(params[0]);
        // A stream that is no decodable image gives null, as a failed compression does.
        if (bp == null) {
            return null;
        }

        final int origWidth = bp.getWidth();
        final int origHeight = bp.getHeight();

        // 0 when width is at least height, so square images scale by width.
        final int nLargeSizeIdx = (origWidth >= origHeight) ? 0 : 1;
        Bitmap outputBitmap;
        // Images under 800 on both sides pass unchanged; otherwise 1600x1200 becomes 800x600 and
        // 1200x1600 becomes 600x800, with integer division rounding down.
        if (Math.max(origWidth, origHeight) < 800) {
            outputBitmap = bp;
        } else if (nLargeSizeIdx == 0) {
            outputBitmap = Bitmap.createScaledBitmap(bp, 800, origHeight * 800 / origWidth, false);
        } else {
            Bitmap newBit = Bitmap.createScaledBitmap(bp, origWidth * 800 / origHeight, 800, false);
            outputBitmap = Bitmap.createBitmap(newBit, 0, 0, newBit.getWidth(), newBit.getHeight(), null, false);
            Log.d("ImageProcesser", "Rotated");
        }

        ByteArrayOutputStream outputStream;
        try {
            outputStream = new ByteArrayOutputStream();
            outputBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        } catch (Exception e) {
            e.printStackTrace();
            outputStream = null;
        }

        return outputStream;
    }

    @Override
    protected abstract void onPostExecute(ByteArrayOutputStream finalBitmap);

}
