/*
 * Immutable holder for one advert's id, clickable flag, name, image and target URL; the
 * no-argument constructor gives id 0, not clickable, empty strings and no image.
 */
package jalrelia.advert;

import javax.microedition.lcdui.Image;

public class Advert {
	
	private Image advertImage = null;
	private int id; 
	private boolean clickable;
	private String advertName;
	private String advertUrl;
	
	public Advert(){
		advertImage = null;
		id = 0;
		clickable = false;
		advertName = "";
		advertUrl = "";
	}
	
	/**
	 * Values are stored as given; AdvertRequestMessage passes a null name or URL when their length
	 * is zero.
	 */
	public Advert( int id, boolean clickable, String advertName, Image advertImage, String advertUrl ){
		this.id = id;
		this.clickable = clickable;
		this.advertName = advertName;
		this.advertImage = advertImage;
		this.advertUrl = advertUrl;
	}
	
	public Image getAdvertImage(){
		return advertImage;
	}
	
	public int getId(){
		return id;
	}
	
	public boolean isClickable(){
		return clickable;
	}
	
	public String getAdvertName(){
		return advertName;
	}
	
	public String getAdvertURL(){
		return advertUrl;
	}
	
}
