/*
 * Contract for turning a serialized user document into a contributor, with a factory that picks
 * the implementation from a media type. The factory strips any parameters after the first
 * semicolon and accepts application/rdf+xml in any letter case. It hands the bare type and an
 * optional save helper to RDFDeserializer. A null type raises IllegalArgumentException, and any
 * other type raises UnsupportedOperationException.
 */
package com.ibm.team.repository.service.internal.jfs;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.serialize.SerializeException;

import java.io.Reader;

/**
 * Translates a Reader of serialized user representations into a {@link IContributor} object.
 * Use {@link #FACTORY} to create the appropriate deserializer.
 */
public interface IUserDeserializer {
	
    /**
     * Callback passed through the factory to the deserializer for saving a contributor and its
     * details; the one-argument factory method passes null.
     */
    public static interface IDeserializerSaveHelper {
        IContributor saveContributor(IContributor contributor) throws TeamRepositoryException;
        IContributor setContributorDetails(IContributorHandle contributor,
                IContributorDetails contributorDetails) throws TeamRepositoryException;
    }
    
	public static interface Factory {
		IUserDeserializer newInstance(String mediaType);
		IUserDeserializer newInstance(String mediaType, IDeserializerSaveHelper saveHelper);
	}
	
    public String getMediaType();
    
    public static final Factory FACTORY = new Factory() {

		public IUserDeserializer newInstance(String acceptHeader) {
			return newInstance(acceptHeader, null);
		}
		
		public IUserDeserializer newInstance(String mediaType,
				IDeserializerSaveHelper saveHelper) {
			if (mediaType == null) {
				throw new IllegalArgumentException("acceptHeader must not be null");
			}
			
			String typeOnly = stripParameters(mediaType);

			if ("application/rdf+xml".equalsIgnoreCase(typeOnly)) {
				// RDF mime type is explicitly requested
				return new RDFDeserializer(typeOnly, saveHelper);
			}
			
			throw new UnsupportedOperationException(String.format("Unsupported mediaType: %s", mediaType));
		}
		
		private String stripParameters(String mediaType) {
			// Spaces before the semicolon are kept, so application/rdf+xml ;charset=UTF-8 does not
			// match the RDF type.
			if (mediaType.contains(";")) {
				return mediaType.substring(0, mediaType.indexOf(';'));
			}
			return mediaType;
		}
    };

	IContributor deserializeNewUser(Reader reader)
	throws SerializeException, TeamRepositoryException;
	
	IContributor deserializeWorkingCopy(IContributor current, IContributorDetails currentDetails, Reader reader)
	throws SerializeException, TeamRepositoryException;
}
