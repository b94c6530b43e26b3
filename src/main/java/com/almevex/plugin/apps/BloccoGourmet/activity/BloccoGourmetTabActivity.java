/*
 * Hosts the app's two tabs, search and bookmarks, and gives each tab a copy of this activity's
 * intent extras so the launch mode reaches both. onCreate also hands this activity to the
 * title-bar manager, opens the bookmark database and starts a background master-data check. If
 * that check returns true, a status-bar notification is posted that reopens the loading activity
 * in refresh mode. onResume rereads the launch mode and switches to the search tab when the
 * ACTION_SEARCH flag is set.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.common.Constants;
import com.almevex.plugin.apps.BloccoGourmet.common.TitlebarManager;
import com.almevex.plugin.apps.BloccoGourmet.database.BookmarkExplorer;
import com.almevex.plugin.apps.BloccoGourmet.service.MasterDataCheckTask;
import com.almevex.plugin.apps.BloccoGourmet.util.LaunchMode;

public class BloccoGourmetTabActivity extends TabActivity {
	private static final String TAG = "BloccoGourmet";
	/**
	 * Guards every log call in this class.
	 */
	private static final boolean DEBUG = true;

	private TabHost tabHost;
	private MasterDataCheckTask checkTask;
	
	// 起動モード
	private int mLaunchMode = LaunchMode.INDEPENDENT;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ViewおよびActivityの設定
		setContentView(R.layout.tabhost);
		
		this.setTitle(this.getText(R.string.title));
		
		// Titlebar Managerの設定
		TitlebarManager tm = TitlebarManager.getInstance();
		// Registers this activity with the shared title-bar manager instance.
		tm.setActivity(this);

		// ユーザ設定DBへの接続開始
		BookmarkExplorer.initialize(this);
		
		// マスタデータの索引更新チェック
		checkTask = new MasterDataCheckTask(this) {
			@Override
			protected void onPostExecute(Boolean isRefresh) {
				if(isRefresh){
					NotificationManager notificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
					int icon = R.drawable.icon;
					String tickerText = "アップデートが必要です";
					long when = System.currentTimeMillis();
					Notification notification = new Notification(icon, tickerText, when);
		
					// intent 作成
					Intent intent = new Intent(BloccoGourmetTabActivity.this,
							BloccoGourmetActivity.class);
					// With this extra the loading activity runs in refresh mode and shows a
					// completion alert instead of opening the tabs. LAUNCH_MODE is not set, so it
					// falls back to INDEPENDENT.
					intent.putExtra("DATA_REFRESH_MODE", true);
					PendingIntent contentIntent =
						PendingIntent.getActivity(BloccoGourmetTabActivity.this, 0, intent, 0);
					//ステータスバーに表示されるメッセージ
					String contentTitle = getString(R.string.title);
					String contentText =
						"ここをタッチして、場所・ジャンル・予算データのアップデートを開始して下さい。";
					notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);
					// 通知
					notificationManager.notify(Constants.NOTIFICATION_ID, notification);
				}
			}
		};
		checkTask.execute();

		// タブの設定
		Intent modeIntent = getIntent();
		Resources res = getResources();
		tabHost = getTabHost();
		TabHost.TabSpec spec;

		// Tab for Search
		Intent intent = new Intent().setClass(this, BloccoGourmetSearchActivity.class);
		// Copies every extra of the launching intent, including LAUNCH_MODE, into the tab's
		// intent.
		intent.putExtras(modeIntent);
		// onResume selects this tab by the "search" tag.
		spec = tabHost.newTabSpec("search").setIndicator("検索",
				res.getDrawable(android.R.drawable.ic_menu_search))
				.setContent(intent);
		tabHost.addTab(spec);

		// Tab for Bookmark List
		intent = new Intent().setClass(this, BookmarkListActivity.class);
		intent.putExtras(modeIntent);
		spec = tabHost.newTabSpec("bookmarks").setIndicator("ブックマーク",
				res.getDrawable(android.R.drawable.ic_menu_agenda))
				.setContent(intent);
		tabHost.addTab(spec);

		// set default tab
		tabHost.setCurrentTab(2);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// 一旦、intent から起動モードを取得?
		mLaunchMode = this.getIntent().getIntExtra("LAUNCH_MODE", LaunchMode.INDEPENDENT);
		
		if(DEBUG)Log.d(TAG, this.getClass().getSimpleName() + "#onResume() --->");
		if(DEBUG)Log.d(TAG, "launch mode: " + mLaunchMode);

		// When ACTION_SEARCH is set, the search tab is brought forward on every resume, not only the
		// first.
		if(LaunchMode.has(mLaunchMode, LaunchMode.ACTION_SEARCH)){
			if(DEBUG)Log.i(TAG, "invoked by blocco action.");
			tabHost.setCurrentTabByTag("search");
		}
		
		if(DEBUG)Log.d(TAG, "<--- " + this.getClass().getSimpleName() + "#onResume()");
	}
}
