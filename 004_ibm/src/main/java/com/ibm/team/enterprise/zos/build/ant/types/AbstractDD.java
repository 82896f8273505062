/*
 * Base Ant data type for a DD allocation. Subclasses supply allocate, free and the allocation-info
 * lists, while this class stores the DD name and the if and unless attribute values that Ant sets
 * through the setters. Each setter records its argument and, when tracing is on, logs it through a
 * debugger bound to the task that owns the constructing thread.
 */
package com.ibm.team.enterprise.zos.build.ant.types;

import com.ibm.team.build.extensions.common.debug.Debug;
import com.ibm.team.build.extensions.common.debug.IDebugger;
import com.ibm.team.build.extensions.common.debug.LogString;
import com.ibm.team.build.extensions.common.debug.Mnm;
import com.ibm.team.build.extensions.toolkit.ant.DebuggerAnt;
import com.ibm.teamz.build.ant.zos.utils.AllocInfo;

import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.DataType;

public abstract class AbstractDD extends DataType {

    /**
     * Created once per instance from the task running when the type was built, not the task that
     * later calls allocate or free.
     */
    protected final IDebugger dbg;

    /**
     * Concrete subclass name, used as the class label in every trace entry.
     */
    protected final String simpleName;

    private String dd;

    private String ifProp;

    private String unless;

    public AbstractDD(Project project) {
        setProject(project);
        // getThreadTask looks up the task registered for the current thread, so construction time
        // decides which task output the debug messages follow.
        dbg = new DebuggerAnt(project.getThreadTask(Thread.currentThread()));
        simpleName = this.getClass().getSimpleName();
    }

    /**
     * Concat throws a BuildException here when getDd is still null.
     */
    abstract public AllocInfo allocate(Task task) throws BuildException;

    abstract public void free(Task task) throws BuildException;

    abstract public List<AllocInfo> getAllocInfoList(Task task) throws BuildException;

    /**
     * The flag is passed through to nested entries; the single-argument form uses true.
     */
    abstract public List<AllocInfo> getAllocInfoList(Task task, boolean allocated) throws BuildException;

    final public String getDd() {
        return dd;
    }

    final public void setDd(String dd) {
        this.dd = dd;
        if (dbg.isTrace()) {
            // The trace check keeps the anonymous Mnm object and log string from being built when
            // tracing is off.
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(dd));
        }
    }

    public String getIf() {
        return ifProp;
    }

    /**
     * Stored only; nothing in this class evaluates the if or unless values.
     */
    public void setIf(String ifProp) {
        this.ifProp = ifProp;
        if (dbg.isTrace()) {
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(ifProp));
        }
    }

    public String getUnless() {
        return unless;
    }

    public void setUnless(String unless) {
        this.unless = unless;
        if (dbg.isTrace()) {
            Debug.inout(dbg, simpleName, new Mnm() {
            }.get(), LogString.valueOf(unless));
        }
    }

}
