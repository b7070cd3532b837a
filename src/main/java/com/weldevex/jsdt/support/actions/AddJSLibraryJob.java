/*
 * Runs as a workspace job that applies one library configuration to one JavaScript project. It
 * first merges the chosen include path containers into the project's raw include path. Then,
 * depending on three flags, it copies library files from the configuration's bundle into the
 * project's lib folder and excludes them from source folders, copies samples into the sample
 * folder and opens the main sample file, and shows a cheat sheet. The setters must be called
 * before the job is scheduled: the flags default to false, and the include path step needs the
 * container array.
 */
package com.weldevex.jsdt.support.actions;

import com.weldevex.jsdt.support.libraries.Activator;
import com.weldevex.jsdt.support.libraries.FileUtils;
import com.weldevex.jsdt.support.libraries.LibraryConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.cheatsheets.views.CheatSheetView;
import org.eclipse.ui.internal.cheatsheets.views.ViewUtilities;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;
import org.eclipse.wst.jsdt.core.JavaScriptCore;
import org.eclipse.wst.jsdt.core.JavaScriptModelException;
import org.eclipse.wst.jsdt.internal.corext.buildpath.ClasspathModifier;
import org.eclipse.wst.jsdt.internal.ui.wizards.buildpaths.CPListElement;
import org.eclipse.wst.jsdt.ui.project.JsNature;

public class AddJSLibraryJob extends WorkspaceJob {
	/**
	 * Project-relative folder that receives the library files; the names of copied scripts become
	 * exclusion filters.
	 */
	private static final String LIB_DIR = "lib"; //$NON-NLS-1$
	/**
	 * Project-relative folder for sample files; openMainFile also resolves the main sample file
	 * against it.
	 */
	private static final String SAMPLE_DIR = "sample"; //$NON-NLS-1$
	private LibraryConfiguration fConfiguration;
	private IJavaScriptProject fProject;
	private boolean isCopyLib;
	private boolean isCopySample;
	private boolean isShowCheatSheet;
	/**
	 * Include path entries to append; each one is added only if the raw include path does not
	 * already contain an equal entry.
	 */
	private IIncludePathEntry[] fNewContainers;

	public AddJSLibraryJob(LibraryConfiguration configuration,
			IJavaScriptProject project) {
		// The job name reads as "Configuring <library name> for project <project name>".
		super(new StringBuilder("Configuring ").append(configuration.getName()) //$NON-NLS-1$
				.append(" for project ").append(project.getProject().getName()) //$NON-NLS-1$
				.toString());
		this.fConfiguration = configuration;
		this.fProject = project;
	}

	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		// The include path is updated before any copying, so this step happens even when no copy
		// flag is set; a CoreException here ends the job before any files are touched.
		updateIncludePath(monitor);

		if (fConfiguration.getLibraryPath() != null && isCopyLib) {
			IPath[] libFiles = extractToProject(
					fConfiguration.getLibraryPath(), new Path(LIB_DIR), monitor);
			if (libFiles != null) {
				// Filters are applied only after extraction, since they look up the copied paths
				// in the workspace; a null result means nothing was copied or the copy failed.
				applyFilters(libFiles);
			}
		}
		if (fConfiguration.getSamplesPath() != null && isCopySample) {
			IPath[] created = extractToProject(
					fConfiguration.getSamplesPath(), new Path(SAMPLE_DIR),
					monitor);
			if (created != null) {
				// The main sample file is opened only when extraction returned a result.
				openMainFile();
			}
		}
		if (fConfiguration.getCheatSheetId() != null && isShowCheatSheet) {
			// The job runs off the UI thread, so the cheat sheet view is shown through the
			// display's asynchronous queue.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					CheatSheetView view = ViewUtilities.showCheatSheetView();
					view.setInput(fConfiguration.getCheatSheetId());
				}
			});
		}
		// OK is returned even when extraction fails, because those failures are already logged and
		// reported through the status manager.
		return Status.OK_STATUS;
	}

	/**
	 * Append user libraries containers to user's project
	 *
	 * @param monitor
	 * @throws CoreException
	 */
	private void updateIncludePath(IProgressMonitor monitor)
			throws CoreException {

		// (re)add JS nature
		IProject project = fProject.getProject();
		// The nature is added only when it is missing, so running the job again does not add it
		// twice.
		if (!JsNature.hasNature(project))
			JsNature.addJsNature(project, monitor);
		// get existing entries
		IIncludePathEntry[] includePath = fProject.getRawIncludepath();
		// combine the arrays excluding duplications
		List<IIncludePathEntry> finalInclPath = new ArrayList<IIncludePathEntry>();
		finalInclPath.addAll(Arrays.asList(includePath));
		// Existing entries keep their order and new ones go after them, using equals for the
		// duplicate test; for existing [A, B] and new [B, C] the result is [A, B, C].
		for (int i = 0; i < fNewContainers.length; i++) {
			IIncludePathEntry entryToAdd = fNewContainers[i];
			if (!finalInclPath.contains(entryToAdd)) {
				finalInclPath.add(entryToAdd);
			}
		}
		IIncludePathEntry[] newIncludePath = finalInclPath
				.toArray(new IIncludePathEntry[finalInclPath.size()]);

		// set new ipaths

		fProject.setRawIncludepath(newIncludePath, monitor);

	}

	private void applyFilters(IPath[] libFiles) {
		IWorkspaceRoot ws = ResourcesPlugin.getWorkspace().getRoot();

		List<IPath> exclusionFilters = new ArrayList<IPath>();

		for (int i = 0; i < libFiles.length; i++) {
			IResource res = ws.findMember(libFiles[i]);
			// Folders, and paths not found in the workspace, are skipped; only files whose names
			// JSDT treats as JavaScript produce a filter.
			if (res instanceof IFile) {
				String fileName = res.getName();
				if (JavaScriptCore.isJavaScriptLikeFileName(fileName)) {
					// append *.js filter
					exclusionFilters.add(new Path("**/" + res.getName())); //$NON-NLS-1$
				}
			}
		}
		IPath[] exclusionArray = exclusionFilters.toArray(new IPath[exclusionFilters.size()]);

		// get real entries
		List entries;
		try {
			// If the entries cannot be read, the error is logged and no filters are applied; the
			// copied files stay where they are.
			entries = ClasspathModifier.getExistingEntries(fProject);
		} catch (JavaScriptModelException e) {
			Activator.log(e);
			return;
		}
		// change exclusion filters
		boolean hasChanges = false;
		for (Iterator i = entries.iterator(); i.hasNext(); ) {
			CPListElement entry = (CPListElement) i.next();
			// Only source entries get the filters, and every source entry gets the same list; if
			// the project has no source entry, nothing is committed.
			if (entry.getEntryKind() == IIncludePathEntry.CPE_SOURCE) {
				entry.setAttribute(CPListElement.EXCLUSION,
						exclusionArray);
				hasChanges = true;
			}
		}
		// save changes
		if (hasChanges) {
			try {
				ClasspathModifier.commitClassPath(entries, fProject,
						new NullProgressMonitor());
				ClasspathModifier.commitClassPath(entries, fProject,
						new NullProgressMonitor());
			} catch (JavaScriptModelException e) {
				Activator.log(e);
			}
		}

	}

	/**
	 * Copies every entry found recursively under sourceBundlePath in the configuration's bundle
	 * into the given project folder and returns the created paths. It returns null when that
	 * bundle path has no contents or when copying fails; copy failures are logged and shown as
	 * warnings, while an empty path is only logged.
	 */
	private IPath[] extractToProject(String sourceBundlePath, Path targetProjectPath,
			IProgressMonitor monitor) {
		IProject project = fProject.getProject();
		IFolder folder = project.getFolder(targetProjectPath);
		String bundleId = fConfiguration.getBundleId();
		Enumeration<URL> entries = Platform.getBundle(bundleId).findEntries(
			sourceBundlePath, "*", true); //$NON-NLS-1$
		try {
			if (entries != null && entries.hasMoreElements()) {
				return FileUtils.extractToProject(entries, sourceBundlePath, folder, monitor);
			} else {
				Activator.log(new StringBuilder("No contents found in ").append(bundleId) //$NON-NLS-1$
						.append("/").append(sourceBundlePath).toString()); //$NON-NLS-1$
			}
		} catch (IOException e) {
			StatusManager.getManager().handle(
				new Status(IStatus.WARNING, "com.weldevex.jsdt.support", e.getLocalizedMessage(), e), //$NON-NLS-1$
				StatusManager.LOG | StatusManager.SHOW);
		} catch (CoreException e) {
			StatusManager.getManager().handle(
				new Status(IStatus.WARNING, "com.weldevex.jsdt.support", e.getLocalizedMessage(), e), //$NON-NLS-1$
				StatusManager.LOG | StatusManager.SHOW);
		}

		return null;
	}


	/**
	 * Opens the configured main sample file, resolved as sample/<main file> inside the project;
	 * nothing happens when no main file is configured or the file does not exist.
	 */
	private void openMainFile() {
		String mainFilePath = fConfiguration.getSamplesMainFile();
		if (mainFilePath != null) {
			IProject project = fProject.getProject();
			final IFile file = project.getFile(new StringBuilder(SAMPLE_DIR)
					.append(File.separator).append(mainFilePath).toString());
			if (file.exists()) {
				// Opening an editor needs the UI thread and the active workbench page, so the call
				// is queued on the display.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
						try {
							IDE.openEditor(page, file);
						} catch (PartInitException e) {
							StatusManager.getManager().handle(
								new Status(IStatus.WARNING, "com.weldevex.jsdt.support", e.getLocalizedMessage(), e), //$NON-NLS-1$
								StatusManager.LOG | StatusManager.SHOW);
						}
					}
				});
			}
		}
	}

	/**
	 * @param value the isCopyLib to set
	 */
	public void setCopyLib(boolean value) {
		// With the default false, runInWorkspace skips copying the library and applying its
		// filters.
		this.isCopyLib = value;
	}

	/**
	 * @param value the isCopySample to set
	 */
	public void setCopySample(boolean value) {
		// Copying samples is also the only way the job opens the main sample file.
		this.isCopySample = value;
	}

	/**
	 * @param value the isShowCheatSheet to set
	 */
	public void setShowCheatSheet(boolean value) {
		// The cheat sheet is shown only if this is true and the configuration also has a cheat
		// sheet id.
		this.isShowCheatSheet = value;
	}

	/**
	 * @param newContainers the newContainers to set
	 */
	public void setNewContainers(IIncludePathEntry[] newContainers) {
		// Must be set before the job runs; updateIncludePath reads this array directly.
		fNewContainers = newContainers;
	}

}
