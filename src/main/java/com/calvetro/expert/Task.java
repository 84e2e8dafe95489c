/*
 * Single tool step in a task tree, chosen when task_type is Task. It names its tool and the task
 * it runs after, and lists its variable mappings, extra arguments and variable parameters.
 */
package com.calvetro.expert;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class Task extends TaskBase {

	@JsonProperty("id")
	Integer id;
	@JsonProperty("tool")
	Integer tool_id;
	@JsonProperty("tool_descriptor")
	public String tool_descriptor;
	@JsonProperty("execute_after")
	Integer execute_after;
	@JsonProperty("variable_mapping")
	public ArrayList<VariableMapping> variable_mapping;
	@JsonProperty("extra_args")
	public ArrayList<ExtraParameter> extra_args;
	@JsonProperty("variable_paramaters")
	public ArrayList<VariableParameter> variable_paramaters;

}
