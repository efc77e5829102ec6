/*
 * Serves sync clients: answers UDP discovery with its address and TCP port, and accepts TCP
 * connections on that port. Each accepted socket gets its own thread. Its first message selects
 * the mode: device info opens a command session with status, file list and heartbeats, and a file
 * request streams a byte range of a local file. Only one client address is served between stop
 * calls. IServerCallBack supplies the file list, file paths and licence, and learns of connects
 * and disconnects. The inherited mDlCb gets the send progress.
 */
package com.belbetra.wifisync;

import android.os.SystemClock;
import android.text.TextUtils;

import com.belbetra.device.CldPhoneNet;
import com.belbetra.file.CldFile;
import com.belbetra.log.CldLog;
import com.belbetra.net.wifi.CldWifiUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

public class CldSocketServer extends CldSocketBase {

	/**
	 * Must be set before clients connect; handleSocket closes any connection that arrives while it
	 * is null.
	 */
	public static interface IServerCallBack {
		List<SyncFileList> getFileList();
		String getFilePath(String version, String fileName);
		void onDeviceConnect(SyncDeviceInfo deviceInfo, boolean bConnect);
		String getLicence();
	}
	
	private static CldSocketServer mSocketServer = null; 
	/**
	 * Lazily creates the one shared instance; synchronized so concurrent first calls get the same
	 * object.
	 */
	public static synchronized CldSocketServer getInstanse() {
		if(null == mSocketServer) {
			mSocketServer = new CldSocketServer();
		}
		return mSocketServer;
	}
	
	private CldSocketServer() {
	}
	
	/**
	 * Device info of the latest command session, written by connection threads and read through
	 * getDeviceInfo.
	 */
	private SyncDeviceInfo mDeviceInfo = null;
	
	/**
	 * Returns once the listener thread is launched; the thread clears mStarted if the port cannot
	 * be opened.
	 */
	public void start() {
		if(mStarted) {
			CldLog.d("start already!");
			return;
		}
		mStarted = true;
		startTcpServer();
		CldLog.d("start success!");
	}
	
	public void stop() {
		stopTcpServer();
		mStarted = false;
	}
	
	public SyncDeviceInfo getDeviceInfo() {
		return mDeviceInfo;
	}
	
	/**
	 * Address of the first accepted client; connections from any other address are closed until
	 * stopTcpServer clears it.
	 */
	private String mConnectedIp = null;
	
	
	private void startTcpServer() {
		mTcpStop = false;
		new Thread(new Runnable() {
			public void run() {
				try {
					CldLog.i("soceket server start!");
					ServerSocket serverSocket = new ServerSocket(mTcpPort);
					// accept times out every second so the loop can check mTcpStop.
					serverSocket.setSoTimeout(1000);
					String addr = CldWifiUtil.getWifiOrApIpAddress();
					int port = serverSocket.getLocalPort();
					CldLog.i("soceket server ip: " + addr + ", port: " + port);
					CldLog.d("wait for client ..");
					
					while (!mTcpStop) {
						try {
							Socket s = serverSocket.accept();
							if(null == s) {
								continue;
							}
							if (!mTcpStop) {
								addr = s.getInetAddress().getHostAddress();
								port = s.getPort();
								CldLog.i("soceket connet! ip: " + addr
										+ ", port: " + port);
								//only accept connections from the first connected address
								if(TextUtils.isEmpty(mConnectedIp)) {
									mConnectedIp = addr;
								} else if(!mConnectedIp.equals(addr)) {
									s.close();
									CldLog.w("soceket conneted! new ip: " + addr
											+ ", current ip: " + mConnectedIp);
									continue;
								}
								// Runs on its own thread, so the loop keeps accepting and a
								// command session and a file transfer can run at once.
								handleSocket(s);
							} else {
								s.close();
							}
						} catch (SocketTimeoutException e) {
						}
					}
					
					serverSocket.close();
					CldLog.i("soceket server closed!");
				} catch (IOException e) {
					e.printStackTrace();
					// not listening, e.g. the port is taken: a later start tries again
					mStarted = false;
				}
			}
		}).start();
	}
	
	/**
	 * The parse result decides the mode; anything unparsable or an empty first read closes the
	 * socket.
	 */
	private void handleSocket(final Socket socket) {
		new Thread(new Runnable() {
			public void run() {
				try {
					int size = 0;
					byte[] buffer = new byte[1024];
					InputStream is = socket.getInputStream();
					// One read of up to 1024 bytes is taken to hold the entire first message.
					size = is.read(buffer);
					CldLog.i("server recv data size: " + size);
					ParseObject ret = CldWifiProtocol.parseData(buffer);
					try {
						if(size > 0 && null != ret) {
							if(null == mServerCB) {
								CldLog.e("please set server callback first!");
								is.close();
								socket.close();
								return;
							}
							switch(ret.code) {
								case ProtocolType.PROT_DEVICE_INFO:
									mDeviceInfo = (SyncDeviceInfo)ret.obj;
									// handleCmdSocket blocks until the session ends, so these two
									// calls bracket the device's whole connection.
									mServerCB.onDeviceConnect(mDeviceInfo, true);
									handleCmdSocket(socket, is);
									mServerCB.onDeviceConnect(mDeviceInfo, false);
									break;
								case ProtocolType.PROT_FILE_REQ:
									SyncFileList.ReqFile reqFile = (SyncFileList.ReqFile)ret.obj;
									handleFileSocket(socket, reqFile);
									break;
								default:
									socket.close();
									break;
							}
						} else {
							is.close();
							socket.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}).start();
	}
	
	private void handleCmdSocket(Socket socket, InputStream is) {
		try {
			List<SyncFileList> fileList = mServerCB.getFileList();
			String content = "-1"; //-1 no network
			if(CldPhoneNet.isNetConnected()) {
				content = "0"; //0 network connected
			}
			if (null != fileList && fileList.size() > 0) {
				content = "1"; //1 file list available
			}
			// Examples: network up, no files, licence "ABC" gives "0,ABC"; with files it gives
			// "1,ABC" even without a network.
			String asn = mServerCB.getLicence();
			if(TextUtils.isEmpty(asn)) {
				content += ",0"; //0 no licence
			} else {
				content += "," + asn;
			}
			byte[] data = CldWifiProtocol.packData(ProtocolType.PROT_VER_STATUS, content);
			OutputStream os = socket.getOutputStream();
			os.write(data);
			
			int size = (null == fileList) ? 0 : fileList.size();
			if(size > 0) {
				content = "";
				for(int i = 0; i < size; i++) {
					content += fileList.get(i).toString();
					if(i < (size - 1)) {
						content += ",";
					}
				}
				
				// Entries are joined by commas, and the entry count goes with the payload.
				data = CldWifiProtocol.packData(ProtocolType.PROT_FILE_LIST, content, size);
				os.write(data);
			}
		
			//handle the rest data
			int failCount = 0;
			byte[] buffer = new byte[1024];
			socket.setSoTimeout(1000);
			// Read timeouts are not counted, so a quiet client keeps the session; an empty read
			// ends it, as do three consecutive read or write errors.
			while (!mTcpStop && failCount < 3) {
				try {
					size = is.read(buffer);
					if(size > 0) {
						CldLog.i("server recv data size: " + size);
						ParseObject ret = CldWifiProtocol.parseData(buffer);
						if(null == ret) {
							continue;
						}
						int code = ProtocolType.PROT_UNKNOWN;
						// A heartbeat is answered with "1"; any other parsed code is answered with
						// PROT_UNKNOWN and whatever content was last set.
						switch(ret.code) {
							case ProtocolType.PROT_HEART_BEAT:
								content = "1";
								code = ProtocolType.PROT_HEART_BEAT;
								break;
							default:
								break;
						}
						data = CldWifiProtocol.packData(code, content);
						os.write(data);
						failCount = 0;
					} else {
						CldLog.e("socket read size error! size: " + size);
						break;
					}
				} catch(SocketTimeoutException e) {
				} catch (IOException e) {
					e.printStackTrace();
					failCount++;
					sleep(1000);
				}
			}
			os.close();
			is.close();
			socket.close();
			CldLog.d("server cmd socket close!");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replies with the length it will send, then streams that many bytes from the offset; a
	 * non-positive length means refusal.
	 */
	private void handleFileSocket(Socket socket, SyncFileList.ReqFile reqFile) {
		try {
			if(null == reqFile) {
				socket.close();
				return;
			}
			String fileName = mServerCB.getFilePath(reqFile.version, reqFile.fileName);
			CldLog.d("file requst: " + fileName);
			long length = CldFile.getSize(fileName);
			// A negative offset counts as 0. A negative requested length means "to the end": size
			// 1000, offset 200 gives 800. Offset 200 with length 900 overruns 1000 and is refused
			// as -1.
			long offset = (reqFile.offset > 0) ? reqFile.offset : 0;
			if(length > 0) {
				if ((offset >= length)
						|| ((offset + reqFile.length) > length)) {
					length = -1;
				} else {
					length = (reqFile.length < 0) ? (length - offset) : reqFile.length;
				}
			}
			String content = length + "";
			byte[] data = CldWifiProtocol.packData(ProtocolType.PROT_FILE_RES, content);
			OutputStream os = socket.getOutputStream();
			os.write(data);
			
			if (length <= 0) {
				os.close();
				socket.close();
				if (null != mDlCb) {
					mDlCb.onFailure("download file size error! size: " + length);
				}
				return;
			}

			int size = 0;
			int failCount = 0;
			long total = 0;
			long lDownSize = 0;
			long rate = 0;
			final long fileSize = length;
			final int TRANS_BUFF_LEN =  1024 * 100;
			byte[] buffer = new byte[TRANS_BUFF_LEN];
			
			FileInputStream fis = new FileInputStream(new File(fileName));
			if(offset > 0) {
				fis.skip(offset);
			}
			long start = SystemClock.elapsedRealtime();
			long elapse = 0;
			long _start = start;
			long _end = 0;
			size = (length < TRANS_BUFF_LEN) ? (int)length : TRANS_BUFF_LEN;
			// The read happens only after the stop, failure and length checks pass, and is capped
			// at the bytes still owed.
			while(!mTcpStop && failCount < 3 && length > 0 && (size = fis.read(buffer, 0, size)) > 0) {
				try {
					os.write(buffer, 0, size);
					failCount = 0;
					total += size;
					lDownSize += size;
					length -= size;
					size = (length < TRANS_BUFF_LEN) ? (int)length : TRANS_BUFF_LEN;
					_end = SystemClock.elapsedRealtime();
					elapse = _end - _start;
					if(elapse > 1000) {
						_start = _end;
						if(null != mDlCb) {
							rate = (lDownSize * 1000) / elapse;
							CldLog.d("server send rate: " + rate / 1024 + " KB/s");
							try {
								mDlCb.updateProgress(total, fileSize, rate);
							} catch (Exception e) {
								e.printStackTrace();
							}
							lDownSize = 0;
						}
						// Pauses briefly after each progress report.
						sleep(20);
					}
				} catch (IOException e) {
					CldLog.d("server socket write error!");
					failCount++;
					sleep(1000);
				}
			}
			os.close();
			fis.close();
			socket.close();
			CldLog.d("server socket close! file: " + reqFile.fileName);
			CldLog.d("server send total: " + total);
			elapse = SystemClock.elapsedRealtime() - start;
			rate = (total * 1000) / Math.max(elapse, 1);
			CldLog.d("server elapse: " + (elapse / 1000) + "s, rate: "
					+ (rate / 1024) + " KB/s");
			CldLog.f("server elapse: " + (elapse / 1000) + "s, rate: "
					+ (rate / 1024) + " KB/s");
			if(null != mDlCb) {
				// Same outcome rule as the client: exact count is success, otherwise cancel when
				// stopped or failure.
				if(total == fileSize) {
					mDlCb.onSuccess(total, elapse);
				} else {
					if (mTcpStop) {
						mDlCb.onCancel();
					} else {
						mDlCb.onFailure("download error!");
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			if(null != mDlCb) {
				mDlCb.onFailure("download error! exception: " + e.getMessage());
			}
		}
	}
	
	
	/**
	 * Clearing mConnectedIp lets the next start accept a client from any address.
	 */
	private void stopTcpServer() {
		mTcpStop = true;
		mConnectedIp = null;
	}
	
	/**
	 * Answers every discovery datagram on mUdpPort until stopUdpServer; receive times out every
	 * three seconds so the flag is checked.
	 */
	public void startUdpServer() {
		mUdpStop = false;
		new Thread(new Runnable() {
			public void run() {
				try {
					byte[] data = new byte[1024];
					DatagramSocket socket =  new DatagramSocket(mUdpPort);
					DatagramPacket pkg = new DatagramPacket(data, data.length);
					socket.setSoTimeout(3000);
					while(!mUdpStop) {
						try {
							socket.receive(pkg);
							String msg = new String(data, 0, pkg.getLength());
							CldLog.i("sover udp recv: " + msg);
							// The reply format is what the client parses, and it goes to the
							// sender because pkg still holds the source address from receive.
							byte[] reply = ("ip: " + CldWifiUtil.getWifiOrApIpAddress() + ", port: " +mTcpPort).getBytes();
							pkg.setData(reply);
							socket.send(pkg);
							// After setData(reply), getLength is the reply's length, so the whole
							// reply is logged.
							String ip = new String(reply, 0, pkg.getLength());
							CldLog.i("sover udp send: " + ip);
							// the next request is read into the whole buffer again
							pkg.setData(data);
						} catch(IOException e) {
							CldLog.i("server udp time out!");
						}
					}
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public void stopUdpServer() {
		mUdpStop = true;
	}
	
	private IServerCallBack mServerCB = null;
	public void setServerCallBack(IServerCallBack cb) {
		mServerCB = cb;
	}
}
