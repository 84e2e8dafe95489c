/*
 * E4 add-on that, once constructed, tells the default injector to build ExpertSystemAPI wherever
 * IExpertSystemAPI is requested.
 */
package com.calvetro.expert.ui;

import com.calvetro.expert.ExpertSystemAPI;
import com.calvetro.workflow.expert.IExpertSystemAPI;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.InjectorFactory;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.EventTopic;
import org.eclipse.e4.ui.model.application.MApplication;
import org.osgi.service.event.Event;

public class EXUiAddon {

	@PostConstruct
	public void init(MApplication application, IEclipseContext context) {
		// With this binding, the default injector creates an ExpertSystemAPI for an
		// IExpertSystemAPI request instead of needing that value in a context.
		InjectorFactory.getDefault().addBinding(IExpertSystemAPI.class).implementedBy(ExpertSystemAPI.class);

	}

	@Inject
	@Optional
	public void applicationStarted(@EventTopic("org/eclipse/e4/ui/LifeCycle/appStartupComplete") Event e) {

	}
}
