/*
 * Stand-in for the QML tooling's unsigned 64-bit value (host side, not in any registry).
 */
package com.brarovia.tad.tools.qml.declarative.types;

public final class JQUInt64 {

    private final long bits;

    private JQUInt64(long bits) {
        this.bits = bits;
    }

    /**
     * The 64 bits are kept as they are and read as unsigned.
     */
    public static JQUInt64 build(long bits) {
        return new JQUInt64(bits);
    }

    public long longValue() {
        return bits;
    }

    @Override
    public String toString() {
        return Long.toUnsignedString(bits);
    }
}
