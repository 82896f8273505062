/*
 * Supplies P4Merge's display name, default executable paths and default argument templates to the
 * AbstractExternalCompareTool contract. In every template here the title options come first and
 * the file path placeholders last. Each getDefault* method tests
 * ExternalCompareToolsUtil.isMSWindows() on each call, and the *PrefDefaultValue methods just
 * delegate to them, so preference defaults follow the current platform check. The two 2-way
 * templates are identical, so local and remote compares launch the tool with the same arguments.
 */
package com.ibm.team.filesystem.rcp.core.internal.compare;

import com.ibm.team.filesystem.rcp.core.compare.AbstractExternalCompareTool;

public class CompareToolP4Merge extends AbstractExternalCompareTool
{
  // --------------------------------------------------------------------------
  // External tool name
  // --------------------------------------------------------------------------
  public static final String EXTERNAL_TOOL_NAME = "P4Merge";

  // --------------------------------------------------------------------------
  // Private defines
  // --------------------------------------------------------------------------
  private final String         WINDOWS_DEFAULT_2_WAY_COMPARE_EXECUTABLE_PATH    = "C:\\Program Files\\Perforce\\p4merge.exe";
  /**
   * The compare and merge constants hold the same string on Windows, and likewise on other
   * platforms, so one executable serves both roles.
   */
  private final String         WINDOWS_DEFAULT_3_WAY_MERGE_EXECUTABLE_PATH      = "C:\\Program Files\\Perforce\\p4merge.exe";
  private final String         NON_WINDOWS_DEFAULT_2_WAY_COMPARE_EXECUTABLE_PATH    = "p4merge";          // Assume it is on the path //$NON-NLS-1$
  private final String         NON_WINDOWS_DEFAULT_3_WAY_MERGE_EXECUTABLE_PATH      = "p4merge";          // Assume it is on the path //$NON-NLS-1$
  /**
   * Titles use -nl and -nr for the two compared files, -nb for the ancestor and -nm for the merge
   * result, each with literal quotes around its placeholder.
   */
  private final String         ARGUMENT_LOCAL_FILE_TITLE                        = "-nl \"${file1Title}\"";
  private final String         ARGUMENT_REMOTE_FILE_TITLE                       = "-nr \"${file2Title}\"";
  private final String         ARGUMENT_ANCESTOR_FILE_TITLE                     = "-nb \"${ancestorFileTitle}\"";
  private final String         ARGUMENT_MERGE_FILE_TITLE                        = "-nm \"${mergeFileTitle}\"";

  // --------------------------------------------------------------------------
  // The following methods override those defined in the super class.
  // --------------------------------------------------------------------------
  /*
   * (non-Javadoc)
   * 
   * @see
   * com.ibm.team.filesystem.rcp.core.compare.AbstractExternalCompareTool#
   * getName()
   */
  @Override
  public String getName()
  {
    return CompareToolP4Merge.EXTERNAL_TOOL_NAME;
  }

  @Override
  public boolean doesToolSupport2WayCompare()
  {
    return true;
  }

  @Override
  public String getDefault2WayCompareExecutablePath()
  {
    // No 32/64-bit distinction is made: one Windows path, otherwise the bare name.
    return ExternalCompareToolsUtil.isMSWindows()? WINDOWS_DEFAULT_2_WAY_COMPARE_EXECUTABLE_PATH : NON_WINDOWS_DEFAULT_2_WAY_COMPARE_EXECUTABLE_PATH;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.ibm.team.filesystem.rcp.core.compare.AbstractExternalCompareTool#
   * getDefault2WayLocalCompareArguments()
   */
  @Override
  public String getDefault2WayLocalCompareArguments()
  {
    String twoWayLocalCompareArgs;
    if (ExternalCompareToolsUtil.isMSWindows()) {
      // Titles precede the paths, and on Windows the two paths go through addQuotes; the
      // non-Windows result is -nl "${file1Title}" -nr "${file2Title}" ${file1Path} ${file2Path}.
      twoWayLocalCompareArgs = ARGUMENT_LOCAL_FILE_TITLE
          + " "
          + ARGUMENT_REMOTE_FILE_TITLE
          + " "
          + ExternalCompareToolsUtil.addQuotes("${file1Path}")
          + " "
          + ExternalCompareToolsUtil.addQuotes("${file2Path}");
    }
    else {
      twoWayLocalCompareArgs = ARGUMENT_LOCAL_FILE_TITLE
          + " "
          + ARGUMENT_REMOTE_FILE_TITLE
          + " ${file1Path} ${file2Path}";
    }
    return twoWayLocalCompareArgs;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.ibm.team.filesystem.rcp.core.compare.AbstractExternalCompareTool#
   * getDefault2WayRemoteCompareArguments()
   */
  @Override
  public String getDefault2WayRemoteCompareArguments()
  {
    String twoWayRemoteCompareArgs;
    if (ExternalCompareToolsUtil.isMSWindows()) {
      // Builds exactly the same string as getDefault2WayLocalCompareArguments on both branches, so
      // a change meant for both compares must be made in both methods.
      twoWayRemoteCompareArgs = ARGUMENT_LOCAL_FILE_TITLE
          + " "
          + ARGUMENT_REMOTE_FILE_TITLE
          + " "
          + ExternalCompareToolsUtil.addQuotes("${file1Path}")
          + " "
          + ExternalCompareToolsUtil.addQuotes("${file2Path}");
    }
    else {
      twoWayRemoteCompareArgs = ARGUMENT_LOCAL_FILE_TITLE
          + " "
          + ARGUMENT_REMOTE_FILE_TITLE
          + " ${file1Path} ${file2Path}";
    }
    return twoWayRemoteCompareArgs;
  }

  @Override
  public String get2WayCompareExecutablePathPrefDefaultValue()
  {
    // Delegates, so the preference default is recomputed from the platform check on every call.
    return getDefault2WayCompareExecutablePath();
  }

  @Override
  public String get2WayLocalCompareArgumentsPrefDefaultValue()
  {
    return getDefault2WayLocalCompareArguments();
  }

  @Override
  public String get2WayRemoteCompareArgumentsPrefDefaultValue()
  {
    return getDefault2WayRemoteCompareArguments();
  }

  @Override
  public boolean doesToolSupport3WayMerge()
  {
    return true;
  }

  @Override
  public String getDefault3WayMergeExecutablePath()
  {
    // Same single platform test as the 2-way path, using the merge constants.
    return ExternalCompareToolsUtil.isMSWindows()? WINDOWS_DEFAULT_3_WAY_MERGE_EXECUTABLE_PATH : NON_WINDOWS_DEFAULT_3_WAY_MERGE_EXECUTABLE_PATH;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.ibm.team.filesystem.rcp.core.compare.AbstractExternalCompareTool#
   * getDefault3WayMergeArguments()
   */
  @Override
  public String getDefault3WayMergeArguments()
  {
    String mergeArguments;
    if (ExternalCompareToolsUtil.isMSWindows()) {
      // Four titles, then four paths in ancestor, local, remote, merge order; the merge file is
      // passed as the fourth positional path with no separate output option.
      mergeArguments = ARGUMENT_ANCESTOR_FILE_TITLE 
          + " "
          + ARGUMENT_LOCAL_FILE_TITLE 
          + " " 
          + ARGUMENT_REMOTE_FILE_TITLE
          + " "
          + ARGUMENT_MERGE_FILE_TITLE
          + " "
          + ExternalCompareToolsUtil.addQuotes("${ancestorFilePath}")
          + " "
          + ExternalCompareToolsUtil.addQuotes("${file1Path}")
          + " "
          + ExternalCompareToolsUtil.addQuotes("${file2Path}")
          + " "
          + ExternalCompareToolsUtil.addQuotes("${mergeFilePath}");
    }
    else {
      // Non-Windows result: -nb "${ancestorFileTitle}" -nl "${file1Title}" -nr "${file2Title}" -nm
      // "${mergeFileTitle}" ${ancestorFilePath} ${file1Path} ${file2Path} ${mergeFilePath}.
      mergeArguments = ARGUMENT_ANCESTOR_FILE_TITLE 
          + " "
          + ARGUMENT_LOCAL_FILE_TITLE 
          + " " 
          + ARGUMENT_REMOTE_FILE_TITLE
          + " "
          + ARGUMENT_MERGE_FILE_TITLE
          + " ${ancestorFilePath} ${file1Path} ${file2Path} ${mergeFilePath}";
    }
    return mergeArguments;
  }

  @Override
  public String get3WayMergeExecutablePathPrefDefaultValue()
  {
    return getDefault3WayMergeExecutablePath();
  }

  @Override
  public String get3WayMergeArgumentsPrefDefaultValue()
  {
    return getDefault3WayMergeArguments();
  }

}
