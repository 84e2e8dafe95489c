/*
 * Links a source variable of one task, given by task number, to a target variable of another task.
 */
package com.calvetro.expert;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VariableMapping {

	@JsonProperty("source_var")
	public String source_var;
	@JsonProperty("target_var")
	public String target_var;
	@JsonProperty("target_task")
	int target_task;
	@JsonProperty("source_task")
	int source_task;
}
