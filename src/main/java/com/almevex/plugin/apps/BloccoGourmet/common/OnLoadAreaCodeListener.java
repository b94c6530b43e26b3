/*
 * Callback interface that receives the ApiResult of loading area codes.
 */
package com.almevex.plugin.apps.BloccoGourmet.common;

import com.almevex.plugin.apps.BloccoGourmet.entity.ApiResult;

public interface OnLoadAreaCodeListener {
    void onLoadAreaCode(ApiResult result);
}
