/*
 * Static helpers that copy library content from bundles or zip archives onto disk or into
 * workspace folders. unzipJavascriptFiles clears its target with deleteRecursively, checks each
 * entry's location with resolveEntry and writes file contents through copyInputStream.
 * extractToProject and extractToPath both take bundle entry URLs and make each URL's path relative
 * to rootPathStr. They create a folder for a path ending in a slash and a file otherwise.
 */
package com.weldevex.jsdt.support.libraries;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class FileUtils {
	
	public static void unzipJavascriptFiles(URL url, File folder) throws Exception {
		
		try {
			// Failures while clearing the old folder are ignored, so extraction still goes ahead
			// over whatever remains.
			deleteRecursively(folder);
		}catch(Exception e)	{
			//may happen, its ok
		}
		
		ZipInputStream  zs = new ZipInputStream(url.openStream());
		try {

			ZipEntry entry;
			while((entry = zs.getNextEntry()) != null){
				File targetFile = resolveEntry(folder, entry.getName());
				if(entry.isDirectory()) {
					targetFile.mkdirs();
				}
				else {
					if(!targetFile.getParentFile().exists())
						targetFile.getParentFile().mkdirs();
					// copyInputStream closes the file stream but not zs, so the loop can move on
					// to the next entry.
					copyInputStream(zs, new BufferedOutputStream(new FileOutputStream(targetFile)));
				}
			}

		}
		finally {
			zs.close();
		}	
	}
	
	/**
	 * Resolves an entry name under folder and throws IOException if its canonical path is neither
	 * the folder itself nor inside it. The separator is appended to the base so that a sibling
	 * folder such as lib2 is not accepted as lying inside lib.
	 */
	private static File resolveEntry(File folder, String name) throws IOException {
		File target = new File(folder, name);
		String base = folder.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(base) && !targetPath.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target folder: " + name);
		}
		return target;
	}
	
	protected static void copyFile(InputStream src, File dst) throws IOException {
		copyInputStream(src, new FileOutputStream(dst));
	}

	
	protected static void copyInputStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int len;
		try {
			// A read returning zero or less ends the copy. The output stream is closed in every
			// case, and a failure to close is only printed.
			while((len = in.read(buffer)) > 0){
				out.write(buffer, 0, len);
			}
		}
		finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Post-order delete without recursion: a directory stays on the stack until a pass finds no
	 * unvisited sub-folder, and only then is it popped and deleted. The visited set means each
	 * folder is pushed once. On the next pass, a folder that failed to delete is treated like a
	 * file, so the walk still ends.
	 */
	protected static void deleteRecursively(File dir) throws Exception {
		Stack <File> dirStack = new Stack<File>();
		Set <File> visited = new HashSet<File>();
		if (dir.exists()) {
			dirStack.push(dir);
		}

		while (!dirStack.isEmpty()) {
			File currfile = dirStack.peek();
			boolean containsSubFolder = false;

			String [] fileArray = currfile.list();
			if(fileArray != null) {
				for(int i=0; i < fileArray.length; i ++) {
					String fullPath = currfile.getAbsolutePath() + File.separator + fileArray[i];
					File file = new File(fullPath);
					if(file.isDirectory() && visited.add(file)) {
						dirStack.push(file);
						containsSubFolder = true;
					}
					else
						file.delete();
				}
			}
			// a directory is removed only once its sub-folders have been visited
			if (containsSubFolder == false) {
				dirStack.pop();
				currfile.delete();
			}
		}
	}
	
	public static IPath[] extractToProject(Enumeration<URL> entries, String rootPathStr, IFolder path, IProgressMonitor monitor) throws CoreException, IOException{
	  
		if(!path.exists())
			path.create(true, true, monitor);

			List<IPath> created = new ArrayList<IPath>();
			while(entries.hasMoreElements()){
				URL entry = entries.nextElement();
				// Entry paths must start with rootPathStr followed by one separator. For example,
				// root /lib and entry /lib/a/b.js give a/b.js.
				String relativePath = entry.getPath().substring(rootPathStr.length() + 1);
				
				if(relativePath.endsWith("/")) { //A folder
				    IFolder targetFolder = path.getFolder(relativePath);
					targetFolder.create(true, true, monitor);
					created.add(targetFolder.getFullPath());
				}
				else {
				    IFile targetFile = path.getFile(relativePath);
				    targetFile.create(entry.openStream(), true, monitor);
				    created.add(targetFile.getFullPath());
				}
				
			}
		return created.toArray(new IPath[created.size()]);
	}
	
	public static void extractToPath(Enumeration<URL> entries, String rootPathStr, IPath path, IProgressMonitor monitor) throws IOException{
		File dir = path.toFile();
        
        if(!dir.exists())
            dir.mkdir();
        
		while(entries.hasMoreElements()){
			URL entry = entries.nextElement();
			String relativePath = entry.getPath().substring(rootPathStr.length() + 1);
						
			File file = new File(dir, relativePath);
			
			if(relativePath.endsWith("/")) //A folder
			    file.mkdirs();
			else{
				FileOutputStream out = new FileOutputStream(file);
				InputStream in = entry.openStream();
				try{
					byte[] buf = new byte[4096];
					int len;
					while((len = in.read(buf)) > 0){
						out.write(buf, 0, len);
					}
				}
				finally{
					out.close();
					in.close();
				}
			}
			
		}
	}
	
}
