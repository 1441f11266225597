/*
 * Models one list entry: a ringtone with title, info, resource and lock state, or a native ad
 * placeholder holding only its list position and state.
 */
package com.lorveto;

public class RingtoneItem {

	String title;
	String info;
	String resource;
	State state;

	String nativeAdButtonTitle;
	int nativeAdIndexInOriginalList;

	public enum State {
		UNLOCKED(0),
		LOCKED(1),
		NATIVE_AD(2);

		private final int state;
		State(int state) {
			this.state = state;
		}
		public int getValue() {
			return state;
		}
	}

	public void setNativeAdButtonTitle(String nativeAdButtonTitle) {
		this.nativeAdButtonTitle = nativeAdButtonTitle;
	}

	public void setNativeAdIndexInOriginalList(int nativeAdIndexInOriginalList) {
		this.nativeAdIndexInOriginalList = nativeAdIndexInOriginalList;
	}

	public RingtoneItem(String title, String info, String resource, State state) {
		// Strips one leading zero only, so "0Chime" becomes "Chime" and "00Bell" becomes "0Bell";
		// a null title throws NullPointerException.
		if(title.startsWith("0")) {
			this.title = title.substring(1);
		} else {
			this.title = title;
		}
		this.info = info;
		this.state = state;
		this.resource = resource;
	}

	/**
	 * Leaves title, info, resource and button title null.
	 */
	public RingtoneItem(int nativeAdIndexInOriginalList, RingtoneItem.State state) {
		this.nativeAdIndexInOriginalList = nativeAdIndexInOriginalList;
		this.state = state;
	}
}
