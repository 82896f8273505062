/*
 * Holds the shared state and helpers for passes that add flattened attribute triples to a Jena
 * model. A subclass is built with a request context and the model, and its denormalise() then
 * changes that model in place. isEnabled reads a JVM system property so callers can decide whether
 * to run a pass at all. getWellKnownUrl maps an attribute definition URI to its canonical resource
 * URI through the project type system resolved from the context.
 */
package com.ibm.rdm.fronting.server.services.requirements.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;

public abstract class ArtifactDenormaliser {

    private final static String ARTIFACT_DENORMALISATION_PROPERTY = "com.ibm.rdm.fronting.server.artifact.denormalisation";

    protected Model model;
    protected IInternalHttpServiceExecutionContext context;

    public static boolean isEnabled() {

        String enabledProperty = (String) System.getProperties().get(
            ARTIFACT_DENORMALISATION_PROPERTY);
        // Only the exact text "true" enables the feature, so values such as "TRUE" or "yes" leave
        // it off, as does an unset property.
        return enabledProperty != null &&
            (enabledProperty.equals("true"));

    }

    public ArtifactDenormaliser(IInternalHttpServiceExecutionContext context,
        Model model) {
        this.context = context;
        this.model = model;
    }

    public abstract void denormalise() throws Exception;

    /**
     * Returns null when the type system has no well-known definition for the URI, and callers then
     * keep the original URI.
     */
    protected String getWellKnownUrl(String attributeUrl) throws Exception {
        RRMType.WellKnownAttributeDefinition wad = getTypeSystem()
            .getWellKnownAttributeDefinition(context, null, attributeUrl);
        if(wad == null)
            return null;

        return wad.getResource().getURI();

    }

    /**
     * Looks up the provider service on every call, scoped to the JFS owning context of the
     * request; nothing is cached between calls.
     */
    private IProjectTypeSystem getTypeSystem() {
        IProjectTypeSystemProvider typeSystemProvider = context
            .getService(IProjectTypeSystemProvider.class);
        return typeSystemProvider
            .getProjectTypesystem(context.getJfsOwningContext());

    }
}
