/*
 * Stand-in for zxing's Android QRCodeEncoder (the Android client is not served): encodes the
 * intent's ENCODE_DATA in its ENCODE_FORMAT as a square bitmap, with zxing core.
 */
package com.google.zxing.client.android.encode;

import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public final class QRCodeEncoder {
    private final String contents;
    private final BarcodeFormat format;
    private final int dimension;

    public QRCodeEncoder(Intent intent, int dimension) {
        contents = intent.getStringExtra("ENCODE_DATA");
        String formatName = intent.getStringExtra("ENCODE_FORMAT");
        // A format name that BarcodeFormat does not know throws IllegalArgumentException here,
        // unlike zxing's encoder, which ignores it; ENCODE_TYPE is never read.
        format = formatName == null ? BarcodeFormat.QR_CODE : BarcodeFormat.valueOf(formatName);
        this.dimension = dimension;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        if (contents == null)
            return null;
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, dimension, dimension);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
