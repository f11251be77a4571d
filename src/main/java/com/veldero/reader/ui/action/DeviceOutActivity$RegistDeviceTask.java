package com.veldero.reader.ui.action;

import android.os.AsyncTask;

import com.veldero.reader.data.AccountApi;
import com.veldero.reader.data.parse.LoginResult;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.net.ResultCode;

/**
 * Retries the login with the credentials passed to DeviceOutActivity after devices were logged
 * out. The screen closes once the device is registered.
 */
public class DeviceOutActivity$RegistDeviceTask extends AsyncTask<String, Void, LoginResult>
{
  final DeviceOutActivity this$0;

  public DeviceOutActivity$RegistDeviceTask(DeviceOutActivity paramDeviceOutActivity)
  {
    this.this$0 = paramDeviceOutActivity;
  }

  protected LoginResult doInBackground(String[] paramArrayOfString)
  {
    LoginResult localLoginResult2;
    try
    {
      DeviceOutActivity localDeviceOutActivity = this.this$0;
      localLoginResult2 = AccountApi.login(this.this$0.username, this.this$0.password);
    }
    catch (Exception localException)
    {
      localLoginResult2 = new LoginResult();
      localLoginResult2.code = -1;
      localLoginResult2.message = localException.getMessage();
    }
    return localLoginResult2;
  }

  protected void onCancelled()
  {
  }

  protected void onPostExecute(LoginResult paramLoginResult)
  {
    try
    {
      if (paramLoginResult == null)
      {
        DeviceUtils.showToastCentered(this.this$0.context, "客户端异常");
        return;
      }
      if (paramLoginResult.code == -1)
      {
        DeviceUtils.showToastCentered(this.this$0.context, paramLoginResult.message);
        return;
      }
      // The same three registration codes as in BookShelfActivity$LoginTask count as success. Only
      // the screen is finished; no user fields are updated here.
      if ((paramLoginResult.code == ResultCode.INFO_NEWDEVICE_REGISTER_SUCCESS.getCode()) || (paramLoginResult.code == ResultCode.INFO_DEVICE_ALREADY_REGISTER.getCode()) || (paramLoginResult.code == ResultCode.INFO_OLDDEVICE_REGISTER_SUCCESS.getCode()))
      {
        this.this$0.finish();
        return;
      }
      // Other codes keep the screen open with the server message, so further devices can be logged
      // out.
      DeviceUtils.showToastCentered(this.this$0.context, paramLoginResult.message);
      return;
    }
    catch (Exception localException)
    {
    }
  }

  protected void onPreExecute()
  {
  }
}
