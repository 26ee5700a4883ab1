package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Stand-in for OpenCV's Android helper, whose native half is not part of a desktop OpenCV build.
 * Only the member the app calls: matToBitmap for 8-bit gray, BGR or BGRA images.
 */
public class Utils {

    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = mat.cols();
        int height = mat.rows();
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            throw new IllegalArgumentException("bitmap size differs from the Mat's");
        }
        int channels = mat.channels();
        if (mat.depth() != CvType.CV_8U || (channels != 1 && channels != 3 && channels != 4)) {
            throw new IllegalArgumentException("only 8-bit gray, BGR or BGRA images are handled");
        }
        byte[] data = new byte[width * height * channels];
        Mat continuous = mat.isContinuous() ? mat : mat.clone();
        continuous.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int offset = i * channels;
            // Byte 0 is read as blue here, in BGR order, unlike OpenCV's matToBitmap, which reads
            // 3- and 4-channel Mats as RGB and RGBA.
            int blue = data[offset] & 0xff;
            int green = channels == 1 ? blue : data[offset + 1] & 0xff;
            int red = channels == 1 ? blue : data[offset + 2] & 0xff;
            int alpha = channels == 4 ? data[offset + 3] & 0xff : 0xff;
            pixels[i] = (alpha << 24) | (red << 16) | (green << 8) | blue;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
