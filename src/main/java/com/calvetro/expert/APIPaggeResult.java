/*
 * Jackson fills these package-private fields directly from a paged response, with T as the item
 * type.
 */
package com.calvetro.expert;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;

@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.ANY)
public class APIPaggeResult<T> {
	int count;
	String next;
	String previous;
	ArrayList<T> results;
}
