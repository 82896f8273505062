/*
 * A named, persisted task with a schedule and a cached nextTime. clone copies the schedule too.
 * compareTo orders tasks by nextTime and puts tasks with no run last, so a sorted collection
 * yields the soonest task first.
 */
package com.ibm.rational.datacollection.service.internal.schedule;

import com.ibm.rational.datacollection.common.serialization.PersistentTypesList;
import com.ibm.rational.datacollection.common.serialization.json.JsonPersistent;
import com.ibm.rational.datacollection.common.serialization.rdf.RdfPersistent;
import com.ibm.rational.datacollection.common.serialization.rdf.RdfResourceId;

@PersistentTypesList(types = ScheduledDataCollection.class)
public class ScheduledTask implements Runnable, Cloneable, Comparable<ScheduledTask> {

    @RdfResourceId
    public String id;

    @RdfPersistent("http://purl.org/dc/terms/title")
    @JsonPersistent("name")
    public String name;

    @RdfPersistent("http://galbenia.net/ns/dcc#schedule")
    @JsonPersistent("schedule")
    public Schedule schedule;

    /**
     * Milliseconds, as produced by getNextTime; compareTo treats a negative value as no next run.
     */
    @JsonPersistent("nextTime")
    public long nextTime;

    @Override
    public void run() {
    }

    @Override
    public ScheduledTask clone() {
        try {
            final ScheduledTask task = (ScheduledTask) super.clone();
            task.id = this.id;
            task.name = this.name;
            if (schedule != null) {
                // A separate schedule, so changes to the copy's schedule leave this task's
                // schedule alone.
                task.schedule = schedule.clone();
            }
            task.nextTime = this.nextTime;
            return task;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int compareTo(final ScheduledTask task) {
        if (nextTime == task.nextTime) {
            // Equal times fall back to id, giving a total order in which distinct ids never
            // compare as 0.
            return id.compareTo(task.id);
        } else {
            // A task whose other side is negative (-1, no next run) sorts before it, keeping tasks
            // with no run after scheduled ones; two negative times compare by value.
            if ((nextTime < 0) != (task.nextTime < 0)) {
                return (task.nextTime < 0) ? -1 : 1;
            }
            return Long.compare(nextTime, task.nextTime);
        }
    }

}
