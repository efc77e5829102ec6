/*
 * Finds a sync server on the local /24 network, keeps a command session with it, and downloads
 * files from it. startUdpSearch broadcasts a request and parses the reply into mServerIp and
 * mTcpPort. start and startFileRequest then connect to that address on their own threads. The
 * command session sends the device info, reads a status ack and optionally a file list, then
 * exchanges heartbeats. A download streams one requested range into a file under savePath and
 * reports to mDlCb. Both TCP threads watch the one inherited mTcpStop flag, so stop() ends a
 * running download as well as the command session.
 */
package com.belbetra.wifisync;

import android.os.SystemClock;

import com.belbetra.log.CldLog;
import com.belbetra.net.wifi.CldWifiUtil;
import com.belbetra.utils.CldNumber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

public class CldSocketClient extends CldSocketBase {

	private static CldSocketClient mSocketClient = null; 
	/**
	 * Lazily creates the one shared instance; synchronized so concurrent first calls get the same
	 * object.
	 */
	public static synchronized CldSocketClient getInstanse() {
		if(null == mSocketClient) {
			mSocketClient = new CldSocketClient();
		}
		return mSocketClient;
	}
	
	private CldSocketClient() {
	}
	
	/**
	 * Null until set by the caller or by a parsed UDP reply; every TCP connect in this class reads
	 * it.
	 */
	private String mServerIp = null;
	public void setServerIp(String ip) {
		mServerIp = ip;
	}
	
	public String getServerIp() {
		return mServerIp;
	}
	
	public int getServerPort() {
		return mTcpPort;
	}
	
	/**
	 * Returns as soon as the worker thread is launched, so a connection failure is seen only
	 * later, when the thread clears mStarted.
	 */
	public void start(final SyncDeviceInfo deviceInfo) {
		if(mStarted) {
			CldLog.d("start already!");
			return;
		}
		mStarted = true;
		startTcpClient(deviceInfo);
		CldLog.d("start success!");
	}
	
	/**
	 * Only raises flags; the heartbeat loop and any download notice within about a second of their
	 * timeouts or sleeps.
	 */
	public void stop() {
		stopTcpClient();
		mStarted = false;
	}
	
	/**
	 * Runs on its own thread: one broadcast, then waits for a single reply on the same UDP port
	 * until one arrives or stopUdpSearch is called.
	 */
	public void startUdpSearch() {
		mUdpStop = false;
		new Thread(new Runnable() {
			public void run() {
				try (DatagramSocket socket = new DatagramSocket(mUdpPort)) {
					byte[] data = "send me the ip!".getBytes();
					//just in the same subnetwork(/24)
					String tip = CldWifiUtil.getIPAddress();
					int pos = tip.lastIndexOf(".");
					tip = tip.substring(0, pos);
					tip += ".255";
					InetAddress ip = InetAddress.getByName(tip);
					CldLog.d("client udp ip:" + ip.getHostAddress());
					DatagramPacket pkg = new DatagramPacket(data, data.length, ip, mUdpPort);
					socket.setSoTimeout(3000);
					socket.send(pkg);
					socket.close();
					CldLog.i("client udp send: " + new String(data));
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				try {
					byte[] data = new byte[1024];
					// Binds the same port again after the send socket has closed, because the
					// server answers to the sender's address and port.
					DatagramSocket socket = new DatagramSocket(mUdpPort);
					DatagramPacket pkg = new DatagramPacket(data, data.length);
					socket.setSoTimeout(3000);
					while (!mUdpStop) {
						try {
							socket.receive(pkg);
							CldLog.i("client udp recv: [" + new String(data,
									0, pkg.getLength()) + "] from ip: "
									+ pkg.getAddress().getHostAddress());
							break;
						} catch (IOException e) {
							CldLog.i("client udp time out!");
						}
					}
					socket.close();
					String res = new String(data, 0, pkg.getLength());
					int pos = res.indexOf(",");
					// no reply when the search was stopped first
					if (-1 == pos) {
						return;
					}
					mServerIp = res.substring(4, pos);
					try {
						// An unparsable port leaves the previous mTcpPort in place while mServerIp
						// is already updated.
						mTcpPort = Integer.parseInt(res.substring(pos + 8));
					} catch (NumberFormatException ne) {
						ne.printStackTrace();
					}
					CldLog.i("parse ip: " + mServerIp + ", port: " + mTcpPort);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public void stopUdpSearch() {
		mUdpStop = true;
	}
	
	private void startTcpClient(final SyncDeviceInfo deviceInfo) {
		mTcpStop = false;
		new Thread(new Runnable() {
			public void run() {
				//Socket handle sequence 
				//write device info
				//read server ack
				//if status > 0, read file list
				//send heart beat and read the response
				try {
					int size = 0;
					byte[] buffer = new byte[1024];
					Socket socket = new Socket(mServerIp, mTcpPort);
					// Long timeout for the handshake reads; it is cut to one second before the
					// heartbeat loop.
					socket.setSoTimeout(30000);
					socket.setKeepAlive(true);
					
					String content = deviceInfo.toString();
					byte[] data = CldWifiProtocol.packData(ProtocolType.PROT_DEVICE_INFO, content);
					OutputStream os = socket.getOutputStream();
					try {
						os.write(data);
					} catch (IOException e) {
						e.printStackTrace();
						socket.close();
						return;
					}
					CldLog.d("client send device info! size: " + data.length);
					InputStream is = socket.getInputStream();
					ParseObject ret = CldWifiProtocol.parseStream(is);
					// A missing or unexpected ack skips the file list and goes straight to the
					// heartbeat loop.
					if (null != ret && ProtocolType.PROT_VER_STATUS == ret.code) {
						int status = CldNumber.parseInt((String) ret.obj);
						CldLog.d("server reponse status: " + status);
						if(status > 0) {
							// One read into the 1024-byte buffer is taken to hold the whole
							// file-list message.
							size = is.read(buffer);
							CldLog.d("client recv data size: " + size);
							ret = CldWifiProtocol.parseData(buffer);
							if (null != ret) {
								CldLog.d("client recv file list! code: " + ret.code);
								List<SyncFileList> fls = (List<SyncFileList>)(ret.obj);
								String text = "";
								for (SyncFileList fl : fls) {
									text += fl.toString() + "|";
								}
								CldLog.d("recv file list: " + fls.size() + ", content: " + text);
							}
						}
					}
					
					
					//handle the rest data
					int timeoutNum = 0;
					// Three failures in a row end the session: timeouts, read errors or empty
					// reads all count, and a received reply resets the count.
					socket.setSoTimeout(1000);
					while (!mTcpStop && timeoutNum < 3) {
						try {
							content = "0"; //just to send cmd id
							data = CldWifiProtocol.packData(ProtocolType.PROT_HEART_BEAT, content);
							os.write(data);

							size = is.read(buffer);
							if(size > 0) {
								CldLog.i("client recv data size: " + size);
								timeoutNum = 0;
								ret = CldWifiProtocol.parseData(buffer);
								if (null != ret) {
									if(ProtocolType.PROT_HEART_BEAT == ret.code) {
										CldLog.i("client recv heart beat reponse!");
									}
								}
								// Waits up to five seconds, checking mTcpStop each second, so
								// heartbeats go out roughly every five seconds plus the round
								// trip.
								for(int i = 0; i < 5; i++) {
									if(!mTcpStop) {
										sleep(1000);
									}
								}
							} else {
								CldLog.e("socket read size error! size: " + size);
								timeoutNum++;
								sleep(1000);
							}
						} catch(SocketTimeoutException e) {
							timeoutNum++;
						} catch (IOException e) {
							timeoutNum++;
							sleep(1000);
						}
					}
					is.close();
					os.close();
					socket.close();
					CldLog.d("client socket close!");
				} catch (IOException e) {
					e.printStackTrace();
					// not connected: a later start tries again
					mStarted = false;
				}
			}
		}).start();
	}
	
	/**
	 * savePath is created on the caller's thread; the connect, request and transfer run on a new
	 * thread and report only through mDlCb.
	 */
	public void startFileRequest(final SyncFileList.ReqFile reqFile, final String savePath) {
		mTcpStop = false;
		File f = new File(savePath);
		if(!f.exists()) {
			f.mkdirs();
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					Socket socket = new Socket(mServerIp, mTcpPort);
					socket.setSoTimeout(30000);
					socket.setKeepAlive(true);
					if (null != mDlCb) {
						mDlCb.onConnecting(false, "connecting to server...");
					}
					String content = reqFile.toString();
					byte[] data = CldWifiProtocol.packData(ProtocolType.PROT_FILE_REQ, content);
					OutputStream os = socket.getOutputStream();
					os.write(data);
					InputStream is = socket.getInputStream();
					ParseObject ret = CldWifiProtocol.parseStream(is);
					long length = 0;
					if (null != ret
							&& ProtocolType.PROT_FILE_RES == ret.code) {
						length = CldNumber.parseLong((String) ret.obj);
					} else {
						CldLog.e("file request server reponse error! file: " + reqFile.fileName);
					}

					// A non-positive length means an error reply or a range the server refused, so
					// nothing is written.
					if (length <= 0) {
						CldLog.e("file request server reponse length: " + length + ", file: " + reqFile.fileName);
						is.close();
						os.close();
						socket.close();
						if(null != mDlCb) {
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
					final int TRANS_BUFF_LEN = 1024 * 100;
					byte[] buffer = new byte[TRANS_BUFF_LEN];
					String fileName = savePath;
					if(!savePath.endsWith("/")) {
						fileName += "/";
					}
					File saveDir = new File(fileName);
					fileName += reqFile.fileName;
					// Rejects names that resolve outside the save directory, e.g. savePath
					// "/sdcard/dl" with name "../x" resolves to "/sdcard/x".
					if (!isInsideDir(saveDir, new File(fileName))) {
						CldLog.e("file request invalid file name: " + reqFile.fileName);
						is.close();
						os.close();
						socket.close();
						if(null != mDlCb) {
							mDlCb.onFailure("download file name error! file: " + reqFile.fileName);
						}
						return;
					}
					// A positive offset appends so a resumed range continues the partial file;
					// offset 0 truncates it.
					boolean bAppend = reqFile.offset > 0;
					FileOutputStream fout = new FileOutputStream(new File(
							fileName), bAppend);

					long start = SystemClock.elapsedRealtime();
					long elapse = 0;
					long _start = start;
					long _end = 0;
					// Never asks for more than the bytes still expected, e.g. 250000 bytes are
					// read in chunks of at most 102400, 102400 and 45200.
					size = (length < TRANS_BUFF_LEN) ? (int) length
							: TRANS_BUFF_LEN;
					// Ends on stop, 30 read errors in a row (one second apart), all bytes
					// received, or a read returning -1 when the server closes.
					while (!mTcpStop && failCount < 30 && length > 0) {
						try {
							size = is.read(buffer, 0, size);
							if (size <= 0) {
								CldLog.e("socket read size error! size: " + size + ", file: " + reqFile.fileName );
								break;
							}
						} catch (IOException e) {
							failCount++;
							sleep(1000);
							continue;
						}
						failCount = 0;
						fout.write(buffer, 0, size);
						total += size;
						lDownSize += size;
						length -= size;
						size = (length < TRANS_BUFF_LEN) ? (int) length
								: TRANS_BUFF_LEN;
						_end = SystemClock.elapsedRealtime();
						elapse = _end - _start;
						// Reports at most about once a second; 2048000 bytes in a 1250 ms window
						// give 1638400 B/s, logged as 1600 KB/s.
						if (elapse > 1000) {
							_start = _end;
							if (null != mDlCb) {
								rate = (lDownSize * 1000) / elapse;
								CldLog.d("client recv rate: " + rate / 1024 + " KB/s");
								try {
									mDlCb.updateProgress(total, fileSize,
											rate);
								} catch (Exception e) {
									e.printStackTrace();
								}
								lDownSize = 0;
							}
							sleep(20);
						}
					}
					is.close();
					os.close();
					fout.close();
					socket.close();
					CldLog.d("client socket close! file: " + reqFile.fileName);
					CldLog.d("client recv total: " + total);
					elapse = SystemClock.elapsedRealtime() - start;
					// Math.max keeps the division defined when the whole transfer took under a
					// millisecond.
					rate = (total * 1000) / Math.max(elapse, 1);
					CldLog.d("client elapse: " + (elapse / 1000) + "s, rate: "
							+ (rate / 1024) + " KB/s");
					CldLog.f("client elapse: " + (elapse / 1000) + "s, rate: "
							+ (rate / 1024) + " KB/s");
					if(null != mDlCb) {
						// Only an exact byte count counts as success; a short transfer is a cancel
						// if stop was requested, otherwise a failure.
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
					
				} catch (IOException e) {
					e.printStackTrace();
					if(null != mDlCb) {
						mDlCb.onFailure("download error! exception: " + e.getMessage());
					}
				}
			}
		}).start();
		
	}
	
	
	private void stopTcpClient() {
		mTcpStop = true;
	}
	
	/**
	 * Adds the separator so a sibling such as "/sdcard/dl2/x" is not taken as inside "/sdcard/dl".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
}
