package com.fenbevio.filter;

/**
 * Klasse zur Darstellung eines Filters
 */
public class FilterItem {
	/**
	 * Icon des Filters
	 */
	private int icon;
	/**
	 * Parameter, der an die Url angehängt wird
	 */
	private String parameter;
	/**
	 * Beschreibung des Filters
	 */
	private String text;
	/**
	 * Wert, zeigt den aktuellen Zustand an
	 */
	private boolean active;
	
	/**
	 * Konstruktor
	 * @param icon		Icon des Filters
	 * @param parameter	Parameter, der an die Url angehängt wird
	 * @param text		Beschreibung des Filters
	 */
	public FilterItem(int icon, String parameter, String text) {
		this.icon = icon;
		this.parameter = parameter;
		this.text = text;
		// Every filter starts inactive; the grid click in Filter only toggles this flag.
		active = false;
	}

	/**
	 * Liefert das Icon des Filters
	 * @return	Icon des Filters
	 */
	public int getIcon() {
		return icon;
	}
	/**
	 * Liefert den Parameter, der an die Url angehängt wird
	 * @return	Parameter, der an die Url angehängt wird
	 */
	public String getParameter() {
		return parameter;
	}
	/**
	 * Liefert die Beschreibung des Filters
	 * @return	Beschreibung des Filters
	 */
	public String getText() {
		return text;
	}
	/**
	 * Liefert true, wenn der Filter aktiv ist
	 * @return	true, wenn der Filter aktiv ist
	 */
	public boolean isActive() {
		return active;
	}
	/**
	 * Setzt den Zustand des Filters
	 * @param active	true, wenn der Filter aktiv ist
	 */
	public void setActive(boolean active) {
		this.active = active;
	}
}
