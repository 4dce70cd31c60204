/*
 * An immutable row of the track list, which Audioplayer.showPlaylist builds from one index of a
 * Playlist's titles, descriptions and items.
 */
package com.ralronia.alkahff21;

/** A track as the player lists it: its title, description, and file path or URL. */
final class AudioItem
{
	final String title;
	final String description;
	final String path;
	
	AudioItem(String title, String description, String path)
	{
		this.title = title;
		this.description = description;
		this.path = path;
	}
}
