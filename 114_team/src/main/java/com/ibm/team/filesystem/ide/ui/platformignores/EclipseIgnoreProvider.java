/*
 * Supplies ignore rules taken from the platform's Team ignore patterns and acts as the single
 * tester for every shareable. On first use, the enabled patterns are loaded from
 * EclipseIgnoreStartupSynchronizer and compiled into case-insensitive StringMatchers, and rules
 * are built lazily, one per matcher. ignoresChanged installs new patterns, stores them, raises the
 * cache-invalidation flag and queues one EventRecord per share. A system job then drains that
 * queue, turning each record into an EclipseIgnoreEvent for queueEvent. The rule set can only be
 * changed through ignoresChanged, since the add and remove methods throw IllegalStateException.
 */
package com.ibm.team.filesystem.ide.ui.platformignores;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.Share;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreEvent;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreManager;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreProvider.IIgnoreRule;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreProvider.IIgnoreTester;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreProvider;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.eclipse.team.core.IIgnoreInfo;

public class EclipseIgnoreProvider extends IgnoreProvider implements IIgnoreTester  {
	/**
	 * Passed to every StringMatcher, which matches sameAsInstalled comparing pattern texts
	 * case-insensitively.
	 */
	private static final boolean IGNORE_CASE = true;

	/**
	 * Looks up the provider registered under ECLIPSE_PROVIDER and casts it, so a provider of
	 * another type registered under that id would cause a ClassCastException.
	 */
	public static EclipseIgnoreProvider getInstance(IProgressMonitor progress) {
		
		
		return  (EclipseIgnoreProvider)  SharingManager.getInstance().getIgnoreManager().getIgnoreProvider(ECLIPSE_PROVIDER, progress);
				

	}



	public static final String ECLIPSE_PROVIDER = "team_ignores"; //$NON-NLS-1$
	public static final String EVENT_PLATFORM_CHANGE = "platform_change"; //$NON-NLS-1$
	
	/** guards shouldInvalidateCache */
	private Object cacheLock = new Object();
	
	final String JOB_NAME = Messages.EclipseIgnoreProvider_IgnoreEventsjobName;

	/**
	 * The loop's only exit is the NoSuchElementException from remove on an empty queue, which ends
	 * the job with OK status. A record queued while the job runs is picked up in the same run.
	 */
	Job dispatchJob = new Job(JOB_NAME) {
	
		@Override
		protected IStatus run(IProgressMonitor progress) {
			SubMonitor monitor = SubMonitor.convert(progress, JOB_NAME, 100);
			int done = 0;
			while (true) {
				EventRecord rec;
				int size = 0;
				try {
					// Reading the size and removing a record under one lock keeps ignoresChanged
					// from adding records between the two steps.
					synchronized(pendingEvents) {
						size = pendingEvents.size();
						rec = pendingEvents.remove();
					}
				} catch (NoSuchElementException e) {
					monitor.done();
					return Status.OK_STATUS;
				}
				done++;
				
				// The label uses the first segment of the share's path.
				monitor.setTaskName(NLS.bind(Messages.EclipseIgnoreProvider_dispatchingProgressName, new Object[] { rec.share.getPath().segment(0), Integer.valueOf(done), Integer.valueOf(done + size) }));
				monitor.setWorkRemaining(size);
				
				// Create the event and queue it
				IShareable root = rootShareable(rec.share);
				try {
					queueEvent(new EclipseIgnoreEvent(getIgnoreManager(), rec.share, rec.oldPatterns, rec.newPatterns, rec.rules));
				} catch (FileSystemException e) {
					// A failure is logged, and the loop goes on with the next record.
					StatusUtil.log("com.ibm.team.filesystem.ide.ui", Messages.EclipseIgnoreProvider_ExceptionRefreshLogName + root, e); //$NON-NLS-1$
				}
				
				
			}
		}
		
	};

	
	public EclipseIgnoreProvider() {
		// A system job is not shown to the user as a normal job in the progress views.
		dispatchJob.setSystem(true);
	}
	
	
	/**
	 * Null means the patterns have not been loaded yet, which initializePatterns checks for.
	 */
	private StringMatcher[] instMatchers = null;
	

	/**
	 * Holds the whole array last installed, disabled entries included, while instMatchers holds
	 * only the enabled ones.
	 */
	private IIgnoreInfo[] infos;

	private List instRules = null;



	public synchronized IIgnoreInfo[] getInfos(IProgressMonitor progress) {
		initializePatterns(progress);
		return infos;
	}
	
	/**
	 * Only enabled entries are compiled, in order. For example, three infos with the second
	 * disabled fill two of the accumulator's three slots, so instMatchers gets length two.
	 * Clearing instRules makes getRules rebuild the rules from the new matchers.
	 */
	protected synchronized void setPatterns(IIgnoreInfo[] patterns) {
		instRules = null;
		
		this.infos = patterns;
		StringMatcher[] accumulator = new StringMatcher[patterns.length];
		int i = 0;
		
		for (IIgnoreInfo info : patterns) {
			if (info.getEnabled()) {
				StringMatcher matcher = new StringMatcher(info.getPattern(), IGNORE_CASE, false);
				
				accumulator[i++] = matcher;
			}
		}
		instMatchers = new StringMatcher[i];
		System.arraycopy(accumulator, 0, instMatchers, 0, i);
		
		synchronized (cacheLock) {
			shouldInvalidateCache = true;
		}
	}



	/**
	 * Runs the synchronizer only while no matchers exist, so the stored patterns are loaded once
	 * unless setPatterns is called again.
	 */
	private synchronized void initializePatterns(IProgressMonitor progress) {
		if (instMatchers == null) {
			IIgnoreInfo[] infoInits = EclipseIgnoreStartupSynchronizer.getInstance().initialize(progress);
			setPatterns(infoInits);
		}
	}



	private synchronized StringMatcher[] getPatterns(IProgressMonitor progress) {
		initializePatterns(progress);
		return instMatchers;
	}

	/**
	 * Builds one EclipseIgnoreRule per matcher and caches the list until setPatterns clears it.
	 * The same list instance is handed to every EventRecord that ignoresChanged creates.
	 */
	public synchronized List<IIgnoreRule> getRules(IProgressMonitor progress) {
		if (instRules == null) {
			StringMatcher[] patterns = getPatterns(progress);
			instRules = new ArrayList(patterns.length);
			for (StringMatcher pattern : patterns) {
				instRules.add( new EclipseIgnoreRule(this, pattern) );
			}
		}
		return instRules;
	}
	/**
	 * Starts true so that the first shouldInvalidateCache call reports an invalidation.
	 */
	boolean shouldInvalidateCache = true;

	public void addIgnoreRule(IIgnoreRule rule, IProgressMonitor monitor) throws FileSystemException {
		throw new IllegalStateException(Messages.EclipseIgnoreProvider_ExceptionAddIgnoreRules);
		
	}

	public void addIgnoreRules(java.util.Collection<? extends IIgnoreRule> rules, IProgressMonitor monitor)
			throws FileSystemException {
		
		throw new IllegalStateException(Messages.EclipseIgnoreProvider_ExceptionAddIgnoreRules2);
	}

	public IIgnoreTester getTester(IShareable shareable) {
		return this;
	}

	public void removeIgnoreRule(IIgnoreRule externalRule, IProgressMonitor progress) throws FileSystemException {
		throw new IllegalStateException(Messages.EclipseIgnoreProvider_ExceptionRemoveIgnoreRules);
		
	}

	public void done() {
	}

	/**
	 * A path with fewer than two segments is never ignored by shouldBeIgnored. findIgnoreReasons
	 * does not apply this check.
	 */
	private static boolean canBeIgnored(IRelativeLocation path) {
		if (path.segmentCount() >= 2) {
			return true;
		}
		return false;
	}





	/**
	 * The cast holds because getRules builds only EclipseIgnoreRule instances. A path pattern is
	 * tested against the full path and also against the last segment, so a rule that matches both
	 * is added to the list twice.
	 */
	public List findIgnoreReasons(IShareable shareable, IRelativeLocation path, IProgressMonitor progress) {
		
		List<IIgnoreRule> rules = getRules(progress);
		List matchedPatterns = new LinkedList();
		String lastSegment = path.getName();
		String fullPath = null;
		for (IIgnoreRule pattern : rules) {
			StringMatcher matcher = 
				((EclipseIgnoreRule) pattern).matcher;
			if (matcher.isPathPattern()) {
				// The full path string is built at most once, and only if some matcher is a path
				// pattern.
				if (fullPath == null) {
					fullPath = path.toString();
				}
				if (matcher.match(fullPath)) {
					matchedPatterns.add(pattern);
				} 
			} 
			if (matcher.match(lastSegment)) {
				matchedPatterns.add(pattern);
			}
		}
		return matchedPatterns;
	}
	
	

	
	/**
	 * Returns on the first matcher that fits, trying the full path for path patterns and the last
	 * segment for every matcher.
	 */
	public boolean shouldBeIgnored(IShareable toIgnore, IRelativeLocation path, IProgressMonitor progress) {
		if(canBeIgnored(path)) {
			
			StringMatcher[] matchers = getPatterns(progress);
			String lastSegment = path.getName();
			String fullPath = null;
			for (StringMatcher matcher : matchers) {
				if (matcher.isPathPattern()) {
					if (fullPath == null) {
						fullPath = path.toString();
					}
					if (matcher.match(fullPath)) {
						return true;
					} 
				} 
				if (matcher.match(lastSegment)) {
					return true;
				}
			}
			
		}
		
		
		return false;
	}
	
	/**
	 * Reads and clears the flag in one locked step, so only the first caller after a change sees
	 * true. The flag is shared by all shareables, so the argument has no effect.
	 */
	public boolean shouldInvalidateCache(IShareable shareable) {
		synchronized(cacheLock) {
			try {
			return shouldInvalidateCache;
			} finally {
				shouldInvalidateCache = false;
			}
		}
	}
	

	private static class EventRecord {

		IShare share;

		IIgnoreInfo[] oldPatterns;

		IIgnoreInfo[] newPatterns;

		List<IIgnoreRule> rules;
		
		EventRecord(IShare share, IIgnoreInfo[] oldPatterns, IIgnoreInfo[] newPatterns, List<IIgnoreRule> rules)
		{
			this.share = share;
			this.oldPatterns = oldPatterns;
			this.newPatterns = newPatterns;
			this.rules = rules;
		}
	}

	/**
	 * Guarded by its own monitor. ignoresChanged adds to it and dispatchJob removes from it.
	 */
	protected final LinkedList<EventRecord> pendingEvents = new LinkedList<EventRecord>();

	/**
	 * The old infos are captured before setPatterns replaces them, so every record carries both
	 * versions. If allShares throws, the new patterns stay installed and stored, but no events are
	 * queued and the error is logged. The job is scheduled only when the queue is not empty.
	 */
	public synchronized void ignoresChanged(IIgnoreInfo[] newPatterns, IProgressMonitor progress) {
		
		
		// The two units are split as one for allShares and one for building the rules.
		SubMonitor monitor = SubMonitor.convert(progress, 2);
		IIgnoreInfo[] oldPatterns = infos;
		setPatterns(newPatterns);
		
		
		EclipseIgnoreStartupSynchronizer.getInstance().storeCurrentIgnores(newPatterns);
		synchronized(cacheLock) {
			shouldInvalidateCache = true; 
		}

		try {
			synchronized(pendingEvents) {
				IShare[] shares = SharingManager.getInstance().allShares(monitor.newChild(1));
	
				List<IIgnoreRule> rules = getRules(monitor.newChild(1));
				
				for (IShare share : shares) {
					pendingEvents.add(new EventRecord(share, oldPatterns, newPatterns, rules));
				}
				if (pendingEvents.size() > 0) {
					dispatchJob.schedule();
				}
			}
			
		} catch (FileSystemException e) {
			StatusUtil.log("com.ibm.team.filesystem.ide.ui", //$NON-NLS-1$
					Messages.EclipseIgnoreProvider_ExceptionAllSharesLogName, e);
		}
		
	}
	
	protected static IShareable rootShareable(IShare share) {
		return share.getShareable();
	}



	protected void syncChangeTrackerForEvent(IShareable ignoreRoot, IIgnoreEvent event,
			SubMonitor monitor) throws FileSystemException {
	}




	/**
	 * Compares the enabled patterns as case-insensitive sets, so order, duplicates, case and
	 * disabled entries make no difference. For example, new {"*.class", "BIN"} equals installed
	 * {"bin", "*.class"}. Calling getInfos loads the installed patterns first if they have not
	 * been loaded yet.
	 */
	public synchronized boolean sameAsInstalled(IIgnoreInfo[] newIgnores,
			IProgressMonitor monitor) {
		Comparator<String> comparator = null;
        	comparator = String.CASE_INSENSITIVE_ORDER;
		
		
		TreeSet<String> newPatterns = new TreeSet<String>(comparator);
		for (IIgnoreInfo info : newIgnores) {
			if (info.getEnabled()) 
				newPatterns.add(info.getPattern());
		}
		
		TreeSet<String> installedPatterns = new TreeSet<String>(comparator);
		for (IIgnoreInfo info : getInfos(monitor)) {
			if (info.getEnabled())
				installedPatterns.add(info.getPattern());
		}
		
		return installedPatterns.equals(newPatterns);
		
	}


	@Override
	protected IgnoreProvider createCopyInternal(Collection<IIgnoreManager.ICopyParameter> params, IIgnoreManager ignoreManager, IProgressMonitor progress) {
		// The copy gets its own empty event queue and its own dispatch job, and it starts with
		// shouldInvalidateCache set to true.
		EclipseIgnoreProvider copy = new EclipseIgnoreProvider();
		// The copy shares the matcher array and the infos, but not the rules; its rules are built
		// from the matchers on first use.
		copy.instMatchers = getPatterns(progress);
		copy.infos = getInfos(progress);
		return copy;
	}


	/**
	 * Splits the progress 70/30 between the superclass setup and listing the shares. If listing
	 * fails, it logs and returns after the superclass setup, and no share tracker is notified.
	 */
	@Override
	public void setIgnoreManager(IIgnoreManager ignoreManager, EventSource eventQueue, IProgressMonitor progress) {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		super.setIgnoreManager(ignoreManager, eventQueue, monitor.newChild(70));
		
		
		IShare[] shares;
		try {
			shares = SharingManager.getInstance().allShares(monitor.newChild(30));
		} catch (FileSystemException e) {
			StatusUtil.log("com.ibm.team.filesystem.client", e); //$NON-NLS-1$
			return;
		}
		
		for (IShare share : shares) {
			// Tell each share's tracker that its metadata changed
			((Share)share).getTracker().metadataChanged();
		}
		
	}


	@Override
	public void flushInAbsenceOfEvents(Collection<IShareable> roots, IProgressMonitor newChild) {
	}
	
	
	
}
