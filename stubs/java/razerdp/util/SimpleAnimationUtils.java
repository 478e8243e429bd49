/*
 * Stand-in for BasePopup 1.x (razerdp.util), whose 1.x API no Maven repository here serves.
 * Written from this app's callers: an AnimationListener whose methods do nothing, to override one of them.
 */
package razerdp.util;

import android.view.animation.Animation;

public class SimpleAnimationUtils {

    public static class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
