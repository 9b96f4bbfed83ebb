/*
 * Turns a Base64 string carrying gzip-compressed bytes into a PushMessage by decoding the Base64,
 * decompressing and passing the bytes to ResponseDecoder. Each failure becomes an empty Option
 * rather than an exception: null input, an IOException while decompressing, a decoded payload of 4
 * bytes or fewer, and any decoder exception, which is also logged.
 */
package com.calravik.retail.android.internal.geofencing;

import android.content.Context;
import android.util.Base64;

import com.calravik.retail.android.internal.push.PushMessage;
import com.calravik.retail.android.internal.decoding.ResponseDecoder;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Options;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

public final class MessageMarshaller {

    /**
     * Decodes the Base64 string, decompresses it and deserializes the {@link PushMessage}.
     */
    public static Option<PushMessage> parseMessage(Context context, String compressedMessage) {
        try {
            // A null message returns empty before any decoding is attempted.
            if (compressedMessage == null) return NoneOption.getInstance();
            return parseBytes(context, decodeGzipBase64(context, compressedMessage));
        } catch (IOException e) {
            // IOExceptions from decompression end here as an empty result, without being logged.
            return NoneOption.getInstance();
        }
    }

    private static Option<PushMessage> parseBytes(Context context, byte[] rawMessage) {
        try {
            // A null array, which decodeGzipBase64 returns for short payloads, gives an empty
            // result without calling the decoder.
            return rawMessage != null ? Options.of(ResponseDecoder.decode(ByteBuffer.wrap(rawMessage))) : NoneOption.getInstance();
        } catch (Exception e) {
            Logger.logError(context, "MessageMarshaller", "Failed to parse response", e);
        }

        return NoneOption.getInstance();
    }

    private static byte[] decodeGzipBase64(Context context, String content) throws IOException {
        final byte[] data = Base64.decode(content, Base64.DEFAULT);

        // Only decoded data longer than 4 bytes is decompressed; 4 bytes or fewer returns null,
        // which parseBytes turns into an empty result.
        if (data.length > 4) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data));

            try {
                // Reads in 1024-byte chunks until read returns -1, appending each chunk to the
                // output stream.
                byte[] buffer = new byte[1024];
                int len;

                while ((len = gis.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
            } finally {
                try {
                    // A close failure is logged rather than thrown, so the bytes already read are
                    // still returned; a failure inside read still propagates after close.
                    gis.close();
                } catch (IOException e) {
                    Logger.logError(context, "MessageMarshaller", "Failed to close stream", e);
                }
            }

            return bos.toByteArray();
        }

        return null;
    }

}
