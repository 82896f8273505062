/*
 * Bridges a connected repository session into an SWT Browser and reroutes page links.
 * setCookiesForURI copies the cookies of the repository matched to a URI and link type into the
 * page through JavaScript. setLinksToOpenExternally prefixes every link in the loaded page with
 * OPEN_EXTERNAL_FLAG and hooks one shared location listener. When navigation to a prefixed link
 * starts, that listener cancels it, strips the prefix, tells the browser's registered callback and
 * opens the URL in an editor. The browser-to-callback map is static state shared by all browsers
 * and pruned when a browser is disposed.
 */
package com.ibm.rdm.integration.calm;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

public class BrowserUtil
{
    private BrowserUtil() {}
    
    /**
     * Throws CalmConnectionException instead of writing cookies when the matching repository is
     * not connected.
     */
    public static void setCookiesForURI(URI uri, Browser browser, OSLCLinkType linkType) throws CalmConnectionException {
        CalmRepository repository = CalmRepositoryRegistry.findRepositoryFor(uri, linkType);
        if (!repository.isConnected()) {
            throw new CalmConnectionException();
        }
        
        for (Cookie cookie : repository.getCookies()) {
            // Each cookie is set by assigning a name=value string with its path and domain to
            // document.cookie, so the page's later requests carry the repository session.
            browser.execute("document.cookie = \"" + cookie.getName() + "=" + cookie.getValue() + "; path=" + cookie.getPath() + "; domain=" + cookie.getDomain() + "\";");
        }
    }
    
    public static final String OPEN_EXTERNAL_FLAG = "openexternal://"; 
    /**
     * Only links already in the document when this runs get rewritten, so it must be called after
     * the page has loaded.
     */
    public static void setLinksToOpenExternally(Browser browser, BrowserUtilCallback callback) {
        
        browser.execute("var links = document.links;" +
                        "for (var i = 0; i < links.length; i++) {" +
                        "links[i].href = \"" + OPEN_EXTERNAL_FLAG + "\" + links[i].href;" +
                        "}");
        
        // Removing before adding keeps the single shared listener from being registered twice on a
        // browser that is set up again.
        browser.removeLocationListener(externalLocationListener);
        browser.addLocationListener(externalLocationListener);
        externalLocationListener.addBrowserCallback(browser, callback);
    }
    
    private static ExternalLocationListener externalLocationListener = new ExternalLocationListener();
    static class ExternalLocationListener extends LocationAdapter
    {
        /**
         * A Browser with no entry still has its prefixed links opened in an editor, just without a
         * callback.
         */
        Map<Browser, BrowserUtilCallback> browserToCallback = new HashMap<Browser, BrowserUtilCallback>();

        public ExternalLocationListener() {}

        public void addBrowserCallback(Browser browser, BrowserUtilCallback callback) {
            if (browser != null && !browser.isDisposed()) {
                browserToCallback.put(browser, callback);
                // Dropping the entry on dispose stops the map from keeping disposed browsers.
                browser.addDisposeListener(new DisposeListener() {
                    public void widgetDisposed(DisposeEvent e) {
                        browserToCallback.remove(e.widget);
                    }
                });
            }
        }
        
        public void changing(LocationEvent event) {
            if (event.location.toLowerCase().startsWith(OPEN_EXTERNAL_FLAG)) {
                // Vetoing the navigation keeps the browser on its current page while the link is
                // handled here.
                event.doit = false;
                
                String url = event.location.replaceFirst(OPEN_EXTERNAL_FLAG, "");
                
                final Browser browser = (Browser)event.getSource();
                final BrowserUtilCallback callback = browserToCallback.get(browser);
                if (callback != null) {
                    callback.externalLinkOpened(url);
                }
                
                // The stripped URL is opened whether or not a callback was registered.
                EditorInputHelper.openEditor(org.eclipse.emf.common.util.URI.createURI(url));
            }
        }
    }
    
    public interface BrowserUtilCallback {
        void externalLinkOpened(String url);
    }
}
