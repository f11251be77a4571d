package com.veldero.reader.ui.action;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.veldero.ah2.R;
import com.veldero.reader.data.AccountApi;
import com.veldero.reader.data.parse.BaseResponse;
import com.veldero.reader.data.parse.LoginResult;
import com.veldero.reader.model.CacheItem;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.net.ResultCode;
import com.veldero.reader.ui.BaseActivity;
import com.veldero.reader.ui.adpater.DeviceListAdapter;
import com.veldero.reader.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the account's registered devices and logs out the checked ones. It expects the extras
 * deviceListStr, username and password.
 */
public class DeviceOutActivity extends BaseActivity
  implements View.OnClickListener
{
  private Button btnDeviceOut;
  DeviceListAdapter deviceListAdapter;
  DeviceLogoutTask deviceLogoutTask;
  private ArrayList devicelist;
  private ListView listview_devicelist;
  String password;
  RegistDeviceTask registDeviceTask;
  String username;

  public void onClick(View paramView)
  {
    if (paramView.getId() == R.id.btnDeviceOut)
    {
      // A new task is created on each click because an AsyncTask instance can run only once.
      this.deviceLogoutTask = new DeviceLogoutTask(this);
      this.deviceLogoutTask.execute(new String[0]);
    }
  }

  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.activity_device_out);
    this.listview_devicelist = ((ListView)findViewById(R.id.listview_devicelist));
    this.devicelist = new ArrayList();
    this.deviceListAdapter = new DeviceListAdapter(this.context);
    this.deviceListAdapter.setDataSet(this.devicelist);
    this.listview_devicelist.setAdapter(this.deviceListAdapter);
    this.btnDeviceOut = ((Button)findViewById(R.id.btnDeviceOut));
    this.btnDeviceOut.setOnClickListener(this);
    this.username = getIntent().getStringExtra("username");
    this.password = getIntent().getStringExtra("password");
    // deviceListStr is a JSON object whose "deviceList" array holds one object per device. If the
    // extra or the key is missing, the list stays empty.
    String str = getIntent().getStringExtra("deviceListStr");
    if (str != null)
    {
      try
      {
        JSONArray localJSONArray = new JSONObject(str).optJSONArray("deviceList");
        if (localJSONArray != null)
        {
          this.devicelist.clear();
          int i = 0;
          while (i < localJSONArray.length())
          {
            JSONObject localJSONObject2 = localJSONArray.optJSONObject(i);
            // Device fields are stored in CacheItem: key is deviceId, type is versionCode, path is
            // versionName, hash is osType, name is resolution, source is deviceType, extra is
            // deviceName.
            CacheItem localCacheItem = new CacheItem();
            localCacheItem.setKey(localJSONObject2.optString("deviceId"));
            localCacheItem.setType(localJSONObject2.optInt("versionCode"));
            localCacheItem.setPath(localJSONObject2.optString("versionName"));
            localCacheItem.setHash(localJSONObject2.optString("osType"));
            localCacheItem.setName(localJSONObject2.optString("resolution"));
            localCacheItem.setSource(localJSONObject2.optString("deviceType"));
            localCacheItem.setExtra(localJSONObject2.optString("deviceName"));
            this.devicelist.add(localCacheItem);
            i++;
          }
        }
      }
      catch (JSONException localJSONException)
      {
        localJSONException.printStackTrace();
      }
    }
    // The adapter holds the same list instance given on setDataSet, so filling it only needs a
    // change notice.
    if (StringUtils.isNotEmpty(this.devicelist))
      this.deviceListAdapter.notifyDataSetChanged();
  }

  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    getMenuInflater().inflate(R.menu.device_out, paramMenu);
    return true;
  }

  /**
   * Sends the devices checked in the adapter for logout. On success it retries the login through
   * RegistDeviceTask.
   */
  public static class DeviceLogoutTask extends AsyncTask<String, Void, BaseResponse>
  {
    private ProgressDialog progressDialog;
    final DeviceOutActivity this$0;

    public DeviceLogoutTask(DeviceOutActivity paramDeviceOutActivity)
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
        if ((paramBaseResponse.code == ResultCode.INFO_DEVICE_LOGOUT_SUCCESS.getCode()) && (StringUtils.isNotBlank(this.this$0.username)) && (StringUtils.isNotBlank(this.this$0.password)))
        {
          try
          {
            this.this$0.registDeviceTask = new RegistDeviceTask(this.this$0);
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

  /**
   * Retries the login with the credentials passed to DeviceOutActivity after devices were logged
   * out. The screen closes once the device is registered.
   */
  public static class RegistDeviceTask extends AsyncTask<String, Void, LoginResult>
  {
    final DeviceOutActivity this$0;

    public RegistDeviceTask(DeviceOutActivity paramDeviceOutActivity)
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
}
