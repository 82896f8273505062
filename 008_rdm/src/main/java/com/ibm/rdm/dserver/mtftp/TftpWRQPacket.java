package com.ibm.rdm.dserver.mtftp;

/***************************************************************************************
 *  Class Definition:  TftpWRQPacket
 *
 *  Abstract:  TftpWRQPacket parses a TFTP write request (filename, mode and options)
 *
 ***************************************************************************************/
public class TftpWRQPacket extends TftpPacket
{

   /* --------------------------------------------------------------------
      Filename
      -------------------------------------------------------------------*/
   private String  filename;
   public  String  getFilename(){return filename;}

   /* --------------------------------------------------------------------
      Mode
      -------------------------------------------------------------------*/
   private String  mode;
   public  String  getMode(){return mode;}

   /**
    * Expects a WRQ datagram cut to its received length: two opcode bytes, then zero-terminated
    * filename, mode and option name/value pairs. Every field must end in a zero byte, or the scan
    * runs past the buffer and throws ArrayIndexOutOfBoundsException.
    */
   public TftpWRQPacket(byte[] buffer)
   {  // constructor parses buffer into packet
      opcode    = 2;
      filename  = "";
      mode      = "";
      int      i;

      /* Read in the fileName terminated by zero
      -------------------------------------------------------------------------*/
      MtftpServer.log.displayln("Packet type: WRQ");
      // Index 2 skips the two-byte opcode.
      i = 2;
      while(buffer[i]!=0)
      {
         filename+=(char)buffer[i];
         i++;
      }
      // normalize the filename
      filename = FileDesc.normalizeFilename(filename, 3);
      MtftpServer.log.displayln("normalized filename = " + filename);

      /* Read in the mode terminated by zero
      -------------------------------------------------------------------------*/
      i++;
      while(buffer[i]!=0)
      {
         mode+=(char)buffer[i];
         i++;
      }

      /* Determine the option to the TFTP protocol
      -------------------------------------------------------------------------*/
      String option = "";
      String destinfo = "";
      int    ti=0;
      i++; //we should be on the first byte of the next option
      // Options are read until the buffer ends, so a request that stops right after the mode sets
      // no option at all.
      while (i<buffer.length)
      {
         /* Read in the protocol option
            -------------------------------------------------------------------------*/
         while(buffer[i]!=0)
         {
            option+=(char)buffer[i];
            i++;
         }
         if (option.equals("")) // an empty option name ends the option list
            break;
         else if (option.toLowerCase().equals("mcfileaddr"))// get who is to receive the data ( Format <IPaddr>:<port> )
         {
            i++; // read first character of the mc data pair
            ClientOptions.SetMcast(true);
            while(buffer[i]!=0)
            {
                destinfo+=(char)buffer[i];
                i++;
            }
            // 8 is the TFTP option-negotiation error code; the multicast flag set above stays on
            // even when this check fails.
            if( destinfo.indexOf(':') == -1 ) {
               PacketErrorCode = 8;
            } else {
               // The text before the first ':' is the address and the rest is the port; a
               // non-numeric port throws NumberFormatException out of the constructor.
               ClientOptions.SetMCIPaddr(destinfo.substring(0, destinfo.indexOf(':')));
               ClientOptions.SetMCPort(Integer.parseInt(destinfo.substring(destinfo.indexOf(':') + 1,destinfo.length())));
            }
         }
         else if (option.toLowerCase().equals("blksize") || option.toLowerCase().equals("blocksize"))
         {
            i++; //we should be on the first byte of the block size
            String szStr = "";
            // ti walks the value while i advances alongside it, so i ends on the value's zero byte
            // like the other branches.
            for( ti = i; buffer[ti]!=0; ti++)
            {
               szStr+=(char)buffer[ti];
               i++;
            }
            // A non-numeric value throws NumberFormatException; a size outside 512..8192 is
            // ignored.
            int    sz    = Integer.parseInt(szStr);
            if( (512 <= sz ) && ( sz <= 8192 ) )
               ClientOptions.SetBlkSize(sz);
         }
         else if (option.toLowerCase().equals("tsize")) // the value is skipped, only the flag is recorded
         {
            i++;
            while(buffer[i]!=0) i++;
            ClientOptions.SetTSize(true);
         }
         else if (option.toLowerCase().equals("ackfreq")) // this just gets the number
         {
            i++;
            String noStr = "";
            for( ti = i; buffer[ti]!=0; ti++)
            {
               noStr+=(char)buffer[ti];
               i++;
            }
            // A non-numeric value throws NumberFormatException; a frequency outside 1..8 is
            // ignored.
            int    ackno = Integer.parseInt(noStr);
            if( (1 <= ackno ) && ( ackno <= 8 ) )
               ClientOptions.SetAckFreq( ackno );
         }
         else if( option.toLowerCase().equals("blknumsize") || option.toLowerCase().equals("blocknumsize") )
         {
            // The value is taken to be exactly one byte: i moves from the name's zero over that
            // byte to its zero, and the i++ below lands on the next name.
            i+=2;
            ClientOptions.SetBlkNumSize( true );
         }
         else if( option.toLowerCase().equals("nack") )
         {
            i+=2;
            ClientOptions.SetNack( true );
         }
         else i+=2;
         i++; //now we should be on the first byte for the next option
         option="";
      }
      // Must run before the cap below, so the cap works on the block size actually used.
      if( ClientOptions.BlkNumSize() )
         ClientOptions.SetBlkSize( MtftpServer.MtftpPutBlockSize );
      if( (ClientOptions.GetAckFreq() * ClientOptions.GetBlkSize()) > 2560 )
      {
         int ackfreq = ( 2560 / (ClientOptions.GetBlkSize()) );
         if( ackfreq > 8 ) ackfreq = 8;
         if( ackfreq < 1 ) ackfreq = 1;
         while( ackfreq > 2 && ( (((ackfreq/2)%2 >0) || ((ackfreq%2)>0)) ) ) ackfreq--;
         ClientOptions.SetAckFreq(ackfreq);
      }
   }
}// end TftpWRQPacket
