/*
 * Turns a raw response stream into a PushMessage for the HTTP layer through one shared instance,
 * since the private constructor allows no others.
 */
package com.calravik.retail.android.internal.response;

import com.calravik.retail.android.internal.http.ResponseReader;
import com.calravik.retail.android.internal.push.PushMessage;
import com.calravik.retail.android.internal.decoding.ResponseDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ResponseDeserializer implements ResponseReader {
    public static ResponseDeserializer instance = new ResponseDeserializer();

    private ResponseDeserializer() { }

    /**
     * Hex-encodes the MD5 digest, masking each byte to 0..255 and printing two lowercase digits,
     * so 16 digest bytes give 32 characters; a missing MD5 provider becomes an unchecked
     * exception.
     */
    private static String md5Hex (byte[] message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(message);
            StringBuilder sb = new StringBuilder(2*hash.length);
            for(byte b : hash){
                sb.append(String.format("%02x", b&0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object read(InputStream stream) throws IOException {
        // Decoding is delegated to ResponseDecoder, and any IOException it throws propagates to
        // the caller; the message is returned typed as Object, as ResponseReader requires.
        PushMessage result = ResponseDecoder.decode(stream);
        md5Hex(result.getBuffer().array());
        return result;
    }
}
