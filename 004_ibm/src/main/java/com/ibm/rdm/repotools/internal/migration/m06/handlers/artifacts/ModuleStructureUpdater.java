/*
 * Rewrites a module structure's binding tree in place so that each binding URL, parent binding and
 * bound artifact points at the fronting URI of a typed handle. update first calls prefill, which
 * walks the tree to collect the binding and bound-artifact URIs, records their count in the
 * metrics and asks the type finder for their types in one batch. A second walk then resolves each
 * URI through getUpdatedUriForStructure. A URI that gives no handle of the expected class is
 * retried with a fallback class, and one that still fails is logged, collected as a failure
 * message and reported through the error callback.
 */
package com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.ConverterUtils;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.IMigrationMetrics;
import com.ibm.rdm.service.artifacts.model.IArtifactHandle;
import com.ibm.rdm.service.artifacts.model.IBindingContainerHandle;
import com.ibm.rdm.service.artifacts.model.IBindingHandle;
import com.ibm.rdm.service.artifacts.model.IRootBindingHandle;
import com.ibm.rdm.service.artifacts.model.ITextHandle;
import com.ibm.rdm.service.core.provider.IModelItemTypeFinder;
import com.ibm.rdm.service.provider.IModelItemHandle;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Update a module structure (artifact) in this state
 * <ul> <li> fix-up missing URI items on bindings </li> 
 * <li> for all bindings within.. determine their types </li>
 * <li> determine the bound artifacts and their types; where the type
 * cannot be used, apply the fallback type.</li>
 * </ul>
 **/
public class ModuleStructureUpdater {

	private final Log logger = LogFactory.getLog(ModuleStructureUpdater.class);
	// we pass the concrete set of type checking and finding
	private final IModelItemTypeFinder typeFinder;

	private final IUriToModelItemHandleConverter uriToHandle;
	private final IModelItemHandleToUriConverter handleToUri;
	/**
	 * Turns a resource slug into a full resource URI; it is used both for the fixed fallback Text
	 * slug and for newly generated UUIDs.
	 */
	private final Function<String,String> makeResourceUriFromSlug;
	/**
	 * Run once for each URI that cannot be resolved even with the fallback class, alongside
	 * recording the failure message.
	 */
	private final Runnable reportError;

	/**
	 * When present, replaces the root binding URL found in the structure, whether or not the two
	 * match.
	 */
	private final Optional<String> rootBinding;
	private final String artifactConceptUri;
	private final String structureStateId;

	private final Module moduleStructure;
	/**
	 * Fixed slug, normalised through UUID, substituted as the bound artifact of any binding that
	 * has none, so all such bindings point at one shared artifact.
	 */
	private static final String WELL_KNOWN_SLUG_OF_MISSING_CORE_TEXT_ARTIFACT = UUID.valueOf("_49OX0I0XEemx7bWxC0EZIg").getUuidValue();
	private final IMigrationMetrics metrics;


	private ModuleStructureUpdater(
			IMigrationMetrics metrics,
			IModelItemTypeFinder typeFinder,
			IUriToModelItemHandleConverter uriToHandle,
			IModelItemHandleToUriConverter handleToUri,
			Function<String,String> makeResourceUriFromSlug,
			Module moduleStructure, 
			String artifactConceptUri,
			String structureStateId, 
			Optional<String> rootBinding, 
			Runnable reportError) {
		this.metrics = metrics;

		this.rootBinding = rootBinding;
		this.artifactConceptUri = artifactConceptUri;
		this.structureStateId = structureStateId;
		this.uriToHandle = uriToHandle;
		this.handleToUri = handleToUri;
		this.makeResourceUriFromSlug = makeResourceUriFromSlug;
		this.reportError = reportError;

		this.typeFinder = typeFinder;
		this.moduleStructure = moduleStructure;
	}

	public static ModuleStructureUpdater create(
			IMigrationMetrics metrics,
			IModelItemTypeFinder typeFinder,
			IUriToModelItemHandleConverter uriToHandle,
			IModelItemHandleToUriConverter handleToUri,
			Function<String,String> makeResourceUriFromSlug,
			Module moduleStructure, 
			String artifactConceptUri, 
			String structureStateId,
			Optional<String> rootBinding, 
			Runnable reportError) {

		return new ModuleStructureUpdater(
				metrics,
				typeFinder,
				uriToHandle, 
				handleToUri, 
				makeResourceUriFromSlug, 
				moduleStructure, 
				artifactConceptUri, 
				structureStateId, 
				rootBinding, 
				reportError);
	}

	/**
	 * for every binding in the structure.
	 * get the URI (fronting), and then bundle it off to get the correct wrapped handle.
	 */
	public Collection<String> update() {
		// Runs the batch type lookup over all collected URIs before the walk below resolves them
		// one at a time.
		this.prefill();

		final Collection<String> failures = new ArrayList<String>();

		// visit all bindings
		moduleStructure.getRoot().accept(new Binding.IBindingTreeVisitor() {
			@Override
			public void visit(Binding binding, VisitorState state) {


				// A binding with no parent is treated as the root: its URL goes through the
				// possible override and must resolve to a root-binding handle, with the same class
				// as fallback.
				if (state.getParent() == null) { // this is the root binding

					String bindingUrl = binding.getUrl();
					String upgradedRootBindingUri = getUpdatedRootBindingUriForStructure(failures, IRootBindingHandle.class, IRootBindingHandle.class, bindingUrl);
					// The result is null when even the fallback handle cannot be made, and that
					// null is written into the binding.
					binding.setUrl(upgradedRootBindingUri);

					logger.debug("\t\tUpdating root binding " + bindingUrl + " -> " + upgradedRootBindingUri);

				} else { // this is a normal binding

					String bindingUrl = binding.getUrl();
					// A binding without a URL is not repaired: it is recorded as a failure, and
					// its parent and bound artifact are left unchanged.
					if (!Strings.isNullOrEmpty(bindingUrl)) {
						String upgradedUri = getUpdatedUriForStructure(failures, IBindingHandle.class, IBindingHandle.class, bindingUrl);
						binding.setUrl(upgradedUri);
						logger.debug("\t\tUpdating binding " + bindingUrl + " -> " + upgradedUri);
						String parentBindingUrl = binding.getParentBinding();
						// A parent binding is expected to be a binding container and falls back to
						// a plain binding handle; it is logged at error level because a non-root
						// binding is not expected to carry one.
						if (!Strings.isNullOrEmpty(parentBindingUrl)) {
							String parentUpgradedUri = getUpdatedUriForStructure(failures, IBindingContainerHandle.class, IBindingHandle.class, parentBindingUrl);
							binding.setParentBinding(parentUpgradedUri);
							logger.error("\t\t\tUnexpected non-null parentBinding: Updating parent " + parentBindingUrl + " -> " + parentUpgradedUri);
						}

						String boundArtifactUrl = binding.getBoundArtifact();
						// A missing bound artifact is replaced with the well-known fallback URI,
						// so the lookup below always has a URI; ITextHandle is the fallback class
						// when the URI does not resolve to an artifact handle.
						if (Strings.isNullOrEmpty(boundArtifactUrl)) {
							String msg =
								"Corrupt module structure: binding does not have a boundArtifact (binding URI is "+binding.getUrl()+").  "+
								"Using well-known Text fallback.";
							logger.warn(msg);
							boundArtifactUrl = makeResourceUriFromSlug.apply(WELL_KNOWN_SLUG_OF_MISSING_CORE_TEXT_ARTIFACT);
						}

						String upgradedBoundArtifactUri = getUpdatedUriForStructure(failures, IArtifactHandle.class, ITextHandle.class, boundArtifactUrl);
						binding.setBoundArtifact(upgradedBoundArtifactUri);
						logger.debug("\t\t\tUpdating bound artifact " + boundArtifactUrl + " -> " + upgradedBoundArtifactUri);

					} else {
						String msg = "Corrupt module structure: binding does not have a URI (it is binding "+binding.getBoundArtifact()+").";
						logger.error(msg);
						failures.add(msg);
					}
				}
			}			
		});

		return failures;
	}

	private String getUpdatedRootBindingUriForStructure(
			final Collection<String> failures,
			Class<? extends IModelItemHandle> expectedClass, 
			Class<? extends IModelItemHandle> fallbackClass, 
			String givenRootUri) {
		
		String rootBindingUri;
		// Example: with an override A and a structure root URL B, A is used and a warning names
		// both; if both are A, only a debug message is written.
		if (rootBinding.isPresent()) {
			String overridingRoot = rootBinding.get();
			if (overridingRoot.equals(givenRootUri)) {
				logger.debug(String.format(
					"Structure: an overriding root binding URI '%s' has been specified " +
					"which is identical to that in module '%s'",
					overridingRoot,
					artifactConceptUri));
			} else {
				logger.warn(String.format(
					"Structure: an overriding root binding URI '%s' has been specified " +
					"which is different from '%s' in module '%s'",
					overridingRoot,
					givenRootUri,
					artifactConceptUri));
			}
			rootBindingUri = overridingRoot;
		} else {
			rootBindingUri = givenRootUri;
		}

		return getUpdatedUriForStructure(failures, expectedClass, fallbackClass, rootBindingUri);
	}
	
	private String getUpdatedUriForStructure(
			final Collection<String> failures, 
			Class<? extends IModelItemHandle> expectedClass, 
			Class<? extends IModelItemHandle> fallbackClass, 
			String uri) {

		// a missing URI gets a freshly allocated fallback URI
		if (Strings.isNullOrEmpty(uri)) {
			String fallbackUri = makeResourceUriFromSlug.apply(UUID.generate().getUuidValue());
			String msg = "Null URI in module structure;  allocated fallback URI " + fallbackUri;
			logger.warn(msg);
			uri = fallbackUri;
		}

		Optional<? extends IModelItemHandle> handle = uriToHandle.getHandleFromFrontingUri(uri, null);
		// Two cases take the fallback path: no handle at all, or a handle whose class is neither
		// the expected type nor a subtype; only the second logs the extra error naming the class
		// that was found.
		if ((!handle.isPresent()) || !expectedClass.isAssignableFrom(handle.get().getClass())) {

			if (handle.isPresent()) {
				String msg = "Unable to make typed handle for URI "+
						"(expecting "+expectedClass.getCanonicalName()+"), " +
						"but a resource with type "+handle.get().getClass().getCanonicalName()+" was found instead.  "+
						"Will proceed using the specified fallback.";
				logger.error(msg);
			}

			String msg = 
					"Unable to make typed handle for URI "+
							"(expecting "+expectedClass.getCanonicalName()+"); "+
							"using fallback type "+
							fallbackClass.getCanonicalName()+" for "+uri;
			logger.warn(msg);

			handle = uriToHandle.getExpectedHandleFromFrontingUri(fallbackClass, uri, null);
			if (!handle.isPresent()) {
				String failure = "Unable to make handle for fallback "+
						fallbackClass.getCanonicalName()+" for "+uri;
				logger.warn(failure);
				failures.add(failure);
				reportError.run();
				// Returning null leaves the caller to store a null URI; the failure text is
				// collected so that update can return it.
				return null;
			}
		}

		// The handle, of either the expected or the fallback class, is turned back into a fronting
		// URI, which the caller writes over the old one.
		return handleToUri.getFrontingUri(handle.get());
	}

	/**
	 * 1 pass for all bindings to collect the resource URIs,
	 * so their types can be looked up in one batch.
	 */
	public void prefill() {
		// Both binding URLs and bound-artifact URLs are collected, the root's included; empty
		// values are skipped.
		final Collection<String> resourceUris = new ArrayList<String>(50);

		moduleStructure.getRoot().accept(new Binding.IBindingTreeVisitor() {
			@Override
			public void visit(Binding binding, VisitorState state) {
				if (!Strings.isNullOrEmpty(binding.getUrl())) {
					resourceUris.add(binding.getUrl());
				}
				if (!Strings.isNullOrEmpty(binding.getBoundArtifact())) {
					String boundArtifactUrl = binding.getBoundArtifact();
					resourceUris.add(boundArtifactUrl);
				}
			}
		});

		// The recorded size counts the list before deduplication: three bindings that each have a
		// URL and a bound artifact give 6, even if two of those URIs are equal. The type lookup
		// then receives the resource IDs as a set, so a repeated URI is looked up only once.
		metrics.recordStructureSize(artifactConceptUri + ", " + structureStateId, resourceUris.size());

		// prefill the types of all collected resources
		typeFinder.getClassesOf(
				resourceUris.stream().map(uri -> ConverterUtils.getResourceIdFromFrontingUri(uri)).collect(Collectors.toSet())
				);

	}
}
