/*
 * Takes queued requests off a DsMQ queue and, on its own thread, trims each datagram to its
 * received length and parses it. Opcodes other than 1, 2 and 12 are rejected, and file presence or
 * replication is resolved. Each request is then sent by transfer type to unicast handling (read,
 * write, address resolution) or multicast read handling, which starts a daemon transfer thread.
 * Static state shared by all instances and transfer threads: a TransferList of key to filename
 * that blocks duplicate requests and counts multicast ones, a 100-slot FileDesc table, and a
 * BitSet of server UDP ports in use. One sender socket is the source of every error, wait and
 * address reply.
 */
package com.ibm.rdm.dserver.mtftp;

import com.ibm.rdm.dserver.DServer;
import com.ibm.rdm.dserver.DsFile;
import com.ibm.rdm.dserver.DsLog;
import com.ibm.rdm.dserver.DsMQ;
import com.ibm.rdm.dserver.mtftp.fs.FileServerResponse;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/***************************************************************************************
 *  Class Definition: TransMgr
 *
 *  Abstract: Transfer Manager builds a multicast transfer for each multicast read, or
 *            a unicast transfer for each unicast read/write request.
 *
 ***************************************************************************************/
public class TransMgr extends Thread {
  /**
   * Obtained in the constructor; Reset clears its port bit and closes it, and after that any reply
   * sent through it uses a null socket.
   */
  private DatagramSocket sender;
  private Network        network;

  /**
   * Checked only at the top of each loop pass in run, so clearing it takes effect after the
   * current request is handled.
   */
  private boolean        isActive;
  private DsMQ           queue;
  private DatagramPacket dgPacket;
  private InetAddress    netInterface;

  /**
   * These three hold only the most recently created transfer of each kind; each new request
   * overwrites them, so they are not a registry of running transfers.
   */
  private McastGetTransfer mcastGetXfer;
  private UcastGetTransfer ucastGetXfer;
  private UcastPutTransfer ucastPutXfer;
  private XferInfo               info;
  private int                    xferType;
  private TftpPacket             tftpPacket;
  /**
   * Counts TransferList keys that contain ':' (multicast keys); each constructor call resets it to
   * 0.
   */
  private static int             numOfMcast;
  /**
   * Id for replication requests to FsSupport, incremented before each request and compared against
   * the response id.
   */
  private static int             repMsgNo = 0; // message id for sending to FsSupport

  public void run()
  {
      byte[] croppedPacket;

      while (isActive) {
        try {
              info         = (XferInfo)queue.remove();
              // When the list holds exactly 100 entries the request is dropped with no reply to
              // the client.
              if (getTransferListSize()==100) {
                  MtftpServer.log.displayln("Transfer list already full - quietly ignore request");
                  continue;
              }

              dgPacket     = info.getPacket();
              xferType     = info.getXferType();
              netInterface = info.getNetInterface();
              // remove the end that we didn't use
              croppedPacket = new byte[dgPacket.getLength()];
              for (int i=0;i<croppedPacket.length;i++) {
                  croppedPacket[i] = dgPacket.getData()[i];
              }
              // Returns null when the parser reported an error code 0 to 8; in that case the error
              // has already been sent.
              tftpPacket = parsePacket(croppedPacket);
              if (tftpPacket!=null) {
                  // Only TFTP read (1) and write (2) requests and opcode 12 go further; anything
                  // else gets error code 4.
                  if ((tftpPacket.getOpcode() != 1 ) && (tftpPacket.getOpcode() != 2 ) &&
                      (tftpPacket.getOpcode() != 12)) {
                      sendErrorToClient((byte) 4, dgPacket);
                      continue;
                  }
                  // resolve replication and/or file presence
                  if (!handleFileExistAndReplicate(tftpPacket, dgPacket))
                      continue;
                  
                  // Type 0 is unicast and type 1 multicast; any other value is silently dropped.
                  if (0 == xferType) {
                      handleTFTP(tftpPacket,dgPacket,netInterface);
                  } else if (1 == xferType) {
                      handleMTFTP(tftpPacket,dgPacket,netInterface);
                  }
              } else {
                  MtftpServer.log.displayln("Failed to parse received datagram packet, or unknown opcode");
              }
              croppedPacket = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                DsLog.logger.error("MTFTP: InterruptedException raised in TransMgr::Run.");
            } catch (IOException e) {
                e.printStackTrace();
                DsLog.logger.error("MTFTP: IOException raised in TransMgr::Run.");
            }
        }
    }

  /*---------------------------------------------------
    End of run
    ---------------------------------------------------*/
  public void setActive(boolean ia)
  {
      isActive = ia;
  }

  /***** enQueue *****/
  void enQueue(Object o)
  {
      // Producers hand requests to run through this queue.
      queue.add(o);
  }

 /***** Reset *****/
  public void Reset()
  {
    // The port bit is cleared before closing so GetUdpPort can hand the port out again; nulling
    // sender makes a second Reset a no-op.
    if(sender!=null) {
       ClearUdpPort( sender.getLocalPort() );
       sender.close();
       sender=null;
    }
  }

  /***** finalize *****/
  protected void finalize() throws Throwable {
    Reset();
    super.finalize();
  }

  /**
   * Keys: client host for puts, "host,port" for unicast gets, "multicastAddr:interfaceAddr" for
   * multicast gets; the value is the filename.
   */
  private static volatile Map TransferList = Collections.synchronizedMap(new HashMap());
  /**
   * True only when the key exists and its filename matches case-insensitively; a different file
   * under the same key does not count.
   */
  public synchronized static boolean IsInTransferList(String key,String value)
  {
    boolean ret=false;
    String temp = (String) TransferList.get(key);
    if (temp!=null && value.equalsIgnoreCase(temp)) ret=true;
    return ret;
  }

  /**
   * put replaces any value already stored for the key, yet a multicast key still increments
   * numOfMcast on every call and clears the AddressMgr gap count time.
   */
  public synchronized static void addToTransferList(String key, String value)
  {
      TransferList.put(key, value);
      MtftpServer.log.displayln("Transfer list size= "+getTransferListSize());
      if( IsMcastTransfer( key ) ) {
          numOfMcast++;
          AddressMgr.ClearCountGapTime();
      }
  }

  public synchronized static int getTransferListSize() {
      return TransferList.size();
  }

  /**
   * Nothing is removed unless the stored filename matches; when the last multicast entry goes,
   * AddressMgr starts counting gap time.
   */
  public synchronized static void removeFromTransferList(String key, String value)
  {
      if (IsInTransferList(key,value)) {
          TransferList.remove(key);
          if( IsMcastTransfer( key ) ) {
              numOfMcast--;
              if( numOfMcast == 0 ) AddressMgr.StartCountGapTime();
          }
      }
  }

  public synchronized static int getNumOfMcastTransfers()
  {
      return numOfMcast;
  }

  /**
   * Multicast keys are the only ones built with ':', so the presence of that character decides the
   * type.
   */
  public synchronized static boolean IsMcastTransfer( String key )
  {
      if( key.indexOf(':') != -1 ) return true;
      return false;
  }

  /**
   * Slots are filled with fresh FileDesc objects by the constructor; FreeSlot and FileIsOpen
   * dereference every entry, so they need a TransMgr built first.
   */
  static FileDesc[] Files=new FileDesc[100];

  /**
   * Scans from index 1, so slot 0 is never handed out; returns -1 when slots 1 to 99 all have a
   * nonzero reference count.
   */
  public synchronized static int FreeSlot()
  {
    for(int i=1;i<Files.length;i++) {
      if( Files[i].GetRefCount() == 0 ) {
         return(i);
      }
    }
    return(-1);
  }

  /**
   * The name is normalized the same way as request filenames for this transfer type, then matched
   * case-insensitively only against slots with a nonzero reference count.
   */
  public synchronized static int FileIsOpen(String name, int xferType )
  {
    name = FileDesc.normalizeFilename(name, xferType);
    for (int i=0;i<Files.length;i++)
    {
      if( (Files[i].GetRefCount() != 0)&&
          ((name.compareToIgnoreCase(Files[i].GetFileName()))==0) )
        return i;
    }
    return -1;
  }

  /**
   * Bit i set means port StartServerPort + i is taken.
   */
  private static BitSet UdpPortList = new BitSet(MtftpServer.ServerPortRange);

  /**
   * Tries the requested port, then each following port, wrapping to StartServerPort past
   * EndServerPort, and claims the first free one. Example with start 2000, end 2009, range 10,
   * bits 8 and 9 set: request 2008 finds bit 8 set, moves to 2009 (set), wraps to 2000 (free) and
   * returns 2000. A requested port outside the range returns -1 at once.
   */
  public synchronized static int GetUdpPort(final int PortNumber)
  {
     int i, served=PortNumber;
     if((i=served-MtftpServer.StartServerPort) < 0 || i >= MtftpServer.ServerPortRange) return(-1);
     for(int j=0; j < MtftpServer.ServerPortRange; j++)
     {
         if( !UdpPortList.get(i) )
         {
             SetUdpPort(served);
             return (served);
         }
         if( ++served > MtftpServer.EndServerPort ) served=MtftpServer.StartServerPort;
         i=served-MtftpServer.StartServerPort;
     }
     // All UDP ports are in use at this time.
     return(-1);
  }

  /**
   * Returns false without changing anything for ports outside the server range.
   */
  public synchronized static boolean ClearUdpPort(final int PortNumber)
  {
     final int i=PortNumber-MtftpServer.StartServerPort;
     if(i < 0 || i >= MtftpServer.ServerPortRange) return(false);
     else        UdpPortList.clear(i);
     return(true);
  }

  public synchronized static boolean SetUdpPort(final int PortNumber)
  {
     final int i=PortNumber-MtftpServer.StartServerPort;
     if(i < 0 || i >= MtftpServer.ServerPortRange) return(false);
     else        UdpPortList.set(i);
     return(true);
  }

  private int Error;
  /**
   * Returns true only when a write target is absent or writable, or a read or address request
   * names a file present locally. Otherwise it answers the client and returns false. A master DS
   * answers error 1 for a missing file. Other servers ask FsSupport to replicate the file and, on
   * success, send the client a wait time instead of data.
   */
  private final boolean handleFileExistAndReplicate(TftpPacket tftpPkt, DatagramPacket dgPkt) throws SocketException {
      File   tmpFile = null;
      String filename = null, rawname = null;
      int    timeout  = 0;    

      if (tftpPkt instanceof TftpWRQPacket) {
          filename   = ((TftpWRQPacket)tftpPkt).getFilename();
          tmpFile    = new File(filename);
          // An existing file that is writable is accepted and will be overwritten; only a
          // non-writable one is refused with error 2.
          if (tmpFile.exists()) { // overwrite
              if (!tmpFile.canWrite()) { // cannot open the file for writing (read only file system)
                  MtftpServer.log.displayln("File already exists and can not be overwritten (Read only mode)");
                  sendErrorToClient((byte) 2, dgPkt);
                  return false;
              }
              MtftpServer.log.displayln("File already exists and will be overwritten");
          }
          return true;
      } else {
          if (tftpPkt instanceof TftpRRQPacket) {
              filename = ((TftpRRQPacket)tftpPkt).getFilename();
              rawname  = ((TftpRRQPacket)tftpPkt).getRawFileName();
          } else if (tftpPkt instanceof TftpARQPacket) {
              filename = ((TftpARQPacket)tftpPkt).getFilename();
              rawname  = ((TftpARQPacket)tftpPkt).getRawFileName();
          } else {
              return false;
          }
          // Reads and address requests check the normalized name through DsFile; a local hit needs
          // no replication.
          tmpFile = new DsFile(filename);
          if (tmpFile.exists()) 
              return true;

          if (MtftpServer.isMasterDS()) {
              MtftpServer.log.displayln("This Master-DS doesn't have file: "+filename);
              sendErrorToClient((byte) 1, dgPkt);
              return false;
          }

          timeout = tftpPkt.GetOptions().GetWaitTime();
          // Error 1 is sent here but the code continues, so a replication request is still issued
          // below; with a negative timeout the method then returns false without a wait reply.
          if (timeout < 0) {
              MtftpServer.log.displayln("File not found on RDS and client not support wait option: "+filename);
              sendErrorToClient((byte) 1, dgPkt);
          }
          
      }

      int reqType = 1; // replication request
      
      // After the counter wraps through negative values back to 0 it is bumped to 1, so 0 is never
      // used as a replication id.
      ++repMsgNo;
      if (repMsgNo == 0) // not to duplicate with heartbeat 
          repMsgNo = 1;

      // for replication process
      if (rawname != null) {
          MtftpServer.log.displayln("[YC] about to call DServer.fsSupport.requestFile(), rawFileName: "+rawname);
          MtftpServer.log.displayln("[YC] about to call DServer.fsSupport.requestFile(), fileName: "+filename);
          FileServerResponse resp = DServer.fsSupport.requestFile(repMsgNo, reqType, rawname);

          if (timeout < 0) {
              return false;
          }
          // A response carrying another id is treated as failure and the client gets error 1.
          if (resp.getMsgId() == repMsgNo) {
              switch (resp.getOpcode()) {
                  case 2: // replication success
                      timeout = resp.getWaitTime();
                      MtftpServer.log.displayln("REPLICATION_SUCCESS received -wait time="+timeout);
                      // The wait sent to the client is capped at 60 seconds; for example a wait
                      // time of 90 becomes 60.
                      if (timeout > 60) {
                          timeout = 60;
                          MtftpServer.log.displayln("wait time is reset to "+timeout+" seconds");
                      }
                      // The request still ends here with false; the wait reply tells the client
                      // how long to wait before retrying.
                      sendWaitToClient(timeout, dgPkt);
                      break;
                  case 3: // replication error
                      MtftpServer.log.displayln("REPLICATION_ERROR received -status code="+resp.getResponseStatus());
                      sendErrorToClient((byte) 1, dgPkt);
                      break;
                  default:
                      MtftpServer.log.displayln("Replication unknown error -opcode="+resp.getOpcode()+"-status code="+resp.getResponseStatus());
                      sendErrorToClient((byte) 1, dgPkt);
                      break;
              }
          } else {
              MtftpServer.log.displayln("Replication unmatch id received");
              sendErrorToClient((byte) 1, dgPkt);
          }
      } else {
          if (timeout < 0)
              return false;
          MtftpServer.log.displayln("ERROR rawFileName is null!");
          sendErrorToClient((byte) 1, dgPkt);
      }
      return false;
  }

  /**
   * Rejects with code 52 when multicast is off, and tests the field tftpPacket, which run set to
   * this same packet.
   */
  public void handleMTFTP(TftpPacket tftpPkt, DatagramPacket dgPkt, InetAddress netInt) throws SocketException
  {
      if (!MtftpServer.isMulticastOn()) {
          sendErrorToClient((byte) 52, dgPkt);
          return;
      }

      if (tftpPacket instanceof TftpRRQPacket) {
          process_McastGetTransfer(tftpPacket,dgPkt,netInt);
      }
      else {
          MtftpServer.log.displayln("TransMgr only handles Multicast Read Requests at port 1759");
      }

  } //end handleMTFTP

  /**
   * Synchronized on this manager so the duplicate check and the creation of the transfer are done
   * together.
   */
  private  final synchronized void process_McastGetTransfer( TftpPacket tftpPkt, DatagramPacket dgPkt, InetAddress netInt )
    throws SocketException
  {	String filename = ((TftpRRQPacket)tftpPkt).getFilename();
    String host = dgPkt.getAddress().getHostAddress();
    int MCport = tftpPkt.GetOptions().GetMCPort();
    try{
      // The multicast group comes from the client's mcfileaddr option; a non-multicast address
      // gets error 8.
      InetAddress mcastAddr = InetAddress.getByName( tftpPkt.GetOptions().GetMCIPaddr() );
      if( !mcastAddr.isMulticastAddress() )
      {	sendErrorToClient((byte) 8, dgPkt);
        MtftpServer.log.displayln("Invalid multicast address: " + mcastAddr.getHostAddress() +
                       " sent by client " + host);
        return;
    }

     // Check if this client is already performing this GET - In this case the request is a (double) send .
    if(IsInTransferList(mcastAddr.getHostAddress()+':'+netInt.getHostAddress(),filename))
    {
      MtftpServer.log.displayln("Request from " + dgPkt.getAddress().getHostAddress() +
                     " to get file " + filename + " was already in progress.");
      return;
    }
	mcastGetXfer = new McastGetTransfer(filename, dgPkt, netInt,
                  (short)tftpPkt.GetOptions().GetBlkSize(),
                  tftpPkt.GetOptions().BlkNumSize(),
                  tftpPkt.GetOptions().Nack(),
                  (short)tftpPkt.GetOptions().GetAckFreq(),
                  mcastAddr,MCport,
                  tftpPkt.GetOptions(), tftpPkt, this);
    // GetTransferError returns -1 when construction succeeded; any other value is an error code.
    if ( mcastGetXfer.GetTransferError() == -1 )// no error creating the mcast transfer
     {// start the session
      mcastGetXfer.log.displayln("Creating new McastGet transfer for " + host + " Mcast group:" + mcastAddr.getHostAddress() );
      mcastGetXfer.setDaemon(true);
      mcastGetXfer.setName("mcastGetXfer " + host);
      mcastGetXfer.start();
      }
    else
   	{   // send error to client, kill the transfer and reset the session
		// The transfer's error code is narrowed to a byte for the error packet.
		sendErrorToClient((byte)mcastGetXfer.GetTransferError(), dgPkt);
        mcastGetXfer.log.displayln("Failed to create McastGet transfer, error code = " + mcastGetXfer.GetTransferError());
        mcastGetXfer.Reset();
        mcastGetXfer = null;
     }
  	}
  	catch ( UnknownHostException e )
  	{
  	  MtftpServer.log.displayln("UnknownHostException raised for mcast address: " + tftpPkt.GetOptions().GetMCIPaddr());
      DsLog.logger.error("MTFTP: UnknownHostException raised for mcast address: "+tftpPkt.GetOptions().GetMCIPaddr());
  	}
  }// end process_McastGetTransfer

  /**
   * Dispatches on the parsed packet class; any other packet is only logged.
   */
  public void handleTFTP(TftpPacket tftpPkt, DatagramPacket dgPkt, InetAddress netInt) throws SocketException
  {
      if (tftpPkt instanceof TftpRRQPacket) {
          process_UcastGetTransfer(tftpPkt,dgPkt,netInt);
      }
      else if (tftpPkt instanceof TftpWRQPacket) {
          process_UcastPutTransfer(tftpPkt,dgPkt,netInt);
      }
      else if (tftpPkt instanceof TftpARQPacket) {
          process_AddressResolution(tftpPkt,dgPkt);
      }
      else {
          MtftpServer.log.displayln("TransMgr only handles Unicast Read/Write/Address Requests at port 69");
      }

  } //end handleTFTP


  /**
   * The key uses client host and port, so the same client can run gets from different ports at
   * once.
   */
  private  final void process_UcastGetTransfer( TftpPacket tftpPkt, DatagramPacket dgPkt, InetAddress netInt )
    throws SocketException
  {

	String filename = ((TftpRRQPacket)tftpPkt).getFilename();
    String host = dgPkt.getAddress().getHostAddress();
    int port = dgPkt.getPort();
    String key = host + ',' + port;
     // Check if this client is already performing this GET - In this case the request is a (double) send packet
    if(IsInTransferList(key,filename))
    {
      MtftpServer.log.displayln("Request from " + key + " to get file " + filename + " was already in progress.");
      return;
    }
    ucastGetXfer   = new UcastGetTransfer(filename, dgPkt, netInt,
                                        (short)tftpPkt.GetOptions().GetBlkSize(),
                                        tftpPkt.GetOptions().BlkNumSize(),
                                        tftpPkt.GetOptions().Nack(),
                                        (short)tftpPkt.GetOptions().GetAckFreq(),
                                        tftpPkt.GetOptions(), tftpPkt, this);
    // Code 9 failures are logged and reset without sending an error packet; every other code is
    // sent to the client.
    if ( ucastGetXfer.GetTransferError()!=-1 ) {
      if ( ucastGetXfer.GetTransferError() != 9 )
          sendErrorToClient((byte)ucastGetXfer.GetTransferError(), dgPkt);
      ucastGetXfer.log.displayln("Failed to create UcastGet transfer, error code = " + ucastGetXfer.GetTransferError());
      ucastGetXfer.Reset();
      ucastGetXfer = null;
    } else {   // start the session
      ucastGetXfer.log.displayln("Creating new UcastGet transfer for " + host);
      ucastGetXfer.setDaemon(true);
      ucastGetXfer.setName("ucastGetXfer " + host);
      ucastGetXfer.start();
      }
  }// end process_UcastGetTransfer

    /**
     * The key is the client host alone, so one host can have only one put of a given filename
     * listed at a time.
     */
    private  final void process_UcastPutTransfer( TftpPacket tftpPkt, DatagramPacket dgPkt, InetAddress netInt )
    throws SocketException
    {
      String filename = ((TftpWRQPacket)tftpPkt).getFilename();
      String host = dgPkt.getAddress().getHostAddress();
      // Check if this client is already performing this PUT - In this case the request is a (double) send packet
      if(IsInTransferList(host,filename))
      {
       MtftpServer.log.displayln("Request from " + dgPkt.getAddress().getHostAddress() +" to put file " + filename + " was already in progress.");
       return;
      }
      ucastPutXfer = new UcastPutTransfer(filename, dgPkt, netInt,
                            (short)tftpPkt.GetOptions().GetBlkSize(),
                            tftpPkt.GetOptions().BlkNumSize(),
                            tftpPkt.GetOptions().Nack(),
                            (short)tftpPkt.GetOptions().GetAckFreq(),
                            tftpPkt.GetOptions(), tftpPkt, this);
      if ( ucastPutXfer.GetTransferError()!=-1 ) {
          if ( ucastPutXfer.GetTransferError() != 9 )
              sendErrorToClient((byte)ucastPutXfer.GetTransferError(), dgPkt);
          ucastPutXfer.log.displayln("Failed to create UcasPut transfer, error code = " + ucastPutXfer.GetTransferError());
          ucastPutXfer.Reset();
          ucastPutXfer = null;
      } else {   // start the session
          ucastPutXfer.log.displayln("Creating new UcastPut transfer for " + host);
          ucastPutXfer.setDaemon(true);
          ucastPutXfer.setName("ucastPutXfer " + host);
          ucastPutXfer.start();
      }
    }// end process_UcastPutTransfer

    /**
     * Replies with the multicast mapping for the requested file; when AddressMgr has no mapping,
     * the client gets no reply at all.
     */
    private final void process_AddressResolution( TftpPacket tftpPkt, DatagramPacket dgPkt )
    throws SocketException
    {
        String mcastItem;
        if (!MtftpServer.isMulticastOn()) {
            sendErrorToClient((byte) 52, dgPkt);
            return;
        }

        String filename = ((TftpARQPacket)tftpPkt).getFilename();
        String host = dgPkt.getAddress().getHostAddress();

        // check ADDRESS mapping list see if there is the requested file
        mcastItem = AddressMgr.getMcastMapForFile(filename);
        if (mcastItem==null)
            return;
        
        byte[] data = TftpARQACKPacket.C_TftpARQACKPacket(mcastItem, MtftpServer.log);
        network = new Network(sender,dgPkt.getAddress(), dgPkt.getPort(), false);
        network.Send(data);
        return;
    }

  /**
   * Error codes 0 to 8 are sent to the client and yield null; other values, including -1 and 9 or
   * higher, return the packet. For example GetError 4 sends error 4 and returns null.
   */
  TftpPacket parsePacket(byte[] buffer) {
      TftpPacket tftpPacket = null;
      tftpPacket = ( new TftpPacket() ).ParsePacket(buffer);
      if(tftpPacket.GetError() < 9 && tftpPacket.GetError() >-1)
      {
          sendErrorToClient((byte)tftpPacket.GetError(), dgPacket);
          Error = -1;
          tftpPacket.ResetError();
          return null;
      }
      return tftpPacket;
  }// end parsePacket

  /***** sendErrorToClient *****/
  void sendErrorToClient(byte errorType, DatagramPacket dgPkt)
  { // send message to client that has a bad request
      // A new Network is built per reply, addressed to the datagram's source address and port and
      // sent through the shared sender socket.
      byte[] data = TftpErrorPacket.C_TftpErrorPacket(errorType, MtftpServer.log);
      network = new Network(sender,dgPkt.getAddress(), dgPkt.getPort(), false);
      network.Send(data);
  } // end sendErrorToClient

  /***** sendWaitToClient *****/
  void sendWaitToClient(int timeout, DatagramPacket dgPkt)
  { // tell the client how long to wait before retrying
      // Same path as sendErrorToClient, but the packet carries the wait time in place of an error
      // code.
      byte[] data = TftpWAITPacket.C_TftpWAITPacket(timeout, MtftpServer.log);
      network = new Network(sender,dgPkt.getAddress(), dgPkt.getPort(), false);
      network.Send(data);
  } // end sendWaitToClient
  
  /*---------------------------------------------------
    private initFields
    ---------------------------------------------------*/
  private final void initFields()
  {	xferType        = 0;
    tftpPacket      = null;
  }// end initFields

  /*---------------------------------------------------
    Constructor
    ---------------------------------------------------*/
  public TransMgr()
  {
    super("TransMgr");
    initFields();
    queue = new DsMQ();
    sender = Network.GetDatagramSocket(null);
    // Every construction replaces all 100 shared FileDesc entries and resets numOfMcast,
    // discarding any state held there by earlier instances.
    for(int i=0;i<Files.length;i++) Files[i] = new FileDesc();
    numOfMcast = 0;
    setActive(true);
  }

} // end TransMgr
