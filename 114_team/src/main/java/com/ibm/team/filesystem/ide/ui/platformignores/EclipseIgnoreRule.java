package com.ibm.team.filesystem.ide.ui.platformignores;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreProvider;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Represents an ignore rule that defers to the platform's team ignore settings.
 * 
 */
public class EclipseIgnoreRule implements IIgnoreProvider.IIgnoreRule {
    
    final StringMatcher matcher;
    final IIgnoreProvider provider;

    EclipseIgnoreRule(IIgnoreProvider provider, StringMatcher matcher) {
        this.provider = provider;
        this.matcher = matcher;
    }

    /**
     * The rule applies from the root of every share. If the share list cannot be read, the error
     * is printed and an empty list is returned instead of an exception.
     */
    public List getEffectiveFrom(IProgressMonitor monitor) {
        final IShare[] shares;
        
        try {
            shares = SharingManager.getInstance().allShares(monitor);
        } catch (FileSystemException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
        
        // One root per share, in the order allShares returns them.
        List<IShareable> roots = new ArrayList<IShareable>(shares.length);
        for (IShare share : shares) {
            roots.add(share.getShareable());
        }
        return roots;
    }

    public IIgnoreProvider getProvider() {
        return provider;
    }

    public boolean isEffectiveBelow(IShareable placemark) {
        
        // For Eclipse ignores, we do not define ignore boundaries.
        return true;
    }

    public boolean shouldBeIgnored(IShareable shareable) {
        // A shareable that does not adapt to a workspace resource is logged with a stack trace and
        // treated as not ignored.
        IResource resource = (IResource)shareable.getAdapter(IResource.class);
        if (resource==null) {
            StatusUtil.log("com.ibm.team.filesystem.rcp.core", //$NON-NLS-1$
                           "Could not adapt shareable to resource: " + shareable.getLocalPath(), new RuntimeException().fillInStackTrace()); //$NON-NLS-1$
            return false;
        }
        
        // The verdict comes from matching this rule's pattern against the resource name, or
        // against the resource's full path for a path pattern.
        return matcher.match(matcher.isPathPattern() ? resource.getFullPath().toString() : resource.getName());
    }

    public String toString() {
        return "Platform ignores (" + matcher.fPattern + ")";
    }

    /**
     * Returns the pattern matched by this rule.
     * 
     * @return the pattern matched by this rule.
     */
    public String getPattern() {
        return matcher.fPattern;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.client.internal.ignore.IIgnoreProvider.IIgnoreRule#getShortDescription()
     */
    public String getShortDescription() {
        // The rule's pattern is bound into the localized description message.
        return NLS.bind(Messages.SourceControlPropertyPage_55, getPattern());
    }

}
