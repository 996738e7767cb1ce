/*
 * Turns a string into a square QR code image. ZXing encodes the content into a bit matrix with a
 * one-module margin, and each set module becomes a black pixel and each clear one a white pixel.
 * Encoding failures and bad arguments are logged and return null, so callers must check the
 * result.
 */
package com.evrevia.desktop.utils;

import com.evrevia.core.CrashReporter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Collections;

public class QrUtils {

    /** A black-on-white QR code of content, size pixels square; null when it cannot be encoded. */
    public static BufferedImage createQRImage(String content, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size,
                    Collections.singletonMap(EncodeHintType.MARGIN, 1));
            // The image takes its size from the matrix rather than from size, because ZXing can
            // return a larger matrix when the code needs more modules than size pixels can hold.
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? Color.BLACK.getRGB() : Color.WHITE.getRGB());
                }
            }
            return image;
        } catch (WriterException | IllegalArgumentException e) {
            CrashReporter.getInstance().logException(e);
            return null;
        }
    }
}
