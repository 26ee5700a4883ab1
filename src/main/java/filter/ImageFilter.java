/*
 * Makes a black-and-white copy with a fixed cut: after graying, a pixel above the threshold
 * becomes 255 and any other becomes 0, so threshold 128 maps 128 to 0 and 129 to 255.
 */
package filter;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * The custom black-and-white filter: gray, then binary at the given threshold (0..255).
 */
public class ImageFilter {

    /**
     * Returns a new Mat and leaves the input alone.
     */
    public Mat apply(Mat src, int threshold) {
        Mat gray = FilterPipeline.toGray(src);
        Mat result = new Mat();
        Imgproc.threshold(gray, result, threshold, 255, Imgproc.THRESH_BINARY);
        gray.release();
        return result;
    }
}
