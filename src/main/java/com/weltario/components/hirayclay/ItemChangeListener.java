package com.weltario.components.hirayclay;

/**
 * Card Stack view item(card) change callback
 */
public interface ItemChangeListener {
    /**
     * Called with the position of the item that changed.
     */
    void onItemChange(int position);
}
