package org.obsaro.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;
import org.obsaro.log.Log;
import org.obsaro.log.OutputStreamLogWriter;
import org.obsaro.util.EventListenerList;
import org.obsaro.util.LDAPUtils;

public class BundleManager {
    public final static int BEGIN = 1;
    public final static int STARTING = BEGIN + 1;
    public final static int STOPPING = STARTING + 1;
    public final static int STARTED = STOPPING + 1;
    public final static int STOPPED = STARTED + 1;

    Map m_bundleIDs = new HashMap();
    Map m_bundleNames = new HashMap();
    int m_state = BEGIN;
    static final Comparator BUNDLE_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            long id1 = ((STBundle) o1).getBundleId();
            long id2 = ((STBundle) o2).getBundleId();
            if (id1 < id2) {
                return -1;
            } else if (id1 > id2) {
                return 1;
            } else {
                return 0;
            }
        }
        public boolean equals(Object obj) {
            return obj == this;
        }
    };
    
    protected Set m_bundles = new HashSet();
    protected STConfiguration m_configuration = null;
    LogService m_log = new Log(new OutputStreamLogWriter(System.out));
    STStorage m_storage;

    public BundleManager(STConfiguration initProperties) throws BundleException {
        this(initProperties, null);
    }

    public BundleManager(STConfiguration initProperties, STStorage storage) 
        throws BundleException {
        m_configuration = initProperties;
        m_storage = storage;
        if(m_storage == null) {
            m_storage = new STStorage(this);
        }
        init(initProperties);
    }

    protected void init(STConfiguration configuration) {
        SecurityManager sm = System.getSecurityManager();
        if (sm == null) {
            sm = new STSecurityManager();
            System.setSecurityManager(sm);
        }
    }

    public STConfiguration getConfiguration() {
        return m_configuration;
    }

    protected STStorage getStorage() {
        return m_storage;
    }

    protected LogService getLogService() {
        return m_log;
    }

    /**
     * Reinstalls every bundle that storage knows about, in ascending id order, then starts the
     * ones whose recorded state is ACTIVE. If anything escapes, the manager falls back to BEGIN
     * instead of staying in STARTING.
     */
    protected void startUp() throws BundleException {
        setState(STARTING);
        try {
            List bundles;
            try {
                bundles = new ArrayList(m_storage.getInstalledBundles());
            }
            catch(Exception x) {
                throw new STException("Error while starting", x); 
            }
            // Sorting by id keeps the install order stable from one start-up to the next.
            Collections.sort(bundles, BUNDLE_COMPARATOR);
            Iterator i = bundles.iterator();
            while(i.hasNext()) {
                STBundle bundle = (STBundle)i.next();
                String name = bundle.getLocation();
                STBundle stBundle = null;
                // An id of -1 marks a bundle that failed to install, and the second pass skips it.
                long bundleId = -1;
                try {
                    stBundle = installBundle(name);
                    bundleId = stBundle.getBundleId();
                } catch (Exception t) {
                    StringWriter stringWriter = new StringWriter();
                    t.printStackTrace(new PrintWriter(stringWriter));
                    m_log.log(LogService.LOG_ERROR, "Could not load bundle '" + name + "'\n" + stringWriter.toString() );
                    
                }
                // The stored record takes the id of the newly installed bundle, and the second
                // pass looks it up by that id.
                bundle.setBundleId(bundleId);
            }

            Iterator i1 = bundles.iterator();
            while(i1.hasNext()) {
                Bundle bundle = (Bundle)i1.next();
                String name = bundle.getLocation();
                long bundleId = bundle.getBundleId();
                if (bundleId < 0) {
                    continue;
                }
                STBundle stBundle = getBundle(bundleId);
                try {
                    // The state checked here is the one held in storage, not the state of the live
                    // bundle, which is only RESOLVED at this point.
                    if( stBundle != null && bundle.getState() == Bundle.ACTIVE) {
                        startBundle(bundleId);
                    }
                } catch(Exception t) {
                    m_log.log(LogService.LOG_ERROR, "Could not start bundle " + bundleId + ":" + name, t);
                }
            }
            setState(STARTED);
        }
        finally {
            if(getState() != STARTED) {
                setState(BEGIN);
            }
        }
    }

    /**
     * Stops every ACTIVE bundle. A failure is logged and the loop goes on, and the manager ends in
     * STOPPED even when an exception escapes.
     */
    public synchronized void shutDown() {
       setState(STOPPING);
       try {
          Iterator i = m_bundles.iterator();
            while (i.hasNext()) {
                STBundle bundle = (STBundle) i.next();
                long id = bundle.getBundleId();
                try {
                    if (bundle.getState() == Bundle.ACTIVE) {
                        stopBundle(id);
                    }
                } catch (Exception t) {
                        StringWriter stringWriter = new StringWriter();
                        t.printStackTrace(new PrintWriter(stringWriter));
                        m_log.log(LogService.LOG_ERROR, "Error stopping bundle '" + 
                            bundle.getLocation() + "'\n" + stringWriter.toString());
                }
            }
        } finally {
            setState(STOPPED);
        }
    }

    protected int getState() {
        return m_state;
    }

    protected void setState(int state) {
        m_state = state;
    }

    public synchronized STBundle getBundle(long id) {
        return (STBundle)m_bundleIDs.get(new Long(id));
    }

    public synchronized STBundle getBundle(String location) {
        return (STBundle)m_bundleNames.get(location);
    }

    public synchronized STBundle[] getBundles() {
        Object[] all = m_bundles.toArray();
        STBundle[] result = new STBundle[all.length];
        System.arraycopy(all, 0, result, 0, all.length);
        return result;
    }

    /**
     * Find next largest number that is not currently in use.
     * 
     * @return An ID that is not currently in use.
     */
    synchronized long getOpenId() {
        // The next id is one above the highest id in use, or 1 when nothing is installed. Gaps
        // left by uninstalled bundles are never reused, but when the bundle with the highest id is
        // removed its id becomes free again.
        Bundle[] bundles = getBundles();
        long id = 0;
        // Counts down from the last index; the order does not matter because only the largest id
        // is kept.
        for (int i = bundles.length; i-- > 0;) {
            long j = bundles[i].getBundleId();
            if (id < j) {
                id = j;
            }
        }
        return id + 1;
    }

    /**
     * A bundle already present is ignored, so the id and location maps never end up pointing at
     * two different objects for the same entry.
     */
    synchronized void putBundle(Bundle bundle) {
        if(m_bundles.contains(bundle)) {
            return;
        }
        m_bundles.add(bundle);
        m_bundleIDs.put(new Long(bundle.getBundleId()), bundle);
        m_bundleNames.put(bundle.getLocation(), bundle);
    }

    synchronized void removeBundle(Bundle bundle) {
        m_bundles.remove(bundle);
        m_bundleNames.remove(bundle.getLocation());
        m_bundleIDs.remove(new Long(bundle.getBundleId()));
    }

    // Start bundle member methods
    /**
     * Start the given bundle.
     *
     * @param bundleId the bundle
     * @throws BundleException
     */
    public synchronized void startBundle(long bundleId) throws BundleException {
        STBundle stBundle = getBundle(bundleId);
        synchronized (stBundle) {
            int state = stBundle.getState();

            // if STARTING or STOPPING wait up to a timeout and check the bundle
            // if still STARTING or STOPPING raise an exception
            waitWhileStartingOrStopping(stBundle);

            // If the bundle is STARTED (note it cannot be stopping at this
            // point due to above) then return
            if (state == Bundle.ACTIVE) {
                return;
            }

            try {
                resolveBundleStartDependencies(stBundle);
                // The state passes through RESOLVED and STARTING in that order. Any thread waiting
                // in waitWhileStartingOrStopping will see STARTING while the activator runs.
                stBundle.setState(Bundle.RESOLVED);
                stBundle.setState(Bundle.STARTING);

                try {
                    BundleActivator activator = stBundle.getBundleActivator();
                    BundleContext 
                                bundleContext 
                        = stBundle.getBundleContext();

                    if (activator != null) {
                        try {
                            activator.start(bundleContext);
                        } catch (Throwable x) {
                            throw new STException(
                                "Failed to start bundle '" 
                                    + stBundle.getLocation()
                                    + "'",
                                x);
                        }
                    }
                    // A failure to persist is only logged; the bundle still becomes ACTIVE.
                    try {
                        m_storage.updateBundleState(stBundle);
                    }
                    catch(Exception x) {
                        m_log.log(LogService.LOG_WARNING,
                            "Failed to record that bundle '" + stBundle.getLocation() + "' was started.", x);
                    }
                } catch (BundleException x) {
                    stBundle.setState(Bundle.RESOLVED);
                    throw new STException(x);
                }
              
                stBundle.setState(Bundle.ACTIVE);
                try {
                    m_storage.updateBundleState(stBundle);
                }
                catch(Throwable t) {
                    m_log.log(LogService.LOG_WARNING, "Failed to persist bundle info for Bundle " + stBundle.getBundleId() + ":" + stBundle.getLocation(), t);
                }
                fireBundleEvent(new BundleEvent(BundleEvent.STARTED, stBundle));
            }
            catch (BundleException x) {
                try {
                    unregisterAllServices(stBundle);
                } catch (Throwable e) {
                }
                try {
                    releaseAllServices(stBundle);
                } catch (Throwable e) {
                }
                try {
                    releaseAllPackages(stBundle);
                } catch (Throwable e) {
                }
                try {
                    removeAllListeners(stBundle);
                } catch (Throwable e) {
                }
                throw new STException(x);
            }
        }
    }

    /**
     * Resolve the imports of a bundle for start. Currently does nothing.
     *
     * @param stBundle the bundle
     * @throws BundleException
     */
    private void resolveBundleStartDependencies(STBundle stBundle)
        throws BundleException {
    }

    /**
     * Remove all service registrations belonging to the bundle.
     * 
     * @param stBundle The bundle whose services are released.
     * @throws BundleException
     */
    private void releaseAllServices(STBundle stBundle) throws BundleException {
        // Drops this bundle's registrations without firing any events, using the iterator's own
        // remove so the list can shrink during the loop.
        Iterator i = m_registered.iterator();

        while (i.hasNext()) {
            STServiceRegistration reg = (STServiceRegistration) i.next();
            STServiceReference ref = (STServiceReference) reg.getReference();
            Bundle bundle = ref.getBundle();

            if (bundle.equals(stBundle)) {
                i.remove();
            }
        }
    }

    /**
     * Release the packages of the bundle. Currently does nothing.
     * 
     * @param stBundle The bundle to release the packages.
     * @throws BundleException
     */
    private void releaseAllPackages(STBundle stBundle) throws BundleException {
    }

    /**
     * Remove all listeners that belonged to the given bundle
     * 
     * @param stBundle The bundle servicing the listener.
     * @throws BundleException
     */
    private synchronized void removeAllListeners(STBundle stBundle)
        throws BundleException {

        // Listeners are matched by owning bundle, not by class.
        EventListenerList.Entry[] entries = m_listeners.getListenerList();
        for (int i = 0; i < entries.length; i++) {
            ListenerEntry e = (ListenerEntry) entries[i];
            if (e.getBundle().equals(stBundle)) {
                m_listeners.remove(e);
            }
        }
    }

    // stBundle INSTALL metods
    /**
     * Resolve the import packages of a bundle for install. Currently does nothing.
     *
     * @param stBundle the bundle
     * @throws BundleException
     */
    private void resolveBundleInstallDependencies(STBundle stBundle)
        throws BundleException {
    }

    /**
     * Install a stBundle.
     *
     * This method basically installs the stBundle and makes sure the code
     * is available.
     *
     * @param location the location of the stBundle to install
     */
    public final STBundle installBundle(String location) throws BundleException {
       return installBundle(location, location, null, false, true);
    }

    /**
     * Installs the bundle with the given location.  If a bundle
     * does not already exist at the location then install the bundle at the given
     * location using the InputStream.  
     * 
     * @param location
     * @param in
     * @return STBundle
     * @throws BundleException
     */
    public final STBundle installBundle(String location, InputStream in) throws BundleException {
        return installBundle(location, location, in, false, true);
    }
    
    /**
     * This may be a new bundle or an update to an existing bundle.  Installs a bundle
     * with a given 'location' using given 'source'.
     * 
     * @param location  The logical location of the bundle.
     * @param source  Where to find the bundle if it doesn't already exist in the storage.
     * @param in An input stream representing the stBundle contents if the bundle doesn't exist in the app cache.
     * @param forceReload if true the bundle is reinstalled even if it exists in the cache, and a bundle
     * installed at the location is replaced under the same id
     * @param broadcastEvent if true an INSTALLED event is fired
     * @return STBundle representing install bundle.
     * @throws BundleException
     */
    protected synchronized STBundle installBundle(String location, String source, InputStream in, boolean forceReload, boolean broadcastEvent) 
                    throws BundleException {
    	
    	// Does bundle already exist with this 'location' in the running VM?
        STBundle[] bundles = getBundles();
        STBundle replaced = null;
        for (int i = 0; i < bundles.length; i++) {
            if (bundles[i].getLocation().equals(location)) {
                if (!forceReload) {
                    return bundles[i];
                }
                replaced = bundles[i];
            }
        }        
        
        // Is there an existing bundle in the cache with this 'location'?
        // If so, reuse its contents unless a reload is forced.
        STBundleContents contents = null;
        boolean bundleExists = false;
        // Contents already in storage are reused unless forceReload is set; otherwise the bundle
        // is read from source or from the input stream.
        if( !forceReload && 	 
        	(contents = m_storage.getBundleContents(location)) != null) 	 
        { 	 
        	bundleExists = true;
        }
        
        if(!bundleExists) {
        	contents = m_storage.installBundle(source, location, in);
        }
        STClassLoader classLoader = new STClassLoader(this, location, contents);
        STBundle stBundle =  classLoader.createBundle();
        if (replaced != null) {
            removeBundle(replaced);
            stBundle.setBundleId(replaced.getBundleId());
        }
        long id = stBundle.getBundleId();
        stBundle.setState(Bundle.INSTALLED);
        putBundle(stBundle);
        try {
            resolveBundleInstallDependencies(stBundle);
            stBundle.setState(Bundle.RESOLVED);
            try {
                m_storage.updateBundleState(stBundle);
            }catch(Throwable t) {
                m_log.log(LogService.LOG_WARNING, "Failed to persist bundle info for Bundle " + stBundle.getBundleId() + ":" + stBundle.getLocation(), t);
            }
            if (broadcastEvent) {
                fireBundleEvent(new BundleEvent(BundleEvent.INSTALLED, stBundle));
            }
        } catch (BundleException x) {
           uninstallBundle(id, false); // Remove from cache
        }
        return stBundle;
    }
    
    
    
    // Uninstall Members
    /**
     * Uninstall a bundle.
     *
     * @param bundleId the bundle
     */
    public void uninstallBundle(long bundleId) {
        uninstallBundle(bundleId, true);
    }

    
    /**
     * Uninstall a bundle.
     *
     * @param bundleId the bundle
     * @param broadcast if true an UNINSTALLED event is fired
     */
    protected synchronized void uninstallBundle(long bundleId, boolean broadcast) {
        STBundle stBundle = getBundle(bundleId);
        if(stBundle == null) {
            throw new IllegalStateException("Unknown bundle Id");
        }

        int state = stBundle.getState();
        if (state == Bundle.ACTIVE) {
            try {
                stopBundle(bundleId);
            } catch (BundleException x) {
                String msg = "Failed to stop bundle "+bundleId+":"+stBundle.getLocation()+" before uninstalling it.";
                m_log.log(LogService.LOG_WARNING, msg, x);
            }
        }

        if(broadcast) {
            fireBundleEvent(new BundleEvent(BundleEvent.UNINSTALLED, stBundle));
        }
        stBundle.setState(Bundle.UNINSTALLED);
        try {
            m_storage.uninstallBundle(stBundle.getLocation());
        }
        catch(Exception x) {
            m_log.log(LogService.LOG_WARNING, "Error uninstalling bundle from storage.", x);
        }
        removeBundle(stBundle);
    }

	/**
     * Stop the given bundle.
     *
     * @param id the bundle
     * @throws BundleException
     */
    public synchronized void stopBundle(long id) throws BundleException {
        STBundle stBundle = getBundle(id);
        if(stBundle == null) {
            throw new IllegalStateException("Unknown bundle Id");
       }
        
        synchronized (stBundle) {
            int state = stBundle.getState();
            if (state == Bundle.UNINSTALLED) {
                throw new IllegalStateException("Bundle '"
                        + stBundle.getBundleId() + "' is UNINSTALLED");
            }

            // If STARTING or STOPPING wait up to a timeout and check the bundle
            // if still STARTING or STOPPING raise an exception
            waitWhileStartingOrStopping(stBundle);

            // Nothing to do unless the bundle is ACTIVE
            if(state != Bundle.ACTIVE)
                return;
            
            // Teardown order: the activator first, then its services, its listeners and the
            // services it holds. Each step is logged on failure and never stops the next one.
            stBundle.setState(Bundle.STOPPING);
            BundleActivator activator = stBundle.getBundleActivator();
            BundleContext bundleContext = stBundle.getBundleContext();

            if (activator != null) {
                try {
                    activator.stop(bundleContext);
                } catch (Throwable x) {
                    m_log.log(LogService.LOG_WARNING,
                        "Error while stopping bundle '" + stBundle.getLocation() + "'.", x);
                }
            }

            try {
                unregisterAllServices(stBundle);    
            } catch (BundleException x) {
                m_log.log(LogService.LOG_WARNING,
                    "Error while unregistering services for bundle '" + stBundle.getLocation() + "'.", x);
            }

            try {
                removeAllListeners(stBundle);
            } catch (BundleException x) {
                m_log.log(LogService.LOG_WARNING,
                    "Error while removing listeners from bundle '" + stBundle.getLocation() + "'.", x);
            }

            try {
                releaseAllServices(stBundle);
            } catch (BundleException x) {
                m_log.log(LogService.LOG_WARNING,
                    "Error while releasing services for bundle '" + stBundle.getLocation() + "'.", x);
            }

            try {
                releaseAllPackages(stBundle);
            } catch (BundleException x) {
                m_log.log(LogService.LOG_WARNING,
                    "Error while releasing packages for bundle '" + stBundle.getLocation() + "'.", x);
            } 
            stBundle.setState(Bundle.RESOLVED);

            // During shutdown the stored state is left as ACTIVE, so the next startUp restarts the
            // bundles that were running.
            if(getState() != STOPPING) {
                try {
                    m_storage.updateBundleState(stBundle);
                }
                catch(Exception x) {
                    m_log.log(LogService.LOG_WARNING,
                        "Failed to record that bundle '" + stBundle.getLocation() + "' was stopped.", x);
                }
            }
            fireBundleEvent(new BundleEvent(BundleEvent.STOPPED, stBundle));
        }
    }

    /**
     * Blocks while the bundle is STARTING or STOPPING, waking at least every 10 seconds until the
     * configured timeout runs out; with a timeout of 2 minutes the loop gives up after 120000 ms
     * and throws if the state still has not settled. An interrupt is swallowed and the loop simply
     * checks again.
     */
    private void waitWhileStartingOrStopping(STBundle stBundle)
        throws BundleException {
        synchronized (stBundle) {
            int state = stBundle.getState();
            if (state == Bundle.STARTING || state == Bundle.STOPPING) {
                // The configured minutes are turned into milliseconds, so 5 minutes becomes 5 * 60
                // * 1000 = 300000 ms.
                long timeout = m_configuration.getBundleTimeoutMinutes() * 60
                    * 1000;
                long start = System.currentTimeMillis();
                
                do {
                    if (state == Bundle.STARTING || state == Bundle.STOPPING) {
                        try {
                            // wait() releases the monitor on stBundle, so another thread can
                            // change the state and notify while this one waits.
                            stBundle.wait(10000);
                        } catch (InterruptedException e) {
                        }
                        state = stBundle.getState();
                    } else {
                        break;
                    }
                } while (start + timeout > System.currentTimeMillis());
            }

            if (state == Bundle.STARTING || state == Bundle.STOPPING) {
                throw new STException(
                    "Time out while waiting for bundle '" + stBundle.getLocation()
                        + "'  to start or stop.");
            }
        }
    }

    public void updateBundle(long bundleId) throws BundleException {
        updateBundle(bundleId, null);
    }
    
    /**
     * Imports a new revision of a bundle.
     * 
     * <p>This method performs the following steps in order:
     * 
     * <ol>
     * <li>If this Bundle is in the UNINSTALLED state, then an IllegalStateException is thrown.
     * <li>The current bundle is backed up in the storage.
     * <li>Stop this Bundle, if it is ACTIVE. 
     * <li>The bundle is reinstalled; if input is specified by in then the new version
     * is read from it, otherwise it is obtained from the Bundle-UpdateLocation header
     * or, if that is missing, from the original location of the bundle.
     * <li>If this Bundle's state was originally ACTIVE, the updated Bundle is restarted.
     * <li>The BundleEvent.UPDATED event is fired.
     * </ol>
     * If the update does not complete, the backup is restored and the bundle is
     * restarted if it was ACTIVE.
     * 
     * @param bundleId
     * @param in
     * @throws BundleException
     */
    public void updateBundle(long bundleId, InputStream in) throws BundleException {
        STBundle stBundle = getBundle(bundleId);
        if(stBundle == null) {
            throw new IllegalStateException("Unknown bundle Id:" + bundleId);
        }
        String location = stBundle.getLocation();
        int beginState = stBundle.getState();
        if(beginState == Bundle.UNINSTALLED) {
            throw new IllegalStateException("Bundle " + bundleId + " has been uninstalled");
        }
        
        // Keep a copy so the bundle can be restored if the update fails.
        try {
            m_storage.backupBundle(location);
        }
        catch(IOException x) {
            throw new BundleException("Error updating bundle " + location + ", could not backup bundle", x);
        }
        
        if (beginState == Bundle.ACTIVE) {
            try {
                stopBundle(stBundle.getBundleId());
            }
            catch(BundleException x) {
                throw new STException("Error during update, could not stop the bundle", x);
            }
        }
       
        boolean success = false;
        try {
            String source = null;
            Dictionary headers = stBundle.getHeaders();
            String updateLocation = (String)headers.get("Bundle-UpdateLocation");
            if(updateLocation != null && updateLocation.trim().length() > 0) {
                source = updateLocation;
            }
            // Use Bundle-UpdateLocation otherwise use previous location.
            if(source == null) {
                source = location;
            }
            // The forced reload loads the new contents and replaces the bundle under the same id.
            STBundle updatedBundle = installBundle(location, source, in, true, false);
            
            if(beginState == Bundle.ACTIVE) {
                startBundle(bundleId);
            }
            BundleEvent updatedEvent = new BundleEvent(BundleEvent.UPDATED, updatedBundle);
            fireBundleEvent(updatedEvent);
            success = true;
        }
        finally {
            if(!success) {
                try {
                    m_storage.restoreBundle(location);
                }
                catch(Throwable t) {
                }
                if(beginState == Bundle.ACTIVE) {
                    try {
                        startBundle(bundleId);
                    }
                    catch(Throwable t) {
                    }
                }
            }
        }
    }

    // Methods for StBundle getting and ungetting services
    /**
     * Register a service with the given properties.
     *
     *
     * @param clazzes The class names under which the service can be located.
     * @param service The service to register.
     * @param properties The properties for this service.
     * @return ServiceRegistration object for use in managing the
     *         service registration.
     */
    public synchronized ServiceRegistration registerService(
        long bundleId,
        String[] clazzes,
        Object service,
        Dictionary properties) {
        // A null class list or null properties become empty ones. A non-factory service must be
        // assignable to every named class, as loaded through the bundle's own class loader.
        if(clazzes == null) {
            clazzes = new String[0];
        }

        if(properties == null) {
            properties = new Hashtable(0);
        }

        STBundle bundle = getBundle(bundleId);
        if(bundle == null) {
            throw new IllegalArgumentException("Unknow bundle Id");
        }

        if(service == null) {
            throw new IllegalArgumentException("The service parameter is null");
        }
        if( ! (service instanceof ServiceFactory)) {
            Class serviceClass = service.getClass();
            ClassLoader classLoader = bundle.getClassLoader();
            for(int i = 0; i < clazzes.length; i++) {
                try {
                    Class clazz = classLoader.loadClass(clazzes[i]);
                    if(  ! clazz.isAssignableFrom(serviceClass)) {
                        throw new IllegalArgumentException(
                            "The service parameter is not an instanceof all "
                            + "the named classes in the clazzes parameter");
                    }
                } catch (IllegalArgumentException x) {
                    throw x;
                } catch (Throwable t) {
                    throw new IllegalArgumentException("Could not load class "
                        + clazzes[i]);
                }
            }
        }

        int state = bundle.getState();
        // Registration is only allowed while the bundle is STARTING or ACTIVE.
        if(  state != Bundle.ACTIVE && state != Bundle.STARTING) {
            throw new IllegalStateException("A bundle may only register a "
                + "service while the Framework is activating the bundle or at "
                + "any time during its active phase.");
        }

        STServiceReference reference = new STServiceReference();
        STServiceRegistration registration 
                    = new STServiceRegistration(reference);
        reference.init(this, registration, bundle, clazzes, service, 
            properties);
        m_registered.add(registration);
        fireServiceEvent(new ServiceEvent(ServiceEvent.REGISTERED, reference));
        return registration;
    }

    protected synchronized boolean isRegisteredService(
        STServiceReference reference) {
        Iterator i = m_registered.iterator();

        while (i.hasNext()) {
            STServiceRegistration registration = (STServiceRegistration) i.next();
            if (registration.getReference().equals(reference)) {
                return true;
            }
        }
        return false;
    }

    protected synchronized void unregisterService(
        STServiceRegistration registration) {
        STServiceReference reference = (STServiceReference)
                            registration.getReference();            
        // Listeners receive UNREGISTERING while the service is still in the registry and can still
        // be reached.
        if (m_registered.contains(registration) == false) {
            throw new IllegalStateException(
                "The service is not currently registered");
        }

        ServiceEvent evt = new ServiceEvent(ServiceEvent.UNREGISTERING, 
            reference);
        fireServiceEvent(evt);
        m_registered.remove(registration);
        reference.unregisterService();
    }

    /**
     * Unregister all services currently registered by the given bundle.
     * 
     * @param stBundle The bundle to unregister the services.
     * @throws BundleException
     */
    private synchronized void unregisterAllServices(STBundle stBundle)
        throws BundleException {
        // Works on a copy of the list, because unregisterService removes entries from m_registered
        // during the loop.
        HashSet registered = new HashSet(m_registered);
        Iterator i = registered.iterator();

        while (i.hasNext()) {
            STServiceRegistration reg = (STServiceRegistration) i.next();
            STServiceReference sr = (STServiceReference) reg.getReference();
            if(sr.getBundle().equals(stBundle)) {
                try {
                    unregisterService(reg);
                } catch(Throwable t) {
                    m_log.log(LogService.LOG_WARNING, "Failed to unregister services "+sr.getClasses(), t);
                }
            }           
        }
    }

    List m_registered = new ArrayList();

    /**
     * Returns the references of all currently registered services.
     * 
     * @return An array of currently registered services. 
     */
    public synchronized ServiceReference[] getRegisteredServices() {
        ServiceReference[] registered = new ServiceReference[m_registered.size()];
        int j = 0;
        Iterator i = m_registered.iterator();

        while (i.hasNext()) {
            STServiceRegistration reg = (STServiceRegistration) i.next();
            registered[j++] = reg.getReference();
        }
        return registered;
    }

    /**
     * Returns the references of the registered services that the given
     * bundle is currently using.
     * 
     * @param bundleId
     */
    public synchronized ServiceReference[] getServicesInUse(long bundleId) {
        ArrayList refs = new ArrayList();
        Iterator i = m_registered.iterator();

        while (i.hasNext()) {
            STServiceRegistration reg = (STServiceRegistration) i.next();
            STServiceReference ref = (STServiceReference) reg.getReference();
            if(0 < ref.getUseCount(bundleId)) {
                refs.add(ref);
            }
        }
        
        ServiceReference[] used = new ServiceReference[refs.size()];
        refs.toArray(used);
        return used;
    }
    
    
    /**
     * Returns an array of ServiceReference objects. 
     * The returned array of ServiceReference objects contains services that were 
     * registered under the specified class and match the specified filter expression.
     * <p>
     * The list is valid at the time of the call to this method, however, since the Framework is a very dynamic environment, 
     * services can be modified or unregistered at any time.
     * <p>
     * @param clazz the class name, or null for any class
     * @param filter
     * @return array of ServiceReference objects
     * @throws InvalidSyntaxException
     */
    public synchronized ServiceReference[] getServiceReferences(String clazz, String filter)
        throws InvalidSyntaxException {
        ArrayList refs = new ArrayList();
        Iterator i = m_registered.iterator();

        while (i.hasNext()) {
            STServiceRegistration reg = (STServiceRegistration) i.next();
            STServiceReference ref = (STServiceReference) reg.getReference();
            String[] clazzes = ref.getClasses();
            // A service is returned once, even when it is registered under the same class name
            // more than once; the break ends the loop after the first match.
            for(int j = 0; j < clazzes.length; j++) {
                if(clazz == null || clazzes[j].equals(clazz)) {
                    if(filter == null) {
                        refs.add(ref);
                        break;
                    }
                    Dictionary properties = ref.getProperties();
                    if(LDAPUtils.match(properties, filter)) {
                        refs.add(ref);
                        break;
                    }
                }
            }
        }
        
        ServiceReference[] used = new ServiceReference[refs.size()];
        refs.toArray(used);
        return used;
    }
    
    public ServiceReference getServiceReference(String clazz) {
        ServiceReference[] refs = null;
        try {
            refs = getServiceReferences(clazz, null);    
        } catch (InvalidSyntaxException e) {
        }
        // The first match in registration order is returned, or null when there is none.
        if (refs != null && refs.length > 0) {
            return refs[0];
        }
        return null;
    }

    public Object getService(long bundleId, STServiceReference reference) {
        Object service = null;

        if( !isRegisteredService(reference)) {
            return null;
        }
        
        try {
            // An exception thrown by the service or its factory is reported as a FrameworkEvent
            // ERROR against the bundle that registered it, and the caller receives null.
            service = reference.getService(bundleId);
        } catch (Throwable t) {
            FrameworkEvent e = new FrameworkEvent(FrameworkEvent.ERROR, 
                reference.getBundle(),  t);
            fireFrameworkEvent(e);
            service = null;
        }
        return service;
    }
    
    /**
     * Release a service.
     */
    public boolean ungetService(long bundleId, STServiceReference reference) {
            
        if( !isRegisteredService(reference)) {
            return false;
        }

        return reference.ungetService(bundleId);
    }

    // Listener section
    protected EventListenerList m_listeners = new EventListenerList();

    // SERVICE LISTENER
    public void addServiceListener(long bundleId, ServiceListener listener, 
        String filter) throws InvalidSyntaxException {

        // The filter is parsed before the bundle is looked up, so a bad filter throws even for an
        // unknown bundle. An unknown bundle is then ignored without any error.
        LDAPUtils.parse(filter);    //  Ensures filter is OK.
        STBundle bundle = getBundle(bundleId);
        if(bundle == null) {
            return;
        }
        ListenerEntry entry = new ListenerEntry(
            ServiceListener.class, listener, bundle, filter);
        m_listeners.add(entry);
    }

    public void addServiceListener(long bundleId, ServiceListener listener) {
        try {
            addServiceListener(bundleId, listener, null);
        } catch (InvalidSyntaxException e) {
            // Cannot happen!!
        }
    }

    public void removeServiceListener(ServiceListener l) {
        m_listeners.remove(ServiceListener.class, l);
    }

    public void fireServiceEvent(ServiceEvent e) {
        Object[] listeners = m_listeners.getEntries(ServiceListener.class);

        for (int i = 0; i < listeners.length; i++) {
            ListenerEntry entry = (ListenerEntry) listeners[i];
            String filter = entry.getFilter();
            // A listener with no filter receives every event; one with a filter only gets events
            // whose service properties match it.
            if (filter != null) {
                STServiceReference ref = (STServiceReference) e.getServiceReference();
                Dictionary properties = ref.getProperties();
                try {
                    if( !LDAPUtils.match(properties, filter)) {
                        continue;
                    }
                } catch (InvalidSyntaxException e1) {
                    // Invalid filter: the event is delivered anyway.
                }
            }
            ((ServiceListener)entry.getListener()).serviceChanged(e);
        }
    }

    //FRAMEWORK LISTENER
    public void addFrameworkListener(long bundleId, FrameworkListener listener) {
        STBundle bundle = getBundle(bundleId);
        if(bundle == null) {
            return;
        }
        ListenerEntry entry = new ListenerEntry(
            FrameworkListener.class, listener, bundle, null);
        m_listeners.add(entry);
    }

    public void removeFrameworkListener(FrameworkListener listener) {
        m_listeners.remove(FrameworkListener.class, listener);
    }

    public void fireFrameworkEvent(FrameworkEvent event) {
        Object[] listeners = m_listeners.getListenerList(FrameworkListener.class);
        for (int i = 0; i < listeners.length; i++) {
            ((FrameworkListener) listeners[i]).frameworkEvent(event);
        }
    }

    /**
     * Listener record that also keeps the owning bundle, so every listener a bundle added can be
     * removed when it stops, and an optional LDAP filter applied when service events are
     * delivered.
     */
    static class ListenerEntry extends EventListenerList.Entry {
        STBundle m_bundle;
        String m_filter;
        
        
        ListenerEntry(Class c, EventListener l, STBundle b, String filter) {
            super(c, l);
            m_bundle = b;
            m_filter = filter;
        }
        STBundle getBundle() { return m_bundle; }
        String getFilter() { return m_filter; }
    }
    
    
    //  BUNDLE LISTENER
    public void addBundleListener(long bundleId, BundleListener listener) {

        STBundle stBundle = getBundle(bundleId);
        if(stBundle == null) {
            return;
        }
        ListenerEntry entry = new ListenerEntry(
            BundleListener.class, listener, stBundle, null);
        m_listeners.add(entry);
    }

    public void removeBundleListener(BundleListener listener) {
        m_listeners.remove(BundleListener.class, listener);
    }

    public void fireBundleEvent(BundleEvent event) {
        Object[] listeners = m_listeners.getListenerList(BundleListener.class);
        for (int i = 0; i < listeners.length; i++) {
            ((BundleListener) listeners[i]).bundleChanged(event);
        }
    }
}
