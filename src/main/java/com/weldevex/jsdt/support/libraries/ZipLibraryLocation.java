package com.weldevex.jsdt.support.libraries;

import java.io.File;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.jsdt.core.compiler.libraries.LibraryLocation;
import org.osgi.framework.Bundle;

/**
 * Library files are read from a folder under the JSDT core state location, filled by unzipping a
 * zip shipped in another bundle.
 */
public class ZipLibraryLocation implements LibraryLocation {

	private char[][] fileNames;
	private IPath workingLibPath;
	private String bundleId;

	/**
	 * Constructor.
	 * 
	 * The zip file at <code>zipPath</code> in the bundle <code>bundleId</code>
	 * is unzipped to a subfolder of the JSDT core plugin's state location, and
	 * this is where library files are read from.
	 * 
	 * @param libraryId
	 *            the subfolder of the state location that the zip file is
	 *            unzipped to
	 * @param bundleId
	 *            the bundleId of the bundle that holds the library file we try
	 *            to index
	 * @param zipPath
	 *            the path to the zip that contains library files
	 */
	public ZipLibraryLocation(String libraryId, String bundleId, String zipPath) {
		this.bundleId = bundleId;
		this.workingLibPath = Platform.getStateLocation(
				Platform.getBundle("org.eclipse.wst.jsdt.core")).append( //$NON-NLS-1$
				libraryId);
		// An unzip failure is only printed, and the constructor still lists whatever files the
		// folder holds, possibly none.
		try {

			URL url = FileLocator.find(Platform.getBundle(bundleId), new Path(zipPath), null);
			url = FileLocator.resolve(url);

			FileUtils.unzipJavascriptFiles(url, getWorkingLibPath().toFile());
		} catch (Exception e) {
			e.printStackTrace();
		}
		initLibraryFileNames();
	}
	/**
	 * Get the fileNames field.
	 * 
	 * @return the fileNames field.
	 */
	@Override
	public char[][] getLibraryFileNames() {
		return this.fileNames;
	}
	
	protected void initLibraryFileNames() {
		List<char[]> fileNames = new LinkedList<char[]>();
		IPath runtimePath = getWorkingLibPath();
		
		LinkedList<File> dirsQueue = new LinkedList<File>();
		File runtimeDir = runtimePath.toFile();
		if (runtimeDir != null) {
			// The stored names are relative to the folder. The extra character drops the
			// separator, so with the folder at /s/lib, /s/lib/x/a.js becomes x/a.js.
			int runtimeDirPrefixLen = runtimeDir.getAbsolutePath().length();

			dirsQueue.addLast(runtimeDir);
			try {
				// Breadth-first walk, so top-level files come before files in subfolders.
				while (!dirsQueue.isEmpty()) {
					File dir = dirsQueue.removeFirst();
					File[] files = dir.listFiles();
					// listFiles gives null for a missing folder or a read error, and that folder
					// then adds nothing.
					if (files != null) {
						for (File file : files) {
							if (file.isDirectory()) {
								dirsQueue.addLast(file);
							} else {
								fileNames.add(file.getAbsolutePath()
										.substring(runtimeDirPrefixLen + 1)
										.toCharArray());
							}
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The array is empty when no files were found.
		this.fileNames = new char[fileNames.size()][];
		for (int i = 0; i < fileNames.size(); i++) {
			this.fileNames[i] = fileNames.get(i);
		}
	}
	@Override
	public String getLibraryPath(char[] name) {
		return getLibraryPath(new String(name));
	}

	@Override
	public String getLibraryPath(String name) {
		try {
			// The name is joined onto the folder without checking that the file exists.
			return getWorkingLibPath().append(name).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public IPath getLibraryPathInPlugin() {
		return null;
	}

	public IPath getWorkingLibPath() {
		return workingLibPath;
	}
	
	protected Bundle getBundle() {
		return Platform.getBundle(bundleId);
	}
}
