package com.ibm.rdm.ui.reporting.ext;

import com.ibm.rational.rpe.api.docspec.RPEDataSource;
import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.api.docspec.RPETemplate;
import com.ibm.rational.rpe.api.utils.IRPEResourceAccessor;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.launcher.ext.IPublishWizardConfigurator;

/**
 * PublishWizardConfigurator helper class
 * passes cookies to the document spec
 */

public class PublishWizardConfigurator implements IPublishWizardConfigurator {
	
	/**
	 * Stays null until setCookies is called. The null is then what gets passed into the document
	 * spec property.
	 */
	private String cookies=null;
	
	// sets the cookies to pass to the document spec
	public void setCookies(String cookies) {
		this.cookies=cookies;
	}
	
	// get operation
	public String getCookies() {
		return this.cookies;
	}

	// create a string to display in the publish wizard, returns null
	//
	// Parameters:
	// docSpec - requesting Doc
	//
	// Returns: the string to display in summary page
	public String buildSummaryInfo(RPEDocumentSpecification docspec) {
		// Returning null adds no extra text to the publish wizard summary page.
		return null;
	}

	// Given a variable name, returns the variable value
	// 
	// Parameters:
	// docSpec - Doc Spec requesting value
	// varName - name of variable to configure, returns null
	//
	// Returns: value of variable
	public String configureVariable(RPEDocumentSpecification docspec,
			String varName) {
		// Returns null for every variable name, so no variable value is supplied from here.
		return null;
	}

	// Parameters:
	// templateURL - url to be secured
	//
	// returns: always null
	public String getUnsecuredTemplateURL(String templateURL) {
		// Returns null whatever URL is given.
		return null;
	}

	// Doc Spec needs to be updated
	// 
	// parameters:
	// docSpec - doc spec that needs updated
	public void finalizeDocumentSpecification(RPEDocumentSpecification docspec) {
		//add the cookies as a property to the templates, data sources and outputs
		Property cookies = PropertyUtils.makeProperty("cookies", "", getCookies());
		// Adds one shared "cookies" property to each template, and to each of that template's data
		// sources.
		for (RPETemplate template: docspec.getRuntime().getTemplates()) {
			template.addProperty(cookies);
			for (RPEDataSource ds: template.getDataSources()) {
				ds.addProperty(cookies);
			}
			// This loop sits inside the template loop. With two templates, every output gets the
			// property added twice.
			for (RPEOutput output: docspec.getRuntime().getOutputs()) {
				output.addProperty(cookies);
			}
		}
	}

	// gets the resource accessor
	//
	// returns: null
	public IRPEResourceAccessor getRPEResourceAccessor() {
		// Returns null, so no resource accessor is provided from here.
		return null;
	}

	//does nothing
	//
	// parameters:
	// docSpec - Doc Spec
	public void prepareDataSources(RPEDocumentSpecification docSpec) {

	}

	//does nothing
	//
	// parameters:
	// docSpec - Doc Spec 
	public void prepareOutputs(RPEDocumentSpecification docSpec) {

	}

}
