/*
 * Immutable pairing of an anchor edge and a pixel offset; BadgePagerTitleView adds the offset to
 * the badge's computed x or y.
 */
package com.weltario.components.magicindicator.buildins.commonnavigator.titles.badge;

/**
 * Places a badge: against an edge of the title's content, moved by offset pixels.
 */
public class BadgeRule {
    private final BadgeAnchor anchor;
    private final int offset;

    public BadgeRule(BadgeAnchor anchor, int offset) {
        this.anchor = anchor;
        this.offset = offset;
    }

    public BadgeAnchor getAnchor() {
        return anchor;
    }

    public int getOffset() {
        return offset;
    }
}
