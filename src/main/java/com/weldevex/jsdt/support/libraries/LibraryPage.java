/*
 * Wizard page that adds a JavaScript library, described by a LibraryConfiguration, to a project.
 * createControl shows an intro label plus one checkbox for each optional step the configuration
 * supports: copying the library, copying samples, and showing a cheat sheet. initialize stores the
 * target project. finish passes that project, the checkbox states and the entry from
 * getNewContainers to an AddJSLibraryJob, then schedules it. initialize must run before finish for
 * the job to receive a project.
 */
package com.weldevex.jsdt.support.libraries;

import com.ibm.icu.text.MessageFormat;
import com.weldevex.jsdt.support.actions.AddJSLibraryJob;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;
import org.eclipse.wst.jsdt.core.JavaScriptCore;
import org.eclipse.wst.jsdt.internal.ui.wizards.dialogfields.DialogField;
import org.eclipse.wst.jsdt.internal.ui.wizards.dialogfields.LayoutUtil;
import org.eclipse.wst.jsdt.internal.ui.wizards.dialogfields.SelectionButtonDialogField;
import org.eclipse.wst.jsdt.ui.wizards.IJsGlobalScopeContainerPage;
import org.eclipse.wst.jsdt.ui.wizards.IJsGlobalScopeContainerPageExtension;
import org.eclipse.wst.jsdt.ui.wizards.IJsGlobalScopeContainerPageExtension2;
import org.eclipse.wst.jsdt.ui.wizards.NewElementWizardPage;

public class LibraryPage extends NewElementWizardPage implements
		IJsGlobalScopeContainerPage, IJsGlobalScopeContainerPageExtension,
		IJsGlobalScopeContainerPageExtension2 {

	private LibraryConfiguration fConfiguration;
	private IJavaScriptProject fProject;
	/**
	 * Each checkbox stays null when the configuration lacks the matching path or id.
	 */
	private SelectionButtonDialogField copyLib;
	private SelectionButtonDialogField copySample;
	private SelectionButtonDialogField showCheatSheet;

	public LibraryPage(LibraryConfiguration libConfig) {
		super(libConfig.getName());
		fConfiguration = libConfig;
		setTitle(libConfig.getName() + Messages.LibraryPage_0);
		setImageDescriptor(libConfig.getImageDescriptor());
	}

	@Override
	public boolean finish() {
		AddJSLibraryJob job = new AddJSLibraryJob(fConfiguration, fProject);
		// The null checks let an option the page never offered count as not selected, even when
		// finish runs before createControl.
		job.setCopyLib(copyLib != null && copyLib.isSelected());
		job.setCopySample(copySample != null && copySample.isSelected());
		job.setShowCheatSheet(showCheatSheet != null && showCheatSheet.isSelected());
		job.setNewContainers(getNewContainers());
		job.schedule();
		return true;
	}

	@Override
	public IIncludePathEntry getSelection() {
		return null;
	}

	@Override
	public void setSelection(IIncludePathEntry containerEntry) {
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setFont(parent.getFont());
		String name = fConfiguration.getName();
		List<DialogField> fields = new ArrayList<DialogField>();
		
		DialogField text = new DialogField();
		// The library name is passed as the single format argument, so the label text refers to it
		// as the first placeholder.
		text.setLabelText(MessageFormat
				.format(Messages.LibraryPage_1,
						new String[] { name }));
		fields.add(text);
				
		// Each checkbox starts checked, so by default every offered step runs.
		if (fConfiguration.getLibraryPath() != null) {
			copyLib = new SelectionButtonDialogField(SWT.CHECK);
			copyLib.setLabelText(MessageFormat.format(
					Messages.LibraryPage_2, new String[] { name }));
			copyLib.setSelection(true);
			fields.add(copyLib);
		}
		if (fConfiguration.getSamplesPath() != null) {
			copySample = new SelectionButtonDialogField(SWT.CHECK);
			copySample.setLabelText(MessageFormat.format(
					Messages.LibraryPage_3, new String[] { name }));
			copySample.setSelection(true);
			fields.add(copySample);
		}
		if (fConfiguration.getCheatSheetId() != null) {
			showCheatSheet = new SelectionButtonDialogField(SWT.CHECK);
			showCheatSheet.setLabelText(MessageFormat.format(Messages.LibraryPage_4,
					new String[] { name }));
			showCheatSheet.setSelection(true);
			fields.add(showCheatSheet);
		}
		// The array holds only the fields actually created, so the layout shows the label plus
		// just the supported checkboxes, in this order.
		LayoutUtil.doDefaultLayout(composite,
				fields.toArray(new DialogField[fields.size()]), false, -1, -1);
		Dialog.applyDialogFont(composite);
		setControl(composite);

		setDescription(fConfiguration.getDescription());
	}

	@Override
	public void initialize(IJavaScriptProject project,
			IIncludePathEntry[] currentEntries) {
		// currentEntries is ignored; only the project is kept for finish.
		fProject = project;
	}

	@Override
	public IIncludePathEntry[] getNewContainers() {
		// The container path is built straight from the initializer id, and exactly one entry is
		// always returned.
		IIncludePathEntry library = JavaScriptCore
				.newContainerEntry(new Path(fConfiguration
						.getLibraryInitializerId()));
		return new IIncludePathEntry[] { library };
	}

}
