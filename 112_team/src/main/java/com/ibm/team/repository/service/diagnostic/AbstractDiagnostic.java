package com.ibm.team.repository.service.diagnostic;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.internal.diagnostic.IDiagnosticResultService;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Subclasses override the <code>executeTest()</code> call to run their diagnostic.
 */
public abstract class AbstractDiagnostic extends AbstractService implements IDiagnostic {
  private static final String NLS_ERROR_DURING_EXECUTION         = "AbstractDiagnostic.ErrorDuringExecution"; //$NON-NLS-1$
  private static final String NLS_EXCEPTION_THROWN_IN_DIAGNOSTIC = "AbstractDiagnostic.ExceptionThrownInDiagnostic"; //$NON-NLS-1$
  private static final String SUBCLASSES_SHOULD_NOT_SAVE_RESULT  = "Subclasses of AbstractDiagnostic should not save the result item during executeTest()";

  private File                tempResultsFile;
  private OutputStream        serviceContentStream;

  public String getId() {
    // The id is the fully qualified class name and keys stored results. Renaming or moving the
    // class changes which results getPreviousResult finds.
    return getClass().getName();
  }

  public String getServiceFileExtension() {
    // defaults to txt; can be overridden in the sublcass
    return "txt";
  }
  /**
   * @return The service that are required to instantiate this.
   */
  public static List<Class<?>> getRequiredPrerequisiteServiceClasses() {
    // The list holds exactly one entry, so it is sized to one.
    List<Class<?>> list = new ArrayList<>(1);
    list.add(IDiagnosticResultService.class);
    return list;
  }

  /**
   * Subclasses can override to allow executions of the diagnostic. If this
   * method returns false, the diagnostic will not be executed.
   * 
   * @return Should the diagnostic be executed? By default this returns true.
   *         Subclasses can override
   */
  public boolean shouldExecute() {
    return true;
  }
  
  /**
   * This mirrors shouldExecute so that a false answer there is also false here, as IDiagnostic
   * requires.
   */
  public boolean isEnabled() {
    return shouldExecute();
  }

  /**
   * @see com.ibm.team.repository.service.diagnostic.IDiagnostic#execute(org.eclipse.core.runtime.IProgressMonitor)
   */
  public IDiagnosticTestResult execute(IProgressMonitor monitor) throws TeamRepositoryException {
    // A monitor already cancelled yields null, and no result item is created.
    if (monitor.isCanceled()) {
      return null;
    }
    // Make empty result.
    IDiagnosticTestResult workingCopy;
    try {
      workingCopy = getResultEmptyWorkingCopy();
      
      // execute it
      long startTimeMs = System.currentTimeMillis();

      executeTest(workingCopy, monitor);

      long endTimeMs = System.currentTimeMillis();
      // A saved result stops being a working copy, so this catches executeTest having saved it.
      // The exception thrown here is caught just below and turns into an ERROR result.
      if (!workingCopy.isWorkingCopy()) {
        throw new TeamRepositoryException(SUBCLASSES_SHOULD_NOT_SAVE_RESULT); 
      }
      // Integer division truncates. For example, 1999 ms is stored as 1 second, and any run under
      // 1000 ms is stored as 0.
      int durationSeconds = (int) ((endTimeMs - startTimeMs) / 1000);
      workingCopy.setExecutionDuration(durationSeconds);
    } catch (Throwable e) {
      String pattern = Messages.getServerString(NLS_ERROR_DURING_EXECUTION);
      String message = NLS.bind(pattern, getId(), new Object[] { e.getMessage() });
      getLog().error(message, e);
      return buildExceptionResult(e);
    }
    // Cancellation during the test discards the finished working copy, and nothing is saved.
    if (monitor.isCanceled()) {
      return null;
    }
    return saveResult(workingCopy);
  }

  /**
   * Builds a result to return if there was an exception executing the diagnostic
   * @param e
   * @throws TeamRepositoryException
   */
  private IDiagnosticTestResult buildExceptionResult(Throwable e) throws TeamRepositoryException {
    // If creating or saving this result fails, that exception propagates out of execute.
    IDiagnosticTestResult workingCopy = getResultEmptyWorkingCopy();
    workingCopy.setExecutionDuration(0);
    workingCopy.setStatus("ERROR");
    String longDescriptionPattern =       Messages.getClientString(NLS_EXCEPTION_THROWN_IN_DIAGNOSTIC);
    // The exception's toString() is used, so the description carries the exception class name as
    // well as its message.
    String longDescription = NLS.bind(longDescriptionPattern, e.toString(), new Object[0]); 
    workingCopy.setLongStatusDescription(longDescription);

    return saveResult(workingCopy);
  }

  /**
   * Use this to create the result to be populated during executeTest. Since there
   * potentially many diagnostics involving different item types, this will run an
   * empty call to the IDiagnosticResultService to create the working copy of the
   * subtype needed.
   * @throws TeamRepositoryException
   */
  final protected IDiagnosticTestResult getResultEmptyWorkingCopy() throws TeamRepositoryException {
    // The result service builds the result subtype for this id, so the working copy starts empty
    // but typed.
    return getDiagnosticResultService().getResultEmptyWorkingCopy(getId());
  }

  /**
   * Subclasses override to execute specific diagnostic testing. At the end of its execution,
   * executeTest() must test the conditions and set the appropriate status in the result.
   * saveResult() should *not* be called in this method because it needs to remain after the execution of the
   * diagnostic.
   * @param resultWorkingCopy Working copy of diagnostic result is passed in empty. Note: do not attempt to save that result
   * from within this method (i.e. dont call resultWorkingCopy.save()). 
   * @throws TeamRepositoryException
   */
  protected void executeTest(IDiagnosticTestResult resultWorkingCopy, IProgressMonitor monitor) throws TeamRepositoryException {
    // Defaults status to OK. Subclasses can be override and have more intelligent behavior
    resultWorkingCopy.setStatus("OK");
  }

  /**
   * If the execution time is not set elsewhere we will do it here.
   * 
   * @param workingCopy
   * @return item
   * @throws TeamRepositoryException
   */
  final protected IDiagnosticTestResult saveResult(IDiagnosticTestResult workingCopy) throws TeamRepositoryException {
    // The execution time is stamped at save time only when still unset, so a subclass that sets it
    // keeps its own value.
    if (workingCopy.getExecutionTime() == null) {
      workingCopy.setExecutionTime(new Timestamp(System.currentTimeMillis()));
    }
    return getDiagnosticResultService().saveResult(workingCopy);
  }

  /**
   * Get an Output stream should only be called from the executeTest method;
   * 
   * @throws TeamRepositoryException
   */
  final protected OutputStream getStreamForServiceContent() throws TeamRepositoryException {
    // The stream is created lazily, once per instance. After closeStreamForServiceContent the
    // field still holds the closed stream, so use getNewStreamForServiceContent to begin another
    // file.
    synchronized (this) {
      if (serviceContentStream == null) {
        getNewStreamForServiceContent();
      }
    }
    return serviceContentStream;
  }

  /**
   * Get an Output stream should only be called if necessary.
   * 
   * @throws TeamRepositoryException
   */
  final protected OutputStream getNewStreamForServiceContent() throws TeamRepositoryException {
    try {
      tempResultsFile = createTempFile(getId());
      serviceContentStream = new FileOutputStream(tempResultsFile);
    } catch (IOException e) {
      throw new TeamRepositoryException(e);
    }
    return serviceContentStream;
  }

  final protected IContent closeStreamForServiceContent(IContentService contentService) throws TeamRepositoryException {
    IContent content = null;
    try {
      serviceContentStream.close();
      // The hash is computed in a separate pass over the finished file, because storeContent3
      // takes the hash and the length up front. The file is therefore read twice.
      InputStream hashStream = new FileInputStream(tempResultsFile);
      HashCode contentHashCode;
      try {
        contentHashCode = HashCode.createHashCode(hashStream);
      }
      finally {
        hashStream.close();
      }
      InputStream tempInputStream = new FileInputStream(tempResultsFile);
      content = contentService.storeContent3("text/plain", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, tempInputStream, tempResultsFile.length(), null,
          contentHashCode);
    }
    catch (IOException e1) {
      throw new TeamRepositoryException(e1);
    }
    finally {
     // The temporary file is deleted even when storing fails, so its output cannot be recovered
     // afterwards.
     tempResultsFile.delete();
    }
    return content;
  }
  
  private File createTempFile(String name) throws IOException {
    // This is an extremely naive way of generating the file.
    // It assume that since the results files are deleted when the content is stored,
    // and the results are small, that this will fail only in unusual circumstances.
    return File.createTempFile(name, null);
  }
  
  /**
   * Gets the most recent result of the diagnostic, if there is one.
   */
  final protected IDiagnosticTestResult getPreviousResult() throws TeamRepositoryException {
    return getDiagnosticResultService().getResult(getId());
  }

  /**
   * @return The IDiagnosticResultService
   */
  private IDiagnosticResultService getDiagnosticResultService() {
    return getService(IDiagnosticResultService.class);
  }
}
