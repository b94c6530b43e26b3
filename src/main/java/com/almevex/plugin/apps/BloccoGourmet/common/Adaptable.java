package com.almevex.plugin.apps.BloccoGourmet.common;

import android.view.View;
import android.view.ViewGroup;

/**
 * アダプタインターフェース.
 */
public interface Adaptable {
    /**
     * １つのアイテムのVieWを描画します.
     * 
     * @param position 描画するアイテムの場所
     * @param view 表示オブジェクト
     * @param parent 親の表示オブジェクト
     */
    void drawView(int position, View view, ViewGroup parent);
}
