/*
 * Drives Activity_login by typing into fields with RegistrationTest.type, clicking, and then
 * waiting for a started activity, an alert dialog, a toast or a field error. The tests cover login
 * after the local database is deleted, a wrong password, short-field validation, and the
 * reset-password dialog for known, unknown and short addresses.
 */
package com.galmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Does not wait for the outcome; each caller polls for the result it expects.
	 */
	private static Activity login(String email, String password) {
		Activity a = Robolectric.buildActivity(Activity_login.class).setup().get();
		RegistrationTest.type(a, R.id.email_accedi, email);
		RegistrationTest.type(a, R.id.password_accedi, password);
		a.findViewById(R.id.bottone_accedi).performClick();
		return a;
	}

	private static EditText resetPassword(String email) {
		Activity a = Robolectric.buildActivity(Activity_login.class).setup().get();
		RegistrationTest.type(a, R.id.email_accedi, email);
		a.findViewById(R.id.reset_password).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EditText field = a.findViewById(R.id.email_accedi);
		// The reset ends in either a toast, when the server answered, or a field error, when the
		// address was refused before sending, so the wait accepts both.
		TestSupport.until(() -> ShadowToast.getTextOfLatestToast() != null || field.getError() != null);
		return field;
	}

	@Test
	public void registeredUserLogsInOnAFreshInstall() {
		String email = TestSupport.uniqueEmail("luca");
		RegistrationTest.register(RegistrationTest.fillForm(email, "segreta1"));
		assertEquals(email, RegistrationTest.stored("email"));
		RuntimeEnvironment.getApplication().deleteDatabase("galmelio_db");
		Activity a = login(email, "segreta1");
		TestSupport.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(email, RegistrationTest.stored("email"));
	}

	@Test
	public void wrongPasswordShowsDialog() {
		String email = TestSupport.uniqueEmail("marco");
		TestSupport.register("Marco", email);
		Activity a = login(email, "sbagliata");
		TestSupport.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(a.getString(R.string.email_o_password_errati),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
		// A failed login leaves no stored email.
		assertNull(RegistrationTest.stored("email"));
	}

	@Test
	public void validateFormMarksShortFields() {
		// "ab" is too short for the email field, and the second login pairs a valid email with a
		// too-short password.
		EditText email = login("ab", "segreta1").findViewById(R.id.email_accedi);
		TestSupport.until(() -> email.getError() != null);
		assertEquals(email.getContext().getString(R.string.campo_obbligatorio), email.getError().toString());
		Activity a = login("a@b.it", "ab");
		EditText password = a.findViewById(R.id.password_accedi);
		TestSupport.until(() -> password.getError() != null);
		assertEquals(a.getString(R.string.campo_obbligatorio), password.getError().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void resetPasswordSendsNewPassword() {
		String email = TestSupport.uniqueEmail("sara");
		TestSupport.register("Sara", email);
		resetPassword(email);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.email_resetpassword_inviata), ShadowToast.getTextOfLatestToast());
		// After the reset, the registration password no longer logs in, and the server answers
		// NO_USER_FOUND.
		assertEquals("NO_USER_FOUND", TestSupport.request(TestSupport.API, "request", "USER_LOGIN", "email", email, "password", "segreta1"));
	}

	@Test
	public void resetPasswordRefusesUnknownOrShortAddress() {
		resetPassword(TestSupport.uniqueEmail("nessuno"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nessuna_mail_trovata), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		EditText field = resetPassword("ab");
		assertEquals(field.getContext().getString(R.string.errore_email_reset_password), field.getError().toString());
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
