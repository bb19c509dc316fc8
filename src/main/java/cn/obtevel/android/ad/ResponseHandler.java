/*
 * Callback that receives a completed HTTP response; StatsUploadCallback implements it for
 * statistics uploads.
 */
package cn.obtevel.android.ad;

import cn.obtevel.android.ad.util.HttpResponse2;

public abstract interface ResponseHandler
{
  public abstract void onResponse(HttpResponse2 response);
}
