/*
 * Builds NavDirections for two actions out of one screen: one with no arguments, and one that
 * carries a required "selectedDay" string. The argument-carrying action keeps its value in a raw
 * HashMap keyed by the Bundle key, and getArguments copies that value into a new Bundle on each
 * call. Its equals and hashCode combine the day with the fixed action id.
 */
package com.gartetra.vocalfeel.ui.sessions;

import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.gartetra.vocalfeel.R;

import java.util.HashMap;

public class SessionsGroupFragmentDirections {
    private SessionsGroupFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionNavigationSessionsToPayWallActivity() {
        return new ActionOnlyNavDirections(R.id.action_navigation_sessions_to_payWallActivity);
    }

    @NonNull
    public static ActionNavigationSessionsGroupToSessionsDetailFragment actionNavigationSessionsGroupToSessionsDetailFragment(
            @NonNull
                    String selectedDay) {
        // The constructor checks the day for null, so a null fails here when the action is created
        // rather than later at navigation time.
        return new ActionNavigationSessionsGroupToSessionsDetailFragment(selectedDay);
    }

    public static class ActionNavigationSessionsGroupToSessionsDetailFragment implements NavDirections {
        @SuppressWarnings("unchecked")
        private final HashMap arguments = new HashMap();

        @SuppressWarnings("unchecked")
        private ActionNavigationSessionsGroupToSessionsDetailFragment(@NonNull String selectedDay) {
            // The constructor always stores the key, so every instance holds a non-null day from
            // the start and setSelectedDay can only replace it.
            if (selectedDay == null) {
                throw new IllegalArgumentException("Argument \"selectedDay\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("selectedDay", selectedDay);
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public ActionNavigationSessionsGroupToSessionsDetailFragment setSelectedDay(
                @NonNull
                        String selectedDay) {
            if (selectedDay == null) {
                throw new IllegalArgumentException("Argument \"selectedDay\" is marked as non-null but was passed a null value.");
            }
            // Replaces the stored day and returns this, so calls can be chained.
            this.arguments.put("selectedDay", selectedDay);
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        @NonNull
        public Bundle getArguments() {
            Bundle __result = new Bundle();
            // The constructor always stores the key, so this branch always runs. Unlike the other
            // argument classes, there is no default value to fall back on.
            if (arguments.containsKey("selectedDay")) {
                String selectedDay = (String) arguments.get("selectedDay");
                __result.putString("selectedDay", selectedDay);
            }
            return __result;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public String getSelectedDay() {
            return (String) arguments.get("selectedDay");
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }

            ActionNavigationSessionsGroupToSessionsDetailFragment that = (ActionNavigationSessionsGroupToSessionsDetailFragment) object;
            // Because every instance holds the key, this presence check always passes, and
            // equality rests on the day and the action id.
            if (arguments.containsKey("selectedDay") != that.arguments.containsKey("selectedDay")) {
                return false;
            }
            if (getSelectedDay() != null ? !getSelectedDay().equals(that.getSelectedDay()) : that.getSelectedDay() != null) {
                return false;
            }
            // getActionId returns the same constant for every instance, so this check never fails
            // between two instances of this class.
            if (getActionId() != that.getActionId()) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = 1;
            // Worked example: the result starts at 1, becomes 31 + day.hashCode(), and is then
            // multiplied by 31 and the action id added.
            result = 31 * result + (getSelectedDay() != null ? getSelectedDay().hashCode() : 0);
            result = 31 * result + getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionNavigationSessionsGroupToSessionsDetailFragment(actionId=" + getActionId() + "){"
                    + "selectedDay=" + getSelectedDay()
                    + "}";
        }

        @Override
        @IdRes
        public int getActionId() {
            return R.id.action_navigation_sessions_group_to_sessionsDetailFragment;
        }
    }
}
