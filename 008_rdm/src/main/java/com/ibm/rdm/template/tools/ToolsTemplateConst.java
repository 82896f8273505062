/*
 * Holds the template name and the resource, manager and help locations that RDMtools passes to
 * setTaskPropDefaults.
 */
package com.ibm.rdm.template.tools;

/*=============================================================
* FILENAME : ToolsTemplateConst.java
*
* DESCRIPTION: Tools template constants
*
*==============================================================
*/
public interface ToolsTemplateConst
{

  /**
   * names/locations
   */
  public static final String TEMPLATE_NAME = "Tools";
  public static final String TEMPLATE_BUNDLE = "com.ibm.rdm.template.tools.nls.ToolsNLS";
  /**
   * ToolsTemplateMgr builds a view by matching the subtask ids that RDMtools registers.
   */
  public static final String TEMPLATE_MGR = "com.ibm.rdm.template.tools.ToolsTemplateMgr";
  public static final String TEMPLATE_HELP = "/com/ibm/rdm/tools/ToolsHelp";


}
/*=============================================================
* EOF : ToolsTemplateConst.java
*==============================================================
*/
