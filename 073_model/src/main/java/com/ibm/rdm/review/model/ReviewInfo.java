/*
 * Holds one review's fields in a map keyed by ReviewProperties constants, along with its project,
 * artifact list and participant list, and reports changes to the owning ClientSideReview. Each
 * setter stores the value under its key and then calls notify with that same key. A listener
 * reacting to the notification therefore reads the new value through the matching getter. Getters
 * cast the stored value back to the type its setter accepts. All of them except isFormal return
 * null for a key that was never set.
 */
package com.ibm.rdm.review.model;

import com.ibm.rdm.client.api.Project;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReviewInfo {
	private Project project;

	private List<ArtifactInfo> artifacts;

	private List<ParticipantInfo> participants;

	private Map<Object, Object> properties;

	private ClientSideReview review;

	/**
	 * review must be assigned before setURI runs, because setURI calls notify, which forwards to
	 * review; the constructor therefore already emits a URI notification. Each list is a
	 * NotifyList given review and its own key.
	 */
	public ReviewInfo(String uri, ClientSideReview review) {
		this.review = review;
		properties = new HashMap<Object, Object>();
		setURI(uri);
		artifacts = new NotifyList<ArtifactInfo>(review,ReviewProperties.ARTIFACTS);
		participants = new NotifyList<ParticipantInfo>(review,ReviewProperties.PARTIPCANTS);
	}

	/**
	 * Wraps the single artifact in a one-element list so that all adding goes through
	 * addArtifacts.
	 */
	public void addArtifact(ArtifactInfo artifact) {
		addArtifacts(Arrays.asList(new ArtifactInfo[] { artifact }));
	}

	public void addParticipant(ParticipantInfo participant) {
		addParticpants(Arrays.asList(new ParticipantInfo[] { participant }));
	}

	public void addArtifacts(List<ArtifactInfo> artifact) {
		this.artifacts.addAll(artifact);
	}

	/**
	 * Notifies PARTIPCANTS once, after the whole batch is appended, not once per participant.
	 */
	public void addParticpants(List<ParticipantInfo> participant) {
		this.participants.addAll(participant);
		notify(ReviewProperties.PARTIPCANTS);
	}

	public String getETag() {
		return (String) properties.get(ReviewProperties.ETAG);
	}

	/**
	 * Linear scan in list order; returns the first artifact whose URI equals uri, or null when
	 * none matches or the list is empty.
	 */
	public ArtifactInfo getArtifact(String uri) {
		for (ArtifactInfo artifact : artifacts) {
			if (artifact.getURI().equals(uri)) {
				return artifact;
			}
		}
		return null;
	}

	public List<ArtifactInfo> getArtifacts() {
		return this.artifacts;
	}

	public List<ParticipantInfo> getParticipants() {
		return this.participants;
	}

	public Date getCreatedDate() {
		return (Date) properties.get(ReviewProperties.CREATE_DATE);
	}

	public String getOwner() {
		return (String) properties.get(ReviewProperties.OWNER);
	}

	public String getDescription() {
		return (String) properties.get(ReviewProperties.DESCRIPTION);
	}

	public Date getDueDate() {
		return (Date) properties.get(ReviewProperties.DUE_DATE);
	}

	public String getInstructions() {
		return (String) properties.get(ReviewProperties.INSTRUCTIONS);
	}

	public String getLastModifiedBy() {
		return (String) properties.get(ReviewProperties.LAST_MODIFIED_BY);
	}

	public Date getLastModifiedDate() {
		return (Date) properties.get(ReviewProperties.LAST_MODIFIED);
	}

	public String getName() {
		return (String) properties.get(ReviewProperties.NAME);
	}

	public Project getProject() {
		return this.project;
	}

	public String getURI() {
		return (String) properties.get(ReviewProperties.URI);
	}

	public void setCreateDate(Date createDate) {
		properties.put(ReviewProperties.CREATE_DATE, createDate);
		notify(ReviewProperties.CREATE_DATE);
	}

	public void setOwner(String owner) {
		properties.put(ReviewProperties.OWNER, owner);
		notify(ReviewProperties.OWNER);
	}

	public void setDescription(String description) {
		properties.put(ReviewProperties.DESCRIPTION, description);
		notify(ReviewProperties.DESCRIPTION);
	}

	public void setDueDate(Date dueDate) {
		properties.put(ReviewProperties.DUE_DATE, dueDate);
		notify(ReviewProperties.DUE_DATE);
	}

	public void setETag(String eTag) {
		properties.put(ReviewProperties.ETAG, eTag);
		notify(ReviewProperties.ETAG);
	}

	public void setInstructions(String instructions) {
		properties.put(ReviewProperties.INSTRUCTIONS, instructions);
		notify(ReviewProperties.INSTRUCTIONS);
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		properties.put(ReviewProperties.LAST_MODIFIED_BY, lastModifiedBy);
		notify(ReviewProperties.LAST_MODIFIED_BY);
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		properties.put(ReviewProperties.LAST_MODIFIED, lastModifiedDate);
		notify(ReviewProperties.LAST_MODIFIED);
	}

	public void setName(String name) {
		properties.put(ReviewProperties.NAME, name);
		notify(ReviewProperties.NAME);
	}

	/**
	 * The project lives in its own field, not in the properties map, and changing it sends no
	 * notification.
	 */
	public void setProject(Project project) {
		this.project = project;
	}

	public void setURI(String uri) {
		properties.put(ReviewProperties.URI, uri);
		notify(ReviewProperties.URI);
	}

	/**
	 * Same first-match scan as getArtifact, comparing user ids instead of URIs.
	 */
	public ParticipantInfo getParticipant(String userId) {
		for (ParticipantInfo participant : participants) {
			if (participant.getUserId().equals(userId)) {
				return participant;
			}
		}
		return null;
	}

	public String getCollection() {
		return (String) properties.get(ReviewProperties.COLLECTION);
	}

	public void setCollection(String id) {
		properties.put(ReviewProperties.COLLECTION, id);
		notify(ReviewProperties.COLLECTION);
	}
	
	public void setCollectionSnapshotDate(Date date){
		properties.put(ReviewProperties.COLLECTION_SNAPSHOT, date);
		notify(ReviewProperties.COLLECTION_SNAPSHOT);
	}
	
	public Date getCollectionSnapshotDate(){
		return (Date)properties.get(ReviewProperties.COLLECTION_SNAPSHOT);
	}

	public String getCollectionName() {
		return (String) properties.get(ReviewProperties.COLLECTION_NAME);
	}

	public void setCollectionName(String name) {
		properties.put(ReviewProperties.COLLECTION_NAME, name);
		notify(ReviewProperties.COLLECTION_NAME);

	}

	/**
	 * The boolean is autoboxed into the map.
	 */
	public void setFormal(boolean isFormal) {
		properties.put(ReviewProperties.FORMAL, isFormal);
		notify(ReviewProperties.FORMAL);
		
	}

	/**
	 * Precondition: setFormal must have been called first, since an unset key yields null and
	 * unboxing it throws NullPointerException.
	 */
	public boolean isFormal() {
		return (Boolean) properties.get(ReviewProperties.FORMAL);// True = Formal
	}
	/**
	 * Package-private path through which every setter reports a changed key to the owning review.
	 */
	void notify(Object property){
		review.notify(property);
	}

	public void setResouceContext(String resourceContext) {
		properties.put(ReviewProperties.RESOURCE_CONTEXT, resourceContext);
		notify(ReviewProperties.RESOURCE_CONTEXT);
		
	}

	public String getResourceContext() {
		return (String) properties.get(ReviewProperties.RESOURCE_CONTEXT);
	}
}
