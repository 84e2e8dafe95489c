/*
 * Looks up DiagnoseRequest objects by id for RequestResolution during parsing.
 */
package com.calvetro.expert;

public interface IExpertSystemManager {

	DiagnoseRequest getRequestById(int id);
}
