/*
 * Immutable pair of a text and an integer, held in public final fields.
 */
package com.weltario.miaomubao.beans;

public class _StringInt {
    public final String text;
    public final int no;

    public _StringInt(String text, int no) {
        this.text = text;
        this.no = no;
    }
}
