/*
 * Acts as the bundle's lifecycle holder and a static hub for tracker-wide services: proxy lookup,
 * certificate and keystore extensions, unit formatting, artifact-update listeners and a Mylyn
 * version probe. start() publishes the shared instance, preloads the extension arrays and opens
 * the proxy service tracker, and stop() undoes these steps. Static helpers such as
 * getPlatformProxy depend on getDefault(), so they return null before start() or after stop(). The
 * extension arrays, listener list and version flag are static and shared by every caller.
 */
package com.galroto.ee.tracker.core;

import com.galroto.teamforge.api.Connection;
import com.galroto.teamforge.api.tracker.ArtifactDO;
import com.galroto.teamforge.api.tracker.TrackerUnit;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.apache.axis.utils.ClassUtils;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The activator class controls the plug-in life cycle
 */
public class TrackerCorePlugin extends Plugin {
    /** The plug-in ID */
    public static final String PLUGIN_ID = "com.galroto.ee.tracker.core";

    /**
     * Extension point id whose contributed elements supply IKeystoreProvider classes through their
     * "class" attribute.
     */
    public static final String KEYSTORE_PROVIDERS = PLUGIN_ID + ".keystoreProviders";

    /**
     * Extension point id whose contributed elements supply ICertificateChecker classes through
     * their "class" attribute.
     */
    public static final String CERTIFICATE_CHECKERS = PLUGIN_ID + ".certificateCheckers";

    public static final String REPOSITORY_KIND = "galroto.tracker";

    public static final String USER_PROJECTS_ONLY = "galroto.tracker.tasklist.repositories.project.userprojects";

    public static final String USE_CLIENT_CERTIFICATE = "galroto.tracker.tasklist.repositories.useClientCertificate";

    /** The shared instance */
    private static TrackerCorePlugin plugin;

    /** The shared keystore providers */
    private static IKeystoreProvider[] keystoreProviders;

    /** The shared certificate checkers */
    private static ICertificateChecker[] certificateCheckers;

    /**
     * Either set from outside through setRepositoryConnector or created lazily by
     * getRepositoryConnector, and stopped in stop().
     */
    private TrackerRepositoryConnector repositoryConnector;

    /**
     * Tracks the platform IProxyService; it has a value only between start() and stop().
     */
    private ServiceTracker proxyServiceTracker;

    /**
     * Static listener list shared by all callers, notified in the order listeners were added.
     */
    private static List<IArtifactUpdateListener> artifactUpdateListeners = new ArrayList<IArtifactUpdateListener>();

    /**
     * Tri-state cache: null means the Mylyn bundle has not been checked yet; after the first call
     * it holds the answer.
     */
    private static Boolean supportsAuthenticatedUrls;
    
    /**
     * Uses the default locale, so separators vary; in an English locale 2.5 formats as "2.50" and
     * 1234.5 as "1,234.50".
     */
    private static NumberFormat numberFormat = NumberFormat.getInstance();
    
    static {
    	// Min and max both set to 2, so every value shows exactly two decimals, e.g. 1.234 becomes
    	// "1.23" and 3 becomes "3.00".
    	numberFormat.setMaximumFractionDigits(2);
    	numberFormat.setMinimumFractionDigits(2);
    }

    
    /**
     * The constructor
     */
    public TrackerCorePlugin() {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Published before anything else so that static helpers relying on getDefault() work
        // during the rest of start-up.
        plugin = this;

        // make Axis load its attachments support through this bundle's class loader
        ClassUtils.setClassLoader(
                "org.apache.axis.attachments.AttachmentsImpl", this
                        .getClass().getClassLoader());

        /*
         * Preload the keystore providers and certificate checkers; failures
         * are ignored.
         */
        try {
            // If either lookup throws, its static array stays null, so a later call to the static
            // getter scans the registry again.
            keystoreProviders = getKeystoreProviders();
            certificateCheckers = getCertificateCheckers();
        } catch (Exception ignore) {
        }

        // No customizer is passed, so the tracker just keeps whichever proxy service is
        // registered; open() must run before getService() can return it.
        proxyServiceTracker = new ServiceTracker(getBundle()
                .getBundleContext(), IProxyService.class.getName(), null);
        proxyServiceTracker.open();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context)
            throws Exception {
        repositoryConnector.stop();
        plugin = null;

        // Closing the tracker releases the proxy service reference; getProxyService keeps
        // returning the tracked service only while it is open.
        proxyServiceTracker.close();

        super.stop(context);
    }

    /**
     * @return proxy service tracker
     */
    public IProxyService getProxyService() {
        IProxyService proxyService = null;

        // Null tracker means start() has not run yet, and the method then reports no proxy
        // service.
        if (proxyServiceTracker != null) {
            proxyService = (IProxyService) proxyServiceTracker.getService();
        }
        return proxyService;
    }

    /**
     * @return platform proxy settings
     */
    public static Proxy getPlatformProxy(String url) {
        if (getDefault() == null) {
            return null;
        }

        IProxyService service = getDefault().getProxyService();
        // Returns null when proxies are disabled, so callers connect directly.
        if (service != null && service.isProxiesEnabled()) {
            String host = Proxy.getDomain(url);
            IProxyData data = null;
            // use more specific proxy settings for HTTPS
            if (url.toLowerCase().startsWith("https://")) {
                data = service.getProxyDataForHost(host, "HTTPS");
            } else {
                data = service.getProxyDataForHost(host, "HTTP");
            }
            // A proxy entry without a host counts as no proxy configured for this URL.
            if (data != null && data.getHost() != null) {
                return new Proxy(data.getHost(), data.getPort(), data
                        .isRequiresAuthentication(), data.getUserId(), data
                        .getPassword());
            }
        }
        return null;
    }

    /**
     * Returns the shared instance
     */
    public static TrackerCorePlugin getDefault() {
        return plugin;
    }

    /**
     * Returns the keystore provider. Only one keystore provider per plugin
     * right now.
     */
    public IKeystoreProvider getKeystoreProvider() {
        IKeystoreProvider keystoreProvider = null;
        // Reads the preloaded static array directly without rescanning, so if preloading failed
        // this returns null until getKeystoreProviders() is called.
        if (keystoreProviders != null && keystoreProviders.length > 0) {
            // When several extensions contribute providers, only the first in registry order is
            // used.
            keystoreProvider = keystoreProviders[0];
        }
        return keystoreProvider;
    }

    /**
     * Returns the certificate checker. Only one certificate checker per plugin
     * right now.
     */
    public ICertificateChecker getCertificateChecker() {
        ICertificateChecker certificateChecker = null;
        // Same rule as for keystore providers: the first preloaded checker wins, and null comes
        // back if none loaded.
        if (certificateCheckers != null && certificateCheckers.length > 0) {
            certificateChecker = certificateCheckers[0];
        }
        return certificateChecker;
    }

    public void setRepositoryConnector(
            TrackerRepositoryConnector repositoryConnector) {
        this.repositoryConnector = repositoryConnector;
    }

    public TrackerRepositoryConnector getRepositoryConnector() {
        // Lazy creation means a connector exists even when none was set, and repeated calls return
        // the same one.
        if (repositoryConnector == null) {
            repositoryConnector = new TrackerRepositoryConnector();
        }
        return repositoryConnector;
    }

    protected IPath getRepostioryAttributeCachePath() {
        // The cache lives under this bundle's workspace state location, in an entry named
        // "repositoryConfigurations".
        IPath stateLocation = Platform.getStateLocation(getBundle());
        IPath cacheFile = stateLocation.append("repositoryConfigurations");
        return cacheFile;
    }

    public static IKeystoreProvider[] getKeystoreProviders() throws Exception {
        // Scans the registry only once; an empty result still counts as loaded because an empty
        // array is not null.
        if (keystoreProviders == null) {
            ArrayList keystoreProviderList = new ArrayList();
            IExtensionRegistry extentionRegistry = Platform
                    .getExtensionRegistry();
            IConfigurationElement[] configurationElements = extentionRegistry
                    .getConfigurationElementsFor(KEYSTORE_PROVIDERS);
            for (int i = 0; i < configurationElements.length; i++) {
                IConfigurationElement configurationElement = configurationElements[i];
                // createExecutableExtension instantiates the contributed class; a failing or
                // wrongly typed contribution throws, which drops all providers gathered so far.
                IKeystoreProvider keystoreProvider = (IKeystoreProvider) configurationElement
                        .createExecutableExtension("class");
                keystoreProviderList.add(keystoreProvider);
            }
            keystoreProviders = new IKeystoreProvider[keystoreProviderList
                    .size()];
            keystoreProviderList.toArray(keystoreProviders);
        }
        return keystoreProviders;
    }

    public static ICertificateChecker[] getCertificateCheckers() throws Exception {
        // Built the same way as keystore providers: scanned once, and cached even when empty.
        if (certificateCheckers == null) {
            ArrayList certificateCheckerList = new ArrayList();
            IExtensionRegistry extentionRegistry = Platform
                    .getExtensionRegistry();
            IConfigurationElement[] configurationElements = extentionRegistry
                    .getConfigurationElementsFor(CERTIFICATE_CHECKERS);
            for (int i = 0; i < configurationElements.length; i++) {
                IConfigurationElement configurationElement = configurationElements[i];
                ICertificateChecker certificateChecker = (ICertificateChecker) configurationElement
                        .createExecutableExtension("class");
                certificateCheckerList.add(certificateChecker);
            }
            certificateCheckers = new ICertificateChecker[certificateCheckerList
                    .size()];
            certificateCheckerList.toArray(certificateCheckers);
        }
        return certificateCheckers;
    }

	public static String getConvertedUnits(int baseUnits, TrackerUnit trackerUnit) {
    	// Shortcut that leaves out the unit name.
    	return getConvertedUnits(baseUnits, trackerUnit, false);
    }

    /**
     * This converts the number of units used to set the value of the field
     * using the base units value and defined multiplyer
     * to return up to 2 decimal places appropriate for the view.  If Base Unit Multiplier = 1
     * or units cannot be converted then return the base units value.
     * @param baseUnits the value in base units
     * @param trackerUnit the unit to convert to
     * @param includeName whether to append the unit name
     * @return the converted value as text
     */
    public static String getConvertedUnits(int baseUnits, TrackerUnit trackerUnit, boolean includeName) {
    	String value = Integer.toString(baseUnits);
    	// Zero, a null unit, or a multiplier of exactly 1 all skip conversion, so the plain
    	// integer text is returned, e.g. 0 gives "0".
    	if (baseUnits != 0 && trackerUnit != null && value != null && value.length() > 0 && trackerUnit.getBaseUnitMultiplier() != 1) {
			float baseUnitsFloat = Float.parseFloat(value);
    		// Worked example: 150 base units with a multiplier of 60 gives 2.5, formatted as
    		// "2.50", or "2.50 " followed by the unit name when includeName is true.
    		float convertedUnits = baseUnitsFloat / (float)trackerUnit.getBaseUnitMultiplier();
    		value = getRoundedUnits(convertedUnits);
			if (includeName) {
    			value = value + " " + trackerUnit.getName();
    		}
    	}    		
    	return value;
    }

	public static String getRoundedUnits(float units) {
		// Rounds and pads through the shared two-decimal formatter.
		return numberFormat.format(units);
	}

    public static void notifyArtifactUpdated(Connection connection, ArtifactDO artifact) {
        // Listeners run synchronously on the caller's thread, one after another.
        for (IArtifactUpdateListener listener : artifactUpdateListeners) {
            listener.artifactUpdated(connection, artifact);
        }
    }

    public static void addArtifactUpdateListener(
            IArtifactUpdateListener listener) {
        // Duplicates are detected with equals, so adding the same listener twice leaves only one
        // entry.
        if (!artifactUpdateListeners.contains(listener)) {
            artifactUpdateListeners.add(listener);
        }
    }

    public static void removeArtifactUpdateListener(
            IArtifactUpdateListener listener) {
        // Has no effect if the listener was never added.
        artifactUpdateListeners.remove(listener);
    }

    /**
     * This method returns whether the installed Mylyn version (3.4 or later)
     * supports authenticated URLs.
     *
     * @return true if the Mylyn version on this platform supports authenticated
     *         URLs
     */
    public static boolean supportsAuthenticatedUrls() {
        if (supportsAuthenticatedUrls == null) {
            // When the Mylyn tasks bundle is not installed, the result stays null and is set to
            // false below.
            Bundle mylynBundle = Platform.getBundle("org.eclipse.mylyn.tasks.core");
            if (mylynBundle != null) {
                Dictionary<String, String> headers = mylynBundle.getHeaders();
                if (headers != null) {
                    String mylynVersion = headers.get("Bundle-Version");
                    // Version compare example: "3.3.2" gives false, while "3.4.0" or "3.5.1" gives
                    // true; a missing Bundle-Version header gives false.
                    supportsAuthenticatedUrls = mylynVersion != null
                            && (Version.parseVersion(mylynVersion).compareTo(new Version(3, 4, 0)) >= 0);
                }
            }
            // Covers a missing bundle or missing headers, so the probe never runs again after the
            // first call.
            if (supportsAuthenticatedUrls == null) {
                supportsAuthenticatedUrls = false;
            }
        }
        return supportsAuthenticatedUrls;
    }

}
