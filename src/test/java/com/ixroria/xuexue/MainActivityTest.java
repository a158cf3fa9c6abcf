/*
 * Logs in a new user through ServerTest's login helper and clicks the four bottom tabs in turn.
 * For each tab it checks that MainActivity records the tab's index and that exactly one fragment
 * is visible, of the class paired with that tab. tabs and screens are parallel arrays, so index i
 * joins a tab to its fragment class.
 */
package com.ixroria.xuexue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.ixroria.xuexue.fragment.diary.DiaryFragment;
import com.ixroria.xuexue.fragment.friends.FriendsFragment;
import com.ixroria.xuexue.fragment.message.MessageFragment;
import com.ixroria.xuexue.fragment.notice.NoticeFragment;

import org.junit.Test;

public class MainActivityTest extends ServerTest {

	@Test
	public void eachTabOpensItsScreen() throws Exception {
		String email = newEmail();
		newUser(email, "secret1", "Hana");
		MainActivity main = login(email, "secret1").get();
		int[] tabs = { R.id.tab_diary, R.id.tab_friends, R.id.tab_message, R.id.tab_notice };
		Class<?>[] screens = { DiaryFragment.class, FriendsFragment.class, MessageFragment.class, NoticeFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			waitFor(() -> true);
			assertEquals(i, main.current_fragement_index);
			int shown = 0;
			for (Fragment f : main.getFragmentManager().getFragments()) {
				if (f.isVisible()) {
					shown++;
					assertEquals(screens[i], f.getClass());
					assertTrue(f.getView().isShown());
				}
			}
			// Counting visible fragments catches the previous tab's screen staying visible beside
			// the new one.
			assertEquals(1, shown);
		}
	}
}
