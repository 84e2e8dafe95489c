/*
 * Checks that pressing OK without ticking the consent box keeps the dialog open with an error
 * beginning "Please indicate", and that a later Cancel leaves getUserSelection false.
 */
package com.calvetro.expert;

import static com.calvetro.expert.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(3)
class ExpertSystemDataPrivacyDialogTest {

	@Test
	void okWithoutTheTickKeepsTheDialogOpenWithItsError() throws Exception {
		ExpertSystemDataPrivacyDialog dialog = new ExpertSystemDataPrivacyDialog(host().shell);
		boolean[] openAfterOk = new boolean[1];
		answer(ExpertSystemDataPrivacyDialog.class, shell -> {
			press(shell, "OK");
			openAfterOk[0] = !shell.isDisposed() && dialog.getErrorMessage().startsWith("Please indicate");
			press(shell, "Cancel");
		});
		dialog.open();

		assertTrue(openAfterOk[0]);
		assertFalse(dialog.getUserSelection());
	}
}
