package com.ibm.rdm.template.base;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.dserver.bean.ds.DsMsgEnvelope;
import com.ibm.rdm.dserver.bean.ds.DsMsgHeader;
import com.ibm.rdm.dserver.bean.ds.WakeOnLanMsg;
import com.ibm.rdm.tools.prefs.dserver.DserverSubnetsTableRow;
import com.ibm.rdm.tools.prefs.dserver.DserverTableRow;
import com.ibm.rdm.tools.replication.ReplicationManager;
import com.ibm.sysmgt.bootconfig.BootConfigExtension;
import com.ibm.sysmgt.platform.Platform;
import com.tivoli.twg.engine.TWGObject;
import com.tivoli.twg.libs.LongValueSet;
import com.tivoli.twg.log.TWGRas;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;

//=====================================================================
/**
 * Class for implementing Wake On Lan.
 */
public class RdmWakeOnLan implements RDMIpcConstants
{
    /**
     * Each instance does its work once, inside the constructor. Afterwards the outcome can only be
     * read through getStatus.
     */
    private long          lMoid;                //Input: objid
    private String        sMac;                 //Output: network mac addr
    private String        sIpMask;              //Output: ip mask value
    private boolean       bNoPlatform;          //Flag case where Platform lookup fails
    private boolean       bNoIP;                //Flag case where no IP address is found
    private String        sIpAddress;           //Output: ip address
    private Platform      platform;             //Variable to hold service node object
    private ArrayList     arrlWOL;              //List of target dservers (complete row)
    private ArrayList     arrlMacs;             //List of all macs for target (pre Magic Packet)
    private ArrayList     arrlSubnets;          //List of subnets from the dserver table
    private ArrayList     arrlMsgEnvelope;      //List of the msgEnvelopes for magic packet
    private WakeOnLanMsg  wolMsg[];             //Message body for magic packet
    private String        sWOLCommandOut;       //Results of wake on lan execution
    private DsMsgEnvelope dsMsgEnvelope;
    private DserverSubnetsTableRow dsSubnets;   //Temp space for looping subnets


    private final void handleWOL () {

        if (TWGRas.isTraceRDM)
            RdmDebug.entry("RdmWakeOnLan.handleWOL()");

        // A support level of 0 means there is no Boot Control, so the magic packet is the only way
        // to wake the system. Any other level goes to the service processor branch.
        int iSpSupportLevel = BootConfigExtension.getSupportLevel(lMoid);

        if (iSpSupportLevel == 0) {  //If the system does not support Boot Control

            if (TWGRas.isTraceRDM)
                RdmDebug.debug(lMoid + " does not support Boot Control, calling Wake On LAN.");

            // non support sp level case.  Thus uses magic pack wake on lan

            //send off magic packet
            if (arrlMacs != null && !arrlMacs.isEmpty()) {

                // This registers the client as waking before anything is sent. If no dserver is
                // found, the call at 513 removes that registration again.
                if (RDMServer.clientsWakingUp(lMoid, true, false)) {

                    if (TWGRas.isTraceRDM)
                        RdmDebug.debug("Client added to WOL tracker using:" + lMoid);

                    if (magicPacketWake()) {
                        // The messenger runs on its own thread, so the constructor returns before
                        // the wake finishes. A "Successfull" status only means the wake was
                        // dispatched.
                        RdmWolMessenger rdmWlm = new RdmWolMessenger(iSpSupportLevel, arrlMsgEnvelope, platform, lMoid);
                        (new Thread(rdmWlm, "WOL Messenger for:"+lMoid)).start();
                    } else {     //No servers found for magic packet wakeup
                        sWOLCommandOut = "ERROR: No valid Dservers found for: " + lMoid;
                        RdmDebug.error("ERROR: No valid Dservers found for: " + lMoid);

                        RDMServer.clientsWakingUp(lMoid,false,false);
                    }

                }
                else {
                    RdmDebug.error ("ERROR: Unable to track client for WOL.");
                    sWOLCommandOut = "ERROR: Unable to track client for WOL.";
                }
            }
            else {
                RdmDebug.error("ERROR: No valid MAC address for Wake On LAN.");
                sWOLCommandOut = "ERROR: No valid MAC address for Wake On LAN.";
            }

        }
        else {   //client does support service processor wake on lan
            // SP wake on lan case.  Thus uses magic pack or SP wake on lan

            if (RDMServer.clientsWakingUp(lMoid, true, false)) {

                // The result of magicPacketWake is ignored here. The messenger starts anyway, even
                // if the envelope list is still empty.
                if (arrlMacs != null && !arrlMacs.isEmpty())
                    magicPacketWake();

                RdmWolMessenger rdmWlm = new RdmWolMessenger(iSpSupportLevel, arrlMsgEnvelope, platform, lMoid);
                (new Thread(rdmWlm, "SP Wake for: " + lMoid)).start();
            }
            else {
                RdmDebug.error ("ERROR: Unable to track client for Sevice Processor Wake.");
                sWOLCommandOut = "ERROR: Unable to track client for Sevice Processor Wake.";
            }
        }

        if (TWGRas.isTraceRDM)
            RdmDebug.exit("RdmWakeOnLan.handleWOL()");

    }                                                   //end handleWOL method


    private final boolean magicPacketWake () {

        if (TWGRas.isTraceRDM)
            RdmDebug.entry("RdmWakeOnLan.magicPacketWake()");

        int k = 0;
        boolean ok = false;
        boolean match = false;
        DserverTableRow dsRow = null;

        // populate all the macs into mesage, 
        // then pass to proper dserver by subnet iff not noip

        // outer loop on subnets since table has multiples

        for (int i = 0; i < arrlSubnets.size(); i++) {

            dsMsgEnvelope = new DsMsgEnvelope();
            dsSubnets = (DserverSubnetsTableRow) arrlSubnets.get(i);

            // When the inventory has no IP, the subnet's own address and mask become the target
            // for that pass.
            if (bNoIP) {
                sIpAddress = dsSubnets.getSubnetIp();
                sIpMask = dsSubnets.getSubnetMask();
            }

            // The index is reset and a new array made so every subnet pass fills its own array from element 0.
            k = 0;
            wolMsg = new WakeOnLanMsg[arrlMacs.size()];
            // move all the macs into every packet
            for (int j = 0; j < arrlMacs.size(); j++, k++) {

                wolMsg[k] = new WakeOnLanMsg(arrlMacs.get(j).toString(), sIpAddress, sIpMask);

                if (TWGRas.isTraceRDM)
                    RdmDebug.debug("WakeOnLAN data for this client: MAC="+arrlMacs.get(j).toString()+" IP="+
                                   sIpAddress+" IPMask="+sIpMask);

            }

            //loop to find specific DSERVER 
            for (int m = 0; m < arrlWOL.size(); m++) {

                // A row qualifies only if its id matches the subnet's dserver, it is not disabled,
                // and it is either the master or reported alive by replication.
                dsRow = (DserverTableRow) arrlWOL.get(m);

                //check for valid match w/subnets
                if (dsRow.getId() == dsSubnets.getDserverId() && !dsRow.getServerDisabled() &&
                    (dsRow.getIsMaster() || ReplicationManager.getObject().isDserverAlive(dsRow.getId()))) {
                    
                    // With no IP known, any qualifying dserver on this subnet is enough.
                    if (bNoIP) {
                        match = true;
                        break;
                    } 
                    else {
                        //computing network addresses
                        String sDS1 = computeNetworkAddress(dsSubnets.getSubnetIp(), dsSubnets.getSubnetMask());
                        String sDS2 = computeNetworkAddress(sIpAddress, sIpMask);

                        if (sDS1.trim().equals(sDS2.trim())) {
                            match = true;
                            break;
                        }                    
                    }
                }

            } //end inner for dserver rows

            if (match) {

                dsMsgEnvelope.setDsHeader(new DsMsgHeader(dsRow.getName(),dsRow.getIp(),(int)dsRow.getHttpPortNumber()));
                dsMsgEnvelope.setDsBody(wolMsg);
                arrlMsgEnvelope.add(dsMsgEnvelope);

                ok = true;
                // The flag is cleared so the next subnet has to find its own match.
                match = false;

                // With a known IP, only the first matching subnet gets an envelope. With no IP,
                // every matching subnet gets one.
                if (!bNoIP) {
                    RdmDebug.debug("Only sending single WOL");
                    break;
                }
            }
        }

        if (TWGRas.isTraceRDM)
            RdmDebug.exit("RdmWakeOnLan.magicPacketWake()");

        return ok;
    }                     //end magicPacketWake method


    private final void getWOLvalues () {

        if (TWGRas.isTraceRDM)
            RdmDebug.entry("RdmWakeOnLan.getWOLvalues()");

        TWGObject twgObject = TWGObject.FindObject(lMoid);
        if (twgObject != null) {
            if (twgObject instanceof Platform) {
                platform = (Platform) twgObject;

                if (platform != null) {
                    arrlMacs = new ArrayList(platform.getMACAddrList());
                    // removing illegal macs
                    for (int k = 0; k < arrlMacs.size(); k ++) {
                        // MACs starting with ten zeros are dropped. The k-- revisits the same
                        // index, which now holds the element that shifted down.
                        if (arrlMacs.get(k).toString().startsWith("0000000000"))
                            arrlMacs.remove(k--);
                    }
                    //Get the subnet info
                    PMOMgr pmoMgr = new PMOMgr();
                    LongValueSet lvsInventory = new LongValueSet();
                    lvsInventory.InsertValue(lMoid);
                    ArrayList arrProps = pmoMgr.getInvTableEntries(lvsInventory,new String[]{"IPAddr"});

                    // check for invTable entry
                    //------------------------------------------------------------------------
                    if ((arrProps != null) && (arrProps.size() != 0)) {
                    //------------------------------------------------------------------------

                        Properties props = (Properties) arrProps.get(0);
                        // parseInt throws if IPAddrCount is missing or not a number.
                        int subCountService = Integer.parseInt(props.getProperty("IPAddrCount"));

                        // Keep the last IP address and mask listed
                        //------------------------------------------------------------------------
                        if (subCountService != 0) {
                        //------------------------------------------------------------------------

                            for (int r = 0; r < subCountService; r++) {
                                // Each pass overwrites the previous values, so only the last
                                // address and mask listed remain.
                                sIpAddress = props.getProperty("IPAddress." + String.valueOf(r));
                                sIpMask = props.getProperty("IPSubnetMask." + String.valueOf(r));
                            }
                        }
                        //------------------------------------------------------------------------
                        else
                            bNoIP = true;       //InvTable is not populated so turns on flag
                        //------------------------------------------------------------------------
                    }
                    //------------------------------------------------------------------------
                    else
                        bNoIP = true;           //InvTable is not populated so turns on flag
                    //------------------------------------------------------------------------

                    pmoMgr.deleteServiceNode();
                }
                else
                    bNoPlatform = true;
            }
            else
                bNoPlatform = true;
        }
        else
            bNoPlatform = true;

        if (TWGRas.isTraceRDM)
            RdmDebug.exit("RdmWakeOnLan.getWOLvalues()");

    }                                               //end getWOLvalues method

    private final String computeNetworkAddress (String subnet1Address, String mask) {

        if (TWGRas.isTraceRDM)
            RdmDebug.entry("RdmWakeOnLan.computeNetworkAddress()");

        String sMaskAddress = "";

        try {
            InetAddress address = InetAddress.getByName(subnet1Address);
            InetAddress target = InetAddress.getByName(mask);
            // For IPv4 this is 4 bytes. The loop assumes the mask has at least as many octets as
            // the address.
            byte[] targetOctets = address.getAddress();                             // 4 octet as byte values (-128 - 127)
            byte[] maskOctets = target.getAddress();                                //mask address turned into octets

            for (int i = 0; i < targetOctets.length; ++i) {
                // Java bytes are signed, so an octet of 192 is held as -64 and is shifted back to
                // 192 below.
                targetOctets[i] &= maskOctets[i];                                   //AND each octet with masks octet
                //in java bytes are signed
                int x = targetOctets[i];

                //so convert to unsigned value
                if (x < 0)
                    x += 256;

                if (i == targetOctets.length - 1)
                    sMaskAddress += Integer.toString(x);
                else
                    sMaskAddress += Integer.toString(x) + '.';
            }
        } catch (UnknownHostException e) {
            // An unresolvable address or mask leaves the result empty, or partly built if it
            // failed midway.
            RdmDebug.error(e);
        }

        if (TWGRas.isTraceRDM)
            RdmDebug.exit(new StringBuffer("RdmWakeOnLan.computeNetworkAddress(").append(sMaskAddress).append(')').toString());

        return sMaskAddress;
    }                                              //end computeNetworkAddress method

    public String getStatus () {
        return sWOLCommandOut;
    }

    private final void initFields () {

        //input parameters
        lMoid                 = 0;

        // command fields
        sMac                  = null;
        sIpMask               = null;
        bNoPlatform           = false;          //Flag case where Platform lookup fails
        bNoIP                 = false;          //Flag case where no IP address is found
        sIpAddress            = null;
        platform              = null;           //Variable to hold service node object

        // dserver fields
        arrlWOL               = null;
        arrlMacs              = null;
        arrlSubnets           = null;
        arrlMsgEnvelope       = new ArrayList();
        wolMsg                = null;
        // The status stays at this default unless a later step replaces it with an error text.
        sWOLCommandOut        = "Successfull";
        dsMsgEnvelope         = null;
        dsSubnets             = null;

    }

    // Constructor
    //=========================================================================
    /**
     * RdmWakeOnLan constructor
     * @param lObjid
     */
    public RdmWakeOnLan (long lObjid) {

        // Fields are reset first, so state from an earlier use cannot leak into this wake.
        initFields();
        if (TWGRas.isTraceRDM)
            RdmDebug.entry(new StringBuffer("RdmWakeOnLan.RdmWakeOnLan(").append(lObjid).append(')').toString());

        // init fields
        lMoid = lObjid;

        //Load up the dserver/subnet tables
        arrlWOL = CommonDbLookups.getDserver();
        arrlSubnets = CommonDbLookups.getSubnets();

        // get mac addr/ipaddr/mask
        getWOLvalues();

        // With no Platform object there are no MACs or addresses, so no wake is tried.
        if (bNoPlatform) {
            sWOLCommandOut = "ERROR: Cannot WAKE this system.";
        } else
            handleWOL();

        if (TWGRas.isTraceRDM)
            RdmDebug.exit(new StringBuffer("RdmWakeOnLan.RdmWakeOnLan(").append(sWOLCommandOut).append(')').toString());
    }                                              //end RdmWakeOnLan constructor
}                                                  //end RdmWakeOnLan class
