package com.renrelor.agent.util;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * The cross application headers' encoding: the text XORed with the key, then Base64.
 */
public final class Obfuscator {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private Obfuscator() {
    }

    public static String obfuscate(String text, String key) {
        return Base64.getEncoder().encodeToString(xor(text.getBytes(UTF_8), key));
    }

    public static String deobfuscate(String text, String key) {
        return new String(xor(Base64.getDecoder().decode(text), key), UTF_8);
    }

    private static byte[] xor(byte[] bytes, String key) {
        byte[] keyBytes = key.getBytes(UTF_8);
        // The key repeats: with a three-byte key, byte 4 is XORed with key byte 1.
        for (int i = 0; i < bytes.length && keyBytes.length > 0; i++) {
            bytes[i] ^= keyBytes[i % keyBytes.length];
        }
        return bytes;
    }
}
