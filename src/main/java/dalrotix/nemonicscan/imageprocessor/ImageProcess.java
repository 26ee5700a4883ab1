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

/**
 * Single instance, created once on the first getInstance call when the holder class initializes.
 */
public class ImageProcess {

    static {
        // Both libraries load when the class initializes, before any method runs. If either is
        // missing, initialization fails.
        System.loadLibrary("opencv_java4");
        System.loadLibrary("native-lib");
    }

    public native Bitmap getCroppedBitmap(Bitmap inputBitmap, float lx,float ly, float rx, float uy, float ux, float uy_, float dx, float dy);

    public Bitmap applyImageFilter(String imagePath, int filterTypeIndex) {
        ImageFilter imageFilter = new ImageFilter();
        Mat mat = Imgcodecs.imread(imagePath);
        if (mat.empty()) {
            return null;
        }
        Mat imgFiltered = imageFilter.apply(mat, filterTypeIndex);
        Bitmap filteredBitmap = Bitmap.createBitmap(imgFiltered.cols(), imgFiltered.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(imgFiltered, filteredBitmap);

        mat.release();
        imgFiltered.release();

        return filteredBitmap;
    }

    public Bitmap adaptiveThreshold(String imagePath, int blockSize) {
        // blockSize must be odd and greater than 1, e.g. 3, 5 or 11. Otherwise null is returned
        // before the file is read.
        if (blockSize <= 1 || blockSize % 2 != 1)
            return null;
        Mat mat = Imgcodecs.imread(imagePath);
        if (mat.empty()) {
            return null;
        }
        Mat graySrc = new Mat();
        Imgproc.cvtColor(mat, graySrc, 6);

        Mat blurred = new Mat();
        Imgproc.GaussianBlur(graySrc, blurred, new Size(blockSize, blockSize), 1.5);

        Mat imgFiltered = new Mat();
        double c = 2.0;
        // A pixel becomes 255 when it exceeds its Gaussian-weighted neighbourhood mean minus c
        // (2). Otherwise it becomes 0.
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
        Imgproc.cvtColor(mat, graySrc, 6);

        Mat dilateSrc1 = new Mat(), dilateSrc2 = new Mat(), dilateSrc3 = new Mat(), dilateSrc4 = new Mat();
        Mat eroseSrc1 = new Mat(), eroseSrc2 = new Mat(), eroseSrc3 = new Mat(), eroseSrc4 = new Mat();

        // four chained passes, each result combined with its own input
        Imgproc.medianBlur(graySrc, eroseSrc1, 81);
        Core.absdiff(graySrc, eroseSrc1, dilateSrc1);
        Imgproc.medianBlur(eroseSrc1, eroseSrc2, 81);
        Core.absdiff(eroseSrc1, eroseSrc2, dilateSrc2);
        // Each intermediate is released only after it has fed both the next pass and its own
        // combine step.
        eroseSrc1.release();
        Imgproc.medianBlur(eroseSrc2, eroseSrc3, 81);
        Core.absdiff(eroseSrc2, eroseSrc3, dilateSrc3);
        eroseSrc2.release();
        Imgproc.medianBlur(eroseSrc3, eroseSrc4, 81);
        Core.absdiff(eroseSrc3, eroseSrc4, dilateSrc4);
        eroseSrc3.release();
        eroseSrc4.release();

        graySrc.release();

        Mat imgSharp1 = new Mat();
        Mat imgSharp2 = new Mat();
        double ALPHA0 = 5.0;
        double GAMMA0 = 4.0;

        // imgSharp1 = 5 * dilateSrc1 + 4 * dilateSrc2 + 0.
        Core.addWeighted(dilateSrc1, ALPHA0, dilateSrc2, GAMMA0, 0, imgSharp1);
        Core.add(imgSharp1, dilateSrc3, imgSharp2);
        Core.add(imgSharp2, dilateSrc4, imgSharp1);
        Core.bitwise_not(imgSharp1, imgSharp1);
        Imgproc.threshold(imgSharp1, imgSharp1, 0, 255, 8);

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

    public static ImageProcess getInstance() {
        return ImageProcessHolder.instance;
    }

    private ImageProcess() {

    }

    private static class ImageProcessHolder {
        public static final ImageProcess instance = new ImageProcess();
    }
}
