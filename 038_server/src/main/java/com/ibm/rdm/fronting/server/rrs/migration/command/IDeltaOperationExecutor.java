/*
 * Defines the contract for applying migration changes to a resource on the target server, plus the
 * operation types it works with. Every operation is tied to one target service and supplies the
 * request body as an HttpEntity. Model-based operations build their RDF model through an
 * IModelMaker only when the body is requested. Binary operations hand back an entity they already
 * hold. Move operations swap the storage namespace in the resource URI and track first revisions
 * through a shared BinaryResourceMimeTypeAccessor. The comment operation builds a comment XML
 * entry and, once the comment exists, sets up its comments feed using import headers taken from
 * the subclass.
 */
package com.ibm.rdm.fronting.server.rrs.migration.command;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.rdm.client.api.comments.ClientComments;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.comment.Comment;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.comment.Content;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.changeevents.ChangeEventsUtil;
import com.ibm.rdm.fronting.server.core.importapi.ImportAPIHeader;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.rrs.migration.Messages;
import com.ibm.rdm.fronting.server.rrs.migration.SoftMigrationException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.comments.ICommentsFeedHelper;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.team.jfs.app.migration.IDataMigrationTransformer;

import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

/**
 * The basic kinds of things that the migration can do to a resource in the target server:
 * 
 * New creation
 * New duplicate content
 * Update
 * Move of a resource from a source storage namespace to a target storage namespace.
 * <p>
 * Every delta operation must,
 * <ul>
 * <li>Know the service
 * <li>Make an http entity
 * </ul>
 * <p>
 * Every create operation must,
 * <ul>
 * <li>Provide a creator uri
 * <li>Provide a created date
 * <li>Handle creation callback
 * </ul>
 */
public interface IDeltaOperationExecutor {
	
	void processTransformedOutcome(BaseMigrationCommand.MigrationResource migrationResource);

	void executeCreateOperation(ICreateOperation createOperation, BaseMigrationCommand.MigrationResource migrationResource) throws Exception;

	void affectDeferredDeletes();

	/**
	 * Base of every concrete operation in this interface. It fixes the target service at
	 * construction, so subclasses only decide how the body is produced.
	 */
	abstract class DeltaOperation implements IDeltaOperation {
		protected final RRCConstants.Service service;
		public DeltaOperation(RRCConstants.Service service){
			this.service=service;
		}
		public RRCConstants.Service getService() {
			return service;
		}
	}
	
	/**
	 * Implemented by classes which know what kind of thing they will do next and can represent that in post data.
	 */
	interface IDeltaOperation {
		public RRCConstants.Service getService();
		/**
		 * Model-based operations rebuild the body on every call, while binary operations return
		 * the same entity object each time.
		 */
		public HttpEntity createHttpEntity() throws Exception;
	}
	/**
	 * No model is held here: modelMaker runs on each createHttpEntity call, so the body reflects
	 * whatever the maker returns at that moment.
	 */
	abstract class ModelOperation extends DeltaOperation {
		public final IModelMaker modelMaker;
		public ModelOperation(RRCConstants.Service service, IModelMaker modelMaker) {
			super(service);
			this.modelMaker=modelMaker;
		}
		@Override
		public HttpEntity createHttpEntity() throws Exception {
			Model model=modelMaker.makeModel();
			RDFWriter rdfw=model.getWriter("RDF/XML-ABBREV");
			// The writer emits an XML declaration and still writes URIs it would otherwise reject.
			// The empty relativeURIs value keeps every URI absolute rather than relative to a
			// base.
			rdfw.setProperty("showXmlDeclaration",true);
			rdfw.setProperty("allowBadURIs", "true");
			rdfw.setProperty("relativeURIs", "");
			String modelString=RDFWriterUtil.serializeModelToString(rdfw, model, "RDF/XML-ABBREV");
			// The serialized string is encoded with the shared UTF-8 CharSet constant.
			return new StringEntity(modelString, CharSet.Utf8.getJavaCanonicalForm());
		}
	}
	/**
	 * Implemented by classes which perform duplicate content creation deltas.
	 */
	interface IDuplicateContentOperation extends IDeltaOperation {
		public Map<String, String> getRevisionAttributes();
	}
	interface IUpdateOperation extends IDeltaOperation {
		public IDataMigrationTransformer.RevisionInfo getRevisionInfo();
	}
	/**
	 * Builds the model of a model operation when its http entity is created.
	 */
	interface IModelMaker {
		Model makeModel() throws Exception;
	}
	/**
	 * Implemented by classes which perform create deltas.
	 */
	interface ICreateOperation extends IDeltaOperation {
		/**
		 * Receives the mapping of the newly created resource. The comment operation uses it to
		 * create the comments feed, and ModelCreateOperation ignores it.
		 */
		public void resourceCreated(IRRSResourceMapping resourceMapping);
		public String getCreatorUri();
		public String getCreated();
		/**
		 * Both implementations in this interface return null here.
		 */
		public String getSlug();
	}
	/**
	 * The body is the entity passed to the constructor, returned unchanged on every call. The
	 * accessor is kept for the move subclass.
	 */
	public abstract class BinaryOperation extends DeltaOperation {
		protected final HttpEntity data;
		protected final RRC20toRRS30MigrationCommand.BinaryResourceMimeTypeAccessor accessor;
		public BinaryOperation(RRCConstants.Service service, HttpEntity data, RRC20toRRS30MigrationCommand.BinaryResourceMimeTypeAccessor accesor){
			super(service);
			this.data=data;
			this.accessor=accesor;
		}
		@Override
		public HttpEntity createHttpEntity() {
			return data;
		}
	}
	public class BinaryMoveOperation extends BinaryOperation implements IMoveOperation {
		protected final String sourceStorageNamespace;
		protected final String targetStorageNamespace;
		
		public BinaryMoveOperation(RRCConstants.Service service, HttpEntity data, RRC20toRRS30MigrationCommand.BinaryResourceMimeTypeAccessor accesor, String sourceStorageNamespace, String targetStorageNamespace) {
			super(service, data, accesor);
			this.sourceStorageNamespace = sourceStorageNamespace;
			this.targetStorageNamespace = targetStorageNamespace;
		}

		@Override
		public String getMoveTargetLocation(BaseMigrationCommand.MigrationResource migrationResource) {
			// String.replace swaps every literal occurrence of the source namespace. For example,
			// resourceUri '.../ns1/folder/att.png' with source 'ns1' and target 'ns2' gives
			// '.../ns2/folder/att.png'.
			String targetLocation = migrationResource.resourceUri.replace(sourceStorageNamespace, targetStorageNamespace);
			// On a first revision the location keeps only the parent path, for example
			// '.../ns2/folder'. Later revisions get the moved attachment's id as their last
			// segment instead.
			if (isFirstRevision(migrationResource)) {
				// for first revision strip off the last part of the path since that is the name of the attachment
				targetLocation = targetLocation.substring(0, targetLocation.lastIndexOf('/'));
			} else {
				// Remove resource id from last part of the path since it needs to be the attachment's id  
				String movedToResourceId = accessor.getMovedBinaryResource(migrationResource.resourceId).resourceUrl;
				// Keeps only the last path segment of the moved resource URL, so '.../att/123'
				// yields '123'. If the URL has no '/', lastIndexOf gives -1 and the whole string
				// is kept.
				movedToResourceId = movedToResourceId.substring(movedToResourceId.lastIndexOf('/')+1);
				// Replaces the last segment, so '.../ns2/folder/att.png' becomes
				// '.../ns2/folder/123'. targetLocation must contain a '/', because substring(0,
				// -1) throws StringIndexOutOfBoundsException.
				targetLocation =  targetLocation.substring(0, targetLocation.lastIndexOf('/'))+"/"+movedToResourceId;
			}
			return targetLocation;
		}

		@Override
		public boolean isFirstRevision(BaseMigrationCommand.MigrationResource migrationResource) {
			// A resource counts as a first revision until the shared accessor reports its id as
			// moved.
			return !accessor.hasBeenMoved(migrationResource.resourceId);
		}

		public void resourceMoved(BaseMigrationCommand.MigrationResource migrationResource, String resourceId, String revision) {
			// Records the move against migrationResource.resourceId in the same accessor that
			// isFirstRevision consults.
			accessor.resourceMoved(migrationResource.resourceId);
		}

		public boolean shouldDeleteResource(BaseMigrationCommand.MigrationResource migrationResource) {
			// Boolean.valueOf yields true only for 'true' in any letter case. Any other string,
			// including null, gives false, so only resources whose isCurrent entry reads true are
			// marked for deletion.
			return Boolean.valueOf(migrationResource.getDescribeEntry("isCurrent").getValue());
		}
	}
	/**
	 * Create operation whose body is a serialized model. It supplies no slug and does nothing
	 * after creation, leaving creator and creation date to subclasses.
	 */
	public abstract class ModelCreateOperation extends ModelOperation implements IDeltaOperationExecutor.ICreateOperation {
		/**
		 * @param service
		 * @param modelMaker
		 */
		public ModelCreateOperation(RRCConstants.Service service, IModelMaker modelMaker) {
			super(service, modelMaker);
		}
		/**
		 * No slug is supplied for these creations.
		 */
		@Override
		public String getSlug() {
			return null;
		}
		@Override
		public void resourceCreated(IRRSResourceMapping resourceMapping) {}

		public abstract String getCreatorUri();
		public abstract String getCreated();
	}

	public class ModelDuplicateContentOperation extends ModelOperation implements IDuplicateContentOperation {
		final Map<String, String> revisionAttributes;

		/**
		 * @param service
		 * @param modelMaker
		 * @param revisionAttributes
		 */
		public ModelDuplicateContentOperation(RRCConstants.Service service, IModelMaker modelMaker, Map<String, String> revisionAttributes) {
			super(service, modelMaker);
			this.revisionAttributes = revisionAttributes;
		}

		@Override
		public Map<String, String> getRevisionAttributes() {
			return revisionAttributes;
		}
	}

	/**
	 * Same namespace swap as BinaryMoveOperation, but later revisions keep the swapped URI whole
	 * instead of taking a moved attachment id.
	 */
	public class ModelMoveOperation extends ModelOperation implements IMoveOperation {
		protected final String sourceStorageNamespace;
		protected final String targetStorageNamespace;
		protected final RRC20toRRS30MigrationCommand.BinaryResourceMimeTypeAccessor accessor;

		public ModelMoveOperation(RRCConstants.Service service, IModelMaker modelMaker, RRC20toRRS30MigrationCommand.BinaryResourceMimeTypeAccessor accessor, String sourceStorageNamespace, String targetStorageNamespace) {
			super(service, modelMaker);
			this.accessor = accessor;
			this.sourceStorageNamespace = sourceStorageNamespace;
			this.targetStorageNamespace = targetStorageNamespace;
		}

		@Override
		public String getMoveTargetLocation(BaseMigrationCommand.MigrationResource migrationResource) {
			String targetLocation = migrationResource.resourceUri.replace(sourceStorageNamespace, targetStorageNamespace);
			// Only a first revision loses its last path segment, for example '.../ns2/folder/res'
			// becomes '.../ns2/folder'. The URI must contain a '/' for that substring to succeed.
			if (isFirstRevision(migrationResource)) {
				// for first revision strip off the last part of the path
				targetLocation = targetLocation.substring(0, targetLocation.lastIndexOf('/'));
			}
			return targetLocation;
		}

		@Override
		public boolean isFirstRevision(BaseMigrationCommand.MigrationResource migrationResource) {
			return !accessor.hasBeenMoved(migrationResource.resourceId);
		}

		public void resourceMoved(BaseMigrationCommand.MigrationResource migrationResource, String resourceId, String revision) {
			accessor.resourceMoved(migrationResource.resourceId);
		}

		public boolean shouldDeleteResource(BaseMigrationCommand.MigrationResource migrationResource) {
			// Same rule as the binary move: true only when the isCurrent entry reads 'true'.
			return Boolean.valueOf(migrationResource.getDescribeEntry("isCurrent").getValue());
		}
	}

	public class ModelUpdateOperation extends ModelOperation implements IUpdateOperation {
		final IDataMigrationTransformer.RevisionInfo revisionInfo;

		/**
		 * @param service
		 * @param modelMaker
		 * @param revisionInfo
		 */
		public ModelUpdateOperation(RRCConstants.Service service, IModelMaker modelMaker, IDataMigrationTransformer.RevisionInfo revisionInfo) {
			super(service, modelMaker);
			this.revisionInfo = revisionInfo;
		}

		@Override
		public IDataMigrationTransformer.RevisionInfo getRevisionInfo() {
			return revisionInfo;
		}
	}
	
	/**
	 * Implemented by classes that perform move operations.
	 * <p>
	 * A resource is moved from the source storage namespace to the target storage namespace.
	 */
	interface IMoveOperation extends IDeltaOperation {
		public void resourceMoved(BaseMigrationCommand.MigrationResource migrationResource, String resourceId, String revision);
		String getMoveTargetLocation(BaseMigrationCommand.MigrationResource migrationResource);
		boolean isFirstRevision(BaseMigrationCommand.MigrationResource migrationResource);
		boolean shouldDeleteResource(BaseMigrationCommand.MigrationResource migrationResource);
	}
	/**
	 * Always targets the Comments service. The body is a generated comment, and after creation
	 * resourceCreated sets up the comments feed for it.
	 */
	public abstract class MakeCommentOperation extends DeltaOperation implements IDeltaOperationExecutor.ICreateOperation{
		/**
		 * Appended after two line breaks to the body of every generated comment.
		 */
		private static final String GENERATED_COMMENT_BODY_FOOTER=Messages.IDeltaOperationExecutor_0;
		private ICommentsFeedHelper commentsHelper;
		public MakeCommentOperation(ICommentsFeedHelper commentsHelper){
			super(RRCConstants.Service.Comments);
			this.commentsHelper=commentsHelper;
		}
		protected abstract String getCommentBody();
		protected abstract String getCommentTitle();
		protected abstract String getArtifactUrl();
		protected abstract String getProjectUrl();
		protected abstract IInternalHttpServiceExecutionContext getContext();
		@Override
		public String getSlug() {
			return null;
		}
		@Override
		public void resourceCreated(IRRSResourceMapping resourceMapping) {
			try {
				// The import headers are added to the request of the context that copyContext
				// returns for getContext(), and that context is what the feed call receives.
				IInternalHttpServiceExecutionContext context2 = ChangeEventsUtil.copyContext(getContext(), new Object [0]);
				context2.getRequest().addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CREATOR.getHeaderName(), getCreatorUri()));
				context2.getRequest().addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CREATED.getHeaderName(), getCreated()));
				// Contributor and modified reuse the creator URI and created date, and the current
				// header is set to true.
				context2.getRequest().addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CONTRIBUTOR.getHeaderName(), getCreatorUri()));
				context2.getRequest().addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_MODIFIED.getHeaderName(), getCreated()));
				context2.getRequest().addHeader(new BasicHeader(ImportAPIHeader.X_JAZZ_CURRENT.getHeaderName(), "true"));
				// The feed is tied to the new comment's fronting URL, a ProjectContext built from
				// getProjectUrl, and the artifact URL.
				commentsHelper.createOrUpdateResourceCommentsFeed(resourceMapping.getRRSFrontingResourceUrl(), context2, new ProjectContext(getProjectUrl()), getArtifactUrl());
			} catch (Exception e) {
				// resourceCreated declares no checked exceptions, so every failure is rethrown as
				// a SoftMigrationException in the Unknown category.
				throw new SoftMigrationException(e,SoftMigrationException.ErrorCategory.Unknown);
			}
		}
		@Override
		public HttpEntity createHttpEntity() throws Exception {
			CommentEntry commentEntry = new CommentEntry();
			Comment commentContent=new Comment();
	
			// The comment points at the artifact by a URI relative to the artifact URL with its
			// Resources service segment replaced by the Comments one.
			String resourceRelUri = RelativeUriUtil.getRelativeUri(getArtifactUrl(),
					getArtifactUrl().replaceAll("/" + RRCConstants.Service.Resources.getName() + "/", "/" + RRCConstants.Service.Comments.getName() + "/"));
			commentContent.getResourceUri().add(resourceRelUri);
			// Every generated comment gets an empty location id and resolved flag and Medium
			// priority.
			commentContent.setLocationId("");
			// The body text is wrapped in an XHTML div and paragraph, followed by two line breaks
			// and the footer.
			commentContent.setText("<div xmlns=\"http://www.w3.org/1999/xhtml\"><p>"+getCommentBody()+
					"<br/>"+
					"<br/>"+GENERATED_COMMENT_BODY_FOOTER+"</p></div>");
			commentContent.setIsResolved("");
			commentContent.setPriority("Medium");
			Content contentV2=new Content();
			contentV2.setComment(commentContent);
			commentEntry.setContent(contentV2);
			commentEntry.setTitle(getCommentTitle());
			// The comment entry is serialized to XML by ClientComments and encoded as UTF-8.
			return new StringEntity(ClientComments.getCommentXML(commentEntry), "UTF-8");
		}
		abstract public String getCreatorUri();
		abstract public String getCreated();
	}
}
