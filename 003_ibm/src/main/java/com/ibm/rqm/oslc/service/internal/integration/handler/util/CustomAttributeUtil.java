/*
 * Builds the JSON that links attributes to the manual test script section, and derives identifiers
 * that fit the OSLC element name rules. createJsonForArtifactAttributes takes each JAXB attribute
 * and resolves it to an attribute id. A predefined id is checked against PlanningRestUtil's
 * allowed list. A custom attribute is looked up or created through JaxbUtils, scoped to manual
 * steps in the given process area. The resulting ids are wrapped in a single section entry.
 * generateValidOSLCIdentifier is standalone. It turns a display name into an identifier, or falls
 * back to the name itself.
 */
package com.ibm.rqm.oslc.service.internal.integration.handler.util;

import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.service.integration.jaxb.JaxbUtils;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.string.StringUtils;
import com.ibm.rqm.xml.bind.ArtifactAttributes;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;

import java.util.List;

import org.apache.commons.logging.Log;

public class CustomAttributeUtil
{

    /**
     * Returns null when jaxbAttributes is null or holds no attributes. Otherwise it returns a
     * one-element array of the form [{"id": manual section id, "sectionArtifactAttributeIds":
     * [{"id": ...}, ...]}]. The inner array keeps the input order. If every custom attribute
     * resolves to null, the section is still returned, with an empty id array.
     */
    public static String createJsonForArtifactAttributes(
        ArtifactAttributes jaxbAttributes,
        UUID processAreaUUID,
        Log log,
        ICustomAttributeRestService attrService)
        throws TeamRepositoryException
    {

        if (jaxbAttributes != null)
        {
            // The allowed predefined ids are fetched once before the loop and checked against each
            // entry.
            List<String> predefinedAttributeIdList = PlanningRestUtil.getPredefinedAttributeForManualStep();
            List<ArtifactAttributes.ArtifactAttribute> jaxbAttribList = jaxbAttributes.getArtifactAttribute();
            if (jaxbAttribList != null && jaxbAttribList.size() > 0)
            {
                JSONArray attributes = new JSONArray();
                for (ArtifactAttributes.ArtifactAttribute jaxbAttrib : jaxbAttribList)
                {
                    JSONObject jsonAttribute = new JSONObject();
                    // A predefined id takes precedence, so the entry's custom attribute is not
                    // read in this branch.
                    if (jaxbAttrib.getPredefinedAttributeId() != null)
                    {
                        if (!predefinedAttributeIdList.contains(jaxbAttrib
                            .getPredefinedAttributeId()))
                        {
                            // An unsupported predefined id aborts the whole conversion instead of
                            // being skipped.
                            throw new TeamRepositoryException(Messages.getClientString(
                                "PredefinedAttributeNotSupported", new String[]
                                {
                                    jaxbAttrib.getPredefinedAttributeId()
                                }));
                        }
                        jsonAttribute.put("id", jaxbAttrib.getPredefinedAttributeId());
                    }
                    else
                    {
                        ArtifactAttributes.ArtifactAttribute.CustomAttribute jaxbAttribute = jaxbAttrib.getCustomAttribute();
                        String identifier = jaxbAttribute.getIdentifier();
                        String attrName = jaxbAttribute.getName();
                        String attrDescription = jaxbAttribute.getDescription();
                        String type = jaxbAttribute.getType();
                        Boolean required = jaxbAttribute.isRequired();
                        String externalURI = jaxbAttribute.getExternalURI();
                        // Scoped to MANUAL_STEP_LITERAL, so the resolved attribute belongs to the
                        // manual step scope of this process area.
                        ICustomAttribute attribute =
                            JaxbUtils.getCustomAttribute(
                                identifier,
                                attrName,
                                attrDescription,
                                type,
                                required,
                                externalURI,
                                processAreaUUID, ItemScope.MANUAL_STEP_LITERAL.getName(),
                                log,
                                attrService);
                        // An unresolved custom attribute is left out of the array, and processing
                        // goes on with the next entry.
                        if (attribute == null)
                        {
                            continue;
                        }
                        // Custom attributes are referenced by their item UUID, while predefined
                        // ones use their id string.
                        jsonAttribute.put("id", attribute.getItemId().getUuidValue());
                    }
                    attributes.add(jsonAttribute);
                }
                JSONArray sectionAttributes = new JSONArray();
                JSONObject section = new JSONObject();
                section.put("id", "com.ibm.rqm.planning.editor.section.testScript.manual");
                section.put("sectionArtifactAttributeIds", attributes);
                sectionAttributes.add(section);

                return sectionAttributes.toString();
            }
        }

        return null;
    }

    /**
     * Example: "12_Step" is trimmed, passed through the invalid-character replacement, then
     * stripped of its leading '1', '2' and '_' to give "Step". A null or unset name is returned
     * unchanged.
     */
    public static String generateValidOSLCIdentifier(String name) throws TeamRepositoryException
    {

        if (StringUtils.isSet(name))
        {
            String identifier = name.trim();
            // The length is capped at 100 before validation, so the replacement and stripping work
            // on the shortened text.
            identifier = CommonUtils.trim(identifier, 100);
            if (!CommonUtils.isElementNameValid(identifier))
            {
                identifier = CommonUtils.replaceInvalidElementNameChars(identifier, "_");

            }

            // Strip leading underscores and digits
            while (!identifier.isEmpty()
                && (identifier.startsWith("_") || Character.isDigit(identifier.charAt(0))))
            {
                identifier = identifier.substring(1);
            }
            // If stripping leaves nothing, as with "123", the method returns the original name,
            // untrimmed and unreplaced, instead of an empty identifier.
            if (!identifier.isEmpty())
            {
                return identifier;
            }

        }
        return name;

    }

}
