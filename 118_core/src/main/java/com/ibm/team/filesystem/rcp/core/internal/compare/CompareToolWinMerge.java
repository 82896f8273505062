/*
 * Supplies WinMerge's display name, default executable and argument templates for 2-way compares
 * only; 3-way merge is reported as unsupported and its defaults are empty strings. The option
 * prefix comes from ExternalCompareToolsUtil.getCmdLineParameterPrefix() when an instance is
 * created, while the platform check runs on every getDefault* call. The local template marks only
 * the right file read-only, and the remote one marks both sides read-only. The *PrefDefaultValue
 * methods delegate to the getDefault* methods.
 */
package com.ibm.team.filesystem.rcp.core.internal.compare;

import com.ibm.team.filesystem.rcp.core.compare.AbstractExternalCompareTool;

public class CompareToolWinMerge extends AbstractExternalCompareTool
{
  // --------------------------------------------------------------------------
  // External tool name
  // --------------------------------------------------------------------------
  public static final String EXTERNAL_TOOL_NAME = "WinMerge";

  // --------------------------------------------------------------------------
  // Private defines
  // --------------------------------------------------------------------------
  private final String         WINDOWS_DEFAULT_2_WAY_COMPARE_EXECUTABLE_PATH = "C:\\Program Files\\WinMerge\\WinMergeU.exe"; //$NON-NLS-1$
  /**
   * Empty even on Windows, so both platform branches of getDefault3WayMergeExecutablePath return
   * an empty string.
   */
  private final String         WINDOWS_DEFAULT_3_WAY_MERGE_EXECUTABLE_PATH   = ""; // 3-way merge is not supported
  /**
   * Being instance fields, these fetch the prefix once per instance at construction, not on each
   * template build; the option letters follow the prefix directly.
   */
  private final String         ARGUMENT_LOCAL_FILE_TITLE                     = ExternalCompareToolsUtil.getCmdLineParameterPrefix() + "dl \"${file1Title}\"";
  private final String         ARGUMENT_REMOTE_FILE_TITLE                    = ExternalCompareToolsUtil.getCmdLineParameterPrefix() + "dr \"${file2Title}\"";
  private final String         ARGUMENT_LEFT_READ_ONLY                       = ExternalCompareToolsUtil.getCmdLineParameterPrefix() + "wl";
  private final String         ARGUMENT_RIGHT_READ_ONLY                      = ExternalCompareToolsUtil.getCmdLineParameterPrefix() + "wr";
  /**
   * Written with a literal slash instead of the configurable prefix, so these two options keep the
   * same form whatever getCmdLineParameterPrefix returns.
   */
  private final String         EXTRA_ARGUMENTS                               = "/e /u";
  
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
    return CompareToolWinMerge.EXTERNAL_TOOL_NAME;
  }

  @Override
  public boolean doesToolSupport2WayCompare()
  {
    return true;
  }

  @Override
  public String getDefault2WayCompareExecutablePath()
  {
    // No default executable is given off Windows, so an empty string comes back there.
    return ExternalCompareToolsUtil.isMSWindows()? WINDOWS_DEFAULT_2_WAY_COMPARE_EXECUTABLE_PATH : "";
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
      // Paths first, then titles, the right read-only flag and the extra options; on Windows the
      // paths go through addQuotes, and no merge output path appears in either 2-way template.
      twoWayLocalCompareArgs = 
            ExternalCompareToolsUtil.addQuotes("${file1Path}") // left file
          + " " 
          + ExternalCompareToolsUtil.addQuotes("${file2Path}") // right file
          + " "
          + ARGUMENT_LOCAL_FILE_TITLE 
          + " " 
          + ARGUMENT_REMOTE_FILE_TITLE
          + " " 
          + ARGUMENT_RIGHT_READ_ONLY // make right file read only
          + " " 
          + EXTRA_ARGUMENTS;

    }
    else {
      // Non-Windows result, with P standing for the prefix: ${file1Path} ${file2Path} Pdl
      // "${file1Title}" Pdr "${file2Title}" Pwr /e /u.
      twoWayLocalCompareArgs = "${file1Path} ${file2Path} " 
          + ARGUMENT_LOCAL_FILE_TITLE
          + " " 
          + ARGUMENT_REMOTE_FILE_TITLE
          + " " 
          + ARGUMENT_RIGHT_READ_ONLY // make right file read only
          + " " 
          + EXTRA_ARGUMENTS;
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
      // Differs from the local template only by the left read-only flag placed before the right
      // one, so both read-only flags are present here.
      twoWayRemoteCompareArgs =
          ExternalCompareToolsUtil.addQuotes("${file1Path}") // left file
        + " " 
        + ExternalCompareToolsUtil.addQuotes("${file2Path}") // right file
        + " " 
        + ARGUMENT_LOCAL_FILE_TITLE 
        + " " 
        + ARGUMENT_REMOTE_FILE_TITLE
        + " " 
        + ARGUMENT_LEFT_READ_ONLY // make left file read only
        + " " 
        + ARGUMENT_RIGHT_READ_ONLY // make right file read only
        + " " 
        + EXTRA_ARGUMENTS;
    }
    else {
      twoWayRemoteCompareArgs = "${file1Path} ${file2Path} "
        + ARGUMENT_LOCAL_FILE_TITLE 
        + " " 
        + ARGUMENT_REMOTE_FILE_TITLE
        + " " 
        + ARGUMENT_LEFT_READ_ONLY // make left file read only
        + " " 
        + ARGUMENT_RIGHT_READ_ONLY // make right file read only
        + " " 
        + EXTRA_ARGUMENTS;
    }
    return twoWayRemoteCompareArgs;
  }

  @Override
  public String get2WayCompareExecutablePathPrefDefaultValue()
  {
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
    // Returns false on every platform; the 3-way executable and argument defaults are likewise
    // empty.
    return false;
  }

  @Override
  public String getDefault3WayMergeExecutablePath()
  {
    return ExternalCompareToolsUtil.isMSWindows()? WINDOWS_DEFAULT_3_WAY_MERGE_EXECUTABLE_PATH : "";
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
    // Empty regardless of platform, with no platform check made.
    return "";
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
