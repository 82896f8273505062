package com.ibm.team.repository.service.setup;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;

/**
 * The extension service of a setup wizard page (the <code>extensionService</code> child of a
 * <code>setupPage</code> element): it describes the page's services and when the page applies.
 */
public interface ISetupPageDescriptor {

    /**
     * @param stepNumber the number of the page's step in the wizard
     * @return the services the page's script calls, as JSON
     */
    JSONObject getScriptableServices(int stepNumber) throws TeamRepositoryException;

    /**
     * @return the expression that tells whether the page applies, or null when it always does
     */
    String getConditionalExpression() throws TeamRepositoryException;
}
