/*
 * Builds NavDirections for three actions out of one screen. Two of them carry no arguments, and
 * one carries an optional "videoUri" string. The argument-carrying action starts with an empty
 * map, setVideoUri fills it, and getArguments turns it into a Bundle, substituting a single-space
 * string when no URI was set. equals and hashCode look at the stored URI and the fixed action id.
 */
package com.gartetra.vocalfeel.ui.tutorial;

import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.gartetra.vocalfeel.R;

import java.util.HashMap;

public class TutorialDetailsFragmentDirections {
    private TutorialDetailsFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionNavigationTutorialDetailsToPayWallActivity() {
        return new ActionOnlyNavDirections(R.id.action_navigation_tutorial_details_to_payWallActivity);
    }

    @NonNull
    public static ActionNavigationTutorialDetailsToVideoActivity actionNavigationTutorialDetailsToVideoActivity() {
        // Returns a fresh action with no URI set; callers chain setVideoUri to supply one.
        return new ActionNavigationTutorialDetailsToVideoActivity();
    }

    @NonNull
    public static NavDirections actionNavigationTutorialDetailsToDownloaderActivity() {
        return new ActionOnlyNavDirections(R.id.action_navigation_tutorial_details_to_downloaderActivity);
    }

    public static class ActionNavigationTutorialDetailsToVideoActivity implements NavDirections {
        @SuppressWarnings("unchecked")
        private final HashMap arguments = new HashMap();

        @SuppressWarnings("unchecked")
        private ActionNavigationTutorialDetailsToVideoActivity() {
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public ActionNavigationTutorialDetailsToVideoActivity setVideoUri(
                @NonNull
                        String videoUri) {
            // Null is rejected, so the only way for the key to be absent is for setVideoUri never
            // to be called.
            if (videoUri == null) {
                throw new IllegalArgumentException("Argument \"videoUri\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("videoUri", videoUri);
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        @NonNull
        public Bundle getArguments() {
            Bundle __result = new Bundle();
            // When no URI was set, the Bundle still gets the key with a single-space string, the
            // same default VideoPlayerActivityArgs.fromBundle uses when the key is missing.
            if (arguments.containsKey("videoUri")) {
                String videoUri = (String) arguments.get("videoUri");
                __result.putString("videoUri", videoUri);
            } else {
                __result.putString("videoUri", " ");
            }
            return __result;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public String getVideoUri() {
            return (String) arguments.get("videoUri");
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }

            ActionNavigationTutorialDetailsToVideoActivity that = (ActionNavigationTutorialDetailsToVideoActivity) object;
            // An action with no URI set differs from one with any URI, because presence is checked
            // before the values.
            if (arguments.containsKey("videoUri") != that.arguments.containsKey("videoUri")) {
                return false;
            }
            if (getVideoUri() != null ? !getVideoUri().equals(that.getVideoUri()) : that.getVideoUri() != null) {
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
            // Worked example: with no URI set, the result is 31 * (31 * 1 + 0) + actionId, which
            // is 961 + actionId.
            result = 31 * result + (getVideoUri() != null ? getVideoUri().hashCode() : 0);
            result = 31 * result + getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionNavigationTutorialDetailsToVideoActivity(actionId=" + getActionId() + "){"
                    + "videoUri=" + getVideoUri()
                    + "}";
        }

        @Override
        @IdRes
        public int getActionId() {
            return R.id.action_navigation_tutorial_details_to_videoActivity;
        }
    }
}
