/*
 * Runs a contributor data query that selects name, email address and user id, then checks whether
 * the email values come back empty. The query runs under combinations of three inputs: the
 * signed-in user (set by @Secure), the redaction.active service property (set by
 * @ModifiedRepositoryServiceProperty), and the RedactionRule on the query. After the property is
 * set, ReinitializeAbstractQueryService runs. Every test follows the same path:
 * queryContributorData, then queriedContributorDataToHeadedArray, then printHeadedArray, then
 * validateEmailAddresses. The tests expect empty emails only when the property is on and either
 * the rule is REDACT, or the user is TestJazzUser1 with the service rules or NO_REDACT.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel.ContributorQueryModel;
import com.ibm.team.repository.common.query.IDataField;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQuery.RedactionRule;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.tests.ModifiedRepositoryServiceProperty;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.internal.AbstractQueryService;

import java.util.Arrays;
import java.util.List;

/**
 * This will test different settings for the redaction property and redaction query rule
 * set by the query service.
 */
public class QueryServiceRedactionTest extends AbstractSqlGenTestCase {

	public QueryServiceRedactionTest(String name) {
		super(name);
	}
	
	/**
	 * Returning true makes printHeadedArray print every row of the table, not just the description
	 * line.
	 */
	@Override
	protected boolean isShowingData() {
		return true;
	}
	
	protected IDataQueryPage queryContributorData() throws TeamRepositoryException {
		return queryContributorData(RedactionRule.USE_QUERY_SERVICE_RULES);
	}

	/**
	 * The rule is set on the query before it is sent, because the service reads it when the query
	 * runs. Only the first page of at most PAGE_SIZE rows is fetched, with no parameters.
	 */
	protected IDataQueryPage queryContributorData(RedactionRule redactionRule) throws TeamRepositoryException {
		IDataQuery q = (IDataQuery) IDataQuery.FACTORY.newInstance(ContributorQueryModel.ROOT);
		q.setRedactionRule(redactionRule);
		q.select(ContributorQueryModel.ROOT.name(), ContributorQueryModel.ROOT.emailAddress(), ContributorQueryModel.ROOT.userId());
		return queryService2().queryData(q, NO_PARAMS, PAGE_SIZE);
	}
	
	/**
	 * Row 0 of the result holds the field names and rows 1 through getSize() hold the values. For
	 * example, a page of 2 rows over 3 fields gives a 3 by 3 array, and an empty page gives only
	 * the header row.
	 */
	protected String[][] queriedContributorDataToHeadedArray(IDataQueryPage page) {
		List<IDataField> dataFields = page.getDataFields();
		String[][] result = new String[page.getSize() + 1][dataFields.size()];
		
		int i=0;
		for(IDataField dataField: dataFields){
			result[0][i] = dataField.getName();
			i++;
		}
		
		for(i=0; i<page.getSize(); i++){
			IDataRow row = page.getRow(i);
			for(int j=0; j<dataFields.size(); j++){
				// Each value is looked up by the header name stored in row 0, so columns follow
				// the order of getDataFields.
				result[i+1][j] = row.getString(result[0][j]);
			}
		}		
		
		return result;
	}
	
	/**
	 * The blank line and the description are always printed; the table rows are printed only when
	 * isShowingData returns true.
	 */
	protected void printHeadedArray(String[][] array, String description) {
		System.out.println();
		System.out.println(description);
		if (isShowingData()) {
			for (int i = 0; i < array.length; i++) {
				String[] strings = array[i];
				System.out.println(Arrays.toString(strings));
			}
		}
	}
	
	/**
	 * A value counts as redacted only when it is the empty string; a null value would throw
	 * NullPointerException at length(). If there are no data rows, only the header check runs, so
	 * the test passes without checking any email.
	 */
	protected void validateEmailAddresses(String[][] headedArray, boolean emailShouldBeRedacted) {
		// Find emailAddress column.
		int emailPosition = -1;
		// The emailPosition < 0 condition stops the scan at the first column named "emailAddress".
		for (int i = 0; i < headedArray[0].length && emailPosition < 0; i++) {
			if (headedArray[0][i].equals("emailAddress")) {
				emailPosition = i;
			}
		}
		
		// Fails if the service left the emailAddress field out of the returned data fields.
		assertTrue("Did not find emailAddress column in results.", emailPosition >= 0);
		
		// Check the email positions in the result data.
		for (int i = 1; i < headedArray.length; i++) {
			if (emailShouldBeRedacted) {
				assertTrue("Failed to redact.", headedArray[i][emailPosition].length() == 0);
			} else {
				assertFalse("Redacted when should not be redacted.", headedArray[i][emailPosition].length() == 0);
			}
		}
	}

	/**
	 * Named as postSetRunnable in each test's annotation and run after the property is changed; it
	 * calls the static AbstractQueryService.reinitialize.
	 */
	public static class ReinitializeAbstractQueryService implements Runnable{
		@Override
		public void run(){
			AbstractQueryService.reinitialize();
		}
	}

	/**
	 * Baseline case: with the property off and the service rules in force, the admin sees emails.
	 */
	@Secure(userid="TestJazzAdmin1")
	@ModifiedRepositoryServiceProperty(
			propertyName = "com.ibm.team.repository.service.internal.redaction.active", 
			propertyValue = "false", 
			postSetRunnable = ReinitializeAbstractQueryService.class
	)
	public void testQueryDataAsAdmin() throws TeamRepositoryException {
		IDataQueryPage page = queryContributorData();
		String[][] headedArray = queriedContributorDataToHeadedArray(page);
		
		printHeadedArray(headedArray, "admin, service redaction property off, use query service rule");
		
		validateEmailAddresses(headedArray, false);
	}

	@Secure(userid="TestJazzUser1")
	@ModifiedRepositoryServiceProperty(
			propertyName = "com.ibm.team.repository.service.internal.redaction.active", 
			propertyValue = "false", 
			postSetRunnable = ReinitializeAbstractQueryService.class
	)
	public void testQueryDataAsUser() throws TeamRepositoryException {
		IDataQueryPage page = queryContributorData();
		String[][] headedArray = queriedContributorDataToHeadedArray(page);
		
		printHeadedArray(headedArray, "user, service redaction property off, use query service rule");
		
		validateEmailAddresses(headedArray, false);
	}

	/**
	 * With the property on, the admin still gets emails under the service rules, unlike the plain
	 * user in the next test.
	 */
	@Secure(userid="TestJazzAdmin1")
	@ModifiedRepositoryServiceProperty(
			propertyName = "com.ibm.team.repository.service.internal.redaction.active", 
			propertyValue = "true", 
			postSetRunnable = ReinitializeAbstractQueryService.class
	)
	public void testQueryRedactedDataAsAdmin() throws TeamRepositoryException {
		IDataQueryPage page = queryContributorData();
		String[][] headedArray = queriedContributorDataToHeadedArray(page);
		
		printHeadedArray(headedArray, "admin, service redaction property on, use query service rule");
		
		validateEmailAddresses(headedArray, false);
	}

	/**
	 * Only the user's role differs from the test above, and here the emails are expected to be
	 * empty.
	 */
	@Secure(userid="TestJazzUser1")
	@ModifiedRepositoryServiceProperty(
			propertyName = "com.ibm.team.repository.service.internal.redaction.active", 
			propertyValue = "true", 
			postSetRunnable = ReinitializeAbstractQueryService.class
	)
	public void testQueryRedactedDataAsUser() throws TeamRepositoryException {
		IDataQueryPage page = queryContributorData();
		String[][] headedArray = queriedContributorDataToHeadedArray(page);
		
		printHeadedArray(headedArray, "user, service redaction property on, use query service rule");
		
		validateEmailAddresses(headedArray, true);
	}

	@Secure(userid="TestJazzAdmin1")
	@ModifiedRepositoryServiceProperty(
			propertyName = "com.ibm.team.repository.service.internal.redaction.active", 
			propertyValue = "false", 
			postSetRunnable = ReinitializeAbstractQueryService.class
	)
	public void testQueryDataAsAdminNoRedact() throws TeamRepositoryException {
		IDataQueryPage page = queryContributorData(RedactionRule.NO_REDACT);
		String[][] headedArray = queriedContributorDataToHeadedArray(page);
		
		printHeadedArray(headedArray, "admin, service redaction property off, no redaction rule");
		
		validateEmailAddresses(headedArray, false);
	}

	@Secure(userid="TestJazzUser1")
	@ModifiedRepositoryServiceProperty(
			propertyName = "com.ibm.team.repository.service.internal.redaction.active", 
			propertyValue = "false", 
			postSetRunnable = ReinitializeAbstractQueryService.class
	)
	public void testQueryDataAsUserNoRedact() throws TeamRepositoryException {
		IDataQueryPage page = queryContributorData(RedactionRule.NO_REDACT);
		String[][] headedArray = queriedContributorDataToHeadedArray(page);
		
		printHeadedArray(headedArray, "user, service redaction property off, no redaction rule");
		
		validateEmailAddresses(headedArray, false);
	}

	@Secure(userid="TestJazzAdmin1")
	@ModifiedRepositoryServiceProperty(
			propertyName = "com.ibm.team.repository.service.internal.redaction.active", 
			propertyValue = "true", 
			postSetRunnable = ReinitializeAbstractQueryService.class
	)
	public void testQueryRedactedDataAsAdminNoRedact() throws TeamRepositoryException {
		IDataQueryPage page = queryContributorData(RedactionRule.NO_REDACT);
		String[][] headedArray = queriedContributorDataToHeadedArray(page);
		
		printHeadedArray(headedArray, "admin, service redaction property on, no redaction rule");
		
		validateEmailAddresses(headedArray, false);
	}

	/**
	 * Even with NO_REDACT on the query, the plain user is expected to get empty emails when the
	 * property is on, while the admin above gets them.
	 */
	@Secure(userid="TestJazzUser1")
	@ModifiedRepositoryServiceProperty(
			propertyName = "com.ibm.team.repository.service.internal.redaction.active", 
			propertyValue = "true", 
			postSetRunnable = ReinitializeAbstractQueryService.class
	)
	public void testQueryRedactedDataAsUserNoRedact() throws TeamRepositoryException {
		IDataQueryPage page = queryContributorData(RedactionRule.NO_REDACT);
		String[][] headedArray = queriedContributorDataToHeadedArray(page);
		
		printHeadedArray(headedArray, "user, service redaction property on, no redaction rule");
		
		validateEmailAddresses(headedArray, true);
	}

	/**
	 * With the property off, the REDACT rule leaves emails in place for both the admin and the
	 * user.
	 */
	@Secure(userid="TestJazzAdmin1")
	@ModifiedRepositoryServiceProperty(
			propertyName = "com.ibm.team.repository.service.internal.redaction.active", 
			propertyValue = "false", 
			postSetRunnable = ReinitializeAbstractQueryService.class
	)
	public void testQueryDataAsAdminYesRedact() throws TeamRepositoryException {
		IDataQueryPage page = queryContributorData(RedactionRule.REDACT);
		String[][] headedArray = queriedContributorDataToHeadedArray(page);
		
		printHeadedArray(headedArray, "admin, service redaction property off, yes redaction rule");
		
		validateEmailAddresses(headedArray, false);
	}

	@Secure(userid="TestJazzUser1")
	@ModifiedRepositoryServiceProperty(
			propertyName = "com.ibm.team.repository.service.internal.redaction.active", 
			propertyValue = "false", 
			postSetRunnable = ReinitializeAbstractQueryService.class
	)
	public void testQueryDataAsUserYesRedact() throws TeamRepositoryException {
		IDataQueryPage page = queryContributorData(RedactionRule.REDACT);
		String[][] headedArray = queriedContributorDataToHeadedArray(page);
		
		printHeadedArray(headedArray, "user, service redaction property off, yes redaction rule");
		
		validateEmailAddresses(headedArray, false);
	}

	/**
	 * With the property on, the REDACT rule empties emails even for the admin.
	 */
	@Secure(userid="TestJazzAdmin1")
	@ModifiedRepositoryServiceProperty(
			propertyName = "com.ibm.team.repository.service.internal.redaction.active", 
			propertyValue = "true", 
			postSetRunnable = ReinitializeAbstractQueryService.class
	)
	public void testQueryRedactedDataAsAdminYesRedact() throws TeamRepositoryException {
		IDataQueryPage page = queryContributorData(RedactionRule.REDACT);
		String[][] headedArray = queriedContributorDataToHeadedArray(page);
		
		printHeadedArray(headedArray, "admin, service redaction property on, yes redaction rule");
		
		validateEmailAddresses(headedArray, true);
	}

	@Secure(userid="TestJazzUser1")
	@ModifiedRepositoryServiceProperty(
			propertyName = "com.ibm.team.repository.service.internal.redaction.active", 
			propertyValue = "true", 
			postSetRunnable = ReinitializeAbstractQueryService.class
	)
	public void testQueryRedactedDataAsUserYesRedact() throws TeamRepositoryException {
		IDataQueryPage page = queryContributorData(RedactionRule.REDACT);
		String[][] headedArray = queriedContributorDataToHeadedArray(page);
		
		printHeadedArray(headedArray, "user, service redaction property on, yes redaction rule");
		
		validateEmailAddresses(headedArray, true);
	}

}
