/*
 * Holds the values a full-text index entry exposes for one repository item: a content reader, meta
 * text, name, tags, container and id references, a context UUID and a modified time. Subclasses
 * fill these through the protected final setters, usually from an overridden init(). The accessors
 * only return what was last set. The constructors keep the item as a handle, keep the service
 * references and, when an item is given, capture the configuration of the current service context.
 * setId builds the identifier from the fully fetched item, and toIndexableString turns stored
 * content into text. When TRACE is on, every setter prints its new value to standard output.
 */
package com.ibm.rqm.process.deployment;

import com.ibm.rqm.common.service.IQualityApprovalService;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IModified;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.repository.common.ContentNotFound;
import com.ibm.team.repository.common.IConfigurationAwareItem;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * T is the handle type of the indexed item. The accessors are final, so the index sees only values
 * that were stored through the setters.
 */
public abstract class AbstractInformationArtifact<T extends IItemHandle> implements IInformationArtifact, IModified {

    protected static final String BUNDLE_ID = "com.ibm.rqm.process.deployment"; //$NON-NLS-1$
    protected static final Log log = LogFactory.getLog(BUNDLE_ID);
	protected static final String TERM_TOKEN_DELIMITER = " "; //$NON-NLS-1$
    protected static final String NEW_LINE_DELIMITER = "\n"; //$NON-NLS-1$
	protected static final String NAME_TOKEN_DELIMITER = ":"; //$NON-NLS-1$

	private static final String DOT = "."; //$NON-NLS-1$
	private static final String EMPTY = ""; //$NON-NLS-1$

	/**
	 * Index-facing state: it stays null or zero until a subclass calls the matching setter.
	 */
	private Reader fContent;
	private String fMeta;
	private String fName;
	private String fTags;
	private URIReference fContainer;
	private URIReference fId;
	private UUID fContext;
	private long fModified;

	private IRepositoryItemService service;
	private IContentService contentService;
	private IQualityApprovalService qualityApprovalService;
	private IQualityManagerConfigurationExecutionService qmConfigurationExecutionService;
	private T item;
	private IConfiguration configuration;
	
	protected T getItem(){
	    return item;
	}
	
	protected AbstractInformationArtifact(IRepositoryItemService service){
		this.service = service;
	}
	
	protected AbstractInformationArtifact(IRepositoryItemService service, IQualityManagerConfigurationExecutionService qmConfigurationExecutionService){
        this.service = service;
        this.qmConfigurationExecutionService = qmConfigurationExecutionService;
    }
	
	protected AbstractInformationArtifact(T item, IRepositoryItemService service){
		// When a full IItem is passed, only its handle is kept, so the artifact never holds the
		// fetched state. The cast back to T is unchecked.
		this.item = (T) (item instanceof IItem ? ((IItem)item).getItemHandle() : item);
		this.service = service;
		// The configuration is taken from the service context that is current on the constructing
		// thread. The constructors that take only services leave item and configuration null.
		this.configuration = TeamServiceContext.getCurrent().getConfiguration();
	}
	
	protected AbstractInformationArtifact(T item, IRepositoryItemService service, IContentService contentService){
		this(item, service);
		this.contentService = contentService;
	}
	
	protected AbstractInformationArtifact(T item, IRepositoryItemService service, IContentService contentService, IQualityApprovalService qualityApprovalService){
		this(item, service, contentService);
		this.qualityApprovalService = qualityApprovalService;
	}
	
	protected AbstractInformationArtifact(T item, IRepositoryItemService service, IContentService contentService, IQualityApprovalService qualityApprovalService, IQualityManagerConfigurationExecutionService qmConfigurationExecutionService){
        this(item, service, contentService, qualityApprovalService);
        this.qmConfigurationExecutionService = qmConfigurationExecutionService;
    }
	
	protected AbstractInformationArtifact(T item, IRepositoryItemService service, IContentService contentService, IQualityManagerConfigurationExecutionService qmConfigurationExecutionService){
        this(item, service, contentService);
        this.qmConfigurationExecutionService = qmConfigurationExecutionService;
    }
	
	public void init() throws Exception {
	    //Subclasses override to set data from the item handle persisted data
	}
	
	/**
	 * Any exception from init() is logged with an empty message and swallowed. A constructor
	 * calling init(true) therefore always completes, keeping whatever fields were set before the
	 * failure.
	 */
	protected final void init(boolean init) {
		if (init) {
			try {
				init();
			} catch (Exception e) {
			    LogFactory.getLog(BUNDLE_ID).error("", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * @param configuration the configuration to set
	 */
	public void setConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * @return the configuration
	 */
	public IConfiguration getConfiguration() {
		return configuration;
	}


	public final void deleteIndex(IFullTextService ftSvc) throws TeamRepositoryException {
		// Relies on setId and setContainer having run; otherwise the delete receives null
		// references.
		ftSvc.delete(getId(), getContainerId());       
	}


	public final URIReference getContainerId() {
		return fContainer;
	}

	public final Reader getContent() {
		return fContent;
	}

	public final URIReference getId() {
		return fId;
	}

	public final String getLanguage() {
		// Always null; no language is reported to the index.
		return null;
	}

	public final String getMeta() {
		return fMeta;
	}

	public final String getName() {
		return fName;
	}

	public final String getTags() {
		return fTags;
	}

	public final UUID getContainerContext() {
		// Always null; only getContext carries a context UUID.
		return null;
	}

	public final UUID getContext() {
		return fContext;
	}

	public final long getModified() {
		return fModified;
	}

	/**
	 * Same value as getModified, but subclasses may override this one.
	 */
	public long modified() {
		return fModified;
	}

	//DEBUG
	static boolean TRACE = false;
	/**
	 * getCanonicalName returns null for anonymous and local classes, and the trace prefix then
	 * prints "null".
	 */
	String type = this.getClass().getCanonicalName();

	private void trace(String attr, String s) {
		System.out.println("\nIA:" + type + ":" + attr + " - " + s);
	}

	private final void traceContent(Reader content) {
		try {
			final int BUFSIZE = 1024;
			char[] cb = new char[BUFSIZE];
			int nRead = 0;
			StringBuilder sb = new StringBuilder();
			// Reads in 1024-char chunks and keeps looping only while a read fills the whole
			// buffer. For example, 2500 buffered chars give reads of 1024, 1024 and 452, and then
			// the loop stops.
			do {
				nRead = content.read(cb);
				if (nRead > 0)
					sb.append(cb, 0, nRead);
			}
			while (nRead == BUFSIZE);
			trace("content", sb.toString());
		}
		catch(Exception e) {
			trace("!!readError!!", e.toString());
		}
		try {
			// Rewinds the reader so the indexer can read the content from the start after tracing.
			// A reader without reset support throws here, and that is only traced.
			content.reset();
		}
		catch (Exception e) {
			trace("!!resetContentError!!", e.toString());
		}
	}

	protected final void setContent(Reader content) {
		fContent = content;
		if (TRACE)
			traceContent(content);
	}
	//END DEBUG

	protected final void setMeta(String meta) {
		fMeta = meta;
		if (TRACE)
			trace("meta", meta);
	}

	protected final void setName(String name) {
		fName = name;
		if (TRACE)
			trace("name", name);
	}

	protected final void setTags(String tags) {
		fTags = tags;
		if (TRACE)
			trace("tags", tags);
	}


	protected final void setContainer(URIReference container) {
		fContainer = container;
		if (TRACE)
			trace("container", container.toString());
	}

	/**
	 * Fetches the complete item first, because the location and item type come from its full
	 * state. Configuration-aware items get a state location, which names a specific state; other
	 * items get an item location. A repository failure is logged and leaves fId unchanged.
	 */
	protected final void setId(String name, String details, IItem item) {
		try {
			item = ensureFullState(item);
			URI uri = null;
			if (item instanceof IConfigurationAwareItem) {
				uri = Location.stateLocation(item, null).toRelativeUri();
			} else {
				uri = Location.itemLocation(item, null).toRelativeUri();
			}
			IItemType itemType = item.getItemType();
			// For example, a namespace "ns" and a type name "Plan" give the type string "ns.Plan".
			String type = itemType.getNamespaceURI() + DOT + itemType.getName();
			setId(name, details, type, uri);
		} catch (TeamRepositoryException e) {
			log.error("failed to set id for fulltext index", e);
		}
	}

	protected final void setId(String name, String details, String type, URI uri) {
		// A null details value becomes an empty string in the reference.
		fId = new URIReference(name, details == null ? EMPTY : details, type, uri);
		if (TRACE)
			trace("id", fId.toString());
	}
	
	protected final void setContext(UUID aContext) {
		fContext = aContext;
		if (TRACE)
			trace("context", aContext.getUuidValue());
	}

	protected final void setModified(long modified) {
		fModified = modified;
		if (TRACE)
			trace("modified", (new Date(modified)).toString());
	}

	protected final String toIndexableString(IContentService service, IContent content)throws TeamRepositoryException  {
	    return toIndexableString(service, content, false);
	}

	/**
	 * Null content returns null without calling the service. A ContentNotFound is rethrown unless
	 * allowMissing is true, in which case null is returned. The bytes are decoded with the
	 * content's own character encoding.
	 */
	protected final String toIndexableString(IContentService service, IContent content, boolean allowMissing)
			throws TeamRepositoryException {

	    if (content == null)
			return null;
		
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            service.retrieveContent(content, stream);
        } catch(ContentNotFound e){
            if (!allowMissing){
                throw e;
            } else {
                return null;
            }
        }
        try {
    		return new String(stream.toByteArray(), content.getCharacterEncoding());
        } catch (UnsupportedEncodingException e){ // should never happen
        	throw new TeamRepositoryException(e);
        }
	}
	
	/**
	 * Fetches each non-null handle and silently skips contributors that fail to load. For each one
	 * it appends the user id and the name, each followed by a space, so two users give "u1 Ann u2
	 * Bob ". Meta is set only when at least one contributor resolved; otherwise the earlier meta
	 * is kept.
	 */
	protected void setMetaWithContributors(IContributorHandle...handles){
		StringBuilder sb = new StringBuilder();
		for (IContributorHandle handle : handles) {
			if (handle != null){
				IContributor contributor = null;
				try {
					contributor = (IContributor) getRepositoryItemService().fetchItem(handle, null);
				} catch (TeamRepositoryException e) {
					contributor = null;
				}
				if (contributor != null){
					sb.append(contributor.getUserId());
					sb.append(" ");
					sb.append(contributor.getName());
					sb.append(" ");
				}
			}
		}
		if (sb.length() > 0){
			setMeta(sb.toString());	
		}
	}
	
	/**
	 * For example, id 42 and name "Plan" give "42:Plan".
	 */
	protected final String createURIName(int id, String name) {
        return Integer.toString(id) + NAME_TOKEN_DELIMITER + name;
    }


	protected final IRepositoryItemService getRepositoryItemService(){
		return service;	
	}
	
	protected final IContentService getContentService(){
		return contentService;	
	}
	
	protected final IQualityApprovalService getQualityApprovalService(){
		return qualityApprovalService;	
	}
	
	protected final IQualityManagerConfigurationExecutionService getConfigurationManagementExecutionService(){
		return qmConfigurationExecutionService;	
	}
	/**
	 * Returns an IItem that will be in full state
	 */
	protected final IItem ensureFullState(IItemHandle item) throws TeamRepositoryException {
		// Fetches with the COMPLETE profile, so every property is loaded even when a full item is
		// passed in.
		return getRepositoryItemService().fetchItem(item, IRepositoryItemService.COMPLETE);
	}
}
