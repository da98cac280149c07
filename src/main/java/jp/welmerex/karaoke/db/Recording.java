/*
 * Plain holder for one recording's metadata; albumId starts at -1, and date and size at 0, until
 * assigned.
 */
package jp.welmerex.karaoke.db;

public class Recording {
	public long id;
	public String title = "";
	public String artist = "";
	public String album = "";
	public long albumId = -1;
	public long date = 0; 
	public long size = 0;	
	public String path = "";
}
