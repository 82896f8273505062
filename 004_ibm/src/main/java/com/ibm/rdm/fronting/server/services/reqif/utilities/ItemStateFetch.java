package com.ibm.rdm.fronting.server.services.reqif.utilities;

import com.google.common.base.Optional;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.util.Optionals;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.service.artifacts.model.IArtifact;
import com.ibm.rdm.service.artifacts.model.IArtifactHandle;
import com.ibm.rdm.service.provider.IModelItem;
import com.ibm.rdm.service.provider.IModelItemHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService.ItemHistoryRecord;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Resolves an item state for a concept URL and configuration URL, falling back to configuration
 * history when a direct read fails. All services are looked up once per instance when it is
 * constructed.
 */
public class ItemStateFetch {

	/** Service to access item histories */
	private final IConfigurationAwareRepositoryItemService configItemService = (IConfigurationAwareRepositoryItemService) Activator
			.getInstance().getService(
					IConfigurationAwareRepositoryItemService.class);

	/** Service to convert frontingURIs to handles */
	private final IUriToModelItemHandleConverter uriToHandle = (IUriToModelItemHandleConverter) Activator
			.getInstance().getService(IUriToModelItemHandleConverter.class);
	private final IModelItemHandleToUriConverter handleToUri = (IModelItemHandleToUriConverter) Activator
			.getInstance().getService(IModelItemHandleToUriConverter.class);

	/** Service for fetching an item */
	private final IArtifactService artifactService = (IArtifactService) Activator
			.getInstance().getService(IArtifactService.class);

	/**
	 * Fetch an item in the specified configuration URI. If it can't be fetched
	 * by URIref+config, we'll go to the history and try to get the first
	 * non-deleted item state. If that doesn't work (for example if the item has
	 * been removed from the stream), we'll look at the parent configuration,
	 * provided that the configuration given is a changeset.
	 */
	public IArtifact fetchItemWithFallback(String itemConceptUrl,
			String configUrl, ArtifactParams params) {
		IArtifact item;
		// Copies the caller's params into a fresh object so the fixed concept source configuration
		// set below does not change the caller's params.
		ArtifactParams fetchParams = (ArtifactParams) params
				.init(new ArtifactParams());
		try {
			fetchParams
					.setCreationWithFixedConceptSourceConfiguration(configUrl);
			IServiceResponse sr = artifactService.readArtifact(fetchParams);
			item = (IArtifact) sr.getAdapter(IModelItem.class);
		} catch (NotFoundException | GoneException e) {
			// Only not-found and gone failures trigger the history fallback, and the same
			// exception is rethrown if the history yields nothing. Any other failure from the read
			// propagates unchanged.
			item = extractItemStateFromConfigHistory(itemConceptUrl, configUrl,
					e, mh -> fetchArtifact(mh, fetchParams));
		}
		return item;
	}

	public <T> T extractItemStateFromConfigHistory(String itemUrl,
			String configurationToSearch, RRSException nfe,
			Function<IModelItemHandle, T> itemFetch) {
		// The optional is unwrapped with get(), so an unknown configuration URL fails here rather
		// than returning the original exception.
		IConfiguration ch = Jaf06Util.getConfigurationByUri(configurationToSearch).get();
		
		// first, we search directly in the history of the given configuration
		Optional<T> item = attemptToGetNonDeletedStateFomHistory(
				itemUrl, ch, itemFetch);
		if (item.isPresent()) {
			return item.get();
		}
		// if not found, but there is a parent (i.e. if we're in a changeset) we search in the parent's history
		else if (ch.isChangeSet() && ch.getParent() != null) {
			IConfigurationHandle parentStreamHandle = ch.getParent();
			Optional<T> fallbackToParentStream = attemptToGetNonDeletedStateFomHistory(
					itemUrl, parentStreamHandle, itemFetch);
			// The parent is the last place searched; if it also has no non-deleted state, the
			// caller's original not-found or gone exception is thrown.
			return Optionals.getOrThrow(fallbackToParentStream, nfe);
		}
		throw nfe;
	}

	/**
	 * Attempt to find a non-deleted state of the item
	 * 
	 * @param itemUrl
	 *            The uri of the item
	 * @param configurationToSearch
	 *            The configuration whose history is searched for the
	 *            non-deleted state
	 * @param itemFetch
	 *            The function that fetches the item for the found state
	 * @return A non-deleted state from the configuration or none if the history
	 *         for the item is empty
	 */
	private <T> Optional<T> attemptToGetNonDeletedStateFomHistory(
			String itemUrl, IConfigurationHandle configurationToSearch,
			Function<IModelItemHandle, T> itemFetch) {
		// get() assumes the URL resolves to an artifact handle; a URL of another kind fails here
		// before any history is read.
		IArtifactHandle artifactHandle = uriToHandle
				.getExpectedHandleFromFrontingUri(IArtifactHandle.class,
						itemUrl, null).get();
		T item = null;
		try {
			Map<IConfigurationHandle, List<ItemHistoryRecord<IConfigurationAwareItemHandle>>> historyMap = configItemService
					.getItemHistory((IConfigurationAwareItemHandle) artifactHandle, configurationToSearch);
			List<ItemHistoryRecord<IConfigurationAwareItemHandle>> itemHistory = historyMap
					.get(configurationToSearch);
			if (itemHistory != null && !itemHistory.isEmpty()) {
				java.util.Optional<ItemHistoryRecord<IConfigurationAwareItemHandle>> nonDeletedStateHandle = itemHistory
						.stream().filter(ihr -> !ihr.isDeleted).findFirst();
				if (nonDeletedStateHandle.isPresent()) {
					IModelItemHandle mh =  (IModelItemHandle) nonDeletedStateHandle.get().stateHandle;
					item = itemFetch.apply(mh);
				}
			}
		} catch (TeamRepositoryException tre) {
			// Repository failures become an internal server error rather than a not-found, so they
			// bypass the caller's fallback.
			throw RRSException.newInternalServerErrorException().initCause(tre);
		}

		// A fetch function that returns null also gives absent, the same as finding no state.
		return Optional.fromNullable(item);
	}

	private IArtifact fetchArtifact(IModelItemHandle mh, ArtifactParams fetchParams) {
		String revisionUri = handleToUri.getFrontingUriWithRevision(mh);
		// The revision read keeps the configuration from the original fetch but targets the exact
		// state URI, so it does not repeat the read that just failed.
		ArtifactParams revisionParams = (ArtifactParams) fetchParams
				.init(new ArtifactParams());
		revisionParams
				.setCreationWithFixedConceptSourceConfiguration(fetchParams.getCreationWithFixedConceptSourceConfiguration());

		revisionParams.setURI(revisionUri);
		IServiceResponse sr = artifactService.readArtifact(revisionParams);
		return (IArtifact) sr.getAdapter(IModelItem.class);
	}
}
