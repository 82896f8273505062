/*
 * Tests TableSizeStatisticsCollector against the running repository, checking how its snapshot
 * history grows and is bounded. Each test builds a fresh collector from the component metadata,
 * component and connection pool services. latest() returns a snapshot, and the assertions expect
 * it to be appended to history when history is enabled. The tests then check creation times, first
 * and last, and the time series built from that history. Output goes to standard out while the
 * show-data flag is set.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.db.util.DataSet;
import com.ibm.team.repository.service.internal.diagnostics.TableSizeStatisticsCollector;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;

import java.util.Date;

public class TableSizesStatisticsCollectorTest extends AbstractRemoteServiceTestCase {
	/**
	 * This class never changes the flag, so section headers and table dumps are printed and
	 * printTabDelimitedTableSizes always runs.
	 */
	private static boolean fShowDataFlag = true;
	private IRepositoryItemService fItemService;

	public TableSizesStatisticsCollectorTest(String name) {
		super(name);
	}
	
	public TableSizesStatisticsCollectorTest() {
		super();
	}
	
	public void testFirstTimeSetup() {
	}

	public void testTableSizes() throws TeamRepositoryException {
		section("TableSizes test 1");
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
		IComponentService componentService = getService(IComponentService.class);
		IConnectionPoolService connectionPoolService = getService(IConnectionPoolService.class);
		TableSizeStatisticsCollector tc = new TableSizeStatisticsCollector(cmpms, componentService, connectionPoolService);
		assertTrue(tc != null);
		assertTrue(tc.history().size() == 0);
		com.ibm.team.repository.service.internal.db.util.TableSizes aTS = tc.latest();
		// The first latest() call is expected to add exactly one snapshot to the empty history.
		assertTrue(tc.history().size() == 1);
		print(aTS.toTableStringSortByName());
		print(aTS.toTableStringSortBySize());
		assertTrue(aTS.created() != null && aTS.created().before(new Date()));
		if (isShowingData())
			tc.printTabDelimitedTableSizes(System.out);
		// The only step since the previous check is the tab-delimited print, so the assertion
		// expects that print to record another snapshot; it holds only because the show-data flag
		// is true.
		assertTrue(tc.history().size() == 2);
		assertTrue(tc.first().created().before(tc.last().created()));
		// Fifteen more snapshots. Each must be created after the entry before it, and the history
		// must never grow past getHistorySize(), so the collector is expected to cap it.
		for(int i = 0; i < 15; i++) {
			aTS = tc.latest();
			if (tc.history().size() > 1)
				assertTrue(aTS.created().after(tc.get(tc.history().size()-2).created()));
			assertTrue(tc.history().size() <= tc.getHistorySize());
		}
		DataSet aDS = tc.createTimeSeries();
		if (aDS != null)
			print(aDS.toTableString());
	}
	
	public void testTableSizes2() throws TeamRepositoryException {
		section("TableSizes test 2");
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
		IComponentService componentService = getService(IComponentService.class);
		IConnectionPoolService connectionPoolService = getService(IConnectionPoolService.class);
		TableSizeStatisticsCollector tc = new TableSizeStatisticsCollector(cmpms, componentService, connectionPoolService);
		// Here a history size of 0 is expected to disable recording: latest() still returns a
		// snapshot, but history stays empty, first and last are null and createTimeSeries returns
		// null.
		tc.setHistorySize(0);
		assertEquals(0, tc.getHistorySize());
		assertTrue(tc != null);
		assertEquals(0, tc.history().size());
		com.ibm.team.repository.service.internal.db.util.TableSizes aTS = tc.latest();
		assertTrue(tc.history().size() == 0);
		print(aTS.toTableStringSortByName());
		print(aTS.toTableStringSortBySize());
		assertTrue(aTS.created() != null && aTS.created().before(new Date()));
		if (isShowingData())
			tc.printTabDelimitedTableSizes(System.out);
		assertTrue(tc.history().size() == 0);
		assertTrue(tc.first() == null && tc.last() == null);
		DataSet aDS = tc.createTimeSeries();
		assertTrue(aDS == null);
		if (aDS != null)
			print(aDS.toTableString());
	}
	
	public void testTableSizes3() throws TeamRepositoryException {
		section("TableSizes test 3");
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
		IComponentService componentService = getService(IComponentService.class);
		IConnectionPoolService connectionPoolService = getService(IConnectionPoolService.class);
		TableSizeStatisticsCollector tc = new TableSizeStatisticsCollector(cmpms, componentService, connectionPoolService);
		tc.setHistorySize(0);
		assertEquals(1, tc.getHistorySize());
		assertTrue(tc != null);
		assertEquals(0, tc.history().size());
		com.ibm.team.repository.service.internal.db.util.TableSizes aTS = tc.latest();
		// Exactly one snapshot is expected to be kept, so first and last both refer to it and the
		// time series holds one row.
		assertTrue(tc.history().size() == 1);
		print(aTS.toTableStringSortByName());
		print(aTS.toTableStringSortBySize());
		assertTrue(aTS.created() != null && aTS.created().before(new Date()));
		if (isShowingData())
			tc.printTabDelimitedTableSizes(System.out);
		assertTrue(tc.history().size() == 1);
		assertTrue(tc.first() != null && tc.last() != null); // this means the first and the last are the same thing now
		DataSet aDS = tc.createTimeSeries();
		assertTrue(aDS.size() == 1);
		print(aDS.toTableString());
	}

	
	/**
	 * if true then the collected data will be printed.
	 */
	private boolean isShowingData() {
		return fShowDataFlag;
	}
	
	public IRepositoryItemService itemService() {
		return fItemService;
	}
	
	/**
	 * Runs before each test, and every test fails at once if the repository item service cannot be
	 * obtained.
	 */
	protected void setUp() {
		fItemService = getRepoItemService();
		assertNotNull("Cannot continue without an Item service", fItemService);
	}
	
	/**
	 * Prints the title between two runs of dashes, and only while data is being shown.
	 */
	private void section(String aTitle) {
		String bars = "----------------------------------";
		if (isShowingData()) {
			StringBuffer b = new StringBuffer();
			b.append(bars).append(aTitle).append(bars);
			print(b.toString());
		}
	}
	
	private void print(String aString) {
		System.out.println(aString);
	}

}
