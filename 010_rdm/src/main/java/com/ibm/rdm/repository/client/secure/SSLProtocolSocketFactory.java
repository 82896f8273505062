/*
 * Hands the HTTP client sockets from the Java runtime's default SSLSocketFactory through one
 * shared instance. Each method looks that factory up again and delegates to it. The one exception
 * is a call whose parameters carry a connection timeout: it gets an unconnected socket that is
 * bound locally and then connected within that limit.
 */
package com.ibm.rdm.repository.client.secure;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Opens the TLS connections of repositories reached over https, with the Java runtime's trust
 * settings; the connection timeout of the client's parameters applies.
 */
public class SSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	public static final SSLProtocolSocketFactory INSTANCE = new SSLProtocolSocketFactory();

	private SSLProtocolSocketFactory() {
	}

	private static SSLSocketFactory factory() {
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	public Socket createSocket(String host, int port) throws IOException {
		return factory().createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		// Null parameters count as no timeout, and zero means no limit, so the plain overload is
		// used.
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		SocketFactory socketFactory = factory();
		Socket socket = socketFactory.createSocket();
		SocketAddress local = new InetSocketAddress(localAddress, localPort);
		// Binding first applies the requested local address and port; a null address with port 0
		// binds to any local address and a free port.
		socket.bind(local);
		// The timeout bounds only the TCP connect; the TLS handshake starts on the first read or
		// write.
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return factory().createSocket(socket, host, port, autoClose);
	}

	public boolean equals(Object obj) {
		// Any two instances are equal, consistent with the class-based hash code.
		return obj instanceof SSLProtocolSocketFactory;
	}

	public int hashCode() {
		return SSLProtocolSocketFactory.class.hashCode();
	}
}
