package com.pelvador.ilib.network.v2;

/**
 * For data XOR operation
 */

public final class XorMask {

    /**
     * XORs the given range with a 16-byte mask; the mask is adjusted by the length first.
     *
     * @param data the buffer to be XOR-ed
     * @param offset the starting position
     * @param length the length
     */
    public static void xorInPlace(final byte[] data, final int offset, final int length) {
        // 16-byte mask (placeholder values)
        final byte[] mask = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        final int len = mask.length;
        // The mask is rebuilt on every call and depends only on length. Applying the method twice
        // with the same length restores the data. Example: length 300 gives 300 % 255 = 45, which
        // is XOR-ed into mask[8].
        mask[8] ^= (byte) (length % 0xFF);

        if (length >= len) {
            // The byte compound assignment wraps instead of overflowing.
            mask[2] += length + mask[8];
        }

        for (int i = 0; i < length; i++) {
            data[offset + i] ^= mask[i % len];
        }
    }

    public enum Gender {
        FEMALE("0"),
        MALE("1"),
        UNKNOWN("3");

        private final String code;

        Gender(final String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * Any other code, including null, maps to UNKNOWN.
         */
        public static Gender fromCode(final String code) {
            if (FEMALE.code.equals(code)) {
                return FEMALE;
            } else if (MALE.code.equals(code)) {
                return MALE;
            } else {
                return UNKNOWN;
            }
        }

        @Override
        public String toString() {
            return String.format("{%s(%s)}", name(), code);
        }// End of toString
    }// End of enum
}
