/*
 * Reads and writes the integer argument "tutorial_id" for a destination, converting between a
 * Bundle and a raw HashMap that holds the id boxed as an Integer. fromBundle and toBundle both
 * fall back to -1 when the key is missing, so an id absent from the Bundle reads as -1. A Builder
 * can start empty or copy an existing instance, then set the id before build.
 */
package com.gartetra.vocalfeel.ui.tutorial;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class TutorialDetailsFragmentArgs implements NavArgs {
    @SuppressWarnings("unchecked")
    private final HashMap arguments = new HashMap();

    private TutorialDetailsFragmentArgs() {
    }

    @SuppressWarnings("unchecked")
    private TutorialDetailsFragmentArgs(HashMap argumentsMap) {
        this.arguments.putAll(argumentsMap);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public static TutorialDetailsFragmentArgs fromBundle(@NonNull Bundle bundle) {
        TutorialDetailsFragmentArgs __result = new TutorialDetailsFragmentArgs();
        // Sets the class loader before reading, so values unparcelled from the Bundle resolve
        // against this app's classes.
        bundle.setClassLoader(TutorialDetailsFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("tutorial_id")) {
            int tutorialId;
            // getInt is called only after containsKey succeeds, so a stored 0 is not confused with
            // a missing key, which getInt would also report as 0.
            tutorialId = bundle.getInt("tutorial_id");
            __result.arguments.put("tutorial_id", tutorialId);
        } else {
            // Stores -1 when the key is absent, so every instance from fromBundle holds an id.
            __result.arguments.put("tutorial_id", -1);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    public int getTutorialId() {
        // The cast unboxes the stored Integer, so it needs the key to be present. fromBundle
        // always stores one.
        return (int) arguments.get("tutorial_id");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle toBundle() {
        Bundle __result = new Bundle();
        if (arguments.containsKey("tutorial_id")) {
            int tutorialId = (int) arguments.get("tutorial_id");
            __result.putInt("tutorial_id", tutorialId);
        } else {
            __result.putInt("tutorial_id", -1);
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
        TutorialDetailsFragmentArgs that = (TutorialDetailsFragmentArgs) object;
        // Presence is compared before the value, so an instance with no key differs from any
        // instance that holds one.
        if (arguments.containsKey("tutorial_id") != that.arguments.containsKey("tutorial_id")) {
            return false;
        }
        if (getTutorialId() != that.getTutorialId()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Worked example: an id of 5 gives 31 * 1 + 5 = 36, and the fallback -1 gives 30.
        result = 31 * result + getTutorialId();
        return result;
    }

    @Override
    public String toString() {
        return "TutorialDetailsFragmentArgs{"
                + "tutorialId=" + getTutorialId()
                + "}";
    }

    public static class Builder {
        @SuppressWarnings("unchecked")
        private final HashMap arguments = new HashMap();

        public Builder() {
        }

        @SuppressWarnings("unchecked")
        public Builder(@NonNull TutorialDetailsFragmentArgs original) {
            this.arguments.putAll(original.arguments);
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public TutorialDetailsFragmentArgs build() {
            TutorialDetailsFragmentArgs result = new TutorialDetailsFragmentArgs(arguments);
            return result;
        }

        @NonNull
        public Builder setTutorialId(int tutorialId) {
            // Autoboxes the id into the map and replaces any earlier value.
            this.arguments.put("tutorial_id", tutorialId);
            return this;
        }

        @SuppressWarnings("unchecked")
        public int getTutorialId() {
            // Reads the same boxed Integer as the outer class. The key is present only after
            // setTutorialId, or when the Builder was copied from an instance that held it.
            return (int) arguments.get("tutorial_id");
        }
    }
}
