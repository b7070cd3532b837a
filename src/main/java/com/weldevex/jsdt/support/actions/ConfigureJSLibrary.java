/*
 * Supplies a menu item for one library that opens AddJSLibraryWizard for the given project. The
 * item is disabled when the library has an initializer id and the project's raw include path
 * already holds an entry whose path equals that id. This way a library that is already present is
 * not offered again through the menu.
 */
package com.weldevex.jsdt.support.actions;

import com.weldevex.jsdt.support.libraries.Activator;
import com.weldevex.jsdt.support.libraries.LibraryConfiguration;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;
import org.eclipse.wst.jsdt.core.JavaScriptModelException;

/**
 * Action to add a new library to build path
 *
 */
public class ConfigureJSLibrary extends ContributionItem {
	private LibraryConfiguration fLibrary;
	private MenuItem item;
	private Shell fShell;
	private IJavaScriptProject jsProject;

	public ConfigureJSLibrary(Shell shell, IJavaScriptProject project,
			LibraryConfiguration lib) {
		this.fLibrary = lib;
		this.fShell = shell;
		this.jsProject = project;
	}

	@Override
	public boolean isEnabled() {
		// A library without an initializer id cannot be detected in the include path, so its item
		// is always enabled.
		if (fLibrary.getLibraryInitializerId() == null) {
		    return true;
		}
		IIncludePathEntry[] cp = null;
		try {
			cp = jsProject.getRawIncludepath();
		} catch (JavaScriptModelException e) {
			Activator.log(e);
			// If the include path cannot be read, the item is disabled.
			return false;
		}
		// The id is compared as a path against each entry's path, not as a plain string.
		IPath path = new Path(fLibrary.getLibraryInitializerId());
		for (int i = 0; i < cp.length; i++) {
			if (path.equals(cp[i].getPath())) {
				// found an entry, disable the menu item
				return false;
			}
		}
		return true;
	}

	@Override
	public void fill(Menu menu, int index) {
		item = new MenuItem(menu, SWT.NONE);
		item.setText(Messages.ConfigureJSLibrary_0 + fLibrary.getName());
		// Enablement is computed once, when the menu is filled, so it reflects the include path at
		// the moment the menu is shown.
		item.setEnabled(isEnabled());
		ImageDescriptor descr = fLibrary.getImageDescriptor();
		if (descr != null) {
			// A new image is created from the descriptor each time the menu is filled.
			item.setImage(descr.createImage());
		}
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Selecting the item opens the wizard on the shell given at construction.
				select();
			}
		});
	}

	protected void select() {
		AddJSLibraryWizard aWizard = new AddJSLibraryWizard(jsProject,
				fLibrary);
		// set up dialog and open
		aWizard.openWizard(fShell);
	}

	@Override
	public void dispose() {
		super.dispose();
		// TODO: dispose any images created
	}
}
