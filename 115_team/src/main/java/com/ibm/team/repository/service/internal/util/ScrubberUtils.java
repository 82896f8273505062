package com.ibm.team.repository.service.internal.util;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.util.NLS;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * How long change events are kept before the scrubber removes them. The lifetimes are given in seconds: a default, and
 * lifetimes by item type and by category, each written as space separated <code>name:seconds</code> entries (an item
 * type named by {@link ItemUtil#typeToName(IItemType)} or by its simple name). Malformed entries are logged and left
 * out. The lifetimes are answered as milliseconds in a {@link Timestamp} (a duration, not a point in time).
 */
public class ScrubberUtils {

    private static final Log LOGGER = LogFactory.getLog(ScrubberUtils.class);

    private final Timestamp defaultExpiration;
    private final Map<IItemType, Timestamp> expirationByType = new HashMap<IItemType, Timestamp>();
    private final Map<String, Timestamp> expirationByCategory = new HashMap<String, Timestamp>();

    /**
     * @param expiration
     *            the default lifetime in seconds (null: none)
     * @param expirationByType
     *            the lifetimes by item type (null or blank: none)
     * @param expirationByCategory
     *            the lifetimes by category (null or blank: none)
     */
    public ScrubberUtils(Integer expiration, String expirationByType, String expirationByCategory) {
        // Seconds become milliseconds: 86400 gives 86,400,000.
        this.defaultExpiration = expiration == null ? null : toDuration(expiration.longValue());
        for (Map.Entry<String, Timestamp> entry : parse(expirationByType).entrySet()) {
            IItemType type = ItemUtil.nameToItemType(entry.getKey());
            // An unknown type name is logged and skipped; the constructor does not fail.
            if (type == null) {
                LOGGER.error(NLS.bind("Unknown item type {0} in the change event expiration by type", entry.getKey())); //$NON-NLS-1$
                continue;
            }
            this.expirationByType.put(type, entry.getValue());
        }
        // Category names are kept as written, without any check.
        this.expirationByCategory.putAll(parse(expirationByCategory));
    }

    private static Map<String, Timestamp> parse(String specification) {
        Map<String, Timestamp> result = new HashMap<String, Timestamp>();
        if (specification == null) {
            return result;
        }
        // Trimming first keeps leading blanks from making an empty first entry; a blank
        // specification still yields one empty entry, which the next check skips.
        for (String entry : specification.trim().split("\\s+")) { //$NON-NLS-1$
            if (entry.length() == 0) {
                continue;
            }
            // The last colon separates, so a name may hold colons: "a:b:60" gives "a:b" with 60
            // seconds.
            int separator = entry.lastIndexOf(':');
            // Rejects an empty name (":60") and empty seconds ("name:").
            if (separator <= 0 || separator == entry.length() - 1) {
                LOGGER.error(NLS.bind("The change event expiration {0} is not of the form name:seconds", entry)); //$NON-NLS-1$
                continue;
            }
            try {
                // A sign is accepted, so "name:-5" gives a negative lifetime.
                long seconds = Long.parseLong(entry.substring(separator + 1));
                // A repeated name keeps its last entry.
                result.put(entry.substring(0, separator), toDuration(seconds));
            } catch (NumberFormatException e) {
                LOGGER.error(NLS.bind("The change event expiration {0} is not of the form name:seconds", entry)); //$NON-NLS-1$
            }
        }
        return result;
    }

    private static Timestamp toDuration(long seconds) {
        // The Timestamp only carries the millisecond count; getTime gives it back unchanged.
        return new Timestamp(seconds * 1000L);
    }

    /**
     * @return the lifetime of the change events of the category, or null when it has none
     */
    public Timestamp changeEventExpirationByCategory(String category) {
        return category == null ? null : expirationByCategory.get(category);
    }

    /**
     * @return the lifetime of the change events about items of the type, or null when it has none
     */
    public Timestamp changeEventExpirationByType(IItemType itemType) {
        return itemType == null ? null : expirationByType.get(itemType);
    }

    /**
     * @return the default lifetime of change events (null when none is configured)
     */
    public Timestamp changeEventExpirationDefault() {
        return defaultExpiration;
    }
}
