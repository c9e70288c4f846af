/*
 * Holds one forecast day's weekday label and formatted snow-height text for a day row.
 */
package com.fenbevio.snowreport;

public class SnowReportDay {

	private String weekday;
	private String snowHeight;

	public SnowReportDay(String weekday, String snowHeihgt) {
		this.weekday = weekday;
		this.snowHeight = snowHeihgt;
	}

	public String getWeekday() {
		return weekday;
	}
	public String getSnowHeihgt() {
		return snowHeight;
	}
	
}
