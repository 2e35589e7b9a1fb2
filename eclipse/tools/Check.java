/*
 * Starts the Eclipse runtime in this JVM, collects every fault it detects in the shared problems
 * set, and exits with status 1 if it found any. Resolution is forced first, and bundles that stay
 * unresolved are recorded. In gui mode the main thread then runs the application, while a daemon
 * checker thread waits for a workbench window, starts the remaining bundles, loads each class of
 * the bundles that carry a com.galroto pom.properties, opens their views on the display thread,
 * and finally closes the workbench so that the run returns. Workbench classes are reached only by
 * reflection through the org.eclipse.ui bundle, and a watchdog halts the run if it hangs.
 */
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogLevel;
import org.osgi.service.log.LogReaderService;

/**
 * The runtime check (tools/check.sh runs it with the framework jar on the class path):
 * starts the runtime from its config.ini like the launcher does and fails on
 * <ul>
 * <li>a bundle left unresolved (always),</li>
 * <li>with a display: a bundle that does not start (each is started once the workbench is up, so every
 * activator runs), a class of this build's bundles that cannot be loaded with the types of its fields and
 * methods (a missing Require-Bundle or Export-Package), a view of this build's bundles that does not open,
 * and any error logged meanwhile.</li>
 * </ul>
 * Usage: java -cp org.eclipse.osgi.jar Check.java gui|headless ECLIPSE-ARGS...
 */
public class Check {
	/**
	 * Written from the checker, the watchdog and the listener threads. The insertion order keeps
	 * reports in the order they were found, and a repeated message is kept only once.
	 */
	static final Set<String> problems = Collections.synchronizedSet(new LinkedHashSet<>());
	/**
	 * The watchdog allows 30 s beyond this, so the whole run is cut off after 120 s.
	 */
	static final long WORKBENCH_TIMEOUT_MS = 90_000;
	/**
	 * Volatile because the watchdog and the log listener read it from other threads.
	 */
	static volatile String phase = "start";
	/**
	 * Set by the checker just before it asks the workbench to close, so main can tell a check that
	 * finished from a workbench that ended early.
	 */
	static volatile boolean checked;
	static int bundles;

	public static void main(String[] args) throws Exception {
		// args[0] must be present; anything other than "gui" runs only the resolution check.
		boolean gui = "gui".equals(args[0]);
		String[] eclipseArgs = Arrays.copyOfRange(args, 1, args.length);
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(WORKBENCH_TIMEOUT_MS + 30_000);
			} catch (InterruptedException e) {
				return;
			}
			problems.add("timed out in phase " + phase);
			// Adding a problem first guarantees that the halt in finish exits with status 1.
			finish();
		});
		watchdog.setDaemon(true);
		watchdog.start();

		BundleContext context = EclipseStarter.startup(eclipseArgs, null);
		bundles = context.getBundles().length;
		// Listening starts before resolution is forced, so errors logged while resolving are
		// counted too.
		listen(context);
		phase = "resolve";
		checkResolved(context);
		if (gui) {
			Thread checker = new Thread(() -> checkWorkbench(context), "runtime check");
			checker.setDaemon(true);
			checker.start();
			try {
				// The application runs on the main thread, which becomes the display thread, and
				// blocks until the workbench closes.
				EclipseStarter.run(null); // the workbench, on this thread, until the checker closes it
			} catch (Throwable t) {
				problems.add("the application failed: " + t);
			}
			// Gives the checker at most 10 s more once the application has returned.
			checker.join(10_000);
			if (!checked)
				problems.add("the workbench stopped before the check was done");
		} else {
			System.out.println("[check] no display: checked resolution only");
		}
		phase = "shutdown";
		EclipseStarter.shutdown();
		finish();
	}

	static void finish() {
		System.out.println("[check] " + bundles + " bundles; " + problems.size() + " problem(s)");
		// A synchronizedSet must be locked by hand while it is iterated.
		synchronized (problems) {
			for (String p : problems)
				System.out.println("[check] PROBLEM: " + p);
		}
		// halt skips shutdown hooks and ignores lingering framework threads, so the exit status is
		// final.
		Runtime.getRuntime().halt(problems.isEmpty() ? 0 : 1);
	}

	/** Errors logged (platform log, framework events) count as problems from here on. */
	static void listen(BundleContext context) {
		context.addFrameworkListener(e -> {
			if (e.getType() == FrameworkEvent.ERROR)
				problems.add("framework error from " + e.getBundle().getSymbolicName() + ": " + e.getThrowable());
		});
		// Entries of the platform log reach this service, so they are reported here as well.
		LogReaderService reader = context.getService(context.getServiceReference(LogReaderService.class));
		reader.addLogListener((LogEntry e) -> {
			if (e.getLogLevel() == LogLevel.ERROR)
				problems.add("error logged by " + e.getBundle().getSymbolicName() + " in phase " + phase + ": "
						+ e.getMessage() + (e.getException() == null ? "" : " " + e.getException()));
		});
	}

	static void checkResolved(BundleContext context) {
		// Asks the framework to resolve every bundle; any bundle still INSTALLED afterwards could
		// not be resolved.
		context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(null);
		for (Bundle b : context.getBundles()) {
			if (b.getState() != Bundle.INSTALLED)
				continue;
			String why = "";
			// A fragment cannot be started, so no reason is fetched for it. getHeaders("") returns
			// the raw, untranslated manifest headers.
			if (b.getHeaders("").get("Fragment-Host") == null) {
				try {
					b.start(Bundle.START_TRANSIENT); // fails, and says why
				} catch (BundleException e) {
					// The resolver's multi-line message is joined with " | " so that each problem
					// stays on one line.
					why = ": " + e.getMessage().replaceAll("\\s*\\n\\s*", " | ");
				}
			}
			problems.add("unresolved " + b.getSymbolicName() + " " + b.getVersion() + why);
		}
	}

	static boolean ours(Bundle b) {
		// findEntries gives null when nothing matches, so a bundle counts as ours only if such a
		// file exists.
		return b.findEntries("META-INF/maven/com.galroto", "pom.properties", true) != null;
	}

	static void checkWorkbench(BundleContext context) {
		try {
			phase = "workbench";
			Bundle ui = waitFor(context, "org.eclipse.ui");
			// The class path holds only the framework jar, so workbench types are loaded from the
			// ui bundle and called reflectively.
			Class<?> platformUI = ui.loadClass("org.eclipse.ui.PlatformUI");
			Class<?> iWorkbench = ui.loadClass("org.eclipse.ui.IWorkbench");
			long deadline = System.currentTimeMillis() + WORKBENCH_TIMEOUT_MS;
			Object workbench = null;
			while (workbench == null) {
				if (System.currentTimeMillis() > deadline)
					throw new IllegalStateException("no workbench window after " + WORKBENCH_TIMEOUT_MS / 1000 + " s");
				Thread.sleep(500);
				// Polls every 500 ms until the workbench runs and has a window.
				if ((Boolean) call(platformUI, null, "isWorkbenchRunning")) {
					Object wb = call(platformUI, null, "getWorkbench");
					if ((Integer) call(iWorkbench, wb, "getWorkbenchWindowCount") > 0)
						workbench = wb;
				}
			}
			Thread.sleep(2000);
			System.out.println("[check] workbench is up");

			phase = "start bundles";
			int started = 0;
			for (Bundle b : context.getBundles()) {
				// Skips the system bundle, fragments, active bundles and unresolved bundles, which
				// were already reported, so only resolved or lazily starting bundles get started.
				if (b.getBundleId() == 0 || b.getHeaders("").get("Fragment-Host") != null
						|| b.getState() == Bundle.ACTIVE || b.getState() == Bundle.INSTALLED)
					continue;
				try {
					b.start(Bundle.START_TRANSIENT);
					started++;
				} catch (Throwable e) {
					problems.add("bundle " + b.getSymbolicName() + " did not start: " + e + (e.getCause() == null ? "" : ", caused by " + e.getCause()));
				}
			}
			System.out.println("[check] started " + started + " more bundles");

			phase = "load classes";
			int classes = 0;
			List<String> ourNames = new ArrayList<>();
			for (Bundle b : context.getBundles()) {
				// unresolved: reported above; a fragment's classes load through its host
				if (!ours(b) || b.getState() == Bundle.INSTALLED || b.getHeaders().get("Fragment-Host") != null)
					continue;
				ourNames.add(b.getSymbolicName());
				int failed = 0;
				Enumeration<URL> e = b.findEntries("/", "*.class", true);
				while (e != null && e.hasMoreElements()) {
					String path = e.nextElement().getPath();
					// For example, "/com/x/Foo$Bar.class" drops the leading slash and the ".class"
					// suffix, giving "com.x.Foo$Bar".
					String name = path.substring(1, path.length() - 6).replace('/', '.');
					try {
						Class<?> c = b.loadClass(name);
						// Asking for the declared members loads the types of their signatures, so
						// a missing import appears here as a NoClassDefFoundError.
						c.getDeclaredFields();
						c.getDeclaredMethods();
						c.getDeclaredConstructors();
						classes++;
					} catch (Throwable t) {
						// Each bundle lists at most 10 failing classes; for example, 13 failures
						// give 10 lines plus "3 more classes do not load".
						if (failed++ < 10)
							problems.add(b.getSymbolicName() + ": class " + name + " does not load: " + t);
					}
				}
				if (failed > 10)
					problems.add(b.getSymbolicName() + ": " + (failed - 10) + " more classes do not load");
			}
			System.out.println("[check] loaded " + classes + " classes of " + ourNames);

			phase = "open views";
			Object display = call(iWorkbench, workbench, "getDisplay");
			Object wb = workbench;
			Runnable openViews = () -> {
				try {
					openViews(context, ui, wb, ourNames);
				} catch (Throwable t) {
					problems.add("opening the views failed: " + t);
				}
			};
			// UI calls must run on the display thread, and syncExec waits until every view has
			// been tried.
			display.getClass().getMethod("syncExec", Runnable.class).invoke(display, openViews);
			Thread.sleep(3000);

			phase = "close";
			checked = true;
			// asyncExec lets this thread finish while the display thread closes the workbench,
			// which ends EclipseStarter.run in main.
			display.getClass().getMethod("asyncExec", Runnable.class).invoke(display, (Runnable) () -> {
				try {
					call(iWorkbench, wb, "close");
				} catch (Throwable t) {
					problems.add("closing the workbench failed: " + t);
				}
			});
		} catch (Throwable t) {
			// Any failure is reported with its phase and ends the run at once, without closing the
			// workbench.
			problems.add("workbench check (" + phase + "): " + t);
			finish();
		}
	}

	/** Shows each view that this build's bundles contribute, in the first workbench window. */
	static void openViews(BundleContext context, Bundle ui, Object workbench, List<String> ourNames) throws Exception {
		Class<?> platform = ui.loadClass("org.eclipse.core.runtime.Platform");
		Class<?> registryType = ui.loadClass("org.eclipse.core.runtime.IExtensionRegistry");
		Class<?> elementType = ui.loadClass("org.eclipse.core.runtime.IConfigurationElement");
		Class<?> contributorType = ui.loadClass("org.eclipse.core.runtime.IContributor");
		Class<?> iWorkbench = ui.loadClass("org.eclipse.ui.IWorkbench");
		Class<?> iWindow = ui.loadClass("org.eclipse.ui.IWorkbenchWindow");
		Class<?> iPage = ui.loadClass("org.eclipse.ui.IWorkbenchPage");
		Object registry = call(platform, null, "getExtensionRegistry");
		Object[] elements = (Object[]) registryType.getMethod("getConfigurationElementsFor", String.class)
				.invoke(registry, "org.eclipse.ui.views");
		// The checker waited for at least one window, so index 0 exists.
		Object window = ((Object[]) call(iWorkbench, workbench, "getWorkbenchWindows"))[0];
		Object page = call(iWindow, window, "getActivePage");
		Method attribute = elementType.getMethod("getAttribute", String.class);
		Method showView = iPage.getMethod("showView", String.class);
		for (Object element : elements) {
			// The contributor name is compared with the symbolic names gathered while loading
			// classes.
			String contributor = (String) call(contributorType, call(elementType, element, "getContributor"), "getName");
			if (!"view".equals(call(elementType, element, "getName")) || !ourNames.contains(contributor))
				continue;
			String id = (String) attribute.invoke(element, "id");
			try {
				Object part = showView.invoke(page, id);
				String type = part == null ? "nothing" : part.getClass().getName();
				System.out.println("[check] view " + id + " (" + contributor + "): " + type);
				// A part whose class name ends in ErrorViewPart counts as not opened, and so does
				// null.
				if (type.endsWith("ErrorViewPart") || part == null)
					problems.add("view " + id + " of " + contributor + " did not open");
			} catch (Throwable t) {
				// Reflection wraps the exception thrown by showView, so its cause is reported
				// instead when there is one.
				problems.add("view " + id + " of " + contributor + " did not open: " + (t.getCause() == null ? t : t.getCause()));
			}
		}
	}

	static Bundle waitFor(BundleContext context, String name) throws InterruptedException {
		// This loop has no timeout of its own; the watchdog ends it.
		for (;;) {
			for (Bundle b : context.getBundles())
				if (name.equals(b.getSymbolicName()))
					return b;
			Thread.sleep(200);
		}
	}

	/** Calls the public no-argument method NAME declared by TYPE (static when TARGET is null). */
	static Object call(Class<?> type, Object target, String name) throws Exception {
		// getMethod also finds public methods the type inherits; exceptions thrown by the target
		// arrive wrapped in InvocationTargetException.
		return type.getMethod(name).invoke(target);
	}
}
