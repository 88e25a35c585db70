package app.ObroVik;

import android.widget.ImageButton;

/**
 * Holds one list item's button with its urls; every field may stay null until set.
 */
public class AppModel {
	ImageButton app;
    String urlen;
    String urltr;
    String urlhe;
    String playurl;

    public ImageButton getApp() {
		return app;
	}
	public void setApp(ImageButton app) {
		this.app = app;
	}
	public String getUrlen() {
		return urlen;
	}
	public void setUrlen(String urlen) {
		this.urlen = urlen;
	}
	public String getUrlhe() {
		return urlhe;
	}
	public void setUrlhe(String urlhe) {
		this.urlhe = urlhe;
	}
	public String getUrltr() {
		return urltr;
	}
	public void setUrltr(String urltr) {
		this.urltr = urltr;
	}
	public String getPlayurl() {
		return playurl;
	}
	public void setPlayurl(String playurl) {
		this.playurl = playurl;
	}

	
	/**
	 * Always returns urlen; urltr and urlhe are ignored here, and a null urlen is passed through.
	 */
	public String getUrl(){
		return urlen;
	}
	
	
	

}
