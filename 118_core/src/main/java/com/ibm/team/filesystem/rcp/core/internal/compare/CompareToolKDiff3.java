/*
 * Supplies KDiff3's display name, default executable path and default argument templates for 2-way
 * compares and 3-way merges under the AbstractExternalCompareTool contract. Each getDefault*
 * method asks ExternalCompareToolsUtil about the platform on every call and builds its string from
 * the private constants, so nothing is cached between calls. The *PrefDefaultValue methods
 * delegate to the matching getDefault* method, so a preference default always equals the template
 * built at that moment. Placeholders such as ${file1Path} stay as literal text inside the returned
 * strings.
 */
package com.ibm.team.filesystem.rcp.core.internal.compare;

import com.ibm.team.filesystem.rcp.core.compare.AbstractExternalCompareTool;

public class CompareToolKDiff3 extends AbstractExternalCompareTool
{
  // --------------------------------------------------------------------------
  // External tool name
  // --------------------------------------------------------------------------
  public static final String EXTERNAL_TOOL_NAME = "KDiff3";
  
  // --------------------------------------------------------------------------
  // Private defines
  // --------------------------------------------------------------------------
  private final String WINDOWS_X32_DEFAULT_2_WAY_COMPARE_EXECUTABLE_PATH    = "C:\\Program Files\\KDiff3\\kdiff3.exe";
  /**
   * The 32-bit and 64-bit Windows constants hold the same path, so either branch of the 64-bit
   * check yields identical text.
   */
  private final String WINDOWS_X64_DEFAULT_2_WAY_COMPARE_EXECUTABLE_PATH    = "C:\\Program Files\\KDiff3\\kdiff3.exe";
  private final String WINDOWS_X32_DEFAULT_3_WAY_MERGE_EXECUTABLE_PATH      = "C:\\Program Files\\KDiff3\\kdiff3.exe";
  private final String WINDOWS_X64_DEFAULT_3_WAY_MERGE_EXECUTABLE_PATH      = "C:\\Program Files\\KDiff3\\kdiff3.exe";
  /**
   * A bare executable name with no directory, returned as is on every platform other than Windows.
   */
  private final String NON_WINDOWS_DEFAULT_2_WAY_COMPARE_EXECUTABLE_PATH    = "kdiff3";
  private final String NON_WINDOWS_DEFAULT_3_WAY_MERGE_EXECUTABLE_PATH      = "kdiff3";
  /**
   * Each title option embeds literal double quotes around its placeholder, so titles are quoted on
   * every platform, unlike the path placeholders on the non-Windows branches.
   */
  private final String ARGUMENT_LOCAL_FILE_TITLE                            = "--L1 \"${file1Title}\"";
  private final String ARGUMENT_REMOTE_FILE_TITLE                           = "--L2 \"${file2Title}\"";
  /**
   * In the merge layout --L1 names the ancestor and --L2 and --L3 the local and remote files,
   * matching the order the three paths are written in; in the 2-way layout --L1 and --L2 name
   * file1 and file2.
   */
  private final String ARGUMENT_MERGE_ANCESTOR_FILE_TITLE                   = "--L1 \"${ancestorFileTitle}\"";
  private final String ARGUMENT_MERGE_LOCAL_FILE_TITLE                      = "--L2 \"${file1Title}\"";
  private final String ARGUMENT_MERGE_REMOTE_FILE_TITLE                     = "--L3 \"${file2Title}\"";
  /**
   * Followed by the merge file path placeholder in the local 2-way and the 3-way templates; the
   * remote 2-way template leaves it out.
   */
  private final String ARGUMENT_MERGE_OUTPUT                                = "--output";
  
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
    return CompareToolKDiff3.EXTERNAL_TOOL_NAME;
  }

  @Override
  public boolean doesToolSupport2WayCompare()
  {
    return true;
  }

  @Override
  public String getDefault2WayCompareExecutablePath()
  {
    String path = "";
    // The 64-bit check is consulted only inside the Windows branch; any other platform gets the
    // bare name.
    if (ExternalCompareToolsUtil.isMSWindows()) {
      if (ExternalCompareToolsUtil.isMSWindows64Bit()) {
        path = WINDOWS_X64_DEFAULT_2_WAY_COMPARE_EXECUTABLE_PATH;
      }
      else {
        path = WINDOWS_X32_DEFAULT_2_WAY_COMPARE_EXECUTABLE_PATH;
      }
    }
    else {
      path = NON_WINDOWS_DEFAULT_2_WAY_COMPARE_EXECUTABLE_PATH;
    }
    return path;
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
      // On Windows both input paths and the merge path go through addQuotes, while the titles
      // already carry their own quotes.
      twoWayLocalCompareArgs = ExternalCompareToolsUtil.addQuotes("${file1Path}")
          + " "
          + ExternalCompareToolsUtil.addQuotes("${file2Path}")
          + " "
          + ARGUMENT_LOCAL_FILE_TITLE
          + " "
          + ARGUMENT_REMOTE_FILE_TITLE
          + " "
          + ARGUMENT_MERGE_OUTPUT
          + " "
          + ExternalCompareToolsUtil.addQuotes("${mergeFilePath}");

    }
    else {
      // Outside Windows the paths are left unquoted, giving: ${file1Path} ${file2Path} --L1
      // "${file1Title}" --L2 "${file2Title}" --output ${mergeFilePath}.
      twoWayLocalCompareArgs = "${file1Path} ${file2Path} "
          + ARGUMENT_LOCAL_FILE_TITLE
          + " "
          + ARGUMENT_REMOTE_FILE_TITLE
          + " "
          + ARGUMENT_MERGE_OUTPUT
          + " ${mergeFilePath}";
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
    // Same layout as the local template minus the --output pair, so no merge file path placeholder
    // appears in the remote compare.
    if (ExternalCompareToolsUtil.isMSWindows()) {
      twoWayRemoteCompareArgs = ExternalCompareToolsUtil.addQuotes("${file1Path}")
          + " "
          + ExternalCompareToolsUtil.addQuotes("${file2Path}")
          + " "
          + ARGUMENT_LOCAL_FILE_TITLE
          + " "
          + ARGUMENT_REMOTE_FILE_TITLE;
    }
    else {
      twoWayRemoteCompareArgs = "${file1Path} ${file2Path} "
          + ARGUMENT_LOCAL_FILE_TITLE +
          " "
          + ARGUMENT_REMOTE_FILE_TITLE;
    }
    return twoWayRemoteCompareArgs;
  }

  @Override
  public String get2WayCompareExecutablePathPrefDefaultValue()
  {
    // Re-runs the platform checks on each call rather than returning a stored value.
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
    String path = "";
    // Mirrors getDefault2WayCompareExecutablePath using the merge constants, which hold the same
    // paths as the compare ones.
    if (ExternalCompareToolsUtil.isMSWindows()) {
      if (ExternalCompareToolsUtil.isMSWindows64Bit()) {
        path = WINDOWS_X64_DEFAULT_3_WAY_MERGE_EXECUTABLE_PATH;
      }
      else {
        path = WINDOWS_X32_DEFAULT_3_WAY_MERGE_EXECUTABLE_PATH;
      }
    }
    else {
      path = NON_WINDOWS_DEFAULT_3_WAY_MERGE_EXECUTABLE_PATH;
    }
    return path;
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

      // Paths come first in ancestor, local, remote order, then the three titles, then --output
      // with the merge path; on Windows each path goes through addQuotes.
      mergeArguments = ExternalCompareToolsUtil.addQuotes("${ancestorFilePath}")
          + " "
          + ExternalCompareToolsUtil.addQuotes("${file1Path}")
          + " "
          + ExternalCompareToolsUtil.addQuotes("${file2Path}")
          + " "
          + ARGUMENT_MERGE_ANCESTOR_FILE_TITLE
          + " "
          + ARGUMENT_MERGE_LOCAL_FILE_TITLE
          + " "
          + ARGUMENT_MERGE_REMOTE_FILE_TITLE
          + " "
          + ARGUMENT_MERGE_OUTPUT
          + " "
          + ExternalCompareToolsUtil.addQuotes("${mergeFilePath}");
    }
    else {
      // Non-Windows result: ${ancestorFilePath} ${file1Path} ${file2Path} --L1
      // "${ancestorFileTitle}" --L2 "${file1Title}" --L3 "${file2Title}" --output
      // ${mergeFilePath}.
      mergeArguments = "${ancestorFilePath} ${file1Path} ${file2Path} "
          + ARGUMENT_MERGE_ANCESTOR_FILE_TITLE
          + " "
          + ARGUMENT_MERGE_LOCAL_FILE_TITLE
          + " "
          + ARGUMENT_MERGE_REMOTE_FILE_TITLE
          + " "
          + ARGUMENT_MERGE_OUTPUT
          + " ${mergeFilePath}";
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
