/*
 * Serves HTTP requests that report or change how far a project area takes part in configuration
 * management, and that pass a security context to the process configuration service. GET
 * "checkEnabled" resolves a project or team area id and answers with a JSON status built by
 * getStatus; POST "enable" checks admin permission, reads a JSON body and, when the mode changes,
 * runs opt-in participants and stores the new enablement state inside one transaction. A static
 * list of project area ids marks opt-ins still running, so a concurrent status check can report
 * them as in progress and a second enable request is refused. Request bodies are read as UTF-8
 * text and parsed as JSON before any field is used.
 */
package com.ibm.team.process.internal.service.configurationmanagement;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.service.util.ErrorUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.configurationmanagement.CmMode;
import com.ibm.team.process.service.configurationmanagement.IProcessConfigurationManagementService;
import com.ibm.team.process.service.configurationmanagement.IProjectAreaOptInParticipant;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.PLEEnablementState;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementActivationService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.CoreException;

public class ProcessConfigurationManagementRestService extends TeamRawService implements IProcessConfigurationManagementRestService {

    /**
     * Keys of the JSON object written by writeStatusResponse; clients read the status as a number
     * and the mode as a name.
     */
    private static final String JSON_STATUS = "status";
    private static final String JSON_CM_MODE = "cmMode";
    private static final String JSON_MESSAGE = "message";

    /**
     * This list is shared by every instance and request on this server and holds project area ids
     * whose opt-in is running. It is a synchronized list, so each single call is thread safe.
     */
    private static List<String> fgEnablingCache = Collections.synchronizedList(new ArrayList<String>());


    /**
     * Request keys: the query parameter for checkEnabled and the body field for enable, which also
     * shares "cmMode" with the response key.
     */
    private static final String PROJECT_AREA_ITEM_ID = "projectAreaItemId";
    private static final String CM_MODE = "cmMode";

    /**
     * Body fields read by setSecurityContext; a missing field is passed on as null.
     */
    private static final String CONFIGURATION_ID = "configurationid";
    private static final String TEAMAREA_UUID = "teamAreaUUID";
    private static final String OPERATION_ID = "operationId";
    private static final String ACTION = "action";

    /**
     * The ordinal of each constant is sent to clients as the status value (UNENABLED 0,
     * IN_PROGRESS 1, ENABLED 2, INACTIVATED 3), so reordering or inserting constants changes what
     * clients receive.
     */
    enum EnablingStatus  {
        UNENABLED,
        IN_PROGRESS,
        ENABLED,
        INACTIVATED
    }

    /**
     * Immutable pair returned by getStatus so one lookup yields both the status and the mode that
     * writeStatusResponse puts in the JSON.
     */
    private static class EnablingStatusWithCmMode {
        public final EnablingStatus enablingStatus;
        public final CmMode cmMode;

        private EnablingStatusWithCmMode(EnablingStatus enablingStatus, CmMode cmMode) {
            this.enablingStatus = enablingStatus;
            this.cmMode = cmMode;
        }
    }

    public ProcessConfigurationManagementRestService() {
    }

    /**
     * Only "checkEnabled" is handled here; every other URI goes to TeamRawService's default
     * handling.
     */
    @Override
    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (uri.equals("checkEnabled")) {
            checkIsEnabled(request, response);
        } else {
            super.perform_GET(uri, request, response);
        }
    }

    /**
     * Dispatches "enable" and "setsecuritycontext"; other POST URIs fall through to the
     * superclass.
     */
    @Override
    public void perform_POST(String uri, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        if (uri.equals("enable")) {
            doEnable(request, response);
        }else if( uri.equals("setsecuritycontext")){
        	setSecurityContext(request,response);
        }else {
            super.perform_POST(uri, request, response);
        }
    }

    /**
     * Forwards the four body fields to the process configuration service; on success nothing is
     * written, so the response keeps the container's default status.
     */
    private void setSecurityContext(HttpServletRequest request, HttpServletResponse response) throws IOException {
		IProcessConfigurationManagementService processConfigService = (IProcessConfigurationManagementService) getService(IProcessConfigurationManagementService.class);
		String configurationId;
		String teamAreaUUIDString;
		String action;
		String operationId;
		String jsonString=null;
		jsonString = readStringFromInputStream(request.getInputStream());
		JSONObject teamAreajson = null;
		teamAreajson = JSONObject.parse(new StringReader(jsonString));
		 configurationId = (String)teamAreajson.get(CONFIGURATION_ID);
		teamAreaUUIDString = (String)teamAreajson.get(TEAMAREA_UUID);
		operationId = (String)teamAreajson.get(OPERATION_ID);
		action = (String)teamAreajson.get(ACTION);
		// An absent team area id stays null instead of being parsed, since UUID.valueOf would need
		// a value.
		UUID teamAreaUUID = teamAreaUUIDString ==null? null : UUID.valueOf(teamAreaUUIDString);
		try{
			processConfigService.setSecurityContext(configurationId, teamAreaUUID, operationId, action);
		}catch(PermissionDeniedException pde){
			http403return(request,response, pde);
		}catch(TeamRepositoryException tre){
			http500return(request, response, tre);
		}

	}

	/**
	 * Accepts either a project area id or a team area id; for a team area the status of its owning
	 * project area is reported.
	 */
	private void checkIsEnabled(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String projectAreaItemId = request.getParameter(PROJECT_AREA_ITEM_ID);
        IProjectAreaHandle projectAreaHandle = createProjectAreaHandleFromItemId(projectAreaItemId);
        if (projectAreaHandle == null) {
            IProjectAreaHandle teamParentProjectHandle = getParentProjectHandleFromTeamId(projectAreaItemId);
            if (teamParentProjectHandle == null) {
                writeError(response, "Invalid project area item id " + ErrorUtil.encodeString(projectAreaItemId), HttpServletResponse.SC_BAD_REQUEST);
                return;
            } else {
                // the id may name a team area; use its parent project area instead
                projectAreaHandle = teamParentProjectHandle;
            }
        }
        try {
            // The message is always empty here, so the client gets {"message":"",
            // "status":<ordinal>, "cmMode":<name>} with 200.
            writeStatusResponse(response, "", getStatus(projectAreaHandle));
        } catch (TeamRepositoryException e) {
            getLog().error("Error while checking if this project area is enabled for configurations: " + ErrorUtil.encodeString(projectAreaItemId), e);
            http500return(request, response, e);
        }
    }

    /**
     * Only members of JazzAdmins may change the mode; anyone else gets 403 before the body is
     * read.
     */
    private void doEnable(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        try {
            ((IPermissionService)getService(IPermissionService.class)).assertPermission("JazzAdmins");
        } catch (PermissionDeniedException e) {
            writeError(response, Messages.getClientString("ProcessConfigurationManagementService.0"), HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Parameters are read from the JSON request body.
        String jsonString = readStringFromInputStream(request.getInputStream());
        JSONObject body;
        try {
            body = JSONObject.parse(new StringReader(jsonString));
        } catch (IOException e) {
            getLog().error("Error parsing the request body: " + jsonString, e);
            // A malformed body is logged with its text and rethrown, so no JSON error response is
            // written for it.
            throw e;
        }

        String projectAreaItemId = (String) body.get(PROJECT_AREA_ITEM_ID);
        // Unlike checkEnabled, enable does not fall back to a team area id; such an id is rejected
        // with 400.
        IProjectAreaHandle projectAreaHandle = createProjectAreaHandleFromItemId(projectAreaItemId);
        if (projectAreaHandle == null) {
            writeError(response, "Invalid project area item id " + ErrorUtil.encodeString(projectAreaItemId), HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // without an explicit mode, full configuration management is enabled
        String cmModeString = (String) body.get(CM_MODE);
        // A given mode must match a CmMode constant name exactly, for example "SINGLE"; any other
        // text makes valueOf throw.
        CmMode newCmMode = cmModeString == null ? CmMode.FULL : CmMode.valueOf(cmModeString);

        CmMode oldCmMode;
        EnablingStatus status;
        try {
            // The current mode is read straight from the stored enablement state so it can be
            // compared with the requested mode below.
            oldCmMode = CmMode.forPLEEnablementState(getRepoConfigurationManagementService().getPLEEnablementStateForProjectArea(projectAreaHandle));
            status = getStatus(projectAreaHandle).enablingStatus;
        } catch (TeamRepositoryException e) {
            http500return(request, response, e);
            return;
        }

        // A running opt-in for this id is reported as 500 with a localized message instead of
        // starting a second one.
        if (status == EnablingStatus.IN_PROGRESS) {
            writeError(response, Messages.getClientString("ProcessConfigurationManagementService.1"), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } else if (oldCmMode != newCmMode) {
            try {
                // The id is listed before the opt-in starts so that getStatus reports IN_PROGRESS
                // meanwhile; the finally block removes it on success and on failure alike.
                fgEnablingCache.add(projectAreaItemId);
                optInToCmMode(projectAreaHandle, newCmMode);
                response.setStatus(HttpServletResponse.SC_OK);
            } catch (TeamRepositoryException e) {
                getLog().error("Error while enabling configuration management for project " + ErrorUtil.encodeString(projectAreaItemId), e);
                writeError(response, e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } finally {
                fgEnablingCache.remove(projectAreaItemId);
            }
        }
    }

    /**
     * A null message is sent as an empty string, so the "message" key is always present.
     */
    private void writeStatusResponse(HttpServletResponse response, String message, EnablingStatusWithCmMode enablingStatusWithState) throws IOException {
        response.setStatus(HttpServletResponse.SC_OK);
        @SuppressWarnings("unchecked")
        JSONObject json = new JSONObject();
        String jsonMessage = "";
        if (message != null) {
            jsonMessage = message;
        }
        json.put(JSON_MESSAGE, jsonMessage);
        json.put(JSON_STATUS, enablingStatusWithState.enablingStatus.ordinal());
        json.put(JSON_CM_MODE, enablingStatusWithState.cmMode.name());
        response.setContentType("application/json");
        response.getWriter().write(json.toString());
    }

    /**
     * Errors are sent as plain UTF-8 text, not JSON, so clients must check the status code before
     * parsing.
     */
    private void writeError(HttpServletResponse response, String message, int statusCode) throws IOException {
        response.setStatus(statusCode);
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write(message);
    }

    /**
     * Callers must pass a mode other than OPTOUT; the assert is only checked when assertions are
     * enabled.
     */
    private void optInToCmMode(final IProjectAreaHandle projectAreaHandle, final CmMode cmMode) throws TeamRepositoryException {
        assert cmMode != CmMode.OPTOUT;

        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        processService.runInTransaction(new ITransactionRunnable() {

            @Override
            public Object run() throws TeamRepositoryException {
                try {
                    // Each registered participant runs before the enablement state is stored, in
                    // registry order, and each entry must implement IProjectAreaOptInParticipant
                    // or the cast throws.
                    InternalProjectAreaOptInParticipant[] participants = ProjectAreaOptInParticipantRegistry.INSTANCE.getParticipants();
                    if (participants != null && participants.length > 0) {
                        for (InternalProjectAreaOptInParticipant internalParticipant : participants) {
                            IProjectAreaOptInParticipant participant = (IProjectAreaOptInParticipant) internalParticipant;
                            participant.run(projectAreaHandle);
                        }
                    }

                    // The new state is written only after every participant has returned without
                    // an exception.
                    getRepoConfigurationManagementService().setPLEEnablementStateForProjectArea(projectAreaHandle, cmMode.asPleEnablementState());

                    // re-save the project area after its enablement state changed
                    IProjectArea projectArea = (IProjectArea) getService(IRepositoryItemService.class).fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
                    getService(IRepositoryItemService.class).saveItem(projectArea);
                } catch (TeamServiceRegistryException e) {
                    // Registry and core failures are wrapped so that run keeps to its
                    // TeamRepositoryException signature.
                    throw new TeamRepositoryException(e);
                } catch (CoreException e) {
                    throw new TeamRepositoryException(e);
                }
                return null;
            }

        });
    }

    private CmMode getCmMode(IProjectAreaHandle projectAreaHandle)throws TeamRepositoryException {
        PLEEnablementState pleEnablementState = getRepoConfigurationManagementService().getPLEEnablementStateForProjectArea(projectAreaHandle);
        return CmMode.forPLEEnablementState(pleEnablementState);
    }

    /**
     * Maps the stored mode and the license state to a status. For example OPTOUT with the id
     * listed as enabling gives IN_PROGRESS, OPTOUT with an active license gives UNENABLED, SINGLE
     * without a license gives INACTIVATED, and FULL gives ENABLED whether or not the license is
     * active.
     */
    private EnablingStatusWithCmMode getStatus(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        CmMode cmMode = getCmMode(projectAreaHandle);
        boolean isLicenseActivated = ((IConfigurationManagementActivationService) getService(IConfigurationManagementActivationService.class)).isActivated();
        switch (cmMode) {
        case OPTOUT:
            // The list holds the id text sent by the client, so it is compared with the handle's
            // UUID string.
            if (fgEnablingCache.contains(projectAreaHandle.getItemId().getUuidValue())) {
                return new EnablingStatusWithCmMode(EnablingStatus.IN_PROGRESS, cmMode);
            }
            if (isLicenseActivated) {
                return new EnablingStatusWithCmMode(EnablingStatus.UNENABLED, cmMode);
            }
            return new EnablingStatusWithCmMode(EnablingStatus.INACTIVATED, cmMode);
        case SINGLE:
            if (isLicenseActivated) {
                return new EnablingStatusWithCmMode(EnablingStatus.ENABLED, cmMode);
            }
            return new EnablingStatusWithCmMode(EnablingStatus.INACTIVATED, cmMode);
        case FULL:
            return new EnablingStatusWithCmMode(EnablingStatus.ENABLED, cmMode);
        default:
            // Any other mode is reported as INACTIVATED with mode OPTOUT instead of the stored
            // one.
            return new EnablingStatusWithCmMode(EnablingStatus.INACTIVATED, CmMode.OPTOUT);
        }
    }

    /**
     * Returns the fetched project area itself as the handle, or null when the id is missing,
     * malformed, unknown or names another item type.
     */
    private IProjectAreaHandle createProjectAreaHandleFromItemId(String projectAreaItemId) {
        try {
            IItemHandle projecthandle = IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaItemId), null);
            IItem project = getService(IRepositoryItemService.class).fetchItem(projecthandle, IRepositoryItemService.COMPLETE);
            if(!(project instanceof IProjectArea))
                return null;
            return (IProjectArea) project;
        } catch (Throwable e) {
            // any failure to parse the id or fetch the item means the id is invalid
            return null;
        }
    }

    /**
     * Returns the owning project area of a team area, or null under the same conditions as the
     * project area lookup.
     */
    private IProjectAreaHandle getParentProjectHandleFromTeamId(String teamAreaItemId){
        try {
            IItemHandle teamHandle = ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(teamAreaItemId), null);
            IItem team = getService(IRepositoryItemService.class).fetchItem(teamHandle, IRepositoryItemService.COMPLETE);
            if(!(team instanceof ITeamArea))
                return null;
            return ((ITeamArea) team).getProjectArea();
        } catch (Throwable e) {
            // any failure to parse the id or fetch the item means the id is invalid
            return null;
        }
    }

    /**
     * Looked up on each call; it gives access to the stored PLE enablement state of a project
     * area.
     */
    private IInternalConfigurationManagementService getRepoConfigurationManagementService() {
        return (IInternalConfigurationManagementService) getService(IInternalConfigurationManagementService.class);
    }


    /**
     * Decodes the whole stream as UTF-8 in 512-character chunks; an empty body yields "". Closing
     * the reader also closes the request stream, and errors on close are ignored so they cannot
     * hide the result.
     */
    private String readStringFromInputStream(InputStream in) throws IOException {
        InputStreamReader reader = null;
        try {
            StringBuffer buffer = new StringBuffer();
            reader = new InputStreamReader(in, "UTF-8");
            char[] chars = new char[512];
            for(int read = reader.read(chars); read != -1; read = reader.read(chars)) {
                buffer.append(chars, 0, read);
            }
            return buffer.toString();
        } finally {
            if (reader != null)
                try { reader.close(); } catch (IOException e) {}
        }
    }

}
