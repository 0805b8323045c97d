package app.talk;

/**
 * G.711 A-law: table maps an A-law byte to 16-bit PCM, encode turns 16-bit little-endian PCM into
 * A-law, one byte per sample.
 */
public class PcmLookupTable {
    public static final short[] table = new short[256];

    static {
        for (int i = 0; i < 256; i++) {
            // Example: 0xFA ^ 0x55 = 0xAF, segment 2, t = (248 + 256) << 1 = 1008. The sign bit is
            // set, so the sample is +1008.
            int a = i ^ 0x55;
            int seg = (a & 0x70) >> 4;
            int t = ((a & 0x0f) << 4) + 8;
            if (seg > 0) {
                t = (t + 0x100) << (seg - 1);
            }
            table[i] = (short) ((a & 0x80) != 0 ? t : -t);
        }
    }

    /** Encodes len bytes of PCM from pcm[off] into len / 2 A-law bytes from alaw[0]. */
    public static void encode(byte[] pcm, int off, int len, byte[] alaw) {
        for (int i = 0; i < len / 2; i++) {
            // The low byte is masked to 0..255 and the high byte keeps its sign. The alaw array
            // must hold len / 2 bytes, and an odd last byte is dropped.
            alaw[i] = linearToAlaw((short) ((pcm[off + 2 * i] & 0xff) | (pcm[off + 2 * i + 1] << 8)));
        }
    }

    private static byte linearToAlaw(int sample) {
        int mask = 0xD5;
        // Example: sample 1000 gives 125, which falls in segment 2. The mantissa is (125 >> 2) &
        // 0x0F = 15, giving 0x2F ^ 0xD5 = 0xFA.
        int pcm = sample >> 3;
        if (pcm < 0) {
            mask = 0x55;
            pcm = -pcm - 1;
        }
        // segment 0 holds 0..0x1F, each further one doubles the range, up to 0xFFF in segment 7
        int seg = 0;
        for (int end = 0x1F; seg < 7 && pcm > end; end = end << 1 | 1) {
            seg++;
        }
        // Segments 0 and 1 share one step size, so both shift by 1.
        int mantissa = (seg < 2 ? pcm >> 1 : pcm >> seg) & 0x0F;
        return (byte) ((seg << 4 | mantissa) ^ mask);
    }
}
