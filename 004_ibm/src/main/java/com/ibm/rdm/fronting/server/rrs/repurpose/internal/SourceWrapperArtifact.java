/*
 * Represents a wrapper artifact on the source side of a repurpose operation and produces its copy
 * for the target. The request built by createGetWrappedContentsISR reads the source's wrapped
 * resource revision. Bytes stored through setWrappedContents are what createCopyForTarget hands to
 * the target copy, so they must be stored before that call, or the target receives null. Apart
 * from its binary data, the copy gets a parent folder chosen by module membership and an artifact
 * UID looked up in the operation's correlators.
 */
package com.ibm.rdm.fronting.server.rrs.repurpose.internal;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.ibm.rdm.common.uid.UID;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.rrs.repurpose.ICorrelatorGroup;
import com.ibm.rdm.fronting.server.rrs.repurpose.IRepurposeOperationContext;
import com.ibm.rdm.fronting.server.rrs.repurpose.ITargetArtifact;
import com.ibm.rdm.fronting.server.rrs.repurpose.RepurposeParams;
import com.ibm.rdm.fronting.server.rrs.repurpose.TargetContextInfo;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import java.util.List;

public class SourceWrapperArtifact extends SourceCoreArtifact {
	private static final PerfLog.Logger logger = PerfLog.getPerfLogger(SourceWrapperArtifact.class);
	final RepurposeParams params;
	/**
	 * Stays null until setWrappedContents is called.
	 */
	private byte[] wrappedContents = null;
	
    /**
     * A null primaryTextAttrDefUri fails here with a NullPointerException, while parentFolderId
     * and params are not checked.
     */
    public static SourceWrapperArtifact create(Artifact rmArtifact, String primaryTextAttrDefUri, Optional<String> parentFolderId, RepurposeParams params) {
    	Preconditions.checkNotNull(primaryTextAttrDefUri);
        return new SourceWrapperArtifact(rmArtifact, primaryTextAttrDefUri, parentFolderId, params);
    }


    private SourceWrapperArtifact(Artifact rmArtifact, String primaryTextAttrDefUri, Optional<String> parentFolderId, RepurposeParams params) {
        super(rmArtifact, primaryTextAttrDefUri, parentFolderId);
        this.params = params;
    }

	public List<ITargetArtifact<? extends Artifact>> createCopyForTarget(IInternalServiceProvider isp, IRepurposeOperationContext repContext, TargetContextInfo targetInfo) {
        ICorrelatorGroup correlators = repContext.getCorrelatorGroup();
        
    	// Copy the artifact
    	Artifact result = (Artifact) createCopiedArtifact(isp, repContext); 
    	
    	// Don't copy the wrapped resource revision; the contents are set with target.setBinaryData().
    	// Unless this is a refactor operation, point the copy at a new wrapped resource URL built from its slug.
    	result.setWrappedResourceRevisionUrl(null);
    	// In a refactor operation setWrappedResourceUrl is not called, so the copy keeps whatever
    	// wrapped resource URL createCopiedArtifact gave it.
    	if (!repContext.getIsRefactorOperation()) {
    		// The slug is the last segment of the copy's URL; a copy URL ending in /A1 gives the
    		// wrapped resources fronting URL followed by "/A1".
    		String slug = URIUtil.parse(result.getUrl()).toLastSegment();
	    	String wrappedResourceUri = RRCConstants.Service.WrappedResources
		        .getServiceURI().getRRSFrontingResourceUrl()+"/"+slug;
			result.setWrappedResourceUrl(wrappedResourceUri);
			logger.debugf("WrapperCopy for [%s] setting wrappedResource to [%s]", result.getId(), wrappedResourceUri);
    	}
		
		// Setup the parent folder, based on whether target is in module
		String targetParentFolder;
		if (repContext.isTargetInModule()) { 
    		targetParentFolder = repContext.getTargetModuleAssetFolder();
    	} else { // NOT inModule
    		// Outside a module, the target folder is the one correlated with the source's parent
    		// folder; Guava Optional.get() throws IllegalStateException when no parent folder ID
    		// is present.
    		targetParentFolder = correlators.getFolderCorrelator().get(this.getParentFolderId().get());
    	}
		
		// Setup the artifact UID, whether reserved or next-available 
		Optional<UID> reservedArtifactIdentifier = correlators.getArtifactUidCorrelator().get(this.getId());
		// The source ID, the optional reserved UID, the copied artifact and the folder together
		// define the target.
		TargetWrapperArtifact t = new TargetWrapperArtifact(this.getId(), reservedArtifactIdentifier, result, targetParentFolder);
		
		// Setup the binary data contents, retrieved from source wrapped resource
		byte[] contents = getWrappedContents();
		t.setBinaryData(contents);
		
		return list((ITargetArtifact<? extends Artifact>)t);
	}

	private byte[] getWrappedContents() {
		return wrappedContents;
	}
	
	public void setWrappedContents(byte[] contents) {
		this.wrappedContents = contents;
	}
	
	/**
	 * Builds, but does not run, a read of the source's wrapped resource: the revision URL is the
	 * request URI, the wrapped resource URL is the concept URI, and the request starts from this
	 * operation's params.
	 */
	public IServiceRequest createGetWrappedContentsISR() {
		ArtifactParams ap = (ArtifactParams) this.params.init(new ArtifactParams());
		ap.setURI(internalRmArtifact.getWrappedResourceRevisionUrl());
		ap.setConceptUri(internalRmArtifact.getWrappedResourceUrl());
		ap.setIsVvcVersion(true);
		// Flag the read as a requirement read
		ap.setUserData("requirement", true);
		// Read the contents as a wrapped resource
		ap.setWrappedResource(true);
		return IArtifactService.READ.create(ap);
	}

	/**
	 * A wrapper artifact holds no nested artifacts, so it reports not being a container and
	 * returns a new empty list.
	 */
	public boolean isNonEmptyContainer() { return false;}

	public List<String> getContainerContents() { return Lists.newArrayList(); }
}
