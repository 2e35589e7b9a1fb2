/*
 * Holds one kanban board's settings (project, version, id, the trackers shown and the states that
 * group tracker statuses into columns) and writes arrays of them to an XML string. Equality,
 * hashing, ordering and toString all rest on the id alone, while originalId keeps the first id
 * assigned. A cached list of tracker ids speeds isKanbanTracker; only addTracker, removeTracker
 * and setTrackers clear that cache, so tracker changes should go through them. isUnmapped walks
 * the states to see whether any column claims an artifact's tracker and status, and toXml emits
 * the same trackers and states as nested elements.
 */
package com.galroto.ee.kanbanboard;

import com.galroto.ee.editor.IBoardConfiguration;
import com.galroto.ee.model.Artifact;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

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

public class KanbanBoardConfiguration implements IBoardConfiguration, Comparable<KanbanBoardConfiguration> {
	
	private String projectId;
	private int version;
	private String id;
    private List<KanbanBoardTracker> trackers = new ArrayList<KanbanBoardTracker>();
    private List<KanbanBoardState> states = new ArrayList<KanbanBoardState>();
    /**
     * Tracker ids in list order, built on demand by isKanbanTracker; null means it must be
     * rebuilt.
     */
    private List<String> trackerIds;
    /**
     * The first id given through setId, unless setOriginalId replaces it.
     */
    private String originalId;
    
	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
		// Only the first non-null id is kept: setId("a") then setId("b") leaves getId() "b" and
		// getOriginalId() "a".
		if (originalId == null) {
			originalId = id;
		}
	}

	public String getOriginalId() {
		// Falls back to the current id when none is recorded, for example after
		// setOriginalId(null).
		if (originalId == null) {
			return id;
		} else {
			return originalId;
		}
	}

	public void setOriginalId(String originalId) {
		this.originalId = originalId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

    public void addTracker(KanbanBoardTracker tracker) {
	    // Duplicates are judged by the tracker's equals; the id cache is cleared only when the
	    // list really grows.
	    if (!trackers.contains(tracker)) {
	       trackers.add(tracker);
	       trackerIds = null;
	    }
	}

	public void removeTracker(KanbanBoardTracker tracker) {
	   trackers.remove(tracker);
	   trackerIds = null;
	}

	public void addState(KanbanBoardState state) {
	    // States keep no cache, since isUnmapped reads this list directly on each call.
	    if (!states.contains(state)) {
	       states.add(state);
	    }
	}

	public void removeState(KanbanBoardState state) {
	   states.remove(state);
	}

	public List<KanbanBoardTracker> getTrackers() {
		return trackers;
	}
	
	public List<KanbanBoardState> getStates() {
		return states;
	}
	
	public void setTrackers(List<KanbanBoardTracker> trackers) {
		// The given list is stored as is, not copied; the cache is cleared because its ids may
		// differ.
		this.trackers = trackers;
		this.trackerIds = null;
	}

	public void setStates(List<KanbanBoardState> states) {
		this.states = states;
	}
	
	public boolean isKanbanTracker(String trackerId) {
		// Rebuilds the cache on the first call after a change; with trackers "t1" and "t2", "t2"
		// gives true and "t3" false.
		if (trackerIds == null) {
			trackerIds = new ArrayList<String>();
			for (KanbanBoardTracker tracker : trackers) {
				trackerIds.add(tracker.getTrackerId());
			}
		}
		return trackerIds.contains(trackerId);
	}
	
	/**
	 * Returns false as soon as any state maps the artifact's tracker to a status list holding its
	 * status. Example: a state mapping "t1" to ["Open"] makes a t1/Open artifact mapped (false)
	 * and t1/Closed unmapped (true); with no states every artifact is unmapped.
	 */
	public boolean isUnmapped(Artifact artifact) {
		for (KanbanBoardState state : states) {
			// The cast requires the tracker map's values to be KanbanBoardStateTracker instances.
			KanbanBoardStateTracker stateTracker = (KanbanBoardStateTracker) state.getTrackerMap().get(artifact.getTrackerId());
			if (stateTracker != null) {
				List<String> statuses = stateTracker.getStatuses();
				if (statuses != null && statuses.contains(artifact.getStatus())) {
					return false;
				}
			}
		}
		return true;
	}
	
	public int compareTo(KanbanBoardConfiguration compareTo) {
        // Orders by id; a null id on either side throws NullPointerException.
        return id.compareTo(compareTo.getId());
	}
	
	public boolean equals(Object compareTo) {
		// Matches hashCode and compareTo by comparing ids only.
		if (compareTo instanceof KanbanBoardConfiguration) {
			return id.equals(((KanbanBoardConfiguration)compareTo).getId());
		} else {
			// Another type, or null, can never be this instance, so this yields false.
			return super.equals(compareTo);
		}
	}
	
	public int hashCode() {
		return id.hashCode();
	}
	
	public String toString() {
		return id;
	}
	
	/**
	 * The lists are new, so adding or removing items on the clone leaves the source alone, but the
	 * trackers and states inside are shared. setId makes the clone's originalId its current id: a
	 * source renamed from "a" to "b" gives a clone whose getOriginalId() is "b".
	 */
	public KanbanBoardConfiguration clone() {
	   KanbanBoardConfiguration clone = new KanbanBoardConfiguration();
	   clone.setId(getId());
	   clone.setProjectId(getProjectId());
	   clone.setStates(new ArrayList<KanbanBoardState>(getStates()));
	   clone.setTrackers(new ArrayList<KanbanBoardTracker>(getTrackers()));
	   clone.setVersion(getVersion());
	   return clone;
	}

	// Kanban board configuration version
	public static final int CURRENT_VERSION = 0;

	// XML markup for kanban board configurations
	public static final String KANBAN_BOARD_CONFIGURATIONS = "KanbanBoardConfigurations";
	public static final String CONFIG_VERSION = "ConfigVersion";
	public static final String CONFIGURATION = "Configuration";
	public static final String ID = "id";
	public static final String TRACKERS = "Trackers";
	public static final String TRACKER = "Tracker";
	public static final String TRACKER_ID = "TrackerId";
	public static final String SIZE_FIELD = "SizeField";
	public static final String POINTS = "points";
	public static final String CARD_MODE_FIELDS = "CardModeFields";
	public static final String STATES = "States";
	public static final String STATE = "State";
	public static final String LABEL = "Label";
	public static final String DESCRIPTION = "Description";
	public static final String CONSTRAINTS = "Constraints";
	public static final String CONSTRAINT = "Constraint";
	public static final String CONSTRAINS_BY = "ConstrainsBy";
	public static final String MINIMUM = "Minimum";
	public static final String MAXIMUM = "Maximum";
	public static final String STATUSES = "Statuses";
	public static final String STATUS = "Status";

	/**
	 * Builds a DOM tree with root KanbanBoardConfigurations holding one Configuration per entry,
	 * each carrying an id attribute and ConfigVersion, Trackers and States children, then
	 * serializes it to text.
	 */
	public static String toXml(KanbanBoardConfiguration[] configurations) throws ParserConfigurationException,
			TransformerException {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document document = builder.newDocument();
		Element kanbanBoardConfigurations = document.createElement(KANBAN_BOARD_CONFIGURATIONS);
		for (KanbanBoardConfiguration configuration : configurations) {
			Element kanbanBoardConfig = document.createElement(CONFIGURATION);
			// The configuration's id must be set here, as it becomes the attribute value.
			kanbanBoardConfig.setAttribute(ID, configuration.getId());
			Element configVersion = document.createElement(CONFIG_VERSION);
			configVersion.setTextContent(Integer.toString(configuration.getVersion()));
			kanbanBoardConfig.appendChild(configVersion);
			Element trackers = document.createElement(TRACKERS);
			for (KanbanBoardTracker tracker : configuration.getTrackers()) {
				Element trackerElement = document.createElement(TRACKER);
				trackerElement.setAttribute(ID, tracker.getTrackerId());
				Element sizeField = document.createElement(SIZE_FIELD);
				// Every tracker gets the literal size field "points", whatever the tracker holds,
				// plus an empty CardModeFields element.
				sizeField.setTextContent(POINTS);
				trackerElement.appendChild(sizeField);
				Element cardModeFields = document.createElement(CARD_MODE_FIELDS);
				trackerElement.appendChild(cardModeFields);
				trackers.appendChild(trackerElement);
			}
			kanbanBoardConfig.appendChild(trackers);
			Element states = document.createElement(STATES);
			for (KanbanBoardState state : configuration.getStates()) {
				Element stateElement = document.createElement(STATE);
				stateElement.setAttribute(ID, state.getId());
				Element label = document.createElement(LABEL);
				label.setTextContent(state.getLabel());
				stateElement.appendChild(label);
				Element description = document.createElement(DESCRIPTION);
				description.setTextContent(state.getDescription());
				stateElement.appendChild(description);
				Element constraints = document.createElement(CONSTRAINTS);
				// Each constraint is written with its ConstrainsBy text and its Minimum and
				// Maximum as decimal numbers.
				for (KanbanBoardConstraint constraint : state.getConstraints()) {
					Element constraintElement = document.createElement(CONSTRAINT);
					Element constrainsBy = document.createElement(CONSTRAINS_BY);
					constrainsBy.setTextContent(constraint.getConstrainsBy());
					constraintElement.appendChild(constrainsBy);
					Element minimum = document.createElement(MINIMUM);
					minimum.setTextContent(Integer.toString(constraint.getMinimum()));
					constraintElement.appendChild(minimum);
					Element maximum = document.createElement(MAXIMUM);
					maximum.setTextContent(Integer.toString(constraint.getMaximum()));
					constraintElement.appendChild(maximum);
					constraints.appendChild(constraintElement);
				}
				stateElement.appendChild(constraints);
				// State trackers reuse the Trackers and Tracker element names, but carry the id as
				// a TrackerId child rather than an attribute.
				Element stateTrackers = document.createElement(TRACKERS);
				for (KanbanBoardStateTracker stateTracker : state.getTrackers()) {
					Element stateTrackerElement = document.createElement(TRACKER);
					Element trackerId = document.createElement(TRACKER_ID);
					trackerId.setTextContent(stateTracker.getTrackerId());
					stateTrackerElement.appendChild(trackerId);
					Element statuses = document.createElement(STATUSES);
					// The status list must be non-null here, unlike in isUnmapped, which checks
					// for null.
					for (String status : stateTracker.getStatuses()) {
						Element statusElement = document.createElement(STATUS);
						statusElement.setTextContent(status);
						statuses.appendChild(statusElement);
					}
					stateTrackerElement.appendChild(statuses);
					stateTrackers.appendChild(stateTrackerElement);
				}
				stateElement.appendChild(stateTrackers);
				states.appendChild(stateElement);
			}
			kanbanBoardConfig.appendChild(states);
			kanbanBoardConfigurations.appendChild(kanbanBoardConfig);
		}
		// The root is attached after it is filled; an empty array yields just an empty root
		// element.
		document.appendChild(kanbanBoardConfigurations);
		Source source = new DOMSource(document);
		StringWriter stringWriter = new StringWriter();
		Result result = new StreamResult(stringWriter);
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer();
		// No indenting is requested, so the output layout is the transformer's default, declared
		// as UTF-8.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(source, result);
		// The whole document comes back as one string, since the writer holds the full output.
		return stringWriter.getBuffer().toString();
	}
}
