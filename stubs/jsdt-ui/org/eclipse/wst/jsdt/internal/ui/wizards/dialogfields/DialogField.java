/*
 * Stand-in for JSDT UI's DialogField (org.eclipse.wst.jsdt.ui), which no registry here
 * serves: a label in a dialog; only the members this plug-in calls.
 */
package org.eclipse.wst.jsdt.internal.ui.wizards.dialogfields;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class DialogField {

	protected String fLabelText = ""; //$NON-NLS-1$

	public void setLabelText(String labeltext) {
		fLabelText = labeltext;
	}

	protected Control doFillIntoGrid(Composite parent) {
		Label label = new Label(parent, SWT.WRAP);
		label.setText(fLabelText);
		return label;
	}
}
