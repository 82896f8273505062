/*
 * Adapts a JZOS PdsDirectory.MemberInfo to MemberInfo. The name comes straight from the wrapped
 * entry, while creation and modification dates and initial and current line counts are read from
 * and assigned to the fields of its Statistics object. Getters for dates and line counts log the
 * returned value when the debugger traces, and setters do not log.
 */
package com.ibm.teamz.fileagent.internal.extensions.impl;

import com.ibm.jzos.PdsDirectory;
import com.ibm.team.build.extensions.common.debug.Debug;
import com.ibm.team.build.extensions.common.debug.IDebugger;
import com.ibm.team.build.extensions.common.debug.LogField;
import com.ibm.team.build.extensions.common.debug.Mnm;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.teamz.fileagent.internal.messages.Messages;

import java.util.Date;

public class PDSMemberInfo extends MemberInfo {

    private static final String cls = PDSMemberInfo.class.getSimpleName();

    private final PdsDirectory.MemberInfo pdsMemberInfo;
    
    private final IDebugger dbg;

    /**
     * Rejects a null member info, a member without statistics, or a null debugger with
     * IllegalArgumentException. Getters and setters can therefore rely on statistics having
     * existed at construction.
     */
    public PDSMemberInfo(PdsDirectory.MemberInfo memberInfo, IDebugger dbg) {
        if (memberInfo == null) {
            throw new IllegalArgumentException(NLS.bind(Messages.NULL_ARG, cls, //
                    new Object[] {"memberInfo"}));
        }
        if (memberInfo.getStatistics() == null) {
            throw new IllegalArgumentException(NLS.bind(Messages.NULL_ARG, cls, //
                    new Object[] {"memberInfo.getStatistics()"}));
        }
        if (dbg == null ) {
            throw new IllegalArgumentException(NLS.bind(Messages.NULL_ARG, cls, //
                    new Object[] {"dbg"}));
        }
        this.pdsMemberInfo = memberInfo;
        this.dbg= dbg;
        if (dbg.isTrace()) {
            Debug.setup(dbg, cls,  LogField.nonNull(memberInfo));
        }
    }

    @Override
    public String getName() {
        return pdsMemberInfo.getName();
    }

    public PdsDirectory.MemberInfo getPdsMemberInfo() {
        return pdsMemberInfo;
    }

    @Override
    public Date getCreationDate() {
        Date result = getStatistics().creationDate;
        if (dbg.isTrace()) {
            Debug.inout(cls, new Mnm() {
            }.get(), LogField.valueOf(result));
        }
        return result;
    }

    @Override
    public void setCreationDate(Date creationDate) {
        // Assigns the field directly on the Statistics object that the wrapped entry returns.
        getStatistics().creationDate = creationDate;
    }

    @Override
    public Date getModificationDate() {
        Date result = getStatistics().modificationDate;
        if (dbg.isTrace()) {
            Debug.inout(cls, new Mnm() {
            }.get(), LogField.valueOf(result));
        }
        return result;
    }
    @Override
    public void setModificationDate(Date modificationDate) {
        getStatistics().modificationDate = modificationDate;
    }

    public int getInitialLines() {
        int result = getStatistics().initialLines;
        if (dbg.isTrace()) {
            Debug.inout(cls, new Mnm() {
            }.get(), LogField.valueOf(result));
        }
        return result;
    }

    @Override
    public void setInitialLines(int initialLines) {
        getStatistics().initialLines = initialLines;
    }

    @Override
    public int getCurrentLines() {
        int result = getStatistics().currentLines;
        if (dbg.isTrace()) {
            Debug.inout(cls, new Mnm() {
            }.get(), LogField.valueOf(result));
        }
        return result;
    }

    @Override
    public void setCurrentLines(int currentLines) {
        getStatistics().currentLines = currentLines;
    }

    /**
     * Rechecks on every access and throws IllegalStateException if the wrapped entry's statistics
     * have become null since construction.
     */
    private PdsDirectory.MemberInfo.Statistics getStatistics() {
        PdsDirectory.MemberInfo.Statistics result = pdsMemberInfo.getStatistics();
        if (result == null) {
            throw new IllegalStateException();
        }
        return result;
    }

    
}
