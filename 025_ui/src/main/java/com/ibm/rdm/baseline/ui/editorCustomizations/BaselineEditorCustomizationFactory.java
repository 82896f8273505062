/*
 * Builds the customizations an editor uses when it shows content through a baseline. All of them
 * share one loader, created from the property value and the editor URI.
 */
package com.ibm.rdm.baseline.ui.editorCustomizations;

import com.ibm.rdm.baseline.ui.BaselineLoader;
import com.ibm.rdm.baseline.ui.BaselineURLRedirectorFactory;
import com.ibm.rdm.ui.utils.IRDMEditorCustomizationFactory;

import org.eclipse.emf.common.util.URI;

public class BaselineEditorCustomizationFactory implements IRDMEditorCustomizationFactory {

	public Object[] createCustomizations(String propertyValue, URI editorURI) {
		BaselineLoader baselineLoader = new BaselineLoader(propertyValue, editorURI);
		// The same helper instance is handed to the header customization and also returned in the
		// array, so both give the same fetch behaviour.
		BaselineFetchPropertiesHelper baselineFetchPropertiesHelper = new BaselineFetchPropertiesHelper(baselineLoader);
  		return new Object[] {
  				BaselineTitleImageDecorator.INSTANCE,
				new BaselineEditorInputNameProvider(baselineLoader),
				BaselineHeaderCustomization.create(baselineLoader, baselineFetchPropertiesHelper),
				new BaselineURLRedirectorFactory(baselineLoader),
				baselineFetchPropertiesHelper,
				new BaselineEntryUpdater(baselineLoader),
				new BaselineQueryAppender(baselineLoader),
				new BaselineProjectInfoProvider(baselineLoader) };
	}
}
