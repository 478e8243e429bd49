/*
 * The two content edges a badge rule can name.
 */
package com.weltario.components.magicindicator.buildins.commonnavigator.titles.badge;

/**
 * Which edge of the title's content a badge is placed against.
 */
public enum BadgeAnchor {
    CONTENT_TOP,
    CONTENT_RIGHT
}
