/*
 * Stand-in for JSDT UI's IJsGlobalScopeContainerPageExtension (org.eclipse.wst.jsdt.ui), which no registry here
 * serves: a container page told its project.
 */
package org.eclipse.wst.jsdt.ui.wizards;

import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;

public interface IJsGlobalScopeContainerPageExtension {

	public void initialize(IJavaScriptProject project, IIncludePathEntry[] currentEntries);
}
