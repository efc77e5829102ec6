/*
 * A plug-in network location source: init gets the listener it reports fixes to, start and stop
 * run it, and the getters give its city, province and validity.
 */
package com.belbetra.location.inner;

import android.content.Context;

import com.belbetra.location.ICldLocationChangeListener;

/**
 * A network location source an app hands in through CldLocationNlp.setNlpInterface.
 */
public interface ICldLocationNetwork {
	void init(Context context, ICldLocationChangeListener listener);

	void start();

	void stop();

	String getCity();

	String getProvince();

	boolean isValid();
}
