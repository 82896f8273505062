/*
 * Serves the REST endpoint for resource groups: GET lists every group or returns one, POST creates
 * a group or only tests its connection, PUT updates one group or changes flags on several, and
 * DELETE removes one. The action is picked by how many segments the request path splits into: two
 * for the collection, three for a single group named by the last segment. Write paths refuse to
 * run while Config reports a job running (except a connection test), read the request JSON into a
 * ResourceGroup, and keep ResourceGroupUtil's groups and the Config mapping in step with what the
 * storage service holds. Storage is reached through JfsClient, and each storage response is
 * released in a finally block. Passwords leave GET encrypted and may come back in that form, so
 * isPasswordChanged decides whether an incoming password must be decrypted before it is used or
 * stored.
 */
package com.ibm.rational.datacollection.service.internal.rest;

import com.ibm.rational.datacollection.common.constants.XmlConstants;
import com.ibm.rational.datacollection.common.error.internal.HttpServletErrHandler;
import com.ibm.rational.datacollection.common.exception.CommonException;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.common.internal.IDataCollectionService;
import com.ibm.rational.datacollection.common.model.ResourceGroupBuilder;
import com.ibm.rational.datacollection.etl.utils.ResourceGroupUtil;
import com.ibm.rational.datacollection.model.AuthType;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.rational.datacollection.model.utils.CrytographerUtil;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.util.Config;
import com.ibm.rational.datacollection.service.internal.util.JfsClient;
import com.ibm.rational.datacollection.service.internal.util.MappingUtil;
import com.ibm.rational.datacollection.service.internal.util.QueryHelper;
import com.ibm.rational.datacollection.service.internal.util.URIConverter;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;
import com.ibm.team.jfs.app.util.ErrorUtils;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class ResourceGroupResource extends AbstractStorageResource {
	private static Logger logger = Logger.getLogger(ResourceGroupResource.class.getName());

	@Override
	public String getResourceName() {
		return "resourceGroup";
	}

	/**
	 * GET request either lists all resource groups or returns a single resource group
	 * @param String relativeUri - relative URI of the request
	 * @param HttpServletRequest request - JFS request
	 * @param HttpServletResponse response - JFS response
	 * @param IDataCollectionService context - DCS context
	 * @return void
	 */
	@Override
	public void get(String relativeUri, HttpServletRequest request,
			HttpServletResponse response, IDataCollectionService context)
					throws TeamRepositoryException, GeneralException {

		try {

			// Splitting keeps the leading empty string, so "/resourceGroup" gives two segments
			// (the collection) and "/resourceGroup/rg1" gives three, with the group id in
			// segments[2].
			String[] segments = relativeUri.split("/");
			JfsClient jfsClient = new JfsClient(request, response, context);
			if (segments.length == 2) {
				List<ResourceGroupBuilder> collections = QueryHelper.queryResourceGroupCollection(jfsClient);
				JSONArray jsonArray = new JSONArray();
				for (ResourceGroupBuilder resourceGroupBuilder : collections) {
					JSONObject jo = resourceGroupBuilder.getJSONObject();
					//Add enabled flag from MapGroupStorage
					ResourceGroup rg = MapGroupStorage.getResourceGroup(resourceGroupBuilder.getName());
					// Groups not found in MapGroupStorage are listed without dcs:enabled; found
					// ones get it as the string "true" or "false", not a JSON boolean.
					if(rg != null){
						jo.put("dcs:enabled",Boolean.valueOf(rg.isAvailable()).toString());
					}				
					jsonArray.add(jo);
				}
				writeJsonResponse(response, jsonArray);
				response.setStatus(HttpServletResponse.SC_OK);
			} else if (segments.length == 3) {
				HttpResponse jfsResponse = null;
				try {
					// getMappingResource fetches the stored RDF for the id in segments[2]; the
					// finally block releases the response on every path.
					jfsResponse = getMappingResource(jfsClient, segments[2]);
					int status = jfsResponse.getStatusLine().getStatusCode();
					if (status == HttpServletResponse.SC_OK) {
						response.setStatus(status);

						// ETag and Last-Modified are passed through so the client can send the
						// ETag back as If-Match on PUT.
						String eTag = jfsResponse.getFirstHeader("ETag").getValue();
						String lastModified = jfsResponse.getFirstHeader("Last-Modified").getValue();
						response.setHeader("ETag", eTag);
						response.setHeader("Last-Modified", lastModified);

						// Content-Location is the storage-side URI; converting it gives
						// prepareRDFResource the front-side URI clients address the group by.
						String resourceUri = jfsClient.getURIConverter().toFrontSideURI(
								jfsResponse.getFirstHeader("Content-Location").getValue());
						String rdfStr = EntityUtils.toString(jfsResponse.getEntity(), "UTF-8");
						rdfStr = MappingUtil.prepareRDFResource(rdfStr, resourceUri);

						JSONObject json = MappingUtil.convertRDFReader2JSONObject(new StringReader(rdfStr));
						// Turns the group's links from storage form back to front-side form, the
						// reverse of convertResourceGroupLinksToJpi used on POST and PUT.
						json = URIConverter.convertResouceGroupLinksFromJpi(json,jfsClient);
						// The password goes to the client encrypted; a blank or absent one is left
						// as is. The client may send this encrypted value back unchanged on PUT or
						// a test POST, which isPasswordChanged detects.
						String password = getPassword(json);
						if(password != null && !password.trim().equals(""))
                        {
							//encrypt the password if it is not blank
                        	password = CrytographerUtil.encodeAES(password);
                        	setPassword(json,password);
                        }
						writeJsonResponse(response, json);
					} else {
						// Any non-200 storage status, such as 404, is copied to the client
						// response.
						JfsClient.updateServletResponse(jfsResponse, response);
					}
				} finally {
					jfsClient.finalizeResponse(jfsResponse);
				}
			} else {
				// Any other segment count is answered with 405.
				response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			}
		} catch (Exception e) {
			// Unlike the other methods, GET wraps every failure and rethrows it instead of writing
			// an error response.
			throw new ServiceException(e);
		}
	}
	
	/**
	 * Looks through each top-level value that is a JSONObject and returns the "value" of the first
	 * entry under the dcs password predicate; returns null when no such object carries it. If
	 * several do, key iteration order decides which one is read.
	 */
	private static String getPassword(JSONObject jsonObj) {
		for (String key : jsonObj.keySet()) {
			Object value = jsonObj.get(key);
			if (value instanceof JSONObject) {
				JSONObject internalObj = (JSONObject) value;
				Object obj = internalObj.get("http://galbenia.net/ns/dcs#password");
				if (obj instanceof JSONArray) {
					return (String) ((JSONObject) ((JSONArray) obj).get(0)).get("value");
				}
			}
		}

		return null;
	}
	
	/**
	 * Counterpart of getPassword that writes newPassword into the first password entry of every
	 * nested object that has one, not only the first; the JSON is changed in place.
	 */
	private static void setPassword(JSONObject jsonObj, String newPassword) throws IOException {

		for (String key : jsonObj.keySet()) {
			Object value = jsonObj.get(key);
			if (value instanceof JSONObject) {
				JSONObject internalObj = (JSONObject) value;
				Object obj = internalObj.get("http://galbenia.net/ns/dcs#password");
				if (obj instanceof JSONArray) {
					((JSONObject) ((JSONArray) obj).get(0)).put("value", newPassword);
				}
			}
		}
	}
	
	/**
	 * Compares by encrypting the stored password and checking it against the incoming value, which
	 * is expected in the encrypted form GET returned. If a stored group is found and its encrypted
	 * password is non-null, changed means the two differ; if that encrypted password is null, or
	 * no stored group exists, changed means the incoming password is non-null. Example: a stored
	 * password that encrypts to E, with E sent back, gives false, so callers decode E back to the
	 * stored password.
	 */
	private static boolean isPasswordChanged(ResourceGroup newResourceGroup, String resourceId) throws Exception {
		boolean changed = false;
		//Compare the new password with the encrypted password of the existing resource group
		ResourceGroup existingResourceGroup = MapGroupStorage.getResourceGroupFromBRG(resourceId, 
				newResourceGroup.getBaseResourceGroup().getName());
		if(existingResourceGroup != null)
        {
			String existingEncryptedPassword = CrytographerUtil.encodeAES(existingResourceGroup.getPassword());
			if(existingEncryptedPassword != null)
            {
            	if(!existingEncryptedPassword.equals(newResourceGroup.getPassword()))
                {
                	changed = true;
                }
            }
			else if(newResourceGroup.getPassword() != null)
            {
            	changed = true;
            }
        }
		else if(newResourceGroup.getPassword() != null)
		{
			changed = true;
		}
		return changed;
	}

	/**
	 * DELETE request for resource group basically to delete a resource from storage as well as cache
	 * @param String relativeUri - relative URI of the request
	 * @param HttpServletRequest request - JFS request
	 * @param HttpServletResponse response - JFS response
	 * @param IDataCollectionService context - DCS context
	 * @return void
	 */
	@Override
	public void delete(String relativeUri, HttpServletRequest request,
			HttpServletResponse response, IDataCollectionService context)
					throws TeamRepositoryException, GeneralException {

		try {
			Config config = Config.getInstance();
			// Deletion is refused with 403 while Config reports a job running.
			if (config.isJobRunning()) {
				ServiceException se = new ServiceException("AbstractStorageResource_ERROR_JOB_RUNNING");
				HttpServletErrHandler.handleException(request, response, se, HttpServletResponse.SC_FORBIDDEN, logger, true);
				return;
			}

			String[] segments = relativeUri.split("/");
			JfsClient jfsClient = new JfsClient(request, response, context);
			if (segments.length == 3) {
				HttpResponse jfsResponse = null;
				try {
					URIConverter uriConverter = jfsClient.getURIConverter();

					// The storage URI comes from the full request URI, prefixed with the
					// front-side root and converted, rather than from the segments.
					String resourceFrontSideUrl = uriConverter.getFrontSideRoot() + request.getRequestURI();
					jfsResponse = jfsClient.deleteResource(uriConverter.toStorageURI(resourceFrontSideUrl));
					// Caches change only after storage answers 200: Config drops the entry by its
					// front-side URL and ResourceGroupUtil by the bare id in segments[2]. Other
					// statuses go to ErrorUtils.handleErrorResponse, and any exception from it
					// reaches the outer catch.
					if (jfsResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
						JfsClient.updateServletResponse(jfsResponse, response);
						config.removeResourceGroup(resourceFrontSideUrl);
						ResourceGroupUtil.deleteResourceGroup(segments[2]);
					} else {
						ErrorUtils.handleErrorResponse(jfsResponse, null);
					}
				} finally {
					jfsClient.finalizeResponse(jfsResponse);
				}
			} else {
				response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			}
		} catch (Exception e) {
			// Failures are written to the response by HttpServletErrHandler rather than rethrown.
			HttpServletErrHandler.handleException(request, response, e, logger, true);
		}
	}

	/**
	 * POST request for resource group either to create a resource in storage or to validate connection
	 * @param String relativeUri - relative URI of the request
	 * @param HttpServletRequest request - JFS request
	 * @param HttpServletResponse response - JFS response
	 * @param IDataCollectionService context - DCS context
	 * @return void
	 */
	@Override
	public void post(String relativeUri, HttpServletRequest request, HttpServletResponse response, IDataCollectionService context)
			throws TeamRepositoryException {
		ResourceGroup resourceGroup = null;
		try {
			Config config = Config.getInstance();

			// A TestRSRC header of "true" marks a connection test, which is allowed even while a
			// job runs; any other value, or no header, parses to false.
			boolean isTest = Boolean.parseBoolean(request.getHeader("TestRSRC"));
			if (config.isJobRunning() && !isTest) {
				ServiceException se = new ServiceException("AbstractStorageResource_ERROR_JOB_RUNNING");
				HttpServletErrHandler.handleException(request, response, se, HttpServletResponse.SC_FORBIDDEN, logger, true);
				return;
			}

			String[] segments = relativeUri.split("/");
			JfsClient jfsClient = new JfsClient(request, response, context);
			// Creation only targets the collection path, so anything but two segments gets 405.
			if (segments.length != 2) {
				response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
				return;
			}
			// The new group's id comes from the Name header, not the path, and becomes the last
			// segment of its storage URL.
			String resourceId = request.getHeader("Name");
			String storageServiceUrl = jfsClient.getRootServicesUtil().getStorageService();
			String storageAreaUrl = storageServiceUrl + "/" + "com.ibm.rational.datacollection.resourceGroup";
			String resourceUrl = storageAreaUrl + "/" + resourceId;
			if (isTest) {
				// Test path: nothing is stored and no group is registered; only the connection is
				// tried.
				JSONObject json = JSONObject.parse(new InputStreamReader(request.getInputStream(), "UTF-8"));
				resourceGroup = MappingUtil.convertJSONObject2ResourceGroup(json, resourceId);

				//Check if password is not change, if not decrypt it.
				if(!isPasswordChanged(resourceGroup,resourceId))
                {
                	resourceGroup.setPassword(CrytographerUtil.decodeAES(resourceGroup.getPassword()));
                }

				AuthType authType = resourceGroup.getAuthType();
				// testConnection returns null on success, in which case no body is written and the
				// default status stands; a non-null string is an error message, sent as an object
				// with code ERROR and that message.
				String result = ResourceGroupUtil.testConnection(resourceGroup.getURL(),resourceGroup.getUser(),resourceGroup.getPassword(),
						resourceGroup.getDBType(),authType, resourceGroup.getBaseResourceGroup().getName());
				if(result != null){
					JSONObject errorObj = new JSONObject();
					errorObj.put("code", "ERROR");
					errorObj.put("message", result);
					writeJsonResponse(response, errorObj); 
				}
				return;
			}
			// An existing group with the same id gives 409 before anything is sent to storage.
			if (jfsClient.exists(resourceUrl)) {
				response.setStatus(HttpServletResponse.SC_CONFLICT);
				return;
			}
			// The POST goes to the storage area URL, and the Name header tells storage which id to
			// create.
			HttpPost post = new HttpPost(storageAreaUrl);
			post.addHeader("Name", resourceId);
			JSONObject json = JSONObject.parse(new InputStreamReader(request.getInputStream(), "UTF-8"));
			// Assigned before the send so that a failure below can be tagged with this group's
			// title in the catch block.
			resourceGroup = MappingUtil.convertJSONObject2ResourceGroup(json, resourceId);
			json = URIConverter.convertResourceGroupLinksToJpi(json, jfsClient);

			RDFEntity resourceEntity = MappingUtil.convertJSONObject2RDFEntity(json);
			post.setEntity(resourceEntity);

			// The RDF text is captured before sending so the same content can be given to the
			// Config mapping after a 201.
			String rdfStr = EntityUtils.toString(resourceEntity, "UTF-8");
			HttpResponse jfsResponse = jfsClient.send(post);
			try {
				int status = jfsResponse.getStatusLine().getStatusCode();
				// On 201 the group is registered with ResourceGroupUtil, the storage ETag and
				// Last-Modified are passed through, and the Config mapping gets the RDF under the
				// front-side URI.
				if (status == HttpServletResponse.SC_CREATED) {
					ResourceGroupUtil.addResourceGroup(resourceGroup,true);
					//Insert repoID after base resource is added to DB
					MappingUtil.insertRepoId(json, resourceGroup.getRepoItemID());
					String eTag = jfsResponse.getFirstHeader("ETag").getValue();
					String lastModified = jfsResponse.getFirstHeader("Last-Modified").getValue();
					response.setHeader("ETag", eTag);
					response.setHeader("Last-Modified", lastModified);

					URIConverter uriConverter = jfsClient.getURIConverter();
					config.getMapping().addResource(new StringReader(rdfStr),uriConverter.toFrontSideURI(resourceUrl));
					logger.debug("Storage resource created");
				} else if (status == HttpServletResponse.SC_CONFLICT) {
					ServiceException se = new ServiceException("ResourceGroupResource_ERROR_CREATING_CONFLICT");
					HttpServletErrHandler.handleException(request, response, se, HttpServletResponse.SC_CONFLICT, logger, true);
					return;
				} else {
					// For other statuses the error handler runs first; the storage status is then
					// copied to the response if it returns normally.
					ErrorUtils.handleErrorResponse(jfsResponse, null);
				}
				response.setStatus(status);
			} finally {
				jfsClient.finalizeResponse(jfsResponse);
			}
		} catch (Exception e) {
			// When the group was parsed before the failure, its title is attached to
			// CommonException errors so the message names the group.
			if (resourceGroup != null && e instanceof CommonException) {
				((CommonException) e).addErrorSource(resourceGroup.getTitle());
			}
			HttpServletErrHandler.handleException(request, response, e, logger, true);
		}
	}

	/**
	 * PUT request for storage resource to update resource either in storage or cache
	 * @param String relativeUri - relative URI of the request
	 * @param HttpServletRequest request - JFS request
	 * @param HttpServletResponse response - JFS response
	 * @param IDataCollectionService context - DCS context
	 * @return void
	 */
	@Override
	public void put(String relativeUri, HttpServletRequest request,
			HttpServletResponse response, IDataCollectionService context)
					throws TeamRepositoryException {
		ResourceGroup resourceGroup = null;
		try {

			Config config = Config.getInstance();
			// Updates are refused with 403 while Config reports a job running.
			if (config.isJobRunning()) {
				ServiceException se = new ServiceException("AbstractStorageResource_ERROR_JOB_RUNNING");
				HttpServletErrHandler.handleException(request, response, se, HttpServletResponse.SC_FORBIDDEN, logger, true);
				return;
			}

			String[] segments = relativeUri.split("/");
			JfsClient jfsClient = new JfsClient(request, response, context);
			// Three segments: full update of the group whose id is segments[2].
			if (segments.length == 3) {
				String resourceId = segments[2];
				String storageServiceUrl = jfsClient.getRootServicesUtil().getStorageService();
				String storageAreaUrl = storageServiceUrl + "/" + "com.ibm.rational.datacollection.resourceGroup";
				String resourceUrl = storageAreaUrl + "/" + resourceId;
				if (jfsClient.exists(resourceUrl)) {
					// The client's If-Match ETag is forwarded to storage; a stale one makes
					// storage answer 412, reported as an update conflict.
					String eTag = request.getHeader("If-Match");

					JSONObject json = JSONObject.parse(new InputStreamReader(request.getInputStream(), "UTF-8"));
					resourceGroup = MappingUtil.convertJSONObject2ResourceGroup(json, resourceId);

					//Check if password is changed, if`s not set decrypted password to storage.
					if(!isPasswordChanged(resourceGroup,resourceId))
                    {
                    	resourceGroup.setPassword(CrytographerUtil.decodeAES(resourceGroup.getPassword()));
                    	setPassword(json,resourceGroup.getPassword());
                    }
					// Order matters: insertRepoId below reads the repo item id after this update,
					// before the JSON is turned into RDF.
					ResourceGroupUtil.updateResourceGroup(resourceGroup);
					//Insert repoID after base resource is added to DB
					MappingUtil.insertRepoId(json, resourceGroup.getRepoItemID());
					json = URIConverter.convertResourceGroupLinksToJpi(json, jfsClient);
					RDFEntity resourceEntity = MappingUtil.convertJSONObject2RDFEntity(json);
					String rdfStr = EntityUtils.toString(resourceEntity, "UTF-8");
					// Content is sent as Turtle with the If-Match ETag; on 200 the new ETag and
					// Last-Modified from storage go back to the client.
					HttpResponse jfsResponse = jfsClient.updateResponse(resourceUrl, "application/x-turtle", null, resourceEntity, null, eTag);

					try {
						int status = jfsResponse.getStatusLine().getStatusCode();
						if (status == HttpServletResponse.SC_OK) {
							eTag = jfsResponse.getFirstHeader("ETag").getValue();
							String lastModified = jfsResponse.getFirstHeader("Last-Modified").getValue();
							response.setHeader("ETag", eTag);
							response.setHeader("Last-Modified", lastModified);

							URIConverter uriConverter = jfsClient.getURIConverter();
							config.getMapping().addResource(new StringReader(rdfStr),
									uriConverter.toFrontSideURI(resourceUrl));
							logger.debug("Storage resource updated");
						} else if (status == HttpServletResponse.SC_PRECONDITION_FAILED) {
							ServiceException se = new ServiceException("ResourceGroupResource_ERROR_UPDATING_CONFLICT");
							HttpServletErrHandler.handleException(request, response, se, HttpServletResponse.SC_PRECONDITION_FAILED, logger, true);
							return;
						} else {
							ErrorUtils.handleErrorResponse(jfsResponse, null);
						}
						response.setStatus(status);
					} finally {
						jfsClient.finalizeResponse(jfsResponse);
					}
				} else {
					// An id with no stored group gives 404 and nothing is updated.
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				}
			}
			else if (segments.length == 2) {
				// mass update of one or more resources (e.g. "enabled" flags)

				JSONArray jsonArray = JSONArray.parse(new InputStreamReader(request.getInputStream()));

				// Two segments: the body is a JSON array of items, each with uri, etag and any of
				// dcs:enabled, dcs:loadType and dcs:modifiedSince. status starts at 200 so items
				// that change nothing still report 200.
				int status = HttpServletResponse.SC_OK;

				// Holds the latest Last-Modified across written items, merged by
				// JfsClient.getLatestLastModified; it stays null until one item is written.
				String lastModified = null;
				URIConverter uriConverter = jfsClient.getURIConverter();

				for (int i=0; i<jsonArray.size(); i++) {

					JSONObject item = (JSONObject) jsonArray.get(i);
					String resourceUri = (String) item.get("uri");
					// The id is the text after the last slash of uri, for example
					// ".../resourceGroup/rg1" gives "rg1"; a uri without a slash is used whole.
					String resourceId = resourceUri.substring(resourceUri.lastIndexOf("/") + 1);
					String enabled = (String) item.get("dcs:enabled");
					String etag = (String) item.get("etag");
					String loadType = (String) item.get("dcs:loadType");
					String modifiedSince = (String) item.get("dcs:modifiedSince");

					// Items with none of the three fields are skipped, as are ids with no stored
					// group; both only repeat the current status below.
					if (enabled != null || loadType != null || modifiedSince != null) {

						String storageServiceUrl = jfsClient.getRootServicesUtil().getStorageService();
						String storageAreaUrl = storageServiceUrl + "/" + "com.ibm.rational.datacollection.resourceGroup";
						String resourceUrl = storageAreaUrl + "/" + resourceId;

						if (jfsClient.exists(resourceUrl)) {

							HttpResponse jfsResponse = null;
							JSONObject json = null;

							try {
								// The stored RDF is read fresh and only the given fields are
								// changed, so other properties keep their stored values.
								jfsResponse = getMappingResource(jfsClient, resourceId);
								String rdfStr = EntityUtils.toString(jfsResponse.getEntity(), "UTF-8");

								json = MappingUtil.convertRDFReader2JSONObject(new StringReader(rdfStr));
								json = URIConverter.convertResouceGroupLinksFromJpi(json, jfsClient);

								JSONObject mainObj = MappingUtil.getResourceMainJSONObject(json);

								// enabled overwrites the value of the existing dcs enabled entry;
								// unlike loadType and modifiedSince, no entry is created when it
								// is absent.
								if (enabled != null) {
									((JSONObject) ((JSONArray) mainObj.get("http://galbenia.net/ns/dcs#enabled")).get(0)).put("value", enabled);
								}

								// A missing loadType entry is created as a one-element array
								// before its type and value are set as a literal.
								if (loadType != null) {
									JSONArray loadTypeArray = (JSONArray) mainObj.get("http://galbenia.net/ns/dcs#loadType");
									if (loadTypeArray == null) {
										loadTypeArray = new JSONArray();
										loadTypeArray.add(new JSONObject());
										mainObj.put("http://galbenia.net/ns/dcs#loadType", loadTypeArray);
									}
									 
									((JSONObject) loadTypeArray.get(0)).put("type", "literal");
									((JSONObject) loadTypeArray.get(0)).put("value", loadType);
								}

								if (modifiedSince != null) {  
									JSONArray modifiedSinceArray = (JSONArray) mainObj.get(XmlConstants.DCS_MODIFIEDSINCE);
									 
									if (modifiedSinceArray == null) {
										modifiedSinceArray = new JSONArray();
										modifiedSinceArray.add(new JSONObject());
										mainObj.put(XmlConstants.DCS_MODIFIEDSINCE, modifiedSinceArray);
									}

									((JSONObject) modifiedSinceArray.get(0)).put("type", "literal");
									((JSONObject) modifiedSinceArray.get(0)).put("value", modifiedSince);

								}
								//cleanup storage if field is blank
								else {
									// This runs for any item without dcs:modifiedSince, so an item
									// that only changes dcs:enabled also drops a stored
									// modifiedSince.
									JSONArray modifiedSinceArray = (JSONArray) mainObj.get(XmlConstants.DCS_MODIFIEDSINCE);
									if (modifiedSinceArray != null) { 
										mainObj.remove(XmlConstants.DCS_MODIFIEDSINCE);
									}
									
								}
							} finally {
								jfsClient.finalizeResponse(jfsResponse);
							}

							// The edited JSON is mapped back to a group and updated in
							// ResourceGroupUtil before the storage write, which uses the item's
							// own etag as If-Match.
							resourceGroup = MappingUtil.convertJSONObject2ResourceGroup(json, resourceId);
							ResourceGroupUtil.updateResourceGroup(resourceGroup);
							json = URIConverter.convertResourceGroupLinksToJpi(json, jfsClient);

							RDFEntity resourceEntity = MappingUtil.convertJSONObject2RDFEntity(json);
							String rdfStr = EntityUtils.toString(resourceEntity, "UTF-8");

							jfsResponse = jfsClient.updateResponse(resourceUrl, "application/x-turtle", null, resourceEntity, null, etag);

							try {
								status = jfsResponse.getStatusLine().getStatusCode();
								if (status == HttpServletResponse.SC_OK) {

									// Each successful write's Last-Modified is merged into
									// lastModified, and the Config mapping is refreshed with that
									// item's RDF.
									String newLastModified = jfsResponse.getFirstHeader("Last-Modified").getValue();			
									lastModified = JfsClient.getLatestLastModified(lastModified, newLastModified);
									logger.debug("Storage resource updated");
									config.getMapping().addResource(new StringReader(rdfStr), uriConverter.toFrontSideURI(resourceUrl));
								} else if (status == HttpServletResponse.SC_PRECONDITION_FAILED) {
									// A stale etag stops the whole batch with a 412 error; items
									// already written stay written.
									ServiceException se = new ServiceException("ResourceGroupResource_ERROR_UPDATING_CONFLICT");
									HttpServletErrHandler.handleException(request, response, se, HttpServletResponse.SC_PRECONDITION_FAILED, logger, true);
									return;
								} else {
									// Any other storage status also ends the batch after the error
									// handler runs, without a status being set here.
									ErrorUtils.handleErrorResponse(jfsResponse, null);
									return;
								}

							} finally {
								jfsClient.finalizeResponse(jfsResponse);
							}
						}
					}

					// Status and Last-Modified are set after every item, so the response carries
					// the last item's status and the latest time seen so far.
					response.setStatus(status);
					if (status == HttpServletResponse.SC_OK)
						response.setHeader("Last-Modified", lastModified);
				}
			}
		} catch (Exception e) {
			// resourceGroup holds the most recently parsed group, so in a batch the error names
			// that group.
			if (resourceGroup != null && e instanceof CommonException) {
				((CommonException) e).addErrorSource(resourceGroup.getTitle());
			}
			HttpServletErrHandler.handleException(request, response, e, logger, true);
		}
	}
}
