/*
 * Checks whether contributor email addresses come back blanked from a data query, across every mix
 * of three inputs: the user id in @Secure (an admin id and a plain user id), the redaction.active
 * service property set by @ModifiedRepositoryServiceProperty, and the query's RedactionRule. Each
 * test takes the same path: queryContributorData builds and runs the query,
 * queriedContributorDataToHeadedArray flattens the result into a string table whose first row
 * holds column names, printHeadedArray dumps it, and validateEmailAddresses asserts the email
 * column is empty in every row or non-empty in every row. Only three tests expect blanking, all
 * with the property on: the user under query service rules, and either id under REDACT.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataField;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.tests.ModifiedRepositoryServiceProperty;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.internal.AbstractQueryService;

import java.util.Arrays;
import java.util.List;

public class ServerQueryServiceRedactionTest extends AbstractSqlGenTestCase {
	
	public ServerQueryServiceRedactionTest(String name) {
		super(name);
	}
	
	/**
	 * Forced to true, so printHeadedArray prints the table rows and not just the description.
	 */
	@Override
	protected boolean isShowingData() {
		return true;
	}
	
	/**
	 * Defaults to USE_QUERY_SERVICE_RULES, so the service's own rules decide redaction; every test
	 * that names no rule goes through here.
	 */
	protected IDataQueryResult queryContributorData() throws TeamRepositoryException {
		return queryContributorData(IDataQuery.RedactionRule.USE_QUERY_SERVICE_RULES);
	}
	
	protected IDataQueryResult queryContributorData(IDataQuery.RedactionRule redactionRule) throws TeamRepositoryException {
		IDataQuery q = (IDataQuery) IDataQuery.FACTORY.newInstance(BaseContributorQueryModel.ContributorQueryModel.ROOT);
		// The rule is set on this query object before select and run; the three selected columns
		// include emailAddress, which validateEmailAddresses needs to find or it fails.
		q.setRedactionRule(redactionRule);
		q.select(BaseContributorQueryModel.ContributorQueryModel.ROOT.name(), BaseContributorQueryModel.ContributorQueryModel.ROOT.emailAddress(), BaseContributorQueryModel.ContributorQueryModel.ROOT.userId());
		// Runs through the base class's noCachingQueryService with NO_PARAMS, as the query
		// declares no argument placeholders.
		return noCachingQueryService().queryData(q, NO_PARAMS);
	}
	
	/** @return dataFields and dataRows with the first row representing the data field names. */
	protected String[][] queriedContributorDataToHeadedArray(IDataQueryResult dqResult) throws TeamRepositoryException {
		List<IDataField> dataFields = dqResult.getDataFields();
		IDataRow[] dataRows = dqResult.toDataRowArray();
		// One extra row holds the header: for example, 3 fields and 2 data rows give a 3 by 3
		// array, with row 0 holding names and rows 1 and 2 holding values.
		String[][] result = new String[dataRows.length+1][dataFields.size()];
		int i = 0;
		// Header cells follow the order of getDataFields, and i is reset to 0 before it is reused
		// for the data rows below.
		for(IDataField dataField : dataFields) {
			result[0][i] = dataField.getName();
			i++;
		}
		for(i=0; i < dataRows.length; i++) {
			IDataRow row = dataRows[i];
			for(int j=0; j < dataFields.size(); j++) {
				// Each cell is read by the column name stored in the header, so data column j
				// always matches header column j.
				result[i+1][j] = row.getString(result[0][j]);
			}
		}
		return result;
	}
	
	protected void printHeadedArray(String[][] array, String description) {
		System.out.println();
		System.out.println(description);
		// The description line prints regardless; only the rows depend on isShowingData.
		if (isShowingData()) {
			for(int i=0; i < array.length; i++) {
				String[] strings = array[i];
				System.out.println(Arrays.toString(strings));
			}
		}
	}
	
	protected void validateEmailAddresses(String[][] headedArray, boolean emailShouldBeRedacted) {
		int emailPosition = -1;
		// The emailPosition < 0 condition stops the scan at the first emailAddress column; if none
		// exists, emailPosition stays -1 and the assertion below fails.
		for(int i=0; i < headedArray[0].length && emailPosition < 0; i++) {
			if (headedArray[0][i].equals("emailAddress")) {
				emailPosition = i;
			}
		}
		assertTrue("Did not find emailAddress column in results.", emailPosition >= 0 );
		// Starts at 1 to skip the header row; with no data rows, only the column check runs.
		for(int i=1; i < headedArray.length; i++) {
			/* We are only checking for efficacy of redaction itself here, not whether automatic situational
			 * redaction rules or dynamic redaction chooser level is behaving properly. */
			if (emailShouldBeRedacted) {
				// Redaction is judged solely by an empty string, so any non-empty value counts as
				// unredacted whatever its content.
				assertTrue("Failed to redact.", headedArray[i][emailPosition].length() == 0);
			} else {
				assertFalse("Redacted when should not be redacted.", headedArray[i][emailPosition].length() == 0);
			}
		}
	}
	
	/**
	 * With the property off and query service rules, the admin gets emails, and
	 * testQueryDataAsUser expects the same for the user.
	 */
	@Secure( userid = "TestJazzAdmin1" )
	@ModifiedRepositoryServiceProperty(propertyName = "com.ibm.team.repository.service.internal.redaction.active", propertyValue = "false", postSetRunnable = ReinitializeAbstractQueryService.class)
	public void testQueryDataAsAdmin() throws TeamRepositoryException {
		IDataQueryResult dqResult = queryContributorData();
		String[][] headedArray = queriedContributorDataToHeadedArray(dqResult);
		printHeadedArray(headedArray, "admin, service redaction property off, use query service rule");
		validateEmailAddresses(headedArray, false);
	}
	
	@Secure( userid = "TestJazzUser1" )
	@ModifiedRepositoryServiceProperty(propertyName = "com.ibm.team.repository.service.internal.redaction.active", propertyValue = "false", postSetRunnable = ReinitializeAbstractQueryService.class)
	public void testQueryDataAsUser() throws TeamRepositoryException {
		IDataQueryResult dqResult = queryContributorData();
		String[][] headedArray = queriedContributorDataToHeadedArray(dqResult);
		printHeadedArray(headedArray, "user, service redaction property off, use query service rule");
		validateEmailAddresses(headedArray, false);
	}
	
	/**
	 * Property on with query service rules still leaves the admin's emails, while
	 * testQueryRedactedDataAsUser expects the same setup to blank them for the user.
	 */
	@Secure( userid = "TestJazzAdmin1" )
	@ModifiedRepositoryServiceProperty(propertyName = "com.ibm.team.repository.service.internal.redaction.active", propertyValue = "true", postSetRunnable = ReinitializeAbstractQueryService.class)
	public void testQueryRedactedDataAsAdmin() throws TeamRepositoryException {
		IDataQueryResult dqResult = queryContributorData();
		String[][] headedArray = queriedContributorDataToHeadedArray(dqResult);
		printHeadedArray(headedArray, "admin, service redaction property on, use query service rule");
		validateEmailAddresses(headedArray, false);
	}
	
	@Secure( userid = "TestJazzUser1" )
	@ModifiedRepositoryServiceProperty(propertyName = "com.ibm.team.repository.service.internal.redaction.active", propertyValue = "true", postSetRunnable = ReinitializeAbstractQueryService.class)
	public void testQueryRedactedDataAsUser() throws TeamRepositoryException {
		IDataQueryResult dqResult = queryContributorData();
		String[][] headedArray = queriedContributorDataToHeadedArray(dqResult);
		printHeadedArray(headedArray, "user, service redaction property on, use query service rule");
		validateEmailAddresses(headedArray, true);
	}
	
	/**
	 * None of the four NO_REDACT tests expects blanking, whatever the property or user id.
	 */
	@Secure( userid = "TestJazzAdmin1" )
	@ModifiedRepositoryServiceProperty(propertyName = "com.ibm.team.repository.service.internal.redaction.active", propertyValue = "false", postSetRunnable = ReinitializeAbstractQueryService.class)
	public void testQueryDataAsAdminNoRedact() throws TeamRepositoryException {
		IDataQueryResult dqResult = queryContributorData(IDataQuery.RedactionRule.NO_REDACT);
		String[][] headedArray = queriedContributorDataToHeadedArray(dqResult);
		printHeadedArray(headedArray, "admin, service redaction property off, no redaction rule");
		validateEmailAddresses(headedArray, false);
	}
	
	@Secure( userid = "TestJazzUser1" )
	@ModifiedRepositoryServiceProperty(propertyName = "com.ibm.team.repository.service.internal.redaction.active", propertyValue = "false", postSetRunnable = ReinitializeAbstractQueryService.class)
	public void testQueryDataAsUserNoRedact() throws TeamRepositoryException {
		IDataQueryResult dqResult = queryContributorData(IDataQuery.RedactionRule.NO_REDACT);
		String[][] headedArray = queriedContributorDataToHeadedArray(dqResult);
		printHeadedArray(headedArray, "user, service redaction property off, no redaction rule");
		validateEmailAddresses(headedArray, false);
	}
	
	@Secure( userid = "TestJazzAdmin1" )
	@ModifiedRepositoryServiceProperty(propertyName = "com.ibm.team.repository.service.internal.redaction.active", propertyValue = "true", postSetRunnable = ReinitializeAbstractQueryService.class)
	public void testQueryRedactedDataAsAdminNoRedact() throws TeamRepositoryException {
		IDataQueryResult dqResult = queryContributorData(IDataQuery.RedactionRule.NO_REDACT);
		String[][] headedArray = queriedContributorDataToHeadedArray(dqResult);
		printHeadedArray(headedArray, "admin, service redaction property on, no redaction rule");
		validateEmailAddresses(headedArray, false);
	}
	
	@Secure( userid = "TestJazzUser1" )
	@ModifiedRepositoryServiceProperty(propertyName = "com.ibm.team.repository.service.internal.redaction.active", propertyValue = "true", postSetRunnable = ReinitializeAbstractQueryService.class)
	public void testQueryRedactedDataAsUserNoRedact() throws TeamRepositoryException {
		IDataQueryResult dqResult = queryContributorData(IDataQuery.RedactionRule.NO_REDACT);
		String[][] headedArray = queriedContributorDataToHeadedArray(dqResult);
		printHeadedArray(headedArray, "user, service redaction property on, no redaction rule");
		validateEmailAddresses(headedArray, false);
	}

	/**
	 * REDACT with the property off still expects emails for both ids, so the property gates the
	 * explicit rule as well.
	 */
	@Secure( userid = "TestJazzAdmin1" )
	@ModifiedRepositoryServiceProperty(propertyName = "com.ibm.team.repository.service.internal.redaction.active", propertyValue = "false", postSetRunnable = ReinitializeAbstractQueryService.class)
	public void testQueryDataAsAdminYesRedact() throws TeamRepositoryException {
		IDataQueryResult dqResult = queryContributorData(IDataQuery.RedactionRule.REDACT);
		String[][] headedArray = queriedContributorDataToHeadedArray(dqResult);
		printHeadedArray(headedArray, "admin, service redaction property off, yes redaction rule");
		validateEmailAddresses(headedArray, false);
	}
	
	@Secure( userid = "TestJazzUser1" )
	@ModifiedRepositoryServiceProperty(propertyName = "com.ibm.team.repository.service.internal.redaction.active", propertyValue = "false", postSetRunnable = ReinitializeAbstractQueryService.class)
	public void testQueryDataAsUserYesRedact() throws TeamRepositoryException {
		IDataQueryResult dqResult = queryContributorData(IDataQuery.RedactionRule.REDACT);
		String[][] headedArray = queriedContributorDataToHeadedArray(dqResult);
		printHeadedArray(headedArray, "user, service redaction property off, yes redaction rule");
		validateEmailAddresses(headedArray, false);
	}
	
	/**
	 * Property on plus REDACT blanks emails even for the admin, unlike
	 * testQueryRedactedDataAsAdmin under query service rules.
	 */
	@Secure( userid = "TestJazzAdmin1" )
	@ModifiedRepositoryServiceProperty(propertyName = "com.ibm.team.repository.service.internal.redaction.active", propertyValue = "true", postSetRunnable = ReinitializeAbstractQueryService.class)
	public void testQueryRedactedDataAsAdminYesRedact() throws TeamRepositoryException {
		IDataQueryResult dqResult = queryContributorData(IDataQuery.RedactionRule.REDACT);
		String[][] headedArray = queriedContributorDataToHeadedArray(dqResult);
		printHeadedArray(headedArray, "admin, service redaction property on, yes redaction rule");
		validateEmailAddresses(headedArray, true);
	}
	
	@Secure( userid = "TestJazzUser1" )
	@ModifiedRepositoryServiceProperty(propertyName = "com.ibm.team.repository.service.internal.redaction.active", propertyValue = "true", postSetRunnable = ReinitializeAbstractQueryService.class)
	public void testQueryRedactedDataAsUserYesRedact() throws TeamRepositoryException {
		IDataQueryResult dqResult = queryContributorData(IDataQuery.RedactionRule.REDACT);
		String[][] headedArray = queriedContributorDataToHeadedArray(dqResult);
		printHeadedArray(headedArray, "user, service redaction property on, yes redaction rule");
		validateEmailAddresses(headedArray, true);
	}

	/**
	 * Named as postSetRunnable in every test's property annotation; reinitialize is static, so it
	 * acts on AbstractQueryService as a whole after the property is set.
	 */
	public static class ReinitializeAbstractQueryService implements Runnable {
		@Override
		public void run() {
			AbstractQueryService.reinitialize();
		}

	}

}
