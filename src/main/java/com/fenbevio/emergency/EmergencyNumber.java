package com.fenbevio.emergency;

/**
 * A country's display name and its emergency phone number.
 */
public class EmergencyNumber {
	private String country;
	private String number;
	
	
	/**
	 * number is a String, so a leading zero or a plus sign is kept.
	 */
	public EmergencyNumber(String country, String number) {
		this.country = country;
		this.number = number;
	}
	
	
	public String getCountry() {
		return country;
	}
	
	
	public String getNumber() {
		return number;
	}

}
