/*
 * Stand-in for JSDT UI's LayoutUtil (org.eclipse.wst.jsdt.ui), which no registry here
 * serves: lays dialog fields out one under another.
 */
package org.eclipse.wst.jsdt.internal.ui.wizards.dialogfields;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class LayoutUtil {

	public static void doDefaultLayout(Composite parent, DialogField[] editors, boolean labelOnTop,
			int marginWidth, int marginHeight) {
		GridLayout layout = new GridLayout(1, false);
		if (marginWidth != -1) {
			layout.marginWidth = marginWidth;
		}
		if (marginHeight != -1) {
			layout.marginHeight = marginHeight;
		}
		parent.setLayout(layout);
		for (DialogField editor : editors) {
			editor.doFillIntoGrid(parent);
		}
	}
}
