/*
 * Sends blocking HTTP POST requests through HttpURLConnection. It either reads the whole reply
 * into memory or streams a download into a file while reporting progress to a DownloadListener.
 * Every request gets the static DEFAULT_HEADERS, and every read loop stops at end of stream or
 * once cancel() clears the shared running flag. Stream opening is tried twice. Checked failures,
 * including the exceptions built from non-200 status codes, are re-thrown unchanged through
 * rethrow without being declared.
 */
package com.veldero.reader.http;

import android.util.Log;

import com.veldero.reader.net.ResultCode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public final class HttpClient {
	/**
	 * Filled by the static block and added to every request these methods make.
	 */
	private static Hashtable DEFAULT_HEADERS = null;
	private DownloadListener listener;
	private String formContentType;
	private String boundaryPrefix;
	private String boundary;
	private String lineEnd;
	/**
	 * Set true only in the constructor and never set back, so after cancel() every later read loop
	 * on this instance stops after its first read.
	 */
	private boolean running;
	//下载响应开头的状态码长度
	private static final int HEAD_SIZE = 3;

	public HttpClient() {
		formContentType = "multipart/form-data";
		boundaryPrefix = "--";
		boundary = "---------------------------232712386929361";
		lineEnd = "\r\n";
		running = true;
		listener = null;
	}

	/**
	 * The mode argument is ignored; this behaves like the no-argument constructor.
	 */
	public HttpClient(byte mode) {
		this();
	}

	/**
	 * Takes effect at the next loop check, so a read that is already blocking runs until it
	 * returns.
	 */
	public final void cancel() {
		running = false;
	}

	/**
	 * Appends the response to file path, so an existing partial file is continued rather than
	 * overwritten. The body must begin with a 3-digit status code, which is checked but not
	 * written. Returns 0, or -1 when the file cannot be created or the body is empty and no
	 * listener is set.
	 */
	public final int downloadToFile(String url, byte request[], String path,
			DownloadListener downloadlistener) {
		listener = downloadlistener;
		try {
			URL url1 = new URL(url);
			// setFollowRedirects is static and changes the default for every HttpURLConnection in
			// the process.
			HttpURLConnection.setFollowRedirects(true);
			HttpURLConnection urlConnection = (HttpURLConnection) url1
					.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Charset", "UTF-8");
			urlConnection.setConnectTimeout(20000);
			urlConnection.setReadTimeout(60000);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setDefaultUseCaches(false);
			urlConnection.setInstanceFollowRedirects(true);
			String s1;
			// The loop body reads the next key into s1, and the update clause then adds that
			// header, so each key is added once.
			for (Enumeration enumeration = DEFAULT_HEADERS.keys(); enumeration
					.hasMoreElements(); urlConnection.addRequestProperty(
					s1, (String) DEFAULT_HEADERS.get(s1)))
				s1 = (String) enumeration.nextElement();

			urlConnection.connect();
			// The request body has to be written before getResponseCode, because reading the
			// status ends the request phase.
			OutputStream out = openOutputStream(urlConnection);
			if (out != null && request != null) {
				out.write(request);
				out.flush();
				out.close();
			}

			String status_code;
			int response_code = urlConnection.getResponseCode();
			if (response_code != 200) {
				status_code = (new StringBuilder("服务器异常,状态码:"))
						.append(response_code).toString();
				Log.e("HttpBase", status_code);
				throw new Exception(status_code);
			}
			File file = new File(path);
			long file_len = 0L;
			// getContentLength returns -1 when the length is unknown, and that skips the
			// empty-body branch below.
			int content_len = urlConnection.getContentLength();
			if (content_len == 0) {
				if (listener != null) {
					listener.onError(Integer.valueOf(0), new Exception(
							"Error:server error responseLen==0"));
					status_code = "Error:server error responseLen==0";
					throw new Exception(status_code);
				}
				return -1;
			}
			
			if (!file.exists()){
				if (!file.createNewFile()) {
					if (listener != null)
						listener.onError(Integer.valueOf(0), new Exception("Error:Can't Create file:" + path));
					return -1;
				}
			}
			else
				file_len = file.length();
			
			if (listener != null)
				listener.onGetSize(Integer.valueOf(0), (file_len + content_len) - HEAD_SIZE);
			InputStream is = openInputStream(urlConnection);
			// Opened in append mode, so the new bytes continue any partial file found above.
			FileOutputStream fos = new FileOutputStream(file, true);
			int bufferLen = 0;//每次读到的长度
			int realLen = 0;//已接收的总长度
			int read_num = 2048;//每次读2K
			byte tmp_tail[];//每次读取的数据
			tmp_tail = new byte[read_num];
			// Batches reads so that the file is written about every 10 KB and not on every 2 KB
			// chunk.
			byte recv_cache[] = new byte[10240];
			int tail = 0;
			int flag_num = 0;
			boolean is_first = true;
			for (;;) {
				bufferLen = is.read(tmp_tail);
				if (bufferLen <= 0 || !running)
					break;
				if (is_first) {
					// The first three bytes of the first chunk are parsed as decimal text;
					// non-numeric text makes Integer.valueOf throw NumberFormatException, which
					// propagates.
					int status = Integer.valueOf(new String(tmp_tail, 0, HEAD_SIZE)).intValue();
					is_first = false;
					(new StringBuilder("==>status_code=")).append(status).toString();
					// Any code other than the download-success code is reported to the listener
					// and then thrown with the text ResultCode gives for it.
					if (status != ResultCode.INFO_BOOK_DOWNLOAD_SUCESS.getCode()) {
						if (listener != null)
							listener.onError(Integer.valueOf(0), new Exception(
									ResultCode.getMessageByCode(status)));
						throw new Exception(ResultCode
								.getMessageByCode(status));
					}
				}
				
				// Example: tail 9000 plus a 2048-byte chunk gives 11048, which is at least 10240,
				// so the cached bytes are written, the chunk moves to the start of the cache and
				// tail becomes 2048.
				if ((tail + bufferLen) < 10240) {//没有超过缓冲区大小
					System.arraycopy(tmp_tail, 0, recv_cache, tail, bufferLen);
					tail += bufferLen;
				} else {//写文件
					// Only the first flush starts with the status prefix, so it writes 9000 - 3 =
					// 8997 bytes from offset 3.
					if (flag_num == 0) {
						tail -= HEAD_SIZE;
						fos.write(recv_cache, HEAD_SIZE, tail);
					} else {
						fos.write(recv_cache, 0, tail);
					}
					System.arraycopy(tmp_tail, 0, recv_cache, 0, bufferLen);
					fos.flush();
					flag_num++;
					tail = bufferLen;
				}	
				// realLen includes the 3 prefix bytes, which is why each progress value subtracts
				// HEAD_SIZE.
				realLen += bufferLen;
				if (listener != null)
					listener.onReceive(Integer.valueOf(0), (file_len
							+ realLen)
							- HEAD_SIZE);
			}

			// Before the first flush (a short body, or a cancel) the prefix is still at the start of
			// the cache and is skipped here; a cancel before any data leaves nothing to write.
			if (flag_num == 0) {
				if (tail > HEAD_SIZE)
					fos.write(recv_cache, HEAD_SIZE, tail - HEAD_SIZE);
			} else {
				fos.write(recv_cache, 0, tail);
			}
			fos.flush();
			fos.close();
			// Complete only when every declared byte arrived. For example, a cancel after 4000 of
			// 5003 bytes reports onBreak with file_len + 3997, and an unknown length (-1) always
			// ends in onBreak.
			if (listener != null)
				if ((file_len + realLen) - HEAD_SIZE != (file_len + content_len)
						- HEAD_SIZE)
					listener.onBreak(Integer.valueOf(0),
							(file_len + realLen) - HEAD_SIZE);
				else
					listener.onComplete(Integer.valueOf(0),
							(file_len + realLen) - HEAD_SIZE);
			if (is != null)
				is.close();
			if (urlConnection != null)
				urlConnection.disconnect();
			return 0;
		} catch (Throwable throwable) {
			// rethrow never returns; it throws the original throwable, and "throw" here only tells
			// the compiler that the method ends.
			throw rethrow(throwable);
		}
	}

	/**
	 * Calls getInputStream at most twice: the first failure is swallowed and the call retried, and
	 * the second is thrown.
	 */
	private static InputStream openInputStream(HttpURLConnection urlconnection) throws IOException {
		InputStream result = null;
		int attempt = 0;
		while (true) {
			try {
				return attempt < 2 ? urlconnection.getInputStream() : result;
			} catch (Exception e) {
				if (attempt == 1)
					throw e;
				attempt++;
			}
		}
	}

	/**
	 * Each entry becomes a boundary line, a Content-Disposition line with the key as its name, a
	 * blank line and String.valueOf(value), so a null value is sent as "null". The order follows
	 * HashMap iteration. No closing boundary is added here, because postMultipart appends it after
	 * the file part.
	 */
	private byte[] buildMultipartBody(HashMap items)
			throws UnsupportedEncodingException {
		StringBuilder stringbuilder = new StringBuilder();
		Iterator iterator = items.entrySet().iterator();
		do {
			if (!iterator.hasNext())
				break;
			try {
				java.util.Map.Entry entry = (java.util.Map.Entry) iterator
						.next();
				stringbuilder.append((new StringBuilder(String
						.valueOf(boundaryPrefix))).append(boundary)
						.append(lineEnd).toString());
				stringbuilder
						.append((new StringBuilder(
								"Content-Disposition: form-data; name=\""))
								.append(entry.getKey()).append("\"")
								.append(lineEnd).toString());
				stringbuilder.append(lineEnd);
				stringbuilder.append((new StringBuilder(String.valueOf(entry
						.getValue()))).append(lineEnd).toString());
			} catch (Exception exception) {
			}
		} while (true);
		return stringbuilder.toString().getBytes("utf-8");
	}

	/**
	 * Sends a POST with no body and returns the whole reply body; only a declared length above
	 * 5242880 bytes is rejected, and with no declared length the body is read whatever its size.
	 */
	public final byte[] getResponseBytes(String url) {
		try {
			URL requestUrl = new URL(url);
			HttpURLConnection.setFollowRedirects(true);
			HttpURLConnection urlconnection = (HttpURLConnection) requestUrl
					.openConnection();
			urlconnection.setRequestMethod("POST");
			urlconnection.setRequestProperty("Charset", "UTF-8");
			urlconnection.setConnectTimeout(60000);
			urlconnection.setReadTimeout(60000);
			urlconnection.setDoInput(true);
			urlconnection.setUseCaches(false);
			urlconnection.setDefaultUseCaches(false);
			urlconnection.setInstanceFollowRedirects(true);
			String name;
			for (Enumeration enumeration = DEFAULT_HEADERS.keys(); enumeration
					.hasMoreElements(); urlconnection.addRequestProperty(name,
					(String) DEFAULT_HEADERS.get(name)))
				name = (String) enumeration.nextElement();

			urlconnection.connect();
			int statusCode = urlconnection.getResponseCode();
			if (statusCode != 200)
				throw new Exception((new StringBuilder("服务器异常,状态码:"))
						.append(statusCode).toString());
			if (urlconnection.getContentLength() > 0x500000)
				throw new Exception(
						(new StringBuilder("beyoud RECIEVER_BUFFER_LIMIT:"))
								.append(5242880).toString());
			InputStream is = openInputStream(urlconnection);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte buffer[] = new byte[1024];
			do {
				int count = is.read(buffer);
				// A cancel ends the loop without an error, so the caller gets whatever bytes have
				// been read so far.
				if (count <= 0 || !running)
					break;
				baos.write(buffer, 0, count);
			} while (true);
			byte body[] = baos.toByteArray();
			if (is != null)
				is.close();
			return body;
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Same as getResponseBytes, but writes request as the request body. A null request sends no
	 * body.
	 */
	public final byte[] postBytes(String url, byte request[]) {
		try {
			URL requestUrl = new URL(url);
			HttpURLConnection.setFollowRedirects(true);
			HttpURLConnection urlconnection = (HttpURLConnection) requestUrl
					.openConnection();
			urlconnection.setRequestMethod("POST");
			urlconnection.setRequestProperty("Charset", "UTF-8");
			urlconnection.setConnectTimeout(60000);
			urlconnection.setReadTimeout(60000);
			urlconnection.setDoOutput(true);
			urlconnection.setDoInput(true);
			urlconnection.setUseCaches(false);
			urlconnection.setDefaultUseCaches(false);
			urlconnection.setInstanceFollowRedirects(true);

			String name;
			for (Enumeration enumeration = DEFAULT_HEADERS.keys(); enumeration
					.hasMoreElements(); urlconnection.addRequestProperty(name,
					(String) DEFAULT_HEADERS.get(name)))
				name = (String) enumeration.nextElement();

			urlconnection.connect();
			OutputStream os = openOutputStream(urlconnection);
			if (os != null && request != null) {
				os.write(request);
				os.flush();
				os.close();
			}
			// The status is read only after the body has been written, because getResponseCode
			// completes the request.
			int statusCode = urlconnection.getResponseCode();
			if (statusCode != 200) {
				Log.e("HttpBase", "服务器异常,状态码:"+statusCode);
				throw new Exception("服务器异常,状态码:" + statusCode);
			}
			if (urlconnection.getContentLength() > 0x500000) {
				throw new Exception(
						(new StringBuilder("beyoud RECIEVER_BUFFER_LIMIT:"))
								.append(5242880).toString());
			}
			InputStream is = openInputStream(urlconnection);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte buffer[] = new byte[1024];
			do {
				int count = is.read(buffer);
				if (count <= 0 || !running)
					break;
				baos.write(buffer, 0, count);
			} while (true);
			byte body[] = baos.toByteArray();
			if (is != null)
				is.close();
			if (urlconnection != null)
				urlconnection.disconnect();
			return body;
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Body layout: the form fields from items, then fileBytes as a file part named "stream", then the
	 * closing boundary.
	 */
	public final byte[] postMultipart(String url, HashMap items, byte fileBytes[]) {
		try {
			URL requestUrl = new URL(url);
			HttpURLConnection.setFollowRedirects(true);
			HttpURLConnection urlconnection = (HttpURLConnection) requestUrl
					.openConnection();
			urlconnection.setRequestMethod("POST");
			urlconnection.setRequestProperty("Charset", "UTF-8");
			urlconnection.setConnectTimeout(60000);
			urlconnection.setReadTimeout(60000);
			urlconnection.setDoOutput(true);
			urlconnection.setDoInput(true);
			urlconnection.setUseCaches(false);
			urlconnection.setDefaultUseCaches(false);
			urlconnection.setInstanceFollowRedirects(true);

			String name;
			for (Enumeration enumeration = DEFAULT_HEADERS.keys(); enumeration
					.hasMoreElements(); urlconnection.addRequestProperty(name,
					(String) DEFAULT_HEADERS.get(name)))
				name = (String) enumeration.nextElement();

			// The text fields are encoded first so that they precede the file part in the body.
			byte textBytes[] = buildMultipartBody(items);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StringBuilder stringbuilder = new StringBuilder(
					String.valueOf(boundaryPrefix));
			// The toString() results are discarded; only the append calls build the part header.
			stringbuilder.append(boundary).append(lineEnd).toString();
			stringbuilder.append("Content-Disposition: form-data; name=\"");
			stringbuilder.append("stream");
			stringbuilder.append("\"; filename=\"").append("xxx.octstream")
					.append("\"").append(lineEnd).toString();
			stringbuilder.append(
					"Content-Type: application/octet-stream")
					.append(lineEnd).toString();
			stringbuilder.append(lineEnd).toString();
			// This header is encoded with the platform default charset, while the fields use
			// UTF-8.
			baos.write((new StringBuilder()).append(stringbuilder).toString()
					.getBytes());
			// A null fileBytes throws NullPointerException here, before any connection is made.
			baos.write(fileBytes, 0, fileBytes.length);
			baos.write(lineEnd.getBytes());
			byte filePart[] = baos.toByteArray();
			urlconnection.setRequestProperty("Connection", "keep-alive");
			// setRequestProperty replaces the form-urlencoded Content-Type added from
			// DEFAULT_HEADERS; the boundary named here has to match the one written in the body.
			urlconnection.setRequestProperty("Content-Type",
					(new StringBuilder(String.valueOf(formContentType)))
							.append("; boundary=").append(boundary)
							.toString());
			urlconnection.connect();
			OutputStream os = openOutputStream(urlconnection);
			DataOutputStream dataoutputstream = new DataOutputStream(os);
			dataoutputstream.write(textBytes, 0, textBytes.length);
			dataoutputstream.write(filePart, 0, filePart.length);
			// The closing delimiter is "--" + boundary + "--" followed by CRLF; writeBytes keeps
			// only the low byte of each char, which is enough for this ASCII text.
			dataoutputstream.writeBytes((new StringBuilder(String
					.valueOf(boundaryPrefix))).append(boundary)
					.append(boundaryPrefix).append(lineEnd).toString());
			dataoutputstream.flush();
			dataoutputstream.close();
			int statusCode = urlconnection.getResponseCode();
			if (statusCode != 200) {
				throw new Exception("服务器异常,状态码:" + statusCode);
			}
			if (urlconnection.getContentLength() > 0x500000) {
				throw new Exception(
						(new StringBuilder("beyoud RECIEVER_BUFFER_LIMIT:"))
								.append(5242880).toString());
			}
			InputStream is = openInputStream(urlconnection);
			ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
			byte buffer[] = new byte[1024];
			do {
				int count = is.read(buffer);
				if (count <= 0 || !running)
					break;
				baos2.write(buffer, 0, count);
			} while (true);
			byte body[] = baos2.toByteArray();
			if (is != null)
				is.close();
			if (urlconnection != null)
				urlconnection.disconnect();
			return body;
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * The same two-attempt pattern as openInputStream, applied to getOutputStream.
	 */
	private static OutputStream openOutputStream(HttpURLConnection urlconnection)
			throws IOException {
		OutputStream result = null;
		int attempt = 0;
		while (true) {
			try {
				return attempt < 2 ? urlconnection.getOutputStream() : result;
			} catch (Exception e) {
				if (attempt == 1) {
					throw e;
				}
				attempt++;
			}
		}
	}

	// 不声明受检异常而原样抛出
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased at runtime, so any Throwable passes through
		// unchanged; the RuntimeException return type lets callers write "throw rethrow(t)".
		throw (T) thrown;
	}

	static {
		// Hashtable enumeration order is not fixed, so these two headers may be added in either
		// order.
		DEFAULT_HEADERS = new Hashtable(8);
		DEFAULT_HEADERS.put("Content-Type",
				"application/x-www-form-urlencoded");
		DEFAULT_HEADERS
				.put("User-agent",
						"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0)");
	}
}
