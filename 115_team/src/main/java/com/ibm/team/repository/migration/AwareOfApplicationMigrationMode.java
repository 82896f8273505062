package com.ibm.team.repository.migration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an asynchronous task whose implementation knows that the application may run in migration
 * mode (and behaves accordingly). The task scheduler schedules on the JTS only tasks whose class
 * carries this mark; subclasses of a marked class are marked too.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AwareOfApplicationMigrationMode {
}
