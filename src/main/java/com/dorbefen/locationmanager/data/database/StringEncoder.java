/*
 * a returns the string it receives unchanged; the class cannot be instantiated.
 */
package com.dorbefen.locationmanager.data.database;

// The hidden strings stay hidden (DEVELOPERS.md): nothing is decoded, the argument passes through.
final class StringEncoder {
    private StringEncoder() {
    }

    static String a(String s) {
        return s;
    }
}
