package com.galmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TueChatTest {

	static String badge(ListView lv, int i) {
		View row = lv.getAdapter().getView(i, null, lv);
		return row.findViewById(R.id.badge_framelayout).getVisibility() == View.VISIBLE
				? TestSupport.text(row, R.id.badge_number) : "";
	}

	@Test
	public void contactChatsAndFollowedChatsWithBadgesFilterAndLeave() throws Exception {
		String me = TestSupport.loginNewUser("Nadia"), t = HomeTest.token();
		String withChat = TestSupport.otherUser("Olga" + t), noChat = TestSupport.otherUser("Piero" + t);
		TestSupport.contact(me, withChat);
		TestSupport.contact(me, noChat);
		TestSupport.send(withChat, TestSupport.privateChat(me, withChat), "ciao");
		String followed = TestSupport.newChat("CREATE_CASE_CHAT", TestSupport.otherUser("Rita"), "Seguito " + t);
		TestSupport.request(TestSupport.API, "request", "FOLLOW_CHAT", "id_utente", me, "id_chat", followed);
		Activity_tue_chat a = Robolectric.buildActivity(Activity_tue_chat.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = HomeTest.loaded(a);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Dott. Olga" + t + " Rossi", HomeTest.title(lv, 0));
		assertEquals("2", badge(lv, 0));
		assertEquals("Seguito " + t, HomeTest.title(lv, 1));
		assertEquals("1", badge(lv, 1));

		MenuItem search = HomeTest.menu(a).findItem(R.id.action_search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("olga" + t, true);
		assertEquals(1, lv.getAdapter().getCount());
		search.collapseActionView();
		assertEquals(2, lv.getAdapter().getCount());

		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Vuoi eliminare la chat Seguito " + t + " ?", ((TextView) d.findViewById(R.id.TextView01)).getText());
		d.findViewById(R.id.continuaButton).performClick();
		assertEquals(1, lv.getAdapter().getCount());
		TestSupport.until(() -> "Sei stato rimosso dalla chat".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(TestSupport.request(TestSupport.API, "request", "GET_FOLLOWED_CHAT", "id_utente", me).contains("Seguito"));
	}
}
