/*
 * Receives game events: crash and engine-start coordinates, rpm and gear changes, ticks, finish,
 * overload.
 */
package unnamed;

/**
* Слушатель событий.
*/
public interface GameEventListener {

	void onCrash(float x, float y);

	void onEngineStarted(float x, float y);

    void onRpmChanged(int rpm);

    void onGearChanged(int gear);

	void onTick(long time);
	
	void onFinish();

	void onOverload();
}
