/*
 * Builds a PushMessage flatbuffer by hand and checks that MessageMarshaller.parseMessage reads it
 * back only when it arrives in the form JobSupport.pack produces. It returns an absent Option for
 * null, for unpacked base64, for too-short bytes and for packed data that is not a PushMessage.
 * The decoded message is then checked field by field, to confirm the generated accessors see the
 * values that message() wrote.
 */
package com.calravik.retail.android.internal.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.calravik.retail.android.JobSupport;
import com.calravik.retail.android.internal.push.Geohash;
import com.calravik.retail.android.internal.push.Notification;
import com.calravik.retail.android.internal.push.PushMessage;
import com.calravik.retail.android.internal.util.Option;
import com.google.flatbuffers.FlatBufferBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** A push's base64 of gzip of a PushMessage decodes; anything else gives none. */
@RunWith(RobolectricTestRunner.class)
public class MessageMarshallerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds one message with one geohash cell holding one notification. Strings, vectors and
     * child tables are created before the tables that reference them, because a FlatBufferBuilder
     * cannot nest the construction of one table inside another.
     */
    private static byte[] message() {
        final FlatBufferBuilder b = new FlatBufferBuilder(256);
        // The arguments are positional in the generated createNotification order, and only the
        // fields asserted below are checked, so a shift among the others would go unnoticed.
        final int region = Notification.createNotification(b, b.createString("g1"), b.createString("n1"), b.createString("Shop"),
                52.1, 4.3, 120, 0, -1, -1, b.createString("Hello"), b.createString("https://example.com"), b.createString("enter"),
                false, 0, Notification.createCooldownsVector(b, new int[0]), Notification.createTagsVector(b, new int[0]),
                true, false, false, true, false, false, false, false);
        final int cell = Geohash.createGeohash(b, b.createString("u15pm"), b.createString("h1"),
                Geohash.createNotificationsVector(b, new int[] {region}));
        // finishPushMessageBuffer finalizes the root table, and sizedByteArray returns only the
        // bytes actually written, which are what gets packed and parsed.
        PushMessage.finishPushMessageBuffer(b, PushMessage.createPushMessage(b, PushMessage.createGeohashesVector(b, new int[] {cell}), true));
        return b.sizedByteArray();
    }

    @Test
    public void decodesGzippedBase64Message() throws IOException {
        // The bytes go through JobSupport.pack, the encoding parseMessage expects, before parsing.
        final Option<PushMessage> parsed = MessageMarshaller.parseMessage(context, JobSupport.pack(message()));
        final PushMessage message = parsed.get();
        assertTrue(message.quickSync());
        assertEquals("u15pm", message.geohashes(0).geohash());
        final Notification region = message.geohashes(0).notifications(0);
        assertEquals("g1", region.id());
        assertEquals(120, region.radius());
        assertEquals(52.1, region.latitude(), 0);
        assertEquals("Hello", region.message());
        assertTrue(region.enabled() && region.sound());
    }

    @Test
    public void otherInputGivesNone() throws IOException {
        assertTrue(MessageMarshaller.parseMessage(context, null).isAbsent());
        // Plain base64 of a valid message is still rejected, because it lacks the packing step.
        assertTrue(MessageMarshaller.parseMessage(context, Base64.encodeToString(message(), Base64.DEFAULT)).isAbsent());
        assertTrue(MessageMarshaller.parseMessage(context, Base64.encodeToString(new byte[] {1, 2}, Base64.DEFAULT)).isAbsent());
        // Correctly packed input whose content is not a PushMessage also gives none, so the check
        // covers the content and not only the encoding.
        assertTrue(MessageMarshaller.parseMessage(context, JobSupport.pack("{\"not\":\"flatbuffers\"}".getBytes(StandardCharsets.UTF_8))).isAbsent());
    }
}
