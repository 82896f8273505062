/*
 * A two-column upload panel with a source group and destination choosers. In the source group,
 * radio buttons choose between a directory location and a single .rrc archive file, above a path
 * field with a browse button. Below it are destination project and folder choosers held in
 * inherited fields. Each change to the radios, path, project or folder calls checkCompletion.
 * isComplete accepts the source only when the inherited location check passes and then either the
 * file opens as a jar with a manifest or the directory holds META-INF/MANIFEST.MF. Choosing a
 * project pushes its repository and name into the folder chooser and revalidates the folder.
 * createControl must run before the setters and getters, since it creates the widgets they use.
 */
package com.ibm.rdm.ui.widget;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.RDMUIMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;

public class UploadArchivePanel extends UploadPanel {

    /**
     * archiveLocation selects a directory source and archiveFile a single archive file; as radios
     * in one composite, clicking one deselects the other.
     */
    private Button archiveLocation;
	private Button archiveFile;
	/**
	 * Path field plus browse button; its text is the path that the manifest checks read.
	 */
	private AbstractResourceChooser source;

    public UploadArchivePanel(Composite parent) {
	    super(parent);
    }

    public void createControl() {
        GridLayout layout = new GridLayout(2, false);
        setLayout(layout);
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        
        createSourceArea();
        createDestinationArea();
        // populateData must follow createDestinationArea because it uses folderChooser, which is
        // created there.
        populateData();
    }

    private void createSourceArea() {
        //Create Content area
    	Group sourceGroup = new Group(this, SWT.SHADOW_NONE);
        sourceGroup.setText(RDMUIMessages.UploadArchivePanel_from);
        sourceGroup.setLayout(new GridLayout(2, false));
        GridData groupGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		groupGridData.horizontalSpan = 2;
		sourceGroup.setLayoutData(groupGridData);
		
        Composite radioGroup = new Composite(sourceGroup, SWT.NONE);
        radioGroup.setLayout(new GridLayout(2, false));
        // groupGridData is reused here, so the inner radio composite also spans both columns.
        radioGroup.setLayoutData(groupGridData);

        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 2;
        gridData.grabExcessHorizontalSpace = true;

        archiveLocation = new Button(radioGroup, SWT.RADIO);
        archiveLocation.setText(RDMUIMessages.UploadArchivePanel_location);
        archiveLocation.setLayoutData(gridData);
        // The directory location is the default source type.
        archiveLocation.setSelection(true);
        // Both selection events recheck completion because switching the type changes which
        // manifest check applies to the same path.
        archiveLocation.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent arg0) {
				checkCompletion();
			}

			public void widgetSelected(SelectionEvent arg0) {
				checkCompletion();
			}
        	
        });

        archiveFile  = new Button(radioGroup, SWT.RADIO);
        archiveFile.setText(RDMUIMessages.UploadArchivePanel_file);
        archiveFile.setLayoutData(gridData);
        archiveFile.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent arg0) {
				checkCompletion();
			}

			public void widgetSelected(SelectionEvent arg0) {
				checkCompletion();
			}
        	
        });
    	// The label column width is measured in the dialog font from the label text; the GC is
    	// disposed at once since it holds a native resource.
    	GC gc = new GC(this);
		gc.setFont(JFaceResources.getDialogFont());
		int width = gc.textExtent(RDMUIMessages.UploadArchivePanel_location_label).x;
		gc.dispose();
		source = new AbstractResourceChooser(sourceGroup, SWT.NONE, width) {
			
			protected SelectionListener getButtonSelectionListener() {
				SelectionListener listener = new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						// The radio is read at click time, so the dialog type always follows the
						// current choice.
						boolean isFile = UploadArchivePanel.this.archiveFile.getSelection();
						openSourceDialog(isFile);
					}
					
				};
				return listener;
			}
		};
		source.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				checkCompletion();
			}
		});
		source.setLabelValue(RDMUIMessages.UploadArchivePanel_location_label);
		source.setLayoutData(gridData);
		// Editable as well as enabled, so a hand-typed path also fires the modify listener and
		// gets checked.
		source.setFieldEditable(true);
		source.setFieldEnabled(true);
    }

    protected void openSourceDialog(boolean isFile) {
    	String sourcePath = null;
    	if(isFile) {
            FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
            // The file dialog lists only files ending in .rrc.
            fileDialog.setFilterExtensions(new String[] { "*.rrc" }); //$NON-NLS-1$
            // getFilePath returns the source field's text, so the dialog opens at the path already
            // entered, if any.
            if (getFilePath() != null)
            	fileDialog.setFilterPath(getFilePath());
            
            sourcePath = fileDialog.open();
    	}
    	else {
            DirectoryDialog dirDialog = new DirectoryDialog(getShell(), SWT.OPEN);
            if (getFilePath() != null)
               dirDialog.setFilterPath(getFilePath());
            
            sourcePath = dirDialog.open();
    	}
        
        // A null result means the dialog was cancelled; the field is kept, but completion is still
        // rechecked.
        if (sourcePath != null) {
        	updateSource(sourcePath);
        }
        checkCompletion();
    }
    
    private void createDestinationArea() {
    	GC gc = new GC(this);
		gc.setFont(JFaceResources.getDialogFont());
		int width = gc.textExtent(RDMUIMessages.UploadArchivePanel_Upload_To_Project).x;
		gc.dispose();
		projectChooser = new ProjectChooser(this, SWT.NONE,  width, project);
        GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gridData.horizontalSpan = 1;
        projectChooser.setLayoutData(gridData);
        projectChooser.setRepository(repository);
        projectChooser.setLabelValue(RDMUIMessages.UploadArchivePanel_Upload_To_Project);
        
        // Created with zero label width and an empty label; the label text is set just below.
        folderChooser = new FolderChooser(this,SWT.NONE , 0, "", false);
        folderChooser.setLabelValue(RDMUIMessages.UploadArchivePanel_Folder);
        gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gridData.horizontalSpan = 1;
        folderChooser.setLayoutData(gridData);
        folderChooser.setRepository(repository);
        folderChooser.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Null or empty folder text is replaced by the root-folder label, so an empty
				// folder means the root folder.
				if (folderChooser.getResourceValue() == null || folderChooser.getResourceValue().length() <= 0) {
					folderChooser.setResourceValue(RDMUIMessages.FolderChooser_root_folder_label);
				}
				checkCompletion();
			}
		});

        projectChooser.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
	        	// Assumes the chooser holds a project when it fires. The repository goes to both
	        	// choosers through setRepository, then the folder chooser gets the project name
	        	// and revalidates before completion is rechecked.
	        	setRepository(projectChooser.getProject().getRepository());
	        	folderChooser.setProjectName(projectChooser.getProject().getName());
	        	folderChooser.validateFolder();
	        	checkCompletion();
			}
		});
        
        gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gridData.horizontalSpan = 2;
        gridData.grabExcessHorizontalSpace = true;
	}

	@Override
	public boolean isComplete() {
		return isLocationValid();
	}
	
	protected boolean isLocationValid() {
		if(! super.isLocationValid()) {
			return false;
		}
		// archiveFile is still null until createControl has run, so the panel is incomplete then.
		if (this.archiveFile == null) {
			return false;
		}
		boolean isFile = this.archiveFile.getSelection();
		if(isFile) {
			JarFile jarFile = null;
			try {
				// A file counts only if it opens as a jar and has a manifest. For example, a plain
				// zip without META-INF/MANIFEST.MF gives a null manifest, which triggers the
				// thrown IOException and then false.
				jarFile = new JarFile(new File(source.getResourceValue()));
				if(jarFile.getManifest() == null) {
					throw new IOException();
				}
			} catch (IOException e) {
				return false;
			} finally {
				// Closed in finally on every path; a failing close is ignored because the result
				// is already decided.
				if (jarFile != null) {
					try {
						jarFile.close();
					} catch (IOException e) {
					}
				}
			}
		}
		else {
			// A directory counts only if META-INF\MANIFEST.MF exists under it; the path is joined
			// with the platform's file separator.
			String manifestPath = source.getResourceValue()+File.separator+"META-INF"+File.separator+"MANIFEST.MF";
			FileInputStream in = null;
			try {
				in = new FileInputStream(manifestPath);
				// The Manifest constructor parses the stream, and a read or parse failure surfaces
				// as an IOException that yields false.
				Manifest manifest = new Manifest(in);
				if(manifest == null) {
					throw new IOException();
				}
			} catch (FileNotFoundException e) {
				return false;
			} catch (IOException e) {
				return false;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return true;
	}
	
	public void setFolderPath(String path) {
		if (path != null){
			folderChooser.setResourceValue(path);
		} else {
			// A null path is stored as an empty string.
			folderChooser.setResourceValue(""); //$NON-NLS-1$
		}
	}
	
	private void populateData() {
		// Gives the folder chooser a fixed project name until the project listener replaces it
		// with the chosen project's name.
		folderChooser.setProjectName("rdm"); //$NON-NLS-1$
	}

	public void setRepository(Repository repository) {
		// A null repository leaves both choosers unchanged, but completion is still rechecked.
		if (repository != null) {
			projectChooser.setRepository(repository);
			folderChooser.setRepository(repository);
		}
		checkCompletion();
	}

	public void setLocation(boolean isArchive) {
		// Both radios are set explicitly because setSelection on one SWT radio does not clear its
		// siblings.
		this.archiveFile.setSelection(isArchive);
		this.archiveLocation.setSelection(! isArchive);
		checkCompletion();
	}
	
	public boolean isArchiveLocation() {
		return this.archiveLocation.getSelection();
	}
	
	protected void updateSource(String sourcePath) {
		this.source.setResourceValue(sourcePath);
	}
	public Repository getRepository() {
		// Goes through the currently chosen project, so a project must be selected before this is
		// called.
		return projectChooser.getProject().getRepository();
	}
	
	public String getFilePath() {
		return this.source.getResourceValue();
	}
	
	public String getFolderPath() {
		return folderChooser.getResourceValue();
	}
	
	public FolderTag getFolder() {
		return folderChooser.getFolder();
	}

	public void dispose() {
	}

	public void setSourcePath(String path) {
		// Unlike updateSource, which only sets the text, this also rechecks completion;
		// setFilePath goes through here.
		this.source.setResourceValue(path);
		this.checkCompletion();
	}

	public void setFilePath(String path) {
		this.setSourcePath(path);
	}
}
