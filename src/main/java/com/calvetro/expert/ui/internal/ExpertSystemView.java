/*
 * Builds an Eclipse 4 part that shows the active diagnose request: a tree of tracked tasks on the
 * left, summary and resolution-overview sections on the right, and a log console below them that
 * starts collapsed. The request arrives by context injection into setActiveDiagnoseRequest, which
 * resets the problem overview, asks the expert-system API for fresh status and then redraws the
 * tree and sections through setView. Selecting a node in the tree forwards it to the summary and
 * problem views and, for file nodes, fills and reveals the console. Resolution actions call
 * executeTask, which builds a workflow job from the catalog, copies parameters into it and opens
 * the jobs view through the application context.
 */
package com.calvetro.expert.ui.internal;

import com.calvetro.commons.SharedImages;
import com.calvetro.expert.DiagnoseRequest;
import com.calvetro.expert.ExpertSystemAPI;
import com.calvetro.expert.ExtraParameter;
import com.calvetro.expert.Task;
import com.calvetro.expert.TaskResolutionActionTemplate;
import com.calvetro.expert.VariableMapping;
import com.calvetro.expert.VariableParameter;
import com.calvetro.workflow.Tracking;
import com.calvetro.workflow.WorkflowJob;
import com.calvetro.workflow.descriptors.VariableDescriptor;
import com.calvetro.workflow.manager.IWorkflowManager;
import com.calvetro.workflow.submissionhistory.SubmissionHistoryEntry;
import com.calvetro.workflow.tracking.ExecStatus;
import com.calvetro.workflow.tracking.ITrackerInfo;
import com.calvetro.workflow.tracking.TrackerInfoEntry;
import com.calvetro.workflow.tracking.events.InfoTrackEvent;
import com.calvetro.workflow.tracking.tasks.CMDTaskTracker;
import com.calvetro.workflow.tracking.tasks.CMDTaskTracker.FilesTask;
import com.calvetro.workflow.tracking.tasks.TaskTracker;
import com.calvetro.workflow.tracking.tasks.WorkflowJobTracker;
import com.calvetro.workflow.tracking.tasks.WorkflowTracker;
import com.calvetro.workflow.ui.handlers.OpenJobsMainViewHandler;
import com.calvetro.workflow.ui.widgets.ConsoleLog2;
import com.calvetro.workflow.variables.JobVariable;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.progress.IProgressService;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Holds the injected services, the widgets of the part and the firstNode marker shared between the
 * tree viewer's providers and tasksTrackingViewerSetInput.
 */
public class ExpertSystemView {

	/**
	 * Width hint, in pixels, for the spacer labels that addBlank puts between the detail sections.
	 */
	public static final int hIndent = 5;

	@Inject ExpertSystemAPI expertSystemAPI;
	@Inject IStatusLineManager manager;
	@Inject private MPart part;

	@Inject @Named(IServiceConstants.ACTIVE_SHELL) private Shell activeShell;
	@Inject MApplication application;

	@Inject UISynchronize uiSync;
	@Inject IProgressService progressService;
	/**
	 * Request currently shown; null when no request is active in the context, in which case
	 * setView clears the tree.
	 */
	private DiagnoseRequest diagnoseRequest;
	
	/**
	 * Created by createResolutionSection; stays null until createPartControl has run, which is why
	 * the injection setter checks it before calling reset.
	 */
	ExpertSystemProblemOverview problemOverview;
	
	ExpertSystemSummaryView summaryView;
	
	ExpertSystemResolutionView resolutionView;

	@Inject IWorkflowManager workflowManager;

	@Inject
	public void setActiveDiagnoseRequest(@Optional @Named("activeDiagnoseRequest") DiagnoseRequest diagnoseRequest) {
		this.diagnoseRequest = diagnoseRequest;
		if(problemOverview != null) {
			// Clears what the overview showed for the previous request before the new one is
			// loaded.
			problemOverview.reset();
		}
		if(diagnoseRequest != null) {
			// Status is refreshed only for a real request; its label updates are posted with
			// asyncExec and guarded against a missing summaryView.
			updateRequestStatus();
		}
		setView();
	}

	public DiagnoseRequest getActiveDiagnoseRequest(){ return diagnoseRequest;}


	/**
	 * Set only at the end of createPartControl; until then setView does nothing.
	 */
	boolean gui_ready = false;
	Form form;

	/**
	 * Both guards are needed: injection may call this before the controls exist or after the part
	 * is disposed. Past them, summaryView and problemOverview are known to exist, because
	 * createDetailsFormControls runs before gui_ready is set.
	 */
	private void setView(){
		if (!gui_ready)
			return;
		if(toplevel == null || toplevel.isDisposed())
			return;
		if(diagnoseRequest == null) {
			// A null input empties the tree; getElements then has no roots to offer.
			tasksTrackingViewerSetInput(null);
		}else {
			
			// A WorkflowTracker is passed as it is and wrapped by getElements, while a
			// WorkflowJobTracker is wrapped here in an array that getElements returns unchanged,
			// so either way it becomes the single root. The section title becomes the tracker's
			// task id; any other tracker type leaves the tree and the title as they were.
			TaskTracker inputElement = diagnoseRequest.getTracker();
			if (inputElement instanceof WorkflowTracker) {
				tasksTrackingViewerSetInput(inputElement);
				treeViewSection.setText(""+((WorkflowTracker) inputElement).getTaskId());
			}else if(inputElement instanceof WorkflowJobTracker) {
				tasksTrackingViewerSetInput(new Object[] {inputElement});
				treeViewSection.setText(""+((WorkflowJobTracker) inputElement).getTaskId());
			}
			
		}
		// Called with null as well, so the summary and overview are refreshed along with the tree.
		summaryView.update(diagnoseRequest);
		problemOverview.update();
	}		



	/**
	 * toplevel splits the task tree from the right side; rightSide splits the details form above
	 * the log console.
	 */
	private SashForm  toplevel = null;
	private SashForm  rightSide = null;
	private Composite bottomPart = null;
	
	FormToolkit toolkit;
	Section treeViewSection;
	ConsoleLog2 consoleLog2;
	/**
	 * Build order matters: the toolkit must exist before either form, and
	 * createDetailsFormControls makes the summaryView and problemOverview that setView needs, so
	 * gui_ready is set only after everything is built. The final setView shows any request that
	 * was injected before the controls existed.
	 */
	@PostConstruct
	public void createPartControl(Composite  parent,EPartService partService) {
		toplevel = new SashForm(parent, SWT.BORDER | SWT.HORIZONTAL);
		
		this.toolkit = new FormToolkit(parent.getDisplay());
		createTreeViewFormControls(toplevel);  //for listing

		rightSide = new SashForm(toplevel, SWT.BORDER | SWT.VERTICAL);
		createDetailsFormControls(rightSide); //for details

		TabFolder logFolder = new TabFolder(rightSide, SWT.NONE);
		logFolder.setLayout(new FillLayout(SWT.HORIZONTAL));
		TabItem logPage = new TabItem(logFolder, SWT.NONE);
		logPage.setText("Logs");
		logPage.setImage(SharedImages.LOG);
		bottomPart = new Composite(logFolder,SWT.BORDER);
		bottomPart.setLayout(new FillLayout());
		consoleLog2 = new ConsoleLog2(bottomPart);
		logPage.setControl(bottomPart);
		
		// Weights 1:0 give the whole right side to the details form, so the log tab stays hidden
		// until showConsole changes them; 30:70 gives the tree about a third of the width.
		rightSide.setWeights(1, 0);
		toplevel.setWeights(30, 70);
		
		gui_ready=true;
		setView();
	}

	@PreDestroy
	public void dispose() {
		// The FormToolkit holds its own colours and must be disposed separately; the widgets go
		// with their parent.
		toolkit.dispose();
	}

	/**
	 * Gives the details form three quarters and the console one quarter of the right side's
	 * height; runs on a double-click on the tree section and whenever a file node is selected.
	 */
	void showConsole(){
		rightSide.setWeights(3, 1);	
	}

	/**
	 * Restores the 1:0 split used at startup, collapsing the console again.
	 */
	void hideConsole(){
		rightSide.setWeights(1, 0);	
	}

	private void createTreeViewFormControls(SashForm parent) {
		form = toolkit.createForm(parent);
		// The form heading stays fixed, while the section title inside it is replaced by the task
		// id in setView.
		form.setText("Tracked Tasks");
		toolkit.decorateFormHeading(form);
		form.getBody().setLayout(new FillLayout());

		treeViewSection = toolkit.createSection(form.getBody(), Section.TITLE_BAR);
		Composite client = toolkit.createComposite(treeViewSection, SWT.WRAP);
		client.setLayout(new FillLayout());
		TabFolder tabFolder = new TabFolder(client, SWT.TOP);
		tabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText("Tasks");
		Composite tasksClient = toolkit.createComposite(tabFolder, SWT.WRAP);
		tasksClient.setLayout(new FillLayout());
		createTaskTreeView(tasksClient);
		tabItem.setControl(tasksClient);

		toolkit.paintBordersFor(client);
		toolkit.paintBordersFor(tabFolder);
		toolkit.paintBordersFor(tasksClient);
		treeViewSection.setClient(client);
		// Double-clicking the section brings the console back after it has been collapsed.
		treeViewSection.addMouseListener(
				new MouseListener() {
					@Override
					public void mouseUp(MouseEvent e) {}
					@Override
					public void mouseDown(MouseEvent e) {}
					@Override
					public void mouseDoubleClick(MouseEvent e) {
						showConsole();
					}
				}
				);
	}
	/**
	 * Creates a multi-select tree and viewer; no content or label provider is set here.
	 */
	private void createFilesTreeView(Composite filesClient) {
		Tree trackingTree = toolkit.createTree(filesClient, SWT.BORDER | SWT.H_SCROLL |SWT.V_SCROLL |SWT.MULTI );
		filesTrackingViewer = new TreeViewer(trackingTree);
	}

	/**
	 * First FilesTask that the viewer's providers meet while the tree is built;
	 * tasksTrackingViewerSetInput clears it, lets expandAll fill it and then selects it. It stays
	 * null when the tree has no file node.
	 */
	CMDTaskTracker.FilesTask firstNode = null;
	ScrolledForm detailsForm;
	Composite detailsFormBody;
	private TreeViewer tasksTrackingViewer;
	private TreeViewer filesTrackingViewer;
	Section summarySection;
	Section problemSection;
	Section resolutionSection;


	/**
	 * Example: a job tracker whose command task holds two FilesTasks. expandAll asks the providers
	 * for children, labels and images, the first FilesTask seen becomes firstNode, and selecting
	 * it fires selectionChanged, which fills the summary, overview and console for that file.
	 */
	private void tasksTrackingViewerSetInput(Object input) {
		firstNode = null;
		tasksTrackingViewer.setInput(input);
		tasksTrackingViewer.expandAll();
		try {
			if (firstNode != null)
				tasksTrackingViewer.setSelection( new StructuredSelection(new Object [] {firstNode}));
		}catch(Exception e) {
			e.printStackTrace(System.err);
		}
	}

	private void createTaskTreeView(Composite tasksClient) {
		// SWT.SINGLE means getFirstElement in selectionChanged is the only selected node.
		Tree trackingTree = toolkit.createTree(tasksClient, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE );
		tasksTrackingViewer= new TreeViewer(trackingTree);
		tasksTrackingViewer.setContentProvider(new ITreeContentProvider() {

			@Override
			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof WorkflowTracker || inputElement instanceof WorkflowJobTracker) {
					return new Object[] {inputElement};
				}else if(inputElement instanceof Object[]) {
					return (Object[]) inputElement;
				}

				return null;
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				if(parentElement instanceof WorkflowJobTracker){
					WorkflowJobTracker entry = (WorkflowJobTracker) parentElement;
					return entry.getCmdTasks().toArray();
				}else if(parentElement instanceof CMDTaskTracker) {
					CMDTaskTracker entry = (CMDTaskTracker) parentElement;
					return entry.getCmdTasks().toArray();
				} else if(parentElement instanceof CMDTaskTracker.FilesTask) {
					if(firstNode == null) firstNode = (FilesTask) parentElement;
					return ((CMDTaskTracker.FilesTask) parentElement).toTreeList();
				}
				return null;
			}

			@Override
			public Object getParent(Object element) {
				if(element instanceof WorkflowJobTracker){
					WorkflowJobTracker entry = (WorkflowJobTracker) element;
					return entry.getTracker();
				}else if(element instanceof CMDTaskTracker) {
					CMDTaskTracker entry = (CMDTaskTracker) element;
					return entry.getTracker();
				} else if(element instanceof CMDTaskTracker.FilesTask) {
					if(firstNode == null) firstNode = (FilesTask) element;
					return ((CMDTaskTracker.FilesTask) element).getCMDTaskTracker();
				}
				return null;
			}

			@Override
			public boolean hasChildren(Object element) {
				if(element instanceof WorkflowJobTracker){
					WorkflowJobTracker entry = (WorkflowJobTracker) element;
					if(entry.nOfTasks()>0) return true;
					else
						return false;			
				}else if(element instanceof CMDTaskTracker) {
					CMDTaskTracker entry = (CMDTaskTracker) element;
					if(entry.nOfTasks()>0) return true;
					else
						return false;				}
				return false;
			}
		});

		tasksTrackingViewer.setLabelProvider(new ILabelProvider() {

			@Override
			public void removeListener(ILabelProviderListener listener) {}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			@Override
			public void dispose() {}

			@Override
			public void addListener(ILabelProviderListener listener) {}

			@Override
			public String getText(Object element) {
				if(element instanceof WorkflowJobTracker) {
					return ((WorkflowJobTracker) element).getTaskId();
				}if(element instanceof CMDTaskTracker) {
					return ((CMDTaskTracker) element).getTaskId();
				} if(element instanceof CMDTaskTracker.FilesTask) {
					if(firstNode == null) firstNode = (FilesTask) element;
					return ((CMDTaskTracker.FilesTask) element).getTitle();
				}
				return null;
			}

			@Override
			public Image getImage(Object element) {

				if(element instanceof WorkflowJobTracker) {
					return SharedImages.PROCESS;
				}else if(element instanceof WorkflowTracker) {
					return SharedImages.WORKFLOW;
				}else if(element instanceof CMDTaskTracker) {
					CMDTaskTracker entry = (CMDTaskTracker) element;
					ExecStatus execStatus = entry.getStatus();
					return getImageFromStatus(execStatus);

				}  if(element instanceof CMDTaskTracker.FilesTask) {
					if(firstNode == null) firstNode = (FilesTask) element;
					return getImageFromStatus(((CMDTaskTracker.FilesTask) element).getStatus());
				}
				return null;
			}

			// Paused shares the running icon; any status not listed here, including null, gives no
			// image.
			private Image getImageFromStatus(ExecStatus execStatus) {
				if(execStatus == ExecStatus.Finished) {
					return SharedImages.ACCEPT;

				}else if(execStatus == ExecStatus.Failed) {
					return SharedImages.ERROR;

				}else if(execStatus == ExecStatus.Running) {
					return SharedImages.RUNNING;

				}else if(execStatus == ExecStatus.Warning) {
					return SharedImages.WARNNING_YELLOW;

				}else if(execStatus == ExecStatus.Paused) {
					return SharedImages.RUNNING;

				}else if( execStatus == ExecStatus.Canceled) {
					return SharedImages.CANCEL;
				}
				return null;
			}
		});

		tasksTrackingViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = event.getSelection();
				if(selection instanceof TreeSelection) {
					ExpertSystemView.this.selectionChanged((TreeSelection)selection);			
				}
			}
		});
	}

	/**
	 * Command trackers update the summary and then the overview; file tasks update them in reverse
	 * order and also drive the console. Other nodes, such as job trackers, change nothing.
	 */
	void selectionChanged(TreeSelection selection) {
		Object selectedObject = selection.getFirstElement();
		if(selectedObject instanceof CMDTaskTracker) {
			summaryView.setSelection((CMDTaskTracker) selectedObject);
			problemOverview.setSelection((CMDTaskTracker) selectedObject);
		}
		if(selectedObject instanceof CMDTaskTracker.FilesTask){
			problemOverview.setSelection((CMDTaskTracker.FilesTask) selectedObject);
			summaryView.setSelection((CMDTaskTracker.FilesTask) selectedObject);
			updateLog((CMDTaskTracker.FilesTask) selectedObject);
		}
	
	}

	/**
	 * The console is opened for every file node, but it is filled only when the request's root is
	 * a WorkflowJobTracker: the submission entry, its tracked lines, the file's start event as the
	 * highlighted line and the file's raw log. diagnoseRequest is non-null here, because setView
	 * clears the tree when it is null.
	 */
	private void updateLog(FilesTask selectedObject) {
		String logs = selectedObject.getLog();
		showConsole();
		TaskTracker inputElement = diagnoseRequest.getTracker();
		if (inputElement instanceof WorkflowTracker) {
		} else if(inputElement instanceof WorkflowJobTracker) {
			WorkflowJobTracker workflowJobTracker = (WorkflowJobTracker) inputElement;
			consoleLog2.setCurrentEntry(workflowJobTracker.getSubmissionHistoryEntry());
			consoleLog2.updateLogText(workflowJobTracker.getSubmissionHistoryEntry().getTrackInfo());
			consoleLog2.updateSelected(selectedObject.getStartEvent());
			consoleLog2.setRawText(logs);
			
		}
	
	}



	/**
	 * The scrolled form is created once; later calls dispose the old children and build a fresh
	 * body, so summaryView and problemOverview are replaced by the create calls. The single-column
	 * grid stacks summary, spacer, resolution overview and spacer in that order.
	 */
	private void createDetailsFormControls(SashForm parent) {
		if (detailsForm==null) {		

			detailsForm= toolkit.createScrolledForm(parent);

			detailsForm.getForm().addMessageHyperlinkListener(new HyperlinkAdapter());
			detailsForm.getBody().setLayout(new FillLayout());
		}
		for(Control c : detailsForm.getBody().getChildren())
			try {
				c.dispose();
			}catch(Exception e) {}

		if(detailsFormBody != null && !detailsFormBody.isDisposed())
			detailsFormBody.dispose();

		detailsFormBody=toolkit.createComposite(detailsForm.getBody());
		GridLayout layout= new GridLayout();
		layout.makeColumnsEqualWidth= true;
		layout.numColumns = 1;
		detailsFormBody.setLayout(layout);
		// Applies the dialog font to the whole body, so the new sections use it.
		Dialog.applyDialogFont(detailsForm.getBody());

		createSummarySection();

		addBlank();

		createResolutionSection();

		addBlank();


	}
	/**
	 * Lays out only detailsFormBody; the scrolled form itself is reflowed by the sections'
	 * expansion listeners.
	 */
	public void updateLayout() {
		detailsFormBody.layout();
	}


	/**
	 * reflow(false) on expand or collapse recomputes the scroll area without flushing cached
	 * control sizes.
	 */
	private Section createSummarySection() {
		summarySection= toolkit.createSection(detailsFormBody, Section.TITLE_BAR | Section.TWISTIE);
		summarySection.setActiveToggleColor(toolkit.getHyperlinkGroup().getActiveForeground());
		summarySection.setToggleColor(toolkit.getColors().getColor(IFormColors.SEPARATOR));
		summarySection.setText("Summary");
		summarySection.setExpanded(true);
		summarySection.addExpansionListener(new ExpansionAdapter() {
			public void expansionStateChanged(ExpansionEvent e) {
				detailsForm.reflow(false);
			}
		});
		summaryView = new ExpertSystemSummaryView(this,summarySection,toolkit);
		summaryView.createSection();
		return summarySection;

	}
	/**
	 * Redraws the summary for the current request without touching the tree.
	 */
	private void updateDescSection() {
		summaryView.update(diagnoseRequest);
	}


	/**
	 * Builds the "Resolution Overview" section, stores it in problemSection and backs it with
	 * problemOverview.
	 */
	private Section createResolutionSection() {
		problemSection= toolkit.createSection(detailsFormBody, Section.TITLE_BAR | Section.TWISTIE);
		problemSection.setActiveToggleColor(toolkit.getHyperlinkGroup().getActiveForeground());
		problemSection.setToggleColor(toolkit.getColors().getColor(IFormColors.SEPARATOR));
		problemSection.setText("Resolution Overview");
		problemSection.setExpanded(true);
		problemSection.addExpansionListener(new ExpansionAdapter() {
			public void expansionStateChanged(ExpansionEvent e) {
				detailsForm.reflow(false);
			}
		});
		problemOverview = new ExpertSystemProblemOverview(this, problemSection,toolkit);
		problemOverview.createSection();
		return problemSection;
	}


	/**
	 * Adds an empty label that fills one grid cell with a width hint of hIndent, acting as a
	 * spacer between sections.
	 */
	void addBlank(){
		Label blankLabel = toolkit.createLabel(detailsFormBody, "");
		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, false, false, 1, 1);
		gd.widthHint = hIndent;
		blankLabel.setLayoutData(gd);
	}
	/**
	 * Exposes the injected services; updateRequestStatus also reaches them through these getters.
	 */
	public ExpertSystemAPI getExpertSystemAPI() {
		return expertSystemAPI;
	}

	public IProgressService getProgressService() {
		return progressService;
	}

	public UISynchronize getUiSync() {
		return uiSync;
	}

	/**
	 * busyCursorWhile runs the runnable off the UI thread under an indeterminate monitor, so every
	 * widget change is posted with asyncExec. The sequence is: busy label on, API call, then busy
	 * label off and overview refreshed. On an API error the same reset runs before the error is
	 * wrapped in InvocationTargetException, which the outer catch prints.
	 */
	protected void updateRequestStatus() {
		try {
			getProgressService().busyCursorWhile(new IRunnableWithProgress(){
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					
					monitor.beginTask("Update in Progress, Please wait",IProgressMonitor.UNKNOWN); 
					try {

						getUiSync().asyncExec(new Runnable() {
							@Override
							public void run() {
								if(summaryView != null)
									summaryView.updateRequestStatusLabel(true);
							}
						});

						getExpertSystemAPI().updateRequestStatus(diagnoseRequest, monitor);
						monitor.done();
						getUiSync().asyncExec(new Runnable() {
							@Override
							public void run() {
								if(summaryView != null) {
									summaryView.updateRequestStatusLabel(false);
									// problemOverview exists whenever summaryView does, since
									// createDetailsFormControls makes both.
									problemOverview.update();
								}
							}
						});
					} catch (ExpertSystemAPI.APIError | ExpertSystemAPI.NoAPIConnection e) {
						getUiSync().asyncExec(new Runnable() {
							@Override
							public void run() {
								if(summaryView != null) {
									summaryView.updateRequestStatusLabel(false);
									problemOverview.update();
								}
							}
						});
						e.printStackTrace();
						throw new InvocationTargetException(e, "Can not update request at the moment");
					}

				}
			}
					);
		} catch (InvocationTargetException e) {
			e.printStackTrace();

		} catch (InterruptedException e) {
			e.printStackTrace();
		}


	}

	/**
	 * Acts only when rt.task is a Task; the job comes from the catalog entry named by
	 * tool_descriptor. The job id becomes the task name and the custom name input gets "-EX"
	 * appended, so task "align" becomes "align-EX". The resolution text is placed above the
	 * catalog description, separated by a dashed line. Any exception is shown in an error dialog
	 * posted to the UI thread.
	 */
	public void executeTask(TaskResolutionActionTemplate rt){

		try {
			if(rt.task instanceof Task) {
				Task task = (Task) rt.task;
				String taskId = task.tool_descriptor;
				WorkflowJob job = workflowManager.getJobsCatalog().createJobInstanceById(taskId);
				// With auto_map_same_tool_input, values logged by the request's previous
				// submission are copied into the new job first.
				if(rt.auto_map_same_tool_input)
					initTask(job, diagnoseRequest.entry);
				job.setJobId(task.name);
				job.setValue("INPUT_CUSTOM_JOB_NAME", task.name+"-EX");
				job.getJobDesc().setDesc(rt.getResolutionDesc()+"\n-----\n"+job.getJobDesc().getDesc());
				IEclipseContext varContext =  EclipseContextFactory.create();
				if(task.variable_mapping != null) {
					for(VariableMapping map : task.variable_mapping) {
					}
				}

				if(task.extra_args != null) {
					for(ExtraParameter extra_par: task.extra_args) {
					}
				}

				// For each parameter the required flag is always set, a reason becomes the
				// variable's warning, and the value is overwritten only when it is non-blank, so a
				// blank value keeps what initTask or the catalog put there.
				if(task.variable_paramaters != null) {
					for(VariableParameter var_par: task.variable_paramaters) {
						JobVariable variable = job.getVariable(var_par.variable);
						variable.setRequired(var_par.required);
						if(var_par.reason != null) {
							variable.setWarning(var_par.reason);
						}
						if(var_par.value != null && !var_par.value.isBlank())
							variable.setValue(var_par.value);
					}
				}

				// invoke injects the handler's @Execute arguments from the application context, so
				// the job must be set there before the call.
				application.getContext().set(WorkflowJob.class, job);
				varContext.setParent(application.getContext());
				ContextInjectionFactory.invoke(new OpenJobsMainViewHandler(),Execute.class,application.getContext());
			}
		}catch(Exception e) {
			uiSync.asyncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openError(activeShell, "Error Executing Task","Expert System can not init and execute that task, with following errors "+e.getMessage());
				}
			});
		}
	}



	/**
	 * Copies variables from the previous submission's info events; process-type info is skipped.
	 * Each message is split at "=", with the first token as key and the second as value, so
	 * "x=y=z" uses only "y". A key with a dot names the variable by its second segment, e.g.
	 * "JOB.FILES=a;b" sets FILES to "a" and "b" on separate lines. Output-role variables are left
	 * alone.
	 */
	private void initTask(WorkflowJob job, SubmissionHistoryEntry entry) {
		int nRestart = 0;
		WorkflowJob.createPrevoiusJobNameVar(job);

		for(ITrackerInfo info : entry.getTrackInfo().getTrackerInfoEntries()) {
			if(info instanceof TrackerInfoEntry && ((TrackerInfoEntry) info).getEventtype() == Tracking.TrackEventType.Info) {
				System.out.print(info);
				if(((InfoTrackEvent)info).getInfoType() == Tracking.TrackInfoType.Process) {
					continue;
				}
				String varKeyValue = info.getLogMsg();
				String[] tokens = varKeyValue.split("=");
				if(tokens.length<=1) continue;

				String varFullKey = tokens[0];

				String varValue = tokens[1];



				if(varFullKey.contains(".")) {
					String[] varKeys = varFullKey.split("\\.");
					JobVariable jobVar = job.getVariable(varKeys[1]);
					if(jobVar.getDescVarRole() == VariableDescriptor.VariableRole.Output) continue;
					varValue=varValue.replace(";", "\n");
					jobVar.setValue(varValue);
					// A logged PREVIOUS_JOB_RESTART value also becomes the restart count.
					if("PREVIOUS_JOB_RESTART".equals(varKeys[1])) {
						nRestart = Integer.parseInt(varValue);
					}
				}
			}
		}

		// Counts this run: with no logged restart count 0 becomes 1, and a logged "2" becomes 3.
		// Past the first run the name is PREVIOUS_JOB_NAME cut at its last dot, so "run.3" gives
		// "run".
		nRestart++;

		String name = job.getValue("INPUT_CUSTOM_JOB_NAME");
		if(nRestart> 1) {
			name = job.getValue("PREVIOUS_JOB_NAME");
			int indexR = name.lastIndexOf(".");
			if(indexR != -1)
				name = name.substring(0,indexR);
		}

	}

	/**
	 * Does not read rt and always posts an error dialog saying the task cannot run at the moment.
	 */
	public void executeWorkflow(TaskResolutionActionTemplate rt){
		uiSync.asyncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.openError(activeShell, "Error Executing Task","Expert System can not init and execute that task at the moment ");
			}
		});

	}

}
