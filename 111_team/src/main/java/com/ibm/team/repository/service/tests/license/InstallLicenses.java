/*
 * Runtime-retained annotation listing license file names, as used on the checkout-order test
 * methods.
 */
package com.ibm.team.repository.service.tests.license;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface InstallLicenses {

    String[] value();

}
