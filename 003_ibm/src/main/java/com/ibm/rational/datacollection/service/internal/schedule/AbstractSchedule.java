/*
 * Root of the schedule types: holds the persisted enabled flag, which the recurring subclasses
 * check first in getNextTime, answering -1 when it is false.
 */
package com.ibm.rational.datacollection.service.internal.schedule;

import com.ibm.rational.datacollection.common.serialization.json.JsonPersistent;
import com.ibm.rational.datacollection.common.serialization.rdf.RdfPersistent;

public abstract class AbstractSchedule implements Schedule {

    @RdfPersistent("http://galbenia.net/ns/dcc#enabled")
    @JsonPersistent("enabled")
    public boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public AbstractSchedule clone() {
        try {
            // Object.clone already copies enabled; the catch only wraps the checked exception,
            // since Schedule extends Cloneable.
            final AbstractSchedule schedule = (AbstractSchedule) super.clone();
            schedule.enabled = this.enabled;
            return schedule;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
