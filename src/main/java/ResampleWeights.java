/**
 * Weights of a one-dimensional resampling from srcLen to dstLen samples with the owner's kernel.
 * Output sample i takes the source samples indices[starts[i]] .. indices[starts[i+1]-1] with the
 * matching weights (14 fractional bits, summing to 16384).
 */
class ResampleWeights {
    /**
     * Supplies kernelAt, the kernel at a 16.16 position, which both the reach scan and the weights
     * use.
     */
    private final ImageScaler owner;
    // kernel reach in 16.16 kernel units
    private final int reach;
    short[] starts;
    short[] indices;
    short[] weights;

    ResampleWeights(ImageScaler owner) {
        this.owner = owner;
        // kernelAt is 0 outside the kernel; the kernel holds 64 samples per unit
        int r = 0;
        // Steps outwards 1/64 unit at a time (1 << 10 in 16.16) until the kernel is zero on both
        // sides; e.g. a kernel that ends at 2 units stops at r 128, giving a reach of 2 << 16.
        while (owner.kernelAt(r << 10) != 0 || owner.kernelAt(-(r << 10)) != 0) {
            r++;
        }
        reach = r << 10;
    }

    /** offset shifts the source by offset/65536 samples. */
    void compute(int srcLen, int dstLen, int offset) {
        // a kernel unit is one source sample when enlarging, one output sample when reducing
        long unit = dstLen < srcLen ? ((long) srcLen << 16) / dstLen : 1 << 16;
        // Reach converted to source samples plus one, so the edge sample is not missed; reducing
        // 200 to 100 makes unit 2.0, and a reach of 2 then gives a radius of about 4 source
        // samples.
        int radius = (int) ((reach * unit) >> 16) + 1;
        starts = new short[dstLen + 1];
        // Room for every source sample within the radius of each output sample, plus slack for
        // rounding at both ends.
        short[] idx = new short[dstLen * (2 * (radius >> 16) + 4)];
        short[] w = new short[idx.length];
        int[] raw = new int[idx.length];
        int n = 0;
        for (int i = 0; i < dstLen; i++) {
            starts[i] = (short) n;
            // centre of output sample i in source coordinates (16.16)
            long centre = (((2L * i + 1) * srcLen << 16) / (2L * dstLen)) - (1 << 15) + offset;
            int first = (int) ((centre - radius) >> 16);
            int last = (int) ((centre + radius) >> 16) + 1;
            int sum = 0;
            int begin = n;
            for (int j = first; j <= last; j++) {
                long d = ((long) j << 16) - centre;
                // The distance to source sample j is divided by unit to give kernel units, so when
                // reducing the kernel stretches over more source samples.
                int k = owner.kernelAt((int) ((d << 16) / unit));
                if (k == 0) {
                    continue;
                }
                // Taps beyond either end are clamped to the edge sample, so the border value
                // repeats and the same index can appear more than once.
                idx[n] = (short) CommonUtils.clamp(j, 0, srcLen - 1);
                raw[n] = k;
                sum += k;
                n++;
            }
            // If every tap was zero, the nearest source sample takes the whole weight, so each
            // output sample has at least one tap and sum is never 0 in the division.
            if (sum == 0) {
                idx[n] = (short) CommonUtils.clamp((int) ((centre + (1 << 15)) >> 16), 0, srcLen - 1);
                raw[n] = 1;
                sum = 1;
                n++;
            }
            for (int j = begin; j < n; j++) {
                // Scaled so that a sample's weights add up to about 16384 (1.0 in 14 fractional
                // bits); e.g. raw values 1, 2, 1 give 4096, 8192, 4096.
                w[j] = (short) ((raw[j] * 16384L) / sum);
            }
        }
        // The closing entry lets starts[i+1] bound the taps of the last output sample too.
        starts[dstLen] = (short) n;
        indices = idx;
        weights = w;
    }
}
