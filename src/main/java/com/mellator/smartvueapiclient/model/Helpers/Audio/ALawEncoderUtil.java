package com.mellator.smartvueapiclient.model.Helpers.Audio;

/**
 * ITU-T G.711 A-law compression of 16-bit linear PCM samples.
 */
public class ALawEncoderUtil {

    // Upper bound of each segment for the 13-bit magnitude.
    private static final int[] SEGMENT_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

    /**
     * Encodes one sample into 8 bits: sign, 3-bit segment and 4-bit step, with the even bits
     * inverted. For example 0 gives 0xD5 and -1 gives 0x55.
     */
    public static byte aLawEncode(short pcm) {
        int value = pcm >> 3;
        int mask;
        if (value >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            value = -value - 1;
        }

        int segment = 0;
        while (segment < SEGMENT_END.length && value > SEGMENT_END[segment]) {
            segment++;
        }
        if (segment >= SEGMENT_END.length) {
            return (byte) (0x7F ^ mask);
        }

        int encoded = segment << 4;
        if (segment < 2) {
            encoded |= (value >> 1) & 0x0F;
        } else {
            encoded |= (value >> segment) & 0x0F;
        }
        return (byte) (encoded ^ mask);
    }
}
