package unnamed;

import java.util.Vector;

/**
 * Display-side contract for a grid of tiles and sprites: cursor movement, region fills, level
 * display and pixel loading. Implementations also expose the underlying lists and the grid itself.
 */
public interface GameView {

	public abstract void select(ScreenListener screenlistener, boolean flag);

	public abstract Car buyCar(Car2 carData, int i, int j);

	public abstract void sellCar(int i, int j);

	public abstract void chargeTuning(int i, int j);

	public abstract void upgradeStat(int i, int j, int k, int l);

	public abstract void downgradeStat(int i, int j);

	public abstract void spendRp(int i);

	/**
	 * Runs an animation described by a flag, four integer coordinates or extents and a float
	 * parameter.
	 */
	public abstract void addRaceResult(boolean flag, int i, int j, int k, int l,
			float f);

	public abstract Car getSelectedCar();

	public abstract int getMoney();

	public abstract int getRp();

	public abstract Vector getList();

	public abstract void setSelectedCar(int i);

	public abstract Car2 getTile(int i);

	public abstract Vector getEntries();

	public abstract CarStats getPlayerStats();

	public abstract void betRp(int i);

	public abstract void addRp(int i);

	public abstract void showMessage(String s);

	public abstract String getUserName();

	public abstract int getRaceRecord(int i);

	public abstract boolean hasUserName();

	public abstract void updateCar(Car sprite);

	/**
	 * Loads raw pixel bytes for the area described by the three integer arguments.
	 */
	public abstract void saveBestRace(int i, int j, int k, byte abyte0[]);

	public abstract Vector getPresets();

	public abstract Car2 getTileAt(int i);

	/**
	 * Both finders resolve a tile for a canvas, using an index and a set of images.
	 */
	public abstract Car2 findTileIn(UiBuilder gamecanvas, int i,
			Sprite2 aimage2[]);

	public abstract Car getCar(int i);

	public abstract Vector getLayers();

	public abstract Car2 findTileOf(UiBuilder gamecanvas, int i,
			Sprite2 aimage2[]);

	public abstract int previousCarId(int value);

	public abstract ScreenListener getScreen();
}
