/*
 * A single shared instance, with a private constructor and INSTANCE, hands every socket request to
 * the JVM's default SSLSocketFactory. The overload that takes HttpConnectionParams is the only one
 * with its own logic: it applies the connection timeout when one is set.
 */
package com.ibm.rdm.client.secure;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Socket factory registered for the "https" protocol of the repositories; it opens TLS sockets
 * with the JVM's default SSL settings and trust store.
 */
public class SSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	public static final SSLProtocolSocketFactory INSTANCE = new SSLProtocolSocketFactory();

	private SSLProtocolSocketFactory() {
	}

	/**
	 * The default factory is looked up on each call, not kept in a field.
	 */
	private static SSLSocketFactory factory() {
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
		return factory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
			throws IOException, UnknownHostException, ConnectTimeoutException {
		// Null params give a timeout of 0, and a timeout of 0 takes the plain path, whose connect
		// has no time limit.
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		// The socket is created unconnected so that binding and a timed connect can be done as
		// separate steps.
		Socket socket = factory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		// The timeout is in milliseconds; if it runs out, connect throws a SocketTimeoutException.
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return factory().createSocket(host, port);
	}

	/**
	 * Layers TLS over a socket that is already connected; when autoClose is true, closing the TLS
	 * socket also closes the one beneath it.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		return factory().createSocket(socket, host, port, autoClose);
	}
}
