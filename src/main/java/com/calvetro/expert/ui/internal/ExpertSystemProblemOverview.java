/*
 * Shows the resolutions of the view's active diagnose request one at a time inside a form section,
 * with previous/next arrows and an index counter in the section header. createSection builds that
 * toolbar and then calls update, and the arrow listeners change currentIndex and call update
 * again. Each update disposes the old client composite, creates a new one with a bold font, and
 * fills it through createResSection and the render methods, which all add widgets to the shared
 * client field. The active request is read from expertSystemView on every update and click, while
 * currentIndex keeps its value until an arrow or reset changes it.
 */
package com.calvetro.expert.ui.internal;

import com.calvetro.commons.SharedImages;
import com.calvetro.expert.DiagnoseRequest;
import com.calvetro.expert.QAPost;
import com.calvetro.expert.QAResolution;
import com.calvetro.expert.RecommendationActionTemplate;
import com.calvetro.expert.RequestResolution;
import com.calvetro.expert.Task;
import com.calvetro.expert.TaskBase;
import com.calvetro.expert.TaskResolutionActionTemplate;
import com.calvetro.expert.Workflow;
import com.calvetro.utils.StringUtils;
import com.calvetro.workflow.tracking.tasks.CMDTaskTracker;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.Section;

public class ExpertSystemProblemOverview {

	ExpertSystemView expertSystemView;
	Section resolutionSection;
	FormToolkit toolkit;
	/**
	 * Replaced by every update. The render methods add their widgets to whatever composite this
	 * holds, so they are only meaningful when called from update after the new client exists.
	 */
	Composite client;
	/**
	 * Enabled only by update, and only when a resolution exists after the current one.
	 */
	ToolItem nextResolution;
	ToolItem preResolution;
	/**
	 * Read-only counter hosted by the toolbar separator. Update writes it as one-based index over
	 * total.
	 */
	Text indexCountTxt;

	public ExpertSystemProblemOverview(ExpertSystemView expertSystemView,
			Section resolutionSection, FormToolkit toolkit) {
		this.expertSystemView = expertSystemView;
		this.resolutionSection = resolutionSection;
		this.toolkit = toolkit;
	}

	/**
	 * Must run before update, because update dereferences the two arrow items and the counter text
	 * created here.
	 */
	public void createSection() {
		ToolBar tbar = new ToolBar(resolutionSection, SWT.FLAT | SWT.HORIZONTAL);
		preResolution = new ToolItem(tbar, SWT.PUSH);
		preResolution.setImage(SharedImages.ARROWLEFT);
		preResolution.setToolTipText("Previous Resolution");
		preResolution.setEnabled(false);
		preResolution.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Keeps the index from going below zero even if a click arrives while the index is
				// already 0.
				if (currentIndex > 0) {
					currentIndex--;
					update();
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// separator item hosts the "index/total" counter text
		ToolItem sep = new ToolItem(tbar, SWT.SEPARATOR);
		indexCountTxt = new Text(tbar, SWT.BORDER);
		indexCountTxt.setText("0/0");
		// Pack sizes the Text to the "0/0" string, and the separator width below is taken from
		// that measured size.
		indexCountTxt.pack();
		indexCountTxt.setText("0/0");
		indexCountTxt.setEnabled(false);
		sep.setWidth(indexCountTxt.getSize().x);
		sep.setControl(indexCountTxt);
		indexCountTxt.setToolTipText("Viewing 0 out of 0 total Resolution");

		nextResolution = new ToolItem(tbar, SWT.PUSH);
		nextResolution.setImage(SharedImages.ARROWRIGHT);
		nextResolution.setToolTipText("Next Resolution");
		nextResolution.setEnabled(false);
		nextResolution.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// The request is fetched again at click time. With 3 resolutions, index 2 is the
				// last, so 2 < 3 - 1 fails and the index stays at 2.
				DiagnoseRequest request = expertSystemView.getActiveDiagnoseRequest();
				if (currentIndex < request.getResolutionsCount() - 1) {
					currentIndex++;
					update();
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// This item has no selection listener and only supplies its tooltip.
		ToolItem titem = new ToolItem(tbar, SWT.PUSH);
		titem.setImage(SharedImages.HELP);
		titem.setToolTipText("Select Task/Files to see more information");
		tbar.pack();
		// Places the toolbar in the section header, not in the section body.
		resolutionSection.setTextClient(tbar);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.horizontalIndent = ExpertSystemView.hIndent;
		resolutionSection.setLayoutData(gd);
		resolutionSection.setLayout(new GridLayout(1, false));
		update();
		resolutionSection.layout(true);
	}

	public void setSelection(CMDTaskTracker.FilesTask selectedObject) {
	}

	public void setSelection(CMDTaskTracker cmdTaskTracker) {
	}

	/**
	 * Zero-based position in the active request's resolutions array, kept between updates.
	 */
	int currentIndex = 0;
	/**
	 * Created on each update from the client's font and disposed together with that client, on the
	 * next update or when the view disposes it. SWT fonts made with new Font are not disposed by
	 * their widgets.
	 */
	Font boldFont;

	public void update() {
		// Starts from the disabled, "0/0" state so that any path below which does not re-enable
		// the controls leaves them that way.
		nextResolution.setEnabled(false);
		preResolution.setEnabled(false);
		indexCountTxt.setText("0/0");

		// The null check covers the first call, when no client exists yet. Disposing the client
		// also releases its bold font, through the client's dispose listener.
		if (client != null && !client.isDisposed()) {
			client.dispose();
		}
		client = toolkit.createComposite(resolutionSection,SWT.NONE);
		// SWT returns copies of FontData, so making the copy bold leaves the client's own font
		// unchanged.
		FontData fontdata = client.getFont().getFontData()[0];
		fontdata.setStyle(SWT.BOLD);
		boldFont = new Font(client.getDisplay(), fontdata);
		// A final local is captured so that the listener disposes this exact font, even after a
		// later update has reassigned boldFont.
		final Font clientFont = boldFont;
		client.addDisposeListener(e -> clientFont.dispose());
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		client.setLayout(layout);

		DiagnoseRequest request = expertSystemView.getActiveDiagnoseRequest();
		// Resolutions are rendered only for a finished request. A null request, or one in any
		// other status, gets the wait message.
		if (request != null
				&& request.getStatus() == DiagnoseRequest.DiagnosticRequestStatus.Finished) {
			if (request.getResolutions().length > 0) {

				// The counter is one-based, so index 0 of 3 shows "1/3". Elsewhere it shows "0/0".
				indexCountTxt.setText((currentIndex+1)+"/"+ request.getResolutions().length);

				RequestResolution currentRes = request.getResolutions()[currentIndex];
				createResSection(currentRes);

				// Example with 3 resolutions: at index 0 only next is enabled, at index 1 both
				// arrows are, and at index 2 only previous is.
				if (currentIndex < request.getResolutionsCount() - 1) {
					nextResolution.setEnabled(true);
				}
				if (currentIndex > 0) {
					preResolution.setEnabled(true);
				}
			} else {
				Label ft = toolkit.createLabel(client, "", SWT.WRAP);
				GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
				// A zero width hint, together with FILL and horizontal grab, lets the wrapping
				// label take the section's width rather than the width of its whole text.
				layoutData.widthHint = 0;
				layoutData.horizontalIndent = 25;
				ft.setLayoutData(layoutData);
				ft.setText("The expert system could not identify this problem.");
			}
		} else {
			Label ft = toolkit.createLabel(client, "", SWT.WRAP);
			GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			layoutData.widthHint = 0;
			layoutData.horizontalIndent = 25;
			ft.setLayoutData(layoutData);
			ft.setText("No Information available at the moment, Please wait");
		}
		// The section client is set first and then laid out from the inside out, so that the new
		// widgets get their sizes.
		resolutionSection.setClient(client);
		client.layout();
		resolutionSection.layout(true);
		expertSystemView.updateLayout();
	}

	/**
	 * The three instanceof checks are independent of each other. A null template matches none of
	 * them, so nothing is added beyond what update already built.
	 */
	private void createResSection(RequestResolution currentRes) {
		if (currentRes.getResolutionTemplate() instanceof RecommendationActionTemplate) {
			renderRecommendation(currentRes);
		}
		if (currentRes.getResolutionTemplate() instanceof TaskResolutionActionTemplate) {
			renderTaskTemplate(currentRes);
		}
		if (currentRes.getResolutionTemplate() instanceof QAResolution) {
			renderQAPosts(currentRes);
		}
	}

	/**
	 * Shows the problem text in bold, falling back to the template's resolution description, then
	 * adds an intro line and one hyperlink per QA post.
	 */
	private void renderQAPosts(RequestResolution currentRes) {
		Label ft = toolkit.createLabel(client, "", SWT.WRAP);
		GridData layoutDataText = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		layoutDataText.horizontalIndent = 50;

		layoutDataText.widthHint = 500;
		ft.setLayoutData(layoutDataText);
		ft.setFont(boldFont);
		if (!StringUtils.isEmpty(currentRes.getProblemDesc())) {
			ft.setText(currentRes.getProblemDesc());
		} else if (currentRes.getResolutionTemplate() != null) {
			ft.setText(currentRes.getResolutionTemplate().getResolutionDesc());
		}

		ft = toolkit.createLabel(client, "", SWT.WRAP);
		layoutDataText = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		layoutDataText.horizontalIndent = 50;

		layoutDataText.widthHint = 500;
		ft.setLayoutData(layoutDataText);
		ft.setText("However the following content may help resolve the issue :");
		// Link labels are numbered from 0, so the first post reads "0 - Content from user@db".
		int i = 0;

		if (currentRes.getResolutionTemplate() instanceof QAResolution) {
			QAResolution qaResolution = (QAResolution) currentRes.getResolutionTemplate();
			for (final QAPost post : qaResolution.getQAPosts()) {
				Hyperlink link = toolkit.createHyperlink(client, "", SWT.WRAP);
				layoutDataText = new GridData(SWT.FILL, SWT.BEGINNING, false,
						false);
				layoutDataText.horizontalIndent = 50;
				layoutDataText.widthHint = 500;
				link.setLayoutData(layoutDataText);

				link.setText(i + " - Content from " + post.user + "@" + post.db);
				i++;
				link.addHyperlinkListener(new HyperlinkAdapter() {
					public void linkActivated(HyperlinkEvent e) {
						// Opens the post URL in the system browser only when Desktop is supported.
						// On an I/O or URI syntax error the stack trace is printed and nothing
						// else happens.
						if (Desktop.isDesktopSupported()) {
							try {
								Desktop.getDesktop().browse(new URI(post.url));
							} catch (IOException ex) {
								ex.printStackTrace();
							} catch (URISyntaxException ex) {
								ex.printStackTrace();
							}
						}
					}
				});
			}

		}

	}

	/**
	 * Lays out a problem heading and the bold problem text, then a description of the workflow or
	 * task, and an Edit && Execute button that passes the template to the view.
	 */
	private void renderTaskTemplate(final RequestResolution currentRes) {
		Label ft = toolkit.createLabel(client, "", SWT.WRAP);
		GridData layoutDataLabel = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		layoutDataLabel.horizontalIndent = 25;
		ft.setLayoutData(layoutDataLabel);
		ft.setText("Problem :");
		ft = toolkit.createLabel(client, "", SWT.WRAP);
		GridData layoutDataText = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		layoutDataText.horizontalIndent = 50;

		layoutDataText.widthHint = 500;
		ft.setLayoutData(layoutDataText);
		ft.setFont(boldFont);
		if (!StringUtils.isEmpty(currentRes.getProblemDesc())) {
			ft.setText(currentRes.getProblemDesc());
		} else if (currentRes.getResolutionTemplate() != null) {
			ft.setText(currentRes.getResolutionTemplate().getResolutionDesc());
		}

		if (currentRes.getResolutionTemplate() != null) {
			// The cast holds because createResSection calls this method only for a
			// TaskResolutionActionTemplate.
			final TaskResolutionActionTemplate rt = (TaskResolutionActionTemplate) currentRes
					.getResolutionTemplate();

			// This label becomes the workflow or task heading in whichever branch below matches.
			// Each later label copies layoutDataText so that no two widgets share one GridData.
			ft = toolkit.createLabel(client, "", SWT.WRAP);
			ft.setLayoutData(GridDataFactory.copyData(layoutDataText));
			if (rt.task instanceof Workflow) {
				Workflow workflow = (Workflow) rt.task;
				String taskName = workflow.name;
				ft.setText("Workflow to be executed : Workflow/" + taskName);
				if (workflow.description != null) {
					ft = toolkit.createLabel(client,
							"Workflow Description : " + workflow.description,
							SWT.WRAP);
					ft.setLayoutData(GridDataFactory.copyData(layoutDataText));
				}
				// Only Task entries of the workflow are listed, each as tool descriptor and name.
				// Other TaskBase kinds are skipped.
				for (TaskBase task : workflow.tasks) {
					if (task instanceof Task) {
						taskName = task.name;
						String taskId = ((Task) task).tool_descriptor;
						ft = toolkit.createLabel(client, "", SWT.WRAP);
						ft.setLayoutData(GridDataFactory.copyData(layoutDataText));
						ft.setText("\t -- Task/" + taskId + "/" + taskName);
					}
				}
				// The button hands the whole template to the view's executeWorkflow, not the
				// workflow object alone.
				Button exBtn = new Button(client, SWT.PUSH);
				exBtn.setText("Edit && Execute");
				exBtn.setImage(SharedImages.RUN_EXC);
				layoutDataText = new GridData(SWT.CENTER, SWT.CENTER, false,
						false);
				layoutDataText.horizontalIndent = 50;
				layoutDataText.widthHint = 500;
				exBtn.setLayoutData(layoutDataText);
				exBtn.addSelectionListener(new SelectionListener() {
					public void widgetSelected(SelectionEvent e) {
						System.out.println("Edit && Execute");
						expertSystemView.executeWorkflow(rt);
					}

					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});
			}
			if (rt.task instanceof Task) {
				ft.setText("Task to be executed");
				Task task = (Task) rt.task;
				String taskId = task.tool_descriptor;
				String taskName = task.name;
				// This text replaces the one set two lines above.
				ft.setText("Task to be executed : " + taskId + "/" + taskName);
				if (task.description != null) {
					ft = toolkit.createLabel(client,
							"Desc :" + task.description, SWT.WRAP);
					ft.setLayoutData(GridDataFactory.copyData(layoutDataText));
				}
				Button exBtn = new Button(client, SWT.PUSH);
				exBtn.setText("Edit && Execute");
				exBtn.setImage(SharedImages.RUN_EXC);
				layoutDataText = new GridData(SWT.CENTER, SWT.CENTER, false,
						false);
				layoutDataText.horizontalIndent = 50;
				layoutDataText.widthHint = 500;
				exBtn.setLayoutData(layoutDataText);
				exBtn.addSelectionListener(new SelectionListener() {
					public void widgetSelected(SelectionEvent e) {
						System.out.println("Edit && Execute");
						// Same button as the workflow case, but routed to the view's executeTask.
						expertSystemView.executeTask(rt);
					}

					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});
			}
		}
	}

	/**
	 * Always shows the problem heading and bold problem text. What follows depends on the problem
	 * class of the resolution's request.
	 */
	private void renderRecommendation(RequestResolution currentRes) {
		Label ft = toolkit.createLabel(client, "", SWT.WRAP);
		GridData layoutDataLabel = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		layoutDataLabel.horizontalIndent = 25;
		ft.setLayoutData(layoutDataLabel);
		ft.setText("Problem :");
		ft = toolkit.createLabel(client, "", SWT.WRAP);

		GridData layoutDataText = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		layoutDataText.horizontalIndent = 50;
		layoutDataText.widthHint = 500;
		ft.setLayoutData(layoutDataText);
		ft.setFont(boldFont);
		if (!StringUtils.isEmpty(currentRes.getProblemDesc())) {
			ft.setText(currentRes.getProblemDesc());
		} else if (currentRes.getResolutionTemplate() != null) {
			ft.setText(currentRes.getResolutionTemplate().getResolutionDesc());
		}

		// A recommendation label is added only for IdentifiedResolved. BUG and Identified add
		// nothing beyond the problem text.
		if (currentRes.getRequest().getProblemClass() == DiagnoseRequest.ProblemClass.IdentifiedResolved) {
			if (currentRes.getResolutionTemplate() != null) {
				if (currentRes.getResolutionTemplate() instanceof RecommendationActionTemplate) {
					RecommendationActionTemplate rt = (RecommendationActionTemplate) currentRes
							.getResolutionTemplate();
					ft = toolkit.createLabel(client, "", SWT.WRAP);
					ft.setLayoutData(GridDataFactory.copyData(layoutDataLabel));
					ft.setText("Recommendation : ");
					ft = toolkit.createLabel(client, "", SWT.WRAP);
					ft.setLayoutData(GridDataFactory.copyData(layoutDataText));
					ft.setText(rt.getRecommendation());
					ft.setFont(boldFont);
				}
				if (currentRes.getResolutionTemplate() instanceof TaskResolutionActionTemplate) {
				}
			}
		} else if (currentRes.getRequest().getProblemClass() == DiagnoseRequest.ProblemClass.BUG) {
		} else if (currentRes.getRequest().getProblemClass() == DiagnoseRequest.ProblemClass.Identified) {

		} else if (currentRes.getRequest().getProblemClass() == DiagnoseRequest.ProblemClass.Unidentified) {
			ft = toolkit.createLabel(client, "", SWT.WRAP);
			// Unlike the other labels, this one has no indent or width hint and spans two columns.
			layoutDataText = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1);
			ft.setLayoutData(layoutDataText);
			ft.setText("The expert system could not identify this problem.");
		}
	}

	/**
	 * Does not redraw anything. The next update shows the first resolution of whatever request is
	 * active then.
	 */
	public void reset() {
		this.currentIndex=0;
	}

}
