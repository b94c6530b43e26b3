/*
 * Callback interface that receives the ApiResult of loading genre codes.
 */
package com.almevex.plugin.apps.BloccoGourmet.common;

import com.almevex.plugin.apps.BloccoGourmet.entity.ApiResult;

public interface OnLoadGenreCodeListener {
    void onLoadGenreCode(ApiResult result);
}
