/*
 * A plain data holder: the constructor fixes the five catalog values, which are then only read
 * through getters. The button and the four url fields start null and change only through their
 * setters. No value is checked on the way in.
 */
package app.ObroVik.model;

import android.widget.ImageButton;

/**
 * One app of the apps catalog: title, summary, store id, icon address and rating. The button
 * and url fields may stay null until set.
 */
public class AppModel {
    String title;
    String content;
    String package_name;
    String img_url;
    /**
     * Stored as given; no range is enforced here.
     */
    float rating;
	ImageButton app;
    String urlen;
    String urltr;
    String urlhe;
    String playurl;

    public AppModel(String title, String content, String package_name, String img_url, float rating) {
        this.title = title;
        this.content = content;
        this.package_name = package_name;
        this.img_url = img_url;
        this.rating = rating;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getPackage_name() {
        return package_name;
    }

    public String getImg_url() {
        return img_url;
    }

    public float getRating() {
        return rating;
    }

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
	 * Returns the same field as getUrlen, so it stays null until setUrlen is called and ignores
	 * urltr, urlhe and playurl.
	 */
	public String getUrl(){
		return urlen;
	}
	
	
	

}
