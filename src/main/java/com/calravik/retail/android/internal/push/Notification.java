/*
 * Reads and writes one region entry in a FlatBuffers buffer. An entry is either a geofence given
 * by latitude, longitude and radius or a beacon region, plus its message, data, trigger, enter
 * delay, cooldown groups, tags and display flags. Each accessor looks its field up through the
 * vtable. When the field is missing it returns the same default that the matching add method skips
 * writing, so an absent field and a default one read alike. Strings and the cooldowns and tags
 * vectors are created first; createNotification then opens the table, adds the fields and closes
 * it.
 */
package com.calravik.retail.android.internal.push;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * A geofence or beacon region (beacon UUID set, major and minor -1 when absent) and the
 * notification or geotrigger it raises.
 */
@SuppressWarnings("unused")
public final class Notification extends Table {
  /**
   * Rebinds this object to a table position and buffer without allocating, which the vector
   * accessors in the sibling classes rely on.
   */
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public Notification __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Slot n is read at vtable offset 4 + 2n: id is slot 0, so offset 4, and hidden is slot 23, so
   * offset 50.
   */
  public String id() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public String notificationId() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public String name() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * A missing latitude or longitude reads as 0.0, the same as a stored zero.
   */
  public double latitude() { int o = __offset(10); return o != 0 ? bb.getDouble(o + bb_pos) : 0.0; }
  public double longitude() { int o = __offset(12); return o != 0 ? bb.getDouble(o + bb_pos) : 0.0; }
  public int radius() { int o = __offset(14); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public String beacon() { int o = __offset(16); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * major and minor default to -1, so a region whose major or minor was never written reads -1.
   */
  public int major() { int o = __offset(18); return o != 0 ? bb.getInt(o + bb_pos) : -1; }
  public int minor() { int o = __offset(20); return o != 0 ? bb.getInt(o + bb_pos) : -1; }
  public String message() { int o = __offset(22); return o != 0 ? __string(o + bb_pos) : null; }
  public String data() { int o = __offset(24); return o != 0 ? __string(o + bb_pos) : null; }
  public String trigger() { int o = __offset(26); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Booleans take one stored byte, and any nonzero byte reads as true.
   */
  public boolean isGeotrigger() { int o = __offset(28); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
  public int enterDelay() { int o = __offset(30); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public NotificationCooldown cooldowns(int j) { return cooldowns(new NotificationCooldown(), j); }
  /**
   * Element j's 4-byte offset sits at j*4 in the vector; j must be below cooldownsLength.
   */
  public NotificationCooldown cooldowns(NotificationCooldown obj, int j) { int o = __offset(32); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int cooldownsLength() { int o = __offset(32); return o != 0 ? __vector_len(o) : 0; }
  /**
   * Tags are a vector of string offsets; __string follows element j to its text, and j must be
   * below tagsLength.
   */
  public String tags(int j) { int o = __offset(34); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int tagsLength() { int o = __offset(34); return o != 0 ? __vector_len(o) : 0; }
  public boolean sound() { int o = __offset(36); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
  public boolean vibrate() { int o = __offset(38); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
  public boolean highPriority() { int o = __offset(40); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
  /**
   * enabled is the only boolean that defaults to true, so an entry without the field reads as
   * enabled.
   */
  public boolean enabled() { int o = __offset(42); return o != 0 ? 0!=bb.get(o + bb_pos) : true; }
  public boolean instant() { int o = __offset(44); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
  public boolean expandable() { int o = __offset(46); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
  public boolean suppressed() { int o = __offset(48); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
  public boolean hidden() { int o = __offset(50); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }

  /**
   * Takes every field in one call. The string and vector arguments are offsets the caller has
   * already created, and 0 for any of them leaves that field unset.
   */
  public static int createNotification(FlatBufferBuilder builder,
      int idOffset, int notificationIdOffset, int nameOffset, double latitude, double longitude,
      int radius, int beaconOffset, int major, int minor, int messageOffset, int dataOffset,
      int triggerOffset, boolean isGeotrigger, int enterDelay, int cooldownsOffset, int tagsOffset,
      boolean sound, boolean vibrate, boolean highPriority, boolean enabled, boolean instant,
      boolean expandable, boolean suppressed, boolean hidden) {
    // 24 is the field count, one per slot from 0 to 23.
    builder.startTable(24);
    // Fields go in largest first: 8-byte doubles, then 4-byte offsets and ints, then 1-byte
    // booleans. This keeps alignment padding small and does not change what the accessors read.
    Notification.addLongitude(builder, longitude);
    Notification.addLatitude(builder, latitude);
    Notification.addTags(builder, tagsOffset);
    Notification.addCooldowns(builder, cooldownsOffset);
    Notification.addEnterDelay(builder, enterDelay);
    Notification.addTrigger(builder, triggerOffset);
    Notification.addData(builder, dataOffset);
    Notification.addMessage(builder, messageOffset);
    Notification.addMinor(builder, minor);
    Notification.addMajor(builder, major);
    Notification.addBeacon(builder, beaconOffset);
    Notification.addRadius(builder, radius);
    Notification.addName(builder, nameOffset);
    Notification.addNotificationId(builder, notificationIdOffset);
    Notification.addId(builder, idOffset);
    Notification.addHidden(builder, hidden);
    Notification.addSuppressed(builder, suppressed);
    Notification.addExpandable(builder, expandable);
    Notification.addInstant(builder, instant);
    Notification.addEnabled(builder, enabled);
    Notification.addHighPriority(builder, highPriority);
    Notification.addVibrate(builder, vibrate);
    Notification.addSound(builder, sound);
    Notification.addIsGeotrigger(builder, isGeotrigger);
    return Notification.endNotification(builder);
  }

  /**
   * addOffset skips a value equal to its default, so an offset of 0 is never written and the field
   * stays absent.
   */
  public static void addId(FlatBufferBuilder builder, int idOffset) { builder.addOffset(0, idOffset, 0); }
  public static void addNotificationId(FlatBufferBuilder builder, int notificationIdOffset) { builder.addOffset(1, notificationIdOffset, 0); }
  public static void addName(FlatBufferBuilder builder, int nameOffset) { builder.addOffset(2, nameOffset, 0); }
  /**
   * With default 0.0 nothing is stored for a zero coordinate, and the accessor reads the missing
   * field back as 0.0 anyway.
   */
  public static void addLatitude(FlatBufferBuilder builder, double latitude) { builder.addDouble(3, latitude, 0.0); }
  public static void addLongitude(FlatBufferBuilder builder, double longitude) { builder.addDouble(4, longitude, 0.0); }
  public static void addRadius(FlatBufferBuilder builder, int radius) { builder.addInt(5, radius, 0); }
  public static void addBeacon(FlatBufferBuilder builder, int beaconOffset) { builder.addOffset(6, beaconOffset, 0); }
  /**
   * This -1 must match the -1 returned by major(); if the two differed, a value skipped here would
   * read back as something else.
   */
  public static void addMajor(FlatBufferBuilder builder, int major) { builder.addInt(7, major, -1); }
  public static void addMinor(FlatBufferBuilder builder, int minor) { builder.addInt(8, minor, -1); }
  public static void addMessage(FlatBufferBuilder builder, int messageOffset) { builder.addOffset(9, messageOffset, 0); }
  public static void addData(FlatBufferBuilder builder, int dataOffset) { builder.addOffset(10, dataOffset, 0); }
  public static void addTrigger(FlatBufferBuilder builder, int triggerOffset) { builder.addOffset(11, triggerOffset, 0); }
  public static void addIsGeotrigger(FlatBufferBuilder builder, boolean isGeotrigger) { builder.addBoolean(12, isGeotrigger, false); }
  public static void addEnterDelay(FlatBufferBuilder builder, int enterDelay) { builder.addInt(13, enterDelay, 0); }
  public static void addCooldowns(FlatBufferBuilder builder, int cooldownsOffset) { builder.addOffset(14, cooldownsOffset, 0); }
  /**
   * Built last to first because the builder writes from the end of its buffer; the elements are
   * offsets of NotificationCooldown tables made beforehand.
   */
  public static int createCooldownsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void addTags(FlatBufferBuilder builder, int tagsOffset) { builder.addOffset(15, tagsOffset, 0); }
  /**
   * The ints are offsets of strings already created with the builder, for example by createString.
   */
  public static int createTagsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void addSound(FlatBufferBuilder builder, boolean sound) { builder.addBoolean(16, sound, false); }
  public static void addVibrate(FlatBufferBuilder builder, boolean vibrate) { builder.addBoolean(17, vibrate, false); }
  public static void addHighPriority(FlatBufferBuilder builder, boolean highPriority) { builder.addBoolean(18, highPriority, false); }
  /**
   * The default true pairs with enabled() reading true, so only a false is ever written.
   */
  public static void addEnabled(FlatBufferBuilder builder, boolean enabled) { builder.addBoolean(19, enabled, true); }
  public static void addInstant(FlatBufferBuilder builder, boolean instant) { builder.addBoolean(20, instant, false); }
  public static void addExpandable(FlatBufferBuilder builder, boolean expandable) { builder.addBoolean(21, expandable, false); }
  public static void addSuppressed(FlatBufferBuilder builder, boolean suppressed) { builder.addBoolean(22, suppressed, false); }
  public static void addHidden(FlatBufferBuilder builder, boolean hidden) { builder.addBoolean(23, hidden, false); }
  public static int endNotification(FlatBufferBuilder builder) {
    // endTable writes the vtable and returns the table's offset, which the caller collects into a
    // Geohash notifications vector.
    int o = builder.endTable();
    return o;
  }
}
