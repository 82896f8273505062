/*
 * Supplies https connections for the OSGi URL handler service by delegating creation to the JVM's
 * own https Handler, found and loaded by reflection. Each connection it returns then carries the
 * repository's OAuth cookies, a Request-URI header, disabled redirects and a shared SSL socket
 * factory. The handler, its reflected openConnection method and the socket factory are static, so
 * every instance shares them once set. The constructor runs init, which must succeed before
 * openConnection can return anything.
 */
package com.ibm.rdm.ui;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.osgi.service.url.AbstractURLStreamHandlerService;

public class RRCURLStreamHandlerService extends AbstractURLStreamHandlerService {

	public static final String PROTOCOL = "https"; //$NON-NLS-1$
	private static final String protocolPathProp = "java.protocol.handler.pkgs"; //$NON-NLS-1$
	
	/**
	 * JVM https handler that does the real connecting; it stays null if no prefix in init yields a
	 * loadable class.
	 */
	private static URLStreamHandler vmHandler;

	private static java.lang.reflect.Method openConnectionMethod;

	/**
	 * Built on first use by getSocketFactory and then reused by every connection.
	 */
	private static SSLSocketFactory sslSocketFactory;

	public RRCURLStreamHandlerService() {
		init();
	}

	@Override
	public URLConnection openConnection(URL u) throws IOException {
		System.err.println(this.getClass().getName()+" - Trying to open connection for "+u.toString()); //$NON-NLS-1$
		try
		{			
			// URLStreamHandler.openConnection is protected, so it is reached through the reflected
			// method that init made accessible.
			URLConnection c = (URLConnection)openConnectionMethod.invoke(vmHandler, u);
			// An exact repository match is tried first; the fallback finds the repository that
			// owns the resource URL.
			Repository repository = RepositoryList.getInstance().getRepository(u);
			if(repository==null){
				repository = RepositoryList.getInstance().findRepositoryForResource(u);
			}
			if(repository!=null){
				String[] cookies = repository.getOAuthCookies();
				// addRequestProperty appends rather than replaces, so each cookie becomes its own
				// Cookie header.
				for(int i=0;i<cookies.length;i++)
				{
					c.addRequestProperty("Cookie", cookies[i]); //$NON-NLS-1$
				}
			}
			c.setRequestProperty("Request-URI", u.toString()); //$NON-NLS-1$
			// Only HTTPS connections get redirects turned off and the custom socket factory;
			// anything else is returned with just the headers.
			if (c instanceof HttpsURLConnection) {
				((HttpsURLConnection)c).setInstanceFollowRedirects(false);
				((HttpsURLConnection)c).setSSLSocketFactory(getSocketFactory());
			}
			return c;
		}
		catch(InvocationTargetException e)
		{
			RDMPlatform.log(RDMPlatform.getPluginId(), e);
			// Unwraps the handler's own failure so callers see its original exception instead of
			// the reflection wrapper.
			if(e.getTargetException() instanceof IOException)
			{
				throw (IOException)e.getTargetException();
			}
			else
			{
				throw (RuntimeException)e.getTargetException();
			}
		}
		catch(Exception e)
		{
			// Any other failure, such as a null method left by a failed init, becomes
			// UnsupportedOperationException.
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Prefixes are tried in order and the loop stops at the first Handler class that loads and
	 * instantiates; a failure on one prefix is logged and the next is tried.
	 */
	private static void init() {
		if(vmHandler!=null)
		{
			// already initialized
			return;
		}
		if(vmHandler==null)
		{
			String packagePrefixList = "com.ibm.net.ssl.www2.protocol|sun.net.www.protocol"; //$NON-NLS-1$
			StringTokenizer packagePrefixIter = new StringTokenizer(packagePrefixList, "|"); //$NON-NLS-1$
			while(vmHandler == null && packagePrefixIter.hasMoreTokens())
			{
				String packagePrefix = (packagePrefixIter.nextToken()).trim();
				try
				{
					String clsName = packagePrefix + "." + PROTOCOL //$NON-NLS-1$
								+ ".Handler"; //$NON-NLS-1$
					Class cls = null;
					try 
					{
						// The class is looked up with this class's loader first and with the
						// system class loader only if that lookup fails.
						cls = Class.forName(clsName);
					} 
					catch (ClassNotFoundException e) 
					{
						ClassLoader cl = ClassLoader.getSystemClassLoader();
						if(cl != null) 
						{
							cls = cl.loadClass(clsName);
						}
					}
					if(cls != null)
					{
						vmHandler = (URLStreamHandler)cls.newInstance();
					}
				}
				catch(Exception e)
				{
					RDMPlatform.log(RDMPlatform.getPluginId(), e);
				}
			}
		}
		if(vmHandler!=null)
		{
			try
			{
				// getDeclaredMethod sees only methods declared on the handler's own class; if it
				// fails, the error is logged and openConnectionMethod stays null.
				openConnectionMethod = vmHandler.getClass().getDeclaredMethod("openConnection", URL.class); //$NON-NLS-1$
				openConnectionMethod.setAccessible(true);
			}
			catch(Exception e)
			{
				RDMPlatform.log(RDMPlatform.getPluginId(), e);
			}
		}
	}
	
	/**
	 * Built lazily; if context setup fails, null is returned and the next call tries again, while
	 * setSSLSocketFactory rejects null with IllegalArgumentException, which openConnection turns
	 * into UnsupportedOperationException.
	 */
	public static final SSLSocketFactory getSocketFactory() {
		if (sslSocketFactory == null) {
			try {

				TrustManager[] tm = { new RRCTrustManager() };
				SSLContext context = SSLContext.getInstance("SSL"); //$NON-NLS-1$
				context.init(new KeyManager[0], tm, new SecureRandom());

				sslSocketFactory = context.getSocketFactory();
			} catch (KeyManagementException e) {
				System.err
						.println("No SSL algorithm support: " + e.getMessage()); //$NON-NLS-1$
			} catch (NoSuchAlgorithmException e) {
				System.err
						.println("Exception when setting up the Naive key management."); //$NON-NLS-1$
			}
		}

		return sslSocketFactory;
	}

	public int getDefaultPort()
	{
		return 443;
	}
}
