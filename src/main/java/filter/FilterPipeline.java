/*
 * Turns a colour or gray image into black and white. toGray makes a gray copy, a 5x5 Gaussian blur
 * smooths noise, and Otsu's method picks the threshold from the histogram. Each intermediate Mat
 * is released as soon as the next one exists, and the caller owns the result.
 */
package filter;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * The fixed "B&W 2" pipeline: gray, denoise, then Otsu's threshold.
 */
public class FilterPipeline {

    /**
     * Returns a new Mat and leaves the input alone.
     */
    public Mat process(Mat src) {
        Mat gray = toGray(src);
        Mat denoised = new Mat();
        Imgproc.GaussianBlur(gray, denoised, new Size(5, 5), 0);
        gray.release();
        Mat result = new Mat();
        // With THRESH_OTSU the 0 passed as threshold is ignored; pixels above the chosen level
        // become 255 and the rest 0.
        Imgproc.threshold(denoised, result, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        denoised.release();
        return result;
    }

    /**
     * A gray copy of a BGR, BGRA or gray image.
     */
    static Mat toGray(Mat src) {
        Mat gray = new Mat();
        if (src.channels() == 3) {
            Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGR2GRAY);
        } else if (src.channels() == 4) {
            Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGRA2GRAY);
        } else {
            src.copyTo(gray);
        }
        return gray;
    }
}
