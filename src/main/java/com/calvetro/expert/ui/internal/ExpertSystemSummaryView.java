/*
 * Builds and refreshes the summary section of an expert-system view: a Section with a refresh
 * button in its title area and a grid body showing the chosen diagnose request's id and status,
 * plus the status of a chosen command task. createSection runs once to set up the toolbar and
 * section layout. After that, update and the two setSelection overloads store the request or task
 * and rebuild the body through updateDescSection. updateRequestStatus refreshes only the status
 * row: it calls the expert system API under a busy cursor and sends every label change to the UI
 * thread with syncExec. The request, tracker and status-label fields are the state shared between
 * the rebuild and the refresh.
 */
package com.calvetro.expert.ui.internal;

import com.calvetro.commons.SharedImages;
import com.calvetro.expert.DiagnoseRequest;
import com.calvetro.expert.DiagnoseRequest.DiagnosticRequestStatus;
import com.calvetro.expert.ExpertSystemAPI.APIError;
import com.calvetro.expert.ExpertSystemAPI.NoAPIConnection;
import com.calvetro.workflow.tracking.ExecStatus;
import com.calvetro.workflow.tracking.tasks.CMDTaskTracker;
import com.calvetro.workflow.tracking.tasks.CMDTaskTracker.FilesTask;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class ExpertSystemSummaryView {

	ExpertSystemView expertSystemView;
	Section summarySection;
	FormToolkit toolkit;

	DiagnoseRequest diagnoseRequest;
	CMDTaskTracker cmdTaskTracker;
	FilesTask filesTask;

	/**
	 * Holds the bold font for the current body only. Each rebuild replaces it, and the client's
	 * dispose listener frees it.
	 */
	private Font boldFont;

	/**
	 * Kept after the rebuild so a status refresh can change this label and its decoration in
	 * place. Both stay null until a body has been built with a non-null request.
	 */
	Label requestStatusLabel;
	ControlDecoration requestStatusLabelDecoration;


	public ExpertSystemSummaryView(ExpertSystemView expertSystemView,
			Section summarySection, FormToolkit toolkit) {
		this.expertSystemView = expertSystemView;
		this.summarySection = summarySection;
		this.toolkit = toolkit;
	}

	public void createSection() {
		// Check Current Status
		ToolBar tbar = new ToolBar(summarySection, SWT.FLAT | SWT.HORIZONTAL);
		final ToolItem titem = new ToolItem(tbar, SWT.PUSH);
		titem.setImage(SharedImages.REFRESH);
		titem.setToolTipText("Check Request Status");
		// The button delegates to the owning view rather than refreshing here directly.
		titem.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				expertSystemView.updateRequestStatus();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		tbar.pack();
		summarySection.setTextClient(tbar);

		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.horizontalIndent = ExpertSystemView.hIndent;
		summarySection.setLayoutData(gd);
		// The section uses three equal columns. The body composite set later uses its own
		// six-column grid.
		summarySection.setLayout(new GridLayout(3, true));

	}

	protected void updateRequestStatus() {

		try {
			// The API call runs inside the runnable, away from direct widget access. Every label
			// change is therefore wrapped in syncExec, which blocks until the UI thread has
			// applied it.
			expertSystemView.getProgressService().busyCursorWhile(
					new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor)
								throws InvocationTargetException,
								InterruptedException {
							// UNKNOWN requests an indeterminate progress bar, since the API call
							// reports no amount of work.
							monitor.beginTask("Update in Progress, Please wait", IProgressMonitor.UNKNOWN);

							try {
								// Shows ": Updating ..." with the refresh icon before the call.
								// Because syncExec waits, the label is changed before the request
								// goes out.
								expertSystemView.getUiSync().syncExec(new Runnable() {
									@Override
									public void run() {
										updateRequestStatusLabel(true);
									}
								});
								expertSystemView.getExpertSystemAPI().updateRequestStatus(diagnoseRequest, monitor);
								monitor.done();
								expertSystemView.getUiSync().syncExec(new Runnable() {
									@Override
									public void run() {
										updateRequestStatusLabel(false);
									}
								});
							} catch (APIError | NoAPIConnection e) {
								expertSystemView.getUiSync().syncExec(new Runnable() {
									@Override
									public void run() {
										updateRequestStatusLabel(false);
									}
								});
								e.printStackTrace();
								throw new InvocationTargetException(e, "Can not update request at the moment");
							}
						}
					});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new request clears any task selection, so the rebuilt body shows only the request rows.
	 */
	public void update(DiagnoseRequest diagnoseRequest) {
		this.diagnoseRequest = diagnoseRequest;
		this.cmdTaskTracker = null;
		this.filesTask = null;
		updateDescSection();
	}

	private void updateDescSection() {
		// Each update rebuilds the section body, so the old client is disposed first. Its dispose
		// listener releases the bold font made for it, as it does when the view disposes it.
		if (summarySection.getClient() != null && !summarySection.getClient().isDisposed()) {
			summarySection.getClient().dispose();
		}
		Composite client = toolkit.createComposite(summarySection,
				SWT.NONE);
		FontData fontdata = client.getFont().getFontData()[0];
		fontdata.setStyle(SWT.BOLD);
		boldFont = new Font(client.getDisplay(), fontdata);
		// The listener captures this final copy rather than the field. A later rebuild reassigns
		// boldFont, and this listener must still dispose the font made for this client and no
		// other.
		final Font clientFont = boldFont;
		client.addDisposeListener(e -> clientFont.dispose());
		GridLayout layout = new GridLayout();
		layout.numColumns = 6;
		layout.makeColumnsEqualWidth = false;
		client.setLayout(layout);

		GridData layoutDataTitle = new GridData(SWT.BEGINNING, SWT.BEGINNING, false,
				false);
		layoutDataTitle.horizontalIndent = 25;
		// The first title and value labels use these two objects directly. Later labels get copies
		// via copyData, because SWT needs a separate GridData for each control.
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);

		// With a request, the id row fills six cells: title, value and two blank cells, followed
		// by the status title and value. This makes exactly one grid row.
		if (diagnoseRequest != null) {
			// START ---------------------------------------------------------------
			// REQUEST ID
			Label label = toolkit.createLabel(client,
					"Request Id", SWT.WRAP);

			label.setLayoutData(layoutDataTitle);
			ControlDecoration decoration = new ControlDecoration(label,
					SWT.LEFT);
			decoration.setMarginWidth(2);
			label = toolkit.createLabel(client, "",
					SWT.BORDER);

			label.setLayoutData(layoutData);
			label.setFont(boldFont);
			if (diagnoseRequest.getId() == null) {
				label.setText("no request");
				decoration.setImage(SharedImages.CANCEL);
				decoration.setDescriptionText("Request was not send to the Expert System");
			} else {
				// For example, an id of 42 shows as ": #42" with the accept icon.
				label.setText(": #" + diagnoseRequest.getId());
				decoration.setImage(SharedImages.ACCEPT);
				decoration.setDescriptionText("Request successfully submitted to the Expert System");
			}

			createBlankField(client);

			// REQUEST STATUS

			label = toolkit.createLabel(client,
					"Request Status", SWT.WRAP);
			label.setLayoutData(GridDataFactory.copyData(layoutDataTitle));
			requestStatusLabelDecoration = new ControlDecoration(label,
					SWT.LEFT);
			requestStatusLabelDecoration.setMarginWidth(2);

			requestStatusLabel = toolkit.createLabel(client, "",
					SWT.BORDER);
			requestStatusLabel
					.setLayoutData(GridDataFactory.copyData(layoutData));
			requestStatusLabel.setFont(boldFont);
			// Fills the new status label from the request's stored status. This is the same path a
			// refresh takes when it finishes.
			updateRequestStatusLabel(false);
		}

		// The task row is title, value and two blank fields, which is again six cells and makes
		// its own row.
		if (cmdTaskTracker != null) { // START TASK
			Label label = toolkit.createLabel(client,
					"Sub Task", SWT.WRAP);
			label.setLayoutData(GridDataFactory.copyData(layoutDataTitle));
			ControlDecoration decoration = new ControlDecoration(label,
					SWT.LEFT);
			label = toolkit.createLabel(client, "",
					SWT.BORDER);
			label.setText(": " + cmdTaskTracker.getTaskId());

			label.setLayoutData(GridDataFactory.copyData(layoutData));
			label.setFont(boldFont);

			decoration.setMarginWidth(2);
			// The status name is the default tooltip. Only the Finished case replaces it with a
			// fixed sentence, and any status not listed gets the red warning icon.
			decoration.setDescriptionText(cmdTaskTracker.getStatus().name());

			if (cmdTaskTracker.getStatus() == ExecStatus.Failed) {
				// Failed
				decoration.setImage(SharedImages.ERROR);
			} else if (cmdTaskTracker.getStatus() == ExecStatus.Finished) {
				// Success
				decoration.setImage(SharedImages.ACCEPT);
				decoration.setDescriptionText("The selected Process has finished correctly and has no problem");
			} else if (cmdTaskTracker.getStatus() == ExecStatus.Warning) {
				decoration.setImage(SharedImages.WARNNING_YELLOW);
			} else if (cmdTaskTracker.getStatus() == ExecStatus.Canceled) {
				decoration.setImage(SharedImages.CANCEL);
			} else {
				// Other
				decoration.setImage(SharedImages.WARNNING_RED);
			}
			createBlankField(client);
			createBlankField(client);
		}
		// Layout
		summarySection.setClient(client);
		client.layout();
		summarySection.layout(true);
		expertSystemView.updateLayout();
	}

	/**
	 * When updating is true, the label shows the busy text. When it is false, the label shows ": "
	 * plus the request status name. Only Pending, Processing and Finished change the decoration,
	 * so any other status keeps the previous icon and tooltip.
	 */
	void updateRequestStatusLabel(boolean updating) {
		if (requestStatusLabel == null) {
			return;
		}

		if (updating) {
			requestStatusLabel.setText(": Updating ...");
			requestStatusLabelDecoration.setImage(SharedImages.REFRESH);
		} else {
			requestStatusLabel.setText(": "
					+ diagnoseRequest.getStatus().name());
			if (diagnoseRequest.getStatus() == DiagnosticRequestStatus.Pending) {
				requestStatusLabelDecoration.setDescriptionText("Please wait while Your request has been submitted  to the expert system");
				requestStatusLabelDecoration.setImage(SharedImages.WARNNING_YELLOW);
			}
			if (diagnoseRequest.getStatus() == DiagnosticRequestStatus.Processing) {
				requestStatusLabelDecoration.setDescriptionText("Your request will be processed soon by the expert system");
				requestStatusLabelDecoration.setImage(SharedImages.WARNNING_YELLOW);
			}
			if (diagnoseRequest.getStatus() == DiagnosticRequestStatus.Finished) {
				// Finished clears the tooltip and leaves only the accept icon.
				requestStatusLabelDecoration.setDescriptionText("");
				requestStatusLabelDecoration.setImage(SharedImages.ACCEPT);
			}

		}

	}

	/**
	 * Keeps the current request, so the rebuild shows the request rows above the task row.
	 */
	public void setSelection(CMDTaskTracker cmdTaskTracker) {
		this.cmdTaskTracker = cmdTaskTracker;
		this.filesTask = null;
		updateDescSection();
	}

	public void setSelection(FilesTask filesTask) {
		this.filesTask = filesTask;
		// The task row is built from the tracker that belongs to this files task.
		this.cmdTaskTracker = filesTask.getCMDTaskTracker();
		updateDescSection();
	}

	/**
	 * Fills two grid cells with empty 50-pixel labels. The first has the same 25-pixel indent as
	 * the title labels, so the columns line up.
	 */
	public void createBlankField(Composite composite) {
		Label label;
		GridData layoutData;

		// 3rd
		label = toolkit.createLabel(composite, "", SWT.NONE);
		layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		layoutData.horizontalIndent = 25;
		layoutData.widthHint = 50;
		label.setLayoutData(layoutData);

		// 4th

		label = toolkit.createLabel(composite, "", SWT.NONE);
		layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		layoutData.widthHint = 50;
		label.setLayoutData(layoutData);

	}

}
