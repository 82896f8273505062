/*
 * Builds a lookup from each version URI to its predecessor's version URI in two phases. process is
 * called once per VersionMappingPredecessorInfo and fills two plain maps: mapping item id to
 * version, and version to predecessor mapping item id. build then joins them through the
 * predecessor id. For each key the first value seen wins; a later differing value is logged as a
 * warning and dropped, while a repeat of the same value passes silently.
 */
package com.ibm.rdm.repotools.internal.migration.m06.model;

import com.google.common.base.Optional;
import com.ibm.rdm.logging.DNLogFactory;
import com.ibm.rdm.logging.IDNLog;
import com.ibm.team.repository.common.UUID;

import java.util.HashMap;
import java.util.Map;

public class VersionPredecessorBuilder {
	/**
	 * version mapping item id => version it represents.
	 */
	private final Map<UUID, String> mappingItemIdToVersionMap = new HashMap<>();

	/**
	 * version => predecessorVersionMappingItemId, so we can use the above map
	 * to complete.
	 */
	private final Map<String, UUID> versionToPreviousVersion = new HashMap<>();

	private static final IDNLog logger = DNLogFactory
			.getLog(VersionPredecessorBuilder.class);

	/**
	 * Process the data. Warn on duplicates.
	 */
	public void process(final VersionMappingPredecessorInfo vmp) {
		// putIfAbsent returns the value already stored, which is how a conflicting duplicate is
		// detected without overwriting the first one.
		final String existingVersion = mappingItemIdToVersionMap
				.putIfAbsent(vmp.versionMappingItemId, vmp.version);
		if (existingVersion != null && !existingVersion.equals(vmp.version)) {
			logger.warn(String.format(
					"Duplicate mappingItemIdToVersionMap for %s; existing=%s, proposed=%s",
					vmp.versionMappingItemId, existingVersion, vmp.version));
		}
		final Optional<UUID> previousVersionMapping = vmp.predecessorVersionMappingItemId;
		// With no predecessor, the version gets no entry in the second map and so is absent from
		// the built lookup.
		if (previousVersionMapping.isPresent()) {
			final UUID existingPreviousVersionMappingItemId = versionToPreviousVersion
					.putIfAbsent(vmp.version, previousVersionMapping.get());
			if (existingPreviousVersionMappingItemId != null
					&& !existingPreviousVersionMappingItemId
							.equals(previousVersionMapping.get())) {
				logger.warn(String.format(
						"Duplicate versionToPreviousVersion for %s; existing=%s, proposed=%s",
						vmp.version, existingPreviousVersionMappingItemId,
						previousVersionMapping.get()));
			}
		}
	}

	/**
	 * After each individual VersionMappingPredecessorInfo has been processed,
	 * build the map used to look up predecessor version Uris.
	 */
	public Map<String, String> build() {
		// Example: processing (U1, "v1", none) and (U2, "v2", U1) gives {U1:v1, U2:v2} and
		// {v2:U1}, so build returns {"v2":"v1"}. A predecessor id that was never processed has no
		// version and is skipped, and because the join happens here the order of process calls
		// does not matter.
		final HashMap<String, String> versionUriToPreviousVersionUri = new HashMap<>();
		for (Map.Entry<String, UUID> e : versionToPreviousVersion.entrySet()) {
			final UUID previousVersionMapping = e.getValue();
			final String version = e.getKey();
			final String previousVersionUri = mappingItemIdToVersionMap
					.get(previousVersionMapping);
			if (previousVersionUri != null) {
				versionUriToPreviousVersionUri.put(version, previousVersionUri);
			}
		}
		return versionUriToPreviousVersionUri;
	}

}
