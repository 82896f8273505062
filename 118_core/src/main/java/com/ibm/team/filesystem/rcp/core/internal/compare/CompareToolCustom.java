/*
 * Describes a user-configured external compare tool whose name is fetched from
 * ExternalCompareToolManager when an instance is created. Every path and argument getter returns
 * an empty string, whether it is the default or the preference default. Both two-way compare and
 * three-way merge are reported as supported.
 */
package com.ibm.team.filesystem.rcp.core.internal.compare;

import com.ibm.team.filesystem.rcp.core.compare.AbstractExternalCompareTool;

/**
 * A third party compare tool whose name and parameters are configurable by users
 */

public class CompareToolCustom extends AbstractExternalCompareTool {

    /* ================================= Constants =================================== */

    private final String EXTERNAL_TOOL_NAME = ExternalCompareToolManager.getCustomToolName();

    /**
     * The default getters and the preference-default getters share these constants, so both always
     * report the same empty value.
     */
    private final String PREFERENCE_DEFAULT_VALUE_TWO_WAY_COMPARE_EXECUTABLE_PATH = "";
    private final String PREFERENCE_DEFAULT_VALUE_TWO_WAY_LOCAL_COMPARE_ARGUMENTS = "";
    private final String PREFERENCE_DEFAULT_VALUE_TWO_WAY_REMOTE_COMPARE_ARGUMENTS = "";
    private final String PREFERENCE_DEFAULT_VALUE_THREE_WAY_MERGE_EXECUTABLE_PATH = "";
    private final String PREFERENCE_DEFAULT_VALUE_THREE_WAY_MERGE_ARGUMENTS = "";

    /* ================================= Constructor =================================== */

    public CompareToolCustom() {
    }

    /* ================================= Methods to Override =================================== */

    @Override
    public String getName() {
        // The name is read once per instance when its fields are initialized, so a later change to
        // the custom name does not reach an existing instance.
        return EXTERNAL_TOOL_NAME;
    }

    @Override
    public boolean doesToolSupport2WayCompare() {
        // Reported as supported even though the default path and arguments are empty.
        return true;
    }

    @Override
    public String getDefault2WayCompareExecutablePath() {
        return PREFERENCE_DEFAULT_VALUE_TWO_WAY_COMPARE_EXECUTABLE_PATH;
    }

    @Override
    public String getDefault2WayLocalCompareArguments() {
        return PREFERENCE_DEFAULT_VALUE_TWO_WAY_LOCAL_COMPARE_ARGUMENTS;
    }

    @Override
    public String getDefault2WayRemoteCompareArguments() {
        return PREFERENCE_DEFAULT_VALUE_TWO_WAY_REMOTE_COMPARE_ARGUMENTS;
    }

    @Override
    public String get2WayCompareExecutablePathPrefDefaultValue() {
        return PREFERENCE_DEFAULT_VALUE_TWO_WAY_COMPARE_EXECUTABLE_PATH;
    }

    @Override
    public String get2WayLocalCompareArgumentsPrefDefaultValue() {
        return PREFERENCE_DEFAULT_VALUE_TWO_WAY_LOCAL_COMPARE_ARGUMENTS;
    }

    @Override
    public String get2WayRemoteCompareArgumentsPrefDefaultValue() {
        return PREFERENCE_DEFAULT_VALUE_TWO_WAY_REMOTE_COMPARE_ARGUMENTS;
    }

    @Override
    public boolean doesToolSupport3WayMerge() {
        // Three-way merge is likewise reported as supported while its defaults are empty.
        return true;
    }

    @Override
    public String getDefault3WayMergeExecutablePath() {
        return PREFERENCE_DEFAULT_VALUE_THREE_WAY_MERGE_EXECUTABLE_PATH;
    }

    @Override
    public String getDefault3WayMergeArguments() {
        return PREFERENCE_DEFAULT_VALUE_THREE_WAY_MERGE_ARGUMENTS;
    }

    @Override
    public String get3WayMergeExecutablePathPrefDefaultValue() {
        return PREFERENCE_DEFAULT_VALUE_THREE_WAY_MERGE_EXECUTABLE_PATH;
    }

    @Override
    public String get3WayMergeArgumentsPrefDefaultValue() {
        return PREFERENCE_DEFAULT_VALUE_THREE_WAY_MERGE_ARGUMENTS;
    }

}
