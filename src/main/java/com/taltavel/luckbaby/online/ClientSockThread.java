/*
 * Keeps one TCP connection to a configured server and sends text commands framed as "@L$" +
 * command + " " + JSON + "*$&#". It also reads replies in an endless loop and reports state
 * through a MasCtrlcmdHandler. setIpAndPort starts a background connect. run() must have its own
 * thread; it blocks in MyRecv, which on any read error sleeps 3 seconds and calls ConnectService
 * again. The synchronized ConnectService replaces socket, is and os, which the send methods read
 * without that lock. A connectivity receiver registered in the constructor calls UnInit on network
 * loss or type change, and the receive loop then reconnects.
 */
package com.taltavel.luckbaby.online;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientSockThread implements Runnable {
	// Server信息
	protected String strServerIP;// IP地址
	protected int nPort;// 端口号
	protected Socket socket;
	protected InputStream is = null;
	protected OutputStream os = null;
	protected Context mContext;
	protected MasCtrlcmdHandler interCtrlHandler = null;
	/**
	 * Set true after a live check or a new connection; every teardown path sets it false.
	 */
	protected boolean isOnline = false;

	public ClientSockThread(Context context) {
		mContext = context;
		// Registering here means the context holds this object until unregisterReceiver is called.
		registerReceiver();
	}

	/**
	 * 设置ip和端口号
	 * 
	 * @param ServerIP
	 * @param Port
	 */
	public void setIpAndPort(String ServerIP, int Port) {
		strServerIP = ServerIP;
		nPort = Port;
		// 在后台线程连接, 不阻塞调用者(UI线程)
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs with the IP and port stored just above.
				ConnectService();
			}
		}).start();
	}

	/**
	 * 连接服务
	 */
	public synchronized void ConnectService() {
		// 网络没有打开
		if (!isNetWorkConnect()) {
			// Status 0 is sent on every path that ends offline.
			isOnline = false;

			if (interCtrlHandler != null)
				interCtrlHandler.SetNetstat(0);

			// 释放socket
			if (socket != null) {
				try {
					if (is != null)
						is.close();
					if (os != null)
						os.close();
					socket.close();
				} catch (IOException e) {
				}
				socket = null;
				is = null;
				os = null;
			}
			// 服务器未断开连接
		} else if (!isServerClose(socket)) {
			isOnline = true;

			if (interCtrlHandler != null)
				interCtrlHandler.SetNetstat(1);

			// 如果服务器已经断开连接，释放后重连
		} else {
			isOnline = false;
			if (interCtrlHandler != null)
				interCtrlHandler.SetNetstat(0);

			// 释放socket
			if (socket != null) {
				try {
					if (is != null)
						is.close();
					if (os != null)
						os.close();
					socket.close();
				} catch (IOException e) {
				}
				socket = null;
				is = null;
				os = null;
			}

			try {
				// 如果有网络但服务器地址或端口未输入时，联网状态为断开
				if (strServerIP.equals("0.0.0.0")) {
					isOnline = false;

					if (interCtrlHandler != null)
						interCtrlHandler.SetNetstat(0);

				} else {

					// Blocks until connected or failed while holding this object's lock, so other
					// ConnectService calls wait.
					socket = new Socket(strServerIP, nPort);
					// A read waiting 10 seconds with no data throws SocketTimeoutException in
					// MyRecv, which after the pause calls ConnectService; a still-live socket then
					// only re-reports status 1.
					socket.setSoTimeout(10 * 1000);
					socket.setKeepAlive(true);
					socket.setTcpNoDelay(true);
					is = socket.getInputStream();
					os = socket.getOutputStream();
					// Login goes out right away; its reply is handled in run and raises status
					// 202.
					LoginCmd(BabyApplication.uid, BabyApplication.pwd);

					isOnline = true;

					if (socket.isConnected()) {
						// Status 200 marks a fresh socket; 202 follows once the server accepts the
						// login.
						if (interCtrlHandler != null)
							interCtrlHandler.SetNetstat(200);
					}

				}
			} catch (Exception e) { // 释放socket
				if (socket != null) {
					try {
						if (is != null)
							is.close();
						if (os != null)
							os.close();
						socket.close();
					} catch (IOException e1) {
					}
					socket = null;
					is = null;
					os = null;
				}
				isOnline = false;

				if (interCtrlHandler != null)
					interCtrlHandler.SetNetstat(0);
			}
		}
	}

	/**
	 * 将数据流关闭，socket置为空
	 */
	public void UnInit() {
		// If one close throws, the later closes and the null assignments are skipped, but the
		// offline state below is still set.
		try {
			if (is != null)
				is.close();
			if (os != null)
				os.close();
			if (socket != null)
				socket.close();
			is = null;
			os = null;
			socket = null;
		} catch (Exception e) {
		}

		isOnline = false;

		if (interCtrlHandler != null)
			interCtrlHandler.SetNetstat(0);
	}

	/**
	 * Sets interface.
	 * 
	 */
	public void SetInterface(MasCtrlcmdHandler inter) {
		interCtrlHandler = inter;
	}

	@Override
	public void run() {
		while (true) {
			// A new zeroed buffer each pass; the unfilled tail decodes as NUL characters, and a
			// failed read leaves it all zeros, matching no branch.
			byte[] recvbuffer = new byte[1024];
			MyRecv(recvbuffer);

			try {
				String res = new String(recvbuffer, "UTF-8");
				// Each read is checked as one message, so a reply split across reads, or two
				// replies in one read, are not separated.
				if (res.contains("@L$") && res.contains("login")) {

					int start = res.indexOf(" ");
					int end = res.indexOf("*");
					// Takes the text from the first space to the first '*': "@L$login
					// {"errmsg":"0"}*$&#" gives " {"errmsg":"0"}", which JSONObject parses despite
					// the leading space.
					String str = (start >= 0 && end > start) ? res.substring(start, end) : "";
					// 服务器返回是否登入成功信息，errmsg为"0"表示成功
					try {
						JSONObject jsonObject = new JSONObject(str);
						String errmsgLogin = jsonObject.optString("errmsg");

						// Any errmsg other than "0" produces no callback.
						if (errmsgLogin!= null && errmsgLogin.equals("0")) {
							if (interCtrlHandler != null)
								interCtrlHandler.LoginSuccess(0);
							if (interCtrlHandler != null)
								interCtrlHandler.SetNetstat(202);

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else if (res.contains("@L$") && res.contains("fhrdat")) {
					// 服务器返回胎心数据的接收结果

					if (res.contains("0")) {
						// The "0" test runs first and matches a '0' anywhere in the text, so a
						// reply holding both '0' and "-2" reports "0".
						if (interCtrlHandler != null) {
							interCtrlHandler.FhrDataLoss("0");
						}
					} else if (res.contains("-2")) {
						if (interCtrlHandler != null) {
							interCtrlHandler.FhrDataLoss("-2");
						}
					}
				} else if (res.contains("@L$") && res.contains("start_")) {
					// 服务器返回开始监护的信息
					if (interCtrlHandler != null)
						interCtrlHandler.SetNetstat(202);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				if (interCtrlHandler != null)
					interCtrlHandler.SetNetstat(202);
			}
		}
	}

	/**
	 * 登录命令
	 * 
	 * @param uid
	 * @param pwd
	 * @return
	 */
	public String LoginCmd(String uid, String pwd) {

		// Returns null on every path; the only effect is the write to os. With no connection (os
		// null) nothing is sent and no error is raised.
		JSONObject jsonObject = new JSONObject();
		try {
			String cmdHead = "@L$";
			String cmdLogin = "login";
			String cmdSpace = " ";
			jsonObject.put("uid", uid);
			jsonObject.put("pwd", pwd);
			String cmdEnd = "*$&#";
			String result = cmdHead + cmdLogin + cmdSpace + jsonObject.toString() + cmdEnd;
			// 日志中不输出密码
			LogUtils.e("登录：", cmdHead + cmdLogin + cmdSpace + uid);
			// os is copied once so a concurrent reconnect that nulls the field cannot null it
			// between the check and the write.
			OutputStream out = os;
			if (result != null && out != null) {
				out.write(result.getBytes());
				out.flush();
			}
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 开始或停止发送数据
	 * 
	 * @param cmdStr
	 * @param from
	 * @param to
	 * @param mid
	 * @return
	 */
	public String StartOrStopCmd(String cmdStr, String from, String to, String mid) {

		JSONObject jsonObject = new JSONObject();
		try {
			String cmdHead = "@L$";
			String cmdSpace = " ";
			jsonObject.put("from", from);
			jsonObject.put("to", to);
			jsonObject.put("mid", mid);
			String cmdEnd = "*$&#";
			// cmdStr sits between head and space, e.g. IPList._Start gives "@L$start_
			// {"from":...,"mid":...}*$&#".
			String result = cmdHead + cmdStr + cmdSpace + jsonObject.toString() + cmdEnd;
			LogUtils.e("开始或停止：", result);
			OutputStream out = os;
			if (result != null && out != null) {
				out.write(result.getBytes());
				out.flush();
			}
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 组装发送给服务器的数据
	 * 
	 * @param from
	 * @param to
	 * @param mid
	 * @param index
	 * @param fhr1
	 * @param fhr2
	 * @param toco
	 * @param mark
	 * @param battery
	 * @param signal
	 * @return
	 */
	public String MakeFhrDataJson(String from, String to, String mid, int index, int fhr1, int fhr2, int toco, int mark,
			int battery, int signal) {
		// Stays null if building the JSON fails; it is set before the write, so an IOException
		// still returns the full command.
		String result = null;

		JSONObject jsonObject = new JSONObject();
		try {
			String cmdHead = "@L$";
			String cmdFhrdat = IPList._Fhrdat;
			String cmdSpace = IPList._Space;
			String cmdEnd = IPList._End;
			jsonObject.put("from", from);
			jsonObject.put("to", to);// 机器号码字符
			// 监护编号
			jsonObject.put("mid", mid);
			// 时间索引
			jsonObject.put("index", index);

			JSONArray jsonArray = new JSONArray();
			JSONObject objdata = new JSONObject();

			JSONArray fhr1Array = new JSONArray();// fhr1
			// fhr1, fhr2, toco, battery and signal each repeat the one given value in four slots,
			// e.g. fhr1 140 gives [140,140,140,140]. mark carries its value only in slot 0,
			// followed by zeros.
			for (int i = 0; i < 4; i++) {
				fhr1Array.put(fhr1);
			}
			objdata.put("fhr1", fhr1Array);

			JSONArray fhr2Array = new JSONArray();// fhr2
			for (int i = 0; i < 4; i++) {
				fhr2Array.put(fhr2);
			}
			objdata.put("fhr2", fhr2Array);

			JSONArray tocoArray = new JSONArray();// toco
			for (int i = 0; i < 4; i++) {
				tocoArray.put(toco);
			}
			objdata.put("toco", tocoArray);

			JSONArray markArray = new JSONArray();// mark
			markArray.put(mark);
			markArray.put(0);
			markArray.put(0);
			markArray.put(0);
			objdata.put("mark", markArray);

			JSONArray batteryArray = new JSONArray();// battery
			for (int i = 0; i < 4; i++) {
				batteryArray.put(battery);
			}
			objdata.put("battery", batteryArray);

			JSONArray signalArray = new JSONArray();// signal
			for (int i = 0; i < 4; i++) {
				signalArray.put(signal);
			}
			objdata.put("signal", signalArray);

			jsonArray.put(0, objdata);
			jsonObject.put("data", jsonArray);

			result = cmdHead + cmdFhrdat + cmdSpace + jsonObject.toString() + cmdEnd;
			OutputStream out = os;
			if (result != null && out != null) {
				out.write(result.getBytes());
				out.flush();
			}
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
			if (interCtrlHandler != null)
				interCtrlHandler.SetNetstat(-1);

			return result;

		} catch (IOException e) {
			e.printStackTrace();
			if (interCtrlHandler != null)
				interCtrlHandler.SetNetstat(-1);

			return result;
		}

	}

	/**
	 * 写丢失的数据给服务器
	 * 
	 * @param data
	 * @return
	 */
	public String writeLossDatas(String data) {
		// Sends the caller's string unchanged, so it must already carry the "@L$" head and "*$&#"
		// end; it returns the input whether or not the write worked.
		OutputStream out = os;
		if (data != null && out != null) {
			try {
				out.write(data.getBytes());
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * 发送一个字节的紧急数据来判断服务器是否已断开连接
	 * 
	 * @return
	 */
	public Boolean isServerClose(Socket socket) {
		try {
			// Sends one byte of TCP urgent data. Any exception, including a null socket, counts as
			// closed.
			socket.sendUrgentData(0);

			return false;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * 判断当前网络是否可用
	 * 
	 * @return 网络是否可用
	 */
	public Boolean isNetWorkConnect() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);// connectivity

		if (cm != null) {
			@SuppressWarnings("deprecation")
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// Any non-null active network counts as connected; its connection state is not
			// checked.
			if (ni != null) {
				return true;
			} else
				return false;
		}

		return false;
	}

	// 接收数据（当输入流中有数据，或者STREAM已关闭，或者抛出超时未响应异常，或者有异常抛出这四种情况下该函数返回。）
	public int MyRecv(byte[] bytRecved) {
		// Returns -1 after any failure, and only after the 3-second wait and reconnect attempt, so
		// the caller is held for that time.
		int nBytRecv = -1;

		try {
			nBytRecv = is.read(bytRecved);
			if (nBytRecv == -1)
				throw new IOException("end of stream");
		} catch (Exception e) {
			// 网络连接错误
			// 3秒后重连
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			ConnectService();
		}

		return nBytRecv;
	}

	// 发送数据，成功返回1，失败返回0
	public int MySend(byte[] bytSend, int sendlen) {
		// A failed send is not retried after the reconnect; the caller only gets 0.
		int nResult = 0;

		try {
			os.write(bytSend, 0, sendlen);
			os.flush();

			nResult = 1;
		} catch (Exception e) {
			// 网络连接错误
			// 3秒后重连
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			ConnectService();
		}

		return nResult;
	}

	/**
	 * 注册广播
	 */
	public void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);// 网络状态
		mContext.registerReceiver(mNetConnectionReceiver, filter);
	}

	/**
	 * 解注册广播
	 */
	public void unregisterReceiver() {
		mContext.unregisterReceiver(mNetConnectionReceiver);
	}

	/**
	 * 广播接收器
	 */
	BroadcastReceiver mNetConnectionReceiver = new BroadcastReceiver() {
		// Remembers the last active network so only a change of type, such as Wi-Fi to mobile,
		// tears the link down.
		NetworkInfo mActiveInfo = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeInfo = manager.getActiveNetworkInfo();// 获取活动网络连接信息
			manager.getAllNetworkInfo();
			// The first broadcast with an active network also calls UnInit, since nothing is
			// remembered yet.
			if (activeInfo == null) {
				// UnInit only closes the connection; the blocked or next read in run then fails
				// and MyRecv reconnects.
				UnInit();
			} else if (mActiveInfo == null) {
				mActiveInfo = activeInfo;
				UnInit();
			} else if (mActiveInfo.getType() != activeInfo.getType()) {
				mActiveInfo = activeInfo;
				UnInit();
			}
		}
	};
}
