package com.veldero.reader.ui.action;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.veldero.ah2.R;
import com.veldero.reader.model.CacheItem;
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
  DeviceOutActivity$DeviceLogoutTask deviceLogoutTask;
  private ArrayList devicelist;
  private ListView listview_devicelist;
  String password;
  DeviceOutActivity$RegistDeviceTask registDeviceTask;
  String username;

  public void onClick(View paramView)
  {
    if (paramView.getId() == R.id.btnDeviceOut)
    {
      // A new task is created on each click because an AsyncTask instance can run only once.
      this.deviceLogoutTask = new DeviceOutActivity$DeviceLogoutTask(this);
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
}
