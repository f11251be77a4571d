/*
 * Shows the devices listed in a JSON string passed in by the launching intent, and lets the user
 * log out the checked ones. The button starts DeviceLogoutTask, which sends the adapter's checked
 * ids to AccountApi.logoutDevices off the UI thread. When the server answers with the
 * device-logout success code and the intent also supplied a non-blank username and password,
 * RegistDeviceTask logs in again with those credentials. That task closes the activity on any of
 * three registration codes. Both tasks read the activity's fields directly, so onCreate must fill
 * them before the button is pressed.
 */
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

public class DeviceOutActivity extends BaseActivity
  implements View.OnClickListener
{
  private Button btnDeviceOut;
  DeviceListAdapter deviceListAdapter;
  DeviceLogoutTask deviceLogoutTask;
  private ArrayList devicelist;
  private ListView listview_devicelist;
  /**
   * Filled from the "password" intent extra in onCreate and read by RegistDeviceTask; a null or
   * blank value turns off the re-login after logout.
   */
  String password;
  RegistDeviceTask registDeviceTask;
  String username;

  /**
   * Each click builds a new DeviceLogoutTask, and the field keeps only the most recent one.
   */
  public void onClick(View view)
  {
    if (view.getId() == R.id.btnDeviceOut)
    {
      this.deviceLogoutTask = new DeviceLogoutTask(this);
      this.deviceLogoutTask.execute(new String[0]);
    }
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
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
    // The expected shape is an object whose "deviceList" key holds an array; a missing key leaves
    // the list empty, and malformed JSON is only logged.
    String deviceListStr = getIntent().getStringExtra("deviceListStr");
    if (deviceListStr != null)
    {
      try
      {
        JSONArray devices = new JSONObject(deviceListStr).optJSONArray("deviceList");
        if (devices != null)
        {
          this.devicelist.clear();
          int i = 0;
          while (i < devices.length())
          {
            JSONObject deviceJson = devices.optJSONObject(i);
            // Device fields are stored in CacheItem slots by position, for example deviceId into
            // key, versionCode into type and deviceName into extra.
            CacheItem device = new CacheItem();
            device.setKey(deviceJson.optString("deviceId"));
            device.setType(deviceJson.optInt("versionCode"));
            device.setPath(deviceJson.optString("versionName"));
            device.setHash(deviceJson.optString("osType"));
            device.setName(deviceJson.optString("resolution"));
            device.setSource(deviceJson.optString("deviceType"));
            device.setExtra(deviceJson.optString("deviceName"));
            this.devicelist.add(device);
            i++;
          }
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    // The adapter already holds devicelist by reference from setDataSet, so a refresh is enough to
    // show the parsed entries.
    if (StringUtils.isNotEmpty(this.devicelist))
      this.deviceListAdapter.notifyDataSetChanged();
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.device_out, menu);
    return true;
  }

  public static class DeviceLogoutTask extends AsyncTask<String, Void, BaseResponse>
  {
    private ProgressDialog progressDialog;
    final DeviceOutActivity activity;

    public DeviceLogoutTask(DeviceOutActivity activity)
    {
      this.activity = activity;
    }

    /**
     * Reads the checked ids from the adapter on the worker thread. Any exception, including one
     * from the network call, becomes a response with code -1 and the exception message, so
     * onPostExecute can show it.
     */
    protected BaseResponse doInBackground(String[] params)
    {
      BaseResponse response;
      try
      {
        ArrayList ids = this.activity.deviceListAdapter.getChecklist();
        response = AccountApi.logoutDevices(ids);
      }
      catch (Exception e)
      {
        response = new BaseResponse();
        response.code = -1;
        response.message = e.getMessage();
      }
      return response;
    }

    protected void onCancelled()
    {
    }

    protected void onPostExecute(BaseResponse response)
    {
      if (this.progressDialog != null)
        this.progressDialog.dismiss();
      // A null response shows a fixed client-error toast, while code -1 and every other code show
      // the response message.
      if (response == null)
      {
        DeviceUtils.showToastCentered(this.activity.context, "客户端异常");
      }
      else if (response.code == -1)
      {
        DeviceUtils.showToastCentered(this.activity.context, response.message);
      }
      else
      {
        DeviceUtils.showToastCentered(this.activity.context, response.message);
        // Only the logout-success code triggers the re-login, and only when both credentials came
        // with the intent; otherwise the user stays on this screen after the toast.
        if ((response.code == ResultCode.INFO_DEVICE_LOGOUT_SUCCESS.getCode()) && (StringUtils.isNotBlank(this.activity.username)) && (StringUtils.isNotBlank(this.activity.password)))
        {
          try
          {
            // Started from onPostExecute on the UI thread, so the login runs only after the logout
            // request has finished.
            this.activity.registDeviceTask = new RegistDeviceTask(this.activity);
            this.activity.registDeviceTask.execute(new String[0]);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    }

    protected void onPreExecute()
    {
    }
  }

  /**
   * Repeats the login with the credentials from the intent once the logout of the chosen devices
   * has succeeded.
   */
  public static class RegistDeviceTask extends AsyncTask<String, Void, LoginResult>
  {
    final DeviceOutActivity activity;

    public RegistDeviceTask(DeviceOutActivity activity)
    {
      this.activity = activity;
    }

    protected LoginResult doInBackground(String[] params)
    {
      LoginResult result;
      try
      {
        // Uses the same error convention as DeviceLogoutTask: a thrown exception becomes a result
        // with code -1 and its message.
        result = AccountApi.login(this.activity.username, this.activity.password);
      }
      catch (Exception e)
      {
        result = new LoginResult();
        result.code = -1;
        result.message = e.getMessage();
      }
      return result;
    }

    protected void onCancelled()
    {
    }

    protected void onPostExecute(LoginResult result)
    {
      try
      {
        if (result == null)
        {
          DeviceUtils.showToastCentered(this.activity.context, "客户端异常");
          return;
        }
        if (result.code == -1)
        {
          DeviceUtils.showToastCentered(this.activity.context, result.message);
          return;
        }
        // Any of these three codes counts as success and closes the screen without a toast; every
        // other code shows the server message and leaves the list open.
        if ((result.code == ResultCode.INFO_NEWDEVICE_REGISTER_SUCCESS.getCode()) || (result.code == ResultCode.INFO_DEVICE_ALREADY_REGISTER.getCode()) || (result.code == ResultCode.INFO_OLDDEVICE_REGISTER_SUCCESS.getCode()))
        {
          this.activity.finish();
          return;
        }
        DeviceUtils.showToastCentered(this.activity.context, result.message);
        return;
      }
      catch (Exception e)
      {
      }
    }

    protected void onPreExecute()
    {
    }
  }
}
