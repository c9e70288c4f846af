/*
 * Declares the single setSwipeable method that implementing classes must provide.
 */
package com.fenbevio.bestof;

public interface FragmentInterfaceBestOfList {

	public void setSwipeable();
}
