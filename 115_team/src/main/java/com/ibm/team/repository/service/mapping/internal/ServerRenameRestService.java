/*
 * Juno REST resource mounted at /serverRename that only reads data. It offers an OPTIONS
 * description, a root listing of two child paths, the full JPI mapping list with its etag and
 * last-modified values, and the mapping event history. Each method looks up the internal services
 * it needs on every request and returns plain objects that the framework serializes, with the two
 * filter classes named in the annotation configured on the resource. The annotation also enables
 * the method query parameter, which the OPTIONS link in the HTML output relies on.
 */
package com.ibm.team.repository.service.mapping.internal;

import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.annotation.Messages;
import com.ibm.juno.server.annotation.Property;
import com.ibm.juno.server.annotation.RestMethod;
import com.ibm.juno.server.annotation.RestResource;
import com.ibm.juno.server.labels.ResourceDescription;
import com.ibm.juno.server.labels.ResourceOptions;
import com.ibm.team.repository.common.model.JPIMapping;
import com.ibm.team.repository.common.model.MappingEvent;
import com.ibm.team.repository.service.JazzDefaultRestResource;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.util.List;
import java.util.ResourceBundle;

/**
 * Rest API that contains methods for getting JPIMapping and MappingEvent objects.
 */
@RestResource(path = "/serverRename", messages = "nls/messages", properties = { @Property(name = "RestServlet.allowMethodParam", value = "true"), @Property(name = "HtmlSerializer.title", value = "$L{ResourceDescription}"), @Property(name = "HtmlSerializer.description", value = "$L{description}"), @Property(name = "HtmlDocSerializer.links", value = "{options:'?method=OPTIONS'}") }, filters = { ServerRenameRestServiceFilters.JPIMappingFilter.class, ServerRenameRestServiceFilters.URLChangeEventFilter.class })
public class ServerRenameRestService extends JazzDefaultRestResource implements IServerRenameRestService {

    // The resource is a servlet, which is Serializable, so it declares a fixed version id.
    private static final long serialVersionUID = 1L;

    @RestMethod(name = "OPTIONS", path = "/")
    public ResourceOptions getOptions(RestRequest req) {
        return new ResourceOptions(this, req);
    }

    @RestMethod(name = "GET", path = "/")
    public ResourceDescription[] getChildren(@Messages ResourceBundle nls) throws Exception {
        // The two entries match the /jpiMappings and /history methods below, and their
        // descriptions come from the resource's message bundle.
        return new ResourceDescription[] {
                new ResourceDescription("serverRename", "jpiMappings", nls.getString("MethodDescription.getJpiMappings")),
                new ResourceDescription("serverRename", "history", nls.getString("MethodDescription.getHistory")),
        };
    }

    @RestMethod(name = "GET", path = "/jpiMappings")
    public JpiMappings getJpiMappings() throws Exception {
        IInternalJPIMappingService internalJpiMappingService = getInternalJpiMappingService();
        IJPIMappingService jpiMappingService = getJpiMappingService();

        // Reads the mapping list from the internal service, and the etag and last-modified values
        // from the public service, through three separate calls.
        List<JPIMapping> jpiMappings = internalJpiMappingService.getAllMappings();
        String etag = jpiMappingService.getMappingsEtag();
        String lastModified = jpiMappingService.getMappingsLastModified();
        return new JpiMappings(etag, lastModified, jpiMappings);
    }

    @RestMethod(name = "GET", path = "/history")
    public List<MappingEvent> getHistory() throws Exception {
        // Passes null as the only argument and returns the event list exactly as the service gives
        // it.
        return getMappingEventService().getMappingEvents(null);
    }

    // Public fields let the serializer write etag, lastModified and mappings as the response's
    // properties.
    public static class JpiMappings {
        public String etag;
        public String lastModified;
        public List<JPIMapping> mappings;

        public JpiMappings(String etag, String lastModified, List<JPIMapping> mappings) {
            this.etag = etag;
            this.lastModified = lastModified;
            this.mappings = mappings;
        }
    }

    // Services are looked up per request rather than stored on the servlet instance.
    private IInternalMappingEventService getMappingEventService() {
        return getService(IInternalMappingEventService.class);
    }

    private IInternalJPIMappingService getInternalJpiMappingService() {
        return getService(IInternalJPIMappingService.class);
    }

    private IJPIMappingService getJpiMappingService() {
        return getService(IJPIMappingService.class);
    }
}
