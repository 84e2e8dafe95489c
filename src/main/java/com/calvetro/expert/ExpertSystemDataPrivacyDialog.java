/*
 * Shows a resizable title-area dialog with read-only, scrollable terms text and an agreement check
 * box, and will not close through OK until that box is ticked. The outcome is kept in
 * userSelection, which only okPressed sets to true, so it stays false after Cancel or after the
 * window is closed.
 */
package com.calvetro.expert;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modal terms dialog; callers read getUserSelection after it closes to learn whether the user
 * ticked the agreement box.
 */
public class ExpertSystemDataPrivacyDialog extends TitleAreaDialog {
	/**
	 * Created in createDialogArea, which runs during create(), so okPressed can read it once the
	 * dialog is shown.
	 */
	Button acceptBtn;

	public ExpertSystemDataPrivacyDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	public void create() {
		// super.create() builds the shell and the title area first, and setTitle and setMessage
		// write into that title area.
		super.create();
		setTitle("Expert System: Data Sharing and  Privacy Policy");
		setMessage("Please read and review the following terms", IMessageProvider.INFORMATION);
	}

	/**
	 * Nothing resets this flag, so if the same instance is opened again after an accepted OK it
	 * still reads true.
	 */
	boolean userSelection = false;

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);

		Text text = new Text(container, SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		text.setText(getTerms());

		acceptBtn = new Button(container, SWT.CHECK);
		acceptBtn.setText("I agree to the Terms and Conditions and Privacy Policy.");

		return area;
	}

	private String getTerms() {
		return " -- LEGAL TERMS AND PRIVACY POLICY -- ";
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void okPressed() {
		// Only a ticked box lets super.okPressed close the dialog with the OK code; otherwise the
		// error text appears in the title area and the dialog stays open.
		if (acceptBtn.getSelection()) {
			userSelection = true;
			super.okPressed();
		} else
			setErrorMessage(
					"Please indicate that you have read and agree to the Terms and Conditions and Privacy Policy. Otherwise you may press Cancel.");
	}

	public boolean getUserSelection() {
		return userSelection;
	}
}
