/*
 * Builds the library menu contributions for the current selection. For the first element of the
 * active window's selection, it resolves a JavaScript project and adds one ConfigureJSLibrary item
 * for each library known to JavaScriptLibrariesManager. Nothing is added when there is no active
 * window, when the selection is empty, or when the selection is not structured.
 */
package com.weldevex.jsdt.support.actions;

import com.weldevex.jsdt.support.libraries.JavaScriptLibrariesManager;
import com.weldevex.jsdt.support.libraries.LibraryConfiguration;

import java.util.Collection;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.ExtensionContributionFactory;
import org.eclipse.ui.menus.IContributionRoot;
import org.eclipse.ui.services.IServiceLocator;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;
import org.eclipse.wst.jsdt.core.JavaScriptCore;

/**
 * Create menu items for selected project
 *
 *
 */
public class ConfigureProjectContributionsFactory extends ExtensionContributionFactory {

	public ConfigureProjectContributionsFactory() {
	}

	public void createContributionItems(IServiceLocator serviceLocator,
			IContributionRoot additions) {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if ( window == null )
			return;

		ISelectionService selectionService = window.getSelectionService();
		ISelection selection = selectionService.getSelection();

		// No selection
		if ((selection == null) || selection.isEmpty() ) {
			return;
		}

		else if (!(selection instanceof IStructuredSelection)) {
			return;
		}
		// The project is null when the first element is neither a project nor adaptable to one; it
		// is passed to the items as it is.
		IJavaScriptProject project = getProject((IStructuredSelection)selection);

		JavaScriptLibrariesManager mgr = JavaScriptLibrariesManager.getInstance();
		Collection<LibraryConfiguration> libs = mgr.getLibraries();

		// Items are added in the order the manager's collection returns them, and none of them has
		// a visibility expression.
		for ( LibraryConfiguration lib : libs ) {
			ConfigureJSLibrary item = new ConfigureJSLibrary(window.getShell(), project, lib);
			additions.addContributionItem(item, null);
		}
	}

	/**
	 * Retrieve a project for selection
	 *
	 * @param selection
	 * @return the JavaScript project of the first selected element, or null
	 */
	private IJavaScriptProject getProject (IStructuredSelection selection) {
		// Only the first element is considered, even when several elements are selected.
		Object selectedElement = selection.getFirstElement();

		if (!(selectedElement instanceof IProject)) {
			// Elements that are not projects get one chance to become a project through
			// adaptation, but only when they extend PlatformObject; any other type yields null.
			if (selectedElement instanceof PlatformObject) {
				selectedElement = ((PlatformObject) selectedElement).getAdapter(IProject.class);
			}
		}

		if (selectedElement instanceof IProject) {
			IProject project = (IProject) selectedElement;
			// JavaScriptCore.create wraps the resource project as a JavaScript project model
			// element.
			return JavaScriptCore.create(project);
		}

		return null;
	}

}
