/*
 * Runs the game's single canvas and owns the player's money, rp, stats, owned cars and tuning
 * presets. It loads them from local records at start-up and writes them back through saveAll after
 * each change. Input and painting go to a GameEngine that shows one ScreenListener at a time, or
 * to a GameScreen while the purchase flow is active (inGame). Network work runs on short-lived
 * threads through a one-slot handoff: startTask posts a task code and run consumes it. Car models
 * come from a bundled binary file parsed into carList, with carOffsets indexing it for lookups
 * past that list. Static helpers reach the live object through instance, so they need the
 * constructor to have run first.
 */
package unnamed;

import com.telrilin.DragRacing.menus.MainMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main racing canvas.
 */
public final class RacingView extends BufferedCanvas
        implements GameView, ValueListener, GameScene,
        Runnable, Pausable
{
    // primary currency
    private int money = 20_000;
    // score points
    private int rp = 25;

    /**
     * Track length that sends a race time to bestTimeFirst in addRaceResult and marks a record as
     * quarter-mile in saveBestRace.
     */
    private final static int QUARTER_MILE = RaceDistance.QUARTER_MILE;

    //User stats
    private int raceCount = 0;
    public int winCount = 0;
    private int buyCount = 0;
    private int upgradeCount = 0;
    private int rpEarned = 0;
    private int moneyEarned = 0;
    private int perfectShifts = 0;
    private int totalDistance = 0;
    /**
     * NaN marks "no time yet". Any comparison with NaN is false, so addRaceResult checks for it
     * explicitly before keeping the lower time.
     */
    private float bestTimeFirst = Float.NaN;
    private float bestTimeSecond = Float.NaN;

    /**
     * Id of the selected owned car. -1 matches no car, so getSelectedCar falls back to the first
     * owned car.
     */
    private int selectedCarId = -1;
    /**
     * Owned cars, read both as Car and as CarTuning. Ids stay distinct because buyCar takes the
     * lowest free id.
     */
    private java.util.Vector cars = new java.util.Vector();
    /**
     * Tuning presets that refer to cars by carId; sellCar removes a sold car's presets together
     * with the car.
     */
    private java.util.Vector presets = new java.util.Vector();
    //Cached
    private java.util.Hashtable raceData = new java.util.Hashtable();
    /**
     * Raw presets.dat bytes, held only while loadPresets parses them.
     */
    private byte[] presetsBytes;
    //Fields for infrastracture
    private ScreenListener currentScreen;
    private GameEngine display;
    public static RacingView instance;
    public static String serverCode = "EE";
    private static java.lang.String password = null;
    private static java.lang.String userId = null;
    private static java.lang.String userName = "";

    /**
     * Eleven slots, all filled at registration; saveGame and loadGame store only the first ten.
     */
    private static int[] proLeagueResults = new int[11];

    /**
     * saveStringA and saveStringB: written as empty strings when null and read back as null when
     * empty, so null round-trips through the save.
     */
    private static String saveStringA = null;
    private static String saveStringB = null;
    public static CareerProgress carStore = new CareerProgress();
    /**
     * Set on the first switch to MainScreen, so that payment setup is started once per instance.
     */
    private boolean hasEntered = false;
    /**
     * pendingScreen, showLoadingScreen and delay are set by select and consumed by activateScreen.
     */
    private ScreenListener pendingScreen;
    private boolean showLoadingScreen;
    private int delay;
    /**
     * Byte offset of each car inside carBin, filled lazily by getTileAt. Zero means unknown, which
     * cannot clash with a real offset because the first car starts after the four-byte header.
     */
    private int[] carOffsets = null;
    /**
     * One Car template per model, built once by getLayers and searched by tier in loadCarModel.
     */
    private java.util.Vector cachedCars;
    private java.util.Vector carList = new java.util.Vector();
    private byte[] carBin;
    /**
     * Brand names in order of first appearance in the car file, filled by loadCarBin.
     */
    public static java.util.Vector brandNames = new java.util.Vector();

    /**
     * Arguments for TASK_REGISTER_USER, kept in fields because run takes no parameters.
     */
    private String pendingName;
    private String pendingLanguage;
    private boolean showNameMessage;

    /**
     * Arguments for TASK_SUBMIT_BATTLE, set by submitRaceResult before it posts the task.
     */
    private int taskLevel;
    private int taskDistance;
    private int taskTimeMs;
    private byte[] taskRace;
    
    /**
     * True from renderFrame's repaint request until paint finishes; renderFrame spins on it.
     */
    private boolean repainting;
    /**
     * Counts frames down to the next forced garbage collection.
     */
    private int frameCounter;
    /**
     * One-slot task mailbox where 0 means empty: startTask waits for 0 before posting, and run
     * copies the code and clears it.
     */
    private int task = 0;
    private GameScreen game;
    /**
     * When true, paint and all input handlers delegate to game instead of the engine.
     */
    private boolean inGame;
    /**
     * Offer whose quantity onValue credits as rp once the payment reports success.
     */
    private RpOffer pendingPurchase;

    private static final int TASK_SUBMIT_BATTLE = 1;
    private static final int TASK_LOAD_RECORDS = 2;
    private static final int TASK_LOGIN = 3;
    private static final int TASK_REGISTER_USER = 4;
    private static final int TASK_SAVE_RACES = 5;
    private static final int TASK_INITIALIZE_SECURE_PAYMENT = 6;

    private static Class mainScreenClass;
    private static Class raceSessionClass;

    /**
     * Start-up order matters: car data must be loaded before the save game and car stats, because
     * loadGame and loadCarStats look cars up by model and id.
     */
    public RacingView()
    {
        RacingView.instance = this;
        UnitFormatter.initUnits();

        try
        {
            // A failure here leaves carList empty or partial; later model lookups then fall back
            // to parsing carBin in getTileAt.
            loadCarBin();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        VersionChecker.startCheck();

        loadPresets();

        try
        {
            // Career progress comes from VersionChecker. A failure is printed and leaves carStore
            // as it was constructed.
            byte[] dataBuff = VersionChecker.loadCareerData();
            ByteArrayInputStream bais = new ByteArrayInputStream(dataBuff);
            DataInputStream dis = new DataInputStream(bais);
            carStore.load(dis);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // With no save record the field defaults stay: 20000 money, 25 rp and no owned cars.
        byte[] save = ResourceUtil.loadRecord("save15.dat");
        if(save != null)
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(save);
            try
            {
                this.loadGame(bais);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                try
                {
                    bais.close();
                }
                catch (IOException ex)
                {
                }
            }
        }

        // Runs after loadGame, because loadCarStats applies upgrades only to cars already owned.
        this.loadCarStats();

        boolean newUserName = GameState.getBooleanOr("newUserName", false);
        // If an earlier registration succeeded and a name is known, credentials come from
        // GameState. Otherwise the player is registered again in the background, keeping the saved
        // name or generating one.
        if(newUserName && userName != null && !userName.equals(""))
        {
            userId = GameState.getString("userID");
            password = GameState.getString("password");
        }
        else
        {
            if(userName != null && userName.length() > 0)
            {
                this.registerUser(userName, serverCode, false);
            }
            else
            {
                // nextDouble lies in [0, 1), so the suffix runs from 1000 to 9999; for example 0.5
                // gives "Racer5500".
                String name = "Racer" + (int)(1000.0 + new Random().nextDouble() * 9000.0);
                this.registerUser(name, serverCode, false);
            }
        }

        try
        {
            byte[] elements = ResourceUtil.loadRecord("races.dat");

            raceData.clear();
            if(elements != null)
            {
                raceData = RacingView.readRaceRecords(elements);
            }

            // Until this flag is set, the loaded race records are discarded and the empty table is
            // saved and uploaded once. The flag is then set, so later starts keep races.dat.
            boolean bestRaceDataFixed = GameState.getBooleanOr("bestRaceDataFixed", false);
            if(!bestRaceDataFixed)
            {
                raceData = new Hashtable();

                startTask(RacingView.TASK_SAVE_RACES);
                GameState.putBoolean("bestRaceDataFixed", true);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // A failed upload in an earlier session leaves this flag true, so the save task retries it
        // here.
        if(GameState.getBoolean("needToSendRaceDataToServer"))
        {
            startTask(RacingView.TASK_SAVE_RACES);
        }

        try
        {
            // Set upgrades
            int maxLevel = 0;
            CarModel car;
            for (java.util.Enumeration list = this.cars.elements(); list.hasMoreElements();)
            {
                CarTuning elem = (CarTuning) list.nextElement();
                // getTileAt always returns a fresh model, either a copy or a new parse, so setting
                // its levels leaves carList untouched.
                car = getTileAt(elem.tier);
                car.setLevels(elem.toStatArray());
                int curLevel = car.getTierFromPower();
                if(curLevel > maxLevel)
                {
                    maxLevel = curLevel;
                }
            }
            MainMenu.mUserData.put("maxLevel", "" + maxLevel);
        }
        catch (Exception ex1)
        {
            ex1.printStackTrace();
        }

        // startTask blocks until the previous task has been picked up, so the tasks posted during
        // start-up begin one after another.
        startTask(RacingView.TASK_LOAD_RECORDS);

        if(this.display == null)
        {
            // The engine drives ticks and drawing through this object as its scene; the splash
            // screen is the first one selected.
            this.display = new GameEngine(RacingView.instance, this.width, this.height);
            this.display.setScene(this);
            this.display.setBackgroundColor(0xFF888888);
            this.display.startThread();
            select(new SplashScreen(), false);
        }
        else
        {
            this.display.resume();
        }

        // After the engine exists, since the login task tells the player of grants through it.
        this.startTask(RacingView.TASK_LOGIN);
    }
    
    /**
     * Records the tiers of all owned cars with Achievement, then shows each completed achievement
     * and credits its reward. It clears achievement progress at the end. It returns at once when
     * Achievement.getValue(15) is above zero. Each reward passes through addRp, so every
     * completion triggers a full saveAll.
     */
    public static void updateAchievements()
    {
        float maxPropulsion = Achievement.getValue(15);
        if (maxPropulsion > 0f)
        {
            return;
        }

        int[] types = new int[RacingView.instance.cars.size()];
        for (int i = 0; i < types.length; i++)
        {
            Car car = ((Car)RacingView.instance.cars.elementAt(i));
            types[i] = car.tier;
        }
        Achievement.recordCarTypes(types);

        java.util.Vector completd = Achievement.getCompletedAchievements();
        for (int i = 0; i < completd.size(); i++)
        {
            Achievement m = (Achievement)completd.elementAt(i);
            RacingView.instance.showUnlockMessage(m.header, m.reward);
        }

        Achievement.resetProgress();
    }
    
    /**
     * Builds the localized unlock text from the header and the reward value and shows it for two
     * seconds. It then credits the value to rp, which saves.
     */
    private void showUnlockMessage(String header, int value)
    {
        showMessage(
                StringFormatter.getInstance()
                    .start(ResourceUtil.getString("TXT_ACHIEVEMENT_UNLOCKED"))
                    .addString(header)
                    .addInt(value) 
                    .toString()
                );
        addRp(value);
    }
    
    /**
     * Appends a random number from 0 to 999999 to the stored password string and stores the result
     * in GameState.
     */
    public static void randomizePassword()
    {
        password += new SecureRandom().nextInt(1000000);
        
        GameState.putString("password", password);
    }

    /**
     * Returns the owned car whose carId equals selectedCarId. If none matches, it selects the
     * first owned car and returns that; it returns null only when no car is owned.
     */
    public final Car getSelectedCar()
    {
        Car car;
        for(int i = 0; i < this.cars.size(); i++)
        {
            car = (Car) this.cars.elementAt(i);
            if(car.carId == this.selectedCarId)
            {
                return car;
            }
        }
        if(!this.cars.isEmpty())
        {
            car = (Car) this.cars.elementAt(0);
            this.selectedCarId = car.carId;
            return car;
        }
        return null;
    }

    public final void touchDown(float x, float y)
    {
        // An open dialog takes touch and key input ahead of the current screen, and the screen
        // then sees nothing.
        if(display != null && display.getDialog() != null)
        {
            display.getDialog().handlePress(display, x, y);
            return;
        }
        this.currentScreen.onPress(display, x, y);
    }

    public final void touchUp(float x, float y)
    {
        if(display != null && display.getDialog() != null)
        {
            display.getDialog().handleTouch(display, x, y);
            return;
        }
        this.currentScreen.onRelease(display, x, y);
    }

    public final void keyDown(int keyCode)
    {
        if(display != null && display.getDialog() != null)
        {
            display.getDialog().handleKey(display, keyCode);
            return;
        }
        this.currentScreen.onKeyUp(display, keyCode);
    }

    public final void keyUp(int keyCode)
    {
        this.currentScreen.onKeyDown(display, keyCode);
    }

    public final void tick(long currentTimeMillis)
    {
        // Ticks start reaching a screen only after activateScreen has set currentScreen.
        if(currentScreen != null)
        {
            this.currentScreen.onTick(display, currentTimeMillis);
        }
    }

    public final void showNotify()
    {
        this.display.resume();
    }

    public final void hideNotify()
    {
        this.display.pause();
    }

    /**
     * Save layout read back by loadGame in the same order: money, rp, selected car id as one byte,
     * eight stat ints, two best-time floats, a spare byte, a one-byte car count, the cars, then
     * the name, ten pro-league results, the user id and two optional strings. Any change here must be
     * mirrored there.
     */
    private void saveGame() throws IOException
    {
        ByteArrayOutputStream boutputstream = new ByteArrayOutputStream(4096);
        DataOutputStream doutputstream = new DataOutputStream(boutputstream);
        doutputstream.writeInt(money);
        doutputstream.writeInt(rp);
        // writeByte keeps the low eight bits and loadGame reads them back signed, so only ids from
        // -128 to 127 return unchanged; 200 would come back as -56.
        doutputstream.writeByte(selectedCarId);
        doutputstream.writeInt(this.raceCount);
        doutputstream.writeInt(this.winCount);
        doutputstream.writeInt(this.buyCount);
        doutputstream.writeInt(this.upgradeCount);
        doutputstream.writeInt(this.rpEarned);
        doutputstream.writeInt(this.moneyEarned);
        doutputstream.writeInt(this.perfectShifts);
        doutputstream.writeInt(this.totalDistance);
        doutputstream.writeFloat(this.bestTimeFirst);
        doutputstream.writeFloat(this.bestTimeSecond);
        doutputstream.writeByte(-1);
        // The count is also read back as a signed byte, so it round-trips for up to 127 cars.
        doutputstream.write((byte)cars.size());
        Car car;
        for(int i = 0; i < cars.size(); i++)
        {
            car = (Car) cars.elementAt(i);

            car.writeCar(doutputstream);
        }
        doutputstream.writeUTF(userName);
        // Only the first ten of the eleven pro-league slots are written.
        for (int i = 0; i < 10; i++)
        {
            doutputstream.writeInt(proLeagueResults[i]);
        }
        // A missing or non-numeric user id is stored as -1; loadGame reads this int and discards
        // it.
        if(userId == null) {
            doutputstream.writeInt(-1);
        } else {
            try {
                doutputstream.writeInt(Integer.parseInt(userId));
            } catch (NumberFormatException ex) {
                doutputstream.writeInt(-1);
            }
        }
        writeString(doutputstream, saveStringA);
        writeString(doutputstream, saveStringB);
        doutputstream.close();
        byte abyte0[] = boutputstream.toByteArray();
        // Replaces the whole save record, then saves GameState as well.
        ResourceUtil.saveRecord("save15.dat", abyte0);
        GameState.save();
    }

    /**
     * Writes null as the empty string. readString maps the empty string back to null, so a real
     * empty string also comes back as null.
     */
    private static void writeString(DataOutputStream doutputstream, String s) throws IOException
    {
        if(s == null)
        {
            doutputstream.writeUTF("");
            return;
        }
        else
        {
            doutputstream.writeUTF(s);
            return;
        }
    }
    
    /**
     * Reads exactly the layout saveGame writes. The fields after the car list are read only while
     * bytes remain, so a shorter save without them still loads with defaults.
     */
    private void loadGame(ByteArrayInputStream stream) throws IOException
    {
        DataInputStream datainputstream = new DataInputStream(stream);
        money = datainputstream.readInt();
        rp = datainputstream.readInt();

        this.selectedCarId = datainputstream.readByte();
        
        this.raceCount = datainputstream.readInt();
        this.winCount = datainputstream.readInt();
        this.buyCount = datainputstream.readInt();
        this.upgradeCount = datainputstream.readInt();
        this.rpEarned = datainputstream.readInt();
        this.moneyEarned = datainputstream.readInt();
        this.perfectShifts = datainputstream.readInt();
        this.totalDistance = datainputstream.readInt();
        this.bestTimeFirst = datainputstream.readFloat();
        this.bestTimeSecond = datainputstream.readFloat();

        datainputstream.readByte();
        byte cnt = datainputstream.readByte();
        Car car;
        // Clears the owned cars first, so the save replaces them instead of adding to them.
        cars.removeAllElements();
        for(int i = 0; i < cnt; i++)
        {
            car = new Car();
            car.readCar(datainputstream);
            cars.addElement(car);
        }

        // Looks up every owned model once; for a model not yet indexed this fills carOffsets as a
        // side effect.
        for (int i = 0; i < cars.size(); i++)
        {
            ((Car)this.cars.elementAt(i)).resolve(this);
        }

        // optional name and pro-league results
        if(datainputstream.available() > 0)
        {
            // The saved name is taken only when userName is still empty at this point.
            String savedName = datainputstream.readUTF();

            if(userName.length() == 0)
            {
                userName = savedName;
            }

            for (int i = 0; i < 10; i++)
            {
                proLeagueResults[i] = datainputstream.readInt();
            }
        }

        if(datainputstream.available() > 0)
        {
            // The stored user id is skipped; userId is set from GameState or by registration
            // instead.
            datainputstream.readInt();
        }

        if(datainputstream.available() > 0)
        {
            saveStringA = readString(datainputstream);
            saveStringB = readString(datainputstream);
        }

        // A name starting with "Error" is cleared along with userId. The constructor then sees an
        // empty name and registers a new user.
        if(userName != null && userName.startsWith("Error"))
        {
            userName = "";
            userId = null; //Force recreate user
        }
    }

    private static String readString(DataInputStream datainputstream) throws IOException
    {
        String result = datainputstream.readUTF();
        if(result.length() == 0)
        {
            return null;
        }
        return result;
    }

    /**
     * Parses presets.dat: an int count, then for each preset a stage byte, a carId byte and the
     * CarTuning payload, the layout saveAll writes. A missing record leaves presets empty, and a
     * read error keeps the presets parsed before it. Each preset whose car is owned at this point
     * marks that car as selected.
     */
    private void loadPresets()
    {
        presetsBytes = ResourceUtil.loadRecord("presets.dat");
        
        if(presetsBytes != null)
        {
            try
            {
                int j;
                ByteArrayInputStream bais = new ByteArrayInputStream(presetsBytes);
                DataInputStream dataInputStream = new DataInputStream(bais);
                j = dataInputStream.readInt();
                CarTuning preset;
                Car car;
                for(int i = 0; i < j; i++)
                {
                    preset = new CarTuning();
                    preset.stage = dataInputStream.readByte();
                    preset.carId = dataInputStream.readByte();
                    preset.readFrom(dataInputStream);
                    presets.addElement(preset);
                    car = getCar(preset.carId);
                    if(car != null)
                    {
                        car.selected = true;
                    }
                }
                // The bytes are dropped once parsed; only the preset objects are kept.
                presetsBytes = null; //keep small
            }
            catch(Exception ex)
            {
                System.out.println("Exception: loadPresets() ->" + ex.toString());
            }
        }
    }
    
    /**
     * Layout: an int count, then for each car an int car id and three upgrade floats.
     * loadCarStats reads it back by car id.
     */
    private void saveCarStats()
    {
        ByteArrayOutputStream boutputstream = new ByteArrayOutputStream(2048);
        DataOutputStream doutputstream = new DataOutputStream(boutputstream);
        try
        {
            doutputstream.writeInt(cars.size());

            Car car;
            for(int i = 0; i < cars.size(); i++)
            {
                car = (Car)cars.elementAt(i);
                doutputstream.writeInt(car.carId);
                // Stores the three upgrade components as floats in x, y, z order, the order
                // loadCarStats reads.
                Vector3 upgrades = car.getUpgrades();
                doutputstream.writeFloat(upgrades.xComponent);
                doutputstream.writeFloat(upgrades.yComponent);
                doutputstream.writeFloat(upgrades.zComponent);
            }
            
            boutputstream.close();
            ResourceUtil.saveRecord("carstats15v2.dat", boutputstream.toByteArray());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Prefers carstats15v2.dat and applies entries by car id; entries for ids not owned are read
     * and dropped. The older carstats15.dat is read only when the newer record is missing. It
     * holds 96 fixed entries of eight floats indexed by car id, where the first three are the
     * upgrades and the other five are skipped. A read error stops parsing and keeps the entries
     * already applied.
     */
    private void loadCarStats()
    {
        try
        {
            byte[] carStats = ResourceUtil.loadRecord("carstats15v2.dat");
            if(carStats != null)
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(carStats);
                DataInputStream dataInputStream = new DataInputStream(bais);
                int size = dataInputStream.readInt();
                for (int i = 0; i < size; i++)
                {
                    int id = dataInputStream.readInt();
                    Car car = getCar(id);
                    Vector3 upgrades = new Vector3();
                    upgrades.xComponent = dataInputStream.readFloat();
                    upgrades.yComponent = dataInputStream.readFloat();
                    upgrades.zComponent = dataInputStream.readFloat();
                    if(car != null)
                    {
                        car.setUpgrades(upgrades);
                    }
                }
                return;
            }

            byte[] carStats2 = ResourceUtil.loadRecord("carstats15.dat");
            if(carStats2 != null)
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(carStats2);
                DataInputStream dataInputStream = new DataInputStream(bais);
                int size = 96;
                for (int i = 0; i < size; i++)
                {
                    Vector3 upgrades = new Vector3();
                    upgrades.xComponent = dataInputStream.readFloat();
                    upgrades.yComponent = dataInputStream.readFloat();
                    upgrades.zComponent = dataInputStream.readFloat();
                    Car car = getCar(i);
                    if(car != null)
                    {
                        car.setUpgrades(upgrades);
                    }
                    for (int j = 0; j < 5; j++)
                    {
                        dataInputStream.readFloat();
                    }
                }
                return;
            }

        }
        catch (Exception ex)
        {
            System.out.println("Exception: loadCarStats()" + ex.toString());
        }
    }

    /**
     * Records the screen to show and asks the engine for a scene reset; activateScreen completes
     * the switch with a 700 ms loading delay. showLoadingScreen takes the value of
     * ignoreLaunchPause. Exceptions are swallowed, so a failed request leaves the current screen
     * in place.
     */
    public final void select(ScreenListener screenlistener, boolean ignoreLaunchPause)
    {
        // The class handles are cached in static fields. Entering the main screen for the first
        // time starts payment setup exactly once per instance.
        if(screenlistener.getClass().equals(RacingView.mainScreenClass == null ? (RacingView.mainScreenClass = MainScreen.class) : RacingView.mainScreenClass))
        {
            if(!hasEntered)
            {
                hasEntered = true;
                startTask(RacingView.TASK_INITIALIZE_SECURE_PAYMENT);
            }
        }
        // The race session always forces ignoreLaunchPause on.
        if(screenlistener.getClass().equals(RacingView.raceSessionClass == null ? (RacingView.raceSessionClass = RaceSession.class) : RacingView.raceSessionClass))
        {
            ignoreLaunchPause = true;
        }
        try
        {
            pendingScreen = screenlistener;
            showLoadingScreen = ignoreLaunchPause;
            delay = 700;
            display.requestSceneReset();
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Completes the switch requested by select: it frees engine resources, lets the new screen set
     * itself up, starts the loading phase, and only then makes it current. Input therefore keeps
     * reaching the old screen during onShow. An exception from onShow is printed and the screen
     * still becomes current.
     */
    public final void activateScreen()
    {
        display.recycle();
        try
        {
            this.pendingScreen.onShow(display, this);
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
        }
        display.startLoading(showLoadingScreen, delay);
        currentScreen = pendingScreen;
    }

    /**
     * Handles the back or soft key. It returns true only on MainScreen, with no loading and no
     * dialog, when that screen's onBack returns false. Otherwise a cancelable dialog is closed,
     * another screen may consume the press through onBack, or the game returns to MainScreen; each
     * of these returns false.
     */
    private boolean canQuit()
    {
        try
        {
            if(display != null && display.isLoading())
            {
                return false;
            }
            if(display != null && display.getDialog() != null)
            {
                if(display.getDialog().isCancelable())
                {
                    display.closeDialog();
                }
            }
            else if(currentScreen instanceof MainScreen)
            {
                boolean canBack = currentScreen.onBack(display);
                if(!canBack)
                {
                    return true;
                }
            }
            else
            {
                if(display != null && currentScreen.onBack(display))
                {
                    return false;
                }
                select(new MainScreen(), false);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Calls Achievement.recordFirstEvent when the owned cars include at least one of tier 35 and
     * at least one of tier 42.
     */
    public static void checkCombo()
    {
        int type35 = 0;
        int type42 = 0;
        for (int i = 0; i < RacingView.instance.cars.size(); i++)
        {
            Car elementAt = (Car)RacingView.instance.cars.elementAt(i);
            if(elementAt.tier == 35)
            {
                type35 = 1;
            }
            else if(elementAt.tier == 42)
            {
                type42 = 1;
            }
        }
        if(type35 != 0 && type42 != 0)
        {
            Achievement.recordFirstEvent();
        }
    }
    
    /**
     * Buys a copy of model params: it adds a car with the lowest free id and deducts both
     * currencies without checking the balance. Rewards for achievements completed by the purchase
     * are credited by showUnlockMessage. Any exception returns null after the side effects that
     * already ran.
     */
    public final Car buyCar(CarModel params, int count, int score)
    {
        try
        {
            int id = params.getCarId();
            CarModel car2 = getTileAt(id);
            // The new car gets the lowest id not in use; with owned ids 0, 1 and 3 it gets 2.
            Car car = new Car(car2, nextFreeCarId(0));
            cars.addElement(car);
            money-= count;
            this.rp-= score;
            buyCount++;
            // Saving happens before the achievement checks, so the purchase is stored even if a
            // later step throws and null is returned.
            saveAll();
            checkCombo();
            Achievement.recordCarType(params.getCarId());

            Vector completed = Achievement.getCompletedAchievements();
            // The completed list is taken first, and progress is reset before rewards are shown.
            Achievement.resetProgress();
            for (int i = 0; i < completed.size(); i++)
            {
                Achievement m = (Achievement)completed.elementAt(i);
                showUnlockMessage(m.header, m.reward);
            }

            return car;
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    /**
     * Returns the lowest id from start upward that no owned car uses. Each match increments start
     * and rescans the whole list. For ids 0, 1 and 3 starting at 0: 0 is found and start becomes
     * 1, 1 is found and start becomes 2, then no car matches and 2 is returned.
     */
    private int nextFreeCarId(int start)
    {
        while(true)
        {
            boolean good = true;
            for (int j = 0; j < cars.size(); j++)
            {
                Car checkCar = (Car) cars.elementAt(j);
                if(checkCar.carId == start)
                {
                    start++;
                    good = false;
                    break;
                }
            }
            if(good)
            {
                return start;
            }
        }
    }

    /**
     * Credits cost, then removes every car and every preset with that carId, and saves. The loops
     * run backwards, so removing an element does not shift an unvisited one into the index just
     * checked.
     */
    public final void sellCar(int carId, int cost)
    {
        money += cost;
        CarTuning tuning;
        for(int i = cars.size() - 1; i >= 0 ; i--)
        {
            tuning = (CarTuning)cars.elementAt(i);
            if(tuning.carId == carId)
            {
                cars.removeElementAt(i);
            }
        }
        for(int i = presets.size() - 1; i >= 0 ; i--)
        {
            tuning = (CarTuning)presets.elementAt(i);
            if(tuning.carId == carId)
            {
                presets.removeElementAt(i);
            }
        }
        saveAll();
    }

    /**
     * Returns the id of the car just before nextId in list order, wrapping around to the last car.
     * With ids [4, 7, 9], 7 gives 4 and 4 gives 9. If nextId is not owned, the loop runs to the
     * end and the last car's id is returned. The car list must not be empty.
     */
    public final int previousCarId(int nextId)
    {
        CarTuning tuning;
        int carId = ((CarTuning)cars.elementAt(cars.size() - 1)).carId;
        for(int i = 0; i < cars.size(); i++)
        {
            tuning = (CarTuning)cars.elementAt(i);
            if(tuning.carId == nextId)
            {
                break;
            }
            carId = tuning.carId;
        }

        return carId;
    }

    /**
     * Finds the tuning for carId, which must be owned, and raises by one the level (Point.y) of
     * the entry whose Point.x equals stat. It then charges money and rp and saves. upgradeCount
     * rises even when no entry matches stat.
     */
    public final void upgradeStat(int carId, int stat, int cost, int score)
    {
        CarTuning tuning = null;
        for(int i = 0; i < cars.size(); i++)
        {
            CarTuning t  = (CarTuning)cars.elementAt(i);
            if(t.carId == carId)
            {
                tuning = t;
                break;
            }
        }
        upgradeCount++;
        
        for(int j = 0; j < tuning.statEntries.size(); j++)
        {
            Point point = (Point)tuning.statEntries.elementAt(j);
            if(point.x == stat)
            {
                point.y++;
                break;
            }
        }
        
        money-= cost;
        this.rp-= score;
        saveAll();
    }

    /**
     * Marks the selected car as selected, charges cost in rp only, and saves.
     */
    public final void chargeTuning(int carId, int cost)
    {
        getSelectedCar().selected = true;
        money = this.money;
        this.rp-= cost;
        saveAll();
    }

    public final void spendRp(int score)
    {
        this.rp-= score;
        saveAll();
    }

    /**
     * Lowers by one the level of the stat entry on an owned car and saves. Neither currency nor
     * upgradeCount changes.
     */
    public final void downgradeStat(int carId, int stat)
    {
        CarTuning tuning = null;
        for(int i = 0; i < cars.size(); i++)
        {
            CarTuning t  = (CarTuning)cars.elementAt(i);
            if(t.carId == carId)
            {
                tuning = t;
                break;
            }
        }
        for(int j = 0; j < tuning.statEntries.size(); j++)
        {
            Point point = (Point)tuning.statEntries.elementAt(j);
            if(point.x == stat)
            {
                point.y--;
                break;
            }
        }
        saveAll();
    }

    /**
     * Writes state in three steps: presets.dat in the layout loadPresets reads, then car upgrades,
     * then the main save. Most mutators call it, so state is written after each change. A failure
     * in the preset step is printed and does not stop the later steps.
     */
    public final void saveAll()
    {
        ByteArrayOutputStream boutputstream = new ByteArrayOutputStream(2048);
        DataOutputStream doutputstream = new DataOutputStream(boutputstream);
        try
        {
            doutputstream.writeInt(this.presets.size());

            CarTuning preset;
            for(int i = 0; i < presets.size(); i++)
            {
                preset = (CarTuning)presets.elementAt(i);
                doutputstream.writeByte(preset.stage);
                // The carId goes out as one byte and loadPresets reads it back signed.
                doutputstream.write((byte)preset.carId);
                preset.writeTo(doutputstream);
            }
            
            boutputstream.close();
            ResourceUtil.saveRecord("presets.dat", boutputstream.toByteArray());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        saveCarStats();

        int count = 0;
        boolean ok = false;
        // Tries the main save up to three times; if the first attempt throws and the second
        // succeeds, the loop ends after two.
        while(!ok && count < 3)
        {
            try
            {
                count++;
                ok = true;
                saveGame();
            }
            catch(Exception ex)
            {
                ok = false;
                ex.printStackTrace();
            }
        }
    }

    public final int getMoney()
    {
        return money;
    }

    public final int getRp()
    {
        return rp;
    }

    /**
     * Returns the live vector itself; changes made through it are written only at the next
     * saveAll.
     */
    public final java.util.Vector getList()
    {
        return this.cars;
    }

    public final Car getCar(int carId)
    {
        for(int i = 0; i < cars.size(); i++)
        {
            Car car = (Car) cars.elementAt(i);
            if(car.carId == carId)
            {
                return car;
            }
        }
        return null;
    }

    public final Vector getPresets()
    {
        return presets;
    }

    /**
     * The argument is stored as a car id, not as a list position, and is written only at the next
     * saveAll.
     */
    public final void setSelectedCar(int index)
    {
        System.out.println("setSelectedCar(" + index + ")");
        this.selectedCarId = index;
    }
    
    /**
     * Builds a fresh model for the owned car with id index and applies that car's stat levels,
     * gear ratios, final drive and nitro duration. It recalculates gearing last so the result
     * reflects all of these. Returns null when the car is not owned.
     */
    public final CarModel getOwnedCarModel(UiBuilder builder, int index, Sprite2 resources[])
    {
        CarModel car2 = null;
        Car car = getCar(index);
        if(car != null)
        {
            car2 = getTileAt(car.tier);
            car2.setLevels(car.toStatArray());
            car2.setGearRatios(car.gearRatios);
            car2.setFinalDrive(car.finalDrive);
            car2.setNitroDuration(car.nitroDuration);
            car2.recalcGearing();
        }
        return car2;
    }

    /**
     * Finds the template Car whose tier equals index and returns a fresh model for it. When
     * resources is given, it loads body, disk and wheel images into slots 0 to 2. The body and
     * disk tints come from the Car's color fields, or from the model's default scales when bodyRed
     * is NaN. Returns null when no template has that tier.
     */
    public final CarModel loadCarModel(UiBuilder resourceLoader, int index, Sprite2 resources[])
    {
        CarModel car2 = null;
        Car car = null;

        if (this.cachedCars == null)
        {
            this.cachedCars = this.getLayers();
        }
        for(int i = 0; i < this.cachedCars.size(); i++)
        {
            Car s2 = (Car) this.cachedCars.elementAt(i);
            if(s2.tier == index)
            {
                car = s2;
                break;
            }
        }

        if(car != null)
        {
            car2 = getTileAt(car.tier);
            if(resources != null)
            {
                float scale[] = new float[6];

                if (car == null || Float.isNaN(car.bodyRed))
                {
                    scale[0] = car2.getBodyScaleX();
                    scale[1] = car2.getBodyScaleY();
                    scale[2] = car2.getBodyScaleZ();
                    scale[3] = car2.getDiskScaleX();
                    scale[4] = car2.getDiskScaleY();
                    scale[5] = car2.getDiskScaleZ();
                } else
                {
                    scale[0] = car.bodyRed;
                    scale[1] = car.bodyGreen;
                    scale[2] = car.bodyBlue;
                    scale[3] = car.diskRed;
                    scale[4] = car.diskGreen;
                    scale[5] = car.diskBlue;
                }

                resources[0] = resourceLoader.loadImage("graphics/cars/" + car2.getImageName() + ".png").setTint(scale[0], scale[1], scale[2]).load();
                resources[1] = resourceLoader.loadImage("graphics/cars/disk.png").setTint(scale[3], scale[4], scale[5]).load();
                resources[2] = resourceLoader.loadImage("graphics/cars/wheel.png").load();
            }
        }

        return car2;
    }

    /**
     * Returns a copy of the car with the given index, taken from the preloaded
     * list or parsed from the bundled car data.
     */
    public final CarModel getTileAt(int pos)
    {
        if(carList != null && carList.size() > pos && carList.elementAt(pos) != null)
        {
            CarModel car2 = ((CarModel)carList.elementAt(pos)).copy();
            // Copies the model's upgrade levels into its current-level array before gearing is
            // recalculated.
            int[] upgrades = car2.getUpgradeLevels();
            int[] levels = car2.getCurrentLevels();
            for (int i = 0; i < upgrades.length; i++)
            {
                levels[i] = upgrades[i];
            }
            car2.recalcGearing();
            return car2;
        }
        // Reached when pos is beyond carList or its entry is null; the model is then parsed
        // straight from carBin.
        try
        {
            CarModel car2 = null;
            int position = pos;
            ByteArrayInputStream bais = new ByteArrayInputStream(carBin);
            DataInputStream dataInputStream = new DataInputStream(bais);
            // Four-byte little-endian count; for example, bytes 96, 0, 0, 0 give 96.
            int size = (dataInputStream.readByte() & 0xff) + (dataInputStream.readByte() << 8) + (dataInputStream.readByte() << 16) + (dataInputStream.readByte() << 24);
            if(carOffsets == null) {
                carOffsets = new int[size];
            }
            // An out-of-range index is clamped to the last model: with 96 models, index 120 loads
            // model 95.
            if(position >= size)
            {
                System.out.println("DR idx out of range " + position + "/" + size);
                position = size - 1;
            }
            // On a cached hit the stream is moved from the end of the header to the recorded offset.
            if(carOffsets[position] > 0)
            {
                // Offsets count from the start of carBin, but the four header bytes were already
                // read; an offset of 120 therefore skips 116.
                dataInputStream.skip(carOffsets[position] - 4);
                car2 = CarModel.load(dataInputStream, position);
                return car2;
            }
            for (int i = 0; i < size; i++)
            {
                // Records each car's start as the bytes consumed so far, filling carOffsets while
                // scanning up to the requested car.
                carOffsets[i] = carBin.length - bais.available();
                CarModel car22 = CarModel.load(dataInputStream, i);
                if(i == position) {
                    return car22;
                }
            }
            return car2;
        }
        catch(Exception ex)
        {
            System.out.println("Exception: RacingView.getCarPreloaded("+pos+") -> " + ex.getMessage());
        }
        return null;
    }
    
    public final CarModel getTile(int index)
    {
        return getTileAt(index);
    }

    public final java.util.Vector getCarModels()
    {
        return carList;
    }

    /**
     * Builds, on first call only, one Car template with id -1 for each model in carList order.
     * Models added to carList later are not reflected.
     */
    public final java.util.Vector getLayers()
    {
        if(cachedCars == null)
        {
            cachedCars = new java.util.Vector();
            for (int i = 0; i < carList.size(); i++)
            {
                CarModel elementAt = (CarModel)carList.elementAt(i);
                Car s = new Car(elementAt, -1);
                cachedCars.addElement(s);
            }
        }
        return cachedCars;
    }

    /**
     * Reads the whole bundled car file into carBin and parses every car. Each brand is added to
     * brandNames once, in order of first appearance.
     */
    private void loadCarBin()
    {
        DataInputStream dataInputStream = null;
        try
        {
            // The file name comes from the string resources; the file is read byte by byte into
            // memory as carBin.
            InputStream stream = "".getClass().getResourceAsStream("/" + ResourceUtil.getString("carBinFileName"));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int value;
            while ((value = stream.read()) != -1)
            {
                buffer.write(value);
            }
            carBin = buffer.toByteArray();
            stream.close();

            ByteArrayInputStream bais = new ByteArrayInputStream(carBin);
            dataInputStream = new DataInputStream(bais);
            // Same little-endian count header that getTileAt reads.
            int i = (dataInputStream.readByte() & 0xff) + (dataInputStream.readByte() << 8) + (dataInputStream.readByte() << 16) + (dataInputStream.readByte() << 24);

            for (int j = 0; j < i; j++)
            {
                CarModel car = CarModel.load(dataInputStream, j);
                carList.addElement(car);
                if(!brandNames.contains(car.getBrand()))
                {
                    brandNames.addElement(car.getBrand());
                }
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
    
    /**
     * Sends a name change using the current password, on the caller's thread. Returns 200 on
     * success, 811 for server error 623, 812 for server error 620 and -1 for any other error code.
     */
    public static int submitName(String name)
    {
        UserChangeRequest update = new UserChangeRequest(password);
        update.setName(name);
        try
        {
            Sprite2.updateUser(update);
            return 200;
        }
        catch (ErrorCodeException e)
        {
            if(e.getError().equals(ServerError.fromCode(623)))
            {
                return 811;
            }
            else if(e.getError().equals(ServerError.fromCode(620)))
            {
                return 812;
            }
            return -1;
        }
    }

    /**
     * Returns the name the server holds for userId, or null when the request fails with an error
     * code.
     */
    public static String fetchUserInfo()
    {
        GetUserRequest request = new GetUserRequest();
        request.setPassword(password);
        request.setUid(userId);
        try
        {
            UserResponse userData = Sprite2.fetchUser(request);
            return userData.getName();
        }
        catch (ErrorCodeException e)
        {
            return null;
        }
    }
    
    public static void flushStats()
    {
        WorldRecords.sync();
    }

    /**
     * Requests a record race for the level, the normalized distance and the car. Returns its race
     * bytes, or null on an error code.
     */
    public static byte[] fetchRaceData(int level, int distance, int carId)
    {
        BattleResponse battle;
        try
        {
            battle = Sprite2.fetchRecordRace(level, RacingView.raceTrackLength(distance), carId, 0);
        }
        catch (ErrorCodeException ex)
        {
            return null;
        }
        return battle.getRace();
    }

    /**
     * Stores the arguments and posts the registration task. It returns once the task has been
     * picked up, not when registration ends.
     */
    public static void registerUser(String name, String lang, boolean showMessage)
    {
        instance.pendingName = name;
        instance.pendingLanguage = lang;
        instance.showNameMessage = showMessage;

        instance.startTask(RacingView.TASK_REGISTER_USER);
    }

    /**
     * Looks for "~~~" in the response and parses the text from four characters past its start, one
     * past the marker, as a float truncated to int; for example "12.9" gives 12. A missing marker
     * or any exception gives 0.
     */
    private static int fetchProLeagueResult(int index)
    {
    	try
    	{
    		String s = Sprite2.requestProLeague(password, index);
    		int i = s.indexOf("~~~");
    		if (i < 0)
    		{
    			return 0;
    		}
    		else
    		{
    			String raceTime = s.substring(i + 4);
    			System.out.println("rating net: " + raceTime);
    			float time = Float.parseFloat(raceTime);
    			return (int)time;
    		}
    	}
    	catch (Exception e)
    	{
    		return 0;
    	}
    }

    /**
     * Track lengths below 500 map to the 400 distance and all others to the 800 distance.
     */
    public static int raceTrackLength(int trackLength)
    {
    	// For example, 402 maps to 400 and 804 maps to 800.
    	if(trackLength < 500)
    	{
    		return 400;
    	}
    	else
    	{
    		return 800;
    	}
    }

    /**
     * Stores the result in instance fields and posts the submit task; errors in the upload are
     * ignored there.
     */
    public static void submitRaceResult(int level, int trackLength, int timeMs, byte race[])
    {
        instance.taskLevel = level;
        instance.taskDistance = RacingView.raceTrackLength(trackLength);
        instance.taskTimeMs = timeMs;
        instance.taskRace = race;

        instance.startTask(RacingView.TASK_SUBMIT_BATTLE);
    }

    /**
     * Fetches opponent race bytes for the level and normalized distance using the password. Any
     * failure is printed and returns null.
     */
    public static byte[] downloadRaceData(int level, int trackLength)
    {
        try
        {
            int distance = RacingView.raceTrackLength(trackLength);
            byte r[] = Sprite2.fetchQuickBattle(password, level, distance).getRace();

            System.out.println("getRaceData: OK");
            return r;
        }
        catch(Exception ex)
        {
            System.out.println("getRaceData: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Returns aggregate race statistics for the current user.
     */
    public final CarStats getPlayerStats()
    {
        CarStats carStats = new CarStats();
        carStats.races = this.raceCount;
        carStats.wins = this.winCount;
        carStats.upgrades = this.upgradeCount;
        carStats.rpEarned = this.rpEarned;
        carStats.moneyEarned = this.moneyEarned;
        carStats.distance = this.perfectShifts;
        carStats.totalTime = this.totalDistance;
        carStats.bestTimeFirst = this.bestTimeFirst;
        carStats.bestTimeSecond = this.bestTimeSecond;
        return carStats;
    }
    
    /**
     * Debits the bet, records the amount with Achievement and saves.
     */
    public final void betRp(int score)
    {
        this.rp-= score;
        Achievement.recordAmount(score);
        saveAll();
    }

    public final void addRp(int score)
    {
        this.rp+= score;
        saveAll();
    }

    public final void showMessage(String name, int time)
    {
        // Shows the message for 1200 ms; the one-argument overload shows it for 2000 ms.
        this.display.addMessage(name, 1200);
    }

    public final void showMessage(String name)
    {
        this.display.addMessage(name, 2000);
    }
    
    /**
     * The name is written through saveAll, so it survives restarts.
     */
    public final void setUserName(String name)
    {
        userName = name;
        saveAll();
    }

    public final String getUserName()
    {
        return userName;
    }

    /**
     * Replaces the owned car with the same carId and saves. Nothing happens when no owned car
     * matches.
     */
    public final void updateCar(Car car)
    {
        Car car2;
        for(int i = 0; i < cars.size(); i++)
        {
            car2 = (Car) cars.elementAt(i);
            if(car2.carId == car.carId)
            {
                cars.setElementAt(car, i);
                saveAll();
                return;
            }
        }
    }

    public final int getRaceRecord(int item)
    {
        return proLeagueResults[item];
    }

    /**
     * Credits a race. The payout goes to money and the respect goes to rp. On the quarter-mile
     * track the time counts toward the first best time, otherwise toward the second; NaN means no
     * time has been recorded yet. totalDistance is increased by the track length.
     */
    public final void addRaceResult(boolean wins, int payout, int respect, int trackLength, int shifts, float finishTime)
    {
        raceCount++;
        if(wins)
        {
            winCount++;
        }
        this.moneyEarned+= payout;
        this.money+= payout;
        this.rpEarned+= respect;
        this.rp+= respect;
        if(RacingView.QUARTER_MILE == trackLength)
        {
            // For example, the first quarter-mile time 12.3 is stored over NaN; a later 12.8
            // leaves it at 12.3.
            if(Float.isNaN(bestTimeFirst))
            {
                bestTimeFirst = finishTime;
            }
            else if(finishTime < bestTimeFirst)
            {
                bestTimeFirst = finishTime;
            }
        }
        else
        {
            if(Float.isNaN(bestTimeSecond))
            {
                bestTimeSecond = finishTime;
            }
            else if(finishTime < bestTimeSecond)
            {
                bestTimeSecond = finishTime;
            }
        }
        // totalDistance grows by the track length and perfectShifts by the shift count.
        totalDistance+= trackLength;
        this.perfectShifts+= shifts;
    	saveAll();
    }

    /**
     * Keeps one record per (level, quarter-mile) key and replaces it only when the new time is
     * lower. When it does, it schedules TASK_SAVE_RACES to store and upload races.dat.
     */
    public final void saveBestRace(int level, int trackLength, int timeMs, byte replay[])
    {
        boolean quarterMile = trackLength == RacingView.QUARTER_MILE;

        int key = CareerRecord.encodeKey(level, quarterMile);
        boolean updated = false;
        Integer keyObj = new Integer(key);
        if(!raceData.containsKey(keyObj))
        {
            updated = true;
        }
        else
        {
            CareerRecord record = (CareerRecord)raceData.get(keyObj);
            // record.count holds the stored time: 12100 replaces 12500, while an equal or higher
            // time leaves the record alone.
            if(record.count > timeMs)
            {
                updated = true;
            }
        }

        if(updated)
        {
            raceData.put(keyObj, new CareerRecord(level, quarterMile, timeMs, replay));
            startTask(RacingView.TASK_SAVE_RACES);
        }
    }

    /**
     * Reads records until the buffer is exhausted and keys each one from its stored type and flag.
     * A later record with the same key replaces an earlier one. Empty input gives an empty table.
     */
    private static Hashtable readRaceRecords(byte[] data) throws IOException
    {
        if(data.length == 0)
        {
            return new Hashtable();
        }
        Hashtable table = new Hashtable();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(bais);
        while(bais.available() > 0)
        {
            CareerRecord record = CareerRecord.read(dataInputStream);
            table.put(new Integer(CareerRecord.encodeKey(record.type, record.enabled)), record);
        }
        dataInputStream.close();
        return table;
    }
    
    /**
     * Uploads a record race using the normalized distance. Returns true on success and false on a
     * server error code.
     */
    public static boolean submitRecord(byte[] race, int level, int trackLength, int timeMs, int carId)
    {
        try
        {
            int distance = RacingView.raceTrackLength(trackLength);
            Sprite2.submitRecord(password, level, distance, carId, timeMs, race);
            return true;
        }
        catch (ErrorCodeException ex)
        {
            return false;
        }
    }
    
    /**
     * Uploads the races.dat bytes. The save task stores the negated result in
     * needToSendRaceDataToServer.
     */
    private static boolean uploadSave(byte[] data)
    {
        try
        {
            Sprite2.saveRaces(password, data);
            return true;
        }
        catch (ErrorCodeException ex)
        {
            return false;
        }
    }

    /**
     * A name counts only with at least four characters, so "Ann" gives false.
     */
    public final boolean hasUserName()
    {
        if(userName == null)
        {
            return false;
        }
        if(userName.length() < 4)
        {
            return false;
        }
        return true;
    }

    public final ScreenListener getScreen()
    {
        return currentScreen;
    }

    public final void paint(Graphics graphics)
    {
        // Both paths clear repainting; otherwise renderFrame would wait forever.
        if(inGame)
        {
            if(game != null)
            {
                game.paint(graphics);
            }
            repainting = false;
            return;
            
        }
        
        super.paint(graphics);
        // During screen switches the engine draws its loading view instead of the scene.
        if(display.isLoading())
        {
            display.drawLoading();
        }
        else
        {
            display.draw();
        }
        
        repainting = false;
    }

    /**
     * Requests a repaint and blocks, polling every 5 ms, until paint clears repainting. Every
     * tenth call first forces a garbage collection.
     */
    public final void renderFrame()
    {
        repainting = true;
        this.frameCounter--;
        if(this.frameCounter <= 0)
        {
            System.gc();
            this.frameCounter = 10;
        }
        this.repaint();
        this.serviceRepaints();
        // wait for paint
        while(this.repainting)
        {
            try {
                Thread.sleep(5);
            } catch (Exception ex) { }
        }
    }

    public final void keyPressed(int key)
    {
        // During the purchase flow every key is mapped to an action code and passed to the payment
        // screen.
        if(inGame)
        {
            game.handleKey(mapKeyToAction(key));
            return;
        }
        // Soft keys -7 and -8 are never queued to the engine. They show the quit dialog only when
        // canQuit returns true.
        if(key == -8 || key == -7)
        {
            if(canQuit())
            {
                MessageDialog messageDialog = new MessageDialog(display, this, ResourceUtil.getString("TXT_QUIT"), ResourceUtil.getString("TXT_QUIT_MESSAGE"), true);
                messageDialog.addButton(new MenuButton(ResourceUtil.getString("TXT_OK"), display, this, new ExitListener(this)));
                display.setDialog(messageDialog);
                return;
            }
        }
        else if(display != null)
        {
            display.queueKey(normalizeKey(key));
        }
    }

    // Maps a key code to the navigation code passed to the payment screen.
    private int mapKeyToAction(int key)
    {
        // getGameAction may throw IllegalArgumentException for an unknown code, which leaves
        // action at 0. Digits 2, 8, 4, 6, 5 and their matching actions give 64 to 68, soft keys
        // give 69 and 70, and anything else gives -1.
        int action = 0;
        try
        {
            action = getGameAction(key);
        }
        catch (IllegalArgumentException ex)
        {
            
        }
        if(key == Canvas.KEY_NUM2 || action == Canvas.UP)
            return 64;
        if(key == Canvas.KEY_NUM8 || action == Canvas.DOWN)
            return 65;
        if(key == Canvas.KEY_NUM4 || action == Canvas.LEFT)
            return 66;
        if(key == Canvas.KEY_NUM6 || action == Canvas.RIGHT)
            return 67;
        if(key == Canvas.KEY_NUM5 || action == Canvas.FIRE)
            return 68;
        if (key == -6)
            return 69;
        if (key == -7 || key == -8)
            return 70;
        return -1;
    }

    /**
     * Passes digit and soft keys through unchanged; other keys are translated
     * by the canvas, falling back to the raw code.
     */
    private int normalizeKey(int raw)
    {
        if ((raw >= Canvas.KEY_NUM0 && raw <= Canvas.KEY_NUM9) || raw == -8 || raw == -6 || raw == -7)
        {
            return raw;
        }

        int action = 0;
        try {
            action = mapGameAction(raw);
        } catch (IllegalArgumentException e) {
            // ignore
        }
        // Zero means the canvas found no translation, so the raw code is kept.
        if (action != 0) {
            return action;
        }

        return raw;
    }

    public final void keyReleased(int key)
    {
        if(inGame)
        {
            mapKeyToAction(key);
            return;
        }
        // The release of soft key -8 is not queued, matching keyPressed, which queues no soft key.
        if(display != null && key != -8)
        {
            display.queueRelease(normalizeKey(key));
        }
    }
    
    protected final void pointerPressed(int x, int y)
    {
        if(inGame)
        {
            game.handlePress(x, y);
            return;
        }
        if(display != null)
        {
            // Without direct painting, coordinates are rotated to (y, width - x); with a width of
            // 240, (10, 50) becomes (50, 230).
            if(!directPaint)
            {
                int t = y;
                y = getWidth() - x;
                x = t;
            }
            display.queueTap(x, y);
        }
    }

    protected final void pointerReleased(int x, int y)
    {
        if(inGame)
        {
            game.handleRelease(x, y);
            return;
        }
        if(display != null)
        {
            // Same rotation as pointerPressed, applied before the release is queued.
            if(!directPaint)
            {
                int t = y;
                y = getWidth() - x;
                x = t;
            }
            display.queueDrag(x, y);
        }
    }

    protected final void pointerDragged(int x, int y)
    {
        if(inGame)
        {
            game.handleDrag(x, y);
            return;
        }
        if(this.display != null)
        {
            // Same rotation as pointerPressed; drags are queued as taps.
            if(!directPaint)
            {
                int t = y;
                y = getWidth() - x;
                x = t;
            }
            display.queueTap(x, y);
        }
    }

    /**
     * Waits, polling every 5 ms, until run has taken the previous task, then posts this one and
     * starts a new thread on run. Only the handoff is serialized: earlier tasks may still be
     * running.
     */
    private void startTask(int task)
    {
        while(this.task != 0)
        {
            try {
                Thread.sleep(5);
            } catch (Exception ex) { }
        }
        this.task = task;
        new Thread(this).start();
        Thread.yield();
    }
    
    /**
     * Copies and clears the posted task code first, so startTask can post the next task while this
     * one runs.
     */
    public final void run()
    {
        int item = task;
        task = 0;
        switch(item)
        {
            case TASK_LOAD_RECORDS:
                WorldRecords.sync();
                break;
            case TASK_SUBMIT_BATTLE:
            {
                try
                {
                    Sprite2.submitQuickBattle(password, taskLevel, taskDistance, taskTimeMs, taskRace);
                }
                catch (Exception ex) { }
                break;
            }
            case TASK_LOGIN:
            {
                try
                {
                    UserCommandsResponse data = Sprite2.login(password);
                    boolean save = false;
                    // Server money grants are added directly and saved at the end; rp grants go
                    // through addRp, which saves on its own.
                    if(data.isAddMoneySet())
                    {
                        // Server grants of money are added locally; rp grants pass through
                        // addRp, which saves.
                        this.money += data.getAddMoney();
                        this.showMessage(StringFormatter.getInstance().start(ResourceUtil.getString("TXT_RECEIVED_MONEY")).addInt(data.getAddMoney()).toString());
                        save = true;
                    }

                    if(data.isAddApSet())
                    {
                        this.addRp(data.getAddAp());
                        this.showMessage(StringFormatter.getInstance().start(ResourceUtil.getString("TXT_RECEIVED_RP")).addInt(data.getAddAp()).toString());
                        save = true;
                    }

                    if(data.isUpdateUserSet())
                    {
                        // A server request to change the name sets this placeholder, which is
                        // written by the save below.
                        userName = "PleaseChangeName";
                        showMessage("Please change name.");
                        save = true;
                    }

                    if(save)
                    {
                        this.saveAll();
                    }
                }
                catch (Exception ex) { }
                break;
            }
            case TASK_REGISTER_USER:
            {
                System.out.println("TASK_REGISTER_USER start");
                String message = null;
                String name = pendingName;
                Random random = new Random();
                // Retries with a random digit appended after each failure, until success or until
                // the name reaches 20 characters; "Racer5500" (9 characters) gets at most 11
                // attempts. On success, credentials go to GameState, all eleven pro-league results
                // are fetched and the game is saved. Only the last error message is shown.
                while(true)
                {
                    try
                    {
                        UserResponse user = Sprite2.register(name, Platform.FOUR, pendingLanguage,  GameState.getString("password"));
                        password = user.getPassword();
                        userId = user.getUid();
                        GameState.putString("password", password);
                        GameState.putString("userID", userId);
                        GameState.putBoolean("newUserName", true);
                        userName = name;
                        message = null;

                        if(this.showNameMessage)
                        {
                            showMessage(ResourceUtil.getString("TXT_NAME_SET") + " " + userName);
                        }

                        //Fetch pro league results
                        for (int i = 0; i < 11; i++)
                        {
                            proLeagueResults[i] = fetchProLeagueResult(i);
                        }
                        
                        try
                        {
                            RacingView.instance.saveGame();
                        }
                        catch (Exception exception)
                        {

                        }
                        
                        break;
                    }
                    catch(ErrorCodeException e)
                    {
                        message = e.getMessage();
                        name += random.nextInt(10);
                    }
                    catch(Exception e)
                    {
                        message = "Server connection failed. Reason unknown.";
                        name += random.nextInt(10);
                    }
                    if(name.length() >= 20)
                    {
                        break;
                    }
                }
                if(message != null)
                {
                    showMessage(message);
                }
                System.out.println("TASK_REGISTER_USER finish");
                break;
            }
            case TASK_SAVE_RACES:
            {
                try
                {
                    // Each record is written as a type byte, a flag boolean, an int time, a short
                    // payload length and the payload; readRaceRecords reads this back through
                    // CareerRecord.read.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream(16384);
                    DataOutputStream dos = new DataOutputStream(bos);
                    for(java.util.Enumeration values = raceData.elements(); values.hasMoreElements();)
                    {
                        CareerRecord record = (CareerRecord)values.nextElement();
                        dos.writeByte(record.type);
                        dos.writeBoolean(record.enabled);
                        dos.writeInt(record.count);
                        dos.writeShort(record.payload.length);
                        dos.write(record.payload);
                    }
                    dos.close();
                    byte[] data = bos.toByteArray();
                    ResourceUtil.saveRecord("races.dat", data);

                    // True when the upload fails, so the next start retries it.
                    GameState.putBoolean("needToSendRaceDataToServer", !uploadSave(data));
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                break;
            }
            case TASK_INITIALIZE_SECURE_PAYMENT:
            {
                try
                {
                    System.out.println("Tequila initialize started");
                    // The locale index picks one of six screen types, so index 2 gives 4. An index
                    // outside 0 to 5 throws, which is caught and leaves inGame false.
                    int[] brandGroups = new int[] {1,2,4,6,3,13};
                    int screenType = brandGroups[ResourceUtil.getLocaleIndex()];
                    game = GameScreen.getInstance(MainMenu.instance, screenType);
                    game.addListener(instance);
                    game.setListener(instance);
                    game.startTimer();
                    System.out.println("Tequila initialize finished");
                }
                catch (Exception ex)
                {
                    System.out.println("Tequila initialize NOT finished >" + game);
                    ex.printStackTrace();
                    inGame = false;
                }
                break;
            }
        }
    }

    /**
     * Status 1 with a pending offer credits the offer's quantity as rp; "500" gives 500, and
     * unparsable text gives 0.
     */
    public final void onValue(int status)
    {
        System.out.println("notifyPaymentStatus(status = " + status + ")");
        if(status == 1)
        {
            if(pendingPurchase != null)
            {
                int rp = 0;
                try
                {
                    rp = Integer.parseInt(pendingPurchase.getQuantity());
                }
                catch (Exception exception) { }
                System.out.println("notifyPaymentStatus quantity = " + rp);
                addRp(rp);
            }
        }
    }

    /**
     * Returns null until payment setup has created game.
     */
    public final RpOffer[] getVirtualGoods()
    {
        System.out.println("getVirtualGoodDetails " + game);
        if(this.game != null)
        {
            RpOffer[] goods = game.buildChoices();
            System.out.println("getVirtualGoodDetails goods.length=" + (goods == null ? "null" : goods.length + ""));
            return game.buildChoices();
        }
        return null;
    }

    /**
     * Routes painting and input to game and shows the offer. It needs payment setup to have
     * created game.
     */
    public final void startPurchase(RpOffer good)
    {
        inGame = true;
        pendingPurchase = good;
        game.showSelection(good);
    }

    /**
     * pause and resume switch painting and input between game and the engine.
     */
    public final void pause()
    {
        inGame = false;
    }

    public final void resume()
    {
        inGame = true;
    }
}
