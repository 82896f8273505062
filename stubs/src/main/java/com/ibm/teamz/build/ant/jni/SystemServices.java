/*
 * Stand-in for the z/OS system services of the enterprise build toolkit (native, JNI): getDDNames() lists the DD
 * names allocated to the running job step. Off z/OS there is no job step; the stand-in reads the allocation
 * (comma separated) from the system property teamz.ddnames, else from the environment variable TEAMZ_DDNAMES,
 * and has none when neither is set.
 */
package com.ibm.teamz.build.ant.jni;

import java.util.ArrayList;
import java.util.List;

public class SystemServices {

	public String[] getDDNames() {
		String allocated = System.getProperty("teamz.ddnames", System.getenv("TEAMZ_DDNAMES")); //$NON-NLS-1$ //$NON-NLS-2$
		List<String> names = new ArrayList<String>();
		if (allocated != null) {
			for (String name : allocated.split(",")) { //$NON-NLS-1$
				if (!name.trim().isEmpty()) {
					names.add(name.trim().toUpperCase());
				}
			}
		}
		return names.toArray(new String[names.size()]);
	}
}
