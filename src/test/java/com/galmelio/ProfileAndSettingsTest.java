package com.galmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.galmelio.AppManagement.ExternalStorageManagement;
import com.galmelio.AppManagement.UserConstants;
import com.galmelio.AppManagement.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ProfileAndSettingsTest {

	/**
	 * Each call registers and stores a fresh user, so the profile opens on that user's data.
	 */
	private static Activity profile() throws Exception {
		TestSupport.loginNewUser("Paola");
		return Robolectric.buildActivity(Activity_profilo_privato.class).setup().get();
	}

	private static SettingsActivity settings() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Idling the main looper runs the work the screen posted while being set up, so the
		// preference rows exist before tap searches them.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Taps the preference's row in the settings list. */
	private static void tap(PreferenceActivity a, String key) {
		// Preferences are matched by identity against the adapter's items, so the row position is
		// found however the list orders or groups them.
		ListAdapter rows = a.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == a.findPreference(key)) {
				a.getListView().performItemClick(null, i, rows.getItemId(i));
				return;
			}
		// Reached only when no row holds the preference for that key.
		fail("no row " + key);
	}

	/**
	 * Returns null when the file is missing or unreadable, so a polling check can keep waiting
	 * instead of throwing.
	 */
	private static byte[] bytes(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void profileShowsStoredDataAndSavesChanges() throws Exception {
		Activity a = profile();
		Spinner specialty = a.findViewById(R.id.Spinner_specialty);
		// More than one entry means the specialties have loaded from the server.
		TestSupport.until(() -> specialty.getAdapter().getCount() > 1);
		// Advancing the clock four seconds runs any delayed main-thread work before the selected
		// item is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(UserConstants.qualifica, specialty.getSelectedItem());
		// The title "Dott.", the given name and the surname "Rossi" sent by register are joined
		// with spaces.
		assertEquals("Dott. Paola Rossi", ((TextView) a.findViewById(R.id.TextView_nome_cognome)).getText().toString());
		assertEquals(UserConstants.email, ((EditText) a.findViewById(R.id.EditText_email)).getText().toString());
		RegistrationTest.type(a, R.id.EditText_numeroordine, "12345");
		// Typed in lower case; the assertion below expects the app to store "Milano".
		RegistrationTest.type(a, R.id.EditText_citta, "milano");
		a.findViewById(R.id.bottone_salva_dati).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Confermi di volere aggiornare i tuoi dati?", ((TextView) d.findViewById(R.id.TextView01)).getText().toString());
		// The save only goes through after the confirmation dialog's continue button is pressed.
		d.findViewById(R.id.continuaButton).performClick();
		TestSupport.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(a.getString(R.string.dati_salvati), ShadowToast.getTextOfLatestToast());
		assertFalse(d.isShowing());
		assertEquals("12345", RegistrationTest.stored("numero_ordine"));
		assertEquals("Milano", UserConstants.citta);
		// The specialty is left untouched, so the stored value must still be the one for id "1"
		// from registration.
		assertEquals("Allergologia e immunologia clinica", RegistrationTest.stored("qualifica"));
	}

	@Test
	public void storedSpecialtyIsSelectedWhenTheListComesLate() throws Exception {
		TestSupport.loginNewUser("Lia");
		// Tasks are held from before the screen is built, so the specialty list loads only after
		// the five idle seconds. The stored specialty must still become selected once it arrives.
		ArrayList<Runnable> held = TestSupport.holdTasks();
		Activity a = Robolectric.buildActivity(Activity_profilo_privato.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Spinner specialty = a.findViewById(R.id.Spinner_specialty);
		// runHeld also asserts that the spinner's item count does not change while the background
		// work runs.
		TestSupport.runHeld(held, specialty.getAdapter());
		TestSupport.until(() -> UserConstants.qualifica.equals(specialty.getSelectedItem()));
	}

	@Test
	public void newPhotoWithABadFieldShowsItsError() throws Exception {
		Activity a = profile();
		// The email field is the one validated here; picking a photo runs the same checks as
		// saving and marks the field with the mismatch error.
		RegistrationTest.type(a, R.id.EditText_email, "a@b.i");
		pickPhoto(a);
		assertEquals(a.getString(R.string.email_diverse), String.valueOf(((EditText) a.findViewById(R.id.EditText_email)).getError()));
	}

	@Test
	public void newPhotoIsUploadedByFtpAndSent() throws Exception {
		Activity a = profile();
		RegistrationTest.type(a, R.id.EditText_numeroordine, "12345");
		pickPhoto(a);
		TestSupport.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(a.getString(R.string.dati_salvati), ShadowToast.getTextOfLatestToast());
		// The stored image URL must be the server's images folder followed by the file's name.
		String url = RegistrationTest.stored("immagine"), name = Utils.getFileNameFromURL(url);
		assertEquals("http://www.chat-server.example/app/images/" + name, url);
		// The local copy is read once at this point, and the uploaded stub file is re-read on
		// every poll until the two byte arrays match.
		byte[] local = bytes(new File(ExternalStorageManagement.GALMELIO_IMAGE_PATH + name));
		File uploaded = new File("target/stubs/ftp/DoctorChat2/images/" + name);
		TestSupport.until(() -> local != null && local.length > 0 && Arrays.equals(local, bytes(uploaded)));
	}

	/** Taps the profile photo and picks a new one from a stand-in gallery. */
	private static void pickPhoto(Activity a) throws Exception {
		// A fake gallery activity that accepts ACTION_PICK for images is registered so the app's
		// pick intent resolves.
		ComponentName gallery = new ComponentName("com.example.gallery", "Gallery");
		IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
		pick.addCategory(Intent.CATEGORY_DEFAULT);
		pick.addDataType("image/*");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(gallery);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(gallery, pick);
		a.findViewById(R.id.imageView_profilo).performClick();
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		// The profile screen asks for the picture with request code 5.
		assertEquals(5, request.requestCode);
		File photo = new File(a.getCacheDir(), "foto.png");
		// A 300 by 200 RGB PNG is written to the cache directory and returned as the picked
		// image's URI.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
		shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	@Test
	public void profileCheckCampiMarksFirstBadField() throws Exception {
		Activity a = profile();
		RegistrationTest.type(a, R.id.EditText_numeroordine, "12345");
		// Shorthand for the generic required-field error, shared by most cases.
		Integer required = R.string.campo_obbligatorio;
		// The codice fiscale case is one character shorter than the 16-character code used at
		// registration, and the year case has three digits.
		Object[][] cases = { { R.id.EditText_email, "a@b.i", R.string.email_diverse },
				{ R.id.EditText_password, "ab", required }, { R.id.EditText_citta, "ab", required },
				{ R.id.EditText_codicefiscale, "RSSMRA80E10H501", R.string.codice_fiscale_valido },
				{ R.id.EditText_numeroordine, "123", required }, { R.id.EditText_citta_attivita, "Bar", required },
				{ R.id.EditText_universita, "ab", required }, { R.id.EditText_annolaurea, "205", required },
				{ R.id.EditText_lavoropresso, "ab", required } };
		// Each case breaks one field, saves, expects that field's error and no confirmation
		// dialog, then restores the field's valid value so later cases test only their own field.
		for (Object[] c : cases) {
			EditText field = a.findViewById((Integer) c[0]);
			String good = field.getText().toString();
			field.setText((String) c[1]);
			a.findViewById(R.id.bottone_salva_dati).performClick();
			assertEquals(a.getString((Integer) c[2]), field.getError().toString());
			assertNull(ShadowDialog.getLatestDialog());
			field.setText(good);
		}
	}

	@Test
	public void switchesChangeSettingsAndEmailChoiceReachesServer() throws Exception {
		TestSupport.loginNewUser("Ugo");
		SettingsActivity a = settings();
		String[] keys = { SettingsActivity.KEY_NOTIFICHE_EMAIL, SettingsActivity.KEY_NOTIFICHE_ATTIVE,
				SettingsActivity.KEY_SILENZIA_CASO, SettingsActivity.KEY_SILENZIA_GRUPPO };
		// Tapping each switch once turns email and phone notifications off and both silence
		// options on.
		for (String k : keys) tap(a, k);
		assertFalse(SettingsActivity.IS_EMAIL_NOTIFICATION_ACTIVE);
		assertFalse(SettingsActivity.IS_PHONE_NOTIFICATION_ACTIVE);
		assertTrue(SettingsActivity.SILENZIA_CASO);
		assertTrue(SettingsActivity.SILENZIA_GRUPPO);
		// A second tap on each switch restores every flag to its first state.
		for (String k : keys) tap(a, k);
		assertTrue(SettingsActivity.IS_EMAIL_NOTIFICATION_ACTIVE && SettingsActivity.IS_PHONE_NOTIFICATION_ACTIVE);
		assertFalse(SettingsActivity.SILENZIA_CASO || SettingsActivity.SILENZIA_GRUPPO);
		// Exactly two RESULT_OK entries are expected under the app's debug tag, one for each tap
		// of the email switch.
		TestSupport.until(() -> ShadowLog.getLogsForTag("Doctor chat debug").stream().filter(l -> "RESULT_OK".equals(l.msg)).count() == 2);
	}

	@Test
	public void infoOpensTermsPage() {
		SettingsActivity a = settings();
		// The info row starts ActivityCondizioni, and building it with that intent checks that it
		// sets up without error.
		tap(a, SettingsActivity.KEY_INFO);
		Intent terms = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityCondizioni.class.getName(), terms.getComponent().getClassName());
		Robolectric.buildActivity(ActivityCondizioni.class, terms).setup();
	}
}
