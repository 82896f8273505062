/*
 * Exposes scenario management over REST under the /scenario resource path, with JSON beans as
 * request and response bodies. Some endpoints reject a missing body with IllegalArgumentException.
 * Each endpoint then forwards selected bean fields to the scenario service, fetched on every call,
 * and returns that service's result unchanged. A client starts an instance by posting a scenario
 * name, gets back a ScenarioInstanceBean, and posts that bean back to stop the instance. Scenario
 * definitions are listed, read, created, updated and deleted through /scenarios, and the
 * advanced-logging toggle is the only endpoint behind a guard.
 */
package com.ibm.team.repository.service.internal.serviceability;

import com.ibm.juno.core.json.annotation.Json;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.RestResponse;
import com.ibm.juno.server.annotation.Attr;
import com.ibm.juno.server.annotation.Content;
import com.ibm.juno.server.annotation.RestMethod;
import com.ibm.juno.server.annotation.RestResource;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.JazzDefaultRestResource;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.rest.JazzAdminsGuard;
import com.ibm.team.repository.service.serviceability.IScenarioRestService;
import com.ibm.team.repository.service.serviceability.IScenarioService;

import java.util.List;

/**
 * Method paths below are relative to this resource path, so listing scenarios is GET
 * /scenario/scenarios.
 */
@RestResource(path="/scenario", messages="messages")
@Service(requiredServices = {IScenarioService.class, IServerDescriptionService.class})
public class ScenarioRestService extends JazzDefaultRestResource implements IScenarioRestService {
    @Json
    public static class ScenarioInstanceBean {
        private String scenarioName;
        private String scenarioInstanceId;
        private String scenarioHeaderKey;
        private String scenarioHeaderValue;

        public String getScenarioName() {
            return scenarioName;
        }

        public void setScenarioName(String scenarioName) {
            this.scenarioName = scenarioName;
        }

        
        public String getScenarioInstanceId() {
            return scenarioInstanceId;
        }
        
        
        public void setScenarioInstanceId(String s) {
            scenarioInstanceId = s;
        }
        
        
        public String getScenarioHeaderKey() {
            return scenarioHeaderKey;
        }
        
        
        public void setScenarioHeaderKey(String s) {
            scenarioHeaderKey = s;
        }
        
        
        public String getScenarioHeaderValue() {
            return scenarioHeaderValue;
        }
        
        
        public void setScenarioHeaderValue(String s) {
            scenarioHeaderValue = s;
        }
    }
    
    @Json
    public static class AdvancedLoggingRequestBean {
        private String scenarioId;
        private boolean enableAdvancedLogging;
        
        public String getScenarioId() {
        	return scenarioId;
        }

        public void setScenarioId(String scenarioId) {
        	this.scenarioId = scenarioId;
        }

        public boolean isEnableAdvancedLogging() {
        	return enableAdvancedLogging;
        }

        public void setEnableAdvancedLogging(boolean enableAdvancedLogging) {
        	this.enableAdvancedLogging = enableAdvancedLogging;
        }

        /**
         * Declared explicitly because the two-argument constructor below would otherwise remove
         * the implicit no-argument one, which an empty-then-setters JSON bean build needs.
         */
        public AdvancedLoggingRequestBean() {
        }

        public AdvancedLoggingRequestBean(String scenarioId, boolean enableAdvancedLogging) {
            this.scenarioId = scenarioId;
            this.enableAdvancedLogging = enableAdvancedLogging;
        }
        
    }

    @Json
    public static class ScenarioInstanceRequestBean {
        private String scenarioName;

        public String getScenarioName() {
            return scenarioName;
        }

        public void setScenarioName(String scenarioName) {
            this.scenarioName = scenarioName;
        }
    }

    @Json
    public static class ScenarioBean {
        
        private String scenarioName;
        private String componentName;
        private String productName;
        private String description;
        private List<String> classNames;
        private String scenarioId;
        /**
         * Because the getter is named isAdvancedLoggingEnabled, the JavaBeans property name is
         * advancedLoggingEnabled, without the is prefix.
         */
        private boolean isAdvancedLoggingEnabled;
        
        /**
         * Leaves every field null, productName included. Only the two convenience constructors
         * fill productName with the fixed literal.
         */
        public ScenarioBean() {
        }

        
        public ScenarioBean(String name, String componentName, String desc) {
            scenarioName = name;
            this.componentName = componentName;
            description = desc;
            productName = "Foundation";
        }

        
        /**
         * Stores the given list reference as is, so later changes to the caller's list show
         * through getClassNames.
         */
        public ScenarioBean(String name,String componentName, String desc, List<String> classesName) {
            scenarioName = name;
            this.componentName = componentName;
            description = desc;
            classNames = classesName;
            productName = "Foundation";
        }
        
        public boolean isAdvancedLoggingEnabled() {
        	return isAdvancedLoggingEnabled;
        }

        public void setAdvancedLoggingEnabled(boolean isAdvancedLoggingEnabled) {
        	this.isAdvancedLoggingEnabled = isAdvancedLoggingEnabled;
        }

        public String getComponentName() {
        	return componentName;
        }

        public void setComponentName(String componentName) {
        	this.componentName = componentName;
        }
        
        public List<String> getClassNames() {
        	return classNames;
        }

        public void setClassNames(List<String> classNames) {
        	this.classNames = classNames;
        }

        public String getScenarioId() {
        	return scenarioId;
        }

        public void setScenarioId(String scenarioId) {
        	this.scenarioId = scenarioId;
        }

        
        public void setScenarioName(String name) {
            scenarioName = name;
        }

        
        public void setDescription(String desc) {
            description = desc;
        }
        
        
        public String getScenarioName() {
            return scenarioName;
        }
        
        
        public String getDescription() {
            return description;
        }
        
        public String getProductName() {
        	return productName;
        }

        public void setProductName(String productName) {
        	this.productName = productName;
        }
    }

    
    // Looks the service up on every call rather than holding it in a field.
    private IScenarioService getScenarioService() {
        return getService(IScenarioService.class);
    }

    
    @RestMethod(name="GET", path="/scenarios")
    public List<ScenarioBean> getScenarios(RestRequest req) throws Exception {
        return getScenarioService().getScenarios();
    }
    
    
    // A missing body is rejected before the service is reached. The scenario name inside the body
    // may still be null and is passed on as is.
    @RestMethod(name="POST", path="/scenarios/startscenario")
    public ScenarioInstanceBean startingScenarioInstance(RestRequest req, RestResponse res, @Content ScenarioInstanceRequestBean scenario) throws Exception {
        if (scenario == null) {
            throw new IllegalArgumentException("scenario must not be null");
        }

        return getScenarioService().startingScenarioInstance(scenario.getScenarioName());
    }

    
    @RestMethod(name="POST", path="/scenarios/stopscenario")
    public String scenarioInstanceEnded(RestRequest req, @Content ScenarioInstanceBean scenarioInstance) throws Exception {
        if (scenarioInstance == null) {
            throw new IllegalArgumentException("scenario must not be null");
        }
        // Only the instance id is mandatory here. A null scenarioName reaches the service
        // unchanged.
        if (scenarioInstance.getScenarioInstanceId() == null) {
            throw new IllegalArgumentException("scenarioInstanceId must not be null");
        }
        return getScenarioService().scenarioInstanceEnded(scenarioInstance.getScenarioName(), scenarioInstance.getScenarioInstanceId());
    }
    
    
    // Forwards name, product, component, description and class names. The body's scenarioId and
    // advanced-logging flag are not passed on.
    @RestMethod(name="POST", path="/scenarios")
    public String addScenario(RestRequest req,@Content ScenarioBean scenario) throws Exception    {
        if (scenario == null) {
            throw new IllegalArgumentException("scenario must not be null");
        }
        return getScenarioService().addScenario(scenario.getScenarioName(), scenario.getProductName(),
        		scenario.getComponentName(), scenario.getDescription(), scenario.getClassNames());
    }
    
    // The scenario is chosen by the {scenarioId} path segment, not by the body. The body's
    // scenarioName is not forwarded, and the class-names argument is always null.
    @RestMethod(name="PUT", path="/scenarios/{scenarioId}")
    public String updateScenario(RestRequest req, @Attr String scenarioId,@Content ScenarioBean scenario) throws Exception {
        if (scenario == null) {
            throw new IllegalArgumentException("scenario must not be null");
        }
        return getScenarioService().updateScenario(scenarioId, scenario.getProductName(),
        		scenario.getComponentName(), scenario.getDescription(), null);
    }
    
    @RestMethod(name="GET", path="/scenarios/{scenarioId}")
    public ScenarioBean getScenario(RestRequest req, @Attr String scenarioId) throws Exception {
        return getScenarioService().getScenario(scenarioId);
    }
    
    
    @RestMethod(name="DELETE", path="/scenarios/{scenarioId}")
    public String deleteScenario(RestRequest req, @Attr() String scenarioId) throws Exception {
        return getScenarioService().deleteScenario(scenarioId);
    }

    // Requests must pass JazzAdminsGuard before the body is read. The body supplies both the
    // target scenario id and the desired logging state.
    @RestMethod(name="POST", path="/scenarios/toggleLogging", guards=JazzAdminsGuard.class)
    public String toggleAdvancedLoggingForScenario(RestRequest req, @Content AdvancedLoggingRequestBean loggingRequestBean)
            throws Exception {
        return getScenarioService().toggleAdvancedLoggingForScenario(loggingRequestBean.getScenarioId(), loggingRequestBean.isEnableAdvancedLogging());
    }
    
    // Takes a full ScenarioBean as the body but reads only its scenarioName.
    @RestMethod(name="POST", path="/scenarios/doesScenarioExist")
    public boolean doesScenarioExist(RestRequest req, @Content ScenarioBean scenario) throws Exception {
        return getScenarioService().doesScenarioExist(scenario.getScenarioName());
    }
}
