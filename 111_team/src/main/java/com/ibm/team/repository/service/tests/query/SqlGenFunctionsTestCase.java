package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.internal.tests.query.BaseLogContributorQueryModel;
import com.ibm.team.repository.internal.tests.query.BasePartyQueryModel;
import com.ibm.team.repository.internal.tests.query.BaseTeamQueryModel;
import com.ibm.team.repository.service.internal.query.sqlgen.SqlQuery;

import java.util.List;

/**
 * Checks that scalar functions in the query models (length, substring, mod, lower, upper, concat,
 * indexOf) turn into each database's own SQL form. Each test then runs the query against the
 * repository.
 */
public class SqlGenFunctionsTestCase extends AbstractSqlGenTestCase
{
   public SqlGenFunctionsTestCase(String name)
   {
      super(name);
   }

   /**
    * Pick the {@link Party} model. Query for all parties using the query model
    * and project the distinct data field
    * <ul>
    * <li>length(name)
    * </ul>
    * 
    * @throws TeamRepositoryException
    */
   public void testScalarFunctionDataQuery() throws TeamRepositoryException
   {
      // create the query
      BasePartyQueryModel.PartyQueryModel t = BasePartyQueryModel.PartyQueryModel.ROOT;
      AstQuery q = (AstQuery) IDataQuery.FACTORY.newInstance(t);
      // distinct makes each name length appear once in the result.
      q.select(t.name()._length()).distinct();
      print(q.allPaths());
      // The query touches only the name field, so exactly one path is expected.
      assertTrue(q.allPaths().size() == 1);

      SqlQuery sqlQuery = sqlGenerator(q).generate();
      checkForLengthFunction(sqlQuery);
      print(sqlQuery);
      print(q);

      // query and output
      start = now();
      IDataQueryPage data = queryData(q);
      stop = now();

      // start and stop bracket only the query call, so the time shown excludes SQL generation and
      // printing. Output happens only when showing data, but the query always runs.
      if (isShowingData())
      {
         print(q.getQueryString());
         showDataQueryResult(data, 100);
         print(" returned => " + data.getResultSize());
         showTime();
      }
   }

   /**
    * Pick the {@link LogContributor} model. Query for all logical contributors
    * whose substring(1, 3) of the name is "bat". This test uses numeric
    * constants as the parameters for the substring()
    * 
    * @throws TeamRepositoryException
    */
   public void testSubstringScalarFunctionQuery1() throws TeamRepositoryException
   {
      // create the query
      BaseLogContributorQueryModel.LogContributorQueryModel t = BaseLogContributorQueryModel.LogContributorQueryModel.ROOT;
      AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);

      // set the criteria
      IPredicate p;
      // Start 1 with length 3 gives the first three characters. A name such as "batman" matches,
      // and "abat" does not.
      p = t.name()._substring(1, 3)._eq("bat");
      q.filter(p);

      print(q.allPaths());

      SqlQuery sqlQuery = sqlGenerator(q).generate();
      checkForSubstrFunction(sqlQuery);
      print(sqlQuery);
      print(q);

      // query and output
      start = now();
      List aList = queryItems(q);
      stop = now();

      if (isShowingData())
      {
         print(q.getQueryString());
         print(" returned => " + aList.size());
         showTime();
      }
   }

   /**
    * Pick the {@link LogContributor} model. Query for all logical contributors
    * whose substring(1, 3) of the name is "bat". This test uses a
    * parameterized variable for the second parameter of the substring()
    * 
    * @throws TeamRepositoryException
    */
   public void testSubstringScalarFunctionQuery2() throws TeamRepositoryException
   {
      // create the query
      BaseLogContributorQueryModel.LogContributorQueryModel t = BaseLogContributorQueryModel.LogContributorQueryModel.ROOT;
      AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);

      // create the predicate
      IPredicate p;
      p = t.name()._substring(1, q.newIntegerArg())._eq("bat");
      q.filter(p);
      // This is the only integer arg in the predicate, so 3 is the substring length, and the
      // result can equal the three-letter "bat".
      Object[] parms = new Object[] { 3 };

      print(q.allPaths());

      SqlQuery sqlQuery = sqlGenerator(q).generate();
      checkForSubstrFunction(sqlQuery);
      print(sqlQuery);
      print(q);

      // query and output
      start = now();
      List aList = queryItems(q, parms);
      stop = now();

      if (isShowingData())
      {
         print(q.getQueryString());
         print(" returned => " + aList.size());
         showTime();

      }
   }

   /**
    * Pick the {@link LogContributor} model. The substring() is applied to a
    * string argument and compared with "bat". This test uses parameter
    * variables for all parameters of the substring() function
    * 
    * @throws TeamRepositoryException
    */
   public void testSubstringScalarFunctionQuery3() throws TeamRepositoryException
   {
      // create the query
      BaseLogContributorQueryModel.LogContributorQueryModel t = BaseLogContributorQueryModel.LogContributorQueryModel.ROOT;
      AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);

      // create the predicate
      IPredicate p;
      p = q.newStringArg()._substring(q.newIntegerArg(), q.newIntegerArg())._eq("bat");
      q.filter(p);
      // The values follow the order the args are created in the predicate: string, start, length.
      // Here substring("bat o licious", 1, 3) is "bat", so the filter does not depend on the row
      // and every row matches.
      Object[] parms = new Object[] { "bat o licious", 1, 3 };

      print(q.allPaths());

      SqlQuery sqlQuery = sqlGenerator(q).generate();
      checkForSubstrFunction(sqlQuery);
      print(sqlQuery);
      print(q);

      // query and output
      start = now();
      List aList = queryItems(q, parms);
      stop = now();

      if (isShowingData())
      {
         print(q.getQueryString());
         print(" returned => " + aList.size());
         showTime();
      }
   }

   /**
    * Pick the {@link LogContributor} model. Query for all logical contributors
    * whose name have an odd number of characters. This test uses a numeric
    * constant as the parameter for the mod()
    * 
    * @throws TeamRepositoryException
    */
   public void testModScalarFunctionQuery1() throws TeamRepositoryException
   {
      // create the query
      BaseLogContributorQueryModel.LogContributorQueryModel t = BaseLogContributorQueryModel.LogContributorQueryModel.ROOT;
      AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);

      // set the criteria
      IPredicate p;
      // length mod 2 equals 1 only for odd lengths. For example "bob" gives 3 % 2 = 1 and is kept,
      // while "anna" gives 4 % 2 = 0 and is dropped.
      p = t.name()._length()._mod(2)._eq(1);
      q.filter(p);

      print(q.allPaths());

      SqlQuery sqlQuery = sqlGenerator(q).generate();
      checkForModFunction(sqlQuery);
      print(sqlQuery);
      print(q);

      // query and output
      start = now();
      List aList = queryItems(q);
      stop = now();

      if (isShowingData())
      {
         print(q.getQueryString());
         print(" returned => " + aList.size());
         showTime();
      }
   }

   /**
    * Pick the {@link LogContributor} model. Query for all logical contributors
    * whose name has an odd number of characters. This test uses parameterized
    * variables as the parameter for the mod()
    * 
    * @throws TeamRepositoryException
    */
   public void testModScalarFunctionQuery2() throws TeamRepositoryException
   {
      // create the query
      BaseLogContributorQueryModel.LogContributorQueryModel t = BaseLogContributorQueryModel.LogContributorQueryModel.ROOT;
      AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(t);

      // set the criteria
      IPredicate p;
      p = t.name()._length()._mod(q.newIntegerArg())._eq(1);
      q.filter(p);
      // The single integer arg is the divisor in mod. 2 keeps the same odd-length meaning as the
      // constant form.
      Object[] parms = new Object[] { 2 };

      print(q.allPaths());

      SqlQuery sqlQuery = sqlGenerator(q).generate();
      checkForModFunction(sqlQuery);
      print(sqlQuery);
      print(q);

      // query and output
      start = now();
      List aList = queryItems(q, parms);
      stop = now();

      if (isShowingData())
      {
         print(q.getQueryString());
         print(" returned => " + aList.size());
         showTime();
      }
   }

   /**
    * Pick the {@link LogContributor} model. Query for all logical contributors
    * whose lower-cased email address matches the lower-cased input argument
    * 
    * @throws TeamRepositoryException
    */
   public void testInputArgAndScalarFunctionQuery1() throws TeamRepositoryException
   {
      String id = "jane_doe@mail.example";

      // create the query
      IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(BaseLogContributorQueryModel.LogContributorQueryModel.ROOT);
      AstQuery q = (AstQuery) query;

      // set the criteria
      IPredicate p = BaseLogContributorQueryModel.LogContributorQueryModel.ROOT.emailAddress()._lower()._eq(q.newStringArg()._lower());
      q.filter(p);

      print(q.allPaths());

      print(sqlGenerator(q).generate());
      print(q);

      // query and output
      start = now();
      List aList = queryItems(q, new Object[] { id });
      stop = now();

      if (isShowingData())
      {
         print(q.getQueryString());
         print(" returned => " + aList.size());
         showTime();
      }
   }

   public void testInputArgAndScalarFunctionQuery2() throws TeamRepositoryException
   {
      String id = "jane_doe@mail.example";

      // create the query
      IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(BaseLogContributorQueryModel.LogContributorQueryModel.ROOT);
      AstQuery q = (AstQuery) query;

      // set the criteria
      IPredicate p = BaseLogContributorQueryModel.LogContributorQueryModel.ROOT.emailAddress()._lower()._eq(q.newStringArg()._upper()._lower());
      q.filter(p);

      print(q.allPaths());

      print(sqlGenerator(q).generate());
      print(q);

      // query and output
      start = now();
      List aList = queryItems(q, new Object[] { id });
      stop = now();

      if (isShowingData())
      {
         print(q.getQueryString());
         print(" returned => " + aList.size());
         showTime();
      }
   }

   /**
    * Pick the {@link Team} model. Query for all Teams whose name concatenated
    * with the first argument differs from the second argument. Use the
    * concat() scalar function with a parameterized value
    * 
    * @throws TeamRepositoryException
    */
   public void testConcat1() throws TeamRepositoryException
   {
      // create the query
      BaseTeamQueryModel.TeamQueryModel r = BaseTeamQueryModel.TeamQueryModel.ROOT;
      AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);

      // set the criteria
      IPredicate p;
      p = r.name()._concat(q.newStringArg())._notEq(q.newStringArg());
      q.filter(p);
      // Any name followed by "foo" ends in "foo" and so can never equal "bar". Every non-null
      // result satisfies the filter, so the test exercises SQL generation and binding, not row
      // selection.
      Object[] parms = new Object[] { "foo", "bar" };

      print(q.allPaths());

      SqlQuery sqlQuery = sqlGenerator(q).generate();
      checkForConcatFunction(sqlQuery);
      print(sqlQuery);
      print(q);

      // query and output
      start = now();
      List aList = queryItems(q, parms);
      stop = now();

      if (isShowingData())
      {
         print(q.getQueryString());
         print(" returned => " + aList.size());
         showTime();
      }
   }

   /**
    * Pick the {@link Team} model. Query for all Teams whose name concatenated
    * with "san" differs from the argument. Use the concat() scalar function
    * with a string constant
    * 
    * @throws TeamRepositoryException
    */
   public void testConcat2() throws TeamRepositoryException
   {
      // create the query
      BaseTeamQueryModel.TeamQueryModel r = BaseTeamQueryModel.TeamQueryModel.ROOT;
      AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);

      // set the criteria
      IPredicate p;
      // name followed by "san" ends in "san" and never equals "foo", so the comparison is never
      // false for a non-null result.
      p = r.name()._concat("san")._notEq(q.newStringArg());
      q.filter(p);
      Object[] parms = new Object[] { "foo" };

      print(q.allPaths());

      SqlQuery sqlQuery = sqlGenerator(q).generate();
      checkForConcatFunction(sqlQuery);
      print(sqlQuery);
      print(q);

      // query and output
      start = now();
      List aList = queryItems(q, parms);
      stop = now();

      if (isShowingData())
      {
         print(q.getQueryString());
         print(" returned => " + aList.size());
         showTime();
      }
   }

   /**
    * Pick the {@link Team} model. Query for all Teams. The select clause is
    * augmented with a concat() scalar function.
    * 
    * @throws TeamRepositoryException
    */
   public void testConcat3() throws TeamRepositoryException
   {
      // create the query
      BaseTeamQueryModel.TeamQueryModel r = BaseTeamQueryModel.TeamQueryModel.ROOT;
      AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);

      // augment the select clause
      q.select(r.name()._concat("san"));

      print(q.allPaths());

      SqlQuery sqlQuery = sqlGenerator(q).generate();
      checkForConcatFunction(sqlQuery);
      print(sqlQuery);
      print(q);

      // query and output
      start = now();
      IDataQueryPage data = queryData(q);
      stop = now();

      if (isShowingData())
      {
         print(q.getQueryString());
         print(" returned => " + data.getResultSize());
         showTime();
      }
   }

   /**
    * Pick the {@link Team} model. Query for all Teams whose name contains
    * "san". Use the indexOf() scalar function with no offset parameter
    * 
    * @throws TeamRepositoryException
    */
   public void testIndexOf1() throws TeamRepositoryException
   {
      // create the query
      BaseTeamQueryModel.TeamQueryModel r = BaseTeamQueryModel.TeamQueryModel.ROOT;
      AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);

      // set the criteria
      IPredicate p;
      // indexOf gives a position where 0 means not found, so > 0 means the name contains "san".
      // For example "hansan" gives 4.
      p = r.name()._indexOf("san")._gt(0);
      q.filter(p);

      print(q.allPaths());

      SqlQuery sqlQuery = sqlGenerator(q).generate();
      checkForLocateFunction(sqlQuery);
      print(sqlQuery);
      print(q);

      // query and output
      start = now();
      List aList = queryItems(q);
      stop = now();

      if (isShowingData())
      {
         print(q.getQueryString());
         print(" returned => " + aList.size());
         showTime();
      }
   }

   /**
    * Pick the {@link Team} model. Query for all Teams whose name contains
    * "san". Use the indexOf() scalar function with a constant offset
    * 
    * @throws TeamRepositoryException
    */
   public void testIndexOf2() throws TeamRepositoryException
   {
      // create the query
      BaseTeamQueryModel.TeamQueryModel r = BaseTeamQueryModel.TeamQueryModel.ROOT;
      AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);

      // set the criteria
      IPredicate p;
      p = r.name()._indexOf("san", 2)._gt(0);
      q.filter(p);

      print(q.allPaths());

      SqlQuery sqlQuery = sqlGenerator(q).generate();
      checkForLocateFunction(sqlQuery);
      print(sqlQuery);
      print(q);

      // query and output
      start = now();
      List aList = queryItems(q);
      stop = now();

      if (isShowingData())
      {
         print(q.getQueryString());
         print(" returned => " + aList.size());
         showTime();
      }
   }

   /**
    * Pick the {@link Team} model. Query for all Teams whose name contains
    * "san". Use the indexOf() scalar function with a parameterized offset
    * 
    * @throws TeamRepositoryException
    */
   public void testIndexOf3() throws TeamRepositoryException
   {
      // create the query
      BaseTeamQueryModel.TeamQueryModel r = BaseTeamQueryModel.TeamQueryModel.ROOT;
      AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);

      // set the criteria
      IPredicate p;
      // The offset is bound at run time. The value 1 is the same as the lowest possible offset,
      // starting the search at the first character.
      p = r.name()._indexOf("san", q.newIntegerArg())._gt(0);
      q.filter(p);
      Object[] parms = new Object[] { 1 };

      print(q.allPaths());

      SqlQuery sqlQuery = sqlGenerator(q).generate();
      checkForLocateFunction(sqlQuery);
      print(sqlQuery);
      print(q);

      // query and output
      start = now();
      List aList = queryItems(q, parms);
      stop = now();

      if (isShowingData())
      {
         print(q.getQueryString());
         print(" returned => " + aList.size());
         showTime();
      }
   }

   /**
    * Pick the {@link Team} model. Use the indexOf() scalar function with a
    * parameterized search string and compare against a parameterized value
    * 
    * @throws TeamRepositoryException
    */
   public void testIndexOf4() throws TeamRepositoryException
   {
      // create the query
      BaseTeamQueryModel.TeamQueryModel r = BaseTeamQueryModel.TeamQueryModel.ROOT;
      AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);

      // set the criteria
      IPredicate p;
      // The parms list the search string first and then the threshold, in the order the args are
      // created. With a threshold of 1, >= 1 is the same as found.
      p = r.name()._indexOf(q.newStringArg(), 2)._gtOrEq(q.newIntegerArg());
      q.filter(p);
      Object[] parms = new Object[] { "san", 1 };

      print(q.allPaths());

      SqlQuery sqlQuery = sqlGenerator(q).generate();
      checkForLocateFunction(sqlQuery);
      print(sqlQuery);
      print(q);

      // query and output
      start = now();
      List aList = queryItems(q, parms);
      stop = now();

      if (isShowingData())
      {
         print(q.getQueryString());
         print(" returned => " + aList.size());
         showTime();
      }
   }

   public void testIndexOf5() throws TeamRepositoryException
   {
      // create the query
      BaseTeamQueryModel.TeamQueryModel r = BaseTeamQueryModel.TeamQueryModel.ROOT;
      AstQuery q = (AstQuery) IItemQuery.FACTORY.newInstance(r);

      // augment the select clause
      q.select(r.name()._indexOf(r.name()));
      Object[] parms = new Object[] { "san", 1 };

      print(q.allPaths());

      SqlQuery sqlQuery = sqlGenerator(q).generate();
      checkForLocateFunction(sqlQuery);
      print(sqlQuery);
      print(q);

      // query and output
      start = now();
      IDataQueryPage data = queryData(q);
      stop = now();

      if (isShowingData())
      {
         print(q.getQueryString());
         print(" returned => " + data.getResultSize());
         showTime();
      }
   }

   /**
    * Pick the {@link ChangeEvent} model. Query for all ChangeEvents whose event
    * category substring(1, 4) is "bcde"
    * 
    * @throws TeamRepositoryException
    */
   public void testSubstring() throws TeamRepositoryException
   {
      // create the query
      BaseChangeEventQueryModel.ChangeEventQueryModel c = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
      IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(c);
      AstQuery q = (AstQuery) query;

      // set the criteria
      IPredicate p;

      // substring(1, 4) yields four characters, so it can match the four-letter "bcde".
      p = c.eventCategory()._substring(1, 4)._eq("bcde");
      q.filter(p);

      print(q.allPaths());

      SqlQuery sqlQuery = sqlGenerator(q).generate();
      checkForSubstrFunction(sqlQuery);
      print(sqlQuery);
      print(q);

      // query and output
      start = now();
      List aList = queryItems(q);
      stop = now();

      if (isShowingData())
      {
         print(q.getQueryString());
         print(" returned => " + aList.size());
         showTime();
      }
   }

   /**
    * Pick the {@link LogContributor} model. Query for all LogContributor and
    * project upper(name), lower(name) and length(name)
    * 
    * @throws TeamRepositoryException
    */
   public void testDataScalarQuery() throws TeamRepositoryException
   {
      // create the query
      IDataQuery dataquery = (IDataQuery) IDataQuery.FACTORY.newInstance(BaseLogContributorQueryModel.LogContributorQueryModel.ROOT);
      BaseLogContributorQueryModel.LogContributorQueryModel m = BaseLogContributorQueryModel.LogContributorQueryModel.ROOT;
      // Only the length function is checked. The upper and lower projections are only printed.
      dataquery.select(m.name()._upper(), m.name()._lower(), m.name()._length());

      AstQuery q = (AstQuery) dataquery;
      print(q.allPaths());

      print(sqlGenerator(q).generate());

      SqlQuery sqlQuery = sqlGenerator(q).generate();
      checkForLengthFunction(sqlQuery);

      print(sqlQuery);

      // query and output
      start = now();
      IDataQueryPage data = queryData(q);
      stop = now();

      if (isShowingData())
      {
         print(q.getQueryString());
         print(" returned => " + data.getResultSize());
         showDataQueryResult(data, 100);
         showTime();
      }
   }

   /**
    * Pick the {@link LogContributor} model. Query for all LogContributor and
    * project lower(name).indexOf("micro")
    * 
    * @throws TeamRepositoryException
    */
   public void testIndexOf6() throws TeamRepositoryException
   {
      // create the query
      IDataQuery dataquery = (IDataQuery) IDataQuery.FACTORY.newInstance(BaseLogContributorQueryModel.LogContributorQueryModel.ROOT);
      BaseLogContributorQueryModel.LogContributorQueryModel m = BaseLogContributorQueryModel.LogContributorQueryModel.ROOT;
      // The name is lower-cased before the search, so "Micro" and "MICRO" in a name are found as
      // well.
      dataquery.select(m.name()._lower()._indexOf("micro"));

      AstQuery q = (AstQuery) dataquery;
      print(q.allPaths());

      SqlQuery sqlQuery = sqlGenerator(q).generate();
      checkForLocateFunction(sqlQuery);

      print(sqlQuery);
      print(q);

      // query and output
      start = now();
      IDataQueryPage data = queryData(q);
      stop = now();

      if (isShowingData())
      {
         print(q.getQueryString());
         print(" returned => " + data.getResultSize());
         showDataQueryResult(data, 100);
         showTime();
      }
   }

   /**
    * Projection test
    * <ul>
    * <li>select _lower(userId)._indexOf('user2') from Contributor;</li>
    * </ul>
    * <p>
    * The result must be 0 for strings that do not contain the search string.
    * 
    * @throws TeamRepositoryException
    */
   @SuppressWarnings("boxing")
   public void testIndexOf7() throws TeamRepositoryException
   {
      // create the query
      IDataQuery dataquery = (IDataQuery) IDataQuery.FACTORY.newInstance(BaseContributorQueryModel.ContributorQueryModel.ROOT);
      BaseContributorQueryModel.ContributorQueryModel m = BaseContributorQueryModel.ContributorQueryModel.ROOT;
      // The user id is lower-cased before the search, so "USER2" in any case is found.
      dataquery.select(m.userId()._lower()._indexOf("user2"));

      AstQuery q = (AstQuery) dataquery;
      IDataQueryPage data = queryData(q);

      boolean zeroFound = false;
      boolean gtZeroFound = false;
      int thisResult;

      // Only the first column is read because the query projects a single value. The loop stops as
      // soon as both a zero and a positive result have been seen, so it needs contributor data
      // where some user ids contain "user2" and some do not.
      for (int i = 0; i < data.getSize(); ++i)
      {
         thisResult = data.getRow(i).getInt(0);
         if (thisResult == 0)
         {
            zeroFound = true;
         }
         if (thisResult > 0)
         {
            gtZeroFound = true;
         }
         if (zeroFound && gtZeroFound)
         {
            break;
         }
      }
      // indexOf is expected to return 0 when the search string is absent, not -1, so both a zero
      // and a positive position must appear in the data.
      assertTrue("_indexOf() did not return 0 when the string was not found", zeroFound);
      assertTrue("_indexOf() was not able to locate a string", gtZeroFound);
   }

   /**
    * Predicate test
    * <ul>
    * <li>select ... from Contributor where _lower(userID)._indexOf('user2')=0;</li>
    * </ul>
    * <p>
    * None of the returned contributors may contain the search string.
    * 
    * @throws TeamRepositoryException
    */
   @SuppressWarnings("boxing")
   public void testIndexOf8() throws TeamRepositoryException
   {
      // create the query
      IItemQuery itemquery = (IItemQuery) IItemQuery.FACTORY.newInstance(BaseContributorQueryModel.ContributorQueryModel.ROOT);
      AstQuery q = (AstQuery) itemquery;
      BaseContributorQueryModel.ContributorQueryModel m = BaseContributorQueryModel.ContributorQueryModel.ROOT;
      // Comparing with 0 selects exactly the contributors whose lower-cased user id does not
      // contain "user2".
      IPredicate p = m.userId()._lower()._indexOf("user2")._eq(0);
      q.filter(p);

      List<Contributor> result = queryItems(q);
      for (Contributor contrib : result)
      {
         // This applies the predicate again in Java: lower-case the user id and look for "user2".
         // Any hit means the SQL filter let a row through that it should have dropped. An empty
         // result passes.
         if (contrib.getUserId().toLowerCase().contains("user2"))
         {
            fail("predicate based on _indexOf() failed");
         }
      }
   }

   private void checkForModFunction(SqlQuery sqlQuery)
   {
      if (isSqlServer())
      { // if sql server, check we're generating % as mod
         // SQL Server is expected to produce the % operator instead of a mod function. The SQL
         // text is lower-cased first so keyword case does not matter.
         assertTrue(sqlQuery.query().toLowerCase().indexOf("%") != -1);
      }
      else
      {
         // All other dbs have a mod function
         assertTrue(sqlQuery.query().toLowerCase().indexOf("mod") != -1);
      }

   }

   private void checkForLengthFunction(SqlQuery sqlQuery)
   {
      if (isOracle())
      {
         // On Oracle the generated SQL is expected to call the jazz_-prefixed function, not the
         // built-in one.
         assertTrue(sqlQuery.query().toLowerCase().indexOf("jazz_length") != -1);
      }
      else if (isSqlServer())
      {
         assertTrue(sqlQuery.query().toLowerCase().indexOf("len(") != -1);
      }
      else
      {
         // All other dbs have a length function
         assertTrue(sqlQuery.query().toLowerCase().indexOf("length") != -1);
      }

   }

   private void checkForConcatFunction(SqlQuery sqlQuery)
   {
      if (isOracle())
      {
         assertTrue(sqlQuery.query().toLowerCase().indexOf("jazz_concat") != -1);
      }
      else if (isSqlServer())
      {
         // SQL Server concatenates with the + operator and Derby with ||, so these branches look
         // for operators instead of a function name.
         assertTrue(sqlQuery.query().toLowerCase().indexOf("+") != -1);
      }
      else if (isDerby())
      {
         assertTrue(sqlQuery.query().toLowerCase().indexOf("||") != -1);
      }
      else
      {
         // All other dbs have a concat function
         assertTrue(sqlQuery.query().toLowerCase().indexOf("concat") != -1);
      }

   }

   private void checkForSubstrFunction(SqlQuery sqlQuery)
   {
      if (isOracle())
      {
         assertTrue(sqlQuery.query().toLowerCase().indexOf("jazz_substr") != -1);
      }
      else if (isSqlServer())
      {
         // The default branch looks for "substr", which also matches "substring" and
         // "jazz_substr". Only the order of the branches keeps each dialect's check specific.
         assertTrue(sqlQuery.query().toLowerCase().indexOf("substring") != -1);
      }
      else
      {
         // All other dbs have a substr function
         assertTrue(sqlQuery.query().toLowerCase().indexOf("substr") != -1);
      }

   }

   private void checkForLocateFunction(SqlQuery sqlQuery)
   {
      if (isOracle())
      {
         assertTrue(sqlQuery.query().toLowerCase().indexOf("jazz_instr") != -1);
      }
      else if (isSqlServer())
      {
         // SQL Server locates a substring with charindex. The other non-Oracle databases use
         // locate.
         assertTrue(sqlQuery.query().toLowerCase().indexOf("charindex") != -1);
      }
      else
      {
         // All other dbs have a locate function
         assertTrue(sqlQuery.query().toLowerCase().indexOf("locate") != -1);
      }
   }
}
