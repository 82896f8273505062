/*
 * Pairs a concept URI with a version URI and an internal flag, and gathers ConfigInfo entries
 * added after construction. Both URIs are required at construction, while the configuration set
 * grows through the add methods. Readers get either a snapshot of the configurations or the set of
 * their non-null change set ids.
 */
package com.ibm.rdm.repotools.internal.migration.m06.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

public class VersionInfo {
	private final String conceptUri;
	private final String versionUri;
	private final boolean isInternal;
	/**
	 * Final only as a reference; the hash set itself keeps growing, and entries equal under
	 * ConfigInfo equality are stored once.
	 */
	private final Set<ConfigInfo> configInfos = Sets.newHashSet();

	public VersionInfo(String concept, String version, boolean isInternal) {
		// A null concept or version throws NullPointerException, so both getters never return
		// null.
		Preconditions.checkNotNull(concept);
		Preconditions.checkNotNull(version);
		this.conceptUri = concept;
		this.versionUri = version;
		this.isInternal = isInternal;
	}

	public String getConcept() {
		return conceptUri;
	}

	public String getVersion() {
		return versionUri;
	}

	public boolean isInternal() {
		return isInternal;
	}

	public ImmutableSet<ConfigInfo> getConfigurationInfo() {
		// Copies on each call, so the returned set does not reflect configurations added
		// afterwards.
		return ImmutableSet.copyOf(configInfos);
	}

	public void addConfigInfo(ConfigInfo configInfo) {
		configInfos.add(configInfo);
	}

	public void addConfigurations(Set<ConfigInfo> configurationInfos) {
		configInfos.addAll(configurationInfos);
	}

	/**
	 * Builds a fresh set each call; configurations with change set ids "a", null and "a" yield
	 * just {"a"}.
	 */
	public Set<String> getChangeSetIds() {
		Set<String> changeSets = Sets.newHashSet();
		for (ConfigInfo configInfo : configInfos) {
			if (configInfo.changeSetId != null) {
				changeSets.add(configInfo.changeSetId);
			}
		}
		return changeSets;
	}

	public String toString(String label) {
		StringBuilder b = new StringBuilder();
		b.append(new StringBuilder().append("VersionInfo ").append(label)
		.append("[concept=").append(conceptUri)
		.append(", version=").append(versionUri)
		.append(", configInfos=").append(configInfos).append("]").toString());
		return b.toString();
	}

	@Override
	public String toString() {
		return toString("");
	}

}
