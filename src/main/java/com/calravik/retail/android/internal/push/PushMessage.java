/*
 * Entry point for reading and writing a message buffer whose root table holds a vector of geohash
 * cells and a quick-sync flag. Readers wrap a received ByteBuffer with getRootAsPushMessage, may
 * check the identifier first, and then walk geohashes, each cell's notifications and each
 * notification's cooldowns through the sibling table classes. Writers build from the leaves up:
 * strings, cooldowns, notifications and their vectors, geohash tables, the geohashes vector, then
 * createPushMessage and finishPushMessageBuffer. That last call stamps the same identifier that
 * PushMessageBufferHasIdentifier checks.
 */
package com.calravik.retail.android.internal.push;

// Hand-written as flatc 25.2.10 emits it for this schema (push.fbs):
//   file_identifier "PLV2";
//   table PushMessage { geohashes:[Geohash]; quickSync:bool; }
//   table Geohash { geohash:string; hash:string; notifications:[Notification]; }
//   table Notification { id:string; notificationId:string; name:string; latitude:double; longitude:double;
//     radius:int; beacon:string; major:int = -1; minor:int = -1; message:string; data:string; trigger:string;
//     isGeotrigger:bool; enterDelay:int; cooldowns:[NotificationCooldown]; tags:[string]; sound:bool;
//     vibrate:bool; highPriority:bool; enabled:bool = true; instant:bool; expandable:bool; suppressed:bool;
//     hidden:bool; }
//   table NotificationCooldown { key:string; seconds:int; }
//   root_type PushMessage;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Root of a data update reply and of a push: the geohash cells near the device with their
 * notifications, and whether a quick sync was asked for.
 */
@SuppressWarnings("unused")
public final class PushMessage extends Table {
  /**
   * Allocates a fresh PushMessage; the two-argument form lets a caller reuse an existing object.
   */
  public static PushMessage getRootAsPushMessage(ByteBuffer _bb) { return getRootAsPushMessage(_bb, new PushMessage()); }
  /**
   * Sets the buffer to little-endian, the byte order FlatBuffers data uses, then reads the root
   * table's offset at the buffer's position and adds that position. The buffer keeps the changed
   * byte order for the caller.
   */
  public static PushMessage getRootAsPushMessage(ByteBuffer _bb, PushMessage obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  /**
   * Compares the four bytes right after the root offset with "PLV2"; a buffer finished without
   * that identifier fails the check.
   */
  public static boolean PushMessageBufferHasIdentifier(ByteBuffer _bb) { return __has_identifier(_bb, "PLV2"); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public PushMessage __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public Geohash geohashes(int j) { return geohashes(new Geohash(), j); }
  public Geohash geohashes(Geohash obj, int j) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int geohashesLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }
  /**
   * A missing flag reads false.
   */
  public boolean quickSync() { int o = __offset(6); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
  /** The whole buffer the message was read from. */
  public ByteBuffer getBuffer() { return bb; }

  public static int createPushMessage(FlatBufferBuilder builder,
      int geohashesOffset, boolean quickSync) {
    // Two fields: geohashes in slot 0 at vtable offset 4, and quickSync in slot 1 at offset 6.
    builder.startTable(2);
    PushMessage.addGeohashes(builder, geohashesOffset);
    PushMessage.addQuickSync(builder, quickSync);
    return PushMessage.endPushMessage(builder);
  }

  public static void addGeohashes(FlatBufferBuilder builder, int geohashesOffset) { builder.addOffset(0, geohashesOffset, 0); }
  /**
   * Offsets are added last to first so that data[0] comes first when read; each must be a Geohash
   * table built earlier.
   */
  public static int createGeohashesVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void addQuickSync(FlatBufferBuilder builder, boolean quickSync) { builder.addBoolean(1, quickSync, false); }
  public static int endPushMessage(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
  /**
   * Writes the root offset and the identifier; until this call the builder's bytes can't be read
   * back with getRootAsPushMessage.
   */
  public static void finishPushMessageBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset, "PLV2"); }
}
