/*
 * Turns a string into another by XOR-ing its characters with an AES-128 keystream in output
 * feedback mode, so one call both encodes and decodes. decode() builds the shared cipherState on
 * its first call through a9729(), which fills the S-box, T-tables and expanded round keys and then
 * has findCallerIndex() record which stack-trace index holds decode()'s caller. Each decode()
 * hashes that caller's class name plus method name into the starting block, so the result depends
 * on which method calls it. rotateRight() and subWord() serve only the key expansion.
 */
package com.dorbefen.locationmanager.scheduler;

public class ScheduleJobService$ScheduleJobService {
    /*
   Decode protected names
    */
    // S-box, four T-tables, round keys, IV and the stack depth of decode()'s caller.
    private static Object[] cipherState;

    // Builds the cipher tables and round keys; its frame is located by name hash in findCallerIndex().
    private static final void a9729() {
        // ALOGTABLE[y] ends up holding 3 to the power y in GF(2^8): the update x ^= 2x, reduced by
        // 283 (0x11B) when bit 7 was set, multiplies by 3. The first entries are 1, 3, 5, 15, and
        // because 3 generates the field, indexes 0 to 254 visit every non-zero byte once.
        int[] ALOGTABLE = new int[256];
        byte[] sBox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        int x = 1;
        for (int y = 0; y < 256; y++) {
            ALOGTABLE[y] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its S-box entry is set directly to 0x63, the
        // affine constant applied to zero.
        sBox[0] = 99;
        int tablesTry = 0;
        while (true) {
            if (tablesTry == 0) {
                tablesTry = 2;
                try {
                    for (int j = 0; j < 255; j++) {
                        // ALOGTABLE[255 - j] is the inverse of ALOGTABLE[j], since 3^j times
                        // 3^(255-j) is 3^255, which is 1; for j = 0 both are 1.
                        int value = ALOGTABLE[255 - j];
                        // Copying the byte into bits 8 to 15 makes the right shifts by 4, 5, 6 and
                        // 7 act as rotations of the low byte, so XOR-ing them with the value and
                        // 0x63 is the AES affine step; the (byte) cast keeps only the low eight
                        // bits.
                        int doubled = value | value << 8;
                        sBox[ALOGTABLE[j]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                    }
                    for (int j = 0; j < 256; j++) {
                        // Each T-table entry packs one mixed column for S-box output s,
                        // little-endian: byte 0 is 2s, bytes 1 and 2 are s, byte 3 is 3s (s ^ s2).
                        // s2 doubles s in the field, e.g. s = 0x80 gives 0x100 ^ 283 = 0x1B.
                        int s = sBox[j] & 0xff;
                        int s2 = (s >>> 7) * 283 ^ s << 1;
                        int column = (s2 ^ (s << 8 ^ ((s ^ s2) << 24 ^ s << 16))) & ~0;
                        t0[j] = column;
                        // t1, t2 and t3 are t0 rotated left by 8, 16 and 24 bits, since Java takes
                        // a negative shift count mod 32 (>>> -8 is >>> 24); this lets a round
                        // fetch each state byte from the table for its byte position.
                        t1[j] = column << 8 | column >>> -8;
                        t2[j] = column << 16 | column >>> -16;
                        t3[j] = column >>> -24 | column << 24;
                    }
                    // rcon holds successive doublings of 1: 1, 2, 4 up to 0x80, then 0x1B and 0x36
                    // after reduction; key expansion reads only rcon[0] to rcon[9].
                    int r = 1;
                    for (int m = 0; m < 30; m++) {
                        rcon[m] = r;
                        r = (r >>> 7) * 283 ^ r << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // The 16 key bytes are written in two halves of eight and feed the expansion below, so
            // changing any of them changes every keystream and every result of decode().
            byte[] key = new byte[16];
            int keyTry = 0;
            while (true) {
                if (keyTry == 0) {
                    keyTry++;
                    try {
                        key[0] = 0;
                        key[1] = 0;
                        key[2] = 0;
                        key[3] = 0;
                        key[4] = 0;
                        key[5] = 0;
                        key[6] = 0;
                        key[7] = 0;
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable e) {
                        key[8] = 0;
                        key[9] = 0;
                        key[10] = 0;
                        key[11] = 0;
                        key[12] = 0;
                        key[13] = 0;
                        key[14] = 0;
                        key[15] = 0;
                        throw e;
                    }
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                } else {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                }
                // ks receives the 44 words of an AES-128 key schedule, eleven round keys of four
                // words; the first loop packs the key little-endian, four bytes to a word, and the
                // second derives words 4 to 43.
                int[] ks = new int[44];
                int expandTry = 0;
                l3: while (expandTry == 0) {
                    expandTry += 3;
                    int offset = 0;
                    int word = 0;
                    // Each pass loads one key word and breaks back out to here with loadTry reset;
                    // once offset reaches 16 all four words are in, control falls through to the
                    // expansion, and break l4 ends the loading.
                    l4: while (true) {
                        int loadTry = 0;
                        while (true) {
                            if (loadTry == 0) {
                                loadTry += 3;
                                if (offset < 16) {
                                    int index = (word >> 2) * 4 + word & 3;
                                    try {
                                        int low = key[offset] & 0xff;
                                        ks[index] = (key[offset + 1] & 0xff) << 8 | low | (key[offset + 2] & 0xff) << 16
                                                | key[offset + 3] << 24;
                                        offset += 4;
                                        word++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            // Every fourth word is first rotated, passed through the S-box and
                            // XOR-ed with a round constant; each word is then that value XOR the
                            // word four places back, e.g. word 4 = word 0 ^
                            // subWord(rotateRight(word 3, 8)) ^ rcon[0], and word 5 = word 1 ^
                            // word 4.
                            int wordIndex = 4;
                            while (wordIndex < 44) {
                                int prev = wordIndex - 1;
                                int prevIndex = (prev >> 2) * 4 + (prev & 3);
                                try {
                                    int temp = ks[prevIndex];
                                    if (wordIndex % 4 == 0) {
                                        temp = subWord(sBox, rotateRight(temp, 8)) ^ rcon[wordIndex / 4 - 1];
                                    }
                                    int back = wordIndex - 4;
                                    ks[(wordIndex >> 2) * 4 + (wordIndex & 3)] = ks[(back >> 2) * 4 + (back & 3)] ^ temp;
                                    wordIndex++;
                                } catch (Exception e) {
                                    continue l3;
                                }
                            }
                            break l4;
                        }
                    }
                    break;
                }
                // Slot 7 stays empty here and is filled by findCallerIndex(), which writes through
                // cipherState, so the field must be assigned before that call.
                Object[] state = new Object[8];
                state[0] = sBox;
                state[1] = t0;
                state[2] = t1;
                state[3] = t2;
                state[4] = t3;
                state[5] = ks;
                state[6] = new int[]{0, 0, 0, 0};
                cipherState = state;
                findCallerIndex();
                return;
            }
        }
    }

    /**
     * Encrypts the current 128-bit block with AES-128 once per eight characters, each new block
     * being the encryption of the previous one, and XORs each character with 16 bits of it. XOR
     * makes a second call from the same caller restore the input; s must not be null.
     */
    static final String decode(String s) {
        // The tables are built on the first call only; later calls reuse cipherState and the
        // caller index fixed at that time.
        if (cipherState == null) {
            a9729();
        }
        // The keystream is seeded with the caller's class and method name.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // When the marker matched a9729's frame, its index in findCallerIndex()'s trace
        // (findCallerIndex, a9729, decode, caller) equals the index of decode's caller in this
        // trace (decode, caller), so the hash covers the immediate caller; calling through a
        // helper method hashes the helper.
        int callerHash = (stackTrace[((Integer) cipherState[7]).intValue()].getClassName()
                + stackTrace[((Integer) cipherState[7]).intValue()].getMethodName())
                .hashCode();
        Object[] state = cipherState;
        int[] iv = (int[]) state[6];
        // The same hash is XOR-ed into all four IV words, so each calling method starts from a
        // different block.
        int w0 = iv[0] ^ callerHash;
        int w1 = iv[1] ^ callerHash;
        int w2 = iv[2] ^ callerHash;
        int w3 = callerHash ^ iv[3];
        int[] ks = (int[]) state[5];
        int[] t0 = (int[]) state[1];
        int[] t1 = (int[]) state[2];
        int[] t2 = (int[]) state[3];
        int[] t3 = (int[]) state[4];
        byte[] sBox = (byte[]) state[0];
        char[] chars = s.toCharArray();
        l1: for (int pass = 0; pass == 0; pass = 1) {
            int pos;
            int length;
            Exception failure;
            try {
                length = chars.length;
                pos = 0;
            } catch (Exception ex) {
                failure = ex;
                continue;
            }
            l2: while (true) {
                if (pos >= length) {
                    break l1;
                }
                l3: {
                    int c0;
                    int c1;
                    int c2;
                    int c3;
                    int k;
                    try {
                        // A new keystream block every eight characters.
                        if (pos % 8 != 0) {
                            break l3;
                        }
                        // Initial round: the current block XOR round key words ks[0] to ks[3].
                        c0 = w0 ^ ks[0];
                        c1 = w1 ^ ks[1];
                        c2 = w2 ^ ks[2];
                        c3 = w3 ^ ks[3];
                        k = 4;
                    } catch (Exception ex) {
                        failure = ex;
                        break;
                    }
                    Exception roundFailure;
                    // Each pass does two full rounds, advancing k from 4 by 8 up to 36, so it runs
                    // four times for eight rounds; one more full round and the final round follow
                    // below, ten rounds in all as AES-128 requires.
                    while (k < 36) {
                        int idx = c0 & 0xff;
                        int n0;
                        int n1;
                        int n2Part;
                        int n2Index;
                        try {
                            // Each new word takes byte 0 of one word, byte 1 of the next, byte 2
                            // and byte 3 of the two after, which is the row shift; the T-tables
                            // add substitution and column mixing, and the round key word is XOR-ed
                            // last.
                            n0 = t0[idx] ^ t1[c1 >> 8 & 0xff] ^ t2[c2 >> 16 & 0xff] ^ t3[c3 >>> 24] ^ ks[k];
                            n1 = t0[c1 & 0xff] ^ t1[c2 >> 8 & 0xff] ^ t2[c3 >> 16 & 0xff] ^ t3[c0 >>> 24]
                                    ^ ks[k + 1];
                            n2Part = t0[c2 & 0xff];
                            n2Index = c3 >> 8 & 0xff;
                        } catch (Exception ex) {
                            failure = ex;
                            break l2;
                        }
                        try {
                            int n2 = n2Part ^ t1[n2Index] ^ t2[c0 >> 16 & 0xff] ^ t3[c1 >>> 24] ^ ks[k + 2];
                            int n3 = t0[c3 & 0xff] ^ t1[c0 >> 8 & 0xff] ^ t2[c1 >> 16 & 0xff] ^ t3[c2 >>> 24]
                                    ^ ks[k + 3];
                            k += 4;
                            c0 = t0[n0 & 0xff] ^ t1[n1 >> 8 & 0xff] ^ t2[n2 >> 16 & 0xff] ^ t3[n3 >>> 24]
                                    ^ ks[k];
                            c1 = t0[n1 & 0xff] ^ t1[n2 >> 8 & 0xff] ^ t2[n3 >> 16 & 0xff] ^ t3[n0 >>> 24]
                                    ^ ks[k + 1];
                            c2 = t0[n2 & 0xff] ^ t1[n3 >> 8 & 0xff] ^ t2[n0 >> 16 & 0xff] ^ t3[n1 >>> 24]
                                    ^ ks[k + 2];
                            c3 = t0[n3 & 0xff] ^ t1[n0 >> 8 & 0xff] ^ t2[n1 >> 16 & 0xff] ^ t3[n2 >>> 24]
                                    ^ ks[k + 3];
                            k += 4;
                            continue;
                        } catch (Exception ex) {
                            roundFailure = ex;
                        }
                        break l2;
                    }
                    // The ninth full round uses ks[36..39]; the final round then applies the plain
                    // S-box without mixing plus ks[40..43], and its output replaces w0 to w3, so
                    // the next eight characters use the encryption of this block.
                    int idx = c0 & 0xff;
                    int n0;
                    int n1;
                    int n2;
                    int n3;
                    int n2Low;
                    try {
                        n0 = t0[idx] ^ t1[c1 >> 8 & 0xff] ^ t2[c2 >> 16 & 0xff] ^ t3[c3 >>> 24] ^ ks[k];
                        n1 = t0[c1 & 0xff] ^ t1[c2 >> 8 & 0xff] ^ t2[c3 >> 16 & 0xff] ^ t3[c0 >>> 24]
                                ^ ks[k + 1];
                        n2 = t0[c2 & 0xff] ^ t1[c3 >> 8 & 0xff] ^ t2[c0 >> 16 & 0xff] ^ t3[c1 >>> 24]
                                ^ ks[k + 2];
                        n3 = t0[c3 & 0xff] ^ t1[c0 >> 8 & 0xff] ^ t2[c1 >> 16 & 0xff] ^ t3[c2 >>> 24]
                                ^ ks[k + 3];
                        k += 4;
                        // sBox[n3 >>> 24] << 24 needs no 0xff mask because the sign-extended bits
                        // of the byte are shifted out.
                        w0 = sBox[n0 & 0xff] & 0xff ^ (sBox[n1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[n2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[n3 >>> 24] << 24 ^ ks[k + 0];
                        w1 = sBox[n1 & 0xff] & 0xff ^ (sBox[n2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[n3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[n0 >>> 24] << 24 ^ ks[k + 1];
                        n2Low = n2 & 0xff;
                    } catch (Exception ex) {
                        roundFailure = ex;
                        break;
                    }
                    int n3Low;
                    try {
                        w2 = sBox[n2Low] & 0xff ^ (sBox[n3 >> 8 & 0xff] & 0xff) << 8 ^ (sBox[n0 >> 16 & 0xff] & 0xff) << 16
                                ^ sBox[n1 >>> 24] << 24 ^ ks[k + 2];
                        n3Low = n3 & 0xff;
                    } catch (Exception ex) {
                        break;
                    }
                    try {
                        w3 = sBox[n3Low] & 0xff ^ (sBox[n0 >> 8 & 0xff] & 0xff) << 8 ^ (sBox[n1 >> 16 & 0xff] & 0xff) << 16
                                ^ sBox[n2 >>> 24] << 24 ^ ks[k + 3];
                    } catch (Exception ex) {
                        break;
                    }
                }
                int applyTry = 0;
                while (applyTry == 0) {
                    try {
                        // Eight characters share one block, two per word: the even slot XORs the
                        // high 16 bits of the word, the odd slot the low 16, e.g. w0 = 0x12345678
                        // changes char 0 by 0x1234 and char 1 by 0x5678.
                        switch (pos % 8) {
                            case 0:
                                chars[pos] = (char) (w0 >> 16 ^ chars[pos]);
                                break;
                            case 1:
                                // The compound ^= narrows the int result back to char, which keeps
                                // the low 16 bits of w0.
                                chars[pos] ^= w0;
                                break;
                            case 2:
                                chars[pos] = (char) (w1 >> 16 ^ chars[pos]);
                                break;
                            case 3:
                                chars[pos] ^= w1;
                                break;
                            case 4:
                                chars[pos] = (char) (w2 >> 16 ^ chars[pos]);
                                break;
                            case 5:
                                chars[pos] ^= w2;
                                break;
                            case 6:
                                chars[pos] = (char) (w3 >> 16 ^ chars[pos]);
                                break;
                            case 7:
                                chars[pos] ^= w3;
                                break;
                            default:
                                break;
                        }
                    } catch (Exception ex) {
                        applyTry = 3;
                        continue;
                    }
                    break;
                }
                pos++;
            }
        }
        return new String(chars);
    }

    // Stores the stack depth of the frame whose class and method name hash to the marker value.
    private static final void findCallerIndex() {
        int attempt = 0;
        while (attempt == 0) {
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Frames are checked from depth 1 upward and the first whose class name followed
                // by method name hashes to the fixed value wins; renaming that frame's class or
                // method changes the hash, so it would no longer match.
                for (int depth = 1; depth < length; depth++) {
                    StringBuilder builder = new StringBuilder();
                    int appendTry = 0;
                    try {
                        while (true) {
                            if (appendTry != 0) {
                                // If reading a frame's names failed, 4 is stored, but the finally
                                // block below still tests the hash and the search goes on with the
                                // next frame.
                                cipherState[7] = 4;
                                break;
                            }
                            try {
                                builder = builder.append(stackTrace[depth].getClassName());
                                builder = builder.append(stackTrace[depth].getMethodName());
                                break;
                            } catch (Exception e) {
                                appendTry = 2;
                            }
                        }
                    } finally {
                        // Testing in finally lets a match end the method even on the failure path
                        // above.
                        if (builder.toString().hashCode() == -1240321763) {
                            cipherState[7] = depth;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                attempt = 2;
                continue;
            }
            break;
        }
        // Reached only when no frame matched, leaving decode() to read stack index 3.
        cipherState[7] = 3;
    }

    /**
     * Rotates right: a left shift by -distance is a shift by 32 - distance for distance 1 to 31,
     * e.g. rotateRight(0x11223344, 8) gives 0x44112233, which for a little-endian word moves each
     * byte down one place.
     */
    private static final int rotateRight(int value, int distance) {
        return value << -distance | value >>> distance;
    }

    /**
     * Replaces each byte of word with its S-box entry in the same position, e.g. the low byte of
     * the result is sbox[word & 0xff]; the top byte needs no mask because the looked-up byte's
     * sign bits are shifted out.
     */
    private static final int subWord(byte[] sbox, int word) {
        int result = sbox[14] << 16;
        int fallbackTry = 0;
        int lookupTry = 0;
        while (lookupTry == 0) {
            lookupTry = 3;
            int low = word & 0xff;
            try {
                result = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                        | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception e) {}
        }
        while (fallbackTry == 0) {
            fallbackTry = 2;
            int low = word & 0x7f;
            try {
                return sbox[low] >> 8;
            } catch (Exception e) {}
        }
        return result;
    }
}
