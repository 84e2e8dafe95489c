// Stand-in for the workflow application (the host): its shared icons, as blank placeholder images.
package com.calvetro.commons;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SharedImages {
	public static final Image LOG = blank(), PROCESS = blank(), WORKFLOW = blank(), ACCEPT = blank(),
			ERROR = blank(), RUNNING = blank(), WARNNING_YELLOW = blank(), WARNNING_RED = blank(),
			CANCEL = blank(), REFRESH = blank(), ARROWLEFT = blank(), ARROWRIGHT = blank(), HELP = blank(),
			RUN_EXC = blank();

	private static Image blank() {
		return new Image(Display.getDefault(), 16, 16);
	}
}
