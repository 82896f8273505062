/*
 * Rewrites the primary text XHTML held in view query solutions by running it through the data
 * transform service and storing the output back when it differs from the input. Instances come
 * from create, and GridViewResultAggregator places one at the end of its transformer list.
 * transform returns without changes when the solution list is empty, no JPI mappings exist,
 * fetching large attributes is off, there is no project context, or the project's type system has
 * no primary text attribute definition. Only solutions whose value under the primary text key is a
 * Binding are rewritten.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.dynamic;

import com.google.common.base.Charsets;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolutionTransformer;
import com.ibm.rdm.fronting.server.common.views.ViewState;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.DataTransformParams;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.DataTransformResult;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.IDataTransformService;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.IViewExecutionTypeModel;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrimaryTextFetchTransformer extends DynamicFetchTransformer implements	ViewQuerySolutionTransformer {

	/**
	 * Kept here so transform can check whether large-attribute fetching is enabled; the same
	 * object is also passed to the superclass.
	 */
	protected ViewState viewState;
	protected static Log logger = LogFactory.getLog(PrimaryTextFetchTransformer.class);
	/**
	 * Constant true, so the enabled guard at the top of transform never returns early.
	 */
	public static final boolean enabled = true; 
	
	/**
	 * Create a new primary text transform
	 * 
	 * @param parentGenContext
	 * @param view
	 * @param model
	 * @param context
	 * @param typeModel
	 * @param viewState
	 * @param baselineUrl
	 * @return the new transform
	 */
	public static ViewQuerySolutionTransformer create(GenContext parentGenContext,
													  View view, 
													  Model model,
													  InternalHttpExecutionContext context,
													  IViewExecutionTypeModel typeModel,
													  ViewState viewState,
													  String baselineUrl) {
		return new PrimaryTextFetchTransformer(parentGenContext, view, model, context, typeModel, viewState, baselineUrl);
	}

	/**
	 * Construct a new transform
	 * 
	 * @param parentGenContext
	 * @param view
	 * @param model
	 * @param context
	 * @param typeModel
	 * @param viewState
	 * @param baselineUrl
	 */
	protected PrimaryTextFetchTransformer(GenContext parentGenContext,
										  View view, 
										  Model model,
										  InternalHttpExecutionContext context,
										  IViewExecutionTypeModel typeModel,
										  ViewState viewState,
										  String baselineUrl) {
		super(parentGenContext, view, model, context, typeModel, viewState, baselineUrl);
		this.viewState = viewState;
	}

	/**
	 * Called when a fetched set of results are available for transformation.
	 * 
	 * @param solutions
	 */
	public void transform(List<ViewQuerySolution> solutions) {
		if(!enabled)
			return;
		// An empty list returns before any service lookup.
		if(solutions.size() == 0) {
			return;
		}
		// Check if JPI mappings exist. If no mappings exist, abort further processing right away
		IJPIMappingService jpiMappingService = (IJPIMappingService)ServiceManager.getService(this, IJPIMappingService.class);
		// If hasMappings throws TeamRepositoryException, the stack trace is printed and processing
		// continues as though mappings exist.
		try {
			if(!jpiMappingService.hasMappings()) {
				return;
			}
		} catch (TeamRepositoryException ex) {
			ex.printStackTrace();
		}
		
		// do not fetch large attributes if it is not enabled
		if (!viewState.isFetchLargeEnabled()) {
			return;
		}
		
		String projectUri = context.getProjectContext();
		// A null or empty project URI ends the transform, since the type system is looked up per
		// project.
		if (projectUri == null || projectUri.equals("")) {
			return;
		} else {
			IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) ServiceManager.getService(this, IProjectTypeSystemProvider.class);
			// The type system is resolved for the project under the request's local and global
			// configurations.
			IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(projectUri, context.getConfiguration(), context.getGlobalConfiguration());
			Resource primaryTextAttributeResource = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText);
			if (primaryTextAttributeResource == null) {
				return;
			}
			
			// The solution key has the form R1.<U>, where U is the primary text attribute's URI.
			String primaryTextUri = "R1.<" + primaryTextAttributeResource.getURI() + ">";

			for(ViewQuerySolution solution : solutions) {
				// Missing values and values that are not a Binding are skipped.
				Object primaryText = solution.get(primaryTextUri);
				if(primaryText != null && primaryText instanceof Binding) {
					Binding binding = (Binding)primaryText;
					String xhtml = binding.getLiteral().getContent();
					// The transform service is looked up again for every matching solution.
					IDataTransformService dataTransform = (IDataTransformService)ServiceManager.getService(this, IDataTransformService.class);
					// The transform keeps URIs as URIs, preserves links, returns bytes, omits the
					// XML header, and reads the source from its UTF-8 byte stream.
					DataTransformParams transformParams = new DataTransformParams();
					transformParams.setURIStyle(IDataTransformService.URIStyle.URI);
					transformParams.setLinkStyle(IDataTransformService.LinkStyle.PRESERVE);
					transformParams.setResultStyle(DataTransformParams.ResultStyle.BYTES);
					transformParams.setIncludeXMLHeader(false);
					transformParams.setStream(StreamUtil.stringToUTFByteStream(xhtml));
					DataTransformResult transformXMLData = dataTransform.transformXMLData(transformParams);
					// The output bytes are decoded as UTF-8 so they can be compared with the
					// source string.
					String transformedXhtml = new String(transformXMLData.getBytes(), Charsets.UTF_8);
					// Text that comes back unchanged is left alone and nothing is logged.
					if(!xhtml.equals(transformedXhtml)) {
						// An empty source string is never replaced, even when the transform output
						// differs from it.
						if (xhtml != null && !xhtml.equals("")) {
							setLiteral(solution, primaryTextUri, transformedXhtml, null);
						}
						// Both versions are logged only at debug level, and also when an empty
						// source was left unchanged.
						if(logger.isDebugEnabled()) {
							logger.debug("Primary Text got transformed to something different than its source.");
							logger.debug("Before transform:\n" + xhtml);
							logger.debug("After transform:\n" + transformedXhtml);
						}
					}
				}
			}
		}
	}

}
