/*
 * Tests data queries that filter LogProblem items on their enum-valued problem state. setUp saves
 * a public team, then a problem in the SUBMITTED state owned by that team with one report
 * attached; tearDown deletes the team. Each test compares the state with the enum value given as a
 * constant, as a bound argument on the right, or as a bound argument on the left. It then searches
 * every result page for the saved problem's id, because other stored problems may share the same
 * state.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.internal.tests.ProblemState;
import com.ibm.team.repository.internal.tests.TestsFactory;
import com.ibm.team.repository.internal.tests.query.BaseLogProblemQueryModel;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.tests.common.IProblem;
import com.ibm.team.repository.tests.common.IReport;
import com.ibm.team.repository.tests.common.ITeam;
import com.ibm.team.repository.tests.common.service.ILogService;

import java.util.Date;

public class QueryEnumTest extends AbstractRepositoryServiceTest {

    private IQueryService queryService;
    private ILogService logService;
    private ITeam team;
    private IContributor contrib;
    private IProblem problem;
    private IReport report;

    public QueryEnumTest(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        logService = getService(ILogService.class);
        queryService = getService(IQueryService.class);
        team = (ITeam)ITeam.ITEM_TYPE.createItem();
        team.setName(uniqueName("teamName"));
        team.setContextId(IContext.PUBLIC);

        // The team returned by the service replaces the local one, and this saved instance is the
        // one the problem is linked to below.
        team = (ITeam)logService.save(team);

        // create a contributor, new people used for the tests
        contrib = getNewContrib();

        // create a problem and a report of problem report
        problem = (IProblem)IProblem.ITEM_TYPE.createItem();
        problem.setProblemstate(ProblemState.SUBMITTED_LITERAL);
        problem.setTeamResponsible(team);
        problem.setSummary("summary");
        problem.setContextId(IContext.PUBLIC);
        assertNotNull("could not create problem", problem);

        report = TestsFactory.eINSTANCE.createLogReport();
        assertNotNull("could not create report", report);
        report.setSymptoms("1stSave");
        report.setReporter(contrib);
        report.setDate(new Date());
        report.setResponse("response");

        // add the report to the problem
        problem.addReport(report);

        // and now save everything
        logService.save(problem);

        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        // team stays null only if setUp failed before creating it.
        if (team != null) {
            logService.delete(team);
        }
    }

    protected IDataQueryPage queryData(IDataQuery query, Object[] parameters) throws TeamRepositoryException {
        return (IDataQueryPage)queryService.queryData(query, parameters, 100);
    }

    protected IDataQueryPage queryData(IDataQuery query) throws TeamRepositoryException {
        return (IDataQueryPage)queryService.queryData(query, IQueryService.EMPTY_PARAMETERS, 100);
    }

    public void testEqConstant() throws TeamRepositoryException {

        BaseLogProblemQueryModel.LogProblemQueryModel t = BaseLogProblemQueryModel.LogProblemQueryModel.ROOT;
        IDataQuery qc = (IDataQuery)IDataQuery.FACTORY.newInstance(t);

        qc.select(t.itemId());
        // The constant is the literal's getValue() result rather than the enum literal itself. Any
        // problem in the SUBMITTED state matches, not only the one created in setUp.
        qc.filter(t.problemstate()._eq(problem.getProblemstate().getValue()));

        IDataQueryPage data = queryData(qc);

        assertNotNull(problem.getItemId());
        assertUUIDInResults(data, problem.getItemId());
    }

    public void testEqArg() throws TeamRepositoryException {

        BaseLogProblemQueryModel.LogProblemQueryModel t = BaseLogProblemQueryModel.LogProblemQueryModel.ROOT;
        IDataQuery qc = (IDataQuery)IDataQuery.FACTORY.newInstance(t);

        qc.select(t.itemId());
        qc.filter(t.problemstate()._eq(qc.newEnumArg()));

        // The single parameter fills the enum placeholder with the same getValue() form that
        // testEqConstant uses as a constant.
        IDataQueryPage data = queryData(qc, new Object[] { problem.getProblemstate().getValue() });

        assertNotNull(problem.getItemId());
        assertUUIDInResults(data, problem.getItemId());
    }

    public void testEqArgOnLeft() throws TeamRepositoryException {

        BaseLogProblemQueryModel.LogProblemQueryModel t = BaseLogProblemQueryModel.LogProblemQueryModel.ROOT;
        IDataQuery qc = (IDataQuery)IDataQuery.FACTORY.newInstance(t);

        qc.select(t.itemId());
        qc.filter(qc.newEnumArg()._eq(t.problemstate()));

        IDataQueryPage data = queryData(qc, new Object[] { problem.getProblemstate().getValue() });

        assertNotNull(problem.getItemId());
        assertUUIDInResults(data, problem.getItemId());
    }

    /**
     * Scans column 0 of each row, page by page, and returns at the first UUID equal to the
     * expected one. When a page is exhausted, the next one is fetched by its token and next start
     * position, 100 rows at a time. The loop ends on a match or when fetchPage gives null, after
     * which the test fails. For example, with 250 matching rows and the id at overall position
     * 230, pages of 100, 100 and 50 rows are read and the match is found at index 30 of the third.
     */
    private void assertUUIDInResults(IDataQueryPage page, UUID uuid) throws TeamRepositoryException {
        while (page != null) {
            for (int i = 0; i < page.getSize(); i++) {
                UUID result = page.getRow(i).getUUID(0);
                if (result.equals(uuid))
                    return;
            }
            page = (IDataQueryPage)queryService.fetchPage(page.getToken(), page.getNextStartPosition(), 100);
        }
        fail("The results did not contain the uuid");
    }

}
