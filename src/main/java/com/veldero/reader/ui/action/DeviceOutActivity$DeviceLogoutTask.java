package com.veldero.reader.ui.action;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.veldero.reader.data.AccountApi;
import com.veldero.reader.data.parse.BaseResponse;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.net.ResultCode;
import com.veldero.reader.util.StringUtils;

import java.util.ArrayList;

/**
 * Sends the devices checked in the adapter for logout. On success it retries the login through
 * RegistDeviceTask.
 */
public class DeviceOutActivity$DeviceLogoutTask extends AsyncTask<String, Void, BaseResponse>
{
  private ProgressDialog progressDialog;
  final DeviceOutActivity this$0;

  public DeviceOutActivity$DeviceLogoutTask(DeviceOutActivity paramDeviceOutActivity)
  {
    this.this$0 = paramDeviceOutActivity;
  }

  protected BaseResponse doInBackground(String[] paramArrayOfString)
  {
    BaseResponse localBaseResponse;
    try
    {
      ArrayList localArrayList = this.this$0.deviceListAdapter.getChecklist();
      DeviceOutActivity localDeviceOutActivity = this.this$0;
      localBaseResponse = AccountApi.logoutDevices(localArrayList);
    }
    catch (Exception localException)
    {
      localBaseResponse = new BaseResponse();
      localBaseResponse.code = -1;
      localBaseResponse.message = localException.getMessage();
    }
    return localBaseResponse;
  }

  protected void onCancelled()
  {
  }

  protected void onPostExecute(BaseResponse paramBaseResponse)
  {
    if (this.progressDialog != null)
      this.progressDialog.dismiss();
    if (paramBaseResponse == null)
    {
      DeviceUtils.showToastCentered(this.this$0.context, "客户端异常");
    }
    else if (paramBaseResponse.code == -1)
    {
      DeviceUtils.showToastCentered(this.this$0.context, paramBaseResponse.message);
    }
    else
    {
      // Every non-error code shows the server message. Re-login follows only on
      // INFO_DEVICE_LOGOUT_SUCCESS, and only when both username and password from the intent are
      // non-empty.
      DeviceUtils.showToastCentered(this.this$0.context, paramBaseResponse.message);
      if ((paramBaseResponse.code == ResultCode.INFO_DEVICE_LOGOUT_SUCCESS.getCode()) && (StringUtils.isNotEmpty(this.this$0.username)) && (StringUtils.isNotEmpty(this.this$0.password)))
      {
        try
        {
          this.this$0.registDeviceTask = new DeviceOutActivity$RegistDeviceTask(this.this$0);
          this.this$0.registDeviceTask.execute(new String[0]);
        }
        catch (Exception localException)
        {
          localException.printStackTrace();
        }
      }
    }
  }

  protected void onPreExecute()
  {
  }
}
