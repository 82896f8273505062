/*
 * Carries one platform ignore-pattern change for a single share as an IIgnoreEvent, holding the
 * pattern arrays from before and after the change along with the rule list. It names the share's
 * shareable as its only root, reports "unknown" as both its change type and event type, and claims
 * to apply below every shareable. The ignore manager it was built with serves as its event source.
 */
package com.ibm.team.filesystem.ide.ui.platformignores;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreEvent;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreManager;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreProvider.IIgnoreRule;
import com.ibm.team.repository.client.util.IEventSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.IIgnoreInfo;

public class EclipseIgnoreEvent implements IIgnoreEvent {

	final IShare share;
	final IIgnoreManager ignoreManager;
	
	final IIgnoreInfo[] oldPatterns;
	final IIgnoreInfo[] newPatterns;
	final Collection<? extends IIgnoreRule> rules;

	/**
	 * The arrays and the list are kept as passed in, without copying, so any later change to them
	 * shows through this event.
	 */
	protected EclipseIgnoreEvent(IIgnoreManager ignoreManager, IShare share, IIgnoreInfo[] oldPatterns, IIgnoreInfo[] newPatterns, List<? extends IIgnoreRule> rules) {
		this.ignoreManager = ignoreManager;
		this.share = share;
	
		this.oldPatterns = oldPatterns;
		this.newPatterns = newPatterns;
		this.rules = rules;
	}
	
	@Override
	public String getChangeType() {
		return "unknown"; //$NON-NLS-1$
	}
	@Override
	public Collection<IShareable> getChanged(IProgressMonitor progress) throws FileSystemException {

		return null;
	}
	@Override
	public java.util.Collection<IShareable> getRoots() {
		return Collections.singletonList(EclipseIgnoreProvider.rootShareable(share));
	}
	@Override
	public java.util.Collection<? extends IIgnoreRule> getRules() {
		return rules;
	}
	/**
	 * Always true, so the event is treated as affecting every shareable under its root.
	 */
	public boolean isEffectiveBelow(IShareable shareable) {
		return true;
	}

	private List categories = null;
	/**
	 * The list is built once under this object's lock, holding "unknown" and the platform-change
	 * category. The same list is returned on every call, so a caller that modifies it changes what
	 * later calls see.
	 */
	public synchronized List getCategories() {
		if (categories == null) {
			categories = new ArrayList();
			categories.add("unknown"); //$NON-NLS-1$
			categories.add(EclipseIgnoreProvider.EVENT_PLATFORM_CHANGE);
		}
		return categories;
	}
	public IEventSource getEventSource() {
		return ignoreManager;
	}
	public String getEventType() {
		return "unknown"; //$NON-NLS-1$
	}
	public IShare getShare() {
		return this.share;
	}
	
	public IIgnoreInfo[] getOldPatterns() {
		return oldPatterns;
	}
	public IIgnoreInfo[] getNewPatterns() {
		return newPatterns;
	}
	
}
