/*
 * Holds the local file to play, never the URL it was downloaded from.
 */
package com.ralronia.alkahff21;

/** A track that ItemLoader has on the device: the local file to play. */
final class LoadedItem
{
	final String path;
	
	LoadedItem(String path)
	{
		this.path = path;
	}
}
