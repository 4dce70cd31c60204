/*
 * Reads only the fixed 128-byte block at the end of the file. Each field is decoded as ISO-8859-1,
 * which maps every byte to one character, so decoding never fails.
 */
package com.ralronia.alkahff21;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/** The tags of a track, as its file's ID3v1 tag (the last 128 bytes) holds them. */
final class TrackInfo
{
	String artist;
	String album;
	String year;
	String comment;
	
	/** Reads the file's ID3v1 tag; null when the file has none. */
	static TrackInfo read(String path) throws IOException
	{
		try (RandomAccessFile file = new RandomAccessFile(path, "r"))
		{
			if (file.length() < 128) return null;
			
			byte[] tag = new byte[128];
			file.seek(file.length() - 128);
			file.readFully(tag);
			
			if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') return null;
			
			// "TAG", then title (30 bytes), artist (30), album (30), year (4) and comment (30)
			TrackInfo info = new TrackInfo();
			// The offsets follow from the layout: 3 + 30 = 33 for the artist, then 63, 93 and 97.
			// The title at offset 3 is not read.
			info.artist = field(tag, 33, 30);
			info.album = field(tag, 63, 30);
			info.year = field(tag, 93, 4);
			info.comment = field(tag, 97, 30);
			return info;
		}
	}
	
	/** A text field of the tag: up to its first zero byte, without padding spaces. */
	private static String field(byte[] tag, int offset, int length)
	{
		String value = new String(tag, offset, length, StandardCharsets.ISO_8859_1);
		// In an ID3v1.1 tag, byte 125 is zero and byte 126 holds the track number. Cutting at the
		// first zero byte keeps that number out of the comment.
		int end = value.indexOf('\0');
		return (end >= 0 ? value.substring(0, end) : value).trim();
	}
}
