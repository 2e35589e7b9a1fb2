// Stand-in for the Mylyn task UI: the plug-in, holding Mylyn core's task model and the contributed connectors
package org.eclipse.mylyn.internal.tasks.ui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.internal.tasks.core.LocalRepositoryConnector;
import org.eclipse.mylyn.internal.tasks.core.RepositoryExternalizationParticipant;
import org.eclipse.mylyn.internal.tasks.core.RepositoryModel;
import org.eclipse.mylyn.internal.tasks.core.TaskActivityManager;
import org.eclipse.mylyn.internal.tasks.core.TaskList;
import org.eclipse.mylyn.internal.tasks.core.TaskRepositoryManager;
import org.eclipse.mylyn.internal.tasks.core.data.SynchronizationManger;
import org.eclipse.mylyn.internal.tasks.core.data.TaskDataManager;
import org.eclipse.mylyn.internal.tasks.core.data.TaskDataStore;
import org.eclipse.mylyn.internal.tasks.core.externalization.ExternalizationManager;
import org.eclipse.mylyn.internal.tasks.core.externalization.TaskListExternalizationParticipant;
import org.eclipse.mylyn.internal.tasks.core.externalization.TaskListExternalizer;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.AbstractRepositoryConnectorUi;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPageFactory;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Keeps the repositories, the task list and the task data of Mylyn's core
 * (saved in this bundle's state folder), and the connectors and task editor
 * page factories contributed through the extension points
 * <code>org.eclipse.mylyn.tasks.ui.repositories</code> and
 * <code>org.eclipse.mylyn.tasks.ui.editors</code>.
 */
public class TasksUiPlugin extends AbstractUIPlugin {

	public static final String ID_PLUGIN = "org.eclipse.mylyn.tasks.ui"; //$NON-NLS-1$

	private static final String EXTENSION_REPOSITORIES = ID_PLUGIN + ".repositories"; //$NON-NLS-1$

	private static final String EXTENSION_EDITORS = ID_PLUGIN + ".editors"; //$NON-NLS-1$

	private static final String ELEMENT_CONNECTOR_CORE = "connectorCore"; //$NON-NLS-1$

	private static final String ELEMENT_CONNECTOR_UI = "connectorUi"; //$NON-NLS-1$

	private static final String ELEMENT_PAGE_FACTORY = "pageFactory"; //$NON-NLS-1$

	private static final String ATTRIBUTE_CLASS = "class"; //$NON-NLS-1$

	private static TasksUiPlugin plugin;

	private static TaskRepositoryManager repositoryManager;

	private static TaskList taskList;

	private static RepositoryModel repositoryModel;

	private static ExternalizationManager externalizationManager;

	private static TaskDataManager taskDataManager;

	private static final Map<String, AbstractRepositoryConnectorUi> connectorUis = new HashMap<String, AbstractRepositoryConnectorUi>();

	private final List<AbstractTaskEditorPageFactory> taskEditorPageFactories = new ArrayList<AbstractTaskEditorPageFactory>();

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		initializeModel(getStateLocation().toFile());
		readRepositoryConnectors();
		readTaskEditorPageFactories();
		// repositories and tasks are read once their connectors are known
		loadModel();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		if (externalizationManager != null) {
			externalizationManager.stop();
		}
		plugin = null;
		super.stop(context);
	}

	public static TasksUiPlugin getDefault() {
		return plugin;
	}

	public static TaskRepositoryManager getRepositoryManager() {
		ensureModel();
		return repositoryManager;
	}

	public static TaskList getTaskList() {
		ensureModel();
		return taskList;
	}

	public static RepositoryModel getRepositoryModel() {
		ensureModel();
		return repositoryModel;
	}

	public static ExternalizationManager getExternalizationManager() {
		ensureModel();
		return externalizationManager;
	}

	public static TaskDataManager getTaskDataManager() {
		ensureModel();
		return taskDataManager;
	}

	public static AbstractRepositoryConnectorUi getConnectorUi(String connectorKind) {
		synchronized (connectorUis) {
			return connectorUis.get(connectorKind);
		}
	}

	public List<AbstractTaskEditorPageFactory> getTaskEditorPageFactories() {
		return Collections.unmodifiableList(taskEditorPageFactories);
	}

	/**
	 * Outside a running platform (plain unit tests) the model lives in a
	 * temporary folder and knows only the connectors that are added to it.
	 */
	private static synchronized void ensureModel() {
		// Mylyn's own plug-in builds its model only when it is started, and these getters give
		// null before that. This stub instead builds an empty model in a temporary folder on first
		// use, knowing only the local repository connector.
		if (repositoryManager == null) {
			try {
				initializeModel(Files.createTempDirectory("mylyn-tasks").toFile()); //$NON-NLS-1$
				loadModel();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static synchronized void initializeModel(File folder) {
		if (repositoryManager != null) {
			return;
		}
		TaskRepositoryManager manager = new TaskRepositoryManager();
		manager.initialize(Collections.emptyList());
		manager.addRepositoryConnector(new LocalRepositoryConnector());
		taskList = new TaskList();
		repositoryModel = new RepositoryModel(taskList, manager);
		TaskActivityManager activityManager = new TaskActivityManager(manager, taskList);

		externalizationManager = new ExternalizationManager(folder.getAbsolutePath());
		externalizationManager.addParticipant(new RepositoryExternalizationParticipant(externalizationManager, manager));
		TaskListExternalizer externalizer = new TaskListExternalizer(repositoryModel, manager);
		externalizer.initialize(Collections.emptyList());
		TaskListExternalizationParticipant taskListParticipant = new TaskListExternalizationParticipant(
				repositoryModel, taskList, externalizer, externalizationManager, manager);
		externalizationManager.addParticipant(taskListParticipant);
		taskList.addChangeListener(taskListParticipant);
		activityManager.addActivationListener(taskListParticipant);

		taskDataManager = new TaskDataManager(new TaskDataStore(manager), manager, taskList, activityManager,
				new SynchronizationManger(repositoryModel));
		taskDataManager.setDataPath(folder.getAbsolutePath());
		repositoryManager = manager;
	}

	private static void loadModel() {
		IStatus status = externalizationManager.load();
		if (status != null && !status.isOK()) {
			log(status);
		}
		if (repositoryManager.getRepository(LocalRepositoryConnector.CONNECTOR_KIND,
				LocalRepositoryConnector.REPOSITORY_URL) == null) {
			TaskRepository localRepository = new TaskRepository(LocalRepositoryConnector.CONNECTOR_KIND,
					LocalRepositoryConnector.REPOSITORY_URL);
			localRepository.setVersion(LocalRepositoryConnector.REPOSITORY_VERSION);
			repositoryManager.addRepository(localRepository);
		}
	}

	private void readRepositoryConnectors() {
		IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(EXTENSION_REPOSITORIES);
		if (point == null) {
			return;
		}
		IConfigurationElement[] elements = point.getConfigurationElements();
		// the connectors first: a connector UI may look its connector up
		for (IConfigurationElement element : elements) {
			if (ELEMENT_CONNECTOR_CORE.equals(element.getName())) {
				AbstractRepositoryConnector connector = createExtension(element, AbstractRepositoryConnector.class);
				if (connector != null) {
					repositoryManager.addRepositoryConnector(connector);
				}
			}
		}
		for (IConfigurationElement element : elements) {
			if (ELEMENT_CONNECTOR_UI.equals(element.getName())) {
				AbstractRepositoryConnectorUi connectorUi = createExtension(element,
						AbstractRepositoryConnectorUi.class);
				if (connectorUi != null) {
					synchronized (connectorUis) {
						connectorUis.put(connectorUi.getConnectorKind(), connectorUi);
					}
				}
			}
		}
	}

	private void readTaskEditorPageFactories() {
		IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(EXTENSION_EDITORS);
		if (point == null) {
			return;
		}
		for (IConfigurationElement element : point.getConfigurationElements()) {
			if (ELEMENT_PAGE_FACTORY.equals(element.getName())) {
				AbstractTaskEditorPageFactory factory = createExtension(element, AbstractTaskEditorPageFactory.class);
				if (factory != null) {
					taskEditorPageFactories.add(factory);
				}
			}
		}
	}

	private <T> T createExtension(IConfigurationElement element, Class<T> type) {
		String contributor = element.getContributor().getName();
		try {
			Object object = element.createExecutableExtension(ATTRIBUTE_CLASS);
			if (type.isInstance(object)) {
				return type.cast(object);
			}
			log(new Status(IStatus.ERROR, ID_PLUGIN, "The " + element.getName() + " of " + contributor //$NON-NLS-1$ //$NON-NLS-2$
					+ " is no " + type.getSimpleName())); //$NON-NLS-1$
		} catch (CoreException | RuntimeException | LinkageError e) {
			log(new Status(IStatus.ERROR, ID_PLUGIN, "Could not load the " + element.getName() + " of " //$NON-NLS-1$ //$NON-NLS-2$
					+ contributor, e));
		}
		return null;
	}

	private static void log(IStatus status) {
		if (plugin != null) {
			plugin.getLog().log(status);
		} else {
			StatusHandler.log(status);
		}
	}

}
