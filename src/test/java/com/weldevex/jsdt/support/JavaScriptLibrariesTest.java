/*
 * Exercises the library registry, the container pages, the Configure menu, the wizard and its
 * workspace job end to end through one EclipseHost started once for the whole class with the hello
 * stub plug-in and a bare plug-in written into the temp folder. All tests share that host, its
 * workspace folder and its events list, so each test uses its own project name and checks only
 * events it caused. A menu-driven run keeps this order: select a project, build the menu, queue
 * the Finish press, fire the item, then run the jobs.
 */
package com.weldevex.jsdt.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldevex.jsdt.support.host.EclipseHost;
import com.weldevex.jsdt.support.libraries.Activator;
import com.weldevex.jsdt.support.libraries.JavaScriptLibrariesManager;
import com.weldevex.jsdt.support.libraries.LibraryConfiguration;
import com.weldevex.jsdt.support.libraries.LibraryPage;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;
import org.eclipse.wst.jsdt.core.JavaScriptCore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The declared libraries, their pages, the Configure menu, the wizard and the job, as the host joins them: the example library and a bare one. */
class JavaScriptLibrariesTest {

	/**
	 * Extension point id under which the plug-in contributes one container page per library; the
	 * host declares it as JSDT UI's JsGlobalScopeContainerPage point.
	 */
	private static final String CONTAINER_PAGES = "org.eclipse.wst.jsdt.ui.JsGlobalScopeContainerPage"; //$NON-NLS-1$

	/**
	 * Static so one folder serves all tests: it is the host's workspace root, so each project is a
	 * folder here, and it also holds the bare plug-in folder.
	 */
	@TempDir
	static File workspace;
	static EclipseHost host;

	@BeforeAll
	static void startHost() throws Exception {
		// The bare library declares no library path, description or cheat sheet, and its samples
		// path names a folder that doesn't exist, giving the page's one-checkbox case and the
		// logged missing-contents case.
		File bare = new File(workspace, "org.example.bare"); //$NON-NLS-1$
		bare.mkdirs();
		Files.writeString(new File(bare, "plugin.xml").toPath(), //$NON-NLS-1$
				"<plugin><extension point=\"com.weldevex.jsdt.support.javascriptLibraries\">" //$NON-NLS-1$
				+ "<library id=\"org.example.bare\" name=\"Bare\" libraryInitializerId=\"org.example.bare.container\"" //$NON-NLS-1$
				+ " samplesPath=\"nothing-here\"/></extension></plugin>"); //$NON-NLS-1$
		// The host's static mocks hold only on the thread that made them, so every test must use
		// the host on this same thread.
		host = new EclipseHost(workspace, new File("stubs/eclipse-host/org.example.hello"), bare); //$NON-NLS-1$
		// read as the Configure menu reads them first; the container pages are registered then
		JavaScriptLibrariesManager.getInstance().getLibraries();
	}

	/**
	 * Releases the static mocks and disposes the Display; Mockito refuses a second static mock of
	 * the same class on one thread, so the next test class could not build its host without this.
	 */
	@AfterAll
	static void stopHost() {
		host.close();
	}

	@Test
	void registryReadsEachLibraryAndAddsItsContainerPage() {
		// toMap throws on a duplicate id, so this also checks that each declared library id is
		// unique.
		Map<String, LibraryConfiguration> libraries = JavaScriptLibrariesManager.getInstance().getLibraries().stream()
				.collect(Collectors.toMap(LibraryConfiguration::getId, Function.identity()));
		LibraryConfiguration hello = libraries.get("org.example.hello"); //$NON-NLS-1$
		// Compared as one list so a failure shows every attribute of the hello library at once.
		assertEquals(List.of("Hello", "A small example library: a greeting and a greeter widget.", //$NON-NLS-1$ //$NON-NLS-2$
				"org.example.hello.container", "library", "samples", "index.html", "org.example.hello.cheatsheet", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"org.example.hello"), //$NON-NLS-1$
				List.of(hello.getName(), hello.getDescription(), hello.getLibraryInitializerId(), hello.getLibraryPath(),
						hello.getSamplesPath(), hello.getSamplesMainFile(), hello.getCheatSheetId(), hello.getBundleId()));
		// The bundle id is the contributing plug-in's symbolic name, which the host takes from the
		// plug-in folder's name.
		assertEquals("org.example.bare", libraries.get("org.example.bare").getBundleId()); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(libraries.get("org.example.bare").getLibraryPath()); //$NON-NLS-1$
		assertNotNull(Activator.getDefault().getImageRegistry().getDescriptor("org.example.hello")); //$NON-NLS-1$
		// The bare plugin.xml declares no icon, so no descriptor is registered under its id.
		assertNull(Activator.getDefault().getImageRegistry().getDescriptor("org.example.bare")); //$NON-NLS-1$

		// Pages are contributed at runtime as "factory:libraryId", so one factory class builds the
		// page for every library.
		Set<String> pages = Arrays.stream(host.registry().getConfigurationElementsFor(CONTAINER_PAGES))
				.map(page -> page.getAttribute("class")).collect(Collectors.toSet()); //$NON-NLS-1$
		assertEquals(Set.of("com.weldevex.jsdt.support.libraries.JSDTExtensionsFactory:org.example.hello", //$NON-NLS-1$
				"com.weldevex.jsdt.support.libraries.JSDTExtensionsFactory:org.example.bare"), pages); //$NON-NLS-1$
	}

	@Test
	void containerPageIsTheLibrarysPage() throws Exception {
		Set<String> titles = new HashSet<String>();
		for (IConfigurationElement element : host.registry().getConfigurationElementsFor(CONTAINER_PAGES)) {
			// Creating the extension runs the factory with the library id after the colon; the
			// cast checks it yields a LibraryPage titled "<name> Library".
			titles.add(((LibraryPage) element.createExecutableExtension("class")).getTitle()); //$NON-NLS-1$
		}
		assertEquals(Set.of("Hello Library", "Bare Library"), titles); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void addingALibraryFromTheConfigureMenu() throws Exception {
		// Names differ per test because the workspace and host are shared by all tests in the
		// class.
		IProject project = host.project("menu"); //$NON-NLS-1$
		// The menu contribution reads the selection service, and items appear only for a project
		// in a structured selection.
		host.select(new StructuredSelection(project));
		Menu menu = host.configureMenu();
		assertEquals(Set.of("Add JavaScript Library: Hello", "Add JavaScript Library: Bare"), //$NON-NLS-1$ //$NON-NLS-2$
				Arrays.stream(menu.getItems()).map(MenuItem::getText).collect(Collectors.toSet()));
		// Matched by name suffix; each label is the fixed prefix followed by the library name.
		MenuItem hello = item(menu, "Hello"); //$NON-NLS-1$
		assertTrue(hello.getEnabled());

		// Must be queued before the item fires: the handler opens a modal WizardDialog whose event
		// loop blocks, and only that loop runs the queued Finish press; queued after, the test
		// would hang.
		host.pressFinishWhenOpen();
		hello.notifyListeners(SWT.Selection, new Event());
		// Finish only schedules a WorkspaceJob while the job manager is suspended; runJobs runs it
		// here and then drains the UI work it posted, such as opening the sample and the cheat
		// sheet.
		host.runJobs();

		assertTrue(project.hasNature(JavaScriptCore.NATURE_ID));
		IIncludePathEntry[] includePath = JavaScriptCore.create(project).getRawIncludepath();
		// The project's own source entry stays first and the library container is appended after
		// it.
		assertEquals(List.of("/menu", "org.example.hello.container"), paths(includePath)); //$NON-NLS-1$ //$NON-NLS-2$
		// Each copied library file gets an exclusion pattern on the source entry, keyed by file
		// name under any folder.
		assertEquals(Set.of("**/hello.js", "**/greeter.js"), //$NON-NLS-1$ //$NON-NLS-2$
				Arrays.stream(includePath[0].getExclusionPatterns()).map(Object::toString).collect(Collectors.toSet()));
		for (String file : List.of("lib/hello.js", "lib/widgets/greeter.js", "sample/index.html")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			assertTrue(new File(workspace, "menu/" + file).isFile(), file); //$NON-NLS-1$
		}
		// containsAll because earlier tests may already have added events to the shared list.
		assertTrue(host.events().containsAll(List.of("editor opened: /menu/sample/index.html", //$NON-NLS-1$
				"cheat sheet shown: org.example.hello.cheatsheet")), host.events().toString()); //$NON-NLS-1$

		// Once the project holds the Hello container its item is disabled, while other libraries
		// stay offered.
		assertFalse(item(host.configureMenu(), "Hello").getEnabled()); //$NON-NLS-1$
		assertTrue(item(host.configureMenu(), "Bare").getEnabled()); //$NON-NLS-1$
	}

	@Test
	void noMenuItemsWithoutAStructuredSelection() throws Exception {
		host.select(StructuredSelection.EMPTY);
		assertEquals(0, host.configureMenu().getItemCount());
		// A non-structured selection, like an empty one, yields no items at all.
		host.select(new TextSelection(0, 1));
		assertEquals(0, host.configureMenu().getItemCount());
	}

	@Test
	void pageOffersOnlyWhatTheLibraryHasAndFinishKeepsTheChoices() throws Exception {
		IProject project = host.project("choices"); //$NON-NLS-1$
		IJavaScriptProject javaScriptProject = JavaScriptCore.create(project);
		// Bare has no library path or cheat sheet, so only its samples box is offered, even though
		// its samples folder is missing.
		assertEquals(List.of("Copy the Bare samples into the project"), //$NON-NLS-1$
				checkBoxes(page("org.example.bare", javaScriptProject)).stream().map(Button::getText).toList()); //$NON-NLS-1$

		LibraryPage page = page("org.example.hello", javaScriptProject); //$NON-NLS-1$
		List<Button> boxes = checkBoxes(page);
		assertEquals(3, boxes.size());
		for (Button box : boxes.subList(1, 3)) { // keep the library files, leave out the samples and the cheat sheet
			box.setSelection(false);
			// setSelection fires no Selection event in SWT, so the listener is notified by hand
			// for the page to record the choice.
			box.notifyListeners(SWT.Selection, new Event());
		}
		// The event count before finishing, so only events this finish produces are compared.
		int events = host.events().size();
		assertTrue(page.finish());
		host.runJobs();

		assertTrue(new File(workspace, "choices/lib/hello.js").isFile()); //$NON-NLS-1$
		assertFalse(new File(workspace, "choices/sample").exists()); //$NON-NLS-1$
		assertEquals(List.of(), host.events().subList(events, host.events().size()));
	}

	@Test
	void containerIsAddedOnceAndMissingContentsAreLogged() throws Exception {
		IProject project = host.project("bare"); //$NON-NLS-1$
		IJavaScriptProject javaScriptProject = JavaScriptCore.create(project);
		// Finishing twice on the same project checks that the container is not appended a second
		// time.
		for (int i = 0; i < 2; i++) {
			page("org.example.bare", javaScriptProject).finish(); //$NON-NLS-1$
			host.runJobs();
		}
		assertEquals(List.of("/bare", "org.example.bare.container"), paths(javaScriptProject.getRawIncludepath())); //$NON-NLS-1$ //$NON-NLS-2$
		// The missing samples folder is logged, not thrown, and no sample folder is made.
		assertTrue(host.events().contains("log: No contents found in org.example.bare/nothing-here"), host.events().toString()); //$NON-NLS-1$
		assertFalse(new File(workspace, "bare/sample").exists()); //$NON-NLS-1$
	}

	private static MenuItem item(Menu menu, String libraryName) {
		// Throws NoSuchElementException when no item ends with the name.
		return Arrays.stream(menu.getItems()).filter(item -> item.getText().endsWith(libraryName)).findFirst().orElseThrow();
	}

	private static List<String> paths(IIncludePathEntry[] entries) {
		return Arrays.stream(entries).map(entry -> entry.getPath().toString()).toList();
	}

	/**
	 * Builds the page as the wizard would, minus the dialog, and creates its controls on the host
	 * shell so checkBoxes can find them.
	 */
	private static LibraryPage page(String libraryId, IJavaScriptProject project) {
		LibraryPage page = new LibraryPage(JavaScriptLibrariesManager.getInstance().getLibrary(libraryId));
		page.initialize(project, null);
		page.createControl(host.shell());
		return page;
	}

	private static List<Button> checkBoxes(LibraryPage page) {
		// Only direct Button children of the page's top composite, in creation order.
		return Arrays.stream(((Composite) page.getControl()).getChildren())
				.filter(Button.class::isInstance).map(Button.class::cast).toList();
	}
}
