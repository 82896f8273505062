package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.internal.vvc.ChangeSetDependencyUpdatesAsyncTask;
import com.ibm.team.repository.service.internal.vvc.CreateChangeEventForConfigUpdatesAsyncTask;
import com.ibm.team.repository.service.internal.vvc.UnReferencedVersionsToConsider;
import com.ibm.team.repository.service.internal.vvc.UnReferencedVersionsUpdater;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.vvc.IConfigurationDetails;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@Secure
public class LocalConfigurationManagementServiceTests extends AbstractVVCServiceTest {
    
    /**
     * Both fields are expected to be set before the tests run, since every test calls through
     * them.
     */
    ILocalConfigurationManagementService configService ;
    IInternalConfigurationManagementService internalConfigService;
    
    
    public void testUpdateConfigurationDetails() throws Exception {
        
        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, UUID.generate());
                
        String configName = getUniqueName(getName() + "_rootStream");
        String configId = configService.createRootStream(rootComponent, configName, configName);
        
        String configIdAfterUpdate1 = configName + "_updated1";
        String configIdAfterUpdate2 = configName + "_updated2";
        
        String configurationTitle = configService.getConfigurationTitle(configId);
        assertEquals(configName, configurationTitle);
        
        // Clearing both fields with nulls has to be rejected.
        try {
            internalConfigService.updateConfigurationNameAndDescription(configId, null, null);
            fail();
        } catch (TeamRepositoryException e) {
            //ok
        }
        
        // Writing back the current name and description unchanged has to be rejected.
        try {
            internalConfigService.updateConfigurationNameAndDescription(configId, configName, configName);
            fail();
        } catch (TeamRepositoryException e) {
            //ok
        }
        
        // Only the title changes here, yet the call must succeed, so a partial change counts as an
        // update.
        try {
            internalConfigService.updateConfigurationNameAndDescription(configId, configIdAfterUpdate1, configName);
        } catch (TeamRepositoryException e) {
            fail();
        }
        
        // The description changes from the previous step while the title stays the same, so this
        // is accepted too.
        internalConfigService.updateConfigurationNameAndDescription(configId, configIdAfterUpdate1, configIdAfterUpdate1);
        
        Map<String, IConfigurationDetails> configurationDetails = configService.getConfigurationDetails(Collections.singleton(configId));
        IConfigurationDetails configuration = configurationDetails.get(configId);
        assertEquals(configIdAfterUpdate1, configuration.getTitle());
        assertEquals(configIdAfterUpdate1, configuration.getDescription());
        
        
        internalConfigService.updateConfigurationNameAndDescription(configId, configIdAfterUpdate2, configIdAfterUpdate2);
        
        configurationDetails = configService.getConfigurationDetails(Collections.singleton(configId));
        configuration = configurationDetails.get(configId);
        assertEquals(configIdAfterUpdate2, configuration.getTitle());
        assertEquals(configIdAfterUpdate2, configuration.getDescription());
        
        // Repeating the exact values from the step before is a no-op update and must be refused.
        // Any exception is accepted, not just TeamRepositoryException.
        try {
            internalConfigService.updateConfigurationNameAndDescription(configId, configIdAfterUpdate2, configIdAfterUpdate2);
            fail("Can't update with same name/description");
        } catch (Exception e) {
            
        }
        
        String baselineName = uniqueName("baseline");
        String bdescription = uniqueName("desc1");
        String baseline = configService.createBaseline(configId, baselineName, bdescription);
        
        configurationDetails = configService.getConfigurationDetails(Collections.singleton(baseline));
        
        configuration = configurationDetails.get(baseline);
        assertEquals(baselineName, configuration.getTitle());
        assertEquals(bdescription, configuration.getDescription());
        
        String baselineName2 = uniqueName("baseline2");
        String bdescription2 = uniqueName("desc2");
        // Baselines can be renamed and redescribed just like streams.
        internalConfigService.updateConfigurationNameAndDescription(baseline, baselineName2, bdescription2);
        
        configurationDetails = configService.getConfigurationDetails(Collections.singleton(baseline));
        
        configuration = configurationDetails.get(baseline);
        assertEquals(baselineName2, configuration.getTitle());
        assertEquals(bdescription2, configuration.getDescription());
        
        // Updates must still work after the baseline is archived; the next step restores the
        // original values and checks them.
        configService.archiveConfiguration(baseline);
        
        internalConfigService.updateConfigurationNameAndDescription(baseline, baselineName, bdescription);
        configurationDetails = configService.getConfigurationDetails(Collections.singleton(baseline));
        
        configuration = configurationDetails.get(baseline);
        assertEquals(baselineName, configuration.getTitle());
        assertEquals(bdescription, configuration.getDescription());
    }
    
    public void testUpdateChangeSetInfo() throws Exception {
    
        String rootComponentName = getUniqueName(getName() + "_component");
        // The component is created with a null UUID here, unlike the generated one used in the
        // configuration test.
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        
        String rootStreamName = getUniqueName(getName() + "_rootStream");
        String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");
        
        String testChangeSetName = getUniqueName(getName() + "_testChangeSet");
        String testChangeSetNameUpdated1 = testChangeSetName + "_updated1";
        String testChangeSetNameUpdated2 = testChangeSetName + "_updated2";
        String testChangeSet = configService.createChangeSet(rootStream, testChangeSetName, testChangeSetName);
        
        // A null change set name has to be rejected.
        try {
            internalConfigService.updateChangeSetName(testChangeSet, null);
            fail();
        } catch (TeamRepositoryException e) {
            //ok
        }
        
        // Renaming a change set to its current name has to be rejected.
        try {
            internalConfigService.updateChangeSetName(testChangeSet, testChangeSetName);
            fail();
        } catch (TeamRepositoryException e) {
            //ok
        }
        
        internalConfigService.updateChangeSetName(testChangeSet, testChangeSetNameUpdated1);
        assertEquals(testChangeSetNameUpdated1, internalConfigService.getChangeSetTitle(testChangeSet));
        
        // A second rename is checked so that more than one update is shown to take effect.
        internalConfigService.updateChangeSetName(testChangeSet, testChangeSetNameUpdated2);
        assertEquals(testChangeSetNameUpdated2, internalConfigService.getChangeSetTitle(testChangeSet));
    }
    
    
    /**
     * Runs the dependency task synchronously for just the given change set ids. A registry lookup
     * failure is printed and swallowed, not rethrown.
     */
    protected void waitForChangeSetDependenciesToBeCalculated(List<String> changeSetIds) throws TeamRepositoryException {      
        try {
            ChangeSetDependencyUpdatesAsyncTask task = getTestHostService().getExtensionServiceToTest(
                     IAsynchronousTask.class, ChangeSetDependencyUpdatesAsyncTask.class);
            task.runFromJunitTask(changeSetIds);      
    
        } catch (TeamServiceRegistryException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Hands the given update to each background task by calling it directly and synchronously, so
     * a test can assert on results without waiting for a scheduler. A null update still runs all
     * three tasks, with empty work lists.
     */
    protected void waitForBackGroundJobsToBeCompleted(UnReferencedVersionsToConsider update) throws TeamRepositoryException {
        
        ArrayList<UnReferencedVersionsToConsider> updateJobs = new ArrayList<UnReferencedVersionsToConsider>(1);
        if (update != null) {
            updateJobs.add(update);
        }
        
        ArrayList<String> changeSetIds = new ArrayList<String>(1);
        if (update != null) {
            changeSetIds.add(update.changeSetId);
        }
        
        try {
           // Order matters: change events for the configuration updates are created first, then
           // unreferenced versions are updated, and change set dependencies are recalculated last
           // so they see the earlier results.
           CreateChangeEventForConfigUpdatesAsyncTask task1= getTestHostService().getExtensionServiceToTest(
                    IAsynchronousTask.class, CreateChangeEventForConfigUpdatesAsyncTask.class);
            
            task1.runFromJunitTask(updateJobs);      
           
            UnReferencedVersionsUpdater task2 = getTestHostService().getExtensionServiceToTest(
                    IAsynchronousTask.class, UnReferencedVersionsUpdater.class);
           
            task2.runFromJunitTask();
     
           ChangeSetDependencyUpdatesAsyncTask task3 = getTestHostService().getExtensionServiceToTest(
                    IAsynchronousTask.class, ChangeSetDependencyUpdatesAsyncTask.class);
           
           task3.runFromJunitTask(changeSetIds);      
           
        } catch (TeamServiceRegistryException e) {
            e.printStackTrace();
        }     
    }   
    
    /**
     * Switches all three background tasks between JUnit-driven execution and normal execution. A
     * test that enables it should pass false again afterwards, since the tasks are services shared
     * with other tests.
     */
    protected void setTasksinJunitMode(boolean enable) {
      try {
          UnReferencedVersionsUpdater task1 = getTestHostService().getExtensionServiceToTest(
                  IAsynchronousTask.class, UnReferencedVersionsUpdater.class);
          
          task1.enableOrDisableExecutionFromJunit(enable);
          
          CreateChangeEventForConfigUpdatesAsyncTask task2 = getTestHostService().getExtensionServiceToTest(
                  IAsynchronousTask.class, CreateChangeEventForConfigUpdatesAsyncTask.class);
          
          task2.enableOrDisableExecutionFromJunit(enable);
          
          ChangeSetDependencyUpdatesAsyncTask task = getTestHostService().getExtensionServiceToTest(
                  IAsynchronousTask.class, ChangeSetDependencyUpdatesAsyncTask.class);
         
          task.enableOrDisableExecutionFromJunit(enable);
      } catch (TeamServiceRegistryException e) {
          e.printStackTrace();
      }
    }
    
    /**
     * Returns whether valueChangeSetId is among the change sets mapped to sourceChangeSetId. A
     * null argument or a missing key fails the test through an assertion instead of returning
     * false, so false only ever means the value is absent.
     */
    private boolean validate(Map<String, Collection<ChangeSet>>changeSetInfo, String sourceChangeSetId, String valueChangeSetId) {
        assertTrue(changeSetInfo != null && sourceChangeSetId != null && valueChangeSetId != null);
        assertTrue(changeSetInfo.containsKey(sourceChangeSetId));       
        Collection<ChangeSet> collection = changeSetInfo.get(sourceChangeSetId);
        boolean doesExist = false;
        for(ChangeSet change : collection) {
             if(change.getId().equals(valueChangeSetId)) { 
                 doesExist = true;
                 break; }        
        }
        return doesExist;
    }
}
