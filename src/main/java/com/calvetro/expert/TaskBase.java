/*
 * Holds the id, name and description shared by every node in a task tree.
 */
package com.calvetro.expert;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * task_type picks Workflow or Task; because a Workflow holds further TaskBase nodes, the tree can
 * nest to any depth.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "task_type")
@JsonSubTypes({ @JsonSubTypes.Type(value = Workflow.class, name = "Workflow"),
		@JsonSubTypes.Type(value = Task.class, name = "Task") })

public class TaskBase {

	@JsonProperty("id")
	Integer id;
	@JsonProperty("name")
	public String name;
	@JsonProperty("description")
	public String description;

}
