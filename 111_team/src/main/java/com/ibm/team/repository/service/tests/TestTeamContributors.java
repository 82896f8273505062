/*
 * Checks that a team item's member list comes through save and fetch correctly after adds,
 * removes, a mixed change and an edit that does not touch members. setUp makes sure three
 * contributors named contrib1 to contrib3 exist, reusing any found by a name query and creating
 * the rest. testAddAndRemoveContribs then runs its steps in a fixed order. Each step takes a
 * working copy of the team field, changes it, saves it, then replaces team with a fresh fetch, so
 * the next step starts from stored state. The expected member counts of 3, 2, 2 and 2 depend on
 * that order. Members are compared by item id. The printing helpers and table dumps do nothing
 * unless verbose is true.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.internal.tests.LogContributor;
import com.ibm.team.repository.internal.tests.Team;
import com.ibm.team.repository.internal.tests.query.BaseLogContributorQueryModel;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.db.util.JdbcDB;
import com.ibm.team.repository.service.internal.query.crud.util.Trace;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;
import com.ibm.team.repository.tests.common.ILogContributor;
import com.ibm.team.repository.tests.common.ITeam;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class TestTeamContributors extends AbstractRemoteServiceTestCase {

    private ILogContributor contrib1;

    private ILogContributor contrib2;

    private ILogContributor contrib3;

    private ITeam team;

    /**
     * Set after the first setUp, so the contributor lookup and creation run only while it is
     * false.
     */
    private boolean fOneTimeSetup = false;

    /**
     * While false, section, headingRow and showTables return at once, so nothing is printed.
     */
    private boolean verbose = false;

    private IUnlockedRepositoryItemService itemService;

    private IQueryService queryService;

    public TestTeamContributors(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        this.itemService = getService(IUnlockedRepositoryItemService.class);
        this.queryService = getService(IQueryService.class);
        if (!fOneTimeSetup) {
            showTables();

            createBaseContribs();

            fOneTimeSetup = true;
        }

    }

    public void testAddAndRemoveContribs() throws Exception {
        showTables();
        createTeamNoContribs();

        // save team and verify results
        showTables();
        addContribsToTeam();

        showTables();
        removeContribsFromTeam();

        showTables();
        addAndRemoveContribsInTeam();

        showTables();
        changeTeamWithoutContribChange();

        showTables();

    }

    private void endMarker() {
        Trace.showLine();
        Trace.show();
    }

    private void subsection(String aName) {
        Trace.show();
        Trace.showSection(aName);
    }

    private ITeam fetchCurrentTeam() throws Exception {
        // Rebuilds a handle from the team's item id alone, with null as the second argument, so
        // the fetch does not rely on the handle object held in team. COMPLETE asks for the full
        // item.
        IAuditableHandle handle = (IAuditableHandle) ITeam.ITEM_TYPE.createItemHandle(team.getItemId(), null);
        return (ITeam) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
    }

    private void createTeamNoContribs() throws Exception {
        section("creating team with no contribs");
        this.team = (Team) ITeam.ITEM_TYPE.createItem();
        team.setName("Team America");
        // no contributors to get a team
        team.setContextId(IContext.PUBLIC);
        // The save result is not used. The team is read back with a fetch instead, so the
        // assertions see stored state.
        itemService.saveItem(team);
        ITeam fetched = fetchCurrentTeam();
        assertTrue("Team America".equals(fetched.getName()));

        assertTrue("Members should be empty", fetched.members().isEmpty());
        // From here on, team holds the fetched item, and the next step's working copy starts from
        // what was stored.
        this.team = fetched; // force uniformity with other tests

    }

    private void addContribsToTeam() throws Exception {
        section("adding contributors to team");
        team = (ITeam) team.getWorkingCopy();
        team.addMember(this.contrib2);
        team.addMember(this.contrib3);
        team.addMember(this.contrib1);

        itemService.saveItem(team);
        team = fetchCurrentTeam();
        // Three members, from adding contrib2, contrib3 and contrib1 to a team that had none.
        assertTrue("Should be 3 members", team.members().size() == 3);

        assertTrue("Team should contain member", containsItem(team.members(), this.contrib2));
        assertTrue("Team should contain member", containsItem(team.members(), this.contrib3));
        assertTrue("Team should contain member", containsItem(team.members(), this.contrib1));

    }

    private void removeContribsFromTeam() throws Exception {
        section("removing contrbs from team");
        this.team = (ITeam) team.getWorkingCopy();
        // Removing contrib2 should leave contrib3 and contrib1, which is 2 members.
        team.removeMember(contrib2);
        itemService.saveItem(team);
        team = fetchCurrentTeam();

        // verify the removal
        assertTrue("Team should have 2 members", team.members().size() == 2);

        assertTrue("Team should NOT contain member", !containsItem(team.members(), this.contrib2));
        assertTrue("Team should contain member", containsItem(team.members(), this.contrib3));
        assertTrue("Team should contain member", containsItem(team.members(), this.contrib1));

    }

    private void addAndRemoveContribsInTeam() throws Exception {
        section("adding and removing contribs in team");
        this.team = (ITeam) team.getWorkingCopy();

        // contrib2 comes back and contrib3 goes, so the count stays at 2 while the set becomes
        // contrib1 and contrib2.
        team.addMember(contrib2);
        team.removeMember(contrib3);
        itemService.saveItem(team);

        team = fetchCurrentTeam();

        // verify the addition and removal
        assertTrue("Team should have 2 members", team.members().size() == 2);

        assertTrue("Team should contain member", containsItem(team.members(), this.contrib2));
        assertTrue("Team should NOT contain member", !containsItem(team.members(), this.contrib3));
        assertTrue("Team should contain member", containsItem(team.members(), this.contrib1));

    }

    private void changeTeamWithoutContribChange() throws Exception {
        section("changing team with no contrib mods");
        this.team = (ITeam) team.getWorkingCopy();
        // Only the name changes, so the save must keep the members as contrib1 and contrib2.
        team.setName("Team Raleigh"); // change the name
        itemService.saveItem(team);

        team = fetchCurrentTeam();

        // verify the members are unchanged
        assertTrue("Team should have 2 members", team.members().size() == 2);
        assertTrue("Team should contain member", containsItem(team.members(), this.contrib2));
        assertTrue("Team should NOT contain member", !containsItem(team.members(), this.contrib3));
        assertTrue("Team should contain member", containsItem(team.members(), this.contrib1));
    }

    private void createBaseContribs() throws Exception {

        section("creating contributors");

        String contrib1Name = "contrib1";
        // Asks for at most 5 contributors with this name. If none exist, one is created and saved.
        // Otherwise the first match is fetched, so a database that already holds these
        // contributors is reused without adding duplicates.
        IItemQueryPage page1 = queryService.queryItems(createContributorByNameQuery(),
                new Object[] { contrib1Name }, 5);
        if (page1.getResultSize() == 0) {
            // if not found then create it
            this.contrib1 = (LogContributor) ILogContributor.ITEM_TYPE.createItem();
            contrib1.setName(contrib1Name);
            // The user id is set to the name, and the e-mail address is the name plus a fixed
            // domain.
            contrib1.setUserId(contrib1.getName());
            contrib1.setEmailAddress(contrib1.getName() + "@mail.example");
            contrib1.setContextId(IContext.PUBLIC);
            itemService.saveItem(contrib1);
        } else {
            // else fetch
            this.contrib1 = (ILogContributor) itemService.fetchItem((IItemHandle) page1.getItemHandles().get(0),
                    IRepositoryItemService.COMPLETE);
        }

        String contrib2Name = "contrib2";
        IItemQueryPage page2 = queryService.queryItems(createContributorByNameQuery(),
                new Object[] { contrib2Name }, 5);
        if (page2.getResultSize() == 0) {
            this.contrib2 = (LogContributor) ILogContributor.ITEM_TYPE.createItem();
            contrib2.setName(contrib2Name);
            contrib2.setUserId(contrib2.getName());
            contrib2.setEmailAddress(contrib2.getName() + "@mail.example");
            contrib2.setContextId(IContext.PUBLIC);
            itemService.saveItem(contrib2);
        } else {
            this.contrib2 = (ILogContributor) itemService.fetchItem((IItemHandle) page2.getItemHandles().get(0),
                    IRepositoryItemService.COMPLETE);
        }

        String contrib3Name = "contrib3";
        IItemQueryPage page3 = queryService.queryItems(createContributorByNameQuery(),
                new Object[] { contrib3Name }, 5);
        if (page3.getResultSize() == 0) {
            this.contrib3 = (LogContributor) ILogContributor.ITEM_TYPE.createItem();
            contrib3.setName(contrib3Name);
            contrib3.setUserId(contrib3.getName());
            contrib3.setEmailAddress(contrib3.getName() + "@mail.example");
            contrib3.setContextId(IContext.PUBLIC);
            itemService.saveItem(contrib3);
        } else {
            this.contrib3 = (ILogContributor) itemService.fetchItem((IItemHandle) page3.getItemHandles().get(0),
                    IRepositoryItemService.COMPLETE);
        }

    }

    /**
     * Matches LogContributor items whose name equals a single string argument. queryItems supplies
     * that argument from its Object[] parameter.
     */
    private static IItemQuery createContributorByNameQuery() {
        BaseLogContributorQueryModel.LogContributorQueryModel contributorQueryModel = BaseLogContributorQueryModel.LogContributorQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(contributorQueryModel);
        query.filter(contributorQueryModel.name()._eq(query.newStringArg()));
        return query;
    }

    /**
     * Compares by item id, not by object identity, because fetched member lists hold different
     * handle objects than the contrib fields. A null handle is rejected, and an empty list gives
     * false.
     */
    private boolean containsItem(List handles, IItemHandle handle) {
        if (handle == null)
            throw new IllegalArgumentException("The handle should not be null");

        for (int i = 0; i < handles.size(); i++) {
            IItemHandle other = (IItemHandle) handles.get(i);
            if (handle.getItemId().equals(other.getItemId()))
                return true;
        }

        return false;
    }

    private String[] tables() {
        return new String[] { "TESTS.PARTY" };
    }

    /**
     * When verbose, runs a transaction that opens a JdbcDB on the transaction's connection and
     * prints the state of the tables listed by tables(). An SQLException is printed and not
     * rethrown, so a failed dump does not fail the test. The returned result is not used.
     */
    private void showTables() throws Exception {
        if (!verbose)
            return;

        subsection("contributor tables");
        IInternalTransactionService txService = getService(IInternalTransactionService.class);
        Object result = txService.runInTransaction(true, new IRepositoryRunnable() {

            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // The cast assumes the transaction service passes an RdbRepositoryDataMediator.
                JdbcDB aDb = new JdbcDB(((RdbRepositoryDataMediator) txMediator).getTxConnection());
                try {
                    aDb.showDbStateFor(Arrays.asList(tables()));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return aDb;
            }
        });
        endMarker();
    }

    protected void section(String section) {
        if (!verbose)
            return;
        // The border has section length plus 6 asterisks, matching the three spaces on each side
        // of the middle row. For "abc", both are 9 characters wide.
        char[] blanks = new char[section.length() + 6];
        for (int i = 0; i < blanks.length; i++) {
            blanks[i] = '*';
        }
        String blankString = new String(blanks);
        headingRow(blankString);
        headingRow("   " + section + "   ");
        headingRow(blankString);

    }

    protected void headingRow(String label) {
        if (!verbose)
            return;
        // Places the label between two identical fixed runs of asterisks, so every row of a
        // section banner has the same padding.
        System.out.println("***********************************" + label + "***********************************");
    }

}
