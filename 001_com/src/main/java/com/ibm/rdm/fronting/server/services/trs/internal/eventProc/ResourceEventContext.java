package com.ibm.rdm.fronting.server.services.trs.internal.eventProc;

import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEvent;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsEnvironment;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.vvc.IVersionHistoryEntry;

import java.util.Collection;
import java.util.List;

/**
 * Resolves the project, component and configuration of an RRS event once and answers version and
 * configuration questions in that context.
 */
public class ResourceEventContext {

   private static final PerfLog.Logger logger = PerfLog
         .getLogger(ResourceEventContext.class);

   public static final String JAF_DELETED_MARKER_VERSION =
      LocalConfigMgmtCacheManager.DELETED_MARKER.getVersion();

   private final Tracer _tracer = new Tracer(logger, logger);

   // JAF context
   private final TrsEnvironment trsEnv;

   // Event context
   private final RRSEvent event;
   private final String sProjectUri;
   private final String sComponentUri;
   private final String sConfigurationUri;
   private IProjectTypeSystem projectTypeSystem = null;

   public ResourceEventContext(final RRSEvent event) {
      trsEnv = TrsEnvironment.instance();

      this.event = event;

      sConfigurationUri = this.event.getConfiguration();

      final String sEventProjectUri = this.event.getProjectURL();
      // The event's project URL may be an RM component URI, a component project URI or a plain
      // project URI; each case derives the project and component differently.
      if (trsEnv.isRmComponentUri(sEventProjectUri)) {
         sProjectUri = trsEnv.getProjectForComponent(sEventProjectUri);
         sComponentUri = sEventProjectUri;
      } else if (ComponentProjectUris.isComponentProjectUri(sEventProjectUri)) {
         sProjectUri =
               ComponentProjectUris
                     .jtsProjectAreaFromComponentProjectUri(sEventProjectUri);
         sComponentUri =
               ComponentProjectUris
                     .componentResourceUriFromComponentProjectUri(sEventProjectUri);
      } else {
         sProjectUri = sEventProjectUri;
         // With no configuration, the component is left null and sibling lookups fall back to the
         // whole project.
         if (sConfigurationUri == null) {
            sComponentUri = null;
         } else {
            sComponentUri =
                  trsEnv.getComponentForConfiguration(sConfigurationUri);
         }
      }

      // Preliminary checks
      if (sConfigurationUri == null) {
         logger
               .errorf(
                     "Configuration not specified in event (Will not be able to process it correctly): %s",
                     event);
      }
      // These checks only log; the context is still built with null fields.
      if (sProjectUri == null && sComponentUri == null) {
         logger
               .errorf(
                     "Neither Project nor Component specified in event (Will not be able to process it correctly): %s",
                     event);
      }
   }

   /**
    * Checks whether the given version is the current version in any sibling
    * configuration other than the one of this context.
    *  @param sConceptUri
    *         Versioned resource URI
    * @param sVersionUri
    *         Version of the resource that was created or modified or deleted
    */
   public boolean isVersionInUse(final String sConceptUri, final String sVersionUri) {

      final String _source = Tracer.getSource(this, "isVersionInUse");
      _tracer.call(_source, sConceptUri, sVersionUri);

      // No version, or project not opted in
      if (sVersionUri == null || !TrsEnvironment.isProjectOptedIn(sProjectUri)) {
         _tracer.endCall(_source);
         return false;
      }

      final Collection<String> listConfigurations = getAllSiblingConfiguration();
      if (listConfigurations == null) {
         _tracer.endCall(_source);
         // When no sibling configurations can be determined, the version is reported as in use.
         return true; // Safe action
      }

      // Determine if the version is referenced by any other configuration
      for (String sSiblingConfigurationUri : listConfigurations) {
         // A null entry in the sibling collection throws NullPointerException here.
         if (sSiblingConfigurationUri.equals(sConfigurationUri)) {
            // Ignore the current URI, we know we're referencing it
            continue;
         }

         String sCurrentStreamVersionUri =
            trsEnv.getCurrentVersionInConfiguration(
               sSiblingConfigurationUri, sConceptUri);

         if (sVersionUri.equals(sCurrentStreamVersionUri)) {
            logger.tracef("isVersionInUse: version <%s> is in config <%s>",
               sVersionUri, sSiblingConfigurationUri);
            _tracer.endCall(_source);
            return true;
         }
      }

      logger.tracef(
         "isVersionInUse: version <%s> is not selected by any config",
         sVersionUri);
      _tracer.endCall(_source);
      return false;
   }

   public String getProjectUri() {
      return sProjectUri;
   }

   public String getConfigurationUri() {
      return sConfigurationUri;
   }

   public boolean isDefaultConfiguration() {

      final String _source = Tracer.getSource(this, "isDefaultConfiguration");
      _tracer.call(_source);

      if (sConfigurationUri != null && sProjectUri != null) {

         final String sDefaultConfigurationUri =
               trsEnv.getProjectDefaultConfiguration(sProjectUri);

         if (sDefaultConfigurationUri != null) {
            _tracer.endCall(_source);
            return sDefaultConfigurationUri.equals(sConfigurationUri);
         } else {
            logger.errorf("Cannot detect the default configuration for" +
                  " event context - %s", event);
         }
      }
      _tracer.endCall(_source);
      return false;
   }

   public IProjectTypeSystem getProjectTypeSystem() {
      // The type system is looked up once and cached; a null result is looked up again on the next
      // call.
      if (projectTypeSystem == null) {
         projectTypeSystem =
               trsEnv.getProjectTypeSystem(sProjectUri, sConfigurationUri);
      }

      return projectTypeSystem;
   }

   public String getVersionBeforeDeleted(final String sConceptUri) {

      final String _source = Tracer.getSource(this, "getVersionBeforeDeleted");
      _tracer.call(_source, sConceptUri);

      final List<IVersionHistoryEntry> listVersionHistory =
            trsEnv.getVersionHistoryInConfiguration(sConfigurationUri,
                  sConceptUri);

      // Current stream-related version is the first in the list
      if (listVersionHistory.size() > 0) {

         // Check - if the current version is a deleted marker, return
         // the version before last
         final IVersionHistoryEntry entryVersionHistory =
               listVersionHistory.get(0);

         final String sLastVersionUri = entryVersionHistory.getVersion();

         // Versioned resources in deleted state need to report the
         // URL of the latest version instead of the deleted marker
         // URL
         if (!JAF_DELETED_MARKER_VERSION.equals(sLastVersionUri)) {
            _tracer.endCall(_source);
            return sLastVersionUri;
         }
         else if (listVersionHistory.size() > 1) {
            // The before-last (penultimate) version start is right before deletion start
            try {
               return listVersionHistory.get(1).getVersion();
            } finally {
               _tracer.endCall(_source);
            }
         }
      }

      _tracer.endCall(_source);
      return null;
   }

   protected boolean isTrs20Exposed() {

      // Process events only if TRS 2.0 is globally enabled and the context is exposed for TRS 2.0
      if (trsEnv.PROP_TRS20Enabled
            && trsEnv.isTrs20ExposedContext(sProjectUri, sConfigurationUri)) {
         return true;
      }
      return false;
   }

   /**
    * Retrieve current version of the specified versioned resource in the configuration of this context
    *
    * @param sConceptUri Any versioned resource URI
    */
   protected String getMappedVersion(final String sConceptUri) {

      String sConfigVersionUri;

      try {
         sConfigVersionUri =
               trsEnv.getCurrentVersionInConfiguration(sConfigurationUri,
                     sConceptUri);

      } catch (Exception ex) {
         logger
               .errorf(ex,
                     "Cannot retrieve a version for <%s> using configuration <%s>",
                     sConceptUri, sConfigurationUri);
         // A lookup failure is logged and reported as null, the same as having no version.
         return null;
      }

      return sConfigVersionUri;
   }

   protected QueryParams newQueryParams() {
      // Establish trs repository context to be used later with all query parameters
      final QueryParams params = new QueryParams();
      params.setProjectContext(sProjectUri);
      params.setConfigurationUri(sConfigurationUri);
      return params;
   }

   /**
    * The component's configurations are preferred; the project's are used only when no component
    * is known, and null when neither is known.
    */
   private Collection<String> getAllSiblingConfiguration() {
      if (sComponentUri != null) {
         return trsEnv.getAllConfigurationsForComponent(sComponentUri);
      }
      if (sProjectUri != null) {
         return trsEnv.getAllConfigurationsForProject(sProjectUri);
      }
      return null;
   }
}
