/*
 * Holds one parsed packet's code and its body object.
 */
package com.belbetra.wifisync;

/**
 * A parsed packet: its code and body (see CldWifiProtocol).
 */
public class ParseObject {
	public int code;
	public Object obj;
}
