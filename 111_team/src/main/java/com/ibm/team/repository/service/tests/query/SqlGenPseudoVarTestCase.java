/*
 * Checks that the _itemType pseudo variable can be selected and turned into SQL: on a single-item
 * reference, next to an item id, on the root model itself, and in two cases expected to be
 * rejected. Each test builds an AstQuery, prints its paths, generated SQL and AST, then runs it
 * with queryData while the inherited start and stop fields time the run.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel.ChangeEventQueryModel;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel.ContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.tests.utils.AssertExceptionUtil;
import com.ibm.team.repository.internal.tests.query.BasePartyQueryModel.PartyQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseTeamQueryModel.TeamQueryModel;

/**
 * Tests the item type pseudo variable in queries.
 *
 */
public class SqlGenPseudoVarTestCase extends AbstractSqlGenTestCase {


    public SqlGenPseudoVarTestCase(String name) {
        super(name);
    }

    public void testItemTypePseudoVariable1() throws TeamRepositoryException {

        ChangeEventQueryModel c = ChangeEventQueryModel.ROOT;
        AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(c);
        // Selects the item type reached through the event's process area reference rather than the
        // root's own type.
        q.select(c.eventProcessArea()._itemType());


        print(q.allPaths());

        print(sqlGenerator(q).generate());
        print(q);

        start = now();
        IDataQueryPage data = queryData(q);
        stop = now();

        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.getResultSize());
            showData(data);
            showTime();
        }
     }

    public void testItemTypePseudoVariable2() throws TeamRepositoryException {


        ContributorQueryModel c = ContributorQueryModel.ROOT;
        AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(c);
        // The same reference path is selected twice, once for its item id and once for its item
        // type, so both come from one join target.
        q.select(c.modifiedBy().itemId(), c.modifiedBy()._itemType());


        print(q.allPaths());

        print(sqlGenerator(q).generate());
        print(q);

        start = now();
        IDataQueryPage data = queryData(q);
        stop = now();

        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.getResultSize());
            showData(data);
            showTime();
        }
     }

    public void testItemTypePseudoVariable3() throws TeamRepositoryException {


        ChangeEventQueryModel c = ChangeEventQueryModel.ROOT;
        AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(c);
        // Item type of the root change event itself, alongside its item id.
        q.select(c.itemId(), c._itemType());


        print(q.allPaths());

        print(sqlGenerator(q).generate());
        print(q);

        start = now();
        IDataQueryPage data = queryData(q);
        // showData runs here before stop, so when data display is on, the timed span includes this
        // first display and the data is shown twice.
        if (isShowingData()) {
            showData(data);
        }
        stop = now();

        if (isShowingData()) {
            print(q.getQueryString());
            print(" returned => " + data.getResultSize());
            showData(data);
            showTime();
        }
     }

    public void testItemTypePseudoVariable4()  {

        try {
            PartyQueryModel p = PartyQueryModel.ROOT;
            AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(p);
            // Selecting the item type of a party root is expected to fail; the catch checks the
            // message about the IsTypeOf type element.
            q.select(p._itemType());


            print(q.allPaths());

            print(sqlGenerator(q).generate());
            print(q);

            start = now();
            IDataQueryPage data = queryData(q);
            stop = now();

            if (isShowingData()) {
                print(q.getQueryString());
                print(" returned => " + data.getSize());
                showData(data);
                showTime();
            }
        } catch (Exception e) {
            AssertExceptionUtil.assertExceptionMessageContains(e, "cannot be used as the type element in a IsTypeOf predicate");
        }
     }

    public void testItemTypePseudoVariable5()  {

        try {
            TeamQueryModel p = TeamQueryModel.ROOT;
            AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(p);
            // Same expected failure, here for the item type reached through members().
            q.select(p.members()._itemType());


            print(q.allPaths());

            print(sqlGenerator(q).generate());
            print(q);

            start = now();
            IDataQueryPage data = queryData(q);
            stop = now();

            if (isShowingData()) {
                print(q.getQueryString());
                print(" returned => " + data.getSize());
                showData(data);
                showTime();
            }
        } catch (Exception e) {
            AssertExceptionUtil.assertExceptionMessageContains(e, "cannot be used as the type element in a IsTypeOf predicate");
        }
     }



}
