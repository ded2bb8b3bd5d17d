/*
 * Writes the UUID's two longs big-endian into 16 bytes and Base64-encodes them URL-safe, without
 * padding or line breaks; 16 bytes make 128 bits, which is 21 full six-bit characters plus one, so
 * the result has 22 characters.
 */
package com.raldavio.runtime.util;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * UUIDs in the short form the events carry: the 16 bytes as URL-safe Base64 without padding,
 * 22 characters. A null UUID (a session id that could not be read) is written as {@link #NIL}.
 */
public class UUIDUtil {
    public static final UUID NIL = new UUID(0L, 0L);

    public static String toShortString(UUID uuid) {
        // Every null input gives the same string, the encoding of NIL.
        if (uuid == null) uuid = NIL;
        ByteBuffer bytes = ByteBuffer.allocate(16);
        bytes.putLong(uuid.getMostSignificantBits());
        bytes.putLong(uuid.getLeastSignificantBits());
        return Base64.encodeToString(bytes.array(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
