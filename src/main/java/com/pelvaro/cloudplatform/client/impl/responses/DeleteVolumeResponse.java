/*
 * Holds a display text and a suucess flag with plain getters and setters; the flag defaults to
 * false and the text to null.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

public class DeleteVolumeResponse extends
		CloudStackResponse {
	private String displayText;
	private boolean suucess;
	
	public String getDisplayText() {
		return displayText;
	}
	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}
	public boolean isSuucess() {
		return suucess;
	}
	public void setSuucess(boolean suucess) {
		this.suucess = suucess;
	}
	
}
