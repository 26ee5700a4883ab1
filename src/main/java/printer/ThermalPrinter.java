/*
 * Builds a sequence of printer command bytes in an in-memory buffer. The constructor creates the
 * buffer and appends an initialization sequence, and each public command method appends its own
 * byte sequence to the same stream. Images go through printImage, which writes an eight-byte
 * raster header followed by rows that toMonochromeBytes packs at one bit per pixel. scaleBitmap is
 * a separate step that returns a resized copy using cubic interpolation over a 4×4 neighbourhood
 * and writes nothing to the buffer. Every command method writes to output, so createBuffer must
 * have run first, and clearBuffer or createBuffer discards everything queued so far.
 */
package printer;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ThermalPrinter {

    // Fixed-point factor tables (1024 = 1.0)
    private static int[] increasingFactors = {1024, 1032, 1040, 1048, 1056, 1065, 1073, 1081, 1090, 1098, 1107, 1116, 1124, 1133, 1142,
            1151, 1160, 1169, 1178, 1187, 1197, 1206, 1216, 1225, 1235, 1245, 1254, 1264, 1274, 1284, 1294, 1305, 1315,
            1325, 1336, 1347, 1357, 1368, 1379, 1390, 1401, 1412, 1423, 1435, 1446, 1458, 1470, 1482, 1494, 1506, 1518,
            1530, 1543, 1555, 1568, 1580, 1593, 1606, 1620, 1633, 1646, 1660, 1674, 1687, 1701, 1716, 1730, 1744, 1759,
            1774, 1788, 1804, 1819, 1834, 1850, 1865, 1881, 1897, 1913, 1930, 1946, 1963, 1980, 1997, 2015, 2032, 2050,
            2068, 2086, 2105, 2123, 2142, 2161, 2180, 2200, 2220, 2240, 2260, 2280, 2301, 2322, 2343, 2365, 2387, 2409,
            2431, 2454, 2477, 2500, 2524, 2548, 2572, 2597, 2622, 2647, 2672, 2698, 2725, 2751, 2778, 2806, 2834, 2862,
            2891, 2920, 2949, 2979, 3010, 3041, 3072, 3104, 3136, 3169, 3203, 3237, 3271, 3306, 3342, 3378, 3415, 3452,
            3490, 3529, 3568, 3609, 3649, 3691, 3733, 3776, 3820, 3864, 3910, 3956, 4003, 4051, 4100, 4150, 4201, 4253,
            4306, 4360, 4415, 4471, 4529, 4587, 4647, 4708, 4771, 4835, 4900, 4967, 5035, 5105, 5176, 5249, 5324, 5401,
            5479, 5560, 5642, 5727, 5814, 5903, 5994, 6088, 6184, 6283, 6385, 6489, 6597, 6708, 6822, 6939, 7060, 7184,
            7313, 7446, 7582, 7724, 7870, 8021, 8177, 8339, 8506, 8680, 8860, 9047, 9241, 9442, 9652, 9870, 10097,
            10334, 10582, 10840, 11110, 11392, 11688, 11999, 12325, 12667, 13028, 13408, 13810, 14234, 14683, 15160,
            15666, 16205, 16780, 17394, 18053, 18760, 19521, 20344, 21235, 22203, 23260, 24417, 25690, 27096, 28660,
            30407, 32372, 34599, 37145, 40082, 43509, 47559, 52419, 58359, 65784, 75330, 88059, 105878, 130048};
    private static int[] decreasingFactors = {1024, 1016, 1008, 1000, 993, 985, 977, 970, 962, 955, 947, 940, 933, 925, 918, 911, 904,
            897, 890, 883, 876, 869, 862, 856, 849, 842, 836, 829, 823, 816, 810, 803, 797, 791, 784, 778, 772, 766,
            760, 754, 748, 742, 736, 730, 724, 718, 713, 707, 701, 696, 690, 684, 679, 673, 668, 662, 657, 652, 646,
            641, 636, 631, 625, 620, 615, 610, 605, 600, 595, 590, 585, 580, 575, 570, 565, 561, 556, 551, 546, 542,
            537, 532, 528, 523, 519, 514, 509, 505, 501, 496, 492, 487, 483, 479, 474, 470, 466, 462, 457, 453, 449,
            445, 441, 437, 433, 429, 425, 421, 417, 413, 409, 405, 401, 397, 393, 389, 386, 382, 378, 374, 370, 367,
            363, 359, 356, 352, 348, 345, 341, 338, 334, 331, 327, 324, 320, 317, 313, 310, 307, 303, 300, 296, 293,
            290, 286, 283, 280, 277, 273, 270, 267, 264, 261, 257, 254, 251, 248, 245, 242, 239, 236, 233, 230, 227,
            224, 221, 218, 215, 212, 209, 206, 203, 200, 197, 195, 192, 189, 186, 183, 180, 178, 175, 172, 169, 167,
            164, 161, 159, 156, 153, 151, 148, 145, 143, 140, 137, 135, 132, 130, 127, 125, 122, 120, 117, 115, 112,
            110, 107, 105, 102, 100, 97, 95, 93, 90, 88, 85, 83, 81, 78, 76, 74, 71, 69, 67, 64, 62, 60, 58, 55, 53, 51,
            49, 47, 44, 42, 40, 38, 36, 33, 31, 29, 27, 25, 23, 21, 19, 16, 14, 12, 10, 8, 6, 4, 2, 0};
    /**
     * Holds every command byte queued so far. It is null until createBuffer runs, and each command
     * method appends to it.
     */
    ByteArrayOutputStream output = null;
    private int state = 0;
    public int alignment = 0;
    public int density = 128;
    public boolean autoFeed = true;
    public boolean cutAfterPrint = true;
    public int copies = 1;
    public int offset = 0;
    public int lineFeed = 0;
    private int maxDensity = 15;
    private int[] toneCurve = new int[] { 0,32,55,76,91,100,114,129,144,159,174,189,204,219,232,242,250,255 };

    /**
     * createBuffer has to run before initializePrinter, because the latter writes into the stream
     * the former creates. A new instance therefore starts with the two initialization bytes
     * already queued.
     */
    public ThermalPrinter(String address) throws IOException {
        createBuffer();
        initializePrinter();
    }

    public void clearBuffer() {
        // reset keeps the same stream but drops everything, including the initialization bytes
        // queued by the constructor. Call initializePrinter again if the buffer must start with
        // them.
        this.output.reset();
    }

    /**
     * Packs the top-left width × height region into rows of bits, most significant bit first,
     * where 1 is a black dot. Each row is padded to whole bytes, and rows follow one another
     * without gaps.
     */
    private byte[] toMonochromeBytes(Bitmap bitmap, int width, int height) {
        int[] pixels = new int[width * height];
        // Rounds up so a partial byte holds the last pixels: width 10 gives 2 bytes, and the last
        // 6 bits of the second byte stay 0, i.e. white.
        int bytesPerRow = (width + 7) / 8;
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] monoData = new byte[bytesPerRow * height];
        int bitPosition = 128;
        int currentByte = 0;

        for (int row = 0; row < height; row++) {
            bitPosition = 128;
            currentByte = 0;

            for (int col = 0; col < width; col++) {
                int pixelColor = pixels[(row * width) + col];
                // Alpha is dropped for the threshold, but the pixelColor != 0 test still sees it,
                // so 0x00000000 stays white while opaque 0xFF000000 prints black. The threshold
                // compares the packed RGB value, so red dominates: 0xC10000 counts as white while
                // 0xBFFFFF counts as black.
                int rgb = pixelColor & 0xFFFFFF;
                
                // Pixels that are zero or whose RGB value is at least 0xC0C0C0 become white (bit 0),
                // all others black (bit 1)
                boolean isBlack = (pixelColor != 0) && (rgb < 0xC0C0C0);
                if (isBlack) {
                    currentByte |= bitPosition;
                } else {
                    currentByte &= ~bitPosition;
                }

                bitPosition >>= 1;
                // After the eighth pixel the byte is complete, and col / 8 is its index within the
                // row; for example, col 7 stores byte 0.
                if (bitPosition == 0) {
                    monoData[(row * bytesPerRow) + (col / 8)] = (byte) currentByte;
                    bitPosition = 128;
                    currentByte = 0;
                }
            }

            // A row whose width is not a multiple of 8 ends with a partial byte. It goes into the
            // row's last byte with its unused low bits still 0.
            if (bitPosition != 128) {
                monoData[(row * bytesPerRow) + (bytesPerRow - 1)] = (byte) currentByte;
            }
        }

        return monoData;
    }

    public void setCharacterSpacing(int spacing) throws IOException {
        byte[] command = new byte[]{ 27, 67, 1 };
        // The cast keeps only the low 8 bits, so a spacing of 300 is sent as 44.
        command[2] = (byte) spacing;
        output.write(command);
    }

    public void cutPaper() throws IOException {
        byte[] command = new byte[]{ 27, 105 };
        output.write(command);
    }

    public void setPrintFlag(boolean flag) throws IOException {
        byte[] flagCommand = new byte[]{ 27, 108, 0 };
        // The third byte is the ASCII digit '1' or '0' rather than a raw 1 or 0.
        if (flag) {
            flagCommand[2] = 49;
        } else {
            flagCommand[2] = 48;
        }
        output.write(flagCommand);
    }

    public void printImage(Bitmap bitmap, int width, int height) throws IOException {
        // Sizes larger than the bitmap are clamped. Smaller ones crop to the top-left corner,
        // because toMonochromeBytes reads from pixel (0, 0).
        if (width > bitmap.getWidth()) {
            width = bitmap.getWidth();
        }
        if (height > bitmap.getHeight()) {
            height = bitmap.getHeight();
        }

        int bytesPerRow = (width + 7) / 8;
        System.out.printf("width=%d height=%d\n", bytesPerRow, height);
        
        // The eight-byte header holds three command bytes, a mode byte of 0, the row width in
        // bytes and the height in dots, each size written low byte first. A width of 576 pixels
        // gives 72 bytes, written 72, 0, and a height of 300 is written 44, 1. Byte widths or
        // heights of 65536 or more do not fit in two bytes.
        byte[] imageCommand = new byte[8];
        imageCommand[0] = 29;
        imageCommand[1] = 118;
        imageCommand[2] = 48;
        imageCommand[3] = 0;
        imageCommand[4] = (byte) (bytesPerRow % 256);
        imageCommand[5] = (byte) (bytesPerRow / 256);
        imageCommand[6] = (byte) (height % 256);
        imageCommand[7] = (byte) (height / 256);
        
        output.write(imageCommand);

        // The data must follow the header directly and be exactly bytesPerRow × height bytes,
        // matching the sizes the header announced.
        byte[] imageData = toMonochromeBytes(bitmap, width, height);
        Log.d("Sam4sBuilder", "addImage:createRawMonochromeData");
        output.write(imageData);
    }

    public void initializePrinter() throws IOException {
        byte[] initCommand = new byte[]{ 27, 64 };
        output.write(initCommand);
    }

    public void setDefaultMode() throws IOException {
        byte[] defaultCommand = new byte[]{ 27, 80 };
        output.write(defaultCommand);
    }

    /**
     * Each target pixel maps to a source position, and the 4×4 block of source pixels around it is
     * combined with weights taken from the fractional part of that position. Every output pixel is
     * opaque.
     */
    public Bitmap scaleBitmap(Bitmap source, int targetWidth, int targetHeight) {
        float[] weightsY = new float[4];
        float[] weightsX = new float[4];
        int[] sourceColumns = new int[4];
        int[] sourceRowStarts = new int[4];
        int[] colorValues = new int[12];
        int[] windowChannels = new int[48];

        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        float scaleX = (float)sourceWidth / (float)targetWidth;
        float scaleY = (float)sourceHeight / (float)targetHeight;
        int[] sourcePixels = new int[(sourceWidth * sourceHeight)];
        int[] targetPixels = new int[(targetWidth * targetHeight)];
        source.getPixels(sourcePixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());

        for (int ty = 0; ty < targetHeight; ty++) {
            for (int tx = 0; tx < targetWidth; tx++) {
                // Integer division picks the source pixel at or left of the mapped position. For
                // source width 100, target width 40 and tx 3: srcX = 300 / 40 = 7, tx × scaleX =
                // 7.5, so dx = 0.5.
                int srcX = (sourceWidth * tx) / targetWidth;
                int srcY = (sourceHeight * ty) / targetHeight;
                float dx = (tx * scaleX) - srcX;
                float dy = (ty * scaleY) - srcY;
                
                // Calculate interpolation weights
                weightsX[0] = ((((3.0f - dx) * dx) - 2.0f) * dx) / 6.0f;
                weightsX[1] = (((((dx - 2.0f) * dx) - 1.0f) * dx) + 2.0f) / 2.0f;
                weightsX[2] = (((1.0f - dx) * dx) + 2.0f) * dx / 2.0f;
                weightsX[3] = ((dx * dx) - 1.0f) * dx / 6.0f;
                
                // Same formulas as weightsX: cubic Lagrange weights for samples at offsets -1, 0,
                // 1 and 2, summing to 1. dy = 0 gives 0, 1, 0, 0, so a source pixel is copied
                // unchanged, and dy = 0.5 gives -0.0625, 0.5625, 0.5625, -0.0625. The negative
                // outer weights can push a result outside 0 to 255, which is why each channel is
                // clamped below.
                weightsY[0] = ((((3.0f - dy) * dy) - 2.0f) * dy) / 6.0f;
                weightsY[1] = (((((dy - 2.0f) * dy) - 1.0f) * dy) + 2.0f) / 2.0f;
                weightsY[2] = (((1.0f - dy) * dy) + 2.0f) * dy / 2.0f;
                weightsY[3] = ((dy * dy) - 1.0f) * dy / 6.0f;

                // Fixed-point weights scaled by 1024
                int weight00 = (int)(weightsX[0] * weightsY[0] * 1024.0f);
                int weight01 = (int)(weightsX[0] * weightsY[1] * 1024.0f);
                int weight02 = (int)(weightsX[0] * weightsY[2] * 1024.0f);
                int weight03 = (int)(weightsX[0] * weightsY[3] * 1024.0f);
                int weight10 = (int)(weightsX[1] * weightsY[0] * 1024.0f);
                int weight11 = (int)(weightsX[1] * weightsY[1] * 1024.0f);
                int weight12 = (int)(weightsX[1] * weightsY[2] * 1024.0f);
                int weight13 = (int)(weightsX[1] * weightsY[3] * 1024.0f);
                int weight20 = (int)(weightsX[2] * weightsY[0] * 1024.0f);
                int weight21 = (int)(weightsX[2] * weightsY[1] * 1024.0f);
                int weight22 = (int)(weightsX[2] * weightsY[2] * 1024.0f);
                int weight23 = (int)(weightsX[2] * weightsY[3] * 1024.0f);
                int weight30 = (int)(weightsX[3] * weightsY[0] * 1024.0f);
                int weight31 = (int)(weightsX[3] * weightsY[1] * 1024.0f);
                int weight32 = (int)(weightsX[3] * weightsY[2] * 1024.0f);
                int weight33 = (int)(weightsX[3] * weightsY[3] * 1024.0f);

                // Calculate source pixel indices
                sourceColumns[1] = srcX;
                // sourceRowStarts are y × sourceWidth, so a pixel index is a row start plus a
                // column.
                sourceColumns[2] = srcX + 1;
                sourceColumns[3] = srcX + 2;
                sourceColumns[0] = srcX - 1;
                
                sourceRowStarts[1] = srcY * sourceWidth;
                sourceRowStarts[2] = (srcY + 1) * sourceWidth;
                sourceRowStarts[3] = (srcY + 2) * sourceWidth;
                sourceRowStarts[0] = (srcY - 1) * sourceWidth;

                // Clamp indices to bounds
                if (sourceColumns[0] < 0) sourceColumns[0] = 0;
                // Edge pixels are repeated. At srcX 0 the left neighbour uses column 0, and at the
                // right edge any column past sourceWidth - 1 uses the last column.
                if (sourceColumns[1] < 0) sourceColumns[1] = 0;

                if (sourceColumns[2] >= sourceWidth) sourceColumns[2] = sourceWidth - 1;
                if (sourceColumns[3] >= sourceWidth) sourceColumns[3] = sourceWidth - 1;

                if (sourceRowStarts[0] < 0) sourceRowStarts[0] = 0;
                if (sourceRowStarts[1] < 0) sourceRowStarts[1] = 0;

                // Row starts are clamped to the start of the last row, (sourceHeight - 1) ×
                // sourceWidth, rather than to the last index, so adding a column still lands
                // inside that row.
                if (sourceRowStarts[2] >= (sourceWidth * sourceHeight)) sourceRowStarts[2] = (sourceWidth * sourceHeight) - sourceWidth;
                if (sourceRowStarts[3] >= (sourceWidth * sourceHeight)) sourceRowStarts[3] = (sourceWidth * sourceHeight) - sourceWidth;

                // Extract RGB values from source pixels
                int pixelColor = sourcePixels[sourceRowStarts[0] + sourceColumns[0]];
                // windowChannels holds the 4×4 window as 48 channel values at index
                // ((y × 4) + x) × 3 + c, where c is 0 blue, 1 green, 2 red.
                windowChannels[0] = (pixelColor) & 255;
                windowChannels[1] = (pixelColor >> 8) & 255;
                windowChannels[2] = (pixelColor >> 16) & 255;

                pixelColor = sourcePixels[sourceRowStarts[0] + sourceColumns[1]];
                windowChannels[3] = (pixelColor) & 255;
                windowChannels[4] = (pixelColor >> 8) & 255;
                windowChannels[5] = (pixelColor >> 16) & 255;

                pixelColor = sourcePixels[sourceRowStarts[0] + sourceColumns[2]];
                windowChannels[6] = (pixelColor) & 255;
                windowChannels[7] = (pixelColor >> 8) & 255;
                windowChannels[8] = (pixelColor >> 16) & 255;

                pixelColor = sourcePixels[sourceRowStarts[0] + sourceColumns[3]];
                windowChannels[9] = (pixelColor) & 255;
                windowChannels[10] = (pixelColor >> 8) & 255;
                windowChannels[11] = (pixelColor >> 16) & 255;

                pixelColor = sourcePixels[sourceRowStarts[1] + sourceColumns[0]];
                windowChannels[12] = (pixelColor) & 255;
                windowChannels[13] = (pixelColor >> 8) & 255;
                windowChannels[14] = (pixelColor >> 16) & 255;

                pixelColor = sourcePixels[sourceRowStarts[1] + sourceColumns[1]];
                windowChannels[15] = (pixelColor) & 255;
                windowChannels[16] = (pixelColor >> 8) & 255;
                windowChannels[17] = (pixelColor >> 16) & 255;

                pixelColor = sourcePixels[sourceRowStarts[1] + sourceColumns[2]];
                windowChannels[18] = (pixelColor) & 255;
                windowChannels[19] = (pixelColor >> 8) & 255;
                windowChannels[20] = (pixelColor >> 16) & 255;

                pixelColor = sourcePixels[sourceRowStarts[1] + sourceColumns[3]];
                windowChannels[21] = (pixelColor) & 255;
                windowChannels[22] = (pixelColor >> 8) & 255;
                windowChannels[23] = (pixelColor >> 16) & 255;

                pixelColor = sourcePixels[sourceRowStarts[2] + sourceColumns[0]];
                windowChannels[24] = (pixelColor) & 255;
                windowChannels[25] = (pixelColor >> 8) & 255;
                windowChannels[26] = (pixelColor >> 16) & 255;

                pixelColor = sourcePixels[sourceRowStarts[2] + sourceColumns[1]];
                windowChannels[27] = (pixelColor) & 255;
                windowChannels[28] = (pixelColor >> 8) & 255;
                windowChannels[29] = (pixelColor >> 16) & 255;

                pixelColor = sourcePixels[sourceRowStarts[2] + sourceColumns[2]];
                windowChannels[30] = (pixelColor) & 255;
                windowChannels[31] = (pixelColor >> 8) & 255;
                windowChannels[32] = (pixelColor >> 16) & 255;

                pixelColor = sourcePixels[sourceRowStarts[2] + sourceColumns[3]];
                windowChannels[33] = (pixelColor) & 255;
                windowChannels[34] = (pixelColor >> 8) & 255;
                windowChannels[35] = (pixelColor >> 16) & 255;

                pixelColor = sourcePixels[sourceRowStarts[3] + sourceColumns[0]];
                windowChannels[36] = (pixelColor) & 255;
                windowChannels[37] = (pixelColor >> 8) & 255;
                windowChannels[38] = (pixelColor >> 16) & 255;

                pixelColor = sourcePixels[sourceRowStarts[3] + sourceColumns[1]];
                windowChannels[39] = (pixelColor) & 255;
                windowChannels[40] = (pixelColor >> 8) & 255;
                windowChannels[41] = (pixelColor >> 16) & 255;

                pixelColor = sourcePixels[sourceRowStarts[3] + sourceColumns[2]];
                windowChannels[42] = (pixelColor) & 255;
                windowChannels[43] = (pixelColor >> 8) & 255;
                windowChannels[44] = (pixelColor >> 16) & 255;

                pixelColor = sourcePixels[sourceRowStarts[3] + sourceColumns[3]];
                windowChannels[45] = (pixelColor) & 255;
                windowChannels[46] = (pixelColor >> 8) & 255;
                windowChannels[47] = (pixelColor >> 16) & 255;

                // Calculate weighted average for RGB channels
                colorValues[0] = (
                    ((weight00 * windowChannels[2]) + (weight01 * windowChannels[14]) + (weight02 * windowChannels[26]) + (weight03 * windowChannels[38]) +
                    (weight10 * windowChannels[5]) + (weight11 * windowChannels[17]) + (weight12 * windowChannels[29]) + (weight13 * windowChannels[41]) +
                    (weight20 * windowChannels[8]) + (weight21 * windowChannels[20]) + (weight22 * windowChannels[32]) + (weight23 * windowChannels[44]) +
                    (weight30 * windowChannels[11]) + (weight31 * windowChannels[23]) + (weight32 * windowChannels[35]) + (weight33 * windowChannels[47])) >> 10);
                
                // The >> 10 divides the 1024-scaled sum back to the 8-bit range before clamping.
                // This sum uses channel index 2 of each pixel, so colorValues[0] is red.
                if (colorValues[0] > 255) colorValues[0] = 255;
                if (colorValues[0] < 0) colorValues[0] = 0;
                
                colorValues[1] = (
                    ((weight00 * windowChannels[1]) + (weight01 * windowChannels[13]) + (weight02 * windowChannels[25]) + (weight03 * windowChannels[37]) +
                    (weight10 * windowChannels[4]) + (weight11 * windowChannels[16]) + (weight12 * windowChannels[28]) + (weight13 * windowChannels[40]) +
                    (weight20 * windowChannels[7]) + (weight21 * windowChannels[19]) + (weight22 * windowChannels[31]) + (weight23 * windowChannels[43]) +
                    (weight30 * windowChannels[10]) + (weight31 * windowChannels[22]) + (weight32 * windowChannels[34]) + (weight33 * windowChannels[46])) >> 10);
                
                if (colorValues[1] > 255) colorValues[1] = 255;
                if (colorValues[1] < 0) colorValues[1] = 0;
                
                // Packs red and green as red × 256 + green, which frees colorValues[1] for blue.
                colorValues[0] = (colorValues[0] << 8) + colorValues[1];
                
                colorValues[1] = (
                    ((weight00 * windowChannels[0]) + (weight01 * windowChannels[12]) + (weight02 * windowChannels[24]) + (weight03 * windowChannels[36]) +
                    (weight10 * windowChannels[3]) + (weight11 * windowChannels[15]) + (weight12 * windowChannels[27]) + (weight13 * windowChannels[39]) +
                    (weight20 * windowChannels[6]) + (weight21 * windowChannels[18]) + (weight22 * windowChannels[30]) + (weight23 * windowChannels[42]) +
                    (weight30 * windowChannels[9]) + (weight31 * windowChannels[21]) + (weight32 * windowChannels[33]) + (weight33 * windowChannels[45])) >> 10);
                
                if (colorValues[1] > 255) colorValues[1] = 255;
                if (colorValues[1] < 0) colorValues[1] = 0;

                // Appending blue completes 0xRRGGBB, and alpha is forced to 0xFF: red 200, green
                // 100 and blue 50 give 0xFFC86432. Source alpha is never read, so transparent
                // input pixels come out opaque with their stored RGB.
                targetPixels[(ty * targetWidth) + tx] = (colorValues[0] << 8) + colorValues[1] | 0xFF000000;
            }
        }

        return Bitmap.createBitmap(targetPixels, targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
    }

    public int createBuffer() {
        // Replaces the stream and discards any queued bytes, whereas clearBuffer empties the
        // existing stream. The return value is always 0.
        this.output = new ByteArrayOutputStream();
        return 0;
    }
}
