/*
 * Base of the resolution JSON shapes, with a shared id, sub-task id, descriptions and template
 * rank, from which Jackson builds the matching subclass.
 */
package com.calvetro.expert;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Jackson reads resolution_type to pick the class: RecommendationActionTemplate and
 * TaskResolutionActionTemplate use their class names, while QADBResolution maps to QAResolution.
 * Any other value has no mapping here.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "resolution_type")
@JsonSubTypes({ @JsonSubTypes.Type(value = RecommendationActionTemplate.class, name = "RecommendationActionTemplate"),
		@JsonSubTypes.Type(value = TaskResolutionActionTemplate.class, name = "TaskResolutionActionTemplate"),
		@JsonSubTypes.Type(value = QAResolution.class, name = "QADBResolution") })
public class ResolutionTemplate {

	@JsonProperty("id")
	Integer id;
	@JsonProperty("sub_task_id")
	String sub_task_id;
	@JsonProperty("problem_desc")
	String problem_desc;
	@JsonProperty("resolution_desc")
	String resolution_desc;
	@JsonProperty("template_rank")
	Integer template_rank;

	public String getResolutionDesc() {
		return resolution_desc;
	}

}
