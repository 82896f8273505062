package com.ibm.team.filesystem.rcp.core.internal.compare;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExternalCompareTest {

    /** The compare tools ask the running Eclipse platform for the operating system, so the platform is started. */
    @BeforeAll
    static void startPlatform() throws Exception {
        Map<String, String> props = new HashMap<>();
        // Each run gets its own new configuration area, so no state is shared with an earlier run.
        props.put("osgi.configuration.area", Files.createTempDirectory("osgi").toString());
        // Keeps the framework running after startup returns, until stopPlatform shuts it down.
        props.put("osgi.noShutdown", "true");
        // The properties must be set before startup, which reads them.
        EclipseStarter.setInitialProperties(props);
        InternalPlatform.getDefault().start(EclipseStarter.startup(new String[0], null));
    }

    @AfterAll
    static void stopPlatform() throws Exception {
        EclipseStarter.shutdown();
    }

    /** Writes two versions of a file into a new temp folder and runs the custom tool's 2-way compare on them. */
    private int compare(String rawCommand, String version1, String version2, File[] tempDir) throws Exception {
        File dir = new File(ExternalCompareToolsUtil.getNewTempDirectoryPath());
        // The folder is handed out before anything can throw, so a test can still check that it
        // was removed when the compare itself throws.
        tempDir[0] = dir;
        // The space in the file names checks that a substituted path stays one argument even where
        // the command leaves the variable unquoted.
        File local = new File(dir, "local Parser.java");
        File remote = new File(dir, "remote Parser.java");
        ExternalCompareToolsUtil.writeFileFromStream(new ByteArrayInputStream(version1.getBytes(StandardCharsets.UTF_8)), local, new NullProgressMonitor());
        ExternalCompareToolsUtil.writeFileFromStream(new ByteArrayInputStream(version2.getBytes(StandardCharsets.UTF_8)), remote, new NullProgressMonitor());
        String[] command = ExternalCompareToolsUtil.get2WayCommand(rawCommand, local.getAbsolutePath(), "Local", remote.getAbsolutePath(), "Remote", null, null);
        // The folders passed here are deleted once the tool ends, whether it succeeds or fails.
        return ExternalCompareToolsUtil.execAndWait(new ProcessBuilder(Arrays.asList(command)), new File[] { dir });
    }

    @Test
    void twoVersionsAreHandedToTheConfiguredToolAndTheTempFolderIsRemoved() throws Exception {
        IExternalCompareTool custom = ExternalCompareToolManager.getCustomTool();
        assertTrue(custom.doesToolSupport2WayCompare());
        File[] dir = new File[1];
        // diff exits with 1 for files that differ and 0 for equal ones.
        assertEquals(1, compare("diff -q \"${file1Path}\" \"${file2Path}\"", "a\nb\n", "a\nc\n", dir));
        assertFalse(dir[0].exists());
        assertEquals(0, compare("diff -q ${file1Path} ${file2Path}", "same\n", "same\n", dir));
    }

    @Test
    void aToolWithMoreOutputThanThePipeHoldsIsWaitedForToTheEnd() throws Exception {
        // Two files of 50000 two-byte lines make 200000 bytes of cat output, more than a pipe
        // buffers; unless the output is drained while waiting, the tool blocks and never exits.
        String version1 = "a\n".repeat(50000);
        String version2 = "b\n".repeat(50000);
        File[] dir = new File[1];
        // A preemptive timeout turns such a hang into a failure.
        assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(60), () -> compare("cat ${file1Path} ${file2Path}", version1, version2, dir)));
        assertFalse(dir[0].exists());
    }

    @Test
    void commandLinesKeepQuotedArgumentsTogetherAndLeaveUnknownVariables() {
        // A quoted part stays one argument with its spaces, an escaped quote is kept literally,
        // and runs of spaces separate arguments.
        assertArrayEquals(new String[] { "c:\\dir with space\\tool.exe", "a\"b", "x" },
                ExternalCompareToolsUtil.createCommandArray("\"c:\\dir with space\\tool.exe\"  a\\\"b   x"));
        // With no ancestor given, the ancestor variable is left as written while the title is
        // filled in.
        assertArrayEquals(new String[] { "tool", "/tmp/l", "${ancestorFilePath}", "L" },
                ExternalCompareToolsUtil.get2WayCommand("tool ${file1Path} ${ancestorFilePath} ${file1Title}", "/tmp/l", "L", "/tmp/r", "R", null, null));
    }

    @Test
    void toolsAreFoundByNameAndAMissingProgramFails() throws Exception {
        assertEquals("KDiff3", ExternalCompareToolManager.getToolByName("KDiff3").getName());
        assertNull(ExternalCompareToolManager.getToolByName("NoSuchTool"));
        File[] dir = new File[1];
        assertThrows(RuntimeException.class, () -> compare("/nonexistent/compare-tool ${file1Path} ${file2Path}", "a", "b", dir));
        assertFalse(dir[0].exists());
    }
}
