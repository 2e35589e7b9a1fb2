/*
 * Holds one task board configuration and writes a set of them as XML. Story trackers are found by
 * tracker id with a linear scan over the list, so when ids repeat the first entry wins. Clone
 * gives a new object with its own lists and status array, but the tracker and template objects in
 * them are shared with the original. toXml turns each configuration into one TaskBoardConfig
 * element under a root tagged with CURRENT_VERSION and returns the serialized text. The project
 * id, version and namespace id stay in memory and are not written.
 */
package com.galroto.ee.taskboard;

import com.galroto.ee.editor.IBoardConfiguration;
import com.galroto.ee.model.Artifact;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration of a task board: the trackers holding the stories (with their
 * size fields), the tracker holding the tasks, the task statuses shown as
 * columns, the task effort field and the story templates. The configurations
 * of a project are kept on the server as XML (see {@link #toXml}) in the
 * integration data namespace {@link #getNameSpaceId()}.
 */
public class TaskBoardConfiguration implements IBoardConfiguration,
		Comparable<TaskBoardConfiguration> {

	private String projectId;
	/**
	 * Not serialized; toXml always writes CURRENT_VERSION on the root instead.
	 */
	private int version;
	private String id;
	private String originalId;
	private String nameSpaceId;
	private String tasksTrackerId;
	/**
	 * Starts as an empty array so a new configuration can be cloned and written, giving an empty
	 * TasksStatuses element.
	 */
	private String[] tasksStatuses = new String[0];
	private String taskEffortField;
	/**
	 * The getter returns this live list, so changes made through it affect lookups and what toXml
	 * writes; the list order is the order of the StoryTracker elements.
	 */
	private List<TaskBoardStoryTracker> storyTrackers = new ArrayList<TaskBoardStoryTracker>();
	private List<TaskBoardStoryTemplate> storyTemplates = new ArrayList<TaskBoardStoryTemplate>();

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the id the configuration had when it was read from the server,
	 *         so that a renamed configuration can be matched.
	 */
	public String getOriginalId() {
		return originalId;
	}

	public void setOriginalId(String originalId) {
		this.originalId = originalId;
	}

	public String getNameSpaceId() {
		return nameSpaceId;
	}

	public void setNameSpaceId(String nameSpaceId) {
		this.nameSpaceId = nameSpaceId;
	}

	public String getTasksTrackerId() {
		return tasksTrackerId;
	}

	public void setTasksTrackerId(String tasksTrackerId) {
		this.tasksTrackerId = tasksTrackerId;
	}

	/**
	 * @return the task statuses shown as the columns of the board, in order
	 */
	public String[] getTasksStatuses() {
		return tasksStatuses;
	}

	/**
	 * Stores the caller's array itself, so later changes to that array show up here; only clone
	 * makes a copy.
	 */
	public void setTasksStatuses(String[] tasksStatuses) {
		this.tasksStatuses = tasksStatuses;
	}

	public String getTaskEffortField() {
		return taskEffortField;
	}

	public void setTaskEffortField(String taskEffortField) {
		this.taskEffortField = taskEffortField;
	}

	public List<TaskBoardStoryTracker> getStoryTrackers() {
		return storyTrackers;
	}

	public void addStoryTracker(TaskBoardStoryTracker storyTracker) {
		storyTrackers.add(storyTracker);
	}

	public void clearStoryTrackers() {
		storyTrackers.clear();
	}

	/**
	 * True when at least one story tracker has exactly this id; a null id matches none, because
	 * equals with null is false.
	 */
	public boolean isStoryTracker(String trackerId) {
		return getStoryTracker(trackerId) != null;
	}

	/**
	 * @return the field that holds the size of the stories of the tracker, or
	 *         null if the tracker holds no stories
	 */
	public String getStorySizeField(String trackerId) {
		// Example: with trackers A (size field points) and B (size field effort), asking for B
		// gives effort, and asking for C finds no tracker and gives null.
		TaskBoardStoryTracker storyTracker = getStoryTracker(trackerId);
		return storyTracker == null ? null : storyTracker.getStorySizeField();
	}

	private TaskBoardStoryTracker getStoryTracker(String trackerId) {
		for (TaskBoardStoryTracker storyTracker : storyTrackers) {
			// Case-sensitive match on the tracker id; the first matching entry is returned even if
			// later entries share the id.
			if (storyTracker.getTrackerId().equals(trackerId)) {
				return storyTracker;
			}
		}
		return null;
	}

	public List<TaskBoardStoryTemplate> getStoryTemplates() {
		return storyTemplates;
	}

	public void addStoryTemplate(TaskBoardStoryTemplate storyTemplate) {
		storyTemplates.add(storyTemplate);
	}

	public void clearStoryTemplates() {
		storyTemplates.clear();
	}

	public int compareTo(TaskBoardConfiguration compareTo) {
		// Orders by id with plain String ordering, which is case-sensitive: an id starting with an
		// upper-case S sorts before one starting with a lower-case b.
		return id.compareTo(compareTo.getId());
	}

	@Override
	public TaskBoardConfiguration clone() {
		// Built field by field on a new instance rather than through Object.clone, so only the
		// fields set below carry over.
		TaskBoardConfiguration clone = new TaskBoardConfiguration();
		clone.setProjectId(projectId);
		clone.setVersion(version);
		clone.setId(id);
		clone.setNameSpaceId(nameSpaceId);
		clone.setTasksTrackerId(tasksTrackerId);
		// The array is copied, so changing the clone's statuses leaves the original's columns
		// alone.
		clone.setTasksStatuses(tasksStatuses.clone());
		clone.setTaskEffortField(taskEffortField);
		// Trackers and templates are added by reference: the lists are new, but editing a
		// template's tasks through the clone also changes the original.
		for (TaskBoardStoryTracker storyTracker : storyTrackers) {
			clone.addStoryTracker(storyTracker);
		}
		for (TaskBoardStoryTemplate storyTemplate : storyTemplates) {
			clone.addStoryTemplate(storyTemplate);
		}
		return clone;
	}

	@Override
	public String toString() {
		return id;
	}

	/**
	 * Written as the version attribute of the root element by toXml.
	 */
	public static final int CURRENT_VERSION = 1;

	/**
	 * These names make up the stored XML format; renaming one changes what toXml produces.
	 */
	public static final String TASK_BOARD_CONFIGURATIONS = "TaskBoardConfigurations"; //$NON-NLS-1$
	public static final String VERSION = "version"; //$NON-NLS-1$
	public static final String TASK_BOARD_CONFIG = "TaskBoardConfig"; //$NON-NLS-1$
	/**
	 * The same id attribute name is used on TaskBoardConfig, StoryTracker and TasksTracker
	 * elements.
	 */
	public static final String ID = "id"; //$NON-NLS-1$
	public static final String STORY_TRACKERS = "StoryTrackers"; //$NON-NLS-1$
	public static final String STORY_TRACKER = "StoryTracker"; //$NON-NLS-1$
	public static final String SIZE_FIELD = "SizeField"; //$NON-NLS-1$
	public static final String TASKS_TRACKER = "TasksTracker"; //$NON-NLS-1$
	public static final String TASKS_STATUSES = "TasksStatuses"; //$NON-NLS-1$
	public static final String STATUS = "Status"; //$NON-NLS-1$
	public static final String TASK_EFFORT_FIELD = "TaskEffortField"; //$NON-NLS-1$
	public static final String STORY_TEMPLATES = "StoryTemplates"; //$NON-NLS-1$
	public static final String STORY_TEMPLATE = "StoryTemplate"; //$NON-NLS-1$
	public static final String NAME = "name"; //$NON-NLS-1$
	public static final String TASK = "Task"; //$NON-NLS-1$
	public static final String TITLE = "Title"; //$NON-NLS-1$
	public static final String DESCRIPTION = "Description"; //$NON-NLS-1$

	/**
	 * Converts the configurations of a project to the XML kept on the server.
	 */
	public static String toXml(TaskBoardConfiguration[] configurations)
			throws ParserConfigurationException, TransformerException {
		// A fresh empty DOM document is built on each call; nothing is cached between calls.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.newDocument();
		Element root = doc.createElement(TASK_BOARD_CONFIGURATIONS);
		root.setAttribute(VERSION, Integer.toString(CURRENT_VERSION));
		for (TaskBoardConfiguration configuration : configurations) {
			Element config = doc.createElement(TASK_BOARD_CONFIG);
			config.setAttribute(ID, configuration.getId());

			Element storyTrackers = doc.createElement(STORY_TRACKERS);
			for (TaskBoardStoryTracker storyTracker : configuration.getStoryTrackers()) {
				Element trackerElement = doc.createElement(STORY_TRACKER);
				trackerElement.setAttribute(ID, storyTracker.getTrackerId());
				Element sizeField = doc.createElement(SIZE_FIELD);
				// A null size field leaves the SizeField element empty, since DOM setTextContent
				// with null removes children and adds no text.
				sizeField.setTextContent(storyTracker.getStorySizeField());
				trackerElement.appendChild(sizeField);
				storyTrackers.appendChild(trackerElement);
			}
			// Each section is appended even when it is empty, so every TaskBoardConfig holds
			// StoryTrackers, TasksTracker, TasksStatuses, TaskEffortField and StoryTemplates in
			// that order.
			config.appendChild(storyTrackers);

			Element tasksTracker = doc.createElement(TASKS_TRACKER);
			tasksTracker.setAttribute(ID, configuration.getTasksTrackerId());
			config.appendChild(tasksTracker);

			Element statuses = doc.createElement(TASKS_STATUSES);
			// Statuses are written in array order, which is the column order. Example: statuses
			// Open and Done give two Status children, Open first.
			for (String status : configuration.getTasksStatuses()) {
				Element statusElement = doc.createElement(STATUS);
				statusElement.setTextContent(status);
				statuses.appendChild(statusElement);
			}
			config.appendChild(statuses);

			Element effortField = doc.createElement(TASK_EFFORT_FIELD);
			effortField.setTextContent(configuration.getTaskEffortField());
			config.appendChild(effortField);

			Element templates = doc.createElement(STORY_TEMPLATES);
			for (TaskBoardStoryTemplate storyTemplate : configuration.getStoryTemplates()) {
				Element templateElement = doc.createElement(STORY_TEMPLATE);
				templateElement.setAttribute(NAME, storyTemplate.getName());
				// Only the title and description of each template task are written; any other
				// values on those artifacts are dropped from the XML.
				for (Artifact task : storyTemplate.getTasks()) {
					Element taskElement = doc.createElement(TASK);
					Element title = doc.createElement(TITLE);
					title.setTextContent(task.getTitle());
					taskElement.appendChild(title);
					Element description = doc.createElement(DESCRIPTION);
					description.setTextContent(task.getDescription());
					taskElement.appendChild(description);
					templateElement.appendChild(taskElement);
				}
				templates.appendChild(templateElement);
			}
			config.appendChild(templates);
			root.appendChild(config);
		}
		doc.appendChild(root);

		StringWriter writer = new StringWriter();
		// An identity transformer copies the DOM unchanged; no indentation is requested, so the
		// elements come out with no added line breaks.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Writing into a StringWriter keeps the text as Java characters, so this setting only
		// shows up in the XML declaration.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}
}
