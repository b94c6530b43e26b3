/*
 * Callback interface that receives the ApiResult of loading budget codes.
 */
package com.almevex.plugin.apps.BloccoGourmet.common;

import com.almevex.plugin.apps.BloccoGourmet.entity.ApiResult;

public interface OnLoadBudgetCodeListener {
    void onLoadBudgetCode(ApiResult result);
}
