// Stand-in for the resource page of the document-generation engine's data-extraction (ETL)
// resource wizard, which no registry serves.
package com.ibm.rational.etl.dataextraction.ui.wizards;

import com.ibm.rational.etl.data.model.Resource;
import com.ibm.rational.etl.dataextraction.ui.wizards.internal.BaseDataExtractionWizardPage;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Last page of a resource wizard: the user names the resource's path under the data source URL,
 * and finishing the page adds that resource to the data source.
 */
public class ResourceSelectionPage extends BaseDataExtractionWizardPage {
	private Label baseUrl;
	private Text path;

	public ResourceSelectionPage() {
		super("Resource page"); //$NON-NLS-1$
	}

	@Override
	protected PageData collectPageData() {
		return null;
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		composite.setLayout(new GridLayout(2, false));
		new Label(composite, SWT.NONE).setText("Data source"); //$NON-NLS-1$
		baseUrl = new Label(composite, SWT.NONE);
		baseUrl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(composite, SWT.NONE).setText("Resource path"); //$NON-NLS-1$
		path = new Text(composite, SWT.BORDER);
		path.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		path.addModifyListener(e -> setPageComplete(!path.getText().trim().isEmpty()));
		setPageComplete(false);
	}

	@Override
	protected void enterPage() {
		String url = getWizard().getHelper().getDataSourceUrl();
		baseUrl.setText(url != null ? url : ""); //$NON-NLS-1$
		composite.layout();
	}

	@Override
	public IWizardPage findNextPage() {
		return null;
	}

	@Override
	protected void initializePage() {
		setTitle("Resource"); //$NON-NLS-1$
		setDescription("Enter the path of the resource under the data source URL."); //$NON-NLS-1$
	}

	@Override
	public void performPageFinish() {
		DataExtractionHelper helper = getWizard().getHelper();
		helper.getDataSource().addResource(
				new Resource(helper.getResourceName(), helper.getResourceDescription(), path.getText().trim()));
	}
}
