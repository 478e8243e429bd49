/*
 * A single callback carrying the affected user and that user's new follow state.
 */
package com.weltario.miaomubao.interfaces;

import com.weltario.miaomubao.beans.XUser;

/**
 * Tells the screen hosting a topic list that the author of a topic was followed or unfollowed.
 */
public interface GroupItemListener {

    void onFollowStateChanged(XUser user, int state);
}
