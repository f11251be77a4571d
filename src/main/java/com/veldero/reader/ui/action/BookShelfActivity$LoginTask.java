package com.veldero.reader.ui.action;

import android.content.Intent;
import android.os.AsyncTask;

import com.veldero.reader.data.AccountApi;
import com.veldero.reader.data.parse.LoginResult;
import com.veldero.reader.model.ProgressState;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.net.ResultCode;
import com.veldero.reader.util.DeviceJson;

/**
 * Logs in off the main thread with the activity's username and password. The result is applied to
 * the user on the main thread.
 */
public class BookShelfActivity$LoginTask extends AsyncTask<String, Void, LoginResult>
{
  final BookShelfActivity this$0;

  public BookShelfActivity$LoginTask(BookShelfActivity paramBookShelfActivity)
  {
    this.this$0 = paramBookShelfActivity;
  }

  protected LoginResult doInBackground(String[] paramArrayOfString)
  {
    LoginResult localLoginResult;
    try
    {
      BookShelfActivity localBookShelfActivity = this.this$0;
      localLoginResult = AccountApi.login(this.this$0.username, this.this$0.password);
    }
    catch (Exception localException)
    {
      localException.getMessage();
      localLoginResult = new LoginResult();
      localLoginResult.code = -1;
      localLoginResult.message = localException.getMessage();
    }
    return localLoginResult;
  }

  protected void onCancelled()
  {
  }

  protected void onPostExecute(LoginResult paramLoginResult)
  {
    try
    {
      if (this.this$0.progressDialog != null)
        this.this$0.progressDialog.dismiss();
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
      // Three registration codes count as success. Profile fields and reading progress are copied
      // into the user, and no toast is shown.
      if ((paramLoginResult.code == ResultCode.INFO_NEWDEVICE_REGISTER_SUCCESS.getCode()) || (paramLoginResult.code == ResultCode.INFO_DEVICE_ALREADY_REGISTER.getCode()) || (paramLoginResult.code == ResultCode.INFO_OLDDEVICE_REGISTER_SUCCESS.getCode()))
      {
        this.this$0.user.setAccountId(paramLoginResult.accountId);
        this.this$0.user.setNickname(paramLoginResult.nickname);
        this.this$0.user.setLevel(paramLoginResult.level);
        this.this$0.user.setVip(paramLoginResult.vip);
        this.this$0.user.setPoints(paramLoginResult.points);
        this.this$0.user.setAvatar(paramLoginResult.avatar);
        ProgressState localProgressState = new ProgressState();
        localProgressState.setProgress(paramLoginResult.progress);
        localProgressState.setTotal(paramLoginResult.total);
        this.this$0.user.setProgressState(localProgressState);
        return;
      }
      // For every other code, the account id is still stored and the server message shown before
      // the next step is chosen.
      this.this$0.user.setAccountId(paramLoginResult.accountId);
      DeviceUtils.showToastCentered(this.this$0.context, paramLoginResult.message);
      // INFO_VALID_DEVICE_LIST opens DeviceOutActivity with the device list as JSON plus the
      // credentials. That screen can log devices out and retry the login itself.
      if (paramLoginResult.code == ResultCode.INFO_VALID_DEVICE_LIST.getCode())
      {
        Intent localIntent = new Intent(BookShelfActivity.activity, DeviceOutActivity.class);
        localIntent.putExtra("deviceListStr", DeviceJson.toJson(paramLoginResult.devices));
        localIntent.putExtra("username", this.this$0.username);
        localIntent.putExtra("password", this.this$0.password);
        BookShelfActivity.activity.startActivity(localIntent);
        return;
      }
      // The forced-upgrade and device-limit codes end with the toast alone. Every remaining code
      // ends in dialogOut.
      if ((paramLoginResult.code == ResultCode.INFO_UPGRADE_MUST.getCode()) || (paramLoginResult.code == ResultCode.ERROR_DEVICE_EXCEED_LIMIT.getCode()))
        return;
      this.this$0.dialogOut();
      return;
    }
    catch (Exception localException)
    {
      localException.getMessage();
    }
  }

  protected void onPreExecute()
  {
  }
}
