package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.AbstractService;

import net.galbenia.ajax.IXFrameOptionsService;

/**
 *
 * Service for supplying X-Frame-Options configuration, if any.
 *
 */
public class XFrameOptionsService extends AbstractService implements
		IXFrameOptionsService {

	private static final String APP_PROPERTY = "applicationXFrameOptions"; //$NON-NLS-1$
	private static final String MODULE_PROPERTY = "moduleXFrameOptions"; //$NON-NLS-1$

	/**
	 * Set once in activate and read by request threads; volatile so the values are visible to
	 * them.
	 */
	private volatile String appOption = null;
	private volatile String moduleOption = null;

	@Override
	protected void activate() {
		super.activate();

		try {
			// A missing, non-string or invalid setting raises an exception here. Every failure
			// leaves the option null, meaning not configured.
			String configurationProperty = (String) getConfigurationProperty(APP_PROPERTY);
			appOption = XFrameOptionsValidator.normalizeXFrameOption(configurationProperty);
		} catch (Exception e) {
			appOption = null;
		}

		try {
			moduleOption = XFrameOptionsValidator.normalizeXFrameOption((String) getConfigurationProperty(MODULE_PROPERTY));
		} catch (Exception e) {
			moduleOption = null;
		}

	}

	/**
	 * @return  a String that is an acceptable value for X-Frame-Options for the
	 *          application, or {@code null} if this value is not configured
	 *          or was configured but invalid.
	 */
	public String getApplicationXFrameOption() {
		return appOption;
	}

	/**
	 * @return  a String which is an acceptable value for X-Frame-Options for
	 *          the tested module, or {@code null} if this value is not
	 *          configured or was configured but invalid.
	 */
	public String getModuleXFrameOption() {
		return moduleOption;
	}

}
