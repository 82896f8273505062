package com.ibm.rqm.planning.service.internal.rest;

import com.ibm.rqm.common.service.http.util.HTTPUtil;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.model.Attachment;
import com.ibm.rqm.planning.common.model.query.BaseAttachmentQueryModel;
import com.ibm.rqm.planning.common.web.rest.dto.AttachmentDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.service.integration.AttachmentUtilService;
import com.ibm.rqm.planning.service.integration.IAttachmentUtilService;
import com.ibm.rqm.planning.service.integration.error.factory.OSLCErrorMessageBuilderFactory;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.ILocationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This service exposes a set of operations needed to manage attachments.
 * 
 */
public final class AttachmentRestService extends TeamRawService implements
		IAttachmentRestService {

	/**
	 * Batch actions applied to the attachments named by the <tt>ids</tt>
	 * request parameter.
	 */
	private enum ActionCommand {

		ARCHIVE {
			@Override
			protected IAttachment doAction(IAttachment attachment)
					throws TeamRepositoryException {
				return service.archive(attachment);
			}
		},
		RESTORE {
			@Override
			protected IAttachment doAction(IAttachment attachment)
					throws TeamRepositoryException {
				return service.getService(IAttachmentUtilService.class)
						.doArchive(attachment, false);
			}
		};

		/**
		 * Enum constants are shared by every request, so this field holds whichever service was
		 * assigned last. Callers must call service() immediately before run().
		 */
		protected AttachmentRestService service;

		/**
		 * To assign the appropriate service
		 * 
		 * @param service
		 *            - the given service offering I/O.
		 * @return - the current enum instance.
		 */
		public ActionCommand service(AttachmentRestService service) {
			this.service = service;
			return this;
		}

		/**
		 * Applies the action to every attachment named in the request and
		 * writes the resulting attachments to the response.
		 * @param request the mandatory {@link HttpServletRequest} service request
		 * @param response the mandatory {@link HttpServletResponse} service response
		 * @throws TeamRepositoryException is thrown in case of a data issue
		 */
		public void run(HttpServletRequest request,
				HttpServletResponse response) throws TeamRepositoryException {
			try {
				// With no ids parameter nothing is processed and nothing is written. A malformed
				// id makes UUID.valueOf throw out of run. Ids whose fetch returns null are
				// skipped, and a repeated id is acted on once per occurrence.
				String[] attachmentItemIds = request.getParameterValues("ids");
				List<IAttachment> attachments = new ArrayList<IAttachment>();
				if (attachmentItemIds != null) {
					for (String attachmentItemId : attachmentItemIds) {
						UUID itemId = UUID.valueOf(attachmentItemId);
						IAttachment attachment = service.getAttachment(itemId);
						if (attachment != null) {
							attachment = this.doAction(attachment);
							attachments.add(attachment);
						}
					}
					// The result is written only when the ids parameter was present. It holds one
					// entry per attachment that was found, in request order.
					AttachmentUtilService.writeResult(response,
							attachments.toArray(new IAttachment[attachments
									.size()]));
				}
			} catch (IOException e) {
				// The IOException is wrapped so that perform_POST reports it as a 500.
				throw new TeamRepositoryException(e);
			}
		}

		protected abstract IAttachment doAction(IAttachment attachment)
				throws TeamRepositoryException;

	}

	protected static Log log = LogFactory.getLog(AttachmentRestService.class);
	/*
	 * Service and http request constants
	 */
	private static final String IF_MODIFIED_SINCE = "If-Modified-Since";
	private static final String ISO_8859_1 = "iso-8859-1";
	private static final String CONTENT_LENGTH = "Content-Length";
	private static final String UTF8 = "UTF-8";
	private static final String archiveAPI = "archive";
	private static final String restoreAPI = "restore";
	/** the default project area when no context supplied */
	public static final String DEFAULT_PROJECT_AREA_ALIAS = "Quality+Manager";
	private String defaultProjectAreaId;

	/*
	 * Some more service and http request constants
	 */
	private static final String CONTENT_DISPOSITION = "Content-Disposition";
	private static final String ATTACHMENT_CONTENT_DISPOSITION_PREAMBLE = "attachment; filename=";
	private static final String ATTACHMENT_CONTENT_TYPE = "application/octet-stream";
	private static final String DOWNLOAD_CANCELLED_MSG = "IOException; download may have been cancelled by user.";
	private static final String LAST_MODIFIED = "Last-Modified";
	private static final String TEXT_HTML_CONTENT_TYPE = "text/html";

	/*
	 * The usage string.
	 */
	private static final String USAGE_MSG = "<html><body>Usage "
			+ "/com.ibm.rqm.planning.service.internal.rest."
			+ "IAttachmentRestService/_s" + "</body></html>";

	/*
	 * Repository services used.
	 */
	public IAttachmentUtilService getAttachmentUtilService() {
		return getService(IAttachmentUtilService.class);
	}

	/**
	 * <p>
	 * Handles the archive and restore actions and, for any other URI, passes
	 * the request on to the attachment utility service in the context of the
	 * resolved project area.
	 * </p>
	 * 
	 * @param uri
	 *            - and optional <tt>String</tt> request parameter.
	 * @param request
	 *            - the mandatory {@link HttpServletRequest} to offer the
	 *            I/O.
	 * @param response
	 *            - the mandatory {@link HttpServletResponse} to offer the
	 *            I/O.
	 * @throws IOException
	 *             - in case of a network or other low level data issue.
	 */
	@Override
	public void perform_POST(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		try {
			IRepositoryItemService rsvc = getService(IRepositoryItemService.class);

			// Archive and restore are handled here before any project area is resolved, so they
			// never read projectId or projectAlias.
			if (archiveAPI.equals(uri)) {
				ActionCommand.ARCHIVE.service(this).run(request, response);
				return;
			} else if (restoreAPI.equals(uri)) {
				ActionCommand.RESTORE.service(this).run(request, response);
				return;
			} else {
				String projectId = request.getParameter("projectId");
				String projectAlias = request.getParameter("projectAlias");
				if (projectAlias != null && projectAlias.length() > 0) {
				    projectAlias = URLEncoder.encode(projectAlias, UTF8);
			        // replace the + for spaces
			        projectAlias = projectAlias.replaceAll(" ", "+");
				}
				// The alias lookup runs when an alias is given without a projectId, and also
				// whenever projectId is the empty string, whatever the alias holds.
				if ((projectAlias != null && projectId == null) || "".equals(projectId)) {
					IProjectAliasService projectAliasService = getService(IProjectAliasService.class);
					IProjectAreaHandle hProject = projectAliasService
							.getProjectAreaByAlias(projectAlias);
					projectId = rsvc.fetchItem(hProject, null).getItemId()
							.getUuidValue();
				}
				// No project parameter resolved a project, so the cached id of the default alias
				// is used instead.
				if (projectId == null) {
					projectId = getDefaultProjectAreaId();
				}
				getService(IAttachmentUtilService.class).handleWithParam(
						getProjectArea(projectId), null, false, request,
						response, true, new OSLCErrorMessageBuilderFactory());
				return;
			}
		} catch (IPermissionService.PermissonNotGrantedException p) {
			log.error(p.getMessage());
			log.debug(p);
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		} catch (TeamRepositoryException e) {
			log.error(e.getMessage());
			log.debug(e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	private IItemHandle createItemHandle(IItemType itemType, String uuidValue) {
		UUID itemId = UUID.valueOf(uuidValue);
		return itemType.createItemHandle(itemId, null);
	}

	private IProjectAreaHandle getProjectArea(String projectAreaItemId) {
		return (IProjectAreaHandle) createItemHandle(IProjectArea.ITEM_TYPE,
				projectAreaItemId);
	}

	private String getDefaultProjectAreaId() throws TeamRepositoryException {
		// The default id is resolved once per service instance and then cached. If the lookup
		// throws, the field stays null and the next call tries again.
		if (defaultProjectAreaId == null) {
			IProjectAliasService projectAliasService = getService(IProjectAliasService.class);
			IProjectAreaHandle hProject = projectAliasService
					.getProjectAreaByAlias(DEFAULT_PROJECT_AREA_ALIAS);
			defaultProjectAreaId = getService(IRepositoryItemService.class)
					.fetchItem(hProject, null).getItemId().getUuidValue();
		}
		return defaultProjectAreaId;
	}

	/**
	 * <p>
	 * Implement the downloading of attachments. The attachment is identified
	 * by the request URI, either directly by its item id or by resolving the
	 * request URL as a repository location.
	 * </p>
	 * 
	 * @param uri
	 *            - the mandatory <tt>String</tt> request URI.
	 * @param request
	 *            - the mandatory {@link HttpServletRequest} to offer the
	 *            I/O.
	 * @param response
	 *            - the mandatory {@link HttpServletResponse} to offer the
	 *            I/O.
	 * @throws IOException
	 *             - in case of a network or other low level data issue.
	 */
	@Override
	public void perform_GET(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// First try the URI as the attachment's item id
		UUID attachmentItemId = null;
		try {
			// A malformed item id throws IllegalArgumentException. It is only logged, so the
			// URL-based lookup below gets a chance.
			attachmentItemId = UUID.valueOf(uri);
		} catch (IllegalArgumentException e) {
			log.error(e.getMessage());
			log.debug(e);
		}
		if (attachmentItemId == null) {
			try {
				Location location = Location.location(new java.net.URI(
						request.getRequestURL().toString()));
				if (location != null) {
					IItemHandle handle = null;
					// Absolute named locations need the location service to find the item. Other
					// locations carry the item handle themselves.
					if (location.isAbsolute() && location.isNamed()) {
						ILocationService locService = getService(ILocationService.class);
						IItem item = locService.resolveItem(location,
								null);
						handle = item.getItemHandle();
					} else {
						handle = location.getItemHandle();
					}
					// Only attachment handles are accepted. A URL naming any other item type ends
					// on the usage page.
					if (handle instanceof IAttachmentHandle) {
						attachmentItemId = handle.getItemId();
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage());
				log.debug(e);
			}
		}

		if (attachmentItemId == null) {
			printUsagePage(response);
			return;
		}

		IContentService contentService = (IContentService) getService(IContentService.class);
		IAttachment attachment = null;
		try {
			attachment = this.getAttachment(attachmentItemId);
			IPermissionService permissionService = getService(IPermissionService.class);
			// Read access is checked on the attachment's project area before any header or content
			// is written.
			permissionService.assertReadAccess(attachment.getProjectArea().getItemId().getUuidValue());
			long clientsCacheDate = request.getDateHeader(IF_MODIFIED_SINCE);
			// HTTP dates carry whole seconds, so one second of slack is allowed. For example,
			// modified at 10:00:00.750 against a header of 10:00:00 gives a 750 ms difference,
			// which is within 1000, so the answer is 304. Without the header getDateHeader returns
			// -1, and the limit becomes 999 ms after the epoch.
			if (attachment.modified().getTime() <= clientsCacheDate + 1000) {
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			} else {
				String queryString = request.getQueryString();
				doDownload(contentService, attachment, response, queryString,
						request);
			}
		} catch (PermissionDeniedException deniedException) {
			log.error(deniedException.getMessage());
			log.debug(deniedException);
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		} catch (TeamRepositoryException e) {
			// A download failure reported by doDownload also ends here as a 400 carrying its
			// message.
			log.error(e);
			ServerHttpUtil.sendError(
					response,
					HttpServletResponse.SC_BAD_REQUEST,
					Messages.getClientString("Planning_AttachmentRestService_2",
							new Object[] { e.getMessage() }));
		}
	}

	/**
	 * Performs full download of an {@link IAttachment} and its
	 * {@link IContent} (sub-method of <tt>perform_GET</tt>) .
	 * 
	 * @param contentService
	 *            - the mandatory {@link IContentService} to offer content
	 *            manipulation utilities.
	 * @param attachment
	 *            - the mandatory <tt>IAttachment</tt> to offer the
	 *            <tt>IContent</tt> source retrieve.
	 * @param response
	 *            - the mandatory {@link HttpServletResponse} to offer the
	 *            I/O.
	 * @param queryString
	 *            - and optional <tt>String</tt> request parameter.
	 * @param request
	 *            - the mandatory {@link HttpServletRequest}, used to detect
	 *            the browser.
	 * 
	 */
	public void doDownload(IContentService contentService,
			IAttachment attachment, HttpServletResponse response,
			String queryString, HttpServletRequest request)
			throws TeamRepositoryException {
		try {
			IContent content = attachment.getContent();
			String contentType = ATTACHMENT_CONTENT_TYPE; // default

			response.setContentType(contentType);
			String lengthString = new String(Long.toString(
					content.getRawLength()).getBytes(UTF8), UTF8);
			response.setHeader(CONTENT_LENGTH, lengthString);
			// The int cast keeps only lengths up to Integer.MAX_VALUE. The Content-Length header
			// set above carries the full long value.
			response.setContentLength((int) content.getRawLength());
			String fileName;
			// Non-Firefox clients get the name URL-encoded, so "é" becomes "%C3%A9" and a space
			// becomes "+". Firefox gets the UTF-8 bytes reread as ISO-8859-1, one char per byte,
			// so "é" becomes the two chars "Ã©".
			if (!HTTPUtil.isFirefox(request)) {
				fileName = URLEncoder.encode(new String(attachment.getName()
						.getBytes(UTF8), UTF8), UTF8);
			} else {
				fileName = new String(attachment.getName().getBytes(UTF8),
						ISO_8859_1);
			}

			StringBuilder build = new StringBuilder(
					ATTACHMENT_CONTENT_DISPOSITION_PREAMBLE);
			build.append("\"");
			build.append(fileName);
			build.append("\"");

			response.setHeader(CONTENT_DISPOSITION, build.toString());
			long lastModifiedTime = attachment.modified().getTime();
			response.setDateHeader(LAST_MODIFIED, lastModifiedTime);

			// Content is streamed last because headers can no longer change once the body starts.
			contentService.retrieveContent(content, response.getOutputStream());
		} catch (IOException e) {
			// The IOException is turned into a repository exception, so perform_GET answers with
			// 400.
			throw new TeamRepositoryException(Messages.getClientString(
					"Planning_AttachmentRestService_3",
					new Object[] { DOWNLOAD_CANCELLED_MSG, e.getMessage() }));
		}
	}

	/**
	 * Writes out the usage string text, when the <tt>GET</tt> URI couldn't be
	 * resolved (sub-method of <tt>perform_GET</tt>) .
	 * 
	 * @param response
	 *            - the mandatory {@link HttpServletResponse} to offer the
	 *            I/O.
	 * @throws IOException
	 *             - in case of a network or other low level data issue.
	 */
	private void printUsagePage(HttpServletResponse response)
			throws IOException {
		response.setContentType(TEXT_HTML_CONTENT_TYPE);
		// USAGE_MSG is plain ASCII, so its char count equals its byte length.
		response.setContentLength(USAGE_MSG.length());
		response.getWriter().write(USAGE_MSG);
	}

	/**
	 * @inheritDoc
	 * 
	 */
	public IAttachment save(IAttachment workingCopy)
			throws TeamRepositoryException {
		return this.getService(IAttachmentUtilService.class).save(workingCopy);
	}

	public IAttachment archive(IAttachment workingCopy)throws TeamRepositoryException {
		return this.getService(IAttachmentUtilService.class).archive(workingCopy);
	}
	
	public void delete(IAttachmentHandle attachment) throws TeamRepositoryException {
		getService(IRepositoryItemService.class).deleteItemInTxn(attachment);
	}

	/**
	 * @inheritDoc
	 * 
	 */
	public IAttachment getAttachment(UUID attachmentItemId)throws TeamRepositoryException {
		IAttachmentHandle attachmentHandle = (IAttachmentHandle) IAttachment.ITEM_TYPE.createItemHandle(
				attachmentItemId, null);
		return (IAttachment) getService(IRepositoryItemService.class)
				.fetchItem(attachmentHandle, null);
	}

	/**
	 * @inheritDoc
	 * 
	 */
	public IAttachment createAttachment(String name, String description,
			IContent content, String projectAreaItemId)
			throws TeamRepositoryException {
		return this.getAttachmentUtilService().createAttachment(name, description,
				content, projectAreaItemId, "");
	}

	/**
	 * @inheritDoc
	 * 
	 */
	public IAttachment createAttachment2(String name, String description,
			IContent content, String projectAreaName)
			throws TeamRepositoryException {

		// The new item is filled on its working copy, and only the saved copy returned by save is
		// handed back.
		IAttachment attachment = (Attachment) IAttachment.ITEM_TYPE.createItem();
		IAttachment workingCopy = (Attachment) attachment.getWorkingCopy();

		workingCopy.setContent(content);
		workingCopy.setCreationDates(new Timestamp(System.currentTimeMillis()));
		workingCopy.setCreators(getAuthenticatedContributor());
		workingCopy.setNames(name);
		workingCopy.setDescription(description);

		// This is null when no project area has that name, and the null is then set on the working
		// copy.
		IProjectAreaHandle projectAreaHandle = getProjectAreaByName(projectAreaName);

		// Set the project area:
		workingCopy.setProjectAreas(projectAreaHandle);

		return save(workingCopy);
	}

	/**
	 * Resolves the "target" project area
	 * 
	 * @param projectAreaName
	 *            the name of the <tt>IProjectArea</tt> to look up.
	 * @return the project area to contribute to the attachment (may resolve to
	 *         <tt>null</tt>)
	 * @throws TeamRepositoryException
	 *             is thrown in case of any repo service call failure
	 */
	protected IProjectArea getProjectAreaByName(String projectAreaName)
			throws TeamRepositoryException {

		if (projectAreaName != null) {

			// Build the query:
			BaseProjectAreaQueryModel.ProjectAreaQueryModel pquery = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
			IItemQuery query = (IItemQuery) IItemQuery.FACTORY
					.newInstance(pquery);
			query.filter(pquery.name()._eq(query.newStringArg()));

			// Only one result is requested. If several project areas share the name, the first one
			// returned is used.
			IItemQueryPage page = getService(IQueryService.class).queryItems(
					query, new Object[] { projectAreaName }, 1);

			@SuppressWarnings("unchecked")
			List<IItemHandle> itemHandles = page.getItemHandles();

			if (itemHandles.size() > 0) {
				return (IProjectArea) getService(IRepositoryItemService.class)
						.fetchItem(itemHandles.get(0), null);
			}
		}

		return null;

	}

	/**
	 * Creates {@linkplain IQueryService} query's {@link IItemQuery#FACTORY} on
	 * an {@link IAttachment}. The model matches given attachment's
	 * {@link IAttachment#getId()} value.
	 * 
	 * @return the wanted {@link IItemQuery#FACTORY}
	 * @throws TeamRepositoryException
	 *             is thrown in case of any repo service call failure
	 */
	@SuppressWarnings({ "unchecked" })
	private IItemQuery createAttachmentByIdQuery()
			throws TeamRepositoryException {
		BaseAttachmentQueryModel.AttachmentQueryModel model = BaseAttachmentQueryModel.AttachmentQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		IPredicate predicate = model.id()._eq(query.newIntegerArg());
		query.filter(predicate);
		return query;
	}

	/**
	 * Creates {@linkplain IQueryService} query's {@link IItemQuery#FACTORY} on
	 * an {@link IAttachment}. The model matches the item id of the given
	 * attachment's project area.
	 * 
	 * @return the wanted {@link IItemQuery#FACTORY}
	 * @throws TeamRepositoryException
	 *             is thrown in case of any repo service call failure
	 */
	@SuppressWarnings({ "unchecked" })
	private IItemQuery createAttachmentByIdProjectArea()
			throws TeamRepositoryException {
		BaseAttachmentQueryModel.AttachmentQueryModel model = BaseAttachmentQueryModel.AttachmentQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		IPredicate predicate = model.projectArea2().itemId()._eq(query.newUUIDArg());
		query.filter(predicate);
		return query;
	}

	/**
	 * Creates {@linkplain IQueryService} query's {@link IItemQuery#FACTORY} on
	 * an {@link IAttachment}. The model matches given attachment's
	 * {@link IAttachment#getExternalId()} value.
	 * 
	 * @return the wanted {@link IItemQuery#FACTORY}
	 * @throws TeamRepositoryException
	 *             is thrown in case of any repo service call failure
	 */
	@SuppressWarnings({ "unchecked" })
	private IItemQuery createAttachmentByExternalIdQuery()
			throws TeamRepositoryException {
		BaseAttachmentQueryModel.AttachmentQueryModel model = BaseAttachmentQueryModel.AttachmentQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		IPredicate predicate = model.externalId()._eq(query.newStringArg());
		query.filter(predicate);
		return query;
	}

	/**
	 * @see IAttachmentRestService#findAttachmentById(String)
	 */
	public IAttachmentHandle findAttachmentById(String id)
			throws TeamRepositoryException {
		IQueryService queryService = getService(IQueryService.class);
		// A non-numeric id throws NumberFormatException here. At most 512 matches are fetched and
		// only the first is returned.
		Object[] queryParams = new Object[] { Integer.valueOf(id).intValue() };
		IItemQueryPage queryPage = queryService.queryItems(
				createAttachmentByIdQuery(), queryParams,
				512);
		if (queryPage.getResultSize() == 0) {
			return null;
		}

		@SuppressWarnings("unchecked")
		List<? extends IAttachmentHandle> handleList = queryPage
				.getItemHandles();
		return handleList.get(0);
	}

	/**
	 * @see IAttachmentRestService#findAttachmentsByProjectArea(String)
	 */
	public IAttachmentHandle[] findAttachmentsByProjectArea(String projectAreaUUID)
			throws TeamRepositoryException {
		IQueryService queryService = getService(IQueryService.class);
		Object[] queryParams = new Object[] { UUID.valueOf(projectAreaUUID) };
		IItemQueryPage queryPage = queryService.queryItems(
				createAttachmentByIdProjectArea(), queryParams,
				512);
		if (queryPage.getResultSize() == 0) {
			// No match gives null, not an empty array.
			return null;
		}

		@SuppressWarnings("unchecked")
		List<? extends IAttachmentHandle> handleList = queryPage
				.getItemHandles();
		List<IAttachmentHandle> allHandles = new ArrayList<IAttachmentHandle>(handleList);
		// Pages of 512 are fetched until none remain. For example, 1200 attachments take the first
		// query plus two fetches, giving 512 + 512 + 176.
		while (queryPage.hasNext()) {
			queryPage = (IItemQueryPage) queryService.fetchPage(
					queryPage.getToken(), queryPage.getNextStartPosition(), 512);
			@SuppressWarnings("unchecked")
			List<? extends IAttachmentHandle> nextHandles = queryPage
					.getItemHandles();
			allHandles.addAll(nextHandles);
		}
		return allHandles.toArray(new IAttachmentHandle[allHandles.size()]);
	}

	/**
	 * @see IAttachmentRestService#findAttachmentByExternalId(String)
	 */
	public IAttachmentHandle findAttachmentByExternalId(String externalId)
			throws TeamRepositoryException {
		IQueryService queryService = getService(IQueryService.class);
		Object[] queryParams = new Object[] { externalId };
		IItemQueryPage queryPage = queryService
				.queryItems(createAttachmentByExternalIdQuery(), queryParams,
						512);
		// No match gives null. Otherwise only the first handle is returned.
		if (queryPage.getResultSize() == 0) {
			return null;
		}

		@SuppressWarnings("unchecked")
		List<? extends IAttachmentHandle> handleList = queryPage
				.getItemHandles();
		return handleList.get(0);
	}

	/**
	 * Factory to transform a list of IAttachment to DTOs
	 * 
	 * @param attachments
	 *            list of attachments
	 * @returns list of DTOs
	 */
	private List<AttachmentDTO> toAttachmentDTOs(
			List<IAttachment> attachments) throws TeamRepositoryException {

		List<AttachmentDTO> attachmentDtos = new ArrayList<AttachmentDTO>();

		// An empty input yields an empty list, never null.
		if (attachments.size() > 0) {
			for (IAttachment attachment : attachments) {
				attachmentDtos.add(toAttachmentDTO(attachment));
			}
			return attachmentDtos;
		} else {
			return attachmentDtos;
		}
	}

	/**
	 * Factory to transform an IAttachment to a DTO
	 * 
	 * @param attachment
	 *            the attachment
	 * @returns the DTO
	 */
	private AttachmentDTO toAttachmentDTO(IAttachment attachment)
			throws TeamRepositoryException {

		AttachmentDTO _dto = RestFactory.eINSTANCE.createAttachmentDTO();

		_dto.setItemId(attachment.getItemId().getUuidValue());
		_dto.setName(attachment.getName());
		_dto.setDescription(attachment.getDescription());
		_dto.setId(attachment.getId());
		_dto.setArchived(attachment.isArchived());
		// Dates are sent as strings of milliseconds since the epoch.
		_dto.setModified(Long.toString(attachment.modified().getTime()));

		// get DTO accounts from handles
		IContributorHandle contHandle = attachment.getCreator();
		// Creator and modifier are each fetched only when a handle is present, so either may be
		// left unset on the DTO.
		if (contHandle != null) {
			IContributor cont = (IContributor) getService(
					IRepositoryItemService.class).fetchItem(contHandle, null);
			_dto.setCreator(ContributorDTOManager.getInstance().getContributorDTO(cont));
		}

		contHandle = attachment.getModifiedBy();
		if (contHandle != null) {
			IContributor cont = (IContributor) getService(
					IRepositoryItemService.class).fetchItem(contHandle, null);
			_dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(cont));
		}

		_dto.setCreationDate(Long.toString(attachment.getCreationDate()
				.getTime()));

		// The content length is set only for attachments that have content.
		if (attachment.getContent() != null) {
			_dto.setContentLength(attachment.getContent().getRawLength());
		}

		return _dto;
	}

}
