package com.ibm.team.repository.common.utils;

import com.ibm.team.repository.common.model.PLEEnablementState;

/**
 * What a project area's configuration management state allows. Configuration management is off
 * when the area opted out (or has no state); opting in fully allows several streams per
 * component, opting in with a single stream per component allows one stream per component.
 * Change sets are available whenever configuration management is on. Once on, it stays on: the
 * only change from an opted-in state is from a single stream per component to the full form.
 */
public final class PLEEnablementStateUtils {

    private PLEEnablementStateUtils() {
    }

    public static boolean isConfigurationManagementEnabled(PLEEnablementState state) {
        // A null state counts as off.
        return state != null && state.getValue() != PLEEnablementState.OPT_OUT;
    }

    public static boolean areMultipleStreamsPerComponentSupported(PLEEnablementState state) {
        return state != null && state.getValue() == PLEEnablementState.OPT_IN_FULL;
    }

    public static boolean areChangeSetsSupported(PLEEnablementState state) {
        return isConfigurationManagementEnabled(state);
    }

    /**
     * Tells whether a project area in the current state may be put in the next one.
     */
    public static boolean isValidNextState(PLEEnablementState current, PLEEnablementState next) {
        if (next == null) {
            return false;
        }
        // From no state or opt-out any next state is allowed, including opt-out again.
        if (!isConfigurationManagementEnabled(current)) {
            return true;
        }
        // Once configuration management is on, the only move is from a single stream per component
        // to full. Full to full, single to single and any move back to opt-out are rejected.
        return current.getValue() == PLEEnablementState.OPT_IN_SINGLE_STREAM_PER_COMPONENT
                && next.getValue() == PLEEnablementState.OPT_IN_FULL;
    }
}
