package com.ibm.rdm.template.script;

import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.stc.AbstractStcHelper;

import java.io.Serializable;

/**
 * The <code>ScriptStcHelper</code> class is the STC helper for the Script Template
 * 
 */

public class ScriptStcHelper extends AbstractStcHelper implements Serializable,
								TaskCommonConstants,
								ScriptTemplateConstants {
	
}
