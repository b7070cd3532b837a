/*
 * Wraps a single LibraryPage in a wizard for one project and one library. The page is built from
 * the project's current raw include path, and it does the work when Finish is pressed. openWizard
 * shows the wizard in a dialog whose minimum size is derived from the dialog font.
 */
package com.weldevex.jsdt.support.actions;

import com.weldevex.jsdt.support.libraries.Activator;
import com.weldevex.jsdt.support.libraries.JavaScriptLibrariesManager;
import com.weldevex.jsdt.support.libraries.LibraryConfiguration;
import com.weldevex.jsdt.support.libraries.LibraryPage;

import org.eclipse.jface.layout.PixelConverter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;
import org.eclipse.wst.jsdt.core.JavaScriptModelException;

/**
 * Wizard consisting of one page for adding a library to a project.
 *
 */
public class AddJSLibraryWizard extends Wizard {
	private IJavaScriptProject fJSProject;

	private LibraryConfiguration fLibrary;

	private LibraryPage fLibraryPage;

	public AddJSLibraryWizard(
			IJavaScriptProject jsProject, LibraryConfiguration library) {
		this.fJSProject = jsProject;
		this.fLibrary = library;
	}

	public void addPages() {
		// The library is looked up again by id in the shared manager, and the page is built from
		// that registered configuration, not from the one passed in.
		LibraryConfiguration lib = JavaScriptLibrariesManager.getInstance().
			getLibrary(fLibrary.getId());
		fLibraryPage = new LibraryPage(lib);
		// If the include path cannot be read, the error is logged and the page is still
		// initialized, with null.
		IIncludePathEntry[] includePath = null;
		try {
			includePath = fJSProject.getRawIncludepath();
		} catch (JavaScriptModelException e) {
			Activator.log(e);
		}
		fLibraryPage.initialize(fJSProject, includePath);
		addPage(fLibraryPage);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	public boolean performFinish() {
		// Finish is accepted or refused according to the page's own finish result.
		return fLibraryPage.finish();
	}

	/**
	 * Convenience method to open the wizard
	 */
	public void openWizard(Shell shell) {
		WizardDialog dialog = new WizardDialog(shell, this);
		PixelConverter converter = new PixelConverter(
			JFaceResources.getDialogFont());
		// The minimum page size is 70 average character widths by 20 character heights in the
		// dialog font, so it scales with that font.
		dialog.setMinimumPageSize(converter.convertWidthInCharsToPixels(70),
			converter.convertHeightInCharsToPixels(20));
		dialog.create();
		dialog.open();
	}
}
