/*
 * Serves the setup wizard's description as JSON over HTTP GET. A request carrying pageId gets a
 * single step built from that page's descriptor, and it must also carry stepNumber. Any other
 * request gets the whole wizard: application details, the ordered steps for the requested client
 * filter set, and any run-last steps. Step order comes from each descriptor's after/before targets
 * for the current server mode, arranged by getSetupPageDescriptors and addSetupPageLineage. Both
 * descriptor registries are created and started in activate and released in deactivate, and
 * request handling reads them in between.
 */
package com.ibm.team.repository.service.internal.setup;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.setup.internal.FilterSet;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.compatibility.contributor.internal.IContributorSynchronizerRestService;
import com.ibm.team.repository.service.internal.setup.nls.Messages;
import com.ibm.team.repository.service.setup.ApplicationSetupDescriptorExtensionRegistry;
import com.ibm.team.repository.service.setup.ApplicationSetupElementDescriptor;
import com.ibm.team.repository.service.setup.ISetupPageDescriptor;
import com.ibm.team.repository.service.setup.SetupPageDescriptorExtensionRegistry;
import com.ibm.team.repository.service.setup.SetupPageElementDescriptor;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class SetupWizardDescriptorService extends TeamRawService implements ISetupWizardDescriptorService {

	/**
	 * Proxy steps point their url at this path with pageId and stepNumber query parameters, so the
	 * client's later fetch lands in the single-page branch of perform_GET.
	 */
	private static final String SETUP_WIZARD_SERVICE_URL = "/service/com.ibm.team.repository.service.internal.setup.ISetupWizardDescriptorService"; //$NON-NLS-1$
	private static final String PAGE_ID_PARM =  "pageId";
	private static final String STEP_NUMBER_PARM = "stepNumber";
	
	private static final String FILTER_SET = "filter";
	
	private static final String TOP = "top";

	/**
	 * The value is a comma-separated list of page ids. It is split on "," with no trimming, so "a,
	 * b" yields " b", which matches no id.
	 */
	public static final String SKIP_SETUP_PAGES_PROPERTY = "setup.skipPages"; //$NON-NLS-1$

	private static final String ROOTSERVICES_SEGMENT = "rootservices"; //$NON-NLS-1$
	private static final String SETUP_SEGMENT = "customSetup"; //$NON-NLS-1$
	
	/**
	 * Assigned in activate and set to null in deactivate; perform_GET and the sorting helpers read
	 * it with no null check.
	 */
	private SetupPageDescriptorExtensionRegistry setupPageDescriptorRegistry;
	private ApplicationSetupDescriptorExtensionRegistry applicationSetupDescriptorRegistry;
	
	private IServerDescriptionService getServerDescriptionService() {
		return getService(IServerDescriptionService.class);   
	}
	
	/**
	 * Each registry is started right after it is created, so its descriptors are available before
	 * the first request.
	 */
	@Override
	protected void activate() {
		super.activate();
		setupPageDescriptorRegistry = new SetupPageDescriptorExtensionRegistry();
		setupPageDescriptorRegistry.start();
		applicationSetupDescriptorRegistry = new ApplicationSetupDescriptorExtensionRegistry();
		applicationSetupDescriptorRegistry.start();
	}
	
	@Override
	protected void deactivate() {
		// Each registry is stopped and cleared separately, so a partly completed activate can
		// still be undone.
		if(setupPageDescriptorRegistry != null) {
			setupPageDescriptorRegistry.stop();
			setupPageDescriptorRegistry = null;
		}
		
		if(applicationSetupDescriptorRegistry != null) {
			applicationSetupDescriptorRegistry.stop();
			applicationSetupDescriptorRegistry = null;
		}

		// Runs last, after this class's own registries are released.
		super.deactivate();
	}

	@Override
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// A pageId parameter selects the single-step branch, which ends in its own response and
		// never reaches the whole-wizard output below.
		String requestedPageId = request.getParameter(PAGE_ID_PARM);
		if (requestedPageId != null) {
			Collection<String> pagesToSkip = getPageIdsToSkip();
			// A page listed in setup.skipPages gets the same 404 as an unknown id, so skipped
			// pages cannot be fetched directly.
			if (pagesToSkip.contains(requestedPageId)) {
				response.sendError(404, NLS.bind(Messages.getClientString("SetupWizardDescriptorService.SetupPageNotFound"), requestedPageId));  //$NON-NLS-1$
				return;
			}
			SetupPageElementDescriptor page = setupPageDescriptorRegistry.getSetupPage(requestedPageId);
			if (page == null) {
				response.sendError(404, NLS.bind(Messages.getClientString("SetupWizardDescriptorService.SetupPageNotFound"), requestedPageId));  //$NON-NLS-1$
				return;
			} else {
				// The step number is required. For example, "3" gives 3, while "x" or a missing
				// parameter gives a 400 response.
				String stepParm = request.getParameter(STEP_NUMBER_PARM);
				int stepNumber = 0;
				if (stepParm != null) {
					try {
						stepNumber = Integer.parseInt(stepParm);
					} catch (NumberFormatException e) {
						response.sendError(HttpServletResponse.SC_BAD_REQUEST, NLS.bind(Messages.getClientString("SetupWizardDescriptorService.InvalidStepInRequest"), stepParm)); //$NON-NLS-1$
						return;
					}
				} else {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, NLS.bind(Messages.getClientString("SetupWizardDescriptorService.MissingStepNumberInRequest"), stepParm)); //$NON-NLS-1$
					return;
				}
				JSONObject step = createStepFromDescriptor(page, stepNumber);
				// The entries returned by getScriptableServices are copied onto the step and
				// replace any keys of the same name already set by createStepFromDescriptor.
				JSONObject services = generatePageFromService(page, stepNumber);
				if (services != null) {
					for (Iterator iterator = services.entrySet().iterator(); iterator.hasNext();) {
						Map.Entry entry = (Map.Entry) iterator.next();
						step.put((String) entry.getKey(), entry.getValue());
					}
				}
				writeResponse(response, step);
				return;
			}
		}
		// WEB is used when the filter parameter is absent or names no FilterSet constant.
		// Upper-casing with Locale.ROOT makes "web" match WEB under any default locale.
		FilterSet filterSet = FilterSet.WEB;
		String filterString = request.getParameter(FILTER_SET);
		if (filterString != null) {
			try {
				filterSet = FilterSet.valueOf(filterString.toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				// Unknown filter: keep the web filter set
			}
		}
		// The segment is appended directly, with no separator added between it and the local
		// server URL.
		String localRootServicesUrl = getLocalServerURL() + ROOTSERVICES_SEGMENT; 
		RootServicesUtil rootServicesUtil = RootServicesUtil.instanceForLocalRootServices(localRootServicesUrl, getPublicRepositoryURL());
		String application = rootServicesUtil.getTitle();
		if (application == null) 
			application = "UNKNOWN APPLICATION"; //$NON-NLS-1$
		String baseSetupURL = getPublicRepositoryURL() + SETUP_SEGMENT;
		
		boolean setupCompleted;
		try {
			// The checked TeamRepositoryException is wrapped so that it fits the IOException
			// declared by perform_GET.
			setupCompleted = getService(ISetupConfigurationService.class).hasSetupBeenRun();
		}
		catch (TeamRepositoryException e) {
			throw new IOException(e);
		}
		
		
		// Collect up the setup steps
		Collection<SetupPageElementDescriptor> stepDescriptors = getSetupPageDescriptors(false); 
		
		JSONObject json = new JSONObject();
		json.put("application", application); //$NON-NLS-1$
		json.put("baseSetupURL", baseSetupURL); //$NON-NLS-1$
		json.put("repositoryUrl", getPublicRepositoryURL()); //$NON-NLS-1$
		json.put("completedSetup", Boolean.valueOf(setupCompleted)); //$NON-NLS-1$
		json.put("useProxy", Boolean.FALSE); //$NON-NLS-1$
		json.put("runOrder", getApplicationSetupOrder()); //$NON-NLS-1$
		// synchUsersUrl is only added when this server does not itself provide the core
		// integration services.
		if (!getServerDescriptionService().providesCoreIntegrationServices()) {
			json.put("synchUsersUrl", HttpUtil.trimTrailingSlash(getPublicRepositoryURL()) + "/service/" + IContributorSynchronizerRestService.class.getName() + "/synchronize"); //$NON-NLS-1$
		}

		// The size only sets the initial capacity; filtered-out descriptors are never added.
		JSONArray steps = new JSONArray(stepDescriptors.size());
		json.put("steps", steps); //$NON-NLS-1$
		
		// Numbering is shared by steps and lastSteps. With three visible regular steps numbered 1
		// to 3, the first visible run-last step gets 4. Filtered-out descriptors do not use up a
		// number.
		int stepNumber = 1;
		List<SetupPageElementDescriptor> runLastPages = new ArrayList<SetupPageElementDescriptor>();
		for (SetupPageElementDescriptor descriptor : stepDescriptors) {
			if (!isStepInFilterSet(filterSet, descriptor)) {
				continue;
			}
			JSONObject step = createStepFromDescriptor(descriptor, stepNumber);
			steps.add(step);
			stepNumber++;
		}
		
		// Collect up any steps that are to be run last
		Collection<SetupPageElementDescriptor> runLastDescriptors = getSetupPageDescriptors(true); 
		// lastSteps is written whenever run-last descriptors exist, even if the filter removes all
		// of them and leaves an empty array.
		if (!runLastDescriptors.isEmpty()) {
			JSONArray runLastSteps = new JSONArray(runLastPages.size());
			json.put("lastSteps", runLastSteps); //$NON-NLS-1$
			for (SetupPageElementDescriptor descriptor : runLastDescriptors) {
				if (!isStepInFilterSet(filterSet, descriptor)) {
					continue;
				}
				JSONObject step = createStepFromDescriptor(descriptor, stepNumber);
				runLastSteps.add(step);
				stepNumber++;
			}
		}
		
		writeResponse(response, json);
	}

	private Long getApplicationSetupOrder() {
		// The run order defaults to 50 when no application setup descriptor is registered.
		long runOrder = 50;
		ApplicationSetupElementDescriptor desc = applicationSetupDescriptorRegistry.getDescriptor();
		if(desc != null) {
			runOrder = desc.getRunOrder();
		}
		return runOrder;
	}
	
	/**
	 * A step with an empty filter list is sent to every client. Because getFilterSet drops
	 * unrecognised names, a filter that names only unknown clients also counts as empty and shows
	 * the step everywhere.
	 */
	private boolean isStepInFilterSet(FilterSet targetClient, SetupPageElementDescriptor descriptor) {
		// Check if the client specifies any clients it is intended for
		List<FilterSet> filterSet = getFilterSet(descriptor);
		if (!filterSet.isEmpty()) {
			if (!filterSet.contains(targetClient)) {
				// Filter set does not include this step for the requested client 
				return false; // Skip this one, we don't want it sent back to the UI
			}
		}
		return true;
	}

	private List<FilterSet> getFilterSet(SetupPageElementDescriptor page) {
		List<FilterSet> filterSet = new ArrayList<FilterSet>();
		SetupPageElementDescriptor.FilterSetElementDescriptor filter = page.getClientFilter();
		if (filter != null) {
			for (SetupPageElementDescriptor.FilterElementDescriptor client : filter.getFilters()) {
				try {
					// Names are upper-cased with Locale.ROOT to match FilterSet constants. A name
					// with no matching constant raises IllegalArgumentException from valueOf and
					// is skipped.
					filterSet.add(FilterSet.valueOf(client.getName().toUpperCase(Locale.ROOT)));
				} catch (IllegalArgumentException e) {
					// Just ignore if not a client we are looking for
				}
			}
			return filterSet;
		} 
		return filterSet; // empty
	}

	/**
	 * Returns null when the descriptor has no implementation or the implementation returns null.
	 * Any exception is rethrown as an IOException with the original exception as its cause.
	 */
	private JSONObject generatePageFromService(SetupPageElementDescriptor descriptor, int stepNumber) throws
			IOException {
		JSONObject services = null;
		try {
			ISetupPageDescriptor descriptorImplementation = descriptor.getSetupPageDescriptorImplementation();
			if (descriptorImplementation != null) {
				services = descriptorImplementation.getScriptableServices(stepNumber);
			}
		} catch (Exception e) {
			IOException ioe = new IOException("Error getting page descriptor extension implementation"); //$NON-NLS-1$
			ioe.initCause(e);
			throw ioe;
		}
		return services;
	}

	private void writeResponse(HttpServletResponse response, JSONObject json) throws IOException {
		// The content type and UTF-8 charset are set before getWriter, because the servlet writer
		// takes its character encoding when it is obtained.
		ServerHttpUtil.setContentType(HttpUtil.MediaType.JSON, HttpUtil.CharsetEncoding.UTF8, response);
		PrintWriter writer = response.getWriter();
		json.serialize(writer, true);
		// Flushing commits the response, so nothing can be added or changed after writeResponse.
		response.flushBuffer();
	}
	
	/**
	 * Builds one step object. Optional fields whose descriptor value is null are left out rather
	 * than written as null.
	 */
	private JSONObject createStepFromDescriptor(SetupPageElementDescriptor descriptor, int stepNumber)
	throws IOException {
		JSONObject step = new JSONObject();
		step.put("displayName", descriptor.getDisplayName()); //$NON-NLS-1$
		step.put("stepNumber", Integer.valueOf(stepNumber)); //$NON-NLS-1$
		if (descriptor.getStepURL() != null)
			step.put("stepURL", descriptor.getStepURL()); //$NON-NLS-1$
		String pageId = descriptor.getId();
		if (pageId != null)
			step.put("pageId", pageId); //$NON-NLS-1$
		
		String description = descriptor.getDescription();
		if (description != null)
			step.put("description", description); //$NON-NLS-1$
		
		// The condition comes first from the descriptor's isTrue and otherwise from the
		// implementation's conditional expression. Failures in either lookup are swallowed and
		// leave the step without isTrue.
		String condition = descriptor.getIsTrue();
		if (condition == null) {
			// No condition provided in the descriptor, look in the pageDescriptorImplementation
			ISetupPageDescriptor descriptorImplementation = null;
			try {
				descriptorImplementation = descriptor.getSetupPageDescriptorImplementation();
			} catch (TeamServiceRegistryException e) {
				// Ignore this
			}
			if (descriptorImplementation != null) {
				try {
					condition = descriptorImplementation.getConditionalExpression();
				} catch (TeamRepositoryException e) {
					// Ignore for now - could throw a more fatal type exception
				}
			}
		}
		if (condition != null)
			step.put("isTrue", condition); //$NON-NLS-1$

		String actionName = descriptor.getActionName();
		if (actionName != null)
			step.put("actionName", actionName); //$NON-NLS-1$
		
		// A proxy step carries no page content, only a url that the client fetches later. The
		// proxy flag is the string "true", not a JSON boolean.
		if (descriptor.isProxy()) {
			step.put("proxy", Boolean.TRUE.toString()); //$NON-NLS-1$
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(PAGE_ID_PARM, descriptor.getId()));
			params.add(new BasicNameValuePair(STEP_NUMBER_PARM, Integer.toString(stepNumber)));
			// The pageId and stepNumber values are URL-encoded as UTF-8, so ids with reserved
			// characters survive in the query string.
			String qString = URLEncodedUtils.format(params, "UTF-8");  //$NON-NLS-1$
			String url = HttpUtil.trimTrailingSlash(getPublicRepositoryURL()) + SETUP_WIZARD_SERVICE_URL + "?" + qString;  //$NON-NLS-1$

			step.put("url", url); //$NON-NLS-1$
			step.put("fetchMessage", descriptor.getFetchMessage());  //$NON-NLS-1$
		} else {
			// A non-proxy page uses the implementation's scriptable services when there are any.
			// Otherwise SetupPageGenerator builds the content from the descriptor alone.
			JSONObject services = generatePageFromService(descriptor, stepNumber);
			if (services == null) {
				SetupPageGenerator gen = new SetupPageGenerator(getPublicRepositoryURL());
				services = gen.generatePage(descriptor);
			}
			if (services != null) {
				for (Iterator iterator = services.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry entry = (Map.Entry) iterator.next();
					step.put((String) entry.getKey(), entry.getValue());
				}
			}
		}
		return step;
	}

	/**
	 * Retrieve all the pages we are interested in
	 * @param runLast only those pages marked as run-last
	 * @return A collection of setup page descriptors for this server's mode, without the skipped pages,
	 * ordered according to the after/before page targets of each descriptor.
	 */
	private Collection<SetupPageElementDescriptor> getSetupPageDescriptors(boolean runLast) {
		// The same mode string picks the descriptors and selects each descriptor's after/before
		// target during sorting.
		String serverMode = getServerMode();
		List<SetupPageElementDescriptor> descriptorsToSort = removeSkippedPages(setupPageDescriptorRegistry.getDescriptorsForMode(serverMode, runLast));
		List<SetupPageElementDescriptor> sortedSetupPages = new ArrayList<SetupPageElementDescriptor>();
		// Each page not yet placed has its whole ancestor chain placed. Pages already added
		// through an earlier lineage are passed over.
		for (SetupPageElementDescriptor setupPage : descriptorsToSort) {
			// If the setup page has already been added to the collection, do nothing and keep going
			if (sortedSetupPages.contains(setupPage))
				continue;
			addSetupPageLineage(setupPage, serverMode, descriptorsToSort, sortedSetupPages);
		}
		return sortedSetupPages;
	}

	/**
	 * The input list itself is returned when nothing is configured to skip.
	 */
	private List<SetupPageElementDescriptor> removeSkippedPages(List<SetupPageElementDescriptor> pages) {
		Collection<String> skip = getPageIdsToSkip();
		if (skip.isEmpty()) {
			return pages;
		}
		List<SetupPageElementDescriptor> steps = new ArrayList<SetupPageElementDescriptor>();
		for (SetupPageElementDescriptor page : pages) {
			String id = page.getId();
			if (!skip.contains(id)) {
				steps.add(page);
			}
		}
		return steps;
	}

	/**
	 * Retrieve a list of setup page ids to skip in the wizard.
	 */
	private Collection<String> getPageIdsToSkip() {
		String pageIdsProp = (String) getConfigurationProperty(SKIP_SETUP_PAGES_PROPERTY);
		if (pageIdsProp == null || pageIdsProp.isEmpty()) {
			// A missing or empty property means that no pages are skipped.
			return Collections.emptyList();
		}
		// The returned list is fixed-size, so callers can only read it.
		return Arrays.asList(pageIdsProp.split(",")); //$NON-NLS-1$
	}

	/**
	 * Adds the page's lineage to the list of sorted pages
	 * @param setupPage {@link SetupPageElementDescriptor} that needs to be added to the sorted list
	 * @param serverMode The mode in which the servers runs
	 * @param descriptorsToSort List where the setupPage's lineage is searched
	 * @param sortedSetupPages The list of sorted setup pages where the setupPage will be added
	 * <BR><I><B>Modifies sortedSetupPages</B></I>
	 */
	private void addSetupPageLineage (SetupPageElementDescriptor setupPage, 
			String serverMode, 
			List<SetupPageElementDescriptor> descriptorsToSort, 
			List<SetupPageElementDescriptor> sortedSetupPages) {
		// An after page of "top", in any letter case, marks a root page. An after page that was
		// skipped also resolves to null and is treated as a root.
		String parentPageId = setupPage.getTarget(serverMode).getAfterPage();
		SetupPageElementDescriptor parentPage = parentPageId.equalsIgnoreCase(TOP) ? null : getSetupPageById(parentPageId, descriptorsToSort);
		boolean setupPageIsRootAncestor = parentPage == null;
		if (setupPageIsRootAncestor) {
			// Roots are inserted at the front, so a later root comes before an earlier one. For
			// example, roots A then B give [B, A].
			sortedSetupPages.add(0, setupPage);
		} else {
			// Ancestors are placed first by recursion, so the parent is in the list before the
			// child is positioned.
			boolean needToAddAncestorsFirst = !sortedSetupPages.contains(parentPage);
			if (needToAddAncestorsFirst)
				addSetupPageLineage(parentPage, serverMode, descriptorsToSort, sortedSetupPages);
			
			boolean canAddChildAfterParent = sortedSetupPages.contains(parentPage) && (!sortedSetupPages.contains(setupPage)) ;
			if (canAddChildAfterParent)
				sortedSetupPages.add(sortedSetupPages.indexOf(parentPage) + 1, setupPage);
			else if (sortedSetupPages.contains(parentPage) && sortedSetupPages.contains(setupPage)) {
				// When both pages were already placed through another lineage, only their relative
				// order is checked, and a parent after its child is rejected.
				boolean impossibleDependency = sortedSetupPages.indexOf(parentPage) > sortedSetupPages.indexOf(setupPage);
				if (impossibleDependency)
					throw new IllegalStateException (
							String.format ("Internal error: the page dependency cannot be fulfilled. Page with id %s cannot come after page with id %s.",
									setupPage.getId(), 
									parentPage.getId()));
			} else {
				throw new AssertionError("Internal Error: Unexpected behavior");
			}
			
			// The before page is placed right after this page if it is not yet in the list. If it
			// is already placed ahead of this page, the order is rejected. This before handling
			// only runs for pages that are not roots.
			String childPageId = setupPage.getTarget(serverMode).getBeforePage();
			SetupPageElementDescriptor childPage = getSetupPageById(childPageId, descriptorsToSort);

			boolean canAddParentBeforeChild = childPage != null && !sortedSetupPages.contains(childPage);
			if (canAddParentBeforeChild)
				sortedSetupPages.add(sortedSetupPages.indexOf(setupPage) + 1, childPage);
			else if (childPage != null && sortedSetupPages.contains(childPage)) {
				boolean impossibleDependency = sortedSetupPages.indexOf(childPage) < sortedSetupPages.indexOf(setupPage);
				if (impossibleDependency)
					throw new IllegalStateException(String.format ("Internal error: the page dependency cannot be fulfilled. Page with id %s cannot come before page with id %s.", 
						setupPage.getId(), 
						childPageId));
			}
			
		}
	}
	
	/**
	 * A null id gives null, and so does an id found only in the skip list. Any other id missing
	 * from listOfPages, which holds only this mode's descriptors of the same run-last kind, raises
	 * an AssertionError.
	 */
	private SetupPageElementDescriptor getSetupPageById (String pageId, List<SetupPageElementDescriptor> listOfPages) {
		if (pageId != null) {
			for (SetupPageElementDescriptor page : listOfPages) {
				if (page.getId().equals(pageId))
					return page;
			}
			if (getPageIdsToSkip().contains(pageId))
				return null;
			throw new AssertionError("Internal Error: Unexpected behavior");
		}
		
		return null;
	}
	
	private String getServerMode() {
		// Chooses between the APPLICATION and JTS mode strings, which select the descriptors and
		// targets used for this server.
		return getServerDescriptionService().isThisApplication() ? "APPLICATION" : "JTS"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
