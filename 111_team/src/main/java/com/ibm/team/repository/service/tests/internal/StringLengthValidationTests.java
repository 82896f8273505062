/*
 * Exercises the length limit on a change event's eventCategory attribute, which these checks place
 * at 250 UTF-8 bytes rather than 250 Java chars. Two tests write the event through saveChangeEvent
 * into the queryable table, expecting a 250-byte value to store and a 251-byte value to fail. The
 * other tests only call IInternalItemValidator. Each test cuts SHORT_STRING so that one added
 * character lands the byte count at exactly 250 or just past it, then checks the status code or
 * severity the validator returns.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.validation.IInternalItemValidator;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.QueryableDocumentMediatorService;
import com.ibm.team.repository.service.internal.rdb.ConnectionRunnable;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IStatus;

public class StringLengthValidationTests extends AbstractRemoteServiceTestCase {
	
	/**
	 * Five blocks of 50 ASCII characters, so 250 chars and also 250 UTF-8 bytes; every test
	 * measures from this value.
	 */
	private static final String SHORT_STRING = "12345678901234567890123456789012345678901234567890" //$NON-NLS-1$
        + "12345678901234567890123456789012345678901234567890" //$NON-NLS-1$
        + "12345678901234567890123456789012345678901234567890" //$NON-NLS-1$
        + "12345678901234567890123456789012345678901234567890" //$NON-NLS-1$
        + "12345678901234567890123456789012345678901234567890"; //$NON-NLS-1$
	
	
	public StringLengthValidationTests(String name) {
		super(name);
	}

	public void testShortString() throws Exception {
		IChangeEvent event = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
		event.setContextId(IContext.PUBLIC);
		event.setCategory(SHORT_STRING);
		// Stores the event in a real transaction with no failure expected, so a 250-byte category
		// must fit the database column.
		saveChangeEvent(event, false, null);
		
		// The validator must agree and return code 0 for a value exactly at the limit.
		IStatus status = IInternalItemValidator.INSTANCE.validateAttribute(IChangeEvent.ITEM_TYPE, "eventCategory", event.getCategory()); //$NON-NLS-1$
		assertEquals("category is as big as possible", 0, status.getCode()); //$NON-NLS-1$
	}
	
	public void testShortStringSingleCharacterRollover() throws Exception {
		IChangeEvent event2 = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
		event2.setContextId(IContext.PUBLIC);
		// 250 + 1 = 251 ASCII chars, one byte past the limit.
		String categoryString = SHORT_STRING + '+';
		event2.setCategory(categoryString);
		// The database write must raise TeamRepositoryException; a save that succeeds fails the
		// test with this message.
		saveChangeEvent(event2, true, "The string should be too big to fit into the queryable table");
		
		IStatus status = IInternalItemValidator.INSTANCE.validateAttribute(IChangeEvent.ITEM_TYPE, "eventCategory", event2.getCategory()); //$NON-NLS-1$
		// Code -3 is the same code the other rollover tests expect from the validator.
		assertEquals("category is too long", -3, status.getCode()); //$NON-NLS-1$
	}
	
	/**
	 * Checks that the limit counts bytes. 249 ASCII chars plus U+01FF, which UTF-8 encodes in 2
	 * bytes, make 250 chars but 251 bytes, so the validator must reject it; the event is never
	 * saved.
	 */
	public void testShortStringMultibyteCharRollover() throws UnsupportedEncodingException {
		IChangeEvent event3 = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
		String categoryString = SHORT_STRING.substring(0, 249) + Character.toString((char)0x01FF);
		event3.setCategory(categoryString);
		assertEquals("string length with 2-byte utf8", 250, categoryString.length());
		assertEquals("UTF-8 length", 251, categoryString.getBytes("UTF-8").length);
		IStatus status = IInternalItemValidator.INSTANCE.validateAttribute(IChangeEvent.ITEM_TYPE, "eventCategory", event3.getCategory()); //$NON-NLS-1$
		assertEquals("category is too long", -3, status.getCode()); //$NON-NLS-1$
	}
	
	/**
	 * U+D801 followed by U+DC00 is one surrogate pair, a single supplementary character that UTF-8
	 * encodes in 4 bytes. So 246 + 4 = 250 bytes in 248 chars, and this must pass with OK
	 * severity.
	 */
	public void testShortStringSurrogatePairBarelyFits() throws UnsupportedEncodingException {
		IChangeEvent event3 = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
		String categoryString = SHORT_STRING.substring(0, 246)
		     + Character.toString((char)0xD801)
		     + Character.toString((char)0xDC00);
		event3.setCategory(categoryString);
		assertEquals("string length with 2-byte utf8", 248, categoryString.length()); // a surrogate pair is 2 chars in Java
		assertEquals("UTF-8 length", 250, categoryString.getBytes("UTF-8").length);
		IStatus status = IInternalItemValidator.INSTANCE.validateAttribute(IChangeEvent.ITEM_TYPE, "eventCategory", event3.getCategory()); //$NON-NLS-1$
		assertEquals("category is too long", IStatus.OK, status.getSeverity()); //$NON-NLS-1$
	}
	
	/**
	 * Walks every code point from 0 to U+10FFFF, skipping the surrogate range D800–DFFF, whose
	 * values are not characters on their own. For each code point that UTF-8 encodes in 3 bytes,
	 * it checks both sides of the limit.
	 */
	public void testShortStringThreeByteCharactersBarelyFits() throws UnsupportedEncodingException {
		IChangeEvent event3 = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
		for (int c = 0; c <= 0x10FFFF; c++) {
			if ( (c >= 0xD800) && (c <= 0xDFFF) ) {
				continue;
			}
			char[] ch = Character.toChars(c);
			String str = new String(ch);
			if (str.getBytes("UTF-8").length == 3) {
				// 247 + 3 = 250 bytes, which must pass with OK severity.
				String categoryString = SHORT_STRING.substring(0, 247) + str;
				event3.setCategory(categoryString);
				assertEquals("string length with 3-byte utf8", 250, categoryString.getBytes("UTF-8").length);
				IStatus status = IInternalItemValidator.INSTANCE.validateAttribute(IChangeEvent.ITEM_TYPE, "eventCategory", event3.getCategory()); //$NON-NLS-1$
				assertEquals("category is too long", IStatus.OK, status.getSeverity()); //$NON-NLS-1$
				// 248 + 3 = 251 bytes, which must be rejected with ERROR severity; the same event
				// is overwritten on each round.
				categoryString = SHORT_STRING.substring(0, 248) + str;
				event3.setCategory(categoryString);
				assertEquals("string length with 3-byte utf8", 251, categoryString.getBytes("UTF-8").length);
				status = IInternalItemValidator.INSTANCE.validateAttribute(IChangeEvent.ITEM_TYPE, "eventCategory", event3.getCategory()); //$NON-NLS-1$
				assertEquals("category is too long", IStatus.ERROR, status.getSeverity()); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Same sweep as the three-byte test, but it picks the code points UTF-8 encodes in 4 bytes:
	 * those above U+FFFF, which toChars returns as a surrogate pair.
	 */
	public void testShortStringFourByteCharactersBarelyFits() throws UnsupportedEncodingException {
		IChangeEvent event3 = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
		for (int c = 0; c <= 0x10FFFF; c++) {
			if ( (c >= 0xD800) && (c <= 0xDFFF) ) {
				continue;
			}
			char[] ch = Character.toChars(c);
			String str = new String(ch);
			if (str.getBytes("UTF-8").length == 4) {
				// 246 + 4 = 250 bytes passes, while 247 + 4 = 251 bytes below must be rejected.
				String categoryString = SHORT_STRING.substring(0, 246) + str;
				event3.setCategory(categoryString);
				assertEquals("string length with 4-byte utf8", 250, categoryString.getBytes("UTF-8").length);
				IStatus status = IInternalItemValidator.INSTANCE.validateAttribute(IChangeEvent.ITEM_TYPE, "eventCategory", event3.getCategory()); //$NON-NLS-1$
				assertEquals("category is too long", IStatus.OK, status.getSeverity()); //$NON-NLS-1$
				categoryString = SHORT_STRING.substring(0, 247) + str;
				event3.setCategory(categoryString);
				assertEquals("string length with 4-byte utf8", 251, categoryString.getBytes("UTF-8").length);
				status = IInternalItemValidator.INSTANCE.validateAttribute(IChangeEvent.ITEM_TYPE, "eventCategory", event3.getCategory()); //$NON-NLS-1$
				assertEquals("category is too long", IStatus.ERROR, status.getSeverity()); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * 248 ASCII chars plus the 4-byte pair give 250 chars but 252 bytes, so a char count alone
	 * would pass while the validator must return -3.
	 */
	public void testShortStringSurrogatePairRollover() throws UnsupportedEncodingException {
		IChangeEvent event3 = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
		String categoryString = SHORT_STRING.substring(0, 248)
		     + Character.toString((char)0xD801)
		     + Character.toString((char)0xDC00);
		event3.setCategory(categoryString);
		assertEquals("string length with 2-byte utf8", 250, categoryString.length()); // a surrogate pair is 2 chars in Java
		assertEquals("UTF-8 length", 252, categoryString.getBytes("UTF-8").length);
		IStatus status = IInternalItemValidator.INSTANCE.validateAttribute(IChangeEvent.ITEM_TYPE, "eventCategory", event3.getCategory()); //$NON-NLS-1$
		assertEquals("category is too long", -3, status.getCode()); //$NON-NLS-1$
	}
	
	/**
	 * Fills in the system fields a stored item needs (new item and state ids, ADMIN as modifier,
	 * the current server time) and clears the working-copy flag. It then writes the event inside a
	 * transaction, using a QueryableDocumentMediatorService built for the change event table map.
	 * When expectFailure is true the write must throw TeamRepositoryException, and SQLException
	 * logs are filtered out while it runs; other exceptions propagate in both modes.
	 */
	private void saveChangeEvent(IChangeEvent event, boolean expectFailure, String failMessage) throws Exception {
		IContributorService service = getService(IContributorService.class);
		final Item eventItem = (Item) event;
		eventItem.setItemId(UUID.generate());
		eventItem.setStateId(UUID.generate());
		eventItem.setModifiedBy(service.fetchContributorByUserId("ADMIN")); //$NON-NLS-1$
		eventItem.setModified(getService(ITimeService.class).getCurrentTimestamp());
		eventItem.unsetWorkingCopy();
		final IMappingService mapping = getService(IMappingService.class);
		final ItemTableMap tableMap = mapping.getTableMapFor(IChangeEvent.ITEM_TYPE);
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
		final QueryableDocumentMediatorService mediator =
			new QueryableDocumentMediatorService(cmpms.getMediatorDependencies(), cmpms.getGenericMediatorService(), tableMap, RepositoryPackage.eINSTANCE.getChangeEvent());
		IRepositoryRunnable rrBlock = new ConnectionRunnable() {
			public void run(Connection connection) throws TeamRepositoryException {
				mediator.saveNew(connection, eventItem);
			}
		};
		IInternalTransactionService transactionService = getService(IInternalTransactionService.class);
		Callable<Object> filteredBlock = new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				return transactionService.runInTransaction(false, rrBlock);
			}
		};
		if ( expectFailure ) {
			try {
				EliminateExpectedLogs.ILogFilter filter = EliminateExpectedLogs.filterByException(SQLException.class, null);
				EliminateExpectedLogs.runWithFilter(filteredBlock, filter);
				// Reached only if the save succeeded; fail throws an assertion error, which the
				// catch below does not intercept.
				fail(failMessage);
			} catch (TeamRepositoryException e) {
				// pass
			}
		} else {
			// The success path runs without the log filter, so any SQL error is logged and
			// propagates.
			filteredBlock.call();
		}
	}

	
	
	
}
