/*
 * Holds one entry's title, author, genre, path and rank, storing the key upper-cased once at
 * construction.
 */
package unnamed;

public final class Record {
	
	String title;
	String author;
	String genre;
	String path;
	String upperKey;
	int rank;
	
	Record(String title, String author, String genre, String path, String key, int rank) {
		this.title = title;
		this.author = author;
		this.genre = genre;
		this.path = path;
		// getKey therefore always returns the upper-cased form; a null key throws
		// NullPointerException here.
		this.upperKey = key.toUpperCase();
		this.rank = rank;
	}
	
	public final String getPath() {
		return path;
	}
	
	public final String getKey() {
		return upperKey;
	}
	
	public final String getName() {
		return title;
	}
	
	public final int getScore() {
		return rank;
	}
	
}
