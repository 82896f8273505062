/*
 * Collects diagnostic facts about one versioned-resource request and writes them to the log as one
 * multi-line block. Callers create an instance with the request URL and their class, call setters
 * as the request goes on and record progress with setState; logDetails then prints everything.
 * Optional fields have three states: a null field means never set and prints "Unknown", an absent
 * Optional means set to null and prints "null", and a present one prints its value. When mapping
 * detection is on in Config, logDetails first finds the project configurations that map the
 * concept to the storage URL, then runs validateMappings if a binding was recorded.
 */
package com.ibm.rdm.fronting.server.util;

import com.google.common.base.Optional;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsEnvironment;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VersionDebugInfo {
	/**
	 * Steps of version handling; setState records the last step reached, and only its short code
	 * (for example "VDI005") reaches the log.
	 */
	public enum VDIState {
		VDI000_INITIALIZED("VDI000"),
		VDI001_COMPUTE_VERSION("VDI001"),
		VDI002_CHECK_STORAGE("VDI002"),
		VDI003_CHECK_IF_STRUCTURE("VDI003"),
		VDI004_CHECK_IF_BINDING("VDI004"),
		VDI005_GET_STORAGE_MODEL("VDI005"),
		VDI006_STORAGE_PROJECT("VDI006"),
		VDI007_PARSE_STORAGE_MODEL("VDI007"),
		VDI008_GET_STRUCTURE_STORAGE("VDI008"),
		VDI009_STRUCTURE_MODEL("VDI009"),
		VDI010_CALCULATED_BINDING("VDI010"),
		VDI011_COMPLETE_MODEL("VDI011"),
		VDI012_DESCRIBE_VERSION("VDI012"),
		VDI013_TRANSFORM_MODEL("VDI013"),
		VDI014_KNOWN_PROPERTIES("VDI014"),
		VDI015_ADD_PROPERTIES("VDI015"),
		VDI016_ADD_MEMBERSHIP("VDI016"),
		VDI017_STRUCTURE_MEMBERSHIP("VDI017"),
		VDI018_COLLECTION_MEMBERSHIP("VDI018"),
		VDI019_CHECK_COMPONENT("VDI019"),
		VDI020_SET_INSTANCE_SHAPE("VDI020"),
		VDI021_SET_ACP("VDI021"),
		VDI022_SET_PROCESS_PROPERTIES("VDI022"),
		VDI023_SET_COMPONENT("VDI023"),
		VDI024_CHECK_PROJECT_STATE("VDI024"),
		VDI025_GET_RESOURCE_PROJECT("VDI025"),
		VDI026_BUILD_TYPE_VERSION_MODEL("VDI026"),
		VDI027_HANDLE_TYPE_VERSION("VDI027"),
		VDI028_WRITE_MODEL_TO_RESPONSE("VDI028"),
		VDI029_ADD_LABELS("VDI029"),
		VDI030_DESCRIPTION_AND_RDFS("VDI030"),
		VDI031_ADD_SAMEAS("VDI031"),
		VDI032_ADD_ENUM_INFO("VDI032"),
		VDI033_ADD_ACP("VDI033"),
		VDI034_ADD_SERVICE_PROVIDER("VDI034"),
		VDI035_ADD_COMPONENT("VDI035"),
		VDI036_CHECK_CONFIGURATION("VDI036"),
		VDI037_GET_TS("VDI037"),
		VDI038_GET_TYPE_RESOURCE("VDI038"),
		VDI039_BUILD_MODEL("VDI039"),
		VDI040_ADD_ACC("VDI040"),
		VDI041_HANDLE_OBJECT_TYPE("VDI041"),
		VDI042_HANDLE_ATTRIBUTE("VDI042"),
		VDI043_WRITE_MODEL_TO_RESPONSE("VDI043"),
		VDI044_GET_RESOURCE_PROJECT("VDI044"),
		VDI045_CHECK_CONFIG("VDI045"),
		VDI046_CHECK_PROJECT("VDI046"),
		VDI047_CHECK_CONFIG("VDI047"),
		VDI048_CHECK_CONFIG("VDI048"),
		VDI049_GET_COMPONENT("VDI049"),
		;
		private String code;
		VDIState(String code) { this.code = code; }
		public String getCode() { return this.code; }
	}
	private final static Log _logger = LogFactory.getLog(VersionDebugInfo.class);

	static {
		// Runs once when the class loads, so the mapping-detection setting is logged a single
		// time, not per request.
		_logger.warn("Mappings detection is enabled " + Config.getInstance().debugSearchesForMappings());
	}

	private String versionedResourceURL;
	private String hostClass;
	/**
	 * Stays null until its setter runs; the difference between null and absent is what lets logStr
	 * print "Unknown" rather than "null".
	 */
	private Optional<String> identifiedVersionStorageURL;
	private Optional<String> currentETag;
	/**
	 * The prev fields hold the value that came before the latest setter call, so the log can show
	 * two values of one request.
	 */
	private Optional<String> prevETag;
	private Optional<String> currentConceptURL;
	private Optional<String> prevConceptURL;
	private Optional<Model> prevStorageModel = null;
	private Optional<Model> currentStorageModel = null;
	private Optional<Model> completeModel = null;
  /**
   * May hold two project URLs joined by " / " when setProjectURL was given different values;
   * projectURL keeps only the latest non-null one.
   */
  private Optional<String> loggedProjectURL = null;
  private String projectURL = null;
  private Optional<Boolean> projectValid = null;
  private Optional<Boolean> projectCMON = null;
  private Optional<String> componentURL = null;
  private Optional<Boolean> componentValid = null;
  private boolean typeMissing;
	private Optional<Boolean> binding = null;
	private Optional<Boolean> calculatedBinding = null;
	private Optional<Model> coreStorageModel = null;
	private Optional<Boolean> structure = null;
	/**
	 * Filled by validateMappings and read by logDetails; entries are only ever added.
	 */
	private List<String> mappingDiscrepancies = new ArrayList<String>();
	/**
	 * Per-instance cache of configurations per project URL, so each project is queried from the
	 * configuration service once.
	 */
	private Map<String,Collection<String>> projectConfigurations = new HashMap<String,Collection<String>>();

	private VDIState state = VDIState.VDI000_INITIALIZED;

	/**
	 * Filled by populateConfigurationsWithVersion with the configurations whose current version of
	 * the concept equals the storage URL, split by whether the configuration is archived.
	 */
	private List<String> activeConfigurations = new ArrayList<String>();
	private List<String> archivedConfigurations = new ArrayList<String>();

	/**
	 * Looked up lazily by getConfigService.
	 */
	private IConfigurationCacheService SERVICE_ConfigurationCache;

	private final static String NULL = "null";
	private final static String UNKNOWN = "Unknown";
	private final static char TAB = '\t';
	private final static char EOL = '\n';

	/**
	 * 
	 * @param versionedResourceURL
	 *          the versioned resource URL
	 * @param clazz
	 *          The class logging this instance
	 */
	public VersionDebugInfo(String versionedResourceURL, Class<?> clazz) {
		this.versionedResourceURL = versionedResourceURL;
		// getCanonicalName gives null for anonymous and local classes, so those hosts are logged
		// as "Unknown".
		this.hostClass = clazz.getCanonicalName();
		if (hostClass == null)
			hostClass = UNKNOWN;
	}

	public void setIdentifiedConceptURL(String identifiedConceptURL) {
		// Shifts the current value into prev only after the first call; for example set("a") then
		// set("b") leaves prev a and current b, and a third set("c") leaves prev b and current c.
		if (currentConceptURL != null) {
			prevConceptURL = currentConceptURL;
		}
		if (identifiedConceptURL == null)
			currentConceptURL = Optional.absent();
		else
			currentConceptURL = Optional.of(identifiedConceptURL);
	}

	public void setStorageModel(Model storageModel) {
		if (currentStorageModel != null) {
			prevStorageModel = currentStorageModel;
		}
		if (storageModel == null)
			currentStorageModel = Optional.absent();
		else
			currentStorageModel = Optional.of(storageModel);
	}

	public Optional<Model> getCompleteModel() {
		return completeModel;
	}

	public void setCompleteModel(Model completeModel) {
		if (completeModel == null)
			this.completeModel = Optional.absent();
		else
			this.completeModel = Optional.of(completeModel);
	}
	
  /**
   * @return the project URL(s) logged for this request
   */
  public Optional<String> getLoggedProjectURL() {
    return loggedProjectURL;
  }

  /**
   * Records the project URL; a differing earlier value is kept in the logged URL.
   * @param projectURL The project of the request
   */
  public void setProjectURL(String projectURL) {
    // A null URL only marks the project fields absent when none was ever set; otherwise the
    // earlier values stay as they are.
    if (projectURL == null) {
      if (loggedProjectURL == null) {
        loggedProjectURL = Optional.absent();
        projectValid = Optional.absent();
        projectCMON = Optional.absent();
      }
    }
    else {
      this.projectURL = projectURL;
      String pUrl = projectURL;
      String loggedUrl = optionalToValue(loggedProjectURL);
      // Example: "p1" then "p2" logs "p1 / p2"; a later "p2" compares against the combined "p1 /
      // p2", so it logs "p1 / p2 / p2", while "p1" twice logs just "p1".
      if (loggedUrl != null && !loggedUrl.equals(projectURL)) {
        pUrl = loggedUrl + " / " + projectURL;
      }
      this.loggedProjectURL = Optional.of(pUrl);
      // Validity and opt-in are worked out through TrsEnvironment when the URL is set, not when
      // the log is written.
      this.projectValid = Optional.of(TrsEnvironment.instance().isValidProject(projectURL));
      this.projectCMON = Optional.of(TrsEnvironment.isProjectOptedIn(projectURL));
    }
  }

  /**
   * @return the component URL of the request
   */
  public Optional<String> getComponentURL() {
    return componentURL;
  }

  /**
   * @param componentURL The component of the request
   */
  public void setComponentURL(String componentURL) {
    if (componentURL == null) {
      this.componentURL = Optional.absent();
    }
    else {
      this.componentURL = Optional.of(componentURL);
    }
    // Validity is asked of TrsEnvironment on every call, and a null URL is passed to it as is.
    this.componentValid = Optional.of(TrsEnvironment.instance().isValidComponent(componentURL));
  }

	public String getVersionedResourceURL() {
		return versionedResourceURL;
	}

	public Optional<Boolean> isProjectValid() {
		return projectValid;
	}

	public Optional<Boolean> isComponentValid() {
		return componentValid;
	}

	public void setIdentifiedVersionStorageURL(String versionStorageURI) {
		if (versionStorageURI == null)
			identifiedVersionStorageURL = Optional.absent();
		else
			identifiedVersionStorageURL = Optional.of(versionStorageURI);
	}

	public Optional<String> getIdentifiedVersionStorageURL() {
		return identifiedVersionStorageURL;
	}

	public Optional<Boolean> getBinding() {
		return binding;
	}

	public void setBinding(boolean binding) {
		this.binding = Optional.of(binding);
	}

	public void setCalculatedBinding(boolean binding) {
		this.calculatedBinding = Optional.of(binding);
	}

	public Optional<Boolean> getCalculatedBinding() {
		return calculatedBinding;
	}

	public Optional<Boolean> getStructure() {
		return structure;
	}

	public void setStructure(boolean structure) {
		this.structure = Optional.of(structure);
	}

	public Optional<Model> getCoreStorageModel() {
		return coreStorageModel;
	}

	public void setCoreStorageModel(Model coreStorageModel) {
		if (coreStorageModel == null)
			this.coreStorageModel = Optional.absent();
		else
			this.coreStorageModel = Optional.of(coreStorageModel);
	}

	public void setETag(String eTag) {
		// Same prev/current shift as setIdentifiedConceptURL.
		if (currentETag != null) {
			prevETag = currentETag;
		}
		if (eTag == null)
			currentETag = Optional.absent();
		else
			currentETag = Optional.of(eTag);
	}

	/**
	 * Models are written out in full through RDFWriterUtil, so a large model makes the log entry
	 * large.
	 */
	private static String logStr(Optional<?> optionalField) {
		if (optionalField == null)
			return UNKNOWN;
		if (optionalField.isPresent()) {
			Object value = optionalField.get();
			if (value instanceof Model)
				return RDFWriterUtil.serializeModelToString((Model) value);
			return value.toString();
		} else
			return NULL;
	}

	/**
	 * Puts a newline before each entry, so an empty list adds nothing and the heading stays on its
	 * own line.
	 */
	private static String logStr(Collection<String> list) {
		if (list == null)
			return UNKNOWN;

		StringBuilder sb = new StringBuilder();
		for (String string : list) {
			sb.append(EOL).append(string);
		}
		return sb.toString();
	}

	
	public String getState() {
		return state.getCode();
	}
	
	public void setState(VDIState state) {
		this.state = state;
	}
	
	public boolean isTypeMissing() {
		return typeMissing;
	}

	public void setTypeMissing(boolean typeMissing) {
		this.typeMissing = typeMissing;
	}

	
	public void logDetails() {
		StringBuilder sb = new StringBuilder();
		sb.append("VRInfo ").append(hostClass).append(" START >>>");
		sb.append(EOL).append(TAB).append("Request URL: ").append(getVersionedResourceURL());
		sb.append(EOL).append(TAB).append("State: ").append(getState());
		sb.append(EOL).append(TAB).append("Storage URL: ").append(logStr(getIdentifiedVersionStorageURL()));
		// A null prevETag means setETag ran at most once, so a single line is enough.
		if (prevETag == null)
			sb.append(EOL).append(TAB).append("eTag: ").append(logStr(currentETag));
		else {
			sb.append(EOL).append(TAB).append("eTag: ").append(logStr(prevETag));
			sb.append(EOL).append(TAB).append("eTag2: ").append(logStr(currentETag));
		}
		if (prevConceptURL == null)
			sb.append(EOL).append(TAB).append("Concept URL: ").append(logStr(currentConceptURL));
		else {
			sb.append(EOL).append(TAB).append("Concept URL: ").append(logStr(prevConceptURL));
			sb.append(EOL).append(TAB).append("Concept URL2: ").append(logStr(currentConceptURL));
		}
    sb.append(EOL).append(TAB).append("Project URL: ").append(logStr(getLoggedProjectURL()));
    sb.append(EOL).append(TAB).append(TAB).append("Project valid? ").append(logStr(isProjectValid()));
    sb.append(EOL).append(TAB).append(TAB).append("Project CM ON? ").append(logStr(projectCMON));
    sb.append(EOL).append(TAB).append("Component URL: ").append(logStr(getComponentURL()));
    sb.append(EOL).append(TAB).append(TAB).append("Component valid? ").append(logStr(isComponentValid()));
		sb.append(EOL).append(TAB).append("Is binding? ").append(logStr(getBinding()));
		sb.append(EOL).append(TAB).append("Has bound artifact? ").append(logStr(getCalculatedBinding()));
		sb.append(EOL).append(TAB).append(TAB).append("Core model: ");
		// The core model is written starting on a new line under its heading, because a serialized
		// model spans many lines.
		sb.append(EOL).append(logStr(getCoreStorageModel()));
		sb.append(EOL).append(TAB).append("Is structure? ").append(logStr(getStructure()));
		if (prevStorageModel == null) {
			sb.append(EOL).append(TAB).append("Storage model");
			sb.append(EOL).append(logStr(currentStorageModel));
		}
		else {
			sb.append(EOL).append(TAB).append("Storage model");
			sb.append(EOL).append(logStr(prevStorageModel));
			sb.append(EOL).append(TAB).append("Storage model 2");
			sb.append(EOL).append(logStr(currentStorageModel));
		}
		sb.append(EOL).append(TAB).append("Complete model");
		sb.append(EOL).append(logStr(getCompleteModel()));
		
		if (isTypeMissing())
		  sb.append(EOL).append(TAB).append("Type property is missing!");
		
		// This block calls TrsEnvironment and the configuration service, so it runs only when
		// mapping detection is on.
		if (Config.getInstance().debugSearchesForMappings()) {
			long start = System.currentTimeMillis();
			populateConfigurationsWithVersion();
			// Discrepancies are looked for only when a binding was recorded, directly or as
			// calculated.
			if (confirmedBinding()) {
				validateMappings();
				if (!mappingDiscrepancies.isEmpty()) {
					sb.append(EOL).append(TAB).append("Configuration mapping discrepancies found!");
					for (String discrepancy : mappingDiscrepancies) {
						sb.append(EOL).append(TAB).append(TAB).append(discrepancy);
					}
				} else {
					sb.append(EOL).append(TAB).append("Binding configuration mappings OK");
				}
			}
			// Milliseconds spent on the lookup and the validation, printed in parentheses after
			// the heading.
			long duration = System.currentTimeMillis() - start;
			sb.append(EOL).append(TAB).append("Mapped in configurations (")
					.append(duration).append("):");
			sb.append(logStr(activeConfigurations));
			sb.append(EOL).append(TAB).append("Mapped in archived configurations:");
			sb.append(logStr(archivedConfigurations));
		}
		
		sb.append(EOL).append("<<< END VRInfo");
		_logger.info(sb.toString());
	}

	/**
	 * True when binding is true; otherwise the calculated binding decides, and an unset or absent
	 * value counts as false.
	 */
	private boolean confirmedBinding() {
		Boolean b = optionalToValue(getBinding());
		if (b == null)
			b = Boolean.FALSE;
		else if (b == true)
			return true;
		Boolean cb = optionalToValue(getCalculatedBinding());
		if (cb == null)
			cb = Boolean.FALSE;
		return cb;
	}

	public void validateMappings() {
		// Takes the earlier storage model when two were recorded, since it was read for the
		// binding concept.
		Model model = optionalToValue(prevStorageModel == null ? currentStorageModel : prevStorageModel);
		
    if (model == null) {
			mappingDiscrepancies.add("Cannot validate mappings on null model");
			return;
		}

		// Takes the earlier concept URL in the same way; each early return below records why
		// validation stopped.
		String conceptURI = optionalToValue(prevConceptURL == null ? currentConceptURL : prevConceptURL);
		if (CharUtil.isNullOrBlank(conceptURI)) {
			mappingDiscrepancies.add("Cannot validate mappings on null binding concept URL");
			return;
		}

		Resource artifact = model.getResource(conceptURI);
		if (artifact == null) {
			mappingDiscrepancies.add("Cannot find binding concept resource in the model");
			return;
		}
		// The bound artifact of the binding concept gives the core resource whose mappings are
		// compared.
		Statement s = artifact.getProperty(RRMModules.boundArtifact);
		if (s == null) {
			mappingDiscrepancies.add("Not a binding? Cannot find the boundArtifact property");
			return;
		}
		String coreURI = s.getResource().getURI();
		if (CharUtil.isNullOrBlank(coreURI)) {
			mappingDiscrepancies.add("boundArtifact property points to an empty URI");
			return;
		}
		// When two concept URLs were recorded, the later one must be the core the binding points
		// to.
		if (prevConceptURL != null && currentConceptURL != null 
		    && !coreURI.equals(currentConceptURL.get())) {
			mappingDiscrepancies.add("boundArtifact property points to "
					+ coreURI + " instead of the expected " + currentConceptURL);
			return;
		}

		// Falls back to the project TrsEnvironment finds for the concept when none was set.
		String projectUrl = projectURL;
    if (CharUtil.isNullOrBlank(projectUrl)) {
			projectUrl = TrsEnvironment.instance().getProjectForResource(conceptURI);
    }
    if (CharUtil.isNullOrBlank(projectUrl)) {
      mappingDiscrepancies.add("Cannot figure out the binding's project url");
      return;
    }
    
		String bindingVersionURI = optionalToValue(getIdentifiedVersionStorageURL());

		// Walks the active configurations found by populateConfigurationsWithVersion, so it must
		// run after that method.
		for (String configurationURI : activeConfigurations) {

			String coreVersionURI = TrsEnvironment.instance()
					.getCurrentVersionInConfiguration(configurationURI, coreURI);

			// A configuration where both versions are blank has nothing to compare and adds no
			// discrepancy.
			if (CharUtil.isNullOrBlank(bindingVersionURI) && CharUtil.isNullOrBlank(coreVersionURI))
				continue;

			if (CharUtil.isNullOrBlank(bindingVersionURI)) {
				mappingDiscrepancies.add("No mapping for binding " + conceptURI
						+ " in configuration " + configurationURI);
			}

			if (CharUtil.isNullOrBlank(coreVersionURI)) {
				mappingDiscrepancies.add("No mapping for core " + conceptURI
						+ " in configuration " + configurationURI);
			}
		}
	}

	/**
	 * Turns both a null field and an absent Optional into null, so callers need only one check.
	 */
	private static <T> T optionalToValue(Optional<T> optional) {
		if (optional == null)
			return null;
		if (optional.isPresent())
			return optional.get();
		return null;
	}

	private IConfigurationCacheService getConfigService() {
		// Looks the service up once through the Activator and keeps it for later calls.
		if (SERVICE_ConfigurationCache == null) {
			SERVICE_ConfigurationCache = (IConfigurationCacheService) Activator.getInstance().getService(
					IConfigurationCacheService.class);
		}
		return SERVICE_ConfigurationCache;
	}

	private Collection<String> getAllConfigurations(String projectUrl) {
		Collection<String> configs = projectConfigurations.get(projectUrl);
		// A cache miss asks the service for the project's configurations and stores the result
		// under the project URL.
		if (configs == null) {
			configs = getConfigService().findConfigurationsForProject_ComponentAware(
					projectUrl, true, true, false);
			projectConfigurations.put(projectUrl, configs);
		}
		return configs;
	}

	private void populateConfigurationsWithVersion() {
		// Needs the project URL, a concept URL and a storage URL; if any is blank, both
		// configuration lists stay empty.
		if (CharUtil.isNullOrBlank(projectURL))
			return;

		String concept = optionalToValue(prevConceptURL == null ? currentConceptURL : prevConceptURL);
		if (CharUtil.isNullOrBlank(concept))
			return;

		String storageUrl = optionalToValue(getIdentifiedVersionStorageURL());
		if (CharUtil.isNullOrBlank(storageUrl))
			return;

		// The cache lookup also sets SERVICE_ConfigurationCache, which the archive check below
		// reads directly.
		Collection<String> configs = getAllConfigurations(projectURL);

		for (String configurationURL : configs) {
			String mappedVersion = TrsEnvironment.instance().getCurrentVersionInConfiguration(
					configurationURL, concept);
			// Keeps only the configurations whose current version of the concept is exactly this
			// storage URL.
			if (storageUrl.equals(mappedVersion)) {
        if (SERVICE_ConfigurationCache.isConfigurationArchived(configurationURL)) {
					archivedConfigurations.add(configurationURL);
				} else
					activeConfigurations.add(configurationURL);
			}
		}
	}
}
