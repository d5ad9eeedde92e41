// =============================================================================
// TEA (Tiny Encryption Algorithm) Cipher
// =============================================================================

/** TEA 64-bit block cipher in ECB mode with 128-bit key */
public final class TeaCipher
{
    private int key1;
    private int key2;
    private int key3;
    private int key4;
    private boolean encrypt;

    public TeaCipher (boolean encryptMode)
    {
        encrypt = encryptMode;

        // 128-bit key
        key1 = 0x01020304;
        key2 = 0x05060708;
        key3 = 0x01020304;
        key4 = 0x05060708;
    }

    /**
     * Transform (encrypt/decrypt) data using 64-bit ECB mode.
     * Processes 8-byte blocks. Remaining bytes (< 8) are ignored.
     *
     * @param input        source bytes
     * @param inputOffset  offset into input
     * @param length       total bytes available
     * @param output       destination array
     * @param outputOffset offset into output
     * @return total bytes (regardless of how many were processed)
     */
    public final int transform (byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
    {
        int totalBytes = length;

        while (length >= 8)
        {
            int v0 = readInt (input, inputOffset);
            int v1 = readInt (input, inputOffset + 4);

            if (encrypt)
            {
                // TEA encrypt: delta = 0x9E3779B9, 32 rounds
                int sum = 0;
                final int D = 0x61C88647;

                for (int round = 0; round < 0x20; round++)
                {
                    sum -= D;
                    v0 += ((v1 << 4) + key1) ^ (v1 + sum) ^ ((v1 >>> 5) + key2);
                    v1 += ((v0 << 4) + key3) ^ (v0 + sum) ^ ((v0 >>> 5) + key4);
                }
            }
            else
            {
                // TEA decrypt: sum starts at 0xC6EF3720, 32 rounds
                int sum = 0xC6EF3720;

                for (int round = 0; round < 0x20; round++)
                {
                    v1 -= ((v0 << 4) + key3) ^ (v0 + sum) ^ ((v0 >>> 5) + key4);
                    v0 -= ((v1 << 4) + key1) ^ (v1 + sum) ^ ((v1 >>> 5) + key2);
                    sum += 0x61C88647;  // subtract delta
                }
            }

            writeInt (v0, output, outputOffset);
            writeInt (v1, output, outputOffset + 4);

            length       -= 8;
            inputOffset  += 8;
            outputOffset += 8;
        }

        return totalBytes;
    }

    /** Read 32-bit little-endian integer from byte array */
    private static int readInt (byte[] buffer, int offset)
    {
        return  (buffer[offset++] & 0xFF)
             | ((buffer[offset++] & 0xFF) << 8)
             | ((buffer[offset++] & 0xFF) << 16)
             | ((buffer[offset]   & 0xFF) << 24);
    }

    /** Write 32-bit little-endian integer to byte array */
    private static void writeInt (int value, byte[] buffer, int offset)
    {
        buffer[offset++] = (byte)(value);
        buffer[offset++] = (byte)(value >>> 8);
        buffer[offset++] = (byte)(value >>> 16);
        buffer[offset]   = (byte)(value >> 24);
    }
}
