package com.calvetro.expert;

public class ExpertSystemManager {


	/**
	 * Returns null for every id, so callers must handle a null request.
	 */
	public DiagnoseRequest getReqeustById(int id) {
		return null;
	}
}
