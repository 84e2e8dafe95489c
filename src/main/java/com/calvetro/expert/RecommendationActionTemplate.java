/*
 * Resolution subtype holding one recommendation text, chosen when resolution_type is
 * RecommendationActionTemplate.
 */
package com.calvetro.expert;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RecommendationActionTemplate extends ResolutionTemplate {

	@JsonProperty("recommendation")
	String recommendation;

	public String getRecommendation() {
		return recommendation;
	}
}
