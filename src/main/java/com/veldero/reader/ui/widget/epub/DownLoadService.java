/*
 * Runs a started service that takes a url and a file name from the intent extras and handles them
 * on a new thread. That thread opens an HTTP connection and opens the target file under external
 * storage for appending. It records the file's current size and the server's content length. Any
 * exception is reported by broadcasting the com.alex.downloaderror action.
 */
package com.veldero.reader.ui.widget.epub;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadService extends Service implements Runnable{

	private File download_file;	//要下载的文件
	private int total_read=0;	//要下载文件已经读取到的字节
	private int readLength=0;
	private int file_length = 0; 	//下载的文件的总长度

	private String URL_str;			//下载地址
	private String fileName;		//传递过来的文件名
	private Thread th;				//线程
	private boolean flag=false;		//下载状态

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate(){
	}
	
	@Override
	public void onDestroy(){
		this.flag=true;
	}
	
	@Override
	public void onStart(Intent intent,int startid){
		Bundle bundle = intent.getExtras();
		URL_str=bundle.getString("url");
		fileName = bundle.getString("musicName");
		// The thread starts once the url and name are set; it reads them as it begins.
		th=new Thread(this);
		th.start();
	}
	/**
	 *  下载线程
	 */
	public void run(){
		try{
			URL url = new URL(URL_str);//创建一个url对象
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();//通过url对象，创建一个HttpUrlConnection对象
			File baseDir = Environment.getExternalStorageDirectory();
			download_file=new File(baseDir+"/"+fileName);
			// The resolved path must stay inside the storage root. A name such as ../x resolves to
			// the parent directory, fails this prefix test, and the exception ends up in the
			// broadcast below.
			if (!download_file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
				throw new IOException("Invalid file name: " + fileName);
			}
			FileOutputStream download_fos=new FileOutputStream(download_file, true);//以追加方式打开文件输出流
			
			// For a freshly opened file, available() gives its remaining bytes, which is the size
			// already on disk before appending.
			total_read=new FileInputStream(download_file).available();
			// This is -1 when the server sends no length.
			file_length=conn.getContentLength();	//获得所要下载文件的总长度
			Log.i("info", "donload failed...");
		}catch(Exception e){
			// The broadcast carries no extras, so receivers learn only that the thread failed, not
			// why.
			Intent intent = new Intent();
			intent.setAction("com.alex.downloaderror");	//通过IntentFilter激活该广播
			sendBroadcast(intent);
			e.printStackTrace();
		}
	}
}
