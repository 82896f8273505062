/*
 * Declares the validity service contract: an action enum naming nine request kinds, one static
 * request factory per action, and a direct method that returns the content hash entry for a
 * concept and revision. Every factory is built from the same three inputs: this interface, its
 * action and ValidityParams. Requests made through any of them therefore take ValidityParams.
 * RMContentHashProvider calls getContentHashEntry with a concept URI, a revision URL and
 * CoreParams, then reads the value and boundVersion of the returned entry. Failures of that method
 * surface as ExecutionException.
 */
package com.ibm.rdm.fronting.server.services.validity;

import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IRequestType;
import com.ibm.rdm.fronting.server.core.IService;
import com.ibm.rdm.fronting.server.core.spi.DefaultOrdinaryServiceRequestFactory;
import com.ibm.rdm.fronting.server.core.spi.IServiceRequestFactory;

import java.util.concurrent.ExecutionException;

public interface IValidityService extends IService<ValidityParams> {
 
	/**
	 * Implements IRequestType so each constant can be passed to a request factory as its action.
	 * Adding an action here calls for a matching factory below.
	 */
	enum ValidityAction implements IRequestType {
		UPDATE, BULK_UPDATE, IS_VALID, VALIDITY_INFO, ROLLUP, READ_CONFIG, WRITE_CONFIG, VALID_TARGET_VERSIONS, VALID_SOURCE_VERSIONS
	}
	/**
	 * The factories differ only in the ValidityAction they carry, and each field is named after
	 * its action constant.
	 */
	public final static IServiceRequestFactory<ValidityParams> UPDATE = new DefaultOrdinaryServiceRequestFactory<ValidityParams>(
			IValidityService.class, ValidityAction.UPDATE, ValidityParams.class);	
	
	public final static IServiceRequestFactory<ValidityParams> BULK_UPDATE = new DefaultOrdinaryServiceRequestFactory<ValidityParams>(
			IValidityService.class, ValidityAction.BULK_UPDATE, ValidityParams.class);
	
	public final static IServiceRequestFactory<ValidityParams> IS_VALID = new DefaultOrdinaryServiceRequestFactory<ValidityParams>(
			IValidityService.class, ValidityAction.IS_VALID, ValidityParams.class);
	
	public final static IServiceRequestFactory<ValidityParams> VALIDITY_INFO = new DefaultOrdinaryServiceRequestFactory<ValidityParams>(
			IValidityService.class, ValidityAction.VALIDITY_INFO, ValidityParams.class);
	
	public final static IServiceRequestFactory<ValidityParams> ROLLUP = new DefaultOrdinaryServiceRequestFactory<ValidityParams>(
			IValidityService.class, ValidityAction.ROLLUP, ValidityParams.class);
	
	public final static IServiceRequestFactory<ValidityParams> READ_CONFIG = new DefaultOrdinaryServiceRequestFactory<ValidityParams>(
			IValidityService.class, ValidityAction.READ_CONFIG, ValidityParams.class);
	
	public final static IServiceRequestFactory<ValidityParams> WRITE_CONFIG = new DefaultOrdinaryServiceRequestFactory<ValidityParams>(
			IValidityService.class, ValidityAction.WRITE_CONFIG, ValidityParams.class);

	public final static IServiceRequestFactory<ValidityParams> VALID_TARGET_VERSIONS = new DefaultOrdinaryServiceRequestFactory<ValidityParams>(
			IValidityService.class, ValidityAction.VALID_TARGET_VERSIONS, ValidityParams.class);
	
	public final static IServiceRequestFactory<ValidityParams> VALID_SOURCE_VERSIONS = new DefaultOrdinaryServiceRequestFactory<ValidityParams>(
			IValidityService.class, ValidityAction.VALID_SOURCE_VERSIONS, ValidityParams.class);
	
	
	
	// Returns the content hash entry for a given artifact revision
	public ValidityHashCacheEntry getContentHashEntry(String conceptUri, String revisionUri, CoreParams params) throws ExecutionException;
}
