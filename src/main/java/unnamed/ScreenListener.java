/*
 * Callbacks a screen receives from the UI runtime: showing, ticks, pointer press and release, key
 * down and up, and back, which reports whether it was handled.
 */
package unnamed;

public interface ScreenListener {
    void onTick(UiBuilder runtime, long deltaMs);
    void onPress(UiBuilder runtime, float x, float y);
    void onRelease(UiBuilder runtime, float x, float y);
    void onKeyDown(UiBuilder runtime, int keyCode);
    void onKeyUp(UiBuilder runtime, int keyCode);
    void onShow(UiBuilder runtime, GameView manager);
    boolean onBack(UiBuilder runtime);
}
