package com.ibm.rdm.ui.widget;

import com.ibm.rdm.ui.RDMUIMessages;

import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

/**
 * Composite with a fixed label, a text field spanning two columns and a browse button, laid out in
 * a four-column grid. Subclasses supply what the button does.
 */
public abstract class AbstractResourceChooser extends Composite 
{
	/**
	 * Creates a widget that shows the currently selected path or resource
	 * together with a browse button.
	 * 
	 * @param parent
	 * @param style
	 * @param labelWidth
	 */
	
	public AbstractResourceChooser(Composite parent, int style, int labelWidth)
	{
	    this(parent,style,labelWidth,null);
	}
	
	public AbstractResourceChooser(Composite parent, int style, int labelWidth, String defaultResource)
	{
	    super(parent, style);
		this.labelWidth = labelWidth;
		this.defaultResource = defaultResource;
		// createControl runs inside the constructor, so getButtonSelectionListener is called
		// before any subclass field initializers have run; an override must not depend on subclass
		// fields.
		createControl();
	}
	
	/**
	 * This initializer runs after the constructor body's assignment would normally matter, but
	 * createControl has already read labelWidth by then; the constructor argument is what sizes
	 * the label.
	 */
	private int labelWidth = 40;
	private String defaultResource;
	protected Text resourceText;
	protected Button chooserButton;
	private Label resourceLabel;

	protected abstract SelectionListener getButtonSelectionListener();
	
	/**
     * Adds a listener that is notified whenever the Resource String
     * is modified. Changes to the label are not reported.
     * 
     * @param listener a listener which must not be null
     * @exception IllegalArgumentException if the listener is null
     * 
     * @see ModifyListener
     */
	public void addModifyListener(ModifyListener listener)
	{
	    resourceText.addModifyListener(listener);
	}
	
	private void createControl()
	{
		// create layout
	    GridLayout layout = new GridLayout(4, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				
		// create label
		resourceLabel = new Label(this, SWT.NONE);
        GridData gridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
        gridData.widthHint = labelWidth;
		resourceLabel.setLayoutData(gridData);
		
		// create text area
		resourceText = new Text(this, SWT.BORDER | SWT.SINGLE);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 2;
		gridData.widthHint = 150;
		resourceText.setLayoutData(gridData);
		// A null default leaves the field empty; a given default is shown trimmed.
		if(defaultResource != null)
		    resourceText.setText(defaultResource.trim());
		// The field starts read-only and disabled, so a value normally arrives through the browse
		// button or setResourceValue; setFieldEditable and setFieldEnabled can change this.
		resourceText.setEditable(false);
		resourceText.setEnabled(false);
		
		// create chooser button
		chooserButton = new Button(this, SWT.PUSH);
		chooserButton.setText(RDMUIMessages.AbstractResourceChooser_browse);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		chooserButton.setLayoutData(gridData);
		chooserButton.addSelectionListener(getButtonSelectionListener());
	}
	 
    /**
     * Only the minimum width changes; the width hint of 150 from createControl stays.
     */
    public void setTextFieldWidth(int width) {
	    ((GridData)resourceText.getLayoutData()).minimumWidth = width;
	}

	/**
	 * Trimmed on read, so surrounding whitespace is never returned to callers.
	 */
	public String getResourceValue() {
		return resourceText.getText().trim();
	}
	
	/**
	 * Stored as given, untrimmed; getResourceValue trims on the way out.
	 */
	public void setResourceValue(String value) {
	    resourceText.setText(value);
	}
	
	public void setLabelValue(String value) {
	    resourceLabel.setText(value);
	}
	
	public String getLabelValue() {
	    return resourceLabel.getText();
	}

	public boolean setFocus() {
		return resourceText.setFocus();
	}

    public void setButtonEnabled(boolean enabled) {
        chooserButton.setEnabled(enabled);
    }

	public void setFieldEnabled(boolean enabled) {
		resourceText.setEnabled(enabled);
	}

	public void setFieldEditable(boolean editable) {
		resourceText.setEditable(editable);
	}
	
	/**
	 * Returns whether the repository given by <code>url</code> is accessible. 
	 * The default implementation returns <code>true</code> all the time, Subclasses
	 * should override this method if they can determine whether the supplied 
	 * url is accessible.
	 * 
	 * @param url The repository about which to query whether it is accessible or not
	 * 
	 * @return <code>true</code> if the repository is reachable, <code>false</code> otherwise
	 */
	protected boolean isRepositoryAccessible(URL url) {
	    // Always reports the repository as accessible unless overridden.
	    return true;
	}
	
	/**
	 * Displays a modal error message to the user.
	 * @param title title of the message box
	 * @param message error message to be displayed
	 */
	protected void showErrorMessage(String title, String message)
	{
		MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR
				| SWT.OK);
		messageBox.setMessage(message);
		messageBox.setText(title);
		messageBox.open();
	}	
}
