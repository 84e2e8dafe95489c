package com.calvetro.expert;

import java.util.HashMap;
import java.util.Map;

public class ExpertSystemManager implements IExpertSystemManager {

	final Map<Integer, DiagnoseRequest> requests = new HashMap<Integer, DiagnoseRequest>();

	void addRequest(DiagnoseRequest request) {
		requests.put(request.getId(), request);
	}

	/**
	 * Returns the request with this id among those this program has sent or read, or null for an
	 * id it does not know.
	 */
	public DiagnoseRequest getRequestById(int id) {
		return requests.get(id);
	}
}
