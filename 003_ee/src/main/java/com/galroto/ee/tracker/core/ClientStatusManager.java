/*
 * Tracks, in a single process-wide instance, which project URLs currently have a rejected login,
 * storing the rejected user name and password for each URL. invalidate and validate add and remove
 * entries, update the timestamps, and notify listeners while still holding the instance lock.
 * isCredentialsValid only reads the map and records when a check was refused. All access to the
 * map and the listener list goes through synchronized methods of INSTANCE.
 */
package com.galroto.ee.tracker.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Keeps a list of the invalid repositories indexed by URL. The invalid repositories are available as a map of
 * repository URL to user name.
 */
public class ClientStatusManager {

    /**
     * A URL counts as invalid only when it maps to a non-null Credential. Insertion order is kept,
     * and getInvalidRepositories returns entries in that order.
     */
    private Map<String, Credential> projectCredentialMap = new LinkedHashMap<String, Credential>(); // key=projectUrl
    private List<IClientStatusListener> listeners = new ArrayList<IClientStatusListener>();
    /**
     * Both dates start at the epoch, so their getters return 0 until the first change.
     */
    private Date lastInvalidLoginAttempt = new Date(0);
    private Date lastUpdatedDate = new Date(0);
    public static final ClientStatusManager INSTANCE = new ClientStatusManager();

    private ClientStatusManager() {
	// singleton constructor
    }

    public synchronized void invalidate(String projectUrl, String username, String badPassword) {
	internalInvalidate(projectUrl, username, badPassword, true);
    }

    /**
     * Acts only while the URL is valid, so a second invalidate does not replace the stored
     * credential, move the timestamps or notify again. If the user name or password is null,
     * createCredential returns null; the stored null still counts as valid, yet the timestamps
     * change and listeners are notified.
     */
    private synchronized void internalInvalidate(String projectUrl, String username, String badPassword,
	    boolean notify) {
	if (internalIsCredentialsValid(projectUrl)) {
	    Credential badCredential = createCredential(username, badPassword);
	    projectCredentialMap.put(projectUrl, badCredential);
	    lastUpdatedDate = new Date();
	    lastInvalidLoginAttempt = new Date();
	    if (notify) {
		notifyInvalidated(projectUrl, username);
	    }
	}
    }

    /**
     * The stored credential is non-null at this point, because an entry holding null counts as
     * valid. Listeners receive the rejected user name.
     */
    public synchronized void validate(String projectUrl) {
	if (!internalIsCredentialsValid(projectUrl)) {
	    Credential badCredential = projectCredentialMap.get(projectUrl);
	    projectCredentialMap.remove(projectUrl);
	    lastUpdatedDate = new Date();
	    notifyValidated(projectUrl, badCredential.getUsername());
	}
    }

    /**
     * Only the URL decides the result; the user name and password arguments are not read. A false
     * result also records the time of the last invalid login attempt.
     */
    public synchronized boolean isCredentialsValid(String projectUrl, String username, String badPassword) {
	boolean result = internalIsCredentialsValid(projectUrl);
	if (!result) {
	    lastInvalidLoginAttempt = new Date();
	}
	return result;
    }

    public long getLastUpdatedTime() {
	return lastUpdatedDate.getTime();
    }

    public long getLastInvalidLoginAttemptTime() {
	return lastInvalidLoginAttempt.getTime();
    }

    // internal method which won't notify listeners
    private synchronized boolean internalIsCredentialsValid(String projectUrl) {
	boolean result;

	Credential badCredential = projectCredentialMap.get(projectUrl);
	if (badCredential == null) {
	    result = true;
	} else {
	    result = false;
	}

	return result;
    }

    /**
     * A listener that equals one already registered is ignored, so each listener is notified once
     * per event.
     */
    public synchronized void addListener(IClientStatusListener listener) {
	if (listeners.contains(listener)) {
	    return;
	}
	listeners.add(listener);
    }

    public synchronized void removeListener(IClientStatusListener listener) {
	if (listeners.contains(listener)) {
	    listeners.remove(listener);
	}
    }

    /**
     * returns an extra copy of the invalid project URLs, mapped to their user names
     */
    public synchronized Map<String, String> getInvalidRepositories() {
	Map<String, String> result = new LinkedHashMap<String, String>();
	Set<Entry<String, Credential>> entrySet = projectCredentialMap.entrySet();
	for (Entry<String, Credential> entry : entrySet) {
	    String projectUrl = entry.getKey();
	    Credential badCredential = entry.getValue();
	    // Skips URLs mapped to null, which invalidate stores when the user name or password was
	    // null.
	    if (projectUrl != null && badCredential != null) {
		result.put(projectUrl, badCredential.getUsername());
	    }
	}
	return result;
    }

    private Credential createCredential(String username, String password) {
	if (username == null || password == null) {
	    return null;
	}
	return new Credential(username, password);
    }

    /**
     * Holds a rejected user name and password. equals compares the user name ignoring case and the
     * password exactly, and falls back to identity for objects of other types.
     */
    private class Credential {

	private String userName;
	private String password;

	public Credential(String username, String password) {
	    this.userName = username;
	    this.password = password;
	}

	public String getUsername() {
	    return userName;
	}

	public String getPassword() {
	    return password;
	}

	@Override
	public boolean equals(Object obj) {
	    if (obj instanceof Credential) {
		Credential otherCredential = (Credential) obj;
		if (this.getUsername().equalsIgnoreCase(otherCredential.getUsername())
			&& this.getPassword().equals(otherCredential.getPassword())) {
		    return true;
		} else {
		    return false;
		}
	    }
	    return super.equals(obj);
	}

	@Override
	public int hashCode() {
	    String key = this.getUsername() + "_" + this.getPassword();
	    return key.hashCode();
	}
    }

    /**
     * Runs only from synchronized methods, so listeners execute while the manager's lock is held.
     * A listener that calls back on the same thread re-enters the lock, but other threads wait
     * until it returns.
     */
    private void notifyValidated(String project, String username) {
	for (IClientStatusListener listener : listeners) {
	    listener.clientValidated(project, username);
	}
    }

    private void notifyInvalidated(String project, String username) {
	for (IClientStatusListener listener : listeners) {
	    listener.clientInvalidated(project, username);
	}
    }
}
