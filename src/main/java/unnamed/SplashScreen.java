package unnamed;

/**
* Экран с показом эмблемы и дальнейшим переходом на следующий экран
*/
public class SplashScreen implements ScreenListener {
    /** Табличка для логотипа */
	private AnimatedItem logo = null;

	/** Полноэкранное изображение для более плавного затенения и показа логотипа */
	private AnimatedItem fadeOverlay;

	/** Ссылка на менеджер экранов. Нужна для переключения между экранами */
	private GameView screenManager;
	
	/** Счетчик продолжительности показа заставки в мсек */
	private long elapsedTime = 0;

    /** Переключение экрана уже выполнено, повторно его не выполняем */
	private boolean finished = false;

    /**
     * Draws an opaque background rectangle at layer 0, the fade overlay at layer 2 and the logo at
     * layer 3, so the overlay darkens what lies beneath it but never the logo.
     */
    public final void onShow(UiBuilder renderer, GameView screenManager) {
        this.screenManager = screenManager;
        Sprite2 logoTexture = renderer.loadImage("graphics/menu/splash_logo.png");
        // -16777216 is 0xFF000000, which is opaque black in ARGB form.
        renderer.createAnimatedSprite(0, 0, renderer.getWidth(), renderer.getHeight(), -16777216, true, 0);
        fadeOverlay = renderer.createAnimatedSprite(0, 0, renderer.getWidth(), renderer.getHeight(), -16777216, true, 2);
        // The shift by one halves the size, so the logo sits at the screen centre; for an 800x480
        // screen that is (400, 240).
        logo = renderer.createSprite(logoTexture, renderer.getWidth() >> 1, renderer.getHeight() >> 1, 1);
        logo.setHorizontalAlign(1);
        logo.setVerticalAlign(3);
        logo.withDepth(3);
    }
	
	/**
	 * The overlay goes from 255 to 0 over the first second, stays clear until 2000 ms, rises back
	 * to 255 by 3000 ms, and then the screen finishes; at 500 ms the alpha is (500*255)/1000 =
	 * 127.
	 */
	public final void onTick(final UiBuilder renderer, final long delta) {
		elapsedTime += delta;
		
		// Плавное затемнение и осветление: по 1000 мсек в начале и в конце показа
		int alpha = 0;

        if (elapsedTime < 1000L) {
            // Постепенно проявляемся
            alpha = (int) ((1000L - elapsedTime) * 255L) / 1000;
        } else if (elapsedTime > 2000L) {
            // Постепенно затемняемся
            alpha = (int) ((elapsedTime - 2000L) * 255L) / 1000;
        }
        
        // Ограничиваем диапазон
        alpha = Math.min(255, Math.max(0, alpha));
        
        // Результат
        fadeOverlay.setColor((alpha << 24));

        // Завершаем показ заставки через 3000 мсек
        if (elapsedTime >= 3000.0F) {
            // This runs on every frame after 3000 ms, so finish() has to guard itself against a
            // repeated switch.
            finish();
        }
	}

    public final void onPress(UiBuilder renderer, float x, float y) {
        // Taps during the first second are ignored, so the fade-in cannot be skipped.
        if (elapsedTime > 1000) {
            finish();
        }
    }

    public final void onRelease(UiBuilder renderer, float x, float y) {

    }

    public final void onKeyUp(UiBuilder renderer, int key) {

    }

    /**
     * A key release follows the same rule as a tap: it ends the splash only after the first
     * second.
     */
    public final void onKeyDown(UiBuilder renderer, int key) {
        if (elapsedTime > 1000) {
            finish();
        }
    }

    /**
     * Back ends the splash at any moment, even during the first second, and always reports the
     * event as handled.
     */
    public final boolean onBack(UiBuilder renderer) {
        finish();
        return true;
    }
    
    /**
     * Завершить отображение заставки
     */
    private void finish() {
    	// Переключаемся на следующий экран только один раз
    	if (!finished) {
    		// The flag is set before the switch, so any later tap, key or timer call does nothing.
    		finished = true;

    		// Здесь происходит выбор режима при запуске
    		if (screenManager.getList().isEmpty()) {
				// Если нет ни одного профиля, то запускаем туториал
				GameState.putBoolean("event_tutorial_start", true);
				// The starting car index is stored together with the tutorial flag, before the
				// next screen is loaded.
				GameState.putInt("SELECTED_CAR_IDX_SHOP", 9);
				// The tutorial path creates the next screen through CarLotView, while the
				// profile path below creates it directly.
				screenManager.select(new CarLotView(null, screenManager).setNextScreen(MainScreen.class), false);
			} else{
                screenManager.select(new MainScreen(), false);
    		}
    	}
    }
}
