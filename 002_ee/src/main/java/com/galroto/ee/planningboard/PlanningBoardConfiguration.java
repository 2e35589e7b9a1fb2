/*
 * Holds one planning board's settings and decides which artifacts and trackers that board
 * includes. The settings are tracker entries (size field, owner field and card mode fields),
 * planning folder and team field lists, the selected users or an all-project-users flag, and board
 * properties. Tracker and user lookups read from caches that are built on first use from the
 * trackers and users lists. setUsers resets the user caches and clearTrackers resets the tracker
 * caches. The static toXml writes an array of configurations as one XML string, and two static
 * helpers convert between system field ids and display labels.
 */
package com.galroto.ee.planningboard;

import com.galroto.ee.editor.IBoardConfiguration;
import com.galroto.ee.editor.PlanningBoardEditor;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.tracker.core.common.model.Tracker;
import com.galroto.ee.tracker.core.common.model.User;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PlanningBoardConfiguration implements IBoardConfiguration, Comparable<PlanningBoardConfiguration> {
	private String projectId;
	private int version;
	private String id;
	private String description;
	/**
	 * Source list for getTracker, getFieldsForTracker, includeTracker and the three tracker caches
	 * below.
	 */
	private List<PlanningBoardTracker> trackers = new ArrayList<PlanningBoardTracker>();
	private List<String> planningFolderFields = new ArrayList<String>();
	private List<String> teamFields = new ArrayList<String>();
	/**
	 * When true, includeArtifact accepts every artifact without looking at the users list.
	 */
	private boolean allProjectUsers;
	private List<PlanningBoardUser> users = new ArrayList<PlanningBoardUser>();
	/**
	 * Cache built from users on first use; null means not yet built. setUsers sets it back to
	 * null.
	 */
	private List<String> userNames;
	private List<String> userIds;
	/**
	 * This field and the two maps below are caches built from trackers on first lookup.
	 * clearTrackers sets all three back to null.
	 */
	private List<String> trackerIds;
	private Map<String,String> trackerSizeMap;
	private Map<String,String> trackerOwnerMap;
	/**
	 * May be null, in which case isAllTrackers reports false.
	 */
	private PlanningBoardProperties planningBoardProperties;
	/**
	 * Keeps the first id ever set, so renames can still be traced; for example setId("A") then
	 * setId("B") leaves originalId "A".
	 */
	private String originalId;
	
	// Properties
	public String getProjectId() {
		return this.projectId;
	}
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	@Override
	public String getId() {
		return this.id;
	}
	/**
	 * Only the first non-null id is recorded as the original; later calls change id alone unless
	 * setOriginalId is used.
	 */
	public void setId(String id) {
		this.id = id;
		if (this.originalId == null) {
			this.originalId = id;
		}
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public String getDescription() {
		return this.description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public PlanningBoardProperties getPlanningBoardProperties() {
		return planningBoardProperties;
	}
	public void setPlanningBoardProperties(PlanningBoardProperties planningBoardProperties) {
		this.planningBoardProperties = planningBoardProperties;
	}

	/**
	 * True only when properties are present and carry the all-trackers flag, so a configuration
	 * without properties is limited to its listed trackers.
	 */
	public boolean isAllTrackers() {
		if (planningBoardProperties != null && planningBoardProperties.isAllTrackers()) {
			return true;
		} 
		
		return false;
	}
	
	public List<PlanningBoardTracker> getTrackers() {
		return this.trackers;
	}
	/**
	 * Linear scan that returns the first tracker whose id matches, or null when none does.
	 */
	public PlanningBoardTracker getTracker(String trackerId) {
		for (PlanningBoardTracker tracker : this.getTrackers()) {
			if (tracker.getTrackerId().equals(trackerId)) {
				return tracker;
			}
		}
		return null;
	}
	
	public void setTrackers(List<PlanningBoardTracker> trackers) {
		this.trackers = trackers;
	}
	public List<String> getPlanningFolderFields() {
		return this.planningFolderFields;
	}
	public void setPlanningFolderFields(List<String> planningFolderFields) {
		this.planningFolderFields = planningFolderFields;
	}
	public List<String> getTeamFields() {
		return this.teamFields;
	}
	public void setTeamFields(List<String> teamFields) {
		this.teamFields = teamFields;
	}
	public void addPlanningFolderField(String field) {
		this.planningFolderFields.add(field);
	}
	public void removePlanningFolderField(String field) {
		this.planningFolderFields.remove(field);
	}
	public void clearPlanningFolderFields() {
		this.planningFolderFields.clear();
	}
	public void addTeamField(String field) {
		this.teamFields.add(field);
	}
	public void removeTeamField(String field) {
		this.teamFields.remove(field);
	}
	public void clearTeamFields() {
		this.teamFields.clear();
	}
	public boolean isPlanningFolderField(String field) {
		return this.planningFolderFields.contains(field);
	}
	public boolean isTeamField(String field) {
		return this.teamFields.contains(field);
	}
	public boolean isAllProjectUsers() {
		return this.allProjectUsers;
	}
	public void setAllProjectUsers(boolean allProjectUsers) {
		this.allProjectUsers = allProjectUsers;
	}
	/**
	 * Returns the list of users, which may include PlanningBoardUser.UNASSIGNED_USER.
	 */
	public List<PlanningBoardUser> getUsers() {
		return this.users;
	}
	/**
	 * Clears both user caches so the next getUserNames or getUserIds call rebuilds them from the
	 * new list.
	 */
	public void setUsers(List<PlanningBoardUser> users) {
		this.users = users;
		this.userNames = null;
		this.userIds = null;
	}
	
	/**
	 * Returns a list of card mode field ids if the configuration contains
	 * the tracker, or null if not.
	 */
	public String[] getFieldsForTracker(String trackerId) {
		// Stays null unless a matching tracker is found, which lets callers tell an absent tracker
		// (null) from one with no card fields (empty array).
		String[] result = null;
		
		for (PlanningBoardTracker tracker : this.trackers) {
			if (tracker.getTrackerId().equals(trackerId)) {
				List<String> cardModeFields = tracker.getCardModeFields();
				result = new String[cardModeFields.size()];
				// Copies into a new array, so changes to the returned array do not reach the
				// tracker's own list.
				cardModeFields.toArray(result);
				break;
			}
		}
		
		return result;
	}
	
	// Public methods	
	public void addUser(PlanningBoardUser user) {
		this.users.add(user);
	}
	public void removeUser(PlanningBoardUser user) {
		this.users.remove(user);
	}
	public void clearUsers() {
		this.users.clear();
	}
	public void addTracker(PlanningBoardTracker tracker) {
		this.trackers.add(tracker);
	}
	public void removeTracker(PlanningBoardTracker tracker) {
		this.trackers.remove(tracker);		
	}
	public void clearTrackers() {
		// The tracker caches are dropped together with the list, so later lookups rebuild them
		// from whatever trackers are added next.
		this.trackers.clear();
		this.trackerIds = null;
		this.trackerSizeMap = null;
		this.trackerOwnerMap = null;
	}
	public boolean isPlanningBoardTracker(String trackerId) {
		// Built once from the trackers present at the first call; it is rebuilt only after
		// clearTrackers resets it.
		if (this.trackerIds == null) {
			this.trackerIds = new ArrayList<String>();
			for (PlanningBoardTracker tracker : this.trackers) {
				this.trackerIds.add(tracker.getTrackerId());
			}
		}
		return this.trackerIds.contains(trackerId);
	}
	public String getSizeField(String trackerId) {
		// Filled with one entry per tracker on the first call. If two trackers share an id, the
		// later one's size field wins. An unknown id returns null.
		if (this.trackerSizeMap == null) {
			this.trackerSizeMap = new HashMap<String, String>();
			for (PlanningBoardTracker tracker : this.trackers) {
				this.trackerSizeMap.put(tracker.getTrackerId(), tracker.getSizeField());
			}
		}
		return this.trackerSizeMap.get(trackerId);
	}
	public String getOwnerField(String trackerId) {
		// Same lazy build as the size-field map, keyed by tracker id with each tracker's owner
		// field as the value.
		if (this.trackerOwnerMap == null) {
			this.trackerOwnerMap = new HashMap<String, String>();
			for (PlanningBoardTracker tracker : this.trackers) {
				this.trackerOwnerMap.put(tracker.getTrackerId(), tracker.getOwnerField());
			}
		}
		return this.trackerOwnerMap.get(trackerId);
	}
	public String getOriginalId() {
		// Falls back to the current id when no original was recorded, for example after
		// setOriginalId(null).
		if (this.originalId == null) {
			return this.id;
		}
		return originalId;
	}
	public void setOriginalId(String originalId) {
		this.originalId = originalId;
	}
	/**
	 * Checks run in order: the all-project-users flag, then the unassigned cases, then a lookup of
	 * the assignee through the editor, then a plain name match.
	 */
	public boolean includeArtifact(PlanningBoardEditor planningBoardEditor, Artifact artifact) {
		if (this.allProjectUsers) {
			return true;
		}
		
		// A null, blank or whitespace-only assignee, the literal "No user", or UNASSIGNED
		// ("nobody") all count as unassigned. For example, "  " trims to length 0 and takes this
		// branch.
		if (artifact.getAssignedTo() == null || 
				artifact.getAssignedTo().trim().length() == 0 || 
				artifact.getAssignedTo().equals("No user") ||
				artifact.getAssignedTo().equals(UNASSIGNED)) {
			// Unassigned artifacts show only if the special unassigned user was added to the users
			// list.
			return this.users.contains(PlanningBoardUser.UNASSIGNED_USER);
		} else {
			// Resolves the stored assignee through the editor. The resolved user's user name is
			// then compared with the configured user ids.
			User user = planningBoardEditor.getUser(artifact.getAssignedTo());
			if (user != null && this.getUserIds().contains(user.getUserName())) {
				return true;
			} else {
				// Used when the editor finds no user or its user name is not among the ids. The
				// raw assignee string is compared with the configured display names.
				return this.getUserNames().contains(artifact.getAssignedTo());
			}
		}
	}
	public boolean includeTracker(Tracker tracker) {
		// The all-trackers property overrides the tracker list.
		if (this.isAllTrackers()) {
			return true;
		}
		
		// Scans the live list rather than the trackerIds cache, so it reflects trackers added
		// after that cache was built.
		for (PlanningBoardTracker planningBoardTracker : this.trackers) {
			if (tracker.getId().equals(planningBoardTracker.getTrackerId())) {
				return true;
			}
		}
		return false;
	}
	public List<String> getUserNames() {
		// Builds both caches in one pass and overwrites any userIds built earlier, so the two
		// lists stay aligned index by index. A null users list yields two empty lists.
		if (this.userNames == null) {
			this.userNames = new ArrayList<String>();
			this.userIds = new ArrayList<String>();
			if (this.users != null) {
				for (PlanningBoardUser user : this.users) {
					this.userNames.add(user.getName());
					this.userIds.add(user.getId());
				}
			}
		}
		return this.userNames;
	}
	public List<String> getUserIds() {
		// Builds only the id cache. A later getUserNames call rebuilds it again together with the
		// names.
		if (this.userIds == null) {
			this.userIds = new ArrayList<String>();
			if (this.users != null) {
				for (PlanningBoardUser user : this.users) {
					this.userIds.add(user.getId());
				}
			}
		}
		return this.userIds;
	}
	
	@Override
	public int compareTo(PlanningBoardConfiguration compareTo) {
		// Orders configurations by id using String.compareTo, so both ids must be non-null or a
		// NullPointerException is thrown.
		return this.id.compareTo(compareTo.getId());
	}
	
	@Override
	public PlanningBoardConfiguration clone() {
		// Starts from a fresh object, so every cache in the clone is null and is rebuilt from the
		// copied lists.
		PlanningBoardConfiguration clone = new PlanningBoardConfiguration();
		clone.setAllProjectUsers(this.isAllProjectUsers());
		clone.setDescription(this.getDescription());
		// Because the clone is new, this call also makes the clone's originalId equal to the
		// current id. A source with originalId "A" and id "B" gives a clone with originalId "B".
		clone.setId(this.getId());
		clone.setPlanningFolderFields(copyList(this.getPlanningFolderFields()));
		clone.setTeamFields(copyList(this.getTeamFields()));
		clone.setProjectId(this.getProjectId());
		// The properties object is shared with the clone, not copied.
		clone.setPlanningBoardProperties(this.getPlanningBoardProperties());
		// The lists are new ArrayLists, but they hold the same tracker and user objects as the
		// source.
		clone.setTrackers(copyList(this.getTrackers()));
		clone.setUsers(copyList(this.getUsers()));
		clone.setVersion(this.getVersion());
		return clone;
	}
	
	private static <T> List<T> copyList(List<T> list) {
		// Keeps null as null rather than turning it into an empty list.
		return list == null ? null : new ArrayList<T>(list);
	}
	
	/**
	 * Written as the version attribute of the root element by toXml.
	 */
	public static final int CURRENT_VERSION = 1;
	
	/**
	 * Element and attribute names used by the XML produced in toXml.
	 */
	public static final String PLANNING_BOARD_CONFIGURATIONS = "PlanningBoardConfigurations";
	public static final String VERSION = "version";
	public static final String PLANNING_BOARD_CONFIG = "PlanningBoardConfig";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "Description";
	public static final String TRACKERS = "Trackers";
	public static final String TRACKER = "Tracker";
	public static final String SIZE_FIELD = "SizeField";
	public static final String OWNER_FIELD = "OwnerField";
	public static final String CARD_MODE_FIELDS = "CardModeFields";
	public static final String FIELD = "Field";
	public static final String PLANNING_FOLDER_FIELDS = "PlanningFolderFields";
	public static final String TEAM_FIELDS = "TeamFields";
	public static final String USERS = "Users";
	public static final String ALL_PROJECT_USERS = "allProjectUsers";
	public static final String USER = "User";
	public static final String PROPERTIES = "Properties";
	public static final String PROPERTY = "Property";
	public static final String VALUE = "Value";
	public static final String ALL_TRACKERS = "alltrackers";
	/**
	 * Assignee value that includeArtifact treats as unassigned.
	 */
	public static final String UNASSIGNED = "nobody";

	
	// Converting to XML
	public static String toXml(PlanningBoardConfiguration[] configs) throws ParserConfigurationException, TransformerException {		
		// Builds a DOM with one root element marked with CURRENT_VERSION and one config element
		// per array entry, then writes it to a string. An empty array produces only the root
		// element. Each config's description, project id and version are not written.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();

		Element planningBoardConfigurations = doc.createElement(PLANNING_BOARD_CONFIGURATIONS);
		planningBoardConfigurations.setAttribute(VERSION, Integer.toString(CURRENT_VERSION));
		
		for (PlanningBoardConfiguration config : configs) {
			Element planningBoardConfig = doc.createElement(PLANNING_BOARD_CONFIG);	
			planningBoardConfig.setAttribute(ID, config.getId());
			
			//Properties
			Element planningBoardProperties = doc.createElement(PROPERTIES);
			// The all-trackers flag is the only property written. Its value comes from
			// isAllTrackers, so a config with no properties object writes "false".
			Element allTrackersProperty = doc.createElement(PROPERTY);
			allTrackersProperty.setAttribute(ID, ALL_TRACKERS);
			Element allTrackersValue = doc.createElement(VALUE);
			allTrackersValue.setTextContent(Boolean.toString(config.isAllTrackers()));
			allTrackersProperty.appendChild(allTrackersValue);
			planningBoardProperties.appendChild(allTrackersProperty);
			planningBoardConfig.appendChild(planningBoardProperties);
			
			Element trackers = doc.createElement(TRACKERS);	
			// Each tracker element carries its id as an attribute, its size and owner fields as
			// text elements, and one Field element per card mode field id.
			for (PlanningBoardTracker tracker : config.getTrackers()) {
				Element trackerElement = doc.createElement(TRACKER);	
				trackerElement.setAttribute(ID, tracker.getTrackerId());
				
				Element sizeField = doc.createElement(SIZE_FIELD);	
				sizeField.setTextContent(tracker.getSizeField());
				trackerElement.appendChild(sizeField);

				Element ownerField = doc.createElement(OWNER_FIELD);	
				ownerField.setTextContent(tracker.getOwnerField());
				trackerElement.appendChild(ownerField);
				
				Element cardModeFields = doc.createElement(CARD_MODE_FIELDS);	
				for (String fieldId : tracker.getCardModeFields()) {
					Element field = doc.createElement(FIELD);
					field.setAttribute(ID, fieldId);
					cardModeFields.appendChild(field);					
				}
				trackerElement.appendChild(cardModeFields);
				
				trackers.appendChild(trackerElement);
			}
			planningBoardConfig.appendChild(trackers);
			
			Element planningFolderFields = doc.createElement(PLANNING_FOLDER_FIELDS);	
			// Planning folder and team fields share the same shape: a container holding one Field
			// element per id, with the id stored as an attribute.
			for (String fieldId : config.getPlanningFolderFields()) {
				Element field = doc.createElement(FIELD);
				field.setAttribute(ID, fieldId);
				planningFolderFields.appendChild(field);
			}
			planningBoardConfig.appendChild(planningFolderFields);

			Element teamFields = doc.createElement(TEAM_FIELDS);	
			for (String fieldId : config.getTeamFields()) {
				Element field = doc.createElement(FIELD);
				field.setAttribute(ID, fieldId);
				teamFields.appendChild(field);
			}
			planningBoardConfig.appendChild(teamFields);
			
			Element users = doc.createElement(USERS);
			// The all-project-users flag is written even when users are also listed, so a reader
			// gets both the flag and the explicit selection.
			users.setAttribute(ALL_PROJECT_USERS, Boolean.toString(config.isAllProjectUsers()));	
			if (config.getUsers() != null) {
				for (PlanningBoardUser userObject : config.getUsers()) {
					Element user = doc.createElement(USER);
					user.setAttribute(ID, userObject.getId());
					// Each user element stores the id as an attribute and the display name as text
					// content.
					user.setTextContent(userObject.getName());
					users.appendChild(user);
				}
			}			
			planningBoardConfig.appendChild(users);
			planningBoardConfigurations.appendChild(planningBoardConfig);
		}
		
		doc.appendChild(planningBoardConfigurations);
		
		Source source = new DOMSource(doc);
		StringWriter w = new StringWriter();
		Result result = new StreamResult(w);
		 
		TransformerFactory tf = TransformerFactory.newInstance();
		// A transformer created without a stylesheet copies the DOM unchanged into the writer.
		// Only the declared output encoding is set.
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		
		transformer.transform(source, result);
		
		return w.getBuffer().toString();
	}
	
	/**
	 * Maps the system field ids handled here to their display labels; for example "points" gives
	 * "Story Points". Any other id is returned unchanged, and the comparisons are case-sensitive.
	 */
	public static String getFriendlyFieldName(String fieldId) {
		if (fieldId.equals("group")) {
			return "Group";
		} else if (fieldId.equals("status")) {
			return "Status";
		} else if (fieldId.equals("category")) {
			return "Category";
		} else if (fieldId.equals("priority")) {
			return "Priority";
		} else if (fieldId.equals("assignedTo")) {
			return "Assigned To";
		} else if (fieldId.equals("estimatedEffort")) {
			return "Estimated Effort";
		} else if (fieldId.equals("actualEffort")) {
			return "Actual Effort";
		} else if (fieldId.equals("remainingEffort")) {
			return "Remaining Effort";
		} else if (fieldId.equals("planningFolder")) {
			return "Planning Folder";
		} else if (fieldId.equals("points")) {
			return "Story Points";
		} else if (fieldId.equals("rank")) {
			return "Rank";
		} else if (fieldId.equals("customer")) {
			return "Customer";
		} else if (fieldId.equals("reportedInRelease")) {
			return "Reported in Release";
		} else if (fieldId.equals("resolvedInRelease")) {
			return "Resolved in Release";
		} else if (fieldId.equals("autosumming")) {
			return "Calculate Effort";
		} else if (fieldId.equals("autoSummingPoints")) {
			return "Calculate Points";
		} else if (fieldId.equals("team")) {
			return "Team";
		} else {
			return fieldId;
		}
	}

	/**
	 * Reverse of getFriendlyFieldName over the same label set, so each of the known ids
	 * round-trips; for example "Calculate Effort" gives "autosumming". Any unmatched text,
	 * including a system id itself, is returned unchanged.
	 */
	public static String getSystemFieldName(String friendlyName) {
		if (friendlyName.equals("Group")) {
			return "group";
		} else if (friendlyName.equals("Status")) {
			return "status";
		} else if (friendlyName.equals("Category")) {
			return "category";
		} else if (friendlyName.equals("Customer")) {
			return "customer";
		} else if (friendlyName.equals("Reported in Release")) {
			return "reportedInRelease";
		} else if (friendlyName.equals("Resolved in Release")) {
			return "resolvedInRelease";
		} else if (friendlyName.equals("Calculate Effort")) {
			return "autosumming";
		} else if (friendlyName.equals("Team")) {
			return "team";
		} else if (friendlyName.equals("Calculate Points")) {
			return "autoSummingPoints";
		} else if (friendlyName.equals("Priority")) {
			return "priority";
		} else if (friendlyName.equals("Assigned To")) {
			return "assignedTo";
		} else if (friendlyName.equals("Estimated Effort")) {
			return "estimatedEffort";
		} else if (friendlyName.equals("Actual Effort")) {
			return "actualEffort";
		} else if (friendlyName.equals("Remaining Effort")) {
			return "remainingEffort";
		} else if (friendlyName.equals("Planning Folder")) {
			return "planningFolder";
		} else if (friendlyName.equals("Story Points")) {
			return "points";
		} else if (friendlyName.equals("Rank")) {
			return "rank";
		} else {
			return friendlyName;
		}
	}
}
