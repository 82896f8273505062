/*
 * Exposes annotation get, list, create, update and delete operations by turning each call into a
 * typed request that the ordinary service framework executes. hasRequestSequence answers true for
 * all requests, and createRequestSequence maps the request type to one request class, run as the
 * only step of a sequence. Building the service also builds the storage area initializer, which
 * registers itself for repository events.
 */
package com.ibm.rdm.fronting.server.rrs.modules.annotations.internal;

import com.google.common.base.Throwables;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.spi.AbstractOrdinaryService;
import com.ibm.rdm.fronting.server.core.spi.BaseServiceRequest;
import com.ibm.rdm.fronting.server.core.spi.RequestSequence;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.IModuleStructureAnnotationService;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.ModuleStructureAnnotationParams;

public class ModuleStructureAnnotationService extends AbstractOrdinaryService<ModuleStructureAnnotationParams>
		implements IModuleStructureAnnotationService {

	private AnnotationStorageAreaInitializer initializer;

	/**
	 * Each service instance creates its own initializer, and each one registers a separate event
	 * handler in its constructor.
	 */
	public ModuleStructureAnnotationService() {
		initializer = new AnnotationStorageAreaInitializer();
	}
	
	@Override
	public IServiceResponse getAnnotations(ModuleStructureAnnotationParams p) {
		return GET_ALL_CHANGESET_ANNOTATIONS.create(p).execute();
	}


	@Override
	public IServiceResponse getAnnotation(ModuleStructureAnnotationParams p) {
		return GET.create(p).execute();
	}
	
	@Override
	public IServiceResponse createAnnotation(ModuleStructureAnnotationParams p) {
		return IModuleStructureAnnotationService.CREATE.create(p).execute();
	}

	@Override
	public IServiceResponse updateAnnotation(
			ModuleStructureAnnotationParams p) {
		return UPDATE.create(p).execute();
	}
	
	@Override
	public IServiceResponse deleteAnnotation(ModuleStructureAnnotationParams p) {
		return DELETE.create(p).execute();
	}

	@Override
	protected String getServiceName() {
		return IModuleStructureAnnotationService.class.getSimpleName();
	}

	@Override
	protected boolean hasRequestSequence(
			BaseServiceRequest<ModuleStructureAnnotationParams> Params) {
		return true;
	}

	@Override
	public RequestSequence createRequestSequence(
			BaseServiceRequest<ModuleStructureAnnotationParams> requestParams) {

		try {
			RequestSequence seq = new RequestSequence();

			// The request type must be a ModuleStructureAnnotationRequestType; any other type
			// fails the cast, and a null type fails the switch, both ending in the catch below.
			switch ((ModuleStructureAnnotationRequestType) requestParams.getRequestType()) {
			    case GET: {
			    	GetModuleStructureAnnotation getModuleStructureAnnotation = new GetModuleStructureAnnotation(requestParams.getParameters());
			    	seq.addSequential(getModuleStructureAnnotation);
			    	break;
			    }
				case CREATE: {
					CreateModuleStructureAnnotation createModuleStructureAnnotation = new CreateModuleStructureAnnotation(requestParams.getParameters()) ;
					seq.addSequential(createModuleStructureAnnotation);
					break;
				}
				case UPDATE: {
					PutModuleStructureAnnotation putModuleStructureAnnotation = new PutModuleStructureAnnotation(requestParams.getParameters());
					seq.addSequential(putModuleStructureAnnotation);
					break;
				}
				case DELETE: {
					DeleteModuleStructureAnnotation deleteModuleStructureAnnotation = new DeleteModuleStructureAnnotation(requestParams.getParameters());
					seq.addSequential(deleteModuleStructureAnnotation);
					break;
				}
				// Reads a JSON array of structure concept URIs from the params stream and answers
				// with the binding concept URIs of their annotations.
				case GET_ALL_CHANGESET_ANNOTATIONS: {
					GetModuleStructureAnnotations getModuleStructureAnnotations = new GetModuleStructureAnnotations(requestParams.getParameters());
					seq.addSequential(getModuleStructureAnnotations);
					break;
				}
			}

			return seq;
		} catch (Exception e) {
			// Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones
			// in a RuntimeException, so callers see only unchecked exceptions from here.
			throw Throwables.propagate(e);
		}
	}
}
