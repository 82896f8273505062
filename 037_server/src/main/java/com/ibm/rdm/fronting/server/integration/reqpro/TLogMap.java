package com.ibm.rdm.fronting.server.integration.reqpro;

/**
 * Records, for one ReqPro object handled in a transaction, the external id its counterpart got in
 * RRC, so the mapping can be reported back to ReqPro.
 */
public class TLogMap {

	private final String rqGuid;
	private final String externalId;
	private final TransactionObjectType objectType;

	/**
	 * All fields are final and unchecked, so nulls are kept as given.
	 */
	public TLogMap(String rqGuid, String externalId, TransactionObjectType objectType) {
		this.rqGuid = rqGuid;
		this.externalId = externalId;
		this.objectType = objectType;
	}

	/** The ReqPro GUID of the object. */
	public String getRqGuid() {
		return rqGuid;
	}

	/** The id of the object in RRC. */
	public String getExternalId() {
		return externalId;
	}

	public TransactionObjectType getObjectType() {
		return objectType;
	}
}
