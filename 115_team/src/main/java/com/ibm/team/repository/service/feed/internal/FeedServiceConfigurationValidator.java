package com.ibm.team.repository.service.feed.internal;

import com.ibm.team.repository.service.internal.AbstractRepositoryConfigurationPropertyValidator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * Validates the configuration properties of the {@link FeedService}: the render scheme names a feed format the service
 * renders (atom..., rss...), the entry, size and cache size limits are positive whole numbers and the cache entry
 * lifetime is a whole number of seconds (0 or more).
 */
public class FeedServiceConfigurationValidator extends AbstractRepositoryConfigurationPropertyValidator {

    public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast) {
        Map<String, IStatus> result = new HashMap<String, IStatus>();
        Object scheme = properties.get(FeedService.CONFIG_PROPERTY_FEED_RENDER_SCHEME);
        if (scheme != null) {
            String value = scheme.toString().trim();
            if (!value.startsWith("atom") && !value.startsWith("rss")) { //$NON-NLS-1$ //$NON-NLS-2$
                result.put(FeedService.CONFIG_PROPERTY_FEED_RENDER_SCHEME, createError(
                        "The feed render scheme must be an Atom (atom1.0) or RSS (rss2.0) scheme")); //$NON-NLS-1$
            }
        }
        validateInteger(properties, FeedService.CONFIG_PROPERTY_FEED_QUERY_MAX_ENTRIES, 1, result);
        validateInteger(properties, FeedService.CONFIG_PROPERTY_FEED_QUERY_MAX_SIZE, 1, result);
        validateInteger(properties, FeedService.CONFIG_PROPERTY_MAX_FEED_ENTRY_CACHE_SIZE, 1, result);
        validateInteger(properties, FeedService.CONFIG_PROPERTY_FEED_CACHE_ENTRY_MAX_LIFETIME, 0, result);
        return result;
    }

    private void validateInteger(Map<String, Object> properties, String name, int minimum, Map<String, IStatus> result) {
        Object value = properties.get(name);
        if (value == null) {
            return;
        }
        try {
            if (Integer.parseInt(value.toString().trim()) >= minimum) {
                return;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        result.put(name, createError("The value of " + name + " must be a whole number of at least " + minimum)); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
