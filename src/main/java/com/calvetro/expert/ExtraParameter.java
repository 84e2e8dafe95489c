/*
 * JSON record pairing an extra argument name with its reason.
 */
package com.calvetro.expert;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ExtraParameter {
	@JsonProperty("extra_args")
	String variable;
	@JsonProperty("reason")
	String reason;
}
