/*
 * Turns the approval differences found when a work item is saved into localized HTML change
 * events. createApprovalChangeEvent wraps the differ's callbacks in an anonymous
 * ApprovalDifferencer and then runs diff, which drives them. Callbacks for added or removed
 * approvals and approvers fire an event at once. Edits to an existing approval build up in the
 * shared fChanges and fStateChange fields, which startApproval resets, and endApproval emits them
 * as one event. Every event passes through the fireApprovalChangeEvent overloads, which map
 * approvals to approver handles, skip empty results, set the extensions, save through
 * IChangeEventService and log repository failures.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.icu.text.DateFormat;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovalState;
import com.ibm.team.workitem.common.model.IApprovalType;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.service.IAuditableServer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApprovalEventGenerator {

	private static FoundationLog fgLogger= FoundationLog.getLog(ChangeEventGenerator.class);

	/**
	 * Extension key whose value is one of the two type constants below; only the approver-added
	 * and approver-removed events set it.
	 */
	public static final String APPROVAL_CHANGE_STATEEXTENSION_TYPE_KEY= "com.ibm.team.workitem.approvalchange.type"; //$NON-NLS-1$

	public static final String APPROVAL_CHANGE_STATEEXTENSION_TYPE_ADDED= "com.ibm.team.workitem.approvalchange.type.added"; //$NON-NLS-1$
	public static final String APPROVAL_CHANGE_STATEEXTENSION_TYPE_REMOVED= "com.ibm.team.workitem.approvalchange.type.removed"; //$NON-NLS-1$

	/**
	 * The services, peer, localization context and date format are resolved once here and captured
	 * by every callback below, so each event is rendered in the project area's locale. The
	 * modifier appears in descriptions, and skipMail is copied into each event's skip_mail
	 * extension.
	 */
	static void createApprovalChangeEvent(final IContributor modifier, IWorkItem oldWorkItem, final IWorkItem newWorkitem, boolean isCreation, IAuditableServer auditableServer, final IWorkItemRepositoryService workItemRepositoryService, boolean skipMail) {
		IChangeEventService changeService= (IChangeEventService) auditableServer.getService(IChangeEventService.class);
		final IWorkItemCommon workItemCommon= (IWorkItemCommon) auditableServer.getPeer(IWorkItemCommon.class);
		final LocalizationContext lc= ActivityStreamExtension.getLocalizationContext(auditableServer, newWorkitem.getProjectArea());
		final DateFormat dateFormat= LocalizationContext.createDateTimeFormat(lc, com.ibm.icu.text.DateFormat.MEDIUM, com.ibm.icu.text.DateFormat.SHORT);
		ApprovalDifferencer differ= new ApprovalDifferencer() {

			// Accumulates the HTML lines for the approval currently being compared; endApproval
			// reads it and startApproval replaces it.
			StringBuilder fChanges;
			// True once stateChanged has seen a non-pending state for the current approval; it
			// picks the title form in endApproval.
			boolean fStateChange;
			{
				fChanges= new StringBuilder();
			}

			@Override
			void addedApproval(IApprovals newApprovals, IApprovalDescriptor ad) {
				// A descriptor with no approval entries yields no event, because the event's
				// recipients come from these approvers.
				List<IApproval> approvals= newApprovals.getContents(ad);
				if (approvals.size() > 0) {
					String title= NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.NEW_APPROVAL_TITLE"), getApprovalTypeName(ad, lc), new Object[] { getName(ad), newWorkitem.getId() }); //$NON-NLS-1$
					StringBuilder description= new StringBuilder();
					description.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.NEW_APPROVAL_DESCRIPTION"), getModifier(modifier), new Object[] { getApprovalTypeName(ad, lc), getName(ad) })); //$NON-NLS-1$
					description.append("\n<br />"); //$NON-NLS-1$
					fillWorkItemName(workItemCommon, description, newWorkitem, lc);
					description.append("\n<br />"); //$NON-NLS-1$
					// Only requests for a new approval or approver show the due date; removal
					// notices leave it out.
					fillDueDate(description, ad, lc, dateFormat);
					fireApprovalChangeEvent(changeService, workItemRepositoryService, newWorkitem, title, description.toString(), ad, null, approvals, null, Recipients.DEFAULT, "http://galbenia.net/ns/cm#mention/request", skipMail); //$NON-NLS-1$
				}
			}

			@Override
			void removedApproval(IApprovals oldApprovals, IApprovalDescriptor ad) {
				List<IApproval> approvals= oldApprovals.getContents(ad);
				// A removal is announced only if the descriptor's cumulative state was still
				// pending; removing an approval that is already approved or rejected fires
				// nothing.
				if (approvals.size() > 0 && WorkItemApprovals.PENDING_STATE.getIdentifier().equals(ad.getCumulativeStateIdentifier())) {
					String title= NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.REMOVED_APPROVAL_TITLE"), getApprovalTypeName(ad, lc), new Object[] { getName(ad), newWorkitem.getId() }); //$NON-NLS-1$
					StringBuilder description= new StringBuilder();
					description.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.REMOVED_APPROVAL_DESCRIPTION"), getModifier(modifier), new Object[] { getApprovalTypeName(ad, lc), getName(ad) })); //$NON-NLS-1$
					description.append("\n<br />"); //$NON-NLS-1$
					fillWorkItemName(workItemCommon, description, newWorkitem, lc);
					description.append("\n<br />"); //$NON-NLS-1$
					fireApprovalChangeEvent(changeService, workItemRepositoryService, newWorkitem, title, description.toString(), ad, null, approvals, null, Recipients.DEFAULT, "http://galbenia.net/ns/cm#mention/cancel", skipMail); //$NON-NLS-1$
				}
			}

			@Override
			void approverAdded(IApprovalDescriptor ad, List<IApproval> added) {
				String title= NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.NEW_APPROVAL_TITLE"), getApprovalTypeName(ad, lc), new Object[] { getName(ad), newWorkitem.getId() }); //$NON-NLS-1$
				StringBuilder description= new StringBuilder();
				description.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.NEW_APPROVAL_DESCRIPTION"), getModifier(modifier), new Object[] { getApprovalTypeName(ad, lc), getName(ad) })); //$NON-NLS-1$
				description.append("\n<br />"); //$NON-NLS-1$
				fillWorkItemName(workItemCommon, description, newWorkitem, lc);
				description.append("\n<br />"); //$NON-NLS-1$
				fillDueDate(description, ad, lc, dateFormat);
				fireApprovalChangeEvent(changeService, workItemRepositoryService, newWorkitem, title, description.toString(), ad, null, added, APPROVAL_CHANGE_STATEEXTENSION_TYPE_ADDED, Recipients.DEFAULT, "http://galbenia.net/ns/cm#mention/request", skipMail); //$NON-NLS-1$
			}

			@Override
			void approverRemoved(IApprovalDescriptor ad, List<IApproval> removed) {
				// Approver removal produces two events. The first goes to the removed approvers
				// with the author cleared. The second goes out with the AUTHOR setting, which sets
				// no contributors and carries the removed count.
				String title= NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.REMOVED_APPROVER_TITLE"), getApprovalTypeName(ad, lc), new Object[] { getName(ad), newWorkitem.getId() }); //$NON-NLS-1$
				StringBuilder description= new StringBuilder();
				description.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.REMOVED_APPROVER_DESCRIPTION"), getModifier(modifier), new Object[] { getApprovalTypeName(ad, lc), getName(ad) })); //$NON-NLS-1$
				description.append("\n<br />"); //$NON-NLS-1$
				fillWorkItemName(workItemCommon, description, newWorkitem, lc);
				description.append("\n<br />"); //$NON-NLS-1$
				fireApprovalChangeEvent(changeService, workItemRepositoryService, newWorkitem, title, description.toString(), ad, null, removed, APPROVAL_CHANGE_STATEEXTENSION_TYPE_REMOVED, Recipients.CONTRIBUTORS, "http://galbenia.net/ns/cm#mention/cancel", skipMail); //$NON-NLS-1$

				// The count is bound as the first argument and again as an Integer inside the
				// array, so the title and description templates can each place it.
				String title1= NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.REMOVED_APPROVER_MODIFIER_TITLE"), removed.size(), new Object[] { getApprovalTypeName(ad, lc), getName(ad), newWorkitem.getId() }); //$NON-NLS-1$
				StringBuilder description1= new StringBuilder();
				description1.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.REMOVED_APPROVER_MODIFIER_DESCRIPTION"), getModifier(modifier), new Object[] { Integer.valueOf(removed.size()), getApprovalTypeName(ad, lc), getName(ad) })); //$NON-NLS-1$
				description1.append("\n<br />"); //$NON-NLS-1$
				fillWorkItemName(workItemCommon, description1, newWorkitem, lc);
				description1.append("\n<br />"); //$NON-NLS-1$
				// This call passes no activity stream verb, so the activityType and target
				// extensions stay unset on the second event.
				fireApprovalChangeEvent(changeService, workItemRepositoryService, newWorkitem, title1, description1.toString(), ad, null, removed, APPROVAL_CHANGE_STATEEXTENSION_TYPE_REMOVED, Recipients.AUTHOR, skipMail);
			}

			@Override
			void startApproval(IApprovalDescriptor newDescriptor) {
				// Resets the per-approval state so changes from the previous descriptor do not
				// leak into this one's event.
				fStateChange= false;
				fChanges= new StringBuilder();
			}

			@Override
			void dueDateChanged(IApprovalDescriptor ad, Timestamp oldDueDate, Timestamp newDueDate) {
				// A missing timestamp on either side is shown with the localized unset label
				// instead of being formatted, so clearing a due date still reads as a change.
				String oldDate= oldDueDate != null ? dateFormat.format(oldDueDate) : Messages.getString(lc, "ApprovalEventGenerator.UNSET_DUE_DATE"); //$NON-NLS-1$
				String newDate= newDueDate != null ? dateFormat.format(newDueDate) : Messages.getString(lc, "ApprovalEventGenerator.UNSET_DUE_DATE"); //$NON-NLS-1$
				fChanges.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.DATE_CHANGED"), oldDate, new Object[] { newDate })); //$NON-NLS-1$
				fChanges.append("\n<br />"); //$NON-NLS-1$
			}

			@Override
			void nameChanged(IApprovalDescriptor ad, String oldName, String newName) {
				// Null names are replaced with the shared unassigned label before escaping, since
				// the name is rendered as XML text.
				if (oldName == null) {
					oldName= DefaultChangePresentation.getUnassigned(lc);
				}
				if (newName == null) {
					newName= DefaultChangePresentation.getUnassigned(lc);
				}
				// Names are escaped here as plain text, while getName treats the descriptor name
				// as XML text already.
				fChanges.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.NAME_CHANGED"), XMLString.createFromPlainText(oldName).getXMLText(), new Object[] { XMLString.createFromPlainText(newName).getXMLText() })); //$NON-NLS-1$
				fChanges.append("\n<br />"); //$NON-NLS-1$
			}

			@Override
			void typeChanged(IApprovalDescriptor ad, String oldTypeName, String newTypeName) {
				fChanges.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.TYPE_CHANGED"), oldTypeName, new Object[] { newTypeName })); //$NON-NLS-1$
				fChanges.append("\n<br />"); //$NON-NLS-1$
			}

			@Override
			void stateChanged(final IApprovals newApprovals, final IApprovalDescriptor ad, String oldStateId, String newStateId) {
				// A move back to pending is not reported: fStateChange becomes false and nothing
				// is appended. For example, a pending-to-approved change sets it true and adds one
				// line naming the approved state and the work item.
				fStateChange= !WorkItemApprovals.PENDING_STATE.getIdentifier().equals(newStateId);
				if (fStateChange) {
					IApprovalState state= WorkItemApprovals.getState(newStateId);
					// An unknown state identifier falls back to the raw identifier as its display
					// name.
					String stateName= state != null ? state.getDisplayName(lc) : newStateId;
					fChanges.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.STATE_CHANGED"), getApprovalTypeName(ad, lc), new Object[] { getName(ad), stateName })).append(" "); //$NON-NLS-1$
					fillWorkItemName(workItemCommon, fChanges, newWorkitem, lc);
					fChanges.append("\n<br />"); //$NON-NLS-1$
					if (WorkItemApprovals.REJECTED_STATE.getIdentifier().equals(newStateId)) {
						// For a rejection, only the individual approvals whose own state is
						// rejected are listed. With three approvers where one rejected, the
						// rejected-by section names just that one.
						List<IApproval> approvals= newApprovals.getContents(ad);
						List<IApproval> rejectedApprovals= new ArrayList<IApproval>();
						for (Iterator<IApproval> iter = approvals.iterator(); iter.hasNext();) {
							IApproval next= iter.next();
							if (WorkItemApprovals.REJECTED_STATE.getIdentifier().equals(next.getStateIdentifier())) {
								rejectedApprovals.add(next);
							}
						}
						// If contributor lookup fails, the rejected-by list is left out, but the
						// state-change line already added is still emitted.
						try {
							List<IContributor> resolveContributors= ApprovalChangePresentation.resolveContributors(auditableServer, rejectedApprovals);
							if (resolveContributors.size() > 0) {
								fChanges.append(Messages.getString(lc, "ApprovalEventGenerator.REJECTED_BY")); //$NON-NLS-1$
								fChanges.append("\n<br />"); //$NON-NLS-1$
								for (Iterator<IContributor> iter= resolveContributors.iterator(); iter.hasNext();) {
									IContributor c= iter.next();
									// Each rejecting contributor's name is escaped and indented
									// with four non-breaking spaces under the rejected-by heading.
									fChanges.append("&nbsp;&nbsp;&nbsp;&nbsp;").append(XMLString.createFromPlainText(c.getName()).getXMLText()).append("\n<br />"); //$NON-NLS-1$ //$NON-NLS-2$
								}
							}
						} catch (TeamRepositoryException e) {
							// ignore
						}
					}
				}
			}

			@Override
			void endApproval(IApprovalDescriptor oldDescriptor, IApprovalDescriptor newDescriptor, List<IApproval> newContents) {
				// No event is sent when no callback appended anything for this approval, which
				// happens for a descriptor that is unchanged or only went back to pending.
				if (fChanges.length() > 0) {
					StringBuilder description= new StringBuilder();
					String title;
					// For plain edits, the title says the approval changed and a header names the
					// modifier and the old descriptor's type and name. For state changes, the
					// title already carries the new state, so no header is added.
					if (fStateChange == false) {
						title= NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.HAS_BEEN_CHANGED"), getApprovalTypeName(newDescriptor, lc), new Object[] { getName(newDescriptor), newWorkitem.getId() }); //$NON-NLS-1$ 
						description.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.CHANGED_REQUEST_FOR"), XMLString.createFromPlainText(modifier.getName()).getXMLText(), new Object[] { getApprovalTypeName(oldDescriptor, lc), getName(oldDescriptor) })); //$NON-NLS-1$
						description.append("\n<br />"); //$NON-NLS-1$
					} else {
						// The title uses the descriptor's cumulative state, not the per-approval
						// state passed to stateChanged.
						String stateName= WorkItemApprovals.getState(newDescriptor.getCumulativeStateIdentifier()).getDisplayName(lc);
						title= NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.STATE_HAS_BEEN_CHANGED"), getApprovalTypeName(newDescriptor, lc), new Object[] { getName(newDescriptor), stateName, newWorkitem.getId() }); //$NON-NLS-1$ 
					}
					description.append(fChanges.toString());
					// The event's recipients are the approvers in the descriptor's new contents.
					fireApprovalChangeEvent(changeService, workItemRepositoryService, newWorkitem, title, description.toString(), newDescriptor, null, newContents, null, Recipients.DEFAULT, skipMail);
				}
			}
		};

		// Runs the comparison; all the events above are fired from inside this call as the differ
		// invokes the callbacks.
		differ.diff(oldWorkItem, newWorkitem, isCreation, lc);
	}

	/**
	 * Treats the stored descriptor name as XML text and returns it in XML form for HTML
	 * descriptions.
	 */
	static String getName(IApprovalDescriptor d) {
		return XMLString.createFromXMLText(d.getName()).getXMLText();
	}

	/**
	 * Entry point for overdue notices: it takes an explicit timestamp for the event time and sends
	 * to the approvers with the author cleared, without email suppression.
	 */
	static void fireOverdueApprovalChangeEvent(IChangeEventService changeService, IWorkItemRepositoryService workItemRepositoryService, IWorkItem newWorkitem, String title, String description, IApprovalDescriptor newDescriptor, Timestamp time, List<IApproval> approvals) {
		fireApprovalChangeEvent(changeService, workItemRepositoryService, newWorkitem, title, description, newDescriptor, time, approvals, null, Recipients.CONTRIBUTORS, false);
	}

	/**
	 * Convenience overload for events that carry no activity stream verb.
	 */
	private static void fireApprovalChangeEvent(IChangeEventService changeService, IWorkItemRepositoryService workItemRepositoryService, IWorkItem newWorkitem, String title, String description, IApprovalDescriptor newDescriptor, Timestamp time, List<IApproval> approvals, String type, Recipients recipients, boolean skipMail) {
		fireApprovalChangeEvent(changeService, workItemRepositoryService, newWorkitem, title, description, newDescriptor, time, approvals, type, recipients, null, skipMail);
	}

	private static void fireApprovalChangeEvent(IChangeEventService changeService, IWorkItemRepositoryService workItemRepositoryService, IWorkItem newWorkitem, String title, String description, IApprovalDescriptor newDescriptor, Timestamp time, List<IApproval> approvals, String type, Recipients recipients, String activityStreamVerb, boolean skipMail) {
		List<IContributorHandle> contributorHandles= new ArrayList<IContributorHandle>();
		// Reduces each approval to its approver handle; these handles become the event's
		// contributors.
		for (IApproval approval : approvals) {
			contributorHandles.add(approval.getApprover());
		}
		try {
			fireApprovalChangeEvent(changeService, workItemRepositoryService, newWorkitem, title.toString(), description.toString(), newDescriptor.getName(), time, contributorHandles, type, recipients, activityStreamVerb, skipMail);
		} catch (TeamRepositoryException e) {
			// A repository failure while saving is logged and swallowed, so one failed event does
			// not stop the remaining callbacks in the diff.
			fgLogger.error(Messages.getServerString("ApprovalEventGenerator.ERROR_SAVING_APPROVAL_CHANGE_EVENT"), e); //$NON-NLS-1$
		}
	}

	private static IChangeEvent fireApprovalChangeEvent(IChangeEventService changeService, IWorkItemRepositoryService workItemRepositoryService, IWorkItem workitem, String title, String description, String key, Timestamp time, List<IContributorHandle> contributorHandles, String type, Recipients recipients, String activityStreamVerb, boolean skipMail) throws TeamRepositoryException {
		// Returns null without saving when the description is empty or there is no approver to
		// notify, such as an approval descriptor with no entries.
		if (description.length() == 0 || contributorHandles.isEmpty()) {
			return null;
		}
		IChangeEvent changeEvent= IChangeEvent.FACTORY.newInstance(workitem);
		changeEvent.setStringExtension("skip_mail", Boolean.toString(skipMail)); //$NON-NLS-1$
		changeEvent.setCategory("com.ibm.team.feeds.approvalChange"); //$NON-NLS-1$
		if (key != null) {
			// The approval name and type are shortened to 250 characters before being stored as
			// extensions.
			changeEvent.setStringExtension("com.ibm.team.workitem.approvalname", Utils.shorten(key, 250)); //$NON-NLS-1$
		}
		if (type != null) {
			changeEvent.setStringExtension(APPROVAL_CHANGE_STATEEXTENSION_TYPE_KEY, Utils.shorten(type, 250));
		}
		// An explicit time, as in overdue notices, overrides the work item's last-modified time as
		// the event time.
		if (time != null) {
			workItemRepositoryService.setChangeEventModifiedTime(changeEvent, time);
		} else {
			// Casts the work item to Auditable to read its modified time, so the event is dated at
			// the save that caused it.
			workItemRepositoryService.setChangeEventModifiedTime(changeEvent, ((Auditable) workitem).getModified());
		}
		if (activityStreamVerb != null) {
			changeEvent.setStringExtension("activityType", activityStreamVerb); //$NON-NLS-1$
			// The target extension reuses the approval name. It is written only together with an
			// activity type.
			changeEvent.setStringExtension("target", Utils.shorten(key, 250)); //$NON-NLS-1$
		}
		changeEvent.setContextId(workitem.getContextId());
		changeEvent.setTitle(title);
		changeEvent.setDescription(description);
		// DEFAULT sets the approvers as contributors. CONTRIBUTORS does the same and also clears
		// the author. AUTHOR sets neither, leaving the event's author as the factory set it.
		switch (recipients) {
		case DEFAULT:
			changeEvent.setContributors(contributorHandles);
			break;
		case CONTRIBUTORS:
			changeEvent.setContributors(contributorHandles);
			changeEvent.setAuthor(null);
			break;
		case AUTHOR:
			break;
		}
		changeService.save(changeEvent);
		return changeEvent;
	}

	private static String getModifier(IContributor modifier) {
		// With an email address, the modifier renders as a mailto link whose address and label are
		// both escaped; without one, only the escaped name is used.
		String email= modifier.getEmailAddress();
		if (email != null) {
			return NLS.bind("<a href=\"mailto:{0}\">{1}</a>", XMLString.createFromPlainText(email).getXMLText(), new Object[] { XMLString.createFromPlainText(modifier.getName()).getXMLText() }); //$NON-NLS-1$ 
		}
		return XMLString.createFromPlainText(modifier.getName()).getXMLText();
	}

	private static void fillDueDate(StringBuilder buffer, IApprovalDescriptor ad, LocalizationContext lc, DateFormat formatter) {
		Timestamp dueDate= ad.getDueDate();
		// Adds nothing when the descriptor has no due date, so a request without a deadline has no
		// due-date line.
		if (dueDate != null) {
			buffer.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.DUE_DATE_IS"), formatter.format(dueDate), new Object[0])); //$NON-NLS-1$
			buffer.append("\n<br />"); //$NON-NLS-1$
		}
	}

	private static String getApprovalTypeName(IApprovalDescriptor ad, LocalizationContext lc) {
		// Falls back to the raw type identifier when the type is not known, so the text still
		// names something.
		IApprovalType type= WorkItemApprovals.getType(ad.getTypeIdentifier());
		if (type != null) {
			return type.getDisplayName(lc);
		}
		return ad.getTypeIdentifier();
	}

	private static void fillWorkItemName(IWorkItemCommon workItemCommon, StringBuilder buffer, IWorkItem workitem, LocalizationContext lc) {
		buffer.append("<b>"); //$NON-NLS-1$
		String workItemType= workitem.getWorkItemType();
		IWorkItemType itemType= null;
		try {
			// A failed type lookup is ignored, and a null result is treated the same way. Both
			// leave an empty type display name.
			itemType= workItemCommon.findWorkItemType(workitem.getProjectArea(), workItemType, null);
		} catch (TeamRepositoryException e) {
			// ignore
		}
		String typeDisplayName= (itemType != null) ? itemType.getDisplayName() : ""; //$NON-NLS-1$
		// The work item summary is inserted as HTML already, while the type name is escaped from
		// plain text. The whole line is wrapped in bold tags.
		buffer.append(NLS.bind(Messages.getString(lc, "ApprovalEventGenerator.WORKITEM_NAME"), XMLString.createFromPlainText(typeDisplayName).getXMLText(), new Object[] { Integer.valueOf(workitem.getId()), workitem.getHTMLSummary().getXMLText() })); //$NON-NLS-1$
		buffer.append("</b>"); //$NON-NLS-1$
	}

	/**
	 * Selects how fireApprovalChangeEvent fills the contributors and author of an event.
	 */
	enum Recipients {
		DEFAULT, CONTRIBUTORS, AUTHOR
	}
}
