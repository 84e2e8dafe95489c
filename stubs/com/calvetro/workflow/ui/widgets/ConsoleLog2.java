// Stand-in for the workflow application (the host): its log console. The upper list shows the
// entry's track log with the selected event's line selected; the lower text the raw log.
package com.calvetro.workflow.ui.widgets;

import com.calvetro.workflow.submissionhistory.SubmissionHistoryEntry;
import com.calvetro.workflow.tracking.ITrackerInfo;
import com.calvetro.workflow.tracking.TrackInfo;
import com.calvetro.workflow.tracking.TrackerInfoEntry;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ConsoleLog2 extends Composite {
	final org.eclipse.swt.widgets.List trackLog;
	final Text rawText;
	SubmissionHistoryEntry currentEntry;
	List<ITrackerInfo> events = List.of();

	public ConsoleLog2(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		SashForm sash = new SashForm(this, SWT.VERTICAL);
		trackLog = new org.eclipse.swt.widgets.List(sash, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		rawText = new Text(sash, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
	}

	public void setCurrentEntry(SubmissionHistoryEntry entry) {
		currentEntry = entry;
	}

	public void updateLogText(TrackInfo trackInfo) {
		events = trackInfo.getTrackerInfoEntries();
		trackLog.removeAll();
		for (ITrackerInfo event : events)
			trackLog.add(((TrackerInfoEntry) event).getEventLine());
	}

	public void updateSelected(ITrackerInfo event) {
		trackLog.setSelection(events.indexOf(event));
		trackLog.showSelection();
	}

	public void setRawText(String text) {
		rawText.setText(text);
	}
}
