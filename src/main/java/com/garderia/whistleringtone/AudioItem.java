package com.garderia.whistleringtone;

import java.io.Serializable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Serializable {
	/** The track's URL. */
	public final String fileName;
	public final String title;
	public final String description;
	/** A MIME type such as audio/mpeg. */
	public final String trackType;

	public AudioItem(String fileName, String title, String description, String trackType) {
		this.fileName = fileName;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
