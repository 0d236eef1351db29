package com.beltania.common.util;

public class Base64 {

    public static String encode(byte[] data) {
        // Standard alphabet with padding and no line breaks in the output.
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    // MIME decoding skips line breaks, as android.util.Base64.DEFAULT output has them
    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
