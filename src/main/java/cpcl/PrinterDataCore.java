/*
 * Converts an Android Bitmap into packed one-bit rows for a printer. Each pixel is reduced to a
 * gray value blended with white by its alpha, then thresholded at 128. Optionally, error diffusion
 * carries each pixel's rounding error to neighbours not yet visited.
 */
package cpcl;

import android.graphics.Bitmap;

/**
 * 位图转打印点阵：每行 ceil(宽/8) 字节，最左像素在最高位，1为黑点，透明为白
 */
public class PrinterDataCore {
    //0：阈值 其他：误差扩散（Floyd–Steinberg）
    public byte HalftoneMode = 0;
    public byte ScaleMode = 0;

    //调用方已按位图尺寸写好包头，点阵保持位图尺寸
    public byte[] PrintDataFormat(Bitmap bitmap, int zoomRatio) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rows are padded to whole bytes: width 10 gives 2 bytes per row, and the last 6 bits stay
        // 0 (white).
        int rowBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] gray = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            gray[i] = luminance(pixels[i]);
        }
        byte[] data = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int value = gray[y * width + x];
                boolean black = value < 128;
                if (black) {
                    // For example, x = 10 lands in byte 1 of the row with mask 0x80 >> 2 = 0x20.
                    data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
                if (HalftoneMode != 0) {
                    // error is how far the diffused gray missed the chosen level. For example,
                    // gray 100 printed black gives error 100, adding 43 right, 18 below-left, 31
                    // below and 6 below-right. Values may drift outside 0..255, which the < 128
                    // test still handles.
                    int error = value - (black ? 0 : 255);
                    spread(gray, width, height, x + 1, y, error * 7 / 16);
                    spread(gray, width, height, x - 1, y + 1, error * 3 / 16);
                    spread(gray, width, height, x, y + 1, error * 5 / 16);
                    spread(gray, width, height, x + 1, y + 1, error / 16);
                }
            }
        }
        return data;
    }

    private static void spread(int[] gray, int width, int height, int x, int y, int error) {
        // Drops shares that fall outside the image; y needs no lower bound check because it is
        // never above the current row.
        if (x >= 0 && x < width && y < height) {
            gray[y * width + x] += error;
        }
    }

    //亮度，按透明度与白色混合
    private static int luminance(int argb) {
        int alpha = argb >>> 24;
        // Integer luma with weights 299, 587 and 114 per thousand, giving a value from 0 to 255.
        int value = (((argb >> 16) & 0xFF) * 299 + ((argb >> 8) & 0xFF) * 587 + (argb & 0xFF) * 114) / 1000;
        // Blends toward white by alpha: fully transparent gives 255, opaque keeps its luma, and
        // half-transparent black (alpha 128) gives 127.
        return (value * alpha + 255 * (255 - alpha)) / 255;
    }
}
