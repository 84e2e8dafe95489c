/*
 * Holds one ranked resolution for a diagnose request: its rank, its problem text and a polymorphic
 * ResolutionTemplate.
 */
package com.calvetro.expert;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

public class RequestResolution {

	/**
	 * The static manager must be set before any parsing, because setRequest calls it for each
	 * object read.
	 */
	public static IExpertSystemManager manager;
	DiagnoseRequest request;
	@JsonProperty("id")
	Integer id;
	@JsonProperty("rank")
	Integer rank;
	@JsonProperty("problem_desc")
	String problemDesc;
	@JsonProperty("resolution")
	ResolutionTemplate resolution;

	/**
	 * The JSON request field holds only an id, which this setter turns into the DiagnoseRequest
	 * object; an id the manager does not know leaves request null.
	 */
	@JsonSetter("request")
	private void setRequest(int id) {
		request = manager.getRequestById(id);
	}

	public int getRank() {
		return rank;
	}

	public String getProblemDesc() {
		return problemDesc;
	}

	public ResolutionTemplate getResolutionTemplate() {
		return resolution;
	}

	public DiagnoseRequest getRequest() {
		return request;
	}

}
