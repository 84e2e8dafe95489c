/*
 * Command handler that brings the expert system view to the front in the active window. It looks
 * for the view in that window's model first and builds it from its part descriptor when it is not
 * there.
 */
package com.calvetro.expert.ui.handlers;

import org.eclipse.e4.core.contexts.Active;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class OpenExpertSystemViewViewHandler {

	public static final String EXPERT_SYSTEM_VIEW_ID = "com.calvetro.expert.ui.ExpertSystemView";

	@Execute
	public void execute(EPartService partService, EModelService eModelService, MApplication application,
			@Active MWindow window) {

		// find searches only the active window's model, and the cast expects the element with this
		// id to be an MPart.
		MPart part = (MPart) eModelService.find(EXPERT_SYSTEM_VIEW_ID, window);

		if (part == null)
			part = partService.createPart(EXPERT_SYSTEM_VIEW_ID);
		// createPart returns null when no part descriptor has this id, and then nothing is shown.
		if (part == null)
			return;
		// ACTIVATE shows the part and gives it focus.
		partService.showPart(part, EPartService.PartState.ACTIVATE);
	}
}
