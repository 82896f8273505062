/*
 * Repository service test that sets up a cyclic wait between concurrent transactions and asserts
 * that at least one worker records a TeamRepositoryException. createNWayDeadlock creates n
 * contributors and starts n background workers through spawnContribUpdater. Worker i renames
 * contributor i, then contributor (i+1) mod n, inside one transaction. One CyclicBarrier of n+1
 * parties lets the test thread step all workers through their first save, second save and finish.
 * Each worker reports failure through its own one-element exception array.
 */
package com.ibm.team.repository.service.tests.diagnostic;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;

public class DeadlockHandlingTest extends AbstractRepositoryServiceTest {

	private IContributorService contributorService;

	public DeadlockHandlingTest(String name) {
		super(name);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		this.contributorService = getService(IContributorService.class);
	}

	/**
	 * Runs the runnable on a new thread whose TeamServiceContext is cleared and then filled with
	 * the caller's repository URL, user, contributor data, team service and method, so service
	 * calls made there carry the same identity. The caller must already be inside a service
	 * method, as the first assertion checks.
	 */
	private static void callInBackground(final Runnable runnable) {
		final TeamServiceContext foregroundTSC = TeamServiceContext.getCurrent();
		assertTrue(foregroundTSC.executingInMethod());
		Callable<Object> wrapper = 
			new Callable<Object>() {
				public Object call() throws Exception {
					TeamServiceContext tsc = TeamServiceContext.getCurrent();
					assertFalse(tsc.executingInMethod());
					tsc.clear();
					tsc.setRepositoryURL(foregroundTSC.getRepositoryURL());
					tsc.setUserid(foregroundTSC.getUserid());
					tsc.setContributorUUID(foregroundTSC.getContributorUUID());
					tsc.setContributorRecordUUID(foregroundTSC.getContributorRecordUUID());
					tsc.setContributorIdentities(foregroundTSC.getContributorIdentities());
					tsc.setTeamService(foregroundTSC.getTeamService());
					tsc.setMethod(foregroundTSC.getMethod());
					runnable.run();
					return null;
				}
		};
		// The FutureTask's result is never retrieved, so workers report back only through the
		// exception arrays and the barrier.
		FutureTask<Object> future = new FutureTask<Object>(wrapper);
		Thread thread = new Thread(future);
		thread.start();
	}

	/**
	 * Renames each given contributor to a fresh UUID in one transaction and hits the barrier after
	 * each save. With two contributors, a worker arrives here twice, matching the test thread's
	 * first two await calls.
	 */
	private void changeContributorNames(final CyclicBarrier wait, final IContributor... contribs) throws TeamRepositoryException {
		runInTransaction(false, new ITransactionRunnable() {
			public Object run() throws TeamRepositoryException {
				for (IContributor contrib : contribs) {
					try {
						IContributor newContrib = (IContributor) contrib.getWorkingCopy();
						newContrib.setName(UUID.generate().getUuidValue());
						contributorService.saveContributor(newContrib);
					} finally {
						try {
                            wait.await();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        } catch (BrokenBarrierException e) {
                            throw new RuntimeException(e);
                        }
					}
				}
				return null;
			}
		});
	}
	
	/**
	 * Starts a worker for changeContributorNames. A TeamRepositoryException is stored in e[0], and
	 * any other throwable is only printed. The finally await is the worker's last barrier arrival,
	 * matching the test thread's third await.
	 */
	private TeamRepositoryException[] spawnContribUpdater(final TeamRepositoryException[] e, final CyclicBarrier wait, final IContributor... contribs) {
		callInBackground(new Runnable() {
			public void run() {
				try { 
					changeContributorNames(wait, contribs);
				} catch (TeamRepositoryException exp) {
					e[0] = exp;
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
				    try {
                        wait.await();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    } catch (BrokenBarrierException ex) {
                        ex.printStackTrace();
                    }
				}
			}
		});
		return e;
	}
	
	/**
	 * Example with n=2: worker 0 updates contributors 0 then 1, worker 1 updates 1 then 0, and the
	 * barrier has 3 parties. With n=3 the pairs are (0,1), (1,2) and (2,0), closing a ring.
	 */
	private void createNWayDeadlock(int n) throws Exception {
		List<IContributor> contribs = new ArrayList<IContributor>();
		List<TeamRepositoryException[]> exceptions = new ArrayList<TeamRepositoryException[]>();
		for (int i = 0; i < n; ++i) {
			contribs.add(getNewContrib());
			exceptions.add(new TeamRepositoryException[1]);
		}
		CyclicBarrier wait = new CyclicBarrier(n+1);
		for (int i = 0; i < n; ++i) {
			final int firstContrib = i;
			final int secondContrib = (i+1)%n;
			spawnContribUpdater(exceptions.get(i), wait, contribs.get(firstContrib), contribs.get(secondContrib));
		}

		// let all threads lock the first contribs
		wait.await();
		// let all threads wait for second contribs to be unlocked
		wait.await();
		// let all threads finish
		wait.await();

		// These reads follow the third barrier trip, and CyclicBarrier orders each worker's
		// earlier e[0] write before them.
		boolean exceptionThrown = false;
		for(TeamRepositoryException[] teamRepositoryExceptions : exceptions) {
		    if (teamRepositoryExceptions[0] != null) {
		        exceptionThrown = true;
		        teamRepositoryExceptions[0].printStackTrace();
		    }
		}
		
		assertTrue("A deadlock occurred", exceptionThrown);

	}
	
	/**
	 * Runs the two-worker case, where the two contributors are updated in opposite orders.
	 */
	public void testCreate3WayDeadlock() throws Exception {
		createNWayDeadlock(2);
	}

}
