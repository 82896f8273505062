package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.AppModeUtil;
import com.ibm.team.jfs.app.auth.IdentityHelper;
import com.ibm.team.jfs.app.auth.IdentityToken;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ILicenseAdminService2;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.provision.AuthHelper;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.oauth.OAuthException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Java REST service that logs the user out and allows all leases held by the user on the server to be released.
 *
 */
public class LogoutRestService extends TeamRawService implements ILogoutRestService{
	private static final String OIDC_LOGOUT_URL = "/jsa?logout=true"; //$NON-NLS-1$
	private static final String OIDC_LOGOUT_URL_AND_LANDING_PAGE = "/jsa?logout=true&landingPage="; //$NON-NLS-1$
	/**
	 * This session attribute carries the final destination between the two OIDC passes. Its
	 * presence is what marks the second pass.
	 */
	private static final String OIDC_MODE_REDIRECTION_URL_ATTRIBUTE = "oidc_mode_final_redirection_url"; //$NON-NLS-1$
	/**
	 * This marker is stored when no redirectURL is given, because a null attribute would look like
	 * the first pass again. A redirectURL equal to this text is treated the same as no redirect.
	 */
	private static final String OIDC_MODE_NOREDIRECTION_URL_ATTRIBUTE = "no_redirection_url"; //$NON-NLS-1$

	private static final String LOGOUT_REST_SERVICE = "/service/com.ibm.team.repository.service.internal.ILogoutRestService"; //$NON-NLS-1$
	private static final String CERTIFICATE_LOGOUT_PAGE = "web/jazz/app/CertificateLogout.html"; //$NON-NLS-1$
	private static final String AUTH_TYPE = "authType"; // $NON-NLS-1$
	private static final String CONSUMER_PARAM = "consumer"; //$NON-NLS-1$
	private static final String EXPIRE_TOKEN_PARAM = "expire-token"; //$NON-NLS-1$
	private static final String ERROR_GETTING_FRIEND = "LogoutRestService.ErrorGettingFriend"; //$NON-NLS-1$
	private static final String ERROR_NO_FRIEND = "LogoutRestService.NoFriend"; //$NON-NLS-1$

	private static final Log LOG = LogFactory.getLog(LogoutRestService.class);

	@Override
    public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		logout(request, response);
	}

	@Override
    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Only the exact value "true" returns the auth type. Any other value, or none, logs the
		// user out.
		if (request.getParameter(AUTH_TYPE) != null && request.getParameter(AUTH_TYPE).equals("true")) {
			getAuthType(request, response);
		} else {
			logout(request, response);
		}
	}

	/*
	 * Called when GET is issued with ?authType=true
	 * Writes the auth type as a JSON object.
	 * If no auth type available, the value is "null"
	 *     
	 */
	private void getAuthType(HttpServletRequest request, HttpServletResponse response) throws IOException{
		// When there is no auth type, the literal text "null" is written, not a JSON null.
		String authType = "null";
		if (request.getAuthType() != null) {
			authType = request.getAuthType();
		} 
		JSONObject json = new JSONObject();
		json.put(AUTH_TYPE, authType);
		response.getWriter().print(json);
	}

	private void logout(HttpServletRequest request, HttpServletResponse response) throws IOException {

		if (AppModeUtil.isOidcEnabled()) {
			// OIDC mode
			/*
			 * Logout is done in two passes when OIDC is enabled:
			 *
			 * a) The request is forwarded to
			 * /jsa?logout=true&landingPage=<this service>
			 * to log out on the OIDC side.
			 *
			 * b) The landing page brings the user back to this service,
			 * where the Jazz part of the logout is done.
			 *
			 */


			HttpSession currentSession = request.getSession();
			Object finalDestination = currentSession.getAttribute(OIDC_MODE_REDIRECTION_URL_ATTRIBUTE);

			if (finalDestination == null) {
				// first part of OIDC mode logout


				//Determine final destination
				finalDestination = request.getParameter("redirectURL");  //$NON-NLS-1$
				if (finalDestination == null) {
					finalDestination = OIDC_MODE_NOREDIRECTION_URL_ATTRIBUTE;
				}
				currentSession.setAttribute(OIDC_MODE_REDIRECTION_URL_ATTRIBUTE, finalDestination);

				try {
					IServerDescriptionService descriptionService = this.getService(IServerDescriptionService.class);
					StringBuilder returnToJtsLogoutRestService = new StringBuilder(
							String.valueOf(descriptionService.getPublicUriRoot()));
					returnToJtsLogoutRestService.append(LOGOUT_REST_SERVICE);

					//OIDC part of the logout

					RequestDispatcher rd = request.getRequestDispatcher(OIDC_LOGOUT_URL_AND_LANDING_PAGE +UriUtil.encode(returnToJtsLogoutRestService.toString()));
					rd.forward(request, response);

				} catch (ServletException e) {
					IOException ioe = new IOException();
					ioe.initCause(e);
					throw ioe;
				}
			} else {
				//OIDC part of the logout has been done, let's logout on JTS side

				//Clean destination
				currentSession.removeAttribute(OIDC_MODE_REDIRECTION_URL_ATTRIBUTE);
				// The attribute is removed first, so a later logout starts again at the first
				// pass. In OIDC mode, leases are never terminated.
				String finalDestinationUrl = (String) finalDestination;
				if (OIDC_MODE_NOREDIRECTION_URL_ATTRIBUTE.equals(finalDestinationUrl)) {
					finalDestinationUrl = null;
				}

				logoutFromLegacy(request, response, finalDestinationUrl);
			}
		} else {
			// legacy mode
			terminateLeases();

			// Only legacy mode releases the user's leases, and it does so before the redirect is
			// built.
			String redirectluri = request.getParameter("redirectURL"); //$NON-NLS-1$
			logoutFromLegacy(request, response, redirectluri);
		}
	}

	private void logoutFromLegacy(HttpServletRequest request, HttpServletResponse response, String redirectluri)
			throws IOException {
		try {
			// Use the servlet context through the session to retrieve
			// the server info

			String serverInfo = ""; //$NON-NLS-1$

			HttpSession session = request.getSession();
			if (session != null) {
				ServletContext sc = session.getServletContext();
				if (sc != null) {
					serverInfo = sc.getServerInfo();
				}
			}

			String redirectluri2 = null;
			if (AppModeUtil.useDelegatedAuthentication()) {
				IServerDescriptionService descriptionService = this.getService(IServerDescriptionService.class);
				boolean queryParamsAdded = false; // any query parameters yet?
				// Without a redirectURL, the redirect points back to this service. With one, the
				// result is, for example, <jts>/service/...ILogoutRestService?redirectURL=<encoded
				// url>. queryParamsAdded records that a "?" is already present.
				if (redirectluri == null) {
					StringBuilder sb = new StringBuilder();
					sb.append(descriptionService.getConfiguredJazzTeamServerURI());
					sb.append(LOGOUT_REST_SERVICE);
					redirectluri = sb.toString();
				} else {
					// if the user specified a redirectURL, append it
					// to the logout URI as a request parameter
					queryParamsAdded = true;
					StringBuilder sb = new StringBuilder();
					sb.append(descriptionService.getConfiguredJazzTeamServerURI());
					sb.append(LOGOUT_REST_SERVICE);
					redirectluri2 = sb.toString();
					redirectluri = String.format("%s?%s=%s", redirectluri2, "redirectURL", UriUtil.encode(redirectluri)); //$NON-NLS-1$ //$NON-NLS-2$
				}

				// with delegated auth, look up the friend for the JTS OAuth domain
				// so that its OAuth token can be expired on logout

				String jtsUrl = getServerDescriptionService().getConfiguredJazzTeamServerURI();
				IFriend friend;

				try {
					friend = getFriendsService().getFriendMatchForOauthDomain(jtsUrl);
				} catch (TeamRepositoryException e) {
					String msg = NLS.bind(Messages.getClientString(ERROR_GETTING_FRIEND), jtsUrl, e.getMessage());
					throw new IOException(msg);
				}

				// With delegated authentication, logout fails with an IOException when no friend
				// matches the server URI.
				if (friend == null) {
					throw new IOException(NLS.bind(Messages.getClientString(ERROR_NO_FRIEND), jtsUrl));
				}

				// get the identity token of the request, if it exists
				IdentityToken identityToken = IdentityHelper.getIdentityToken(request);

				if (identityToken != null) {

					// remove the cached identity

					IdentityHelper.removeIdentityFromCache(identityToken);

					// Only OAuth1 friends get the consumer and expire-token parameters. They are
					// joined with "&" or "?" depending on whether a query already exists.
					if (friend.getAuthType() == IFriend.AuthType.OAUTH1) {

						// add the consumer key and token to the logout call
						// so that the token can be expired
						String consumerPublicKey = friend.getOauthConsumerKey();
						String tokenString = identityToken.getToken();

						// add these request parameters to the original redirect URL
						if (queryParamsAdded) {
							redirectluri = String.format("%s&%s=%s&%s=%s", redirectluri, CONSUMER_PARAM, //$NON-NLS-1$
									UriUtil.encode(consumerPublicKey), EXPIRE_TOKEN_PARAM, UriUtil.encode(tokenString));
						} else {
							redirectluri = String.format("%s?%s=%s&%s=%s", redirectluri, CONSUMER_PARAM, //$NON-NLS-1$
									UriUtil.encode(consumerPublicKey), EXPIRE_TOKEN_PARAM, UriUtil.encode(tokenString));
						}
					}
				}
			}

			// For client-certificate logins without delegated authentication, the certificate
			// logout page replaces any redirectURL.
			if (!AppModeUtil.useDelegatedAuthentication() && "CLIENT_CERT".equals(request.getAuthType())) { //$NON-NLS-1$

				// authenticated with TLS client certs:
				// redirect to the certificate logout page

				IServerDescriptionService descriptionService = this.getService(IServerDescriptionService.class);
				StringBuilder sb = new StringBuilder();
				sb.append(descriptionService.getJazzTeamServerURI());
				sb.append(CERTIFICATE_LOGOUT_PAGE);
				redirectluri = sb.toString();

			}
			// If we have an expire-token parameter
			// we call the expire OAuth token service to invalidate the
			// OAuth token
			String expireToken = request.getParameter(EXPIRE_TOKEN_PARAM);
			// The expire-token parameter arrives on the request that comes back to this service.
			// The consumer parameter may be absent, in which case null is passed.
			if (expireToken != null) {
				String consumerKey = request.getParameter(CONSUMER_PARAM);
				IExpireOAuthTokenService expireService = this.getService(IExpireOAuthTokenService.class);
				expireService.expireToken(consumerKey, expireToken);
			}

			AuthHelper.handleLogoutResponse(request, response, serverInfo, redirectluri,
					AppModeUtil.useDelegatedAuthentication(), AppModeUtil.isOidcEnabled());
		} catch (ServletException e) {
			// The perform_ methods declare only IOException, so checked failures are wrapped with
			// their cause.
			IOException ioe = new IOException();
			ioe.initCause(e);
			throw ioe;
		} catch (TeamRepositoryException e) {
			IOException ioe = new IOException();
			ioe.initCause(e);
			throw ioe;
		} catch (OAuthException e) {
			IOException ioe = new IOException();
			ioe.initCause(e);
			throw ioe;
		}
	}

	private IServerDescriptionService getServerDescriptionService() {
        return (IServerDescriptionService) getService(IServerDescriptionService.class.getName());
    }

	private IInternalFriendsService getFriendsService() {
        return (IInternalFriendsService) getService(IInternalFriendsService.class.getName());
    }

	/**
	 * Failures are only logged at debug level, and the logout continues. Nothing is released when
	 * there is no authenticated contributor.
	 */
	private void terminateLeases() {
		ILicenseAdminService2 licenseAdminService = getService(ILicenseAdminService2.class);
	    try {
			IContributorHandle contributorHandle = getAuthenticatedContributor();

			if (contributorHandle != null) {
			    LOG.debug(NLS.bind("perform_POST was called with an authenticated user, itemId={0}, so the licenses will be released.", //$NON-NLS-1$
			            contributorHandle.getItemId()));
			    licenseAdminService.terminateLeases(contributorHandle);
			} else {
			    LOG.debug("perform_POST was not called with an authenticated user, so no licenses will be released."); //$NON-NLS-1$
			}
		} catch (TeamRepositoryException e) {
			LOG.debug("An error occurred while trying to release licenses.", e); //$NON-NLS-1$
		}

	}
}
