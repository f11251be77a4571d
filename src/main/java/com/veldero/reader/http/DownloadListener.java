/*
 * Callbacks for a download: the size first, then progress, and finally completion, a break or an
 * error, each tagged with an object.
 */
package com.veldero.reader.http;

public abstract interface DownloadListener {
	//完成
	public abstract void onComplete(Object obj, long completeSize);
	//获取大小
	public abstract void onGetSize(Object obj, long size);
	//接收进度
	public abstract void onReceive(Object obj, long current);
	//错误
	public abstract void onError(Object obj, Exception excep);
	//中断
	public abstract void onBreak(Object obj, long breakPos);
}
