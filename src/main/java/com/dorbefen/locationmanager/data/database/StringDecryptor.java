/*
 * destroy returns its argument unchanged; the class has no state and cannot be instantiated.
 */
package com.dorbefen.locationmanager.data.database;

// The hidden strings stay hidden (DEVELOPERS.md): nothing is decoded, the argument passes through.
final class StringDecryptor {
    private StringDecryptor() {
    }

    static String destroy(String s) {
        return s;
    }
}
