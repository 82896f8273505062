/*
 * Builds item queries whose filters call _exists, passing another query model, two fields and an
 * extra condition that is null in some tests; some cases negate it with _not, join it with _or, or
 * fill it from argument placeholders. Every test takes the same steps: print the query's paths,
 * the SQL from sqlGenerator and the query itself, then time queryItems between the start and stop
 * fields and, when isShowingData is true, print the query string, row count and time. No test here
 * asserts on the result, so the tests check nothing beyond the calls completing.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.internal.tests.query.BaseLogProblemQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseLogQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseTeamQueryModel;

import java.util.List;

/**
 *
 * Nested query and Sub-query test cases
 *
 */
public class SqlGenExistsTestCase extends AbstractSqlGenTestCase {

	public SqlGenExistsTestCase(String name) {
		super(name);
	}

	@Override
	protected void setUp() {
		super.setUp();
	}

	public void testExists() throws TeamRepositoryException {
		BaseContributorQueryModel.ContributorQueryModel c = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(c);
		BaseLogQueryModel.LogQueryModel l = BaseLogQueryModel.LogQueryModel.ROOT;
		// The outer query returns contributors; the log model goes to _exists with the log's
		// itemId, the contributor's itemId and a name pattern ending in googoo.
		q.filter(c._exists(l, l.itemId(), c.itemId(), l.name()._like("%googoo")));

		print(q.allPaths());
		print(sqlGenerator(q).generate());
		print(q);

		// start and stop bracket only queryItems, so the printing and SQL generation above fall
		// outside the measured time.
		start = now();
		List data = queryItems(q);
		stop = now();

		if (isShowingData()) {
			print(q.getQueryString());
			print(" returned => " + data.size());
			showTime();
		}
	}

	public void testExistsSelfJoin() throws TeamRepositoryException {
		BaseContributorQueryModel.ContributorQueryModel c1 = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		BaseContributorQueryModel.ContributorQueryModel c2 = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(c1);
		// c1 and c2 are the same ROOT object, so both sides of this exists use one model, pairing
		// name with emailAddress and passing null for the extra condition.
		q.filter(c1._exists(c2, c1.name(), c2.emailAddress(), null));

		print(q.allPaths());
		print(sqlGenerator(q).generate());
		print(q);

		start = now();
		List data = queryItems(q);
		stop = now();

		if (isShowingData()) {
			print(q.getQueryString());
			print(" returned => " + data.size());
			showTime();
		}
	}

	public void testExists2() throws TeamRepositoryException {
		BaseContributorQueryModel.ContributorQueryModel c = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(c);
		BaseLogQueryModel.LogQueryModel l = BaseLogQueryModel.LogQueryModel.ROOT;
		// Same exists as testExists, wrapped in _not, so the filter is the negation of that
		// subquery.
		q.filter(c._exists(l, l.itemId(), c.itemId(), l.name()._like("%googoo"))._not());

		print(q.allPaths());
		print(sqlGenerator(q).generate());
		print(q);

		start = now();
		List data = queryItems(q);
		stop = now();

		if (isShowingData()) {
			print(q.getQueryString());
			print(" returned => " + data.size());
			showTime();
		}
	}

	public void testExists3() throws TeamRepositoryException {
		BaseContributorQueryModel.ContributorQueryModel c = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(c);
		BaseLogQueryModel.LogQueryModel l = BaseLogQueryModel.LogQueryModel.ROOT;
		// Under _not with a null extra condition, the exists rests only on the itemId pair.
		q.filter(c._exists(l, l.itemId(), c.itemId(), null)._not());

		print(q.allPaths());
		print(sqlGenerator(q).generate());
		print(q);

		start = now();
		List data = queryItems(q);
		stop = now();

		if (isShowingData()) {
			print(q.getQueryString());
			print(" returned => " + data.size());
			showTime();
		}
	}

	public void testExists4() throws TeamRepositoryException {
		BaseContributorQueryModel.ContributorQueryModel c = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(c);
		BaseLogProblemQueryModel.LogProblemQueryModel r = BaseLogProblemQueryModel.LogProblemQueryModel.ROOT;
		// Here the pair is a log problem's summary and the contributor's name, with problemstate
		// equal to 1 as the extra condition.
		q.filter(c._exists(r, r.summary(), c.name(), r.problemstate()._eq(1)));

		print(q.allPaths());
		print(sqlGenerator(q).generate());
		print(q);

		start = now();
		List data = queryItems(q);
		stop = now();

		if (isShowingData()) {
			print(q.getQueryString());
			print(" returned => " + data.size());
			showTime();
		}
	}


	public void testExists5() throws TeamRepositoryException {
		BaseAuditableLinkQueryModel.AuditableLinkQueryModel links = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
		BaseContributorQueryModel.ContributorQueryModel c = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		// The outer query returns links, and the contributor exists is tied to the link through
		// sourceRef().referencedItem().itemId(), with an email equality inside.
		AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(links);
		q.filter(links._exists(c, c.itemId(), links.sourceRef().referencedItem().itemId(), c.emailAddress()._eq("user1@mail.example")));

		print(q.allPaths());
		print(sqlGenerator(q).generate());
		print(q);

		start = now();
		List data = queryItems(q);
		stop = now();

		if (isShowingData()) {
			print(q.getQueryString());
			print(" returned => " + data.size());
			showTime();
		}
	}

	public void tttestIt() throws TeamRepositoryException {
		BaseAuditableLinkQueryModel.AuditableLinkQueryModel links = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
		AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(links);
		q.filter(((BaseContributorQueryModel.ContributorQueryModel) links.sourceRef().referencedItem()._target(BaseContributorQueryModel.ContributorQueryModel.ROOT)).name()._eq("fred"));

		print(q.allPaths());
		print(sqlGenerator(q).generate());
		print(q);

		start = now();
		List data = queryItems(q);
		stop = now();

		if (isShowingData()) {
			print(q.getQueryString());
			print(" returned => " + data.size());
			showTime();
		}
	}

	public void tttestIt2() throws TeamRepositoryException {
		BaseAuditableLinkQueryModel.AuditableLinkQueryModel links = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
		AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(links);
		q.filter(links.sourceRef().referencedItem().itemId()._eq(q.newUUIDArg()));

		print(q.allPaths());
		print(sqlGenerator(q).generate());
		print(q);

		start = now();
		List data = queryItems(q, new Object[] {UUID.generate()});
		stop = now();

		if (isShowingData()) {
			print(q.getQueryString());
			print(" returned => " + data.size());
			showTime();
		}
	}

	public void testExists6() throws TeamRepositoryException {
		BaseAuditableLinkQueryModel.AuditableLinkQueryModel links = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
		BaseContributorQueryModel.ContributorQueryModel c = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(c);
		// The extra condition goes from the link's referenced item to a contributor through
		// _target and a cast, so it reads a name through the link rather than through c.
		q.filter(c._exists(links, c.itemId(), links.sourceRef().referencedItem().itemId(), ((BaseContributorQueryModel.ContributorQueryModel) links.sourceRef().referencedItem()._target(BaseContributorQueryModel.ContributorQueryModel.ROOT)).name()._eq("fred")));

		print(q.allPaths());
		print(sqlGenerator(q).generate());
		print(q);

		start = now();
		List data = queryItems(q);
		stop = now();

		if (isShowingData()) {
			print(q.getQueryString());
			print(" returned => " + data.size());
			showTime();
		}
	}

	public void testExistsWithHierarchy() throws TeamRepositoryException {
		BaseTeamQueryModel.TeamQueryModel t = BaseTeamQueryModel.TeamQueryModel.ROOT;
		BaseLogQueryModel.LogQueryModel l = BaseLogQueryModel.LogQueryModel.ROOT;
		AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(l);
		// Log is the outer model here and team the inner one, negated as in testExists2.
		q.filter(l._exists(t, l.itemId(), t.itemId(), t.name()._like("%googoo"))._not());

		print(q.allPaths());
		print(sqlGenerator(q).generate());
		print(q);

		start = now();
		List data = queryItems(q);
		stop = now();

		if (isShowingData()) {
			print(q.getQueryString());
			print(" returned => " + data.size());
			showTime();
		}
	}

	public void testExistsInputArgs() throws TeamRepositoryException {
		BaseContributorQueryModel.ContributorQueryModel c = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(c);
		BaseLogQueryModel.LogQueryModel l = BaseLogQueryModel.LogQueryModel.ROOT;
		// An _or of a plain equality and a negated exists; each newStringArg adds a placeholder
		// that queryItems fills from the Object[] below.
		q.filter(
				c.emailAddress()._eq(q.newStringArg())
				._or(c._exists(l, l.itemId(), c.itemId(), l.name()._like(q.newStringArg()))._not())
		);

		print(q.allPaths());
		print(sqlGenerator(q).generate());
		print(q);

		start = now();
		// Values are listed in the order the placeholders appear in the filter: the email for the
		// equality, then James'% for the like pattern, which contains a single quote.
		List data = queryItems(q, new Object[] {"user2@mail.example", "James'%"});
		stop = now();

		if (isShowingData()) {
			print(q.getQueryString());
			print(" returned => " + data.size());
			showTime();
		}
	}
}
