/*
 * Handles the reply to a statistics upload. The upload succeeds only when the status is 200 and
 * the decoded body parses as JSON whose ret_code is "200". On success the pending stats record is
 * cleared with null values. On any failure the platform, width and height given at construction
 * are stored as pending. On every path the controller's uploading flag is then set to false.
 */
package cn.obtevel.android.ad;

import android.content.Context;

import org.json.JSONObject;
import org.json.JSONTokener;

import cn.obtevel.android.ad.util.AdLog;
import cn.obtevel.android.ad.util.HttpResponse2;
import cn.obtevel.android.ad.util.TextDecoder;

final class StatsUploadCallback
  implements ResponseHandler
{
  private AdController2 controller;
  private final int platform, width, height;
  private UmobDbHelper stats;
  
  StatsUploadCallback(AdController2 controller, Context context, int platform, int width, int height)
  {
    this.controller = controller;
    this.platform = platform;
    this.width = width;
    this.height = height;
    this.stats = UmobDbHelper.getInstance(context);
  }
  
  public final void onResponse(HttpResponse2 response)
  {
    if (response.getStatusCode() == 200)
    {
      String body = TextDecoder.decode(response.getBody());
      int success;
      // A null decoded body counts as a failure, just like a body that cannot be parsed.
      if (body != null)
      {
        try
        {
          JSONTokener tokener = new JSONTokener(body);
          String retCode = new JSONObject(tokener).optString("ret_code", null);
          // ret_code is compared as a string; optString turns a JSON number 200 into "200", so
          // both forms count as success.
          if ((retCode != null) && (retCode.equals("200"))) {
            success = 1;
          } else {
            success = 0;
          }
        }
        catch (Exception e)
        {
          AdLog.error(this, "上传统计日志时出现错误：响应内容解析失败！");
          success = 0;
        }
      }
      else
      {
        success = 0;
      }
      if (success != 0) {
        this.stats.setPendingStats(null, null, 0);
      } else {
        this.stats.setPendingStats(this.platform, this.width, this.height);
      }
    }
    else
    {
      this.stats.setPendingStats(this.platform, this.width, this.height);
    }
    this.controller.owner.getController().setStatsUploading(false);
  }
}
