package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.distributed.AllowProxyingToClusterNodes;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.internal.distributed.IClusterMemberService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Passes a request on to another node of the cluster when it asks for one: a request naming a
 * node in the header {@value #NODE_ID_HEADER} other than this node is sent to that node (whose URL
 * the cluster member service knows) and the node's answer is given back as the answer. Only
 * service methods marked {@link AllowProxyingToClusterNodes} may be called on another node.
 * Subclasses give the texts of the failures.
 */
public abstract class AbstractRedirectToAnotherClusterNode {

    /** The request header naming the node of the cluster the request is meant for. */
    public static final String NODE_ID_HEADER = "X-com-ibm-team-cluster-node-id"; //$NON-NLS-1$

    private static final Set<String> HOP_BY_HOP_HEADERS = new HashSet<String>(Arrays.asList("connection", "keep-alive", //$NON-NLS-1$ //$NON-NLS-2$
            "proxy-authenticate", "proxy-authorization", "te", "trailer", "transfer-encoding", "upgrade", "content-length", "host")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

    private final ITeamServiceContext context;
    private final Method method;

    protected AbstractRedirectToAnotherClusterNode(ITeamServiceContext context, Method method) {
        this.context = context;
        this.method = method;
    }

    /** @return the text of the failure when this node's id is not known */
    public abstract String getHostUnknownExceptionMsg();

    /** @return the text of the failure when the URL of the requested node is not known */
    public abstract String getNoIpForOtherNodeExceptionMsg(String requestedNodeId);

    /** @return the text of the failure when the method may not be called on another node */
    public abstract String getProxyingNotAllowedExceptionMsg(String methodName);

    /** @return the text of the failure when a service needed is not available */
    public abstract String getServiceNotAvailableExceptionMsg(String name);

    /**
     * Passes the request on to the node it names, when that is another node.
     *
     * @return whether the request was passed on (its answer is then written already); false when
     *         it is to be served here
     */
    public boolean isRedirectedToAnotherClusterNode() throws TeamRepositoryException {
        HttpServletRequest request = context.getHttpServletRequest();
        String requestedNodeId = request == null ? null : request.getHeader(NODE_ID_HEADER);
        if (requestedNodeId == null || requestedNodeId.trim().length() == 0) {
            return false;
        }
        requestedNodeId = requestedNodeId.trim();
        IClusterMemberService members = TeamServiceRegistry.INSTANCE.getService(IClusterMemberService.class);
        if (members == null) {
            throw new TeamRepositoryException(getServiceNotAvailableExceptionMsg(IClusterMemberService.class.getName()));
        }
        String thisNodeId = members.getNodeId();
        if (thisNodeId == null) {
            throw new TeamRepositoryException(getHostUnknownExceptionMsg());
        }
        if (thisNodeId.equals(requestedNodeId)) {
            return false;
        }
        if (method == null || !method.isAnnotationPresent(AllowProxyingToClusterNodes.class)) {
            throw new TeamRepositoryException(getProxyingNotAllowedExceptionMsg(method == null ? null : method.getName()));
        }
        String nodeUrl = members.getNodeURL(requestedNodeId);
        if (nodeUrl == null) {
            throw new TeamRepositoryException(getNoIpForOtherNodeExceptionMsg(requestedNodeId));
        }
        try {
            passOn(request, context.getHttpServletResponse(), targetUrl(request, nodeUrl));
        } catch (IOException e) {
            throw new TeamRepositoryException(e.getMessage(), e);
        }
        return true;
    }

    /**
     * @return the URL of the request on the node: the node's URL followed by the request's path
     *         under the repository and its query
     */
    private String targetUrl(HttpServletRequest request, String nodeUrl) {
        String repositoryUrl = context.getRequestRepositoryURL();
        String requested = request.getRequestURL().toString();
        String relative = repositoryUrl != null && requested.startsWith(repositoryUrl) ? requested.substring(repositoryUrl.length())
                : request.getPathInfo() == null ? "" : request.getPathInfo(); //$NON-NLS-1$
        StringBuilder url = new StringBuilder(nodeUrl);
        if (url.length() > 0 && url.charAt(url.length() - 1) == '/' && relative.startsWith("/")) { //$NON-NLS-1$
            relative = relative.substring(1);
        } else if (url.length() > 0 && url.charAt(url.length() - 1) != '/' && !relative.startsWith("/")) { //$NON-NLS-1$
            url.append('/');
        }
        url.append(relative);
        if (request.getQueryString() != null) {
            url.append('?').append(request.getQueryString());
        }
        return url.toString();
    }

    private static void passOn(HttpServletRequest request, HttpServletResponse response, String url) throws IOException {
        final String httpMethod = request.getMethod();
        HttpRequestBase outgoing;
        boolean hasBody = request.getContentLength() > 0 || request.getHeader("Transfer-Encoding") != null; //$NON-NLS-1$
        if (hasBody) {
            HttpEntityEnclosingRequestBase withBody = new HttpEntityEnclosingRequestBase() {
                @Override
                public String getMethod() {
                    return httpMethod;
                }
            };
            withBody.setEntity(new InputStreamEntity(request.getInputStream(), request.getContentLength()));
            outgoing = withBody;
        } else {
            outgoing = new HttpRequestBase() {
                @Override
                public String getMethod() {
                    return httpMethod;
                }
            };
        }
        outgoing.setURI(java.net.URI.create(url));
        for (Enumeration<?> names = request.getHeaderNames(); names != null && names.hasMoreElements();) {
            String name = (String) names.nextElement();
            if (HOP_BY_HOP_HEADERS.contains(name.toLowerCase(Locale.ENGLISH)) || NODE_ID_HEADER.equalsIgnoreCase(name)) {
                continue;
            }
            for (Enumeration<?> values = request.getHeaders(name); values.hasMoreElements();) {
                outgoing.addHeader(name, (String) values.nextElement());
            }
        }
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse answer = client.execute(outgoing);
            response.setStatus(answer.getStatusLine().getStatusCode());
            for (Header header : answer.getAllHeaders()) {
                if (!HOP_BY_HOP_HEADERS.contains(header.getName().toLowerCase(Locale.ENGLISH))) {
                    response.addHeader(header.getName(), header.getValue());
                }
            }
            HttpEntity entity = answer.getEntity();
            if (entity != null) {
                InputStream in = entity.getContent();
                OutputStream out = response.getOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    out.flush();
                }
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
