/*
 * Runs a multicast GET transfer thread against loopback sockets and checks that an error packet
 * ends it only when it comes from the requesting client's port.
 */
package com.ibm.rdm.dserver.mtftp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.dserver.DsLog;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The replies a multicast GET takes on its unicast socket. This build opens no socket, so the
 * test gives the transfer loopback sockets of its own.
 */
class McastGetTransferTest {

	@TempDir
	Path dir;

	@Test
	void onlyTheRequestingClientCanEndTheTransfer() throws Exception {
		// The server log and the D-Server log are set to files in the temporary directory before
		// the transfer is built.
		MtftpServer.log = new LogWriter(dir.resolve("mtftp.log").toString(), false);
		DsLog.initializeLogger(dir.resolve("ds.log").toFile());
		InetAddress local = InetAddress.getLoopbackAddress();
		try (DatagramSocket client = new DatagramSocket(0, local); DatagramSocket other = new DatagramSocket(0, local)) {
			// The request packet carries the client's port, which marks that client as the
			// requester.
			DatagramPacket request = new DatagramPacket(new byte[600], 600, local, client.getLocalPort());
			McastGetTransfer transfer = new McastGetTransfer("boot.img", request, local, (short) 512, false, true,
					(short) 1, InetAddress.getByName("239.1.1.1"), 5000, new Options(), null, new TransMgr());
			// The transfer gets loopback sockets of its own: a client socket with its network on
			// port 5000, and a unicast socket set by reflection whose network points at the
			// client's port.
			DatagramSocket ucast = new DatagramSocket(0, local);
			transfer.TransferError = -1;
			transfer.ClientSocket = new DatagramSocket(0, local);
			transfer.network = new Network(transfer.ClientSocket, local, 5000, true);
			set(transfer, "UcastSocket", ucast);
			set(transfer, "ucast_network", new Network(ucast, local, client.getLocalPort(), true));
			byte[] error = TftpErrorPacket.C_TftpErrorPacket((byte) 9, MtftpServer.log);
			transfer.start();

			// An error packet from the other socket must leave the thread running after half a
			// second.
			other.send(new DatagramPacket(error, error.length, local, ucast.getLocalPort()));
			transfer.join(500);
			assertTrue(transfer.isAlive(), "an error packet from another port ended the transfer");

			// The same packet from the client's port must end the thread within five seconds.
			client.send(new DatagramPacket(error, error.length, local, ucast.getLocalPort()));
			transfer.join(5000);
			assertFalse(transfer.isAlive());
		}
	}

	/**
	 * Sets a declared field of McastGetTransfer on the target, making it accessible first.
	 */
	private static void set(Object target, String name, Object value) throws Exception {
		Field f = McastGetTransfer.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
