// ImageProcess.getCroppedBitmap: the perspective crop of a four-cornered area into an upright
// bitmap. Pixels are read and the result made through JNI calls on android.graphics.Bitmap, so
// the same code runs on a device and on a desktop JVM that hosts the Android classes.
#include <jni.h>
#include <cmath>
#include <vector>
#include <algorithm>

namespace {

struct Homography {
    // Maps the unit square (u, v) onto the quad: (0,0) top-left, (1,0) top-right,
    // (1,1) bottom-right, (0,1) bottom-left.
    double a, b, c, d, e, f, g, h;

    Homography(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3) {
        double dx1 = x1 - x2, dx2 = x3 - x2, dx3 = x0 - x1 + x2 - x3;
        double dy1 = y1 - y2, dy2 = y3 - y2, dy3 = y0 - y1 + y2 - y3;
        double den = dx1 * dy2 - dx2 * dy1;
        if ((dx3 == 0 && dy3 == 0) || den == 0) {
            g = h = 0;
        } else {
            g = (dx3 * dy2 - dx2 * dy3) / den;
            h = (dx1 * dy3 - dx3 * dy1) / den;
        }
        a = x1 - x0 + g * x1;
        b = x3 - x0 + h * x3;
        c = x0;
        d = y1 - y0 + g * y1;
        e = y3 - y0 + h * y3;
        f = y0;
    }

    void map(double u, double v, double &x, double &y) const {
        double w = g * u + h * v + 1.0;
        x = (a * u + b * v + c) / w;
        y = (d * u + e * v + f) / w;
    }
};

inline int channel(int color, int shift) {
    return (color >> shift) & 0xff;
}

// Bilinear sample at (x, y) in pixel-centre coordinates, edges repeated.
int sample(const std::vector<jint> &pixels, int width, int height, double x, double y) {
    x = std::min(std::max(x, 0.0), (double) (width - 1));
    y = std::min(std::max(y, 0.0), (double) (height - 1));
    int x0 = (int) x, y0 = (int) y;
    int x1 = std::min(x0 + 1, width - 1), y1 = std::min(y0 + 1, height - 1);
    double fx = x - x0, fy = y - y0;
    int p00 = pixels[y0 * width + x0], p10 = pixels[y0 * width + x1];
    int p01 = pixels[y1 * width + x0], p11 = pixels[y1 * width + x1];
    int result = 0;
    for (int shift = 0; shift < 32; shift += 8) {
        double top = channel(p00, shift) * (1 - fx) + channel(p10, shift) * fx;
        double bottom = channel(p01, shift) * (1 - fx) + channel(p11, shift) * fx;
        int value = (int) std::lround(top * (1 - fy) + bottom * fy);
        result |= (std::min(std::max(value, 0), 255) << shift);
    }
    return result;
}

}  // namespace

extern "C" JNIEXPORT jobject JNICALL
Java_dalrotix_nemonicscan_imageprocessor_ImageProcess_getCroppedBitmap(
        JNIEnv *env, jobject, jobject input,
        jfloat lx, jfloat ly, jfloat rx, jfloat uy, jfloat ux, jfloat uy_, jfloat dx, jfloat dy) {
    // Corners as PrinterUtils.cropAndScale passes them: top-left (lx, ly), top-right (rx, uy),
    // bottom-left (ux, uy_), bottom-right (dx, dy).
    jclass bitmapClass = env->FindClass("android/graphics/Bitmap");
    jint width = env->CallIntMethod(input, env->GetMethodID(bitmapClass, "getWidth", "()I"));
    jint height = env->CallIntMethod(input, env->GetMethodID(bitmapClass, "getHeight", "()I"));
    if (width <= 0 || height <= 0) {
        return nullptr;
    }

    jintArray sourceArray = env->NewIntArray(width * height);
    env->CallVoidMethod(input, env->GetMethodID(bitmapClass, "getPixels", "([IIIIIII)V"),
                        sourceArray, 0, width, 0, 0, width, height);
    if (env->ExceptionCheck()) {
        return nullptr;
    }
    std::vector<jint> source(width * height);
    env->GetIntArrayRegion(sourceArray, 0, width * height, source.data());
    env->DeleteLocalRef(sourceArray);

    double topEdge = std::hypot(rx - lx, uy - ly);
    double bottomEdge = std::hypot(dx - ux, dy - uy_);
    double leftEdge = std::hypot(ux - lx, uy_ - ly);
    double rightEdge = std::hypot(dx - rx, dy - uy);
    int outWidth = std::max(1, (int) std::lround(std::max(topEdge, bottomEdge)));
    int outHeight = std::max(1, (int) std::lround(std::max(leftEdge, rightEdge)));

    Homography homography(lx, ly, rx, uy, dx, dy, ux, uy_);
    std::vector<jint> result((size_t) outWidth * outHeight);
    for (int y = 0; y < outHeight; y++) {
        double v = (y + 0.5) / outHeight;
        for (int x = 0; x < outWidth; x++) {
            double u = (x + 0.5) / outWidth;
            double sx, sy;
            homography.map(u, v, sx, sy);
            result[(size_t) y * outWidth + x] = sample(source, width, height, sx - 0.5, sy - 0.5);
        }
    }

    jintArray resultArray = env->NewIntArray(outWidth * outHeight);
    env->SetIntArrayRegion(resultArray, 0, outWidth * outHeight, result.data());

    jclass configClass = env->FindClass("android/graphics/Bitmap$Config");
    jobject argb8888 = env->GetStaticObjectField(configClass,
            env->GetStaticFieldID(configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jmethodID create = env->GetStaticMethodID(bitmapClass, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return env->CallStaticObjectMethod(bitmapClass, create, resultArray, outWidth, outHeight, argb8888);
}
