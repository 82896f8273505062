package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.foundation.common.LinkDetector;
import com.ibm.team.foundation.common.TextLinkDetectorManager;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ChangePresentation {

	private static ChangePresentation fgInstance;

	/**
	 * Holds the resolved attributes between calls. Reusing one context for several renderings
	 * skips re-resolving while the attribute handles are unchanged.
	 */
	public static class ChangePresentationRenderingContext {

		private LocalizationContext fLocalizationContext;
		private IAuditableServer fAuditableServer;
		private boolean fIsCreation;
		private ItemHandleAwareHashMap<IItemHandle, IAttribute> fAllAttributesMap;
		private List<IAttribute> fFilteredAttributes;

		/**
		 * Returns an initialized rendering context instance.
		 * @param tplContext The localization context used for rendering; can be null.
		 * @param auditableServer The server, nonnull.
		 * @param isCreation Indicates whether the template is supposed to be rendered in creation context.
		 */
		public ChangePresentationRenderingContext(LocalizationContext tplContext, IAuditableServer auditableServer, boolean isCreation) {
			fLocalizationContext = tplContext;
			fAuditableServer = auditableServer;
			fIsCreation = isCreation;
			fAllAttributesMap = new ItemHandleAwareHashMap<IItemHandle, IAttribute>();
		}

		/**
		 * Changing the creation flag does not clear the attribute cache, which depends only on the
		 * handles.
		 */
		public void setIsCreation(boolean isCreate) {
			fIsCreation = isCreate;
		}

		public boolean isCreation() {
			return fIsCreation;
		};

		/**
		 * Resetting both fields forces the next resolve to fetch and sort again.
		 */
		public void clearAttributeCache() {
			fAllAttributesMap.clear();
			fFilteredAttributes = null;
		}

	}

	/**
	 * Computes HTML output for news snippets or email notifications presented changes made
	 * to a work item. Uses an instance of ChangePresentationRenderingContext so
	 * the rendering context information can be cached and later reused for the
	 * notification.
	 *
	 * @param textBuf
	 *            The output, nonnull.
	 * @param currentState
	 *            The updated work item, nonnull.
	 * @param compareState
	 *            The original work item, may be null.
	 * @param renderingContext
	 *            The rendering context, not null.
	 * @throws TeamRepositoryException
	 */
	public void getChangeHTML(StringBuilder textBuf, IWorkItem currentState, IWorkItem compareState,
			ChangePresentationRenderingContext renderingContext) throws TeamRepositoryException {
		IWorkItemServer workItemServer = (IWorkItemServer) renderingContext.fAuditableServer
				.getService(IWorkItemServer.class);

		// In creation context no comparison state is built and compareState stays null for the
		// presenters. Otherwise an empty work item of the same type stands in, so every attribute
		// that differs from its default is reported.
		if (compareState == null && !renderingContext.isCreation()) {
			// populate an empty work item as comparison work item if none was provided
			try {
				compareState = initEmptyComparestate(currentState, workItemServer);
			} catch (TeamRepositoryException e) {
				if (!renderingContext.isCreation()) {
					throw e;
				}
			}
		}

		List<IAttribute> attributeList = buildSortedAttributeList(workItemServer, currentState, compareState,
				renderingContext);

		for (IAttribute attribute : attributeList) {
			try {
				String attrHtml = getChangePresentation(attribute).getChangeHTML(fLinkDetector,
						renderingContext.fLocalizationContext, attribute, compareState, currentState, renderingContext.isCreation(),
						renderingContext.fAuditableServer);
				if (attrHtml.length() > 0) {
					// The whole buffer, including whatever the caller already put in it, is kept
					// under 32768 characters. If an attribute's HTML would cross that limit, a
					// short row saying the details were omitted replaces it. If even that row does
					// not fit, the attribute is skipped. For example, with 32000 characters
					// already present, a 1000-character attribute (total 33000) is replaced, while
					// a later 500-character one (total 32500) is still appended.
					if (textBuf.length() + attrHtml.length() < 32768) {
						textBuf.append(attrHtml);
					} else {
						// The display name is escaped as plain text before it goes into the HTML
						// row.
						attrHtml = new StringBuilder("<tr><td>") //$NON-NLS-1$
								.append(XMLString.createFromPlainText(attribute.getDisplayName()).getXMLText())
								.append("&nbsp;").append("</td><td align=\"center\"><i>") //$NON-NLS-1$ //$NON-NLS-2$
								.append(Messages.getString(renderingContext.fLocalizationContext,
										"ChangePresentation.OMITTING_OVERLONG_DETAILS")).append("</i></td></tr>") //$NON-NLS-1$ //$NON-NLS-2$
						.toString();
						if (textBuf.length() + attrHtml.length() < 32768) {
							textBuf.append(attrHtml);
						}
					}
				}
			} catch (TeamRepositoryException e) {
				FoundationLog
						.getLog(ChangePresentation.class)
						.error(Messages
								.getServerString("ChangePresentation.ERROR_IN_COMPUTING_CHANGE_PRESENTATIONS"), e); //$NON-NLS-1$
			}
		}
	}

	private static class SummaryChangePresentation extends PrimitiveTypeChangePresentation {
		/**
		 * Matches <br>, <br/>, <p>, <p/> in either case, allowing one extra character before the
		 * optional slash (as in "<br />"). A tag with attributes, such as "<br class=x>", is left
		 * alone. Matches are removed without a space, so "a<br/>b" becomes "ab".
		 */
		private Pattern fNewlinePattern = Pattern.compile("<[bB][rR].?/?>|<[pP].?/?>"); //$NON-NLS-1$

		protected String convertToString(LocalizationContext lc, Object value) {
			String ret = super.convertToString(lc, value);
			return fNewlinePattern.matcher(ret).replaceAll(""); //$NON-NLS-1$
		}
	}

	/**
	 * Computes plain text describing the changes made to a work item.
	 * Iterates through the set of attributes and appends the change text
	 * of each attribute for which there was a change.
	 *
	 * @param lc
	 *            The resource bundle to be used for locale-sensitive strings, not null.
	 * @param textBuf
	 *            The output string, nonnull.
	 * @param accessService
	 *            The repository service access, nonnull.
	 * @param currentState
	 *            The new work item, nonnull.
	 * @param compareState
	 *            The old work item, can be null.
	 * @param isCreation
	 *            whether the text is supposed to be generated for a creation situation
	 * @return the set of attribute identifiers for which changes were added
	 * @throws TeamRepositoryException
	 */
	public Set<String> getChangeText(LocalizationContext lc, StringBuilder textBuf, IAuditableServer accessService,
			IWorkItem currentState, IWorkItem compareState, boolean isCreation) throws TeamRepositoryException {

		Set<String> changedAttributeIdentifiers = new HashSet<String>();

		IWorkItemServer workItemServer = (IWorkItemServer) accessService.getService(IWorkItemServer.class);

		// Unlike the HTML path, an empty comparison state is always built here, whatever
		// isCreation says, and a missing type always propagates as an exception.
		if (compareState == null) {
			// populate an empty work item as comparison work item if none was provided
			compareState = initEmptyComparestate(currentState, workItemServer);
		}

		// compareState is non-null at this point, so the attribute list is built outside creation
		// context; isCreation only reaches the presenters.
		List<IAttribute> attributeList = buildSortedAttributeList(accessService, workItemServer, currentState,
				compareState, isCreation);

		for (IAttribute attribute : attributeList) {
			String textChange = getChangePresentation(attribute).getChangeText(lc, attribute, compareState,
					currentState, isCreation, accessService);
			// An identifier is recorded only when non-empty text was actually appended for it.
			if (textChange != null && textChange.length() > 0) {
				textBuf.append(textChange);
				changedAttributeIdentifiers.add(attribute.getIdentifier());
			}
		}

		return changedAttributeIdentifiers;
	}

	/**
	 * Lookup order matters. An identifier entry overrides the type entry, so modified and
	 * modifiedBy are suppressed whatever their type. Enumeration lists are checked before generic
	 * lists. The result is never null; unmatched attributes get the empty presenter.
	 */
	public IChangePresentation getChangePresentation(IAttribute attr) {
		IChangePresentation p = fAttributeToPresentation.get(attr.getIdentifier());
		if (p == null) {
			p = fTypeToPresentation.get(attr.getAttributeType());
		}
		if (p == null && AttributeTypes.isEnumerationAttributeType(attr.getAttributeType())) {
			p = fEnumerationChangePresentation;
		}
		if (p == null && AttributeTypes.isEnumerationListAttributeType(attr.getAttributeType())) {
			p = fEnumerationListChangePresentation;
		}
		if (p == null && AttributeTypes.isListAttributeType(attr.getAttributeType())) {
			p = fGenericListChangePresentation;
		}
		if (p == null && AttributeTypes.isItemAttributeType(attr.getAttributeType())) {
			p = fGenericChangePresentation;
		}
		if (p == null) {
			p = fEmptyPresenter;
		}
		return p;
	}

	private HashMap<String, IChangePresentation> fTypeToPresentation = new HashMap<String, IChangePresentation>();
	private HashMap<String, IChangePresentation> fAttributeToPresentation = new HashMap<String, IChangePresentation>();
	private Map<String, Integer> fAttributePriorities = new HashMap<String, Integer>();

	private IChangePresentation fPrimitiveTypeChangePresentation = new PrimitiveTypeChangePresentation();
	private EnumerationChangePresentation fEnumerationChangePresentation = new EnumerationChangePresentation();
	private EnumerationListChangePresentation fEnumerationListChangePresentation = new EnumerationListChangePresentation();
	private IChangePresentation fGenericChangePresentation = new GenericChangePresentation();
	private IChangePresentation fGenericListChangePresentation = new GenericListChangePresentation();
	private IChangePresentation fEmptyPresenter = new EmptyChangePresentation();

	final LinkDetector fLinkDetector;

	/**
	 * Field initializers run before this body, so the shared generic and empty presenters are
	 * already set when they are stored below.
	 */
	private ChangePresentation() {
		// presentations by attribute identifier
		fAttributeToPresentation.put(IWorkItem.STATE_PROPERTY, new StateChangePresentation());
		fAttributeToPresentation.put(IWorkItem.RESOLUTION_PROPERTY, new ResolutionChangePresentation());
		fAttributeToPresentation.put(IWorkItem.SUMMARY_PROPERTY, new SummaryChangePresentation());
		fAttributeToPresentation.put(IWorkItem.PROJECT_AREA_PROPERTY, fGenericChangePresentation);
		fAttributeToPresentation.put(IItem.CONTEXT_ID_PROPERTY, new SecurityContextChangePresentation());
		fAttributeToPresentation.put(IWorkItem.MODIFIED_PROPERTY, fEmptyPresenter);
		fAttributeToPresentation.put(IWorkItem.MODIFIED_BY_PROPERTY, fEmptyPresenter);

		// presentations by attribute type
		fTypeToPresentation.put("smallString", fPrimitiveTypeChangePresentation); //$NON-NLS-1$
		fTypeToPresentation.put("mediumString", fPrimitiveTypeChangePresentation); //$NON-NLS-1$
		fTypeToPresentation.put("string", fPrimitiveTypeChangePresentation); //$NON-NLS-1$
		fTypeToPresentation.put("mediumHtml", fPrimitiveTypeChangePresentation); //$NON-NLS-1$
		fTypeToPresentation.put("html", fPrimitiveTypeChangePresentation); //$NON-NLS-1$
		fTypeToPresentation.put("integer", fPrimitiveTypeChangePresentation); //$NON-NLS-1$
		fTypeToPresentation.put("long", fPrimitiveTypeChangePresentation); //$NON-NLS-1$
		fTypeToPresentation.put("boolean", fPrimitiveTypeChangePresentation); //$NON-NLS-1$
		fTypeToPresentation.put("decimal", new FormattedNumberChangePresentation()); //$NON-NLS-1$
		fTypeToPresentation.put("timestamp", new TimestampChangePresentation()); //$NON-NLS-1$
		fTypeToPresentation.put("interval", new IterationChangePresentation()); //$NON-NLS-1$
		fTypeToPresentation.put("comments", new CommentsChangePresentation()); //$NON-NLS-1$
		fTypeToPresentation.put("type", new WorkItemTypeChangePresentation()); //$NON-NLS-1$
		fTypeToPresentation.put("approvals", new ApprovalChangePresentation()); //$NON-NLS-1$
		fTypeToPresentation.put("duration", new DurationChangePresentation()); //$NON-NLS-1$
		// Tags get their own list presenter instance rather than the shared generic one.
		fTypeToPresentation.put("tags", new GenericListChangePresentation()); //$NON-NLS-1$
		fTypeToPresentation.put("eSignature", new ESignatureTypeChangePresentation()); //$NON-NLS-1$
		fTypeToPresentation.put("wiki", fPrimitiveTypeChangePresentation); //$NON-NLS-1$

		// priority list
		fAttributePriorities.put(IWorkItem.SUMMARY_PROPERTY, 1);
		fAttributePriorities.put(IWorkItem.STATE_PROPERTY, 2);
		fAttributePriorities.put(IWorkItem.RESOLUTION_PROPERTY, 3);
		fAttributePriorities.put(IWorkItem.DESCRIPTION_PROPERTY, 4);
		fAttributePriorities.put(IWorkItem.TYPE_PROPERTY, 5);
		fAttributePriorities.put(IWorkItem.SEVERITY_PROPERTY, 6);
		fAttributePriorities.put(IWorkItem.FOUND_IN_PROPERTY, 7);
		fAttributePriorities.put(IWorkItem.PROJECT_AREA_PROPERTY, 8);
		fAttributePriorities.put(IWorkItem.CATEGORY_PROPERTY, 9);
		fAttributePriorities.put(IWorkItem.TAGS_PROPERTY, 10);
		fAttributePriorities.put(IWorkItem.OWNER_PROPERTY, 11);
		fAttributePriorities.put(IWorkItem.PRIORITY_PROPERTY, 12);
		fAttributePriorities.put(IWorkItem.TARGET_PROPERTY, 13);
		fAttributePriorities.put(IWorkItem.DURATION_PROPERTY, 14);
		fAttributePriorities.put(IWorkItem.DUE_DATE_PROPERTY, 15);
		fAttributePriorities.put(IWorkItem.COMMENTS_PROPERTY, 16);
		// This key is a plain string, not an IWorkItem property constant, so it only applies to an
		// attribute whose identifier is exactly "eSignature".
		fAttributePriorities.put("eSignature", 17); //$NON-NLS-1$

		boolean terminateLinks = true;
		fLinkDetector = TextLinkDetectorManager.getDefault().createLinkDetector(terminateLinks);
	}

	/**
	 * Lazily created under the class lock, so all callers share one instance and its link
	 * detector. The lookup maps are only filled in the constructor.
	 */
	public static synchronized ChangePresentation getInstance() {
		if (fgInstance == null)
			fgInstance = new ChangePresentation();
		return fgInstance;
	}

	/**
	 * Computes HTML output for news items or e-mail notifications which
	 * presents changes made to a work item. Delegates to {@link #getChangeHTML(StringBuilder, IWorkItem, IWorkItem, ChangePresentationRenderingContext)}
	 * with a fresh instance of ChangePresentationRenderingContext, which is in
	 * creation context when no old work item state is given.
	 *
	 * @param lc
	 *            The resource bundle to be used for locale-sensitive strings, not null.
	 * @param textBuf
	 *            The output, not null.
	 * @param accessService
	 *            The repository service access, not null.
	 * @param currentState
	 *            The new work item state, not null.
	 * @param compareState
	 *            The old work item state, may be null.
	 * @param isCreation
	 *            not used; the creation context is derived from <code>compareState</code>
	 */
	public void getChangeHTML(LocalizationContext lc, StringBuilder textBuf, IAuditableServer accessService,
			IWorkItem currentState, IWorkItem compareState, boolean isCreation) throws TeamRepositoryException {
		ChangePresentationRenderingContext renderingContext = new ChangePresentationRenderingContext(lc, accessService,
				compareState == null);
		getChangeHTML(textBuf, currentState, compareState, renderingContext);
	}

	/**
	 * Creates an empty work item of the same type as the given work item, to be
	 * used as comparison state.
	 * 
	 * @param newWorkitem the work item
	 * @param workItemServer the work item server
	 * @return an empty work item of the same type
	 * @throws TeamRepositoryException if the type can't be found or the work item can't be created
	 */
	private static IWorkItem initEmptyComparestate(IWorkItem newWorkitem, IWorkItemServer workItemServer)
			throws TeamRepositoryException {
		// The type is looked up in the current work item's project area.
		IWorkItemType workItemType = workItemServer.findWorkItemType(newWorkitem.getProjectArea(), newWorkitem
				.getWorkItemType(), null);
		if (workItemType == null) {
			throw new TeamRepositoryException("Couldn't find work item type"); //$NON-NLS-1$
		}
		IWorkItem compareState = workItemServer.createWorkItem2(workItemType);
		if (compareState == null) {
			throw new TeamRepositoryException("Error while creating empty workitem compare state"); //$NON-NLS-1$
		}
		return compareState;
	}

	/**
	 * Builds the sorted list of relevant attributes using a fresh rendering
	 * context, which is in creation context when <code>oldWorkItem</code> is null.
	 */
	List<IAttribute> buildSortedAttributeList(IAuditableServer accessService, IWorkItemServer workItemServer,
			IWorkItem newWorkItem, IWorkItem oldWorkItem, boolean isCreation) throws TeamRepositoryException {

		// The isCreation argument is not used; creation is derived from oldWorkItem. A fresh
		// context means nothing cached by earlier calls is reused, and no localization context is
		// set.
		ChangePresentationRenderingContext renderingContext = new ChangePresentationRenderingContext(null,
				accessService, oldWorkItem == null);
		return buildSortedAttributeList(workItemServer, newWorkItem, oldWorkItem, renderingContext);
	}

	/**
	 * Builds a list of relevant work item attributes, i.e. the non-internal
	 * attributes of both work items, sorted by priority.
	 *
	 * @param workItemServer
	 *            The work item service, nonnull.
	 * @param currentWorkItem
	 *            The new work item, nonnull.
	 * @param compareWorkItem
	 *            The old work item, may be null.
	 * @param renderingContext
	 *            The rendering context caching the resolved attributes, nonnull.
	 * @return A sorted list of relevant attributes in the given comparison context.
	 * @throws TeamRepositoryException
	 */
	List<IAttribute> buildSortedAttributeList(IWorkItemServer workItemServer, IWorkItem currentWorkItem,
			IWorkItem compareWorkItem, ChangePresentationRenderingContext renderingContext)
			throws TeamRepositoryException {
		// Built-in attributes come from the current work item's project area only. Custom
		// attributes come from both states, so a custom attribute present only in the old state is
		// still compared.
		ItemHandleAwareHashSet<IAttributeHandle> attributeSet = new ItemHandleAwareHashSet<IAttributeHandle>();
		attributeSet.addAll(workItemServer.findBuiltInAttributes(currentWorkItem.getProjectArea(), null));
		attributeSet.addAll(currentWorkItem.getCustomAttributes());
		if (compareWorkItem != null) {
			attributeSet.addAll(compareWorkItem.getCustomAttributes());
		}
		return resolveAttributes(attributeSet, renderingContext);
	}

	private List<IAttribute> resolveAttributes(ItemHandleAwareHashSet<IAttributeHandle> attributeSet,
			ChangePresentationRenderingContext renderingContext) throws TeamRepositoryException {
		// check if we can use our previously cached attributes: the sizes must
		// match and every handle must have the same state as the cached one
		boolean useSavedAttributes = renderingContext.fFilteredAttributes != null
				&& renderingContext.fAllAttributesMap.size() == attributeSet.size();
		if (useSavedAttributes) {
			for (Iterator iterator = attributeSet.iterator(); iterator.hasNext();) {
				IItemHandle itemHandle = (IItemHandle) iterator.next();
				IItemHandle savedItemHandle = renderingContext.fAllAttributesMap.get(itemHandle);
				if (savedItemHandle == null || !savedItemHandle.sameStateId(itemHandle)) {
					// reject cache
					useSavedAttributes = false;
					break;
				}
			}
		}

		if (useSavedAttributes) {
			// use previously cached attributes
			return renderingContext.fFilteredAttributes;
		}

		// fetch new instances and cache them, repopulating the entire map
		renderingContext.clearAttributeCache();

		List<IAttribute> allAttributes = renderingContext.fAuditableServer.resolveAuditablesPermissionAware(
				attributeSet.toList(), ItemProfile.createFullProfile(IAttribute.ITEM_TYPE), null);

		List<IAttribute> filteredAttributes = new ArrayList<IAttribute>();
		for (IAttribute attribute : allAttributes) {
			// Null results are dropped; they are neither cached nor listed.
			if (attribute != null) {
				renderingContext.fAllAttributesMap.put(attribute.getItemHandle(), attribute);
				if (!attribute.isInternal()) {
					filteredAttributes.add(attribute);
				}
			}
		}

		// Attributes with a priority come first, in ascending order. Those without one follow.
		// Collections.sort is stable, so unprioritized attributes keep their resolution order. For
		// example, summary (1) precedes state (2), and any custom attribute follows comments (16).
		Collections.sort(filteredAttributes, new Comparator<IAttribute>() {
			public int compare(IAttribute o1, IAttribute o2) {
				Integer i1 = fAttributePriorities.get(o1.getIdentifier());
				Integer i2 = fAttributePriorities.get(o2.getIdentifier());
				if (i1 == null && i2 == null) {
					return 0;
				}
				if (i1 == null && i2 != null) {
					return 1;
				}
				if (i1 != null && i2 == null) {
					return -1;
				}
				return i1.compareTo(i2);
			}
		});

		// The list is cached only after sorting, so a cache hit returns it already ordered.
		renderingContext.fFilteredAttributes = filteredAttributes;

		return filteredAttributes;
	}

	/**
	 * Reports no change for any input and renders an empty value. Mapping an attribute or type
	 * here hides it from the output.
	 */
	public static class EmptyChangePresentation extends DefaultChangePresentation {

		protected String getValue(LocalizationContext lc, IAuditableServer accessService, IWorkItem workItem,
				IAttribute attribute) throws TeamRepositoryException {
			return ""; //$NON-NLS-1$
		}

		protected boolean changed(IAuditableServer accessService, IAttribute attribute, IWorkItem compareState,
				IWorkItem currentState, boolean isCreation) throws TeamRepositoryException {
			return false;
		}
	}

}
