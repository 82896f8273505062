/*
 * Runs advisable operations and plain runnables while building a tree of reports that records what
 * happened. advise checks the mode and then runs the configured precondition advisors. It checks
 * permissions against the area's permission configurations and checks the license, then runs or
 * only advises the operation, and finally runs the follow-up participants. When the finished
 * report holds a severity-4 error outside advise-only mode, it throws
 * TeamOperationCanceledException. A per-thread stack of reports in progress lets a nested
 * operation's report be appended under the enclosing one, while top-level reports go into a shared
 * synchronized list pruned to a set number of completed entries. Report creation, completion,
 * appended infos and removals are announced to registered listeners through runAdviceNotifier.
 */
package com.ibm.team.process.internal.common.advice.runtime;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.ISimpleMap;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IParticipantDeclaration;
import com.ibm.team.process.common.advice.IParticipantReport;
import com.ibm.team.process.common.advice.IProcessReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.IReportInfoCollector;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.common.advice.ProjectOperation;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.common.advice.runtime.IOperationAdviceListener;
import com.ibm.team.process.common.advice.runtime.IOperationAdviceManager;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.process.common.advice.runtime.IOperationParticipant;
import com.ibm.team.process.internal.common.InternalProcessCommon;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.AdvisorReport;
import com.ibm.team.process.internal.common.advice.ConfigurationElement;
import com.ibm.team.process.internal.common.advice.ConfigurationSource;
import com.ibm.team.process.internal.common.advice.OperationAreaInfo;
import com.ibm.team.process.internal.common.advice.OperationConfigurationInfo;
import com.ibm.team.process.internal.common.advice.OperationReport;
import com.ibm.team.process.internal.common.advice.ParticipantReport;
import com.ibm.team.process.internal.common.advice.PermissionSource;
import com.ibm.team.process.internal.common.advice.ProcessReport;
import com.ibm.team.process.internal.common.advice.ReportInfo;
import com.ibm.team.process.internal.common.advice.RunnableReport;
import com.ibm.team.process.internal.common.advice.impl.AdvisorReportImpl;
import com.ibm.team.process.internal.common.advice.impl.ParticipantReportImpl;
import com.ibm.team.process.internal.common.advice.impl.ReportInfoImpl;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.settings.OperationBehaviorConfiguration;
import com.ibm.team.process.internal.common.model.settings.OperationPermissionsConfiguration;
import com.ibm.team.process.internal.common.model.settings.PermissionActionElement;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.serialize.StackUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds shared mutable state (the top-level report list and the listener list) next to per-thread
 * state (the stacks of running reports). The list is only touched inside synchronized blocks on
 * itself, and each thread sees only its own stack.
 */
public class OperationAdviceManager implements IOperationAdviceManager {

	/**
	 * Wildcard segment in a permitted action path: when findMatching meets a permitted segment
	 * equal to this value, it grants the action's segment at that position and every segment below
	 * it.
	 */
	public static final String ACTION_ID_ANY = "any"; //$NON-NLS-1$

	/**
	 * Element and attribute names of the XML that hasPermissions attaches as data to a
	 * permission-denied error. The root is a data element holding optional role-description
	 * elements with a message attribute, followed by one action element per unpermitted action
	 * with an id and, when a label is found, a description.
	 */
	public static final String TAG_PERMISSION_DATA = "data"; //$NON-NLS-1$
	public static final String TAG_PERMISSIONS_DESCRIPTION = "role-description"; //$NON-NLS-1$
	public static final String ATTR_PERMISSIONS_MESSAGE = "message"; //$NON-NLS-1$
	public static final String TAG_PERMISSION_ACTION = "action"; //$NON-NLS-1$
	public static final String ATTR_PERMISSION_ACTION_ID = "id"; //$NON-NLS-1$
	public static final String ATTR_PERMISSION_ACTION_DESCRIPTION = "description"; //$NON-NLS-1$

	/**
	 * Attribute read from an operation's registry element to get its display name; when it is
	 * absent the operation identifier is used as the name instead.
	 */
	private static final String ATTR_OPERATION_NAME= "name"; //$NON-NLS-1$
	/**
	 * Attribute of an advisor or participant extension naming the single operation it may be
	 * attached to; runAdvisor and runParticipants compare it with the operation identifier and
	 * report a problem on a mismatch.
	 */
	private static final String ATTR_VALID_OPERATION_ID = "operationId"//$NON-NLS-1$
			;
	/**
	 * Element and attribute names walked by findActionLabel. A dynamicActions child marks where
	 * computed actions are spliced in, and createConfigurationElement builds synthetic action
	 * elements that carry the same id and label attributes.
	 */
	private static final String TAG_ACTION = "action"; //$NON-NLS-1$
	private static final String TAG_DYNAMIC_ACTIONS = "dynamicActions"; //$NON-NLS-1$
	private static final String ATTR_ACTION_LABEL = "label"; //$NON-NLS-1$
	private static final String ATTR_ACTION_ID = "id"; //$NON-NLS-1$

    /**
     * Identifiers stored on error infos. advise's final check reads them from the first error to
     * pick the cancel message or exception type, and runOperation and runRunnable read
     * ID_OPERATION_EXCEPTION to decide whether to log.
     */
    public final static String ID_PERMISSION_DENIED_PROBLEM = "com.ibm.team.process.internal.permissionDenied";//$NON-NLS-1$
    public final static String ID_LICENSE_NOT_GRANTED_PROBLEM = "com.ibm.team.process.internal.licenseNotGranted";//$NON-NLS-1$
    public final static String ID_OPERATION_EXCEPTION = "com.ibm.team.process.internal.operationException";//$NON-NLS-1$
    public final static String ID_OPERATION_CANCELED = "com.ibm.team.process.internal.operationCanceled";//$NON-NLS-1$

    /**
     * Top-level reports only, in creation order; nested reports live inside their parent report
     * instead. Every read or write is synchronized on this list, and getReports hands out array
     * snapshots.
     */
    private List fOperationReports = new ArrayList();
    /**
     * Listeners notified by runAdviceNotifier; add and remove go straight to this list.
     */
    private ListenerList fAdviceListeners = new ListenerList();
    /**
     * Stack of the reports currently running on this thread, innermost on top.
     * initializeOperationReport peeks it to attach a new report under its parent. execute and
     * advise remove the thread's entry once the stack empties, and the next get builds a fresh
     * empty stack through initialValue.
     */
    private ThreadLocal<Stack<OperationReport>> fThreadStacks = new ThreadLocal<Stack<OperationReport>>() {
        @Override
        protected Stack<OperationReport> initialValue() {
            return new Stack<OperationReport>();
        }
    };
    /**
     * Looks up an operation's registry element, used for its display name and its declared action
     * tree.
     */
    private final OperationRegistry fOperationRegistry;
    /**
     * Supplies dynamic action providers; computeDynamicActions treats a null registry as having no
     * dynamic actions.
     */
    private final IDynamicActionProviderRegistry fActionProviderRegistry;
	/**
	 * Resolves participant ids to extensions and creates participant instances from them.
	 */
	private final IOperationParticipantRegistry fOperationParticipantRegistry;
	/**
	 * Resolves advisor ids to extensions and creates advisor instances from them.
	 */
	private final IOperationAdvisorRegistry fOperationAdvisorRegistry;
    /**
     * Upper bound on completed top-level reports kept in fOperationReports; setNumCompletedToKeep
     * keeps it at least 1.
     */
    private int fNumCompletedToKeep;
    
    /**
     * Constructs an operation report manager which saves only complete operation reports up to a maximum number to keep.
     */
    public OperationAdviceManager(OperationRegistry operationRegistry, IDynamicActionProviderRegistry actionProviderRegistry, IOperationParticipantRegistry operationParticipantRegistry, IOperationAdvisorRegistry operationAdvisorRegistry, int numCompletedToKeep) {
        fOperationRegistry = operationRegistry;
        fActionProviderRegistry = actionProviderRegistry;
        fOperationParticipantRegistry = operationParticipantRegistry;
        fOperationAdvisorRegistry = operationAdvisorRegistry;
        // Goes through the setter so the value is clamped to at least 1; the prune it triggers
        // finds the list still empty.
        setNumCompletedToKeep(numCompletedToKeep);
    }
    
    /**
     * Runs a ProcessRunnable under a runnable report, without advisors, permission checks or
     * participants. The report is registered, top-level or under the current parent, before the
     * null check. A null runnable therefore still yields a registered report carrying one error,
     * which is returned at once and never pushed on the stack.
     */
    public IOperationReport execute(final ProcessRunnable runnable, String name, IProgressMonitor monitor) throws TeamRepositoryException {
        monitor = getProgressMonitor(monitor);
        final Stack stack = (Stack) fThreadStacks.get();


        // Create the operation
        final RunnableReport runnableReport = createRunnableReport(runnable, name, stack);
        if (runnable == null) {
            appendError(runnableReport,
                    Messages.getCommonString("OperationAdviceManager.0"), //$NON-NLS-1$
                    Messages.getCommonString("OperationAdviceManager.1"), //$NON-NLS-1$
                    null,
                    ID_OPERATION_EXCEPTION,
                    null);
            return runnableReport;
        }
        // Pushed only after the null check, so the pop in the finally always matches this push.
        stack.push(runnableReport);
        
        // Run the operation
        try {
            // Update monitor
            monitor.beginTask(name, 1000);
            
            // Run the operation
            runRunnable(runnable, name, runnableReport, new SubProgressMonitor(monitor, 400));    
        } catch (OperationCanceledException e) {
            // Cancellation is recorded as an error naming the report and then rethrown to the
            // caller.
            appendError(runnableReport,
                    Messages.getCommonString("OperationAdviceManager.2"), //$NON-NLS-1$
                    NLS.bind(Messages.getCommonString("OperationAdviceManager.3"), runnableReport.getName()), //$NON-NLS-1$
                    null,
                    ID_OPERATION_EXCEPTION,
                    e);
            throw e;
        } finally {
            // Completion, pruning, notification and the pop all run even when an exception
            // escapes. The report is marked complete before pruning, so a top-level one counts
            // toward the kept limit.
            runnableReport.setComplete(true);
            pruneCompletedReports();
            runAdviceNotifier(new IOperationAdviceNotifier() {
                public void notifyListener(IOperationAdviceListener listener) {
                    listener.handleOperationReportsCompleted(new IOperationReport[] {runnableReport});
                }
            });
            stack.pop();
            // Dropping the thread-local once no report is running leaves no stack behind on a
            // pooled thread; a later call gets a fresh one.
            if (stack.isEmpty())
                fThreadStacks.remove();
            monitor.done();
        }
        return runnableReport;
    }

    /**
     * Advises and, depending on mode (0 advise only, 1 run, 2 re-run), runs the operation.
     * Progress is split into 300 for advisors, 25 for permissions, 25 for the license, 400 for the
     * operation and 250 for participants, which adds up to the 1000 begun. Early returns for
     * missing permission, missing license or a non-rerunnable operation still pass through the
     * finally. Outside mode 0, the finally turns a severity-4 report into a thrown exception.
     */
    public IOperationReport advise(final AdvisableOperation operation, int mode, ISimpleMap permissionConfigurations, OperationBehaviorConfiguration behavior, final IOperationReport oldReport, ILicenseChecker licenseChecker, IDynamicActionProviderInitializer dynamicActionInitializer, IProgressMonitor monitor) throws TeamRepositoryException {
        if (operation == null)
            throw new IllegalArgumentException();
        monitor = getProgressMonitor(monitor);
        final Stack stack = (Stack) fThreadStacks.get();

        // Get the operation name
        String operationName = operation.getOperationIdentifier();
        // The registry element, when present, supplies the display name here and the action tree
        // that findActionLabel searches later.
        IConfigurationElement operationExtension = fOperationRegistry.getConfigurationPointElement(operation.getOperationIdentifier());
        if (operationExtension != null) {
            String name = operationExtension.getAttribute(ATTR_OPERATION_NAME);
            if (name != null)
                operationName = name;
        }

        // Collect the permissions configurations for only this operation
        IProcessArea processArea = operation.getProcessArea();
        // May be null when the map has no entry for the area; createOperationReport then records
        // no permission sources.
        OperationPermissionsConfiguration[] permissions =
        	(OperationPermissionsConfiguration[]) permissionConfigurations.get(processArea);
        
        // Create the operation
        final OperationReport operationReport = createOperationReport(operation, operationName, permissions, behavior, mode, stack);
        // createOperationReport has already registered the report, so an invalid mode still leaves
        // a report holding one error. It is returned before the push, so the finally below never
        // sees it.
        if (!isValidMode(mode)) {
            appendError(operationReport,
                    Messages.getCommonString("OperationAdviceManager.4"), //$NON-NLS-1$
                    NLS.bind(Messages.getCommonString("OperationAdviceManager.5"), Integer.valueOf(mode)), //$NON-NLS-1$
                    null,
                    ID_OPERATION_EXCEPTION,
                    null);
            return operationReport;
        }
        // Pushed before the try so every exit path of the try reaches the matching pop in the
        // finally.
        stack.push(operationReport);
        // Advise and optionally run the operation
        Exception exception= null;
        try {
            // Update monitor
            monitor.beginTask(operationName, 1000);
            
            // If re-running (mode 2), ensure that this process operation can be re-run
	        if (mode == 2 && !operation.canReRun()) {
                // A re-run of an operation that cannot be re-run records an error with the generic
                // exception-problem id and returns. Because the mode is 2, the finally then throws
                // a TeamOperationCanceledException with the generic message.
                appendError(operationReport,
                        Messages.getCommonString("OperationAdviceManager.6"), //$NON-NLS-1$
                        Messages.getCommonString("OperationAdviceManager.7"), //$NON-NLS-1$
                        null,
                        "com.ibm.team.process.exceptionProblem", //$NON-NLS-1$
                        null);
                return operationReport;
	        }
            
            // Run the preconditions (if any)
        	if (behavior != null) {
	            // Advisors only exist in a behaviour configuration; without one, their 300 units
	            // are skipped.
	            runAdvisors(operation, behavior, new SubProgressMonitor(monitor, 300), operationReport, oldReport, stack);
	        } else {
	            monitor.worked(300);
	        }
            
            // Have all the permissions been granted?
            boolean hasPermissions = hasPermissions(operation, permissionConfigurations, operationExtension, dynamicActionInitializer, operationReport, new SubProgressMonitor(monitor, 25, mode));
            if (!hasPermissions) {
                // Returning here still passes through the finally. There a permission-denied first
                // error produces either a PermissionDeniedException or a
                // TeamOperationCanceledException, except in mode 0.
                return operationReport;
            }
        
            // Have all the required licenses been granted?
            boolean hasLicense = true;
            if (licenseChecker != null) {
                // Without a license checker, every operation counts as licensed and the 25 units
                // are simply consumed.
                hasLicense = hasRequiredLicense(operation, operationReport, licenseChecker, new SubProgressMonitor(monitor, 25));
            } else {
                monitor.worked(25);
            }
            if (!hasLicense) {  //Required license has not been granted
            	return operationReport;
            }
 
            // Get the overall advice...
            int advice = operationReport.getSeverity();
            
            // Can we run the operation? (severity 4 is an error, mode 0 only advises)
            if (advice == 4 && mode != 0) {
                // Advisor errors skip the real run in modes 1 and 2. Mode 0 always reaches
                // runOperation, so operation.advise still adds its own advice even when advisors
                // found errors.
                monitor.worked(400);
            }
            // ... Yes
            else {
                // Run the operation
                runOperation(operation, operationName, mode, behavior, operationReport, new SubProgressMonitor(monitor, 400));
            }
            
            // Run the participants (if any)
            if (!operationReport.wasRun() || operationReport.getSeverity() == 4) {
                // Participants follow only an operation marked as run whose report is not at
                // severity 4; otherwise their 250 units are consumed without running them.
                monitor.worked(250);
            } else {
        		// Run the participants (if any)
        		runParticipants(operation, behavior, new SubProgressMonitor(monitor, 250), operationReport, oldReport, stack);
            }
        } catch (OperationCanceledException  e) {
            // Cancellation is recorded with ID_OPERATION_CANCELED. Remembering the exception makes
            // the finally skip its own cancel throw, so the original exception propagates.
            appendError(operationReport,
                    Messages.getCommonString("OperationAdviceManager.8"), //$NON-NLS-1$
                    NLS.bind(Messages.getCommonString("OperationAdviceManager.9"), operationReport.getName()), //$NON-NLS-1$
                    null,
                    ID_OPERATION_CANCELED,
                    e);
            exception= e;
            throw e;
        } catch (TeamRepositoryException e) {
        	// Storing the exception, here and in the runtime case, stops the finally from
        	// replacing it with a TeamOperationCanceledException.
        	exception= e;
        	throw e;
        } catch (RuntimeException e) {
        	exception= e;
        	throw e;
        } finally {
            // Same cleanup order as in execute: complete, prune, notify listeners, pop, drop the
            // empty stack, end the monitor.
            operationReport.setComplete(true);
            pruneCompletedReports();
            runAdviceNotifier(new IOperationAdviceNotifier() {
            	public void notifyListener(IOperationAdviceListener listener) {
            		listener.handleOperationReportsCompleted(new IOperationReport[] {operationReport});
                }
            });
            stack.pop();
            if (stack.isEmpty())
                fThreadStacks.remove();
            monitor.done();
            
            // Are we required to cancel the operation if some of the team
            // advisors detected problems?
            int advice = operationReport.getSeverity();
            // Only a finish without an escaping exception, with a severity-4 report, in a running
            // mode becomes an exception here. A return value from the try is discarded when this
            // throws.
            if (exception == null && advice == 4 && mode != 0) {
                // Substitute a default name if necessary
                String name = operationReport.getName();
                if (name == null)
                        name = Messages.getCommonString("OperationAdviceManager.10"); //$NON-NLS-1$
                String message;
                // The report's own infos are searched before its nested reports. An error inserted
                // at index 0, as convertToTeamOperationCanceledException does, therefore decides
                // the message.
                IReportInfo firstError = findFirstError(operationReport);
                // Errors that come from exceptions, or no error anywhere in the tree, get the
                // generic message that names only the operation.
                if (firstError == null || firstError.getIdentifier().equals("com.ibm.team.process.exceptionProblem") || firstError.getIdentifier().equals(OperationAdviceManager.ID_OPERATION_EXCEPTION)) { //$NON-NLS-1$
                    message = NLS.bind(Messages.getCommonString("OperationAdviceManager.11"), name); //$NON-NLS-1$
                } else if (firstError.getIdentifier().equals(OperationAdviceManager.ID_PERMISSION_DENIED_PROBLEM)) {
                    // missing permission
                    message = NLS.bind(Messages.getCommonString("OperationAdviceManager.12"), name, firstError.getDescription()); //$NON-NLS-1$
                    // An operation may ask for a PermissionDeniedException carrying the report
                    // instead of the generic cancel exception; runOperation and runRunnable absorb
                    // that report back when they catch one.
                    if(operation.shouldThrowPermissionDeniedException()) {
                        PermissionDeniedException permissionDenied = new PermissionDeniedException(message);
                        permissionDenied.setProcessReportData(operationReport);
                        throw permissionDenied;
                    }
                } else if (firstError.getIdentifier().equals(OperationAdviceManager.ID_LICENSE_NOT_GRANTED_PROBLEM)) {
                    // A missing license reuses the message key that
                    // convertToTeamOperationCanceledException also binds with the name and
                    // description.
                    message = NLS.bind(Messages.getCommonString("OperationAdviceManager.84"), name, firstError.getDescription()); //$NON-NLS-1$
                } else if (firstError instanceof IAdvisorInfo) {
                    // Constructed from an advisor
                	message = NLS.bind(Messages.getCommonString("OperationAdviceManager.13"), name, firstError.getDescription()); //$NON-NLS-1$
                } else {
                    // Any other error, such as a participant or configuration problem, is named
                    // with its description.
                    message = NLS.bind(Messages.getCommonString("OperationAdviceManager.14"), name, firstError.getDescription()); //$NON-NLS-1$
                }
                
                // Kill the operation
                throw new TeamOperationCanceledException(operationReport, message);
            }
        }
        return operationReport;
    }

    /**
     * Returns true when assertLicense returns normally. A LicenseNotGrantedException becomes a
     * license error on the report and a false result, while any other TeamRepositoryException
     * propagates to the caller.
     */
    public boolean hasRequiredLicense(AdvisableOperation operation, OperationReport report, ILicenseChecker licenseChecker, IProgressMonitor monitor) throws TeamRepositoryException {
        try {
	    	licenseChecker.assertLicense(operation.getOperationIdentifier(), monitor);
	    	return true;
		} catch (LicenseNotGrantedException e) {
			// The description names the operation by its display name rather than its identifier.
			String errorDescription = constructMissingLicenseErrorDescription(e, report);
			appendError(report,
	                Messages.getCommonString("OperationAdviceManager.82"),
	                errorDescription,
	                null,
	                ID_LICENSE_NOT_GRANTED_PROBLEM,
	                null);
			return false;
		}
    }
    
    /**
     * Replaces the first occurrence of the operation id in the exception message with the display
     * name. For example, with id op.save and name Save, "no license for op.save" becomes "no
     * license for Save". Without an occurrence the message is returned unchanged, and a blank
     * message is first turned into the exception's simple class name.
     */
    private String transformLicenseNotGrantedException(LicenseNotGrantedException e, String operationId, String operationName) {
    	String message = getExceptionMessage(e);
        int index = message.indexOf(operationId);
        if (index != -1) {
        	return new StringBuffer(message).replace(index, index+operationId.length(), operationName).toString();
        }
        return message;
    }
    
	/**
     * @param numCompletedToKeep The maximum number of completed operation reports to save. The
     *            {@link #pruneCompletedReports()} method will be invoked.
     */
    public void setNumCompletedToKeep(int numCompletedToKeep) {
        // Values below 1 are raised to 1: passing 0 or -5 keeps one completed report. Pruning runs
        // at once so a lowered limit takes effect immediately.
        fNumCompletedToKeep = Math.max(1, numCompletedToKeep);
        pruneCompletedReports();
    }

    /**
     * Keeps the newest fNumCompletedToKeep completed top-level reports and leaves incomplete ones
     * alone. With a limit of 2 and reports [A done, B done, C running, D done], the walk from the
     * end counts D as 1, skips C, counts B as 2 and marks A (count 3) for removal.
     */
    private void pruneCompletedReports() {
        IOperationReport[] reports = getReports();
        // Incomplete reports count toward this length check, so pruning can start before the
        // completed ones alone exceed the limit; the loop still removes completed ones only.
        if (reports.length > fNumCompletedToKeep) {
            List reportsToRemove = new ArrayList();
            int completedFound = 0, i = reports.length - 1;
            for (; i >= 0; i--) {
                IOperationReport report = reports[i];
                if (report.isComplete()) {
                    completedFound++;
                    if (completedFound > fNumCompletedToKeep) {
                        reportsToRemove.add(report);
                    }
                }
            }
            // removeReports drops only complete reports, and it notifies listeners even when
            // nothing was marked.
            removeReports((IOperationReport[]) reportsToRemove.toArray(new IOperationReport[reportsToRemove.size()]));
        }
    }

    /**
     * Depth-first search in report order: first the report's own infos, then each nested report in
     * turn. It returns the first info of severity 4, or null when the whole tree has none.
     */
    private IReportInfo findFirstError(IProcessReport report) {
        IReportInfo[] infos = report.getInfos();
        for(int i = 0; i < infos.length; i++) {
            IReportInfo info = infos[i];
            if (info.getSeverity() == 4)
                return info;
        }
        IProcessReport[] nestedReports = report.getNestedReports();
        for(int i = 0; i < nestedReports.length; i++) {
            IReportInfo error = findFirstError(nestedReports[i]);
            if (error != null)
                return error;
        }
        return null;
    }

    /**
     * Returns true when every primary and secondary action is permitted. Otherwise it builds a
     * readable message and a parallel XML document listing the role descriptions and each
     * unpermitted action with its label, then appends both as one permission-denied error and
     * returns false. The report's area infos are filled as a side effect of getUnpermittedActions.
     */
    private boolean hasPermissions(AdvisableOperation operation, ISimpleMap configurationsMap, IConfigurationElement operationExtension, IDynamicActionProviderInitializer dynamicActionInitializer, OperationReport report, IProgressMonitor monitor) throws TeamRepositoryException {
    	String[] actions = operation.getActions();
        List unpermitted = getUnpermittedActions(operation, actions, configurationsMap, report);
        if (unpermitted.size() > 0) {
            // Create the initial document
            Document doc = null;
            try {
            	DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            	try{
            		// Turns off external general entity resolution and turns on secure processing
            		// before any document is built. If the factory rejects either feature, a
            		// RuntimeException escapes instead of reaching the silent catch below.
            		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            		docBuilderFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true); //$NON-NLS-1$
            	}catch (ParserConfigurationException e) {
            		throw new RuntimeException(e);
            	}
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                doc = docBuilder.newDocument();
            } catch (ParserConfigurationException e) {
            	// Fail silently ...
            }
            // When the parser could not be set up, root stays null and the problem is reported as
            // text only, with no data.
            Element root = null;
            if (doc != null) {
                root = doc.createElement(TAG_PERMISSION_DATA);
                doc.appendChild(root);
            }

            // Create the message
            StringBuffer buffer = new StringBuffer();
            OperationPermissionsConfiguration[] configurations =
                (OperationPermissionsConfiguration[]) configurationsMap.get(operation.getProcessArea());
            // Descriptions come only from the primary area's configurations; secondary areas add
            // actions but no descriptions.
            if (configurations != null) {
                StringBuffer descriptionBuffer = new StringBuffer();
                // A single configuration's description is used as is; with several, each is
                // wrapped in a message that names its role when a source is known.
                if (configurations.length == 1) {
                    OperationPermissionsConfiguration config = configurations[0];
                    String description = config.getAttribute("description");  //$NON-NLS-1$
                    if (description != null && description.trim().length() > 0) {
                        if (root != null) {
                            Element descriptionElement = doc.createElement(TAG_PERMISSIONS_DESCRIPTION);
                            descriptionElement.setAttribute(ATTR_PERMISSIONS_MESSAGE, description);
                            root.appendChild(descriptionElement);
                        }
                        descriptionBuffer.append(description);
                    }
                } else {
                    for (int i = 0; i < configurations.length; i++) {
                        OperationPermissionsConfiguration config = configurations[i];
                        String description = config.getAttribute("description");  //$NON-NLS-1$
                        if (description != null && description.trim().length() > 0) {
                        	ConfigurationSource source = config.getSource();
                        	String message;
                        	if (source != null)
                        		message = NLS.bind(Messages.getCommonString("OperationAdviceManager.15"), source.getRoleId(), description);  //$NON-NLS-1$
                        	else
                        		message = NLS.bind(Messages.getCommonString("OperationAdviceManager.89"), description);  //$NON-NLS-1$
	                        if (root != null) {
	                            Element descriptionElement = doc.createElement(TAG_PERMISSIONS_DESCRIPTION);
	                            descriptionElement.setAttribute(ATTR_PERMISSIONS_MESSAGE, message);
	                            root.appendChild(descriptionElement);
	                        }
	                        if (descriptionBuffer.length() > 0)
	                            descriptionBuffer.append('\n');
	                        descriptionBuffer.append(message);
                        }
                    }
                }
                // Descriptions, when there are any, are separated from the action list by a blank
                // line.
                if (descriptionBuffer.length() > 0)
                    buffer.append(descriptionBuffer).append("\n\n"); //$NON-NLS-1$
            }
            buffer.append(Messages.getCommonString("OperationAdviceManager.17")); //$NON-NLS-1$
            for (Iterator iter = unpermitted.iterator(); iter.hasNext();) {
				// Each unpermitted action id is parsed as a path so its segments can be matched
				// against the operation's action tree to find a label.
				IPath action = new Path((String) iter.next());
                Element element = null;
                if (root != null && doc != null) {
	                element = doc.createElement(TAG_PERMISSION_ACTION);
	                root.appendChild(element);
	                element.setAttribute(ATTR_PERMISSION_ACTION_ID, action.toString());
                }
                buffer.append("\n  "); //$NON-NLS-1$
                // Starts at the operation's registry element with an empty parent path; a null
                // result leaves the action shown by its id alone.
                String description = findActionLabel(operation.getProcessArea(), action, new Path(""), operationExtension, operation.getOperationIdentifier(), dynamicActionInitializer, monitor); //$NON-NLS-1$
                if (description != null) {
                    if (element != null)
                        element.setAttribute(ATTR_PERMISSION_ACTION_DESCRIPTION, description);
                    buffer.append(NLS.bind(Messages.getCommonString("OperationAdviceManager.19"), description, action)); //$NON-NLS-1$
                } else {
            		buffer.append(action.toString());
                }
            }

            // Serialize the data
            Document finalDoc = doc;
            String data = null;
            if (root != null) {
                try {
                    // Serialization failures leave data null, so the error still carries the text
                    // message.
                    data = AbstractModel.serializeDocument(finalDoc);
                } catch (TransformerException e) {
                	// Fail silently ...
                } catch (IOException e) {
                	// Fail silently ...
                }
            }
            
            // The error carries the text as its description and the serialized XML, when any, as
            // data. Its ID_PERMISSION_DENIED_PROBLEM id is what advise's finally recognises.
            appendError(report,
                    Messages.getCommonString("OperationAdviceManager.20"), //$NON-NLS-1$
                    buffer.toString(),
                    data,
                    ID_PERMISSION_DENIED_PROBLEM,
                    null);

            return false;
        } else {
            return true;
        }
    }

    /**
     * Walks the action tree one path segment per level. At each level the static action children
     * are joined by any computed dynamic ones, and the search descends into every child whose id
     * matches the current segment. For example, for modify/name it finds the child with id modify,
     * then searches its children for name with parent path modify, and returns that element's
     * label.
     */
    private String findActionLabel(IProcessArea processArea, IPath actionToFind, IPath parentPath, IConfigurationElement parent, String operationId, IDynamicActionProviderInitializer dynamicActionInitializer, IProgressMonitor monitor) {
        if (parent != null) {
            IConfigurationElement[] children = parent.getChildren(TAG_ACTION);
            List allChildren = new ArrayList();
            for (int i = 0; i < children.length; i++) {
				IConfigurationElement child = children[i];
				allChildren.add(child);
			}
            IConfigurationElement[] dynamicActionsPlaceholder = parent.getChildren(TAG_DYNAMIC_ACTIONS);
            // Dynamic actions are computed only where the configuration has a dynamicActions
            // placeholder, and only under the path already walked.
            if (dynamicActionsPlaceholder.length > 0) {
            	IConfigurationElement[] dynamicActions = computeDynamicActions(processArea, operationId, parent, parentPath, dynamicActionInitializer, monitor);
            	for (int i = 0; i < dynamicActions.length; i++) {
					IConfigurationElement dynamicAction = dynamicActions[i];
					allChildren.add(dynamicAction);
				}
            }
            
            String currentActionSegment = actionToFind.segment(0);
            for (Iterator iterator = allChildren.listIterator(); iterator.hasNext();) {
				IConfigurationElement child = (IConfigurationElement) iterator.next();
				String operationActionId = child.getAttribute(ATTR_ACTION_ID);
				if (operationActionId != null && operationActionId.equals(currentActionSegment)) {
	                // The last segment answers with the child's label attribute, which can itself
	                // be null.
	                if (actionToFind.segmentCount() == 1) {
	                    return child.getAttribute(ATTR_ACTION_LABEL);
	                } else {
	                	IPath remainder = actionToFind.removeFirstSegments(1);
	                    // A matching id with no label further down does not end the search; later
	                    // siblings with the same id are still tried.
	                    String description = findActionLabel(processArea, remainder, parentPath.append(currentActionSegment), child, operationId, dynamicActionInitializer, monitor);
	                    if (description != null)
	                        return description;
	                }
				}
			}
        }
        // Returned for a null parent or when no child matches.
        return null;
    }

	/**
	 * Builds synthetic action elements for an operation from the first dynamic action provider,
	 * recursing for each computed action so its own children are attached beneath it. The
	 * recursion ends only when the provider returns no actions for a deeper path. Without a
	 * registry or provider the result is empty.
	 */
	public IConfigurationElement[] computeDynamicActions(final IProcessContainer processContainer, final String operationId, final IConfigurationElement parentAction, final IPath parentPath, final IDynamicActionProviderInitializer initializer, final IProgressMonitor monitor) {
		monitor.beginTask("", 1000); //$NON-NLS-1$
		try {
			if (fActionProviderRegistry == null)
				return new IConfigurationElement[0];
			final List childActions = new ArrayList();
			final IDynamicActionProvider[] actionProviders = fActionProviderRegistry.getDynamicActionProviders(operationId, initializer);
			if (actionProviders != null && actionProviders.length > 0) {
				SafeRunner.run(new ISafeRunnable() {

					public void run() throws Exception {
						IDynamicActionProvider provider = actionProviders[0]; // Only the first provider is considered.
						IDynamicActionProvider.IDynamicAction[] children = provider.computeActions(processContainer, parentPath, new SubProgressMonitor(monitor, 500));
						IProgressMonitor childrenMonitor = new SubProgressMonitor(monitor, 500);
						// Each child gets 1000 units, so three children make a 3000-unit task;
						// with no children the task is 0 units and the loop does nothing.
						childrenMonitor.beginTask("", 1000 * children.length); //$NON-NLS-1$
						for (int i = 0; i < children.length; i++) {
							IDynamicActionProvider.IDynamicAction child = children[i];
							IConfigurationElement childAction = createConfigurationElement(child, parentAction.getNamespaceIdentifier());
							// The child path extends the parent path with the child's id, which is
							// what the provider receives one level down.
							IConfigurationElement[] grandChildren = computeDynamicActions(processContainer, operationId, childAction, parentPath.append(child.getId()), initializer, new SubProgressMonitor(childrenMonitor, 1000));
							((ConfigurationElement) childAction).getInternalChildren().addAll(Arrays.asList(grandChildren));
							// Added after its grandchildren are attached, so the result holds a
							// complete subtree per child.
							childActions.add(childAction);
						}
					}

					// An exception from the provider or the recursion is logged and ends the loop;
					// actions added before it stay in the result.
					public void handleException(Throwable exception) {
						InternalProcessCommon.log(exception);
					}
				});
			}
			return (IConfigurationElement[]) childActions.toArray(new IConfigurationElement[childActions.size()]);
		} finally {
			monitor.done();
		}
	}

	/**
	 * Builds an in-memory action element in the parent's namespace with only id and label
	 * attributes, the same shape findActionLabel reads from registry elements.
	 */
	private IConfigurationElement createConfigurationElement(IDynamicActionProvider.IDynamicAction dynamicAction, String namespaceIdentifier) {
		String id = dynamicAction.getId();
		String label = dynamicAction.getLabel();
		ConfigurationElement dtoElement = (ConfigurationElement)AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
		dtoElement.setName(TAG_ACTION);
		dtoElement.setInternalNamespaceIdentifier(namespaceIdentifier);
		Map attributeMap = dtoElement.getAttributes();
		attributeMap.put(ATTR_ACTION_ID, id);
		attributeMap.put(ATTR_ACTION_LABEL, label);
		return dtoElement;
	}

	/**
	 * Collects actions not granted in the primary area and in each secondary area into one list.
	 * The operation report's configuration info is filled along the way: the checked actions for
	 * the primary area, and for each secondary area a new area info with its uuid, team-area flag,
	 * checked actions and permission sources.
	 */
	private List getUnpermittedActions(AdvisableOperation operation, String[] primaryActions,
            ISimpleMap configurations, OperationReport report) throws TeamRepositoryException {

        List unpermitted = new ArrayList();
        
        // Compute the unpermitted actions for the starting area
        IProcessArea primaryArea = operation.getProcessArea();
        // A null configuration array for the area leaves all of its actions unpermitted.
        appendUnpermittedActions(primaryActions, (OperationPermissionsConfiguration[]) configurations.get(primaryArea), unpermitted);
        OperationConfigurationInfo operationInfo = (OperationConfigurationInfo) report.getOperationConfigurationInfo();
        OperationAreaInfo primaryInfo = operationInfo.getPrimaryAreaInfo();
        primaryInfo.setCheckedActions(primaryActions);
        
        // Compute the unpermitted actions for the secondary areas (if any)
        IProcessArea[] permissionAreas = operation.getSecondaryProcessAreas();
        for(int i = 0; i < permissionAreas.length; i++) {
            IProcessArea area = permissionAreas[i];
            String[] secondaryActions = operation.getSecondaryActions(area);
            OperationPermissionsConfiguration[] permissionConfigurations = (OperationPermissionsConfiguration[]) configurations.get(area);
            appendUnpermittedActions(secondaryActions, permissionConfigurations, unpermitted);
            
            // Set the area information in the operation report
            OperationAreaInfo secondaryInfo = (OperationAreaInfo) AdvicePackage.eINSTANCE.getAdviceFactory().createOperationAreaInfo();
            secondaryInfo.setStartingArea(area);
            // The area's item uuid is recorded so the report can name the area without holding on
            // to the area object alone.
            String uuid = area.getItemId().getUuidValue();
            secondaryInfo.setAreaItemUuid(uuid);
            secondaryInfo.setAreaIsTeamArea(area instanceof ITeamArea);
            secondaryInfo.setCheckedActions(secondaryActions);
            List sources = new ArrayList();
            if (permissionConfigurations != null) {
                for(int j = 0; j < permissionConfigurations.length; j++) {
    				ConfigurationSource source = permissionConfigurations[j].getSource();
    				// Sources are optional per configuration; configurations without one are left
    				// out of the recorded list.
    				if (source != null)
    				    sources.add(source);
    			}
            }
            secondaryInfo.setPermissionSources((PermissionSource[]) sources.toArray(new PermissionSource[sources.size()]));
            operationInfo.addSecondaryAreaInfo(secondaryInfo);
        }
        return unpermitted;
    }

    /**
     * An action counts as permitted when any one configuration permits it. For actions [a, b, c],
     * where the first configuration permits a and the second permits c, only b is appended. The
     * loop stops early once nothing remains.
     */
    private void appendUnpermittedActions(String[] actions, OperationPermissionsConfiguration[] configurations, List unpermitted) {
    	List remainingActions = new ArrayList();
        for(int i = 0; i < actions.length; i++) {
            remainingActions.add(actions[i]);
        }
    	if (configurations != null) {
	        for (int i = 0; i < configurations.length && remainingActions.size() > 0; i++) {
	            OperationPermissionsConfiguration permissions = configurations[i];	            
	            List permittedActions = getPermittedActions(remainingActions, permissions);
	            // List.removeAll drops every occurrence, so duplicate action ids are removed
	            // together.
	            remainingActions.removeAll(permittedActions);
	        }
    	}
    	for (Iterator iter = remainingActions.iterator(); iter.hasNext();) {
			unpermitted.add(iter.next());
		}
    }
    
    /**
     * Returns the subset of actions that match a leaf path of the configuration, as path strings.
     * An empty action list returns an empty list without walking the configuration.
     */
    public static List getPermittedActions(List actions, OperationPermissionsConfiguration configuration) {
        List permittedActions = new ArrayList();
        if (actions.size() > 0) {
        	IPath[] configActions = getPermittedActions(configuration);
        	for (Iterator iter = actions.iterator(); iter.hasNext();) {
    			IPath action = new Path((String) iter.next());
    			for (int j = 0; j < configActions.length; j++) {
    				IPath permitted = configActions[j];
    	            if (findMatching(action, permitted, 0)) {
    	            	permittedActions.add(action.toString());
    	            	break;
    	            }
    			}
    		}
        }
        return permittedActions;
    }
    
    /**
     * Static check that each action matches some leaf of the configuration; null or empty actions
     * count as permitted.
     */
    public static boolean hasPermissions(String[] actions, OperationPermissionsConfiguration configuration) {
    	if (actions != null && actions.length > 0) {
	    	IPath[] permittedActions = getPermittedActions(configuration);
	    	for(int i = 0; i < actions.length; i++) {
	    		IPath action = new Path(actions[i]);
	    		boolean hasPermission = false;
				for (int j = 0; j < permittedActions.length; j++) {
		            IPath permitted = permittedActions[j];
		            if (findMatching(action, permitted, 0)) {
		            	hasPermission = true;
		            	break;
		            }
		        }
				if (!hasPermission) {
					return false;
				}
	    	}
	    	return true;
    	}
    	return true;
    }
    
    /**
     * Compares the action and the permitted path segment by segment, recursing on equal segments.
     * For example, action modify/name matches permitted modify/any through the wildcard, and
     * action modify matches permitted modify/name because the action ends first. Action
     * modify/name does not match permitted modify, since the permitted path runs out.
     */
    private static boolean findMatching(IPath action, IPath permitted, int segmentIndex) {
        String permittedSegment = permitted.segment(segmentIndex);
		String actionSegment = action.segment(segmentIndex);
		// IPath.segment returns null past the end, so an action with no segment left, including an
		// empty action, matches.
		if (actionSegment == null) {
			return true;
		}
		if(permittedSegment != null) {
			if (permittedSegment.equals(ACTION_ID_ANY)) {
				return true;
			}
			if (permittedSegment.equals(actionSegment)) {
				// Reaching the action's last segment with all earlier segments equal is a match,
				// even when the permitted path goes deeper.
				if (segmentIndex == (action.segmentCount() - 1)) {
					return true;
				}
				return findMatching(action, permitted, ++segmentIndex);
			}
		} 
        return false;
    }
    
    /**
     * Flattens the configuration's action tree into leaf paths; a null configuration yields an
     * empty array, which permits nothing.
     */
    private static IPath[] getPermittedActions(OperationPermissionsConfiguration operation) {
        List permitted = new ArrayList();
        if (operation != null) {
	        // Compute all the trailing actions
	        PermissionActionElement[] actions = operation.getActions();
	        for(int j=0; j < actions.length; j++) {
	        	PermissionActionElement action = actions[j];
	        	computeActions(action, new Path(""), permitted); //$NON-NLS-1$
	        }
        }
        return (IPath[]) permitted.toArray(new IPath[permitted.size()]);
    }
    
    /**
     * Adds only leaf paths. An action modify with children name and owner contributes modify/name
     * and modify/owner, but not modify alone.
     */
    private static void computeActions(PermissionActionElement action, IPath currentPath, List allActions) {
    	IPath newPath = currentPath.append(action.getId());
        PermissionActionElement[] children = action.getChildren();
        if (children.length == 0) {
            allActions.add(newPath);
        }
        for (int j = 0; j < children.length; j++) {
			PermissionActionElement child = children[j];
            computeActions(child, newPath, allActions);
		}
    }
    
    /**
     * Runs each advisor declared under the first preconditions element, in order, with 1000 units
     * each. Unlike participants, every advisor runs even after an earlier one reported an error.
     * Results go into advisor reports nested under the operation report.
     */
    private void runAdvisors(AdvisableOperation operation, OperationBehaviorConfiguration behavior, IProgressMonitor monitor, OperationReport operationReport, IOperationReport oldReport, Stack stack) {
    	IProcessConfigurationElement[] advisorElements = null;
		IProcessConfigurationElement[] elements = behavior.getElements();
		if (elements != null) {
			for (int i = 0; i < elements.length; i++) {
				IProcessConfigurationElement element = elements[i];
				// Only the first preconditions element is used; later ones are ignored here.
				if ("preconditions".equals(element.getName())) { //$NON-NLS-1$
					advisorElements = element.getChildren();
					break;
				}
			}
		}
		try {
		    if (advisorElements != null) {
		        monitor.beginTask(Messages.getCommonString("OperationAdviceManager.22"), advisorElements.length * 1000); //$NON-NLS-1$

		        // Run all the advisors in first to last order
		        for (int i = 0; i < advisorElements.length; i++) {

		            // Get the advisor progress monitor
		            final SubProgressMonitor advisorMonitor = new SubProgressMonitor(monitor, 1000);
		            try {

			            // Create an advisor report
		                IProcessConfigurationElement advisorConfig = advisorElements[i];
			            String advisorId = advisorConfig.getAttribute("id"); //$NON-NLS-1$
			            // An element without an id is skipped; continue still passes through the
			            // finally, so its 1000 units are consumed.
			            if (advisorId == null)
			                continue;
			            
			            // Run the advisor
			            runAdvisor(advisorConfig, operation, operationReport, oldReport, stack, advisorMonitor);
		            } finally {
		                // Closing the sub-monitor in finally keeps the parent's progress whole
		                // even when runAdvisor throws.
		                advisorMonitor.done();
		            }
				}
		    }
		} finally {
		    monitor.done();
		}
    }

	/**
	 * Runs each participant under the first followup-actions element, in order, with 1000 units
	 * each. Missing extensions, wrong target operations and creation failures are recorded and
	 * skipped. The loop stops after the first participant that leaves the operation report at
	 * severity 4.
	 */
	private void runParticipants(AdvisableOperation operation, OperationBehaviorConfiguration behavior, IProgressMonitor monitor, final OperationReport operationReport, IOperationReport oldReport, Stack stack) {
		try {
			if (behavior == null)
				return;
			IProcessConfigurationElement[] participantElements = null;
			IProcessConfigurationElement[] elements = behavior.getElements();
			if (elements != null) {
				for (int i = 0; i < elements.length; i++) {
					IProcessConfigurationElement element = elements[i];
					if ("followup-actions".equals(element.getName())) { //$NON-NLS-1$
						participantElements = element.getChildren();
						break;
					}
				}
			}
			// Without a followup-actions element nothing is begun, and the finally only calls
			// done().
			if (participantElements != null) {
			    monitor.beginTask(Messages.getCommonString("OperationAdviceManager.30"), participantElements.length * 1000); //$NON-NLS-1$

			    // Run all the participants in first to last order
				for (int i = 0; i < participantElements.length; i++) {

				    // Get the participant progress monitor
	                final SubProgressMonitor participantMonitor = new SubProgressMonitor(monitor, 1000);
				    try {

						// Create a participant report
			            IProcessConfigurationElement participantConfig = participantElements[i];
			            String participantId = participantConfig.getAttribute("id"); //$NON-NLS-1$
			            if (participantId == null)
			                continue;
						// A null result means no extension is installed for this id.
						final IConfigurationElement configurationElement = fOperationParticipantRegistry.getParticipantExtension(participantId);
						if (configurationElement == null) {
							// Participant is missing handle it.
							boolean optional = true;
							// The optional attribute defaults to true; any value other than a
							// case-insensitive true makes the participant required.
							String attr = participantConfig.getAttribute("optional"); //$NON-NLS-1$
							if (attr != null) {
								optional = Boolean.parseBoolean(attr);
							}
							if (optional) {
								// A missing optional participant still gets a completed
								// placeholder report whose name carries a suffix, so the report
								// tree shows it was skipped.
								final ParticipantReport participantReport = createParticipantReport(operationReport, participantConfig);
								participantReport.setName(participantReport.getName() + Messages.getCommonString("OperationAdviceManager.35")); //$NON-NLS-1$
								participantReport.setComplete(true);
								operationReport.addReport(participantReport);
								runAdviceNotifier(new IOperationAdviceNotifier() {
									public void notifyListener(IOperationAdviceListener listener) {
										listener.handleParticipantReportsCreated(new IParticipantReport[] {participantReport});
									}
								});
					            continue;
							}
							// A missing required participant becomes an error on the operation
							// report, which later makes advise cancel the operation in a running
							// mode.
							appendError(operationReport,
				                Messages.getCommonString("OperationAdviceManager.36"), //$NON-NLS-1$
				                NLS.bind(Messages.getCommonString("OperationAdviceManager.37"), participantId, "optional"), //$NON-NLS-1$ //$NON-NLS-2$
				                null,
				                "com.ibm.team.process.exceptionProblem", //$NON-NLS-1$
				                null);
				            continue;
						}
						String operationId = operation.getOperationIdentifier();
						String validOperationId = configurationElement.getAttribute(ATTR_VALID_OPERATION_ID);
						// A participant declared for another operation is not run; the mismatch is
						// recorded as an error.
						if (!operationId.equals(validOperationId)) {
							appendError(operationReport,
				                Messages.getCommonString("OperationAdviceManager.33"), //$NON-NLS-1$
				                NLS.bind(Messages.getCommonString("OperationAdviceManager.34"), participantId, operationId), //$NON-NLS-1$
				                null,
				                "com.ibm.team.process.exceptionProblem", //$NON-NLS-1$
				                null);
				            continue;
						}
						
			            // Run the participant
			            try {
			            	IOperationParticipant participant = fOperationParticipantRegistry.createParticipant(configurationElement);
							// Cancellation is checked after creation and before running, so a
							// cancel requested meanwhile still stops the loop.
							if (monitor.isCanceled())
								throw new OperationCanceledException();
			                runParticipant(participant, participantConfig, operation, operationReport, stack, participantMonitor);
			            	int advice = operationReport.getSeverity();
							// The return still runs both finally blocks, so this participant's
							// monitor and the whole monitor are completed.
							if (advice == 4)
			                    return; // Stop running any of the remaining participants.
			            } catch(CoreException e) {
			            	// A failure to create the participant is recorded and logged, and the
			            	// loop moves on to the next one.
			            	appendException(operationReport,
					                Messages.getCommonString("OperationAdviceManager.31"), //$NON-NLS-1$
					                NLS.bind(Messages.getCommonString("OperationAdviceManager.32"), participantId, getExceptionMessage(e)), //$NON-NLS-1$
					                e);
			            	InternalProcessCommon.log(e.getStatus());
			            }
				    } finally {
				        participantMonitor.done();
				    }
				}
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * Builds an unattached participant report from the configuration's name, id and description,
	 * with a localised default when the name is missing. Callers add it to the operation report
	 * themselves.
	 */
	private ParticipantReport createParticipantReport(IOperationReport operationReport, IProcessConfigurationElement participantConfig) {
		final ParticipantReport participantReport = (ParticipantReport) AdvicePackage.eINSTANCE.getAdviceFactory().createParticipantReport();
		
		// Get the report name
		String name = participantConfig.getAttribute("name");  //$NON-NLS-1$
		if (name == null)
		    name = Messages.getCommonString("OperationAdviceManager.38");  //$NON-NLS-1$
		String id = participantConfig.getAttribute("id");  //$NON-NLS-1$
		String description = participantConfig.getAttribute("description");  //$NON-NLS-1$
		
		// Set participant report details		   
		participantReport.setName(name);
		participantReport.setIdentifier(id);
		participantReport.setDescription(description);
		
		return participantReport;
	}

	/**
	 * Builds an unattached advisor report and keeps its configuration so setOverruleState can
	 * compare configurations later. Overrulable defaults to false, and only a case-insensitive
	 * true turns it on.
	 */
	private AdvisorReport createAdvisorReport(IOperationReport operationReport, IProcessConfigurationElement advisorConfig) {
		final AdvisorReportImpl advisorReport = (AdvisorReportImpl) AdvicePackage.eINSTANCE.getAdviceFactory().createAdvisorReport();
		
		// Get the report name
		String name = advisorConfig.getAttribute("name");  //$NON-NLS-1$
		if (name == null)
		    name = Messages.getCommonString("OperationAdviceManager.39");  //$NON-NLS-1$
		String id = advisorConfig.getAttribute("id");  //$NON-NLS-1$
		String description = advisorConfig.getAttribute("description");  //$NON-NLS-1$
		boolean overrulable = false;
		String overrulableString = advisorConfig.getAttribute("overrulable"); //$NON-NLS-1$
		if (overrulableString != null)
			overrulable = Boolean.parseBoolean(overrulableString);
		
		// Set precondition report details		   
		advisorReport.setName(name);
		advisorReport.setIdentifier(id);
		advisorReport.setDescription(description);
		advisorReport.setOverrulable(overrulable);
		advisorReport.setProcessConfiguration(advisorConfig);
		
		return advisorReport;
	}
	
	/**
	 * Unlike runAdvisors, which reads only the first preconditions element, this collects
	 * declarations from every preconditions element. Children for which newAdvisorDeclaration
	 * returns null are left out.
	 */
	public IAdvisorDeclaration[] getAdvisorDeclarations(OperationBehaviorConfiguration behavior) {
		List advisorDeclarations = new ArrayList();
		IProcessConfigurationElement[] elements = behavior.getElements();
		if (elements != null) {
			for (int i = 0; i < elements.length; i++) {
				IProcessConfigurationElement element = elements[i];
				if ("preconditions".equals(element.getName())) { //$NON-NLS-1$
					IProcessConfigurationElement[] advisors = element.getChildren();
					for (int j = 0; j < advisors.length; j++) {
						AdvisorDeclaration declaration = AdvisorDeclaration.newAdvisorDeclaration(advisors[j]);
						if (declaration != null) {
							advisorDeclarations.add(declaration);
						}
					}
				}
			}
		}
		return (IAdvisorDeclaration[]) advisorDeclarations.toArray(new IAdvisorDeclaration[advisorDeclarations.size()]);
	}
	
	/**
	 * Collects participant declarations from every followup-actions element in the same way; null
	 * declarations are left out.
	 */
	public IParticipantDeclaration[] getParticipantDeclarations(OperationBehaviorConfiguration behavior) {
		List participantDeclarations = new ArrayList();
		IProcessConfigurationElement[] elements = behavior.getElements();
		if (elements != null) {
			for (int i = 0; i < elements.length; i++) {
				IProcessConfigurationElement element = elements[i];
				if ("followup-actions".equals(element.getName())) { //$NON-NLS-1$
					IProcessConfigurationElement[] participants = element.getChildren();
					for (int j = 0; j < participants.length; j++) {
						ParticipantDeclaration declaration = ParticipantDeclaration.newParticipantDeclaration(participants[j]);
						if (declaration != null) {
							participantDeclarations.add(declaration);
						}
					}
				}
			}
		}
		return (IParticipantDeclaration[]) participantDeclarations.toArray(new IParticipantDeclaration[participantDeclarations.size()]);
	}
	
	
	/**
	 * Adds a participant report under the operation report, announces it, pushes it so reports of
	 * operations started inside the participant nest beneath it, then runs the participant. Its
	 * exceptions are turned into errors on the participant report. Timing, pop, completion and the
	 * completed notification always happen in the finally.
	 */
	private void runParticipant(final IOperationParticipant participant, IProcessConfigurationElement participantConfig, AdvisableOperation operation, OperationReport operationReport, Stack stack, IProgressMonitor monitor) {
	    final ParticipantReport participantReport = createParticipantReport(operationReport, participantConfig);
		operationReport.addReport(participantReport);
		runAdviceNotifier(new IOperationAdviceNotifier() {
			public void notifyListener(IOperationAdviceListener listener) {
				listener.handleParticipantReportsCreated(new IParticipantReport[] {participantReport});
			}
		});
		
		// Run the participant and catch and record exceptions ...
		final ParticipantInfoCollector problemCollector = new ParticipantInfoCollector(this, participantReport);
		// Pushed only after the report is attached, so the finally's pop is matched even when
		// participant.run throws.
		stack.push(participantReport);
		final long startTime = System.currentTimeMillis();
		try {
		    monitor.subTask(NLS.bind(Messages.getCommonString("OperationAdviceManager.40"), participantReport.getName())); //$NON-NLS-1$

			participant.run(operation, participantConfig, problemCollector, monitor);
		} catch (PermissionDeniedException e) {
	    	appendError(participantReport,
	                Messages.getCommonString("OperationAdviceManager.41"), //$NON-NLS-1$
	                NLS.bind(Messages.getCommonString("OperationAdviceManager.42"), participantReport.getName(), getExceptionMessage(e)), //$NON-NLS-1$
	                null,
	                "com.ibm.team.process.exceptionProblem", //$NON-NLS-1$
	                e);
		} catch (TeamRepositoryException e) {
	    	String description = NLS.bind(Messages.getCommonString("OperationAdviceManager.43"),participantReport.getName(), getExceptionMessage(e)); //$NON-NLS-1$
	    	appendException(participantReport, Messages.getCommonString("OperationAdviceManager.44"), description, e); //$NON-NLS-1$
	    	logIfAppropriate(e);
		} catch (RuntimeException e) {
        	// Matched by exact class name, so subclasses of that exception fall through to be
        	// recorded like any other runtime exception.
        	if(e.getClass().getName().equals("com.ibm.team.repository.service.internal.UncheckedRepositoryException")) { //$NON-NLS-1$
        		// An UncheckedRepositoryException must not be absorbed here, so rethrow it instead
        		throw e;
        	}
		    String description;
		    String summary;
		    // Cancellation becomes a severity-4 error with ID_OPERATION_CANCELED and is not
		    // rethrown, so the caller keeps control.
		    if (e instanceof OperationCanceledException) {
		        description = NLS.bind(Messages.getCommonString("OperationAdviceManager.46"), operationReport.getName()); //$NON-NLS-1$
		        summary = Messages.getCommonString("OperationAdviceManager.47"); //$NON-NLS-1$
		        appendError(participantReport, summary, description, null, OperationAdviceManager.ID_OPERATION_CANCELED, e);
		        // The return still runs the finally. Because the error has severity 4,
		        // runParticipants stops after this participant.
		        return;
		    } else {
		        description = NLS.bind(Messages.getCommonString("OperationAdviceManager.48"), participantReport.getName(), getExceptionMessage(e)); //$NON-NLS-1$
		        summary = Messages.getCommonString("OperationAdviceManager.49"); //$NON-NLS-1$
		        logIfAppropriate(e);
		    }
	    	appendException(participantReport, summary, description, e);
		} finally {
		    // The time covers only participant.run and its exception handling, not report
		    // creation.
		    participantReport.setTimeTaken(System.currentTimeMillis() - startTime);
			stack.pop();
			participantReport.setComplete(true);
			runAdviceNotifier(new IOperationAdviceNotifier() {
				public void notifyListener(IOperationAdviceListener listener) {
					listener.handleParticipantReportsCompleted(new IParticipantReport[] {participantReport});
				}
			});
			monitor.done();
		}
	}
	
	/**
	 * Like runParticipant, this method pops and completes the advisor report in a finally block,
	 * also when a RuntimeException is rethrown or thrown from setup before the advisor runs.
	 */
	private void runAdvisor(IProcessConfigurationElement advisorConfig, AdvisableOperation operation, OperationReport operationReport, IOperationReport oldReport, Stack stack, IProgressMonitor monitor) {
	    final AdvisorReport advisorReport = createAdvisorReport(operationReport, advisorConfig);

		// Determine the advisor report index
		int advisorReportIndex = operationReport.getParticipantReports().length;
		operationReport.addReport(advisorReport);
		runAdviceNotifier(new IOperationAdviceNotifier() {
			public void notifyListener(IOperationAdviceListener listener) {
				listener.handleParticipantReportsCreated(new IParticipantReport[] {advisorReport});
			}
		});
		AdvisorInfoCollector problemCollector = new AdvisorInfoCollector(this, advisorReport);
		
		// Does the advisor share the same identifier as one in a previous operation report?
		// If so check if the advisor was overruled previously and if it still allows
		// the advice to be overruled, and if the results of the advisor have been overruled,
		// as well as if the prerequisite content is the same
		if (oldReport != null) {
	        // Only a previous report offered by the caller can carry an overrule forward; without
	        // one the advisor's advice stands as reported.
	        setOverruleState((AdvisorReportImpl) advisorReport, oldReport, advisorReportIndex, problemCollector);
		}

		// Everything after the push sits in the try, so the finally always pops it, even when
		// setup code throws.
		stack.push(advisorReport);
		try {
		String advisorId = advisorReport.getIdentifier();
		IOperationAdvisor advisor = null;
		// A null extension means the advisor is not installed; the else branch handles that case.
		IConfigurationElement configurationElement = fOperationAdvisorRegistry.getAdvisorExtension(advisorId);
		if (configurationElement != null) {
			String operationId = operation.getOperationIdentifier();
			String validOperationId = configurationElement.getAttribute(ATTR_VALID_OPERATION_ID);
			// The advisor is only created when its extension names this exact operation; otherwise
			// a problem is added to the advisor's own report.
			if (operationId.equals(validOperationId)) {
				try {
					advisor = fOperationAdvisorRegistry.createAdvisor(configurationElement);
					if (monitor.isCanceled())
						throw new OperationCanceledException();
				} catch(CoreException e) {
					// Creation failures go onto the operation report rather than the advisor
					// report and are logged; advisor stays null, so nothing runs.
					appendException(operationReport,
		                Messages.getCommonString("OperationAdviceManager.23"), //$NON-NLS-1$
		                NLS.bind(Messages.getCommonString("OperationAdviceManager.24"), advisorId, getExceptionMessage(e)), //$NON-NLS-1$
		                e);
					InternalProcessCommon.log(e.getStatus());
				}
			}
			else {
				// The info comes from the advisor's collector, so it is attached to the advisor
				// report with the collector's own handling of severity.
				IAdvisorInfo info = problemCollector.createProblemInfo(Messages.getCommonString("OperationAdviceManager.25"), //$NON-NLS-1$
						NLS.bind(Messages.getCommonString("OperationAdviceManager.26"), advisorId, operationId), //$NON-NLS-1$
						"exceptionProblem"); //$NON-NLS-1$
				problemCollector.addInfo(info);
			}
		}
		else {
			// The name suffix marks the advisor as missing in the report tree, whether or not it
			// is required.
			advisorReport.setName(advisorReport.getName() + Messages.getCommonString("OperationAdviceManager.27")); //$NON-NLS-1$
			// Missing advisors default to optional and add no problem; only an explicit false
			// records one.
			boolean optional = true;
			String attr = advisorConfig.getAttribute("optional"); //$NON-NLS-1$
			if (attr != null) {
				optional = Boolean.parseBoolean(attr);
			}
			if (!optional) {
				IAdvisorInfo info = problemCollector.createProblemInfo(Messages.getCommonString("OperationAdviceManager.28"), //$NON-NLS-1$
						NLS.bind(Messages.getCommonString("OperationAdviceManager.29"), advisorId, "optional"), //$NON-NLS-1$ //$NON-NLS-2$
						"exceptionProblem"); //$NON-NLS-1$
				problemCollector.addInfo(info);
			}
		}

		// advisor is null when the extension is missing, declared for another operation or failed
		// to create, and then no time is recorded.
		if (advisor != null) {
	        // Run the advisor and catch and record exceptions ...
	        final long startTime = System.currentTimeMillis();
	        try {
	            monitor.subTask(NLS.bind(Messages.getCommonString("OperationAdviceManager.50"), advisorReport.getName())); //$NON-NLS-1$

	            advisor.run(operation, advisorConfig, problemCollector, monitor);
	        } catch (PermissionDeniedException e) {
	            appendError(advisorReport,
	                    Messages.getCommonString("OperationAdviceManager.51"), //$NON-NLS-1$
	                    NLS.bind(Messages.getCommonString("OperationAdviceManager.52"), advisorReport.getName(), getExceptionMessage(e)), //$NON-NLS-1$
	                    null,
	                    "com.ibm.team.process.exceptionProblem", //$NON-NLS-1$
	                    e);
	        } catch (TeamRepositoryException e) {
	            String description = NLS.bind(Messages.getCommonString("OperationAdviceManager.53"), advisorReport.getName(), getExceptionMessage(e)); //$NON-NLS-1$
	            appendException(advisorReport, Messages.getCommonString("OperationAdviceManager.54"), description, e); //$NON-NLS-1$
	            logIfAppropriate(e);
	        } catch (RuntimeException e) {
	        	// Matched by exact class name, so subclasses fall through and are recorded like
	        	// other runtime exceptions.
	        	if(e.getClass().getName().equals("com.ibm.team.repository.service.internal.UncheckedRepositoryException")) { //$NON-NLS-1$
	        		// An UncheckedRepositoryException must not be absorbed here, so rethrow it instead
	        		throw e;
	        	}
	            String description;
	            String summary;
	            // Unlike runParticipant, cancellation here is recorded through appendException
	            // with a stack trace and is not logged.
	            if (e instanceof OperationCanceledException) {
	                description = NLS.bind(Messages.getCommonString("OperationAdviceManager.56"), operationReport.getName()); //$NON-NLS-1$
	                summary = Messages.getCommonString("OperationAdviceManager.57"); //$NON-NLS-1$
	            } else {
	                description = NLS.bind(Messages.getCommonString("OperationAdviceManager.58"), advisorReport.getName(), getExceptionMessage(e)); //$NON-NLS-1$
	                summary = Messages.getCommonString("OperationAdviceManager.59"); //$NON-NLS-1$
	                logIfAppropriate(e);
	            }
	            appendException(advisorReport, summary, description, e);
	        }
	        // Recorded after the catches, so the time includes exception handling but not a
	        // rethrown UncheckedRepositoryException.
	        advisorReport.setTimeTaken(System.currentTimeMillis() - startTime);
		}
		} finally {
		// Pop, completion and notification run on every path, including a rethrown exception.
		stack.pop();
		advisorReport.setComplete(true);
		runAdviceNotifier(new IOperationAdviceNotifier() {
			public void notifyListener(IOperationAdviceListener listener) {
				listener.handleParticipantReportsCompleted(new IParticipantReport[] {advisorReport});
			}
		});
		monitor.done();
		}
	}

	/**
	 * Carries a user's overrule request forward from a previous report when the advisor at the
	 * same position is the same advisor with the same configuration. If it is no longer
	 * overrulable, a warning is added instead. With oldReport holding three participant reports,
	 * index 3 finds no match and nothing changes.
	 */
	private void setOverruleState(AdvisorReportImpl advisorReport, IOperationReport oldReport, int advisorReportIndex, IReportInfoCollector problemCollector) {
	    IParticipantReport[] participantReports = oldReport.getParticipantReports();
		if (participantReports.length > advisorReportIndex) {
			// Found an advisor at the same position
			IParticipantReport report = participantReports[advisorReportIndex];
			// All four conditions must hold: an advisor report, a pending overrule request, the
			// same participant id and the same process configuration.
			if (report instanceof AdvisorReport && report.isRequestOverrule() && report.getParticipantIdentifier().equals(advisorReport.getParticipantIdentifier()) && ((AdvisorReport) report).sameProcessConfiguration(advisorReport)) {
			    // The advisor is the same, user has requested override of its advice.
				if (!advisorReport.isOverrulable()) {
				    // Not overrulable anymore, post a warning (severity 2) in the precondition report
                    ReportInfo problem = (ReportInfo) AdvicePackage.eINSTANCE.getAdviceFactory().createReportInfo();
                    problem.setDescription(Messages.getCommonString("OperationAdviceManager.60"));  //$NON-NLS-1$)
                    problem.setSeverity(2);
                    problem.setSummary(Messages.getCommonString("OperationAdviceManager.61"));
                    problemCollector.addInfo(problem);
				} else {
				    // The advisor is still overrulable, lock in the overrule in the new report
					advisorReport.setRequestOverrule(true);
					// The new report both requests and records the overrule, so a later advise can
					// carry it forward again.
					advisorReport.setWasOverruled(true);
				}
			}
		}
	}

	/**
	 * Changes the overrule request only when it differs, and then announces the report through the
	 * created event. An unchanged value sends no notification.
	 */
	public void setRequestOverrule(final IParticipantReport report, boolean requestOverrule) {
		if (report.isRequestOverrule() != requestOverrule) {
			((ParticipantReportImpl) report).setRequestOverrule(requestOverrule);
	        runAdviceNotifier(new IOperationAdviceNotifier() {
	            public void notifyListener(IOperationAdviceListener listener) {
	                listener.handleParticipantReportsCreated(new IParticipantReport[] {report});
	            }
	        });
		}
	}

    /**
     * Always sets the flag and announces the info through the infos-added event, even when the
     * value is unchanged.
     */
    public void setResolutionApplied(final IReportInfo info, boolean applied) {
        ((ReportInfoImpl) info).setResolutionApplied(applied);
        runAdviceNotifier(new IOperationAdviceNotifier() {
            public void notifyListener(IOperationAdviceListener listener) {
                listener.handleInfosAdded(new IReportInfo[] {info});
            }
        });
    }

    /**
     * Calls run, reRun or advise on the operation by mode and folds the returned or carried report
     * into the operation report. It records known exception types on the report before rethrowing
     * them. A TeamOperationCanceledException is not rethrown here; its report is appended in the
     * finally, so advise's severity check decides the outcome.
     */
    private void runOperation(AdvisableOperation operation, String operationName, int mode, OperationBehaviorConfiguration behavior, OperationReport operationReport, IProgressMonitor monitor) throws TeamRepositoryException {
        monitor.beginTask(NLS.bind(Messages.getCommonString("OperationAdviceManager.62"), operationName), 1000); //$NON-NLS-1$
        
        SubProgressMonitor operationMonitor = new SubProgressMonitor(monitor, 1000);
        IOperationReport runReport = null;
        long startTime = System.currentTimeMillis();
        try {
            // Mode 1 runs, mode 2 re-runs, mode 0 only advises
            if (mode == 1) {
                runReport = operation.run(behavior, operationMonitor);                
            } else if (mode == 2) {
                runReport = operation.reRun(behavior, operationMonitor);
            } else if (mode == 0) {
                runReport = operation.advise(behavior, operationMonitor);
            }
        } catch (TeamOperationCanceledException e) {
            // The exception's report replaces the missing return value; it is appended under the
            // operation report in the finally.
            runReport = e.getReport();
            if (runReport != null) {
                IReportInfo info = findFirstError(runReport);
                // Logged only when the first error came from an exception, so ordinary
                // advice-driven cancellations are not logged.
                if (info != null && OperationAdviceManager.ID_OPERATION_EXCEPTION.equals(info.getIdentifier())) {
                    InternalProcessCommon.log(e);
                }
            }
        } catch (PermissionDeniedException e) {
        	// If the report data was used to transport subsidiary reports then absorb them.
        	// Otherwise, append the exception to the operation report.
        	Object exceptionData = e.getProcessReportData();
        	// A report carried on the exception, as advise builds one, is nested instead of adding
        	// a second error for the same denial.
        	if (exceptionData instanceof IOperationReport)
        		appendReports(operationReport, new IOperationReport[] {(IOperationReport) exceptionData});
        	else
		        appendError(operationReport,
		                Messages.getCommonString("OperationAdviceManager.63"), //$NON-NLS-1$
		                NLS.bind(Messages.getCommonString("OperationAdviceManager.64"), operationReport.getName(), getExceptionMessage(e)), //$NON-NLS-1$
		                null,
		                "com.ibm.team.process.exceptionProblem", //$NON-NLS-1$
		                e);
	    	// These specific catches stay above the general TeamRepositoryException one so each
	    	// keeps its own message.
	    	throw e;
        } catch (StaleDataException e) {
	    	appendException(operationReport, Messages.getCommonString("OperationAdviceManager.65"), Messages.getCommonString("OperationAdviceManager.66"), e); //$NON-NLS-1$ //$NON-NLS-2$
	    	throw e;
        } catch (LicenseNotGrantedException e) {
        	// The message names the operation by its display name instead of its identifier.
        	String message = transformLicenseNotGrantedException(e, operation.getOperationIdentifier(), operationName);
	    	appendException(operationReport, Messages.getCommonString("OperationAdviceManager.85"), message, e); //$NON-NLS-1$
	    	throw e;
        } catch (TeamRepositoryException e) {
	    	appendException(operationReport, Messages.getCommonString("OperationAdviceManager.67"), NLS.bind(Messages.getCommonString("OperationAdviceManager.68"), operationReport.getName(), getExceptionMessage(e)), e); //$NON-NLS-1$ //$NON-NLS-2$
	    	throw e;
        } catch (OperationCanceledException e) {
            // Rethrown without recording; advise's catch records it as a cancellation. This catch
            // must stay above the RuntimeException one.
            throw e;
        } catch (RuntimeException e) {
	    	appendException(operationReport, Messages.getCommonString("OperationAdviceManager.69"), NLS.bind(Messages.getCommonString("OperationAdviceManager.70"), operationReport.getName(), getExceptionMessage(e)), e); //$NON-NLS-1$ //$NON-NLS-2$
	    	logIfAppropriate(e);
	    	throw e;
        } finally {
            // Runs on every path, so the time is recorded even when an exception escapes.
            operationReport.setTimeTaken(System.currentTimeMillis() - startTime);
    	    // Mode 0 never marks the report as run. In other modes a null run report, including
    	    // after a thrown exception, counts as run.
    	    if (mode != 0)
    	        operationReport.setWasRun(runReport == null || runReport.wasRun());
            operationMonitor.done();
            // Appended after the monitor is done, so the nested report reaches listeners with the
            // run already finished.
            if (runReport != null)
                appendReports(operationReport, new IOperationReport[] {runReport});
            monitor.done();
        }
    }

    /**
     * Mirrors runOperation for a runnable, with one difference: a TeamOperationCanceledException
     * is rethrown after its report is kept for appending. The was-run flag is set regardless of
     * mode.
     */
    private void runRunnable(ProcessRunnable runnable, String name, RunnableReport runnableReport, IProgressMonitor monitor) throws TeamRepositoryException {
        monitor.beginTask(NLS.bind(Messages.getCommonString("OperationAdviceManager.71"), name), 1000); //$NON-NLS-1$
        
        SubProgressMonitor runnableMonitor = new SubProgressMonitor(monitor, 1000);
        IOperationReport runReport = null;
        long startTime = System.currentTimeMillis();
        try {
            runReport = runnable.run(runnableMonitor);                
        } catch (TeamOperationCanceledException e) {
            runReport = e.getReport();
            if (runReport != null) {
                IReportInfo info = findFirstError(runReport);
                // Logged when the carried report has no error or its first error came from an
                // exception.
                if (info == null || OperationAdviceManager.ID_OPERATION_EXCEPTION.equals(info.getIdentifier())) {
                    // Log if the report has no error or if the issue arises from an exception thrown during an executing operation
                    InternalProcessCommon.log(e);
                }
            }
            throw e;
        } catch (PermissionDeniedException e) {
        	// If the report data was used to transport subsidiary reports then absorb them.
        	// Otherwise, append the exception to the runnable report.
        	Object exceptionData = e.getProcessReportData();
        	if (exceptionData instanceof IOperationReport)
        		appendReports(runnableReport, new IOperationReport[] {(IOperationReport) exceptionData});
        	else
		        appendError(runnableReport,
		                Messages.getCommonString("OperationAdviceManager.72"), //$NON-NLS-1$
		                NLS.bind(Messages.getCommonString("OperationAdviceManager.73"), runnableReport.getName(), getExceptionMessage(e)), //$NON-NLS-1$
		                null,
		                "com.ibm.team.process.exceptionProblem", //$NON-NLS-1$
		                e);
	    	throw e;
        } catch (StaleDataException e) {
	    	appendException(runnableReport, Messages.getCommonString("OperationAdviceManager.74"), Messages.getCommonString("OperationAdviceManager.75"), e); //$NON-NLS-1$ //$NON-NLS-2$
	    	throw e;
        } catch (LicenseNotGrantedException e) {
        	String operationId = runnable.getOperationIdentifier();
        	String message;
        	// The id is rewritten to the name only when both are known; otherwise the raw message,
        	// or the class name when blank, is used.
        	if (operationId != null && name != null) {
        		message = transformLicenseNotGrantedException(e, operationId, name);
        	}
        	else {
        		message = getExceptionMessage(e);
        	}
	    	appendException(runnableReport, Messages.getCommonString("OperationAdviceManager.87"), message, e); //$NON-NLS-1$
	    	throw e;
        } catch (TeamRepositoryException e) {
        	appendException(runnableReport, Messages.getCommonString("OperationAdviceManager.76"), NLS.bind(Messages.getCommonString("OperationAdviceManager.77"), runnableReport.getName(), getExceptionMessage(e)), e); //$NON-NLS-1$ //$NON-NLS-2$
	    	throw e;
        } catch (RuntimeException e) {
        	appendException(runnableReport, Messages.getCommonString("OperationAdviceManager.78"), NLS.bind(Messages.getCommonString("OperationAdviceManager.79"), runnableReport.getName(), getExceptionMessage(e)), e); //$NON-NLS-1$ //$NON-NLS-2$
	    	throw e;
        } finally {
            runnableReport.setTimeTaken(System.currentTimeMillis() - startTime);
            // A null run report, including after any exception before run returned, counts as run.
            runnableReport.setWasRun(runReport == null || runReport.wasRun());
            runnableMonitor.done();
            if (runReport != null)
            	appendReports(runnableReport, new IOperationReport[] {runReport});
            monitor.done();
        }
    }

    /**
     * Falls back to the simple class name when the message is null or blank; a
     * NullPointerException without a message yields "NullPointerException".
     */
    private String getExceptionMessage(Throwable e) {
        String message = e.getMessage();
        if (message != null && message.trim().length() > 0)
            return message;
        return e.getClass().getSimpleName();
    }
    
    /**
     * Nests the reports under a participant or operation report and announces the append.
     * ParticipantReport is tested first; any other object is ignored without notification.
     */
    public void appendReports(Object report, IOperationReport[] reports) {
        if (report instanceof ParticipantReport) {
            final ParticipantReport participantReport = (ParticipantReport) report;
            for (int i = 0; i < reports.length; i++) {
				participantReport.appendReport(reports[i]);
			}
            runAdviceNotifier(new IOperationAdviceNotifier() {
                public void notifyListener(IOperationAdviceListener listener) {
                    listener.handleOperationReportsAppended(participantReport, reports);
                }
            });
        } else if (report instanceof OperationReport) {
            final OperationReport operationReport = (OperationReport) report;
            for (int i = 0; i < reports.length; i++) {
				operationReport.append(reports[i]);
			}
            runAdviceNotifier(new IOperationAdviceNotifier() {
                public void notifyListener(IOperationAdviceListener listener) {
                    listener.handleOperationReportsAppended(operationReport, reports);
                }
            });
        }
    }

    /**
     * Records an exception as a severity-4 error with ID_OPERATION_EXCEPTION. Its data holds
     * either the full stack trace or, when stack serialization is to be avoided, a formatted text
     * without it.
     */
    protected void appendException(ProcessReport report, String summary, String description, Throwable exception) {
    	// Append an error that reports on an exception
        StringWriter writer = new StringWriter();
        if(!StackUtil.shouldAvoidSerializingExceptions()) {
        	exception.printStackTrace(new PrintWriter(writer));
        }
        else {
        	writer.append(StackUtil.formatNoStackTrace(exception, LogFactory.getLog("com.ibm.team.process.common"), null)); //$NON-NLS-1$
        }
        appendError(report, summary, description, writer.toString(), ID_OPERATION_EXCEPTION, exception);
    }

    /**
     * Logging follows the same switch as stack serialization in appendException.
     */
    private static void logIfAppropriate(Throwable t) {
    	if(!StackUtil.shouldAvoidSerializingExceptions()) {
    		InternalProcessCommon.log(t);
    	}
    }
    
    private void appendError(ProcessReport report, String errorSummary, String errorDetail, String problemData, String errorId, Object problemObject) {
        // Just delegate
        appendError(report, errorSummary, errorDetail, problemData, errorId, problemObject, false);
    }

	/**
	 * Every error added here has severity 4, which drives advise's cancel decision and the
	 * participant loop's early stop. isAppendToTop inserts it before existing infos, so
	 * findFirstError returns it first.
	 */
	private void appendError(ProcessReport report, String errorSummary, String errorDetail, String problemData, String errorId, Object problemObject, boolean isAppendToTop) {
		// Create and append the error with report
		final ReportInfo errorReport = (ReportInfo) AdvicePackage.eINSTANCE.getAdviceFactory().createReportInfo();
		errorReport.setSummary(errorSummary);
		errorReport.setIdentifier(errorId);
		errorReport.setDescription(errorDetail);
		errorReport.setSeverity(4);
		if (problemData != null)
			errorReport.setData(problemData);
		if (problemObject !=  null)
			errorReport.setProblemObject(problemObject);
		
		if (isAppendToTop) {
			report.addInfos(0, new IReportInfo[]{errorReport});
		} else {			
			report.addInfos(new IReportInfo[]{errorReport});
		}
		
		runAdviceNotifier(new IOperationAdviceNotifier() {
			public void notifyListener(IOperationAdviceListener listener) {
				listener.handleInfosAdded(new IReportInfo[] { errorReport });
			}
		});
	}

    /**
     * Removes earlier completed top-level reports for an equal operation with the same id, so only
     * the newest report per operation stays. It then creates and registers the new report, hands
     * its configuration info to the operation, and copies the operation's report data onto it.
     */
    private OperationReport createOperationReport(AdvisableOperation operation, String operationName, OperationPermissionsConfiguration[] permissionConfigurations, OperationBehaviorConfiguration behavior, int mode, Stack stack) {

        // Remove any previous completed operation reports for the same operation instance and the same
        // operation.
        String operationId = operation.getOperationIdentifier();
        List sameOperationReports = new ArrayList();
        IOperationReport[] reports = getReports();
        for(int i = 0; i < reports.length; i++) {
            IOperationReport oldReport = reports[i];
            AdvisableOperation oldOperation = oldReport.getOperation();
            // Incomplete reports are kept, so a report still running for the same operation is not
            // removed.
            if (oldOperation != null &&
            	 oldReport.isComplete() &&
                 operationId.equals(oldOperation.getOperationIdentifier()) &&
                 oldOperation.equals(operation)) {
                sameOperationReports.add(oldReport);
            }
        }
        if (sameOperationReports.size() > 0)
            removeReports((IOperationReport[]) sameOperationReports.toArray(new IOperationReport[sameOperationReports.size()]));

        // Create the new operation report
        final OperationReport operationReport = (OperationReport) AdvicePackage.eINSTANCE.getAdviceFactory().createOperationReport();
        operationReport.setOperation(operation);
        initializeOperationReport(operationId, operationName, operation.getProcessArea(), operation.getDevelopmentLine(), permissionConfigurations, behavior, mode, stack, operationReport);
        // The operation receives the same configuration info object that getUnpermittedActions
        // later fills.
        operation.setOperationConfigurationInfo(operationReport.getOperationConfigurationInfo());
        operationReport.setData(operation.getReportData());
        return operationReport;
    }
    
    /**
     * Builds and registers a runnable report after dropping earlier completed reports of an equal
     * runnable; with a null runnable nothing is removed.
     */
    private RunnableReport createRunnableReport(ProcessRunnable runnable, String name, Stack stack) {

    	// With a null runnable the identifier comes from a localised message instead of the
    	// runnable.
    	String operationId = Messages.getCommonString("OperationAdviceManager.81");
    	if (runnable != null) {
	        // Remove any previous completed reports for the same runnable.
	        operationId = runnable.getOperationIdentifier();
	        List sameRunnableReports = new ArrayList();
	        IOperationReport[] reports = getReports();
	        for(int i = 0; i < reports.length; i++) {
	            IOperationReport oldReport = reports[i];
	            ProcessRunnable oldRunnable = oldReport.getRunnable();
	            if (oldRunnable != null &&
	            	 oldReport.isComplete() &&
	                 oldRunnable.equals(runnable)) {
	                sameRunnableReports.add(oldReport);
	            }
	        }
	        if (sameRunnableReports.size() > 0)
	            removeReports((IOperationReport[]) sameRunnableReports.toArray(new IOperationReport[sameRunnableReports.size()]));
    	}

        // Create the new operation report
        final RunnableReport runnableReport = (RunnableReport) AdvicePackage.eINSTANCE.getAdviceFactory().createRunnableReport();
        runnableReport.setRunnable(runnable);
        // Passes no area, line, permissions or behaviour, and mode 3, which lies outside the 0 to
        // 2 that isValidMode accepts.
        initializeOperationReport(operationId, name, null, null, null, null, 3, stack, runnableReport);
        return runnableReport;
    }
    
    /**
     * Fills id, name, mode, start time and a fresh configuration info. It records the primary area
     * and development line uuids when an area is given, and the permission and behaviour sources.
     * It then attaches the report under the innermost running report on this thread, or adds it to
     * the top-level list and announces it.
     */
    private void initializeOperationReport(String operationId, String operationName, IProcessArea startingArea, IDevelopmentLine line, OperationPermissionsConfiguration[] permissions, OperationBehaviorConfiguration behavior, int mode, Stack stack, OperationReport operationReport) {
        operationReport.setIdentifier(operationId);
        operationReport.setName(operationName);
        operationReport.setMode(mode);
        operationReport.setStartTime(System.currentTimeMillis());
        OperationConfigurationInfo configurationInfo = (OperationConfigurationInfo) AdvicePackage.eINSTANCE.getAdviceFactory().createOperationConfigurationInfo();
        // Runnable reports have no operation set, so they never take this branch.
        if (operationReport.getOperation() instanceof ProjectOperation) {
            configurationInfo.setProjectConfiguration(true);
        }
        configurationInfo.setOperationId(operationId);
        operationReport.setOperationConfigurationInfo(configurationInfo);
        OperationAreaInfo primaryAreaInfo = null;
        if (startingArea != null) {
        	primaryAreaInfo = (OperationAreaInfo) AdvicePackage.eINSTANCE.getAdviceFactory().createOperationAreaInfo();
        	primaryAreaInfo.setStartingArea(startingArea);
        	String uuid = startingArea.getItemId().getUuidValue();
        	primaryAreaInfo.setAreaItemUuid(uuid);
        	primaryAreaInfo.setAreaIsTeamArea(startingArea instanceof ITeamArea);
        	configurationInfo.setPrimaryAreaInfo(primaryAreaInfo);
        	if (line != null) {
	            uuid = line.getItemId().getUuidValue();
	            configurationInfo.setDevelopmentLineItemUuid(uuid);
        	}
        }
        // Permission configurations are only recorded when there is a primary area to hold their
        // sources.
        if (permissions != null && primaryAreaInfo != null) {
            operationReport.setPermissionConfigurations(permissions);
            List sources = new ArrayList();
            for (int i = 0; i < permissions.length; i++) {
                ConfigurationSource source = permissions[i].getSource();
                // Only PermissionSource instances are kept, which the array cast below requires.
                if (source instanceof PermissionSource)
                    sources.add(source);
            }
            primaryAreaInfo.setPermissionSources((PermissionSource[]) sources.toArray(new PermissionSource[sources.size()]));
        }
        if (behavior != null) {
            operationReport.setBehaviorConfiguration(behavior);
            configurationInfo.setBehaviorSource(behavior.getSource());
        }
        
        // Record the report object
        Object previousReport = null;
        // A nested report is appended to its parent and does not enter fOperationReports, so
        // pruning and per-operation removal never touch it.
        if (!stack.empty())
            previousReport = stack.peek();
        if (previousReport != null) {
            appendReports(previousReport, new IOperationReport[] {operationReport});
        } else {
            synchronized (fOperationReports) {
                fOperationReports.add(operationReport);
            }
            runAdviceNotifier(new IOperationAdviceNotifier() {
                public void notifyListener(IOperationAdviceListener listener) {
                    listener.handleOperationReportsCreated(new IOperationReport[] {operationReport});
                }
            });
        }
    }

    /**
     * Accepts only 0, 1 and 2; any other value makes advise record an error and return.
     */
    private boolean isValidMode(int mode) {
        // 0 = advise, 1 = run, 2 = re-run
        if (mode == 1 || mode == 2 || mode == 0)
            return true;
        return false;
    }
    
    /**
     * Returns a copy taken under the lock, so callers can iterate while other threads change the
     * list.
     */
    public IOperationReport[] getReports() {
        synchronized (fOperationReports) {
            return (IOperationReport[]) fOperationReports.toArray(new IOperationReport[0]);
        }
    }
    
    public void removeReports(IOperationReport[] reports) {
        // Just delegate
        removeReports(reports, false);
    }

    /**
     * Removes only complete reports that are in the list, and with keepNotRun also spares complete
     * reports that were not run. Listeners get the actually removed ones, possibly an empty array.
     */
    private void removeReports(IOperationReport[] reports, boolean keepNotRun) {
        List removed = new ArrayList();
        for(int i = 0; i < reports.length; i++) {
            IOperationReport report = reports[i];
            if (report.isComplete() && (report.wasRun() || !keepNotRun)) {
                synchronized (fOperationReports) {
                    if (fOperationReports.remove(report)) {
                        removed.add(report);
                    }
                }
            }
        }
        final IOperationReport[] removedReports = (IOperationReport[]) removed.toArray(new IOperationReport[0]);
        runAdviceNotifier(new IOperationAdviceNotifier() {
            public void notifyListener(IOperationAdviceListener listener) {
                listener.handleOperationReportsRemoved(removedReports);
            }
        });
    }

    /**
     * Adds a report from outside the normal flow and announces it as created, and also as
     * completed when it already is.
     */
    public void addReport(final IOperationReport report) {
        synchronized (fOperationReports) {
            fOperationReports.add(report);
        }
        runAdviceNotifier(new IOperationAdviceNotifier() {
            public void notifyListener(IOperationAdviceListener listener) {
                listener.handleOperationReportsCreated(new IOperationReport[] {report});
                if (report.isComplete())
                    listener.handleOperationReportsCompleted(new IOperationReport[] {report});
            }
        });
    }

    public void addAdviceListener(IOperationAdviceListener listener) {
        fAdviceListeners.add(listener);
    }

    public void removeAdviceListener(IOperationAdviceListener listener) {
        fAdviceListeners.remove(listener);
    }

    /**
     * Calls the notifier for each listener in a snapshot of the list. Each call runs under
     * SafeRunner, so one failing listener does not stop the others.
     */
    public void runAdviceNotifier(IOperationAdviceNotifier notifier) {
        Object[] listeners = fAdviceListeners.getListeners();
        for (int i = 0; i < listeners.length; i++) {
            final IOperationAdviceListener listener = (IOperationAdviceListener) listeners[i];
            ISafeRunnable runnable = new ISafeRunnable() {
                // Left empty, so listener exceptions are dropped here instead of reaching the
                // caller.
                public void handleException(Throwable exception) {
                }
                public void run() throws Exception {
                    notifier.notifyListener(listener);
                }
            };
            SafeRunner.run(runnable);
        }
    }

    /**
     * Lets callers pass null; the NullProgressMonitor stands in so every later monitor call can
     * proceed without null checks.
     */
    private IProgressMonitor getProgressMonitor(IProgressMonitor monitor) {
        if (monitor == null)
            return new NullProgressMonitor();
        return monitor;
    }

	/**
	 * Returns rather than throws the exception. Without a report the original
	 * LicenseNotGrantedException comes back unchanged. Otherwise a license error is inserted at
	 * the top of the report, so findFirstError picks it, and a TeamOperationCanceledException
	 * carrying the report is returned.
	 */
	public TeamRepositoryException convertToTeamOperationCanceledException(LicenseNotGrantedException licenseNotGrantedException, OperationReport operationReport) {
		if (operationReport == null) {
			return licenseNotGrantedException;
		}
		String errorDescription = constructMissingLicenseErrorDescription(licenseNotGrantedException, operationReport);
		appendError(operationReport,
                Messages.getCommonString("OperationAdviceManager.82"),
                errorDescription,
                null,
                ID_LICENSE_NOT_GRANTED_PROBLEM,
                null,
                true);
		
		String message = NLS.bind(Messages.getCommonString("OperationAdviceManager.84"), operationReport.getName(), errorDescription); //$NON-NLS-1$
		return new TeamOperationCanceledException(operationReport, message);
	}
	
	/**
	 * Uses the registry's display name for the report's operation when available, else its
	 * identifier, then rewrites the exception message with it.
	 */
	private String constructMissingLicenseErrorDescription(LicenseNotGrantedException licenseNotGrantedException, OperationReport operationReport) {
		AdvisableOperation operation = operationReport.getOperation();
		String operationId = operation.getOperationIdentifier();
		String operationName = operationId;
		IConfigurationElement operationExtension= fOperationRegistry.getConfigurationPointElement(operationId);
        if (operationExtension != null) {
            String name = operationExtension.getAttribute(ATTR_OPERATION_NAME);
            if (name != null)
            	operationName = name;
        }
		return transformLicenseNotGrantedException(licenseNotGrantedException, operationId, operationName);
	}
}
