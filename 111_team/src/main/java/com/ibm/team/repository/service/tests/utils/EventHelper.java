/*
 * Supplies LogEvent items for the generic TypeHelper tests. Items get a generated name, the
 * authenticated owner and the public context, and each modification appends one numbered task.
 * Validation checks that an item carries exactly as many tasks as modifications. Each initialized
 * item's handle is recorded in itemsMaybeCreated.
 */
package com.ibm.team.repository.service.tests.utils;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.internal.tests.LogEvent;
import com.ibm.team.repository.internal.tests.LogEventTask;
import com.ibm.team.repository.internal.tests.TestsFactory;
import com.ibm.team.repository.service.tests.ITestHostService;
import com.ibm.team.repository.tests.common.ILogVerticalFactory;

import java.util.Iterator;
import java.util.List;

public class EventHelper extends TypeHelper<LogEvent> {

	public EventHelper(ITestHostService testHostService) {
		super(testHostService);
	}

	/**
	 * Returns a bare LogEvent from the factory with no id or fields set, whereas
	 * createAndInitializeItem builds through the item type and initializes it.
	 */
	@Override
	public LogEvent createRawItem() {
		return TestsFactory.eINSTANCE.createLogEvent();
	}

	@Override
	public LogEvent createAndInitializeItem() {
		final LogEvent event = (LogEvent)ILogVerticalFactory.LOGEVENT_ITEM_TYPE.createItem();
		initializeItem(event);
		return event;
	}

	@Override
	public void initializeItem(LogEvent rawItem) {

		// initNew runs only when no id exists, so re-initializing an existing item keeps its id.
		if (rawItem.getItemId() == null) {
			rawItem.initNew();
		}
		rawItem.setName(genName("Test LogEvent")); //$NON-NLS-1$
		rawItem.setOwner(getTestHostService().getAuthenticatedContributor());
		rawItem.setContextId(IContext.PUBLIC);
		// The handle is recorded whether or not the item is later saved.
		itemsMaybeCreated.add(rawItem.getItemHandle());
	}

	@Override
	public void modifyItem(LogEvent itemWorkingCopy) {
		assertTrue(itemWorkingCopy.isWorkingCopy());

		// add and modify a log event task in this log event
		final List entries = itemWorkingCopy.getTasks();

		final LogEventTask eventTask = TestsFactory.eINSTANCE.createLogEventTask();
		// Numbering follows the current task count: after three calls the tasks read "event task
		// #1" to "event task #3", which validateItem checks in order.
		eventTask.setDescription("event task #" + (entries.size() + 1)); //$NON-NLS-1$

		entries.add(eventTask);
	}

	@Override
	public void validateItem(LogEvent item, int numTimesModified,
			boolean isWorkingCopy) {
		assertNotNull(item);
		assertTrue(numTimesModified >= 0);

		// genName must yield a name starting with the 13-character prefix "Test LogEvent";
		// otherwise the substring call or the assert fails.
		assertEquals("Test LogEvent", item.getName().substring(0, 13)); //$NON-NLS-1$

		assertEquals(numTimesModified, item.getTasks().size());
		int ndx = 0;
		for (final Iterator iterator = item.getTasks().iterator(); iterator.hasNext();) {
			final LogEventTask task = (LogEventTask)iterator.next();
			assertEquals("event task #" + (++ndx), task.getDescription()); //$NON-NLS-1$
		}

		assertEquals(isWorkingCopy, item.isWorkingCopy());
		// A stored copy must be immutable and protected, while a working copy must be mutable.
		if (isWorkingCopy) {
			assertFalse(item.isImmutable());
		} else {
			assertTrue(item.isImmutable());
			assertTrue(ItemUtil.isProtected(item));
		}
	}

}
