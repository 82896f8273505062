/*
 * Runs a partition of storage requests with as few bulk storage calls as possible, and reports
 * each request's outcome to the service exchange handler rather than through the returned
 * PartitionResult. Requests are grouped by change set. Creates are prepared locally, while checks,
 * retrieves, updates and deletes are fetched in bulk, inside the change set when there is one and
 * outside it for items the change set lacks. Fetched resources and failures collect in a shared
 * request-to-response map: processRetrieves answers the reads and prepares the updates, one bulk
 * save writes creates, updates and deletes, and postProcessUpdates reports them. Single-request
 * subsets, other request types and leftovers run one by one.
 */
package com.ibm.rdm.fronting.server.core.jpi.internal;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IRequestType;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.ServiceExchangeHandler;
import com.ibm.rdm.fronting.server.core.TeamServiceContextUtil;
import com.ibm.rdm.fronting.server.core.spi.BaseServiceRequest;
import com.ibm.rdm.fronting.server.core.spi.ExecutionLog;
import com.ibm.rdm.fronting.server.core.spi.IPartitionerFactory;
import com.ibm.rdm.fronting.server.core.spi.PartitionResult;
import com.ibm.rdm.fronting.server.core.storage.ChangeSet;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.core.storage.internal.StorageRequest;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.common.StorageAreaNotFoundException;
import com.ibm.team.jfs.sdk.storage.ExceptionHandler;
import com.ibm.team.jfs.sdk.storage.IChangeService;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.jfs.sdk.storage.ResourceInfo;
import com.ibm.team.jfs.sdk.storage.StorageOptions;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Uses bulk storage calls to complete as much work as he can
 */

public class JAFBulkPartitionerFactory extends InternalDefaultPartitionerFactory implements IPartitionerFactory {

	/**
	 * Used by the partition's helper methods; bulkExecute looks the service up again into a local
	 * of the same name, which shadows this field there.
	 */
	JAFStorageService rmStorage=null;
	
	public static final IPartitionerFactory INSTANCE = new JAFBulkPartitionerFactory();
	
	
	
	public JAFBulkPartitionerFactory() {
		super();
		// The OSGi filter "(!(isRRSService=*))" matches only storage services that have no
		// isRRSService property at all.
		rmStorage = (JAFStorageService)ServiceManager.getService(this, IStorageService.class, "(!(isRRSService=*))");		
	}


	
	
	public Callable<PartitionResult> createExecutor(ExecutionLog exeLog, final CoreParams coreParams, 
										final List<IServiceRequest> subset, final ServiceExchangeHandler serviceExchangeHandler) {
		// Captures coreParams, subset and serviceExchangeHandler. Every path through call returns
		// an empty PartitionResult, because results go to serviceExchangeHandler as each request
		// is handled.
		class JAFBulkPartition implements Callable<PartitionResult> {

			public PartitionResult call() throws Exception {
				// Execute the following code Jazz Repository Administrator
				// context if the request was pre-authorized. Otherwise, execute
				// the following code in the context of the user that sent the
				// request.
				if (coreParams.isPreauthorizedUser()) {
					return (PartitionResult) TeamServiceContextUtil
							.runAsAdmin(new ITransactionRunnable<PartitionResult>() {

								public PartitionResult run()
										throws TeamRepositoryException {
									try {
										return bulkExecute();
									} catch (JfsException e) {
										// ITransactionRunnable.run may throw only
										// TeamRepositoryException, so a JfsException is rethrown
										// unchecked through Throwables.propagate.
										throw Throwables.propagate(e);
									}
								}
							});
				} else {
					return bulkExecute();
				}

			}
			
			private PartitionResult bulkExecute() throws JfsException {
				// An empty subset needs no storage call, and a single request gains nothing from
				// batching, so it takes the per-request path.
				if (subset.size()==0) {
					return new PartitionResult();
				} else if (subset.size()==1) {
					handleNonBulkRequest(subset);
					return new PartitionResult();
				}
				
				com.ibm.team.jfs.sdk.storage.IStorageService storage =
					(com.ibm.team.jfs.sdk.storage.IStorageService)ServiceManager.getService(this, com.ibm.team.jfs.sdk.storage.IStorageService.class);

				

				
				// The change service used for reads inside a change set comes from this lookup.
				JAFStorageService rmStorage = (JAFStorageService)ServiceManager.getService(this, IStorageService.class, "(!(isRRSService=*))");
				
		
				IChangeService changeservice = (IChangeService) rmStorage.getService(IChangeService.class);

				// Starts with every request in the subset. Each bulk step removes the requests it
				// reported, and whatever remains runs individually at the end.
				final List<IServiceRequest> unhandledRequests = Lists.newArrayList(subset);
				

				// Lets the exception handlers map a failing ResourceInfo back to its request. It
				// is filled for fetches here, and for saves just before the bulk save.
				final Map<ResourceInfo,IServiceRequest> riToIsrs = Maps.newHashMap();  // map of resourceIfo to storage request
				// Matches fetched resources to requests by name plus storage area name. If two
				// fetches share a key, the later put replaces the earlier request, which then
				// receives no fetched resource.
				final BiMap<String, IServiceRequest> isrMap = HashBiMap.create();  // bimap of resource key to storage request
				
				// Holds, for each request, either the IResource to answer or save with, or the
				// Exception it failed with. The processing steps remove an entry once they have
				// reported it.
				final Map<IServiceRequest, Object> responseMap = Maps.newHashMap();
				ExceptionHandler errorHandler = new ExceptionHandler() {
					
					// Serves unscoped retrieves and the bulk save. It records the failure as the
					// request's response and drops the request from isrMap, so no fetched resource
					// is matched to it afterwards.
					public void handleException(JfsException e, ResourceInfo resourceInfo) throws JfsException {
						IServiceRequest isr = riToIsrs.get(resourceInfo);
						// Throws NullPointerException if the failing ResourceInfo was never
						// registered in riToIsrs.
						Preconditions.checkNotNull(isr);
						responseMap.put(isr, e);
						isrMap.inverse().remove(isr);
					}
				};
				
				// Group requests by change sets
				ImmutableListMultimap<String, IServiceRequest> changeSetToISR = Multimaps.index(subset, new Function<IServiceRequest, String>() {
					 // Requests without a change set share the key "none"; the rest are keyed by
					 // change set URL, so each group can be read in one call.
					 public String apply(IServiceRequest input) {
						 ChangeSet cs = ((StorageParams)input.getParameters()).getChangeSet();
						 if (cs==null) {
							 return "none"; //$NON-NLS-1$
						 }
						 return cs.getUrl();
					} 
				});

				
				ImmutableSet<String> changeSets = changeSetToISR.keySet();
				for (String cs:changeSets) {
					ImmutableList<IServiceRequest> allIsrs =  changeSetToISR.get(cs);
				
					// Every non-create type that needs the stored resource is fetched first. Types
					// matching neither filter stay in unhandledRequests for the per-request path.
					List<IServiceRequest> fetchList = Lists.newArrayList(Iterables.filter(allIsrs, new Predicate<IServiceRequest>() {

						public boolean apply(IServiceRequest input) {
							if (input.getRequestType()!=IStorageService.CHECK.getRequestType() && input.getRequestType()!=IStorageService.RETRIEVE.getRequestType() &&
									input.getRequestType()!=IStorageService.UPDATE.getRequestType() && input.getRequestType()!=IStorageService.DELETE.getRequestType()) {
								return false;
							}
							return true;
						} }));

					
					Iterable<IServiceRequest> createIsrs = Iterables.filter(allIsrs,new Predicate<IServiceRequest>() {

						public boolean apply(IServiceRequest input) {
							if (input.getRequestType()==IStorageService.CREATE.getRequestType()) {
								return true;
							}
							return false;
						} });
					
					// Creates need no fetch. prepareForCreate builds the new resource, which waits
					// in responseMap for the bulk save; if it throws, its RRSException is recorded
					// instead.
					for (IServiceRequest isr:createIsrs) {
						try {
							IResource resource =rmStorage.prepareForCreate((BaseServiceRequest)isr);
							responseMap.put(isr, resource);
						 } catch (RRSException e) {
							 responseMap.put(isr, e);
						 }	
					}
					
					if (!fetchList.isEmpty()) {
						// The ResourceInfo list is built in fetchList order, so index i in both
						// lists refers to the same request. Copying also calls prepareForFetch
						// once per request, instead of on every read of the lazy view.
						List<ResourceInfo> rilist = Lists.newArrayList(toResourceInfos(rmStorage, fetchList));							
							for (int i=0;i<rilist.size();++i) {
								ResourceInfo ri = rilist.get(i);
								IServiceRequest isr = fetchList.get(i);
								riToIsrs.put(ri,isr);
								isrMap.put(getKey(ri), isr);
							}
												

							// Retrieve all resources
							List<IResource> fetchedResources = null;
							// For example, one retrieve under change set C plus one with no change
							// set form two groups and two bulk reads: one through the change
							// service with C, and one direct.
							if ("none".equals(cs)) {
								fetchedResources = storage.bulkRetrieveResources(rilist, StorageOptions.handleExceptions(errorHandler));	
							} else {
								final List<ResourceInfo> notFoundResources = Lists.newArrayList();								
								// Inside a change set, a missing resource or storage area is
								// collected and read again outside the change set. Any other
								// failure becomes the request's response, but unlike errorHandler
								// this keeps the request in isrMap.
								ExceptionHandler eHandler = new ExceptionHandler() {
									
									public void handleException(JfsException e, ResourceInfo resourceInfo) throws JfsException {
										if (e instanceof ResourceNotFoundException || e instanceof StorageAreaNotFoundException) {
											notFoundResources.add(resourceInfo);
										} else {
											responseMap.put(riToIsrs.get(resourceInfo), e);	
										}
									}
								};
							
								fetchedResources = changeservice.bulkRetrieveResourcesInChange(cs, rilist, StorageOptions.handleExceptions(eHandler));
								
								// Resources not found in the change set are retrieved outside of it
								if (!notFoundResources.isEmpty()) {
									fetchedResources.addAll(storage.bulkRetrieveResources(notFoundResources, StorageOptions.handleExceptions(errorHandler)));
								}
							}
							
							// Matching goes by key, not by position, because the fallback reads
							// are appended after the change-set reads.
							for (IResource r:fetchedResources) {
								responseMap.put(isrMap.get(getKey(r)), r);
							}
					}					
				}
								
				// Reads are reported here and updates are prepared in place. Creates, deletes,
				// prepared updates and failures that handleException absorbed stay in responseMap.
				unhandledRequests.removeAll(processRetrieves(responseMap));

				if (!responseMap.isEmpty()) {
					List<ResourceInfo> resourcesToSave = Lists.newArrayList();
					List<ResourceInfo> resourcesToDelete = Lists.newArrayList();
					
					// Each remaining request becomes a save entry (create or update) or a delete
					// entry. Registering it in riToIsrs lets errorHandler attach a save failure to
					// the right request.
					for (IServiceRequest isr:responseMap.keySet()) {
						ResourceInfo ri=null;
						if (isr.getRequestType()==IStorageService.CREATE.getRequestType() || isr.getRequestType()==IStorageService.UPDATE.getRequestType()) {
							ri = new ResourceInfo((IResource) responseMap.get(isr), StorageOptions.DEFAULT);
							resourcesToSave.add(ri);	
						}  else if (isr.getRequestType()==IStorageService.DELETE.getRequestType()) {
							ri = new ResourceInfo((IResource) responseMap.get(isr), StorageOptions.DEFAULT);
							resourcesToDelete.add(ri);
						}
						riToIsrs.put(ri, isr);
					}
					// Update resources
					storage.bulkSaveResources(resourcesToSave, resourcesToDelete, StorageOptions.handleExceptions(errorHandler));
					
					// errorHandler has already written save failures into responseMap, so
					// successes and failures are reported together here.
					unhandledRequests.removeAll(postProcessUpdates(responseMap));
				}
				
				// Other request types, and entries that no step reported, fall back to individual
				// execution.
				if (!unhandledRequests.isEmpty()) {
					handleNonBulkRequest(unhandledRequests);
				}
			
				return new PartitionResult();
			}
			
			/**
			 * Builds a ResourceInfo from the namespace, name and revision that prepareForFetch
			 * returns in that order. A non-null revision selects that revision, and the
			 * fetchLastRevision parameter adds its option. The result is a lazy view, so each read
			 * calls prepareForFetch again.
			 */
			private List<ResourceInfo> toResourceInfos(JAFStorageService rmStorage,	final List<IServiceRequest> isrList) {
				return Lists.transform(isrList,
						new Function<IServiceRequest, ResourceInfo>() {
							public ResourceInfo apply(IServiceRequest isr) {
								String[] rval = rmStorage
										.prepareForFetch((BaseServiceRequest) isr);
								String namespace = rval[0];
								String name = rval[1];
								String revision = rval[2];
								StorageParams params = (StorageParams) isr
										.getParameters();

								StorageOptions options = StorageOptions.DEFAULT;

								if (revision != null) {
									options = options
											.and(StorageOptions
													.fetchRevision(revision));
								}
								if (params.getFetchLastRevision()) {
									options = options
											.and(StorageOptions.fetchLastRevision());
								}
								return new ResourceInfo(namespace,
										name, options);
							}
						});
			}
			
			/**
			 * The key is the name with the storage area name appended when present, e.g. name "a"
			 * in area "b" gives "ab". It must agree with getKey(ResourceInfo), or isrMap lookups
			 * miss.
			 */
			private String getKey(IResource r) {
				String key = r.getName();
				if (r.getStorageAreaName()!=null) {
					key = key+r.getStorageAreaName();
				}				
				return key;
			}
			
			private String getKey(ResourceInfo ri) {
				String key = ri.getResourceName();
				if (ri.getStorageAreaName()!=null) {
					key = key+ri.getStorageAreaName();
				}				
				return key;
			}

			/**
			 * Runs each request through the inherited single-request executor and passes its
			 * response on. On failure, rmStorage.handleException decides, and the request is
			 * reported only if that call throws.
			 */
			private void handleNonBulkRequest(Collection<IServiceRequest> requests) {
				for (IServiceRequest isr: requests) {
					Callable<IServiceResponse> executor = executeServiceRequest(isr);
					IServiceResponse response;
					try {
						response = executor.call();
						serviceExchangeHandler.handleExchange(new InternalServiceExchange(
								isr, response));					
					} catch (Exception e) {
						try {
							rmStorage.handleException(e);
						}catch (Exception ee) {
							serviceExchangeHandler.handleExchange(new InternalServiceExchange(
									isr, ee));
						}
					}
				}
			}

			/*
			 * Process all creates and updates and return the requests whose responses were
			 * passed to the serviceExchangeHandler; those are also removed from the map.
			 */

			private List<IServiceRequest> postProcessUpdates(Map<IServiceRequest, Object> responseMap) {
				List<IServiceRequest> handled = Lists.newArrayList();
				for(Iterator<Map.Entry<IServiceRequest, Object>> iterator = responseMap.entrySet().iterator(); iterator.hasNext(); ) {
					Map.Entry<IServiceRequest, Object> entry = iterator.next();
					IServiceRequest request = entry.getKey();
					Object response = entry.getValue();
					// A failure is reported only if rmStorage.handleException rethrows it;
					// otherwise the entry stays in the map and the request stays unhandled.
					if (response instanceof Exception) {
						try {
							rmStorage.handleException((Exception)response);
						}catch (Exception ee) {
							InternalServiceExchange x = new InternalServiceExchange(request, ee);
							serviceExchangeHandler.handleExchange(x);							
							iterator.remove();
							handled.add(request);
						}
					} else {
						
						IResource resource = (IResource)response;
						JAFServiceResponse jafResponse = new JAFServiceResponse(rmStorage);
						jafResponse.setResource(resource);
						
						IRequestType type = request.getRequestType();

						// A create is answered as POST with code 201 and an update as PUT; a
						// delete gets a response with neither property set.
						if(type.equals(StorageRequest.CREATE)) {
							//  Configure ServiceResponse
							jafResponse.setProperty("method", "POST");
							jafResponse.setProperty("code", 201);

						} else if(type.equals(StorageRequest.UPDATE)) {
							//  Configure JAFServiceResponse
							jafResponse.setProperty("method", "PUT");
						}
						
						InternalServiceExchange x = new InternalServiceExchange(request, jafResponse);
						serviceExchangeHandler.handleExchange(x);						
						// Removing through the iterator avoids a ConcurrentModificationException
						// during the loop.
						iterator.remove();
						handled.add(request);
					}					
				}	
				return handled;
			}

			
			/*
			 * Process all gets and prepare updates, and return the requests whose responses were
			 * passed to the serviceExchangeHandler; those are also removed from the map.
			 */
			private List<IServiceRequest> processRetrieves(Map<IServiceRequest, Object> responseMap) {
				List<IServiceRequest> handled = Lists.newArrayList();
				for(Iterator<Map.Entry<IServiceRequest, Object>> iterator = responseMap.entrySet().iterator(); iterator.hasNext(); ) {
					Map.Entry<IServiceRequest, Object> entry = iterator.next();
					IServiceRequest request = entry.getKey();
					Object response = entry.getValue();
					BaseServiceRequest<StorageParams> isr = (BaseServiceRequest) request;
					StorageParams params = (StorageParams)isr.getParameters();
					IRequestType type = isr.getRequestType();
					boolean isGetOrHead = (type.equals(StorageRequest.CHECK) || type.equals(StorageRequest.RETRIEVE));					
					try {

						if (response instanceof Exception) {
							// Rethrowing a stored failure sends it down the same handling path as
							// a validation failure.
							throw (Exception) response;
						}
						
						IResource res = (IResource)response;
						// An update is not answered here. The fetched resource is checked against
						// the request's conditionals and given its context URI, content type,
						// processed PUT body and overrides. It then stays in the map to be saved;
						// creates and deletes pass through untouched.
						if(type.equals(StorageRequest.UPDATE)) {
							StorageUtils.validateConditionals((StorageParams)isr.getParameters(), isGetOrHead, res, false);

							rmStorage.setContextUri(res instanceof IStorageArea, params, res);
							res.setContentType(params.getContentType());
							byte[] processInput = StorageCommon.processInput("PUT", params); //$NON-NLS-1$						
							res.setContent(StreamUtil.toStream(processInput));
							rmStorage.setOverrides(params, res);
						} else if(type.equals(StorageRequest.RETRIEVE) ||type.equals(StorageRequest.CHECK)) {
							// A read is answered at once as GET once its conditionals pass; a
							// failed check goes to the catch below.
							StorageUtils.validateConditionals((StorageParams)isr.getParameters(), isGetOrHead, res, false);
							JAFServiceResponse sr = new JAFServiceResponse(rmStorage);
							sr.setResource(res);
							sr.setProperty("method", "GET");							
							
							InternalServiceExchange x = new InternalServiceExchange(isr, sr);
							serviceExchangeHandler.handleExchange(x);						
							iterator.remove();
							handled.add(isr);
						}
					}catch (Exception e) {
						try {
							rmStorage.handleException((Exception)e);
						}catch (Exception ee) {
							InternalServiceExchange x = new InternalServiceExchange(isr, ee);
							serviceExchangeHandler.handleExchange(x);
							iterator.remove();
							handled.add(isr);
						}
					}
				}
				return handled;
			}
		}
			
		return new JAFBulkPartition();

	}

	

}
