package com.ibm.rdm.template.wni;

import com.ibm.rdm.template.taskcommon.PanelSetup;
import com.ibm.rdm.template.wincommon.PanelTCPIP;

/**
* Establishes the Setup pages in the Windows template.
*/
public class WniPanelSetup
    extends
    PanelSetup
    implements
    WniTemplateConstants    
{
	/**
	 * Class names passed to addPanels and removePanel to identify each setup page.
	 */
	public static String IMAGES_SETUPPAGE_CLASS = "ImagesPage";
    public static String IMAGES_OS_SETUPPAGE_CLASS = "ImagesForOSPage";
    public static String IMAGES_NONOS_SETUPPAGE_CLASS = "ImagesForNonOSPage";
    public static String PANEL_DRIVERS_CLASS           = "PanelDrivers";
    public static String PANEL_LICENSING_CLASS         = "PanelLicensing";
    public static String PANEL_NETWORK_ENVIRONMENT_CLASS   = "PanelNetworkEnvironment";
    public static String PANEL_NETWORK_PROTOCOL_CLASS  = "PanelNetworkProtocol";
    public static String PANEL_PARTITION_CLASS         = "PanelPartition";
    public static String PANEL_PERSONAL_CLASS          = "PanelPersonal";
    public static String PANEL_REGIONAL_CLASS          = "PanelRegional";
    public static String PANEL_TCPIP_CLASS             = "PanelTCPIP";

	/**
	 * Each page field is assigned only when its create method runs, so pages that are not built
	 * leave their field null.
	 */
	private PanelDrivers           paDrivers;
    private PanelLicensing         paLicensing;
    private PanelNetworkEnvironment    paNetworkEnvironment;
    private PanelNetworkProtocol   paNetworkProtocol;
    private PanelPartition         paPartition;
    private PanelPersonal          paPersonal;
    private PanelRegional          paRegional;
    private PanelTCPIP             paTCPIP;
	private WniDataManager         dataManager;
	private WniPanelImage		   paImage;
	private WniPanelImage		   paImageForOS;
	private WniPanelImage		   paImageForNonOS;


    /**
     * Builds the setup pages in display order; each addPanels call appends, so reordering these
     * calls reorders the notebook pages.
     */
    @Override
	public void createPanels()
    {
      // Get a reference to the WNI data manager object.
      dataManager = (WniDataManager)notebookParent.getTaskDataManager();
      
      // Do not display drivers information if this is a task instance.
      if (!notebookParent.getTaskDataManager().isTaskInstance())
          createAndAddDriversPanel();
      // The partition page is added on both paths, so it follows the drivers page only when that
      // page exists and is otherwise first.
      createAndAddPartitionPanel();
            
      // The two branches are exclusive: a task instance gets one images page built with mode 3,
      // otherwise separate OS and non-OS pages are built with modes 1 and 2, so only the fields
      // for the taken branch are set and the others stay null.
      if ( dataManager.isTaskInstance() )
      {
    	  paImage = new WniPanelImage( (WniNotebook)notebookParent, 3 );
    	  addPanels( nlsBundle.getMessage("RDM_Setup_liImages"), IMAGES_SETUPPAGE_CLASS, paImage );
      }
      else
      {
    	  paImageForOS = new WniPanelImage( (WniNotebook)notebookParent, 1 );
          addPanels( nlsBundle.getMessage("WNI_Setup_liImagesForOS"), IMAGES_OS_SETUPPAGE_CLASS, paImageForOS );
          paImageForNonOS = new WniPanelImage( (WniNotebook)notebookParent, 2 );
          addPanels( nlsBundle.getMessage("WNI_Setup_liImagesForNonOS"), IMAGES_NONOS_SETUPPAGE_CLASS, paImageForNonOS );
      }
      
      // These pages are always created, including licensing; for task instances it is removed
      // below rather than skipped here, so the page order is the same either way.
      createAndAddPersonalPanel();
      createAndAddLicensinPanel();
      createAndAddRegionalPanel();
      createAndAddNetworkEnvironmentPanel();
      createAndAddNetworkProtocolPanel();
      createAndAddTCPIPPanel();
      
      // No more work to do if not a task instance.
      if (!dataManager.isTaskInstance())
          return;
      
      // If this is not a server installation, remove the licensing panel.
      if (!dataManager.bInstallServer)
          removePanel( nlsBundle.getMessage("WNI_Setup_liLicensing"), PANEL_LICENSING_CLASS );
    } // createPanels()
	

    /**
    * Adds the panel for establishing the installed drivers.
    */
    private final void createAndAddDriversPanel()
    {
        // Only built when the data manager is not a task instance, so this field is null for task
        // instances.
        paDrivers = new PanelDrivers( (WniNotebook)notebookParent );
        addPanels( nlsBundle.getMessage("WNI_Setup_liDrivers"), PANEL_DRIVERS_CLASS, paDrivers );
    } // createAndAddDriversPanel()
    	

    /**
    * Adds the panel for establishing the partitions.
    */
    private final void createAndAddPartitionPanel()
    {
        paPartition = new PanelPartition( (WniNotebook)notebookParent );
        addPanels( nlsBundle.getMessage("WNI_Setup_liPartition"), PANEL_PARTITION_CLASS, paPartition );
    } // createAndAddPartitionPanel()

	
    /**
    * Adds the panel for establishing the personal information.
    */
    private final void createAndAddPersonalPanel()
    {
        paPersonal = new PanelPersonal( (WniNotebook)notebookParent );
        addPanels( nlsBundle.getMessage("WNI_Setup_liPersonal"), PANEL_PERSONAL_CLASS, paPersonal );

    } // createAndAddPersonalPanel()

	
    /**
    * Adds the panel for establishing the licensing information.
    */
    private final void createAndAddLicensinPanel()
    {
        paLicensing = new PanelLicensing( (WniNotebook)notebookParent );
        // The title key and class name here must match the ones passed to removePanel in
        // createPanels, or that removal will not find this page.
        addPanels( nlsBundle.getMessage("WNI_Setup_liLicensing"), PANEL_LICENSING_CLASS, paLicensing );

    } // createAndAddLicensinPanel()

	
    /**
    * Adds the panel for establishing the regional information.
    */
    private final void createAndAddRegionalPanel()
    {
        paRegional = new PanelRegional( (WniNotebook)notebookParent );
        addPanels( nlsBundle.getMessage("WNI_Setup_liRegional"), PANEL_REGIONAL_CLASS, paRegional );

    } // createAndAddRegionalPanel()

	
    /**
    * Adds the panel for establishing the network environment information.
    */
    private final void createAndAddNetworkEnvironmentPanel()
    {
        paNetworkEnvironment = new PanelNetworkEnvironment( (WniNotebook)notebookParent );
        addPanels( nlsBundle.getMessage("WNI_Setup_liNetworkEnvironment"), PANEL_NETWORK_ENVIRONMENT_CLASS, paNetworkEnvironment );

    } // createAndAddNetworkEnvironmentPanel()

	
    /**
    * Adds the panel for establishing the network protocol information.
    */
    private final void createAndAddNetworkProtocolPanel()
    {
        paNetworkProtocol = new PanelNetworkProtocol( (WniNotebook)notebookParent );
        addPanels( nlsBundle.getMessage("WNI_Setup_liNetworkProtocol"), PANEL_NETWORK_PROTOCOL_CLASS, paNetworkProtocol );

    } // createAndAddNetworkProtocolPanel()

	
    /**
    * Adds the panel for establishing the TCP/IP information.
    */
    private final void createAndAddTCPIPPanel()
    {
        paTCPIP = new PanelTCPIP( (WniNotebook)notebookParent );
        addPanels( nlsBundle.getMessage("WINCOMMON_Setup_liTCPIP"), PANEL_TCPIP_CLASS, paTCPIP );

    } // createAndAddTCPIPPanel()

	/**
	 * The parent is stored in the field again after the superclass constructor, so createPanels
	 * can cast it to WniNotebook and read its task data manager.
	 */
	public WniPanelSetup( WniNotebook notebookParent )
    {
        super(notebookParent);
        this.notebookParent = notebookParent;
    }    
} // WniPanelSetup
