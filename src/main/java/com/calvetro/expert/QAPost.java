/*
 * JSON match record holding a url, a db and a user string.
 */
package com.calvetro.expert;

import com.fasterxml.jackson.annotation.JsonProperty;

public class QAPost {
	@JsonProperty("url")
	public String url;
	@JsonProperty("db")
	public String db;
	@JsonProperty("user")
	public String user;
}
