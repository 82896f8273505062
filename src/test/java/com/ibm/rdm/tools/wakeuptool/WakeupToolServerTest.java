/*
 * Drives WakeupToolServer through its command interface by sending WakeupCommand objects from a
 * ServiceNode to the address "WakeupToolServer", then checking return codes and output parameters.
 * start builds an in-memory H2 database with one Dserver row and writes RDMDbAccess.properties
 * pointing at it under twg.root/data/RDM. It sets twg.root before constructing the server. Managed
 * objects made by system carry the MAC list the server reads. Some tests register their own
 * ServiceNodes (TWGDbUpdate, TWGDbQuery, RDMMasterDS) to answer or capture the server's own
 * commands, and close them in finally.
 */
package com.ibm.rdm.tools.wakeuptool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.dserver.bean.ds.DsMsgEnvelope;
import com.ibm.rdm.dserver.bean.ds.WakeOnLanMsg;
import com.ibm.sysmgt.powerapiserver.PowerMgmtService;
import com.tivoli.twg.engine.TWGDbCreateQueryCmd;
import com.tivoli.twg.engine.TWGDbFindTableByClassnameCmd;
import com.tivoli.twg.engine.TWGDbFindTableReply;
import com.tivoli.twg.engine.TWGDbQueryField;
import com.tivoli.twg.engine.TWGDbResultSet;
import com.tivoli.twg.engine.TWGManagedObject;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.LongValueSet;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.TWGStringArray;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WakeupToolServerTest {

	static WakeupToolServer server;
	static ServiceNode console;
	static Connection db;

	@TempDir
	static Path root;

	@BeforeAll
	static void start() throws Exception {
		// the RDM database of a server installed at root (the same database as other tests of
		// this JVM use, as the connection to it is made once)
		String url = "jdbc:h2:mem:rdm;DB_CLOSE_DELAY=-1";
		db = DriverManager.getConnection(url, "sa", "");
		// the D-Server table: one master D-Server on this machine
		db.createStatement().execute("CREATE TABLE Dserver (id BIGINT, ip VARCHAR(64), subnetMask VARCHAR(64), httpPortNumber BIGINT)");
		db.createStatement().execute("INSERT INTO Dserver VALUES (1, '127.0.0.1', '255.0.0.0', 8080)");
		Path settings = Files.createDirectories(root.resolve("data").resolve("RDM"));
		Files.writeString(settings.resolve("RDMDbAccess.properties"),
				"rdm.database.jdbc.driver=org.h2.Driver\nrdm.database.jdbc.url=" + url + "\nrdm.database.jdbc.user=sa\nrdm.database.jdbc.password=\n");
		// Set only after the properties file is written and before the server is constructed, so
		// the file is in place under the root when the constructor runs.
		System.setProperty("twg.root", root.toString());
		server = new WakeupToolServer();
		console = new ServiceNode("WakeupToolServerTest");
		console.Create();
	}

	@AfterAll
	static void stop() throws Exception {
		console.Close();
		// The console is closed before the server is deactivated, and the database connection is
		// closed last.
		server.serverDeactivate();
		System.clearProperty("twg.root");
		db.close();
	}

	/**
	 * Builds a managed object whose MO.MACAddrList attribute holds the given MACs. Tests pass its
	 * ObjectID to queries and look for it in PowerOn tasks.
	 */
	static TWGManagedObject system(String... macs) {
		TWGManagedObject mo = new TWGManagedObject("system");
		mo.setAttributeValue("MO.MACAddrList", new TWGStringArray(macs));
		return mo;
	}

	/**
	 * Returns the same command object so that callers can read its return code and output
	 * parameters once SendCommand has returned.
	 */
	static <C extends Command> C send(C command) throws Exception {
		command.SetDestinationAddress("WakeupToolServer");
		console.SendCommand(command);
		return command;
	}

	/**
	 * Collects the ids into a LongValueSet for the query form. Output parameter 0 is the MAC array
	 * and output parameter 1 is the broadcast address array, index for index.
	 */
	static WakeupCommand query(long... ids) throws Exception {
		LongValueSet set = new LongValueSet();
		for (long id : ids)
			set.InsertValue(id);
		return send(new WakeupCommand(set));
	}

	@Test
	void queryGivesEachMacWithTheDefaultBroadcastAddress() throws Exception {
		TWGManagedObject mo = system("00AABBCC0001", "00AABBCC0002");
		WakeupCommand q = query(mo.ObjectID());
		assertEquals(0, q.ReturnCode());
		assertArrayEquals(new String[] { "00AABBCC0001", "00AABBCC0002" }, (String[]) q.GetObjectFromOutputParm(0));
		// No TWGDb services are registered in this test, so each of the object's own MACs gets
		// 255.255.255.255.
		assertArrayEquals(new String[] { "255.255.255.255", "255.255.255.255" }, (String[]) q.GetObjectFromOutputParm(1));
	}

	@Test
	void queryJoinsInventoryAdaptersWithTheirIpSettings() throws Exception {
		TWGManagedObject mo = system("00AABBCC0009");
		ServiceNode update = new ServiceNode("TWGDbUpdate");
		ServiceNode db = new ServiceNode("TWGDbQuery");
		update.RegisterDefaultCommandListener((sn, cmd) -> {
			try {
				String table = ((TWGDbFindTableByClassnameCmd) cmd.GetObjectFromInputParm(0)).getClassName();
				cmd.AddObjectAsOutputParm(new TWGDbFindTableReply(table));
			} catch (Exception e) {
				cmd.SetReturnCode(1);
			}
			return true;
		});
		db.RegisterDefaultCommandListener((sn, cmd) -> {
			try {
				TWGDbCreateQueryCmd q = (TWGDbCreateQueryCmd) cmd.GetObjectFromInputParm(0);
				// The table and system id come from the first query field and the first column
				// filter value, so the rows returned carry the id that was asked for.
				String table = ((TWGDbQueryField) q.getQueryParms().getFields().get(0)).getTableToken();
				long id = ((Number) q.getQueryParms().getColumnFilter().getValues().get(0)).longValue();
				TWGDbResultSet rs;
				// The adapter table gets two adapters, indexes 1 and 2. Any other table gets IP
				// settings only for index 1.
				if (table.endsWith("TWGNetworkAdapterTable")) {
					rs = new TWGDbResultSet(new String[] { "MANAGED_OBJ_ID", "ADAPTER_INDEX", "MAC_ADDRESS" }, new int[3]);
					rs.addRow(new Object[] { id, 1, "00AABBCC0010" });
					rs.addRow(new Object[] { id, 2, "00AABBCC0011" });
				} else {
					rs = new TWGDbResultSet(new String[] { "MANAGED_OBJ_ID", "IP_INDEX", "IP_ADDRESS", "SUBNET_MASK" }, new int[4]);
					rs.addRow(new Object[] { id, 1, "127.0.5.9", "255.255.255.0" });
				}
				cmd.AddObjectAsOutputParm(rs);
			} catch (Exception e) {
				cmd.SetReturnCode(1);
			}
			return true;
		});
		update.Create();
		db.Create();
		try {
			WakeupCommand q = query(mo.ObjectID());
			// The inventory adapters 00AABBCC0010 and 00AABBCC0011 replace the object's own MAC
			// 00AABBCC0009.
			assertArrayEquals(new String[] { "00AABBCC0010", "00AABBCC0011" }, (String[]) q.GetObjectFromOutputParm(0));
			// net-directed broadcast of the adapter's IP; an adapter without IP settings gets the default
			assertArrayEquals(new String[] { "127.0.5.255", "255.255.255.255" }, (String[]) q.GetObjectFromOutputParm(1));
		} finally {
			update.Close();
			db.Close();
		}
	}

	@Test
	void wakePowersOnTheSystemsThatHaveTheMacs() throws Exception {
		TWGManagedObject mo = system("00AABBCC0003");
		// The wake form takes MACs, broadcast addresses, a wait (0 here) and a message id. The MAC
		// is sent in lower case while the system holds it in upper case.
		WakeupCommand wake = send(new WakeupCommand(new String[] { "00aabbcc0003" }, new String[] { "127.0.0.1" }, 0, System.nanoTime()));
		assertEquals(0, wake.ReturnCode());
		// The check passes only if getStartedTasks holds the entry "PowerOn " followed by the
		// object's id.
		assertTrue(PowerMgmtService.getStartedTasks().contains("PowerOn " + mo.ObjectID()));
	}

	@Test
	void wakeIsForwardedToTheMasterDServer() throws Exception {
		BlockingQueue<Command> received = new LinkedBlockingQueue<>();
		ServiceNode dserver = new ServiceNode("RDMMasterDS");
		// Collects every command the server sends to RDMMasterDS.
		dserver.RegisterDefaultCommandListener((sn, cmd) -> received.add(cmd));
		dserver.Create();
		try {
			send(new WakeupCommand(new String[] { "00AABBCC0005" }, new String[] { "127.0.0.9" }, 0, System.nanoTime()));
			// If nothing arrives within 5 seconds, poll gives null and the test fails on this
			// line.
			DsMsgEnvelope wakes = (DsMsgEnvelope) received.poll(5, TimeUnit.SECONDS).GetObjectFromInputParm(0);
			// The header carries the ip and httpPortNumber of the Dserver row inserted in start.
			// The body carries the MAC and broadcast address exactly as they were sent.
			assertEquals("127.0.0.1", wakes.getDsHeader().getDsIpAddress());
			assertEquals(8080, wakes.getDsHeader().getHttpPort());
			WakeOnLanMsg wake = (WakeOnLanMsg) wakes.getDsBody()[0];
			assertEquals("00AABBCC0005", wake.getMacAddress());
			assertEquals("127.0.0.9", wake.getBroadcastAddress());
		} finally {
			dserver.Close();
		}
	}

	@Test
	void cancelStopsARunningWake() throws Exception {
		system("00AABBCC0004");
		long msgId = System.nanoTime();
		// The wake with a wait of 30 runs on its own thread, because send returns only when that
		// command ends. The main thread meanwhile sends cancels with the same msgId.
		Thread waker = new Thread(() -> {
			try {
				send(new WakeupCommand(new String[] { "00AABBCC0004" }, new String[] { "127.0.0.1" }, 30, msgId));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		long start = System.currentTimeMillis();
		waker.start();
		// rc starts at -2, the code for an unknown wake. The loop retries the cancel every 100 ms,
		// up to 50 times, because the wake may not be registered yet when the first cancel
		// arrives.
		long rc = -2;
		for (int i = 0; i < 50 && rc != 0; i++) {
			Thread.sleep(100);
			rc = send(new WakeupCommand(msgId)).ReturnCode();
		}
		assertEquals(0, rc);
		waker.join(5000);
		assertFalse(waker.isAlive());
		// Together with the join, the 10 000 ms bound checks that the wake ended after the cancel
		// instead of running out its wait of 30.
		assertTrue(System.currentTimeMillis() - start < 10000);
	}

	// error paths

	@Test
	void cancelOfAnUnknownWakeReturnsMinus2() throws Exception {
		assertEquals(-2, send(new WakeupCommand(424242L)).ReturnCode());
	}

	@Test
	void unknownCommandCodeReturnsMinus1() throws Exception {
		// Command code 9 is not one the server handles.
		assertEquals(-1, send(new Command(9)).ReturnCode());
	}

	@Test
	void queryWithoutIdSetReturnsMinus3AndNoOutput() throws Exception {
		Command bad = new Command(WakeupCommand.QUERY_CMD);
		// A String is given where the query expects a LongValueSet of ids.
		bad.AddObjectAsInputParm("not ids");
		send(bad);
		assertEquals(-3, bad.ReturnCode());
		// On this failure the server adds no output parameter.
		assertEquals(0, bad.NumOutputParms());
	}

	@Test
	void wakeWithUnreadableParametersReturnsMinus3() throws Exception {
		Command bad = new Command(WakeupCommand.WAKE_CMD);
		// Only a Long is given, with no MAC or address arrays, so the wake cannot be read.
		bad.AddObjectAsInputParm(Long.valueOf(System.nanoTime()));
		assertEquals(-3, send(bad).ReturnCode());
	}

	@Test
	void queryLeavesOutUnknownSystems() throws Exception {
		// An id that no managed object has still gives code 0, with an empty MAC array.
		WakeupCommand q = query(987654321L);
		assertEquals(0, q.ReturnCode());
		assertEquals(0, ((String[]) q.GetObjectFromOutputParm(0)).length);
	}

	@Test
	void allZeroMacIsNotPoweredOn() throws Exception {
		TWGManagedObject mo = system("000000000000");
		WakeupCommand wake = send(new WakeupCommand(new String[] { "000000000000" }, new String[] { "127.0.0.1" }, 0, System.nanoTime()));
		assertEquals(0, wake.ReturnCode());
		assertFalse(PowerMgmtService.getStartedTasks().contains("PowerOn " + mo.ObjectID()));
	}
}
