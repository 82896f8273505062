/*
 * Shows the package hierarchy of a ReqPro project as a lazily loaded SWT tree and tracks the
 * package the user picks. setConnection stores the server, project and credentials, then init
 * fetches the root response in a runnable context and builds the root and its first level on the
 * display thread. Child items start with placeholder children, counted from their Count attribute
 * and flagged not loaded; expanding one fetches its subpackages by key. Selecting an item checks
 * its requirement permission bits, records its slash-separated path and key, and reports
 * completion and error messages to panel listeners.
 */
package com.ibm.rdm.integration.ui.widget;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.integration.ReqProIntegrationHandler;
import com.ibm.rdm.integration.common.ResourceUtils;
import com.ibm.rdm.integration.ui.Activator;
import com.ibm.rdm.integration.ui.Messages;
import com.ibm.rdm.ui.widget.Panel;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings( "restriction" )
public class PackagePanel extends Panel {

	/**
	 * Path to the package that a response describes; the Package_element path below selects its
	 * direct child packages.
	 */
	private static final String ParentPackage_element = "//rqipos_stream/ParentPackage";

	private static final String Package_element = "//rqipos_stream/ParentPackage/Packages/Package";

	private static final String Name_attribute = "Name";

	private static final String Description_attribute = "Description";

	private static final String Key_attribute = "Key";

	private static final String Count_attribute = "Count";

	private static final String PackPermission_attribute = "PackPermission";

	private static final String ReqPermission_attribute = "ReqPermission";

	/**
	 * Item data key holding a Boolean: false while an item has only placeholder children, true
	 * once its subpackages were fetched or the fetch failed.
	 */
	private static final String isLoaded_key = "isLoaded";

	/**
	 * Bit in ReqPermission that is needed to create requirements; e.g. 6 (binary 110) has it,
	 * while 3 (binary 011) does not.
	 */
	private static final int CreatePermission = 4;

	private ResourceManager resourceManager = new LocalResourceManager( JFaceResources.getResources() );

	private Tree tree;

	private Image imageOpen;

	private Image imageClosed;

	private Text textDescription;

	/**
	 * Starts true in createControl, so the panel counts as complete before any tree loads;
	 * setComplete changes it afterwards.
	 */
	private boolean isComplete;

	/**
	 * Slash-separated path, root excluded, of the package to select automatically; set to null
	 * once matched so later loads do not select it again.
	 */
	private String defaultPackage;

	private String selectedPackage;

	private String selectedPackageKey;

	private String message;

	private String server;

	private String project;

	private String username;

	private String password;

	/**
	 * Set only by fatalExceptionOccurred when loading the root fails; nothing in this class resets
	 * it.
	 */
	private boolean isErrorFatal;

	/**
	 * When true, checkPermissions accepts a package only if its ReqPermission has the create bit.
	 */
	private boolean bCreate;

	private IRunnableContext runnableContext;

	public PackagePanel( Composite parent, IRunnableContext runnableContext ) {
		super( parent, SWT.NONE );
		this.runnableContext = runnableContext;
		createControl();
	}

	/**
	 * Replaces the connection, makes the default package the current selection and reloads the
	 * tree from the server.
	 */
	public void setConnection( String server, String project, String username,
			String password, String defaultPackage ) {
		this.server = server;
		this.project = project;
		this.username = username;
		this.password = password;
		setDefaultPackage( defaultPackage );
		init();
	}

	public void setCreateRequirements( boolean value ) {
		this.bCreate = value;
	}

	public void setDefaultPackage( String defaultPackage ) {
		this.defaultPackage = defaultPackage;
		this.selectedPackage = defaultPackage;
	}

	public String getSelectedPackage() {
		return this.selectedPackage;
	}

	public String getSelectedPackageKey() {
		return this.selectedPackageKey;
	}

	private void createControl() {
		setLayout( new GridLayout() );
		setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true) );

		tree = new Tree( this, SWT.BORDER | SWT.V_SCROLL );
		tree.setLayoutData( new GridData( GridData.FILL_BOTH ) );

		// Folder icons are looked up in the plugin bundle; if one is not found, its image stays
		// null and items show no icon.
		URL url = FileLocator.find( Activator.getDefault().getBundle(),
				new Path( "icons/full/elcl16/folder_o.gif" ), null );
		if ( url != null ) {
			ImageDescriptor imageDescriptor = ImageDescriptor
					.createFromURL( url );
			imageOpen = resourceManager.createImage( imageDescriptor );
		}
		url = FileLocator.find( Activator.getDefault().getBundle(), new Path(
				"icons/full/elcl16/folder_c.gif" ), null );
		if ( url != null ) {
			ImageDescriptor imageDescriptor = ImageDescriptor
					.createFromURL( url );
			imageClosed = resourceManager.createImage( imageDescriptor );
		}

		textDescription = new Text( this, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP );
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.heightHint = 30;
		textDescription.setLayoutData( gridData );
		textDescription.setEditable( false );

		isComplete = true;
	}

	/**
	 * Called from both the worker and the display thread, so the state changes are posted to the
	 * display thread. It marks the error fatal and the panel incomplete.
	 */
	private void fatalExceptionOccurred( final Exception e ) {
		Display.getDefault().asyncExec( new Runnable() {
			public void run() {
				isErrorFatal = true;
				setErrorMessage( e.getMessage() );
				setComplete( false );
			}
		} );
	}

	/**
	 * Clears the error and the items, then runs the root fetch forked and cancelable. The download
	 * and parse happen on the worker; the tree is built in a later asyncExec because SWT widgets
	 * may only be touched on the display thread.
	 */
	private void init() {
		setErrorMessage( null );
		tree.removeAll();

		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run( IProgressMonitor monitor )
					throws InvocationTargetException {
				// Two work units: one for the download and one for the parse.
				monitor.beginTask( Messages.PackagePage_title, 2 );
				try {
					// A null key requests the plain package URL, which returns the root package
					// and its first level.
					InputStream inputStream = get( null );
					monitor.worked( 1 );
					final Document xmlDoc = createDocumentBuilderFactory()
							.newDocumentBuilder().parse(
									inputStream );
					monitor.worked( 1 );
					Display.getDefault().asyncExec( new Runnable() {
						public void run() {
							TreeItem root = new TreeItem( tree, 0 );
							root.setImage( imageOpen );
							try {
								addRoot( root, xmlDoc );
								root.setExpanded( true );
							} catch ( Exception e ) {
								fatalExceptionOccurred( e );
							}
						}
					} );
				} catch ( Exception e ) {
					fatalExceptionOccurred( e );
				} finally {
					monitor.done();
				}

			}
		};

		try {
			this.runnableContext.run( true, true, op );
		} catch ( InvocationTargetException e ) {
			Throwable realException = e.getTargetException();

			RDMPlatform
					.log( Activator.getPluginId(), realException );
			MessageDialog.openError( getShell(), Messages.Error,
					realException.getMessage() );
		} catch ( InterruptedException e ) {
			// Operation cancelled
		}

		tree.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected( SelectionEvent e ) {
				TreeItem item = (TreeItem) e.item;
				checkPermissions( item );
				loadDescription( item );
			}
		} );

		tree.addTreeListener( new TreeListener() {
			// Expanding switches to the open icon and triggers a one-time fetch of the item's
			// children.
			public void treeExpanded( TreeEvent e ) {
				TreeItem item = (TreeItem) e.item;
				item.setImage( imageOpen );
				populatePackage( item );
			}

			public void treeCollapsed( TreeEvent e ) {
				TreeItem item = (TreeItem) e.item;
				item.setImage( imageClosed );
			}
		} );
	}

	// Server responses are parsed without resolving external entities.
	private static DocumentBuilderFactory createDocumentBuilderFactory() throws ParserConfigurationException {
		DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
		dFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		dFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		dFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		return dFactory;
	}

	/**
	 * Builds the package URL for the server and project. For a non-null key, the key is appended
	 * by string concatenation, with no separator added.
	 */
	private InputStream get( String packageKey ) throws Exception {
		ReqProIntegrationHandler integrationHandler = ReqProIntegrationHandler
				.getInstance();
		URL packageURL = ResourceUtils.buildPackageUrl( server, project );
		if ( packageKey != null ) {
			packageURL = new URL( packageURL + packageKey );
		}
		return integrationHandler.get( packageURL, username, password );
	}

	/**
	 * Fills the root from the first ParentPackage element, selects it as the initial package, runs
	 * the permission check, then adds its children. The root stores no Description, so selecting
	 * it later leaves the description box unchanged.
	 */
	private void addRoot( TreeItem root, Document xmlDoc ) throws Exception {

		NodeList nodes = ResourceUtils.findNodes( ParentPackage_element,
				xmlDoc );
		Element parentPack = (Element) nodes.item( 0 );
		root.setText( parentPack.getAttribute( Name_attribute ) );
		root.setData( Key_attribute, parentPack.getAttribute( Key_attribute ) );
		root.setData( ReqPermission_attribute, parentPack
				.getAttribute( ReqPermission_attribute ) );
		// The root's children come in the same response, so it is marked loaded and never fetched
		// again.
		root.setData( isLoaded_key, new Boolean( true ) );

		root.getParent().setSelection( root );
		// Set here because checkPermissions records the key only when the permission check passes.
		selectedPackageKey = (String) root.getData( Key_attribute );
		checkPermissions( root );

		addSubpackages( root, xmlDoc );
	}

	/**
	 * Fetches an item's subpackages only while its isLoaded flag is false. The flag becomes true
	 * after both success and failure, so a failed expand is not retried.
	 */
	private void populatePackage( final TreeItem item ) {

		if ( item.getData( isLoaded_key ).equals( new Boolean( false ) ) ) {
			// Drop the placeholder children before loading the real ones.
			item.setItemCount( 0 );
			final String key = (String) item.getData( Key_attribute );
			IRunnableWithProgress op = new IRunnableWithProgress() {
				public void run( IProgressMonitor monitor )
						throws InvocationTargetException {
					monitor.beginTask( Messages.PackagePage_title, 2 );
					try {
						InputStream inputStream = get( key );
						final Document xmlDoc = createDocumentBuilderFactory()
								.newDocumentBuilder().parse(
										inputStream );
						// Tree changes are posted to the display thread; the finally block marks
						// the item loaded even if adding the children throws.
						Display.getDefault().asyncExec( new Runnable() {
							public void run() {
								try {
									addSubpackages( item, xmlDoc );
								} catch ( Exception e ) {
									setErrorMessage( e.getMessage() );
								} finally {
									item.setData( isLoaded_key, new Boolean(
											true ) );
								}
							}
						} );
					} catch ( final Exception e ) {
						Display.getDefault().asyncExec( new Runnable() {
							public void run() {
								setErrorMessage( e.getMessage() );
								item.setData( isLoaded_key, new Boolean( true ) );
							}
						} );
					}
				}
			};

			try {
				this.runnableContext.run( true, true, op );
			} catch ( InvocationTargetException e ) {
				Throwable realException = e.getTargetException();

				RDMPlatform.log( Activator.getPluginId(),
						realException );
				MessageDialog.openError( getShell(), Messages.Error,
						realException.getMessage() );
			} catch ( InterruptedException e ) {
				// Operation cancelled
			}
		}
	}

	/**
	 * Adds one child per Package element of the response. Each child gets Count placeholder
	 * children, so it shows an expand arrow, and stores its key, description and permission
	 * strings as item data; then it is checked against the default package. A missing or
	 * non-numeric Count throws NumberFormatException, and the remaining packages are not added.
	 */
	private void addSubpackages( TreeItem root, Document xmlDoc )
			throws Exception {

		NodeList packages = ResourceUtils.findNodes( Package_element, xmlDoc );
		for ( int i = 0; i < packages.getLength(); i++ ) {
			Element packElement = (Element) packages.item( i );
			TreeItem item = new TreeItem( root, 0 );
			item.setText( packElement.getAttribute( Name_attribute ) );
			item.setItemCount( new Integer( packElement
					.getAttribute( Count_attribute ) ) );
			item.setData( Key_attribute, packElement
					.getAttribute( Key_attribute ) );
			item.setData( Description_attribute, packElement
					.getAttribute( Description_attribute ) );
			item.setData( PackPermission_attribute, packElement
					.getAttribute( PackPermission_attribute ) );
			item.setData( ReqPermission_attribute, packElement
					.getAttribute( ReqPermission_attribute ) );
			item.setData( isLoaded_key, new Boolean( false ) );
			item.setImage( imageClosed );
			checkForDefaultSelection( item );
		}
	}

	/**
	 * Steps toward the default package. An exact path match selects the item and clears
	 * defaultPackage; a path that prefixes it followed by "/" loads and expands the item. Example:
	 * with default "A/B", item "A" matches the prefix "A/", so it loads; its child "B" then has
	 * path "A/B" and is selected. An item "AB" is not expanded, because "A/B" does not start with
	 * "AB/".
	 */
	private void checkForDefaultSelection( TreeItem item ) {
		if ( defaultPackage != null ) {
			String path = getHierarchyPath( item );
			if ( path.equals( defaultPackage ) ) {
				defaultPackage = null;
				item.getParent().setSelection( item );
				checkPermissions( item );
				loadDescription( item );
			} else if ( defaultPackage.startsWith( path + "/" ) ) {
				populatePackage( item );
				item.setExpanded( true );
			}
		}
	}

	/**
	 * Parses ReqPermission as a decimal integer, so an empty attribute throws
	 * NumberFormatException. If bCreate is set and the create bit is missing, an error is shown
	 * and the previous selection is kept; otherwise the item's path and key become the selection.
	 */
	private void checkPermissions( TreeItem item ) {
		String reqPermission = (String) item.getData( ReqPermission_attribute );
		int reqPerm = new Integer( reqPermission ).intValue();
		if ( bCreate && ( reqPerm & CreatePermission ) != CreatePermission ) {
			this.setErrorMessage( Messages.Create_Requirements_Permission );
			this.setComplete( false );
		} else {
			selectedPackage = getHierarchyPath( item );
			selectedPackageKey = (String) item.getData( Key_attribute );
			this.setErrorMessage( null );
			this.setComplete( true );
		}
	}

	private void loadDescription( TreeItem item ) {
		String description = (String) item.getData( Description_attribute );
		if ( description != null ) {
			textDescription.setText( description );
		}
	}

	/**
	 * Joins item texts with "/" from the top-level child down to the item, leaving out the root,
	 * whose own path is the empty string. Example: root R > A > B gives "B", then "A/B", and R is
	 * skipped.
	 */
	private String getHierarchyPath( TreeItem item ) {

		String path = "";
		if ( item.getParentItem() != null ) {
			path = item.getText();
		}

		while ( item.getParentItem() != null ) {
			item = item.getParentItem();
			if ( item.getParentItem() != null ) {
				path = item.getText() + "/" + path;
			}
		}

		return path;
	}

	/**
	 * Every change of completeness notifies listeners through checkCompletion.
	 */
	private void setComplete( boolean isComplete ) {
		this.isComplete = isComplete;
		checkCompletion();
	}

	protected void checkCompletion() {
		notifyListeners();
	}

	public boolean isComplete() {
		return isComplete;
	}

	public String getErrorMessage() {
		return message;
	}

	/**
	 * Null clears the message; listeners are notified on every call, including clears.
	 */
	private void setErrorMessage( String message ) {
		this.message = message;
		notifyListeners();
	}

	public boolean isErrorFatal() {
		return isErrorFatal;
	}

	public String getPassword() {
		return password;
	}

	public String getProject() {
		return project;
	}

	public String getServer() {
		return server;
	}

	public String getUserName() {
		return username;
	}
}
