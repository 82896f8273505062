/*
 * Converts contributor attribute values between the Contributor model object and two legacy DTO
 * shapes, and declares two attribute types that differ only in which shape their binding writes.
 * ContributorBinding reads an incoming object as a ContributorDTO keyed by itemId, or else as a
 * UIItemDTO keyed by id. It writes either a UIContributorDTO or a ContributorDTO, depending on the
 * flag given at construction. ContributorAttributeType passes true and the nested
 * SubscriberAttributeType passes false; both use the same kinds of label provider and resolver.
 */
package com.ibm.team.workitem.web.internal.model.types;

import com.ibm.jdojo.lang.Console;
import com.ibm.team.rtc.foundation.api.common.model.Location;
import com.ibm.team.rtc.foundation.web.api.model.Contributor;
import com.ibm.team.workitem.web.client.dtos.ContributorDTO;
import com.ibm.team.workitem.web.client.dtos.query.UIContributorDTO;
import com.ibm.team.workitem.web.client.dtos.query.UIItemDTO;

public class ContributorAttributeType extends AbstractItemAttributeType<Contributor> {
    public static final int DEFAULT_CONTRIBUTORS_LIMIT = 50;

    public static final int DEFAULT_CONTRIBUTORS = -2;

    static class ContributorBinding extends LegacyModelBinding<Contributor> {
        /**
         * Chosen once per binding: true makes toLegacy emit a UIContributorDTO and toLegacyId
         * defer to the base class; false makes both work with ContributorDTO.
         */
        private final boolean _useUTIItemDTO;
        
        public ContributorBinding(boolean useUTIItemDTO) {
            this._useUTIItemDTO = useUTIItemDTO;
        }

        /**
         * The same object is probed first through ContributorDTO fields; only when itemId is null
         * are its UIItemDTO fields tried, and an object carrying neither itemId nor id falls
         * through to a fixed unassigned contributor.
         */
        public Contributor fromLegacy(Object proxyValue) {
            com.ibm.team.workitem.web.client.dtos.ContributorDTO contributorValue = (ContributorDTO) proxyValue;

            Location location = null;
            // Built from the ContributorDTO URI fields whenever either one is present, and the
            // same location is reused in the UIItemDTO branch below.
            if (contributorValue.locationUri != null || contributorValue.webUri != null)
                location = new Location(contributorValue.locationUri, contributorValue.webUri);
            if (contributorValue.itemId != null) {
                return (Contributor) (Object) new Contributor.ContributorBuilder(contributorValue.itemId).userId(contributorValue.userId != null? contributorValue.userId : null).imageUrl(contributorValue.imageUrl).isArchived(contributorValue.archived).location(location).label(contributorValue.name).build();
            }

            com.ibm.team.workitem.web.client.dtos.query.UIItemDTO contributorUiItem = (UIItemDTO) proxyValue;
            
            if (contributorUiItem.id != null) {
                // In the UI item shape, name supplies the user id and label the display label;
                // image URL and archived state are not read from this shape.
                return (Contributor) (Object) new Contributor.ContributorBuilder(contributorUiItem.id).userId(contributorUiItem.name).label(contributorUiItem.label).location(location).build();
            }
            
            // Unreadable input is logged at debug level and mapped to a default contributor
            // instead of raising an error, so callers always get a non-null Contributor.
            Console.debug("[Value Conversion]: " + "could not interpret " + proxyValue + " as a contributor. Returning as unassigned contributor."); //$NON-NLS-1$ //$NON-NLS-2$
            return (Contributor) (Object) new Contributor.ContributorBuilder("_YNh4MOlsEdq4xpiOKg5hvA").label("Unassigned").build(); //$NON-NLS-1$ //$NON-NLS-2$
        }

        public Object toLegacy(Contributor modelValue) {
            // The UI shape keeps only id, label and the named URI; user id, image URL, archived
            // state and locationUri are dropped on this path.
            if (this._useUTIItemDTO) {
                UIContributorDTO uiItemDTO = new UIContributorDTO();
                Contributor contributor = ((modelValue));
                uiItemDTO.id = contributor.getItemId();
                uiItemDTO.label = contributor.getLabel();
    
                Location location = contributor.getLocation();
                if (location != null) {
                    uiItemDTO.webUri = location.namedUri;
                }
                return uiItemDTO;
            } else {
                // The full DTO shape carries every Contributor field, including both URIs from the
                // location when one is set.
                com.ibm.team.workitem.web.client.dtos.ContributorDTO dto = new com.ibm.team.workitem.web.client.dtos.ContributorDTO();
                Contributor contributor = ((modelValue));
                dto.itemId = contributor.getItemId();
                dto.name = contributor.getLabel();
                dto.userId = contributor.getUserId();
                dto.imageUrl=contributor.getImageUrl();
                dto.archived = contributor.isArchived();
                
                Location location = contributor.getLocation();
                if (location != null) {
                    dto.locationUri = location.locationUri;
                    dto.webUri = location.namedUri;
                }
                return dto;
            }
        }

        /**
         * In ContributorDTO mode the id is taken from a freshly built DTO, which yields the
         * contributor's item id.
         */
        public String toLegacyId(Contributor modelValue) {
            if (this._useUTIItemDTO) {
                return super.toLegacyId(modelValue);
            } else {
                return ((ContributorDTO) this.toLegacy(modelValue)).itemId;
            }
        }
    }

    /**
     * Subscriber attributes bind through the ContributorDTO shape, so values are written with user
     * id, image, archived state and both URIs.
     */
    public static class SubscriberAttributeType extends AbstractItemAttributeType<Contributor> {

        public SubscriberAttributeType(String typeId) {
            super(typeId, new ItemAttributeType.ItemLabelProvider(true),
                    new ItemAttributeType.ItemResolver(), new ContributorBinding(false));
        }

    }

    /**
     * Contributor attributes bind through the UIContributorDTO shape.
     */
    public ContributorAttributeType(String typeId) {
        super(typeId, new ItemAttributeType.ItemLabelProvider(true), new ItemAttributeType.ItemResolver(),
                new ContributorBinding(true));
    }

}
