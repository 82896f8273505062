/*
 * Seeds the TRS change logs for a project when it opts in. Events are only queued in the shared
 * EventProcessResults; applyUpdatesAndSubmit on that object sends them later.
 * publishProjectBaselines is the entry point: it publishes the object types and versioned shapes
 * of the project's default configuration, then walks each component's other configurations. For
 * each such configuration, the selections resource is reset to the collected members, and CREATION
 * events are queued for the configuration, its selections URI and any extra resources the
 * collector reports.
 */
package com.ibm.rdm.fronting.server.services.trs.internal.eventProc;

import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.services.trs.internal.ChangeLogEvent;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsEnvironment;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsLogger;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsService;
import com.ibm.rdm.fronting.server.services.trs.internal.VersionedResourceCollector;
import com.ibm.rdm.fronting.server.services.trs.internal.VersionedShapeHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.CharUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Help with trs initialization on opt-in. */
public class OnProjectOptInTask {

   private static final PerfLog.Logger logger = PerfLog
         .getLogger(OnProjectOptInTask.class);

   /**
    * Shared accumulator owned by the caller; every method here only adds TRS 1.0 or TRS 2.0 events
    * to it.
    */
   private final EventProcessResults results;
   private final TrsEnvironment trsEnv;
   private final String sProjectUri;

   public OnProjectOptInTask(final EventProcessResults results,
         final String sProjectUri) {
      this.results = results;
      this.trsEnv = TrsEnvironment.instance();
      this.sProjectUri = sProjectUri;
   }

   /** Publish baselines for the project. */
   public void publishProjectBaselines() {

      // Detect the default configuration
      final String sDefaultConfigurationUri = trsEnv
            .getProjectDefaultConfiguration(sProjectUri);

      final Collection<String> listComponents = trsEnv
            .getAllComponentsForProject(sProjectUri);

      // Both lookups run before either check. A blank default configuration or an empty component
      // list ends the task with only an error logged and no events queued.
      if (CharUtil.isNullOrBlank(sDefaultConfigurationUri)) {
         logger.errorf("Cannot detect the default configuration in project <%s>",
               sProjectUri);
         return;
      }

      if ((listComponents == null) || listComponents.isEmpty()) {
         logger.errorf("No components in project <%s>", sProjectUri);
         return;
      }

      // Publish object types and versioned shapes of the default configuration
      updateObjectTypesInTrs(sDefaultConfigurationUri);

      // Each component is handled on its own; a component with no usable configurations is logged
      // and skipped without stopping the others.
      for (final String sComponentUri : listComponents) {

         publishComponentBaselines(sComponentUri, sDefaultConfigurationUri);
      }
   }

   private void publishComponentBaselines(final String sComponentUri,
         final String sDefaultConfigurationUri) {
      final Collection<String> listConfigurations = trsEnv
            .getAllConfigurationsForComponent(sComponentUri);

      // A component whose only configuration is the default one has nothing to publish, because
      // the default configuration's types were already covered by publishProjectBaselines; a
      // single non-default configuration is still processed.
      if ((listConfigurations == null) || listConfigurations.isEmpty()) {
         logger.errorf("Cannot retrieve configurations from <%s>, project <%s>",
               sComponentUri, sProjectUri);
         return;
      } else if ((listConfigurations.size() == 1)
            && listConfigurations.contains(sDefaultConfigurationUri)) {
         logger.debugf("Component <%s> in project <%s> does not have any " +
               "configurations other than the default one",
               sComponentUri, sProjectUri);
         return;
      }

      // Start with the default configuration already processed
      final ArrayList<String> listConfigurationsProcessed = new ArrayList<>();
      listConfigurationsProcessed.add(sDefaultConfigurationUri);

      // The processed list grows as the loop runs, so each configuration is collected against the
      // ones before it: with D, S1 and S2 in that order, S1 sees [D] and S2 sees [D, S1]. The list
      // is rebuilt for each component.
      for (final String sConfigurationUri : listConfigurations) {
         // The default URI is non-blank here, as publishProjectBaselines checked it first, so
         // equals is never called on null.
         if (sDefaultConfigurationUri.equals(sConfigurationUri)) {
            // Already done, skip it
            continue;
         }

         final String sSelectionsUri = trsEnv
               .configurationToSelectionsUri(sConfigurationUri);
         // Configurations without a selections URI are skipped and are not added to the processed
         // list.
         if (sSelectionsUri == null) {
            continue;
         }

         publishExistingConfiguration(sConfigurationUri, sSelectionsUri,
               listConfigurationsProcessed);

         listConfigurationsProcessed.add(sConfigurationUri);
      }
   }

   /**
    * Adds modification events for the object types (TRS 1.0) and the
    * versioned shapes (TRS 2.0) of the given configuration.
    */
   private void updateObjectTypesInTrs(final String sConfigurationUri) {

      // TRS 1.0
      List<String> listObjectTypes = null;
      final IProjectTypeSystem typeSystem = trsEnv.getProjectTypeSystem(
            sProjectUri, sConfigurationUri);
      // A missing type system only skips the TRS 1.0 events; the TRS 2.0 shapes below are still
      // queued.
      if (typeSystem == null) {
         logger.errorf("[updateObjectTypesInTrs] Cannot retrieve the " +
               "type system for configuration <%s> in project <%s>",
               sConfigurationUri, sProjectUri);
      } else {
         listObjectTypes = typeSystem.findAllObjectTypeUris();
      }

      if ((listObjectTypes != null) && !listObjectTypes.isEmpty()) {
         for (final String sObjectTypeUri : listObjectTypes) {
            results
                  .addTrs10Event(ChangeLogEvent.EventType.MODIFICATION,
                        sObjectTypeUri);
         }
      }

      // TRS 2.0
      final List<String> listVersionedShapes = VersionedShapeHelper
            .getShapeUrisForObjectTypes(sConfigurationUri);
      if ((listVersionedShapes != null) && !listVersionedShapes.isEmpty()) {
         for (final String sVersionedShapeUri : listVersionedShapes) {
            // Blank shape URIs are dropped, so no event with an empty URL reaches the TRS 2.0
            // list.
            if (CharUtil.isNullOrBlank(sVersionedShapeUri)) {
               continue;
            }
            results.addTrs20Event(ChangeLogEvent.EventType.MODIFICATION,
                  sVersionedShapeUri);
         }
      }
   }

   private void publishExistingConfiguration(final String sConfigurationUri,
         final String sSelectionsUri,
         final ArrayList<String> listConfigurationsProcessed) {

      // Determine which artifacts need to go into this configuration
      final ArrayList<String> listConfigMembers = new ArrayList<String>();
      // Filled by the collector with resources that get their own CREATION event beyond the
      // selection members.
      final ArrayList<String> listExtraCreations = new ArrayList<String>();

      // Fills both lists for this configuration, passing in the configurations already processed
      // for this component.
      VersionedResourceCollector
            .collectVersionedResourcesInConfiguration(
                  listConfigMembers, listExtraCreations,
                  listConfigurationsProcessed, sProjectUri,
                  sConfigurationUri);

      final PerfLog perfQueryLogger = PerfLog.getInstanceForLogger(
            TrsLogger.logTrs20Query, this, "publishExistingConfiguration",
            false);
      perfQueryLogger.setShowMemoryUsage(true);
      perfQueryLogger.setMsNonCommsThreshold(-1L);

      // Reset the contents of the corresponding selections URI
      if (perfQueryLogger.isEnabled()) {
         perfQueryLogger
               .startTimingf(
                     "finished resetting CM Selections for configuration <%s>",
                     sConfigurationUri);
      }
      // The selections content is replaced with the collected members before any creation event is
      // queued, so the queued events describe a selections resource that already holds them.
      TrsService
            .instance()
            .cmSelectionsService()
            .resetSelectionsContent(sProjectUri, sSelectionsUri,
                  listConfigMembers);

      if (perfQueryLogger.isEnabled()) {
         perfQueryLogger.startTimingf("finished adding change log " +
               "events for configuration <%s>", sConfigurationUri);
      }

      // Events are queued in this order: configuration, then selections, then extras in the
      // collector's order; blank URIs are skipped.
      if (!CharUtil.isNullOrBlank(sConfigurationUri)) {
         results.addTrs20Event(ChangeLogEvent.EventType.CREATION,
               sConfigurationUri);
      }
      if (!CharUtil.isNullOrBlank(sSelectionsUri)) {
         results.addTrs20Event(ChangeLogEvent.EventType.CREATION,
               sSelectionsUri);
      }

      for (final String sUri : listExtraCreations) {
         if (CharUtil.isNullOrBlank(sUri)) {
            continue;
         }
         results.addTrs20Event(ChangeLogEvent.EventType.CREATION, sUri);
      }

      if (perfQueryLogger.isEnabled()) {
         perfQueryLogger.endTiming();
      }
   }
}
