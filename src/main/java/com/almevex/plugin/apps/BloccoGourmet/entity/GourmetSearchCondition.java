/*
 * Collects the parameters of one shop search: free text, genre, shop ids, coordinates with a
 * range, an area and how it was chosen, budgets, order, count and start position. Paging works by
 * calling moveToNext after each page, which advances start by count. isLocationSearch separates
 * coordinate searches from area-based ones, and toString dumps most fields for logging.
 */
package com.almevex.plugin.apps.BloccoGourmet.entity;

import com.almevex.plugin.apps.BloccoGourmet.common.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GourmetSearchCondition  implements Serializable {

	private static final long serialVersionUID = -7748038860794097150L;
	
	public static final int SIMPLE_SEARCH = 0;
	public static final int REFINE_SEARCH = 1;
	
	public static final int ORDER_RECOMMENDED = 4;
	public static final int ORDER_DISTANCE = 1;
	public static final int ORDER_KANA = 1;
	public static final int ORDER_GENRE = 2;
	public static final int ORDER_SMALL_AREA = 3;
	
	public int searchType;
	public String freeword;

	public Genre genre;
	public void setGenre(Genre genre) {
		this.genre = genre;
	}
	public Genre getGenre() {
		return this.genre;
	}
	/**
	 * Returns null when no genre is set instead of dereferencing it.
	 */
	public String getGenreCode() {
		return (this.genre == null) ? null : this.genre.code ;
	}
	
	/* 店舗ID */
	public List<String> idList = new ArrayList<String>();
	public void addId(String id) {
		idList.add(id);
	}
	
	/*検索した座標データ*/
	public Double latitude;
	public Double longitude;
	public Integer range = 5;
	
	/*検索箇所*/
	public Area area;
	
	/*位置検索タイプ*/
	public Constants.AREA_SEARCH_TYPE areaSearchType;
	
	/** 
	 * 予算の格納
	 * ex) 1980円以下
	 */
	public List<Budget> budgetCodeList;
	/**
	 * Creates the list on first use, so budgetCodeList stays null until a budget is added, unlike
	 * idList which starts empty.
	 */
	public void addBudget(Budget b) {
		if(budgetCodeList == null)
			budgetCodeList = new ArrayList<Budget>();
		budgetCodeList.add(b);
	}
	
    public String order;         /* リスト表示順 */
    public Integer count;        /* 最大表示個数 */
    
    /* 表示開始番目 */
    public Integer start = 1;
    
    public String spotName;
    
    
    /**
     * 次のスタート位置を設定
     */
    public void moveToNext() {
    	// count must be set first, since unboxing a null count throws; with start 1 and count 20,
    	// successive calls give 21, then 41.
    	start = start + count;
    }
    
    /**
     * True only for the present-location and spot-location types; a null type gives false.
     */
    public boolean isLocationSearch() {
    	return ((areaSearchType == Constants.AREA_SEARCH_TYPE.PRESENT_LOCATION) ||
    			(areaSearchType == Constants.AREA_SEARCH_TYPE.SPOT_LOCATION));
    }
    
	@Override
	public String toString() {
		String output = "";
		output = output + "freeword: " + freeword + "\n";
		output = output + "genre: " + genre + "\n";
		output = output + "searchType: " + searchType + "\n";
		output = output + "area: " + "\n" + area + "\n";
		output = output + "areaSearchType: " + areaSearchType + "\n";
		output = output + "budgetCodeList: " + budgetCodeList + "\n";
		output = output + "idList: " + idList + "\n";
		output = output + "latitude: " + latitude + "\n";
		output = output + "longitude: " + longitude + "\n";
		output = output + "range: " + range + "\n";
		output = output + "count: " + count + "\n";
		output = output + "start: " + start + "\n";
		return output;
	}
	
}
