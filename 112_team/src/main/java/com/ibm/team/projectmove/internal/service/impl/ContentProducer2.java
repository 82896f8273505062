/*
 * Streams the bytes of one stored content into a caller's output stream, reading from one of two
 * content services. A caller sets the content and its managed flag with setValues before each
 * writeTo, so one instance can serve many contents in turn. Those two values are shared state
 * between the calls.
 */
package com.ibm.team.projectmove.internal.service.impl;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IDirectWritingContentService;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.internal.IInternalContentService;

import java.io.IOException;
import java.io.OutputStream;

public class ContentProducer2 {
	
	private IContentService contentService;
	private IInternalContentService internalContentService;
	private IContent content;
	private boolean isApplicationManaged;
	
	public ContentProducer2(IContentService contentService, IInternalContentService internalContentService){
		this.contentService = contentService;
		this.internalContentService = internalContentService;
	}

	/**
	 * Must be called before writeTo, which reads content without a null check.
	 */
	public void setValues(IContent content, boolean isApplicationManaged){
		this.content = content;
		this.isApplicationManaged = isApplicationManaged;
	}
	
	/**
	 * Repository errors are rethrown as IOException, so the caller does not see a normal return
	 * for this content.
	 */
	public void writeTo(final OutputStream outputStream) throws IOException {
		// The content id is passed to either service as a UUID string.
		final String uuidstr = content.getContentId().getUuidValue();
		try{
			// Application-managed contents are read through the internal service, and all others
			// through the public content service.
			if (isApplicationManaged) {
				
				internalContentService.getWithReceiverApplicationManaged(uuidstr,
						new IDirectWritingContentService.ITeamContentReceiver() {
					public void receiveContent(TeamContent tc) throws IOException, InternalRepositoryException {
							// Writes the received content straight into the caller's stream from
							// inside the service callback.
							tc.pumpBytes(outputStream, 0x2000);
						  }
						}
				  );				
		
				} else { 
					
					contentService.getWithReceiver(uuidstr,
							new IDirectWritingContentService.ITeamContentReceiver() {
						public void receiveContent(TeamContent tc) throws IOException, InternalRepositoryException {
								tc.pumpBytes(outputStream, 0x2000);
							  }
							}
					  );
				}
		} catch (TeamRepositoryException teamRepoException) {
			throw new IOException(teamRepoException.getMessage(), teamRepoException);
		}
		
	}

}
