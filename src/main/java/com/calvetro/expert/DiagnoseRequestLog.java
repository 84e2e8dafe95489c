/*
 * Holds one file task's log text and event lines for a DiagnoseRequest, and Jackson reads and
 * writes its fields. The owner appears in JSON as its id under "request". When writing, the linked
 * request's id is preferred. When reading, the id is stored and the request is looked up through
 * DiagnoseRequest's static manager.
 */
package com.calvetro.expert;

import com.calvetro.workflow.tracking.ExecStatus;
import com.calvetro.workflow.tracking.tasks.CMDTaskTracker;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.ANY)
public class DiagnoseRequestLog {
	@JsonInclude(JsonInclude.Include.NON_NULL)
	Integer id=null;
	private DiagnoseRequest request;
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonGetter("request")
	public Integer getRequestId() {
		if(request!=null)
			return request.id;
		return request_id;
	}
	@JsonIgnore
	Integer request_id;
	@JsonProperty("log_file")
	String logsMsg;
	@JsonSetter("request")
	public void setRequestId(Integer request_id)  {
		this.request_id =request_id;
		// If the lookup returns null, getRequestId falls back to the stored request_id.
		this.request=DiagnoseRequest.getRequestById(request_id);		
	}
	public void setRequest(DiagnoseRequest request) {
		// This copies the id as it is now, while getRequestId still reads the live id through
		// request.
		request_id=request.id;
		this.request=request;
	}
	String events;
	@JsonProperty ("sub_task_id")
	String subTaskId;
	@JsonProperty ("var_key")
	public String var_key;
	int file_index;
	@JsonIgnore
	public CMDTaskTracker cmdTaskTracker;
	@JsonGetter("failed")
	boolean isFailed() {
		if(filesTask!=null)
			return (filesTask.getStatus()==ExecStatus.Failed ||filesTask.getStatus()==ExecStatus.Unknown );
		return false;
	}
	@JsonIgnore
	public CMDTaskTracker.FilesTask filesTask;
	
	
}
