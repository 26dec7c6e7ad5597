/*
 * Resizes an image with a separable filter whose kernel table is loaded from a resource, chosen by
 * type 0 or 1. resample first filters each source row horizontally into a buffer with stride dstW,
 * then filters each column of that buffer vertically in place. The source range and weights for
 * each output pixel come from two cached ResampleWeights objects, which are recomputed on every
 * call. scaleImage wraps the resulting pixels in a new image.
 */
import com.herocraft.sdk.android.fa;

import java.io.DataInputStream;
import java.io.IOException;

public class ImageScaler {

    private short[] kernel;

    private ResampleWeights weightsX;

    private ResampleWeights weightsY;

    private int halfLength;

    private static short[] lanczos3 = loadKernel("/lanczos3");

    private static short[] cubic = loadKernel("/cubic");

    ImageScaler(int type) {
        switch (type) {
            case 0:
                kernel = lanczos3;
                break;
            case 1:
                kernel = cubic;
                break;
        }
        halfLength = kernel.length >> 1;
    }

    /**
     * Sums the source pixels indexed by weights.indices[start..limit) times their 16-bit weights,
     * per channel. Alpha uses >>> so a set top bit does not make the sum negative.
     */
    private static int filterPixel(ResampleWeights weights, int row, int[] source) {
        short start = weights.starts[row];
        short limit = weights.starts[row + 1];
        short[] indices = weights.indices;
        short[] o16w = weights.weights;
        int a = 0;
        int r = 0;
        int g = 0;
        int b = 0;
        for (int i = start; i < limit; i++) {
            int value = source[indices[i]];
            int weight = o16w[i];
            a += (value >>> 24) * weight;
            r += ((value >> 16) & 0xff) * weight;
            g += ((value >> 8) & 0xff) * weight;
            b += (value & 0xff) * weight;
        }
        // The weights carry 14 fractional bits. Weighted sums can fall outside 0..255, so each
        // channel is clamped.
        a >>= 14;
        r >>= 14;
        g >>= 14;
        b >>= 14;
        if (a < 0) {
            a = 0;
        }
        if (a > 255) {
            a = 255;
        }
        if (r < 0) {
            r = 0;
        }
        if (r > 255) {
            r = 255;
        }
        if (g < 0) {
            g = 0;
        }
        if (g > 255) {
            g = 255;
        }
        if (b < 0) {
            b = 0;
        }
        if (b > 255) {
            b = 255;
        }
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static short[] loadKernel(String name) {
        try {
            DataInputStream dis = new DataInputStream(Main.openResource(name));
            short[] result = new short[dis.readShort()];
            for (int i = 0; i < result.length; i++) {
                result[i] = dis.readShort();
            }
            dis.close();
            return result;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Maps an offset to a kernel entry by dropping 10 low bits and centering on halfLength, so
     * offset 0 reads the middle entry. Positions outside the table give weight 0.
     */
    int kernelAt(int offset16b) {
        int k = (offset16b >> 10) + halfLength;
        return k >= 0 && k < kernel.length ? kernel[k] : 0;
    }

    int[] resample(fa srcImg, int dstW, int dstH,
            int offsetX, int offsetY) {
        int[] result = null;
        int srcW = srcImg.c();
        int srcH = srcImg.b();
        // When the sizes already match, the pixels are copied out without filtering.
        if (srcW == dstW && srcH == dstH) {
            result = new int[dstW * dstH];
            srcImg.a(result, 0, dstW, 0, 0, dstW, dstH);
        } else {
            offsetX <<= 6;
            offsetY <<= 6;
            if (weightsX == null) {
                weightsX = new ResampleWeights(this);
            }
            if (weightsY == null) {
                weightsY = new ResampleWeights(this);
            }
            weightsX.compute(srcW, dstW, offsetX);
            weightsY.compute(srcH, dstH, offsetY);
            int[] imgDataSrc = new int[Math.max(srcW, srcH)];
            // Holds srcH rows of dstW horizontally filtered pixels after the first pass, and the
            // final dstH rows after the second, so it needs room for the larger of the two.
            result = new int[dstW * Math.max(dstH, srcH)];
            int m = 0;
            for (int j = 0; j < srcH; ++j) {
                srcImg.a(imgDataSrc, 0, srcW, 0, j, srcW, 1);
                for (int i = 0; i < dstW; ++i) {
                    result[m] = filterPixel(weightsX, i, imgDataSrc);
                    m++;
                }
                GameController.tickLoading();
            }
            // Each column is copied into imgDataSrc before it is overwritten, which is what makes
            // the in-place vertical pass work.
            for (int i = 0; i < dstW; ++i) {
                int idx = i;
                for (int j = 0; j < srcH; ++j) {
                    imgDataSrc[j] = result[idx];
                    idx += dstW;
                }
                idx = i;
                for (int j = 0; j < dstH; ++j) {
                    result[idx] = filterPixel(weightsY, j, imgDataSrc);
                    idx += dstW;
                }
                GameController.tickLoading();
            }
        }
        return result;
    }

    fa scaleImage(fa srcImg, int dstW, int dstH,
                              int offsetX, int offsetY) {
        int[] result = resample(srcImg, dstW, dstH, offsetX, offsetY);
        return fa.a(result, dstW, dstH,
                SpriteSheet.hasOpaqueEdge(result));
    }
}
