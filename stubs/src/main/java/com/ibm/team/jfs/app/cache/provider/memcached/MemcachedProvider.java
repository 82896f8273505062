/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the distributed cache
 * store, kept on memcached servers (text protocol). A key goes to the server its hash picks. A
 * server that times out raises TimeoutException; one that can't be reached, or a value that
 * can't be (de)serialized, counts as a miss and is logged.
 */
package com.ibm.team.jfs.app.cache.provider.memcached;

import com.ibm.team.jfs.app.cache.ICacheProvider;
import com.ibm.team.jfs.app.memcached.serialization.SerializationException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MemcachedProvider implements ICacheProvider {

	private static final Log logger = LogFactory.getLog(MemcachedProvider.class);
	private static final long THIRTY_DAYS_SECONDS = 30L * 24 * 60 * 60;

	private final MemcachedProviderConfig config;

	public MemcachedProvider(MemcachedProviderConfig config) {
		if (config.getServers().isEmpty()) {
			throw new IllegalArgumentException("No memcached server given");
		}
		this.config = config;
	}

	// ------------------------------------------------------------ ICacheProvider

	public Object get(String key) throws TimeoutException {
		byte[] bytes = getBytes(key);
		if (bytes == null) {
			return null;
		}
		try {
			return config.getSerializer().deserialize(bytes);
		} catch (SerializationException e) {
			logger.warn("A cached value could not be read back: " + key, e);
			return null;
		}
	}

	public byte[] getBytes(String key) throws TimeoutException {
		String k = config.getKeyDigest().digest(key);
		Exchange exchange = new Exchange(server(k));
		try {
			exchange.send("get " + k + "\r\n", null);
			String line = exchange.readLine();
			if (line.startsWith("VALUE ")) {
				String[] parts = line.split(" ");
				byte[] data = exchange.readBytes(Integer.parseInt(parts[3]));
				exchange.readLine(); // end of the data block
				exchange.readLine(); // END
				return data;
			}
			return null;
		} catch (SocketTimeoutException e) {
			throw timeout(e);
		} catch (IOException e) {
			logger.warn("memcached get failed on " + exchange.server, e);
			return null;
		} finally {
			exchange.close();
		}
	}

	public long getDefaultTimeoutMillis() {
		return config.getDefaultTimeoutMillis();
	}

	public void purgeAllItems() {
		for (String server : config.getServers()) {
			Exchange exchange = new Exchange(server);
			try {
				exchange.send("flush_all\r\n", null);
				exchange.readLine();
			} catch (IOException e) {
				logger.warn("memcached flush_all failed on " + server, e);
			} finally {
				exchange.close();
			}
		}
	}

	/** memcached drops expired items itself. */
	public void purgeExpiredItems() {
	}

	public Object remove(String key) throws TimeoutException {
		Object value = get(key);
		delete(key);
		return value;
	}

	public byte[] removeBytes(String key) throws TimeoutException {
		byte[] value = getBytes(key);
		delete(key);
		return value;
	}

	private void delete(String key) throws TimeoutException {
		String k = config.getKeyDigest().digest(key);
		Exchange exchange = new Exchange(server(k));
		try {
			exchange.send("delete " + k + "\r\n", null);
			exchange.readLine();
		} catch (SocketTimeoutException e) {
			throw timeout(e);
		} catch (IOException e) {
			logger.warn("memcached delete failed on " + exchange.server, e);
		} finally {
			exchange.close();
		}
	}

	public void set(String key, Object item, Date expiration) throws TimeoutException {
		byte[] bytes = serialize(key, item);
		if (bytes != null) {
			store("set", key, bytes, expiration);
		}
	}

	public void setBytes(String key, byte[] item, Date expiration) throws TimeoutException {
		store("set", key, item, expiration);
	}

	/** The number of items on all servers together (their "curr_items"). */
	public int size() {
		long total = 0;
		for (String server : config.getServers()) {
			Exchange exchange = new Exchange(server);
			try {
				exchange.send("stats\r\n", null);
				for (String line = exchange.readLine(); !line.equals("END"); line = exchange.readLine()) {
					if (line.startsWith("STAT curr_items ")) {
						total += Long.parseLong(line.substring("STAT curr_items ".length()).trim());
					}
				}
			} catch (IOException e) {
				logger.warn("memcached stats failed on " + server, e);
			} finally {
				exchange.close();
			}
		}
		return (int) Math.min(Integer.MAX_VALUE, total);
	}

	public void update(String key, Object item, Date expiration) throws TimeoutException {
		byte[] bytes = serialize(key, item);
		if (bytes != null) {
			store("replace", key, bytes, expiration);
		}
	}

	public void updateBytes(String key, byte[] item, Date expiration) throws TimeoutException {
		store("replace", key, item, expiration);
	}

	// ------------------------------------------------------------ protocol

	private byte[] serialize(String key, Object item) {
		if (!config.getSerializer().canSerialize(item)) {
			logger.warn("A value of " + (item == null ? "null" : item.getClass().getName()) + " can't be cached remotely: " + key);
			return null;
		}
		try {
			return config.getSerializer().serialize(item);
		} catch (SerializationException e) {
			logger.warn("A value could not be cached remotely: " + key, e);
			return null;
		}
	}

	private void store(String command, String key, byte[] data, Date expiration) throws TimeoutException {
		String k = config.getKeyDigest().digest(key);
		long exptime;
		if (expiration != null) {
			exptime = Math.max(THIRTY_DAYS_SECONDS + 1, expiration.getTime() / 1000);
		} else {
			exptime = Math.max(1, config.getDefaultTimeoutMillis() / 1000);
			if (exptime > THIRTY_DAYS_SECONDS) {
				exptime = System.currentTimeMillis() / 1000 + exptime;
			}
		}
		Exchange exchange = new Exchange(server(k));
		try {
			exchange.send(command + " " + k + " 0 " + exptime + " " + data.length + "\r\n", data);
			exchange.readLine(); // STORED or NOT_STORED
		} catch (SocketTimeoutException e) {
			throw timeout(e);
		} catch (IOException e) {
			logger.warn("memcached " + command + " failed on " + exchange.server, e);
		} finally {
			exchange.close();
		}
	}

	private String server(String key) {
		List<String> servers = config.getServers();
		return servers.get((key.hashCode() & 0x7fffffff) % servers.size());
	}

	private static TimeoutException timeout(SocketTimeoutException e) {
		TimeoutException timeout = new TimeoutException(e.getMessage());
		timeout.initCause(e);
		return timeout;
	}

	/** One command/answer exchange over its own connection. */
	private final class Exchange {
		final String server;
		private Socket socket;
		private InputStream in;

		Exchange(String server) {
			this.server = server;
		}

		void send(String command, byte[] data) throws IOException {
			String host = server;
			int port = 11211;
			int colon = server.lastIndexOf(':');
			if (colon > 0) {
				host = server.substring(0, colon);
				port = Integer.parseInt(server.substring(colon + 1).trim());
			}
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), config.getOperationTimeoutMillis());
			socket.setSoTimeout(config.getOperationTimeoutMillis());
			in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			out.write(command.getBytes(StandardCharsets.UTF_8));
			if (data != null) {
				out.write(data);
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			out.flush();
		}

		String readLine() throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1 && c != '\n') {
				if (c != '\r') {
					line.write(c);
				}
			}
			if (c == -1 && line.size() == 0) {
				throw new IOException("memcached closed the connection");
			}
			String text = line.toString("UTF-8");
			if (text.startsWith("ERROR") || text.startsWith("CLIENT_ERROR") || text.startsWith("SERVER_ERROR")) {
				throw new IOException("memcached answered " + text);
			}
			return text;
		}

		byte[] readBytes(int length) throws IOException {
			byte[] data = new byte[length];
			int read = 0;
			while (read < length) {
				int n = in.read(data, read, length - read);
				if (n < 0) {
					throw new IOException("memcached closed the connection");
				}
				read += n;
			}
			return data;
		}

		void close() {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}
}
