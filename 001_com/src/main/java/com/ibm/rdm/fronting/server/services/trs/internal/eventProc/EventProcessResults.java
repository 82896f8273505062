package com.ibm.rdm.fronting.server.services.trs.internal.eventProc;

import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.services.trs.internal.ChangeLogEvent;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsEnvironment;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * TRS change log events to apply to the datastore. The
 * {@code #applyUpdatesAndSubmit(TrsChangeLogUpdates)} method submits the
 * collected events.
 */
public class EventProcessResults {

   /**
    * Collects TRS 1.0 and TRS 2.0 change log events for one processing pass; the lists stay null
    * until the first event is added.
    */
   private static final PerfLog.Logger logger = PerfLog.getLogger(EventProcessResults.class);

   private List<ChangeLogEvent> listTrs10Events = null;
   private List<ChangeLogEvent> listTrs20Events = null;

   protected EventProcessResults() {
   }

   /**
    * Order matters: events are moved up from the updates first, then TRS 1.0 is saved, then
    * selection changes add TRS 2.0 events, and TRS 2.0 is saved last so it includes them.
    */
   protected void applyUpdatesAndSubmit(final TrsChangeLogUpdates trsChangeLogUpdates) {

      final TrsEnvironment trsEnv = TrsEnvironment.instance();

      // Move up TRS Change Log updates
      trsChangeLogUpdates.moveEvents(this);

      // Save TRS 1.0
      if (listTrs10Events != null) {
         try {
            // A failure here is logged and does not stop the TRS 2.0 processing below.
            TrsService.instance().trs10ChangeLogService().addChangeLogEvents(listTrs10Events);
         } catch (Exception e) {
            logger.error("Unable to add change log entries to TRS 1.0", e);
         }
      }

      // First let's process changes to CM Selections and update the TRS 2.0 change log accordingly.
      if (trsEnv.PROP_TRS20Enabled && !trsChangeLogUpdates.isConfigUpdatesEmpty()) {

         for (Map.Entry<String, SelectionsModification> configModification : trsChangeLogUpdates.configUpdatesEntries()) {
            final String sConfigurationUri = configModification.getKey();
            final SelectionsModification selectionsModification = configModification.getValue();

            // A configuration that is not a stream or baseline is only logged; it is still
            // processed.
            if (!trsEnv.isRmStreamOrBaseline(sConfigurationUri)) {
               logger.errorf("Adding TRS event to process with non-selectable configuration %s", sConfigurationUri);
            }

            try {
               String sProjectUri = trsEnv.getProjectForConfiguration(sConfigurationUri);

               final ChangeLogEvent trsEvent =
                     TrsService.instance().cmSelectionsService().modifySelections(
                           sProjectUri,
                           sConfigurationUri,
                           selectionsModification
                     );
               // Events without a URL are logged and dropped rather than added to the change log.
               if ((trsEvent != null) && (trsEvent.getURL() != null)) {

                  addTrs20Event(trsEvent);

               } else {
                  logger.error("Cannot add to changelog invalid event " + trsEvent);
               }

            } catch (Exception e) {
               logger.error("Unable to process CM Selections events in TRS 2.0 for <" +
                                  sConfigurationUri + ">", e
               );
            }
         }
      }

      // Save TRS 2.0. Note : if Trs 2.0 disabled, don't add any new events.
      if (trsEnv.PROP_TRS20Enabled && (listTrs20Events != null)) {
         try {
            TrsService.instance().trs20ChangeLogService().addChangeLogEvents(listTrs20Events);
         } catch (Exception e) {
            logger.error("Unable to add change log entries to TRS 2.0", e);
         }
      }
   }

   /**
    * Adds specified TRS 1.0 event to the list of change log events to submit.
    */
   protected void addTrs10Event(final ChangeLogEvent.EventType eventType, final String sUrl) {
      addTrs10Event(new ChangeLogEvent(eventType, sUrl));
   }

   protected void addTrs10Event(final ChangeLogEvent event) {
      if (listTrs10Events == null) {
         listTrs10Events = new ArrayList<ChangeLogEvent>();
      }
      listTrs10Events.add(event);
   }

   /**
    * Adds specified TRS 2.0 event to the list of change log events to submit.
    */
   protected void addTrs20Event(final ChangeLogEvent.EventType eventType, final String sUrl) {
      addTrs20Event(new ChangeLogEvent(eventType, sUrl));
   }

   protected void addTrs20Event(ChangeLogEvent event) {
      if (listTrs20Events == null) {
         listTrs20Events = new ArrayList<ChangeLogEvent>();
      }
      listTrs20Events.add(event);
   }

   /**
    * Adds specified TRS 2.0 events to the list of change log events to submit.
    */
   protected void addTrs20Events(final List<ChangeLogEvent> listTrs20ChangeLogEvents) {
      // Null or empty input leaves the list null, so no empty TRS 2.0 submission is triggered.
      if ((listTrs20ChangeLogEvents == null) || listTrs20ChangeLogEvents.isEmpty()) {
         return;
      }

      if (listTrs20Events == null) {
         listTrs20Events = new ArrayList<ChangeLogEvent>();
      }
      listTrs20Events.addAll(listTrs20ChangeLogEvents);
   }
}
