/*
 * Browser-side client for the SCM, filesystem and related REST services, exposed as static methods
 * with no instance state. Most methods fill a parameter object, usually an IParameterWrapper, and
 * pass it to a ScmClientNative helper together with the remote method name and the caller's
 * ServiceResponseHandler, so results and errors arrive only through that handler's callbacks. A
 * group of pure string builders (createConfigurationPath, createChangeSetPath, createChangePath,
 * createVersionablePath, itemInfoToLocationSegments) builds the virtual paths that
 * getVersionablePlus2 and getChange request. searchComponents and the Deferred-returning fetch
 * methods put their own handler in front of the caller's. That handler reshapes the result, or
 * resolves a Deferred and clears the workbench message area.
 */
package com.ibm.team.scm.web.client.internal;

import com.ibm.jdojo.base.Deferred;
import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.dom.BrowserEnvironment;
import com.ibm.jdojo.jazz.ajax.ui.PlatformUI;
import com.ibm.jdojo.lang.DojoObject;
import com.ibm.jdojo.lang.JSConstants;
import com.ibm.jdojo.lang.annotations.Inline;
import com.ibm.jdojo.lang.annotations.Overload;
import com.ibm.jdojo.lang.reflection.Undefined;
import com.ibm.jdojo.repository.web.rest.TeamRepositoryExceptionData;
import com.ibm.jdojo.repository.web.transport.ServiceRequest;
import com.ibm.jdojo.repository.web.transport.ServiceResponseHandler;
import com.ibm.jdojo.repository.web.transport.TeamServerClient;
import com.ibm.jdojo.util.JSMap;
import com.ibm.jdojo.util.JSStrings;
import com.ibm.team.calm.foundation.web.client.CALMFoundationClient;
import com.ibm.team.scm.web.client.internal.nls.Messages;
import com.ibm.team.scm.web.client.util;
import com.ibm.team.scm.web.client.utilNative;
import com.ibm.team.scm.web.dtos.BaselineDTO;
import com.ibm.team.scm.web.dtos.BaselineHistoryDTO;
import com.ibm.team.scm.web.dtos.BaselineSearchResultDTO;
import com.ibm.team.scm.web.dtos.BaselineSet;
import com.ibm.team.scm.web.dtos.ChangeSetPlusDTO;
import com.ibm.team.scm.web.dtos.ChangeSetSearchResultDTO;
import com.ibm.team.scm.web.dtos.CheckInStatePlusDTO;
import com.ibm.team.scm.web.dtos.Component;
import com.ibm.team.scm.web.dtos.ComponentListDTO;
import com.ibm.team.scm.web.dtos.ComponentSearchResultDTO;
import com.ibm.team.scm.web.dtos.HistoryPlusDTO;
import com.ibm.team.scm.web.dtos.InitTestDTO;
import com.ibm.team.scm.web.dtos.ProjectAreaDTO;
import com.ibm.team.scm.web.dtos.RelatedArtifactsReportDTO;
import com.ibm.team.scm.web.dtos.SnapshotDTO;
import com.ibm.team.scm.web.dtos.SnapshotSearchResultDTO;
import com.ibm.team.scm.web.dtos.ValidityStatusHistoryDTO;
import com.ibm.team.scm.web.dtos.ValidityStatusPlusDTO;
import com.ibm.team.scm.web.dtos.VersionableDTO;
import com.ibm.team.scm.web.dtos.VersionablePlusDTO;
import com.ibm.team.scm.web.dtos.WorkspaceComponentStateDTO;
import com.ibm.team.scm.web.dtos.WorkspaceDTO;
import com.ibm.team.scm.web.dtos.WorkspaceHistoryDTO;
import com.ibm.team.scm.web.dtos.WorkspaceListDTO;
import com.ibm.team.scm.web.dtos.WorkspaceOperationDescriptionDTO;
import com.ibm.team.scm.web.dtos.WorkspaceSearchResultDTO;
import com.ibm.team.scm.web.oslcScm.JazzScmChange;

// TODO should we move all these to alignment with rich client?
public class ScmClient extends DojoObject {

   /*
    * SERVICE constants
    */
    public static final String SERVICE_URI =
      "com.ibm.team.scm.common.internal.rest.IScmRestService";
    public static final String SERVICE_URI_2 =
      "com.ibm.team.scm.common.internal.rest.IScmRestService2";
    public static final String FILESYSTEM_SERVICE_URI =
      "com.ibm.team.filesystem.common.internal.rest.IFilesystemRestService";
    public static final String FILESYSTEM_SERVICE_URI_2 =
      "com.ibm.team.filesystem.common.internal.rest.IFilesystemRestService2";
    public static final String FILESYSTEM_WORKITEM_SERVICE_URI =
      "com.ibm.team.filesystem.common.workitems.internal.rest.IFilesystemWorkItemRestService";


    /*
    * REST Service URI patterns
    */
   public static final String WORKSPACE_PREFIX = "itemOid/com.ibm.team.scm.Workspace/";
   /**
    * Item-OID path prefixes that already end in a slash, so an item id can be appended directly;
    * they have the same itemOid/<type>/ shape that itemInfoToLocationSegments builds before it
    * encodes the segment.
    */
   public static final String COMPONENT_PREFIX = "itemOid/com.ibm.team.scm.Component/";

    /*
     * DTO Helper constants
     */
    // Query match kinds
    public static final String MATCH_KIND_EXACT               = "exact";
    /**
     * Match-kind strings of the kind carried by the ...NameKind fields of the search parameter
     * classes below, e.g. ParmsSearchComponents.componentNameKind.
     */
    public static final String MATCH_KIND_PARTIAL             = "partial";
    public static final String MATCH_KIND_PARTIAL_IGNORECASE  = "partial ignorecase";

    // owner (aka context)
    public static final String OWNER_ITEMTYPE_PROJECTAREA     = "ProjectArea";
    /**
     * Owner item type names and namespace, in the form held by the ownerItemType and
     * ownerItemTypeNamespace arrays of ParmsSearchWorkspaces and ParmsSearchComponents.
     */
    public static final String OWNER_ITEMTYPE_TEAMAREA        = "TeamArea";
    public static final String OWNER_PROCESSAREA_NAMESPACE    = "com.ibm.team.process"; // TODO tag namespace from somewhere

    /**
     * Localized strings read from utilNative when the class initializes; fetchVersionableDTOWithId
     * shows messages.FetchingItem until its request answers.
     */
    private static Messages messages = utilNative.messages;

    // Operation types
    public static final String OPERATION_ACQUIRE =        "acquire";
    /**
     * Lock operation names of the kind ParmsPostLocks.operation carries to postUpdateLocks.
     */
    public static final String OPERATION_RELEASE =        "release";
    public static final String OPERATION_ACQUIRE_SUBTREE ="acquire_subtree";
    public static final String OPERATION_RELEASE_SUBTREE ="release_subtree";

    public static final String BASELINE_REPLAC_OP           = "REPLACE_COMPONENT";
    public static final String BASELINE_CREATE_OP           = "CREATE_BASELINE";
    public static final String BASELINE_ACCEPT_COMBINED_OP  = "ACCEPT_COMBINED";
    public static final String BASELINE_DELIVER_COMBINED_OP = "DELIVER_COMBINED";
    public static final String BASELINE_ADD_COMPONENT_OP    = "ADD_COMPONENT";
    public static final String BASELING_REMOVE_COMPONENT_OP = "REMOVE_COMPONENT";


    /*
     * REST services
     */

    // Get all accessible workspaces, with respect to the optional filter.
    public static final class ParmsGetWorkspaces implements IParameterWrapper {
        //Define the fields required for parming the service
        public String ownerItemId;
        public String projectAreaItemId;
        /** in: {"accessible", "stream", "workspace", "both"} */
        public String workspaceKind = "both";
    }

    /**
     * Reads the workspace list as a resource under a virtualPath URL that names the DTO type,
     * instead of calling a named service method; args travels with the request as its parameters.
     */
    public static void getWorkspaces(ServiceResponseHandler<WorkspaceListDTO> responseHandler,  ParmsGetWorkspaces args) {
        ScmClientNative._getResource(responseHandler, "virtualPath/com.ibm.team.scm.rest.dto.WorkspaceListDTO", args);
    }


    // Get accessible components
    public static final class ParmsGetComponents implements IParameterWrapper {
         /** in by owner ID (optional) - null = any owner */
        public String ownerItemId;
    }


    /**
     * Goes through _invokeScmService rather than the _invokeScmService2 used by most methods here,
     * and the reply is a bare Component array rather than a list DTO.
     */
    public static void getComponents(ServiceResponseHandler<Component[]> responseHandler, ParmsGetComponents args) {
    	ScmClientNative._invokeScmService(responseHandler, "getComponents", args);
    }

    public static class ParamsGetRelatedArtifactsReport implements IParameterWrapper{
    		public String itemId;
			public String gcUri;
    		public String resumeToken;
    }

    /**
     * Chooses the remote method from the context item type. Workspaces and streams share one
     * method, and baselines and snapshots (BaselineSet) each have their own. Any other type, e.g.
     * com.ibm.team.scm.Component, sends no request and reports an error through the handler's
     * error callback. contextType must not be null, because equals is called on it.
     */
    public static void getRelatedArtifactsUsingType(String contextType, ServiceResponseHandler<RelatedArtifactsReportDTO> responseHandler, ParamsGetRelatedArtifactsReport args){
    		if(contextType.equals("com.ibm.team.scm.Workspace")||contextType.equals("com.ibm.team.scm.Stream")){
    			ScmClientNative._invokeScmService2(responseHandler, "getRelatedArtifactsInWorkspace", args);
    		}
			else if(contextType.equals("com.ibm.team.scm.Baseline")){
				ScmClientNative._invokeScmService2(responseHandler, "getRelatedArtifactsInBaseline", args);
			}
			else if(contextType.equals("com.ibm.team.scm.BaselineSet")){
				ScmClientNative._invokeScmService2(responseHandler, "getRelatedArtifactsInSnapshot", args);
			}
			else{
	   			// The error is built locally, so callers handle an unsupported type through the
	   			// same error callback as a failed request; its message names the rejected type.
	   			TeamRepositoryExceptionData error = new TeamRepositoryExceptionData();
        		error.message = "Unsupported context type " + contextType;
	   			responseHandler.doErrorCallback(error);
	   		}
	   	}

    public static final class ParmsGetWorkspace implements IParameterWrapper {
      public String workspaceItemId;
	}

	/**
	 * Defaults: an empty name filter, starting at index 0, at most 10000 results, and archived
	 * project areas excluded.
	 */
	public static final class ParmsGetAllProjectAreas implements IParameterWrapper {
	      public String nameFilter = "";
	      public Integer startIndex = 0;
	      public Integer size = 10000;
	      public boolean includeArchived = false;
	}

	public static void getProjectAreas(ServiceResponseHandler<ProjectAreaDTO[]> responseHandler, ParmsGetAllProjectAreas args) {
		ScmClientNative._invokeScmService2(responseHandler, "getAllProjectAreas", args);
	}

	/**
	 * Only workspaceItemId is read. It is appended to the DTO virtual path and null is passed as
	 * parameters, so other fields set on args have no effect.
	 */
	public static void getWorkspace(ServiceResponseHandler<WorkspaceDTO> responseHandler,  ParmsGetWorkspace args) {
        ScmClientNative._getResource(responseHandler, "virtualPath/com.ibm.team.scm.rest.dto.WorkspaceDTO/" + args.workspaceItemId, null);
    }

    public static final class ParmsGetSnapshot implements IParameterWrapper {
      /** in  required */
      public String snapshotItemId;
    }
    public static void getSnapshot(ServiceResponseHandler<SnapshotDTO> responseHandler, ParmsGetSnapshot args) {
        ScmClientNative._invokeScmService2(responseHandler, "getSnapshot", args);
    }

	public static final class ParmsGetBaseline implements IParameterWrapper {
      /** in  */
      public boolean includeComponentRoots;
      /** in  required */
      public String baselineItemId;
    }
    public static void getBaseline(ServiceResponseHandler<BaselineDTO> responseHandler, ParmsGetBaseline args) {
        ScmClientNative._invokeScmService2(responseHandler, "getBaseline", args);
    }

    // Basic Path computation client-side
    public static class ParmsCreateConfigurationPath {
        /** in  */
        public String contextItemType;
        /** in  */
        public String contextItemId;
    	/** in  */
        public String workspaceItemId;
    	/** in  */
        public String snapshotItemId;
        /** in  - alternative to context* */
        public String baselineItemId;
    	/** in */
        public String realBaselineItemId;
        /** in - optional */
        public String componentItemId;
    }

    /**
     * Builds the configuration part of a virtual path. A baseline id, given either as
     * baselineItemId or as a Baseline context, takes priority and yields REAL_BASELINE_ID/<id>
     * with no component segment. Otherwise the segments are concatenated in the order workspace,
     * snapshot, context, component; e.g. workspace W and component C give
     * workspaceId/W/componentId/C. When nothing is set, the result is the empty string.
     */
    public static String createConfigurationPath(ParmsCreateConfigurationPath args) {
        // baselineItemId takes priority over every context, workspace, snapshot and component
        // field.
        if (args.baselineItemId != null) {
          return "REAL_BASELINE_ID/" + args.baselineItemId;
        } else if (args.contextItemType == "com.ibm.team.scm.Baseline") {
          return "REAL_BASELINE_ID/" + args.contextItemId;
        } else {
            String result = "";
            if (util.hasValue(args.workspaceItemId))
                result += "workspaceId/" + args.workspaceItemId;
            if (args.snapshotItemId != null)
                result += "baselineId/" + args.snapshotItemId;
            // A context item contributes the prefix for its type followed by its id; for an
            // unlisted type, e.g. com.ibm.team.scm.Stream, the bare id is appended with no prefix.
            if (args.contextItemId != null) {
              if (args.contextItemType == "com.ibm.team.scm.Workspace")
                result += "workspaceId/";
              if (args.contextItemType == "com.ibm.team.scm.BaselineSet")
                result += "baselineId/";
              if (args.contextItemType == "com.ibm.team.scm.Baseline")
                result += "baselineId/";
              result += args.contextItemId;
            }
            if (args.componentItemId != null) {
                // The separating slash is added only when something precedes it, so a
                // component-only path is componentId/C with no leading slash.
                if (result != "") result += "/";
                result += "componentId/" + args.componentItemId;
            }
            return result;
        }
    }

    public static class ParmsCreateChangeSetPath extends ParmsCreateConfigurationPath {
        /** in - required */
        public String changeSetItemId;
        /** in - optional */
        public String changeSetStateId;
    }

    /**
     * Appends the change set segment to the configuration path; e.g. workspace W, change set S and
     * state T give workspaceId/W/changeSetStateId/T/changeSetId/S. The state segment, when
     * present, comes before changeSetId. When the configuration path is empty, the result begins
     * directly with the change set part.
     */
    public static String createChangeSetPath(ParmsCreateChangeSetPath args) {
        String path = createConfigurationPath(args);
        String changeSetIdPath =  "changeSetId/" + args.changeSetItemId;
        if (util.hasValue(args.changeSetStateId)) {
            changeSetIdPath = "changeSetStateId/" + args.changeSetStateId + "/" + changeSetIdPath;
        }
        if (util.hasValue(path) && path.length() > 0) {
            return path + "/" + changeSetIdPath;
        } else {
            return changeSetIdPath;
        }
    }

    public static class ParmsCreateChangePath extends ParmsCreateChangeSetPath {
        /** in - required */
        public String versionableItemType;
        /** in - required */
        public String versionableItemId;
    }

    /**
     * Builds a relative OSLC change URL: ../oslc-scm/, then the change set path, then /id/ and the
     * versionable's item-OID segment with no state. itemInfoToLocationSegments already encodes
     * that segment, and it is encoded again here, so a slash arrives as %252F. With a null type or
     * id the segment is empty and the URL ends in /id/.
     */
    public static String createChangePath(ParmsCreateChangePath args) {
        String result = "../oslc-scm/" + createChangeSetPath(args);
        String locationSegments = itemInfoToLocationSegments(args.versionableItemType, args.versionableItemId, null);
        result += "/id/" + BrowserEnvironment.encodeURIComponent(locationSegments);
        return result;
    }

    public static class ParmsCreateVersionablePath extends ParmsCreateConfigurationPath {
        /* in */
        public String path;
        /* in */
        public String location;
        /* in */
        public String itemType;
        /* in */
        public String itemId;
        /* in */
        public String itemState;
    }

    /**
     * Passed whole as the parameter object of the getVersionablePlus2 request, beside the path
     * that is given as a separate argument.
     */
    public static class ParmsGetVersionablePath {
        public String versionablePath;
        public boolean isFetchLinks;
        public String gcContext;
    }

    /**
     * Combines a configuration path with either a path-based or an id-based address of one
     * versionable. args.path wins and gives <config>/path<path>; because path is appended directly
     * after the word path, it must supply its own leading slash, e.g. /src/A.java. Otherwise a
     * non-empty item-OID segment gives <config>/id/<segment>, and otherwise the configuration path
     * is returned alone.
     */
    public static String createVersionablePath(ParmsCreateVersionablePath args) {
        String versionablePath = null;
        String configurationPath = createConfigurationPath(args);

        String location = null;
        if (args.location != null) {
        	location = args.location;
        }

        location = itemInfoToLocationSegments(args.itemType, args.itemId, args.itemState);
        if (util.hasValue(configurationPath)) {
            if (args.path != null) {
                // JSStrings.substitute replaces ${0} and ${1} with the array elements in order.
                versionablePath = JSStrings.substitute(
                    "${0}/path${1}",
                    new String[]{configurationPath, args.path});
            }
            else if (util.hasValue(location)) {
                versionablePath = JSStrings.substitute(
                    "${0}/id/${1}",
                    new String[]{configurationPath, location});
            } else {
                versionablePath = configurationPath;
            }
        }
        else {
            // location is never null here, because itemInfoToLocationSegments returns an empty
            // string when the type or id is missing; this branch therefore always yields
            // id/<segment>, which can be just id/.
            if (location != null) {
                versionablePath = JSStrings.substitute(
                    "id/${0}",
                    new String[]{location});
            }
        }
        return versionablePath;
    }

    /**
     * Returns the URI-encoded segment itemOid/<type>/<id>[/<state>]; e.g. type T, id X and state Y
     * give itemOid%2FT%2FX%2FY. Encoding the slashes keeps the whole segment as one path element.
     * If the type or id is null, the result is the empty string and the state is ignored.
     */
    public static String itemInfoToLocationSegments(String itemType, String itemId, String stateId) {
        String result = "";
        if (itemType != null && itemId != null) {
            result = JSStrings.substitute("itemOid/${0}/${1}", new String[]{itemType, itemId});
            if (stateId != null)
               result += "/" + stateId;
            result = BrowserEnvironment.encodeURIComponent(result);
        }
        return result;
    }

    /**
     * Same as getVersionablePlus2 with no extra request data.
     */
    public static void getVersionablePlus(ServiceResponseHandler<VersionablePlusDTO> responseHandler, String versionablePath) {
        getVersionablePlus2(responseHandler, versionablePath, null);
    }

    /**
     * Splits versionablePath on slashes, drops empty parts and URI-encodes each remaining part, so
     * doubled or leading slashes collapse and every kept part ends in a slash; e.g. a//b becomes
     * a/b/. A part that is already encoded, such as an id segment, is encoded again, and its %
     * becomes %25. The rebuilt path is appended to the VersionablePlusDTO virtual path, and gcPath
     * travels as the request parameters.
     */
    public static void getVersionablePlus2(ServiceResponseHandler<VersionablePlusDTO> responseHandler, String versionablePath, ParmsGetVersionablePath gcPath) {
        // NOTE - the workspace services need to do this. Are we sure wrappers should not?
    	String[] pathArray = JSStrings.split(versionablePath,"/");
    	String path="";
    	for (int i = 0; i < pathArray.length; i++) {
			if(pathArray[i].length()>0){
				path = path + BrowserEnvironment.encodeURIComponent(pathArray[i]) + "/";
			}
		}
    	ScmClientNative._getResource(responseHandler, "virtualPath/com.ibm.team.scm.rest2.dto.VersionablePlusDTO/" + path, gcPath);
    }

    /** make an array-based postX version as well */
    public static class ParmsVersionableState {
      public String versionableItemId;
      public String versionableStateId;
      public String completeVersionableItemTypeName;
    }

    public static class ParmsGetValidityStatus {
      public String versionableItemId;
      public String versionableStateId;
      public String completeVersionableItemTypeName;
      public String relatedArtifactOSLCUrl;
      public String linkTypeId;
      public boolean isOutgoingLink;
    }

    public static class ParmsSetValidityStatus extends ParmsGetValidityStatus {
		public int validatityStatus;
    }

    public static void getValidityStatus(ServiceResponseHandler<ValidityStatusPlusDTO> responseHandler, ParmsGetValidityStatus args) {
		ScmClientNative._invokeFilesystemService2(responseHandler, "getValidityStatus", args);
    }

    public static void postSetValidityStatus(ServiceResponseHandler responseHandler, ParmsSetValidityStatus args) {
		//TODO - change to generated code once available
		ScmClientNative._invokeFilesystemService2(responseHandler, "postSetValidityStatus", args);
    }

    public static void getValidityStatusHistory(ServiceResponseHandler<ValidityStatusHistoryDTO[]> responseHandler, ParmsGetValidityStatus args) {
		ScmClientNative._invokeFilesystemService2(responseHandler, "getValidityStatusHistory", args);
    }

    // History services
    public static final class ParmsGetHistoryPlus implements IParameterWrapper {
        public String path;
      	/** in  - optional */
        public String first;
      	/** in  - optional */
        public String last;
      	/** in  - optional */
        public String n;
    }
    /**
     * Accepts undefined or null args by creating an empty parameter object, which leaves first,
     * last and n unset. An args object that is passed in is changed in place, because
     * versionablePath is written into its path field before the call.
     */
    public static void getHistoryPlus(ServiceResponseHandler<HistoryPlusDTO> responseHandler, String versionablePath, ParmsGetHistoryPlus args) {
        if (args == Undefined.VALUE() || args == null) {
            args = new ParmsGetHistoryPlus();
        }
        args.path = versionablePath;
        ScmClientNative._invokeScmService2(responseHandler, "getHistoryPlus", args);
    }

    /**
     * Describes the items of a new stream change set column by column: each per-item field is a
     * separate array rather than one object per item.
     */
    public static final class ParmsCreateChangeSetForStream implements IParameterWrapper {
        public String streamId;
        public String componentId;
        public String changeSetComment;
        public String[] instruction;
        public String[] versionableItemId;
        public String[] versionableItemType;
        public String[] versionableNamespace;
        public String[] parentId;
        public String[] nameInParent;
        public String[] contentHashId;
        public boolean[] isExecutable;
        public long[] timestamp;
        public String[] previousOwnerItemId;
        public String[] previousOwnerStateId;
        public String[] contentType;
        public int[] delimiter;
        public String[] encoding;
        public long[] contentLength;
        public long[] delimiterCount;
    }
   /**
    * The reply is delivered to the handler as a String.
    */
   public static void postCreateChangeSetForStream(ServiceResponseHandler<String> responseHandler, ParmsCreateChangeSetForStream args) {
       ScmClientNative._invokeFilesystemService2(responseHandler, "postCreateChangeSetForStream", args);
   }

   public final static class AssertLicenseParms {
		public String id;
   }
   /**
    * Asks the license service to assert the web UI read-access license id through
    * CALMFoundationClient's own parameter class; the handler receives that service's reply.
    */
   public static void postAssertWebUiReadAccess(ServiceResponseHandler<String> responseHandler) {
	   	CALMFoundationClient.PostAssertLicenseParms p = new CALMFoundationClient.PostAssertLicenseParms();
	   	p.id = "com.ibm.team.scm.readaccess.webUi";
	   	CALMFoundationClient.getAssertLicense(responseHandler, p);
   }

   public static final class ParmsDeliver implements IParameterWrapper {
	      public String streamId;
	      public String[] changeSetIds;
	      public boolean unlockAllAffectedItems;
	}
   public static void postDeliver(ServiceResponseHandler responseHandler, ParmsDeliver args) {
       ScmClientNative._invokeFilesystemService2(responseHandler, "postDeliver", args);
   }
   /**
    * Each field is an array; operation holds names such as OPERATION_ACQUIRE.
    */
   public static final class ParmsPostLocks implements IParameterWrapper {
 		public String[] operation;
 		public String[] streamId;
 		public String[] componentId;
 		public String[] versionableNamespace;
 		public String[] versionableItemType;
 		public String[] versionableItemId;
   }

   public static void postUpdateLocks(ServiceResponseHandler responseHandler, ParmsPostLocks args) {
       ScmClientNative._invokeScmService2(responseHandler, "postUpdateLocks", args);
   }

   /**AddChanReq Params */
	public static final class ParmsAddChangeRequests implements IParameterWrapper {
		/** Required Change set item id*/
		public String changeSetItemId;
		/** Required Work space item id*/
		public String workspaceItemId;
		/** Required target URI*/
		public String[] targetOslcResourceUris;
		/** Required target label*/
		public String[] targetLabels;
		/** For git target repo id*/
		public String[] targetRepoIds;  //TODO - HAS TO BE CHANGED TO REST compatible param name
		/** For git repo target repository URIs*/
		public String[] targetRepositoryURIs;
	}

	public static void postAddChangeRequests(ServiceResponseHandler responseHandler, ParmsAddChangeRequests parms) {
		ScmClientNative._invokeScmService2(responseHandler, "postAddChangeRequests", parms);
	}
	
	public static class ParmsAddLinks implements IParameterWrapper {
		public String workspaceItemId;
		public String changeSetItemId;
		public String[] workItemIds;
	}

	/**
	 * Goes to the filesystem work-item service; this is the only method here that uses
	 * _invokeFilesystemWorkItemService.
	 */
	public static void postAddLinks(ServiceResponseHandler responseHandler, ParmsAddLinks args) {
		ScmClientNative._invokeFilesystemWorkItemService(responseHandler, "postAddLinks", args);
	}

    /** Get DCT DTO from the OSLC URI for that Change Set Change */
    public static void getChange(ServiceResponseHandler<JazzScmChange> responseHandler, String changePath, String propertiesQuery) {
        // Builds a jazz_scm:where constraint from util's known text content-type prefixes and
        // strings, serialized as compact JSON and URI-encoded, giving
        // <changePath>?jazz_scm:where=<encoded JSON>&<propertiesQuery>. The ? is added
        // unconditionally, so changePath must not already carry a query string. propertiesQuery is
        // appended raw, so it must already be encoded. The URL is fetched as a plain resource with
        // null parameters.
        JSMap<Object> knownContentTypeDescriptors = new JSMap<Object>();
        knownContentTypeDescriptors.put("jazz_scm:knownTextContentTypePrefixes", util.KnownTextContentTypePrefixes);
        knownContentTypeDescriptors.put("jazz_scm:knownTextContentTypeStrings", util.KnownTextContentTypeStrings);
        String constraints = BrowserEnvironment.encodeURIComponent(dojo.toJson(knownContentTypeDescriptors, false));
        String path = changePath;
        String queryString = "?jazz_scm:where=" + constraints
           + "&" + propertiesQuery;

        // TODO - to match latest JS code, this will have to add -content suffix and etc., and also do parseChangePath
        path += queryString;
        ScmClientNative._getResource(responseHandler, path, null);
    }

    /**
     * computeGetChangeSetPlusParm pre-fills the two content-type arrays from util; the get method
     * sets the remaining fields.
     */
    public static final class ParmsGetChangeSetPlus implements IParameterWrapper {
      /** in  */
      public String[] knownTextContentTypePrefixes;
      /** in  */
      public String[] knownTextContentTypeStrings;
      /** in  */
      public boolean stateDelta;
      /** in  TODO honor maxChanges logic in server/dtos */
      public int maxChanges;

      /** in  */
      public String changeSetPath;
    }

    /**
     * Omits stateDelta by passing JSConstants.VOID through; the four-argument method checks that
     * value with util.hasValue before copying it onto the request.
     */
    @Overload
    public static void getChangeSetPlus(ServiceResponseHandler<ChangeSetPlusDTO> responseHandler, String changeSetPath, int maxChanges) {
    	getChangeSetPlus(responseHandler, changeSetPath, maxChanges, ((Boolean) JSConstants.VOID).booleanValue());
    }

    public static void getChangeSetPlus(ServiceResponseHandler<ChangeSetPlusDTO> responseHandler,
    		String changeSetPath, int maxChanges,
    		boolean stateDelta) {
        // Starting from computeGetChangeSetPlusParm means the known content-type lists are always
        // included.
        ParmsGetChangeSetPlus args = computeGetChangeSetPlusParm();
        args.changeSetPath = changeSetPath;
        args.maxChanges = maxChanges;
        // A primitive boolean is checked with util.hasValue because the three-argument overload
        // can pass JSConstants.VOID here.
        if (util.hasValue(stateDelta)) {
            args.stateDelta = stateDelta;
        }
        ScmClientNative._invokeFilesystemService2(responseHandler, "getChangeSetPlus", args);
    }

    /**
     * Returns a new parameter object with only the two content-type arrays set; callers fill
     * changeSetPath, maxChanges and stateDelta. The arrays are assigned by reference, so they are
     * util's own lists.
     */
    public static ParmsGetChangeSetPlus computeGetChangeSetPlusParm() {
        ParmsGetChangeSetPlus args = new ParmsGetChangeSetPlus();
        args.knownTextContentTypePrefixes = util.KnownTextContentTypePrefixes;
        args.knownTextContentTypeStrings = util.KnownTextContentTypeStrings;
        return args;
    }

    // Get the baseline sets of a workspace
    public static final class ParmsGetBaselineSets implements IParameterWrapper {
         /** in required */
        public String workspaceItemId;
    }

    /**
     * Like getComponents, goes through _invokeScmService and returns a bare array.
     */
    public static void getBaselineSets(ServiceResponseHandler<BaselineSet []> responseHandler, ParmsGetBaselineSets args) {
    	ScmClientNative._invokeScmService(responseHandler, "getBaselineSets", args);
    }


    public static final class ParmsSearchWorkspaces implements IParameterWrapper {
      /** in  - workspace name */
      public String workspaceName;
      public String workspaceNameKind;
      public String workspaceKind;
      public String flowType;
      public String flowFilterItemId; // the item-id of the filter Workspace whose flow-targets we want to display.
      public String[] ownerItemTypeNamespace;
      public String[] ownerItemType;
      public String[] ownerItemItemId;
      public String ownerName;
      public String ownerNameKind;
      public boolean unionOwnerAndWorkspaceName;
      /** milliseconds since the epoch */
      public long modifiedBefore;
      /** milliseconds since the epoch */
      public long modifiedAfter;
      public int maxResultSize;
      public String[] hasComponentIds;
    }

    /**
     * The three search methods differ only in the workspaceKind they force ("streams",
     * "workspaces" or "both"), and each overwrites whatever the caller set. args is changed in
     * place, so an object reused across calls keeps the last kind written.
     */
    public static void searchStreams(ServiceResponseHandler<WorkspaceSearchResultDTO> responseHandler, ParmsSearchWorkspaces args) {
    	args.workspaceKind = "streams";
    	ScmClientNative._invokeScmService2(responseHandler, "getSearchWorkspaces", args);
    }
    public static void searchWorkspaces(ServiceResponseHandler<WorkspaceSearchResultDTO> responseHandler, ParmsSearchWorkspaces args) {
    	args.workspaceKind = "workspaces";
    	ScmClientNative._invokeScmService2(responseHandler, "getSearchWorkspaces", args);
    }
    public static void searchStreamOrWorkspaces(ServiceResponseHandler<WorkspaceSearchResultDTO> responseHandler, ParmsSearchWorkspaces args) {
    	args.workspaceKind = "both"; // TODO add this parameter to this api?
    	ScmClientNative._invokeScmService2(responseHandler, "getSearchWorkspaces", args);
    }

    public static final class ParmsSearchComponents implements IParameterWrapper {
      public String componentName;
      public String componentNameKind;
      public String[] ownerItemTypeNamespace;
      public String[] ownerItemType;
      public String[] ownerItemItemId;
      public long modifiedBefore;
      public long modifiedAfter;
      public int maxResultSize;
    }

    /**
     * Puts a handler in front of the caller's. On success, each entry of result.components gets
     * name and itemId copied up from its nested component, so callers can read them without going
     * through component. Errors are forwarded unchanged.
     */
    public static void searchComponents(ServiceResponseHandler<ComponentSearchResultDTO> responseHandler, final ParmsSearchComponents args) {

        ServiceResponseHandler.IServiceResponseCallback<ComponentSearchResultDTO> onSuccess = new ServiceResponseHandler.IServiceResponseCallback<ComponentSearchResultDTO>() {
            public void invoke(ComponentSearchResultDTO result) {
                // When components is null the copy is skipped and the result is passed on as
                // received; an empty array loops zero times.
                if (result.components != null) {
                    for (int i = 0; i < result.components.length; i++) {
                        result.components[i].name = result.components[i].component.name;
                        result.components[i].itemId = result.components[i].component.itemId;
                    }
                }
                responseHandler.doCallback(result);
            }
        };
        ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData> onFailure = new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() {
            public void invoke(TeamRepositoryExceptionData error) {
                responseHandler.doErrorCallback(error);
            }
        };

        // The new handler is built from the two callbacks, so the caller's handler only ever sees
        // the reshaped result.
        ScmClientNative._invokeScmService2(new ServiceResponseHandler<ComponentSearchResultDTO>(onSuccess, onFailure), "getSearchComponents", args);
    }

   public static final class ParmsSearchBaselines implements IParameterWrapper {
     /** in  */
     public String[] creatorItemItemId;
     public String componentId;
     public String baselineName;
     public String baselineNameKind;
     public long modifiedBefore;
     public long modifiedAfter;
     public int maxResultSize;
   }

   public static void searchBaselines(ServiceResponseHandler<BaselineSearchResultDTO> responseHandler, ParmsSearchBaselines args) {
	   ScmClientNative._invokeScmService2(responseHandler, "getSearchBaselines", args);
   }

   public static final class ParmsGetBaselineHistory implements IParameterWrapper {
      /** in */
      public String componentId;
      public long start = -1;
      public long end = -1;
      public String nextPage;
      public String[] workspaceIds;
      public int maxResultSize;
      public boolean fetchCompleteFlowPath = false;
    }

   public static void getBaselineHistory(ServiceResponseHandler<BaselineHistoryDTO> responseHandler, ParmsGetBaselineHistory args) {
	  ScmClientNative._invokeScmService2(responseHandler, "getBaselineHistory", args);
   }

   public static final class ParmsGetWorkspaceHistory implements IParameterWrapper {
      public String workspaceId;
      public String pageToken;
      public String pagingDirection; // "forwards" or "backwards"
      public long startTime;
      public long endTime;
      public boolean includeCheckins;
      public int maxResultSize;
      public String[] componentFilter;
      public String[] userFilter;
    }

    public static void getWorkspaceHistory(ServiceResponseHandler<WorkspaceHistoryDTO> responseHandler, ParmsGetWorkspaceHistory args) {
    	  ScmClientNative._invokeScmService2(responseHandler, "getWorkspaceHistory", args);
    }

    public static final class ParmsGetOperationDescription implements IParameterWrapper {
    	public ParmsGetOperationDescription() {}
        @Inline("{workspaceId: ${state}.workspaceId, componentId: ${state}.componentId, componentState: ${state}.state}")
    	public ParmsGetOperationDescription(WorkspaceComponentStateDTO state) {}
        public String workspaceId;
        public String componentId;
        public long componentState;
    }

	public static void getOperationDescription(ServiceResponseHandler<WorkspaceOperationDescriptionDTO> responseHandler, ParmsGetOperationDescription args) {
		ScmClientNative._invokeScmService2(responseHandler,  "getOperationDescription", args);
	}

	public static final class ParmsSearchBaselineSets implements IParameterWrapper {
     /** in  */
     public String baselineSetName;
     public String baselineSetNameKind;
     public long modifiedBefore;
     public long modifiedAfter;
     public int maxResultSize;
     public String workspaceItemId;
     public String processAreaItemTypeNamespace;
     public String processAreaItemType;
     public String processAreaItemItemId;
   }

   public static void searchSnapshots(ServiceResponseHandler<SnapshotSearchResultDTO> responseHandler, ParmsSearchBaselineSets args) {
	   ScmClientNative._invokeScmService2(responseHandler, "getSearchSnapshots", args);
   }

   public static final class ParmsSearchChangeSets implements IParameterWrapper {
     /** in  */
     public String  workspaceOrStreamItemId;
     public int changeKind;
     /** in  */
     public String componentItemId;
     public String suspendedByContributorId;
     public String authorId;
     public String filenamePrefix;
     public String itemTypeNamespace;
     public String itemType;
     public String itemItemId;
     public long modifiedBefore;
     public long modifiedAfter;
     public int maxResultSize;
   }

   public static void searchChangeSets(ServiceResponseHandler<ChangeSetSearchResultDTO> responseHandler, ParmsSearchChangeSets args) {
	   ScmClientNative._invokeScmService2(responseHandler, "getSearchChangeSets", args);
   }

	public static final class ParmsSearchLocks implements IParameterWrapper {
		public String[] streamItemIds;
		public String[] componentItemIds;
		public String[] versionableItemId;
		public String[] versionableItemType;
		public String[] versionableItemTypeNamespace;
		public String lockedByContributorId;
		public Integer length;
	}

	public static void searchLocks(ServiceResponseHandler responseHandler, ParmsSearchLocks args) {
		ScmClientNative._invokeScmService2(responseHandler, "getLocks", args);
	}

	/**
	 * Reuses ParmsSearchLocks as its parameter type and goes through _invokeRichClientService, the
	 * only call to that helper here.
	 */
	public static void searchProcessAreas(ServiceResponseHandler responseHandler, ParmsSearchLocks args) {
		ScmClientNative._invokeRichClientService(responseHandler, "getProcessAreas", args);
	}

    /**
    * This Interface enables convenience to support passing different objects to a service method so it can perform its required logic.
    * The objects must impl this.
    * These objects are typically literal DTOs used for REST service calls
    *
    */
    interface IParameterWrapper {
    }

	public static final class ParmsInitTest implements IParameterWrapper {
        /** in  */
        public String projectAreaItemId;
        public String folderName;
        public String fileName;
        public String fileOwnerId;
        public boolean deleteFileContent;
    }
    public static void getInternalInitTest(ServiceResponseHandler<InitTestDTO> responseHandler, ParmsInitTest args) {
    	  ScmClientNative._invokeFilesystemService2(responseHandler, "getInternalInitTest", args);
    }

    /**
     * Turns a callback-style fetch of one versionable, addressed by id, into a Deferred. It shows
     * the fetching message, builds a path from workspace, component, type, id and state, and calls
     * getVersionablePlus. On success the Deferred yields the nested VersionableDTO, or null if the
     * reply or its versionableDTO is undefined. On error the Deferred is rejected with the error
     * data. In both cases the message area is hidden first.
     */
    public static Deferred<VersionableDTO> fetchVersionableDTOWithId(String workspaceId, String componentId, String versionableItemType, String versionableItemId, final String versionableStateId) {
		final Deferred<VersionableDTO> d = new Deferred<VersionableDTO>();

		PlatformUI.getWorkbench().showMessage(messages.FetchingItem);

        ServiceResponseHandler<VersionablePlusDTO> responseHandler = new ServiceResponseHandler<VersionablePlusDTO>(
            new ServiceResponseHandler.IServiceResponseCallback<VersionablePlusDTO>() {
                public void invoke(VersionablePlusDTO versionablePlusDTO) {
                    PlatformUI.getWorkbench().hideMessageArea();

                    VersionableDTO versionableDTO = null;
                    if (versionablePlusDTO!=Undefined.VALUE() && versionablePlusDTO.versionableDTO!=Undefined.VALUE()) {
                        versionableDTO = versionablePlusDTO.versionableDTO;
                        // Clearing the wrapper's field before linking back from the DTO avoids a
                        // DTO to wrapper to DTO cycle; the caller gets the VersionableDTO with its
                        // VersionablePlusDTO attached to it.
                        versionablePlusDTO.versionableDTO = null;
                        versionableDTO.versionablePlusDTO =versionablePlusDTO;
				    }

				    d.callback(versionableDTO);
				}
			},
            new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() {
                public void invoke(TeamRepositoryExceptionData error) {
                    PlatformUI.getWorkbench().hideMessageArea();

                    d.errback(error);
                }
            }
        );

        // Only workspace and component feed the configuration part, so the request path is
        // workspaceId/W/componentId/C/id/<segment>.
        ParmsCreateVersionablePath parms = new ParmsCreateVersionablePath();
        parms.workspaceItemId = workspaceId;
        parms.componentItemId = componentId;
        parms.itemType = versionableItemType;
        parms.itemId = versionableItemId;
        parms.itemState = versionableStateId;
        getVersionablePlus(responseHandler, createVersionablePath(parms));

        return d;
	}

	//TODO - combine both WithId and WithPath as one method taking ParmsCreateVersionablePath
	public static Deferred<VersionableDTO> fetchVersionableDTOWithPath(String workspaceId, String componentId, String versionablePath) {
   		// Same reply handling as fetchVersionableDTOWithId, but addressed by path; it hides the
   		// message area on reply although it shows no message itself.
   		final Deferred<VersionableDTO> d = new Deferred<VersionableDTO>();

   		ServiceResponseHandler<VersionablePlusDTO> responseHandler = new ServiceResponseHandler<VersionablePlusDTO>(
            new ServiceResponseHandler.IServiceResponseCallback<VersionablePlusDTO>() {
                public void invoke(VersionablePlusDTO versionablePlusDTO) {
                    PlatformUI.getWorkbench().hideMessageArea();

                    VersionableDTO versionableDTO = null;
				    if (versionablePlusDTO!=Undefined.VALUE() && versionablePlusDTO.versionableDTO!=Undefined.VALUE()) {
				        versionableDTO = versionablePlusDTO.versionableDTO;
				        versionablePlusDTO.versionableDTO = null;
				        versionableDTO.versionablePlusDTO = versionablePlusDTO;
				    }

				    d.callback(versionableDTO);
				}
			},
            new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() {
                public void invoke(TeamRepositoryExceptionData error) {
					PlatformUI.getWorkbench().hideMessageArea();

                    d.errback(error);
				}
			}
		);

		ParmsCreateVersionablePath parms = new ParmsCreateVersionablePath();
        parms.workspaceItemId = workspaceId;
        parms.componentItemId = componentId;
        // The incoming path is decoded first because getVersionablePlus2 re-encodes each part;
        // without decoding, an encoded path would reach the server encoded twice, and an encoded
        // slash would not split into separate parts.
        parms.path = BrowserEnvironment.decodeURIComponent(versionablePath);
        getVersionablePlus(responseHandler, createVersionablePath(parms));

		return d;
	}

    public static class ParmsChangeSetCheckinHistory  extends ParmsCreateConfigurationPath {
        /* in */
        public String changeSetId;
        /* in */
        public String versionableId;
    }

    /**
     * Deferred form of the check-in history request. The parameters carry only the change set and
     * versionable ids, with no configuration fields, and go through the second filesystem service
     * helper. The callback variant getChangeSetCheckinHistory sends the same method name through
     * the second SCM service helper instead.
     */
    public static Deferred<CheckInStatePlusDTO[]> getChangeSetCheckinHistory2(String changeSetId, String versionableId) {
		final Deferred<CheckInStatePlusDTO[]> d = new Deferred<CheckInStatePlusDTO[]>();

		ServiceResponseHandler<CheckInStatePlusDTO[]> responseHandler = new ServiceResponseHandler<CheckInStatePlusDTO[]>(
            new ServiceResponseHandler.IServiceResponseCallback<CheckInStatePlusDTO[]>() {
                public void invoke(CheckInStatePlusDTO[] checkinStates) {
                	PlatformUI.getWorkbench().hideMessageArea();

                	d.callback(checkinStates);
				}
			},
            new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() {
                public void invoke(TeamRepositoryExceptionData error) {
					PlatformUI.getWorkbench().hideMessageArea();

                    d.errback(error);
				}
			}
		);

		ParmsChangeSetCheckinHistory parms = new ParmsChangeSetCheckinHistory();
	    parms.changeSetId = changeSetId;
	    parms.versionableId = versionableId;
	    ScmClientNative._invokeFilesystemService2(responseHandler, "getChangeSetCheckinHistory", parms);

		return d;
	}

	public static void getChangeSetCheckinHistory(ServiceResponseHandler<CheckInStatePlusDTO[]> responseHandler, ParmsChangeSetCheckinHistory args) {
	    ScmClientNative._invokeScmService2(responseHandler, "getChangeSetCheckinHistory", args);
	}

	public static final class ParmsGetComponentsById implements IParameterWrapper {
		 public String[] componentItemIds;
	}

    public static void getComponentsById(ServiceResponseHandler<ComponentListDTO> responseHandler, ParmsGetComponentsById args) {
        ScmClientNative._invokeScmService2(responseHandler, "getComponentsById", args);
    }

	//determine if gitPlugin is installed
	public static void getHideGitMenuOptions(ServiceResponseHandler<?> responseHandler) {
		// Sends null parameters; the handler receives whatever the git registration service
		// returns.
		invokeGitRegistrationRestService(responseHandler, "getHideGitMenuOptions", null);
	}

    /**
     * Builds a ServiceRequest for the git repository registration service and sends it directly
     * through TeamServerClient rather than through ScmClientNative.
     */
    private static void invokeGitRegistrationRestService(ServiceResponseHandler<?> responseHandler, Object method, Object args) {
		ServiceRequest sr = new ServiceRequest("com.ibm.team.git.common.internal.IGitRepositoryRegistrationRestService", (String)method, args);
		TeamServerClient.invokeService(sr, responseHandler);
	}

    public static final class ParmsSearchFiles implements IParameterWrapper {
        public String workspaceId;
        public String[] componentIds;
        public String fileNamePattern;
        public boolean isCaseSensitive = false;
        public int maxResultSize;
    }
    public static void searchFiles(ServiceResponseHandler responseHandler, ParmsSearchFiles parms) {
		ScmClientNative._invokeScmService2(responseHandler, "getSearchFiles", parms);
    }

    /**
     * Validity codes as plain ints; an int field such as ParmsSetValidityStatus.validatityStatus
     * can hold them, but its type does not restrict it to these four values.
     */
    public interface IValidityStatus {
     //TODO - must be updated as the generated Java for enums
    public static final int VALID = 1;

    public static final int INVALID = 2;

    public static final int UNKNOWN = 3;

    public static final int UNSUPPORTED = 10001;
    }
}
