/*
 * Runs a JFace wizard that creates or updates a document: a DocumentWizardArguments object brings
 * in the context site, fields, tags, users and server configuration, and gets the edited document
 * back in newDocument. addPages shows the fields page only when there is something to edit there.
 * performFinish starts from a clone of the site's document, or from a blank one, and lets each
 * page write into it. User lookups share a lazily built name map, and findUsers grows both that
 * map and the users collection.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.Activator;
import com.galroto.ee.DocumentFileSite;
import com.galroto.ee.Messages;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.model.Document;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.Tag;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.core.model.TrackerClientData;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.ee.webclient.ServerConfiguration;
import com.galroto.ee.webclient.SoapClient;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.wizard.Wizard;

public class DocumentWizard extends Wizard {

	private DocumentWizardArguments args;
	private Field statusField;
	private DocumentWizardMainPage mainPage;
	private DocumentWizardFieldsPage fieldsPage;
	/**
	 * Built on first getUser call and keyed by user name; findUsers adds newly found users to it.
	 */
	private Map<String, User> userMap;

	public static class DocumentWizardArguments {
		public AbstractSourceForgeSite contextSite;
		public Field[] fields;
		public ServerConfiguration serverConfiguration;
		public Collection<Tag> tags;
		public Collection<User> users;
		public String newUrl;
		public String[] newFilePaths;
		public String newAssociationId;
		public String newAssociationDescription;
		public boolean newLock;
		public Document newDocument;
	}

	public DocumentWizard(DocumentWizardArguments wArgs) {
		args = wArgs;
		setWindowTitle(isNewDocument() ? Messages.CreateDocumentDialog_createTitle : Messages.CreateDocumentDialog_updateTitle);
		setDefaultPageImageDescriptor(Activator.getDefault().getImageDescriptor("edit_artifact_wizban.png")); //$NON-NLS-1$
	}

	@Override
	public void addPages() {
		mainPage = new DocumentWizardMainPage();
		addPage(mainPage);		

		// Only add the fields page if there is something to show on it
		boolean showFieldsPage = (args.fields != null && args.fields.length > 1) || supportsTags();
		if (showFieldsPage) {
			fieldsPage = new DocumentWizardFieldsPage();
			addPage(fieldsPage);
		}
		super.addPages();
	}

	@Override
	public boolean performFinish() {
		Document inputDoc = getDocument();
		// Pages write into the clone rather than the document object held by the site.
		Document newDoc = inputDoc == null ? null : inputDoc.clone();
		if (newDoc == null) {
			newDoc = new Document(null, null);
		}
		
		// Only the main page's result decides; returning false keeps the wizard open and leaves
		// newDocument unset, while the fields page's outcome is not checked.
		if (mainPage.applyValues(newDoc)) {
			if (fieldsPage != null) {
				fieldsPage.applyValues(newDoc);
			}
			
			args.newDocument = newDoc;
			return true;
		}
		
		return false;
	}
		
	public AbstractSourceForgeSite getContextSite() {
		return getArguments().contextSite;
	}

	public Document getDocument() {
		AbstractSourceForgeSite ctx = getContextSite();
		return ctx instanceof DocumentFileSite ? ((DocumentFileSite) ctx).getDocument() : null;
	}

	public Field[] getFields() {
		return getArguments().fields;
	}

	/**
	 * The result is cached only once a match is found, so a missing status field is searched for
	 * again on each call.
	 */
	public Field getStatusField() {
		if (statusField == null) {
			Field[] allFields = getFields();
			if (allFields != null) {
				statusField = Arrays.stream(allFields).filter(f -> TrackerReportElement.STATUS.getTagName().equals(f.getName())).findFirst().orElse(null);				
			}
		}
		return statusField;
	}
	
	public boolean supportsTags() {
		if (getArguments().tags != null && !getArguments().tags.isEmpty()) {
			return true;
		}
		return false;
	}

	public Collection<Tag> getProjectTags() {
		return getArguments().tags;
	}

	public ServerConfiguration getServerConfiguration() {
		return getArguments().serverConfiguration;
	}
	
	/**
	 * A document counts as new when the site supplies none or its id is null.
	 */
	public boolean isNewDocument() {
		if (getDocument() == null || getDocument().getId() == null) {
			return true;
		}
		return false;
	}
	
	public Collection<User> getUsers() {
		return getArguments().users;
	}
	
	public User getUser(String userName) {
		if (userMap == null) {
			if (getUsers() == null) {
				userMap = new HashMap<>();
			} else {
				// Collectors.toMap throws IllegalStateException if two users share a user name.
				userMap = getUsers().stream().collect(Collectors.toMap(u -> u.getUserName(), u -> u));
			}
		}
		return userMap.containsKey(userName) ? userMap.get(userName) : null;
	}
	
	/**
	 * Prefers the tracker repository data registered for the site's connection URL and falls back
	 * to a SOAP search. Each result not yet known by name is added to the map and the users
	 * collection.
	 */
	public Collection<User> findUsers(String query) throws Exception {
		TrackerClientData tcd = getTrackerClientData();
		Set<User> foundUsers = null;
		if (tcd != null) {
			foundUsers = tcd.getUsers(query);
		} else {
			SoapClient sc = SoapClient.getSoapClient(getContextSite().getSourceForgeSite());
			foundUsers = sc.findUsers(query);
		}
		// update the list of project users
		for (User u : foundUsers) {
			// This getUser call also guarantees userMap exists before the put below.
			if (getUser(u.getUserName()) == null) {
				// add only if not already in the map
				if (userMap.put(u.getUserName(), u) == null) {
					// The arguments had no users, so a new set is created to hold found ones.
					if(getUsers() == null) {
						getArguments().users = new HashSet<>();
					}
					getUsers().add(u);
				}
			}
		}
		return foundUsers;
	}
	
	public DocumentWizardArguments getArguments() {
		// Gives callers empty arguments instead of null, so accessors return null fields rather
		// than failing.
		if (args == null) {
			args = new DocumentWizardArguments();
		}
		return args;
	}

	private TrackerClientData getTrackerClientData() {
		TrackerClientManager clientManager = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager();
		SourceForgeSite ctfSite = getContextSite().getSourceForgeSite();
		TrackerSoapClient soapClient = clientManager.getClient(ctfSite.getConnectionUrl());
		// Null when no client is registered for that URL, which sends findUsers to the SOAP path.
		return soapClient == null ? null : soapClient.getRepositoryData();
	}
	
	public static boolean isNullOrEmpty(String str) {
		if (str == null || str.length() == 0) {
			return true;
		}
		return false;
	}
}
