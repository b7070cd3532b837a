/*
 * Stand-in for JSDT UI's SelectionButtonDialogField (org.eclipse.wst.jsdt.ui), which no registry here
 * serves: a check box that keeps its state; only the members this plug-in calls.
 */
package org.eclipse.wst.jsdt.internal.ui.wizards.dialogfields;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SelectionButtonDialogField extends DialogField {

	private int fButtonStyle;
	private boolean fIsSelected;
	private Button fButton;

	public SelectionButtonDialogField(int buttonStyle) {
		fButtonStyle = buttonStyle;
	}

	@Override
	protected Control doFillIntoGrid(Composite parent) {
		fButton = new Button(parent, fButtonStyle);
		fButton.setText(fLabelText);
		fButton.setSelection(fIsSelected);
		fButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				fIsSelected = fButton.getSelection();
			}
		});
		return fButton;
	}

	public void setSelection(boolean selected) {
		fIsSelected = selected;
		if (fButton != null && !fButton.isDisposed()) {
			fButton.setSelection(selected);
		}
	}

	public boolean isSelected() {
		return fIsSelected;
	}
}
