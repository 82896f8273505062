/*
 * Supplies defaults for an external compare tool: executable paths chosen by operating system and
 * bitness, and argument templates with ${...} placeholders for file paths and panel titles. Both
 * two-way compare and three-way merge are reported as supported, and the same executable serves
 * both. Each *PrefDefaultValue method returns the matching getDefault* result, so preference
 * defaults follow the platform checks. On Windows, path placeholders are wrapped by addQuotes.
 * Elsewhere they are passed bare.
 */
package com.ibm.team.filesystem.rcp.core.internal.compare;

import com.ibm.team.filesystem.rcp.core.compare.AbstractExternalCompareTool;

/**
 * Third party compare tool: Beyond Compare
 */

public class CompareToolBeyondCompare extends AbstractExternalCompareTool {

    /* ================================= Constants =================================== */

    public static final String EXTERNAL_TOOL_NAME = "Beyond Compare";

    /**
     * Default install locations of Beyond Compare 3 on MS Windows.
     */
    private final String WINDOWS_X32_DEFAULT_2_WAY_COMPARE_EXECUTABLE_PATH = "C:\\Program Files\\Beyond Compare 3\\BComp.exe";
    /**
     * On 64-bit Windows the default points into the "Program Files (x86)" folder rather than
     * "Program Files".
     */
    private final String WINDOWS_X64_DEFAULT_2_WAY_COMPARE_EXECUTABLE_PATH = "C:\\Program Files (x86)\\Beyond Compare 3\\BComp.exe";

    /**
     * Default install locations of Beyond Compare 3 on MS Windows.
     */
    private final String WINDOWS_X32_DEFAULT_3_WAY_MERGE_EXECUTABLE_PATH = "C:\\Program Files\\Beyond Compare 3\\BComp.exe";
    /**
     * Same value as the two-way constants, so compare and merge launch the same executable.
     */
    private final String WINDOWS_X64_DEFAULT_3_WAY_MERGE_EXECUTABLE_PATH = "C:\\Program Files (x86)\\Beyond Compare 3\\BComp.exe";

    /**
     * Defaults for other operating systems.
     */
    private final String NON_WINDOWS_DEFAULT_2_WAY_COMPARE_EXECUTABLE_PATH = "bcompare";
    /**
     * Off Windows a bare command name is used, so the system's command search locates it.
     */
    private final String NON_WINDOWS_DEFAULT_3_WAY_MERGE_EXECUTABLE_PATH = "bcompare";

    // Specify a title to use instead of the filename for a panel:
    // 1(left), 2(right), 3(bottom), 4(bottom-right)
    private final String ARGUMENT_LOCAL_FILE_TITLE = ExternalCompareToolsUtil.getCmdLineParameterPrefix() + "title1=\"" + "${file1Title}" + "\""; //$NON-NLS-0$
    /**
     * Each title argument is the prefix from getCmdLineParameterPrefix, a titleN= key and a quoted
     * placeholder. With a prefix of "-", for example, the local title reads
     * -title1="${file1Title}".
     */
    private final String ARGUMENT_REMOTE_FILE_TITLE = ExternalCompareToolsUtil.getCmdLineParameterPrefix() + "title2=\"" + "${file2Title}" + "\""; //$NON-NLS-0$
    private final String ARGUMENT_ANCESTOR_FILE_TITLE = ExternalCompareToolsUtil.getCmdLineParameterPrefix() + "title3=\"" + "${ancestorFileTitle}" + "\""; //$NON-NLS-0$
    private final String ARGUMENT_MERGE_FILE_TITLE = ExternalCompareToolsUtil.getCmdLineParameterPrefix() + "title4=\"" + "${mergeFileTitle}" + "\""; //$NON-NLS-0$

    // Marks a panel as read-only.
    // leftreadonly and rightreadonly can be combined to mark both panels read only
    private final String ARGUMENT_LEFT_READ_ONLY = ExternalCompareToolsUtil.getCmdLineParameterPrefix() + "leftreadonly"; //$NON-NLS-0$
    /**
     * Local compare marks only the right panel read-only. Remote compare marks both panels
     * read-only. Merge marks neither.
     */
    private final String ARGUMENT_RIGHT_READ_ONLY = ExternalCompareToolsUtil.getCmdLineParameterPrefix() + "rightreadonly"; //$NON-NLS-0$

    /* ================================= Constructor =================================== */

    public CompareToolBeyondCompare() {
    }

    /* ================================= Methods to Override =================================== */

    @Override
    public String getName() {
        return EXTERNAL_TOOL_NAME;
    }

    @Override
    public boolean doesToolSupport2WayCompare() {
        return true;
    }

    @Override
    public String getDefault2WayCompareExecutablePath() {
        String path = "";
        // Bitness is consulted only on Windows, so any non-Windows system gets the bare command
        // regardless of architecture.
        if (ExternalCompareToolsUtil.isMSWindows()) {
            if (ExternalCompareToolsUtil.isMSWindows64Bit()) {
                path = WINDOWS_X64_DEFAULT_2_WAY_COMPARE_EXECUTABLE_PATH;
            } else {
                path = WINDOWS_X32_DEFAULT_2_WAY_COMPARE_EXECUTABLE_PATH;
            }
        } else {
            path = NON_WINDOWS_DEFAULT_2_WAY_COMPARE_EXECUTABLE_PATH;
        }
        return path;
    }

    /**
     * The arguments are returned on a single line, without any line separator.
     */
    @Override
    public String getDefault2WayLocalCompareArguments() {
        String twoWayLocalCompareArgs;

        if (ExternalCompareToolsUtil.isMSWindows()) {
            // On Windows this yields the quoted file1 and file2 placeholders, then both titles and
            // the right read-only flag, joined by single spaces on one line.
            twoWayLocalCompareArgs = ExternalCompareToolsUtil.addQuotes("${file1Path}") +
                                     " " +
                                     ExternalCompareToolsUtil.addQuotes("${file2Path}") +
                                     " " +
                                     ARGUMENT_LOCAL_FILE_TITLE + " " + ARGUMENT_REMOTE_FILE_TITLE + " " + ARGUMENT_RIGHT_READ_ONLY;
        } else {
            // Same order as the Windows form, but the path placeholders are not quoted.
            twoWayLocalCompareArgs = "${file1Path}" + " " + "${file2Path}" + " " +
                                     ARGUMENT_LOCAL_FILE_TITLE + " " + ARGUMENT_REMOTE_FILE_TITLE + " " + ARGUMENT_RIGHT_READ_ONLY;
        }

        return twoWayLocalCompareArgs;
    }

    /**
     * The arguments are returned on a single line, without any line separator.
     */
    @Override
    public String getDefault2WayRemoteCompareArguments() {
        String twoWayRemoteCompareArgs;

        if (ExternalCompareToolsUtil.isMSWindows()) {
            // Same as the local form, except that the left read-only flag is added before the
            // right one.
            twoWayRemoteCompareArgs = ExternalCompareToolsUtil.addQuotes("${file1Path}") +
                                     " " +
                                     ExternalCompareToolsUtil.addQuotes("${file2Path}") +
                                     " " +
                                     ARGUMENT_LOCAL_FILE_TITLE + " " + ARGUMENT_REMOTE_FILE_TITLE + " " + ARGUMENT_LEFT_READ_ONLY + " " + ARGUMENT_RIGHT_READ_ONLY;
        } else {
            twoWayRemoteCompareArgs = "${file1Path}" + " " + "${file2Path}" + " " +
                                     ARGUMENT_LOCAL_FILE_TITLE + " " + ARGUMENT_REMOTE_FILE_TITLE + " " + ARGUMENT_LEFT_READ_ONLY + " " + ARGUMENT_RIGHT_READ_ONLY;
        }

        return twoWayRemoteCompareArgs;
    }

    @Override
    public String get2WayCompareExecutablePathPrefDefaultValue() {
        // Preference default equals the platform-dependent default, so it changes with the
        // detected platform.
        return getDefault2WayCompareExecutablePath();
    }

    @Override
    public String get2WayLocalCompareArgumentsPrefDefaultValue() {
        return getDefault2WayLocalCompareArguments();
    }

    @Override
    public String get2WayRemoteCompareArgumentsPrefDefaultValue() {
        return getDefault2WayRemoteCompareArguments();
    }

    @Override
    public boolean doesToolSupport3WayMerge() {
        return true;
    }

    @Override
    public String getDefault3WayMergeExecutablePath() {
        String path = "";
        // Same platform selection as the two-way path.
        if (ExternalCompareToolsUtil.isMSWindows()) {
            if (ExternalCompareToolsUtil.isMSWindows64Bit()) {
                path = WINDOWS_X64_DEFAULT_3_WAY_MERGE_EXECUTABLE_PATH;
            } else {
                path = WINDOWS_X32_DEFAULT_3_WAY_MERGE_EXECUTABLE_PATH;
            }
        } else {
            path = NON_WINDOWS_DEFAULT_3_WAY_MERGE_EXECUTABLE_PATH;
        }
        return path;
    }

    /**
     * The arguments are returned on a single line, without any line separator.
     * Files are passed in the order: local, remote, ancestor, merge file.
     */
    @Override
    public String getDefault3WayMergeArguments() {
        String mergeArguments;
        if (ExternalCompareToolsUtil.isMSWindows()) {
            // Title keys 1 to 4 follow the file order, and no read-only flag is added in merge
            // mode.
            mergeArguments = ExternalCompareToolsUtil.addQuotes("${file1Path}") +
                                " " +
                                ExternalCompareToolsUtil.addQuotes("${file2Path}") +
                                " " +
                                ExternalCompareToolsUtil.addQuotes("${ancestorFilePath}") +
                                " " +
                                ExternalCompareToolsUtil.addQuotes("${mergeFilePath}") +
                                " " +
                                ARGUMENT_LOCAL_FILE_TITLE + " " + ARGUMENT_REMOTE_FILE_TITLE + " " + ARGUMENT_ANCESTOR_FILE_TITLE + " " + ARGUMENT_MERGE_FILE_TITLE;
        } else {
            // Unquoted counterpart of the Windows merge line, with the same order of files and
            // titles.
            mergeArguments = "${file1Path}" + " " + "${file2Path}" + " " +
                            "${ancestorFilePath}" + " " + "${mergeFilePath}" + " " +
                            ARGUMENT_LOCAL_FILE_TITLE + " " + ARGUMENT_REMOTE_FILE_TITLE + " " + ARGUMENT_ANCESTOR_FILE_TITLE + " " + ARGUMENT_MERGE_FILE_TITLE;
        }
        return mergeArguments;
    }

    @Override
    public String get3WayMergeExecutablePathPrefDefaultValue() {
        return getDefault3WayMergeExecutablePath();
    }

    @Override
    public String get3WayMergeArgumentsPrefDefaultValue() {
        // Returns the computed merge arguments unchanged.
        return getDefault3WayMergeArguments();
    }

}
