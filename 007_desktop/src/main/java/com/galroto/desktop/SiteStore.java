package com.galroto.desktop;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.StorageException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Remembers the sites the user added: for each site provider, the properties
 * each site was made from, kept in a small XML file (the bundle's state
 * location holds <code>sites.xml</code>). A site is known by its
 * <code>url</code> and <code>user</code> properties: adding a site with the
 * same ones replaces the remembered one.
 * <p>
 * Passwords never go into the file: they are kept in the Eclipse secure
 * storage when it is given, and only if the <code>savePassword</code> property
 * is not <code>false</code>.
 */
public class SiteStore {

	private static final String URL = "url"; //$NON-NLS-1$

	private static final String USER = "user"; //$NON-NLS-1$

	private static final String PASSWORD = "password"; //$NON-NLS-1$

	private static final String SAVE_PASSWORD = "savePassword"; //$NON-NLS-1$

	private static final String SITES = "sites"; //$NON-NLS-1$

	private static final String SITE = "site"; //$NON-NLS-1$

	private static final String PROVIDER = "provider"; //$NON-NLS-1$

	private static final String PROPERTY = "property"; //$NON-NLS-1$

	private static final String NAME = "name"; //$NON-NLS-1$

	private static final String VALUE = "value"; //$NON-NLS-1$

	private final File file;

	private final ISecurePreferences secureStorage;

	/**
	 * The LinkedHashMap keeps providers in the order they were first added, and each list keeps
	 * its sites in add order, so the file is written in that order.
	 */
	private final Map<String, List<Properties>> sites = new LinkedHashMap<String, List<Properties>>();

	/**
	 * @param file
	 *            the file the sites are kept in; read now if it exists
	 * @param secureStorage
	 *            the node of the secure storage for passwords, or
	 *            <code>null</code> to remember no passwords
	 */
	public SiteStore(File file, ISecurePreferences secureStorage) {
		this.file = file;
		this.secureStorage = secureStorage;
		// A null or missing file leaves the store empty; a null file also means nothing is ever
		// saved.
		load();
	}

	/**
	 * The properties of the sites remembered for the provider, in the order
	 * they were added.
	 */
	public synchronized List<Properties> getSites(String providerId) {
		List<Properties> result = new ArrayList<Properties>();
		List<Properties> providerSites = sites.get(providerId);
		if (providerSites != null) {
			for (Properties properties : providerSites) {
				// Copies are returned so that callers cannot change the remembered properties.
				result.add((Properties) properties.clone());
			}
		}
		return result;
	}

	/**
	 * Remember a site of the provider (replacing the one with the same URL and
	 * user) and save.
	 */
	public synchronized void addSite(String providerId, Properties properties) {
		// The caller's properties are copied, so later changes by the caller do not reach the
		// store.
		Properties copy = (Properties) properties.clone();
		// Only "false", in any case, drops the password; a missing savePassword keeps it.
		if ("false".equalsIgnoreCase(copy.getProperty(SAVE_PASSWORD))) { //$NON-NLS-1$
			copy.remove(PASSWORD);
			forgetPassword(providerId, copy);
		}
		List<Properties> providerSites = sites.computeIfAbsent(providerId, id -> new ArrayList<Properties>());
		// Sites are matched only by url and user, so every other property of the new copy replaces
		// the old one.
		int index = indexOf(providerSites, copy);
		if (index == -1) {
			providerSites.add(copy);
		} else {
			// The site is replaced in place, so it keeps its position in the list.
			providerSites.set(index, copy);
		}
		// When savePassword is false the password was removed above, so nothing is stored here.
		storePassword(providerId, copy);
		save();
	}

	/**
	 * Forget the site of the provider with the same URL and user, and save.
	 * 
	 * @return whether a site was forgotten
	 */
	public synchronized boolean removeSite(String providerId, Properties properties) {
		List<Properties> providerSites = sites.get(providerId);
		// An unknown provider, or no site with the same url and user, gives false and saves
		// nothing.
		int index = providerSites == null ? -1 : indexOf(providerSites, properties);
		if (index == -1) {
			return false;
		}
		providerSites.remove(index);
		forgetPassword(providerId, properties);
		save();
		return true;
	}

	private static int indexOf(List<Properties> providerSites, Properties properties) {
		for (int i = 0; i < providerSites.size(); i++) {
			Properties site = providerSites.get(i);
			// Objects.equals lets a site without a url or user match another site that also lacks
			// it.
			if (Objects.equals(site.getProperty(URL), properties.getProperty(URL))
					&& Objects.equals(site.getProperty(USER), properties.getProperty(USER))) {
				return i;
			}
		}
		return -1;
	}

	private void load() {
		if (file == null || !file.exists()) {
			return;
		}
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			// Site elements are found at any depth, in document order.
			NodeList siteElements = document.getDocumentElement().getElementsByTagName(SITE);
			for (int i = 0; i < siteElements.getLength(); i++) {
				Element siteElement = (Element) siteElements.item(i);
				String providerId = siteElement.getAttribute(PROVIDER);
				Properties properties = new Properties();
				NodeList propertyElements = siteElement.getElementsByTagName(PROPERTY);
				for (int j = 0; j < propertyElements.getLength(); j++) {
					Element propertyElement = (Element) propertyElements.item(j);
					properties.setProperty(propertyElement.getAttribute(NAME), propertyElement.getAttribute(VALUE));
				}
				loadPassword(providerId, properties);
				sites.computeIfAbsent(providerId, id -> new ArrayList<Properties>()).add(properties);
			}
		} catch (Exception e) {
			// A parse error is only logged; sites read before the error stay loaded.
			Activator.log(e);
		}
	}

	private void save() {
		if (file == null) {
			return;
		}
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement(SITES);
			document.appendChild(root);
			for (Map.Entry<String, List<Properties>> entry : sites.entrySet()) {
				for (Properties properties : entry.getValue()) {
					Element siteElement = document.createElement(SITE);
					siteElement.setAttribute(PROVIDER, entry.getKey());
					// Property names are sorted so that the file's content does not depend on hash
					// order. The password is never written.
					for (String name : new TreeSet<String>(properties.stringPropertyNames())) {
						if (!PASSWORD.equals(name)) {
							Element propertyElement = document.createElement(PROPERTY);
							propertyElement.setAttribute(NAME, name);
							propertyElement.setAttribute(VALUE, properties.getProperty(name));
							siteElement.appendChild(propertyElement);
						}
					}
					root.appendChild(siteElement);
				}
			}
			if (file.getParentFile() != null) {
				// Parent folders are created so that the first save into a fresh folder succeeds.
				file.getParentFile().mkdirs();
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			transformer.transform(new DOMSource(document), new StreamResult(file));
		} catch (Exception e) {
			// A failed save is only logged, and the sites stay remembered in memory.
			Activator.log(e);
		}
	}

	private void storePassword(String providerId, Properties properties) {
		String password = properties.getProperty(PASSWORD);
		if (secureStorage == null || password == null) {
			return;
		}
		try {
			// The last argument asks the secure storage to encrypt the value.
			secureStorage.node(secureNodeName(providerId, properties)).put(PASSWORD, password, true);
			flushSecureStorage();
		} catch (StorageException e) {
			Activator.log(e);
		}
	}

	private void forgetPassword(String providerId, Properties properties) {
		String nodeName = secureNodeName(providerId, properties);
		// With no storage, or no node for the site, this does nothing.
		if (secureStorage != null && secureStorage.nodeExists(nodeName)) {
			secureStorage.node(nodeName).removeNode();
			flushSecureStorage();
		}
	}

	private void loadPassword(String providerId, Properties properties) {
		if (secureStorage == null) {
			return;
		}
		String nodeName = secureNodeName(providerId, properties);
		if (!secureStorage.nodeExists(nodeName)) {
			return;
		}
		try {
			String password = secureStorage.node(nodeName).get(PASSWORD, null);
			if (password != null) {
				properties.setProperty(PASSWORD, password);
			}
		} catch (StorageException e) {
			Activator.log(e);
		}
	}

	private void flushSecureStorage() {
		try {
			secureStorage.flush();
		} catch (IOException e) {
			Activator.log(e);
		}
	}

	/**
	 * Secure storage node names may not hold slashes.
	 */
	private static String secureNodeName(String providerId, Properties properties) {
		String key = providerId + ' ' + properties.getProperty(URL, "") + ' ' + properties.getProperty(USER, ""); //$NON-NLS-1$ //$NON-NLS-2$
		return URLEncoder.encode(key, StandardCharsets.UTF_8);
	}
}
