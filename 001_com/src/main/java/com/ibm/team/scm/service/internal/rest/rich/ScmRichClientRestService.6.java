package com.ibm.team.scm.service.internal.rest.rich;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesReport;
import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.rich.rest.dto.RichRestDTOFactory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentHistory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangesReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmFolderEntryReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmFolderEntryReportList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePath;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePathList;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.rest.IScmRichClientRestService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.operations.DetermineAncestorHintsOperation;
import com.ibm.team.scm.service.internal.rest.RestServiceUtil;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.ScmConsolidatedChangesUtil;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ScmRichClientRestService extends AbstractScmService implements IScmRichClientRestService {
    
	public ScmFolderEntryReportList getVersionableChildren(final ParmsGetVersionableChildren parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new IllegalArgumentException();
		}
		IComponentHandle ch = null;
		// The component is optional at this stage; the call to isValidContext below decides
		// whether a null component is acceptable for the given context. A malformed UUID is
		// reported as a TeamRepositoryException.
		if (parms.componentItemId != null) {
			try {
				ch = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.componentItemId), null);
			} catch (IllegalArgumentException iae) {
				throw new TeamRepositoryException(iae);
			}
		}
		final IComponentHandle componentHandle = ch;
		final IManagedItemHandle context = (IManagedItemHandle)extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
		if (!isValidContext(context, componentHandle)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		final IVersionableHandle[] versionableItems = processVersionableItems(parms.versionableItemTypes, parms.versionableItemNamespaces, parms.versionableItemIds);
		final String fileNameOrPattern = parms.fileNameOrPattern;
		final boolean isNameCaseSensitive = parms.isNameCaseSensitive;
		// Local variables are copied into finals so the anonymous runnable can capture them. The
		// handles are built outside the transaction, and all fetching happens inside it.
		return runInTransaction(true, new IScmTransactionContextRunnable<ScmFolderEntryReportList>() {
			public ScmFolderEntryReportList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				ServiceConfigurationProvider scp = createSCP(context, componentHandle, rtc);
				return getVersionableChildren(scp, componentHandle, versionableItems, fileNameOrPattern, isNameCaseSensitive, rtc);
			}
		}, null);
	}
	
	public ScmVersionablePathList getVersionables(final ParmsGetVersionables parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new IllegalArgumentException();
		}
		// Every path must be non-empty and absolute. A null paths array, or a null element in it,
		// fails here with a NullPointerException.
		for (int i = 0; i < parms.paths.length; i++) {
			if (parms.paths[i].isEmpty()) {
				throw new IllegalArgumentException("path must not be empty");
			}
			if (!parms.paths[i].startsWith("/")) {
				throw new IllegalArgumentException("path must have a leading slash");
			}
		}
		IComponentHandle ch = null;
		if (parms.componentItemId != null) {
			try {
				ch = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.componentItemId), null);
			} catch (IllegalArgumentException iae) {
				throw new TeamRepositoryException(iae);
			}
		}
		final IComponentHandle componentHandle = ch;
		final IManagedItemHandle context = (IManagedItemHandle)extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
		if (!isValidContext(context, componentHandle)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		return runInTransaction(true, new IScmTransactionContextRunnable<ScmVersionablePathList>() {
			public ScmVersionablePathList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				ServiceConfigurationProvider scp = createSCP(context, componentHandle, rtc);
				return getVersionables(scp, componentHandle, parms.paths, rtc);
			}
		}, null);
	}
	
	private ServiceConfigurationProvider createSCP(IManagedItemHandle context, IComponentHandle component, ScmTransactionContext rtc) throws TeamRepositoryException {
		// For a baseline set, this selects the member baseline whose component matches the
		// requested one. If no baseline matches, control falls through to the
		// IllegalStateException at the end.
		if (context.getItemType().equals(IBaselineSet.ITEM_TYPE)) {
			IBaselineSet baselineSet = (IBaselineSet)rtc.fetchLatest(context);
			IRepositoryItemService repoItemService = rtc.service(IRepositoryItemService.class);
			Collection<IBaselineHandle> baselines = baselineSet.getBaselines();
			IItem[] items = repoItemService.fetchItems(baselines.toArray(new IBaselineHandle[baselines.size()]), null);
			IBaseline baseline = null;
			for (int i = 0; i < items.length; i++) {
				baseline = (IBaseline)items[i];
				if (baseline.getComponent().sameItemId(component)) {
					return ServiceConfigurationProvider.FACTORY.create(baseline);
				}
			}
		} else if (context.getItemType().equals(IBaseline.ITEM_TYPE)) {
			return ServiceConfigurationProvider.FACTORY.create((IBaselineHandle)context);
		} else if(context.getItemType().equals(IWorkspace.ITEM_TYPE)) {
			return ServiceConfigurationProvider.FACTORY.create((IWorkspaceHandle)context, component);
		} else if (context.getItemType().equals(ScmFactory.eINSTANCE.createChangeHistoryHandle().getItemType())) {
			return ServiceConfigurationProvider.FACTORY.create((ChangeHistoryHandle)context);
		}
		// Reached when the context type is not one of the supported ones, or when a baseline set
		// has no baseline for the component.
		throw new IllegalStateException();
	}
	
	private ScmFolderEntryReportList getVersionableChildren(ServiceConfigurationProvider scp, IComponentHandle componentHandle, IVersionableHandle[] versionableHandles, String fileNameOrPattern, boolean isNameCaseSensitive, ScmTransactionContext rtc) throws TeamRepositoryException {
		IScmService scmService = rtc.service(IScmService.class);
		IVersionable[] items = scmService.configurationFetch(scp, versionableHandles, null, null, null);
		Map<Integer, Integer> indexMap = NewCollection.hashMap();
		Collection<IFolder> folders = NewCollection.arrayList();
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && items[i] instanceof IFolder 
					&& !items[i].getStateId().equals(ItemUtil.DELETED_UUID)) {
				// Records where each folder from items ended up in the compacted folders list.
				// This lets the second loop find its report in entryReport, which follows the
				// order of folders rather than items.
				indexMap.put(i, folders.size());
				folders.add((IFolder)items[i]);
			}
		}
		String regExStr = null;
		if (fileNameOrPattern != null) {
			regExStr = getRegEx(fileNameOrPattern, isNameCaseSensitive);
		}
		// Only the first client locale is passed on when the children are built.
		Locale locale = (Locale)getClientLocales().nextElement();
		FolderEntryReport[] entryReport = scmService.configurationChildEntriesMultiple(scp, folders.toArray(new IFolder[folders.size()]), null, null);
		ScmFolderEntryReportList result = RichRestDTOFactory.eINSTANCE.createScmFolderEntryReportList();
		// Adds exactly one report for every requested handle, in request order, so the client can
		// match results by index. Null, deleted and non-folder items get an empty entry map.
		for (int i = 0; i < items.length; i++) {
			ScmFolderEntryReport resultEntry = RichRestDTOFactory.eINSTANCE.createScmFolderEntryReport();
			result.getFolderEntryReports().add(resultEntry);
			if (indexMap.containsKey(i)) {
				int resultIndex = indexMap.get(i);
				List<IVersionable> children = RestServiceUtil.getChildrenFromFolderEntryReport(entryReport[resultIndex], scmService, locale);
				Map<String, IVersionable> entryMap = resultEntry.getEntries();
				for (Iterator iterator = children.iterator(); iterator.hasNext();) {
					IVersionable versionable = (IVersionable)iterator.next();
					// The name filter only applies to non-folder children, so subfolders are
					// always listed whatever the pattern. Entries are keyed by name, so a later
					// child with the same name replaces an earlier one.
					if (fileNameOrPattern != null && !(versionable instanceof IFolderHandle)) {
						filterFileName(regExStr, isNameCaseSensitive, entryMap, versionable);
					} else {
						entryMap.put(versionable.getName(), versionable);
					}
				}
			}
		}
		return result;
	}
	
	private void filterFileName(String regExStr, boolean isNameCaseSensitive,
			Map<String, IVersionable> entryMap, IVersionable versionable) {
		if (isFilePatternMatching(regExStr, isNameCaseSensitive, versionable.getName())) {
			entryMap.put(versionable.getName(), versionable);
		}
	}
	
	/**
	 * Matches against the whole name, not a substring, because String.matches needs the full
	 * string to match. When matching is case-insensitive, only the name is lowercased here; the
	 * regex is assumed to be lowercased already by getRegEx.
	 */
	private boolean isFilePatternMatching(String regExStr,
			boolean isNameCaseSensitive, String versionableName) {
		if (isNameCaseSensitive) {
			return versionableName.matches(regExStr);
		}
		return versionableName.toLowerCase().matches(regExStr);
	}
	
	/**
	 * Converts a wildcard name into a Java regular expression: '*' becomes ".*", '?' becomes ".",
	 * and every other run of characters is wrapped in \Q...\E so it matches literally. For
	 * example, "a.b*" becomes "\Qa.b\E.*", so the dot in "a.b" is not treated as a wildcard.
	 */
	private String getRegEx(String fileNameOrPattern, boolean isNameCaseSensitive) {
		Pattern regex = Pattern.compile("[^*?]+|(\\*)|(\\?)");
		// The pattern is lowercased by default so that it lines up with the lowercased names in
		// isFilePatternMatching. For case-sensitive matching the matcher is then rebuilt over the
		// text exactly as given.
		Matcher m = regex.matcher(fileNameOrPattern.toLowerCase());
		if (isNameCaseSensitive) {
			m = regex.matcher(fileNameOrPattern);
		}
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			if (m.group(1) != null) m.appendReplacement(b, ".*");
			else if (m.group(2) != null) m.appendReplacement(b, ".");
			else m.appendReplacement(b, "\\\\Q" + m.group(0) + "\\\\E");
		}
		m.appendTail(b);
		String replacedFilename = b.toString();
		return replacedFilename;
	}
	
	private ScmVersionablePathList getVersionables(ServiceConfigurationProvider scp, IComponentHandle componentHandle, String[] paths, ScmTransactionContext rtc) throws TeamRepositoryException {
		IScmService scmService = rtc.service(IScmService.class);
		IRepositoryItemService repoItemService = rtc.service(IRepositoryItemService.class);
		IComponent component = (IComponent)repoItemService.fetchItem(componentHandle, null);
		ScmVersionablePathList result = RichRestDTOFactory.eINSTANCE.createScmVersionablePathList();
		IFolderHandle rootFolderHandle = component.getRootFolder();
		// Paths are resolved starting from the component's root folder, so componentHandle must
		// not be null here.
		for (int i = 0; i < paths.length; i++) {
			IPath path = new Path(paths[i]);
			String[] segments = path.segments();
			// url decode each segment
			for (int j = 0; j < segments.length; j++) {
				String s = segments[j];
				segments[j] = RestServiceUtil.urlDecodeUtf8(s);
			}
			IVersionableHandle vh = scmService.configurationResolvePath(scp, rootFolderHandle, segments, null, null);
			ScmVersionablePath scmPath = RichRestDTOFactory.eINSTANCE.createScmVersionablePath();
			// If a path does not resolve, its entry is still returned, carrying the decoded
			// segments but no versionable, so the result list stays the same length as the
			// request.
			if (vh != null) {
				scmPath.setVersionable(vh);
			}
			scmPath.getSegments().addAll(Arrays.asList(segments));
			result.getPaths().add(scmPath);
		}
		return result;
	}
	
	public ScmConsolidatedChangesReport postGetConsolidatedChanges(final ParmsGetConsolidatedChanges parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return runInTransaction(true, new IScmTransactionContextRunnable<ScmConsolidatedChangesReport>() {
			public ScmConsolidatedChangesReport run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				IScmService scmService = rtc.service(IScmService.class);
				IChangeSetHandle[] changeSets = asChangeSetHandles(parms.changeSetIds);
				IPagedFetchDescriptor pageDescriptor = ScmConsolidatedChangesUtil.createPagedFetchDescriptor(parms.pageSize, parms.nextPageDescriptor);
				IConsolidatedChangesReport componentReport = scmService.getConsolidatedChanges(changeSets, pageDescriptor, monitorHandle);
				return ScmConsolidatedChangesUtil.fillConsolidatedResults(componentReport);
			}
		}, null);
	}
	
	public ScmConsolidatedChangeSetsPathReport postGetConsolidatedParentPaths(final ParmsConsolidatedParentPaths parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parms.parentIds == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		final IContextHandle contextHandle;
		// The context is optional here. When it is given, it must resolve to an IContextHandle;
		// otherwise an error names the namespace and type that were supplied.
		if (parms.contextItemId != null) {
			IItemHandle extractedHandle = extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
			if (!(extractedHandle instanceof IContextHandle)) {
				throw new TeamRepositoryException(new IllegalArgumentException(NLS.bind("Unsupported context type provided: {0}.{1}", parms.contextItemNamespace, parms.contextItemType)));
			}
			contextHandle = (IContextHandle)extractedHandle;
		} else {
			contextHandle = null;
		}
		// parentIds must not be null, because it was checked above. Each element is converted by
		// extractUuid before the transaction starts.
		final UUID[] parentIds = new UUID[parms.parentIds.length];
		for (int i = 0; i < parms.parentIds.length; i++) {
			parentIds[i] = extractUuid(parms.parentIds[i]);
		}
		// A null changedParentIds array is treated as empty. Each ID becomes a folder handle.
		final IVersionableHandle[] changedParents = new IVersionableHandle[parms.changedParentIds != null ? parms.changedParentIds.length : 0];
		for (int i = 0; i < changedParents.length; i++) {
			changedParents[i] = (IVersionableHandle)IFolder.ITEM_TYPE.createItemHandle(extractUuid(parms.changedParentIds[i]), null);
		}
		final IChangeSetHandle[] changeSets = asChangeSetHandles(parms.changeSetIds);
		return runInTransaction(true, new IScmTransactionContextRunnable<ScmConsolidatedChangeSetsPathReport>() {
			public ScmConsolidatedChangeSetsPathReport run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				IScmService scmService = rtc.service(IScmService.class);
				IConsolidatedChangeSetsPathReport pathReport = scmService.calculateParentPaths(contextHandle, changeSets, parentIds, changedParents, monitorHandle);
				ScmConsolidatedChangeSetsPathReport result = ScmConsolidatedChangesUtil.fillConsolidatedPathReport(pathReport);
				return result;
			}
		}, null);
	}
	
	/**
	 * Returns null when changeSetIds is null, and an empty array when it is empty. A malformed ID
	 * is rethrown as a TeamRepositoryException.
	 */
	private IChangeSetHandle[] asChangeSetHandles(String[] changeSetIds) throws TeamRepositoryException {
		IChangeSetHandle[] handles = null;
		if (changeSetIds != null)
			try {
				handles = new IChangeSetHandle[changeSetIds.length];
				for (int i = 0; i < handles.length; i++) {
					UUID id = UUID.valueOf(changeSetIds[i]);
					handles[i] = (IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(id, null);
				}
			} catch (IllegalArgumentException iae) {
				throw new TeamRepositoryException(iae);
			}
		return handles;
	}
	
	public ScmComponentHistory getComponentHistory(ParmsGetComponentHistory parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		final IManagedItemHandle context = (IManagedItemHandle)extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
		final String componentId = parms.componentItemId;
		final IComponentHandle componentHandle = asComponentHandle(componentId);
		if (!isValidContext(context, componentHandle)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// desiredPageSize cannot be less than 0 (0 selects the default page size)
		if (parms.desiredPageSize < 0) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// enforce page size ceiling
		
		int MAX = Integer.MAX_VALUE;
		// The MaxHistorySize property is only read when more than 1024 entries are requested.
		// Otherwise the cap stays at Integer.MAX_VALUE and the request is used as given. For
		// example, a request for 5000 with the property unset or not a number is capped at 1024.
		// With the property set to 3000, the same request is capped at 3000.
		String prop = System.getProperty("com.ibm.team.scm.service.internal.utils.MaxHistorySize");
		if (parms.desiredPageSize > 1024) {
			if (prop != null && !prop.isEmpty()) {
				try {
					 MAX = Integer.parseInt(prop);
				} catch (NumberFormatException e) {
					MAX = 1024;
				}
			} else {
				MAX = 1024;
			}
		}
		
		// A page size of 0 selects 100. For example, 0 gives 100, 500 gives 500, and 2000 gives
		// min(2000, MAX).
		final int pageSize = Math.min((parms.desiredPageSize <= 0) ? 100 : parms.desiredPageSize, MAX);
		
		final boolean useModel = false;
		
		return runInTransaction(true, new ComponentHistoryRunnable(componentId, componentHandle, useModel, pageSize, context), null);
	}
	
	/**
	 * Holds a history hash together with either a live component entry or a baseline. isLive is
	 * true only when an entry is present, and isSane is false only when neither an entry nor a
	 * baseline is present.
	 */
	protected static class HashPlus {
		private final String hash;
		private final ComponentEntry entry;
		private final IBaselineHandle baseline;
		
		public String getHash() {
			return hash;
		}
		
		protected ComponentEntry getEntry() {
			return entry;
		}
		
		protected IBaselineHandle getBaseline() {
			return baseline;
		}
		
		public boolean isLive() {
			if (getEntry() != null) return true;
			return false;
		}
		
		public boolean isSane() {
			if (getEntry() == null && getBaseline() == null) return false;
			return true;
		}
		
		public HashPlus(String h, ComponentEntry e, IBaselineHandle b) {
			hash = h;
			entry = e;
			baseline = b;
		}
	}
	
	/**
	 * A live component entry takes priority. Otherwise the configuration is rebuilt from the hash
	 * using the history graph.
	 */
	protected static ConfigurationHandle getConfiguration(ScmTransactionContext rtc, HashPlus hashPlus) throws TeamRepositoryException {
		if (hashPlus.getEntry() != null) return rtc.getConfigForComponentEntry(hashPlus.getEntry());
		return HistoryGraphUtil.buildConfiguration(hashPlus.isLive(), hashPlus.getHash(), hashPlus.isSane(), rtc);
	}
	
	private DetermineAncestorHintsOperation.HistoryTriple createHistoryTriple(ScmTransactionContext rtc, HashPlus hashPlus) throws TeamRepositoryException {
		ConfigurationHandle config = getConfiguration(rtc, hashPlus);
		return new DetermineAncestorHintsOperation.HistoryTriple(hashPlus.getHash(), getHistorySource(hashPlus), config);
	}
	
	

	/**
	 * Must stay consistent with getConfiguration: an entry means COMPONENT_ENTRY, and anything
	 * else means HISTORY_GRAPH_NODE.
	 */
	private DetermineAncestorHintsOperation.HistorySource getHistorySource(HashPlus hashPlus) {
		if (hashPlus.getEntry() != null) return DetermineAncestorHintsOperation.HistorySource.COMPONENT_ENTRY;
		return DetermineAncestorHintsOperation.HistorySource.HISTORY_GRAPH_NODE;
	}
    
}
