package com.ibm.rqm.oslc.suite;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionTaskResultHandle;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.common.OslcServiceUriException;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import com.ibm.rqm.oslc.properties.ParseException;
import com.ibm.rqm.planning.common.ItemArchivedDeletedException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.net.URI;
import java.util.List;
import java.util.Set;

public class TestSuiteResultLifecycleManager
  extends TestResultAbstractLifecycleManager
{
  /**
   * Pushes the suite result's executedOnBuild link down to every child case result through the
   * case result lifecycle manager, one update per child.
   */
  private void setTestResultExecutedOnBuildProperty(IOslcServiceUri uri, IExecutionResultGroup suiteResultItem,
                                                    Resource suiteResultResource,
                                                    Model suiteResultModel,
                                                    Property executedOnProperty)
    throws OslcServiceUriException, OslcLifecycleOperationException, TeamRepositoryException, ParseException
  {
    // RDF properties
    Property titleProperty = suiteResultModel.createProperty("http://purl.org/dc/terms/", "title");

    // extract the resource string of the executedOnBuild property
    RDFNode buildResource = null;
    String reificationLabel = null;
    // Only the first executedOnBuild statement is used. When several builds are linked, which one
    // is chosen depends on the model's iteration order. If none is linked, buildResource stays
    // null and the children get no build link.
    StmtIterator stmtIter = suiteResultModel.listStatements(suiteResultResource, executedOnProperty, (RDFNode) null);
    if (stmtIter.hasNext()) {
      // HACK ... take the first one
      Statement stmt = stmtIter.next();
      buildResource = stmt.getResource();
      // The link label comes from dcterms:title on a reification of the build statement. It stays
      // null when the statement is not reified or has no title.
      Resource reified = suiteResultModel.getAnyReifiedStatement(stmt);
      if (reified != null) {
        Statement linkDescription = reified.getProperty(titleProperty);
        if (linkDescription != null) {
          reificationLabel = linkDescription.getString();
        }
      }
    }

    // Get child case results
    List<ITestExecutionSuiteElement> elements = suiteResultItem.getElements();

    // We need an instance of the test case result lifecycle manager to set the property
    IOslcLifecycleManager testResultLifecycleManager = getOslcService().getLifecycleManager(IExecutionResult.ITEM_TYPE);
    // Each child update is limited to executedOnBuild, so the minimal model built below does not
    // clear the case result's other properties.
    IOslcPropertyList executedOnPropertyList = OslcPropertyList.parseRequestParameter("rqm_qm:executedOnBuild");
    for (ITestExecutionSuiteElement suiteElement : elements) {
      IExecutionTaskResultHandle taskResultHandle = suiteElement.getTaskResult();
      // Only children whose task result is a case result are updated. Other elements and null
      // handles are skipped.
      if (taskResultHandle != null && (taskResultHandle instanceof IExecutionResultHandle)) {
        IOslcServiceUri caseResultUri = getOslcService().createResourceUri(uri.getProjectAreaHandle(),
                                                                           IExecutionResult.ITEM_TYPE,
                                                                           taskResultHandle.getItemId());
        caseResultUri.setPropertyList(executedOnPropertyList);
        // A fresh model is built per child so that statements from one case result never leak into
        // another update.
        Model testResultModel = RdfUtils.getDefaultModel();
        Resource testresult =
          testResultModel.createResource(caseResultUri.toString());
        Resource root = testResultModel.createResource(testResultLifecycleManager.getResourceType());
        testresult.addProperty(RDF.type, root);
        // With no build on the suite result, the child is still updated with only its type. Under
        // the executedOnBuild property list, that update can clear an existing build link on the
        // case result.
        if (buildResource != null) {
          Property testResultProperty = testResultModel.createProperty("http://galbenia.net/ns/qm/rqm#",
                                                                       "executedOnBuild");
          Statement linkStatement = testResultModel.createStatement(testresult, testResultProperty, buildResource);
          testResultModel.add(linkStatement);
          // The label is attached to this child's own link statement, copying the suite result's
          // reification title.
          addLinkLabel(linkStatement, reificationLabel, testResultModel);
        }
        // Update the relationship
        testResultLifecycleManager.update(caseResultUri, testresult);
      }
    }
  }

  public URI resolveReportableResourceUri(IOslcServiceUri uri)
    throws TeamRepositoryException
  {
    // The reportable URL is keyed by the suite result's item id. The lookup can throw the
    // not-found or archived errors raised by getTestSuiteResult.
    return createReportableResourceUrl(uri, getTestSuiteResult(uri).getId());
  }

  private IExecutionResultGroup getTestSuiteResult(IOslcServiceUri uri)
    throws TeamRepositoryException
  {
    // Get the handle for the test suite result
    IExecutionResultGroupHandle resultHandle =
      (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(uri.getItemId(),
                                                                                     uri.getStateId());
    IExecutionResultGroup erg = null;
    try {
      erg = (IExecutionResultGroup) getItemFromRepository(resultHandle);
    } catch (ClassCastException cce) {
      throw new TeamRepositoryException(cce);
    }
    if (erg == null) {
      throw new ItemNotFoundException("TestSuiteResult not found with id " + uri.getItemId());
    } else if (erg.isArchived() && !erg.isClonedForSnapshot()) {
      throw new ItemArchivedDeletedException("TestSuiteResult is archived and cannot be retrieved from this request type.");
    }
    return erg;
  }

  protected IOslcService getOslcService()
  {
    return (IOslcService) getService(IOslcQmService.class);
  }

  private boolean isSelectedNumberOfTestCases(IOslcPropertyList propertyList, IOslcPropertyList select)
  {
    // Returns false when either list is non-empty yet names none of the thirteen
    // numberOf*TestCases counters. A null or empty list never causes false. With both null or
    // empty the method returns true, so asking for nothing counts as asking for the counters.
    if ((propertyList != null) && !propertyList.isEmpty() &&
        !propertyList.hasProperty("rqm_qm:numberOfBlockedTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfDeferredTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfErrorTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfFailedTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfIncompleteTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfInconclusiveTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfInprogressTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfNotStartedTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfPartiallyBlockedTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfPassedTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfPausedTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfPermFailedTestCases") &&
        !propertyList.hasProperty("rqm_qm:numberOfTotalTestCases"))
      return false;
    // Same check against the select list. Both lists must pass, so propertyList naming a counter
    // does not help when select is non-empty and names none.
    if ((select != null) && !select.isEmpty() &&
        !select.hasProperty("rqm_qm:numberOfBlockedTestCases") &&
        !select.hasProperty("rqm_qm:numberOfDeferredTestCases") &&
        !select.hasProperty("rqm_qm:numberOfErrorTestCases") &&
        !select.hasProperty("rqm_qm:numberOfFailedTestCases") &&
        !select.hasProperty("rqm_qm:numberOfIncompleteTestCases") &&
        !select.hasProperty("rqm_qm:numberOfInconclusiveTestCases") &&
        !select.hasProperty("rqm_qm:numberOfInprogressTestCases") &&
        !select.hasProperty("rqm_qm:numberOfNotStartedTestCases") &&
        !select.hasProperty("rqm_qm:numberOfPartiallyBlockedTestCases") &&
        !select.hasProperty("rqm_qm:numberOfPassedTestCases") &&
        !select.hasProperty("rqm_qm:numberOfPausedTestCases") &&
        !select.hasProperty("rqm_qm:numberOfPermFailedTestCases") &&
        !select.hasProperty("rqm_qm:numberOfTotalTestCases"))
      return false;
    return true;
  }

  /**
   * Whitelist of properties a suite result request may carry. Anything outside the listed
   * namespaces and names is rejected.
   */
  private boolean isValidProperty(Property p, boolean isCreate, Set<String> customAttrPropsSet,
                                  String customAttributeNSPrefix, String customAttributeNS)
  {
    boolean validProperty = false;
    String namespace = p.getNameSpace();
    String name = p.getLocalName();
    // Only title and contributor are accepted from dcterms.
    if ("http://purl.org/dc/terms/".equals(namespace)) {
      if ("title".equals(name) || "contributor".equals(name)) {
        validProperty = true;
      }
    } else if ("http://open-services.net/ns/qm#".equals(namespace)) {
      if ("status".equals(name)) {
        validProperty = true;
      }
    } else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) {
      if ("verdict".equals(name) ||
          "category".equals(name) ||
          "runsOnDeployment".equals(name) ||
          "weight".equals(name) ||
          "producedByTestSuiteExecutionRecord".equals(name) ||
          "formalReview".equals(name) ||
          "executedOnBuild".equals(name) ||
          "channel".equals(name) ||
          "hasTestResult".equals(name) ||
          "isHaltOnFailure".equals(name) ||
          "hasPassedVariable".equals(name) ||
          "pointsAttempted".equals(name) ||
          "pointsBlocked".equals(name) ||
          "pointsFailed".equals(name) ||
          "pointsInconclusive".equals(name) ||
          "pointsPassed".equals(name) ||
          "pointsDeferred".equals(name) ||
          "pointsSkipped".equals(name) ||
          "pointsPermFailed".equals(name) ||
          "isSequentialExecution".equals(name) ||
          "testCell".equals(name) ||
          "variable".equals(name) ||
          "startTime".equals(name) ||
          "endTime".equals(name) ||
          "testExecutionSuiteElement".equals(name) ||
          "testExecutionSuiteScriptElement".equals(name)) {
        validProperty = true;
      }
    } else if ("http://galbenia.net/ns/process#".equals(namespace)) {
      // General properties
      if ("projectArea".equals(name) ||
          "teamArea".equals(name)) {
        validProperty = true;
      }
    } else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace)) {
      // Every property in the RDF namespace is accepted, whatever its local name, so rdf:type on
      // the incoming resource never makes it invalid.
      validProperty = true;
    } else if (customAttributeNS.equals(namespace)) {
      // accept known custom attributes; on create, register ones that are not system properties
      StringBuilder fullPropName = new StringBuilder(customAttributeNSPrefix);
      fullPropName.append(":");
      fullPropName.append(name);
      if (customAttrPropsSet.contains(fullPropName.toString())) {
        validProperty = true;
      } else if (isCreate) {
        if (!isSupportedProperty(fullPropName.toString())) {
          customAttrPropsSet.add(fullPropName.toString());
          validProperty = true;
        }
      }
    }
    return validProperty;
  }
}
