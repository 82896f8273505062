/*
 * Gives an attribute-definition resource a matching property when it has none, and returns whether
 * the model was changed. The subject resource is named by the context's RESOURCE_URI entry. Its
 * matching property URI is taken first from owl:sameAs, then from the cached definition found
 * through the project type system provider, and last is built from the resource's title. A
 * resource whose rdf:type is not the attribute-definition type, or one that already has a matching
 * property, leaves the model unchanged.
 */
package com.ibm.rdm.fronting.server.services.types;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;

import java.util.UUID;

public class MatchingPropertyAppenderHelper implements IMatchingPropertyAppenderHelper {

    @Override
    public boolean appendMatchingProperty(IInternalServiceExecutionContext handlerContext, Model storedModel) throws Exception
    {
        // A missing URI becomes the empty string, which getAttributeDefinitionResource treats as
        // "do not look up".
        String resourceURI = (String)handlerContext.getObject("RESOURCE_URI");
        if (resourceURI==null)resourceURI="";

        Resource objResource = storedModel.getResource(resourceURI);
        boolean paylodMadeChanges=false;
        // With no rdf:type statement this is null, and the null check below then skips all work
        // and returns false.
        Resource type = objResource.getPropertyResourceValue(RDF.type);

        if (type!=null && type.getURI().equals(RRMType.AttributeDefinition.getURI()))
        {
            // The existing value is kept, so calling this again on the same model adds no second
            // matching property and returns false.
            if (objResource.hasProperty(RRMType.matchingProperty))
            {
                //nothing to do; it already has one
            }
            else
            {
                //it's an attribute definition
                String matchingPropertyURI = null;

                //first, see if we can steal it from OWL
                if (objResource.hasProperty(OWL.sameAs))
                {
                    // Only one owl:sameAs statement is read; if several exist, getProperty picks
                    // one of them.
                    Statement stat = objResource.getProperty(OWL.sameAs);
                    matchingPropertyURI = stat.getResource().getURI();            	
                }
                else
                {                    
                    //for convinience, get hold of the cached version, if possible
                    Resource attrDefinition = getAttributeDefinitionResource(resourceURI, handlerContext);
                    // A null result means no type system or no definition is available, and both
                    // cases fall through to building the URI from the title.
                    if (attrDefinition!=null && attrDefinition.hasProperty(RRMType.matchingProperty))
                    {
                        matchingPropertyURI = attrDefinition.getPropertyResourceValue(RRMType.matchingProperty).getURI();
                    }

                    if (matchingPropertyURI == null)
                    {//we'd better constructing it

                        if (objResource.hasProperty(DCTerms.title))
                        {
                            // The URI is the attribute namespace URL, then the cleaned title, then
                            // a non-negative number from a random UUID's hash, so two definitions
                            // with the same title almost always get different URIs. For example,
                            // the title "1st Name" gives "_st_Name" followed by digits such as
                            // "_st_Name48213907".
                            StringBuffer sb = new StringBuffer();
                            sb.append(XmlNamespaces.RMAttrUris.getURL());

                            // prevent adding silly characters into the uri
                            String title = objResource.getProperty(DCTerms.title).getLiteral().toString();
                            int len = title.length();
                            for(int i = 0 ; i < len; i++)
                            {
                                char ch = title.charAt(i);
                                // The first character must be a letter, and later ones may be
                                // letters or digits; anything else, spaces included, becomes an
                                // underscore, so the cleaned part is exactly as long as the title.
                                if(i==0)
                                {
                                    if (Character.isLetter(ch))
                                    {
                                        sb.append(ch);
                                    }
                                    else
                                    {
                                        sb.append('_');
                                    }
                                }
                                else
                                {
                                    if (Character.isLetterOrDigit(ch))
                                    {
                                        sb.append(ch);
                                    }
                                    else
                                    {
                                        sb.append('_');
                                    }
                                }
                            }
                            int hashCodeInt = UUID.randomUUID().toString().hashCode();
                            // The hash is flipped to positive so that no minus sign goes into the
                            // URI.
                            if (hashCodeInt<0)hashCodeInt*=-1;
                            
                            sb.append(Integer.toString(hashCodeInt));
                            matchingPropertyURI = sb.toString();
                        }
                    } // if (matchingPropertyURI == null)
                } // not found via same-as

                // With no sameAs, no cached value and no title, the URI stays null, nothing is
                // added and false is returned.
                if(matchingPropertyURI!=null)
                {
                    // The object resource is created in the stored model itself, so the new
                    // statement belongs to the same model the caller passed in.
                    objResource.addProperty(RRMType.matchingProperty,storedModel.createResource(matchingPropertyURI));
                    paylodMadeChanges = true;
                }
            }
        }
        return paylodMadeChanges;
    }

    /**
     * 
     * @param attributeDefUrl
     * @param handlerContext
     * @return null, if not available. The resource may contain less properties than those available in the current model
     */
    protected Resource getAttributeDefinitionResource(String attributeDefUrl, IInternalServiceExecutionContext handlerContext) throws Exception {

        Resource attributeDefinition = null;

        // An empty URI or one ending in the placeholder suffix skips the lookup and yields null.
        if(attributeDefUrl.length()!=0 && !attributeDefUrl.endsWith("EMPTY_TYPE_PLACEHOLDER"))
        {
            IProjectTypeSystem repoCache = getTypeSystem(handlerContext);
            if(repoCache!=null)
            {
                // The context is cast to the HTTP execution context here and in getTypeSystem, so
                // any caller that reaches this lookup must pass one.
                attributeDefinition = repoCache.getAttributeDefinition((IInternalHttpServiceExecutionContext) handlerContext, attributeDefUrl);                	
            }
        }
        return attributeDefinition;

    }
    
    private IProjectTypeSystem getTypeSystem(IInternalServiceExecutionContext handlerContext){
    	
    	IProjectTypeSystem repoCache = null;
    	// When no provider is registered, the method returns null and callers treat the type
    	// system as unavailable.
    	IProjectTypeSystemProvider typeSystemProvider = handlerContext.getService(IProjectTypeSystemProvider.class);
    	if(typeSystemProvider!=null){
    		// The type system is chosen by the request's owning context URL.
    		repoCache = typeSystemProvider.getProjectTypesystem(((IInternalHttpServiceExecutionContext) handlerContext).getJfsOwningContext());
    	}
    	
    	return repoCache;
    }
    
}
