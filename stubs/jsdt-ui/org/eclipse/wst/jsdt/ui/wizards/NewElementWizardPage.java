/*
 * Stand-in for JSDT UI's NewElementWizardPage (org.eclipse.wst.jsdt.ui), which no registry here
 * serves: a wizard page.
 */
package org.eclipse.wst.jsdt.ui.wizards;

import org.eclipse.jface.wizard.WizardPage;

public abstract class NewElementWizardPage extends WizardPage {

	public NewElementWizardPage(String name) {
		super(name);
	}
}
