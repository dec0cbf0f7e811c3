package com.fensalor.util.resource;

/**
 * Maps a resource name to a MIME type when the resource itself reports none.
 */
public interface MimeTypeJudger {

	/**
	 * Return MIME type of the specified resource name.
	 * @param name
	 * @return MIME type
	 */
	public String getMimeType(String name);
}
