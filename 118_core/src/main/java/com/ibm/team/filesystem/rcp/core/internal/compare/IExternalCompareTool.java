/*
 * Describes an external compare tool by its name and, for two-way compare and three-way merge,
 * whether it is supported, its executable path and its argument string, each offered as a built-in
 * default, a preference key and a preference default value.
 */
package com.ibm.team.filesystem.rcp.core.internal.compare;

public interface IExternalCompareTool {
	public String getName();

	/* 2 way compare */
	public boolean doesToolSupport2WayCompare();

	public String getDefault2WayCompareExecutablePath();

	public String get2WayCompareExecutablePathPrefKey();

	public String get2WayCompareExecutablePathPrefDefaultValue();

	/**
	 * Two-way compare keeps separate argument strings for local and remote comparisons.
	 */
	public String getDefault2WayLocalCompareArguments();

	public String get2WayLocalCompareArgumentsPrefKey();

	public String get2WayLocalCompareArgumentsPrefDefaultValue();

	public String getDefault2WayRemoteCompareArguments();

	public String get2WayRemoteCompareArgumentsPrefKey();

	public String get2WayRemoteCompareArgumentsPrefDefaultValue();

	/* 3 way merge */
	public boolean doesToolSupport3WayMerge();

	public String getDefault3WayMergeExecutablePath();

	public String get3WayMergeExecutablePathPrefKey();

	public String get3WayMergeExecutablePathPrefDefaultValue();

	/**
	 * Three-way merge has one argument string, with no local/remote split.
	 */
	public String getDefault3WayMergeArguments();

	public String get3WayMergeArgumentsPrefKey();

	public String get3WayMergeArgumentsPrefDefaultValue();
}
