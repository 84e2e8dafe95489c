/*
 * Task tree node whose tasks list holds child Task or Workflow nodes.
 */
package com.calvetro.expert;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class Workflow extends TaskBase {

	@JsonProperty("tasks")
	public ArrayList<TaskBase> tasks;

}
