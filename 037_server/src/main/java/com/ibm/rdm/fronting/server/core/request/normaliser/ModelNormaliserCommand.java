package com.ibm.rdm.fronting.server.core.request.normaliser;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.util.IModelConv;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;

import java.io.InputStream;

/**
 *
 * Provides normalisation between one known content type and the desired target
 * on the request and/or response from the WRS depending on the implementation.
 * 
 * The functionality is delegated to content converters via a generic content model.
 * 
 * This is done so that adaptors consuming the response will not have to be coded against
 * different types of content.
 */

public abstract class ModelNormaliserCommand extends RRSHttpCommandBase {

	protected String targetContentType;
	protected IRequestDetector requestDetector;

	/**
	 * @param context the service context to which this command applies.
	 * @param domainService the domain service on which this command will be applied.
	 */
	protected ModelNormaliserCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService, String targetContentType
			) {
		super(context, domainService);

		this.targetContentType = targetContentType;
	}

	/**
	 * Conversion runs only when the subclass says it is needed; otherwise the message is left
	 * unchanged.
	 */
	protected void execute() throws Exception {

		if(isConversionRequired()) {
			convert();
		}		
	}

	protected void validate() throws Exception {}

	protected abstract boolean isConversionRequired();
	
	protected abstract void convert();
	
	/**
	 * Parses the stream with the source converter into a model, then serialises it with the target
	 * converter. Any failure is rethrown unchecked, so the pipeline sees it as a RuntimeException.
	 */
	protected String convert(InputStream is) { 
		
		try {
			Model model = applySourceConverter(is);					
			return applyTargetConverter(model);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Model applySourceConverter(InputStream is) throws Exception {

		IModelConv sourceConverter = getSourceConverter();
		return sourceConverter.toModel(is);
	}

	protected String applyTargetConverter(Model model) {
		IModelConv targetConverter = getTargetConverter();
		return targetConverter.fromModel(model);
	}

	/**
	 * Gets the converter for the content type represented by the request originating from the consuming application.
	 */
	protected abstract IModelConv getSourceConverter() ;
	
	/**
	 * Gets the converter for converting the content of the request or response to a content type understood by WRS.
	 */
	protected abstract IModelConv getTargetConverter();	

	/**
	 * The detector is stored but not consulted anywhere in this class, so matching must be done by
	 * callers or subclasses.
	 */
	public void setRequestDetector(IRequestDetector detector) {
		this.requestDetector = detector;		
	}
}
