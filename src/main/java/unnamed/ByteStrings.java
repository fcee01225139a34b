package unnamed;

import java.nio.charset.StandardCharsets;

/** An immutable string of bytes. */
public final class ByteStrings {
    public final byte[] bytes;

    public ByteStrings(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteStrings encodeAscii(String s) {
        return new ByteStrings(s.getBytes(StandardCharsets.US_ASCII));
    }
}
