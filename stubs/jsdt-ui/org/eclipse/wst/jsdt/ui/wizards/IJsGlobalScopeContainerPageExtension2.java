/*
 * Stand-in for JSDT UI's IJsGlobalScopeContainerPageExtension2 (org.eclipse.wst.jsdt.ui), which no registry here
 * serves: a container page that adds several containers.
 */
package org.eclipse.wst.jsdt.ui.wizards;

import org.eclipse.wst.jsdt.core.IIncludePathEntry;

public interface IJsGlobalScopeContainerPageExtension2 {

	public IIncludePathEntry[] getNewContainers();
}
