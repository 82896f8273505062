package com.ibm.rdm.template.base;

import com.ibm.rdm.base.RdmVersion;

/*
 * This interface defines constants shared across RDM.
 */

public interface RDMConstants {

  // The version of this code base: 4.20.3, build 10330, as the "rdmversion" entry of
  // template.base.nls.BaseNLS gives it.
  public static final RdmVersion rdmVersionThisCodebase = new RdmVersion("4.20.3.10330");

  // Version 4.1, written for a D-Server row whose version is not known.
  public static final RdmVersion rdmVersion41 = new RdmVersion("4.10");

  // Build numbers with the name the user knows them by, as { build, name }, lowest build first.
  // RdmUtil.translateVersionToMarketString shows the name of the first entry whose build is not
  // below the given one.
  public static final String[][] arrsBuildToUserTranslation = {
  };
}
