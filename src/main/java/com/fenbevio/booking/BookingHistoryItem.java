package com.fenbevio.booking;

/**
 * A plain value holder. Nothing here checks that year, month and day form a real date, or that the
 * counts are positive.
 */
public class BookingHistoryItem
{
	private int type = 0;
	private int year = 0; 
	private int month = 0; 
	private int day = 0;
	private int nights = 0; 
	private int rooms = 0; 
	private int adults = 0; 
	/**
	 * Children is held as a String, not a count. Both children and text default to "" until the
	 * constructor replaces them, possibly with null.
	 */
	private String children = ""; 
	private String text = "";
	
	public BookingHistoryItem(int type, int year, int month, int day, int nights, int rooms, int adults, String children, String text)
	{
		this.type = type;
		this.year = year;
		this.month = month;
		this.day = day;
		this.nights = nights;
		this.rooms = rooms;
		this.adults = adults;
		this.children = children;
		this.text = text;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return the year
	 */
	public int getYear() {
		return year;
	}

	/**
	 * @return the month
	 */
	public int getMonth() {
		return month;
	}

	/**
	 * @return the day
	 */
	public int getDay() {
		return day;
	}

	/**
	 * @return the nights
	 */
	public int getNights() {
		return nights;
	}

	/**
	 * @return the rooms
	 */
	public int getRooms() {
		return rooms;
	}

	/**
	 * @return the adults
	 */
	public int getAdults() {
		return adults;
	}

	/**
	 * @return the children
	 */
	public String getChildren() {
		return children;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}
}
