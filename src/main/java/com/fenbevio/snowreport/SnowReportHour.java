package com.fenbevio.snowreport;

/**
 * <b>Dieses Objekt enthält alle relevanten Daten für eine Zeile in einer Schneehöhenliste, in diesem Fall stündlich gemessen
 */
public class SnowReportHour {
	
	/**
	 * Time and snow height are kept as the strings they were given; no parsing or unit conversion
	 * happens here.
	 */
	private String time;
	private String snowHeight;
	
	/**
	 * @param time					als String
	 * @param snowHeight			als String
	 */
	public SnowReportHour(String time, String snowHeight){
		
		this.time = time;
		this.snowHeight = snowHeight;
	}
	
	public String getTime(){
		return time;
	}
	
	public String getSnowHeight(){
		return snowHeight;
	}	
}
