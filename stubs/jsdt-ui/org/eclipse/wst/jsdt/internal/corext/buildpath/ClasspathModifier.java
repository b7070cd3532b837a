/*
 * Stand-in for JSDT UI's ClasspathModifier (org.eclipse.wst.jsdt.ui), which no registry
 * here serves: reads and writes a project's raw include path as CPListElements.
 */
package org.eclipse.wst.jsdt.internal.corext.buildpath;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;
import org.eclipse.wst.jsdt.core.JavaScriptModelException;
import org.eclipse.wst.jsdt.internal.ui.wizards.buildpaths.CPListElement;

/**
 * Wraps each raw include path entry in a CPListElement, and writes such a list back, in order,
 * with one setRawIncludepath call.
 */
public class ClasspathModifier {

	public static List getExistingEntries(IJavaScriptProject project) throws JavaScriptModelException {
		List<CPListElement> entries = new ArrayList<CPListElement>();
		for (IIncludePathEntry entry : project.getRawIncludepath()) {
			entries.add(new CPListElement(entry));
		}
		return entries;
	}

	public static void commitClassPath(List newEntries, IJavaScriptProject project, IProgressMonitor monitor)
			throws JavaScriptModelException {
		IIncludePathEntry[] entries = new IIncludePathEntry[newEntries.size()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = ((CPListElement) newEntries.get(i)).getClasspathEntry();
		}
		project.setRawIncludepath(entries, monitor);
	}
}
