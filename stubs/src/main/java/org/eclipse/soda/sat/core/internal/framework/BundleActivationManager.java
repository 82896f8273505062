/*
 * Part of the stand-in for the Eclipse SODA Service Activation Toolkit (the OSGi service-activation
 * host framework), which can't be had: the bundle activation manager. It imports the services its
 * owner names from the OSGi service registry (each matching its interface name and the filter
 * added for it), activates the owner once all required ones are acquired and deactivates it when
 * one of them is unregistered, hands the optional ones to the owner as they come and go, and
 * unregisters the owner's exports when it stops. Callbacks to the owner are made outside the
 * manager's lock.
 */
package org.eclipse.soda.sat.core.internal.framework;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.soda.sat.core.framework.interfaces.IBundleActivationManager;
import org.eclipse.soda.sat.core.framework.interfaces.IBundleActivationManagerOwner;
import org.eclipse.soda.sat.core.record.interfaces.IExportServiceRecord;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class BundleActivationManager implements IBundleActivationManager {

	private final String id;
	private final Object lock = new Object();
	private BundleContext context;
	private IBundleActivationManagerOwner owner;
	private boolean activated;
	private final Map<String,String> requiredFilters = new HashMap<String,String>();
	private final Map<String,String> optionalFilters = new HashMap<String,String>();
	private final Map<String,ServiceReference<?>> requiredRefs = new LinkedHashMap<String,ServiceReference<?>>();
	private final Map<String,Object> requiredServices = new LinkedHashMap<String,Object>();
	private final Map<String,ServiceReference<?>> optionalRefs = new LinkedHashMap<String,ServiceReference<?>>();
	private final Map<String,Object> optionalServices = new LinkedHashMap<String,Object>();
	private final List<IExportServiceRecord> exports = new ArrayList<IExportServiceRecord>();

	private final ServiceListener listener = new ServiceListener() {
		public void serviceChanged(ServiceEvent event) {
			handleServiceEvent(event);
		}
	};

	public BundleActivationManager(String id) {
		this.id = id;
	}

	public void start(BundleContext context, IBundleActivationManagerOwner owner) throws Exception {
		synchronized (lock) {
			if (this.owner != null)
				return;
			this.context = context;
			this.owner = owner;
		}
		owner.start();
		context.addServiceListener(listener);
		acquireImportedServices();
		acquireOptionalImportedServices();
	}

	public void stop() throws Exception {
		IBundleActivationManagerOwner o;
		BundleContext c;
		synchronized (lock) {
			o = owner;
			c = context;
		}
		if (o == null)
			return;
		c.removeServiceListener(listener);
		releaseOptionalImportedServices();
		releaseImportedServices();
		List<IExportServiceRecord> toUnregister;
		synchronized (lock) {
			toUnregister = new ArrayList<IExportServiceRecord>(exports);
			exports.clear();
		}
		for (IExportServiceRecord r : toUnregister)
			r.unregister();
		try {
			o.stop();
		} finally {
			synchronized (lock) {
				owner = null;
				context = null;
			}
		}
	}

	public BundleContext getBundleContext() {
		synchronized (lock) {
			return context;
		}
	}

	public Bundle getBundle() {
		BundleContext c = getBundleContext();
		return c == null ? null : c.getBundle();
	}

	public void addImportedServiceFilter(String name, String filter) {
		synchronized (lock) {
			requiredFilters.put(name, filter);
		}
	}

	public void addOptionalImportedServiceFilter(String name, String filter) {
		synchronized (lock) {
			optionalFilters.put(name, filter);
		}
	}

	public Filter getImportedServiceFilter(String name) {
		String extra;
		synchronized (lock) {
			extra = requiredFilters.get(name);
		}
		return filter(name, extra);
	}

	private static Filter filter(String name, String extra) {
		String f = "(objectClass=" + name + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		if (extra != null && extra.trim().length() > 0)
			f = "(&" + f + extra.trim() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		try {
			return FrameworkUtil.createFilter(f);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException("Invalid filter for imported service " + name + ": " + f, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private String[] requiredNames() {
		IBundleActivationManagerOwner o = owner;
		return o == null ? IBundleActivationManagerOwner.NO_SERVICES : o.getImportedServiceNames();
	}

	private String[] optionalNames() {
		IBundleActivationManagerOwner o = owner;
		return o == null ? IBundleActivationManagerOwner.NO_SERVICES : o.getOptionalImportedServiceNames();
	}

	public String[] getUnacquiredImportedServiceNames() {
		List<String> l = new ArrayList<String>();
		synchronized (lock) {
			for (String n : requiredNames())
				if (!requiredServices.containsKey(n))
					l.add(n);
		}
		return l.toArray(new String[l.size()]);
	}

	// A registered service matching the filter, or null.
	private ServiceReference<?> find(String name, Filter f) {
		BundleContext c = getBundleContext();
		if (c == null)
			return null;
		try {
			ServiceReference<?>[] refs = c.getServiceReferences(name, f.toString());
			if (refs == null || refs.length == 0)
				return null;
			ServiceReference<?> best = refs[0];
			for (ServiceReference<?> r : refs)
				if (r.compareTo(best) > 0)
					best = r;
			return best;
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public Object acquireImportedService(String name) {
		synchronized (lock) {
			Object s = requiredServices.get(name);
			if (s != null)
				return s;
		}
		ServiceReference<?> ref = find(name, getImportedServiceFilter(name));
		if (ref == null)
			return null;
		BundleContext c = getBundleContext();
		Object s = c == null ? null : c.getService(ref);
		if (s == null)
			return null;
		synchronized (lock) {
			if (requiredServices.containsKey(name)) {
				c.ungetService(ref);
				return requiredServices.get(name);
			}
			requiredRefs.put(name, ref);
			requiredServices.put(name, s);
		}
		return s;
	}

	public Object getImportedService(String name) {
		synchronized (lock) {
			return requiredServices.get(name);
		}
	}

	public void acquireImportedServices() {
		for (String n : getUnacquiredImportedServiceNames())
			acquireImportedService(n);
		IBundleActivationManagerOwner o;
		synchronized (lock) {
			if (activated || owner == null || getUnacquiredImportedServiceNames().length > 0)
				return;
			activated = true;
			o = owner;
		}
		o.activate();
	}

	public void releaseImportedServices() {
		IBundleActivationManagerOwner o = null;
		synchronized (lock) {
			if (activated) {
				activated = false;
				o = owner;
			}
		}
		if (o != null)
			o.deactivate();
		List<IExportServiceRecord> toUnregister;
		Map<String,ServiceReference<?>> refs;
		BundleContext c;
		synchronized (lock) {
			toUnregister = new ArrayList<IExportServiceRecord>(exports);
			exports.clear();
			refs = new HashMap<String,ServiceReference<?>>(requiredRefs);
			requiredRefs.clear();
			requiredServices.clear();
			c = context;
		}
		// The exports depend on the imports; the owner registers them again when it is activated.
		for (IExportServiceRecord r : toUnregister)
			r.unregister();
		if (c != null)
			for (ServiceReference<?> r : refs.values())
				ungetQuietly(c, r);
	}

	public void acquireOptionalImportedServices() {
		for (String name : optionalNames()) {
			synchronized (lock) {
				if (optionalServices.containsKey(name))
					continue;
			}
			String extra;
			synchronized (lock) {
				extra = optionalFilters.get(name);
			}
			ServiceReference<?> ref = find(name, filter(name, extra));
			BundleContext c = getBundleContext();
			if (ref == null || c == null)
				continue;
			Object s = c.getService(ref);
			if (s == null)
				continue;
			IBundleActivationManagerOwner o;
			synchronized (lock) {
				if (optionalServices.containsKey(name)) {
					c.ungetService(ref);
					continue;
				}
				optionalRefs.put(name, ref);
				optionalServices.put(name, s);
				o = owner;
			}
			if (o != null)
				o.handleAcquiredOptionalImportedService(name, s);
		}
	}

	public void releaseOptionalImportedServices() {
		Map<String,Object> services;
		Map<String,ServiceReference<?>> refs;
		IBundleActivationManagerOwner o;
		BundleContext c;
		synchronized (lock) {
			services = new LinkedHashMap<String,Object>(optionalServices);
			refs = new HashMap<String,ServiceReference<?>>(optionalRefs);
			optionalServices.clear();
			optionalRefs.clear();
			o = owner;
			c = context;
		}
		for (Map.Entry<String,Object> e : services.entrySet()) {
			if (o != null)
				o.handleReleasedOptionalImportedService(e.getKey(), e.getValue());
			if (c != null)
				ungetQuietly(c, refs.get(e.getKey()));
		}
	}

	private static void ungetQuietly(BundleContext c, ServiceReference<?> r) {
		if (r == null)
			return;
		try {
			c.ungetService(r);
		} catch (IllegalStateException e) {
			// the context is no longer valid
		}
	}

	// A required import going away deactivates the owner; new services are picked up when wanted.
	private void handleServiceEvent(ServiceEvent event) {
		ServiceReference<?> ref = event.getServiceReference();
		if (event.getType() == ServiceEvent.UNREGISTERING || event.getType() == ServiceEvent.MODIFIED_ENDMATCH) {
			boolean required, optional;
			synchronized (lock) {
				required = requiredRefs.containsValue(ref);
				optional = optionalRefs.containsValue(ref);
			}
			if (required)
				releaseImportedServices();
			if (optional)
				releaseOptionalImportedService(ref);
		} else if (event.getType() == ServiceEvent.REGISTERED || event.getType() == ServiceEvent.MODIFIED) {
			if (owner == null)
				return;
			boolean wantedRequired = false;
			for (String n : getUnacquiredImportedServiceNames())
				if (getImportedServiceFilter(n).match(ref))
					wantedRequired = true;
			if (wantedRequired)
				acquireImportedServices();
			acquireOptionalImportedServices();
		}
	}

	private void releaseOptionalImportedService(ServiceReference<?> ref) {
		String name = null;
		Object s = null;
		IBundleActivationManagerOwner o;
		BundleContext c;
		synchronized (lock) {
			for (Map.Entry<String,ServiceReference<?>> e : optionalRefs.entrySet())
				if (e.getValue().equals(ref))
					name = e.getKey();
			if (name == null)
				return;
			optionalRefs.remove(name);
			s = optionalServices.remove(name);
			o = owner;
			c = context;
		}
		if (o != null)
			o.handleReleasedOptionalImportedService(name, s);
		if (c != null)
			ungetQuietly(c, ref);
	}

	public void addExportServiceRecord(IExportServiceRecord record) {
		synchronized (lock) {
			if (!exports.contains(record))
				exports.add(record);
		}
	}

	private IExportServiceRecord export(String name) {
		synchronized (lock) {
			for (IExportServiceRecord r : exports)
				for (String n : r.getNames())
					if (n.equals(name))
						return r;
		}
		return null;
	}

	public Object getExportedService(String name) {
		IExportServiceRecord r = export(name);
		return r == null ? null : r.getService();
	}

	/** The properties the exported service is registered with, its interface names (objectClass) included. */
	public Dictionary<String, ?> getExportedServiceProperties(String name) {
		IExportServiceRecord r = export(name);
		if (r == null)
			return null;
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		Dictionary<String, ?> own = r.getProperties();
		if (own != null)
			for (Enumeration<String> keys = own.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				properties.put(key, own.get(key));
			}
		properties.put(Constants.OBJECTCLASS, r.getNames());
		return properties;
	}

	public void setExportedServiceProperties(String name, Dictionary<String, ?> properties) {
		IExportServiceRecord r = export(name);
		if (r != null)
			r.setProperties(properties);
	}

	@Override
	public String toString() {
		return "BundleActivationManager[" + id + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
