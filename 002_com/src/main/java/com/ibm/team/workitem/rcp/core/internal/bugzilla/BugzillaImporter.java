/*
 * Imports bug reports, one id at a time, from a retrieval strategy into work items of a team
 * repository. Instead of saving work items it can compute an attribute mapping file or archive
 * each report's XML and attachments into a zip file. doImport picks a data copier for the strategy
 * and runs runImport through Utils.runImport. runImport fills in a missing development line and
 * project phase, logs in when cookie login is needed, opens the zip, calls importBugs, then writes
 * the mapping or closes the zip. importBugs loops over the ids, reports per-bug failures to the
 * status monitor and keeps going, while cancellation ends the run. State shared across these
 * calls: fServerUrl, isTestRun, zOut, fCopier and the resolvers' caches.
 */
package com.ibm.team.workitem.rcp.core.internal.bugzilla;

import com.ibm.team.foundation.common.internal.util.FoundationStatus;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.client.IAuditableClient;
import com.ibm.team.workitem.client.IDetailedStatus;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.client.WorkItemOperation;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.rcp.core.internal.bugzilla.BugzillaConfiguration.Mode;
import com.ibm.team.workitem.rcp.core.internal.bugzilla.http.BugzillaOperations;
import com.ibm.team.workitem.rcp.core.internal.bugzilla.http.CookieLoginOperation;
import com.ibm.team.workitem.rcp.core.internal.bugzilla.importer.CQDataCopier;
import com.ibm.team.workitem.rcp.core.internal.bugzilla.importer.DataCopier;
import com.ibm.team.workitem.rcp.core.internal.bugzilla.importer.DependenciesResolver;
import com.ibm.team.workitem.rcp.core.internal.bugzilla.importer.ITestBugRetrievalStrategy;
import com.ibm.team.workitem.rcp.core.internal.bugzilla.xml.AttachmentData;
import com.ibm.team.workitem.rcp.core.internal.bugzilla.xml.AttachmentDescription;
import com.ibm.team.workitem.rcp.core.internal.bugzilla.xml.ReportData;
import com.ibm.team.workitem.rcp.core.internal.csv.CSVBugRetrievalStrategy;
import com.ibm.team.workitem.rcp.core.internal.csv.LinkResolver;
import com.ibm.team.workitem.rcp.core.internal.util.RepositoryCreationUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class BugzillaImporter
{
  /**
   * Identifier of the work item type used when the report's type matches no type of the project
   * area by display name or identifier.
   */
  private static final String DEFECT = "defect"; //$NON-NLS-1$

  /**
   * Set to true in runImport once a test strategy is seen. It makes determineServerUrl recompute
   * the URL for every bug, and it makes saveWorkItem hand each saved item back to the strategy.
   */
  private boolean isTestRun = false;

  /**
   * Prefix built from the report's urlbase plus "show_bug.cgi?id=". It is used with bug_id as the
   * key for the already-imported check, and it is passed to the copier.
   */
  private String fServerUrl = null;

  /**
   * Opened by openZipOutputStream only in save-XML mode and otherwise left null. Every
   * writeDataToZip call appends entries to this one stream until runImport closes it.
   */
  private ZipOutputStream zOut;

  private BugzillaConfiguration fConfiguration;

  /**
   * Holds saved work items, which are checked by checkIfItemAlreadyExists and filled and resolved
   * after each non-CSV save.
   */
  private DependenciesResolver fResolver = null;

  /**
   * Replaced on every doImport call, so its mapping and cache data belong to the current import
   * only.
   */
  private DataCopier fCopier = null;

  /**
   * Created only when both repository and project area are configured. While it is null, CSV link
   * handling after save and the final unresolved-link pass are skipped.
   */
  private LinkResolver fCSVLinkResolver;

  public BugzillaImporter(BugzillaConfiguration configuration)
  {
    super();
    fConfiguration = configuration;
    fResolver = new DependenciesResolver(configuration.getTeamRepository());
    if (configuration.getTeamRepository() != null && configuration.getProjectArea() != null)
    {
      fCSVLinkResolver = new LinkResolver(configuration);
    }
  }

  /**
   * The result list is final so the anonymous Runnable can add runImport's result to it. The
   * caller receives that same list object.
   */
  public List<IWorkItemHandle> doImport(final IBugRetrievalStrategy strategy, final IBugzillaStatusMonitor statusMonitor, final IProgressMonitor monitor)
  {
    final List<IWorkItemHandle> handledWorkItems = new ArrayList<IWorkItemHandle>();
    // ClearQuest-style strategies get the CQ copier, and every other strategy gets the plain
    // DataCopier.
    if (strategy instanceof ICQRetrievalStrategy)
      fCopier = new CQDataCopier(fConfiguration);
    else
      fCopier = new DataCopier(fConfiguration);
    Utils.runImport(new Runnable()
    {
      public void run()
      {
        List<IWorkItemHandle> items = runImport(strategy, statusMonitor, monitor);
        handledWorkItems.addAll(items);
      }
    });
    return handledWorkItems;
  }

  /**
   * Returns an empty list when setup or a mode step throws BugzillaException, after reporting it
   * as an ERROR. The finally block closes the zip and marks the monitor done on every exit,
   * including cancellation, which is not caught here.
   */
  private List<IWorkItemHandle> runImport(IBugRetrievalStrategy strategy, IBugzillaStatusMonitor statusMonitor, IProgressMonitor monitor)
  {
    IProgressMonitor progressMonitor = monitor;
    if (progressMonitor == null)
      progressMonitor = new NullProgressMonitor();

    List<IWorkItemHandle> handledWorkItems;
    try
    {
      // Runs only when a repository is set and no development line was configured. It tries the
      // project area's default line, then the first line of the resolved project area, and fails
      // if neither exists. The result is stored in the configuration, so later runs skip this
      // lookup.
      if (fConfiguration.getTeamRepository() != null && fConfiguration.getDevelopmentLine() == null)
      {
        try
        {
          ITeamRepository teamRepository = fConfiguration.getTeamRepository();
          IAuditableClient auditableClient = (IAuditableClient)teamRepository.getClientLibrary(IAuditableClient.class);
          // find the default development line:
          IDevelopmentLine developmentLine = auditableClient.findDefaultDevelopmentLine(fConfiguration.getProjectArea(), progressMonitor);
          if (developmentLine == null)
          {
            // fall back to the first development line:
            // we need to resolve the project area to find the dev lines:
            IProjectArea projectArea = auditableClient.resolveAuditable(fConfiguration.getProjectArea(), ItemProfile.PROJECT_AREA_DEFAULT, progressMonitor);
            IDevelopmentLineHandle[] developmentLines = projectArea.getDevelopmentLines();
            // An empty array leaves developmentLine null, which leads to the error below.
            if (developmentLines.length > 0)
            {
              developmentLine = auditableClient.resolveAuditable(developmentLines[0], ItemProfile.DEVELOPMENT_LINE_DEFAULT, progressMonitor);
            }
          }
          if (developmentLine == null)
          {
            // bail here:
            throw new BugzillaException(new Status(IStatus.ERROR, "com.ibm.team.workitem.rcp.core", 4, Messages.BugzillaImporter_NO_DEFAULT_DEV_LINE_FOUND, null)); //$NON-NLS-1$
          }
          fConfiguration.setDevelopmentLine(developmentLine);
        }
        catch (TeamRepositoryException x)
        {
          throw new BugzillaException(new Status(IStatus.ERROR, "com.ibm.team.workitem.rcp.core", 4, Messages.Messages_EXCEPTION_CONTACTING_REPOSITORY, x)); //$NON-NLS-1$
        }
      }
      if (fConfiguration.getTeamRepository() != null && fConfiguration.getProjectPhase() == null)
      {
        try
        {
          // The phase is derived from the development line, which by this point is either
          // configured or was just found above.
          fConfiguration.setProjectPhase(RepositoryCreationUtil.getCurrentProjectPhase(fConfiguration.getDevelopmentLine(), progressMonitor));
        }
        catch (TeamRepositoryException x)
        {
          throw new BugzillaException(new Status(IStatus.ERROR, "com.ibm.team.workitem.rcp.core", 4, Messages.Messages_EXCEPTION_CONTACTING_REPOSITORY, x)); //$NON-NLS-1$
        }
      }

      // The flag is only ever set to true, so it stays set for later runs on this importer.
      if (strategy instanceof ITestBugRetrievalStrategy)
        isTestRun = true;

      // Login must come before any retrieval, because the strategy fetches reports during
      // importBugs.
      this.ensureIsLoggedIn();

      // open the zip stream:
      if (!fConfiguration.isComputeMappingFileOnly() && fConfiguration.isSaveXML())
      {
        // Mapping-only mode takes precedence over save-XML, matching the dispatch order in
        // importBugs. So a zip is opened only when XML is actually written.
        this.openZipOutputStream();
      }

      // importBugs handles per-bug failures itself. A BugzillaException reaching the catch below
      // therefore comes from setup, login, opening the zip or writing the mapping.
      handledWorkItems = importBugs(strategy, statusMonitor, progressMonitor);
      // write mapping file:
      if (fConfiguration.isComputeMappingFileOnly())
      {
        this.writeMapping(progressMonitor);
      }
    }
    catch (BugzillaException x)
    {
      // import failed
      boolean isImportExpected = x.getStatus() instanceof FoundationStatus && ((FoundationStatus)x.getStatus()).isExpected();
      // The expected flag is carried over from a FoundationStatus so expected failures keep that
      // marking in the re-wrapped ERROR.
      statusMonitor.reportStatus(new FoundationStatus(IStatus.ERROR, "com.ibm.team.workitem.rcp.core", 4, x.getMessage(), x, isImportExpected)); //$NON-NLS-1$
      return Collections.emptyList();
    }
    finally
    {
      try
      {
        // close the zip stream:
        if (!fConfiguration.isComputeMappingFileOnly() && fConfiguration.isSaveXML())
        {
          // Uses the same condition as the open, so zOut is only closed in the mode that opened
          // it.
          this.closeZipOutputStream();
        }
      }
      catch (IOException x)
      {
        // A failed close is reported rather than thrown, so the items already handled are still
        // returned.
        statusMonitor.reportStatus(new Status(IStatus.ERROR, "com.ibm.team.workitem.rcp.core", 4, Messages.Messages_EXCEPTION_WRITING_ZIP, x)); //$NON-NLS-1$
      }
      progressMonitor.done();
    }
    return handledWorkItems;
  }

  /**
   * Does nothing unless the configuration asks for the check. The key is fServerUrl plus bug_id;
   * for example, a prefix ending in "show_bug.cgi?id=" with bug_id "42" gives a key ending in
   * "id=42". A hit throws, and importBugs reports it and moves on to the next bug.
   */
  private void checkIfItemAlreadyExists(String Id) throws BugzillaException
  {
    if (fConfiguration.isCheckIfAlreadyImported())
    {
      if (fResolver.isInCache(Id))
      {
        throw new BugzillaException(IStatus.ERROR, NLS.bind(Messages.BugzillaImporter_ITEM_EXISTS, Id));
      }
    }
  }

  /**
   * Progress is split into 1000 ticks: 600 for the bugs and 400 for resolving links afterwards. An
   * iterator failure is reported and yields an empty list.
   */
  private List<IWorkItemHandle> importBugs(IBugRetrievalStrategy strategy, IBugzillaStatusMonitor statusMonitor, IProgressMonitor monitor)
  {

    SubMonitor progress = SubMonitor.convert(monitor, 1000);
    Iterator<String> iter;

    try
    {
      iter = strategy.getIterator();
    }
    catch (BugzillaException x)
    {
      statusMonitor.reportStatus(x.getStatus());
      return Collections.emptyList();
    }

    // A filtered retrieval that yields no ids gets an expected WARNING naming the product instead
    // of an empty silent run.
    if (strategy instanceof BugzillaFilteredRetrieval && !iter.hasNext())
    {
      String productName = ((BugzillaFilteredRetrieval)strategy).getProductName();
      statusMonitor.reportStatus(new FoundationStatus(
          IStatus.WARNING, 
          "com.ibm.team.workitem.rcp.core", //$NON-NLS-1$
          NLS.bind(Messages.BugzillaImporter_NO_BUG_WITH_PRODUCT, productName),
          true));
      return Collections.emptyList();
    }
    List<IWorkItemHandle> handledWorkItems = new ArrayList<IWorkItemHandle>();

    ReportData curData = null;

    progress.setTaskName(NLS.bind(Messages.BugzillaImporter_IMPORTING_NUMBER_OF_WORK_ITEMS,strategy.getNumberOfBugs()));
    // The bug share is divided into one tick per bug, using the strategy's count.
    SubMonitor bugsProgress = progress.newChild(600).setWorkRemaining(strategy.getNumberOfBugs());
    while (iter.hasNext())
    {
      String nr = iter.next();
      String message;
      if (strategy instanceof CSVBugRetrievalStrategy)
      {
        int zeroIndexLineNumber = Integer.parseInt(nr);
        zeroIndexLineNumber++;
        if (statusMonitor.getNumberOfErrors() == 0)
          message = NLS.bind(Messages.BugzillaImporter_IMPORTING_FROM_CSV, zeroIndexLineNumber);
        else
          message = NLS.bind(Messages.BugzillaImporter_IMPORTING_FROM_CSV_WITH_ERRORS, zeroIndexLineNumber, statusMonitor.getNumberOfErrors());
      }
      else
      {
        // Once errors have been reported, the running error count is added to the progress
        // message.
        if (statusMonitor.getNumberOfErrors() == 0)
          message = NLS.bind(Messages.BugzillaImporter_IMPORTING_FROM, nr);
        else
          message = NLS.bind(Messages.BugzillaImporter_IMPORTING_FROM_WITH_ERRORS, nr, statusMonitor.getNumberOfErrors());
      }
      bugsProgress.subTask(message);
      try
      {
        String xml = null;

        // Extended strategies return parsed data directly and leave xml null. Other strategies
        // deliver raw XML, which is parsed here.
        if (strategy instanceof IExtendedBugRetrievalStrategy)
          curData = ((IExtendedBugRetrievalStrategy)strategy).getData(nr);
        else
        {
          xml = strategy.getXML(nr);
          curData = BugzillaOperations.getOperations().parseReport(nr, xml);
        }

        // The cancel check is repeated here because continue skips the check at the end of the
        // loop.
        if (curData.notfound)
        {
          statusMonitor.reportStatus(new FoundationStatus(IStatus.WARNING, "com.ibm.team.workitem.rcp.core", NLS.bind(Messages.BugzillaImporter_NO_BUG_WITH_ID, nr), true)); //$NON-NLS-1$
          if (progress.isCanceled())
            throw new OperationCanceledException();
          continue;
        }

        // Within a normal run only the first non-null urlbase sets the prefix. Test runs take it
        // from every report.
        determineServerUrl(curData.getString("urlbase")); //$NON-NLS-1$
        checkIfItemAlreadyExists(fServerUrl + curData.getString("bug_id")); //$NON-NLS-1$

        // The three modes are exclusive. Mapping-only updates the copier's mapping, save-XML
        // archives the report, and otherwise a work item is created or updated.
        if (fConfiguration.isComputeMappingFileOnly())
        {
          // update the mapping
          recordMapping(strategy, curData, bugsProgress.newChild(1));
        }
        else if (fConfiguration.isSaveXML())
        {
          // write data into zip file
          writeDataToZip(strategy, nr, xml, curData.attachments);
        }
        else
        {
          // not only write the data, create/update a work item:
          IWorkItemHandle workItemHandle = saveWorkItem(nr, strategy, curData, bugsProgress.newChild(1));
          // Only non-null handles are collected, so the result lists just the items that were
          // saved.
          if (workItemHandle != null)
            handledWorkItems.add(workItemHandle);
        }
      }
      catch (BugzillaException x)
      {
        statusMonitor.reportStatus(x.getStatus());
      }
      catch (RuntimeException x)
      {
        // Cancellation is rethrown so it leaves the loop and the method. Any other runtime failure
        // becomes an ERROR for this bug, and the loop continues.
        if (x instanceof OperationCanceledException)
          throw x;
        statusMonitor.reportStatus(new Status(IStatus.ERROR, "com.ibm.team.workitem.rcp.core", 4, "Exception while importing bug " + nr, x)); //$NON-NLS-1$ //$NON-NLS-2$
      }

      if (progress.isCanceled())
        throw new OperationCanceledException();
    }
    // The link pass runs only with a link resolver and after at least one report was fetched. A
    // fetched report that was marked not found also counts.
    if (fCSVLinkResolver != null && curData != null)
    {
      try
      {
        // Uses the remaining 400 ticks, divided by the number of bugs.
        SubMonitor linksProgress = progress.newChild(400).setWorkRemaining(strategy.getNumberOfBugs());
        progress.setTaskName(Messages.BugzillaImporter_RESOLVE_UNRESOLVED_LINKS);
        fCSVLinkResolver.resolveUnResolvedWorkItems(linksProgress);
        // The resolver is cleared only after resolution succeeds. If resolution throws, clear is
        // skipped and the error is reported.
        fCSVLinkResolver.clear();
      }
      catch (BugzillaImportLinkException e)
      {
        statusMonitor.reportStatus(e.getStatus());
      }
      catch (TeamRepositoryException e)
      {
        statusMonitor.reportStatus(new Status(IStatus.ERROR, "com.ibm.team.workitem.rcp.core", 4, "Exception while importing bug", e)); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    progress.done();
    return handledWorkItems;
  }

  /**
   * Example: urlbase "base" becomes "base/show_bug.cgi?id=", while "base/" gets no extra slash. A
   * null urlbase lets the next bug try again. An empty one stays empty and, not being null, is
   * kept for later bugs unless this is a test run.
   */
  private void determineServerUrl(String urlbase)
  {
    if (fServerUrl == null || isTestRun)
    {
      fServerUrl = urlbase;

      if (fServerUrl != null && fServerUrl.length() > 0)
      {
        if (!fServerUrl.endsWith("/")) //$NON-NLS-1$
        {
          fServerUrl += "/"; //$NON-NLS-1$
        }
        fServerUrl += "show_bug.cgi?id="; //$NON-NLS-1$
      }
    }
  }

  /**
   * Wraps repository failures from the copier into a BugzillaException, which importBugs reports
   * per bug.
   */
  private void recordMapping(IBugRetrievalStrategy strategy, ReportData data, IProgressMonitor monitor) throws BugzillaException
  {
    try
    {
      fCopier.recordMapping(strategy, data, monitor);
    }
    catch (TeamRepositoryException x)
    {
      throw new BugzillaException(IStatus.ERROR, Messages.BugzillaImporter_EXCEPTION_COMPUTING_MAPPING, x);
    }
  }

  /**
   * Writes the copier's collected mapping as UTF-8 to the configured file. The finally block
   * flushes and closes the writer, which also closes the file stream, even when the copier fails.
   */
  private void writeMapping(IProgressMonitor monitor) throws BugzillaException
  {
    try
    {
      OutputStream stream = new FileOutputStream(fConfiguration.getSaveMappingFile());
      Writer writer = new OutputStreamWriter(stream, "UTF-8"); //$NON-NLS-1$
      try
      {
        fCopier.writeMapping(writer, monitor);
      }
      finally
      {
        writer.flush();
        writer.close();
      }
    }
    catch (IOException x)
    {
      throw new BugzillaException(IStatus.ERROR, Messages.BugzillaImporter_EXCEPTION_WRITING_MAPPING, x);
    }
    catch (TeamRepositoryException x)
    {
      throw new BugzillaException(IStatus.ERROR, Messages.BugzillaImporter_EXCEPTION_WRITING_MAPPING, x);
    }
  }

  /**
   * Requires openZipOutputStream to have run. Each attachment becomes an entry "<id>/<name>",
   * where the name is the attachment's "0" string, and the report XML follows as "<id>.xml".
   */
  private void writeDataToZip(IBugRetrievalStrategy strategy, String id, String xml, List<AttachmentDescription> attachmentInfo) throws BugzillaException
  {
    // Fetch attachments
    AttachmentData[] attachments = strategy.getAttachments(id, attachmentInfo);
    try
    {
      OutputStreamWriter wr = new OutputStreamWriter(zOut, HttpUtil.CharsetEncoding.UTF8.toString());
      for (int i = 0; i < attachments.length; i++)
      {
        InputStream data = attachments[i].getData();
        // Add a new entry in the zip file for new attachment
        byte[] dataBuffer = new byte[256];
        // Each rewrite hides the tag it touched from the pattern so the next attachment rewrites
        // the next original tag. Example: "<attachid>7</attachid>" with name "a" becomes
        // "<TEMPattachid>a</attachid>", which no longer matches.
        xml = xml.replaceFirst("<attachid>\\d+</attachid>", "<TEMPattachid>" + attachments[i].getString("0") + "</attachid>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        zOut.putNextEntry(new ZipEntry(id + "/" + attachments[i].getString("0"))); //$NON-NLS-1$ //$NON-NLS-2$
        // Copies in 256-byte chunks until read returns 0 or -1.
        int bytesRead = data.read(dataBuffer);
        while (bytesRead > 0)
        {
          zOut.write(dataBuffer, 0, bytesRead);
          bytesRead = data.read(dataBuffer);
        }
        zOut.flush();
        zOut.closeEntry();
      }
      // replace back the 'attachid' tags
      xml = xml.replace("<TEMPattachid>", "<attachid>"); //$NON-NLS-1$ //$NON-NLS-2$
      // Add BugXML content in a separate entry
      zOut.putNextEntry(new ZipEntry(id + ".xml")); //$NON-NLS-1$
      // The writer is flushed but not closed, because closing it would close zOut and end the
      // archive for the remaining bugs.
      wr.write(xml);
      wr.flush();
      zOut.closeEntry();
    }
    catch (IOException e)
    {
      throw new BugzillaException(Messages.Messages_EXCEPTION_WRITING_ZIP, e);
    }
  }

  /**
   * updateMode[0] means an existing item is being updated, and updateMode[1] means a replace mode.
   * An array is used so the anonymous operation sees values set after it is built but before run.
   * Repository failures become BugzillaExceptions with a CSV create, CSV update or general
   * message.
   */
  private IWorkItemHandle saveWorkItem(final String lineNumber, final IBugRetrievalStrategy strategy, final ReportData data, IProgressMonitor monitor) throws BugzillaException
  {
    final boolean[] updateMode = new boolean[2];
    try
    {
      // execute the copy operation:
      final ITeamRepository teamRepository = fConfiguration.getTeamRepository();
      WorkItemOperation operation = new WorkItemOperation(Messages.BugzillaImporter_IMPORTING_WORK_ITEM, IWorkItem.FULL_PROFILE)
          {
            @Override
            protected void execute(WorkItemWorkingCopy workingCopy, IProgressMonitor monitor) throws TeamRepositoryException
            {
              try
              {
                final Set<String> unresolvedIds = new HashSet<String>();
                fCopier.copyData(workingCopy, strategy, data, updateMode[0], fServerUrl, fConfiguration.isCheckIfAlreadyImported(), isTestRun, unresolvedIds, monitor);
                IDetailedStatus status = workingCopy.save(monitor);
                // A work item id of -1, or a CANCEL or ERROR save status, counts as failure even
                // when save returns normally.
                if (workingCopy.getWorkItem().getId() == -1 || status.getSeverity() == IStatus.CANCEL || status.getSeverity() == IStatus.ERROR)
                  throw new BugzillaException(-1, NLS.bind(Messages.BugzillaImporter_COULD_NOT_CREATE_REASON, lineNumber, status.getMessage()));
                if (strategy instanceof CSVBugRetrievalStrategy)
                {
                  if (fCSVLinkResolver != null)
                  {
                    fCSVLinkResolver.handle(workingCopy, data, updateMode[0], updateMode[1], monitor);
                  }
                }
                else
                {
                  // update the caches with the saved work item and resolve its dependencies:
                  fCopier.addToCache(workingCopy, unresolvedIds);
                  // The item goes into the resolver cache before resolve, so dependencies between
                  // items imported in this run can be found.
                  fResolver.putInCache(workingCopy, monitor);

                  fResolver.resolve(workingCopy, monitor);
                }
              }
              catch (BugzillaException ex)
              {
                // Wrapped because execute may only throw TeamRepositoryException. The outer catch
                // turns it back into a BugzillaException.
                throw new TeamRepositoryException(teamRepository, ex.getMessage(), ex);
              }
              catch (TeamRepositoryException ex)
              {
                throw new TeamRepositoryException(NLS.bind(Messages.BugzillaImporter_COULD_NOT_CREATE_REASON, lineNumber,ex.getMessage()));
              } 
            }
          };
      IWorkItemClient workItemClient = (IWorkItemClient)teamRepository.getClientLibrary(IWorkItemClient.class);

      // THE MODE:
      if (fConfiguration.getImportMode() == Mode.UPDATE || fConfiguration.getImportMode() == Mode.UPDATE_OR_CREATE || fConfiguration.getImportMode() == Mode.UPDATE_REPLACE
          || fConfiguration.getImportMode() == Mode.UPDATE_CREATE_REPLACE)
      {
        // Replace semantics apply only to the two REPLACE modes, and only CSV link handling reads
        // this flag.
        updateMode[1] = fConfiguration.getImportMode() == Mode.UPDATE_CREATE_REPLACE || fConfiguration.getImportMode() == Mode.UPDATE_REPLACE;

        // try to find the work item:
        IWorkItem workItem = null;
        // we need to map to the actual attribute:s
        IAttribute a = workItemClient.findAttribute(fConfiguration.getProjectArea(), WorkItemAttributes.getAttributeId(WorkItemAttributes.ID), monitor);
        if (a != null)
        {
          String asString = getDataString(a, data, WorkItemAttributes.ID.getStringIdentifier());
          // We expect the work item id to be a number, but in case the intermediate XML is invalid, the processor might return null here...
          try
          {
            // A missing id ends this bug with a BugzillaException that is not caught in this
            // method.
            if (asString == null)
              throw new BugzillaException(NLS.bind(Messages.BugzillaImporter_MISSING_ID_ATTRIBUTE,a.getDisplayName()), null);
            
            workItem = workItemClient.findWorkItemById(Integer.valueOf(asString), IWorkItem.FULL_PROFILE, monitor);
          }
          catch (NumberFormatException x)
          {
            // A non-numeric id is treated as not found, so it falls through to the create-or-fail
            // choice below.
            updateMode[0] = false;
          }
        }
        // Only an item in the configured project area is updated. The operation runs on that item,
        // and its handle is returned.
        if (workItem != null && workItem.getProjectArea().sameItemId(fConfiguration.getProjectArea()))
        {
          updateMode[0] = true;
          IWorkItemHandle workItemHandle = (IWorkItemHandle)workItem.getItemHandle();
          operation.run(workItem, monitor);
          if (isTestRun)
          {
            workItem = workItemClient.resolveWorkItem(workItemHandle, IWorkItem.FULL_PROFILE, monitor);
            ((ITestBugRetrievalStrategy)strategy).handOverImportedWorkItem(workItem);
          }
          return workItemHandle;
        }
        else
        {
          // An item found in another project area is an error in every update mode, even those
          // that could create.
          if (workItem != null && !workItem.getProjectArea().sameItemId(fConfiguration.getProjectArea()))
            throw new BugzillaException(NLS.bind(Messages.BugzillaImporter_WI_WRONG_PROJECT, data.getString("bug_id")), null); //$NON-NLS-1$
          // Only the two create modes fall back to creating. UPDATE and UPDATE_REPLACE fail when
          // nothing matches.
          if (fConfiguration.getImportMode() == Mode.UPDATE_OR_CREATE || fConfiguration.getImportMode() == Mode.UPDATE_CREATE_REPLACE)
          {
            updateMode[0] = false;
          }
          else
          {
            throw new BugzillaException(NLS.bind(Messages.BugzillaImporter_WI_NOT_FOUND, data.getString("bug_id")), null); //$NON-NLS-1$
          }
        }
      }

      if (updateMode[0])
      {
        return null;
      }

      // do the create operation:
      // find the "correct" type:
      IWorkItemType type = null;
      // The type is resolved by matching the report value against display names first and
      // identifiers second. If nothing matches, the defect type is used.
      IAttribute a = workItemClient.findAttribute(fConfiguration.getProjectArea(), WorkItemAttributes.getAttributeId(WorkItemAttributes.TYPE), monitor);
      if (a != null)
      {
        String asString = getDataString(a, data, WorkItemAttributes.TYPE.getStringIdentifier());
        if (asString != null)
        {
          // The type given may be the type ID or the (localized) display name:
          List<IWorkItemType> types = workItemClient.findCachedWorkItemTypes(fConfiguration.getProjectArea());
          // Falls back to a repository query when no cached types are available.
          if (types == null)
          {
            types = workItemClient.findWorkItemTypes(fConfiguration.getProjectArea(), monitor);
          }

          for (Iterator<IWorkItemType> it = types.iterator(); it.hasNext();)
          {
            IWorkItemType next = it.next();
            if (next.getDisplayName().equals(asString))
            {
              type = next;
              break;
            }
          }
          if (type == null)
          {
            for (Iterator<IWorkItemType> it = types.iterator(); it.hasNext();)
            {
              IWorkItemType next = it.next();
              if (next.getIdentifier().equals(asString))
              {
                type = next;
                break;
              }
            }
          }
        }
      }
      if (type == null)
      {
        type = workItemClient.findWorkItemType(fConfiguration.getProjectArea(), DEFECT, monitor);
      }

      // Running the operation on a type creates a new work item of that type.
      IWorkItemHandle workItemHandle = operation.run(type, monitor);
      if (isTestRun)
      {
        IWorkItem workItem = workItemClient.resolveWorkItem(workItemHandle, IWorkItem.FULL_PROFILE, monitor);
        ((ITestBugRetrievalStrategy)strategy).handOverImportedWorkItem(workItem);
      }
      return workItemHandle;
    }
    catch (TeamRepositoryException e)
    {
      // For CSV imports the message tells creation from update, using the flag set before the
      // operation ran.
      if (strategy instanceof CSVBugRetrievalStrategy)
      {
        if (!updateMode[0])
          throw new BugzillaException(NLS.bind(Messages.BugzillaImporter_COULD_NOT_CREATE_CSV, data.getString("bug_id")), e); //$NON-NLS-1$
        throw new BugzillaException(NLS.bind(Messages.BugzillaImporter_COULD_NOT_UPDATE_CSV, data.getString("bug_id")), e); //$NON-NLS-1$
      }
      throw new BugzillaException(NLS.bind(Messages.BugzillaImporter_COULD_NOT_CREATE, data.getString("bug_id")), e); //$NON-NLS-1$
    }
  }

  /**
   * With a configured mapping the lookup is delegated to it. Otherwise the report field named by
   * the attribute's display name is read. A null attribute gives null.
   */
  private String getDataString(IAttribute attribute, ReportData data, String targetId)
  {
    if (attribute != null)
    {
      String sourceId = attribute.getDisplayName();
      if (fConfiguration.getMapping() != null)
      {
        return fConfiguration.getMapping().getDataString(attribute, data, targetId);
      }
      return data.getString(sourceId);
    }
    return null;
  }

  /**
   * An existing file is an expected error unless overwriting is enabled, in which case it is
   * deleted and created again before the stream opens it.
   */
  private void openZipOutputStream() throws BugzillaException
  {
    // check whether the file already exists
    File newFile = new File(fConfiguration.getSaveFileName());
    if (newFile.exists())
    {
      // If the overwrite flag is not set throw an exception
      if (!fConfiguration.isOverWriteExisting())
      {
        throw new BugzillaException(new FoundationStatus(IStatus.ERROR, "com.ibm.team.workitem.rcp.core", NLS.bind(Messages.BugzillaImporter_FILE_EXISTS, fConfiguration.getSaveFileName()), true)); //$NON-NLS-1$
      }
      // Existing file needs to be overwritten
      // Delete the existing file
      newFile.delete();
      // Create a new file with the same name
      try
      {
        newFile.createNewFile();
      }
      catch (IOException e)
      {
        throw new BugzillaException(IStatus.ERROR, Messages.Messages_EXCEPTION_WRITING_ZIP, e);
      }
    }
    IPath zipFile = new Path(fConfiguration.getSaveFileName());
    try
    {
      FileOutputStream out = new FileOutputStream(zipFile.toOSString());
      zOut = new ZipOutputStream(out);
    }
    catch (FileNotFoundException e)
    {
      throw new BugzillaException(IStatus.ERROR, Messages.Messages_EXCEPTION_WRITING_ZIP, e);
    }
  }

  /**
   * ZipOutputStream throws ZipException when closed with no entries. That and other format errors
   * are swallowed here, while other IO failures reach runImport.
   */
  private void closeZipOutputStream() throws IOException
  {
    try
    {
      if (zOut != null)
      {
        zOut.flush();
        zOut.close();
      }
    }
    catch (ZipException e)
    {
      // zip format problems on close are ignored
    }
  }

  /**
   * Cookie login is done only when authentication is needed and basic HTTP authentication is not
   * used.
   */
  private void ensureIsLoggedIn() throws BugzillaException
  {
    // Having the HTTP authentication means that the proceeding operations need not be authenticated
    if (fConfiguration.isNeedsAuthentication() && !fConfiguration.isBasicHTTPAuthentication())
    {
      CookieLoginOperation login = new CookieLoginOperation(fConfiguration);
      login.getCookie();
    }
  }

  public BugzillaConfiguration getConfiguration()
  {
    return fConfiguration;
  }

}
