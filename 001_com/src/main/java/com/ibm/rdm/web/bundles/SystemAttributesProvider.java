/*
 * Serves a dynamic Dojo JavaScript module that publishes, for each component project, the URIs of
 * eleven well-known system attribute types, plus a list of component projects whose types could
 * not all be found. provide hands out a SystemAttributesModule for the one id it knows. The
 * module's getState turns the hash of the project area URI list into a last-modified stamp. Its
 * write walks project areas to components, batch-loads their well-known type maps from
 * WellKnownTypeUrisCache, and renders them as JSON inside the script. buildMissingComponentDetails
 * only supplies warning text when a component's map is incomplete.
 */
package com.ibm.rdm.web.bundles;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.Maps;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.vvc.ComponentInfo;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.types.internal.WellKnownTypeUrisCache;
import com.ibm.rdm.fronting.server.services.vvc.ComponentParams;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IRMComponentService;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.galbenia.ajax.model.JavaScriptResource;
import net.galbenia.ajax.model.RenderContext;
import net.galbenia.ajax.model.Resource;
import net.galbenia.ajax.model.ResourceProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openjena.atlas.json.JsonArray;
import org.openjena.atlas.json.JsonObject;

public class SystemAttributesProvider extends ResourceProvider {

	/**
	 * Module id that provide accepts; write repeats the same value as a literal in its
	 * dojo.provide call, so both have to change together.
	 */
	private final static String DYNAMIC_MODULUE_ID = "com.ibm.rdm.web.bundles.SystemAttributes";
	private static final Log LOG = LogFactory.getLog(SystemAttributesProvider.class);

	/**
	 * Returns a new module for the known id on each call. Any other id is logged and answered with
	 * a RuntimeException, so callers never receive null.
	 */
	@Override
	public Resource provide(final String id) {
		if (DYNAMIC_MODULUE_ID.equals(id)){
			return new SystemAttributesModule();
		} else {
			LOG.error("Attempt to create unknown dynamic module:" + DYNAMIC_MODULUE_ID);
			throw new RuntimeException("Attempt to create unknown dynamic module:" + DYNAMIC_MODULUE_ID);
		}
	}

	/**
	 * Each instance tracks its own hash and timestamp, since provide creates a fresh module on
	 * every call. The fields are volatile so a value written by one rendering thread is visible to
	 * others.
	 */
	static private class SystemAttributesModule  extends Resource {

		// Hash of the project list last seen, and the time that hash last changed.
		volatile long lastModified;
		volatile int hashCode;
		
		public SystemAttributesModule() {
			super(JavaScriptResource.TYPE, DYNAMIC_MODULUE_ID);
		}
		
		/** Merges the last-modified time into the state, refreshing it whenever the hash of the project area URI list changes. */
		@Override
		public void getState(RenderContext renderContext, State state) {
			// The project list is fetched from the service on every state request, so each check
			// costs one getAllProjectAreaURIs call.
			int currentHash = this.checkProjectList();
			// Both fields start at 0, so the first call normally stamps the current time: with no
			// project areas the list hash is 1, the List hash of an empty list, which differs from
			// 0. Only a change in the project-area list moves the stamp; changes inside the
			// well-known type cache leave it as it is.
			if (this.hashCode != currentHash)
			{
				// The system attributes have changed, so update the last modified
				this.lastModified = System.currentTimeMillis();
				this.hashCode = currentHash;
			}
			
			// Only the timestamp goes into the state, not the hash itself.
			state.merge(this.lastModified);
		}
		
		@Override
		protected boolean internalIsDynamic() {
			return true;
			}
		
		/** Returns the hash code of the list of all project area URIs. */
		private int checkProjectList(){
			IProjectAreaService projectAreaService = (IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class);
			List<String> allProjects = projectAreaService.getAllProjectAreaURIs();
			// List.hashCode combines the elements in order, so the same URIs returned in a
			// different order also count as a change.
			return allProjects.hashCode();
			
		}
		
		/**
		 * These eleven URIs are both the keys looked up in each component's cache map and the keys
		 * of the JSON objects written out. Each is the DcTerms or RRS30Types namespace URL plus a
		 * local name.
		 */
		static final  String TITLE_WELL_KNOWN_URI = XmlNamespaces.DcTerms.getURL() + "title";
		static final  String DESCRIPTION_WELL_KNOWN_URI = XmlNamespaces.DcTerms.getURL() + "description";
		static final  String MODIFIED_ON_WELL_KNOWN_URI = XmlNamespaces.DcTerms.getURL() + "modified";
		static final  String CREATED_ON_WELL_KNOWN_URI =  XmlNamespaces.DcTerms.getURL() + "created";
		static final  String ARTIFACT_FORMAT_WELL_KNOWN_URI= XmlNamespaces.RRS30Types.getURL() + "ArtifactFormat";
		static final  String ARTIFACT_FORMATS_WELL_KNOWN_URI= XmlNamespaces.RRS30Types.getURL() + "ArtifactFormats";
		static final  String ALTERNATE_SPELLING_WELL_KNOWN_URI= XmlNamespaces.RRS30Types.getURL() + "AlternateSpelling";
		static final  String IDENTIFIER_WELL_KNOWN_URI= XmlNamespaces.DcTerms.getURL() + "identifier";
		static final  String PRIMARY_TEXT_WELL_KNOWN_URI = XmlNamespaces.RRS30Types.getURL() + "PrimaryText";
		static final  String CREATOR_WELL_KNOWN_URI = XmlNamespaces.DcTerms.getURL() +"creator";
		static final  String CONTRIBUTOR_WELL_KNOWN_URI =  XmlNamespaces.DcTerms.getURL() + "contributor";
		
		/**
		 * Writes a JavaScript module that sets <code>com.ibm.rdm.web.systemAttributes</code> to a map from each
		 * component project URI to its well-known type URIs, for example:
		 * <pre>
			//"<component project uri>":{
			//	"http://ibm.com/xmlns/rrs/rrstypes/30/AlternateSpelling": "...",
			//	"http://ibm.com/xmlns/rrs/rrstypes/30/ArtifactFormat": "...",
			//	"http://ibm.com/xmlns/rrs/rrstypes/30/ArtifactFormats": "...",
			//	"http://ibm.com/xmlns/rrs/rrstypes/30/PrimaryText": "...",
			//	"http://purl.org/dc/terms/contributor": "...",
			//	"http://purl.org/dc/terms/created": "...",
			//	"http://purl.org/dc/terms/creator": "...",
			//	"http://purl.org/dc/terms/description": "...",
			//	"http://purl.org/dc/terms/identifier": "...",
			//	"http://purl.org/dc/terms/modified": "...",
			//	"http://purl.org/dc/terms/title": "..."
			//}
		 * </pre>
		 * Component project URIs whose well-known types are incomplete are listed in
		 * <code>com.ibm.rdm.web.invalidProjectURIs</code>.
		 */
		@Override
		public void write(Appendable output, RenderContext context)
				throws IOException {
			
	        // Services are looked up on each render, so every write sees the current project areas
	        // and their component mapping.
	        IProjectAreaService projectAreaService = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
	        IConfigurationCacheService vvc = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
			
			List<String> allProjects = projectAreaService.getAllProjectAreaURIs();
			Map<String, String> componentToProjectMap = Maps.newHashMap();

			// Builds a map from component URI to project area URI. Projects with a null or empty
			// component collection are logged and left out, so they appear in neither output list.
			// If two projects report the same component, the later project in the list wins,
			// because HashMap.put replaces the earlier value.
			for (String projectUri : allProjects) {
				Collection<String> componentsForThisProject = vvc.getComponentsForProject(projectUri);
				if (componentsForThisProject == null || componentsForThisProject.size() == 0) {
					LOG.error("No components for project: " + projectUri);
					continue;
				}
				
				for (String componentUri : componentsForThisProject) {
					componentToProjectMap.put(componentUri, projectUri);
				}
			}

			// One batch lookup covers all collected components. The result maps each component URI
			// to a map from well-known URI to that component's type URI.
			Map<String,Map<String,String>> allWellKnownTypeUris = WellKnownTypeUrisCache.getInstance().getAll(componentToProjectMap.keySet());	
			
			StringBuilder outputBuilder = new StringBuilder();
			// The function opened on the next line is closed by the final append before output is
			// written.
			outputBuilder.append("dojo.provide(\"com.ibm.rdm.web.bundles.SystemAttributes\");");
			outputBuilder.append("(function() {\n");

            JsonObject projectSystemTypes = new JsonObject();
            JsonArray invalidProjectURIs = new JsonArray();
			// Components are visited in HashMap key order, which is not fixed between runs.
			for(String componentUri : componentToProjectMap.keySet()) {
			    
                JsonObject wellKnown = new JsonObject();
				// If the cache returned no map for this component, the first get below throws
				// NullPointerException and the component is treated as incomplete.
				Map<String,String> wellKnownTypesForProject = allWellKnownTypeUris.get(componentUri);
				// Stays false unless all eleven puts succeed; it decides which of the two output
				// collections receives this component.
				boolean good = false;
				// Preconditions.checkNotNull throws NullPointerException on the first missing
				// type, so wellKnown ends up holding only the entries put before that lookup.
				try {
	                wellKnown.put(ALTERNATE_SPELLING_WELL_KNOWN_URI, Preconditions.checkNotNull(wellKnownTypesForProject.get(ALTERNATE_SPELLING_WELL_KNOWN_URI)));
	                wellKnown.put(ARTIFACT_FORMAT_WELL_KNOWN_URI, Preconditions.checkNotNull(wellKnownTypesForProject.get(ARTIFACT_FORMAT_WELL_KNOWN_URI)));
	                wellKnown.put(ARTIFACT_FORMATS_WELL_KNOWN_URI, Preconditions.checkNotNull(wellKnownTypesForProject.get(ARTIFACT_FORMATS_WELL_KNOWN_URI)));
	                wellKnown.put(CONTRIBUTOR_WELL_KNOWN_URI, Preconditions.checkNotNull(wellKnownTypesForProject.get(CONTRIBUTOR_WELL_KNOWN_URI)));
	                wellKnown.put(CREATED_ON_WELL_KNOWN_URI, Preconditions.checkNotNull(wellKnownTypesForProject.get(CREATED_ON_WELL_KNOWN_URI)));
	                wellKnown.put(CREATOR_WELL_KNOWN_URI, Preconditions.checkNotNull(wellKnownTypesForProject.get(CREATOR_WELL_KNOWN_URI)));
	                wellKnown.put(DESCRIPTION_WELL_KNOWN_URI, Preconditions.checkNotNull(wellKnownTypesForProject.get(DESCRIPTION_WELL_KNOWN_URI)));
	                wellKnown.put(IDENTIFIER_WELL_KNOWN_URI, Preconditions.checkNotNull(wellKnownTypesForProject.get(IDENTIFIER_WELL_KNOWN_URI)));
	                wellKnown.put(MODIFIED_ON_WELL_KNOWN_URI, Preconditions.checkNotNull(wellKnownTypesForProject.get(MODIFIED_ON_WELL_KNOWN_URI)));
	                wellKnown.put(PRIMARY_TEXT_WELL_KNOWN_URI, Preconditions.checkNotNull(wellKnownTypesForProject.get(PRIMARY_TEXT_WELL_KNOWN_URI)));
	                wellKnown.put(TITLE_WELL_KNOWN_URI, Preconditions.checkNotNull(wellKnownTypesForProject.get(TITLE_WELL_KNOWN_URI)));
					
					LOG.debug(wellKnown);
	                good = true;
				} catch (Exception e) {
	                // The details helper queries the project area and component services, so each
	                // failed component costs further lookups; that helper catches its own
	                // exceptions.
	                LOG.warn(buildMissingComponentDetails(componentUri, componentToProjectMap.get(componentUri)));
			        // Cache load failures and null values are the expected causes and are logged
			        // with their message only; any other exception is logged with its stack trace.
			        if ((e instanceof CacheLoader.InvalidCacheLoadException) || (e instanceof NullPointerException))
						LOG.error("Invalid or incomplete well known type cache encountered for component <" + componentUri + "> because <" + 
								e.getMessage() + ">. Skipping well-known output, Content discovered is: \n" + wellKnown);
					else
						LOG.error("Invalid or incomplete well known type cache encountered for component <" + componentUri + 
								">. Skipping well-known output, Content discovered is: \n" + wellKnown, e);
		
					// These checks read the partial wellKnown object, so they report the key whose
					// lookup failed along with every key after it in the put order, since those
					// were never put.
					if (wellKnown.get(ALTERNATE_SPELLING_WELL_KNOWN_URI) == null) {
						LOG.error("component <" + componentUri + "> missing " + ALTERNATE_SPELLING_WELL_KNOWN_URI);
					}
					if (wellKnown.get(ARTIFACT_FORMAT_WELL_KNOWN_URI) == null) {
						LOG.error("component <" + componentUri + "> missing " + ARTIFACT_FORMAT_WELL_KNOWN_URI);
					}
					if (wellKnown.get(ARTIFACT_FORMATS_WELL_KNOWN_URI) == null) {
						LOG.error("component <" + componentUri + "> missing " + ARTIFACT_FORMATS_WELL_KNOWN_URI);
					}
					if (wellKnown.get(CONTRIBUTOR_WELL_KNOWN_URI) == null) {
						LOG.error("component <" + componentUri + "> missing " + CONTRIBUTOR_WELL_KNOWN_URI);
					}
					if (wellKnown.get(CREATED_ON_WELL_KNOWN_URI) == null) {
						LOG.error("component <" + componentUri + "> missing " + CREATED_ON_WELL_KNOWN_URI);
					}
					if (wellKnown.get(CREATOR_WELL_KNOWN_URI) == null) {
						LOG.error("component <" + componentUri + "> missing " + CREATOR_WELL_KNOWN_URI);
					}
					if (wellKnown.get(DESCRIPTION_WELL_KNOWN_URI) == null) {
						LOG.error("component <" + componentUri + "> missing " + DESCRIPTION_WELL_KNOWN_URI);
					}
					if (wellKnown.get(IDENTIFIER_WELL_KNOWN_URI) == null) {
						LOG.error("component <" + componentUri + "> missing " + IDENTIFIER_WELL_KNOWN_URI);
					}
					if (wellKnown.get(MODIFIED_ON_WELL_KNOWN_URI) == null) {
						LOG.error("component <" + componentUri + "> missing " + MODIFIED_ON_WELL_KNOWN_URI);
					}
					if (wellKnown.get(PRIMARY_TEXT_WELL_KNOWN_URI) == null) {
						LOG.error("component <" + componentUri + "> missing " + PRIMARY_TEXT_WELL_KNOWN_URI);
					}
					if (wellKnown.get(TITLE_WELL_KNOWN_URI) == null) {
						LOG.error("component <" + componentUri + "> missing " + TITLE_WELL_KNOWN_URI);
					}
				}
				
				// Key the output by the component project URI built from the project area and component.
				String associatedProject = componentToProjectMap.get(componentUri);
				// Both outputs are keyed by the component project URI built from the mapped
				// project area and the component, not by the bare component URI.
				String componentProjectUri = ComponentProjectUris.componentProjectUriFromJtsProjectArea(associatedProject, componentUri);
				// Each component lands in exactly one collection: complete maps go into
				// systemAttributes, and incomplete ones only have their URI listed as invalid.
				if (good)
				    projectSystemTypes.put(componentProjectUri, wellKnown);
				else
					invalidProjectURIs.add(componentProjectUri);
			}

            // The JSON text of the object is embedded directly as a JavaScript literal for
            // dojo.setObject. When no component is complete, this sets an empty object.
            outputBuilder.append("dojo.setObject(\"com.ibm.rdm.web.systemAttributes\"," + projectSystemTypes.toString() + ");");
            
            // The invalid list is set only when it is non-empty, so with no failures this script
            // does not assign com.ibm.rdm.web.invalidProjectURIs.
            if (invalidProjectURIs.size() > 0){
				outputBuilder.append("dojo.setObject(\"com.ibm.rdm.web.invalidProjectURIs\"," + invalidProjectURIs.toString() + ");");
            }

			outputBuilder.append("})();");
			// The script is built in full before this single append, so an exception earlier in
			// write leaves the output untouched.
			output.append(outputBuilder.toString());
		}

        /**
         * Builds a message naming the component and its parent project, where they can be looked up.
         *
         * @param componentUri  The component URI.
         * @param jtsProjectUrl The project area URI the component is mapped to.
         * @return A message describing the component whose information could not be retrieved.
         */
        private String buildMissingComponentDetails(String componentUri, String jtsProjectUrl) {
            StringBuilder sb = new StringBuilder();
            try
            {
                // The service lookups sit inside the try, so any failure there falls back to the
                // generic message below.
                IProjectAreaService projectAreaService = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
                IJAFProjectArea parentProjectArea = projectAreaService.getProjectArea(jtsProjectUrl);

                ComponentParams cmpParams = new ComponentParams();
                cmpParams.setComponentUrl(URIUtil.parse(componentUri));
                IRMComponentService rmComponentService = (IRMComponentService) Activator.getInstance().getService(IRMComponentService.class);
                ComponentInfo cmpInfo = rmComponentService.getComponent(cmpParams);

                sb.append("Unable to retrieve the component information for <");
                // Missing component info or title, and a missing project area or name, each show
                // as N/A instead of failing.
                sb.append(cmpInfo != null && cmpInfo.componentTitle != null ? cmpInfo.componentTitle : "N/A");
                sb.append(">.  ");
                sb.append("The parent project <");
                sb.append(parentProjectArea != null && parentProjectArea.getName() != null ? parentProjectArea.getName() : "N/A");
                sb.append("> ");
                sb.append("may have existed before Components were enabled.");
            }
            catch(Exception e)
            {
                sb.append("Unable to retrieve the component information. The parent project may have existed before Components were enabled.");
            }
            return sb.toString();
        }
	}
	

};
