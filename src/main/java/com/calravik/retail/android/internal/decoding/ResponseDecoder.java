/*
 * Turns a byte stream or buffer into a PushMessage, and rejects input without the PushMessage
 * identifier with an IOException instead of reading it.
 */
package com.calravik.retail.android.internal.decoding;

import com.calravik.retail.android.internal.push.PushMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a PushMessage from the bytes the server or a push sends.
 */
public final class ResponseDecoder {
    private ResponseDecoder() { }

    public static PushMessage decode(InputStream stream) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole stream is copied into memory in 4096-byte reads until end of stream; the
        // stream is not closed here.
        final byte[] buffer = new byte[4096];
        int n;
        while ((n = stream.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return decode(ByteBuffer.wrap(bytes.toByteArray()));
    }

    /**
     * Fails unless the buffer carries the PushMessage file identifier.
     */
    public static PushMessage decode(ByteBuffer buffer) throws IOException {
        // Buffers holding fewer than 8 bytes are rejected before the identifier check reads them.
        if (buffer.remaining() < 8 || !PushMessage.PushMessageBufferHasIdentifier(buffer)) {
            throw new IOException("Not a push message");
        }
        return PushMessage.getRootAsPushMessage(buffer);
    }
}
