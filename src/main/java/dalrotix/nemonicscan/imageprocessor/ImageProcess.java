/*
 * Turns an image file into a processed ARGB_8888 Bitmap with OpenCV: an ImageFilter with a
 * threshold, Gaussian adaptive thresholding, a median-blur text enhancement, or a FilterPipeline.
 * A native crop method is also offered. Each filter method reads the file with imread, returns
 * null when nothing decodes, and converts the final Mat to a Bitmap. The native libraries load
 * when the class initializes, and getInstance hands out one shared instance created through a
 * holder class.
 */
package dalrotix.nemonicscan.imageprocessor;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import filter.FilterPipeline;
import filter.ImageFilter;

public class ImageProcess {

    static {
        // Runs once at class initialization, so the native method and the OpenCV calls are usable
        // before getInstance returns.
        System.loadLibrary("opencv_java4");
        System.loadLibrary("native-lib");
    }

    public native Bitmap getCroppedBitmap(Bitmap inputBitmap, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4);

    public Bitmap applyImageFilter(String imagePath, int threshold) {
        ImageFilter imageFilter = new ImageFilter();
        // imread decodes to a 3-channel BGR Mat by default; a missing or undecodable file yields
        // an empty Mat, hence the null return.
        Mat mat = Imgcodecs.imread(imagePath);
        if (mat.empty()) {
            return null;
        }
        Mat imgFiltered = imageFilter.apply(mat, threshold);
        // The Bitmap takes its size from the filtered Mat, because matToBitmap needs matching
        // dimensions.
        Bitmap filteredBitmap = Bitmap.createBitmap(imgFiltered.cols(), imgFiltered.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(imgFiltered, filteredBitmap);

        mat.release();
        imgFiltered.release();

        return filteredBitmap;
    }

    public Bitmap adaptiveThreshold(String imagePath, int blockSize) {
        // adaptiveThreshold needs an odd block size of at least 3: 1 or 4 returns null, 15
        // proceeds.
        if (blockSize <= 1 || blockSize % 2 != 1)
            return null;
        Mat mat = Imgcodecs.imread(imagePath);
        if (mat.empty()) {
            return null;
        }
        Mat graySrc = new Mat();
        Imgproc.cvtColor(mat, graySrc, Imgproc.COLOR_BGR2GRAY);

        Mat blurred = new Mat();
        // The blur kernel reuses blockSize, which the check above guarantees is odd; sigma is
        // fixed at 1.5.
        Imgproc.GaussianBlur(graySrc, blurred, new Size(blockSize, blockSize), 1.5);

        Mat imgFiltered = new Mat();
        // c is subtracted from the Gaussian-weighted local mean: a pixel becomes 255 only when
        // brighter than that mean minus 2, else 0.
        double c = 2.0;
        Imgproc.adaptiveThreshold(blurred, imgFiltered, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, blockSize, c);

        Bitmap filteredBitmap = Bitmap.createBitmap(imgFiltered.cols(), imgFiltered.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(imgFiltered, filteredBitmap);
        mat.release();
        graySrc.release();
        blurred.release();
        imgFiltered.release();

        return filteredBitmap;
    }

    public Bitmap enhanceText(String imagePath) {
        Mat mat = Imgcodecs.imread(imagePath);
        if (mat.empty()) {
            return null;
        }

        Mat graySrc = new Mat();
        Imgproc.cvtColor(mat, graySrc, Imgproc.COLOR_BGR2GRAY);

        Mat diffSrc1 = new Mat(), diffSrc2 = new Mat(), diffSrc3 = new Mat(), diffSrc4 = new Mat();
        Mat blurredSrc1 = new Mat(), blurredSrc2 = new Mat(), blurredSrc3 = new Mat(), blurredSrc4 = new Mat();

        // four chained passes, each result combined with its own input
        Imgproc.medianBlur(graySrc, blurredSrc1, 81);
        Core.absdiff(graySrc, blurredSrc1, diffSrc1);
        Imgproc.medianBlur(blurredSrc1, blurredSrc2, 81);
        Core.absdiff(blurredSrc1, blurredSrc2, diffSrc2);
        // Each blurred Mat is released once both its own blur and its diff have used it.
        blurredSrc1.release();
        Imgproc.medianBlur(blurredSrc2, blurredSrc3, 81);
        Core.absdiff(blurredSrc2, blurredSrc3, diffSrc3);
        blurredSrc2.release();
        Imgproc.medianBlur(blurredSrc3, blurredSrc4, 81);
        Core.absdiff(blurredSrc3, blurredSrc4, diffSrc4);
        blurredSrc3.release();
        blurredSrc4.release();

        graySrc.release();

        Mat imgSharp1 = new Mat();
        Mat imgSharp2 = new Mat();
        double ALPHA0 = 5.0;
        double BETA0 = 4.0;

        // imgSharp1 = 5 * diffSrc1 + 4 * diffSrc2 + 0.
        Core.addWeighted(diffSrc1, ALPHA0, diffSrc2, BETA0, 0, imgSharp1);
        // addWeighted and add saturate on 8-bit Mats, so sums clip rather than wrap: diffs of 40
        // and 20 give 5*40 + 4*20 = 280, stored as 255.
        Core.add(imgSharp1, diffSrc3, imgSharp2);
        Core.add(imgSharp2, diffSrc4, imgSharp1);
        // Inverting turns strong detail dark and flat background light, so text ends up dark on a
        // light page.
        Core.bitwise_not(imgSharp1, imgSharp1);
        // With THRESH_OTSU the 0 threshold is ignored; Otsu picks one from the histogram, and
        // pixels above it become 255.
        Imgproc.threshold(imgSharp1, imgSharp1, 0, 255, Imgproc.THRESH_OTSU);

        Bitmap filteredBitmap = Bitmap.createBitmap(imgSharp1.cols(), imgSharp1.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(imgSharp1, filteredBitmap);

        return filteredBitmap;
    }

    public Bitmap applyFilterPipeline(String imagePath) {
        FilterPipeline filterPipeline = new FilterPipeline();
        Mat mat = Imgcodecs.imread(imagePath);
        if (mat.empty()) {
            return null;
        }
        Mat imgFiltered = filterPipeline.process(mat);
        Bitmap filteredBitmap = Bitmap.createBitmap(imgFiltered.cols(), imgFiltered.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(imgFiltered, filteredBitmap);

        mat.release();
        imgFiltered.release();

        return filteredBitmap;

    }

    /**
     * The JVM creates the instance on first access to ImageProcessHolder and runs class
     * initialization once, so creation is lazy and needs no explicit lock.
     */
    public static ImageProcess getInstance() {
        return ImageProcessHolder.instance;
    }

    private ImageProcess() {

    }

    private static class ImageProcessHolder {
        public static final ImageProcess instance = new ImageProcess();
    }
}
