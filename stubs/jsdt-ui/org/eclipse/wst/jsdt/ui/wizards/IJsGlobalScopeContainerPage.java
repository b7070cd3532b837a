/*
 * Stand-in for JSDT UI's IJsGlobalScopeContainerPage (org.eclipse.wst.jsdt.ui), which no registry here
 * serves: the page JSDT's Add Library wizard shows for a container.
 */
package org.eclipse.wst.jsdt.ui.wizards;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;

public interface IJsGlobalScopeContainerPage extends IWizardPage {

	public boolean finish();

	public IIncludePathEntry getSelection();

	public void setSelection(IIncludePathEntry containerEntry);
}
