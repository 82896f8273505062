package com.ibm.team.enterprise.metadata.query.ui.action;

import com.ibm.team.enterprise.internal.metadata.query.common.AttributeProviderFactory;
import com.ibm.team.enterprise.internal.metadata.query.common.MetadataQueryValidator;
import com.ibm.team.enterprise.metadata.query.client.IMetadataQueryClient;
import com.ibm.team.enterprise.metadata.query.common.IMetadataQuery;
import com.ibm.team.enterprise.metadata.query.common.StreamScope;
import com.ibm.team.enterprise.metadata.query.ui.navigator.QueryNodeEE;
import com.ibm.team.enterprise.metadata.query.ui.util.Utils;
import com.ibm.team.enterprise.metadata.query.ui.view.QueryView;
import com.ibm.team.enterprise.metadata.query.ui.view.ViewUtil;
import com.ibm.team.enterprise.rdf.query.client.ClientFactory;
import com.ibm.team.enterprise.rdf.query.client.IDependencyQueryClient;
import com.ibm.team.enterprise.rdf.query.common.select.result.Binding;
import com.ibm.team.enterprise.rdf.query.common.select.result.SelectResult;
import com.ibm.team.enterprise.rdf.query.common.select.result.SelectResultFeedParser;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentSearchCriteria;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class RunAction extends Action {
	private IMetadataQuery		query;
	private ITeamRepository		teamRepository;
	private QueryNodeEE			queryNode;
	private Shell				shell;
	private String				sparqlText;

	List<SelectResult> results;
	int limit;

	public RunAction() {
		setText(Messages.RunAction_LABEL);
	}

	@Override
	public void run() {
		results = new ArrayList<SelectResult>(0);

		if (shell == null) {
			shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		}

		// The job is scheduled before its listener is added, so a very short job may finish first;
		// done() then reads results and limit, which the job thread writes, on the UI thread
		// through asyncExec.
		final Job runQueryJob = new Job("") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {

					// A query node supplies the repository only when none was set by selection, so
					// a repository chosen directly takes precedence.
					if (teamRepository == null && queryNode != null) {
						teamRepository = (ITeamRepository) queryNode.getProjectAreaHandle().getOrigin();
					}

					IMetadataQueryClient client = null;
					if (teamRepository != null) {
						client = (IMetadataQueryClient) teamRepository
								.getClientLibrary(IMetadataQueryClient.class);
					}

					// A selected query node always replaces any query chosen directly, because the
					// query is fetched again by the node's label.
					if (queryNode != null) {
						query = client.getMetadataQuery(queryNode
								.getProjectAreaHandle(), queryNode.getLabel(), null);
					}

					// The server's maximum row count is both appended to the SPARQL text and
					// handed to the view with the results.
					limit = client.getMaxReturnedResults();

					setName(Messages.RunQueryDialog_TITLE + " - " + query.getName()); //$NON-NLS-1$

					results = runQuery(monitor);
				} catch (TeamRepositoryException e) {
					// a code of -1 marks the failure for the job listener
					return new Status(IStatus.OK, "com.ibm.team.enterprise.metadata.query.ui", -1, e //$NON-NLS-1$
							.getLocalizedMessage(), null);
				} finally {
					if (monitor != null) {
						monitor.done();
					}
				}

				return new Status(IStatus.OK, "com.ibm.team.enterprise.metadata.query.ui", IStatus.OK, null, null); //$NON-NLS-1$
			}
		};

		runQueryJob.schedule();

		runQueryJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				shell.getDisplay().asyncExec(new Runnable() {
					public void run() {

						QueryView view = ViewUtil.openQueryView();

						// Code -1 is the only signal of failure here, so any other code, including
						// IStatus.OK, is treated as success and the select clause columns are
						// shown.
						if (runQueryJob.getResult().getCode() == -1) {
							view.setColumns(null);
							view.setInput(runQueryJob.getResult());

							MessageDialog
									.openError(shell, Messages.RunQueryDialog_TITLE, Messages
											.bind(Messages.RunQuery_ERROR, runQueryJob
													.getResult().getMessage()));
						} else {
							view.setColumns(query.getStatement().getSelectClause()
									.getColumns());
							view.setInput(results, limit);
						}
					}
				});
			}
		});
	}

	public void setActivePart(IWorkbenchPart part) {
		shell = part.getSite().getShell();
	}

	/**
	 * Run the metadata query and return its results
	 * 
	 * @param monitor
	 *            a progress monitor
	 * @return the query results
	 */
	protected List<SelectResult> runQuery(IProgressMonitor monitor)
			throws TeamRepositoryException {
		// Progress is split as 10 before validation, 20 before the lock check, 30 after it, 30
		// after the query and 20 at the end, which adds up to the 110 claimed against a total of
		// 100.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		progress.worked(10);

		// Validate the query before running it.
		MetadataQueryValidator validator = new MetadataQueryValidator();
		IStatus status = validator.validate(query);
		if (!status.isOK()) {
			throw new TeamRepositoryException(status.getMessage());
		}

		progress.worked(20);
		List<IWorkspace> streams = getAllStreams();
		
		StreamScope scope = query.getStatement().getStreamScope();
		
		// For a single-stream scope whose stream is not among the repository's streams, no lock
		// check is made and the query goes ahead.
		IStatus streamStateStatus;
		if (scope.isAllStreams()) {
			streamStateStatus = areStreamsLocked(streams);
		} else {
			IWorkspace stream = getStream(streams, scope.getStreamUUID());
			if (stream != null) {
				streamStateStatus = isStreamLocked(stream);
			} else {
				streamStateStatus = Status.OK_STATUS;
			}
		}
		progress.worked(30);
		
		// Only ERROR stops the run; a WARNING from areStreamsLocked, where some but not all
		// streams are locked, lets the query continue.
		if (streamStateStatus.getSeverity() == IStatus.ERROR) {
			throw new TeamRepositoryException(streamStateStatus.getMessage());
		}
		// With no streams there is nothing to scope results to, so an empty list is returned
		// without querying.
		if (streams.size() == 0) { return new ArrayList<SelectResult>(0); }

		try {
			IDependencyQueryClient queryClient = ClientFactory
					.getDependencyQueryClient(teamRepository);

			SelectResultFeedParser parser = new SelectResultFeedParser();

			// Text taken from a selected String is used exactly as given, and the limit is added
			// only to text built from the query; the built text is kept in the field, so a second
			// run reuses it.
			if (sparqlText == null) {
				sparqlText = query.getStatement().getSPARQLString();
				
				// No space is put before LIMIT, so the generated SPARQL string must end in
				// whitespace. For example, with a limit of 500 it ends in "LIMIT 500".
				if (limit > 0) {
					sparqlText = sparqlText + "LIMIT " + limit; //$NON-NLS-1$
				}
				
			}

			List<SelectResult> results = null;
			
			
			if (!query.getStatement().getStreamScope().isAllStreams() && query.getStatement().getStreamScope().getStreamUUID() != null) {

				// A single-stream scope runs against that stream's storage graph. For example,
				// stream UUID _abc gives <publicUriRoot>/storage/team_enterprise_scd/_itemId=_abc.
				String baseline = teamRepository.publicUriRoot() + "/storage/" //$NON-NLS-1$
						+ "team_enterprise_scd" + "/_itemId=" //$NON-NLS-1$ //$NON-NLS-2$
						+ query.getStatement().getStreamScope().getStreamUUID();
				results = parser.parse(new ByteArrayInputStream(queryClient
						.runSELECTQuery(sparqlText, baseline,
								null,
								null).getBytes("UTF-8"))); //$NON-NLS-1$

			} else {
				results = parser.parse(new ByteArrayInputStream(queryClient
						.runSELECTQuery(sparqlText, null)
						.getBytes("UTF-8"))); //$NON-NLS-1$
			}


			progress.worked(30);

			// Filtering happens before the extra bindings are added, so dropped and merged rows
			// never get a repositoryId or name binding.
			results = removeInvalidResults(results, streams);

			for (SelectResult result : results) {
				result.add(new Binding("repositoryId", teamRepository.getId() //$NON-NLS-1$
						.getUuidValue()));
			}

			if (containStreamNameInColumn())
				addStreamNameBinding(streams, results);

			if (containComponentNameInColumn())
				addComponentNameBinding(getAllComponents(), results);

			progress.worked(20);

			return results;
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Rows with no streamId are kept; rows whose stream is not a known stream are dropped. Rows
	 * with the same index and streamId are merged into the first one seen, which keeps its place
	 * in the order.
	 */
	protected List<SelectResult> removeInvalidResults(List<SelectResult> results,
			List<IWorkspace> streams) {
		
		List<SelectResult> returnedResults = new ArrayList<SelectResult>();
		
		Map<String, Map<String, SelectResult>> temp = new HashMap<String, Map<String, SelectResult>>();
		String streamId;
		SelectResult sameResult;
		
		for (SelectResult result : results) {
			streamId = getStreamId(result);
			if (streamId == null || getStream(streams, streamId) != null) {				
				sameResult = getDuplicateResult(temp , result);
				if (sameResult == null) {
					returnedResults.add(result);
				} else {
					handleComplexResult(sameResult, result);
				}
			}
		}
		return returnedResults;
	}

	/**
	 * Combine the values for duplicate child complex attributes.
	 * @param result1 the master result
	 * @param result2 the result containing data to be combined into result 1
	 */
	private void handleComplexResult(SelectResult result1, SelectResult result2) {
		
		// Only bindings that the attribute provider reports as parent complex attributes are
		// merged; other bindings of the later row are discarded.
		for (Binding binding2 : result2.getBindings()) {
			if (AttributeProviderFactory.getInstance().isParentComplexAttribute(binding2.getName())) {
				
				String value2 = binding2.getValue();
				Binding binding1 = Utils.getBinding(result1.getBindings(), binding2.getName());
				
				// A value already held is not added again. An empty target value is replaced,
				// while a non-empty one is extended; for example "A" then "B" gives "A, B".
				if (binding1 != null && !Utils.hasValue(binding1, value2) ) {
					String value1 = binding1.getValue();
					if (value1 == null || value1.length() == 0) {
						binding1.setValue(value2);
					} else {
						binding1.setValue(value1 + ", " + value2); //$NON-NLS-1$
					}
				}
			}
		}		
	}
	
	/**
	 * The map is keyed first by index and then by streamId. The first row for a pair is stored and
	 * null is returned, and later rows get that first row back. Rows that lack either binding are
	 * never treated as duplicates.
	 */
	private SelectResult getDuplicateResult(Map<String,Map<String, SelectResult>> results, SelectResult aResult) {
		
		Binding idxB = Utils.getBinding(aResult.getBindings(), "index"); //$NON-NLS-1$
		
		if (idxB == null) return null;
		
		Binding streamB = Utils.getBinding(aResult.getBindings(), "streamId"); //$NON-NLS-1$
		
		if (streamB == null) return null;
		
		String idx = idxB.getValue();
		String stream = streamB.getValue();
		
		Map<String, SelectResult> m = results.get(idx);
		
		if (m == null) {
			m = new HashMap<String, SelectResult>();
			results.put(idx, m);
		}
		
		if (m.containsKey(stream)) {
			return m.get(stream);
		}
		
		m.put(stream, aResult);
		
		return null;
		
	}
	
	/**
	 * Remembers the query node, query, repository or SPARQL text from the
	 * first element of the selection
	 */
	public void selectionChanged(ISelection selection) {
		// Only the first element of the selection counts, and each kind of element sets its own
		// field; a query node or query also clears the SPARQL text, and a query node clears the
		// repository, while other values left by earlier selections remain in place.
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			Object object = ((IStructuredSelection) selection).getFirstElement();

			if (object instanceof QueryNodeEE) {
				queryNode = (QueryNodeEE) object;
				teamRepository = null;
				sparqlText = null;
			} else if (object instanceof IMetadataQuery) {
				query = (IMetadataQuery) object;
				sparqlText = null;
			} else if (object instanceof ITeamRepository) {
				teamRepository = (ITeamRepository) object;
			} else if (object instanceof String) {
				sparqlText = (String) object;
			}
		}
	}

	/**
	 * Does the select clause in the query contain the streamName?
	 * 
	 * @return true if it does, false otherwise
	 */
	protected boolean containStreamNameInColumn() {
		if (query.getStatement().getSelectClause().getColumnByName("streamName") != null) { //$NON-NLS-1$
			return true;
		}

		return false;
	}

	/**
	 * Add a streamName binding for each Select Result that has a streamId
	 * 
	 * @param streams
	 *            holds the stream UUID and names
	 * @param results
	 *            the query results to which the name is to be added
	 */
	protected static void addStreamNameBinding(List<IWorkspace> streams, List<SelectResult> results) {
		//In order to translate a stream UUID to a name we need to know
		//all streams.
		for (SelectResult result : results) {
			List<Binding> bindings = result.getBindings();
			for (Binding binding : bindings) {
				if (binding.getName().equals("streamId")) { //$NON-NLS-1$
					String streamId = binding.getValue();

					// An unknown stream gives a null name, and a streamName binding is still added
					// with that null value. Only the first streamId binding of a row is used.
					String streamName = getStreamName(streams, streamId);

					Binding streamNameBinding = new Binding("streamName", streamName); //$NON-NLS-1$
					result.add(streamNameBinding);
					break;
				}
			}
		}
	}

	/**
	 * Return the stream for the given streamUUID
	 * 
	 * @param streams
	 *            the streams to search
	 * @param streamUUID
	 *            the streamUUID
	 * @return the matching stream
	 */
	protected static IWorkspace getStream(List<IWorkspace> streams, String streamUUID) {
		if (streamUUID == null) {
			return null;
		}

		for (IWorkspace stream : streams) {
			if (stream.getItemId().getUuidValue().equals(streamUUID)) { return stream; }
		}

		return null;
	}
	
	/**
	 * Return the stream name for the given streamUUID
	 * 
	 * @param streams
	 *            the streams to search
	 * @param streamUUID
	 *            the streamUUID
	 * @return the name of the stream
	 */
	public static String getStreamName(List<IWorkspace> streams, String streamUUID) {
		IWorkspace stream = getStream(streams, streamUUID);
		if (stream != null) { return stream.getName(); }

		return null;
	}

	/**
	 * returns the repository's streams
	 */
	protected List<IWorkspace> getAllStreams() {
		return getAllStreams(teamRepository);
	}

	/**
	 * Returns all streams within a repository
	 * 
	 * @param repo
	 *            the IRepository
	 * @return a list of streams
	 */
	public static List<IWorkspace> getAllStreams(ITeamRepository repo) {
		try {
			IWorkspaceManager manager = SCMPlatform.getWorkspaceManager(repo);
			IWorkspaceSearchCriteria criteria = IWorkspaceSearchCriteria.FACTORY
					.newInstance().setKind(1);

			List<IWorkspaceHandle> streamHandles = manager.findWorkspaces(criteria, Integer.MAX_VALUE,
					null);

			// Only the name property is fetched, which is all that lookup by item id and naming
			// need.
			List<IWorkspace> streams = repo.itemManager()
					.fetchPartialItems(streamHandles, 1,
							Collections.singletonList(IWorkspace.NAME_PROPERTY), null);

			return streams;
		} catch (TeamRepositoryException e) {
			// A failed lookup yields an empty list, and runQuery then returns no results instead
			// of an error.
			return new ArrayList<IWorkspace>(0);
		}
	}

	/**
	 * Check to see of the stream is locked
	 * 
	 * @param stream
	 *            the stream to be checked
	 * @return a status which is an error if locked, ok otherwise
	 */
	protected IStatus isStreamLocked(IWorkspace stream) {
		// Any value under the scan key counts as locked, whatever that value is.
		if (stream.getProperties().get("team.enterprise.scan.key") != null) { //$NON-NLS-1$
			return new Status(IStatus.ERROR, "com.ibm.team.enterprise.metadata.query.ui", Messages.bind( //$NON-NLS-1$
					Messages.RunQuery_STREAMS_LOCKED_ERROR, stream.getName()));
		} else {
			return Status.OK_STATUS;
		}
	}

	/**
	 * Return an approriate status with regards to the lock state of all the
	 * streams
	 * 
	 * @param streams
	 *            all the streams within the repository
	 * @return an appropriate status
	 */
	protected IStatus areStreamsLocked(List<IWorkspace> streams) {
		int count = 0;
		IStatus status;
		StringBuffer lockedStreams = new StringBuffer();

		for (IWorkspace stream : streams) {
			status = isStreamLocked(stream);

			if (!status.isOK()) {
				if (count > 0) {
					lockedStreams.append(", "); //$NON-NLS-1$
				}
				lockedStreams.append(stream.getName());
				count++;
			}
		}

		if (count > 0) {
			// The run is blocked only when every stream is locked; when only some are, a warning
			// names them, separated by commas.
			if (count == streams.size()) {
				return new Status(IStatus.ERROR, "com.ibm.team.enterprise.metadata.query.ui", //$NON-NLS-1$
						Messages.RunQuery_STREAMS_LOCKED_ERROR_2);
			} else {
				return new Status(IStatus.WARNING, "com.ibm.team.enterprise.metadata.query.ui", Messages.bind( //$NON-NLS-1$
						Messages.RunQuery_STREAMS_LOCKED_WARNING, lockedStreams
								.toString()));
			}
		} else {
			return Status.OK_STATUS;
		}
	}

	/**
	 * Does the select clause in the query contain the component name?
	 * 
	 * @return true if it does, false otherwise
	 */
	protected boolean containComponentNameInColumn() {
		if (query.getStatement().getSelectClause().getColumnByName("componentName") != null) { //$NON-NLS-1$
			return true;
		}

		return false;
	}

	/**
	 * Returns all components within a repository
	 * 
	 * @param repository
	 *            the ITeamRepository
	 * @return a list of components
	 */
	public static List<IComponent> getAllComponents(ITeamRepository repository) {
		try {
			IWorkspaceManager manager = SCMPlatform.getWorkspaceManager(repository);
			IComponentSearchCriteria criteria = IComponentSearchCriteria.FACTORY
					.newInstance();

			List<IComponentHandle> componentHandles = manager.findComponents(criteria,
					Integer.MAX_VALUE, null);

			List<IComponent> components = repository.itemManager()
					.fetchPartialItems(componentHandles, 1,
							Arrays.asList(new String[] {
									IComponent.ITEM_ID_PROPERTY, IComponent.NAME_PROPERTY }),
							null);

			return components;
		} catch (TeamRepositoryException e) {
			return new ArrayList<IComponent>(0);
		}
	}

	/**
	 * returns the repository's components
	 */
	protected List<IComponent> getAllComponents() {
		return getAllComponents(teamRepository);
	}

	/**
	 * Return the component for the given componentUUID
	 * 
	 * @param components
	 *            the components to search
	 * @param componentUUID
	 *            the componentUUID
	 * @return the matching component
	 */
	protected static IComponent getComponent(List<IComponent> components,
			String componentUUID) {
		if (componentUUID == null) {
			return null;
		}

		for (IComponent component : components) {
			if (component.getItemId().getUuidValue().equals(componentUUID)) { return component; }
		}

		return null;
	}

	/**
	 * Return the component name for the given componentUUID
	 * 
	 * @param components
	 *            the components to search
	 * @param componentUUID
	 *            the componentUUID
	 * @return the name of the component
	 */
	protected static String getComponentName(List<IComponent> components,
			String componentUUID) {
		IComponent component = getComponent(components, componentUUID);
		if (component != null) { return component.getName(); }

		return null;
	}

	/**
	 * Add a componentName binding for each Select Result whose componentId
	 * matches a known component
	 * 
	 * @param components
	 *            holds the component UUID and names
	 * @param results
	 *            the query results to which the name is to be added
	 */
	protected static void addComponentNameBinding(List<IComponent> components,
			List<SelectResult> results) {
		String componentId;
		String componentName;

		// In order to translate a component UUID to a name we need to know
		// all components.
		for (SelectResult result : results) {
			List<Binding> bindings = result.getBindings();
			for (Binding binding : bindings) {
				if (binding.getName().equals("componentId")) { //$NON-NLS-1$
					componentId = binding.getValue();

					componentName = getComponentName(components, componentId);

					// Unlike streamName, a componentName binding is added only when the component
					// is found.
					if (componentName != null) {
						Binding componentNameBinding = new Binding("componentName", //$NON-NLS-1$
								componentName);
						result.add(componentNameBinding);
					}
					break;
				}
			}
		}
	}

	/**
	 * Add componentName to select results
	 * 
	 * @param repository
	 * @param results
	 */
	public static void addComponentNameBinding(ITeamRepository repository,
			List<SelectResult> results) {
		addComponentNameBinding(getAllComponents(repository), results);
	}

	/**
	 * Add streamName to select results
	 * 
	 * @param repository
	 * @param results
	 */
	public static void addStreamNameBinding(ITeamRepository repository,
			List<SelectResult> results) {
		addStreamNameBinding(getAllStreams(repository), results);
	}

	
	/**
	 * Gets the stream id from a select result
	 * 
	 * @param selectResult
	 * @return the stream id, or null if there is none
	 */
	private String getStreamId(SelectResult selectResult) {
		for (Binding binding : selectResult.getBindings()) {
			if ("streamId".equals(binding.getName())) { //$NON-NLS-1$
				return binding.getValue();
			}
		}
		return null;
	}

}
