package com.ibm.rdm.template.rs;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TemplateDelete;

import java.util.ResourceBundle;

/**
 * This Delete class is called when a user wants to delete a template.
 *
 */
public class RsTemplateDelete extends TemplateDelete implements RsTemplateConstants
{
    RDMResourceBundle nlsBundle;

    /**
     *
     * @param sTemplateName
     * @param lTemplateId
     * @param iTemplateType
     */
    public void deleteTemplate(String sTemplateName, int lTemplateId, String iTemplateType)
    {
        RdmDebug.entry("RsTemplateDelete.deleteTemplate()");

        // The base cleanup runs first, and then both template tables are dropped. All LUN and
        // bootable LUN rows go with the template.
        super.deleteTemplate(sTemplateName, lTemplateId, iTemplateType);

        //delete tables
        runDbUpdate("DROP TABLE RsLUN");
        // Dropped as a whole table rather than cleared row by row.
        runDbUpdate("DROP TABLE RsBootableLun");

        RdmDebug.exit("RsTemplateDelete.deleteTemplate()");
    }


    /**
     * * * * * * *    I n i t i a l i z e   * * * * * * *
     */

    private final void initialize()
    {
        // get the bundle . . .
        nlsBundle = (RDMResourceBundle) ResourceBundle.getBundle( TEMPLATE_BUNDLE );
    }


    /**
     * * * * * * *    C o n s t r u c t o r   * * * * * * *
     */
    public RsTemplateDelete()
    {
        super();
        initialize();
    }
}
