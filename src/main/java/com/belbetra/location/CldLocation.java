/*
 * Android Location subclass that also carries province, city, district, city code, ad code and
 * address text. Getters are public but setters are protected, so only this package or subclasses
 * can fill these fields.
 */
package com.belbetra.location;

import android.location.Location;

public class CldLocation extends Location {

	private String province;
	private String city;
	private String district;
	private String cityCode;
	private String adCode;
	private String address;

	public CldLocation(String provider) {
		super(provider);
	}

	/**
	 * The base Location fields are copied from location, but the extra strings start as null.
	 */
	public CldLocation(Location location) {
		super(location);
	}

	public String getProvince() {
		return province;
	}

	protected void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	protected void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	protected void setDistrict(String district) {
		this.district = district;
	}

	public String getCityCode() {
		return cityCode;
	}

	protected void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getAdCode() {
		return adCode;
	}

	protected void setAdCode(String adCode) {
		this.adCode = adCode;
	}

	public String getAddress() {
		return address;
	}

	protected void setAddress(String address) {
		this.address = address;
	}

}
