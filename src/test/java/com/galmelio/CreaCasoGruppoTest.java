/*
 * Tests creating a case over two screens and creating a group. It covers the field checks, the
 * specialty choice, picking an image from the gallery, uploading that image to the FTP image
 * folder and the chat opened at the end. The chat's participants are checked through
 * GET_PARTECIPANTI. pick, tapRow and chatStarted drive the screens, and until covers the lists,
 * spinners, uploads and creation that complete asynchronously.
 */
package com.galmelio;

import static com.galmelio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CreaCasoGruppoTest {

	private static final String FTP_IMAGES = "target/stubs/ftp/DoctorChat2/images/";

	/** Taps the view that opens the gallery and picks the stand-in's user_default.png. */
	private static void pick(Activity a, int viewId) {
		// Registers a gallery activity for ACTION_PICK of images. It then answers the started
		// intent with a file Uri to user_default.png in the FTP image folder, as a gallery result
		// would.
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "gallery";
		gallery.activityInfo.name = "Gallery";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);
		a.findViewById(viewId).performClick();
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, sent.getAction());
		shadowOf(a).receiveResult(sent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(FTP_IMAGES + "user_default.png").getAbsoluteFile())));
	}

	private static void tapRow(ListView list, int i) {
		ListAdapter ad = list.getAdapter();
		// Passes the built row view, the position and the adapter id, as a real tap supplies them.
		list.performItemClick(ad.getView(i, null, list), i, ad.getItemId(i));
	}

	private static Intent chatStarted(Activity a) {
		// Creation involves server calls, so the chat activity may start some time after the tap.
		until(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(Activity_chat.class.getName(), chat.getComponent().getClassName());
		return chat;
	}

	private static void assertParticipants(String me, Intent chat, String... ids) {
		String parts = request(API, "request", "GET_PARTECIPANTI", "id_utente", me, "id_chat", chat.getStringExtra("idChat"));
		// Checks only that each expected id is present, so extra participants would not fail it.
		for (String id : ids) assertTrue(parts.contains("\"id_utente\":\"" + id + "\""));
	}

	@Test
	public void newCaseInTwoStepsUploadsAttachmentAndOpensChat() throws Exception {
		String me = loginNewUser("Anna"), c = contact(me, otherUser("Carla")), title = "Caso " + System.nanoTime();
		Activity a = Robolectric.buildActivity(Activity_crea_caso.class).setup().get();
		((EditText) a.findViewById(R.id.edit_titolo_caso)).setText(title);
		((EditText) a.findViewById(R.id.edit_descrizione_caso)).setText("Dolore toracico");
		pick(a, R.id.foto_chat);
		shadowOf(a).clickMenuItem(R.id.action_continua);
		Intent step2 = shadowOf(a).getNextStartedActivity();
		assertEquals(Activity_crea_caso2.class.getName(), step2.getComponent().getClassName());
		String allegato = step2.getStringExtra("allegato");
		// Step one passes on the generated name of the picked image, which starts with imgID_.
		assertTrue(allegato.startsWith("imgID_"));

		Activity b = Robolectric.buildActivity(Activity_crea_caso2.class, step2).setup().get();
		ListView list = b.findViewById(R.id.lista_chat);
		Spinner s1 = b.findViewById(R.id.spinner1), s2 = b.findViewById(R.id.spinner2);
		// Waits for one contact row and more than four specialties, so that index 4 exists in the
		// spinner.
		until(() -> list.getAdapter().getCount() == 1 && s1.getCount() > 4);
		tapRow(list, 0);
		s1.setSelection(3);
		s2.setSelection(4);
		touchUp(b, R.id.bottone_crea_chat2);
		Intent chat = chatStarted(b);
		assertEquals(title, chat.getStringExtra("nomeChat"));
		assertEquals("caso", chat.getStringExtra("tipoChat"));
		// The chat's allegato is the full address built from the same generated name, and that
		// file must reach the FTP image folder.
		assertEquals("http://www.caseserver.example/app2/images/" + allegato, chat.getStringExtra("allegato"));
		assertParticipants(me, chat, me, c);
		until(() -> new File(FTP_IMAGES + allegato).length() > 0);
	}

	@Test
	public void step1NeedsThreeLetterTitleThenSixLetterDescription() {
		Activity a = Robolectric.buildActivity(Activity_crea_caso.class).setup().get();
		EditText t = a.findViewById(R.id.edit_titolo_caso), d = a.findViewById(R.id.edit_descrizione_caso);
		String required = a.getString(R.string.campo_obbligatorio);
		t.setText("ab");
		shadowOf(a).clickMenuItem(R.id.action_continua);
		assertEquals(required, t.getError().toString());
		assertNull(d.getError());
		t.setText("abc");
		d.setText("12345");
		shadowOf(a).clickMenuItem(R.id.action_continua);
		assertNull(t.getError());
		assertEquals(required, d.getError().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void step2RefusesDashSpecialty() throws Exception {
		loginNewUser("Anna");
		Intent i = new Intent().putExtra("titoloCaso", "Titolo").putExtra("descrizioneCaso", "Descrizione").putExtra("allegato", "");
		Activity b = Robolectric.buildActivity(Activity_crea_caso2.class, i).setup().get();
		Spinner s1 = b.findViewById(R.id.spinner1);
		// Waits until the specialties have loaded while the selection is still the dash entry.
		until(() -> s1.getCount() > 1 && "-".equals(s1.getSelectedItem()));
		touchUp(b, R.id.bottone_crea_chat2);
		assertEquals(b.getString(R.string.seleziona_specialty), ShadowToast.getTextOfLatestToast());
		// Drains the main looper so that any delayed start would show up before the test asserts
		// that none happened.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(b).getNextStartedActivity());
	}

	@Test
	public void step2TappedBeforeTheSpecialtiesArriveAsksForOne() throws Exception {
		loginNewUser("Anna");
		Intent i = new Intent().putExtra("titoloCaso", "Titolo").putExtra("descrizioneCaso", "Descrizione").putExtra("allegato", "");
		// Holds the background tasks so the specialties never load; the tap must still show the
		// seleziona_specialty toast.
		holdTasks();
		Activity b = Robolectric.buildActivity(Activity_crea_caso2.class, i).setup().get();
		touchUp(b, R.id.bottone_crea_chat2);
		assertEquals(b.getString(R.string.seleziona_specialty), ShadowToast.getTextOfLatestToast());
	}

	private static ListView groupScreen(Activity g) {
		ListView list = g.findViewById(R.id.lista_chat);
		// Two rows: the two contacts added for this user.
		until(() -> list.getAdapter().getCount() == 2);
		return list;
	}

	@Test
	public void newGroupWithCoverOpensItsChat() throws Exception {
		String me = loginNewUser("Anna"), c1 = contact(me, otherUser("Carla")), c2 = contact(me, otherUser("Dario"));
		Activity g = Robolectric.buildActivity(Activity_crea_gruppo.class).setup().get();
		ListView list = groupScreen(g);
		pick(g, R.id.foto_chat);
		((EditText) g.findViewById(R.id.edit_nome_gruppo)).setText("Reparto");
		tapRow(list, 0);
		tapRow(list, 1);
		touchUp(g, R.id.bottone_crea_chat2);
		Intent chat = chatStarted(g);
		assertEquals("Reparto", chat.getStringExtra("nomeChat"));
		assertEquals("gruppo", chat.getStringExtra("tipoChat"));
		String cover = chat.getStringExtra("allegato");
		assertTrue(cover, cover.startsWith("http://media.example/app/images/imgID_"));
		assertParticipants(me, chat, me, c1, c2);
		// The last segment of the cover address is the uploaded file name, which must reach the
		// FTP image folder.
		until(() -> new File(FTP_IMAGES + cover.substring(cover.lastIndexOf('/') + 1)).length() > 0);
	}

	@Test
	public void newGroupNeedsTwoMembersAndTwoLetterName() throws Exception {
		String me = loginNewUser("Anna");
		contact(me, otherUser("Carla"));
		contact(me, otherUser("Dario"));
		Activity g = Robolectric.buildActivity(Activity_crea_gruppo.class).setup().get();
		ListView list = groupScreen(g);
		EditText name = g.findViewById(R.id.edit_nome_gruppo);
		name.setText("Reparto");
		tapRow(list, 0);
		// With one selected member the toast is gruppo_utenti_insufficienti. With two members and
		// a one-letter name it is error_nome_gruppo_breve, and no chat starts in either case.
		touchUp(g, R.id.bottone_crea_chat2);
		assertEquals(g.getString(R.string.gruppo_utenti_insufficienti), ShadowToast.getTextOfLatestToast());
		tapRow(list, 1);
		name.setText("R");
		touchUp(g, R.id.bottone_crea_chat2);
		assertEquals(g.getString(R.string.error_nome_gruppo_breve), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(g).getNextStartedActivity());
	}
}
