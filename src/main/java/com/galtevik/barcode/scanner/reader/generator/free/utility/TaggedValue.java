/*
 * Immutable pair of an integer code and a text label; both are set once in the constructor and
 * only read afterwards.
 */
package com.galtevik.barcode.scanner.reader.generator.free.utility;

public final class TaggedValue {

    private final int code;
    private final String label;

    public TaggedValue(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
