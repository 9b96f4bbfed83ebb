/*
 * Reads and writes one cooldown entry, a key string and a number of seconds, inside a FlatBuffers
 * buffer. A missing key reads null, and missing seconds read 0. The key string must be created
 * before createNotificationCooldown opens the table.
 */
package com.calravik.retail.android.internal.push;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * A cooldown group of a notification: key and seconds.
 */
@SuppressWarnings("unused")
public final class NotificationCooldown extends Table {
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public NotificationCooldown __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public String key() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public int seconds() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }

  public static int createNotificationCooldown(FlatBufferBuilder builder,
      int keyOffset, int seconds) {
    builder.startTable(2);
    // With seconds 0, addInt writes nothing, and seconds() reads the missing field back as 0.
    NotificationCooldown.addSeconds(builder, seconds);
    NotificationCooldown.addKey(builder, keyOffset);
    return NotificationCooldown.endNotificationCooldown(builder);
  }

  public static void addKey(FlatBufferBuilder builder, int keyOffset) { builder.addOffset(0, keyOffset, 0); }
  /**
   * Slot 1, read at vtable offset 6 by seconds(); slot 0, at offset 4, holds the key.
   */
  public static void addSeconds(FlatBufferBuilder builder, int seconds) { builder.addInt(1, seconds, 0); }
  public static int endNotificationCooldown(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
}
