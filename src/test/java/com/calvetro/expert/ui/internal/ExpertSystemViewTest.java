/*
 * Tests the Expert System view as a user reaches it, through the host window's menu, against a
 * fresh expert system server for each test. Methods run in @Order, so the first test sees the part
 * before any request is shown. Later tests reuse that single part and switch its request through
 * the "activeDiagnoseRequest" context key. Widgets are reached through package-visible fields of
 * ExpertSystemView and its problem overview, and every click is a Selection event followed by
 * flush.
 */
package com.calvetro.expert.ui.internal;

import static com.calvetro.expert.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvetro.expert.DiagnoseRequest;
import com.calvetro.expert.ui.handlers.OpenExpertSystemViewViewHandler;
import com.calvetro.workflow.WorkflowJob;
import com.calvetro.workflow.app.HostStart;
import com.calvetro.workflow.submissionhistory.SubmissionHistoryEntry;
import com.calvetro.workflow.tracking.tasks.TaskTracker;
import com.calvetro.workflow.tracking.tasks.WorkflowTracker;

import java.io.File;
import java.util.List;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@Order(1)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExpertSystemViewTest extends WithServer {
	/** Chooses "Expert System View" in the window's menu, as the user does. */
	static ExpertSystemView openView() throws Exception {
		HostStart host = host();
		// Every top-level menu is scanned, and each item with this label gets a Selection event.
		for (MenuItem menu : host.shell.getMenuBar().getItems())
			for (MenuItem item : menu.getMenu().getItems())
				if (item.getText().equals("Expert System View"))
					item.notifyListeners(SWT.Selection, new Event());
		// flush runs what the handler queued before the part is looked up.
		flush();
		MPart part = (MPart) host.context.get(EModelService.class)
				.find(OpenExpertSystemViewViewHandler.EXPERT_SYSTEM_VIEW_ID, host.window);
		// The part's object is the view instance made when the part was first shown.
		return (ExpertSystemView) part.getObject();
	}

	/** Shows the request in the view as diagnose does, and waits for its status to be read. */
	static ExpertSystemView show(DiagnoseRequest request) throws Exception {
		host().context.set("activeDiagnoseRequest", request);
		// flush lets the context change reach the view before the view is brought forward.
		flush();
		return openView();
	}

	static Tree tree(ExpertSystemView view) {
		// get throws NoSuchElementException if the section holds no Tree.
		return (Tree) controls(view.treeViewSection).stream().filter(Tree.class::isInstance).findFirst().get();
	}

	static String counter(ExpertSystemView view) {
		// The text is "index/total", for example "1/4".
		return view.problemOverview.indexCountTxt.getText();
	}

	static void click(ToolItem item) {
		// notifyListeners runs the listeners even when the item is disabled, so enabled states are
		// asserted separately.
		item.notifyListeners(SWT.Selection, new Event());
		flush();
	}

	@Test
	@Order(1)
	void theMenuItemCreatesThePartThenBringsTheSameOneBack() throws Exception {
		ExpertSystemView first = openView();
		// This test runs first, before any request has been shown.
		assertTrue(texts(first.detailsFormBody).contains("No Information available at the moment, Please wait"));
		ExpertSystemView second = openView();

		assertSame(first, second);
		// One tab means the second menu choice reused the part instead of creating another.
		assertEquals(1, ((CTabFolder) host().shell.getChildren()[0]).getItemCount());
	}

	@Test
	@Order(2)
	void theViewShowsTheRequestsTasksSummaryAndResolutions() throws Exception {
		DiagnoseRequest request = sentRequest();
		ExpertSystemView view = show(request);

		Tree tree = tree(view);
		TreeItem job = tree.getItem(0);
		assertEquals("align-and-count", job.getText());
		// getItem(1) is the job's second sub task.
		assertEquals("bwa_align", job.getItem(1).getText());
		// The first file task is selected, and its log is in the Logs tab.
		assertEquals("File 0: sample_A.fq", tree.getSelection()[0].getText());
		assertTrue(controls(view.consoleLog2).stream().anyMatch(
				control -> control instanceof Text && ((Text) control).getText().startsWith("sample_A.fq\ntrimmomatic")));
		assertTrue(texts(view.summarySection).containsAll(List.of(": #" + request.getId(), ": Finished")));
		// The first of four resolutions is shown.
		assertEquals("1/4", counter(view));

		// The user selects a sub task: the summary shows its row.
		tree.setSelection(job.getItem(1));
		// setSelection fires no Selection event, so the test sends one itself, with item set as a
		// user click would set it.
		Event selection = new Event();
		selection.item = job.getItem(1);
		tree.notifyListeners(SWT.Selection, selection);
		assertTrue(texts(view.summarySection).contains(": bwa_align"));
		// Each row's title shows whole.
		for (Control title : controls(view.summarySection))
			if (title instanceof Label && ((Label) title).getText().startsWith("Request "))
				assertTrue(title.getSize().x >= title.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, ((Label) title).getText());
	}

	@Test
	@Order(3)
	void previousAndNextPageThroughTheResolutions() throws Exception {
		ExpertSystemView view = show(sentRequest());
		ExpertSystemProblemOverview overview = view.problemOverview;
		// The first resolution is shown, so previous starts disabled.
		assertFalse(overview.preResolution.getEnabled());

		// Three clicks reach 4/4. The fourth lands while next is already disabled, so the counter
		// staying at 4/4 shows the view bounds the index itself.
		for (int i = 0; i < 4; i++)
			click(overview.nextResolution);
		assertEquals("4/4", counter(view));
		assertFalse(overview.nextResolution.getEnabled());
		click(overview.preResolution);
		assertEquals("3/4", counter(view));
		assertTrue(overview.preResolution.getEnabled() && overview.nextResolution.getEnabled());
	}

	@Test
	@Order(4)
	void eachResolutionTypeShowsWhatItProposes() throws Exception {
		ExpertSystemView view = show(sentRequest());
		ExpertSystemProblemOverview overview = view.problemOverview;

		// Resolutions appear in rank order: recommendation, QA posts, task, then workflow.
		assertTrue(texts(overview.client).containsAll(List.of("The reference genome has no BWA index.",
				"Recommendation : ", "Run 'bwa index ref.fa' once, then run the job again.")));
		click(overview.nextResolution);
		assertTrue(texts(overview.client).containsAll(
				List.of("0 - Content from alice@bioqa", "1 - Content from bob@bioqa")));
		click(overview.nextResolution);
		assertTrue(texts(overview.client).containsAll(List.of("Task to be executed : bwa_mem/bwa_align_indexed",
				"Desc :bwa mem with the index built in place")));
		click(overview.nextResolution);
		assertTrue(texts(overview.client).containsAll(List.of("Workflow to be executed : Workflow/index_and_align",
				"\t -- Task/bwa_index/bwa_index", "\t -- Task/bwa_mem/bwa_align")));

		// The same view, and so the same overview, now shows the new request.
		show(unidentifiedRequest());
		assertTrue(texts(overview.client).contains("The expert system could not identify this problem."));
	}

	@Test
	@Order(5)
	void editAndExecuteHandsTheJobEditorTheProposedTask() throws Exception {
		ExpertSystemView view = show(sentRequest());
		click(view.problemOverview.nextResolution);
		click(view.problemOverview.nextResolution);
		// "&&" is how an SWT button writes a single ampersand.
		press(view.problemOverview.client, "Edit && Execute");

		// Edit and execute leaves the job it builds in the context.
		WorkflowJob job = host().context.get(WorkflowJob.class);
		assertEquals("bwa_align_indexed", job.getJobId());
		assertEquals("bwa_align_indexed-EX", job.getValue("INPUT_CUSTOM_JOB_NAME"));
		assertEquals("Align again, building the index first.\n-----\nJob of the tool bwa_mem", job.getJobDesc().getDesc());
		// Mapped from the run's Info events: Process events and Output variables are skipped.
		assertEquals("sample_A.trim.fq\nsample_B.trim.fq", job.getValue("INPUT_FILES"));
		assertEquals("20", job.getValue("MIN_QUALITY"));
		assertNull(job.getValue("OUTPUT_DIR"));
		// Then the task's parameters: a blank value keeps the job's own.
		assertEquals("true", job.getValue("BUILD_INDEX"));
		assertTrue(job.getVariable("REFERENCE").isRequired());
		assertEquals("Choose the indexed reference genome", job.getVariable("REFERENCE").getWarning());
		assertNull(job.getValue("REFERENCE"));

		// The fourth resolution proposes a workflow, whose Edit and Execute answers with a message
		// instead of a job.
		click(view.problemOverview.nextResolution);
		String[] message = new String[1];
		// The answer is registered before the press, because the message dialog blocks.
		answer(MessageDialog.class, shell -> {
			message[0] = String.join("\n", texts(shell));
			press(shell, "OK");
		});
		press(view.problemOverview.client, "Edit && Execute");
		flush();
		assertTrue(message[0].contains("can not init and execute that task at the moment"), message[0]);
	}

	@Test
	@Order(6)
	void refreshWithTheServerDownLeavesUpdating() throws Exception {
		ExpertSystemView view = show(sentRequest());
		server.stop(0);
		// Nulling the field keeps stopServer from stopping the server a second time.
		server = null;

		// The first item of the summary's tool bar is the refresh button.
		click((ToolItem) ((org.eclipse.swt.widgets.ToolBar) view.summarySection.getTextClient()).getItem(0));
		// A failed read leaves the last known status in place, both from the button and from the
		// direct call below.
		assertEquals(": Finished", view.summaryView.requestStatusLabel.getText());
		view.summaryView.updateRequestStatus();
		assertEquals(": Finished", view.summaryView.requestStatusLabel.getText());
	}

	@Test
	@Order(7)
	void aWorkflowRequestShowsItsWorkflowInTheTree() throws Exception {
		DiagnoseRequest request = sentRequest();
		// Overriding getTracker makes the same track file read as a workflow run.
		request.entry = new SubmissionHistoryEntry(new File("stubs/sample.track")) {
			@Override
			public TaskTracker getTracker() {
				return new WorkflowTracker("index_and_align");
			}
		};
		ExpertSystemView view = show(request);

		Tree tree = tree(view);
		assertEquals(1, tree.getItemCount());
	}
}
