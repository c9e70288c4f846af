package com.branofen.friends;

/**
 * One row of the invitations list. divider and message choose the layout in
 * InvitationsListAdapter, and for divider items username carries the displayed text.
 */
public class InvitationsListItem {

	private String username = null;
	private String firstname = null;
	private String lastname = null;
	private String token = null;
	private String imageUrl = null;
	private boolean divider = false;
	private boolean message = false;
	/**
	 * Starts as an empty string rather than null, so it stays non-null unless null is passed to
	 * the setter.
	 */
	private String userMessage = "";

	private byte[] imageData = null;
	/**
	 * Same loading steps as FriendsListItem: bytes go in through setImageData, then
	 * setImageDataLoaded. Until then the icon's space is kept but hidden.
	 */
	private boolean imageDataLoaded = false;

	/**
	 * Saves a pending invitation into a InvitationsListItem
	 * 
	 * @param username Username of an invitation
	 * @param firstname Firstname of an invitation
	 * @param lastname Lastname of an invitation
	 * @param token Token of an invitation
	 * @param imageUrl ImageURL of an invitation
	 * @param divider Boolean if true invitation is displayed with separator item design
	 * @param message Boolean if true invitation is combined with message divider
	*/
	public InvitationsListItem(String username, String firstname, String lastname, String token, String imageUrl, boolean divider, boolean message) {

		this.username = username;
		this.firstname = firstname;
		this.lastname = lastname;
		this.token = token;
		this.imageUrl = imageUrl;
		this.divider = divider;
		this.message = message;
	}

	public String getUsername() {

		return username;
	}

	public String getFirstname() {

		return firstname;
	}

	public String getLastname() {

		return lastname;
	}

	public String getToken() {

		return token;
	}

	public String getImageUrl() {

		return imageUrl;
	}

	public byte[] getImageData() {

		return imageData;
	}

	public boolean isImageLoaded() {

		return imageDataLoaded;
	}

	public void setImageData(byte[] imageData) {

		this.imageData = imageData;
	}

	public void setImageDataLoaded() {

		imageDataLoaded = true;
	}

	public boolean isDivider() {

		return divider;
	}

	public boolean isMessage() {

		return message;
	}

	public void setUserMessage(String userMessage) {

		this.userMessage = userMessage;
	}

	public String getUserMessage() {

		return userMessage;
	}
}
