/*
 * Reads and writes one geohash table in a FlatBuffers buffer. Accessors look each field up through
 * the table's vtable and return null or 0 when it is missing, and the static methods build a
 * table. The strings and the notifications vector must be created in the builder before
 * createGeohash or startTable runs, because the builder can't nest objects inside an open table.
 */
package com.calravik.retail.android.internal.push;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * A geohash cell, the hash of its contents and the notifications (geofences and beacon regions) in it.
 */
@SuppressWarnings("unused")
public final class Geohash extends Table {
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  /**
   * Points this object at another table position, so a caller can walk many cells with one
   * instance instead of allocating one per cell.
   */
  public Geohash __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public String geohash() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public String hash() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public Notification notifications(int j) { return notifications(new Notification(), j); }
  /**
   * Vector elements are 4-byte offsets, so element j sits at j*4, and __indirect follows that
   * offset to the Notification table; j must be below notificationsLength.
   */
  public Notification notifications(Notification obj, int j) { int o = __offset(8); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int notificationsLength() { int o = __offset(8); return o != 0 ? __vector_len(o) : 0; }

  public static int createGeohash(FlatBufferBuilder builder,
      int geohashOffset, int hashOffset, int notificationsOffset) {
    // 3 is the field count; slots 0, 1 and 2 match the vtable offsets 4, 6 and 8 read above.
    builder.startTable(3);
    Geohash.addNotifications(builder, notificationsOffset);
    Geohash.addHash(builder, hashOffset);
    Geohash.addGeohash(builder, geohashOffset);
    return Geohash.endGeohash(builder);
  }

  public static void addGeohash(FlatBufferBuilder builder, int geohashOffset) { builder.addOffset(0, geohashOffset, 0); }
  public static void addHash(FlatBufferBuilder builder, int hashOffset) { builder.addOffset(1, hashOffset, 0); }
  public static void addNotifications(FlatBufferBuilder builder, int notificationsOffset) { builder.addOffset(2, notificationsOffset, 0); }
  /**
   * Offsets are added last to first because the builder fills its buffer from the end, which
   * leaves data[0] first when the vector is read.
   */
  public static int createNotificationsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static int endGeohash(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
}
