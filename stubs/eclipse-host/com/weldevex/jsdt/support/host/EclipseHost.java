/*
 * Stands in for the Eclipse IDE host that loads this plug-in (workbench, workspace, bundles,
 * extension registry, JSDT project model, job manager), which cannot run here. Built on
 * Mockito's static mocks, which hold on the thread that made them: make the host, and do all
 * UI and workspace work, on one thread. Bundles are plug-in folders (the folder's name is the
 * bundle's symbolic name), resources are the files under the workspace folder, and the
 * workbench's editor, cheat sheet view, status manager and log only record and print.
 */
package com.weldevex.jsdt.support.host;

import static org.mockito.Answers.RETURNS_DEFAULTS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;

import com.weldevex.jsdt.support.libraries.Activator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Stream;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.cheatsheets.views.CheatSheetView;
import org.eclipse.ui.internal.cheatsheets.views.ViewUtilities;
import org.eclipse.ui.menus.ExtensionContributionFactory;
import org.eclipse.ui.menus.IContributionRoot;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;
import org.eclipse.wst.jsdt.core.JavaScriptCore;
import org.mockito.MockedStatic;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class EclipseHost implements AutoCloseable {

	public static final String PROJECT_CONFIGURE_MENU = "popup:org.eclipse.ui.projectConfigure"; //$NON-NLS-1$

	/** The extension points the host's own plug-ins declare for this plug-in: JSDT UI's and the workbench's. */
	private static final String[][] HOST_EXTENSION_POINTS = {
		{ "org.eclipse.wst.jsdt.ui", "JsGlobalScopeContainerPage" }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "org.eclipse.ui", "menus" }, //$NON-NLS-1$ //$NON-NLS-2$
	};

	private static EclipseHost current;

	static {
		// bundle entry and platform:/plugin URLs open the files of the bundle's folder
		URL.setURLStreamHandlerFactory(protocol -> "bundleentry".equals(protocol) || "platform".equals(protocol) //$NON-NLS-1$ //$NON-NLS-2$
				? new URLStreamHandler() {
					@Override
					protected URLConnection openConnection(URL url) throws IOException {
						return current.fileOf(url).toURI().toURL().openConnection();
					}
				} : null);
		try {
			RegistryFactory.setDefaultRegistryProvider(() -> current.fRegistry);
		} catch (CoreException e) {
			throw new IllegalStateException(e);
		}
	}

	private final File fWorkspaceRoot;
	private final File fStateRoot;
	private final Map<String, File> fBundleFolders = new HashMap<String, File>();
	private final Map<String, Bundle> fBundles = new HashMap<String, Bundle>();
	private final Map<String, String[]> fNatures = new HashMap<String, String[]>();
	private final Map<String, IJavaScriptProject> fJavaScriptProjects = new HashMap<String, IJavaScriptProject>();
	private final List<MockedStatic<?>> fStatics = new ArrayList<MockedStatic<?>>();
	private final List<String> fEvents = new ArrayList<String>();
	private final Object fUserToken = new Object();
	private final IExtensionRegistry fRegistry = RegistryFactory.createRegistry(null, new Object(), fUserToken);
	private final Display fDisplay = new Display();
	private final Shell fShell = new Shell(fDisplay);
	private final IWorkbench fWorkbench;
	private ISelection fSelection = StructuredSelection.EMPTY;

	/**
	 * Starts the host on this thread with the plug-in and the library plug-ins installed.
	 *
	 * @param workspaceRoot the folder that holds the projects
	 * @param libraryPlugins plug-in folders, each with a plugin.xml
	 */
	public EclipseHost(File workspaceRoot, File... libraryPlugins) throws Exception {
		current = this;
		fWorkspaceRoot = workspaceRoot;
		fStateRoot = new File(workspaceRoot, ".metadata/.plugins"); //$NON-NLS-1$
		Job.getJobManager().suspend();
		mockPlatform();
		mockWorkspace();
		fWorkbench = mockWorkbench();

		for (String[] point : HOST_EXTENSION_POINTS) {
			install(point[0], null, new ByteArrayInputStream(("<plugin><extension-point id=\"" + point[1] //$NON-NLS-1$
					+ "\" name=\"" + point[1] + "\"/></plugin>").getBytes())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		install("org.eclipse.wst.jsdt.core", null, null); //$NON-NLS-1$
		File own = new File(EclipseHost.class.getResource("/plugin.xml").toURI()).getParentFile(); //$NON-NLS-1$
		Bundle plugin = install(Activator.PLUGIN_ID, own, new FileInputStream(new File(own, "plugin.xml"))); //$NON-NLS-1$
		for (File folder : libraryPlugins) {
			install(folder.getName(), folder, new FileInputStream(new File(folder, "plugin.xml"))); //$NON-NLS-1$
		}
		// started as the framework starts a bundle
		new Activator().start(mock(BundleContext.class, call -> "getBundle".equals(name(call)) ? plugin : RETURNS_DEFAULTS.answer(call))); //$NON-NLS-1$
	}

	private Bundle install(String id, File folder, InputStream pluginXml) throws IOException {
		long bundleId = fBundles.size() + 1;
		fBundleFolders.put(id, folder);
		Bundle bundle = mock(Bundle.class, call -> switch (name(call)) {
			case "getSymbolicName" -> id; //$NON-NLS-1$
			case "getBundleId" -> bundleId; //$NON-NLS-1$
			case "getState" -> Bundle.ACTIVE; //$NON-NLS-1$
			case "getEntry" -> entry(id, new File(folder, call.getArgument(0))); //$NON-NLS-1$
			case "findEntries" -> findEntries(id, new File(folder, call.getArgument(0))); //$NON-NLS-1$
			default -> RETURNS_DEFAULTS.answer(call);
		});
		fBundles.put(id, bundle);
		if (pluginXml != null) {
			try (InputStream in = pluginXml) {
				fRegistry.addContribution(in, new RegistryContributor(Long.toString(bundleId), id, null, null),
						false, id, null, fUserToken);
			}
		}
		return bundle;
	}

	/** Entries as Equinox gives them: the path is relative to the bundle's root, folders end with '/'. */
	private URL entry(String id, File file) throws IOException {
		if (!file.exists()) {
			return null;
		}
		String path = fBundleFolders.get(id).toURI().relativize(file.toURI()).getPath();
		return new URL("bundleentry://" + id + "/" + path); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private Object findEntries(String id, File folder) throws IOException {
		if (!folder.isDirectory()) {
			return null;
		}
		Vector<URL> entries = new Vector<URL>();
		try (Stream<java.nio.file.Path> files = Files.walk(folder.toPath())) {
			for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files.skip(1)::iterator) {
				entries.add(entry(id, file.toFile()));
			}
		}
		return entries.elements();
	}

	private File fileOf(URL url) {
		if ("platform".equals(url.getProtocol())) { //$NON-NLS-1$
			IPath path = new Path(url.getPath()); // /plugin/<id>/<path>
			return new File(fBundleFolders.get(path.segment(1)), path.removeFirstSegments(2).toString());
		}
		return new File(fBundleFolders.get(url.getHost()), url.getPath());
	}

	private void mockPlatform() {
		IContentType jsSource = mock(IContentType.class, call -> switch (name(call)) {
			case "isKindOf" -> true; //$NON-NLS-1$
			case "getFileSpecs" -> new String[] { "js" }; //$NON-NLS-1$ //$NON-NLS-2$
			default -> RETURNS_DEFAULTS.answer(call);
		});
		IContentTypeManager contentTypes = mock(IContentTypeManager.class, call -> switch (name(call)) {
			case "getContentType" -> "org.eclipse.wst.jsdt.core.jsSource".equals(call.getArgument(0)) ? jsSource : null; //$NON-NLS-1$ //$NON-NLS-2$
			case "getAllContentTypes" -> new IContentType[] { jsSource }; //$NON-NLS-1$
			default -> RETURNS_DEFAULTS.answer(call);
		});
		ILog log = mock(ILog.class, call -> "log".equals(name(call)) ? record("log: " + ((IStatus) call.getArgument(0)).getMessage()) //$NON-NLS-1$ //$NON-NLS-2$
				: RETURNS_DEFAULTS.answer(call));
		statics(Platform.class, call -> switch (name(call)) {
			case "getBundle" -> fBundles.get(call.getArgument(0)); //$NON-NLS-1$
			case "getStateLocation" -> stateLocation(call.getArgument(0)); //$NON-NLS-1$
			case "getLog" -> log; //$NON-NLS-1$
			case "getContentTypeManager" -> contentTypes; //$NON-NLS-1$
			case "getOS" -> Platform.OS_LINUX; //$NON-NLS-1$
			default -> call.callRealMethod();
		});
		statics(FileLocator.class, call -> switch (name(call)) {
			case "find" -> call.getArguments().length == 1 ? call.getArgument(0) //$NON-NLS-1$
					: ((Bundle) call.getArgument(0)).getEntry(call.getArgument(1).toString());
			case "resolve" -> call.getArgument(0); //$NON-NLS-1$
			case "toFileURL" -> fileOf(call.getArgument(0)).toURI().toURL(); //$NON-NLS-1$
			default -> call.callRealMethod();
		});
	}

	private IPath stateLocation(Bundle bundle) {
		File folder = new File(fStateRoot, bundle.getSymbolicName());
		folder.mkdirs();
		return new Path(folder.getAbsolutePath());
	}

	private void mockWorkspace() {
		IWorkspaceRoot root = resource(Path.ROOT, IWorkspaceRoot.class);
		Workspace workspace = mock(Workspace.class, call -> "getRoot".equals(name(call)) ? root : RETURNS_DEFAULTS.answer(call)); //$NON-NLS-1$
		statics(ResourcesPlugin.class, call -> "getWorkspace".equals(name(call)) ? workspace : call.callRealMethod()); //$NON-NLS-1$
		statics(JavaScriptCore.class, call -> "create".equals(name(call)) && call.getMethod().getParameterTypes()[0] == IProject.class //$NON-NLS-1$
				? fJavaScriptProjects.computeIfAbsent(((IProject) call.getArgument(0)).getName(), name -> javaScriptProject(call.getArgument(0)))
				: call.callRealMethod());
	}

	/** A resource at a workspace path, on the file or folder under the workspace folder. */
	private <T extends IResource> T resource(IPath path, Class<T> type) {
		File file = new File(fWorkspaceRoot, path.toString());
		return mock(type, call -> switch (name(call)) {
			case "getFullPath" -> path; //$NON-NLS-1$
			case "getName" -> path.lastSegment(); //$NON-NLS-1$
			case "exists" -> file.exists(); //$NON-NLS-1$
			case "getProject" -> resource(path.append((String) call.getArgument(0)), IProject.class); //$NON-NLS-1$
			case "getFolder" -> resource(path.append(call.getArgument(0).toString()), IFolder.class); //$NON-NLS-1$
			case "getFile" -> resource(path.append(call.getArgument(0).toString()), IFile.class); //$NON-NLS-1$
			case "findMember" -> findMember(path.append(call.getArgument(0).toString())); //$NON-NLS-1$
			case "create" -> create(path, file, call.getArgument(0)); //$NON-NLS-1$
			case "hasNature" -> Arrays.asList(fNatures.getOrDefault(path.lastSegment(), new String[0])).contains(call.getArgument(0)); //$NON-NLS-1$
			case "getDescription" -> description(path.lastSegment()); //$NON-NLS-1$
			case "setDescription" -> { //$NON-NLS-1$
				fNatures.put(path.lastSegment(), ((IProjectDescription) call.getArgument(0)).getNatureIds());
				yield null;
			}
			case "toString" -> path.toString(); //$NON-NLS-1$
			default -> RETURNS_DEFAULTS.answer(call);
		});
	}

	private IResource findMember(IPath path) {
		File file = new File(fWorkspaceRoot, path.toString());
		if (!file.exists()) {
			return null;
		}
		Class<? extends IResource> type = path.segmentCount() == 1 ? IProject.class : file.isDirectory() ? IFolder.class : IFile.class;
		return resource(path, type);
	}

	private Object create(IPath path, File file, Object contents) throws CoreException, IOException {
		if (file.exists()) {
			throw new CoreException(Status.error("Resource '" + path + "' already exists.")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (contents instanceof InputStream) {
			Files.copy((InputStream) contents, file.toPath());
		} else {
			file.mkdirs();
		}
		return null;
	}

	private IProjectDescription description(String project) {
		String[][] natures = { fNatures.getOrDefault(project, new String[0]) };
		return mock(IProjectDescription.class, call -> switch (name(call)) {
			case "getNatureIds" -> natures[0]; //$NON-NLS-1$
			case "setNatureIds" -> { //$NON-NLS-1$
				natures[0] = call.getArgument(0);
				yield null;
			}
			default -> RETURNS_DEFAULTS.answer(call);
		});
	}

	/** The JSDT model of a project: its raw include path starts with one source entry for the project. */
	private IJavaScriptProject javaScriptProject(IProject project) {
		IIncludePathEntry[][] includePath = { { JavaScriptCore.newSourceEntry(project.getFullPath()) } };
		return mock(IJavaScriptProject.class, call -> switch (name(call)) {
			case "getProject" -> project; //$NON-NLS-1$
			case "getRawIncludepath" -> includePath[0]; //$NON-NLS-1$
			case "setRawIncludepath" -> { //$NON-NLS-1$
				includePath[0] = call.getArgument(0);
				yield null;
			}
			default -> RETURNS_DEFAULTS.answer(call);
		});
	}

	private IWorkbench mockWorkbench() {
		IWorkbenchPage page = mock(IWorkbenchPage.class);
		ISelectionService selectionService = mock(ISelectionService.class,
				call -> "getSelection".equals(name(call)) ? fSelection : RETURNS_DEFAULTS.answer(call)); //$NON-NLS-1$
		IWorkbenchWindow window = mock(IWorkbenchWindow.class, call -> switch (name(call)) {
			case "getShell" -> fShell; //$NON-NLS-1$
			case "getSelectionService" -> selectionService; //$NON-NLS-1$
			case "getActivePage" -> page; //$NON-NLS-1$
			default -> RETURNS_DEFAULTS.answer(call);
		});
		IWorkbench workbench = mock(IWorkbench.class,
				call -> "getActiveWorkbenchWindow".equals(name(call)) ? window : RETURNS_DEFAULTS.answer(call)); //$NON-NLS-1$
		statics(PlatformUI.class, call -> "getWorkbench".equals(name(call)) ? workbench : call.callRealMethod()); //$NON-NLS-1$
		statics(IDE.class, call -> "openEditor".equals(name(call)) //$NON-NLS-1$
				? record("editor opened: " + ((IFile) call.getArgument(1)).getFullPath()) : call.callRealMethod()); //$NON-NLS-1$
		CheatSheetView cheatSheetView = mock(CheatSheetView.class,
				call -> "setInput".equals(name(call)) ? record("cheat sheet shown: " + call.getArgument(0)) : RETURNS_DEFAULTS.answer(call)); //$NON-NLS-1$ //$NON-NLS-2$
		statics(ViewUtilities.class, call -> "showCheatSheetView".equals(name(call)) ? cheatSheetView : call.callRealMethod()); //$NON-NLS-1$
		StatusManager statusManager = mock(StatusManager.class, call -> "handle".equals(name(call)) //$NON-NLS-1$
				? record("status: " + ((IStatus) call.getArgument(0)).getMessage()) : RETURNS_DEFAULTS.answer(call)); //$NON-NLS-1$
		statics(StatusManager.class, call -> "getManager".equals(name(call)) ? statusManager : call.callRealMethod()); //$NON-NLS-1$
		return workbench;
	}

	private void statics(Class<?> type, Answer<?> answer) {
		fStatics.add(mockStatic(type, answer));
	}

	private static String name(InvocationOnMock call) {
		return call.getMethod().getName();
	}

	private Object record(String event) {
		System.out.println(event);
		fEvents.add(event);
		return null;
	}

	/** What the host was asked to show: log entries, editors opened, cheat sheets, status. */
	public List<String> events() {
		return fEvents;
	}

	public IExtensionRegistry registry() {
		return fRegistry;
	}

	public Shell shell() {
		return fShell;
	}

	public IProject project(String name) {
		new File(fWorkspaceRoot, name).mkdirs();
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	/** What the workbench window's selection service answers, as a click in the Project Explorer sets it. */
	public void select(ISelection selection) {
		fSelection = selection;
	}

	/** The Configure submenu of the selection's context menu, as the workbench fills it from the menu contributions. */
	public Menu configureMenu() throws CoreException {
		Menu menu = new Menu(fShell, SWT.POP_UP);
		for (IConfigurationElement element : fRegistry.getConfigurationElementsFor("org.eclipse.ui.menus")) { //$NON-NLS-1$
			if (element.getAttribute("locationURI").startsWith(PROJECT_CONFIGURE_MENU)) { //$NON-NLS-1$
				List<IContributionItem> items = new ArrayList<IContributionItem>();
				IContributionRoot additions = mock(IContributionRoot.class, call -> {
					if ("addContributionItem".equals(name(call))) { //$NON-NLS-1$
						items.add(call.getArgument(0));
					}
					return null;
				});
				((ExtensionContributionFactory) element.createExecutableExtension("class")) //$NON-NLS-1$
						.createContributionItems(fWorkbench, additions);
				for (IContributionItem item : items) {
					item.fill(menu, -1);
				}
			}
		}
		return menu;
	}

	/** Presses Finish in the wizard dialog as soon as the dialog's event loop runs. */
	public void pressFinishWhenOpen() {
		fDisplay.asyncExec(() -> {
			for (Shell shell : fDisplay.getShells()) {
				if (shell.getData() instanceof WizardDialog) {
					press(shell, IDialogConstants.FINISH_LABEL);
				}
			}
		});
	}

	private static void press(Composite parent, String label) {
		for (Control control : parent.getChildren()) {
			if (control instanceof Button && label.equals(((Button) control).getText())) {
				control.notifyListeners(SWT.Selection, new Event());
			} else if (control instanceof Composite) {
				press((Composite) control, label);
			}
		}
	}

	/**
	 * Runs the workspace jobs scheduled so far, as the workspace would, on this thread (the job
	 * manager is kept suspended), then what they handed to the UI thread.
	 */
	public void runJobs() throws CoreException {
		for (Job job : Job.getJobManager().find(null)) {
			if (job instanceof WorkspaceJob && job.cancel()) {
				((WorkspaceJob) job).runInWorkspace(new NullProgressMonitor());
			}
		}
		while (fDisplay.readAndDispatch()) {
			// run what was handed to the UI thread
		}
	}

	@Override
	public void close() {
		fStatics.forEach(MockedStatic::close);
		fDisplay.dispose();
	}
}
