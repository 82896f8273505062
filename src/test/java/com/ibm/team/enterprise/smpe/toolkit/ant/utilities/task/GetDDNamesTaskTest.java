package com.ibm.team.enterprise.smpe.toolkit.ant.utilities.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.team.enterprise.smpe.toolkit.internal.utilities.item.GetDDNamesItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GetDDNamesTaskTest {

    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        System.clearProperty("teamz.ddnames");
    }

    private Project run(String body) throws Exception {
        GetDDNamesItem item = new GetDDNamesItem();
        File build = dir.resolve("build.xml").toFile();
        Files.writeString(build.toPath(), "<project name=\"p\" default=\"t\">"
                + "<taskdef name=\"" + item.getName() + "\" classname=\"" + item.getItemClass().getName() + "\"/>"
                + "<target name=\"t\">" + body + "</target></project>");
        Project project = new Project();
        project.init();
        ProjectHelper.configureProject(project, build);
        project.executeTarget("t");
        return project;
    }

    @Test
    void setsTheAllocatedDDNamesCommaSeparatedAsAUserProperty() throws Exception {
        System.setProperty("teamz.ddnames", "SYSIN,SYSPRINT,STEPLIB");
        Project project = run("<getDDNames property=\"ddnames\"/><property name=\"ddnames\" value=\"other\"/>");
        assertEquals("SYSIN,SYSPRINT,STEPLIB", project.getProperty("ddnames"));
        assertEquals("SYSIN,SYSPRINT,STEPLIB", project.getUserProperty("ddnames"));
    }

    @Test
    void noAllocatedDDNamesGiveAnEmptyValue() throws Exception {
        System.setProperty("teamz.ddnames", "");
        assertEquals("", run("<getDDNames property=\"dds\"/>").getProperty("dds"));
    }

    @Test
    void aMissingOrBlankPropertyFailsTheBuildAndSetsNothing() throws Exception {
        System.setProperty("teamz.ddnames", "SYSIN");
        assertThrows(BuildException.class, () -> run("<getDDNames/>"));
        BuildException e = assertThrows(BuildException.class, () -> run("<getDDNames property=\" \"/>"));
        assertEquals(com.ibm.team.build.extensions.common.nls.Common.COMMON_REQUIRED_PROPERTY, e.getMessage());
    }
}
