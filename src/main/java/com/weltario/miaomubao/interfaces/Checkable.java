/*
 * Implementations hold one flag: setChecked stores it and isChecked reads it back.
 */
package com.weltario.miaomubao.interfaces;

/**
 * An item of an editable list that can be checked for a batch action.
 */
public interface Checkable {

    boolean isChecked();

    void setChecked(boolean checked);
}
