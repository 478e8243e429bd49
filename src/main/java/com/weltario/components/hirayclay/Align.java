package com.weltario.components.hirayclay;

/**
 * Side the top card of a {@link StackLayoutManager} sits on; the cards behind it peek out on the
 * other side.
 */
public enum Align {
    LEFT
}
