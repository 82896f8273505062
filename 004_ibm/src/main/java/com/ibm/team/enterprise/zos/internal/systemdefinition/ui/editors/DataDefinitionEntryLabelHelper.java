package com.ibm.team.enterprise.zos.internal.systemdefinition.ui.editors;

import com.ibm.team.enterprise.internal.definitions.ui.ISystemDefinitionCache;
import com.ibm.team.enterprise.systemdefinition.client.ClientFactory;
import com.ibm.team.enterprise.systemdefinition.client.ISystemDefinitionClient;
import com.ibm.team.enterprise.systemdefinition.client.ISystemDefinitionModelClient;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataDefinitionEntry;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.ui.jobs.SystemDefinitionJob;
import com.ibm.team.enterprise.zos.internal.systemdefinition.ui.nls.Messages;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.UUID;

import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * A helper class that retrieves the label for a data definition UUID stored in an entry
 */
public class DataDefinitionEntryLabelHelper {
	/**
	 * Optional; when null, definitions are fetched from the repository for each lookup.
	 */
	private ISystemDefinitionCache fDefinitionCache; 
	
	public DataDefinitionEntryLabelHelper() {
		this(null);
	}
	
	public DataDefinitionEntryLabelHelper(ISystemDefinitionCache definitionCache) {
		fDefinitionCache = definitionCache;
	}
	
	/**
	 * Implementors of this method will be called on the UI thread.
	 * @param label Noteworthy to mention that the particular UUID might be unavailable which would result in
	 * the label of <UUID> not found, or ITEM_NOT_FOUND.
	 * @param dataDefEntry The same entry passed to getDataDefinitionEntryValueLabelInBackground
	 */
	public void labelAvailable(String label, IDataDefinitionEntry dataDefEntry) {}

	/**
	 * <b>NB:</b> Use the IDataDefinitionEntry variant instead.
	 * @param label
	 * @param dataDefEntry
	 */
	@Deprecated
	public void labelAvailable(String label, com.ibm.team.enterprise.zos.systemdefinition.common.IDataDefinitionEntry dataDefEntry) {}
	
	/**
	 * Implementors of this method will be called on the UI thread.
	 * @param isSequential True if the data definition looked up has ds_type = Sequential,
	 * false otherwise
	 * @param dataDefEntry The same entry passed to getDataDefinitionEntryValueLabelInBackground
	 */
	public void sequentialAvailable(Boolean isSequential, IDataDefinitionEntry dataDefEntry) {}

	/**
	 * <b>NB:</b> Use the IDataDefinitionEntry variant instead.
	 * @param isSequential
	 * @param dataDefEntry
	 */
	@Deprecated
	public void sequentialAvailable(Boolean isSequential, com.ibm.team.enterprise.zos.systemdefinition.common.IDataDefinitionEntry dataDefEntry) {}
	
	/**
	 * Yield a job to execute this helper's functionality.
	 * @param context A context object that has the modeled entry and team repository
	 * needed to perform the fetch.
	 * @see #labelAvailable(String, IDataDefinitionEntry)
	 */
	public void getDataDefinitionEntryValueLabelInBackground(final IModeledDataDefinitionEntryContext context) {
		// Runs off the UI thread; every result is posted back through asyncExec so the
		// labelAvailable and sequentialAvailable overrides run on the UI thread.
		Job job = new SystemDefinitionJob(Messages.DataDefinitionEntryLabelHelper_JOB_LABEL, false) {

			@Override
			protected IStatus runProtected(IProgressMonitor monitor) throws Exception {
				// A substitution variable's value is shown as the label itself;
				// sequentialAvailable is never reported for it.
				if (context.getModeledEntry().getKind().equals("com.ibm.team.enterprise.systemdefinition.entry.substitution_variable")) { //$NON-NLS-1$
					asyncLabelAvailable(context.getModeledEntry().getValue(), context.getModeledEntry());
					
					return Status.OK_STATUS;
				} else if (context.getModeledEntry().getKind().equals("com.ibm.team.enterprise.systemdefinition.entry.constant") //$NON-NLS-1$
						   && context.getModeledEntry().getValue().equals("com.ibm.teamz.langdef.entry.constant.input")) { //$NON-NLS-1$
					// The constant input entry gets a fixed label and no lookup;
					// sequentialAvailable is not reported either.
					asyncLabelAvailable(Messages.DataDefinitionEntryLabelHelper_INPUT, context.getModeledEntry());
					
					return Status.OK_STATUS;
				} else {
					String dataDefUuid = context.getModeledEntry().getValue();
					// Falls back to the raw value as label; an empty value skips the lookup and
					// reports that value with isSequential false.
					String label = dataDefUuid;
					boolean isSequential = false;
					
					if (dataDefUuid.length() > 0) {
						IDataSetDefinition dataDef = null;
						
						// A value that is not a valid UUID fails here and is reported through
						// jobFinished.
						UUID dataDefUuidValue = UUID.valueOf(dataDefUuid);			
						IDataSetDefinitionHandle handle = (IDataSetDefinitionHandle) IDataSetDefinition.ITEM_TYPE.createItemHandle(
								dataDefUuidValue, null);


						// Get Data Set Definition from cache if available, otherwise from the repository.
						if (fDefinitionCache != null) {
							dataDef = (IDataSetDefinition) fDefinitionCache.getSystemDefinition(handle, monitor);
						} else {
							ISystemDefinitionModelClient client = 
									ClientFactory.getSystemDefinitionModelClient(context.getTeamRepository());
							// Only name, archived flag and data set type are fetched, which are
							// all that this job reads.
							dataDef  = (IDataSetDefinition) client.fetchSystemDefinition(handle, Arrays.asList(
									ISystemDefinition.NAME_PROPERTY, 
									ISystemDefinition.ARCHIVED_PROPERTY,
									IDataSetDefinition.DS_TYPE_PROPERTY), monitor);
						}
						// A null result from either source fails here and jobFinished reports it
						// as an error label.
						label = dataDef.getName();
						if (dataDef.isArchived()) {
							label = label + com.ibm.team.enterprise.systemdefinition.ui.nls.Messages.SystemDefinition_ARCHIVED_SUFFIX;
						}
						// Data set type 1 is sequential
						isSequential = dataDef.getDsType() == 1;
						
					}
					
					asyncLabelAvailable(label, context.getModeledEntry());
					asyncSequentialAvailable(Boolean.valueOf(isSequential), context.getModeledEntry());
					
					return Status.OK_STATUS;
				}
			}

			@Override
			protected void jobFinished(IStatus status) {
				// Failures from runProtected arrive here; a missing item gets its own label, other
				// errors a generic one, and sequentialAvailable is not called in either case.
				if (status.getException() instanceof ItemNotFoundException) {
					asyncLabelAvailable(Messages.DataDefinitionEntryLabelHelper_ITEM_NOT_FOUND, context.getModeledEntry());
				} else if (status.getSeverity() == IStatus.ERROR) {
					asyncLabelAvailable(Messages.DataDefinitionEntryLabelHelper_EXCEPTION_OCCURRED, context.getModeledEntry());
				}
			}
			
		};
		// Returns at once; results arrive later through the callbacks.
		job.schedule();
	}
	
	/**
	 * Yield a job to execute this helper's functionality.
	 * @param context A context object that has the entry and team repository
	 * needed to perform the fetch.
	 * @see #labelAvailable(String, com.ibm.team.enterprise.zos.systemdefinition.common.IDataDefinitionEntry)
	 * @deprecated use IModeledDataDefinitionEntryContext instead
	 */
	@Deprecated
	public void getDataDefinitionEntryValueLabelInBackground(final IDataDefinitionEntryContext context) {
		Job job = new SystemDefinitionJob(Messages.DataDefinitionEntryLabelHelper_JOB_LABEL, false) {

			@Override
			protected IStatus runProtected(IProgressMonitor monitor) throws Exception {
				if (context.getEntry().getKind().equals("com.ibm.team.enterprise.systemdefinition.entry.substitution_variable")) { //$NON-NLS-1$
					asyncLabelAvailable(context.getEntry().getValue(), context.getEntry());
					
					return Status.OK_STATUS;
				} else if (context.getEntry().getKind().equals("com.ibm.team.enterprise.systemdefinition.entry.constant") //$NON-NLS-1$
						   && context.getEntry().getValue().equals("com.ibm.teamz.langdef.entry.constant.input")) { //$NON-NLS-1$
					asyncLabelAvailable(Messages.DataDefinitionEntryLabelHelper_INPUT, context.getEntry());
					
					return Status.OK_STATUS;
				} else {
					String dataDefUuid = context.getEntry().getValue();
					String label = dataDefUuid;
					boolean isSequential = false;
					if (dataDefUuid.length() > 0) {
							UUID dataDefUuidValue = UUID.valueOf(dataDefUuid);
							IDataSetDefinitionHandle handle = (IDataSetDefinitionHandle) IDataSetDefinition.ITEM_TYPE.createItemHandle(
									dataDefUuidValue, null);
							Object resourceDef = null;
							// Get Resource Definition from cache if available
							if (fDefinitionCache != null) {
								// Unlike the modeled variant, a cached result that is not an
								// IDataSetDefinition leaves the raw value as label instead of
								// failing.
								resourceDef =  fDefinitionCache.getSystemDefinition(handle, monitor); 
								if (resourceDef instanceof IDataSetDefinition) {
									IDataSetDefinition dataDef = (IDataSetDefinition) resourceDef;
									label = dataDef.isArchived() ? dataDef.getName() + com.ibm.team.enterprise.systemdefinition.ui.nls.Messages.SystemDefinition_ARCHIVED_SUFFIX : dataDef.getName();
									isSequential = dataDef.getDsType() == 1;
								}
							} else {
								ISystemDefinitionClient client = 
									ClientFactory.getSystemDefinitionClient(context.getTeamRepository());
								// This older client may return either the legacy or the current
								// data set definition type, so both are checked.
								resourceDef = client.getResourceDefinition(dataDefUuidValue, monitor);
								// Any other result, including null, keeps the raw value as label
								// and isSequential false.
								if (resourceDef instanceof com.ibm.team.enterprise.zos.systemdefinition.common.IDataSetDefinition)
								{
									com.ibm.team.enterprise.zos.systemdefinition.common.IDataSetDefinition deprecatedDataDef = (com.ibm.team.enterprise.zos.systemdefinition.common.IDataSetDefinition) resourceDef;
									label = deprecatedDataDef.isArchived() ? deprecatedDataDef.getName() + com.ibm.team.enterprise.systemdefinition.ui.nls.Messages.SystemDefinition_ARCHIVED_SUFFIX : deprecatedDataDef.getName();
									isSequential = deprecatedDataDef.getDsType() == 1;
								}
								else if (resourceDef instanceof IDataSetDefinition) {
									IDataSetDefinition dataDef = (IDataSetDefinition) resourceDef;
									label = dataDef.isArchived() ? dataDef.getName() + com.ibm.team.enterprise.systemdefinition.ui.nls.Messages.SystemDefinition_ARCHIVED_SUFFIX : dataDef.getName();
									isSequential = dataDef.getDsType() == 1;
								}
							}
					}
					
					asyncLabelAvailable(label, context.getEntry());
					asyncSequentialAvailable(Boolean.valueOf(isSequential), context.getEntry());
					
					return Status.OK_STATUS;
				}
			}

			@Override
			protected void jobFinished(IStatus status) {
				if (status.getException() instanceof ItemNotFoundException) {
					asyncLabelAvailable(Messages.DataDefinitionEntryLabelHelper_ITEM_NOT_FOUND, context.getEntry());
				} else if (status.getSeverity() == IStatus.ERROR) {
					asyncLabelAvailable(Messages.DataDefinitionEntryLabelHelper_EXCEPTION_OCCURRED, context.getEntry());
				}
			}
			
		};
		job.schedule();
		
	}

	/**
	 * <b>NB:</b> Use the IDataDefinitionEntry variant instead.
	 * Internal method used to make a call to labelAvailable on the UI thread.
	 * @param label
	 * @param entry
	 */
	@Deprecated
	protected void asyncLabelAvailable(final String label, final com.ibm.team.enterprise.zos.systemdefinition.common.IDataDefinitionEntry entry) {
		// Queued rather than run synchronously so the background job does not wait for the UI
		// thread.
		Display.getDefault().asyncExec(
				new Runnable() {

					public void run() {
						labelAvailable(label, entry);
					}
				});
	}

	/**
	 * <b>NB:</b> Use the IDataDefinitionEntry variant instead.
	 * Internal method used to make a call to sequentialAvailable on the UI thread.
	 * @param isSequential
	 * @param entry
	 */
	@Deprecated
	protected void asyncSequentialAvailable(final Boolean isSequential, final com.ibm.team.enterprise.zos.systemdefinition.common.IDataDefinitionEntry entry) {
		Display.getDefault().asyncExec(
				new Runnable() {

					public void run() {
						sequentialAvailable(isSequential, entry);
					}
				});
	}
	
	/**
	 * Internal method used to make a call to labelAvailable on the UI thread.
	 * @param label
	 * @param entry
	 */
	protected void asyncLabelAvailable(final String label, final IDataDefinitionEntry entry) {
		// Queued for the UI thread; calls from one job arrive in posting order, so the label comes
		// before the sequential flag.
		Display.getDefault().asyncExec(
				new Runnable() {

					public void run() {
						labelAvailable(label, entry);
					}
				});
	}
	
	/**
	 * Internal method used to make a call to sequentialAvailable on the UI thread.
	 * @param isSequential
	 * @param entry
	 */
	protected void asyncSequentialAvailable(final Boolean isSequential, final IDataDefinitionEntry entry) {
		Display.getDefault().asyncExec(
				new Runnable() {

					public void run() {
						sequentialAvailable(isSequential, entry);
					}
				});
	}
}
