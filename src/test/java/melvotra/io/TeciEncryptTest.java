/*
 * Checks TeciEncrypt's in-place bit rotations over a whole byte array, their inverted-order forms,
 * and its XOR and swap helpers.
 */
package melvotra.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;

class TeciEncryptTest {

    @Test
    void rotationsMoveBitsAndUndoEachOther() {
        byte[] b = {(byte) 0x80, 0, 0};
        TeciEncrypt.rol(b, 1);
        // The array rotates as one bit string with byte 0 highest, so the top bit of byte 0 wraps
        // to the lowest bit of the last byte.
        assertArrayEquals(new byte[] {0, 0, 1}, b);
        TeciEncrypt.ror(b, 9);
        // Rotating 0x000001 right by 9 puts the bit at 0x008000.
        assertArrayEquals(new byte[] {0, (byte) 0x80, 0}, b);
        byte[] c = {(byte) 0x80, 0, 0};
        TeciEncrypt.rolInverted(c, 1);
        // The inverted forms treat byte 0 as lowest, so 0x80 in byte 0 moves up into byte 1 as 1.
        assertArrayEquals(new byte[] {0, 1, 0}, c);
        TeciEncrypt.rorInverted(c, 3);
        // 0x0100 rotated right by 3 is 0x20 in byte 0.
        assertArrayEquals(new byte[] {0x20, 0, 0}, c);

        // The fixed seed keeps the random arrays repeatable, and 5 bytes give 40 bits, more than
        // the largest shift of 20.
        Random r = new Random(1);
        for (int n = 1; n <= 20; n++) {
            byte[] orig = new byte[5];
            r.nextBytes(orig);
            byte[] x = orig.clone();
            TeciEncrypt.rol(x, n);
            TeciEncrypt.ror(x, n);
            assertArrayEquals(orig, x);
            TeciEncrypt.rolInverted(x, n);
            TeciEncrypt.rorInverted(x, n);
            assertArrayEquals(orig, x);
        }
    }

    @Test
    void eorAndSwap() {
        byte[] b = {1, 2, 3};
        TeciEncrypt.eor(b, new byte[] {3, 3, 3});
        // Each byte is XORed with the key byte: 1^3=2, 2^3=1, 3^3=0.
        assertArrayEquals(new byte[] {2, 1, 0}, b);
        TeciEncrypt.swap(b);
        assertArrayEquals(new byte[] {0, 1, 2}, b);
    }
}
