/*
 * Downloads an image into app-private storage, decodes a stored image under a pixel cap, and
 * deletes a product-image folder. downloadFile writes into the directory from getProductImageDir.
 * It returns the saved path, or null when an IOException occurs or no bytes were read.
 * loadScaledBitmap reads only the bounds first, searches for a sample size, then decodes and
 * resizes to about 1,200,000 pixels at the same aspect ratio. clearProductImages deletes under an
 * external-storage path, not the directory downloadFile fills.
 */
package app.data.mapping;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtil {

    public static String downloadFile(Context context, String imageUrl, String filename) {
        String filePath = null;
        try {
            int i = imageUrl.lastIndexOf('.');
            // The extension is kept only when the last dot follows the last slash. For
            // .../img/logo.png it is ".png"; for .../v1.2/logo it is "".
            String extension = (i > imageUrl.lastIndexOf('/')) ? imageUrl.substring(i) : "";

            URL url = new URL(imageUrl);

            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.connect();

            // The returned path ends in a slash, so filename and extension are appended directly.
            String PATH = getProductImageDir(context);
            File file = new File(PATH);
            if (!file.exists()) {
                file.mkdirs();
            }
            String outputFile = PATH + filename + extension;
            File imageFile = new File(outputFile);

            FileOutputStream fos = new FileOutputStream(imageFile);

            InputStream is = c.getInputStream();

            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            int fileSize = 0;
            if (is != null) {
                // Copies in 1 KB chunks, and fileSize counts every byte written. A read that
                // returns 0 or -1 ends the loop.
                while ((bytesRead = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, bytesRead);
                    fileSize += bytesRead;
                }
            }
            fos.flush();
            fos.close();
            if (is != null) is.close();
            c.disconnect();

            // An empty body still leaves the created file on disk, but the method returns null.
            if(fileSize != 0) {
                filePath = outputFile;
            }
        } catch (IOException e) {

        }

        return filePath;
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Load image from {path} with at most about 1200000 pixels
     * @param path to image
     * @param context
     * @return Bitmap, or null on failure
     */
    public static Bitmap loadScaledBitmap(String path, Context context) {
        Bitmap bm = null;
        int scale = 1;
        InputStream is = null;
        BitmapFactory.Options bmpOpt = null;
        Uri uri = null;
        try {
            // A missing or unreadable file raises an IOException, and the method returns null.
            uri = Uri.fromFile(new File(path));

            is = context.getContentResolver().openInputStream(uri);
            bmpOpt = new BitmapFactory.Options();
            // This first decode fills only outWidth and outHeight and allocates no pixels.
            bmpOpt.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(is, null, bmpOpt);
            if (is != null) is.close();

            boolean done = false;
            final int MAX_RESIZED_IMAGE_SIZE = 1200000;

            while (!done) {
                double imageSize = bmpOpt.outWidth * bmpOpt.outHeight;
                // Dividing by scale squared estimates the pixel count at that sample size. A
                // 4000x3000 image gives 12,000,000 at scale 1, 3,000,000 at scale 2 and 1,333,333
                // at scale 3. The estimate first fits at scale 4, with 750,000.
                imageSize = imageSize * (1 / Math.pow(scale, 2));

                // scale grows by one until the estimate fits, so an image already at or under the
                // cap keeps scale 1.
                if (imageSize > MAX_RESIZED_IMAGE_SIZE) {
                    scale++;
                } else {
                    is = context.getContentResolver().openInputStream(uri);

                    if (scale > 1) {
                        // Stepping back one gives a decode at or above the cap, which the exact
                        // resize below brings down. In the 4000x3000 example, scale 3 is used.
                        scale--;
                        // decode one step below the sample size that fits, then scale down exactly
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inSampleSize = scale;
                        Bitmap scaledBmp = BitmapFactory.decodeStream(is, null, o);

                        if (scaledBmp != null) {
                            int scaledHeight = scaledBmp.getHeight();
                            int scaledWidth = scaledBmp.getWidth();

                            // Scale the image so that
                            // 1. The image is as large as possible within MAX_RESIZED_IMAGE_SIZE pixels
                            // 2. The image is kept at the original ratio
                            double ratio = (double) scaledWidth / (double) scaledHeight;
                            // Solving width times height equals 1,200,000 with width equal to
                            // ratio times height gives height = sqrt(1,200,000 / ratio). For a 4:3
                            // image that is about 948.7 high and 1264 wide after truncation.
                            double expectedHeight = Math.sqrt(MAX_RESIZED_IMAGE_SIZE / ratio);
                            double sizeRatio = expectedHeight / (double) scaledHeight;
                            int expectedWidth = (int) (sizeRatio * (double) scaledWidth);

                            Bitmap resizedBitmap = Bitmap.createScaledBitmap(scaledBmp, expectedWidth, (int) expectedHeight, true);

                            // The intermediate bitmap is recycled once the resized copy exists,
                            // which frees its pixel memory before the method returns.
                            scaledBmp.recycle();
                            scaledBmp = null;
                            System.gc();
                            bm = resizedBitmap;
                        }
                    } else {
                        // At scale 1 the image already fits, so it is decoded at full size with no
                        // resize.
                        bm = BitmapFactory.decodeStream(is);
                    }
                    done = true;
                }
            }

            if (is != null) is.close();
            return bm;
        } catch (IOException e) {
            return null;
        }
    }
    /**
     * Remove product images from external storage
     */
    public static void clearProductImages()
    {
        final String PATH = getExternalStoragePath() + "/MobilBillettImages/Products/";

        File dir = new File(PATH);
        if (!dir.exists()) {
            return;
        }
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if(children != null) {
                for (String aChildren : children) {
                    // Only direct children are deleted, and delete results are ignored. A
                    // non-empty subfolder stays, and then the directory itself cannot be removed
                    // below.
                    new File(dir, aChildren).delete();
                }
            }
        }
        dir.delete();
    }

    public static String getProductImageDir(Context context) {
        // Points into the app-private files directory and ends with a slash; downloadFile relies
        // on that slash when joining names.
        return context.getFilesDir().getAbsolutePath() + "/MobilBillettImages/Products/";
    }
}
