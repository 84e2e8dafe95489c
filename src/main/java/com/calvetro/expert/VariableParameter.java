/*
 * JSON record of a variable with its value, its reason, and whether it is required.
 */
package com.calvetro.expert;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VariableParameter {

	@JsonProperty("variable")
	public String variable;
	@JsonProperty("value")
	public String value;
	@JsonProperty("required")
	public boolean required;
	@JsonProperty("reason")
	public String reason;

}
