/*
 * Checks that the link type registry localizes endpoint display names. Under the zz_ZZ client
 * locale, set by LocaleTestingHelper.withClientLocales, the source endpoint of the test
 * contributors link type must report the name localized for that locale.
 */
package com.ibm.team.links.service.test;

import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.repository.service.tests.utils.LocaleTestingHelper;

import java.util.Locale;

import junit.framework.TestCase;

public class LinkRegistryLocalizationTest extends TestCase {

    public void testDisplayNameLocalization() {
    	LocaleTestingHelper.withClientLocales(new Runnable() {
    			@Override
    			public void run() {
    				ILinkType linkType = ILinkTypeRegistry.INSTANCE.getLinkType("com.ibm.team.links.test.contributors");
    				assertNotNull(linkType);
    				assertEquals("Containing Team -- zz_ZZ", linkType.getSourceEndPointDescriptor().getDisplayName());
    			}
    			
    		}, new Locale("zz", "ZZ"));
    	
    	
    }

}
