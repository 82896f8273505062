package com.ibm.team.filesystem.rcp.core.internal.changelog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogChangeSetEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogComponentEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogDirectionEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogRootEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogWorkItemEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.FilesystemRestClientDTOchangelogFactory;
import com.ibm.team.filesystem.common.internal.rest.client.core.ContributorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.FilesystemRestClientDTOcoreFactory;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ChangeLogTest {

    private static final FilesystemRestClientDTOchangelogFactory F = FilesystemRestClientDTOchangelogFactory.eINSTANCE;
    private static final String NL = System.lineSeparator();

    private final ChangeLogRootEntryDTO root = F.createChangeLogRootEntryDTO();
    private ChangeLogComponentEntryDTO component;
    private ChangeLogChangeSetEntryDTO changeSet;

    private <T extends ChangeLogEntryDTO> T entry(T dto, String type, String id, String name, ChangeLogEntryDTO parent) {
        dto.setEntryType(type);
        dto.setItemId(id);
        dto.setEntryName(name);
        if (parent != null) {
            parent.getChildEntries().add(dto);
        }
        return dto;
    }

    /** A change set "Fix parsing / of dates" by Alice for work item 42, changing one file, outgoing in component Core. */
    private void makeChangeSet() throws Exception {
        entry(root, "clentry_root", "r", null, null);
        ChangeLogDirectionEntryDTO out = entry(F.createChangeLogDirectionEntryDTO(), "clentry_direction", "d", null, root);
        out.setFlowDirection("outgoing");
        component = entry(F.createChangeLogComponentEntryDTO(), "clentry_component", "c1", "Core", out);
        component.setChangeType("none");
        changeSet = entry(F.createChangeLogChangeSetEntryDTO(), "clentry_changeset", "cs1", "Fix parsing\nof dates", component);
        ContributorDTO alice = FilesystemRestClientDTOcoreFactory.eINSTANCE.createContributorDTO();
        alice.setFullName("Alice");
        alice.setEmailAddress("alice@example.org");
        changeSet.setCreator(alice);
        changeSet.setCreationDate(new SimpleDateFormat("yyyy/MM/dd").parse("2024/03/01").getTime());
        ChangeLogWorkItemEntryDTO wi = entry(F.createChangeLogWorkItemEntryDTO(), "clentry_workitem", "wi42", "Parser crash", null);
        wi.setWorkItemNumber(42);
        changeSet.getWorkItems().add(wi);
        entry(F.createChangeLogVersionableEntryDTO(), "clentry_versionable", "f1", "/Core/src/Parser.java", changeSet);
    }

    private String render(BaseChangeLogEntryVisitor visitor) {
        BufferedChangeLogOutput buf = new BufferedChangeLogOutput();
        visitor.setOutput(buf);
        ChangeLogEntryVisitor.acceptInto(root, visitor);
        return buf.getOutput();
    }

    @Test
    void changeLogOfAChangeSetListsItUnderItsDirectionAndComponent() throws Exception {
        makeChangeSet();
        assertEquals("Outgoing Changes" + NL
                + "  Component Core" + NL
                + "    Alice <alice@example.org> - 42 Parser crash - Fix parsing.of dates 2024/03/01" + NL
                + "      /Core/src/Parser.java" + NL, render(new BaseChangeLogEntryVisitor()));
    }

    @Test
    void optionsHideDirectionsAndCreatorAndShowTheChangeSetsWorkItems() throws Exception {
        makeChangeSet();
        BaseChangeLogEntryVisitor visitor = new BaseChangeLogEntryVisitor();
        visitor.setShowDirectionNodes(false);
        visitor.setShowChangeSetCreator(false);
        visitor.setShowChangeSetCreationDate(false);
        visitor.setShowChangeSetWorkItems(true);
        assertEquals("Component Core" + NL
                + "  42 Parser crash - Fix parsing.of dates" + NL
                + "    42 Parser crash" + NL
                + "    /Core/src/Parser.java" + NL, render(visitor));
    }

    @Test
    void sortPutsRemovedComponentsFirstAddedLastAndChangeSetsByDate() throws Exception {
        makeChangeSet();
        ChangeLogEntryDTO out = root.getChildEntries().get(0);
        ChangeLogComponentEntryDTO added = entry(F.createChangeLogComponentEntryDTO(), "clentry_component", "c2", "Alpha", out);
        added.setChangeType("addComponent");
        ChangeLogComponentEntryDTO removed = entry(F.createChangeLogComponentEntryDTO(), "clentry_component", "c3", "Zeta", out);
        removed.setChangeType("removeComponent");
        ChangeLogChangeSetEntryDTO older = entry(F.createChangeLogChangeSetEntryDTO(), "clentry_changeset", "cs0", "older", component);
        older.setCreationDate(changeSet.getCreationDate() - 1000);

        ChangeLogItemComparator.sort(root);

        assertEquals(List.of("Zeta", "Core", "Alpha"), names(out.getChildEntries()));
        assertEquals(List.of("older", "Fix parsing\nof dates"), names(component.getChildEntries()));
    }

    @Test
    void sortPutsARemovedComponentBeforeAModifiedOneListedAfterIt() throws Exception {
        makeChangeSet();
        ChangeLogEntryDTO out = root.getChildEntries().get(0);
        ChangeLogComponentEntryDTO removed = entry(F.createChangeLogComponentEntryDTO(), "clentry_component", "c3", "Zeta", null);
        removed.setChangeType("removeComponent");
        out.getChildEntries().add(0, removed);

        ChangeLogItemComparator.sort(root);

        assertEquals(List.of("Zeta", "Core"), names(out.getChildEntries()));
    }

    private static List<String> names(List<? extends ChangeLogEntryDTO> entries) {
        return entries.stream().map(ChangeLogEntryDTO::getEntryName).collect(Collectors.toList());
    }
}
