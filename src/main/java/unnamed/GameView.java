package unnamed;

import java.util.Vector;

/**
 * The player's profile as screens see it: owned cars, money and RP, race results and records,
 * messages and screen switches. RacingView implements it.
 */
public interface GameView {

	public abstract void select(ScreenListener screenlistener, boolean flag);

	public abstract Car buyCar(CarModel carData, int cost, int rpCost);

	public abstract void sellCar(int carId, int price);

	public abstract void chargeTuning(int carId, int rpCost);

	public abstract void upgradeStat(int carId, int stat, int cost, int rpCost);

	public abstract void downgradeStat(int carId, int stat);

	public abstract void spendRp(int rp);

	/**
	 * Counts a finished race: whether it was won, the money and RP it paid, its distance, the
	 * perfect shifts and the finish time.
	 */
	public abstract void addRaceResult(boolean won, int money, int rp, int distance, int perfectShifts,
			float time);

	public abstract Car getSelectedCar();

	public abstract int getMoney();

	public abstract int getRp();

	public abstract Vector getList();

	public abstract void setSelectedCar(int carId);

	public abstract CarModel getTile(int i);

	public abstract Vector getCarModels();

	public abstract CarStats getPlayerStats();

	public abstract void betRp(int rp);

	public abstract void addRp(int rp);

	public abstract void showMessage(String text);

	public abstract String getUserName();

	public abstract int getRaceRecord(int tier);

	public abstract boolean hasUserName();

	public abstract void updateCar(Car car);

	/**
	 * Keeps the replay of a race of this tier and distance if its time is the best so far.
	 */
	public abstract void saveBestRace(int tier, int distance, int time, byte replay[]);

	public abstract Vector getPresets();

	public abstract CarModel getTileAt(int i);

	/**
	 * The model of owned car carId with its tuning applied.
	 */
	public abstract CarModel getOwnedCarModel(UiBuilder ui, int carId,
			Sprite2 images[]);

	public abstract Car getCar(int carId);

	public abstract Vector getLayers();

	/**
	 * The model of this tier; when images is given, its body, disk and wheel images are loaded
	 * into images, tinted.
	 */
	public abstract CarModel loadCarModel(UiBuilder ui, int tier,
			Sprite2 images[]);

	public abstract int previousCarId(int carId);

	public abstract ScreenListener getScreen();
}
