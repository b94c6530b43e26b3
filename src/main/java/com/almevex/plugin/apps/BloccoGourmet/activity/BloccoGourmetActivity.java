/*
 * Runs the three master-data loads (area, genre and budget) at once behind a horizontal progress
 * dialog, then acts once all three have reported success. onCreate reads the launch-mode and
 * refresh extras and builds the dialog. onStart shows the dialog, resets the counter and starts
 * the three tasks, passing each the refresh flag. Each load callback either advances the shared
 * counter through changeProgressStatus or, on a failure, sets isError and shows a connection
 * alert, after which the remaining callbacks do nothing.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.almevex.plugin.apps.BloccoGourmet.common.OnLoadAreaCodeListener;
import com.almevex.plugin.apps.BloccoGourmet.common.OnLoadBudgetCodeListener;
import com.almevex.plugin.apps.BloccoGourmet.common.OnLoadGenreCodeListener;
import com.almevex.plugin.apps.BloccoGourmet.entity.ApiResult;
import com.almevex.plugin.apps.BloccoGourmet.entity.AreaRequestResult;
import com.almevex.plugin.apps.BloccoGourmet.entity.GenreRequestResult;
import com.almevex.plugin.apps.BloccoGourmet.service.AreaCodeRequestTask;
import com.almevex.plugin.apps.BloccoGourmet.service.BudgetCodeRequestTask;
import com.almevex.plugin.apps.BloccoGourmet.service.GenreCodeRequestTask;
import com.almevex.plugin.apps.BloccoGourmet.util.LaunchMode;
import com.almevex.plugin.apps.BloccoGourmet.util.Util;

public class BloccoGourmetActivity extends Activity implements
		OnLoadAreaCodeListener, OnLoadGenreCodeListener,
		OnLoadBudgetCodeListener {
	/**
	 * Number of loads that must succeed; it is also the dialog maximum, so the bar is full exactly
	 * when the last load reports.
	 */
	private static final int TOTAL = 3;
	private AreaCodeRequestTask areaTask;
	private GenreCodeRequestTask genreTask;
	private BudgetCodeRequestTask budgetTask;

	public AreaRequestResult mAreaRequestResult;
	public GenreRequestResult mGenreRequestResult;

	// データ更新関連フラグ
	private Boolean isRefresh = false;
	/**
	 * Each is set from ApiResult.isRefreshed() in the matching load callback.
	 */
	private Boolean isRefreshedArea = false;
	private Boolean isRefreshedBudget = false;
	private Boolean isRefreshedGenre = false;

	/**
	 * Successful load callbacks since the last onStart.
	 */
	private int count = 0;

	// 起動モード
	private int mLaunchMode;

	private ProgressDialog mProgressDialog;
	
	/**
	 * Nothing in this class clears it, so after one failed load this activity instance shows no
	 * further progress or alerts.
	 */
	private Boolean isError = false;

	/**
	 * Pre-increments before setting the bar, so the first success shows 1 of 3. When the third
	 * success moves count from 2 to 3, the dialog closes and the final step runs.
	 */
	protected void changeProgressStatus() {
		mProgressDialog.setProgress(++count);
		if (count == TOTAL) {
			mProgressDialog.dismiss();
			// In normal mode the launch mode is handed to the tab activity, and finish removes
			// this loading screen from the back stack.
			if(!isRefresh){
				// intent 作成
				Intent intent = new Intent(this, BloccoGourmetTabActivity.class);
				intent.putExtra("LAUNCH_MODE", mLaunchMode);
				startActivity(intent);
				finish();
			}else{
				Util.showSimpleAlert(this, "完了", "マスタデータの更新が完了しました", true);	
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		// Defaults to INDEPENDENT when the extra is absent; it is passed on unchanged to the tab activity.
		mLaunchMode = intent.getIntExtra("LAUNCH_MODE", LaunchMode.INDEPENDENT);
		// データ更新フラグの取得
		isRefresh = intent.getBooleanExtra("DATA_REFRESH_MODE", false);

		// プログレスダイアログ
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(TOTAL);
		if(!isRefresh){
			mProgressDialog.setMessage("アプリを設定中");
		}else{
			mProgressDialog.setMessage("マスタデータ更新中");
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();

		mProgressDialog.show();
		// Each start counts its own three loads.
		count = 0;
		// The three tasks run at the same time, so their callbacks may arrive in any order; the
		// counter only counts successes and ignores which load they came from.
		new AreaCodeRequestTask(this, this).execute(isRefresh);
		new GenreCodeRequestTask(this, this).execute(isRefresh);
		new BudgetCodeRequestTask(this, this).execute(isRefresh);
	}

	@Override
	public void onLoadAreaCode(ApiResult result) {
		synchronized (isError) {
			// The flag is set before the alert, so later callbacks, whether successful or not,
			// skip both counting and alerting.
			if(!isError){
				if(result.isSuccess()){
					this.isRefreshedArea = result.isRefreshed();
					this.changeProgressStatus();
				}else{
					isError = true;
					Util.showSimpleAlert(this, "接続エラー", "サーバーとの通信に失敗しました。"
						+ "ネットワーク接続を確認後、本アプリを再起動して下さい。", true);
				}
			}
		}
	}

	@Override
	public void onLoadGenreCode(ApiResult result) {
		synchronized (isError) {
			if(!isError){
				if(result.isSuccess()){
					// Same handling as onLoadAreaCode, recording the genre refresh flag.
					this.isRefreshedGenre = result.isRefreshed();
					this.changeProgressStatus();
				}else{
					isError = true;
					Util.showSimpleAlert(this, "接続エラー", "サーバーとの通信に失敗しました。"
						+ "ネットワーク接続を確認後、本アプリを再起動して下さい。", true);
				}
			}
		}
	}

	@Override
	public void onLoadBudgetCode(ApiResult result) {
		synchronized (isError) {
			if(!isError){
				if(result.isSuccess()){
					// Same handling as onLoadAreaCode, recording the budget refresh flag.
					this.isRefreshedBudget = result.isRefreshed();
					this.changeProgressStatus();
				}else{
					isError = true;
					Util.showSimpleAlert(this, "接続エラー", "サーバーとの通信に失敗しました。"
						+ "ネットワーク接続を確認後、本アプリを再起動して下さい。", true);
				}
			}
		}
	}
}
