/*
 * Stands in for the Eclipse IDE host: starts the plug-in on the host stand-in as Eclipse would
 * and does the host's part of one user's round: the project's Configure menu, the pages JSDT's
 * Add Library dialog makes for the libraries, the wizard of the first enabled menu item, the
 * job it schedules, and what that leaves in the project.
 *
 * Arguments: <project folder> <library plug-in folder>... [--finish]
 * Without --finish the wizard waits for a person to press Finish or Cancel.
 */
package com.weldevex.jsdt.support.host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.eclipse.wst.jsdt.core.JavaScriptCore;

public class Example {

	public static void main(String[] args) throws Exception {
		List<String> arguments = new ArrayList<String>(Arrays.asList(args));
		boolean finish = arguments.remove("--finish"); //$NON-NLS-1$
		File projectFolder = new File(arguments.remove(0)).getAbsoluteFile();
		File[] plugins = arguments.stream().map(File::new).toArray(File[]::new);

		try (EclipseHost host = new EclipseHost(projectFolder.getParentFile(), plugins)) {
			IProject project = host.project(projectFolder.getName());
			host.select(new StructuredSelection(project));
			MenuItem chosen = null;
			for (MenuItem item : host.configureMenu().getItems()) {
				System.out.println("menu item: " + item.getText() + (item.getEnabled() ? "" : " (disabled)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (chosen == null && item.getEnabled()) {
					chosen = item;
				}
			}
			for (IConfigurationElement element : host.registry()
					.getConfigurationElementsFor("org.eclipse.wst.jsdt.ui.JsGlobalScopeContainerPage")) { //$NON-NLS-1$
				System.out.println("Add Library page: " + ((IWizardPage) element.createExecutableExtension("class")).getTitle()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (chosen == null) {
				return;
			}
			if (finish) {
				host.pressFinishWhenOpen();
			}
			System.out.println("wizard opened for: " + chosen.getText()); //$NON-NLS-1$
			chosen.notifyListeners(SWT.Selection, new Event());
			host.runJobs();

			System.out.println("natures: " + Arrays.toString(project.getDescription().getNatureIds())); //$NON-NLS-1$
			for (IIncludePathEntry entry : JavaScriptCore.create(project).getRawIncludepath()) {
				System.out.println("include path: " + entry.getPath() //$NON-NLS-1$
						+ (entry.getExclusionPatterns().length > 0 ? " excluding " + Arrays.toString(entry.getExclusionPatterns()) : "")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			try (Stream<java.nio.file.Path> files = Files.walk(projectFolder.toPath())) {
				files.filter(Files::isRegularFile).sorted()
						.forEach(file -> System.out.println("project file: " + projectFolder.toPath().relativize(file))); //$NON-NLS-1$
			}
		}
	}
}
