// Stand-in for the Umeng social SDK's share contents' common part
// (com.umeng.socialize.media.BaseShareContent), which cannot be had here: title, text, link and
// image of a share.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

public class BaseShareContent {
	private String title;
	private String content;
	private String targetUrl;
	private UMImage image;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShareContent(String content) {
		this.content = content;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public void setShareMedia(UMImage image) {
		this.image = image;
	}

	/**
	 * What the platform receives: the platform's target (media), title, content, url and image
	 * (Base64 bytes, or its path).
	 */
	public JSONObject toPost(SHARE_MEDIA media) {
		try {
			JSONObject post = new JSONObject().put("media", media.name()).put("title", title)
					.put("content", content).put("url", targetUrl);
			if (image != null) {
				post.put("image", image.bytes != null
						? Base64.getEncoder().encodeToString(image.bytes) : image.path);
			}
			return post;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
