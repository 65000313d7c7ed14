/*
 * Builds NavDirections for two actions. One has no arguments, and the other carries an optional
 * integer "tutorial_id". The argument-carrying action starts with an empty map, and setTutorialId
 * stores a boxed id in it. getArguments writes that id into a new Bundle, or writes -1 when none
 * was set. getTutorialId uses the same -1 fallback, so hashCode and toString also work on an
 * action with no id set.
 */
package com.gartetra.vocalfeel.ui.tutorial;

import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.gartetra.vocalfeel.R;

import java.util.HashMap;

public class TutorialsFragmentDirections {
    private TutorialsFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionNavigationTutorialToFaqFragment() {
        return new ActionOnlyNavDirections(R.id.action_navigation_tutorial_to_faqFragment);
    }

    @NonNull
    public static ActionNavigationTutorialsToTutorialDetailsFragment actionNavigationTutorialsToTutorialDetailsFragment(
            ) {
        // Returns a fresh action with no id; callers chain setTutorialId to supply one.
        return new ActionNavigationTutorialsToTutorialDetailsFragment();
    }

    public static class ActionNavigationTutorialsToTutorialDetailsFragment implements NavDirections {
        @SuppressWarnings("unchecked")
        private final HashMap arguments = new HashMap();

        @SuppressWarnings("unchecked")
        private ActionNavigationTutorialsToTutorialDetailsFragment() {
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public ActionNavigationTutorialsToTutorialDetailsFragment setTutorialId(int tutorialId) {
            // Autoboxes the id into the map, replaces any earlier value, and returns this for
            // chaining.
            this.arguments.put("tutorial_id", tutorialId);
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        @NonNull
        public Bundle getArguments() {
            Bundle __result = new Bundle();
            // When no id was set, -1 is written, so the Bundle always carries the key.
            if (arguments.containsKey("tutorial_id")) {
                int tutorialId = (int) arguments.get("tutorial_id");
                __result.putInt("tutorial_id", tutorialId);
            } else {
                __result.putInt("tutorial_id", -1);
            }
            return __result;
        }

        /**
         * An unset id reads as -1, the value getArguments sends for it.
         */
        @SuppressWarnings("unchecked")
        public int getTutorialId() {
            return arguments.containsKey("tutorial_id") ? (int) arguments.get("tutorial_id") : -1;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }

            ActionNavigationTutorialsToTutorialDetailsFragment that = (ActionNavigationTutorialsToTutorialDetailsFragment) object;
            // Presence is compared first, so an unset action differs from one explicitly set to
            // -1, even though both report -1.
            if (arguments.containsKey("tutorial_id") != that.arguments.containsKey("tutorial_id")) {
                return false;
            }
            if (getTutorialId() != that.getTutorialId()) {
                return false;
            }
            if (getActionId() != that.getActionId()) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = 1;
            // Worked example: an id of 3 gives 31 + 3 = 34, then 34 * 31 + actionId = 1054 +
            // actionId.
            result = 31 * result + getTutorialId();
            result = 31 * result + getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionNavigationTutorialsToTutorialDetailsFragment(actionId=" + getActionId() + "){"
                    + "tutorialId=" + getTutorialId()
                    + "}";
        }

        @Override
        @IdRes
        public int getActionId() {
            return R.id.action_navigation_tutorials_to_tutorialDetailsFragment;
        }
    }
}
