/*
 * Answers GET with a JSON descriptor of the setup wizard. The response holds the application
 * title, a setup base URL built from the configured front-side URL, and one numbered step. For
 * example, it yields {"application":"Requirements Management","baseSetupURL":"<front
 * URL>/rmsetup","steps":[{"displayName":"<localized title>","stepNumber":1}]}. The body is encoded
 * as UTF-8, and the length, JSON content type and 200 status are set on the response.
 */
package com.ibm.rdm.fronting.server.services.wizard.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.ByteArrayInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.eclipse.osgi.util.NLS;

public class SetupWizardDescriptorInternal extends InternalDomainServiceBase {
	
	static final String applicationTag = "application";
	static final String baseSetupUrlTag = "baseSetupURL";
	static final String displayNameTag = "displayName";
	static final String stepsTag = "steps";
	static final String stepNumberTag = "stepNumber";
	
	@Override
	protected RRCConstants.Service getServiceInfo(String pathInfo) {
		return RRCConstants.Service.SetupWizardDescriptor;
	}

	@Override
	public boolean allowsDataRedirect() {
		return false;
	}

	@Override
	public boolean requiresLicenseCheck() {
		return false;
	}

	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        HttpResponse response = context.getResponse();
        String applicationTitle = "Requirements Management";
        String setupTitle = NLS.bind(ServerMessages.SetupWizard_RRSSetupTitle, null);
		// Steps are numbered from 1; the post-increment gives the single step number 1.
		int index = 1;
		
		JSONObject descriptorObject = new JSONObject();
		JSONArray setupWizardSteps = new JSONArray();
		JSONObject step = new JSONObject();
		
		descriptorObject.put(applicationTag, applicationTitle);
		descriptorObject.put(baseSetupUrlTag, Config.getInstance().getRDMFrontSideURL() + "/" + "rmsetup");
		
		step = new JSONObject();
		step.put(displayNameTag, setupTitle);
		step.put(stepNumberTag, index++);
		setupWizardSteps.add(step);		
		
		descriptorObject.put(stepsTag, setupWizardSteps);
		// The Content-Length below is taken from this UTF-8 byte array, not from the string
		// length, so a localized title with non-ASCII characters still gets the right length.
		byte[] rBytes = descriptorObject.toString().getBytes(CharSet.Utf8.getJavaNioCanonicalForm());
		setResponseEntity(response, new ByteArrayInputStream(rBytes));
		response.setHeader("Content-Length", String.valueOf(rBytes.length));
		// Any existing Content-Type headers are removed before the JSON type is added, so the
		// response carries exactly one.
		response.removeHeaders("Content-Type");
		response.addHeader("Content-Type", HttpContentTypes.Json.getMimeType());
		response.setStatusCode(HttpStatus.SC_OK);
	}
}
