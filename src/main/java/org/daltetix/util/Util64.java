package org.daltetix.util;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64 helper for the HTTP Basic authorization header.
 */
public class Util64 {

    /**
     * Decodes a Base64 text (ISO-8859-1 bytes, as HTTP headers carry them).
     */
    public static String decode(String encoded) throws IOException {
        try {
            return new String(Base64.getDecoder().decode(encoded.trim()),"ISO-8859-1");
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a Base64 text: "+e.getMessage());
        }
    }
}
