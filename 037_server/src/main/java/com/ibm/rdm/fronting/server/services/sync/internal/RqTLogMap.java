package com.ibm.rdm.fronting.server.services.sync.internal;

/**
 * One entry of the ReqPro map table: the ReqPro GUID of an object and the id the object got in
 * the repository.
 */
public class RqTLogMap {

	private final String rqGuid;
	private final String externalId;
	private final RqTransactionObjectType objectType;

	/**
	 * All three values are fixed at construction; each entry ties one GUID to one repository id
	 * for one object type.
	 */
	public RqTLogMap(String rqGuid, String externalId, RqTransactionObjectType objectType) {
		this.rqGuid = rqGuid;
		this.externalId = externalId;
		this.objectType = objectType;
	}

	public String getRQGUID() {
		return rqGuid;
	}

	public String getExternalId() {
		return externalId;
	}

	public RqTransactionObjectType getObjectType() {
		return objectType;
	}
}
