/*
 * Drives the home screen under Robolectric, using data the tests first create through TestSupport
 * requests. Each test logs in a fresh user, creates chats or deletes files, builds MainActivity
 * and then polls with TestSupport.until for background work before it checks list rows, menu
 * titles, toasts, the banner or the intents that were started. The helpers token, loaded, title,
 * menu and home are shared by the tests below, and ListAdapterTest also uses token. Rows should be
 * read only after loaded returns, because the list is filled while its progress bar is visible.
 */
package com.galmelio;

import static com.galmelio.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.galmelio.AppManagement.BannerManager;
import com.galmelio.AppManagement.ExternalStorageManagement;
import com.galmelio.AppManagement.ServerRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Takes nanoTime modulo 10^8, so at most eight decimal digits, and writes it in base 36,
	 * giving at most six characters; for example 23456789 becomes "dyrdh". Titles that carry it
	 * are unique to one run, so searches and title checks cannot match chats left by earlier
	 * tests.
	 */
	static String token() {
		return Long.toString(System.nanoTime() % 100000000L, 36);
	}

	/** Rows of a list, footer left out, after its progress bar is hidden. */
	static ListView loaded(Activity a) {
		// The progress bar is looked up once and polled; both INVISIBLE and GONE end the wait.
		View pb = a.findViewById(R.id.progressBar_main);
		TestSupport.until(() -> pb.getVisibility() != View.VISIBLE);
		return (ListView) a.findViewById(R.id.lista_chat);
	}

	static String title(ListView lv, int i) {
		// Builds a new row view with a null convertView, so the text reflects the adapter's
		// current data rather than a row already on screen.
		return text(lv.getAdapter().getView(i, null, lv), R.id.titolo_chat);
	}

	/** The options menu the window built through the activity's onCreateOptionsMenu. */
	static Menu menu(Activity a) {
		// Reaches the options panel's state through reflection, because the menu that
		// onCreateOptionsMenu built is held there and has no public getter.
		Object panel = ReflectionHelpers.callInstanceMethod(a.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, true));
		return ReflectionHelpers.getField(panel, "menu");
	}

	static MainActivity home() throws Exception {
		// setup runs create, start, postCreate, resume and visible in that order, so the returned
		// activity is fully shown.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void latestCasesListedAndFooterLoadsMore() throws Exception {
		TestSupport.loginNewUser("Anna");
		String other = TestSupport.otherUser("Bruno"), t = token();
		String first = newChat("CREATE_CASE_CHAT", other, "Caso " + t + " 0");
		for (int i = 1; i < 7; i++) newChat("CREATE_CASE_CHAT", other, "Caso " + t + " " + i);
		// Background tasks started while the activity is built are held, then run by runHeld once
		// the list's adapter exists.
		ArrayList<Runnable> held = TestSupport.holdTasks();
		MainActivity a = home();
		TestSupport.runHeld(held, ((ListView) a.findViewById(R.id.lista_chat)).getAdapter());
		ListView lv = loaded(a);
		// Seven entries are the six newest chats plus a footer at position 6; the chat ending in "
		// 0" is not yet listed.
		assertEquals(7, lv.getAdapter().getCount());
		assertEquals("Caso " + t + " 6", title(lv, 0));
		// Clicking the footer position loads the next page, and the wait ends when the count grows
		// past seven.
		lv.performItemClick(null, 6, 6);
		TestSupport.until(() -> lv.getAdapter().getCount() > 7);
		// After loading, position 6 holds the oldest chat, so the second click on the same
		// position opens it with its own idChat.
		assertEquals("Caso " + t + " 0", title(lv, 6));
		lv.performItemClick(null, 6, 6);
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(Activity_chat.class.getName(), chat.getComponent().getClassName());
		assertEquals(first, chat.getStringExtra("idChat"));
	}

	@Test
	public void menuShowsUnreadTotalAndOpensEveryScreen() throws Exception {
		String me = TestSupport.loginNewUser("Carla");
		String idChat = newChat("CREATE_CASE_CHAT", TestSupport.otherUser("Dario") + "," + me, "Caso " + token());
		send(me, idChat, "uno");
		send(me, idChat, "due");
		// numMessaggiTotali is static, so it is reset here; otherwise a value left by an earlier
		// test could end the wait at once.
		MainActivity.numMessaggiTotali = 0;
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
		TestSupport.until(() -> MainActivity.numMessaggiTotali == 3); // the count comes before the menu
		MainActivity a = c.start().postCreate(null).resume().visible().get();
		Menu menu = menu(a);
		// The expected total of 3 is one more than the two messages sent above.
		assertEquals("Le tue chat (3)", menu.findItem(R.id.le_tue_chat).getTitle().toString());
		// ids and screens are parallel: clicking ids[i] must start an activity of class
		// screens[i].
		int[] ids = { R.id.le_tue_chat, R.id.i_tuoi_contatti, R.id.action_aggiungi_contatto, R.id.nuovo_caso,
				R.id.nuovo_gruppo, R.id.profilo, R.id.impostazioni };
		Class<?>[] screens = { Activity_tue_chat.class, Activity_contatti.class, Activity_aggiungiContatti.class,
				Activity_crea_caso.class, Activity_crea_gruppo.class, Activity_profilo_privato.class, SettingsActivity.class };
		for (int i = 0; i < ids.length; i++) {
			shadowOf(a).clickMenuItem(ids[i]);
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void emptyListShowsNoChatsNotice() throws Exception {
		TestSupport.loginNewUser("Elena");
		// Every chat returned for an empty search is removed, so the home list loads with no rows.
		JSONArray all = new JSONObject(TestSupport.request(TestSupport.API, "request", "SEARCH_CHAT", "search", ""))
				.getJSONArray("result");
		for (int i = 0; i < all.length(); i++)
			TestSupport.request(TestSupport.API, "request", "REMOVE_CASE", "id_chat", all.getJSONObject(i).getString("id_chat"));
		MainActivity a = home();
		loaded(a);
		TextView notice = (TextView) a.findViewById(R.id.textview_nessuna_chat);
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals("Non hai ancora nessuna chat", notice.getText().toString());
	}

	@Test
	public void unreadableListReplyKeepsRowsAndShowsServerError() {
		// REMOVE_CASE with no chat id gives a reply that cannot be read as list rows.
		ArrayList<String[]> list = new ArrayList<String[]>();
		list.add(new String[] { "request", "REMOVE_CASE" }); // answered RESULT_ERROR
		ArrayList<TreeMap<String, String>> rows = new ArrayList<TreeMap<String, String>>();
		rows.add(new TreeMap<String, String>());
		ServerRequest r = new ServerRequest(RuntimeEnvironment.getApplication(), list);
		r.setListRows(rows);
		// The connection type "leggiChat" makes the reply be handled as a chat list.
		r.setTypeOfConnection("leggiChat");
		r.execute();
		TestSupport.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Errore di comunicazione con il server", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows.size());
	}

	@Test
	public void searchFindsCasesAndCloseRestoresList() throws Exception {
		TestSupport.loginNewUser("Fabio");
		String other = TestSupport.otherUser("Gina"), t = token();
		// One chat carries the token in its title and six others do not, so only one chat can
		// match the search.
		newChat("CREATE_CASE_CHAT", other, "Cerca " + t);
		for (int i = 0; i < 6; i++) newChat("CREATE_CASE_CHAT", other, "Altro " + i);
		MainActivity a = home();
		ListView lv = loaded(a);
		MenuItem search = menu(a).findItem(R.id.action_search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery(t, true);
		// Two entries means the single matching chat plus one more entry, the same extra entry
		// that makes the full page seven.
		TestSupport.until(() -> lv.getAdapter().getCount() == 2);
		assertEquals("Cerca " + t, title(lv, 0));
		search.collapseActionView();
		// Collapsing the search restores the unfiltered first page, newest first, so "Altro 5" is
		// back at the top.
		assertEquals(7, lv.getAdapter().getCount());
		assertEquals("Altro 5", title(lv, 0));
	}

	@Test
	public void bannerDownloadedShownAndOpensItsLink() throws Exception {
		TestSupport.loginNewUser("Ivo");
		File file = new File(ExternalStorageManagement.GALMELIO_IMAGE_PATH, "banner.png");
		// The file is deleted first, so its appearance proves that this run downloaded the banner.
		file.delete();
		MainActivity a = home();
		TestSupport.until(file::exists);
		assertEquals("banner.png", BannerManager.bannerName);
		// Advancing the main looper by five seconds runs the delayed posts that show the banner.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		ImageView banner = (ImageView) a.findViewById(R.id.banner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertNotNull(((BitmapDrawable) banner.getDrawable()).getBitmap());
		banner.performClick();
		Intent link = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.clinic-app.example/", link.getDataString());
	}

	@Test
	public void bannerStopsWhenHomeIsDestroyed() throws Exception {
		TestSupport.loginNewUser("Ivo");
		File file = new File(ExternalStorageManagement.GALMELIO_IMAGE_PATH, "banner.png");
		file.delete();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.until(file::exists);
		// The activity is destroyed after the download but before the delayed work runs, so the
		// banner must stay INVISIBLE.
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.INVISIBLE, c.get().findViewById(R.id.banner).getVisibility());
	}

	@Test
	public void typeOfChatViewOpensSearchResultsPopupOnEachScreen() throws Exception {
		TestSupport.loginNewUser("Luca");
		// Activity_profilo_pubblico reads the user it shows from this infoUtente string list.
		Intent profile = new Intent().putStringArrayListExtra("infoUtente", new ArrayList<String>(
				Arrays.asList(TestSupport.otherUser("Mara"), "doctor", "1", "Dott. Mara Rossi", "Cardiologia", "40", "Roma", "Italia", "nessuna")));
		Activity[] screens = { home(), Robolectric.buildActivity(Activity_tue_chat.class).setup().get(),
				Robolectric.buildActivity(Activity_contatti.class).setup().get(),
				Robolectric.buildActivity(Activity_profilo_pubblico.class, profile).setup().get() };
		// last holds the popup seen so far, and assertNotSame proves that each click opened a new
		// popup.
		PopupMenu last = ShadowPopupMenu.getLatestPopupMenu();
		for (Activity s : screens) {
			ArrayList<View> found = new ArrayList<View>();
			s.getWindow().getDecorView().findViewsWithText(found, "Tipo di chat", View.FIND_VIEWS_WITH_TEXT);
			(found.isEmpty() ? s.findViewById(R.id.txt_profilo_nome_utente2) : found.get(0)).performClick();
			PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
			assertNotSame(last, popup);
			assertNotNull(popup.getMenu().findItem(R.id.chat_pubblica));
			assertNotNull(popup.getMenu().findItem(R.id.chat_privata));
			last = popup;
		}
	}
}
