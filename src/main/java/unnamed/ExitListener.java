package unnamed;

import com.telrilin.DragRacing.menus.MainMenu;

/**
 * The OK button of the quit dialog: saves the game and closes the MIDlet.
 */
final class ExitListener implements Visitor
{
	private RacingView view;

	public ExitListener(RacingView view)
	{
		this.view = view;
	}

	public final void visit(UiBuilder ui, Object source)
	{
		// Saving runs first, because destroyApp and notifyDestroyed end the MIDlet.
		view.saveAll();
		MainMenu.instance.destroyApp(true);
		MainMenu.instance.notifyDestroyed();
	}
}
