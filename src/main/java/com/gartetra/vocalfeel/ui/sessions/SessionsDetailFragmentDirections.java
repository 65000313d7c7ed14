/*
 * Offers one static factory that returns a NavDirections carrying only a fixed action id and no
 * arguments. The private constructor prevents instances.
 */
package com.gartetra.vocalfeel.ui.sessions;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.gartetra.vocalfeel.R;

public class SessionsDetailFragmentDirections {
    private SessionsDetailFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionSessionsDetailFragmentToAnalysisFragment() {
        return new ActionOnlyNavDirections(R.id.action_sessionsDetailFragment_to_analysisFragment);
    }
}
