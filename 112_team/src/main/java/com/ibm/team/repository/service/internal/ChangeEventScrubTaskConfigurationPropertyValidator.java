/*
 * Checks each "category,max" entry of the scrub task's maxEntries property. It returns an error
 * status under that property key for a malformed entry, a blank category or maximum, or a
 * non-integer maximum. An absent or empty property, or one whose entries all pass, yields an empty
 * map, and the fast flag is not consulted.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.internal.nls.Messages;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Validates the configured properties to the change event scrub task.
 */
public class ChangeEventScrubTaskConfigurationPropertyValidator extends
		AbstractRepositoryConfigurationPropertyValidator {

	public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast) {
		
		Map<String, IStatus> statuses = new HashMap<String, IStatus>();
		
        String maxEntries = (String) properties.get(ChangeEventScrubTask.MAX_ENTRIES_PROPERTY);
		
        if (maxEntries != null && maxEntries.length() > 0) {
			
			// values are in the format "cat,max;cat,max;..."
			String cats[] = maxEntries.split(";"); //$NON-NLS-1$
			
			for (String item : cats) {
			    String errorMsg = null;
				String catNameAndValue[] = item.split(","); //$NON-NLS-1$

				// split drops trailing empty strings, so "alpha," gives one part and is reported
				// as invalid, while "alpha, " gives two parts and fails the blank maximum check.
				if (catNameAndValue.length != 2) {
				    errorMsg = NLS.bind(Messages.getClientString("ChangeEventScrubTaskConfigurationPropertyValidator.invalidValue"), item); //$NON-NLS-1$
				} else {
				    String cat = catNameAndValue[0].trim();
				    if (cat.length() == 0) {
				        errorMsg = Messages.getClientString("ChangeEventScrubTaskConfigurationPropertyValidator.blankCategory"); //$NON-NLS-1$
				    } else {			
				        String max = catNameAndValue[1].trim();

				        if (max.length() == 0) {    // cannot be blank
				            errorMsg = Messages.getClientString("ChangeEventScrubTaskConfigurationPropertyValidator.blankMaxEntry"); //$NON-NLS-1$
				        } else {
				            
				            try {
				                // Only parseability is checked here, so zero or negative values
				                // pass.
				                Integer.parseInt(max);
				            } catch (NumberFormatException e) {
				                errorMsg = NLS.bind(Messages.getClientString("ChangeEventScrubTaskConfigurationPropertyValidator.invalidMaxEntryIntegerValue"), item, catNameAndValue[1]); //$NON-NLS-1$
				            }
				        }
				    }
				}
				if (errorMsg != null) {
				    // Every error uses the same key, so when several entries fail only the last
				    // one's status remains.
				    statuses.put(ChangeEventScrubTask.MAX_ENTRIES_PROPERTY, createError(errorMsg));
				}
			}        
		}
		
		return statuses;
	}
	
	/**
	 * The services map is ignored, and validation is the same as the two-argument form.
	 */
	@Override
	public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast, Map<String, Object> services) {
		// defer to base behavior
		return validateProperties(properties, fast);
	}
}
