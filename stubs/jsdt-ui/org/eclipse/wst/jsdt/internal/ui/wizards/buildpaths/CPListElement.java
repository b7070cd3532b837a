/*
 * Stand-in for JSDT UI's CPListElement (org.eclipse.wst.jsdt.ui), which no registry here
 * serves: one include path entry being edited; only the members this plug-in calls.
 */
package org.eclipse.wst.jsdt.internal.ui.wizards.buildpaths;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.eclipse.wst.jsdt.core.JavaScriptCore;

public class CPListElement {

	public static final String EXCLUSION = "exclusion"; //$NON-NLS-1$

	private IIncludePathEntry fEntry;
	private IPath[] fExclusionPatterns;

	public CPListElement(IIncludePathEntry entry) {
		fEntry = entry;
		fExclusionPatterns = entry.getExclusionPatterns();
	}

	public int getEntryKind() {
		return fEntry.getEntryKind();
	}

	public Object setAttribute(String key, Object value) {
		if (EXCLUSION.equals(key)) {
			fExclusionPatterns = (IPath[]) value;
		}
		return value;
	}

	public IIncludePathEntry getClasspathEntry() {
		if (getEntryKind() != IIncludePathEntry.CPE_SOURCE) {
			return fEntry;
		}
		return JavaScriptCore.newSourceEntry(fEntry.getPath(), fEntry.getInclusionPatterns(),
				fExclusionPatterns, null, fEntry.getExtraAttributes());
	}
}
