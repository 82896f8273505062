/*
 * Builds per-tool preference keys for an external compare tool. Each getter appends the tool's
 * getName() result to a fixed prefix, so tools with different names keep their executable paths
 * and argument strings under separate keys.
 */
package com.ibm.team.filesystem.rcp.core.compare;

import com.ibm.team.filesystem.rcp.core.internal.compare.IExternalCompareTool;

public abstract class AbstractExternalCompareTool implements IExternalCompareTool {
	
	private final String PREFERENCE_KEY_TWO_WAY_COMPARE_EXECUTABLE_PATH = "external_compare_tool_two_way_compare_executable_path_pref_key_"; //$NON-NLS-1$
	
	private final String PREFERENCE_KEY_TWO_WAY_LOCAL_COMPARE_ARGUMENTS= "external_compare_tool_two_way_local_compare_arguments_preference_key_"; //$NON-NLS-1$
	
	private final String PREFERENCE_KEY_TWO_WAY_REMOTE_COMPARE_ARGUMENTS = "external_compare_tool_two_way_remote_compare_arguments_preference_key_"; //$NON-NLS-1$
	
	private final String PREFERENCE_KEY_THREE_WAY_MERGE_EXECUTABLE_PATH = "external_compare_tool_merge_executable_path_pref_key_"; //$NON-NLS-1$
	
	private final String PREFERENCE_KEY_THREE_WAY_MERGE_ARGUMENTS = "external_compare_tool_merge_arguments_preference_key_"; //$NON-NLS-1$
	
	public String get2WayCompareExecutablePathPrefKey() {
		// Example: a tool whose getName() returns "X" gets this prefix followed by "X". If
		// getName() returns null, string concatenation appends the text "null".
		return PREFERENCE_KEY_TWO_WAY_COMPARE_EXECUTABLE_PATH+getName();
	}
	
	public String get2WayLocalCompareArgumentsPrefKey(){
		return (PREFERENCE_KEY_TWO_WAY_LOCAL_COMPARE_ARGUMENTS+getName());
	}
	
	public String get2WayRemoteCompareArgumentsPrefKey(){
		return (PREFERENCE_KEY_TWO_WAY_REMOTE_COMPARE_ARGUMENTS+getName());
	}
	
	public String get3WayMergeExecutablePathPrefKey() {
		return PREFERENCE_KEY_THREE_WAY_MERGE_EXECUTABLE_PATH+getName();
	}
	
	public String get3WayMergeArgumentsPrefKey() {
		return PREFERENCE_KEY_THREE_WAY_MERGE_ARGUMENTS+getName();
	}

}
