/*
 * Builds raw DHCP and BOOTP reply packets for a PXE boot service: offers, acks, naks and plain
 * BOOTP replies, each returned as a byte array. Every builder writes the fixed BOOTP header field
 * by field into a scratch buffer with a running index n. It copies the transaction id, hardware
 * type, hardware length and client hardware address from the request, then appends a cookie and a
 * tag-length-data option list closed by 0xFF. The option lists come from the PacketSpecs of the
 * default client loaded by the constructor; createAckPacket merges them with a per-client set
 * whose tags override the defaults. Each instance builder first parses the server address into the
 * shared sip field, which later steps of the same call read, and the one shared instance comes
 * from getInstance.
 */
package com.ibm.rdm.dserver.pxe;

import java.net.InetAddress;
import java.util.Enumeration;

public class DHCPCreatePacket
  implements PXEConstants
{
	/**
	 * Lazily created shared instance returned by getInstance; the constructor is private, so every
	 * caller shares its defaultclient and sip.
	 */
	static DHCPCreatePacket pc = null;
  private byte[] sname;
  /**
   * Server address as ints from PxeUtils.parseIPString, rewritten at the start of each instance
   * builder and read by that call's header and "sip" option writes; as instance state, each call
   * replaces the previous call's value.
   */
  private int[] sip;
  /**
   * Default client whose proxyAckSpecs and bootAckSpecs supply the baseline option lists; set once
   * in the constructor.
   */
  private PxeClient defaultclient;
  /**
   * Sent as option 60 in naks; its 9 ASCII bytes match the length byte written there.
   */
  private final String pxeclient = "PXEClient";

  /**
   * The first call builds the instance, which reads the default client from Configuration; later
   * calls return that same object.
   */
  public static DHCPCreatePacket getInstance()
  {
    if (pc == null) {
      pc = new DHCPCreatePacket();
    }
    return pc;
  }

  /**
   * Builds a DHCPOFFER answering dhcp, naming bootfile in the file field and ip in siaddr and in
   * any "sip" options. Options come only from the default client's proxy-ack specs, and the result
   * is trimmed to exactly the bytes written.
   */
  public byte[] createOfferPacket(DHCPPacket dhcp, String bootfile, InetAddress ip)
  {
    // Scratch buffer; the result is copied out at length n, so 1024 is only an upper bound.
    byte[] bytes = new byte[1024];
    int n = 0;
    this.sip = PxeUtils.parseIPString(ip.getHostAddress());

    if (Debug.PACKET) {
      PXEService.log.logln("Building offer packet...\r\nLoading packet values...");
    }
    // Op code 2 marks a BOOTP reply; hops at index 3 is zero.
    bytes[(n++)] = 2;
    bytes[(n++)] = (byte)(dhcp.getHtype() & 0xFF);
    bytes[(n++)] = (byte)(dhcp.getHlen() & 0xFF);
    bytes[(n++)] = 0;

    // The transaction id is echoed so the client can match this offer to its request.
    for (int j = 0; j < dhcp.getXid().length; j++) {
      bytes[(n++)] = dhcp.getXid()[j];
    }
 
    // secs is zero here, unlike the ack, which echoes the request's value.
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    // Flags come from positions 2 and 3 of the array DHCPPacket.intToBytes returns for the
    // request's flags.
    bytes[(n++)] = (byte)(DHCPPacket.intToBytes(dhcp.getFlags(), true)[2] & 0xFF);
    bytes[(n++)] = (byte)(DHCPPacket.intToBytes(dhcp.getFlags(), true)[3] & 0xFF);
    // ciaddr and yiaddr as eight zero bytes: an offer names no client address.
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;

    // siaddr: the server address parsed at the top of the method.
    bytes[(n++)] = (byte)this.sip[0];
    bytes[(n++)] = (byte)this.sip[1];
    bytes[(n++)] = (byte)this.sip[2];
    bytes[(n++)] = (byte)this.sip[3];

    // giaddr is copied from the request, so getGiaddr must give at least four bytes.
    bytes[(n++)] = dhcp.getGiaddr()[0];
    bytes[(n++)] = dhcp.getGiaddr()[1];
    bytes[(n++)] = dhcp.getGiaddr()[2];
    bytes[(n++)] = dhcp.getGiaddr()[3];

    // chaddr is always 16 bytes here, so getChaddr must return at least 16; with a 4-byte xid n is
    // then 44, and the 64 zero bytes of sname bring it to 108.
    for (int j = 0; j < 16; j++) {
      bytes[n] = dhcp.getChaddr()[j];
      n++;
    }
    for (int j = 0; j < 64; j++) {
      bytes[(n++)] = 0;
    }

    // File field: the boot file name in the platform default charset, cut at 128 bytes or zero
    // padded, so a 10-byte name gives 10 bytes plus 118 zeros and n reaches 236.
    byte[] bfile = bootfile.getBytes();
    for (int j = 0; j < 128; j++) {
      if (j < bfile.length)
        bytes[(n++)] = bfile[j];
      else {
        bytes[(n++)] = 0;
      }
    }

    // DHCP magic cookie 0x63825363, which starts the options area at offset 236.
    bytes[(n++)] =  (byte)(0x63 & 0xFF);
    bytes[(n++)] =  (byte)(0x82 & 0xFF);
    bytes[(n++)] =  (byte)(0x53 & 0xFF);
    bytes[(n++)] =  (byte)(0x63 & 0xFF);

    if (Debug.PACKET) {
      PXEService.log.logln("Loading packet options...");
    }
    // Option 53, length 1, value 2: the DHCPOFFER message type.
    bytes[(n++)] = 53;
    bytes[(n++)] = 1;
    bytes[(n++)] = 2;

    // Each option is written as tag, length, data. A stored length of -1 marks a placeholder:
    // "client" copies the request's own option with the same tag, "sip" writes the server address,
    // and any other keyword writes nothing.
    Enumeration dhcpopts = this.defaultclient.proxyAckSpecs().getDHCPOpts();
    while (dhcpopts.hasMoreElements()) {
      DHCPOption opt = (DHCPOption)dhcpopts.nextElement();

      // Placeholder option, resolved against this request.
      if (opt.getLength() == -1)
      {
        if (opt.getKeyword().equals("client")) {
          DHCPOption dhcpopt = dhcp.getOptions().getPacketSpecs().getDHCPOption(opt.getTag());

          // hasRoom guards only copies of client-supplied data; if the request lacks that option,
          // nothing is written for the tag.
          if (dhcpopt != null && hasRoom(bytes, n, dhcpopt.getData().length)) {
            bytes[(n++)] = (byte)opt.getTag();
            bytes[(n++)] = (byte)dhcpopt.getLength();

            for (int j = 0; j < dhcpopt.getData().length; j++)
              bytes[(n++)] = dhcpopt.getData()[j];
          }
        }
        else if (opt.getKeyword().equals("sip"))
        {
          // The length byte comes from sip.length, followed by each entry of sip cast to a byte.
          bytes[(n++)] = (byte)opt.getTag();
          bytes[(n++)] = (byte)this.sip.length;

          for (int j = 0; j < this.sip.length; j++)
            bytes[(n++)] = (byte)this.sip[j];
        }
      }
      else
      {
        // Fixed option: its stored length byte is written as given, then every data byte.
        bytes[(n++)] = (byte)opt.getTag();
        bytes[(n++)] = (byte)opt.getLength();

        for (int j = 0; j < opt.getData().length; j++) {
          bytes[(n++)] = opt.getData()[j];
        }
      }
    }

    // PXE options are nested inside vendor option 43; the tag and a reserved length slot are
    // written only when at least one PXE option exists, and pxepos remembers the slot.
    Enumeration pxeopts = this.defaultclient.proxyAckSpecs().getPXEOpts();
    int pxepos = -1;
    if (pxeopts.hasMoreElements()) {
      bytes[(n++)] = 43;
      pxepos = n++;
    }

    // Same placeholder rules as the DHCP options, but "client" values come from the request's PXE
    // options.
    while (pxeopts.hasMoreElements()) {
      PXEOption opt = (PXEOption)pxeopts.nextElement();

      if (opt.getLength() == -1)
      {
        if (opt.getKeyword().equals("client")) {
          PXEOption pxeopt = dhcp.getOptions().getPacketSpecs().getPXEOption(opt.getTag());

          if (pxeopt != null && hasRoom(bytes, n, pxeopt.getData().length)) {
            bytes[(n++)] = (byte)opt.getTag();
            bytes[(n++)] = (byte)pxeopt.getLength();

            for (int j = 0; j < pxeopt.getData().length; j++)
              bytes[(n++)] = pxeopt.getData()[j];
          }
        }
        else if (opt.getKeyword().equals("sip"))
        {
          bytes[(n++)] = (byte)opt.getTag();
          bytes[(n++)] = (byte)this.sip.length;

          for (int j = 0; j < this.sip.length; j++)
            bytes[(n++)] = (byte)this.sip[j];
        }
      }
      else
      {
        bytes[(n++)] = (byte)opt.getTag();
        bytes[(n++)] = (byte)opt.getLength();
        // PXE option tag 8 ignores its stored data: three fixed bytes are followed by the server
        // address, while the length byte still comes from the option itself.
        if (opt.getTag() == 8) {
          bytes[(n++)] = 0;
          bytes[(n++)] = 6;
          bytes[(n++)] = 1;

          for (int j = 0; j < this.sip.length; j++)
            bytes[(n++)] = (byte)this.sip[j];
        }
        else
        {
          for (int j = 0; j < opt.getData().length; j++)
            bytes[(n++)] = opt.getData()[j];
        }
      }
    }
    // fill in the length of the vendor option (43), counting the end marker
    if (pxepos >= 0)
      bytes[pxepos] = (byte)(n - pxepos);
    // Example: with the length slot at 245 and suboptions ending at n = 260, the slot holds 15,
    // the 14 suboption bytes plus this 0xFF.
    bytes[(n++)] = -1;

    // Copies out only the n bytes written.
    byte[] offer = new byte[n];

    for (int i = 0; i < offer.length; i++) {
      offer[i] = bytes[i];
    }
    if (Debug.PACKET) {
      PXEService.log.logln("Offer packet created and returned.");
    }
    return offer;
  }

  /**
   * Builds a DHCPACK. A bootfile ending in "bstrap.0" selects the proxy-ack specs, and any other
   * name the boot-ack specs, of both the default client and sac. Default options come first, each
   * replaced by sac's option with the same tag if sac has one, and then sac's options whose tags
   * the default lacks are appended; PXE options are merged inside option 43.
   */
  public byte[] createAckPacket(String bootfile, DHCPPacket dhcp, InetAddress ip, PxeClient sac)
  {
    if (Debug.PACKET) {
      PXEService.log.logln("Building ack packet...");
    }
    this.sip = PxeUtils.parseIPString(ip.getHostAddress());
    byte[] bytes = new byte[1024];

    int n = 0;

    boolean proxyack = false;
    // Example: "pxe/bstrap.0" sets proxyack, but "bstrap.0.bak" does not, because endsWith
    // compares only the tail.
    if (bootfile.endsWith("bstrap.0")) {
      proxyack = true;
    }

    if (Debug.PACKET) {
      PXEService.log.logln(new StringBuffer("proxyack: ").append(proxyack).toString());
      PXEService.log.logln("Loading packet values...");
    }
    bytes[(n++)] = 2;
    bytes[(n++)] = (byte)(dhcp.getHtype() & 0xFF);
    bytes[(n++)] = (byte)(dhcp.getHlen() & 0xFF);

    bytes[(n++)] = 0;

    for (int j = 0; j < dhcp.getXid().length; j++) {
      bytes[(n++)] = dhcp.getXid()[j];
    }
    // Unlike the offer, secs (positions 0 and 1 from intToBytes with false) and ciaddr are echoed
    // from the request.
    bytes[(n++)] = (byte)(DHCPPacket.intToBytes(dhcp.getSecs(), false)[0] & 0xFF);
    bytes[(n++)] = (byte)(DHCPPacket.intToBytes(dhcp.getSecs(), false)[1] & 0xFF);
    bytes[(n++)] = (byte)(DHCPPacket.intToBytes(dhcp.getFlags(), true)[2] & 0xFF);
    bytes[(n++)] = (byte)(DHCPPacket.intToBytes(dhcp.getFlags(), true)[3] & 0xFF);

    bytes[(n++)] = dhcp.getCiaddr()[0];
    bytes[(n++)] = dhcp.getCiaddr()[1];
    bytes[(n++)] = dhcp.getCiaddr()[2];
    bytes[(n++)] = dhcp.getCiaddr()[3];

    // yiaddr is zero; the ack assigns no client address.
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;

    bytes[(n++)] = (byte)this.sip[0];
    bytes[(n++)] = (byte)this.sip[1];
    bytes[(n++)] = (byte)this.sip[2];
    bytes[(n++)] = (byte)this.sip[3];

    bytes[(n++)] = dhcp.getGiaddr()[0];
    bytes[(n++)] = dhcp.getGiaddr()[1];
    bytes[(n++)] = dhcp.getGiaddr()[2];
    bytes[(n++)] = dhcp.getGiaddr()[3];

    // Copies the request's whole chaddr array; with 16 bytes, sname starts at offset 44 as in the
    // offer.
    for (int j = 0; j < dhcp.getChaddr().length; j++) {
      bytes[n] = dhcp.getChaddr()[j];
      n++;
    }
    for (int j = 0; j < 64; j++) {
      bytes[(n++)] = 0;
    }

    byte[] bfile = bootfile.getBytes();
    for (int j = 0; j < 128; j++) {
      if (j < bfile.length)
        bytes[(n++)] = bfile[j];
      else {
        bytes[(n++)] = 0;
      }
    }

    bytes[(n++)] =  (byte)(0x63 & 0xFF);
    bytes[(n++)] =  (byte)(0x82 & 0xFF);
    bytes[(n++)] =  (byte)(0x53 & 0xFF);
    bytes[(n++)] =  (byte)(0x63 & 0xFF);

    if (Debug.PACKET) {
      PXEService.log.logln("Loading packet options...");
    }
    // Option 53 value 5: the DHCPACK message type.
    bytes[(n++)] = 53;
    bytes[(n++)] = 1;

    bytes[(n++)] = 5;

    if (proxyack)
    {
      PacketSpecs psp = sac.proxyAckSpecs();
      Enumeration sacdhcpopts = psp.getDHCPOpts();

      // The default specs drive the first pass; psp, from sac, is looked up by tag to find
      // overrides.
      PacketSpecs dpsp = this.defaultclient.proxyAckSpecs();
      Enumeration dacdhcpopts = dpsp.getDHCPOpts();
      while (dacdhcpopts.hasMoreElements()) {
        DHCPOption dhcpopt = (DHCPOption)dacdhcpopts.nextElement();

        int tag = dhcpopt.getTag();

        DHCPOption sacdhcpopt = psp.getDHCPOption(tag);

        // An override keeps the default's position in the order, but its own length and keyword
        // decide how it is written.
        if (sacdhcpopt != null) {
          PXEService.log.logln(new StringBuffer("Replacing default option with option update. tag = ").append(tag).toString());

          dhcpopt = sacdhcpopt;
        }
        if (dhcpopt.getLength() == -1) {
          if (dhcpopt.getKeyword().equals("client")) {
            DHCPOption packetdhcpopt = dhcp.getOptions().getPacketSpecs().getDHCPOption(tag);

            if (packetdhcpopt != null && hasRoom(bytes, n, packetdhcpopt.getData().length)) {
              bytes[(n++)] = (byte)tag;
              bytes[(n++)] = (byte)packetdhcpopt.getLength();

              for (int j = 0; j < packetdhcpopt.getData().length; j++)
                bytes[(n++)] = packetdhcpopt.getData()[j];
            }
          }
          else if (dhcpopt.getKeyword().equals("sip"))
          {
            bytes[(n++)] = (byte)tag;
            bytes[(n++)] = (byte)this.sip.length;

            for (int j = 0; j < this.sip.length; j++)
              bytes[(n++)] = (byte)this.sip[j];
          }
        }
        else
        {
          bytes[(n++)] = (byte)tag;
          bytes[(n++)] = (byte)dhcpopt.getLength();

          for (int j = 0; j < dhcpopt.getData().length; j++) {
            bytes[(n++)] = dhcpopt.getData()[j];
          }
        }
      }
      // Second pass over sac's own options: a tag the default also has was already written in the
      // first pass, so only tags the default lacks are added, after all the defaults.
      while (sacdhcpopts.hasMoreElements()) {
        DHCPOption sacdhcpopt = (DHCPOption)sacdhcpopts.nextElement();

        int tag = sacdhcpopt.getTag();

        DHCPOption daopt = dpsp.getDHCPOption(tag);

        if (daopt == null)
        {
          if (sacdhcpopt.getLength() == -1) {
            if (sacdhcpopt.getKeyword().equals("client")) {
              DHCPOption packetdhcpopt = dhcp.getOptions().getPacketSpecs().getDHCPOption(tag);

              if (packetdhcpopt != null && hasRoom(bytes, n, packetdhcpopt.getData().length)) {
                bytes[(n++)] = (byte)tag;
                bytes[(n++)] = (byte)packetdhcpopt.getLength();

                for (int j = 0; j < packetdhcpopt.getData().length; j++)
                  bytes[(n++)] = packetdhcpopt.getData()[j];
              }
            }
            else if (sacdhcpopt.getKeyword().equals("sip"))
            {
              bytes[(n++)] = (byte)tag;
              bytes[(n++)] = (byte)this.sip.length;

              for (int j = 0; j < this.sip.length; j++)
                bytes[(n++)] = (byte)this.sip[j];
            }
          }
          else
          {
            bytes[(n++)] = (byte)tag;
            bytes[(n++)] = (byte)sacdhcpopt.getLength();

            for (int j = 0; j < sacdhcpopt.getData().length; j++)
              bytes[(n++)] = sacdhcpopt.getData()[j];
          }
        }
      }
      Enumeration dacpxeopts = dpsp.getPXEOpts();

      Enumeration sacpxeopts = psp.getPXEOpts();

      int pxepos = -1;
      // Option 43 is opened only when the default specs have PXE options; pxepos then marks its
      // length slot, filled after the merge.
      if (dacpxeopts.hasMoreElements()) {
        bytes[(n++)] = 43;
        pxepos = n++;
      }
      while (dacpxeopts.hasMoreElements()) {
        PXEOption pxeopt = (PXEOption)dacpxeopts.nextElement();

        int tag = pxeopt.getTag();

        PXEOption sacpxeopt = psp.getPXEOption(tag);

        if (sacpxeopt != null) {
          PXEService.log.logln(new StringBuffer("Replacing default option with option update. tag = ").append(tag).toString());

          pxeopt = sacpxeopt;
        }
        if (pxeopt.getLength() == -1) {
          if (pxeopt.getKeyword().equals("client")) {
            PXEOption clientpxeopt = dhcp.getOptions().getPacketSpecs().getPXEOption(tag);

            if (clientpxeopt != null && hasRoom(bytes, n, clientpxeopt.getData().length)) {
              bytes[(n++)] = (byte)tag;
              bytes[(n++)] = (byte)clientpxeopt.getLength();

              for (int j = 0; j < clientpxeopt.getData().length; j++)
                bytes[(n++)] = clientpxeopt.getData()[j];
            }
          }
          else if (pxeopt.getKeyword().equals("sip"))
          {
            bytes[(n++)] = (byte)tag;
            bytes[(n++)] = (byte)this.sip.length;

            for (int j = 0; j < this.sip.length; j++)
              bytes[(n++)] = (byte)this.sip[j];
          }
        }
        else
        {
          bytes[(n++)] = (byte)tag;
          bytes[(n++)] = (byte)pxeopt.getLength();
          // Same tag 8 handling as in the offer: three fixed bytes and the server address replace
          // the stored data.
          if (tag == 8) {
            bytes[(n++)] = 0;
            bytes[(n++)] = 6;
            bytes[(n++)] = 1;

            for (int j = 0; j < this.sip.length; j++)
              bytes[(n++)] = (byte)this.sip[j];
          }
          else {
            for (int j = 0; j < pxeopt.getData().length; j++) {
              bytes[(n++)] = pxeopt.getData()[j];
            }
          }
        }
        while (sacpxeopts.hasMoreElements()) {
          PXEOption sacpxeopt1 = (PXEOption)sacpxeopts.nextElement();

          tag = sacpxeopt1.getTag();

          PXEOption daopt = dpsp.getPXEOption(tag);

          if (daopt == null)
          {
            if (sacpxeopt1.getLength() == -1) {
              if (sacpxeopt1.getKeyword().equals("client")) {
                PXEOption packetpxeopt = dhcp.getOptions().getPacketSpecs().getPXEOption(tag);

                if (packetpxeopt != null && hasRoom(bytes, n, packetpxeopt.getData().length)) {
                  bytes[(n++)] = (byte)tag;
                  bytes[(n++)] = (byte)packetpxeopt.getLength();

                  for (int j = 0; j < packetpxeopt.getData().length; j++)
                    bytes[(n++)] = packetpxeopt.getData()[j];
                }
              }
              else if (sacpxeopt1.getKeyword().equals("sip"))
              {
                bytes[(n++)] = (byte)tag;
                bytes[(n++)] = (byte)this.sip.length;

                for (int j = 0; j < this.sip.length; j++)
                  bytes[(n++)] = (byte)this.sip[j];
              }
            }
            else
            {
              bytes[(n++)] = (byte)tag;
              bytes[(n++)] = (byte)sacpxeopt1.getLength();
              if (tag == 8) {
                bytes[(n++)] = 0;
                bytes[(n++)] = 6;
                bytes[(n++)] = 1;

                for (int j = 0; j < this.sip.length; j++)
                  bytes[(n++)] = (byte)this.sip[j];
              }
              else {
                for (int j = 0; j < sacpxeopt1.getData().length; j++)
                  bytes[(n++)] = sacpxeopt1.getData()[j];
              }
            }
          }
        }
      }
      if (pxepos >= 0)
        bytes[pxepos] = (byte)(n - pxepos);
      bytes[(n++)] = -1;
    }
    else
    {
      // Boot-ack branch: the same merge as the proxy branch, but over bootAckSpecs and without the
      // tag 8 special case.
      PacketSpecs psp = sac.bootAckSpecs();
      PacketSpecs dpsp = this.defaultclient.bootAckSpecs();

      Enumeration dacdhcpopts = dpsp.getDHCPOpts();
      Enumeration sacdhcpopts = psp.getDHCPOpts();
      while (dacdhcpopts.hasMoreElements()) {
        DHCPOption dhcpopt = (DHCPOption)dacdhcpopts.nextElement();

        int tag = dhcpopt.getTag();

        DHCPOption sacdhcpopt = psp.getDHCPOption(tag);

        if (sacdhcpopt != null) {
          PXEService.log.logln(new StringBuffer("Replacing default option with option update. tag = ").append(tag).toString());

          dhcpopt = sacdhcpopt;
        }
        if (dhcpopt.getLength() == -1) {
          if (dhcpopt.getKeyword().equals("client")) {
            DHCPOption packetdhcpopt = dhcp.getOptions().getPacketSpecs().getDHCPOption(tag);

            if (packetdhcpopt != null && hasRoom(bytes, n, packetdhcpopt.getData().length)) {
              bytes[(n++)] = (byte)tag;
              bytes[(n++)] = (byte)packetdhcpopt.getLength();

              for (int j = 0; j < packetdhcpopt.getData().length; j++)
                bytes[(n++)] = packetdhcpopt.getData()[j];
            }
          }
          else if (dhcpopt.getKeyword().equals("sip"))
          {
            bytes[(n++)] = (byte)tag;
            bytes[(n++)] = (byte)this.sip.length;

            for (int j = 0; j < this.sip.length; j++)
              bytes[(n++)] = (byte)this.sip[j];
          }
        }
        else
        {
          bytes[(n++)] = (byte)tag;
          bytes[(n++)] = (byte)dhcpopt.getLength();

          for (int j = 0; j < dhcpopt.getData().length; j++) {
            bytes[(n++)] = dhcpopt.getData()[j];
          }
        }
      }
      while (sacdhcpopts.hasMoreElements()) {
        DHCPOption sacdhcpopt = (DHCPOption)sacdhcpopts.nextElement();

        int tag = sacdhcpopt.getTag();

        DHCPOption daopt = dpsp.getDHCPOption(tag);

        if (daopt == null)
        {
          if (sacdhcpopt.getLength() == -1) {
            if (sacdhcpopt.getKeyword().equals("client")) {
              DHCPOption packetdhcpopt = dhcp.getOptions().getPacketSpecs().getDHCPOption(tag);

              if (packetdhcpopt != null && hasRoom(bytes, n, packetdhcpopt.getData().length)) {
                bytes[(n++)] = (byte)tag;
                bytes[(n++)] = (byte)packetdhcpopt.getLength();

                for (int j = 0; j < packetdhcpopt.getData().length; j++)
                  bytes[(n++)] = packetdhcpopt.getData()[j];
              }
            }
            else if (sacdhcpopt.getKeyword().equals("sip"))
            {
              bytes[(n++)] = (byte)tag;
              bytes[(n++)] = (byte)this.sip.length;

              for (int j = 0; j < this.sip.length; j++)
                bytes[(n++)] = (byte)this.sip[j];
            }
          }
          else
          {
            bytes[(n++)] = (byte)tag;
            bytes[(n++)] = (byte)sacdhcpopt.getLength();

            for (int j = 0; j < sacdhcpopt.getData().length; j++)
              bytes[(n++)] = sacdhcpopt.getData()[j];
          }
        }
      }
      Enumeration dacpxeopts = dpsp.getPXEOpts();

      Enumeration sacpxeopts = psp.getPXEOpts();

      int pxepos = -1;
      if (dacpxeopts.hasMoreElements()) {
        bytes[(n++)] = 43;
        pxepos = n++;
      }
      while (dacpxeopts.hasMoreElements()) {
        PXEOption pxeopt = (PXEOption)dacpxeopts.nextElement();

        int tag = pxeopt.getTag();

        PXEOption sacpxeopt = sac.bootAckSpecs().getPXEOption(tag);

        if (sacpxeopt != null) {
          PXEService.log.logln(new StringBuffer("Replacing default option with option update. tag = ").append(tag).toString());

          pxeopt = sacpxeopt;
        }
        if (pxeopt.getLength() == -1) {
          if (pxeopt.getKeyword().equals("client")) {
            PXEOption clientpxeopt = dhcp.getOptions().getPacketSpecs().getPXEOption(tag);

            if (clientpxeopt != null && hasRoom(bytes, n, clientpxeopt.getData().length)) {
              bytes[(n++)] = (byte)tag;
              bytes[(n++)] = (byte)clientpxeopt.getLength();

              for (int j = 0; j < clientpxeopt.getData().length; j++)
                bytes[(n++)] = clientpxeopt.getData()[j];
            }
          }
          else if (pxeopt.getKeyword().equals("sip"))
          {
            bytes[(n++)] = (byte)tag;
            bytes[(n++)] = (byte)this.sip.length;

            for (int j = 0; j < this.sip.length; j++)
              bytes[(n++)] = (byte)this.sip[j];
          }
        }
        else
        {
          bytes[(n++)] = (byte)tag;
          bytes[(n++)] = (byte)pxeopt.getLength();
          for (int j = 0; j < pxeopt.getData().length; j++)
            bytes[(n++)] = pxeopt.getData()[j];
        }
      }
      // PXE options found only in sac are appended after all default PXE options, inside the same
      // option 43.
      while (sacpxeopts.hasMoreElements()) {
        PXEOption sacpxeopt = (PXEOption)sacpxeopts.nextElement();

        int tag = sacpxeopt.getTag();

        PXEOption daopt = dpsp.getPXEOption(tag);

        if (daopt == null)
        {
          if (sacpxeopt.getLength() == -1) {
            if (sacpxeopt.getKeyword().equals("client")) {
              PXEOption packetpxeopt = dhcp.getOptions().getPacketSpecs().getPXEOption(tag);

              if (packetpxeopt != null && hasRoom(bytes, n, packetpxeopt.getData().length)) {
                bytes[(n++)] = (byte)tag;
                bytes[(n++)] = (byte)packetpxeopt.getLength();

                for (int j = 0; j < packetpxeopt.getData().length; j++)
                  bytes[(n++)] = packetpxeopt.getData()[j];
              }
            }
            else if (sacpxeopt.getKeyword().equals("sip"))
            {
              bytes[(n++)] = (byte)tag;
              bytes[(n++)] = (byte)this.sip.length;

              for (int j = 0; j < this.sip.length; j++)
                bytes[(n++)] = (byte)this.sip[j];
            }
          }
          else
          {
            bytes[(n++)] = (byte)tag;
            bytes[(n++)] = (byte)sacpxeopt.getLength();

            for (int j = 0; j < sacpxeopt.getData().length; j++) {
              bytes[(n++)] = sacpxeopt.getData()[j];
            }
          }
        }
      }
      // The length covers the suboptions plus the 0xFF written next, as in the offer.
      if (pxepos >= 0)
        bytes[pxepos] = (byte)(n - pxepos);
      bytes[(n++)] = -1;
    }

    // A further 0xFF is written at n without advancing it, and the copy takes n + 1 bytes to
    // include it.
    bytes[n] = -1;

    byte[] ack = new byte[n + 1];

    for (int i = 0; i < ack.length; i++) {
      ack[i] = bytes[i];
    }
    return ack;
  }

  /**
   * Builds a DHCPNAK that carries only options 53, 54 and 60; server decides whether the broadcast
   * flag is set, and no boot file or client address is sent.
   */
  public byte[] createNakPacket(boolean server, DHCPPacket dhcp, InetAddress ip)
  {
    byte[] bytes = new byte[1024];
    int n = 0;

    if (Debug.PACKET) {
      PXEService.log.logln("Building nak packet...\nLoading packet values...");
    }
    bytes[(n++)] = 2;
    bytes[(n++)] = (byte)(dhcp.getHtype() & 0xFF);
    bytes[(n++)] = (byte)(dhcp.getHlen() & 0xFF);
    bytes[(n++)] = 0;

    for (int j = 0; j < dhcp.getXid().length; j++) {
      bytes[(n++)] = dhcp.getXid()[j];
    }
    bytes[(n++)] = (byte)(DHCPPacket.intToBytes(dhcp.getSecs(), false)[0] & 0xFF);
    bytes[(n++)] = (byte)(DHCPPacket.intToBytes(dhcp.getSecs(), false)[1] & 0xFF);

    // -128 is 0x80, the top bit of the flags field and the DHCP broadcast flag; otherwise both
    // flag bytes are zero.
    if (server) {
      bytes[(n++)] = -128;
      bytes[(n++)] = 0;
    }
    else {
      bytes[(n++)] = 0;
      bytes[(n++)] = 0;
    }

    // ciaddr, yiaddr and siaddr are all zero in a nak.
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;

    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;

    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;

    bytes[(n++)] = dhcp.getGiaddr()[0];
    bytes[(n++)] = dhcp.getGiaddr()[1];
    bytes[(n++)] = dhcp.getGiaddr()[2];
    bytes[(n++)] = dhcp.getGiaddr()[3];

    for (int j = 0; j < dhcp.getChaddr().length; j++) {
      bytes[n] = dhcp.getChaddr()[j];
      n++;
    }
    for (int j = 0; j < 64; j++) {
      bytes[(n++)] = 0;
    }
    // The file field stays empty: 128 zero bytes.
    for (int j = 0; j < 128; j++) {
      bytes[(n++)] = 0;
    }

    // The same magic cookie as the other DHCP builders, written as signed bytes: -126 is 0x82.
    bytes[(n++)] = 99;
    bytes[(n++)] = -126;
    bytes[(n++)] = 83;
    bytes[(n++)] = 99;

    if (Debug.PACKET) {
      PXEService.log.logln("Loading packet options...");
    }
    // Option 53 value 6: the DHCPNAK message type.
    bytes[(n++)] = 53;
    bytes[(n++)] = 1;
    bytes[(n++)] = 6;

    // Option 54, the server identifier, carries the four bytes of ip.
    bytes[(n++)] = 54;
    bytes[(n++)] = 4;

    this.sip = PxeUtils.parseIPString(ip.getHostAddress());
    bytes[(n++)] = (byte)this.sip[0];
    bytes[(n++)] = (byte)this.sip[1];
    bytes[(n++)] = (byte)this.sip[2];
    bytes[(n++)] = (byte)this.sip[3];

    // Option 60 with the 9 bytes of "PXEClient".
    bytes[(n++)] = 60;
    bytes[(n++)] = 9;

    for (int j = 0; j < this.pxeclient.getBytes().length; j++) {
      bytes[(n++)] = this.pxeclient.getBytes()[j];
    }
    bytes[(n++)] = -1;

    byte[] nak = new byte[n];

    for (int i = 0; i < nak.length; i++) {
      nak[i] = bytes[i];
    }
    if (Debug.PACKET) {
      PXEService.log.logln("Nak packet created and returned.");
    }
    return nak;
  }

  /**
   * Builds a plain BOOTP reply from the address and boot file held by bc. Being static, it uses no
   * instance state and leaves sip untouched.
   */
  public static byte[] createBootpReply(DHCPPacket bootprequestpacket, BootpClient bc, InetAddress ip)
  {
    // Fixed 300-byte buffer, returned whole; bytes after the end marker stay zero.
    byte[] bytes = new byte[300];
    int n = 0;

    if (Debug.PACKET) {
      PXEService.log.logln("Creating BOOTP Reply...");
    }
    bytes[(n++)] = 2;
    bytes[(n++)] = (byte)(bootprequestpacket.getHtype() & 0xFF);
    bytes[(n++)] = (byte)(bootprequestpacket.getHlen() & 0xFF);
    bytes[(n++)] = 0;

    for (int j = 0; j < bootprequestpacket.getXid().length; j++) {
      bytes[(n++)] = bootprequestpacket.getXid()[j];
    }
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;

    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;

    // yiaddr: the address bc holds for this client, parsed from its string form.
    int[] allocation_ip = PxeUtils.parseIPString(bc.getIP());
    bytes[(n++)] = (byte)allocation_ip[0];
    bytes[(n++)] = (byte)allocation_ip[1];
    bytes[(n++)] = (byte)allocation_ip[2];
    bytes[(n++)] = (byte)allocation_ip[3];

    // siaddr: the server address.
    int[] server_ip = PxeUtils.parseIPString(ip.getHostAddress());
    bytes[(n++)] = (byte)server_ip[0];
    bytes[(n++)] = (byte)server_ip[1];
    bytes[(n++)] = (byte)server_ip[2];
    bytes[(n++)] = (byte)server_ip[3];

    // giaddr is zero here rather than being copied from the request.
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;
    bytes[(n++)] = 0;

    for (int j = 0; j < 16; j++) {
      bytes[n] = bootprequestpacket.getChaddr()[j];
      n++;
    }
    for (int j = 0; j < 64; j++) {
      bytes[(n++)] = 0;
    }

    byte[] bootfile = bc.getFile().getBytes();
    for (int j = 0; j < 128; j++) {
      if (j < bootfile.length)
        bytes[(n++)] = bootfile[j];
      else {
        bytes[(n++)] = 0;
      }
    }

    // Four fixed bytes fill the slot where DHCP packets carry the magic cookie; they differ from
    // the 99, 130, 83, 99 the other builders write.
    bytes[(n++)] = 105;
    bytes[(n++)] = 98;
    bytes[(n++)] = 109;
    bytes[(n++)] = 99;

    // 0xFF at offset 240, written without advancing n; nothing follows, and the rest of the 300
    // bytes stays zero.
    bytes[n] = -1;

    return bytes;
  }

  /**
   * True when a tag byte, a length byte and len data bytes fit with two bytes to spare. Example:
   * with a 1024-byte buffer and n = 1000, len 20 fits exactly (1000 + 2 + 20 + 2 = 1024), but len
   * 21 does not.
   */
  private static boolean hasRoom(byte[] buf, int n, int len)
  {
    return n + 2 + len + 2 <= buf.length;
  }

  /**
   * Private, so getInstance is the only way to get an instance; Configuration.getDefaultClient is
   * called once here, during the first getInstance call.
   */
  private DHCPCreatePacket()
  {
    this.defaultclient = Configuration.getDefaultClient();
  }
}
