/*
 * Command that runs the registered matching-property helper on the request's model and records in
 * the context, under MADE_CHANGES, whether that model was changed. It does no validation.
 */
package com.ibm.rdm.fronting.server.services.types.command;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandBase;
import com.ibm.rdm.fronting.server.services.types.IMatchingPropertyAppenderHelper;

public class MatchingPropertyAppenderCommand extends RRSCommandBase {

    public static String MADE_CHANGES="MADE_CHANGES";

    
    /**
     * ctors
     * @param context
     */
    public MatchingPropertyAppenderCommand(
    		IInternalServiceExecutionContext context)
    {
        super(context);
    }

	protected void validate() throws Exception { }

	protected void execute() throws Exception {

		// False is stored first, so later readers find a value even when there is no model to work
		// on.
		context.putObject(MADE_CHANGES, Boolean.FALSE);
		
		// STORED_MODEL is preferred; VALIDATED_MODEL is used only when it is absent.
		Model storedModel = (Model) context.getObject("STORED_MODEL");
		
		if (storedModel == null) {
			
			//falls back to validated resource
			storedModel = (Model) context.getObject("VALIDATED_MODEL");
		}
		
		if (storedModel != null) {
			
			// The helper comes from the context's service registry, so registering another
			// implementation changes the behaviour without editing this command.
			IMatchingPropertyAppenderHelper helper = context.getService(IMatchingPropertyAppenderHelper.class);
			 
			boolean madeChanges = helper.appendMatchingProperty(context, storedModel);
			
			context.putObject(MADE_CHANGES, madeChanges);
		}
	}
}
