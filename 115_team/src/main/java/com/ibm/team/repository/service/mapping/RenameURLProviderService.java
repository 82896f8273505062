package com.ibm.team.repository.service.mapping;

import com.ibm.team.jfs.app.util.renameurlprovider.URLCategory;
import com.ibm.team.jfs.app.util.renameurlprovider.URLPrefixProviderUtil;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.mapping.nls.Messages;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A service to list URLs participating in the "Server Rename" scenario
 */
public class RenameURLProviderService extends AbstractRenameURLProviderService implements IRenameURLProviderService {

    private static final String ERROR_NOT_ON_JTS = "RenameURLProviderService.DoesNotRunOnJTS"; //$NON-NLS-1$
    private static final String TEXT_HTML = "text/html"; //$NON-NLS-1$

    @Override
    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // The permission check comes before any URL gathering, so a denied caller causes no
            // work and sees no URL data.
            assertJazzAdminPermission();
        } catch (PermissionDeniedException e1) {
            responsePermissionDenied(response, e1);
            return;
        }
        // Built fresh for each request from the public URL; the helper methods inherited from the
        // base class depend on it being set here.
        prefixUtil = new URLPrefixProviderUtil(this.getPublicRepositoryURL());
        IServerDescriptionService serverDescriptionService = getServerDescriptionService();
        // This listing is refused on the Jazz Team Server itself, which gets a 501 response.
        if( serverDescriptionService.isThisJazzTeamServer() ) {
            responseCommandDoesNotRunOnJTS(response);
            return;
        }

        // Any failure in these steps, including one from a contributed handler, aborts the whole
        // response with a 500 rather than returning a partial list.
        try {
            /*
             * Add contributed affected URLs
             */
            prefixUtil.addUrls(URLCategory.AFFECTED, getAffectedUrlInfo());

            /*
             * Add contributed additional URLs
             */
            prefixUtil.addUrls(URLCategory.ADDITIONAL, getAdditionalUrlInfo());

            /*
             * Add any potential URLs
             */
            prefixUtil.addUrls(URLCategory.POTENTIAL, getPotentialUrlInfo());

            /*
             * Invoke each of the contributor extensions and assimilate the amalgamated URLs
             */
            List<IRenameComponentURLHandler> handlers = RenameComponentURLExtensionRegistryReader.INSTANCE.getRenameComponentURLHandlers();
            // Contributions from each handler are added after the built-in URLs of the same
            // category.
            for (IRenameComponentURLHandler handler : handlers) {
                // Fetch and add the contributed ADDITIONAL URLs
                prefixUtil.addUrls(URLCategory.ADDITIONAL, handler.getAdditionalURLContributions());

                // Fetch and add the contributed AFFECTED URLs
                prefixUtil.addUrls(URLCategory.AFFECTED, handler.getAffectedURLContributions());

                // Fetch and add the contributed POTENTIAL URLs
                prefixUtil.addUrls(URLCategory.POTENTIAL, handler.getPotentialURLContributions());
            }
        } catch (Exception e) {
            getLog().error(e.getMessage(), e);
            // The error body is HTML, while a successful response is RDF/XML.
            response.setContentType(TEXT_HTML);
            response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
            serializeError(request, response, e, 500);
            return;
        }

        // Add the server configuration URLs last
        prefixUtil.addUrls(URLCategory.ADDITIONAL, getConfigurationURLs());

        // Prepare the response
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/rdf+xml"); //$NON-NLS-1$
        response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$

        // The helper is cleared only on this success path; the early returns above leave it
        // holding the previous request's data.
        response.getWriter().write(prefixUtil.toXmlString());

        // Nullify the prefix map to free up memory
        prefixUtil = null;
    }

    /**
     * INTERNAL Render a 501 (Not Implemented)
     * @param response the HttpServletResponse
     * @throws IOException
     */
    private void responseCommandDoesNotRunOnJTS(HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, Messages.getClientString(ERROR_NOT_ON_JTS));
    }

    /**
     * INTERNAL Render a 403 (Permission Denied)
     * @param response the HttpServletResponse
     * @param exception the exception to represent the permission denied condition
     * @throws IOException
     */
    private void responsePermissionDenied(HttpServletResponse response, PermissionDeniedException exception) throws IOException {
        response.sendError(HttpServletResponse.SC_FORBIDDEN, exception.getLocalizedMessage());
    }
}
