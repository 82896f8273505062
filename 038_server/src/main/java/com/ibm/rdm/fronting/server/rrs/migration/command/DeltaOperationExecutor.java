/*
 * Applies the queued delta operations of migration resources to storage through an
 * IDataMigrationManager, then carries out each resource's own action. processTransformedOutcome
 * walks a resource's delta iterator and hands each operation, by its interface type, to one of the
 * execute methods. It then switches on the resource's action to update, report a move, defer or
 * delete. Deletes of current resources are held in a shared synchronized list until
 * affectDeferredDeletes runs them, so that call must come after the passes that defer. Import
 * headers are built either from a resource's describe entries or from a RevisionInfo.
 */
package com.ibm.rdm.fronting.server.rrs.migration.command;

import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.core.importapi.ImportAPIHeader;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.rrs.migration.MigrationProgressRecord;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand.MigrationResource;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand.MigrationResource.Action;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand.RrcMigrationResource;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.migration.IDataMigrationManager;
import com.ibm.team.jfs.app.migration.IDataMigrationTransformer.RevisionInfo;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;

public class DeltaOperationExecutor implements IDeltaOperationExecutor {

	private final MigrationProgressRecord							migrationProgressRecord;
	private final IDataMigrationManager								dataMigrationManager;
	private final OAuthAccessToken									oAuthAccessToken;
	private final IServiceInfoRegistry								serviceInfoReg;
	private final IConfig											config;
	/**
	 * Holds only resources whose action was DEFERRED_DELETE and whose "isCurrent" entry parsed as
	 * true. Several threads may add to it, and the list is locked by hand while it is walked.
	 */
	private final List<BaseMigrationCommand.MigrationResource>deferredDeletes = Collections.synchronizedList(new ArrayList<BaseMigrationCommand.MigrationResource>());

	public DeltaOperationExecutor(IConfig config,
			IDataMigrationManager dataMigrationManager,
			OAuthAccessToken oAuthAccessToken, IServiceInfoRegistry serviceInfoReg,
			MigrationProgressRecord migrationProgressRecord) {
		this.config = config;

		this.dataMigrationManager = dataMigrationManager;
		this.oAuthAccessToken = oAuthAccessToken;
		this.serviceInfoReg = serviceInfoReg;
		this.migrationProgressRecord = migrationProgressRecord;
	}
	
	/**
	 * Runs every deferred delete under the list's lock. Setting DELETE before calling
	 * processTransformedOutcome matters: that method first runs any delta operations still queued,
	 * and then it takes the DELETE branch instead of adding the resource to this list again. If
	 * one delete throws, the exception leaves the loop before clear(), so every entry stays in the
	 * list.
	 */
	public void affectDeferredDeletes(){
		synchronized(deferredDeletes){
			for(MigrationResource migrationResource : deferredDeletes){
				migrationResource.setAction(Action.DELETE);
				processTransformedOutcome(migrationResource);
				migrationResource.resetDeltaModel();
			}
			deferredDeletes.clear();
		}
	}
	

	/**
	 * Create the import headers for the given migration resource.
	 * 
	 * @param migrationResource the resource the headers describe
	 * @param isCreateOperation whether the headers are for a create rather than an update
	 * @param setRevision whether the resource's revision is sent along
	 * @return the headers
	 */
	private HeaderGroup createHeaderGroup(MigrationResource migrationResource, boolean isCreateOperation, boolean setRevision){
		HeaderGroup headers = new HeaderGroup();

		DescribeEntry describeEntryIsCurrent = migrationResource.getDescribeEntry(DC.creator.getLocalName());
		
		// Only the creator entry is checked for null. The isCurrent, format and other entries read
		// below are dereferenced directly, so they must exist or a NullPointerException follows.
		if(describeEntryIsCurrent != null)
			headers.addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CREATOR.getHeaderName(), migrationResource.getDescribeEntry(DC.creator.getLocalName()).getValue()));
		String isCurrent =  migrationResource.getDescribeEntry("isCurrent").getValue();
		// An update without a revision is always sent as current. For example, a later move
		// revision (false, false) sends "true" whatever the isCurrent entry says, while creates
		// and revisioned updates keep the entry's value.
		if(!isCreateOperation && !setRevision)
			isCurrent = "true";
		headers.addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CURRENT.getHeaderName(), isCurrent));
		headers.addHeader(new BasicHeader("Name", migrationResource.resourceId));
		headers.addHeader(new BasicHeader("Content-Type", migrationResource.getDescribeEntry("format").getValue()));
		
		// The project URL wins when a type system exists. The resource context is used only when
		// there is no type system at all, so a type system with a null project URL yields no
		// owning-context header.
		if(migrationResource.getProjectTypeSystem() != null){
			String projectUrl = migrationResource.getProjectTypeSystem().getProjectUrl();
			if(projectUrl!=null){
				headers.addHeader(new BasicHeader("X-Jazz-Owning-Context", projectUrl));
			}
		} else {
			String contextUri = migrationResource.getResourceContext();
			if(contextUri!=null){
				headers.addHeader(new BasicHeader("X-Jazz-Owning-Context", contextUri));			
			}
		}
			
		// Creates carry only the creation time. Updates carry archived, contributor and modified,
		// and also the revision header when setRevision is true and the revision is not null.
		if(isCreateOperation){
			headers.addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CREATED.getHeaderName(), migrationResource.getDescribeEntry(DCTerms.created.getLocalName()).getValue()));
		} else {
			headers.addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_ARCHIVED.getHeaderName(), migrationResource.getDescribeEntry("isArchived").getValue()));
			headers.addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CONTRIBUTOR.getHeaderName(), migrationResource.getDescribeEntry(DC.contributor.getLocalName()).getValue()));
			headers.addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_MODIFIED.getHeaderName(), migrationResource.getDescribeEntry(DCTerms.modified.getLocalName()).getValue()));
			if (setRevision && migrationResource.revision != null)
				headers.addHeader(new BasicHeader("X-Jazz-Revision", migrationResource.revision));

		}
		return headers;
	}

	/**
	 * Builds the same header set as the resource variant, but from a RevisionInfo. Here the
	 * creator header is added even if the creator is null.
	 */
	private HeaderGroup createHeaderGroup(RevisionInfo revisionInfo, boolean isCreateOperation, boolean setRevision){
		HeaderGroup headers = new HeaderGroup();
		headers.addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CREATOR.getHeaderName(), revisionInfo.creator));
		String isCurrent = String.valueOf(revisionInfo.isCurrent);
		if(!isCreateOperation && !setRevision)
			isCurrent = "true";
		headers.addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CURRENT.getHeaderName(), isCurrent));
		// The greedy pattern strips everything up to the last slash, so a resource URL ending in
		// "a/b/c" gives the name "c".
		headers.addHeader(new BasicHeader("Name", revisionInfo.resourceUrl.replaceAll(".*/", "")));
		headers.addHeader(new BasicHeader("Content-Type", revisionInfo.contentType));
			

		if(revisionInfo.owningContext != null){
			headers.addHeader(new BasicHeader("X-Jazz-Owning-Context", revisionInfo.owningContext));
		}
		
		if(isCreateOperation){
			headers.addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CREATED.getHeaderName(), revisionInfo.created));
		} else {
			headers.addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_ARCHIVED.getHeaderName(), String.valueOf(revisionInfo.isArchived)));
			headers.addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CONTRIBUTOR.getHeaderName(), revisionInfo.contributor));
			headers.addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_MODIFIED.getHeaderName(), revisionInfo.modified));
			if (setRevision && revisionInfo.revisionId != null)
				headers.addHeader(new BasicHeader("X-Jazz-Revision", revisionInfo.revisionId));
		}
		return headers;
	}

	// Runs the pending delta operations of the resource, then applies its action.
	public void processTransformedOutcome(MigrationResource migrationResource) {
		HttpResponse response = null;
		try {
			// Only RrcMigrationResource instances carry a delta iterator. Any other type fails the
			// cast, and the failure is rethrown wrapped below.
			Iterator<IDeltaOperation> i = ((RrcMigrationResource)migrationResource).deltaIterator();

			while (i.hasNext()) {
				IDeltaOperation deltaOperation = i.next();
				if (deltaOperation instanceof ICreateOperation) {
					executeCreateOperation((ICreateOperation)deltaOperation, migrationResource);
				} else if (deltaOperation instanceof IUpdateOperation) {
					executeUpdateOperation((IUpdateOperation) deltaOperation, migrationResource);
				} else if (deltaOperation instanceof IMoveOperation) {
					executeMoveOperation((IMoveOperation)deltaOperation, migrationResource);
				} else if (deltaOperation instanceof IDuplicateContentOperation) {
					executeDuplicateContentOperation((IDuplicateContentOperation)deltaOperation, migrationResource);
				}
				// An operation is removed only after it ran without throwing, so a failing
				// operation stays queued. Operations of none of the four types are removed without
				// being run.
				i.remove();
				
			}

			// Actions other than these four fall through with no request and no notice.
			switch (migrationResource.getAction()) {
				case UPDATE:
					// Sends the resource's full content with its revision, keeping the isCurrent
					// value from its describe entries. Only a 200 response counts as success.
					HeaderGroup headerGroup3 = createHeaderGroup(migrationResource, false, true);
					response = dataMigrationManager.updateResource(migrationResource.resourceUri, headerGroup3, 
							migrationResource.makeEntity(), oAuthAccessToken);
					if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
						throw new UnexpectedResponseException(response);
					} else {
						migrationProgressRecord.notifyUpdate(migrationResource);
					}
					 
					break;
				
				case MOVE:
					// No request is made here; the content was already written to the target by
					// the move operations run in the loop above.
					migrationProgressRecord.notifyMove(migrationResource);
					break;

				case DEFERRED_DELETE:

					// Boolean.valueOf is true only for "true", ignoring case. A non-current or
					// malformed entry, or a missing one, drops the resource with no request at
					// all.
					if(migrationResource.getDescribeEntry("isCurrent") != null){
						boolean isCurrent = Boolean.valueOf(migrationResource.getDescribeEntry("isCurrent").getValue());
						if(isCurrent)
							deferredDeletes.add(migrationResource);
					}
					
					break;
					
				case DELETE:
					// The delete is sent with an empty header group.
					HeaderGroup headerGroup = new HeaderGroup();
					response = dataMigrationManager.deleteResource(migrationResource.resourceUri, headerGroup, oAuthAccessToken);
					if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
						throw new UnexpectedResponseException(response);
					} else {
						migrationProgressRecord.notifyDelete(migrationResource);
					}
					 
					break;
			}
		} catch (Exception e) {
			// Checked exceptions, including UnexpectedResponseException, are wrapped so that
			// callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	public void executeCreateOperation(ICreateOperation deltaOperation, MigrationResource migrationResource) throws Exception {
		HttpEntity entity = deltaOperation.createHttpEntity();

		ServiceInfo info = serviceInfoReg.getServiceInfo(deltaOperation.getService().name());

		// The storage name is appended to the configured storage URL without adding a separator.
		String urlStr = config.getJFSStorageUrl()+info.getStorageName();

		HeaderGroup headerGroup = new HeaderGroup();
		String creator = deltaOperation.getCreatorUri();
		String created = deltaOperation.getCreated();
		String slug = deltaOperation.getSlug();

		headerGroup.addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CREATOR.getHeaderName(), creator));
		headerGroup.addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CREATED.getHeaderName(), created));
		// A created resource is always marked current and sent as RDF/XML.
		headerGroup.addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CURRENT.getHeaderName(), "true"));
		headerGroup.addHeader(new BasicHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType()));
		// Unlike createHeaderGroup, there is no fallback to the resource context when no type
		// system exists.
		if(migrationResource.getProjectTypeSystem() != null){
			String projectUrl = migrationResource.getProjectTypeSystem().getProjectUrl();
			if(projectUrl!=null){
				headerGroup.addHeader(new BasicHeader("X-Jazz-Owning-Context", projectUrl));
			}
		}
		if (slug != null) {
			headerGroup.addHeader(new BasicHeader("Name", slug));
		}

		// The status is not checked here. The response must carry a Location header, whose URL is
		// resolved through the registry and handed back to the operation before the progress
		// record counts the create.
		HttpResponse response = dataMigrationManager.createResource(urlStr, headerGroup, entity, oAuthAccessToken);

		String location = response.getFirstHeader("Location").getValue();
		IRRSResourceMapping mapping = serviceInfoReg.getResourceMapping(location);
		deltaOperation.resourceCreated(mapping);
		migrationProgressRecord.notifyCreate();
	}

	public void executeUpdateOperation(IUpdateOperation deltaOperation, MigrationResource migrationResource) throws Exception {
		HttpEntity entity = deltaOperation.createHttpEntity();

		RevisionInfo revisionInfo = deltaOperation.getRevisionInfo();
		// setRevision is true, so the revision's own isCurrent value and its revision id are sent.
		HeaderGroup headerGroup = createHeaderGroup(revisionInfo,false,true);
		
		//A revision in the public context gets the owning context of the local
		//migration resource's project instead.
		if (revisionInfo.owningContext != null && revisionInfo.owningContext.contains("PUBLIC_CONTEXT")){
			//remove the current owning context
			Header securityHeader = headerGroup.getFirstHeader("X-Jazz-Owning-Context");
			// The header exists whenever owningContext is non-null, because createHeaderGroup
			// added it. The replacement needs the migration resource to have a project type
			// system.
			headerGroup.removeHeader(securityHeader);
			headerGroup.addHeader(new BasicHeader("X-Jazz-Owning-Context",migrationResource.getProjectTypeSystem().getProjectUrl()));
		}
		
		// The request targets the revision's resource URL, not the migration resource's URI.
		HttpResponse response = 
			dataMigrationManager.updateResource(
					revisionInfo.resourceUrl, headerGroup, entity, oAuthAccessToken);
		if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
			throw new UnexpectedResponseException(response);
		}
	}

	public void executeMoveOperation(IMoveOperation deltaOperation, MigrationResource migrationResource) throws Exception {
		HttpResponse response = null;
		String resourceUrl;
		
		String moveTarget = deltaOperation.getMoveTargetLocation(migrationResource);
		
		// The first revision is created at the move target, which must answer 201 and give the new
		// URL in Location. Later revisions update the target, which must answer 200, and the
		// target URL is kept as is. Neither path sends a revision header, and the update path is
		// forced current.
		if (deltaOperation.isFirstRevision(migrationResource)) {
			// first revision - create resource in target section
			HttpEntity entity = deltaOperation.createHttpEntity();
			HeaderGroup headerGroup = createHeaderGroup(migrationResource, true,false);

			response = dataMigrationManager.createResource(moveTarget, headerGroup, entity, oAuthAccessToken);
			if (HttpStatus.SC_CREATED != response.getStatusLine().getStatusCode()) {
				throw new UnexpectedResponseException(response);
			}
			resourceUrl = response.getFirstHeader("Location").getValue();		
		} else {
			// further revision - update resource in target section
			HttpEntity entity = deltaOperation.createHttpEntity();
			HeaderGroup headerGroup = createHeaderGroup(migrationResource, false,false);

			response = dataMigrationManager.updateResource(moveTarget, headerGroup, entity, oAuthAccessToken);
			if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
				throw new UnexpectedResponseException(response);
			}
			resourceUrl = moveTarget;
		}
		// The ETag header is required. Its quotes are stripped, so a value of "\"r5\"" becomes r5,
		// and it is passed with the URL to the operation.
		String revisionId = response.getFirstHeader("ETag").getValue().replace("\"", "");
		deltaOperation.resourceMoved(migrationResource, resourceUrl, revisionId);
	}


	/**
	 * Sends the operation's content to the resource's URI with no headers except the operation's
	 * revision attributes, copied as given. An empty map sends an empty header group.
	 */
	public void executeDuplicateContentOperation(IDuplicateContentOperation deltaOperation, MigrationResource migrationResource) throws Exception {
		HeaderGroup headerGroup = new HeaderGroup();
		Map<String,String> revAttributes = deltaOperation.getRevisionAttributes();
		for (Entry<String,String> attr : revAttributes.entrySet()) {
			headerGroup.addHeader(new BasicHeader(attr.getKey(), attr.getValue()));
		}
		
		HttpResponse response = dataMigrationManager.updateResource(migrationResource.resourceUri, headerGroup, deltaOperation.createHttpEntity(), oAuthAccessToken);
		// Only 200 counts as success; any other status becomes an UnexpectedResponseException.
		if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
			throw new UnexpectedResponseException(response);
		}
	}

}
