/*
 * Playlist holds the data. PlaylistLoader moves it to and from a private file, and
 * PlaylistExpander merges new tracks in without duplicates. Both nested classes keep their task
 * state in volatile fields, so another thread can poll it or ask for a cancel while load or expand
 * runs. Both check for a cancel only between tracks.
 */
package com.ralronia.alkahff21;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, and its tracks as four lists of the same length (the track's file
 * path or URL, title, description and type).
 */
public class Playlist
{
	String id;
	String name;
	/**
	 * Index i of items, titles, descriptions and trackTypes describes the same track. save reads
	 * all four lists at every index of items, so the other three must be at least as long as
	 * items.
	 */
	List<String> items = new ArrayList<String>();
	List<String> titles = new ArrayList<String>();
	List<String> descriptions = new ArrayList<String>();
	List<String> trackTypes = new ArrayList<String>();
	
	
	Playlist(String id, String name)
	{
		this.id = id;
		this.name = name;
	}
	
	
	/**
	 * Loads a playlist from, or saves one to, a file in the app's files directory. The file holds
	 * the time it was saved (timestamp), the id, the name and the tracks. A load stops between
	 * tracks once cancelState is set, and is then CANCELLED.
	 */
	static class PlaylistLoader
	{
		enum LoadCancelState { CANCELLING, CANCELLED }
		
		private enum Task { IDLE, LOADING, SAVING, DONE, FAILED }
		
		volatile LoadCancelState cancelState;
		
		// When the loaded or saved file was saved, in epoch milliseconds
		long timestamp;
		
		private volatile Task task = Task.IDLE;
		private Playlist playlist;
		
		
		PlaylistLoader()
		{
		}
		
		
		PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}
		
		
		/** Throws FileNotFoundException when there is no such file. */
		void load(Context context, String filename) throws IOException
		{
			task = Task.LOADING;
			
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
			{
				// File layout: a long timestamp, the UTF id, the UTF name, an int track count,
				// then count groups of four UTF strings in the order items, titles, descriptions,
				// trackTypes.
				long savedAt = in.readLong();
				Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
				
				for (int count = in.readInt(); count > 0; count--)
				{
					// The check runs before each track. A file with zero tracks therefore always
					// finishes, and a cancel set after the last track leaves the load DONE with
					// cancelState still CANCELLING.
					if (cancelState != null)
					{
						cancelState = LoadCancelState.CANCELLED;
						task = Task.IDLE;
						// Returns leaving playlist and timestamp as they were, so getPlaylist
						// still gives the earlier playlist.
						return;
					}
					
					loaded.items.add(in.readUTF());
					loaded.titles.add(in.readUTF());
					loaded.descriptions.add(in.readUTF());
					loaded.trackTypes.add(in.readUTF());
				}
				
				// Neither field is touched until every track is read, so a failed load also keeps
				// the earlier values.
				timestamp = savedAt;
				playlist = loaded;
				task = Task.DONE;
			}
			catch (IOException e)
			{
				task = Task.FAILED;
				// A truncated file surfaces here as an EOFException, and the state is FAILED
				// before the exception reaches the caller.
				throw e;
			}
		}
		
		
		void save(Context context, String filename) throws IOException
		{
			task = Task.SAVING;
			
			// MODE_PRIVATE replaces any file with that name. playlist must already be set, through
			// the second constructor or a load, or this throws a NullPointerException.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
			{
				timestamp = System.currentTimeMillis();
				out.writeLong(timestamp);
				// writeUTF throws a NullPointerException for a null id or name, and a
				// UTFDataFormatException for a string longer than 65535 encoded bytes.
				out.writeUTF(playlist.id);
				out.writeUTF(playlist.name);
				out.writeInt(playlist.items.size());
				
				for (int i = 0; i < playlist.items.size(); i++)
				{
					out.writeUTF(playlist.items.get(i));
					out.writeUTF(playlist.titles.get(i));
					out.writeUTF(playlist.descriptions.get(i));
					out.writeUTF(playlist.trackTypes.get(i));
				}
				
				task = Task.DONE;
			}
			catch (IOException e)
			{
				task = Task.FAILED;
				throw e;
			}
		}
		
		
		Playlist getPlaylist(Context context)
		{
			return playlist;
		}
		
		
		boolean isLoading()
		{
			return task == Task.LOADING;
		}
		
		
		boolean isSaving()
		{
			return task == Task.SAVING;
		}
		
		
		boolean hasFailed()
		{
			return task == Task.FAILED;
		}
		
		
		boolean isCancelled()
		{
			return cancelState == LoadCancelState.CANCELLED;
		}
		
		
		boolean isCancelling()
		{
			return cancelState == LoadCancelState.CANCELLING;
		}
	}
	
	
	/**
	 * Adds tracks to the four track lists it is handed (those of the playlist being expanded), and
	 * builds the expanded playlist from them. Stops between tracks once cancelled.
	 */
	static class PlaylistExpander
	{
		private enum Task { PENDING, RUNNING, DONE, CANCELLED }
		
		private final String id;
		private final String name;
		
		/**
		 * The lists start empty; expand appends to whatever lists these fields hold when it runs.
		 */
		List<String> items = new ArrayList<String>();
		List<String> titles = new ArrayList<String>();
		List<String> descriptions = new ArrayList<String>();
		List<String> trackTypes = new ArrayList<String>();
		
		private volatile Task task = Task.PENDING;
		private volatile boolean cancelRequested;
		
		
		PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}
		
		
		/** Adds each given track whose file or URL is not in the list yet. */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			task = Task.RUNNING;
			
			for (int i = 0; i < files.length; i++)
			{
				// If cancel ran before expand, cancel set CANCELLED, this call set RUNNING, and
				// the first pass of the loop sets CANCELLED again. With no files, the task ends
				// DONE.
				if (cancelRequested)
				{
					task = Task.CANCELLED;
					return this;
				}
				
				// Duplicates are checked against everything added so far, this call included, so
				// files {a, b, a} add only a and b.
				if (items.contains(files[i])) continue;
				
				items.add(files[i]);
				this.titles.add(titles[i]);
				this.descriptions.add(descriptions[i]);
				this.trackTypes.add(trackTypes[i]);
			}
			
			task = Task.DONE;
			return this;
		}
		
		
		Playlist build()
		{
			Playlist playlist = new Playlist(id, name);
			// The lists are shared, not copied, so a later expand on this expander also changes
			// the playlist built here.
			playlist.items = items;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.trackTypes = trackTypes;
			return playlist;
		}
		
		
		void cancel()
		{
			cancelRequested = true;
			
			// A cancel while RUNNING only sets the flag; the loop sees it before its next track.
			if (task == Task.PENDING) task = Task.CANCELLED;
		}
		
		
		boolean isPending()
		{
			return task == Task.PENDING;
		}
		
		
		boolean isRunning()
		{
			return task == Task.RUNNING;
		}
		
		
		boolean isCancelled()
		{
			return task == Task.CANCELLED;
		}
	}
}
