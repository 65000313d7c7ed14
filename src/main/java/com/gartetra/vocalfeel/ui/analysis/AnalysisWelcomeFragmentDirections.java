/*
 * Provides two static factories, each returning a NavDirections that carries only a fixed
 * navigation action id and no arguments. The private constructor keeps the class from being
 * instantiated.
 */
package com.gartetra.vocalfeel.ui.analysis;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.gartetra.vocalfeel.R;

public class AnalysisWelcomeFragmentDirections {
    private AnalysisWelcomeFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionNavigationAnalysisToAnalysisFragment() {
        return new ActionOnlyNavDirections(R.id.action_navigation_analysis_to_analysisFragment);
    }

    @NonNull
    public static NavDirections actionNavigationAnalysisToInstructionsActivity() {
        return new ActionOnlyNavDirections(R.id.action_navigation_analysis_to_instructionsActivity);
    }
}
