/*
 * Adds test hooks to the server configuration REST service. postConfigurationUpdates calls the
 * inherited update with SecurityHelper's SCRF-attack flag set to false and restores the previous
 * flag afterwards. postRepositoryServiceProperty parses a JSON update, sets one repository service
 * property and can then run a Runnable class named in the same JSON.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.IServerConfigurationRestService;
import com.ibm.team.repository.service.internal.ServerConfigurationRestService;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.IOException;
import java.io.StringReader;

public class ServerConfigurationTestRestService extends ServerConfigurationRestService implements IServerConfigurationTestRestService {

    private static final String ELEMENT_POST_SET_RUNNABLE = "postSetRunnableName"; //$NON-NLS-1$

    /**
     * {@inheritDoc}
     */
    @Override
    public void postConfigurationUpdates(IServerConfigurationRestService.ParamsConfigurationUpdates params) throws TeamRepositoryException {
        // The previous flag is restored in the finally block, so it is put back even when the
        // inherited update throws.
        Boolean oldValue = SecurityHelper.setCouldBeSCRFAttack(false);
        try {
            super.postConfigurationUpdates(params);
        } finally {
            SecurityHelper.setCouldBeSCRFAttack(oldValue);
        }
    }

    /**
     * 
     * {@inheritDoc}
     */
    public String postRepositoryServiceProperty(IServerConfigurationTestRestService.ParamsRepositoryServicePropertyUpdate params) throws TeamRepositoryException {
        String oldValue = null;
        try {
            // Every exception from processing, including the IllegalArgumentExceptions for bad
            // JSON, is wrapped in a TeamRepositoryException.
            oldValue = processRepositoryServicePropertyUpdate(params.update);
        } catch (Exception e) {
            throw new TeamRepositoryException("Failed to apply RepositoryServiceProperty update.", e); //$NON-NLS-1$
        }
        return oldValue;

    }

    /**
     * @param updateString The update in JSON
     * @return The previous value, null if this is the first set
     */
    private String processRepositoryServicePropertyUpdate(String updateString) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        if (updateString == null)
            throw new IllegalArgumentException("Update JSON must be non-null and non-empty."); //$NON-NLS-1$
        
        JSONObject update;
        try {
            update= JSONObject.parse(new StringReader(updateString));
        } catch (IOException e) {
            throw new IllegalArgumentException("Error processing update JSON.", e); //$NON-NLS-1$
        }
        
        if (update.isEmpty())
            throw new IllegalArgumentException("Update JSON must be non-null and non-empty."); //$NON-NLS-1$
        
        String postSetRunnableName = (String)update.get(ELEMENT_POST_SET_RUNNABLE);
        Class<? extends Runnable> postSetRunnableClass = null;
        // An empty name counts as absent. The class is loaded without initialisation before the
        // property is set, so a missing class or a non-Runnable class fails before any change is
        // made.
        if (postSetRunnableName != null && postSetRunnableName.length() > 0) {
            postSetRunnableClass = Class.forName(postSetRunnableName, false, this.getClass().getClassLoader()).asSubclass(Runnable.class);
        }

        String name = (String) update.get("name"); //$NON-NLS-1$
        // "name" is required, while a missing "value" is passed to setProperty as null.
        if (name == null)
            throw new IllegalArgumentException(NLS.bind("Error processing update: ''{0}'' must be defined",
                "name")); //$NON-NLS-1$

        String value = (String) update.get("value"); //$NON-NLS-1$
        String oldValue = RepositoryServiceProperties.INSTANCE.setProperty(name, value);
        
        if (postSetRunnableClass != null) {
            // This runs only after the property is set, and it needs a no-argument constructor
            // that newInstance can call.
            postSetRunnableClass.newInstance().run();
        }
        
        return oldValue;
    }

}
