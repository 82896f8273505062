package com.ibm.team.repository.service.feed.internal;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.feed.internal.FeedService.QueryFeedProvider;

/**
 * Tells the feed readers how often to poll: when throttle management is enabled (configuration
 * property feed.throttle.management.enabled), each feed carries the throttle configuration
 * properties as attributes of the same names, and the minimum update interval configured for the
 * feed's provider as feed.throttle.updateInterval.minimum.
 */
public class FeedThrottleService extends AbstractService implements IFeedThrottleService {

    static final String MANAGEMENT_ENABLED = "feed.throttle.management.enabled"; //$NON-NLS-1$

    /** The attribute of the minimum update interval; the property of a provider's adds ".<provider>". */
    static final String MINIMUM_UPDATE_INTERVAL = "feed.throttle.updateInterval.minimum"; //$NON-NLS-1$

    private static final String[] THROTTLE_PROPERTIES = {
            "feed.throttle.threshold.noUpdates", //$NON-NLS-1$
            "feed.throttle.rate.noUpdates", //$NON-NLS-1$
            "feed.throttle.threshold.noUse", //$NON-NLS-1$
            "feed.throttle.rate.noUse", //$NON-NLS-1$
            "feed.throttle.validReadType.newsFocused", //$NON-NLS-1$
            "feed.throttle.validReadType.newsMarkedRead", //$NON-NLS-1$
            "feed.throttle.validReadType.viewFocused", //$NON-NLS-1$
            MANAGEMENT_ENABLED };

    public void addThrottleManagementPropertiesToFeed(Feed feed, QueryFeedProvider provider) {
        if (!Boolean.TRUE.equals(getBooleanConfigProperty(MANAGEMENT_ENABLED))) {
            return;
        }
        for (String name : THROTTLE_PROPERTIES) {
            Object value = getConfigurationProperty(name);
            if (value != null) {
                feed.addAttribute(name, value.toString());
            }
        }
        Object minimumInterval = getConfigurationProperty(getMinUpdateIntervalConfigPropertyName(provider));
        if (minimumInterval != null) {
            feed.addAttribute(MINIMUM_UPDATE_INTERVAL, minimumInterval.toString());
        }
    }

    /**
     * @return the configuration property of the minimum update interval of the provider's feeds
     */
    protected String getMinUpdateIntervalConfigPropertyName(QueryFeedProvider provider) {
        return MINIMUM_UPDATE_INTERVAL + '.' + provider;
    }
}
