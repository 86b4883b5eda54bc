package me.soltanix.android.app27;

import com.parse.ParseClassName;
import com.parse.ParseObject;

// a short text post, stored in the Parse class "Post" with its language
@ParseClassName("Post")
public class Post extends ParseObject {

	public String getDetails() {
		return getString("details");
	}

	public void setDetails(String details) {
		put("details", details);
	}

	/**
	 * PostActivity stores a three-letter ISO language code here, such as "eng".
	 */
	public void setLang(String lang) {
		put("lang", lang);
	}

}
