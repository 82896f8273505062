/*
 * Checks that mediator services read item data over the test's JDBC connection. For each item UUID
 * in a core.current_<view>_v view, fetchAllStates must return at least one state. For fixed team,
 * contributor and repository-root UUIDs, fetchCurrent and fetchState must return an item. Each
 * mediator is looked up from the component metadata provider manager service, keyed by a model
 * class from RepositoryPackage or TestsPackage. Every read test brackets its work with section and
 * endMarker.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.internal.tests.TestsPackage;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.query.crud.util.Trace;
import com.ibm.team.repository.tests.common.ITeam;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class JDBCMediatorServiceTest extends AbstractServerDataAccess {

	public JDBCMediatorServiceTest(String name) {
		super(name);
	}

	private static final RepositoryPackage REPO_PKG = RepositoryPackage.eINSTANCE;

	private static final TestsPackage TEST_PKG = TestsPackage.eINSTANCE;

	/**
	 * Written as an ordinary test method rather than setUp, so it runs once as one of the tests.
	 * It enables Trace output and sets the root log4j logger to DEBUG. BasicConfigurator.configure
	 * adds a console appender to the root logger, so calling it again in the same JVM duplicates
	 * each log line.
	 */
	public void testOneTimeSetUp() {
		Trace.traceOn();
		Logger.getRootLogger().setLevel(Level.DEBUG);
		BasicConfigurator.configure();
	}

	/**
	 * For every UUID in the current team view, fetchAllStates must return a non-empty array. If
	 * the view yields no rows, the loop body never runs and the test passes without checking
	 * anything.
	 */
	public void testReadAllStatesTeam() throws InternalRepositoryException {
		section("read all states for teams");
		Iterator itPartial = getCurrentUuids("team").iterator();
		while (itPartial.hasNext()) {
			UUID uuid = UUID.valueOf((String)itPartial.next());
			Trace.show("reading history for => ", uuid);
			// Looked up again on each pass, although the result does not depend on the UUID.
			IMediatorService t = getTeamService();
			ItemHandle[] items = t.fetchAllStates(connection(), uuid);
			Trace.show("data object for teams");
			assertFalse(items.length == 0);
		}
		endMarker();
	}

	/**
	 * Builds the query text from the view name, so "team" gives "select item_uuid from
	 * core.current_team_v". It collects column 1 of each row as a string. On SQLException it
	 * traces the error and returns whatever rows were read before it, possibly none, so callers'
	 * loops then run zero times instead of failing.
	 */
	public List getCurrentUuids(String aView) {
		StringBuffer b = new StringBuffer();
		b.append("select item_uuid from core.current_")
		.append(aView)
		.append("_v");
		List aList = new ArrayList();
		try {
			PreparedStatement ps = connection().prepareStatement(b.toString());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				aList.add(rs.getString(1));
			}
		} catch (SQLException e) {
			Trace.showException(e, this, "getCurrentUuids");
		}
		return aList;
	}

	/**
	 * Returns the mediator registered for the repository root class of RepositoryPackage.
	 */
	private IMediatorService getRepoMediatorService() {
		return (IMediatorService)getService(
				IComponentMetadataProviderManagerService.class).getMediatorService(REPO_PKG.getRepositoryRoot());
	}
	
	/**
	 * Same pattern as the team test, run against the rows of core.current_repository_v.
	 */
	public void testReadAllStatesRepository()
	throws InternalRepositoryException {
		section("read all states for repository");
		Iterator itPartial = getCurrentUuids("repository").iterator();
		while (itPartial.hasNext()) {
			UUID uuid = UUID.valueOf((String)itPartial.next());
			Trace.show("reading history for => ", uuid);
			IMediatorService r = getRepoMediatorService();
			ItemHandle[] items = r.fetchAllStates(connection(), uuid);
			Trace.show("data object for repository");
			assertFalse(items.length == 0);
		}
		endMarker();
	}

	public void testReadAllStatesContributor() throws InternalRepositoryException {
		section("read all states for contributor");
		Iterator itPartial = getCurrentUuids("contributor").iterator();
		// Fetched once before the loop and reused for every UUID, unlike the team and repository
		// tests.
		IMediatorService c = getContributorMediatorService();
		while (itPartial.hasNext()) {
			UUID uuid = UUID.valueOf((String)itPartial.next());
			Trace.show("reading history for => ", uuid);
			ItemHandle[] items = c.fetchAllStates(connection(), uuid);
			Trace.show("data object for repository");
			assertFalse(items.length == 0);
		}
		endMarker();
	}

	/**
	 * Returns the mediator registered for the contributor class of RepositoryPackage.
	 */
	private IMediatorService getContributorMediatorService() {
		return (IMediatorService)getService(
				IComponentMetadataProviderManagerService.class).getMediatorService(REPO_PKG.getContributor());
	}

	/**
	 * Reads the current state of one fixed team UUID with the COMPLETE option. This test depends
	 * on that item existing in the test database.
	 */
	public void testReadSingleTeam()
	throws InternalRepositoryException { 
		section("read single team");
		IMediatorService t = getTeamService();
		Item item = t.fetchCurrent(connection(), UUID.valueOf("_PvtN0IG5EdmP3scbSteamA"),IMediatorService.COMPLETE);
		Trace.show("data object for teams");
		assertFalse(item == null );
		endMarker();
	}

	/**
	 * Keyed by the team class from TestsPackage, not RepositoryPackage.
	 */
	private IMediatorService getTeamService() {
		return (IMediatorService)getService(IComponentMetadataProviderManagerService.class).getMediatorService(TEST_PKG.getTeam());
	}

	public void testReadSingleContributor()
	throws InternalRepositoryException { 
		section("read single contributor");
		IMediatorService c = getContributorMediatorService();
		Item item = c.fetchCurrent(connection(), UUID.valueOf("_PvtN0IG5EdmP3scbSALLYQ"),IMediatorService.COMPLETE);
		Trace.show("data object for contributor");
		assertFalse(item == null );
		endMarker();
	}

	/**
	 * The handle carries two UUIDs, the contributor's item UUID and a second one naming the state
	 * to read, so fetchState targets one specific state rather than the current one.
	 */
	public void testReadSingleContributorState() throws InternalRepositoryException { 
		section("read contributor state");
		IMediatorService c = getContributorMediatorService();
		IItemHandle h = IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf("_PvtN0IG5EdmP3scbSALLYQ"),
				UUID.valueOf("_PvtN0IG5EdmP3scbY0000g"));
		Item item = c.fetchState(connection(), h,IMediatorService.COMPLETE);
		Trace.show("data object for contributors");
		assertFalse(item == null);
		endMarker();
	}
	
	/**
	 * Same as the contributor state test, but uses a team handle and the team mediator.
	 */
	public void testReadSingleTeamState() throws InternalRepositoryException { 
		section("read team state");
		IMediatorService t = getTeamService();
		IItemHandle h = ITeam.ITEM_TYPE.createItemHandle(UUID.valueOf("_PvtN0IG5EdmP3scbSteamA"),
				UUID.valueOf("_PvtN0IG5EdmP3scbY0000w"));
		Item item = t.fetchState(connection(), h,IMediatorService.COMPLETE);
		Trace.show("data object for team");
		assertFalse(item == null);
		endMarker();
	}

	/**
	 * Same as the other state tests, applied to the repository root item type and its mediator.
	 */
	public void testReadSingleRepositoryState() throws InternalRepositoryException { 
		section("read repository state");
		IMediatorService r = getRepoMediatorService();
		IItemHandle h = IRepositoryRoot.ITEM_TYPE.createItemHandle(UUID.valueOf("_PvtN0IG5EdmP3scbSrootA"),
				UUID.valueOf("_PvtN0IG5EdmP3scbY0001g"));
		Item item = r.fetchState(connection(), h,IMediatorService.COMPLETE);
		Trace.show("data object for repository");
		assertFalse(item == null);
		endMarker();
	}


}
