/*
 * Resolution subtype, tagged QADBResolution in JSON, whose matches list holds QAPost records.
 */
package com.calvetro.expert;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class QAResolution extends ResolutionTemplate {

	@JsonProperty("matches")
	ArrayList<QAPost> matches;

	public ArrayList<QAPost> getQAPosts() {
		return matches;
	}

}
