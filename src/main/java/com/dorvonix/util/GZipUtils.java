package com.dorvonix.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

public class GZipUtils {

    /**
     * Gunzips the bytes. Bytes without the gzip header were stored uncompressed and come back
     * unchanged.
     */
    public static byte[] decompress(byte[] bytes) throws IOException {
        if (bytes.length < 2 || bytes[0] != (byte) 0x1f || bytes[1] != (byte) 0x8b) {
            return bytes;
        }
        try (GZIPInputStream stream = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return IOUtils.toByteArray(stream);
        }
    }
}
