/*
 * Declares the storage contract for modules, their bindings and bound artifacts: getters that
 * return a module, binding or artifact view, create and update operations, and query methods that
 * mostly return URI strings, lists or maps. Setters for slug, binding-URI use and creation with
 * fixed concepts mean an implementation carries per-instance settings, so results can depend on
 * which setters were called before. Two nested mutable beans carry results out of
 * createCoreArtifacts and queryForModuleDescription.
 */
package com.ibm.rdm.fronting.server.rrs.modules.internal.storage;

import com.google.common.base.Function;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.BindingInfo;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.ModuleResourceSummary;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleArtifactWithSummary;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorageUpdateParams;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.structure.IModuleStructureStorage;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IModuleStorage extends IModuleStorageBase {
	
	/**
	 * Fields in an interface are implicitly public static final, so the modifiers here change
	 * nothing and the value is shared by every implementation.
	 */
	public static final String PLACEHOLDER = "/placeholder"; //$NON-NLS-1$
	
	public IModuleStructureStorage getModuleStructureStorage();
	
	public ModuleResourceSummary getModuleResourceSummary(String moduleUri, boolean withSummary) throws Exception;
	
	/**
	 * The same three include flags recur on getModuleBinding, getModuleArtifact and
	 * getModuleArtifactWithSummary, so callers pass one consistent trio whichever resource kind
	 * they fetch.
	 */
	public Module getModule(String moduleUri, boolean withArtifacts, boolean withBindings, boolean withSummary) throws Exception;
	
	public Binding getModuleBinding(String bindingUri, boolean withArtifacts, boolean withBindings, boolean withSummary) throws Exception;
	
	/**
	 * Although named for artifacts, this lookup returns a Binding, the same type as
	 * getModuleBinding.
	 */
	public Binding getModuleArtifact(String artifactUri, boolean withArtifacts, boolean withBindings, boolean withSummary) throws Exception;
	
	public BindingInfo getBindingInfo(String bindingUri) throws Exception;
	
	public ModuleArtifactWithSummary getModuleArtifactWithSummary(String artifactUri, boolean withArtifacts, boolean withBindings, boolean withSummary) throws Exception;
	
	public String createModule(Module module, String containerUri, String name, boolean toggleStructureFeature, boolean isCore,
			String artifactClass) throws Exception;
	
	/**
	 * The caller picks the element type of the returned list through the Guava converterFunction,
	 * which turns an IServiceResponse into T.
	 */
	public <T> List<T> createModuleStorageResources(ModuleStorageType type,
			Collection<Binding> bindings, String containerUri,
			boolean toggleStructureFeature, boolean isCore, int numArtifactsPerBinding,
			Function<IServiceResponse, T> converterFunction) throws Exception;
	
	/**
	 * Module and binding updates share one parameter wrapper type, parameterised by the resource
	 * being updated.
	 */
	public String updateModule(ModuleStorageUpdateParams<Module> moduleBundle) throws Exception;

	public String updateModuleBinding(ModuleStorageUpdateParams<Binding> moduleBindingBundle) throws Exception;
	
	public List<String> queryForModuleScopedArtifactChildren(String moduleUri, String artifactUri, boolean followState) throws Exception;
	
	/**
	 * The limit is a boxed Integer, so callers may pass null; followState is primitive and always
	 * has to be given.
	 */
	public List<String> queryForBindingsByBoundArtifact(String artifactUri, Integer limit, boolean followState) throws Exception;

	public Map<String, List<String>> queryForBindingsByBoundArtifactGroupByModule(String artifactUri, Integer limit, boolean followState) throws Exception;
	
	/**
	 * Unlike the single-artifact queries, this multi-artifact form returns QueryResults rather
	 * than a list or map of strings.
	 */
	public QueryResults queryForBindingsByBoundArtifacts(List<String> artifacts, boolean followState) throws Exception;
	
	public Set<String> queryForArtifactFormat(RRMType.ArtifactFormats format, Collection<String> artifacts, boolean followState) throws Exception;

	public Map<String, String> queryForModulesWithAssetFolder(String assetFolder) throws Exception;
	
	/**
	 * Depth and heading are boxed and may be null, while followState cannot be.
	 */
	public List<DescriptionSummary> queryForModuleDescription(String moduleUri, Integer depth, Boolean heading, boolean followState) throws Exception;
	
	public String getParentFolder(String uri);

	public void setIsCreationWithFixedConcepts(boolean treatCreationAsCreationWithFixedConcepts);

	/**
	 * Interface methods are implicitly public, so leaving out the modifier gives the same access
	 * as the other methods.
	 */
	List<String> queryForBoundArtifacts(List<String> definerUris, boolean followState) throws Exception;
	
	public Map<String, String> queryForWrappedResourcesOfBoundArtifacts(List<String> coreUris, boolean followState) throws Exception;

	List<CreatedArtifactSummary> createCoreArtifacts(List<? extends Artifact> persisted, String definesUri, String name, String type) throws Exception;

	public String updateCoreArtifact(String coreUri, Binding bindingTemplate, String description, String userIdentifier) throws Exception;

	public Map<String,String> generateBindingUrls(Binding binding);
	public boolean getUseBindingUri();
	public void setUseBindingUri(boolean useBindingUri);
	
	public void setSlug(String slug);
	public InternalHttpExecutionContext getContext();

	/**
	 * Mutable result holder for createCoreArtifacts; all three fields stay null until their
	 * setters are called.
	 */
	public static class CreatedArtifactSummary {
		private String url;
		private String eTag;
		/**
		 * BigInteger keeps the identifier free of any fixed-width overflow limit.
		 */
		private BigInteger identifier;

		public String getUrl() {
			return url;
		}
		public String getETag() {
			return eTag;
		}
		public void setETag(String eTag) {
			this.eTag = eTag;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public BigInteger getIdentifier() {
			return identifier;
		}
		public void setIdentifier(BigInteger identifier) {
			this.identifier = identifier;
		}
	}

	/**
	 * Element type of queryForModuleDescription's result; a plain bean where depth defaults to 0,
	 * heading to false and the string fields to null until set.
	 */
	public static class DescriptionSummary {
		
		private String binding;
		private int depth;
		private String section;
		private boolean heading;
		private String primaryTextSummary;
		private String title;
		private String ofType;
		
		public String getBinding() {
			return binding;
		}
		public void setBinding(String binding) {
			this.binding = binding;
		}
		public int getDepth() {
			return depth;
		}
		public void setDepth(int depth) {
			this.depth = depth;
		}
		public String getSection() {
			return section;
		}
		public void setSection(String section) {
			this.section = section;
		}
		public boolean isHeading() {
			return heading;
		}
		public void setHeading(boolean heading) {
			this.heading = heading;
		}
		public String getPrimaryTextSummary() {
			return primaryTextSummary;
		}
		public void setPrimaryTextSummary(String primaryTextSummary) {
			this.primaryTextSummary = primaryTextSummary;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getOfType() {
			return ofType;
		}
		public void setOfType(String ofType) {
			this.ofType = ofType;
		}
		
	}
	
}
