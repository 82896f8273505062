/*
 * Ant data type that joins several nested Alloc entries under one DD name. allocate first
 * allocates every nested Alloc in order. Then, if at least one non-skipped child has a DD name
 * different from this one, it issues a BPXWDYN concat command listing this DD followed by those
 * children. free releases each child, and getAllocInfoList gathers the children's allocation info
 * and appends the concat command as a final entry instead of running it.
 */
package com.ibm.team.enterprise.zos.build.ant.types;

import com.ibm.jzos.RcException;
import com.ibm.team.enterprise.zos.build.ant.internal.messages.Messages;
import com.ibm.team.enterprise.zos.build.ant.internal.utils.SubProcessManager;
import com.ibm.team.enterprise.zos.build.ant.internal.utils.ZOS;
import com.ibm.teamz.build.ant.zos.utils.AllocInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class Concat extends AbstractDD {

    private final static int INITIAL_SIZE = 4;

    private final static String COMMA = ","; //$NON-NLS-1$

    /**
     * Nested entries in insertion order, which becomes the order of DD names in the concat list.
     */
    private final ArrayList<Alloc> allocs = new ArrayList<Alloc>(INITIAL_SIZE);

    public Concat(Project project) {
        super(project);
    }

    public void addAlloc(Alloc alloc) {
        allocs.add(alloc);
    }

    public List<Alloc> getAllocs() {
        return allocs;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.enterprise.zos.build.ant.types.AbstractDD#allocate(org.apache.tools.ant.Task)
     */
    @Override
    public AllocInfo allocate(Task task) throws BuildException {
        if (getDd() == null) {
            throw new BuildException(Messages.DD_ATTRIBUTE_MUST_BE_SET);
        }
        String ddlist = getDd();
        // Counts the DD names in ddlist, starting at 1 for this DD itself.
        int allocations = 1;
        for (Alloc alloc : allocs) {
            // Every child is allocated, even one that then reports itself skipped or reuses this
            // DD name.
            alloc.allocate(task);
            String dd = alloc.getDd();
            // For example, dd SYSLIB with children SYSLIB, LIB2 and a skipped LIB3 gives ddlist
            // SYSLIB,LIB2 and allocations 2.
            if (!alloc.isSkipped() && !dd.equals(getDd())) {
                ddlist += COMMA + dd;
                allocations++;
            }
        }
        // With no distinct child DD there is nothing to join, so no command is issued.
        if (allocations > 1) {
            String cmd = "concat ddlist(" + ddlist + ")"; //$NON-NLS-1$ //$NON-NLS-2$
            ZOS.bpxwdyn(task, cmd, SubProcessManager.getSubProcessMacroExec(task));
        }
        // Only this DD's name is returned, not the children's.
        return new AllocInfo(getDd());
    }

    /**
     * Tear down the DD allocation.
     */
    @Override
    public void free(Task task) throws BuildException {
        if (getDd() == null) {
            throw new BuildException(Messages.DD_ATTRIBUTE_MUST_BE_SET);
        }
        // Children are freed in the order they were allocated; this method issues no separate
        // command for the concatenated name.
        for (Alloc alloc : allocs) {
            alloc.free(task);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.enterprise.zos.build.ant.types.AbstractDD#getAllocInfoList(org.apache.tools.ant.Task)
     */
    @Override
    public List<AllocInfo> getAllocInfoList(Task task) throws BuildException, RcException {
        return getAllocInfoList(task, true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.enterprise.zos.build.ant.types.AbstractDD#getAllocInfoList(org.apache.tools.ant.Task, boolean)
     */
    @Override
    public List<AllocInfo> getAllocInfoList(Task task, boolean allocate) throws BuildException, RcException {
        String ddlist = getDd();
        if (ddlist == null) {
            throw new BuildException(Messages.DD_ATTRIBUTE_MUST_BE_SET);
        }
        int allocations = 1;
        ArrayList<AllocInfo> result = new ArrayList<AllocInfo>(allocations);
        for (Alloc alloc : allocs) {
            String dd = alloc.getDd();
            // The child's list is fetched before the skip check, so it is requested even for
            // skipped children.
            List<AllocInfo> allocatedDD = alloc.getAllocInfoList(task, allocate);
            // A child sharing this DD name still has its entries added but does not lengthen the
            // concat list.
            if (!alloc.isSkipped() && !allocatedDD.isEmpty()) {
                if (!dd.equals(getDd())) {
                    ddlist += COMMA + dd;
                    allocations++;
                }
                result.addAll(allocatedDD);
            }
        }
        if (allocations > 1) {
            String cmd = "concat ddlist(" + ddlist + ")"; //$NON-NLS-1$ //$NON-NLS-2$
            // The concat command is appended as a trailing AllocInfo that carries only the command
            // string, so callers get the children's entries followed by the join step.
            result.add(new AllocInfo(null, null, null, cmd, null));
        }
        return result;
    }

}
