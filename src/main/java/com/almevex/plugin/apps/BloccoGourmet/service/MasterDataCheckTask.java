/*
 * Decides in the background whether the saved budget, genre and area masters are out of date by
 * comparing each saved apiVersion with the one the API returns now. doInBackground checks the
 * three masters in that order. For each it parses the stored file and a fresh response with the
 * matching XML parser, and returns true at the first mismatch, so later masters are then neither
 * loaded nor requested. Every request URI comes from makeRequestUri, which appends only the API
 * key.
 */
package com.almevex.plugin.apps.BloccoGourmet.service;

import android.app.Activity;
import android.os.AsyncTask;

import com.almevex.plugin.apps.BloccoGourmet.common.Constants;
import com.almevex.plugin.apps.BloccoGourmet.common.HttpConstants;
import com.almevex.plugin.apps.BloccoGourmet.entity.AreaRequestResult;
import com.almevex.plugin.apps.BloccoGourmet.entity.BudgetRequestResult;
import com.almevex.plugin.apps.BloccoGourmet.entity.GenreRequestResult;
import com.almevex.plugin.apps.BloccoGourmet.http.RestClient;
import com.almevex.plugin.apps.BloccoGourmet.http.RestResponse;
import com.almevex.plugin.apps.BloccoGourmet.util.AreaCodeXmlParser;
import com.almevex.plugin.apps.BloccoGourmet.util.BudgetCodeXmlParser;
import com.almevex.plugin.apps.BloccoGourmet.util.GenreCodeXmlParser;
import com.almevex.plugin.apps.BloccoGourmet.util.MasterDataStorage;
import com.almevex.plugin.apps.BloccoGourmet.util.Util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;

public class MasterDataCheckTask extends AsyncTask<String, Integer, Boolean>{
	/**
	 * These three indices select matching entries in URILIST and FILENAMES, so both arrays must
	 * list budget, genre and area in this order.
	 */
	private static final int BUDGET = 0;	// 予算マスタ
	private static final int GENRE = 1;		// ジャンルマスタ
	private static final int AREA = 2;		// エリアマスタ
	private Activity activity;
	
	public MasterDataCheckTask(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * マスターデータが最新かどうかをチェックする。
	 * 
	 * @return 更新が必要な場合はtrue、不要な場合はfalse
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		// The task arguments are ignored; the three endpoints are fixed here.
		String[] URILIST = { Constants.BUDGET_REQUEST_URI,
				Constants.GENRE_REQUEST_URI,
				Constants.AREA_REQUEST_URI };
		String[] FILENAMES = { MasterDataStorage.BUDGET_FILE, MasterDataStorage.GENRE_FILE,
				MasterDataStorage.AREA_FILE };

		try {
			RestClient client = new RestClient(HttpConstants.REST_TYPE.GET);
			MasterDataStorage masterDataStorage = new MasterDataStorage(activity);
			InputStream is = null;
			Document dom = null;

			// 【予算マスタ】apiVersionの値を比較
			is = masterDataStorage.load(FILENAMES[BUDGET]);
			// The DOM is built before the stream is closed, so closing here does not affect
			// parsing.
			dom = Util.getDom(is);
			is.close();
			BudgetRequestResult savedBudgets = new BudgetCodeXmlParser().parse(dom.getDocumentElement());

			// The response DOM is used without a status check. A null DOM makes getDocumentElement
			// throw, and the catch below handles it like any other failure.
			RestResponse response = client.doRequest(makeRequestUri(URILIST[BUDGET]));
			dom = response.getDom();

			// 差分が発生した場合は、早々にアップデートフラグを立てる
			BudgetRequestResult currentBudgets = new BudgetCodeXmlParser().parse(dom.getDocumentElement());
			// For example, a saved version of 1.20 against a current 1.21 returns true at once,
			// with no genre or area requests made. A null saved apiVersion throws and also ends in
			// the catch.
			if (!savedBudgets.apiVersion.equals(currentBudgets.apiVersion)) {
				return true;
			}

			// 【ジャンルマスタ】apiVersionの値を比較
			is = masterDataStorage.load(FILENAMES[GENRE]);
			dom = Util.getDom(is);
			is.close();
			GenreRequestResult savedGenres = new GenreCodeXmlParser().parse(dom.getDocumentElement());

			response = client.doRequest(makeRequestUri(URILIST[GENRE]));
			dom = response.getDom();

			// 差分が発生した場合は、早々にアップデートフラグを立てる
			GenreRequestResult currentGenres = new GenreCodeXmlParser().parse(dom.getDocumentElement());

			if (!savedGenres.apiVersion.equals(currentGenres.apiVersion)) {
				return true;
			}

			// 【エリアマスタ】apiVersionの値を比較
			is = masterDataStorage.load(FILENAMES[AREA]);
			dom = Util.getDom(is);
			is.close();
			AreaRequestResult savedAreas = new AreaCodeXmlParser().parse(dom.getDocumentElement());

			response = client.doRequest(makeRequestUri(URILIST[AREA]));
			dom = response.getDom();

			// 差分が発生した場合は、早々にアップデートフラグを立てる
			AreaRequestResult currentAreas = new AreaCodeXmlParser().parse(dom.getDocumentElement());
			if (!savedAreas.apiVersion.equals(currentAreas.apiVersion)) {
				return true;
			}
		} catch (Exception e) {
			// 取得や解析に失敗した場合は更新不要として扱う
		}
		// Reached when all three versions match, or after any exception in the block above.
		return false;

	}

	/**
	 * リクエストURIを作成する。
	 * 
	 * @param uri
	 * @return リクエストURI
	 */
	private String makeRequestUri(final String uri) {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("key", Constants.API_KEY));

		// Produces uri?key=<URL-encoded key>; uri must not already hold a query string.
		final StringBuilder builder = new StringBuilder(uri);
		builder.append("?").append(Util.convertParameterWithURLEncode(params, Constants.CHARSET_UTF_8));
		return builder.toString();
	}
	
	
}
