/*
 * Defines the keys that name review properties, used both as map keys in ReviewInfo and as the
 * values passed in change notifications. Interface fields are implicitly public, static and final,
 * so each key is set once, by its init method, when the interface is initialized. Every key is a
 * distinct String typed as Object. Map lookups and queue duplicate checks compare keys with
 * equals, so changing one key's text to match another would merge the two properties.
 */
package com.ibm.rdm.review.model;

public interface ReviewProperties {
 static Object NAME = initName();

	 static Object STATUS = initStatus();

	 static Object DESCRIPTION = initDescription();

	 static Object INSTRUCTIONS = initInstructions();

	 static Object DUE_DATE = initDueDate();

	 static Object PARTIPCANTS = initPartipcants();

	 static Object ARTIFACTS = initArtifacts();

	 static Object OWNER = initOwner();

	 static Object CREATE_DATE = initCreateDate();

	 static Object LAST_MODIFIED_BY = initLastModifiedBy();

	 static Object LAST_MODIFIED = initLastModified();

	 static Object URI = initUri();

	 static Object RESULTS = initResults();

	 static Object RESULTS_DONE = initResultsDone();

	 static Object START_TIME_TAMP = initStartTimeStamp();

	 static Object ETAG = initEtag();

	 static Object RESOURCE_CONTEXT = initResourceContext();

	 static Object COLLECTION = initCollection();

	 static Object COLLECTION_SNAPSHOT = initCollectionSnapshot();

	 static Object COLLECTION_NAME = initCollectionName();

	 static Object FORMAL = initFormal();

	/**
	 * Each init method just returns the key's text; interface static methods are implicitly
	 * public, so code outside the interface can call them as well.
	 */
	static Object initName() {
		return "name";
	}

	static Object initStatus() {
		return "status";
	}

	static Object initDescription() {
		return "description";
	}

	static Object initInstructions() {
		return "instructions";
	}

	static Object initDueDate() {
		return "due date";
	}

	static Object initPartipcants() {
		return "participants";
	}

	static Object initArtifacts() {
		return "artifacts";
	}

	static Object initOwner() {
		return "owner";
	}

	static Object initCreateDate() {
		return "created date";
	}

	static Object initLastModifiedBy() {
		return "last modified by";
	}

	static Object initLastModified() {
		return "last modified";
	}

	static Object initUri() {
		return "uri";
	}

	static Object initResults() {
		return "results";
	}

	static Object initResultsDone() {
		return "results done";
	}

	static Object initStartTimeStamp() {
		return "start time stamp";
	}

	static Object initEtag() {
		return "ETag";
	}

	static Object initResourceContext() {
		return "resourceContext";
	}

	static Object initCollection() {
		return "Collection";
	}

	static Object initCollectionSnapshot() {
		return "Collection Snapshot";
	}

	static Object initCollectionName() {
		return "Collection Name";
	}

	static Object initFormal() {
		return "Formal";
	}
}
