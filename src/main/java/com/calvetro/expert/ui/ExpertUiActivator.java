/*
 * OSGi bundle activator that prints one line to standard output when the bundle starts and does
 * nothing when it stops.
 */
package com.calvetro.expert.ui;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class ExpertUiActivator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		System.out.println("ExpertUiActivator");
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}
}
