/*
 * Builds and carries a diagnosis request for one submitted workflow entry. create copies ids,
 * user, app and status from a SubmissionHistoryEntry. For workflow-job trackers it also turns each
 * non-cancelled file task into a DiagnoseRequestLog with its log message and event lines. asEntity
 * packs the scalar fields and track file into a multipart form. Jackson reads and writes the
 * fields directly, with the nested enums written as short codes, and incoming logs pass through
 * addLogEvent so each log links back to this request. Resolution ids and resolution objects are
 * held in separate fields.
 */
package com.calvetro.expert;

import com.calvetro.workflow.submissionhistory.SubmissionHistoryEntry;
import com.calvetro.workflow.tracking.ExecStatus;
import com.calvetro.workflow.tracking.ITrackerInfo;
import com.calvetro.workflow.tracking.TrackerInfoEntry;
import com.calvetro.workflow.tracking.tasks.CMDTaskTracker;
import com.calvetro.workflow.tracking.tasks.TaskTracker;
import com.calvetro.workflow.tracking.tasks.WorkflowJobTracker;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.File;
import java.util.ArrayList;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;

@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.ANY)
public class DiagnoseRequest {
	public enum ProblemClass {
		Identified("I")
		,IdentifiedResolved("IR")
		,IdentifiedNoResolution("INR")
		, Unidentified("UI")
		,BUG("B")
		,NO_CLASS("NC")
		;
		
		/**
		 * Each constant is written as its code, so IdentifiedResolved becomes "IR".
		 */
		@JsonValue
		String id;
		ProblemClass(String id)
		{
			this.id=id;
		}
	}
	public enum DiagnosticRequestStatus
    {
        Pending(1),
        Processing(2),
        Finished(3);  
		/**
		 * Each status is written as its number, so Finished becomes 3.
		 */
		@JsonValue
		int id;
		DiagnosticRequestStatus(int id)
		{
			this.id=id;
		}
    }
	/**
	 * Shared lookup behind getRequestById, and so behind log deserialisation; it must be assigned
	 * before either runs.
	 */
	public static IExpertSystemManager manager;
	/**
	 * Stays null until set, for example by deserialisation; getRequestId unboxes it and so throws
	 * while it is null.
	 */
	Integer id;
	String user;
	String app_version;
	
	String task_id;
	String entry_id;
	String app;
	@JsonProperty("problem_class")
	ProblemClass problemClass;
	
	public ProblemClass getProblemClass() {
		return problemClass;
	}
	String task_type;
	String task_status;
		
	File local_track_file;
	File local_desc_file;
	Integer[] resolutions;
	ArrayList<RequestResolution> resolutionsObjs=new ArrayList();
	/**
	 * Every new request starts as Pending.
	 */
	DiagnosticRequestStatus status=DiagnosticRequestStatus.Pending;

	public SubmissionHistoryEntry entry;

	@Override
	public String toString() {
		return task_id;
	}	
	
	Entity<FormDataMultiPart> asEntity()
	{
		FileDataBodyPart filePart = new FileDataBodyPart("track_file", local_track_file);
		
		// bodyPart returns a plain MultiPart, so the chain is cast back. Here logs is sent as an
		// empty JSON list, and the collected logEvents are not part of this form.
		FormDataMultiPart multiPart=(FormDataMultiPart) new FormDataMultiPart()
				.field("task_id", task_id)
				.field("entry_id", entry_id)
				.field("task_status", task_status)
				.field("task_type", task_type)
				.field("user", user)
				.field("app", app)
				.field("app_version", app_version)
				.field("logs", new ArrayList(), MediaType.APPLICATION_JSON_TYPE)
				.bodyPart(filePart)
				;
		return Entity.entity(multiPart, multiPart.getMediaType());
	}

	public static DiagnoseRequest create(SubmissionHistoryEntry entry, String userName, String app, String app_version)
	{
		DiagnoseRequest req=new DiagnoseRequest();
		
		req.task_id=entry.getTaskTemplateId();
		req.entry_id=entry.getIdentifier();
		req.user=userName;		
		req.app=app;
		req.app_version=app_version;
		req.local_track_file=entry.getTrackFile();
		req.entry=entry;
		// The status and type are sent as their enum constant names.
		req.task_status=entry.getStatus().name();
		req.task_type=entry.getTaskType().name();
		
		TaskTracker tracker=entry.getTracker();
		// Only workflow-job trackers produce logs; any other tracker leaves the log list empty.
		if(tracker instanceof WorkflowJobTracker)
		{
			WorkflowJobTracker trackerEntry=(WorkflowJobTracker)tracker;
			for (CMDTaskTracker cmdTracker : trackerEntry.getCmdTasks()) {
				System.out.print(cmdTracker.getTaskId());
				for (CMDTaskTracker.FilesTask filesTask : cmdTracker.getCmdTasks()) {
					System.out.println(filesTask.getStatus());
					// A cancelled file task gets no log entry.
					if(filesTask.getStatus()==ExecStatus.Canceled)
						continue;
					DiagnoseRequestLog log=new DiagnoseRequestLog();	
					log.subTaskId=cmdTracker.getTaskId();
					log.cmdTaskTracker=cmdTracker;
					log.file_index=filesTask.index;
					log.var_key=cmdTracker.getVarKey();
					log.logsMsg=entry.getTrackInfo().getLogMsg(filesTask.getStartEvent());
					// events joins lines with newlines: the start event, then each
					// TrackerInfoEntry event, then the finish event. For example, two entries in
					// between give four lines.
					log.events= filesTask.getStartEvent().getEventLine();
					log.filesTask=filesTask;
					
					for (ITrackerInfo event : filesTask.getEvents()) {
						if(event instanceof TrackerInfoEntry)
							log.events+="\n"+ ((TrackerInfoEntry)event).getEventLine();						
					}			
					log.events+="\n"+filesTask.getFinshEvent().getEventLine();	
					// This also sets the log's back-reference to this request.
					req.addLogEvent(log);
				}					
			}							
		}		
		return req;
	}	
	@JsonProperty("logs")
	ArrayList<DiagnoseRequestLog> logEvents=new ArrayList<DiagnoseRequestLog>();
	/**
	 * Incoming JSON logs come through here, so each log gets its back-reference, just as logs
	 * built in create do.
	 */
	@JsonSetter("logs")
	public void addLogEvent(ArrayList<DiagnoseRequestLog> logs) {
		for (DiagnoseRequestLog log : logs) {
			addLogEvent(log);
		}
	}	
	/**
	 * The log copies id now, which is still null for a request made by create.
	 */
	public void addLogEvent(DiagnoseRequestLog log) {
		log.setRequest(this);
		logEvents.add(log);
	}

	
	/**
	 * Returns null when no entry is attached.
	 */
	public TaskTracker getTracker() {
		if(entry!=null)
			return entry.getTracker();
		return null;
	}
	public ArrayList<DiagnoseRequestLog> getLogEvents() {
		return logEvents;
	}
	public static DiagnoseRequest getRequestById(Integer request_id) {		
		return manager.getRequestById(request_id);
	}
	public int getRequestId()
	{
		return id;		
	}
	
	public String getEntryId() {
		return entry_id;
	}
	public Integer getId() {
		return id;
	}
	public Integer[] getResolutionsIds() {
		return resolutions;
	}
	public DiagnosticRequestStatus getStatus() {
		return status;
	}
	public void addResolution(RequestResolution res) {
		resolutionsObjs.add(res);		
	}
	/**
	 * Returns a fresh array, so changing it leaves the list untouched.
	 */
	public RequestResolution[] getResolutions() {
		return resolutionsObjs.toArray(new RequestResolution[resolutionsObjs.size()]);		
	}

	public int getResolutionsCount() {
		return resolutionsObjs.size();
	}
	public void clearResolutionsObjects() {
		resolutionsObjs.clear();
	}
	
	
}
