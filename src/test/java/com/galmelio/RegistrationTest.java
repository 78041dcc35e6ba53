package com.galmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.galmelio.AppManagement.SQLiteHandler;
import com.galmelio.AppManagement.UserConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/** Opens the registration screen, waits for the specialties and fills every field validly. */
	static Activity fillForm(String email, String password) {
		Activity a = Robolectric.buildActivity(Activity_registrati.class).setup().get();
		Spinner specialty = a.findViewById(R.id.Spinner_specialty);
		// More than three entries means the server's specialties have loaded, since item 3 is
		// selected below.
		TestSupport.until(() -> specialty.getAdapter().getCount() > 3);
		assertEquals("Allergologia e immunologia clinica", specialty.getAdapter().getItem(1));
		// Item 3 is stored as "Cardiologia". DatePicker months count from zero, so month 4 of 1980
		// day 10 is stored as "1980-5-10".
		specialty.setSelection(3);
		((DatePicker) a.findViewById(R.id.datePicker)).updateDate(1980, 4, 10);
		// The name is typed in lower case on purpose.
		type(a, R.id.EditText_nome, "giulia");
		type(a, R.id.EditText_cognome, "Bianchi");
		type(a, R.id.EditText_email, email);
		type(a, R.id.EditText_ripetiemail, email);
		type(a, R.id.EditText_password, password);
		// Typed in lower case; the success test expects "Torino" in UserConstants.
		type(a, R.id.EditText_citta, "torino");
		return a;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Returns the first row's value in the "utenti" table, or null when no user is stored.
	 */
	static String stored(String column) {
		try (Cursor c = new SQLiteHandler(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.query("utenti", new String[] { column }, null, null, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	static Intent register(Activity a) {
		a.findViewById(R.id.bottone_registrati).performClick();
		// The next activity starts only after the server replies, so the helper polls for it
		// before taking the intent.
		TestSupport.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void registrationStoresUserAndOpensHomeWithNotice() {
		String email = TestSupport.uniqueEmail("giulia");
		Intent home = register(fillForm(email, "segreta1"));
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// The extra is the string "true", not a boolean.
		assertEquals("true", home.getStringExtra("first_access"));
		assertEquals(email, stored("email"));
		assertEquals("Cardiologia", stored("qualifica"));
		assertEquals("1980-5-10", stored("data_di_nascita"));
		assertEquals("Torino", UserConstants.citta);
		Robolectric.buildActivity(MainActivity.class, home).setup();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.avviso_medical_doctor),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void existingEmailShowsDialog() {
		String email = TestSupport.uniqueEmail("doppia");
		// The email is registered directly on the server first, so the form's registration hits an
		// existing email.
		TestSupport.register("Primo", email);
		Activity a = fillForm(email, "segreta1");
		a.findViewById(R.id.bottone_registrati).performClick();
		TestSupport.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(a.getString(R.string.email_esistente),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
		// Nothing is written to SQLite when the email already exists.
		assertNull(stored("email"));
	}

	@Test
	public void checkCampiMarksFirstBadField() {
		Activity a = fillForm("a@b.it", "x");
		Object[][] cases = { { R.id.EditText_nome, "ab", R.string.campo_obbligatorio },
				{ R.id.EditText_cognome, "ab", R.string.campo_obbligatorio },
				{ R.id.EditText_email, "a@b.i", R.string.email_diverse },
				{ R.id.EditText_ripetiemail, "c@d.it", R.string.email_diverse },
				{ R.id.EditText_citta, "to", R.string.campo_obbligatorio } };
		// Each case breaks one field, expects that field's error and the general required-fields
		// toast, then restores the field so the next case tests only its own field.
		for (Object[] c : cases) {
			EditText field = a.findViewById((Integer) c[0]);
			String good = field.getText().toString();
			field.setText((String) c[1]);
			a.findViewById(R.id.bottone_registrati).performClick();
			assertEquals(a.getString((Integer) c[2]), field.getError().toString());
			assertEquals(a.getString(R.string.campi_con_asterisco_obbligatori), ShadowToast.getTextOfLatestToast());
			field.setText(good);
		}
	}
}
