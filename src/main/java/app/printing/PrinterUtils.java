/*
 * Static helpers for the printing flow: preparing a cropped picture for print, saving and rotating
 * bitmaps, and reading or writing the last chosen printer in the default SharedPreferences. A
 * printer name carries its cartridge as a suffix after an underscore. getCartridgeType,
 * parseCartridgeColor and setLastPrinterName each turn that suffix into a type or color code, and
 * isLabel, isMini and isNotLabel build on getCartridgeType. The color codes produced here are the
 * ones AnalyticsTracker.logPrintEvent accepts.
 */
package app.printing;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import dalrotix.nemonicscan.imageprocessor.ImageProcess;

public class PrinterUtils {

    /**
     * corners must hold keys 0 to 3, given in a baseWidth by baseHeight coordinate space.
     * ImageProcess cuts that quad out of original, and the result is scaled to a print size. With
     * filter 0 the size comes from isSquare and rotation; otherwise it comes from the shape of the
     * cut-out.
     */
    public static Bitmap cropAndScale(SharedPreferences appPrefs, ImageProcess ip,
                                      Bitmap original, Map<Integer, PointF> corners,
                                      int baseWidth, int baseHeight, int filter,
                                      boolean isSquare, int rotation) {

        // Saves the corners in base coordinates, not bitmap pixels, together with the base size,
        // so they can be mapped again for a bitmap of any size. commit writes synchronously on the
        // calling thread.
        SharedPreferences.Editor appEditor = appPrefs.edit();

        appEditor.putBoolean("isCropPositionExisted",true);
        appEditor.putFloat("positionX1ForPictureCrop",corners.get(0).x);
        appEditor.putFloat("positionX2ForPictureCrop",corners.get(1).x);
        appEditor.putFloat("positionX3ForPictureCrop",corners.get(2).x);
        appEditor.putFloat("positionX4ForPictureCrop",corners.get(3).x);
        appEditor.putFloat("positionY1ForPictureCrop",corners.get(0).y);
        appEditor.putFloat("positionY2ForPictureCrop",corners.get(1).y);
        appEditor.putFloat("positionY3ForPictureCrop",corners.get(2).y);
        appEditor.putFloat("positionY4ForPictureCrop",corners.get(3).y);
        appEditor.putInt("pictureCropWidth",baseWidth);
        appEditor.putInt("pictureCropHeight",baseHeight);
        appEditor.commit();

        // Converts base coordinates to bitmap pixels. With an original 4000 wide and a baseWidth
        // of 1000, xRatio is 4, and a corner at x 250 lands at 1000.
        float xRatio = (float) original.getWidth() / baseWidth;
        float yRatio = (float) original.getHeight() / baseHeight;

        float x1 = (corners.get(0).x) * xRatio;
        float x2 = (corners.get(1).x) * xRatio;
        float x3 = (corners.get(2).x) * xRatio;
        float x4 = (corners.get(3).x) * xRatio;
        float y1 = (corners.get(0).y) * yRatio;
        float y2 = (corners.get(1).y) * yRatio;
        float y3 = (corners.get(2).y) * yRatio;
        float y4 = (corners.get(3).y) * yRatio;

        Bitmap tempBitmap = ip.getCroppedBitmap(original, x1, y1, x2, y2, x3, y3, x4, y4);

        // Evaluates to 2266, the long side of a non-square box, while 1700 is the short side.
        float maxWidthHeight = Math.max(2266, 1700);
        float width = Math.max(Math.abs(x2-x1), Math.abs(x3-x1));
        float height = Math.max(Math.abs(y2-y1), Math.abs(y3-y1));
        // The cut-out's own aspect ratio, width over height, drives both the shape choice below
        // and the final fit.
        float cropRatio = (float) tempBitmap.getWidth() / tempBitmap.getHeight();
        //Restrict the ratio
        if (filter == 0) {
            if (isSquare) {
                width = 1700;
                height = 1700;
            } else {
                // Rotation 90 or 270 gives a 1700 by 2266 box; any other value gives 2266 by 1700.
                if (rotation == 90 || rotation == 270) {
                    //Portrait
                    width = 1700;
                    height = maxWidthHeight;
                } else {
                    width = maxWidthHeight;
                    height = 1700;
                }
            }
        } else {
            // A ratio within 15 percent of square, between about 0.87 and 1.15, falls through to a
            // 1700 square box.
            if (cropRatio > 1.15f) {
                //Landscape
                width = maxWidthHeight;
                height = 1700;
            } else if (cropRatio < 1/1.15f) {
                //Portrait
                width = 1700;
                height = maxWidthHeight;
            } else {
                width = 1700;
                height = 1700;
            }
        }
        // Shrinks one side of the box so the output keeps the cut-out's ratio. For a cut-out ratio
        // of 2.0 in a 2266 by 1700 box, printRatio is about 1.33, so height becomes 2266 / 2.0 =
        // 1133 and the output is 2266 by 1133.
        float printRatio = width / height;
        if (cropRatio > printRatio) {
            //Landscape limitation - reduce height
            height = (int)(width / cropRatio);
        } else if (cropRatio < printRatio) {
            //Portrait limitation - reduce width
            width = (int)(height * cropRatio);
        }

        //And scale to fit
        return Bitmap.createScaledBitmap(tempBitmap, (int)width, (int)height, true);

    }

    /**
     * Draws the view at its current laid-out size. If the view has not been measured, its width or
     * height is zero, createBitmap throws, and the caught exception leaves the result null. A null
     * view also gives null.
     */
    public static Bitmap captureView(View v)
    {
        Bitmap bitmap = null;
        if (v != null) {
            try {
                bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                v.draw(canvas);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Returns an empty string when no printer has been saved.
     */
    public static String getLastPrinterMac(Context context) {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return appPrefs.getString("lastSelectedPrinterMacAdr", "");
    }

    /**
     * Returns -1 when no color has been saved.
     */
    public static int getLastCartridgeColor(Context context) {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return appPrefs.getInt("lastSelectedPrinterCartridgeColor", -1);
    }

    /**
     * Only the text after the last underscore counts, so "X_Yellow" and "X_y" both give 1. Color
     * words and letters match in any case, but the L and m codes are case sensitive, so "X_l1"
     * gives -1. Null, empty or underscore-free names also give -1.
     */
    public static int parseCartridgeColor(String printer) {
        if (printer != null) {
            if (!printer.isEmpty()) {
                if (printer.contains("_")) {
                    String[] tokens = printer.split("_");
                    String suffix = tokens[tokens.length - 1];
                    //not null or empty, so try to decode
                    if (suffix.equalsIgnoreCase("YELLOW") || suffix.equalsIgnoreCase("Y")) return 1;
                    if (suffix.equalsIgnoreCase("GREEN") || suffix.equalsIgnoreCase("G")) return 2;
                    if (suffix.equalsIgnoreCase("BLUE") || suffix.equalsIgnoreCase("B")) return 3;
                    if (suffix.equalsIgnoreCase("PINK") || suffix.equalsIgnoreCase("P")) return 7;
                    if (suffix.equalsIgnoreCase("WHITE") || suffix.equalsIgnoreCase("W")) return 0;
                    if (suffix.compareTo("L1") == 0 || suffix.compareTo("m1") == 0) return 13;
                    if (suffix.compareTo("L2") == 0 || suffix.compareTo("m2") == 0) return 12;
                    if (suffix.compareTo("L3") == 0 || suffix.compareTo("m3") == 0) return 10;
                    if (suffix.compareTo("L4") == 0 || suffix.compareTo("m4") == 0) return 6;
                }
            }
        }
        return -1; //Nothing found
    }

    public static String getLastPrinterName(Context context) {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return appPrefs.getString("lastSelectedPrinterName", "");
    }

    /**
     * printerName must not be null. The suffix is looked for anywhere in the name, case sensitive.
     * Sticker colors are tested first, so a name holding both "_B" and "_L1" counts as type 0.
     * Unmatched names give -1.
     */
    public static int getCartridgeType(String printerName) {
        //0 regular (sticker)
        //1 label
        //2 "mini" sticker
        if (printerName.contains("_W") || printerName.contains("_WHITE") || printerName.contains("_Y") || printerName.contains("_YELLOW") ||
                printerName.contains("_G") || printerName.contains("_GREEN") || printerName.contains("_B") || printerName.contains("_BLUE") ||
                printerName.contains("_P") || printerName.contains("_PINK")) {
            return 0;
        } else if (printerName.contains("_L1") || printerName.contains("_L2") || printerName.contains("_L3") || printerName.contains("_L4")) {
            return 1;
        } else if (printerName.contains("_m1") || printerName.contains("_m2") || printerName.contains("_m3") || printerName.contains("_m4")) {
            return 2;
        } else {
            return -1;
        }
    }

    /**
     * Formats the current time to the second with the default locale and time zone, so two calls
     * within the same second return the same text.
     */
    public static String currentTimestamp() {
        Date date = new Date(System.currentTimeMillis());
        return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(date);
    }

    /**
     * Recycles src after making the rotated copy, so callers must not use src again. A turn that
     * hands back src itself (0 or 360 degrees) keeps it. A null or already recycled src gives
     * null.
     */
    public static Bitmap rotateBitmap(Bitmap src, float degree) {
        Bitmap rotateBitmap = null;
        if (src != null){
            if (!src.isRecycled()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                // The new bitmap covers the whole source. For 90 or 270 degrees its width and
                // height are swapped, and the filter flag smooths the resampled pixels.
                rotateBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                if (rotateBitmap != src) {
                    src.recycle();
                }
            }
        }

        return rotateBitmap;
    }

    /**
     * filepath must end with a separator, because file names are appended to it directly. The
     * .nomedia file keeps media scanners out of the folder. Failures of mkdirs or .nomedia do not
     * stop the write. Returns false when opening or writing the PNG throws or the encoding fails.
     */
    public static boolean saveBitmap(Bitmap croppedPicture, String filepath, String filename) {
        File dir = new File(filepath);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        File pic = new File(filepath + ".nomedia");
        if(!pic.exists()) {
            try {
                pic.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String filenameWithPath = filepath + filename;
        FileOutputStream fileOutStream;
        try {
            fileOutStream = new FileOutputStream(filenameWithPath);
            // The quality value of 100 has no effect on PNG, which is lossless.
            boolean written = croppedPicture.compress(Bitmap.CompressFormat.PNG, 100, fileOutStream);
            fileOutStream.close();

            return written;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * commit blocks until the address is written.
     */
    public static void setLastPrinterMac(Context context, String address) {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor appEditor = appPrefs.edit();
        appEditor.putString("lastSelectedPrinterMacAdr", address);
        appEditor.commit();
    }

    private static void setLastCartridgeColor(Context context, int position) {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor appEditor = appPrefs.edit();
        appEditor.putInt("lastSelectedPrinterCartridgeColor", position);
        appEditor.commit();
    }

    /**
     * Saves the name first, then derives a color code from its suffix and saves that too, storing
     * -1 when nothing matches.
     */
    public static void setLastPrinterName(Context context, String name) {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor appEditor = appPrefs.edit();
        appEditor.putString("lastSelectedPrinterName", name);
        appEditor.commit();
        int index = -1;
        // Label and mini codes are tested here before the sticker colors, the reverse of
        // getCartridgeType's order; this matters only for a name holding both kinds of suffix.
        if (name.contains("_L1") || name.contains("_m1")) {
            index = 13;
        } else if (name.contains("_L2") || name.contains("_m2")) {
            index = 12;
        } else if (name.contains("_L3") || name.contains("_m3")) {
            index = 10;
        } else if (name.contains("_L4") || name.contains("_m4")) {
            index = 6;
        } else if (name.contains("_W") || name.contains("_WHITE")) {
            index = 0;
        } else if (name.contains("_Y") || name.contains("_YELLOW")) {
            index = 1;
        } else if (name.contains("_G") || name.contains("_GREEN")) {
            index = 2;
        } else if (name.contains("_B") || name.contains("_BLUE")) {
            // "Printer_BLUE" fails the earlier tests and stops here at "_B", giving 3.
            index = 3;
        } else if (name.contains("_P") || name.contains("_PINK")) {
            index = 7;
        }
        setLastCartridgeColor(context, index);
    }

    public static boolean isLabel(String printerName) {
        return (getCartridgeType(printerName) == 1);
    }

    public static boolean isMini(String printerName) {
        return (getCartridgeType(printerName) == 2);
    }

    /**
     * Also true for names of unknown type, for which getCartridgeType gives -1.
     */
    public static boolean isNotLabel(String printerName) {
        return (getCartridgeType(printerName) != 1);
    }
}
