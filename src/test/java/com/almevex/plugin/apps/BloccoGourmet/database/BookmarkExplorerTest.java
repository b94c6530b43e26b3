/*
 * Runs one bookmark from add to delete on the Robolectric application: the explorer singleton is
 * initialized, shops are added, a duplicate id is turned away, the list and the lookup by id are
 * read back, then one shop and then the rest are deleted, and each step's toast text is checked.
 */
package com.almevex.plugin.apps.BloccoGourmet.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A6: bookmarks are added, found and deleted through BookmarkExplorer and the provider. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkExplorerTest {

	/**
	 * Every test shop has the same address and coordinates, so entries differ only by id and name.
	 */
	private static ShopData shop(String id, String name) {
		ShopData shop = new ShopData();
		shop.id = id;
		shop.name = name;
		shop.address = "東京都千代田区";
		shop.latitude = 35.681;
		shop.longitude = 139.767;
		return shop;
	}

	@Test
	public void addFindAndDelete() {
		Application app = RuntimeEnvironment.getApplication();
		BookmarkExplorer.initialize(app);
		BookmarkExplorer explorer = BookmarkExplorer.getBookmarkExplorer();
		// Taken before the first add, so the stored bookmarkedTime must not be earlier.
		long before = System.currentTimeMillis();

		explorer.addBookmark(shop("J001", "一番"));
		assertEquals("ブックマークに追加しました", ShadowToast.getTextOfLatestToast());
		// The second add of id J001 is refused with a toast, so duplicates are detected by id.
		explorer.addBookmark(shop("J001", "一番"));
		assertEquals("すでに追加されています", ShadowToast.getTextOfLatestToast());
		explorer.addBookmark(shop("J002", "二番"));
		explorer.addBookmark(shop("J003", "三番"));

		List<ShopData> list = explorer.getBookmarks();
		assertEquals(3, list.size());
		assertEquals("一番", list.get(0).name);
		assertEquals(139.767, list.get(0).longitude, 1e-9);
		assertTrue(list.get(0).bookmarkedTime >= before);
		// The lookup needs only the id; the name is null here.
		assertTrue(explorer.hasBookmarkAlready(shop("J002", null)));

		// Deleting one bookmark returns the number of rows removed, 1.
		assertEquals(1, explorer.deleteBookmark(shop("J001", null)));
		assertEquals("ブックマークを1件削除しました", ShadowToast.getTextOfLatestToast());
		assertFalse(explorer.hasBookmarkAlready(shop("J001", null)));

		// The two remaining bookmarks are removed in one call, and the toast reports 2.
		explorer.deleteBookmarks(explorer.getBookmarks());
		assertEquals("ブックマークを2件削除しました", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(), explorer.getBookmarks());
	}
}
