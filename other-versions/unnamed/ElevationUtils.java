/*
 * Gives a view elevation that follows its state: a StateListAnimator animates elevation to 0 in
 * one enabled state combination, to the given value when otherwise enabled, and snaps to 0 with no
 * duration otherwise.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;

public abstract class ElevationUtils {

    public static final int[] stateListAnimatorAttrs = {android.R.attr.stateListAnimator};

    public static void applyElevationAnimator(final ElevatedView button, final float elevation) {
        final int duration = button.getResources().getInteger(2131361794);

        StateListAnimator stateListAnimator = new StateListAnimator();
        // A negative entry in a state set means that state must be absent, so this set needs the
        // second attribute present and the third one unset.
        int[] restingState = new int[]{android.R.attr.state_enabled, 2130969802, -2130969803};
        ObjectAnimator restingAnimator = ObjectAnimator.ofFloat(button, "elevation", 0f)
                                               .setDuration(duration);

        stateListAnimator.addState(restingState, restingAnimator);
        // States are matched in the order they were added, so the specific resting set must come
        // before plain enabled, and the empty set last catches every remaining case.
        stateListAnimator.addState(new int[]{android.R.attr.state_enabled},
                ObjectAnimator.ofFloat(button, "elevation", elevation).setDuration(duration));
        stateListAnimator.addState(new int[0],
                ObjectAnimator.ofFloat(button, "elevation", 0f).setDuration(0));

        button.setStateListAnimator(stateListAnimator);
    }
}
