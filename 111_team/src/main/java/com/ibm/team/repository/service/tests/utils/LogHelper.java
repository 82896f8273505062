/*
 * Supplies Log items for the generic TypeHelper tests. Items get a generated name and the public
 * context. Each modification appends a numbered, timestamped log entry by the authenticated
 * contributor. Validation checks the entry count and numbering against the number of
 * modifications, and each initialized item's handle is recorded in itemsMaybeCreated.
 */
package com.ibm.team.repository.service.tests.utils;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.internal.tests.Log;
import com.ibm.team.repository.internal.tests.LogEntry;
import com.ibm.team.repository.internal.tests.TestsFactory;
import com.ibm.team.repository.service.tests.ITestHostService;
import com.ibm.team.repository.tests.common.ILogVerticalFactory;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

public class LogHelper extends TypeHelper<Log> {

	public LogHelper(ITestHostService testHostService) {
		super(testHostService);
	}

	@Override
	public Log createRawItem() {
		return TestsFactory.eINSTANCE.createLog();
	}

	@Override
	public Log createAndInitializeItem() {
		final Log log = (Log)ILogVerticalFactory.LOG_ITEM_TYPE.createItem();
		initializeItem(log);
		return log;
	}

	@Override
	public void initializeItem(Log rawItem) {
		// Existing ids are kept; only an item with no id gets initNew.
		if (rawItem.getItemId() == null) {
			rawItem.initNew();
		}
		rawItem.setName(genName("Test Log")); //$NON-NLS-1$
		rawItem.setContextId(IContext.PUBLIC);
		itemsMaybeCreated.add(rawItem.getItemHandle());
	}

	@Override
	public void modifyItem(Log itemWorkingCopy) {
		assertTrue(itemWorkingCopy.isWorkingCopy());

		// add and modify a log entry in this log
		final List entries = itemWorkingCopy.getLogEntries();

		final LogEntry logEntry = TestsFactory.eINSTANCE.createLogEntry();
		logEntry.setWho(getTestHostService().getAuthenticatedContributor());
		// The number is the current entry count plus one, so calling this on an item with one
		// entry adds "log entry #2".
		logEntry.setText("log entry #" + (entries.size() + 1)); //$NON-NLS-1$
		logEntry.setTime(new Timestamp(System.currentTimeMillis()));

		entries.add(logEntry);
	}

	@Override
	public void validateItem(Log item, int numTimesModified,
			boolean isWorkingCopy) {
		assertNotNull(item);
		assertTrue(numTimesModified >= 0);

		// Generated names must begin with the 8-character prefix "Test Log".
		assertEquals("Test Log", item.getName().substring(0, 8)); //$NON-NLS-1$

		// Example: validating after 2 modifications requires exactly the entries "log entry #1"
		// and "log entry #2", in that order.
		assertEquals(numTimesModified, item.getLogEntries().size());
		int ndx = 0;
		for (final Iterator iterator = item.getLogEntries().iterator(); iterator.hasNext();) {
			final LogEntry logEntry = (LogEntry)iterator.next();
			assertEquals("log entry #" + (++ndx), logEntry.getText()); //$NON-NLS-1$
		}

		assertEquals(item.isWorkingCopy(), isWorkingCopy);
		// Working copies must be mutable; stored items must be immutable and protected.
		if (isWorkingCopy) {
			assertFalse(item.isImmutable());
		} else {
			assertTrue(item.isImmutable());
			assertTrue(ItemUtil.isProtected(item));
		}
	}

}
