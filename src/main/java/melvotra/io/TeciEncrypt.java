package melvotra.io;

public class TeciEncrypt {

    /******************************************************************************************************************
     * The following functions operate on accumulations of bytes treated as a vector in big-endian order, with the
     * more significant bits stored first/lowest. The "Inverted" variants treat the vector in little-endian order.
     */

    public static enum Type {
        UNENCRYPTED               ( false ),
        SIMPLE                    ( true  )
        ;

        /**
         * True for every constant except UNENCRYPTED.
         */
        public final boolean encrypted;

        private Type ( boolean encrypted ){
            this.encrypted = encrypted;
        }
    }

    private static final byte[] s_header = new byte[] {
         (byte) 0x9f, (byte) 0x23, (byte) 0x7e, (byte) 0x3a, (byte) 0x87, (byte) 0xae, (byte) 0x44, (byte) 0x41,
         (byte) 0x6d, (byte) 0x1c, (byte) 0x43, (byte) 0x34, (byte) 0xee, (byte) 0x59, (byte) 0x00, (byte) 0x78
    };

    private static final byte[] s_mask = new byte[] { 0x00, 0x00, 0x00, 0x00 };


    /**
     * This returns the shared array itself, not a copy, so a caller that changes it changes it for
     * every later caller.
     */
    public static byte[] getHeader() {
        return s_header;
    }
    
    public static int getSimpleShift() {
        return 7;
    }
    
    /**
     * The same shared array is returned each time. Passing it to eor as the left operand would
     * change it for every other caller.
     */
    public static byte[] getSimpleMask() {
        return s_mask;
    }

    /**
     * Swaps the bytes in the input array in-place.
     */
    public static void swap(final byte[] b) {
        // With an odd length the middle byte stays where it is. An empty array is left unchanged.
        final int half = b.length / 2;
        for(int i = 0; i < half; i++) {
            final int complement = b.length - i - 1;
            final byte swap = b[i];
            b[i] = b[complement];
            b[complement] = swap;
        }
    }

    /**
     * Apply the given mask to the given arrays by perfoming a bitwise exclusive-or on each element.
     *
     * @param b
     *      The left-hand EOR operand and the result.  The contents of this array are modified by the operation.
     * @param mask
     *      The right-hand operand.  The contents of this array are not modified by the operation.  It is expected
     *      to have the same length as b.
     */
    public static void eor(final byte[] b, final byte[] mask) {
        // The length check runs only when assertions are enabled. Without it, a shorter mask
        // throws an index exception, and extra mask bytes are ignored.
        assert b.length == mask.length;
        for( int i = 0; i < b.length; i++ ) {
            b[i] = (byte) (b[i] ^ mask[i]);
        }
    }

    /**
     * Rotates left/in-place the information content of the byte vector by the given number of bits.
     * 
     * @param b     The byte vector to rotate.
     * @param n     The rotation distance in bits.
     */
    public static void rol( final byte[] b, int n ) {

        // The rotation is performed in-place, working least significant to most significant.
        for( ; n > 0; ) {
            // Rotate no more than one byte at a time.
            final int n0 = Math.min( Byte.SIZE, n );

            // On each iteration every byte is shifted left and the bits shifted off the less significant
            // neighbour are ORed in as a carry; the final carry wraps around to the least significant byte.

            // Bits to shift the carried-out bits right before combining
            final int msb2lshift = Byte.SIZE - n0;
            
            // Mask of the n0 low bits
            final int msb2mask = ( 1 << n0 ) - 1;

            // Mask that removes the bits shifted out of the byte
            final int lsbMask = ~(msb2mask << msb2lshift);

            // S carries the top n0 bits of the less significant byte into the next byte toward
            // index 0. With n0 = 3 and a byte of 0xE5, the carry out is 0x07 and the kept bits
            // shift to 0x28.
            int S = 0;
            for( int i = b.length - 1; i >= 0; --i ) {
                // The mask turns the signed byte into 0..255, so >>> and << never bring sign bits
                // into the result.
                final int B = 0xFF & b[i] & 0xFF;
                int BM = B & lsbMask;
                int BS = ( 0xFF & (B >>> msb2lshift)  );
                b[i] = ( byte ) ( (BM << n0) | S );
                S = BS;
            }
            // The carry left after index 0 wraps around into the last byte, which is what makes
            // this a rotation rather than a shift. An empty array fails here with an index
            // exception.
            b[b.length - 1] |= S;
            n -= n0;
        }
    }

    /**
     * Rotates left/in-place the information content of the byte vector, treated in little-endian order,
     * by the given number of bits.
     */
    public static void rolInverted( final byte[] b, int n ) {

        // The rotation is performed in-place, working from the first byte to the last.
        for( ; n > 0; ) {
            // Rotate no more than one byte at a time.
            final int n0 = Math.min( Byte.SIZE, n );

            // On each iteration every byte is shifted left and the bits shifted off the previous byte
            // are ORed in as a carry; the final carry wraps around to the first byte.

            // Bits to shift the carried-out bits right before combining
            final int msb2lshift = Byte.SIZE - n0;
            
            // Mask of the n0 low bits
            final int msb2mask = ( 1 << n0 ) - 1;

            // Mask that removes the bits shifted out of the byte
            final int lsbMask = ~(msb2mask << msb2lshift);
            
            // S holds the carry from the previous byte
            int S = 0;
            // This walks in the opposite direction from rol, so index 0 is least significant and
            // carries flow toward the end of the array.
            for( int i = 0; i < b.length ; ++i) {
                int B = 0xFF & b[i] & 0xFF;
                int BM = B & lsbMask;
                int BS = (0xFF & (B >> msb2lshift));
                b[i]=(byte) ((BM << n0) | S);
                S = BS;
            }
            // The carry out of the last byte wraps into index 0. As in rol, an empty array throws
            // here.
            b[0] |= S;
            n -= n0;
        }
    }

    /**
     * Rotates right/in-place the information content of the byte vector by the given number of bits.
     *
     * @param b     The byte vector to rotate.
     * @param n     The rotation distance in bits.
     */
    public static void ror( final byte[] b, int n ) {

        // The rotation is performed in-place, working most significant to least significant.
        for( ; n > 0; ) {
            // Rotate no more than one byte at a time.
            final int n0 = Math.min( Byte.SIZE, n );

            // On each iteration every byte is shifted right and the bits shifted off the more significant
            // neighbour are ORed in as a carry; the final carry wraps around to the most significant byte.

            // Bits to shift the carried-out bits left before combining
            final int msb2lshift = Byte.SIZE - n0;

            // Mask of the n0 low bits that get shifted off the byte
            final int msb2mask = -1 >>> Byte.SIZE - n0;

            // S carries the low n0 bits of the more significant byte, shifted up into the top of
            // the next byte. With n0 = 3 and a byte of 0xE5, the carry is 0xA0 and the byte itself
            // becomes 0x1C.
            int S = 0;
            for( int i = 0; i < b.length; ++i ) {
                final int B = b[i] & 0xFF;
                final int BM = B & msb2mask;
                final int BS =  ( (BM << msb2lshift) & 0xFF );
                b[i] = (byte) ((B >>> n0 ) | S);
                S = BS;
            }
            // The bits shifted off the last byte wrap back into index 0.
            b[0] |= S;
            n -= n0;
        }
    }

    /**
     * Rotates right/in-place the information content of the byte vector, treated in little-endian order,
     * by the given number of bits.
     */
    public static void rorInverted( final byte[] b, int n ) {

        // The rotation is performed in-place, working from the last byte to the first.
        for( ; n > 0; ) {
            // Rotate no more than one byte at a time.
            final int n0 = Math.min( Byte.SIZE, n );

            // On each iteration every byte is shifted right and the bits shifted off the next byte
            // are ORed in as a carry; the final carry wraps around to the last byte.

            // Bits to shift the carried-out bits left before combining
            final int msb2lshift = Byte.SIZE - n0;

            // Mask of the n0 low bits that get shifted off the byte
            final int msb2mask = -1 >>> Byte.SIZE - n0;

            int S = 0;
            // This mirrors ror with the array order reversed, so carries flow from the end of the
            // array toward index 0.
            for( int i = b.length - 1; i >= 0; --i ) {
                final int B = b[i] & 0xFF;
                final int BM = B & msb2mask;
                final int BS =  ( (BM << msb2lshift) & 0xFF );
                b[i] = (byte) ((B >>> n0 ) | S);
                S = BS;
            }
            // The carry left after index 0 wraps into the last byte.
            b[b.length - 1] |= S;
            n -= n0;
        }
    }
}
