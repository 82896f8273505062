package com.ibm.team.enterprise.smpe.toolkit.ant.utilities.task;

import com.ibm.team.build.extensions.common.debug.Debug;
import com.ibm.team.build.extensions.common.debug.MethodName;
import com.ibm.team.build.extensions.common.nls.Common;
import com.ibm.team.build.extensions.common.util.Verification;
import com.ibm.team.build.extensions.toolkit.ant.AbstractExtensionsTask;
import com.ibm.teamz.build.ant.jni.SystemServices;

import org.apache.tools.ant.BuildException;

/**
 * Ant task to get the DD names allocated to an executing task.
 * 
 * It sets an ant user property to the comma separated list of DD names.
 * 
 * <b>Parameters for Ant task getDDNames:</b>
 * <table border="1" width="100%" cellpadding="3">
 * <thead>
 * <tr bgcolor="#ccccff" valign="top">
 * <th width="3%">Attribute</th>
 * <th width="41">Description</th>
 * <th width="4%">Type</th>
 * <th width="4%">Required</th>
 * </tr>
 * </thead> <tbody>
 * <tr valign="top">
 * <td width="3" align="center"><center>property</center></td>
 * <td width="1174">The property to be set.</td>
 * <td width="87" align="center"><center>String</center></td>
 * <td width="114" align="center"><center>Yes</center></td>
 * </tr>
 * </tbody>
 * </table>
 * <br>
 * The following code snippet shows its use in an ant build file:
 * 
 * <pre>
 * &lt; getDDNames property=&quot;ddnames&quot;/ &gt;
 * </pre>
 * 
 */
public class GetDDNamesTask extends AbstractExtensionsTask {

    private String property;

    /**
     * Obtains the list of DD names and sets them, comma separated, as the
     * value of the user property.
     */
    protected void doExecute() throws BuildException {
        Debug.enter(dbg, simpleName);
        // A null or blank property name fails the build before any DD names are read, so nothing
        // is set.
        if (!Verification.isNonBlank(property)) {
            throw new BuildException(Common.COMMON_REQUIRED_PROPERTY);
        } /* if */
        SystemServices systemServices = new SystemServices();
        String[] dds = systemServices.getDDNames();
        StringBuilder sb = new StringBuilder();
        // The separator starts empty so no comma comes before the first name. For example,
        // {"SYSIN","SYSPRINT"} becomes "SYSIN,SYSPRINT", and an empty array gives an empty string.
        String separator = ""; //$NON-NLS-1$
        for (String dd : dds) {
            sb.append(separator).append(dd);
            separator = ","; //$NON-NLS-1$
        } /* for */
        // Set as an Ant user property, so a later property task in the build cannot change this
        // value.
        getProject().setUserProperty(property, sb.toString());
        Debug.leave(dbg, simpleName);
    }

    /*
     * Getters and setters from this point onwards.
     */

    protected final String getProperty() {
        return property;
    }

    /**
     * Sets the property to be set.
     * 
     * @param property
     *            java.lang.String The property to be set.
     */
    public final void setProperty(String property) {
        this.property = property;
        Debug.inout(dbg, simpleName, new MethodName() {
        }.getName(), this.property);
    }

}
