/*
 * Runs sign-in, sign-up and the choice of devices to log out when an account has reached its
 * device limit, all on one form whose mode is kept in opmode. onCreate builds the views and loads
 * the UserSession singleton. When the launch user id is non-empty and device info exists, it posts
 * a sync request, and a successful reply fills username and password and starts LoginTask. The
 * login button starts LoginTask, RegisterTask or DeviceLogoutTask according to opmode. A
 * successful register or device logout switches back to login mode and chains a fresh LoginTask,
 * which reads the shared username and password fields.
 */
package com.veldero.reader.ui.action;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldero.ah2.R;
import com.veldero.reader.data.AccountApi;
import com.veldero.reader.data.Navigator;
import com.veldero.reader.data.SessionManager;
import com.veldero.reader.data.parse.BaseResponse;
import com.veldero.reader.data.parse.LoginResult;
import com.veldero.reader.model.CacheItem;
import com.veldero.reader.model.OrgInfo;
import com.veldero.reader.model.StatusHolder;
import com.veldero.reader.model.UserSession;
import com.veldero.reader.net.ApiAction;
import com.veldero.reader.net.ApiUrls;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.net.ReaderHelper;
import com.veldero.reader.net.ResultCode;
import com.veldero.reader.ui.BaseActivity;
import com.veldero.reader.ui.adpater.DeviceListAdapter;
import com.veldero.reader.util.HttpHelper;
import com.veldero.reader.util.StringCodec;
import com.veldero.reader.util.StringUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "LoginActivity";
	
	AutoCompleteTextView autoEdtLoginName;
	EditText edtLoginPass;
	private RelativeLayout relativeLayout1;
	private Button btnLogin, btnRegister; 
	
	// 设备注销列表
    ArrayList devicelist;
	private ListView listview_devicelist;
	/**
	 * Bound to devicelist in onCreate; its check list supplies the device ids that
	 * DeviceLogoutTask sends.
	 */
	DeviceListAdapter deviceListAdapter;
	
	//  0:登录，1：注册，2：设备选择注销
	private int opmode = 0;
	
	/**
	 * Credentials that LoginTask sends. validateInput, RegisterTask and the sync reply in onCreate
	 * all overwrite them, so the last writer decides what is sent.
	 */
	String username;
	String password;
		
	/**
	 * Created only on the sync path in onCreate and dismissed by LoginTask if non-null;
	 * RegisterTask and DeviceLogoutTask each hide it behind a dialog field of their own.
	 */
	ProgressDialog progressDialog;
	
	private TextView txtRegister;
	private TextView txtTipInfo;
    private View sep_line, sep_line1;
	
	private EditText mPassAgain;
	private RegisterTask registerTask;
	LoginTask loginTask;
	DeviceLogoutTask deviceLogoutTask;
	
	/**
	 * Session singleton: it prefills the form and receives the ids, keys and organisation from a
	 * successful login.
	 */
	UserSession user;
	
	/**
	 * Change to show device logout
	 */
	final void changeOpToDeviceLogout(int maxDevices, String info)
	{
		// Fades the panel in, hides both credential inputs and the confirmation field, and shows
		// the device list with the server's reason text, so only device selection and the two
		// buttons remain.
		relativeLayout1.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
		
		opmode = 2;
		sep_line.setVisibility(View.GONE);
		sep_line1.setVisibility(View.GONE);
		txtRegister.setVisibility(View.VISIBLE);
		mPassAgain.setVisibility(View.GONE);
		txtTipInfo.setVisibility(View.GONE);
		autoEdtLoginName.setVisibility(View.GONE);
		edtLoginPass.setVisibility(View.GONE);
		
		// show reason string
		String str =  context.getResources().getString(R.string.strInfoDevLogout);
		str = String.format(context.getResources().getString(R.string.strInfoMaxDevices), maxDevices);
		// The text shown is the info argument, which LoginTask passes as the server message.
		txtRegister.setText(info);
		
		listview_devicelist.setVisibility(View.VISIBLE);
		btnLogin.setVisibility(View.VISIBLE);
		btnLogin.setText("注销设备");
		btnRegister.setText("取消");
	}	
	
	
	final void changeOpToLogin()
	{
		// Unlike the other two mode switches this runs without the fade animation, and it refills
		// the inputs from user. After registration that is the trimmed name and password
		// RegisterTask stored there.
		opmode = 0;
		sep_line.setVisibility(View.VISIBLE);
		sep_line1.setVisibility(View.GONE);
		mPassAgain.setVisibility(View.GONE);
		txtRegister.setVisibility(View.GONE);
		txtTipInfo.setVisibility(View.VISIBLE);
		edtLoginPass.setVisibility(View.VISIBLE);
		autoEdtLoginName.setVisibility(View.VISIBLE);
		listview_devicelist.setVisibility(View.GONE);
		
		autoEdtLoginName.setText(user.getUsername());
		edtLoginPass.setText(user.getPassword());	
		
		btnLogin.setVisibility(View.VISIBLE);
		btnLogin.setText("登录");
		btnRegister.setText("注册");
		
	}	

	
	/**
	 * Change to sign-up
	 */
	private void changeOpToRegister()
	{
		relativeLayout1.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
		
		// All three inputs are cleared so text typed in login mode never carries into the new
		// account form.
		opmode = 1;
		sep_line.setVisibility(View.VISIBLE);
		sep_line1.setVisibility(View.VISIBLE);
		txtRegister.setVisibility(View.VISIBLE);
		mPassAgain.setVisibility(View.VISIBLE);
		txtTipInfo.setVisibility(View.GONE);
		listview_devicelist.setVisibility(View.GONE);
		
		String str =  context.getResources().getString(R.string.strInfoRegNew);
		txtRegister.setText(str);
		
		autoEdtLoginName.setText("");
		mPassAgain.setText("");
		edtLoginPass.setText("");
				
		btnLogin.setText("创建账号");
		btnRegister.setText("取消");
		
	}
	
	final void showTipInfo(String str)
	{
		// Makes the tip line visible even in modes that hide it, so errors always appear.
		txtTipInfo.setText(str);
		txtTipInfo.setVisibility(View.VISIBLE);
	}	
	
	/**
	 * Validate login
	 */
	private boolean validateInput() { 
		boolean result = false;
		
		// Untrimmed text is copied into the fields and into user before any check, so user holds
		// it even when validation fails.
		username = autoEdtLoginName.getText().toString(); 
		password = edtLoginPass.getText().toString();

		user.setUsername(username);
		user.setPassword(password);
		
		// Only the first problem is flagged: an empty name wins over an empty password.
		if(TextUtils.isEmpty(username)) {
			autoEdtLoginName.setError(getString(R.string.strNullLoginNameTip));
		}else if(TextUtils.isEmpty(password)) {
			edtLoginPass.setError(getString(R.string.strNullLoginPassTip)); 
		}else {
			result = true;
		} 		
		
		return result;
	}
	
	
	/**
	 * Validate register
	 */
	private boolean validateRegisterInput() { 
		boolean result = false;

		// Carries the error label out of the ReaderHelper validators. The email is checked first,
		// then the password against its confirmation, with a password error shown on the
		// confirmation field.
		StatusHolder status = new StatusHolder();
		
		if(!ReaderHelper.validateEmail(context, autoEdtLoginName.getText().toString(), status)) {
			autoEdtLoginName.setError(status.getLabel());
		}else if(!ReaderHelper.validatePassword(context, edtLoginPass.getText().toString(), mPassAgain.getText().toString(), status)){
			mPassAgain.setError(status.getLabel());
		}else {
			result = true;
		} 		
		
		return result;
	}	
	
	@Override
	public void onClick(View v) { 
 		switch(v.getId()) {
 		case R.id.btnLogin:
 			// 如果无网络，提示设置 
 			if(!DeviceUtils.isNetworkAvailable(context)) {
 				Navigator.showWirelessDialog(uiHandler);
 				break;
 			} 		
 			// 登录，注册共享代码
 			if (opmode == 0)
 			{
	 			if (validateInput()) {
	 				loginTask = new LoginTask();
	 				loginTask.execute();
	 			}
 			}
 			else if (opmode == 1)
 			{
	 			if (validateRegisterInput()) {
	 				registerTask = new RegisterTask();
	 				registerTask.execute();
	 			}
 			}
 			// 使用设备重新登录
 			else if (opmode == 2)
 			{
 				// No input check precedes this task; the ticked device ids are read inside it in
 				// the background.
 				deviceLogoutTask = new DeviceLogoutTask();
 				deviceLogoutTask.execute();
 			}
 			break; 
 		// Toggles the form: from login mode to sign-up, and from either sign-up or device mode
 		// back to login.
 		case R.id.mRegister:
 			
 			//切换到注册
 			if (opmode == 0)
 			{
 				changeOpToRegister();
 			}
 			// 切换回登录
 			else
 			{
 				changeOpToLogin();
 			}
 			
 			break; 
 		default:
 			break;
 		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   
		 
        DeviceUtils.setFullScreen(this);
        
        // Tablet and phone layouts are interchangeable only if both define every id looked up
        // below.
        if (DeviceUtils.isPad(context))
        	setContentView(R.layout.login);
        else
        	setContentView(R.layout.login_phone);
        
    	// Loaded before any input is filled, because the session supplies the saved name and
    	// password.
    	user = UserSession.getInstance();
		
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnRegister = (Button) findViewById(R.id.mRegister);
        autoEdtLoginName = (AutoCompleteTextView) findViewById(R.id.autoEdtLoginName);
        
        edtLoginPass = (EditText) findViewById(R.id.edtLoginPass);
        relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
        txtRegister = (TextView) findViewById(R.id.txtRegister);
        txtTipInfo = (TextView) findViewById(R.id.txtTipInfo);
        listview_devicelist = (ListView) findViewById(R.id.listview_devicelist);
        mPassAgain = (EditText) findViewById(R.id.mPassAgain);
		sep_line = findViewById(R.id.sep_line);
		sep_line1 = findViewById(R.id.sep_line1);

        btnLogin.setOnClickListener(this);

        // 设备列表
        devicelist = new ArrayList();
        deviceListAdapter = new DeviceListAdapter(context);
        deviceListAdapter.setDataSet(devicelist);
        listview_devicelist.setAdapter(deviceListAdapter);        
                
        // Set margin
        android.widget.RelativeLayout.LayoutParams param =	(android.widget.RelativeLayout.LayoutParams) relativeLayout1.getLayoutParams();
        // Top margin is 20% of screen height divided by density; for example 1920 / 3.0 = 640,
        // times 0.2 = 128.
        int top = (int) (DeviceUtils.getScreenHeight(context) / DeviceUtils.getDensity(context) * 0.2f);
        param.setMargins(0, top, 0, 0);
        relativeLayout1.setLayoutParams(param);
        
        // Adjust login button size 
        if (DeviceUtils.isPad(context))
        {
	        // Copies the existing button params, then overrides only the width with a fixed value
	        // on tablets.
	        android.widget.RelativeLayout.LayoutParams param2 = new android.widget.RelativeLayout.LayoutParams(btnLogin.getLayoutParams());
	        param2.width = 330;
	        btnLogin.setLayoutParams(param2);
        }
        
		autoEdtLoginName.setText(user.getUsername());
		edtLoginPass.setText(user.getPassword());
		
		Intent intent = getIntent();
		// Without the extra a fixed default id is used, so the empty-id branch is reached only
		// when the extra is present and empty.
		String userId = intent.hasExtra("userId") ? intent.getStringExtra("userId") : "71125";
        // 尝试帐号登录
        if (!"".equals(userId)) 
        {
        	// A value that is not numeric becomes user id 0.
        	user.setUserId(StringUtils.toInteger(userId, 0));
            String url = ApiUrls.getUrl(ApiAction.SyncApp);
             
            // 先将用户信息同步到服务器
            if(SessionManager.getInstance().getDeviceInfo() != null) {
            	progressDialog = new ProgressDialog(this);
            	progressDialog.setMessage("稍后，正在验证用户信息");
            	progressDialog.setIndeterminate(true);
            	progressDialog.setCancelable(true); 
            	progressDialog.show();
            	
    	    	RequestParams requestParams = new RequestParams();
    			requestParams.put("dispatch", "userLogin");
    			requestParams.put("userId", user.getUserId()+"");
    			            	
    			HttpHelper.post(url, requestParams, new AsyncHttpResponseHandler() 
    			{
    				@Override
    				public void onFailure(Throwable error) {
    					// On network failure the dialog closes and the form stays on screen for
    					// manual login.
    					progressDialog.dismiss();
    					DeviceUtils.showToastCentered(context, "服务器连接异常，请稍后重试...");
    				}
    				
    				@Override
    				public void onSuccess(String json) {
    					try { 
    			    		JSONObject jsonObj = new JSONObject(json);
    			    		//Status状态码，0为成功
    			    		String syncState = jsonObj.optString("loginState");
    			    		String syncMsg = jsonObj.optString("msg");
    			    		
    			    		// A loginState of "0" means success. The organisation saved here is
    			    		// replaced later by the one from the login reply.
    			    		if("0".equals(syncState)){ 	// 用户登录成功
    			    			user.setEmail(jsonObj.optString("nickname"));
    			    			
    			    			// 用户机构信息
    			    			OrgInfo ps = new OrgInfo();
    			    			ps.setId(jsonObj.optInt("orgLibId"));
    			    			ps.setType(jsonObj.optInt("orgLibMode"));
    			    			user.saveOrg(ps);
    			    			
    			    			// 用户登录
    			    			username = jsonObj.optString("userName");
    			    			password = jsonObj.optString("userPass"); 
    			    			
    			    			loginTask = new LoginTask();
    		   					loginTask.execute();
    	    					
    			    		}else {   // 失败 
    			    			
    			    			//用户没有登录
    			    			progressDialog.dismiss();
    			    			DeviceUtils.showToastCentered(context, syncMsg);
    			    		}					
    			    		
    		            } catch (JSONException e) {
    		            	// 失败
    		                e.printStackTrace();
    		            } 
    				}
    			});
            } 
        }
        else 
        {
            // 用户登录信息为空，提示用户，登录结束
        	DeviceUtils.showToastCentered(context, "用户ID为空！");
        	// An empty user id closes the activity after the toast.
        	finish(); 
        }        
	}

	// 捕获返回按键  
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{  
		// The first Back press kills the whole process. Returning true for every key keeps all
		// keys, Back included, from default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0)
		{     
			// 退出程序
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return true;  
	} 

	public LoginResult parse(String json){ 
    	
		// Builds a LoginResult from the JSON reply. A parse error only prints the trace, and the
		// partly filled result is still returned.
		LoginResult loginResult = new LoginResult();
		
        try { 
        	JSONObject jsonObj = new JSONObject(json);
        	// loginState is read twice: as a string for the "0" test and as an int for code. A
        	// missing field gives "" and so the failure branch, while code still reads 0.
        	String loginState = jsonObj.optString("loginState");
        	loginResult.code= jsonObj.optInt("loginState");
        	String loginMsg =jsonObj.optString("msg");
        	loginResult.message = loginMsg;
			
        	if("0".equals(loginState)){ 	// 用户登录成功
	   			loginResult.userId = jsonObj.optLong("userid");
	    					
	   			String max_device_count = jsonObj.optString("max_device_count");
	   			if (!StringCodec.isNullOrEmpty(max_device_count))
	   				loginResult.maxDeviceCount = Integer.parseInt(max_device_count);
	   			
	   			// 用户登录成功，但是设备超限,显示设备列表
	   			if (loginResult.code == ResultCode.INFO_VALID_DEVICE_LIST.getCode())
	   			{
	   				JSONArray device = jsonObj.optJSONArray("device"); 
	   				CacheItem cacheitem;
	   				
	   				loginResult.devices = new ArrayList<CacheItem>();
	   				
	   				for (int i=0;i<device.length();i++){
	   					
	   					JSONObject obj = device.optJSONObject(i);
	   					// Device fields are mapped onto CacheItem slots: id to key, device type to
	   					// source, OS type to hash, and name to extra.
	   					cacheitem = new CacheItem();
	   					cacheitem.setKey(obj.optString("device_id"));
	   					cacheitem.setSource(obj.optString("device_type"));  
	   					cacheitem.setHash(obj.optString("os_type")); 
	   					cacheitem.setExtra(obj.optString("device_name"));
	   					
	   					loginResult.devices.add(cacheitem); 
	   				}
	   			}
	   			// 用户登录成功，正常登录
	   			else if (loginResult.code ==ResultCode.INFO_NEWDEVICE_REGISTER_SUCCESS.getCode() 
	   					|| loginResult.code ==ResultCode.INFO_DEVICE_ALREADY_REGISTER.getCode()
	   					|| loginResult.code ==ResultCode.INFO_OLDDEVICE_REGISTER_SUCCESS.getCode() )
	   			{
		   			// Session values are read only for the three codes that also count as success
		   			// in LoginTask.
		   			loginResult.key = jsonObj.optString("key");
		   			loginResult.cookieId = jsonObj.optString("cookieId" );
		   			loginResult.nickname = jsonObj.optString( "nickname");
		   			
		   			loginResult.phoneUrl = jsonObj.optString("phoneUrl");
		   			loginResult.md5UserId = jsonObj.optString("md5_user_id");
		   			
		   			loginResult.lastVersion = jsonObj.optString("last_version");
		   			loginResult.description = jsonObj.optString("description");
		   			loginResult.downloadUrl = jsonObj.optString("download_url");			   			
		   
		   			loginResult.orgLibId = jsonObj.optInt("orgLibId");
		   			loginResult.orgLibMode = jsonObj.optInt("orgLibMode");
	   			}

    		}
    		else {   // 失败
    			// This touches views, so parse must run on the UI thread.
    			showTipInfo(loginMsg);
    			DeviceUtils.showToastCentered(context, loginMsg);
    		}					 
        } catch (JSONException e) {
            e.printStackTrace();
        }  
        
        return loginResult;
    } 
	
	// 登录任务
	public class LoginTask extends AsyncTask<String, Integer, LoginResult> {
  		 
		@Override
		protected void onPreExecute() {		
		}

		@Override
		protected LoginResult doInBackground(String... arg) {
			try {
				// Reads the activity's username and password fields at the moment the task runs.
				LoginResult entity = AccountApi.login(username, password); 
				return entity; 
			} catch(Exception e) {  
				e.getMessage();
				LoginResult result = new LoginResult();
				// Any client-side exception becomes code -1 carrying its message, which
				// onPostExecute shows as an error.
				result.code = -1;
				result.message = e.getMessage();
				return result;
			}
		}

		@Override
		protected void onPostExecute(LoginResult result) { 		
			try {
				// Closes the dialog from the onCreate sync path, if that path created one.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				if(result == null) {
					showTipInfo("客户端异常");
					DeviceUtils.showToastCentered(context, "客户端异常");
				}else if (result.code == -1) {
					showTipInfo(result.message);
					DeviceUtils.showToastCentered(context, result.message);
				}else if (result.code == ResultCode.INFO_NEWDEVICE_REGISTER_SUCCESS.getCode() 
						|| result.code == ResultCode.INFO_DEVICE_ALREADY_REGISTER.getCode()
						|| result.code == ResultCode.INFO_OLDDEVICE_REGISTER_SUCCESS.getCode() ){  
					// 用户成功登录， 更新用户状态，并返回列表页面
					if (user.loadOrg()!=null)
					{
						int savedOrgType = user.loadOrg().getType();
						int orgType = result.orgLibMode;
					}

					// The name comes from the local field, not from the reply. The password
					// already stored in user is left unchanged.
					user.setUserId(result.userId);
					user.setUsername(username);
					
					user.setSecretKey(result.key);
					user.setCookieId(result.cookieId);
					user.setEmail(result.nickname);
					
					user.setAvatar(result.phoneUrl);
					user.setMd5UserId(result.md5UserId);
					
					String 	str =  "===>orgId:" + result.orgLibId
							+" orgType:" + result.orgLibMode;
					
					OrgInfo ps = new OrgInfo();
					ps.setId(result.orgLibId);
					ps.setType(result.orgLibMode);
					// Saved from the login reply, replacing any organisation stored by the sync
					// step, before the shelf screen opens.
					user.saveOrg(ps);

					// 返回到书架 
					Navigator.returnToShelf(LoginActivity.this);
				}
				
				// 其它情况
				else {	
					showTipInfo(result.message);
					
					// The user id is stored even though this login did not complete.
					user.setUserId(result.userId);
					
					DeviceUtils.showToastCentered(context, result.message);
					
					// 显示设备注销
					if (result.code == ResultCode.INFO_VALID_DEVICE_LIST.getCode())
					{
						devicelist.clear();
						// Refills the adapter's own list object instead of replacing it.
						devicelist.addAll(result.devices);
						deviceListAdapter.notifyDataSetChanged();
						
						changeOpToDeviceLogout(result.maxDeviceCount, result.message);
					}
					else if (result.code == ResultCode.INFO_UPGRADE_MUST.getCode()
							|| result.code ==  ResultCode.ERROR_DEVICE_EXCEED_LIMIT.getCode() )
					{
						
					}
					else
					{
						// Any code other than the device list, upgrade-required or device-limit
						// codes closes the activity after showing its message.
						finish();
					}
					
				}
			} catch(Exception e) {   
				// Any exception during result handling is swallowed, leaving the form as it is.
				e.getMessage();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}	
	
	// 注册任务
	public class RegisterTask extends AsyncTask<String, Integer, BaseResponse> {

		private ProgressDialog progressDialog;
 
		@Override
		protected void onPreExecute() {		
			// A dialog of its own, separate from the activity-level one, so dismissing it here
			// never affects the sync path.
			progressDialog = new ProgressDialog(LoginActivity.this);
			progressDialog.setTitle("提示");
			progressDialog.setMessage("正在注册");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}		
		
		@Override
		protected BaseResponse doInBackground(String... arg) {
			try {  
				// Trims the inputs, unlike validateInput, and stores them in user so
				// changeOpToLogin can refill the form with them.
				username = autoEdtLoginName.getText().toString().trim();
				password = edtLoginPass.getText().toString().trim();

				user.setUsername(username);
				user.setPassword(password);

				String nickname = username;
				// The nickname is the text before the first '@', so "ann@host" gives "ann"; with
				// no '@' the whole name is used.
				int pos = nickname.indexOf('@');
				if (pos != -1)
				{
					nickname = nickname.subSequence(0, pos).toString();	
				}
					
				BaseResponse entity = AccountApi.register(username, nickname, password); 
				
				return entity;
			} catch(Exception e) {   
				e.getMessage();
				
				// The error result is a LoginResult because it is returned where a BaseResponse is
				// expected; onPostExecute reads only code and message.
				LoginResult result = new LoginResult();
				result.code = -1;
				result.message = e.getMessage();
				return result;
			}
		}
		
		@Override
		protected void onPostExecute(BaseResponse response) {	
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			if (response == null) {
				showTipInfo("客户端异常");
				DeviceUtils.showToastCentered(context, "客户端异常");
			}
			else{
				// On success the form returns to login mode and LoginTask runs with the
				// credentials just registered; no progress dialog is shown for it.
				if (response.code != -1 && response.code == ResultCode.INFO_REGISTER_SUCCESS.getCode()) {
					changeOpToLogin();
					loginTask = new LoginTask();
					loginTask.execute();
				}
				else
				{
					showTipInfo(response.message);
					DeviceUtils.showToastCentered(context, response.message);
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}		
	
	public class DeviceLogoutTask extends AsyncTask<String, Integer, BaseResponse> { 

		private ProgressDialog progressDialog;
		 
		@Override
		protected void onPreExecute() {				
			progressDialog = new ProgressDialog(LoginActivity.this);
			progressDialog.setMessage("正在注销");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}		
		
		@Override
		protected BaseResponse doInBackground(String... arg) {
			try {
				// Only the ids ticked in the adapter are sent for logout.
				BaseResponse entity = null;
				// 设备注销
				ArrayList ids = deviceListAdapter.getChecklist();
				// 注销指定的设备
				entity = AccountApi.logoutDevices(ids);
				return entity; 				
			} catch(Exception e) {     
				e.getMessage();
				
				BaseResponse result = new BaseResponse();
				result.code = -1;
				result.message = e.getMessage();
				return result; 
			}  			
		}

		@Override
		protected void onPostExecute(BaseResponse result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			if(result == null) {
				showTipInfo("客户端异常"); 
				DeviceUtils.showToastCentered(context, "客户端异常");
			}else if(result.code == -1) { 
				showTipInfo(result.message); 
				DeviceUtils.showToastCentered(context, result.message);
			} else {
				// 显示注销结果
				showTipInfo(result.message);
				// The server message is shown for every non-error result, whether or not the
				// logout succeeded.
				DeviceUtils.showToastCentered(context, result.message);
				
				// 设备注销成功，重新登录
				if (result.code == ResultCode.INFO_DEVICE_LOGOUT_SUCCESS.getCode() )
				{
					// After a successful logout the form returns to login mode, refilled from
					// user, and LoginTask retries with the username and password from the last
					// attempt.
					changeOpToLogin();
					
					loginTask = new LoginTask();
					loginTask.execute();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}	

}
