/*
 * Applies one configuration-selections change to an LDP container. It records every selected and
 * unselected URI in an RDF patch, writes CREATION and DELETION events for the flagged entries into
 * a paged journal, and returns the patch as its result. The constructor fixes the container, the
 * change, and a patch seeded with the container URI, the member predicate and the container's
 * current ETag. attempt fills the patch and the journal inside the given change set. result should
 * be called after attempt, because the patch only gets its after-ETag from the final journal save.
 */
package com.ibm.rdm.fronting.server.services.trs.internal.configSelections;

import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.trs.internal.ChangeLogEvent;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsEnvironment;
import com.ibm.rdm.fronting.server.services.trs.internal.eventProc.SelectionsModification;
import com.ibm.rdm.fronting.server.services.trs.internal.models.ConfigSelectionsModel;
import com.ibm.rdm.fronting.server.services.trs.internal.models.JournalModel;
import com.ibm.rdm.fronting.server.services.trs.internal.storage.ReferringLdpContainerData;
import com.ibm.rdm.fronting.server.services.trs.internal.storage.ReferringLdpcStorage;
import com.ibm.rdm.fronting.server.services.trs.internal.storage.StorageChangeSetWrapper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Map;

public final class ModifyConfigSelectionsOperation extends
      ConfigSelectionsOperation {

   /**
    * Page size for the journal: once a page holds this many entries, it is saved and a new page,
    * linked back to it, takes the next event.
    */
   private static final int CHANGE_ENTRIES_PER_PAGE = 100;
   private final TrsEnvironment trsEnv = TrsEnvironment
         .instance();

   private final ReferringLdpContainerData ldpContainerData;
   private final SelectionsModification selectionChange;

   private final LdpRdfPatch patch;

   protected ModifyConfigSelectionsOperation(
         final ReferringLdpcStorage storage,
         final ReferringLdpContainerData ldpContainerData,
         final SelectionsModification selectionChange) {
      super(storage);
      this.ldpContainerData = ldpContainerData;
      this.selectionChange = selectionChange;
      patch = new LdpRdfPatch(this.ldpContainerData.getContainerUri(),
            ConfigSelectionsModel.memberPredicate(),
            this.ldpContainerData.getETag());
   }

   @Override
   protected void attempt(final StorageChangeSetWrapper changeSetWrapper) {
      perfLog().startTiming();
      try {
         final ArrayList<ChangeLogEvent> changeLogEvents = new ArrayList<ChangeLogEvent>();

         // Unselected entries are handled before selected ones, so DELETION events come before
         // CREATION events in the journal and get lower order numbers.
         if (selectionChange.getUnselected() != null) {
            for (Map.Entry<String, Boolean> unselectedUri : selectionChange
                  .getUnselected().entrySet()) {
               final String sUnselectedUri = unselectedUri.getKey();

               // Just to be sure
               if (sUnselectedUri == null) {
                  continue;
               }

               // Only entries flagged false get a changelog event
               if (unselectedUri.getValue() == false) {
                  changeLogEvents.add(new ChangeLogEvent(
                     ChangeLogEvent.EventType.DELETION, sUnselectedUri));
               }

               // Every non-null key reaches the patch, whatever its flag; the flag only decides
               // whether a journal event is written.
               patch.addUnselectedToPatch(sUnselectedUri);
            }
         }

         if (selectionChange.getSelected() != null) {
            for (Map.Entry<String, Boolean> selectedUri : selectionChange
                  .getSelected().entrySet()) {
               final String sSelectedUri = selectedUri.getKey();

               // Just to be sure
               if (sSelectedUri == null) {
                  continue;
               }

               // Only entries flagged false get a changelog event
               if (selectedUri.getValue() == false) {
                  changeLogEvents.add(new ChangeLogEvent(
                     ChangeLogEvent.EventType.CREATION, sSelectedUri));
               }

               patch.addSelectedToPatch(sSelectedUri);
            }
         }

         // Write the collected events to the journal, starting a new page when full
         JournalModel modelJournal;
         // With no journal URL yet, a fresh journal page is created; otherwise the existing page
         // is loaded, and it may already be partly full.
         if (ldpContainerData.getJournalUrl() == null) {
            modelJournal = helper().newJournalModel(ldpContainerData, true);
         } else {
            modelJournal = helper().retrieveJournalModel(
                  ldpContainerData.getJournalUrl(), ldpContainerData, true);
         }
         // One request covers the whole batch, and each event then takes the next consecutive
         // number; for example, a start of 40 with three events gives 40, 41 and 42.
         BigInteger order = trsEnv.nextOrderNumber(
               RRCConstants.Service.RmConfigSelections,
               changeLogEvents.size());
         for (final ChangeLogEvent changeLogEvent : changeLogEvents) {
            // Example: a page holding 98 entries that receives five events takes two, reaches 100
            // and is saved; the other three go on a new page whose previous link is the saved
            // page's URL.
            if (modelJournal.countTotalEntries() >= CHANGE_ENTRIES_PER_PAGE) {
               modelJournal.save(changeSetWrapper);
               final String sCurrentModelUrl = modelJournal.getUrl();
               modelJournal = helper()
                     .newJournalModel(ldpContainerData, true);
               modelJournal.setPrevious(sCurrentModelUrl);
            }
            modelJournal.addEvent(changeLogEvent, order);
            order = order.add(BigInteger.ONE);
         }
         // The last page is saved even when no events were added, and its ETag becomes the patch's
         // after-ETag, which result then reads.
         final String sETag = modelJournal.save(changeSetWrapper);
         patch.setAfterETag(sETag);
      } finally {
         perfLog().endTiming();
      }
   }

   @Override
   protected String getOperationName() {
      return "Modify Selections resource";
   }

   @Override
   protected ChangeLogEvent result() {
      return patch.buildPatchEvent();
   }
}
