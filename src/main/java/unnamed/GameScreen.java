/*
 * Drives the game's main screen through an integer state and sub-state pair. paint draws an
 * animated loading ring or hands off to a BoardView. handleKey routes key codes to the board, to
 * an input Form, or to MenuController.showScreen with a target state and sub-state. Pointer
 * presses are turned into key codes by the board and then handled as keys. Outcome flags (won,
 * lost, first run, can continue, needs retry) choose which sub-screen follows startTimer or a back
 * action. Package-level static accessors let other classes read and set the private fields.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class GameScreen {
    /**
     * Language codes keyed by their number as a decimal string, "1" through "19"; lookups must
     * pass a String such as String.valueOf(n), since an Integer key would not match.
     */
    static final Hashtable LANGUAGES;
    private int state;
    private int subState;
    private int boardX;
    private int boardY;
    private int cellSize;
    private int boardSize;
    private MIDlet midlet;
    /**
     * Gets resume() at the end of showSelection, so setListener must have been called before that.
     */
    private Pausable listener;
    private int difficulty;
    private Vector listeners;
    private static GameScreen instance;
    private MenuController menus;
    private BoardView boardView;
    private int width;
    private int height;
    private boolean paused;
    private boolean firstRun;
    private int lastKey;
    /**
     * Loading percentage drawn in state 10; paint raises it by at most one per frame up to 99, and
     * nothing in this class lowers it.
     */
    protected static int progress;
    private Displayable previous;
    private GameSession game;
    private StatsTracker stats;
    /**
     * Start angles, in degrees, of the three loading rings; each state-10 paint adds 1, subtracts
     * 1 and adds 2 respectively, so the rings turn at different speeds and directions.
     */
    private int arcAngle1;
    private int arcAngle2;
    private int arcAngle3;
    /**
     * Filled by showSelection with the chosen offer's name under "VG" and its price under "VQ";
     * read through getValues.
     */
    private Hashtable values;
    private Form form;
    private Profile profile;
    private RpOffer selected;
    private boolean won;
    private boolean canContinue;
    private boolean needsRetry;
    private boolean ended;
    private boolean resultShown;
    private long startTime;
    private boolean lost;

	static {
        String[] sizes = {"s45", "s60", "s70", "s75"};

        LANGUAGES = new Hashtable();
        LANGUAGES.put(String.valueOf(1), "en");
        LANGUAGES.put(String.valueOf(2), "de");
        LANGUAGES.put(String.valueOf(3), "it");
        LANGUAGES.put(String.valueOf(4), "es");
        LANGUAGES.put(String.valueOf(5), "ar");
        LANGUAGES.put(String.valueOf(6), "fr");
        LANGUAGES.put(String.valueOf(7), "nl");
        LANGUAGES.put(String.valueOf(8), "pt");
        LANGUAGES.put(String.valueOf(9), "vi");
        LANGUAGES.put(String.valueOf(10), "id");
        LANGUAGES.put(String.valueOf(11), "ms");
        LANGUAGES.put(String.valueOf(12), "th");
        LANGUAGES.put(String.valueOf(13), "ru");
        LANGUAGES.put(String.valueOf(14), "pl");
        LANGUAGES.put(String.valueOf(15), "tr");
        LANGUAGES.put(String.valueOf(16), "ces");
        LANGUAGES.put(String.valueOf(17), "br");
        LANGUAGES.put(String.valueOf(19), "cs");
        LANGUAGES.put(String.valueOf(18), "ct");

        Font.getFont(0, 0, 0);
        progress = 0;
    }
    
    /**
     * Private so that instances come only from getInstance. readSize runs before the
     * MenuController is built and needs the MIDlet's Display to have a current Displayable
     * already, or it fails with a NullPointerException.
     */
    private GameScreen(MIDlet midlet, int difficulty) {
    	arcAngle1 = 0;
    	arcAngle2 = 50;
    	arcAngle3 = 80;
    	resultShown = false;
    	firstRun = true;
    	paused = false;

        this.midlet = midlet;
        this.difficulty = difficulty;

        listeners = new Vector();
        width = 0;
        height = 0;

        readSize();
        menus = new MenuController(this);
    }

    /**
     * Reads the size of whatever Displayable is current at call time; showSelection and startTimer
     * call it again so a changed display is picked up before the next screen.
     */
    private void readSize() {
        Display display = Display.getDisplay(midlet);
        Displayable current = display.getCurrent();
        width = current.getWidth();
        height = current.getHeight();
    }

    final int getWidth() {
        return width;
    }

    final int getHeight() {
        return height;
    }

    /**
     * Picks the index of the largest threshold the screen reaches: portrait screens test height
     * against 160, 200, 300, 480, landscape or square ones test width against 200, 300, 450, 600.
     * A 240x320 screen is portrait and 320 passes 300 but not 480, giving 2; a 320x240 screen
     * gives 1. Anything below the smallest threshold falls through to 0.
     */
    static int pickSizeIndex(int width, int height) {
        int i;
        if(height > width) {
            int a[] = {160, 200, 300, 480};
            for(i = a.length - 1; i >= 0; i--)
                if(height >= a[i])  {
                    return i;
                }
        } else {
            int b[] = {200, 300, 450, 600};
            for(i = b.length - 1; i >= 0; i--)
                if(width >= b[i]) {
                    return i;
                }
        }
        return 0;
    }


    final String[] getMenuLabels() {
        return menus.labels;
    }

    public static GameScreen getInstance(MIDlet midlet, int difficulty) {
        if(instance == null) {
            instance = new GameScreen(midlet, difficulty);
        }
        return instance;
    }

    public final void setListener(Pausable listener) {
        this.listener = listener;
    }

    public final void addListener(ValueListener listener) {
        listeners.addElement(listener);
    }

    /**
     * Returns null when the session has no standings. Otherwise pairs each record of the current
     * round with the standing found for its key, skips records without one, and builds an RpOffer
     * from the record's name and score, the standing's value and the round's label and info. The
     * array is sorted by ScoreComparator and may be empty.
     */
    public final RpOffer[] buildChoices() {
        if(game.getStandings() != null) {
            Enumeration enumeration = game.getRound().records();
            Vector items = new Vector();

            while(enumeration.hasMoreElements()) {
                Record target = (Record)enumeration.nextElement();
                Standing standing;
                if((standing = game.getStandings().find(target.getKey())) != null) {
                    items.addElement(new RpOffer(target.getName(), standing.getValue(), game.getRound()
                            .getLabel(), String.valueOf(target.getScore()), game.getRound().getInfo()));
                }
            }

            RpOffer choices[] = new RpOffer[items.size()];
            for(int i = 0; i < choices.length; i++) {
                choices[i] = (RpOffer)items.elementAt(i);
            }
            Sorting.sort(choices, new ScoreComparator());
            return choices;
        }

        return null;
    }

    /**
     * Remembers the offer, exposes its name and price to later screens through values, switches to
     * state 3, sub-state 25, then resumes the listener set by setListener.
     */
    public final void showSelection(RpOffer choice) {
        readSize();

        selected = choice;
        values = new Hashtable();
        values.put("VG", choice.getName());
        values.put("VQ", choice.getPrice());
        menus.showScreen(3, 25, 0, true);
        listener.resume();
    }

    /**
     * Records the start time and clears ended, then chooses the sub-screen of state 2 in this
     * priority: 29 while firstRun holds, else 23 if won, else 21 if lost, else 32. So a run that
     * is both won and lost shows 23.
     */
    public final void startTimer() {
        GameScreen screen = this;
        startTime = System.currentTimeMillis();
        screen.ended = false;
        if(screen.firstRun)  {
            screen.needsRetry = false;
        } else {
            screen.needsRetry = true;
        }
        screen.readSize();
        if(screen.firstRun) {
            screen.menus.showScreen(2, 29, 0, true);
            return;
        }
        if(screen.won) {
            screen.menus.showScreen(2, 23, 0, true);
            return;
        }
        if(screen.lost) {
            screen.menus.showScreen(2, 21, 0, true);
            return;
        } else {
            screen.menus.showScreen(2, 32, 0, true);
            return;
        }
    }



    /**
     * Builds a form with two text fields and a one-item check box group, shows it in place of the
     * current screen and routes its commands to the MenuController.
     */
    private void showInputForm() {
        Display display = Display.getDisplay(midlet);
        Form form = new Form("");
        // Constraint 1 is TextField.EMAILADDR and 65536 is TextField.PASSWORD, each field taking
        // at most 50 characters.
        form.append(new TextField(menus.labels[82], "", 50, 1));
        form.append(new TextField(menus.labels[26], "", 50, 65536));
        // Type 2 is Choice.MULTIPLE, so the single item is a check box, ticked by default.
        ChoiceGroup cg = new ChoiceGroup(null, 2);
        cg.append(menus.labels[84], null);
        cg.setSelectedIndex(0, true);
        form.append(cg);
        String send = menus.labels[83];
        String cancel = menus.labels[15];

        form.addCommand(new Command((new StringBuffer()).append(send).append("/").append(cancel).toString(), 4, 0));

        // The BACK command (type 3) uses one of two labels depending on whether the sub-state is
        // 23.
        if(subState == 23) {
            form.addCommand(new Command(menus.labels[97], 3, 1));
        } else {
            form.addCommand(new Command(menus.labels[101], 3, 1));
        }

        form.setCommandListener(menus);
        this.form = form;
        previous = display.getCurrent();
        display.setCurrent(form);
        // Runs after setCurrent, so sub-state 34 is set while the form is already showing.
        menus.showScreen(state, 34, 0, false);
    }

    /**
     * Every frame starts by filling the whole screen white, using the singleton's size; states
     * other than 10, 2, 3 and 4 draw nothing else.
     */
    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, instance.width, instance.height);

        switch(state) {
        case 10:
            // loading screen: three counter-rotating rings around a percentage
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);

            // Each ring is a square centred on the screen, since subtraction binds tighter than
            // the shift: on a 240-wide screen (240 - 100) >> 1 = 70, so the 100-pixel outer ring
            // spans 70 to 170 around 120.
            int outerX = width - 100 >> 1;
            int outerY = height - 100 >> 1;
            int middleX = width - 85 >> 1;
            int middleY = height - 85 >> 1;
            int innerX = width - 70 >> 1;
            int innerY = height - 70 >> 1;
            int centerX = width - 60 >> 1;
            int centerY = height - 60 >> 1;

            g.setColor(2, 85, 104);
            g.fillArc(outerX, outerY, 100, 100, arcAngle1, 90);
            g.fillArc(outerX, outerY, 100, 100, arcAngle1 + 180, 90);
            g.setColor(2, 203, 253);
            g.fillArc(middleX, middleY, 85, 85, arcAngle2, 90);
            g.fillArc(middleX, middleY, 85, 85, arcAngle2 + 180, 90);
            g.setColor(255, 145, 13);
            g.fillArc(innerX, innerY, 70, 70, arcAngle3, 90);
            g.fillArc(innerX, innerY, 70, 70, arcAngle3 + 180, 90);
            g.setColor(0xffffff);
            g.fillArc(centerX, centerY, 60, 60, 0, 360);
            g.setColor(0);
            g.setFont(Font.getDefaultFont());
            g.setStrokeStyle(0);
            // nextInt() % 5 is zero for about one value in five, negatives included, so progress
            // climbs slowly and stops at 99.
            Random random = new Random(System.currentTimeMillis());
            if((random.nextInt() % 5 == 0) && (progress < 99)) {
                progress++;
            }

            g.drawString((new StringBuffer()).append(progress).append(" %").toString(), centerX + 30, centerY + 20, 17);
            arcAngle1++;
            arcAngle2--;
            arcAngle3 += 2;
            return;

        // Entering state 2 marks ended; the board is drawn only for the listed sub-states, and
        // others leave a blank white screen.
        case 2:
            ended = true;
            switch(subState) {
            case 21:
            case 22:
            case 23:
            case 32:
            case 33:
            case 35:
            case 36:
            case 37:
            case 38:
            case 40:
                boardView.paint(g);
                break;
            }
            break;

        case 3:
        case 4:
            boardView.paint(g);
            break;
        }
    }

    /**
     * Dispatches on state, then sub-state, then key code; keys a sub-state does not list are
     * ignored. Codes 64 to 67 are forwarded to the board, though sub-state 22 and sub-states 27
     * and 28 forward only 64 and 65.
     */
    public final void handleKey(int key) {
        switch(state) {
        case 2:
        case 4:
            switch(subState) {
            case 22:
                switch(key) {
                case 69:
                    showInputForm();
                    break;
                case 70:
                    // Only state 2 can return to sub-state 23 here; in state 4 a won result goes
                    // on to the lost check and then to sub-state 32.
                    if(won && (state == 2)) {
                        menus.showScreen(2, 23, 0, true);
                    } else if(lost) {
                        menus.showScreen(state, 21, 0, false);
                    } else {
                        menus.showScreen(state, 32, 0, false);
                    }
                    break;
                case 64:
                case 65:
                    boardView.handleKey(key);
                    break;
                }
                break;

            case 23:
                switch(key) {
                case 69:
                    // The selected item's type chooses the action: 1 opens the input form, 0 and 2
                    // open the item's value unless it is empty, other types do nothing.
                    int action = boardView.getSelectedItem().getType();
                    switch(action) {
                    case 1:
                        showInputForm();
                        break;

                    case 0:
                    case 2:
                        boolean flag = boardView.getSelectedItem().getValue().equals("");
                        if(!flag) {
                            menus.openItem(boardView.getSelectedItem().getValue());
                        }
                        break;

                    default:
                        break;
                    }
                    break;

                case 70:
                    boardView.dispose();
                    menus.showScreen(1, 20, 0, false);
                    break;

                case 64:
                case 65:
                case 66:
                case 67:
                    boardView.handleKey(key);
                    break;
                }
                break;

            case 32:
                switch(key) {
                case 70:
                    menus.showScreen(state, 21, 0, true);
                    break;

                case 64:
                case 65:
                case 66:
                case 67:
                    boardView.handleKey(key);
                    break;
                }
                break;

            case 33:
                switch(key) {
                case 69:
                    // A last key of 101 reopens the input form; otherwise the same choice as
                    // onBack follows.
                    if(lastKey == 101) {
                        showInputForm();
                    } else {
                        if(firstRun && canContinue && !needsRetry) {
                            menus.showScreen(1, 20, 0, false);
                        } else {
                            menus.showScreen(state, 23, 0, true);
                        }
                    }
                    break;

                case 64:
                case 65:
                case 66:
                case 67:
                    boardView.handleKey(key);
                    break;
                }
                break;

            case 35:
                switch(key) {
                case 69:
                    menus.showScreen(state, 34, 0, false);
                    break;
                }
                break;

            case 36:
            case 37:
                switch(key) {
                case 69:
                    // Sub-state 38 comes first when MenuController.shouldContinue agrees;
                    // otherwise the first-run rule of onBack applies.
                    if(MenuController.shouldContinue(menus)) {
                        menus.showScreen(state, 38, 0, true);
                    } else if(canContinue && firstRun && !needsRetry) {
                        menus.showScreen(1, 20, 0, false);
                    } else {
                        menus.showScreen(state, 23, 0, true);
                    }
                    break;

                case 64:
                case 65:
                case 66:
                case 67:
                    boardView.handleKey(key);
                    break;
                }
                break;

            case 38:
                switch(key) {
                case 69:
                    menus.showScreen(state, 39, 0, false);
                    break;

                case 70:
                    // Unlike sub-states 33, 36 and 37, this shortcut to state 1 also requires
                    // state 2.
                    if((state == 2) && firstRun && canContinue && !needsRetry) {
                        menus.showScreen(1, 20, 0, false);
                    } else {
                        menus.showScreen(state, 23, 0, true);
                    }
                    break;
                }
                break;
            }
            break;

        case 3:
            switch(subState) {
            // In state 3, key 69 leaves sub-states 27 and 28 for state 1, sub-state 20 without
            // disposing the board, while sub-state 25 disposes it on 70 and moves to sub-state 26
            // on 69.
            case 27:
            case 28:
                switch(key) {
                case 69:
                    menus.showScreen(1, 20, 0, false);
                    break;

                case 64:
                case 65:
                    boardView.handleKey(key);
                    break;
                }
                break;

            case 25:
                switch(key) {
                case 70:
                    boardView.dispose();
                    menus.showScreen(1, 20, 0, false);
                    break;

                case 69:
                    menus.showScreen(3, 26, 0, false);
                    break;

                case 64:
                case 65:
                case 66:
                case 67:
                    boardView.handleKey(key);
                    break;
                }
                break;
            }
            break;
        }
    }

    /**
     * The board sees the press first, then keyAt maps the point to a key code that goes through
     * handleKey, so a tap acts like the key of the area it hit.
     */
    public final void handlePress(int x, int y) {
        switch(state) {
        case 2:
        case 3:
        case 4:
            boardView.pointerPressed(x, y);
            handleKey(boardView.keyAt(x, y));
            break;
        }
    }

    public final void handleDrag(int x, int y) {
        switch(state) {
        case 2:
        case 3:
        case 4:
            boardView.pointerDragged(x, y);
            break;
        }
    }

    public final void handleRelease(int x, int y) {
        switch(state) {
        case 2:
        case 3:
        case 4:
            boardView.pointerReleased(x, y);
            break;
        }
    }

	/**
	 * The static accessors below let other classes read and set this object's private fields; each
	 * setter returns the value it stored.
	 */
	static int setState(GameScreen gameScreen, int state1) {
		gameScreen.state = state1;
		return state1;
	}

	static int setSubState(GameScreen gameScreen, int subState1) {
		gameScreen.subState = subState1;
		return subState1;
	}

	static GameSession setGame(GameScreen gameScreen, GameSession game1) {
		gameScreen.game = game1;
		return game1;
	}

	static StatsTracker setStats(GameScreen gameScreen, StatsTracker stats1) {
		gameScreen.stats = stats1;
		return stats1;
	}

	static Profile setProfile(GameScreen gameScreen, Profile profile1) {
		gameScreen.profile = profile1;
		return profile1;
	}

	static Profile getProfile(GameScreen gameScreen) {
		return gameScreen.profile;
	}

	static boolean markCanContinue(GameScreen gameScreen) {
		gameScreen.canContinue = true;
		return true;
	}

	static boolean setLost(GameScreen gameScreen, boolean moveState) {
		gameScreen.lost = moveState;
		return moveState;
	}

	static BoardView setBoardView(GameScreen gameScreen, BoardView boardView1) {
		gameScreen.boardView = boardView1;
		return boardView1;
	}

	static StatsTracker getStats(GameScreen gameScreen) {
		return gameScreen.stats;
	}

	static int getDifficulty(GameScreen gameScreen) {
		return gameScreen.difficulty;
	}

	static int setLastKey(GameScreen gameScreen, int lastKey1) {
		gameScreen.lastKey = lastKey1;
		return lastKey1;
	}

	static GameSession getGame(GameScreen gameScreen) {
		return gameScreen.game;
	}

	static int getState(GameScreen gameScreen) {
		return gameScreen.state;
	}

	static int getSubState(GameScreen gameScreen) {
		return gameScreen.subState;
	}

	static MenuController getMenus(GameScreen gameScreen) {
		return gameScreen.menus;
	}

	static Vector getListeners(GameScreen gameScreen) {
		return gameScreen.listeners;
	}

	static Form getForm(GameScreen gameScreen) {
		return gameScreen.form;
	}

	static MIDlet getMidlet(GameScreen gameScreen) {
		return gameScreen.midlet;
	}

	static Displayable getPrevious(GameScreen gameScreen) {
		return gameScreen.previous;
	}

	static BoardView getBoardView(GameScreen gameScreen) {
		return gameScreen.boardView;
	}

	static Pausable getListener(GameScreen gameScreen) {
		return gameScreen.listener;
	}

	static long getStartTime(GameScreen gameScreen) {
		return gameScreen.startTime;
	}

	static RpOffer getSelected(GameScreen gameScreen) {
		return gameScreen.selected;
	}

	static Displayable setPrevious(GameScreen gameScreen, Displayable previous1) {
		gameScreen.previous = previous1;
		return previous1;
	}

	static Hashtable getValues(GameScreen gameScreen) {
		return gameScreen.values;
	}

	static Form setForm(GameScreen gameScreen, Form form1) {
		gameScreen.form = form1;
		return form1;
	}

	/**
	 * Same rule as key 69 in sub-state 33: 101 as last key reopens the form; a first run that can
	 * continue and needs no retry goes to state 1, sub-state 20; anything else shows sub-state 23
	 * with the current state.
	 */
	static void onBack(GameScreen _this) {
		if(_this.lastKey == 101) {
            _this.showInputForm();
        } else {
            if(_this.firstRun && _this.canContinue && !_this.needsRetry) {
                _this.menus.showScreen(1, 20, 0, false);
            } else {
            	_this.menus.showScreen(_this.state, 23, 0, true);
            }
        }
	}

	static boolean isWon(GameScreen gameScreen) {
		return gameScreen.won;
	}

	static boolean isLost(GameScreen gameScreen) {
		return gameScreen.lost;
	}

	static boolean isFirstRun(GameScreen gameScreen) {
		return gameScreen.firstRun;
	}

	static boolean clearFirstRun(GameScreen gameScreen) {
		gameScreen.firstRun = false;
		return false;
	}

	static boolean isEnded(GameScreen gameScreen) {
		return gameScreen.ended;
	}

	static boolean clearResultShown(GameScreen gameScreen) {
		gameScreen.resultShown = false;
		return false;
	}

	static boolean markWon(GameScreen gameScreen) {
		gameScreen.won = true;
		return true;
	}

	static boolean isCanContinue(GameScreen gameScreen) {
		return gameScreen.canContinue;
	}

	static boolean isNeedsRetry(GameScreen gameScreen) {
		return gameScreen.needsRetry;
	}

	static int setBoardX(GameScreen gameScreen, int x) {
		gameScreen.boardX = x;
		return x;
	}

	/**
	 * Stores y into boardSize, which getBoardY reads back; likewise setBoardSize stores into
	 * boardY, which getBoardSize reads, so each setter pairs with its same-named getter.
	 */
	static int setBoardY(GameScreen gameScreen, int y) {
		gameScreen.boardSize = y;
		return y;
	}

	static int setCellSize(GameScreen gameScreen, int cellSize1) {
		gameScreen.cellSize = cellSize1;
		return cellSize1;
	}

	static int setBoardSize(GameScreen gameScreen, int boardSize1) {
		gameScreen.boardY = boardSize1;
		return boardSize1;
	}

	static int getBoardX(GameScreen gameScreen) {
		return gameScreen.boardX;
	}

	static int getBoardY(GameScreen gameScreen) {
		return gameScreen.boardSize;
	}

	static int getCellSize(GameScreen gameScreen) {
		return gameScreen.cellSize;
	}

	static int getBoardSize(GameScreen gameScreen) {
		return gameScreen.boardY;
	}

	static int getLastKey(GameScreen gameScreen) {
		return gameScreen.lastKey;
	}

	static boolean isEmail(String s) {
        boolean atSign = false;
        boolean dotAfterAt = false;
        for(int i = 0; i < s.length(); i++) {
            if((s.charAt(i) < '-' || s.charAt(i) > '9') && (s.charAt(i) < '^' || s.charAt(i) > '~') && (s.charAt(i) < '?' || s.charAt(i) > 'Z') && (s.charAt(i) < '*' || s.charAt(i) > '+') && (s.charAt(i) < '#' || s.charAt(i) > '\'') && s.charAt(i) != '=' && s.charAt(i) != '!') {
                return false;
            }
            if(s.charAt(i) == '@') {
                if(atSign) {
                    return false;
                }
                atSign = true;
            } else
            if(atSign && s.charAt(i) == '.') {
                dotAfterAt = true;
            }
        }

        return atSign & dotAfterAt;
    }

    /**
     * True only for a non-null string with at least one character.
     */
    static boolean isNotEmpty(String s) {
        return s != null && (s == null || s.length() != 0);
    }
}
