/*
 * Resolution subtype carrying a task or workflow to run, its initial variable mappings, and a flag
 * for auto-mapping same-tool inputs.
 */
package com.calvetro.expert;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class TaskResolutionActionTemplate extends ResolutionTemplate {

	@JsonProperty("auto_map_same_tool_input")
	public Boolean auto_map_same_tool_input;
	@JsonProperty("task")
	public TaskBase task;
	@JsonProperty("init_mapping")
	public ArrayList<VariableMapping> init_mapping;
}
