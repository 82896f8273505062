/*
 * Runs the artifact summary load, then discards the attributes it gathered and rebuilds them from
 * the term artifact at the request's base URI. Each attribute whose definition loads is formatted
 * and added in the artifact's order, and one with no definition is dropped. An attribute whose
 * title equals the ArtifactDataLoader_2 message is retitled with ArtifactDataLoader_3 and given
 * the info's format icon.
 */
package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.compact.internal.CompactRenderer;
import com.ibm.rdm.fronting.server.compact.internal.info.ArtifactCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.AttributeDefinitionDetails;
import com.ibm.rdm.fronting.server.compact.internal.info.AttributeValue;
import com.ibm.rdm.fronting.server.compact.internal.info.TermCompactInfo;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

/**
 * Summary data loader for terms; replaces the loaded attributes with the
 * term's own attribute values.
 */
public class TermSummaryDataLoader extends ArtifactSummaryDataLoader {

    TermSummaryDataLoader(TermCompactInfo info) {
        super(info);
    }

    @Override
    public ArtifactCompactInfo load(IInternalHttpServiceExecutionContext context) throws Exception {
        // super.load must run first because it fills the info. Only the attribute list is then
        // cleared, so the other fields it set are kept.
        super.load(context);
        info.removeAttributes();

        String resourceURI = CompactRenderer.getBaseRequestURI(context);
        Artifact artifact = loadArtifact(context, resourceURI);

        // Use attributes to find the title/icon
        for (Attribute attr : artifact.getAttrValList()) {
            // Convert attribute definition into proper data
            String attrDef = attr.getAttrDef();

            // A null definition means the attribute is skipped entirely, with no value added.
            AttributeDefinitionDetails ad = loadAttributeDefinition(context, attrDef);
            if (ad != null) {
	            // Convert title and value into HTML, if needed
	            String value = attr.getAttrValue();
	            String formattedValue = formatValue(context, attr, value);
	            AttributeValue av = new AttributeValue(ad, formattedValue);
	            // The match is on the message text, so only an attribute whose definition title
	            // equals that message gets the new title and the icon.
	            if (Messages.ArtifactDataLoader_2.equals(ad.getTitle())) {
	            	ad.setTitle(Messages.ArtifactDataLoader_3);
	            	av.setImage(this.info.getFormatIconUrl());
	            }
	            info.addAttribute(av);
            }
        }
        return info;
    }

}
