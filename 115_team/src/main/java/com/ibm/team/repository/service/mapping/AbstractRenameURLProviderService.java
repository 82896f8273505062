package com.ibm.team.repository.service.mapping;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.http.HttpMethodNotAllowedException;
import com.ibm.team.jfs.app.util.renameurlprovider.URLInfo;
import com.ibm.team.jfs.app.util.renameurlprovider.URLPrefixProviderUtil;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.mapping.nls.Messages;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;

/**
 * Common functions for services providing a list of URL prefixes
 *
 */
public abstract class AbstractRenameURLProviderService extends TeamRawService {

    protected static final String NLS_FRIEND_ENTRY_DESCRIPTION = "ServerRenameCommon.FriendEntry";			//$NON-NLS-1$
    protected static final String NLS_ServerRenameCommon_PotentialUrlMapping = "ServerRenameCommon.PotentialUrlMapping"; //$NON-NLS-1$
    public static final String DESCRIPTION_ALTERNATE_URL = "AbstractRenameURLProviderService.AlternateURLDescription"; //$NON-NLS-1$

    /**
     * Set only at the start of each GET by the subclass; helper methods that read it fail with a
     * NullPointerException before that point and after it is cleared at the end of the request.
     * Being an instance field, it is shared by concurrent requests on the same service.
     */
    protected URLPrefixProviderUtil prefixUtil = null;

    /**
     * INTERNAL - SIMPLY INCLUDED FOR COMPATIBILITY
     */
    @Deprecated
    protected List<String> getAdditionalUrls() {
        // Always empty; subclasses override getAdditionalUrlInfo instead.
        return new ArrayList<>(0);
    }

    /**
     * INTERNAL - SIMPLY INCLUDED FOR COMPATIBILITY
     */
    @Deprecated
    protected List<String> getAffectedUrls() {
        return getFriendsRootservicesUrls();
    }

    /**
     * INTERNAL - SIMPLY INCLUDED FOR COMPATIBILITY
     * Returns a list of URLs derived from the current servers friend configuration.
     *
     * @return a list of URLs derived from the current servers friend configuration.
     * @throws NullPointerException if the current web application context is not a valid server application
     */
    @Deprecated
    protected List<String> getFriendsRootservicesUrls() throws NullPointerException {
        FriendsConfig fc = FriendsConfig.getFriendsConfig();
        // Uses prefixUtil, so this only works while a GET request is in progress.
        return prefixUtil.getFriendsRootservicesUrl(fc, true);
    }

    /**
     * Returns a list of additional {@link URLInfo} URLs.
     * <p>
     * This is an empty list by default.
     * Subclasses may override this method in order to provide additional URLs.
     *
     * @return a list of additional URL info
     * @throws TeamRepositoryException in case of error
     */
    protected List<URLInfo> getAdditionalUrlInfo() throws TeamRepositoryException {
        return new ArrayList<>(0);
    }

    /**
     * Returns a list of potential {@link URLInfo} URLs that can be added as a
     * Public URL Alias entry under some conditions.
     * <p>
     * This method store all known URLs into a set and then
     * automatically calculates which extra anchors should be returned.
     *
     * @see {@link IPotentialURLMappingService#getAllPotentialMappingURLs(Set, String)}.
     * @return a list of potential URL info
     * @throws TeamRepositoryException in case of error
     */
    protected List<URLInfo> getPotentialUrlInfo() throws TeamRepositoryException {
        // Every URL already reported in another category goes into this set so the mapping service
        // can exclude it from the potential list.
        String urlDescription = Messages.getClientString(NLS_ServerRenameCommon_PotentialUrlMapping);
        // First fill in the set with already known URLs
        Set<String> ignoreUrls = new TreeSet<>();
        for (URLInfo urlInfo : getAdditionalUrlInfo()) {
            ignoreUrls.add(urlInfo.getUrl());
        }
        for (URLInfo urlInfo : getAffectedUrlInfo()) {
            ignoreUrls.add(urlInfo.getUrl());
        }
        // Add the configuration URLs as well
        for (URLInfo urlInfo : getConfigurationURLs()) {
            ignoreUrls.add(urlInfo.getUrl());
        }
        // The public URL and the local server URL are excluded as well, since they describe this
        // server itself.
        ignoreUrls.add(getPublicRepositoryURL());
        ignoreUrls.add(getLocalServerURL().replaceAll("\\/$", ""));		// Strip a trailing slash from the local server URL //$NON-NLS-1$ //$NON-NLS-2$
        try {
            // Any failure here, including runtime errors, yields an empty list rather than failing
            // the whole request; the only trace is a stack trace printed to standard error.
            return getPotentialURLMappingService().getAllPotentialMappingURLs(ignoreUrls, urlDescription);
        } catch (Throwable e) {
            e.printStackTrace();
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Returns a list of affected {@link URLInfo} URLs.
     * <p>
     * This defaults to return the list of friends URLs.
     * Subclasses may override this method in order to return a different list of URLs.
     *
     * @return a list of affected URL info
     * @throws TeamRepositoryException in case of error
     */
    protected List<URLInfo> getAffectedUrlInfo() throws TeamRepositoryException {
        // By default the affected URLs are the friend root services URLs, along with their
        // alternate-port forms.
        return getFriendsRootservicesUrlInfo();
    }

    /**
     * Returns a list of {@link URLInfo} URLs derived from the current servers friend configuration.
     *
     * @return a list of URL info
     * @throws NullPointerException if the current web application context is not a valid server application
     */
    protected List<URLInfo> getFriendsRootservicesUrlInfo() throws NullPointerException {
        FriendsConfig fc = FriendsConfig.getFriendsConfig();
        // Needs prefixUtil to be set, which the subclass does at the start of each GET.
        List<String> friendsUrls = prefixUtil.getFriendsRootservicesUrl(fc, true);
        ArrayList<URLInfo> friendsUrlInfo = new ArrayList<>(friendsUrls.size());
        // Each valid friend URL yields one entry, or two when the alternate-port form differs;
        // malformed entries are logged and dropped, so one bad friend never fails the list.
        for (String url : friendsUrls) {
            try {
                // Validate that the friend entry is a valid URL
                new URL(url);
                friendsUrlInfo.add(new URLInfo(url, Messages.getClientString(NLS_FRIEND_ENTRY_DESCRIPTION)));
                // Add an alternate URL for any friend URLs as well
                String altAppUrl = URLPrefixProviderUtil.generateAlternatePortURL(url);
                // Don't add the alt URL if it is the same as the original
                if (!altAppUrl.equals(url)) {
                    // The description names the original friend URL, so the alternate entry can be
                    // traced back to its source.
                    friendsUrlInfo.add(new URLInfo(altAppUrl, NLS.bind(Messages.getClientString(DESCRIPTION_ALTERNATE_URL), url)));
                }
            } catch (MalformedURLException e) {
                getLog().warn(String.format("Malformed URL detected in friend entry: '%s'", url)); //$NON-NLS-1$
                // Ignore malformed URL
            }
        }
        return friendsUrlInfo;
    }

    /**
     * Returns a list of {@link URLInfo} URLs derived from the current servers configuration
     *
     * @return a list of URL info
     */
    protected List<URLInfo> getConfigurationURLs() {
        // Always empty by default; subclasses override this to report URLs from the server
        // configuration.
        return new ArrayList<>();
    }

    /**
     * Process a string containing a list of values.
     * @param value The String value.
     * @param delimiter the delimiter string
     * @return Array of String values.
     */
    public static final String[] getStringArrayFromDelimitedString(String value, String delimiter) {
        // Null or empty input gives an empty array rather than null.
        if (value == null || value.length() == 0)
            return new String[0];

        // The delimiter string is a set of single delimiter characters, not one multi-character
        // separator. Runs of delimiters produce no empty tokens, though a token that is only
        // whitespace becomes an empty string after trimming. For example, "a, b,,c " split on ","
        // gives ["a", "b", "c"].
        StringTokenizer tokenizer = new StringTokenizer(value, delimiter);

        List<String> tokenizedStrings = new ArrayList<>(tokenizer.countTokens());
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            tokenizedStrings.add(token);
        }
        return tokenizedStrings.toArray(new String[tokenizedStrings.size()]);
    }

    /**
     * @return the server description service
     */
    protected IServerDescriptionService getServerDescriptionService() {
        return getService(IServerDescriptionService.class);
    }

    /**
     * Check if the current user has JazzAdmin permission.
     * @throws PermissionDeniedException if the current user isn't JazzAdmin
     */
    protected void assertJazzAdminPermission() throws PermissionDeniedException {
        IPermissionService service = getService(IPermissionService.class);
        // Throws PermissionDeniedException when the caller is not in the JazzAdmins role; returns
        // normally otherwise.
        service.assertPermission("JazzAdmins"); //$NON-NLS-1$
    }

    /**
     * This service is read-only, so POST, PUT and DELETE are not allowed methods.
     */
    @Override
    public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // The exception is thrown only so that serializeError produces the standard error
            // response for a disallowed method.
            throw new HttpMethodNotAllowedException();
        } catch (Exception e) {
            serializeError(request, response, e);
        }
    }

    /**
     * This service is read-only, so POST, PUT and DELETE are not allowed methods.
     */
    @Override
    public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            throw new HttpMethodNotAllowedException();
        } catch (Exception e) {
            serializeError(request, response, e);
        }
    }

    /**
     * This service is read-only, so POST, PUT and DELETE are not allowed methods.
     */
    @Override
    public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            throw new HttpMethodNotAllowedException();
        } catch (Exception e) {
            serializeError(request, response, e);
        }
    }

    /**
     * Utility method to obtain the {@link IPotentialURLMappingService}.
     * @return an instance of the {@link IPotentialURLMappingService}.
     */
    protected IPotentialURLMappingService getPotentialURLMappingService() {
        return getService(IPotentialURLMappingService.class);
    }

}
