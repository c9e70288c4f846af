package com.fenbevio.checklist;

/**
 * One check list row. An item row has text and type ("required" or "optional") and a null title;
 * a category header is built as (null, null, title). Rows start unchecked.
 */
public class CheckListItem {
	private String text;
	private String type;
	private String title;
	/**
	 * The constructor never sets this, so only setChecked can change it.
	 */
	private boolean checked = false;
	
	
	/**
	 * Whether a row is a header or an item depends only on whether title is null.
	 */
	public CheckListItem(String text, String type, String title) {
		this.text = text;
		this.type = type;
		this.title = title;
	}
	
	
	public String getText() {
		return text;
	}
	
	
	public String getType() {
		return type;
	}
	
	
	public String getTitle() {
		return title;
	}
	
	
	public boolean isChecked() {
		return checked;
	}
	
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
