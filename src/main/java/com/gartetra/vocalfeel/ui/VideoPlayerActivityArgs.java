/*
 * Carries one string argument, "videoUri", for a destination. fromBundle reads it from a Bundle
 * and toBundle writes it back, and in between it is held in a raw HashMap under the same key name
 * used in the Bundle. When the Bundle lacks the key, fromBundle stores a single-space string, so
 * every instance it creates holds a value. A Builder can start empty or copy an existing instance,
 * then call setVideoUri before build. equals and hashCode look only at that one value.
 */
package com.gartetra.vocalfeel.ui;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class VideoPlayerActivityArgs implements NavArgs {
    @SuppressWarnings("unchecked")
    private final HashMap arguments = new HashMap();

    private VideoPlayerActivityArgs() {
    }

    @SuppressWarnings("unchecked")
    private VideoPlayerActivityArgs(HashMap argumentsMap) {
        // Copies the entries, so later changes to the Builder's map do not reach the built
        // instance.
        this.arguments.putAll(argumentsMap);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public static VideoPlayerActivityArgs fromBundle(@NonNull Bundle bundle) {
        VideoPlayerActivityArgs __result = new VideoPlayerActivityArgs();
        // Sets the class loader before reading, so any values unparcelled from the Bundle resolve
        // against this app's classes.
        bundle.setClassLoader(VideoPlayerActivityArgs.class.getClassLoader());
        if (bundle.containsKey("videoUri")) {
            String videoUri;
            videoUri = bundle.getString("videoUri");
            // A key that is present but holds null is rejected rather than replaced by the
            // default, so only an absent key yields the single-space string.
            if (videoUri == null) {
                throw new IllegalArgumentException("Argument \"videoUri\" is marked as non-null but was passed a null value.");
            }
            __result.arguments.put("videoUri", videoUri);
        } else {
            __result.arguments.put("videoUri", " ");
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getVideoUri() {
        // Returns null only for an instance built by a Builder on which setVideoUri was never
        // called, because fromBundle always stores a value.
        return (String) arguments.get("videoUri");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle toBundle() {
        Bundle __result = new Bundle();
        // Falls back to the same single-space string as fromBundle, so the Bundle carries the key
        // even when this instance does not.
        if (arguments.containsKey("videoUri")) {
            String videoUri = (String) arguments.get("videoUri");
            __result.putString("videoUri", videoUri);
        } else {
            __result.putString("videoUri", " ");
        }
        return __result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        VideoPlayerActivityArgs that = (VideoPlayerActivityArgs) object;
        // Presence is compared before the value, so an instance without the key never equals one
        // that holds a URI.
        if (arguments.containsKey("videoUri") != that.arguments.containsKey("videoUri")) {
            return false;
        }
        if (getVideoUri() != null ? !getVideoUri().equals(that.getVideoUri()) : that.getVideoUri() != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Worked example: with no URI stored, the result stays 31 * 1 + 0 = 31.
        result = 31 * result + (getVideoUri() != null ? getVideoUri().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "VideoPlayerActivityArgs{"
                + "videoUri=" + getVideoUri()
                + "}";
    }

    public static class Builder {
        @SuppressWarnings("unchecked")
        private final HashMap arguments = new HashMap();

        public Builder() {
        }

        @SuppressWarnings("unchecked")
        public Builder(@NonNull VideoPlayerActivityArgs original) {
            // Copies the original's map, so edits made through the Builder leave the original
            // unchanged.
            this.arguments.putAll(original.arguments);
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public VideoPlayerActivityArgs build() {
            VideoPlayerActivityArgs result = new VideoPlayerActivityArgs(arguments);
            return result;
        }

        @NonNull
        public Builder setVideoUri(@NonNull String videoUri) {
            if (videoUri == null) {
                throw new IllegalArgumentException("Argument \"videoUri\" is marked as non-null but was passed a null value.");
            }
            this.arguments.put("videoUri", videoUri);
            return this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public String getVideoUri() {
            return (String) arguments.get("videoUri");
        }
    }
}
