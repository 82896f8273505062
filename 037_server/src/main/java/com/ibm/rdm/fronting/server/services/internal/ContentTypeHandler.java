package com.ibm.rdm.fronting.server.services.internal;

/**
 * A content type handler registered in the JFS query store: the service at handlerService turns
 * resources of the source content type into the target content type. A source of "*" stands for
 * any content type.
 */
public class ContentTypeHandler {

	/**
	 * Plain bean with no checks: each field is null until its setter is called.
	 */
	private String sourceContentType;
	private String targetContentType;
	private String handlerService;

	public String getSourceContentType() {
		return sourceContentType;
	}

	public void setSourceContentType(String sourceContentType) {
		this.sourceContentType = sourceContentType;
	}

	public String getTargetContentType() {
		return targetContentType;
	}

	public void setTargetContentType(String targetContentType) {
		this.targetContentType = targetContentType;
	}

	/** The URL of the handler service; a value starting with "/" is a path on this server. */
	public String getHandlerService() {
		// A value without a leading "/" is used as written.
		return handlerService;
	}

	public void setHandlerService(String handlerService) {
		this.handlerService = handlerService;
	}
}
