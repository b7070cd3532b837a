/*
 * Presents a JavaScript library packaged inside a bundle as a LibraryLocation backed by real
 * files. The constructor copies the bundle's entries under bundlePath into a per-library folder in
 * the state location of the JSDT core bundle. It then scans that folder once to build the relative
 * file names that getLibraryFileNames returns, and getLibraryPath resolves names against the same
 * folder.
 */
package com.weldevex.jsdt.support.libraries;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.jsdt.core.compiler.libraries.LibraryLocation;
import org.osgi.framework.Bundle;

public class BundleLibraryLocation implements LibraryLocation {
    
    private char[][] fileNames;
    private IPath workingLibPath;
    private String bundleId;
    
    public BundleLibraryLocation(String libraryId, String bundleId, String bundlePath) {
        this.bundleId = bundleId;        
        workingLibPath = Platform.getStateLocation(Platform.getBundle("org.eclipse.wst.jsdt.core")).append(libraryId);
        try {            
            Enumeration<URL> entries = Platform.getBundle(bundleId).findEntries(bundlePath, "*", true);
            // When nothing is found, the constructor returns before initLibraryFileNames, so
            // fileNames stays null for this instance. An extraction exception, by contrast, is
            // only logged, and the scan still runs.
            if( entries == null || !entries.hasMoreElements()) {
               Activator.log("Library " + libraryId + " entries not found at " + bundleId + "/" + bundlePath);
               return;
            }
            FileUtils.extractToPath(entries, bundlePath, workingLibPath, null);
        }
        catch(Exception ex) {
            Activator.log(ex);
        }

        initLibraryFileNames();
    }

    @Override
    public char[][] getLibraryFileNames() {		
        return fileNames;
    }
    
    protected void initLibraryFileNames() {
    	
        List<char[]> fileNames = new LinkedList<char[]>();
        IPath runtimePath = getWorkingLibPath();
        
        LinkedList<File> dirsQueue = new LinkedList<File>();
        
        File runtimeDir = runtimePath.toFile();
        if (runtimeDir != null) {
        	
        	// Length of the root's absolute path; one more character skips the separator. With
        	// root /s/lib, the file /s/lib/a/b.js is stored as a/b.js.
        	int runtimeDirPrefixLen = runtimeDir.getAbsolutePath().length();
        
	        dirsQueue.addLast(runtimeDir);
	        
	        try {
	            // Breadth-first walk in which sub-directories are queued for later and only
	            // regular files are recorded. A directory that cannot be listed is skipped.
	            while (!dirsQueue.isEmpty()) {
	                File dir = dirsQueue.removeFirst();
	                
	                File[] files = dir.listFiles();
	                if (files == null) {
	                    continue;
	                }
	                
			        for (File file : files) {
			        	if (file.isDirectory()) {
			        		dirsQueue.addLast(file);
			        	}
			        	else {
			        		fileNames.add(file.getAbsolutePath().substring(runtimeDirPrefixLen + 1).toCharArray());
			        	}
			        }
		        
	            }	      
	        }
	        catch (Exception e) {
	            e.printStackTrace();
	        }
        }
        
        this.fileNames = new char[fileNames.size()][];
        for (int i=0; i < fileNames.size(); i++) {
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
            // The name is not checked for existence; any relative name is simply appended to the
            // working folder.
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
