/**
 * Utility class for converting byte arrays to primitive arrays.
 */
public final class ByteDecoder {
    
    /**
     * Converts a byte array to a short array.
     * Assumes big-endian byte order (MSB first).
     * 
     * @param bytes Source byte array
     * @return Short array with decoded values
     */
    public static short[] toShortArray(byte[] bytes) {
        // An odd trailing byte is dropped, so 5 bytes give 2 shorts.
        final short[] shorts = new short[bytes.length >> 1];
        
        for (int i = 0; i < bytes.length - 1; i += 2) {
            // Bytes 0x12, 0x34 give 0x1234. The 0xFF masks stop negative bytes from
            // sign-extending.
            shorts[i >> 1] = (short) ((bytes[i] & 0xFF) << 8 | (bytes[i + 1] & 0xFF));
        }
        
        return shorts;
    }

    /**
     * Converts a byte array to an integer array.
     * Assumes big-endian byte order (MSB first).
     * 
     * @param bytes Source byte array
     * @return Integer array with decoded values
     */
    public static int[] toIntArray(byte[] bytes) {
        // Four bytes make one int, so 8 bytes give 2 ints and trailing bytes are dropped.
        final int[] ints = new int[bytes.length >> 2];
        
        for (int i = 0; i < bytes.length - 3; i += 4) {
            // Bytes 0x00, 0x00, 0x01, 0x02 give 258.
            ints[i >> 2] = (bytes[i] & 0xFF) << 24 
                         | (bytes[i + 1] & 0xFF) << 16 
                         | (bytes[i + 2] & 0xFF) << 8 
                         | (bytes[i + 3] & 0xFF);
        }
        
        return ints;
    }
}
