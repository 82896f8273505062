/*
 * Makes sure the glossary term linked to an artifact matches the artifact's current state by
 * building a request sequence. A query looks up the term by the request's concept URI, and the
 * outcome decides which later requests run. If nothing is found, a new term is created. If a term
 * is found, it is either updated (when the artifact has the glossary term role) or deleted.
 * Bindings pass the found term's "uri" into the update or delete request.
 */
package com.ibm.rdm.fronting.server.core.artifacts.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.spi.Binding;
import com.ibm.rdm.fronting.server.core.spi.RequestSequence;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

public class UpdateGlossaryTerms extends BaseGlossaryTerms {

	public UpdateGlossaryTerms(CoreParams params) {
		super(params);
	}

	@Override
	protected boolean hasRequestSequence() {
		return true;
	}
	
	@Override
	protected RequestSequence createRequestSequence() {
		RequestSequence seq = new RequestSequence();
		
		// The concept URI is both the lookup key for the query and the artifactUrl handed to the
		// term requests.
		final String termArtifactUri = ((CoreParams)getParameters()).getConceptUri();

		// figure out what the current value is
		IServiceRequest queryForTerm = seq.addSequential(queryForTerm(termArtifactUri));

		// create the term
		CoreParams coreParams = new CoreParams();
		((CoreParams)getParameters()).copy(coreParams);
		coreParams.internalSetParameter("artifactUrl", termArtifactUri);
		// The create path runs only when no term was found, so this copy is made without the
		// caller's concept URI. The update branch keeps it until a binding replaces it.
		coreParams.setConceptUri(null);
		CreateGlossaryTerms createTerms = new CreateGlossaryTerms(coreParams);
		seq.addSequential(createTerms);
		createTerms.setArtifactModel(artifactModel);
				
		// only execute if the concept was not found
		seq.addBinding(new Binding(queryForTerm, 
								   QueryResults.class, 
								   createTerms, 
								   "doIt")).setTransform(new Binding.ObjectTransform() {
			public Object apply(Object input) {
				QueryResults results = (QueryResults)input;
				// For example, zero rows gives true and the create request runs, while one or more
				// rows gives false and it is skipped.
				boolean create = results.getResults().size() == 0;
				if (create) {
					String msg = NLS.bind(RRSNLS.getNLS(ServerMessages.class).Glossary_Associated_Term_Info_Missing, 
										  termArtifactUri);				
					LogFactory.getLog(getClass()).debug(msg);					
				}
				return create;
			}});
		
		
		IServiceRequest updateOrDelete = null;
		
		// Only the artifact's role decides whether an existing term is updated or deleted. The
		// query result decides whether either of them runs at all.
		boolean artifactHasTermRole = artifactHasGlossaryTermRole();
		
		if (artifactHasTermRole) {

			// the artifact has the glossary term role, so update the term
			CoreParams termParams = new CoreParams();
			((CoreParams)getParameters()).copy(termParams);
			termParams.internalSetParameter("artifactUrl", termArtifactUri);
			CreateGlossaryTerms createGlossaryTerms = new CreateGlossaryTerms(termParams);
			createGlossaryTerms.setArtifactModel(artifactModel);
			updateOrDelete = createGlossaryTerms;
			seq.addSequential(updateOrDelete);
		} else {
			// just a delete
			StorageParams storageParams = new StorageParams();
			((CoreParams)getParameters()).copy(storageParams);
			// Conditionals copied from the incoming request are dropped, so they do not apply to
			// this delete.
			storageParams.clearConditionals();
			storageParams.setStorageArea(RRCConstants.Service.Resources.getNamespace());
			// This URI is replaced by the URI binding below whenever the query found a term, and
			// the delete runs only in that case.
			storageParams.setURI(termArtifactUri);
			updateOrDelete = seq.addSequential(IStorageService.DELETE.create(storageParams));
		}
		
		
		// some bindings on whether or not the "update or delete" will happen			
		seq.addBinding(
				new Binding(
						queryForTerm, 
						QueryResults.class,
						updateOrDelete,
						"doIt"))
			.setTransform(new Binding.ObjectTransform() {
				public Object apply(Object input) {
					QueryResults results = (QueryResults) input;					
					// This is the opposite of the create condition, so for any query result
					// exactly one of create and update-or-delete runs.
					if (results.getResults().size() > 0) {
						return true;
					} else {
						return false;
					}
				}					
			});

		
		seq.addBinding(
				new Binding(
						queryForTerm, 
						QueryResults.class,
						updateOrDelete,
						"URI"))
			.setTransform(new Binding.ObjectTransform() {
				public Object apply(Object input) {
					QueryResults results = (QueryResults) input;					
					if (results.getResults().size() > 0) {
						// Only the first row's "uri" binding is used, and any further matching
						// rows are ignored.
						return ((com.ibm.rdm.fronting.server.common.query.Binding)((Result)results.getResults().get(0)).getBindingsMap().get("uri")).getUri();
					} else {
						return null;
					}
				}					
			});				

		

		// use the concept uri we found
		seq.addBinding(
				new Binding(
						queryForTerm, 
						QueryResults.class,
						updateOrDelete,
						"ConceptUri"))
			.setTransform(new Binding.ObjectTransform() {
				public Object apply(Object input) {
					QueryResults results = (QueryResults) input;					
					if (results.getResults().size() > 0) {
						// The same found URI also becomes the concept URI, so an update targets
						// the existing concept and not the one from the request.
						return ((com.ibm.rdm.fronting.server.common.query.Binding)((Result)results.getResults().get(0)).getBindingsMap().get("uri")).getUri();
					} else {
						return null;
					}
				}					
			});		
		return seq;
	}
	
	

}
