/*
 * Holds the three values packed into a billing purchase's developer payload and converts between
 * them and the colon-separated string form.
 */
package com.ixtazo.twpublishing.billing;

public class DeveloperPayload {
	private String productId;
	private Long contentPackageId;
	private String downloadToken;
	public DeveloperPayload(String productId, long contentPackageId, String downloadToken) {
		super();
		this.productId = productId;
		this.contentPackageId = contentPackageId;
		this.downloadToken = downloadToken;
	}
	// Parses a payload of the form productId:contentPackageId:downloadToken
	public DeveloperPayload(String payload) {
		super();
		// A null payload, or one that does not split into exactly three parts, leaves every field
		// null; "p1:15:tok" gives product p1, package 15 and token tok, while "p1:x:tok" keeps p1
		// and tok but leaves the package id null.
		if(payload!=null)
		{
			String[] components = payload.split(":");
			if(components.length==3)
			{
				this.productId = components[0];
				this.contentPackageId = getLong(components[1]);
				this.downloadToken = components[2];	
			}
		}

	}
	/**
	 * Returns null instead of throwing when the text is not a valid long.
	 */
	private Long getLong(String number)
	{
		Long l=null;
		try{
			l=Long.valueOf(number);		
		}catch(RuntimeException e){
			
			
		}
		return l;
	}
	public String getPayload()
	{
		// Only a fully set payload is joined, so a parse that left any field null yields null
		// here.
		if(this.productId!=null&&this.contentPackageId!=null&&this.downloadToken!=null)
		{
			return this.productId+":"+this.contentPackageId+":"+this.downloadToken;
		}else{
			return null;
		}
		
	}
	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public Long getContentPackageId() {
		return contentPackageId;
	}
	public void setContentPackageId(Long contentPackageId) {
		this.contentPackageId = contentPackageId;
	}
	public String getDownloadToken() {
		return downloadToken;
	}
	public void setDownloadToken(String downloadToken) {
		this.downloadToken = downloadToken;
	}

}
