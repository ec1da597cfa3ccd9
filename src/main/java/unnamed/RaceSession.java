/*
 * Runs one drag race against a generated, budget-matched or recorded opponent, then shows the
 * result screen. onShow must run first: it builds the player's car, picks or rebuilds the opponent
 * (by target time, by budget, or from data that loadState decoded into tuningOverride and the
 * override fields), and sets sessionReady, which gates the tick and press handlers. onTick
 * advances the state machine each frame, and enterState does the one-time work of each transition.
 * Touch and key handlers turn input into gas, shifts and nitro, and each shift and nitro is logged
 * with its race time so serializeState can store the run for replays and online races. Record
 * submission and achievement updates run on a separate thread through startTask and run, which
 * share a single task slot.
 */
package unnamed;

import com.telrilin.DragRacing.menus.MainMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Race screen. state runs -1 (build the HUD), 0 (waiting for the start), 1 (racing), 2 (past the
 * finish line), then 3 (result screen). Throughout this class getDistance() is compared with the
 * finish distance, and getRaceTime() is treated as elapsed race time in milliseconds.
 */
public class RaceSession implements ScreenListener, Visitor, Runnable
{
    // ---------------- Core assets & sprites ----------------
    private static String[] texturePaths = { "graphics/race/road_s.png", "graphics/race/road_t.png", "graphics/race/road_1.png", "graphics/race/road_3.png",
        "graphics/race/power.png", "graphics/race/panel.png", "graphics/race/shift.png", "graphics/race/indicators.png", "graphics/race/tacho_labels.png",
        "graphics/race/finish.png", "graphics/race/wheelspin.png", "graphics/race/signs.png", "graphics/race/semafore.png", "graphics/race/minicar.png", "graphics/race/minicar.png",
        "graphics/race/nitroButtons.png", "graphics/race/numbers.png", "graphics/race/stars.png"
    };

    /**
     * Sprites loaded from texturePaths, same indices. Slots 13 and 14 are filled only after both
     * cars exist so they can be tinted with body colors. When the result screen is built, every
     * slot is released and only slot 17, the star strip, is loaded again, so result-screen code
     * may use no other slot.
     */
    private Sprite2[] images;

    // ---------------- Core race state ----------------
    private boolean nitroUsed = false;
    /**
     * careerStage and careerRaceStage say which career race this is. careerRaceStage 4 is handled
     * as the final race of a stage: a first win there awards a car and a boss dialog, and run()
     * records an achievement for it.
     */
    public boolean careerRace = false;
    public int careerStage = 0;
    public int careerRaceStage = 0;
    /**
     * Copied into respectWon only when the player wins. It is shown on the winnings tab but is not
     * added to totalPayout.
     */
    public int respectBonus = 0;
    public int prizeMoney = 0;
    /**
     * Target race time in seconds. onShow uses it only when neither tuningOverride nor
     * targetBudget is set, scaling it by 1000 to compare with getRaceTime() in milliseconds.
     */
    public float initialOffset = 0f;
    /**
     * The player's setup. onShow falls back to the navigator's selected car when it is null. When
     * it is a Car, its stored personal bests are updated on the result screen.
     */
    public CarTuning tuning = null;
    /**
     * Set by loadState. When non-null, onShow builds the opponent from it and the other loaded
     * fields instead of searching for one.
     */
    public CarTuning tuningOverride = null;
    /**
     * loadState fills this with the float that serializeState writes as the final drive, and
     * onShow passes it to setFinalDrive when gear overrides were loaded. A value that is NaN or
     * outside 1..5 becomes 4.
     */
    private float launchTolerance = 5f;

    // ---------------- Opponent overrides ----------------
    private float scaleX = Float.NaN;
    private float scaleY = Float.NaN;
    private float scaleZ = Float.NaN;
    /**
     * Disk color from replay data, NaN when absent, filled and applied like the body color above.
     */
    private float diskScaleX = Float.NaN;
    private float diskScaleY = Float.NaN;
    private float diskScaleZ = Float.NaN;
    /**
     * Gear ratios read from replay data. Each value that is NaN or outside 0.4..5 is replaced with
     * 1 before onShow hands the array to setGearRatios.
     */
    private float[] gearOverrides = null;
    /**
     * Receives the int that serializeState writes from getNitroDuration(). Values outside
     * 2000..5000 are reset to 3000, and onShow passes the result to setNitroDuration.
     */
    private int maxRpm = 3000;
    /**
     * The name string read from replay data: the recording player's user name, or "unregistered".
     * It is drawn above the opponent car during the race and on the result screen, and when it
     * equals the local user name, loadState returns RESULT_SAME_TRACK.
     */
    private String trackName = null;
    /**
     * The int written after the name in replay data, the recording player's race record for the
     * car's tier. addSpectators turns it into a star count.
     */
    private int spectatorLevel = 0;

    // ---------------- Race mode flags ----------------
    public int targetBudget = 0;
    private int bossStage = -1; // boss level index, -1 = none
    private boolean raceFinished = false;
    /**
     * With fromTuning, careerRace and fromCarLot, this chooses which screen onBack and
     * returnToMenu open. fromCarLot also stops the replay save, the personal-best update and all
     * achievement work.
     */
    public boolean worldRecordRace = false;
    public boolean fromCarLot = false;

    // ---------------- Race results ----------------
    private CarModel playerCar;
    private CarModel opponentCar;
    /**
     * When set together with isOnline, onShow makes playerCar a fresh copy of the opponent's car
     * with the same upgrade levels.
     */
    public boolean replayRace = false;
    /**
     * Finish distance, in the units of getDistance(). Every finish, progress-bar and split check
     * compares with it, and setRaceDistance maps 400, 800 and 1600 onto the RaceDistance
     * constants.
     */
    private int scaleMode = RaceDistance.QUARTER_MILE;
    /**
     * Passed only to RacingView.submitRaceResult on the result screen.
     */
    private int opponentScaleMode = RaceDistance.QUARTER_MILE;
    /**
     * Rpm at launch, written right after the upgrade levels by serializeState. loadState reads it
     * back into shiftTime, and onShow gives it to the opponent's setRpm, so a replayed opponent
     * launches at the recorded rpm.
     */
    private int startRpm = 0;
    /**
     * Points with x = action code (0 shift up, 1 shift down, 2 nitro) and y = getRaceTime() in ms.
     * serializeState writes them, and processActions replays the same codes for the opponent.
     */
    private Vector actionLog = new Vector();
    private int goodShifts = 0;
    private int perfectShifts = 0;
    private int totalShifts = 0;
    /**
     * Set at launch to 25 or 50 and multiplied in place by resultType when the result screen is
     * built.
     */
    private int launchBonus = 0;
    private int state = -1;

    // ---------------- Online opponent tracking ----------------
    boolean isOnline = false;
    /**
     * Launch rpm read from replay data. onShow applies it to the opponent with setRpm.
     */
    private int shiftTime = 0;
    /**
     * Actions from replay data, in the same Point form as actionLog. processActions removes each
     * one as soon as it is applied.
     */
    private Vector actionEvents = new Vector();

    // ---------------- Navigation ----------------
    private GameView navigator;
    public ScreenListener returnScreen;

    // ---------------- Tutorial & high-level control ----------------
    boolean fromTuning = false;
    /**
     * Set as the last step of onShow. onTick, onPress and onRelease do nothing before it, so none
     * of them can touch cars or raceStats that are still null.
     */
    private boolean sessionReady = false;
    /**
     * Race time at which the wheelspin sprite was last shown. It spaces the flashes at least 150
     * ms apart.
     */
    private float lastShiftTime = 0f;
    private boolean shiftAllowed = true;
    /**
     * upHeld and nitroHeld are set by shift and nitro presses and cleared in onRelease. onPress
     * skips a shift-up while upHeld is set and a downshift while nitroHeld is set.
     */
    private boolean upHeld = false;
    private boolean nitroHeld = false;
    private float peakSpeed = 0f;
    /**
     * Together with width / 12 this turns distance into pixels. screenXFor, updateCamera and the
     * early-race rendering in onTick all divide by it.
     */
    private static float laneScale = 0.9f;

    // ---------------- Time / stats ----------------
    private long raceTimeMs = 0;
    /**
     * Milliseconds since the finish. enterState(2) resets it, and updateRaceTick opens the results
     * once it reaches 1500.
     */
    private long idleTimeMs = 0;
    private boolean playerWon;
    /**
     * Cleared the first time the player is behind. run() raises an achievement when it survives a
     * win, and overtook needs it cleared.
     */
    private boolean neverBehind = true;
    private boolean overtook = false;
    private boolean closeFinish = false;

    // ---------------- Hints / tutorial ----------------
    private static final int[] hintDelays = { 1000, 2000, 3000 };
    private int hintIndex = 0;
    private boolean throttleHeld = false;
    private RaceStats raceStats;

    // ---------------- UI sprites: controls / panels ----------------
    private AnimatedItem downShiftSprite;
    private AnimatedItem shiftUpSprite;
    private AnimatedItem gasPedal;
    private AnimatedItem nitroSprite;
    private AnimatedItem playerBar;
    private AnimatedItem opponentBar;
    private AnimatedItem roadTileA;
    private AnimatedItem roadTileB;
    private AnimatedItem tachoNeedle;
    private AnimatedItem hillSpriteA;
    private AnimatedItem hillSpriteB;
    private AnimatedItem signSpriteA;
    private AnimatedItem signSpriteB;
    /**
     * Shift-rating indicator. updateHint picks frame 0, 1 or 2, and shiftUp treats a visible frame
     * 1 as a perfect shift.
     */
    private AnimatedItem tutorialIcon;
    private AnimatedItem tutorialHighlight;
    /**
     * Child of gasPedal. onTick pulses its alpha while it is visible, and pressGas hides it on the
     * first press.
     */
    private AnimatedItem gasGlow;
    /**
     * Built from the wheelspin image. It flashes while the player's car has wheelspin.
     */
    private AnimatedItem shiftLight;
    private AnimatedItem panelSprite;
    private AnimatedItem countdownSprite;
    private AnimatedItem flashSprite;

    // ---------------- Misc state / counters ----------------
    private Vector frameTimes = new Vector();
    /**
     * Static, so it is shared by all sessions. It holds the x of the progress line, and both mini
     * cars start there and move right with progress.
     */
    private static int gaugeOffsetX = 0;
    /**
     * FloatingSprite effects for launch, shift and finish ratings. updateEffects advances them
     * during the race and after the finish.
     */
    Vector effects = new Vector();
    private boolean pendingHint = false;
    private boolean tutorialActive = false;
    /**
     * Decided in onShow. It enables the step-by-step tutorial, the hint label and the input gating
     * in onPress and onKeyUp.
     */
    private boolean tutorialMode = false;
    private int tutorialStep = 1;   // tutorial flow index
    /**
     * Counts down while a tutorial step is shown. Presses and keys are ignored while it is above
     * 0, so a new step cannot be dismissed during its first 500 ms.
     */
    private int tutorialTimer = 0;  // used for step timing

    // ---------------- Tutorial overlay ----------------
    private AnimatedItem tutorialOverlay;
    /**
     * Star sprites beside the name labels. They are removed when the race starts.
     */
    private Vector spectatorSprites = new Vector();

    // ---------------- Result screen menu & UI elements ----------------
    private MenuButton nextButton;
    private MenuButton winningsTab;
    private MenuButton statsTab;
    private MenuButton setupTab;

    // ---------------- Pending async tasks ----------------
    private int pendingTask = 0;

    // ---------------- Result layout / payout ----------------
    private AnimatedText[][] resultLabels;
    private int totalPayout;
    private int respectWon = 0;
    /**
     * 0 before the first gas press, 1 while the start lights count down, and 2 once the race has
     * started.
     */
    private int launchPhase = 0;
    /**
     * Time since the first gas press. Thresholds at 2500, 3000, 3500 and 4000 ms move the start
     * light and finally start the race.
     */
    private long countdownMs;

    // ---------------- Unlocked car ----------------
    private int newCarId;
    /**
     * Guards navigator.addRaceResult so the result screen and the boss dialog button record the
     * race only once between them.
     */
    private boolean resultsSaved = false;

    // ---------------- Countdown lights ----------------
    private AnimatedItem[] countdownLights;

    // ---------------- Tachometer / RPM UI ----------------
    private int trackLength;
    /**
     * Per-gear rpm thresholds found by the simulated run in state -1, indexed by gear index.
     * updateRevMarkers colors the ticks from them once racing.
     */
    private int[] greenRpms;
    private int[] yellowRpms;
    private int[] redRpms;
    /**
     * rpmMarks has one tick per 125 rpm, so tick index = rpm / 125. rpmLabels has one label per
     * 1000 rpm.
     */
    private AnimatedItem[] rpmMarks;
    private AnimatedItem[] rpmLabels;
    /**
     * Finish-line and start-light items. updateScenery repositions each of them every frame.
     */
    private Vector slidingItems = new Vector();
    /**
     * Static: the larger of the two cars' getBodyAnimTime() values. screenXFor adds it so every
     * scenery position shares the cars' reference point.
     */
    private static float positionBase;
    /**
     * Offsets that line the two cars up on positionBase. A is added to the player's render x and B
     * to the opponent's.
     */
    private float opponentOffsetA = 0f;
    private float opponentOffsetB = 0f;
    private Random random = new Random();

    // ---------------- Physics / simulation state ----------------
    private int throttleMs;
    /**
     * Smoothed rpm shown by the tachometer needle, starting at 1500. updateTacho moves it toward
     * the car's rpm by at most 20 per millisecond.
     */
    private float lastDistance = 1500f;
    /**
     * Set when a -1 rating is shown during the race. From then on updateHint shows -1 and shiftUp
     * rates the next shift -1, until shiftUp clears it.
     */
    private boolean crashedOut;
    /**
     * Time of the last frame-1 rating with no shift requested. updateHint keeps showing that
     * rating for 300 ms after it.
     */
    private long lastHintTime;
    private float lastRpmCheck = 0;
    /**
     * Earliest wall-clock time for the next vibration pulse, so pulses do not overlap.
     */
    private long nextVibrateAt;

    // ---------------- HUD text labels ----------------
    private AnimatedText timeLabel = null;
    private AnimatedText speedLabel = null;
    private AnimatedText gearLabel = null;
    private AnimatedText playerNameLabel = null;
    private AnimatedText opponentNameLabel = null;

    // ---------------- UI timers ----------------
    private long shiftUpTimerMs;
    private long shiftDownTimerMs;
    /**
     * Stays at Long.MAX_VALUE until the first tick in state 0. The subtraction in onTick is then
     * negative, which keeps engine sound and vibration off before the start.
     */
    private long startTimeMs = Long.MAX_VALUE;

    // ---------------- Tutorial panel & hint HUD ----------------
    private TutorialPanel tutorialPanel;
    private AnimatedText hintLabel;
    /**
     * raceTimeMs value until which an unrated shift keeps the red retry hint on screen; shiftUp
     * sets it 2000 ms ahead.
     */
    private long hintDeadline;
    /**
     * Dark box that onTick places behind the tutorial hint text and resizes to its width.
     */
    private AnimatedItem tutorialPointer;
    /**
     * Cleared after each press or key and set again on release. A tutorial step is dismissed only
     * on a press that follows a release.
     */
    private boolean pointerReady = true;
    /**
     * Position in the 3000 ms gas-glow pulse cycle.
     */
    private int pulseMs;

    /**
     * Reused buffer for time strings on the HUD and the stats tab.
     */
    private StringBuffer timeBuffer = new StringBuffer();

    // ---------------- Dialog buttons ----------------
    private MenuButton quitButton;
    private MenuButton bossOkButton;
    private MenuButton upgradeButton;
    private MenuButton tuneButton;
    private MenuButton okButton;
    private MenuButton addCashButton;

    // ---------------- Replay load results ----------------
    private static int RESULT_LOADED = 1;
    public static int RESULT_FAILED = 2;
    public static int RESULT_SAME_TRACK = 3;
    public static int RESULT_PARSE_ERROR = 4;

    // ---------------- Engine sound classification ----------------
    private int engineSoundClass = -1;

    // ---------------- Result screen tabs ----------------
    private MenuButton[] resultTabs;
    private int selectedTab;

    // ====================================================================
    // Utility: simulate a car up to the given distance and return its time
    // ====================================================================
    private static int timeAtDistance(UiBuilder builder, int distance, CarModel car) {
        // Steps the car in 10 ms increments until getDistance() reaches the target, and leaves the
        // car in its finished state. onShow therefore fetches a fresh getTile copy for every trial
        // it times.
        while (car.getDistance() < distance)
            car.update(builder, 10F, distance);

        return car.getRaceTime();
    }

    // ====================================================================
    // UI: Check if pointer hit gas pedal
    // ====================================================================
    private boolean isGasPedalHit(float x, float y)
    {
        // Passes 40 as the tolerance, where the shift and nitro buttons use 10 or 20. A null
        // pedal, as before the HUD is built, counts as a miss.
        return gasPedal != null && gasPedal.collides(x, y, 40f);
    }

    // ====================================================================
    // Stars shown next to a driver name, based on the driver's level
    // ====================================================================
    private void addSpectators(UiBuilder ui, int participants, int seed, int index)
    {
        // Maps the participants value to 0..6 stars. For example, 3600 meets the 3500 threshold
        // and gives 4 stars, and anything under 300 gives none.
        int count = 0;

        if (participants >= 5000) {
            count = 6;
        } else if (participants >= 4300) {
            count = 5;
        } else if (participants >= 3500) {
            count = 4;
        } else if (participants >= 2500) {
            count = 3;
        } else if (participants >= 1000) {
            count = 2;
        } else if (participants >= 300) {
            count = 1;
        }

        // spacing used to space the stars horizontally
        int spacing = images[17].getWidth() / 3;
        // Centers the row on index, the x of the name label. For example, 4 stars with spacing 10
        // start at index - 20 and sit at -20, -10, 0 and +10; seed is used as the y.
        int startPos = index - ((count * spacing) >> 1);

        for (int i = 0; i < count; i++) {
            AnimatedItem s = ui.createSprite(images[17], startPos + (spacing * i), seed, 14);
            s.setScale(3, 1);

            spectatorSprites.addElement(s);
        }
    }

    // ====================================================================
    // Async task launcher: starts Runnable.run() with a task ID
    // ====================================================================
    private void startTask(int taskId)
    {
        // wait until a free slot
        while (pendingTask != 0) {
            try {
                Thread.sleep(5L);
            } catch (Exception ex) {
            }

            Thread.yield();
        }

        // run() copies the ID and clears the slot as its first step, and that is what lets the
        // wait loop above exit for the next caller. enterState(2) can queue task 1 and
        // enterState(3) task 2 shortly afterwards; the wait keeps the second ID from overwriting
        // the first before its thread has read it.
        pendingTask = taskId;

        // The new thread runs this object's run(), so it reads the same session fields as the UI
        // thread.
        new Thread(this).start();

        Thread.yield();
    }

    // ====================================================================
    // Background runnable tasks: record submission, achievements
    // ====================================================================
    public void run()
    {
        // Takes and clears the slot at once, releasing any startTask call that is waiting.
        int task = pendingTask;
        pendingTask = 0;

        switch (task)
        {
            // Task 1: submits the serialized race as a world record. Only an accepted submission
            // shows the message and flushes the stats.
            case 1: {
                    byte[] serialized = this.serializeState();

                    if (RacingView.submitRecord(serialized, this.playerCar.getTierFromPower(), this.scaleMode, this.playerCar.getRaceTime(), this.playerCar.getCarId())) {
                        this.navigator.showMessage(ResourceUtil.getString("TXT_WORLD_RECORD"));
                        RacingView.flushStats();
                        return;
                    }

                    break;
                }

            // Task 2: win and streak achievements. Nothing is recorded for car-lot test drives,
            // and a tutorial race does not count toward the cheaper-car-win record.
            case 2: {
                    RaceSession self = this;

                    if (!this.fromCarLot) {
                        if (self.playerWon) {
                            if (!self.fromCarLot && !self.fromTuning) {
                                Achievement.recordBrand(self.playerCar.getBrand());
                            }

                            if (self.playerCar.getTotalCost() < self.opponentCar.getTotalCost() && !self.tutorialMode) {
                                Achievement.recordDifference(self.playerCar.getTotalCost(), self.opponentCar.getTotalCost());
                            }

                            if (self.isOnline) {
                                Achievement.incrementValue(1);

                                // The online win streak lives in GameState under
                                // "WON_IN_A_ROW_ONLINE". A win adds one and raises achievement 2
                                // to the new streak; an online loss resets it to 0 below.
                                int streak = GameState.getIntOr("WON_IN_A_ROW_ONLINE", 0);
                                streak++;

                                GameState.putInt("WON_IN_A_ROW_ONLINE", streak);
                                Achievement.raiseValue(2, streak);
                            }

                            if (self.neverBehind) {
                                Achievement.raiseValue(11, 1F);
                            }

                            if (self.overtook) {
                                Achievement.raiseValue(12, 1F);
                            }

                            if (self.closeFinish) {
                                Achievement.raiseValue(13, 1F);
                            }
                        } else if (self.isOnline) {
                            GameState.putInt("WON_IN_A_ROW_ONLINE", 0);
                        }

                        System.out.println(
                            new StringBuffer().append("careerRaceStage: careerRaceStage").append(self.careerRaceStage).append(":").append(self.careerStage).toString()
                        );

                        // final career stage special achievement
                        if (self.careerRace && (self.careerRaceStage == 4) && self.playerWon) {
                            Achievement.recordAmount(self.careerStage);
                        }

                        // Runs on this background thread after the win checks above, and shows any
                        // newly completed achievements.
                        self.updateAchievements();
                    }

                    break;
                }

            default:
                break;
        }
    }


    // ====================================================================
    // Entering a race state: pre-race, racing, finished, results
    // ====================================================================
    private void enterState(UiBuilder ui, int newState)
    {
        // The state is stored before the switch, so code inside a case sees the new value;
        // updateRevMarkers in case 1 relies on state > 0 to switch from the pre-start band to the
        // per-gear bands.
        state = newState;

        switch (newState) {

            case -1: {
                return;
            }

            case 0: {
                // Waiting for the start
                return;
            }

            case 1: {
                // RACING
                ui.removeLabel(playerNameLabel);
                ui.removeLabel(opponentNameLabel);

                // Remove name stars
                for (int i = 0; i < spectatorSprites.size(); i++) {
                    ui.removeSprite((AnimatedItem) spectatorSprites.elementAt(i));
                }
                spectatorSprites.removeAllElements();

                // The rpm at launch is kept in raceStats.launchRpm. The stats tab shows it as gear
                // 1's shift line, and serializeState writes it for replays.
                startRpm = (int) playerCar.getRpm();
                raceStats.launchRpm = startRpm;

                // Hide gas pedal
                if (gasPedal != null) {
                    gasPedal.setVisible(false);
                }

                if (gasGlow != null) {
                    gasGlow.setVisible(false);
                }

                // Launch bonuses
                int rankIndex;
                // getShiftHint() at the launch moment rates the start. For example, 1 gives a 25
                // bonus; any higher value gives 50 and marks nitroUsed, which later feeds the
                // lost-race hint and achievement 8. 0 or less gives no bonus and no effect.
                if ((rankIndex = playerCar.getShiftHint()) > 0) {

                    if (rankIndex == 1) {
                        launchBonus = 25;
                    } else {
                        launchBonus = 50;
                        nitroUsed = true;
                    }

                    effects.addElement(new FloatingSprite(this, 0, rankIndex));
                }

                // Colors the ticks for gear index 0 now that state is 1.
                updateRevMarkers(0);
                return;
            }

            case 2: {
                // END OF RACE
                raceStats.finishGear = playerCar.getGearIndex();

                // The gear at the finish is kept in raceStats.finishGear. The lost-race hint compares it
                // with the number of good and perfect shifts.
                int tier = playerCar.getTierFromPower();
                boolean saveReplay = true;

                if (replayRace || fromCarLot) {
                    saveReplay = false;
                }

                // Serialized once and reused for the best-race save, even when that save is
                // skipped for replays and car-lot drives.
                byte[] replayData = serializeState();

                // Store replay
                if (saveReplay) {
                    navigator.saveBestRace(tier, scaleMode, playerCar.getRaceTime(), replayData);
                }

                // If new course record
                if (WorldRecords.isNewRecord(RacingView.raceTrackLength(scaleMode), playerCar.getTierFromPower(), playerCar.getCarId(), playerCar.getRaceTime())) {
                    startTask(1); // submit record async
                }

                // Restarts the after-finish timer, so updateRaceTick opens the results 1500 ms
                // from here.
                idleTimeMs = 0;
                tutorialIcon.setVisible(false);

                return;
            }

            case 3: {
                // Build the result screen
                ui.closeDialog();
                ui.removeSprite(downShiftSprite);
                ui.removeSprite(shiftUpSprite);
                ui.removeSprite(gasPedal);
                ui.removeSprite(nitroSprite);
                ui.removeSprite(playerBar);
                ui.removeSprite(opponentBar);
                ui.removeSprite(roadTileA);
                ui.removeSprite(roadTileB);
                ui.removeSprite(tachoNeedle);
                ui.removeSprite(hillSpriteA);
                ui.removeSprite(hillSpriteB);
                ui.removeSprite(signSpriteA);
                ui.removeSprite(signSpriteB);
                ui.removeSprite(tutorialIcon);
                ui.removeSprite(tutorialHighlight);
                ui.removeSprite(gasGlow);
                ui.removeSprite(shiftLight);
                ui.removeSprite(panelSprite);
                ui.removeSprite(countdownSprite);
                ui.removeSprite(flashSprite);

                // Every race sprite has just been removed, so all images are released and the
                // builder recycled before the result layout is built. Slot 17 is loaded again
                // because the star sprites below use it.
                for (int i = 0; i < this.images.length; i++) {
                    ui.releaseImage(this.images[i]);
                }

                ui.recycle();

                this.images[17] = ui.loadImage(texturePaths[17]).load();

                MusicPlayer.stop();

                // Runs the opponent to the line in 20 ms steps. When the player finished first,
                // the opponent's time shown is this projected finish.
                while (this.opponentCar.getDistance() < this.scaleMode) {
                    this.opponentCar.update(ui, 20f, this.scaleMode);
                }

                // Player stats holding the stored best times that decide the personal-best star.
                CarStats grid = this.navigator.getPlayerStats();

                CarModel simulatedOpponent;

                // Reference run: a fresh copy of the player's car with the same upgrade levels is
                // driven to the line. If building it throws, the method returns before any result
                // UI exists.
                try {
                    (simulatedOpponent = this.navigator.getTile(this.playerCar.getCarId())).finish();
                    simulatedOpponent.setLevels(this.playerCar.getCurrentLevels());
                } catch (Exception ex) {
                    ex.printStackTrace();

                    return;
                }

                while (simulatedOpponent.getDistance() < this.scaleMode) {
                    simulatedOpponent.update(ui, 20f, this.scaleMode);
                }

                // The tier plus one multiplies every bonus and is shown as the race level when
                // this is not a boss race.
                int resultType = this.playerCar.getTierFromPower() + 1;

                simulatedOpponent.roundDistance();

                // Reference time divided by the player's time, clamped to 0.3..1.3. For example, a
                // reference run of 12000 ms against a player time of 12300 ms gives 0.976; above 1
                // means the player beat the reference run.
                float distCurrent = Math.max(Math.min((float) simulatedOpponent.getRaceTime() / this.playerCar.getRaceTime(), 1.3f), 0.3f);

                // Two colors swapped by the outcome. The player's rows use loseColor and the
                // opponent's rows use wonColor.
                int wonColor = this.playerWon ? -1 : -4411;
                int loseColor = this.playerWon ? -4411 : -1;

                ui.setBackgroundColor(0xFF000000);

                // Tab buttons along the bottom
                this.winningsTab = new MenuButton(ResourceUtil.getString("TXT_WINNINGS").toUpperCase(), ui, this.navigator, this);

                // Tabs sit along the bottom edge, each placed 3 px to the right of the one before.
                int winningsY = ui.getHeight() - this.winningsTab.getHeight() - 3;
                this.winningsTab.setPosition(3, winningsY);
                this.winningsTab.showPressed();

                int leftZone = 3 + (this.winningsTab.getWidth() + 3);

                this.setupTab = new MenuButton(ResourceUtil.getString("TXT_SETUP").toUpperCase(), ui, this.navigator, this);
                this.setupTab.setPosition(leftZone, winningsY);

                leftZone += (this.setupTab.getWidth() + 3);

                this.statsTab = new MenuButton(ResourceUtil.getString("TXT_STATS_SMALL").toUpperCase(), ui, this.navigator, this);
                this.statsTab.setPosition(leftZone, winningsY);

                leftZone += (this.statsTab.getWidth() + 3);

                this.nextButton = new MenuButton(ResourceUtil.getString("TXT_NEXT"), ui, this.navigator, this);
                this.nextButton.setPosition(leftZone, winningsY);

                this.resultTabs = new MenuButton[4];
                this.resultTabs[0] = this.winningsTab;
                this.resultTabs[1] = this.setupTab;
                this.resultTabs[2] = this.statsTab;
                this.resultTabs[3] = this.nextButton;

                this.selectedTab = 0;

                // Panel frames
                ui.createAnimatedSprite(1, 1, ui.getWidth() - 3, ui.getHeight() - this.setupTab.getHeight() - 9, -3355444, false, 1);
                ui.createAnimatedSprite(1, 1, (ui.getWidth() >> 1) - 2, 4 + 9, -3355444, false, 1);
                ui.createAnimatedSprite(1, 1, (ui.getWidth() >> 1) - 2, ui.getHeight() - this.setupTab.getHeight() - 9, -3355444, false, 1);

                // Right end of the left column, where the value labels, the times and the
                // best-result stars are anchored.
                int valueX = (ui.getWidth() >> 1) - 3;
                int lineHeight = 9;
                int topY = lineHeight + 2;

                ui.addLabel(new AnimatedText(ResourceUtil.getString(this.playerWon ? "TXT_YOU_WIN_BIG" : "TXT_YOU_LOSE_BIG"), 5f, topY));
                topY += 5;

                AnimatedText opponentName = null;
                AnimatedText playerName = null;
                int playerCarH;
                int playerCarHH;

                // When both name labels were created during the race, the rows show the two names.
                // Otherwise each row shows a car picture whose height, plus 3 and at least one
                // line, sets the row height.
                if (this.playerNameLabel != null && this.opponentNameLabel != null) {
                    ui.addLabel(playerName = new AnimatedText(this.navigator.getUserName(), 5f, topY + lineHeight).setAlign(loseColor));
                    ui.addLabel(opponentName = new AnimatedText(this.trackName, 5f, topY + (lineHeight << 1)).setAlign(wonColor));
                    playerCarHH = lineHeight;
                    playerCarH = lineHeight;
                } else {
                    playerCarH = Math.max(drawCarSetup(ui, 5, topY, this.playerCar) + 3, lineHeight);
                    playerCarHH = Math.max(drawCarSetup(ui, 5, topY + playerCarH, this.opponentCar) + 3, lineHeight);
                }

                // Race times
                int playerOffset = playerCarH - lineHeight >> 1;
                // StringFormatter is a shared instance. The text built here is read by the
                // toString() in the next statement, so no other start() may come in between.
                StringFormatter.getInstance().start("%1$s").append2(ResourceUtil.getString("TXT_SECOND_SIGN")).addString(formatTime(this.playerCar.getRaceTime()));
                int playerY = topY + playerOffset;
                AnimatedText playerTime;
                ui.addLabel(playerTime = new AnimatedText(StringFormatter.getInstance().toString(), valueX, playerY + lineHeight));
                playerTime.setAlign(loseColor).setFlags(8);

                int opponentY = topY + playerCarH;
                int opponentOffset = playerCarHH - lineHeight >> 1;
                StringFormatter.getInstance().start("%1$s").append2(ResourceUtil.getString("TXT_SECOND_SIGN")).addString(formatTime(this.opponentCar.getRaceTime()));
                AnimatedText opponentTime;
                ui.addLabel(opponentTime = new AnimatedText(StringFormatter.getInstance().toString(), valueX, opponentY + opponentOffset + lineHeight));
                opponentTime.setAlign(wonColor).setFlags(8);

                int rowY = opponentY + playerCarHH;

                boolean saveRecord = true;

                if (this.replayRace || this.fromCarLot) {
                    saveRecord = false;
                }

                // Personal bests of the player's car
                if (saveRecord && this.tuning instanceof Car) {
                    Vector3 best = ((Car) this.tuning).getUpgrades();

                    if (this.scaleMode == RaceDistance.QUARTER_MILE && (this.playerCar.getRaceTime() < best.xComponent || best.xComponent == 0f)) {
                        best.xComponent = this.playerCar.getRaceTime();
                    } else if (this.scaleMode == RaceDistance.HALF_MILE) {
                        if (this.playerCar.getTime400() < best.xComponent || best.xComponent == 0f) {
                            best.xComponent = this.playerCar.getTime400();
                        }

                        if (this.playerCar.getRaceTime() < best.yComponent || best.yComponent == 0f) {
                            best.yComponent = this.playerCar.getRaceTime();
                        }
                    }

                    if (this.playerCar.getTopSpeedMph() > best.zComponent) {
                        best.zComponent = this.playerCar.getTopSpeedMph();
                    }
                }

                // A star marks a new best against the player stats. It is placed left of valueX,
                // and the time label moves to the star's x so they do not overlap.
                if (saveRecord && (this.scaleMode == RaceDistance.QUARTER_MILE && grid.bestTimeFirst > this.playerCar.getRaceTime()
                        || this.scaleMode == RaceDistance.HALF_MILE && grid.bestTimeSecond > this.playerCar.getRaceTime())) {
                    AnimatedItem star;
                    (star = ui.createSprite(images[17], 0, 0, 13)).setScale(3, 1);
                    star.setFrameIndex(2);
                    star.setPosition(valueX - star.getWidth(), playerY + (lineHeight - star.getHeight() >> 1));
                    playerTime.setX(star.getX());
                }

                if (playerName != null) {
                    // Names are clipped to end 3 px before the start of their time, which is
                    // computed as the label's x minus its text width.
                    playerName.setClip(5, playerName.getY() - lineHeight, playerTime.getX() - playerTime.getTextWidth() - 5 - 3, lineHeight);
                    opponentName.setClip(5, opponentName.getY() - lineHeight, opponentTime.getX() - opponentTime.getTextWidth() - 5 - 3, lineHeight);
                }

                // Max speed
                int statY = rowY + lineHeight;
                AnimatedText nameLabel;
                AnimatedText valueLabel;
                ui.addLabel(nameLabel = new AnimatedText(ResourceUtil.getString("TXT_MAX_SPEED"), 5f, statY));
                ui.addLabel(valueLabel = new AnimatedText(UnitFormatter.formatSpeed(this.playerCar.getTopSpeedMph()), valueX, statY).setFlags(8));

                // Achievement 6 is only raised in updateAchievements, which runs after this screen
                // is built, so it still holds the best top speed from before this race.
                if (Achievement.getValue(6) < this.playerCar.getTopSpeedMph()) {
                    AnimatedItem star;
                    (star = ui.createSprite(images[17], 0, 0, 13)).setScale(3, 1);
                    star.setFrameIndex(2);
                    star.setPosition(valueX - star.getWidth(), statY - lineHeight + (lineHeight - star.getHeight() >> 1));
                    valueLabel.setX(star.getX());
                }

                nameLabel.setClip(5, statY - lineHeight, valueLabel.getX() - valueLabel.getTextWidth() - 5 - 3, lineHeight);

                // 0-60
                statY += lineHeight;
                ui.addLabel(nameLabel = new AnimatedText(GameState.isMetricWeight() ? "0-100km/h:" : "0-60mph:", 5f, statY));

                // A NaN time means the car never reached that speed, and N/A is shown.
                if (Float.isNaN(this.playerCar.getTime60())) {
                    ui.addLabel(valueLabel = new AnimatedText(ResourceUtil.getString("TXT_NA_LABEL"), valueX, statY).setFlags(8));
                } else {
                    ui.addLabel(valueLabel = new AnimatedText(StringFormatter.getInstance()
                                .start("%.2f").append2(ResourceUtil.getString("TXT_SECOND_SIGN"))
                                .addFloat(this.playerCar.getTime60() / 1000f).toString(), valueX, statY)
                            .setFlags(8));
                }

                // Achievement 3 is lowered later to this race's 0-60 time in seconds, so a smaller
                // value here is a new best.
                if (Achievement.getValue(3) > this.playerCar.getTime60() / 1000f) {
                    AnimatedItem star;
                    (star = ui.createSprite(images[17], 0, 0, 13)).setScale(3, 1);
                    star.setFrameIndex(2);
                    star.setPosition(valueX - star.getWidth(), statY - lineHeight + (lineHeight - star.getHeight() >> 1));
                    valueLabel.setX(star.getX());
                }

                nameLabel.setClip(nameLabel.getX(), nameLabel.getY() - lineHeight, valueLabel.getX() - valueLabel.getTextWidth() - 5 - 3, lineHeight);

                // 0-100
                statY += lineHeight;
                ui.addLabel(nameLabel = new AnimatedText(GameState.isMetricWeight() ? "0-160km/h:" : "0-100mph:", 5f, statY));

                if (Float.isNaN(this.playerCar.getTime100())) {
                    ui.addLabel(valueLabel = new AnimatedText(ResourceUtil.getString("TXT_NA_LABEL"), valueX, statY).setFlags(8));
                } else {
                    ui.addLabel(valueLabel = new AnimatedText(StringFormatter.getInstance()
                                .start("%.2f").append2(ResourceUtil.getString("TXT_SECOND_SIGN"))
                                .addFloat(this.playerCar.getTime100() / 1000f).toString(), valueX, statY)
                            .setFlags(8));
                }

                nameLabel.setClip(nameLabel.getX(), nameLabel.getY() - lineHeight, valueLabel.getX() - valueLabel.getTextWidth() - 5 - 3, lineHeight);

                // Quarter mile
                statY += lineHeight;
                ui.addLabel(nameLabel = new AnimatedText(ResourceUtil.getString("TXT_1_4_MI_LABEL"), 5f, statY));
                ui.addLabel(valueLabel = new AnimatedText(StringFormatter.getInstance()
                            .start("%.2f").append2(ResourceUtil.getString("TXT_SECOND_SIGN")).addFloat(this.playerCar.getTime400() / 1000f).toString(), valueX, statY)
                        .setFlags(8));

                nameLabel.setClip(nameLabel.getX(), nameLabel.getY() - lineHeight, valueLabel.getX() - valueLabel.getTextWidth() - 5 - 3, lineHeight);

                // Perfect shifts
                statY += lineHeight;
                ui.addLabel(nameLabel = new AnimatedText(ResourceUtil.getString("TXT_PERFECT_SHIFTS"), 5f, statY));
                ui.addLabel(valueLabel = new AnimatedText(new StringBuffer().append(this.perfectShifts).append("/").append(this.totalShifts).toString(), valueX, statY).setFlags(8));
                nameLabel.setClip(nameLabel.getX(), nameLabel.getY() - lineHeight, valueLabel.getX() - valueLabel.getTextWidth() - 5 - 3, lineHeight);

                // Race rating
                statY += lineHeight;
                ui.addLabel(nameLabel = new AnimatedText(ResourceUtil.getString("TXT_RACE_RATING"), 5f, statY));
                nameLabel.setClip(nameLabel.getX(), nameLabel.getY() - lineHeight, valueX - this.images[17].getWidth() - 5, lineHeight);

                // Starts from 3 stars. For example, a ratio of 0.976 falls below 0.995 but not
                // below 0.95 and gives 2 stars.
                int stars = 3;

                if (distCurrent < 0.995) {
                    --stars;
                }

                if (distCurrent < 0.95F) {
                    --stars;
                }

                // Saved before the loss penalty below, so the lost-race hint sees at most one star
                // less than a win would have shown.
                this.raceStats.stars = stars;

                if (distCurrent < 0.9F && !this.playerWon) {
                    --stars;
                }

                // Three star sprites ending at valueX. The stars beyond the earned count use frame
                // 1.
                for (int i = 0; i < 3; ++i) {
                    AnimatedItem star;
                    (star = ui.createSprite(this.images[17], 0, 0, 13)).setScale(3, 1);

                    if (i >= stars) {
                        star.setFrameIndex(1);
                    }

                    star.setPosition(valueX - star.getWidth() * 3 + i * star.getWidth(), statY - lineHeight + (lineHeight - star.getHeight() >> 1));
                }

                // Winnings tab
                int columnY = lineHeight + 2;
                int left = (ui.getWidth() >> 1) + 3;
                int right = ui.getWidth() - 5;

                this.resultLabels = new AnimatedText[3][];
                this.resultLabels[0] = new AnimatedText[20];
                int count = 0;

                // Builds the header from a level number (bossStage + 1 for boss races, otherwise
                // resultType) and a mode word. Tuning and car-lot races are both shown as TEST.
                this.resultLabels[0][count++] = new AnimatedText(
                        new StringBuffer().append(ResourceUtil.getString("TXT_LEVEL_BIG_SPACE")).append(" ").append(this.bossStage >= 0 ? this.bossStage + 1 : resultType)
                        .append(" ").append(this.fromTuning ? "TEST"
                            : this.fromCarLot ? "TEST"
                            : this.worldRecordRace ? "WR" : this.bossStage >= 0 ? "BOSS" : this.careerRace ? "CAREER" : this
                            .isOnline ? "ONLINE" : "OFFLINE")
                        .append(" ").append(ResourceUtil.getString("TXT_RACE")).toString(), left, columnY);

                this.resultLabels[0][0].setClip(left, columnY - lineHeight, right - left, columnY);

                columnY += lineHeight;
                // For example, a ratio of 1.0 in tier 2 (resultType 3) gives 100 * 1 * 1 * 3 =
                // 300. Tuning races get no race bonus.
                int raceBonus = this.fromTuning ? 0 : (int) (100.0F * distCurrent * distCurrent * resultType);
                this.resultLabels[0][count++] = new AnimatedText(ResourceUtil.getString("TXT_RACE_BONUS"), left, columnY);
                this.resultLabels[0][count++] = new AnimatedText(new StringBuffer().append("+$").append(raceBonus).toString(), right, columnY).setFlags(8);

                columnY += lineHeight;
                this.launchBonus *= resultType;
                int total = this.launchBonus + raceBonus;
                this.resultLabels[0][count++] = new AnimatedText(ResourceUtil.getString("TXT_LAUNCH_BONUS"), left, columnY);
                this.resultLabels[0][count++] = new AnimatedText(new StringBuffer().append("+$").append(this.launchBonus).toString(), right, columnY).setFlags(8);

                columnY += lineHeight;
                // For example, 3 perfect shifts at resultType 2 give 3 * 25 * 2 = 150. Good shifts
                // pay 15 each instead of 25.
                int perfectBonus = this.perfectShifts * 25 * resultType;
                total += perfectBonus;
                this.resultLabels[0][count++] = new AnimatedText(new StringBuffer().append(ResourceUtil.getString("TXT_PERFECT_SHIFT")).append(":").toString(), left, columnY);
                this.resultLabels[0][count++] = new AnimatedText(new StringBuffer().append("+$").append(perfectBonus).toString(), right, columnY).setFlags(8);

                columnY += lineHeight;
                int goodBonus = this.goodShifts * 15 * resultType;
                total += goodBonus;
                this.resultLabels[0][count++] = new AnimatedText(ResourceUtil.getString("TXT_GOOD_SHIFT"), left, columnY);
                this.resultLabels[0][count++] = new AnimatedText(new StringBuffer().append("+$").append(goodBonus).toString(), right, columnY).setFlags(8);

                columnY += lineHeight;
                int prize = this.playerWon ? this.prizeMoney : 0;
                total += prize;
                this.resultLabels[0][count++] = new AnimatedText(ResourceUtil.getString("TXT_RACE_PRIZE"), left, columnY);
                this.resultLabels[0][count++] = new AnimatedText(new StringBuffer().append("+$").append(prize).toString(), right, columnY).setFlags(8);

                columnY += lineHeight;
                // The total is launch, race, shift and prize money. Respect is listed below but is
                // not part of it.
                this.totalPayout = total;

                if (this.playerWon) {
                    this.respectWon = this.respectBonus;

                    if (this.respectBonus > 0) {
                        this.resultLabels[0][count++] = new AnimatedText(ResourceUtil.getString("TXT_RESPECT_WON"), left, columnY).setAlign(-7676417);
                        this.resultLabels[0][count++] = new AnimatedText(new StringBuffer().append("+").append(this.respectBonus).toString(), right, columnY).setAlign(-7676417).setFlags(8);
                    }
                }

                columnY += lineHeight;
                this.resultLabels[0][count++] = new AnimatedText(ResourceUtil.getString("TXT_TOTAL_LABEL"), left, columnY);
                this.resultLabels[0][count] = new AnimatedText(new StringBuffer().append("$").append(this.totalPayout).toString(), right, columnY).setFlags(8);

                // Stats tab: split times and shift points
                this.resultLabels[1] = new AnimatedText[20];
                int statCount = 0;
                int splitY = 2;
                // The split labels' column width is measured on a sample string, so all times line
                // up after the distances.
                int labelWidth = ColorValue.textWidth("0000ft: ");

                for (int i = 0; i < this.raceStats.splitTimes.length; ++i) {
                    splitY += lineHeight;
                    // Split distances are stored in feet and converted with 0.3048006 when metric
                    // units are on. For example, 60 ft is shown as 18m.
                    this.resultLabels[1][statCount++] = new AnimatedText(!UnitFormatter.useMetric ? new StringBuffer().append(this.raceStats.splitDistances[i]).append("ft:").toString()
                            : new StringBuffer().append((int) (this.raceStats.splitDistances[i] * 0.3048006f)).append("m:").toString(), left,
                            splitY);

                    this.timeBuffer.setLength(0);

                    // A split time or speed of 0 means the car never reached that distance, and
                    // N/A is shown.
                    if (this.raceStats.splitTimes[i] != 0) {
                        this.timeBuffer.append(formatTime(this.raceStats.splitTimes[i]));
                    } else {
                        this.timeBuffer.append(ResourceUtil.getString("TXT_NA_LABEL"));
                    }

                    this.timeBuffer.append(" @ ");

                    if (this.raceStats.splitSpeeds[i] != 0) {
                        this.timeBuffer.append(UnitFormatter.formatSpeed(this.raceStats.splitSpeeds[i]));
                    } else {
                        this.timeBuffer.append(ResourceUtil.getString("TXT_NA_LABEL"));
                    }

                    this.resultLabels[1][statCount] = new AnimatedText(this.timeBuffer.toString(), left + labelWidth, splitY);
                    this.resultLabels[1][statCount++].setClip(left + labelWidth, splitY - lineHeight, right - left - labelWidth, lineHeight);
                }

                int gear = 1;
                int gearY = splitY + lineHeight;
                int halfWidth = (right - left >> 1) - 3;
                AnimatedText shiftLabel;

                // The first line shows the launch rpm as gear 1. Each later line shows the rpm
                // stored when the car left the previous gear.
                this.resultLabels[1][statCount++] = shiftLabel = new AnimatedText(StringFormatter.getInstance()
                        .start("%1$d @ %2$drpm").addInt(1).addInt(this.raceStats.launchRpm).toString(), left, gearY);
                shiftLabel.setClip(shiftLabel.getX(), shiftLabel.getY() - lineHeight, halfWidth, lineHeight);

                // Stops at the first gear with no stored shift rpm. Lines with gear < 4 go in the
                // left half and the rest in the right, at row gear % 4; for example, gear 5 lands
                // in the right half on row 1.
                for (; gear < this.raceStats.shiftRpms.length && !(this.raceStats.shiftRpms[gear - 1] <= 0.0F); gear++) {
                    this.resultLabels[1][statCount++] = shiftLabel = new AnimatedText(StringFormatter.getInstance()
                            .start("%1$d @ %2$drpm").addInt(gear + 1).addInt((int) this.raceStats.shiftRpms[gear - 1]).toString(),
                            gear < 4 ? (float) left : left + halfWidth + 3, gearY + gear % 4 * lineHeight);
                    shiftLabel.setClip(shiftLabel.getX(), shiftLabel.getY() - lineHeight, halfWidth, lineHeight);
                }

                // The nitro time takes the next free slot after the shift lines, and only when it
                // is above 0.
                if (this.raceStats.nitroTime > 0) {
                    this.resultLabels[1][statCount] = shiftLabel = new AnimatedText(StringFormatter.getInstance()
                            .start("N @ %.3f").append2(ResourceUtil.getString("TXT_SECOND_SIGN")).addFloat(this.raceStats.nitroTime / 1000f).toString(),
                            gear < 4 ? (float) left : left + halfWidth + 3, gearY + gear % 4 * lineHeight);
                    shiftLabel.setClip(shiftLabel.getX(), shiftLabel.getY() - lineHeight, halfWidth, lineHeight);
                }

                // Setup tab
                this.resultLabels[2] = new AnimatedText[20];
                int setupCount = 0;
                int[] levels = this.playerCar.getCurrentLevels();
                String upgrades = "";

                // Joins each upgrade level minus one into a string of six digits. For example,
                // levels {1,2,3,1,1,7} give "012006".
                for (int i = 0; i < 6; ++i) {
                    upgrades = new StringBuffer().append(upgrades).append("").append(levels[i] - 1).toString();
                }

                int setupY = lineHeight + 2;
                this.resultLabels[2][setupCount++] = new AnimatedText(this.playerCar.getShortName(), left, setupY);
                setupY += lineHeight;
                this.resultLabels[2][setupCount++] = new AnimatedText(new StringBuffer().append(ResourceUtil.getString("TXT_UPGRADES")).append(": ").append(upgrades).toString(), left, setupY);
                setupY += lineHeight;
                this.resultLabels[2][setupCount++] = new AnimatedText(new StringBuffer().append(ResourceUtil.getString("TXT_GEARS")).append(": ").toString(), left, setupY);

                float[] gearRatios = this.playerCar.getGearRatios();
                int gearIndex = 0;
                int gearsY = setupY + lineHeight;

                // Ratios 1 to 4 fill the left side with flag 4, and later ones are placed at the
                // right edge with flag 8. The final drive takes the next slot.
                for (; gearIndex < gearRatios.length; gearIndex++) {
                    this.resultLabels[2][setupCount++] = new AnimatedText(StringFormatter.getInstance().start("%1$d: %2$.3f").addInt(gearIndex + 1).addFloat(gearRatios[gearIndex]).toString(),
                            gearIndex < 4 ? (float) left : right, gearsY + gearIndex % 4 * lineHeight).setFlags(gearIndex < 4 ? 4 : 8);
                }

                this.resultLabels[2][setupCount++] = new AnimatedText(StringFormatter.getInstance().start("Fd: %.3f").addFloat(this.playerCar.getFinalDrive()).toString(),
                        gearIndex < 4 ? (float) left : right, gearsY + gearIndex % 4 * lineHeight).setFlags(gearIndex < 4 ? 4 : 8);

                int nitroY = gearsY + (lineHeight << 2);

                if (this.playerCar.hasBrakeUpgrade()) {
                    this.resultLabels[2][setupCount] = new AnimatedText(StringFormatter.getInstance().start("N2O: %.3f").append2(ResourceUtil.getString("TXT_SECOND_SIGN"))
                            .addFloat(this.playerCar.getNitroDuration() / 1000f).toString(), left, nitroY);
                }

                // Only the winnings tab is visible at first
                for (int i = 0; i < this.resultLabels.length; ++i) {
                    if (this.resultLabels[i] != null) {
                        for (int j = 0; j < this.resultLabels[i].length; ++j) {
                            if (this.resultLabels[i][j] != null) {
                                ui.addLabel(this.resultLabels[i][j]);
                                this.resultLabels[i][j].setVisible(i == 0);
                            }
                        }
                    }
                }

                // Career stage completion
                if (this.careerRace && this.playerWon && this.careerRaceStage != 4) {
                    RacingView.carStore.markCompleted(this.careerStage, this.careerRaceStage);
                }

                // Final boss (stage 4) complete
                if (this.playerWon && this.careerRaceStage == 4) {
                    // Only the first win of the final race buys the stage's prize car at no cost,
                    // renames it and shows the boss dialog, whose OK button opens the garage with
                    // that car selected.
                    if (!RacingView.carStore.stageCompleted[this.careerStage][this.careerRaceStage]) {
                        RacingView.carStore.markCompleted(this.careerStage, this.careerRaceStage);

                        newCarId = this.navigator.buyCar(this.navigator.loadCarModel(ui, RacingView.carStore.getStageId(this.careerStage), null), 0, 0).carId;

                        this.navigator.getCar(newCarId).name = StringFormatter.getInstance().start(ResourceUtil.getString("TXT_CAREER_STAGE_X_PRIZE")).addInt(this.careerStage + 1).toString();

                        // Fills the shared StringFormatter, and the dialog's message below is read
                        // back from it with toString().
                        StringFormatter.getInstance()
                            .start(ResourceUtil.getString("TXT_BOSS_DEFEATED_MSG"))
                            .addInt(this.careerStage + 1);

                        MessageDialog dialog = new MessageDialog(ui, this.navigator, ResourceUtil.getString("TXT_BOSS_DEFEATED_TITLE"), StringFormatter.getInstance().toString(), true);
                        this.bossOkButton = new MenuButton(ResourceUtil.getString("TXT_OK"), ui, this.navigator, this);
                        dialog.addButton(this.bossOkButton);

                        ui.setDialog(dialog);
                    }

                    this.navigator.showMessage(StringFormatter.getInstance().start(ResourceUtil.getString("TXT_BOSS_DEFEATED"))
                                .addInt(this.careerStage + 1).toString());
                }

                // Runs the win and achievement checks in run() on a separate thread.
                this.startTask(2);

                int tier = this.playerCar.getTierFromPower();
                // Every race is submitted with opponentScaleMode, including replays and car-lot
                // drives.
                RacingView.submitRaceResult(tier, this.opponentScaleMode, this.playerCar.getRaceTime(), this.serializeState());

                if (!this.resultsSaved) {
                    this.resultsSaved = true;
                    this.navigator.addRaceResult(this.playerWon, this.totalPayout, this.respectWon, this.scaleMode, this.perfectShifts, this.playerCar.getRaceTime());
                }

                // Boss wins also log the race distance for that boss level.
                if (this.playerWon && this.bossStage >= 0) {
                    GameState.logLevelDistance(this.bossStage, this.scaleMode);
                }

                break;
            }

            default: {
                break;
            }
        }
    }


    // Formats milliseconds as seconds with three decimals
    private static String formatTime(int ms)
    {
        // Whole seconds, a dot, then the milliseconds padded to three digits. For example, 12045
        // gives "12.045" and 5 gives "0.005".
        StringBuffer sb = new StringBuffer();
        String s = sb.append("").append(ms / 1000).append(".").toString();
        int rem = ms % 1000;

        if (rem < 10) {
            s = new StringBuffer().append(s).append("00").toString();
        } else if (rem < 100) {
            s = new StringBuffer().append(s).append("0").toString();
        }

        return new StringBuffer().append(s).append(rem).toString();
    }


    // --------------------[ CAR LAYOUT HELPER ]--------------------------

    private static int drawCarSetup(UiBuilder builder, int posX, int posY, CarModel car)
    {
        // Draws the car picture at x 5 plus half of each offset. The body and disks are tinted
        // with the car's colors. The return value, bodyOffset.y plus the wheel image height, is
        // the row height used on the result screen.
        String imagePath = "graphics/cars/";
        Sprite2 carImage = builder.loadImage(new StringBuffer().append(imagePath).append(car.getImageName()).append(".png").toString())
            .setTint(car.getBodyScaleX(), car.getBodyScaleY(), car.getBodyScaleZ()).enableDownscale().load();

        Sprite2 disc = builder.loadImage("graphics/cars/disk.png")
            .setTint(car.getDiskScaleX(), car.getDiskScaleY(), car.getDiskScaleZ()).enableDownscale().load();

        Sprite2 tire = builder.loadImage("graphics/cars/wheel.png").enableDownscale();

        builder.createSprite(carImage, 5, posY, 12);

        AnimatedItem leftTire = builder.createSprite(disc, 5 + (car.frontWheelOffset.x >> 1), posY + (car.frontWheelOffset.y >> 1), 13);
        leftTire.setScale(10, 1);

        AnimatedItem rightTire = builder.createSprite(disc, 5 + (car.rearWheelOffset.x >> 1), posY + (car.rearWheelOffset.y >> 1), 13);
        rightTire.setScale(10, 1);

        builder.createSprite(tire, 5 + (car.bodyOffset.x >> 1), posY + (car.bodyOffset.y >> 1), 11);
        builder.createSprite(tire, 5 + (car.diskOffset.x >> 1), posY + (car.diskOffset.y >> 1), 11);

        return car.bodyOffset.y + tire.getHeight();
    }


    // --------------------[ REV METER RANGE MARKERS HELPER ]--------------------------

    private void updateRevMarkers(int line)
    {
        // pos walks rpmMarks in the same 125 rpm steps that state -1 used to fill it, so tick
        // index and rpm stay matched. Empty entries are skipped.
        int pos = 0;

        for (int rpm = 0; rpm <= this.trackLength; rpm += 125) {
            AnimatedItem tick = this.rpmMarks[pos];

            if (tick != null) {
                int color = 0; // 0 = normal, 1 = green tint, 2 = red tint, 3 = blue tint

                // Before the start, one green band surrounds the value from getBestGear(). For
                // example, with 4000 and a 7000 redline, ticks above 3000 and below 5000 are
                // green, ticks from 7000 up are red, and the rest are white.
                if (this.state <= 0) {
                    if (rpm > Math.max(1500, this.playerCar.getBestGear() - 1000) && rpm < Math.min(this.playerCar.getBestGear() + 1000, this.playerCar.getRedlineRpm())) {
                        color = 1;
                    } else if (rpm >= this.playerCar.getRedlineRpm()) {
                        color = 2;
                    } else {
                        color = 0;
                    }
                } else {
                    // Later checks override earlier ones. For example, with yellow 5000, green
                    // 5500, red 6500 and redline 7000: 5125–5500 are blue, 5625–6500 green,
                    // 6625–6875 white and 7000 and up red.
                    if (rpm > this.yellowRpms[line]) {
                        color = 3;
                    }

                    if (rpm > this.greenRpms[line]) {
                        color = 1;
                    }

                    if (rpm > this.redRpms[line]) {
                        color = 0;
                    }

                    if (rpm > (this.playerCar.getRedlineRpm() - 100F)) {
                        color = 2;
                    }

                    // The top gear has no shift band: only ticks above redline - 100 are red and
                    // the rest white.
                    if (line == this.playerCar.getGearRatios().length - 1) {
                        if (rpm > (this.playerCar.getRedlineRpm() - 100F)) {
                            color = 2;
                        } else {
                            color = 0;
                        }
                    }
                }

                // Depths keep colored ticks above white ones: green 15, blue 14, red and white 13.
                switch (color)
                {
                    case 1:
                        tick.setColor(0xFF00FF00);
                        tick.withDepth(15);
                        break;

                    case 2:
                        tick.setColor(0xFFFF0000);
                        tick.withDepth(13);
                        break;

                    case 3:
                        tick.setColor(0xFF0000FF);
                        tick.withDepth(14);
                        break;

                    default:
                        tick.setColor(0xFFFFFFFF);
                        tick.withDepth(13);
                        break;
                }
            }

            pos++;
        }
    }


    // --------------------[ AFTER FINISH LOOP ]--------------------------

    private void updateRaceTick(UiBuilder builder, long dt)
    {
        // After the finish, both cars keep rolling for 1500 ms before the results open.
        idleTimeMs += dt;

        if (idleTimeMs >= 1500) {

            enterState(builder, 3);
        } else {
            // The opponent is stepped in 1 ms steps, so one that has not yet finished still
            // completes its run at normal resolution.
            for (int i = 0; i < dt; i++) {
                if (this.opponentCar.getDistance() >= this.scaleMode) {
                    this.opponentCar.advance(1F, 25000);
                } else {
                    this.opponentCar.update(builder, 1F, this.scaleMode);
                }
            }

            this.playerCar.advance(dt, 25000);

            updateTacho(dt);

            updateCamera(builder, dt);

            updateScenery(builder);

            updateEffects(dt);
        }
    }

    // Tachometer tick
    private void updateTacho(long dt)
    {
        // The needle chases the engine rpm at up to 20 per millisecond. For example, at dt 16 it
        // moves at most 320 rpm per frame, however fast the engine jumps.
        float velocity = (this.playerCar.getRpm() - this.lastDistance) / dt;

        if (velocity > 20f) {
            velocity = 20f;
        }

        if (velocity < -20f) {
            velocity = -20f;
        }

        this.lastDistance += velocity * dt;
        this.tachoNeedle.setPivot(80f, 125f);
        // 0 rpm maps to -5° and full scale to 185°. For example, 4000 of 8000 gives 90°; values
        // past full scale stay at 185°.
        this.tachoNeedle.setRotation(Math.min(190f * this.lastDistance / this.trackLength, 190f) - 5f);
    }

    // Scroll scenery tiles
    private void updateScenery(UiBuilder builder)
    {
        // x is the screen position of a fixed point 6.5 units behind the start line. The road
        // tiles repeat every 160 px from it.
        float x = screenXFor(builder, -6.5f);
        float offset = x % 160f;

        // Once that point has scrolled far enough left, tile A takes tile B's frames, so the start
        // section is replaced by the repeating road.
        if (x <= (-160 + (builder.getWidth() >> 2))) {
            this.roadTileA.setFrames(this.roadTileB.getFrames());
        }

        this.roadTileA.setPosition((int) offset, 30);
        this.roadTileB.setPosition((int) offset + 160, 30);

        // Hills scroll at 0.7 of road speed and signs at 0.03, each as a pair of tiles placed one
        // tile width apart.
        this.hillSpriteA.setPosition((int) (x * 0.7f % 159f), 13);
        this.hillSpriteB.setPosition((int) (x * 0.7f % 159f) + 159, 13);

        // Hill frame 0, 1 or 2 for speeds up to 50, above 50 and above 80.
        int hillFrame = 0;
        if (this.playerCar.getSpeedMph() > 50.0F) {
            hillFrame++;
        }

        if (this.playerCar.getSpeedMph() > 80.0F) {
            hillFrame++;
        }

        this.hillSpriteA.setFrameIndex(hillFrame);
        this.hillSpriteB.setFrameIndex(hillFrame);

        this.signSpriteA.setPosition((int) (x * 0.03F % 160F), 0);
        this.signSpriteB.setPosition((int) (x * 0.03F % 160F) + 160, 0);

        for (int i = 0; i < this.slidingItems.size(); i++) {
            ((SlidingItem) this.slidingItems.elementAt(i)).updatePosition(builder);
        }
    }


    // --------------------[ HINT / TUTORIAL ]--------------------------

    private void updateHint(UiBuilder builder, int hintState)
    {
        // hintState is a shift rating: -1 bad, 0 none, 1 good, 2 perfect. The icon appears only
        // for a non-zero rating during the race and only when indicators are enabled.
        this.tutorialIcon.setVisible(false);

        if (hintState != 0 && this.state != 0 && GameState.isIndicatorOn()) {
            this.tutorialIcon.setVisible(true);
        }

        // A perfect rating stays on screen for 300 ms after the last frame in which it was shown
        // with no shift requested.
        if ((System.currentTimeMillis() - this.lastHintTime < 300L)) {
            hintState = 2;
        } else if (hintState == 2 && !this.playerCar.shiftRequested) {
            this.lastHintTime = System.currentTimeMillis();
        }

        if (this.crashedOut) {
            hintState = -1;
        }

        // before the start, warn when revving near the redline
        if (this.tutorialMode && this.state == 0) {
            if ((this.playerCar.getRpm() >= (this.playerCar.getRedlineRpm() * 0.95F))) {
                hintState = -1;
            }
        }

        switch (hintState)
        {
            // -1 is sticky during the race: crashedOut keeps the icon on frame 2 until the next
            // shift-up clears it.
            case -1:
                this.tutorialIcon.setFrameIndex(2);

                if (this.state > 0) {
                    this.crashedOut = true;
                }

                if (this.hintLabel != null) {
                    if (this.state == 0) {
                        this.hintLabel.setText(ResourceUtil.getString("TUTORIAL_HINT13"));
                    } else if (this.tutorialStep > 3) {
                        this.hintLabel.setText(ResourceUtil.getString("TUTORIAL_HINT3"));
                    } else {
                        this.hintLabel.setText("");
                    }

                    this.hintLabel.setAlign(0xFFFF0000);
                }

                return;

            // After an unrated shift, the red retry text and highlight stay up until raceTimeMs
            // passes hintDeadline.
            case 0:
                if (this.hintLabel != null && this.tutorialStep >= 3) {
                    if (this.hintDeadline > this.raceTimeMs) {
                        this.hintLabel.setText(ResourceUtil.getString("TUTORIAL_HINT1a"));
                        this.hintLabel.setAlign(0xFFFF0000);

                        if (this.tutorialHighlight != null) {
                            this.tutorialHighlight.setVisible(true);
                        }
                    } else {
                        if (this.state == 0) {
                            this.hintLabel.setText(ResourceUtil.getString("TUTORIAL_HINT11"));
                        } else if (this.tutorialStep > 3) {
                            this.hintLabel.setText(ResourceUtil.getString("TUTORIAL_HINT1"));
                        } else {
                            this.hintLabel.setText("");
                        }

                        this.hintLabel.setAlign(0xFFFFFFFF);

                    }
                }

                return;

            case 1:

                this.tutorialIcon.setFrameIndex(0);

                if (this.hintLabel != null) {
                    if (this.state != 0) {
                        if (this.tutorialStep > 3) {
                            this.hintLabel.setText(ResourceUtil.getString("TUTORIAL_HINT2"));
                        } else {
                            this.hintLabel.setText("");
                        }
                    }

                    if (this.state != 0) {
                        this.hintLabel.setAlign(0xFF00FF00);
                    }
                }

                return;

            case 2: {
                    this.tutorialIcon.setFrameIndex(1);

                    if (this.hintLabel != null) {
                        if (this.state == 0) {
                            this.hintLabel.setText(ResourceUtil.getString("TUTORIAL_HINT12"));
                        } else if (this.tutorialStep > 3) {
                            this.hintLabel.setText(ResourceUtil.getString("TUTORIAL_HINT2"));
                        } else {
                            this.hintLabel.setText("");
                        }

                        this.hintLabel.setAlign(0xFF00FF00);
                    }

                    // Precedence makes this ((no rpm rise && below redline) || time <= 1000) ? 0 :
                    // 1. For example, a rising rpm at 1500 ms gives 1. The value only decides the
                    // tutorial step below.
                    hintState = !(this.playerCar.getRpm() > this.lastRpmCheck)
                        && !(this.playerCar.getRpm() >= this.playerCar.getRedlineRpm())
                        || this.playerCar.getRaceTime() <= 1000 ? 0 : 1;

                    this.lastRpmCheck = this.playerCar.getRpm();

                    // The first perfect rating in the race at tutorial step 3 pauses the race on
                    // step 4, the shifting lesson.
                    if (this.tutorialMode && this.tutorialStep == 3 && this.state != 0 && hintState != 0) {
                        ++this.tutorialStep;
                        this.tutorialTimer = 500;

                        this.setTutorialActive(true);

                        // Bring the shift range markers above the overlay and find the first one
                        int x = 0;
                        int y = 0;
                        boolean searching = true;

                        int r = 0;
                        AnimatedItem mark;

                        for (int rpm = 0; rpm <= this.trackLength; rpm += 125) {
                            if ((mark = this.rpmMarks[r]) != null) {
                                int colorArgb = mark.getArgb();

                                if (colorArgb != 0xFF00FF00 && colorArgb != 0xFF0000FF) {
                                    mark.withDepth(13);
                                } else {
                                    // x and y follow each green or blue tick until a green one
                                    // with x above 0 is found. For example, blue ticks followed by
                                    // green ticks leave the box on the first green tick.
                                    if (searching) {
                                        x = mark.getX();
                                        y = mark.getY();
                                    }

                                    if (colorArgb == 0xFF00FF00 && x > 0) {
                                        searching = false;
                                    }

                                    mark.withDepth(16);
                                }
                            }

                            r++;
                        }

                        // A translucent 3×3 box with a larger outline child marks that tick. The
                        // needle and the shift-up button are raised to depth 16 above the overlay
                        // with it.
                        this.tutorialHighlight = builder.createAnimatedSprite(x - 1, y - 1, 3, 3, 0x7700FF00, true, 16);

                        AnimatedItem outline = builder.createAnimatedSprite(-1, -1, this.tutorialHighlight.getWidth() + 2, this.tutorialHighlight.getHeight() + 2, 0x7700FF00, true, 16);

                        this.tutorialHighlight.addChild(outline);
                        this.tachoNeedle.withDepth(16);
                        this.shiftUpSprite.withDepth(16);

                    }

                    return;
                }

            default:
                return;
        }
    }

    private void updateEffects(long dt)
    {
        Enumeration e = this.effects.elements();

        while (e.hasMoreElements()) {
            ((FloatingSprite) e.nextElement()).update(dt);
        }
    }


    // --------------------[ CAMERA RENDER UPDATE ]--------------------------

    private void updateCamera(UiBuilder builder, long dt)
    {
        // The two cars are drawn symmetrically around the gap between them. For example, with
        // equal distances each sits at 3.15 / 12 / 0.9 of the screen width, about 47 px on a 160
        // px screen. Only the player's x is clamped to 0..85.
        float playerX = (laneScale * 3.5F + this.playerCar.getDistance() / 2.0F - this.opponentCar.getDistance() / 2.0F)
            / 12f / laneScale * builder.getWidth();

        float opponentX = (laneScale * 3.5F - this.playerCar.getDistance() / 2.0F + this.opponentCar.getDistance() / 2.0F)
            / 12f / laneScale * builder.getWidth();

        if (playerX > 85.0F) {
            playerX = 85.0F;
        } else if (playerX < 0.0F) {
            playerX = 0.0f;
        }

        opponentCar.render(opponentX + this.opponentOffsetB, dt);
        playerCar.render(playerX + this.opponentOffsetA, dt);
    }

    private static void vibrate(long ms)
    {
        // Vibrates only when vibration is enabled in GameState.
        if (GameState.isVibrationOn()) {
            MainMenu.vibrate(ms);
        }
    }

    public final int screenXFor(UiBuilder builder, float f)
    {
        // width / 12 is integer division. For example, a 160 px screen gives 13 / 0.9 ≈ 14.4 px
        // per unit of distance from the player, plus positionBase and the car's getSteer() value.
        return (int) (((builder.getWidth() / 12) / laneScale *
                    (f - playerCar.getDistance())) + positionBase + playerCar.getSteer());
    }

    // --------------------[ PROCESS EVENTS ]--------------------------

    // Replays the recorded actions of an online opponent
    private void processActions(UiBuilder builder)
    {
        // Applies every recorded action whose time is at or before the opponent's race time, using
        // the codes that actionLog stores.
        if (!this.isOnline) {
            return;
        }

        int threshold = this.opponentCar.getRaceTime();
        Vector processed = new Vector();
        Point evt;

        for (int idx = 0; idx < this.actionEvents.size(); idx++) {
            if ((evt = (Point) this.actionEvents.elementAt(idx)).y <= threshold) {
                processed.addElement(evt);

                switch (evt.x)
                {
                    case 0:
                        this.opponentCar.shiftUp();
                        break;

                    case 1:
                        this.opponentCar.shiftDown();
                        break;

                    case 2:
                        this.opponentCar.startRace(builder);
                        break;

                    default:
                        break;
                }
            }
        }

        // Applied events are removed after the loop so the Vector is not changed while it is being
        // indexed.
        for (int idx = 0; idx < processed.size(); idx++) {
            this.actionEvents.removeElement(processed.elementAt(idx));
        }
    }

    // --------------------[ TICK UPDATE ]--------------------------

    public final void onTick(UiBuilder builder, long deltaMs)
    {
        // Any exception in a tick is passed to MainMenu.showError, and the rest of that tick is
        // skipped.
        try {
            this.tutorialPanel.update(builder, deltaMs);

            // Pulse the glow around the gas pedal
            if (this.gasGlow != null && this.gasGlow.isVisible()) {
                this.pulseMs = (int) (this.pulseMs + deltaMs);

                if (this.pulseMs > 3000) {
                    this.pulseMs = 0;
                }

                int alpha;

                // Alpha fades from 255 to 0 over 1500 ms and back over the next 1500. For example,
                // at 750 ms and at 2250 ms the alpha is 127.
                if (this.pulseMs < 1500) {
                    alpha = (int) (255.0F - 255.0F * (this.pulseMs / 1500.0F));
                } else {
                    alpha = (int) (255.0F * ((this.pulseMs - 1500) / 1500.0F));
                }

                this.gasGlow.setColor(alpha << 24 | 0xffff);
            }

            // Pressed button animation
            if (this.shiftUpTimerMs > 0L && this.shiftUpSprite != null) {
                // The button is pushed down 3 px only on the tick that still sees exactly 500, and
                // lifted when the timer reaches 0.
                if (this.shiftUpTimerMs == 500L) {
                    this.shiftUpSprite.setY(this.shiftUpSprite.getY() + 3);
                }

                this.shiftUpTimerMs -= deltaMs;

                if (this.shiftUpTimerMs <= 0L) {
                    this.shiftUpSprite.setY(this.shiftUpSprite.getY() - 3);
                }
            }

            if (this.shiftDownTimerMs > 0L && this.downShiftSprite != null) {
                if (this.shiftDownTimerMs == 500L) {
                    this.downShiftSprite.setY(this.downShiftSprite.getY() + 3);
                }

                this.shiftDownTimerMs -= deltaMs;

                if (this.shiftDownTimerMs <= 0L) {
                    this.downShiftSprite.setY(this.downShiftSprite.getY() - 3);
                }
            }

            // While a tutorial step is active, the panel shows the text for steps 2 to 4;
            // otherwise the panel and the tick highlight are hidden.
            if (this.tutorialMode) {
                if (this.tutorialActive) {
                    this.tutorialTimer = (int) (this.tutorialTimer - deltaMs);
                    String message = null;

                    switch (this.tutorialStep)
                    {
                        case 2:
                            message = ResourceUtil.getString("TUTORIAL_LAUNCH_MSG1");
                            break;

                        case 3:
                            message = ResourceUtil.getString("TUTORIAL_LAUNCH_MSG2");
                            break;

                        case 4:
                            message = ResourceUtil.getString("TUTORIAL_SHIFTING_MSG");
                            break;

                        default:
                            break;
                    }

                    if (message != null) {
                        this.tutorialPanel.setText(message);
                        this.tutorialPanel.show(builder);
                    }
                } else {
                    this.tutorialPanel.hide();

                    if (this.tutorialHighlight != null) {
                        this.tutorialHighlight.setVisible(false);
                    }
                }
            }

            // Skip processing when session not ready
            if (!this.sessionReady) {
                return;
            }

            // While a tutorial step is shown, the race is paused: raceTimeMs, the cars and the
            // state machine do not advance.
            if (this.tutorialActive) {
                return;
            }

            this.processActions(builder);
            this.raceTimeMs += deltaMs;

            // HUD labels
            if (this.playerCar != null && this.state < 3) {
                AnimatedItem opponentSprite;

                // Name labels are created once the car sprites have frames. playerNameLabel is
                // placed above the opponent's car and shows trackName, and opponentNameLabel is
                // placed above the player's car and shows the user name, each with its stars.
                if (this.playerNameLabel == null && this.trackName != null && (opponentSprite = this.opponentCar.getBodySprite()) != null && opponentSprite.getFrames() != null) {
                    this.playerNameLabel = new AnimatedText(this.trackName, opponentSprite.getX() + (opponentSprite.getWidth() >> 1), opponentSprite.getY() - 3).setFlags(1);
                    builder.addLabel(this.playerNameLabel);
                    this.addSpectators(builder, this.spectatorLevel, this.playerNameLabel.getY(), this.playerNameLabel.getX());
                }

                AnimatedItem playerSprite;

                if (this.opponentNameLabel == null && this.navigator.hasUserName() && this.trackName != null && (playerSprite = this.playerCar.getBodySprite()) != null && playerSprite.getFrames() != null) {
                    this.opponentNameLabel = new AnimatedText(this.navigator.getUserName(), playerSprite.getX() + (playerSprite.getWidth() >> 1), playerSprite.getY() - 3).setFlags(1);
                    builder.addLabel(this.opponentNameLabel);
                    this.addSpectators(builder, this.navigator.getRaceRecord(this.playerCar.getTierFromPower()), this.opponentNameLabel.getY(), this.opponentNameLabel.getX());
                }

                // The HUD time, speed and gear labels use images[16] as a digit font.
                if (this.timeLabel == null) {
                    this.timeLabel = new AnimatedText("", 130.0F, 26.0F);
                    this.timeLabel.setFont(this.images[16], '-', 4, 7);
                    builder.addLabel(this.timeLabel);
                }

                if (this.speedLabel == null) {
                    this.speedLabel = new AnimatedText("", 50.0F, 122.0F);
                    this.speedLabel.setFont(this.images[16], '-', 4, 7);
                    this.speedLabel.setFlags(8);
                    builder.addLabel(this.speedLabel);
                }

                if (this.gearLabel == null) {
                    this.gearLabel = new AnimatedText("", 117.0F, 122.0F);
                    this.gearLabel.setFont(this.images[16], '-', 4, 7);
                    this.gearLabel.setFlags(8);
                    builder.addLabel(this.gearLabel);
                }

                if (this.tutorialMode && this.hintLabel == null) {
                    this.hintLabel = new AnimatedText("").setFlags(1);
                    this.hintLabel.setPosition(builder.getWidth() >> 1, builder.getHeight() - this.images[5].getHeight() - this.hintLabel.getTextHeight());
                    builder.addLabel(this.hintLabel);
                    this.tutorialPointer = builder.createAnimatedSprite(0, 0, 10, 10, -16777216, true, 16);
                }

                this.speedLabel.setText(Integer.toString((int) UnitFormatter.toKilometres(this.playerCar.getSpeedMph())));
                // A dash is shown while a shift is in progress.
                this.gearLabel.setText(this.playerCar.shifting ? "-" : Integer.toString(this.playerCar.getGearIndex() + 1));

                this.timeBuffer.setLength(0);
                // Two-digit seconds and three-digit milliseconds. For example, 12345 ms shows
                // "12.345", and seconds wrap after 99, so 105000 ms shows "05.000".
                long seconds = this.playerCar.getRaceTime() / 1000;
                this.timeBuffer.append(seconds % 100L / 10L).append(seconds % 10L).append('.');
                long millis = this.playerCar.getRaceTime() % 1000;
                this.timeBuffer.append(millis / 100L).append(millis % 100L / 10L).append(millis % 10L);
                this.timeLabel.setText(this.timeBuffer.toString());
            }

            // Dark backdrop behind the hint text
            if (this.tutorialMode && this.hintLabel != null && this.hintLabel.isVisible()) {
                if (this.hintLabel.getText().length() != 0) {
                    this.tutorialPointer.setVisible(true);
                    this.tutorialPointer.setPosition(this.hintLabel.getX() - this.hintLabel.getTextWidth() / 2 - 1, this.hintLabel.getY() - this.hintLabel.getTextHeight());
                    this.tutorialPointer.setRectSize(this.hintLabel.getTextWidth() + 1, 10);
                } else {
                    this.tutorialPointer.setVisible(false);
                }
            }

            switch (this.state)
            {
                case -1: {
                    // Build the race HUD
                    MusicPlayer.stop();

                    // Builds the whole race HUD once, then enters state 0 at the end of this case.
                    this.shiftLight = builder.createSprite(this.images[10], 86, 120, 13);
                    this.shiftLight.setVisible(false);

                    this.tutorialIcon = builder.createSprite(this.images[7], 0, 0, 16);
                    this.tutorialIcon.setScale(3, 1);
                    this.tutorialIcon.setPosition(builder.getWidth() - this.tutorialIcon.getWidth() >> 1, builder.getHeight() / 3);

                    this.shiftUpSprite = builder.createSprite(this.images[6], 0, 0, 13);
                    this.shiftUpSprite.setScale(2, 1);
                    this.shiftUpSprite.setFrameIndex(1);
                    this.shiftUpSprite.setPosition(builder.getWidth() - 20 - this.shiftUpSprite.getWidth(), builder.getHeight() - this.shiftUpSprite.getHeight());

                    if (!GameState.isNoDownshift()) {
                        this.downShiftSprite = builder.createSprite(this.images[6], 0, 0, 14);
                        this.downShiftSprite.setScale(2, 1);
                        this.downShiftSprite.setFrameIndex(0);
                        this.downShiftSprite.setPosition(20, builder.getHeight() - this.downShiftSprite.getHeight());
                    }

                    if (this.playerCar.hasBrakeUpgrade()) {
                        this.nitroSprite = builder.createSprite(this.images[15], 0, builder.getHeight() - this.images[15].getHeight() - 5, 14);
                    }

                    this.panelSprite = builder.createSprite(this.images[5], 0, 0, 12);
                    this.panelSprite.setPosition(0, builder.getHeight() - this.panelSprite.getHeight());

                    // Shift points are computed before getRedline() is read for the tachometer
                    // scale.
                    this.playerCar.computeShiftPoints();

                    // Tachometer scale, rounded to whole thousands
                    this.trackLength = (int) this.playerCar.getRedline() + 1000;

                    // Redline + 1000, rounded to the nearest thousand with exactly 500 rounded
                    // down. For example, 6800 gives 7800 and then 8000; 6300 gives 7300 and then
                    // 7000.
                    if (this.trackLength % 1000 > 500) {
                        this.trackLength += 1000;
                    }

                    this.trackLength -= this.trackLength % 1000;

                    int centerX = builder.getWidth() >> 1;
                    int centerY = builder.getHeight() - 3;

                    // For example, an 8000 scale needs 65 ticks and 9 labels.
                    this.rpmMarks = new AnimatedItem[this.trackLength / 125 + 1];
                    this.rpmLabels = new AnimatedItem[this.trackLength / 1000 + 1];

                    int markIndex = 0;
                    int labelIndex = 0;
                    int rpm = 0;

                    while (rpm <= this.trackLength) {
                        float angle = 190.0F * rpm / this.trackLength - 5.0F;

                        // Every 1000 rpm gets a 2×2 tick and a number label set 20 px from the
                        // center; other ticks are 1×1 and set 25 px out.
                        if (rpm % 1000 == 0) {
                            this.rpmMarks[markIndex] = builder.createAnimatedSprite(centerX - 25, centerY, 2, 2, -1, true, 13);
                            this.rpmLabels[labelIndex] = builder.createSprite(this.images[8], 0, 0, 13);
                            this.rpmLabels[labelIndex].setScale(1, 13);
                            this.rpmLabels[labelIndex].setFrameIndex(rpm / 1000);
                            this.rpmLabels[labelIndex]
                                    .setPosition((int) (centerX - Math.cos(Math.toRadians(angle)) * 20.0 - 1.0),
                                    (int) (centerY - Math.sin(Math.toRadians(angle)) * 20.0 - 2.0));
                            labelIndex++;
                        } else {
                            this.rpmMarks[markIndex] = builder.createAnimatedSprite(centerX - 25, centerY, 1, 1, -1, true, 13);
                        }

                        this.rpmMarks[markIndex].setRotation(angle);
                        this.rpmMarks[markIndex]
                                .setPosition((int) (centerX - Math.cos(Math.toRadians(angle)) * 25.0),
                                (int) (centerY - Math.sin(Math.toRadians(angle)) * 25.0));

                        rpm += 125;
                        markIndex++;
                    }

                    // The band arrays are allocated only once and sized by the player's gear
                    // count, because the run below fills only entries that are still 0.
                    if (this.greenRpms == null) {
                        this.greenRpms = new int[this.playerCar.getGearRatios().length];
                    }

                    if (this.redRpms == null) {
                        this.redRpms = new int[this.playerCar.getGearRatios().length];
                    }

                    if (this.yellowRpms == null) {
                        this.yellowRpms = new int[this.playerCar.getGearRatios().length];
                    }

                    // Simulate a run to find the shift ranges of each gear
                    int nearRedline = (int) (this.playerCar.getRedlineRpm() * 0.99F);
                    int redline = (int) this.playerCar.getRedlineRpm();

                    shiftPoints: {
                        CarModel testCar;

                        try {
                            (testCar = this.navigator.getTile(this.playerCar.getCarId())).finish();
                            testCar.setLevels(this.playerCar.getCurrentLevels());
                            testCar.finished = true;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            break shiftPoints;
                        }

                        // Drives a fresh copy of the player's car 1600 units in 20 ms steps. Each
                        // gear records the first rpm of each band, and the copy shifts up at the
                        // end of its band.
                        while (testCar.getDistance() < 1600.0F) {
                            testCar.update(builder, 20.0F, 1600);

                            int rating;

                            // Yellow is the first rpm in a gear rated 1 or 2, or reaching 99% of
                            // the redline.
                            if (((rating = testCar.getNitroState(20L)) == 1 || rating == 2 || testCar.getRpm() >= nearRedline)
                                    && this.yellowRpms[testCar.getGearIndex()] == 0) {
                                this.yellowRpms[testCar.getGearIndex()] = (int) testCar.getRpm();
                            }

                            // Green is the first rpm rated 2 or reaching 99% of the redline.
                            if ((rating == 2 || testCar.getRpm() >= nearRedline) && this.greenRpms[testCar.getGearIndex()] == 0) {
                                this.greenRpms[testCar.getGearIndex()] = (int) testCar.getRpm();
                            }

                            // The copy shifts up once the rating turns -1 or the rpm reaches
                            // redline - 100, but only above that gear's green rpm and only once
                            // per gear; red records that rpm.
                            if (rating != -1 && !(testCar.getRpm() >= redline - 100) || this.redRpms[testCar.getGearIndex()] != 0
                                    || !(testCar.getRpm() > this.greenRpms[testCar.getGearIndex()])) {
                                continue;
                            }

                            this.redRpms[testCar.getGearIndex()] = (int) testCar.getRpm();
                            testCar.shiftUp();
                        }

                        // The top gear cannot shift up, so all three of its thresholds are set to
                        // the redline.
                        this.yellowRpms[this.playerCar.getGearRatios().length - 1] = (int) testCar.getRedlineRpm();
                        this.greenRpms[this.playerCar.getGearRatios().length - 1] = (int) testCar.getRedlineRpm();
                        this.redRpms[this.playerCar.getGearRatios().length - 1] = (int) testCar.getRedlineRpm();
                    }

                    // state is still -1 here, so the pre-start green band is drawn.
                    this.updateRevMarkers(0);

                    this.tachoNeedle = builder.createTriangle(55, 125, 82, 123, 82, 127, -65536, true, 14);
                    this.gasPedal = builder.createSprite(this.images[4], 136, 51, 16);
                    this.gasGlow = builder.createAnimatedSprite(-2, -2, this.gasPedal.getWidth() + 4, this.gasPedal.getHeight() + 4, -16711681, true, 15);
                    this.gasPedal.addChild(this.gasGlow);

                    // Progress bar with the two mini cars
                    this.playerBar = builder.createSprite(this.images[13], 0, 0, 15);
                    this.opponentBar = builder.createSprite(this.images[14], 0, 0, 15);

                    AnimatedItem progressFrame = builder.createAnimatedSprite(1, 1, builder.getWidth() - 2, (this.playerBar.getHeight() << 1) + 6, -12303292, true, 13);
                    AnimatedItem progressBorder = builder.createAnimatedSprite(1, 1, progressFrame.getWidth() - 3, progressFrame.getHeight() - 3, -1, false, 14);
                    AnimatedItem progressLine = builder.createAnimatedSprite(3, (progressFrame.getHeight() >> 1) - 1, progressFrame.getWidth() - 7, 1, -1, false, 14);
                    progressFrame.addChild(progressBorder);
                    progressFrame.addChild(progressLine);

                    // Both mini cars start at the progress line's x. The player's bar sits below
                    // the line and the opponent's above.
                    gaugeOffsetX = progressLine.getX();
                    this.playerBar.setPosition(gaugeOffsetX, progressFrame.getY() + 4 + this.playerBar.getHeight());
                    this.opponentBar.setPosition(gaugeOffsetX, progressFrame.getY() + 2);

                    this.roadTileA = builder.createSprite(this.images[0], 0, 30, 4);
                    this.roadTileB = builder.createSprite(this.images[1], 160, 30, 4);

                    float playerLength = this.playerCar.getBodyAnimTime();
                    float opponentLength = this.opponentCar.getBodyAnimTime();
                    // The car with the larger value sets the shared base, and the other gets the
                    // difference as its render offset.
                    positionBase = playerLength > opponentLength ? playerLength : opponentLength;

                    this.slidingItems.addElement(new SlidingItem(this, builder, this.images[9], 30, this.scaleMode));

                    this.opponentOffsetA = positionBase - playerLength;
                    this.opponentOffsetB = positionBase - opponentLength;
                    this.opponentCar.render(0.0F + this.opponentOffsetB, 0.0F);
                    this.playerCar.render(0.0F + this.opponentOffsetA, 0.0F);
                    // The engine idles at 1500 rpm before the start.
                    this.playerCar.setRpm(1500.0F);

                    this.signSpriteA = builder.createSprite(this.images[3], 0, 0, 2);
                    this.signSpriteB = builder.createSprite(this.images[3], 0, 0, 2);
                    this.hillSpriteA = builder.createSprite(this.images[2], 0, 13, 3);
                    this.hillSpriteA.setScale(1, 3);
                    this.hillSpriteB = builder.createSprite(this.images[2], 0, 13, 3);
                    this.hillSpriteB.setScale(1, 3);

                    this.updateScenery(builder);

                    // Start lights
                    SlidingItem lights = new SlidingItem(this, builder, this.images[12], 26, 0);
                    this.countdownSprite = lights.getSprite();
                    this.countdownSprite.withDepth(10);
                    this.slidingItems.addElement(lights);

                    // The start light is a colored rectangle with two halo rectangles around it,
                    // hidden until 2500 ms into the countdown.
                    this.countdownLights = new AnimatedItem[3];
                    this.countdownLights[0] = builder.createAnimatedSprite(36, 2, 1, 3, -260, true, 13);
                    this.countdownLights[1] = builder.createAnimatedSprite(-1, -1, this.countdownLights[0].getWidth() + 2, this.countdownLights[0].getHeight() + 2, 2147215189, true, 12);
                    this.countdownLights[2] = builder.createAnimatedSprite(-2, -2, this.countdownLights[0].getWidth() + 4, this.countdownLights[0].getHeight() + 4, 1073471495, true, 11);
                    this.countdownLights[0].addChild(this.countdownLights[1]);
                    this.countdownLights[0].addChild(this.countdownLights[2]);
                    this.countdownSprite.addChild(this.countdownLights[0]);
                    this.countdownLights[0].setVisible(false);

                    this.flashSprite = builder.createAnimatedSprite(128, 16, 29, 13, -5197648, true, 13);
                    AnimatedItem flashInner = builder.createAnimatedSprite(1, 1, this.flashSprite.getWidth() - 3, this.flashSprite.getHeight() - 3, -16777216, false, 14);
                    this.flashSprite.addChild(flashInner);

                    System.gc();
                    this.enterState(builder, 0);
                    break;
                }

                case 0: {
                    // Waiting for the start
                    if (this.tutorialMode && this.tutorialStep == 1 && this.raceTimeMs > 400L) {
                        // Tutorial step 2 starts 400 ms into the waiting phase: a dark overlay
                        // appears and the race pauses until the gas pedal is pressed.
                        this.tutorialStep++;
                        this.tutorialOverlay = builder.createAnimatedSprite(0, 0, builder.getWidth(), builder.getHeight(), -1442840576, true, 14);
                        this.tutorialTimer = 500;
                        this.setTutorialActive(true);
                    }

                    // Holding the gas revs the engine, and releasing it lets the rpm fall.
                    if (this.throttleHeld) {
                        this.playerCar.updateAccel(deltaMs);
                    } else {
                        this.playerCar.updateBrake(deltaMs);
                    }

                    if (!this.throttleHeld) {
                        this.throttleMs = 0;
                    } else {
                        this.throttleMs = (int) (this.throttleMs + deltaMs);
                    }

                    this.updateTacho(deltaMs);

                    if (hintDelays.length > this.hintIndex && hintDelays[this.hintIndex] < this.raceTimeMs) {
                        this.hintIndex++;
                    }

                    // Before the start, the hint comes from getShiftHint(), the same rating that
                    // sets the launch bonus.
                    this.updateHint(builder, this.playerCar.getShiftHint());

                    // Countdown lights
                    if (this.launchPhase == 1) {
                        // The countdown starts with the first gas press. At 2500 ms the light
                        // appears at the top, it moves down at 3000 and 3500 ms, and after 4000 ms
                        // the race starts with state 1.
                        this.countdownMs += deltaMs;
                        // The light is detached before it is repositioned and attached again
                        // after, on every tick of the countdown.
                        this.countdownSprite.removeChild(this.countdownLights[0]);

                        if (this.countdownMs > 4000L) {
                            this.countdownLights[0].setPosition(39, 14);
                            this.countdownLights[1].setColor(2135424326);
                            this.countdownLights[2].setColor(1057552901);
                            this.launchPhase = 2;
                            this.enterState(builder, 1);
                        } else if (this.countdownMs > 3500L) {
                            this.countdownLights[0].setPosition(36, 10);
                        } else if (this.countdownMs > 3000L) {
                            this.countdownLights[0].setPosition(36, 6);
                        } else if (this.countdownMs > 2500L) {
                            this.countdownLights[0].setPosition(36, 2);
                            this.countdownLights[0].setVisible(true);
                        }

                        this.countdownSprite.addChild(this.countdownLights[0]);
                    }

                    // Both cars are drawn at their start positions on every waiting tick.
                    this.opponentCar.render(0.0F + this.opponentOffsetB, 0.0F);
                    this.playerCar.render(0.0F + this.opponentOffsetA, 0.0F);
                    break;
                }

                case 1: {
                    // Racing
                    this.frameTimes.addElement(new Integer((int) deltaMs));

                    if (this.shiftLight != null) {
                        // Wheelspin flashes the sprite for one frame, then keeps it hidden for at
                        // least 150 ms of race time.
                        if (this.playerCar.isWheelSpin() && !(this.lastShiftTime + 150.0F > this.playerCar.getRaceTime())) {
                            this.lastShiftTime = this.playerCar.getRaceTime();
                            this.shiftLight.setVisible(true);
                        } else {
                            this.shiftLight.setVisible(false);
                        }
                    }

                    this.updateEffects(deltaMs);
                    this.updateTacho(deltaMs);

                    if (this.playerCar.getSpeed() > this.peakSpeed) {
                        this.peakSpeed = this.playerCar.getSpeed();
                    }

                    // Both cars and the opponent's recorded actions advance in 1 ms steps for
                    // deltaMs steps, so shifts land on the millisecond they were recorded. A car
                    // past the line only coasts.
                    if (this.playerCar.getDistance() < this.scaleMode) {
                        for (int i = 0; i < deltaMs; i++) {
                            if (this.opponentCar.getDistance() < this.scaleMode) {
                                this.opponentCar.update(builder, 1.0F, this.scaleMode);
                            } else {
                                this.opponentCar.coast(1.0F);
                            }

                            this.processActions(builder);

                            if (this.playerCar.getDistance() < this.scaleMode) {
                                this.playerCar.update(builder, 1.0F, this.scaleMode);
                            } else {
                                this.playerCar.coast(1.0F);
                            }
                        }

                        // Early in the race the cars are drawn at their distance from the start.
                        // Once the player passes the midpoint term, updateCamera keeps them near
                        // the screen center.
                        if (this.playerCar.getDistance() < 3.5F * laneScale + this.playerCar.getDistance() / 2.0F - this.opponentCar.getDistance() / 2.0F) {
                            float playerX = this.playerCar.getDistance() * builder.getWidth() / 12.0F / laneScale;
                            float opponentX = this.opponentCar.getDistance() * builder.getWidth() / 12.0F / laneScale;
                            this.opponentCar.render(opponentX + this.opponentOffsetB, deltaMs);
                            this.playerCar.render(playerX + this.opponentOffsetA, deltaMs);
                        } else {
                            this.updateCamera(builder, deltaMs);
                        }

                        if (this.neverBehind && this.playerCar.getDistance() < this.opponentCar.getDistance()) {
                            this.neverBehind = false;
                        }

                        // Set when the player is within 4 units of the line while still behind.
                        if (!this.closeFinish && this.scaleMode - this.playerCar.getDistance() < 4.0F && this.playerCar.getDistance() < this.opponentCar.getDistance()) {
                            this.closeFinish = true;
                        }

                        this.updateScenery(builder);

                        if (this.playerBar != null) {
                            // For example, on a 160 px screen with gaugeOffsetX 4, a 12 px bar and
                            // half the distance done, x is 4 + 0.5 * 140 = 74.
                            this.playerBar.setX(gaugeOffsetX + (int) (Math.min(1.0F, this.playerCar.getDistance() / this.scaleMode)
                                    * (builder.getWidth() - (gaugeOffsetX << 1) - this.playerBar.getWidth())));
                        }

                        if (this.opponentBar != null) {
                            this.opponentBar.setX(gaugeOffsetX + (int) (Math.min(1.0F, this.opponentCar.getDistance() / this.scaleMode)
                                    * (builder.getWidth() - (gaugeOffsetX << 1) - this.opponentBar.getWidth())));
                        }

                        int rating;

                        // Time spent with a -1 rating adds up in overRevMs, which the lost-race
                        // hint checks against 3000 ms.
                        if ((rating = this.playerCar.getNitroState(deltaMs)) == -1 && this.state > 0) {
                            this.raceStats.overRevMs = (int) (this.raceStats.overRevMs + deltaMs);
                        }

                        // No rating is shown while a shift is in progress.
                        if (this.playerCar.shifting) {
                            rating = 0;
                        }

                        this.updateHint(builder, rating);
                    } else {
                        // An overtake counts only online and only after the player has been behind
                        // at some point.
                        if (this.playerCar.getDistance() > this.opponentCar.getDistance() && this.isOnline && !this.neverBehind) {
                            this.overtook = true;
                        }

                        this.enterState(builder, 2);
                        this.playerCar.roundDistance();
                        this.opponentCar.roundDistance();

                        // When both cars have finished, equal times count as a player win. When
                        // the opponent has not finished, the player wins.
                        if (this.opponentCar.getDistance() >= this.scaleMode) {
                            long playerTime = this.playerCar.getRaceTime();
                            this.playerWon = this.opponentCar.getRaceTime() >= playerTime;
                        } else {
                            this.playerWon = true;
                        }

                        this.effects.addElement(new FloatingSprite(this, this.playerWon ? 2 : 3, 0));
                    }

                    // Split times
                    for (int i = 0; i < this.raceStats.splitTimes.length; i++) {
                        // A split is taken the first time the distance passes it, converted from
                        // feet. For example, a 60 ft split triggers at 18.29 units.
                        if (this.playerCar.getDistance() >= this.raceStats.splitDistances[i] * 0.3048006F && this.raceStats.splitTimes[i] == 0) {
                            this.raceStats.splitTimes[i] = this.playerCar.getRaceTime();
                            this.raceStats.splitSpeeds[i] = (int) this.playerCar.getSpeedMph();
                        }
                    }

                    break;
                }

                case 2:
                    this.updateRaceTick(builder, deltaMs);
                    break;

                default:
                    break;
            }

            // Marks the first tick in state 0. Engine sound and vibration begin 500 ms later.
            if (this.state == 0 && this.startTimeMs == Long.MAX_VALUE) {
                this.startTimeMs = System.currentTimeMillis();
            }

            if (this.state >= 3 || System.currentTimeMillis() - this.startTimeMs <= 500L) {
                return;
            }

            // Between 500 and 700 ms after that, the engine is revved up to 1500 rpm if the player
            // is not holding the gas.
            if (System.currentTimeMillis() - this.startTimeMs < 700L && !this.throttleHeld && this.playerCar.getRpm() < 1500.0F) {
                this.playerCar.updateAccel(deltaMs);
            }

            // Engine sound follows the rpm
            if (!MusicPlayer.isPlaying(this.engineSoundClass)) {
                MusicPlayer.play(this.engineSoundClass);
            }

            // Volume runs from 70 at 1500 rpm to 100 at the redline. For example, 4250 rpm with a
            // 7000 redline gives 85.
            MusicPlayer.setVolume((int) ((0.7F + (this.playerCar.getRpm() - 1500.0F) / (this.playerCar.getRedlineRpm() - 1500.0F) * 0.3F) * 100.0F));

            if (this.playerCar.isWheelSpin()) {
                // Wheelspin adds to wheelSpinMs and buzzes 5 to 15 ms, longer at higher rpm, at
                // most once every 20 ms.
                this.raceStats.wheelSpinMs = (int) (this.raceStats.wheelSpinMs + deltaMs);

                if (System.currentTimeMillis() > this.nextVibrateAt) {
                    vibrate((long) (5.0F + this.playerCar.getRpm() * 10.0F / this.playerCar.getRedlineRpm()));
                    this.nextVibrateAt = System.currentTimeMillis() + 20L;
                }
            }

            // Nothing else buzzes until the previous pulse window has passed.
            if (System.currentTimeMillis() <= this.nextVibrateAt) {
                return;
            }

            // Passing the redline gives one 15 ms buzz, clears the flag and blocks other buzzes
            // for 40 ms.
            if (this.playerCar.exceededRedline) {
                vibrate(15L);
                this.playerCar.exceededRedline = false;
                this.nextVibrateAt = System.currentTimeMillis() + 40L;
            } else {
                if (this.state != 2) {
                    float strength;

                    // Before the start, the buzz shortens as the rpm rises. For example, with a
                    // 7000 redline: 1500 rpm gives 15 ms, and the next pulse waits 20 + 37 ms;
                    // 7000 rpm gives 5 ms. During the race only the cases above buzz.
                    if (this.state == 0 && (strength = 3.0F + (this.playerCar.getRedlineRpm() - this.playerCar.getRpm() + 1500.0F) / this.playerCar.getRedlineRpm() * 12.0F) >= 5.0F) {
                        vibrate((long) strength);
                        this.nextVibrateAt = System.currentTimeMillis() + 20L + (int) (strength * 2.5F);
                    }

                    return;
                }

                // After the finish, the buzz scales with speed, from 3 ms up to 13 ms at top
                // speed, every 50 ms.
                vibrate((long) (3.0F + this.playerCar.getSpeedMph() * 10.0F / this.playerCar.getTopSpeedMph()));
                this.nextVibrateAt = System.currentTimeMillis() + 50L;
            }
        } catch (Exception ex) {
            MainMenu.showError("RaceView.process ", ex);
        }
    }

    // --------------------[ ACTIONS ]--------------------------

    public final void visit(UiBuilder ui, Object obj)
    {
        // Handles every button on the result screen and in the dialogs. Tab buttons only set
        // whichTab, and the visibility loop at the end applies it.
        int whichTab = -1;

        // Quit and OK both close the dialog and leave through returnToMenu.
        if (obj != quitButton && obj != okButton) {
            if (obj == upgradeButton) {
                this.navigator.select(new GarageView(), false);
            } else if (obj == tuneButton) {
                this.navigator.select(new TuningScreen(), false);
            } else if (obj == addCashButton) {
                this.navigator.select(new PaymentScreen(null), false);
            } else if (obj == bossOkButton) {
                // Records the race if the result screen has not already done so, then opens the
                // garage with the newly won car selected.
                if (!this.resultsSaved) {
                    this.resultsSaved = true;
                    this.navigator.addRaceResult(this.playerWon, this.totalPayout, this.respectWon, this.scaleMode, this.perfectShifts, this.playerCar.getRaceTime());
                }

                this.navigator.setSelectedCar(this.newCarId);

                this.navigator.select(new GarageView(), true);

            } else if (obj == nextButton) {
                // A won race leaves at once. A lost race first shows a hint dialog whose extra
                // button depends on the hint chosen.
                if (!this.playerWon) {
                    // Show a driving hint after a lost race
                    int action = 0;
                    String msg;

                    // Checked in order: nitro never fired although the car has it, over-revving
                    // above 3 s, wheelspin above 3 s, fewer than 3 stars (too few rated shifts for
                    // the finishing gear, no nitro, otherwise generic), replay, upgrade advice,
                    // then the car-lot text.
                    if (this.raceStats.nitroTime == -1 && this.playerCar.hasBrakeUpgrade()) {
                        msg = ResourceUtil.getString("TXT_DRIVING_HINT_1");
                    } else if (this.raceStats.overRevMs > 3000) {
                        msg = ResourceUtil.getString("TXT_DRIVING_HINT_2");
                    } else if (this.raceStats.wheelSpinMs > 3000) {
                        msg = ResourceUtil.getString("TXT_DRIVING_HINT_3");
                    } else if (this.raceStats.stars < 3) {
                        if (this.goodShifts + this.perfectShifts < this.raceStats.finishGear - 2) {
                            msg = ResourceUtil.getString("TXT_DRIVING_HINT_4");
                        } else if (!this.nitroUsed) {
                            msg = ResourceUtil.getString("TXT_DRIVING_HINT_5");
                        } else {
                            msg = ResourceUtil.getString("TXT_DRIVING_HINT_6");
                        }
                    } else if (this.replayRace) {
                        msg = ResourceUtil.getString("TXT_DRIVING_HINT_7");
                    } else if (!this.fromCarLot) {
                        // Counts the parts below level 6 whose next level keeps the car's total
                        // cost under its tier's limit, and tracks the cheapest. When none
                        // qualifies, cheapest stays at Float.MAX_VALUE, which leads to the
                        // add-cash branch.
                        int[] levels = this.playerCar.getCurrentLevels();
                        float cheapest = Float.MAX_VALUE;
                        int maxCost = CarModel.getLevelLimit(this.playerCar.getTierFromPower());
                        int upgradable = 0;

                        for (int i = 0; i < 6; i++) {
                            if (levels[i] < 6 && this.playerCar.getTotalCost() + UpgradeData.calcBoost(this.playerCar.getPrice(), i, levels[i] + 1) < maxCost) {
                                upgradable++;
                                cheapest = Math.min(cheapest, UpgradeData.calcBoost(this.playerCar.getPrice(), i, levels[i] + 1));
                            }
                        }

                        if (upgradable > 0 && this.navigator.getMoney() >= cheapest) {
                            msg = ResourceUtil.getString("TXT_PROFILE_5");
                            action = 1;
                        } else if (cheapest > 0.0F) {
                            msg = ResourceUtil.getString("TXT_DRIVING_HINT_8");
                            action = 2;
                        } else {
                            msg = ResourceUtil.getString("TXT_DRIVING_HINT_9");
                            action = 3;
                        }
                    } else {
                        msg = ResourceUtil.getString("TXT_DRIVING_HINT_10");
                    }

                    // action 1 adds an upgrade button, 2 an add-cash button and 3 a tune button,
                    // always before OK.
                    MessageDialog dialog = new MessageDialog(ui, this.navigator, ResourceUtil.getString("TXT_HINT"), msg, 1, true);

                    if (action == 1) {
                        this.upgradeButton = new MenuButton(ResourceUtil.getString("TXT_UPGRADE"), ui, this.navigator, this);
                        dialog.addButton(this.upgradeButton);
                    } else if (action == 2) {
                        this.addCashButton = new MenuButton(ResourceUtil.getString("TXT_ADD_CASH"), ui, this.navigator, this);
                        dialog.addButton(this.addCashButton);
                    } else if (action == 3) {
                        this.tuneButton = new MenuButton(ResourceUtil.getString("TXT_TUNE"), ui, this.navigator, this);
                        dialog.addButton(this.tuneButton);
                    }

                    this.okButton = new MenuButton(ResourceUtil.getString("TXT_OK"), ui, this.navigator, this);
                    dialog.addButton(this.okButton);
                    ui.setDialog(dialog);
                } else {
                    returnToMenu();
                }
            } else if (obj == winningsTab) {
                whichTab = 0;
            } else if (obj == statsTab) {
                whichTab = 1;
            } else if (obj == setupTab) {
                whichTab = 2;
            } else {
                ui.closeDialog();
            }
        } else {
            ui.closeDialog();

            returnToMenu();
        }

        // Shows only the selected tab's labels and hides the other two rows.
        if (whichTab != -1) {
            for (int i = 0; i < this.resultLabels.length; i++) {
                if (this.resultLabels[i] != null) {
                    for (int j = 0; j < this.resultLabels[i].length; j++) {
                        if (this.resultLabels[i][j] != null) {
                            this.resultLabels[i][j].setVisible(i == whichTab);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads, in order, what serializeState writes: car id byte, six level bytes, launch rpm,
     * action count, actions, final drive, gear count and ratios, nitro duration, name, race record
     * and optional colors.
     */
    public final int loadState(byte[] data, GameView screens)
    {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            int carId = dis.read();

            // An id at or beyond the number of car models returns RESULT_FAILED before any field
            // is changed.
            if (carId >= screens.getCarModels().size()) {
                return RESULT_FAILED;
            }

            int[] levels = new int[6];

            for (int i = 0; i < levels.length; i++) {
                levels[i] = dis.read();
            }

            // tuningOverride, shiftTime and actionEvents are already set when a later read fails;
            // only isOnline waits for full success.
            tuningOverride = new CarTuning(carId, levels);
            this.shiftTime = dis.readInt();

            this.actionEvents.removeAllElements();

            int actionCount = dis.readInt();
            int actionType;
            int actionTime;

            // Each action is one type byte and an int race time, stored in the same Point form as
            // actionLog.
            for (int k = 0; k < actionCount; k++) {
                actionType = dis.read();
                actionTime = dis.readInt();

                actionEvents.addElement(new Point(actionType, actionTime));

                System.out.println(
                    new StringBuffer().append("actionType: ").append(actionType).append(" time: ").append(actionTime).toString()
                );
            }

            // Any failure in this part returns RESULT_PARSE_ERROR; earlier failures return
            // RESULT_FAILED.
            try {
                launchTolerance = dis.readFloat();

                if (Float.isNaN(launchTolerance)) {
                    launchTolerance = 4F;
                }

                // A signed count byte; each ratio is replaced by 1 when it is NaN or outside
                // 0.4..5.
                gearOverrides = new float[dis.readByte()];

                for (actionTime = 0; actionTime < gearOverrides.length; actionTime++) {
                    gearOverrides[actionTime] = dis.readFloat();

                    if (Float.isNaN(gearOverrides[actionTime])) {
                        gearOverrides[actionTime] = 1F;
                    }

                    if (gearOverrides[actionTime] < 0.4F || (gearOverrides[actionTime] > 5F)) {
                        gearOverrides[actionTime] = 1F;
                    }
                }

                maxRpm = dis.readInt();

                this.trackName = dis.readUTF();

                this.spectatorLevel = dis.readInt();

                // These limits are applied only after the name and race record were read, so a
                // failure in those reads returns before them.
                if (maxRpm < 2000 || (maxRpm > 5000)) {
                    maxRpm = 3000;
                }

                if (launchTolerance < 1f || (launchTolerance > 5f)) {
                    launchTolerance = 4f;
                }

                // The two color triples are read only when bytes remain, so data without them
                // still loads and leaves the fields NaN.
                if (dis.available() > 0) {
                    scaleX = dis.readFloat();
                    scaleY = dis.readFloat();
                    scaleZ = dis.readFloat();
                }

                if (dis.available() > 0) {
                    diskScaleX = dis.readFloat();
                    diskScaleY = dis.readFloat();
                    diskScaleZ = dis.readFloat();
                }

                // A recording under the player's own name returns RESULT_SAME_TRACK, and isOnline
                // stays false.
                if (screens.hasUserName() && screens.getUserName().equals(trackName)) {
                    return RESULT_SAME_TRACK;
                }
            } catch (Exception ex) {
                return RESULT_PARSE_ERROR;
            }

            this.isOnline = true;
        } catch (Exception ex) {
            return RESULT_FAILED;
        }

        return RESULT_LOADED;
    }


    /**
     * Writes the replay format that loadState reads. It returns null if writing fails.
     */
    private byte[] serializeState()
    {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            DataOutputStream dos = new DataOutputStream(baos);

            // write(int) keeps only the low 8 bits, so the car id and each level take one byte
            // each, matching read() in loadState.
            dos.write(this.playerCar.getCarId());

            int z;

            for (z = 0; z < this.playerCar.getCurrentLevels().length; z++) {
                dos.write(this.playerCar.getCurrentLevels()[z]);
            }

            dos.writeInt(this.startRpm);
            dos.writeInt(actionLog.size());

            Point p;

            for (z = 0; z < actionLog.size(); z++) {
                p = (Point) actionLog.elementAt(z);
                dos.write(p.x);

                dos.writeInt(p.y);
            }

            dos.writeFloat(this.playerCar.getFinalDrive());

            float[] gearRatios = this.playerCar.getGearRatios();

            dos.writeByte(gearRatios.length);

            for (z = 0; z < gearRatios.length; z++) {
                dos.writeFloat(gearRatios[z]);
            }

            dos.writeInt(this.playerCar.getNitroDuration());

            // Without a user name, "unregistered" and a race record of 0 are written.
            if (navigator.hasUserName()) {
                dos.writeUTF(navigator.getUserName());
                dos.writeInt(navigator.getRaceRecord(this.playerCar.getTierFromPower()));
            } else {
                dos.writeUTF("unregistered");
                dos.writeInt(0);
            }

            // The body and disk colors go last, which lets loadState treat them as optional.
            dos.writeFloat(this.playerCar.getBodyScaleX());
            dos.writeFloat(this.playerCar.getBodyScaleY());
            dos.writeFloat(this.playerCar.getBodyScaleZ());
            dos.writeFloat(this.playerCar.getDiskScaleX());
            dos.writeFloat(this.playerCar.getDiskScaleY());
            dos.writeFloat(this.playerCar.getDiskScaleZ());

            baos.close();

            return baos.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    // --------------------[ INTERACTION ]--------------------------

    public final void onPress(UiBuilder builder, float x, float y)
    {
        // Input is ignored until onShow has finished, and during a tutorial step's first 500 ms.
        if (!this.sessionReady) {
            return;
        }

        if (this.tutorialMode && (this.tutorialStep < 2 || this.tutorialTimer > 0)) {
            return;
        }

        // Outside tutorial mode any press ends the pause. In tutorial mode only the gas pedal at
        // step 2 or the shift-up button at step 4 does, and that same press is then handled below.
        if (this.tutorialActive && this.pointerReady) {
            boolean accept = true;

            if (this.tutorialMode) {
                accept = false;
            }

            if (this.tutorialStep == 2) {
                if (this.isGasPedalHit(x, y)) {
                    accept = true;
                }
            }

            if (this.tutorialStep == 4) {
                if (this.shiftUpSprite != null &&
                        this.shiftUpSprite.collides(x, y, 20f)) {
                    accept = true;
                }
            }

            if (!accept) {
                return;
            }

            this.tachoNeedle.withDepth(14);

            this.setTutorialActive(false);
        }

        switch (state)
        {
            case 0:
                if (!throttleHeld && isGasPedalHit(x, y)) {
                    pressGas();
                }
                break;

            case 1:
                if ((this.tutorialStep != 3)) {
                    // A tap on the nitro button counts only when the car has it and
                    // isReadyToStart() is true; otherwise the same tap may count as a downshift.
                    // Shift-up is checked separately, so one tap can hit both.
                    if (this.playerCar.hasBrakeUpgrade() && this.playerCar.isReadyToStart() ? this.nitroSprite.collides(x, y, 20f) : false) {
                        tapNitro(builder);
                    } else if (!GameState.isNoDownshift() && !this.nitroHeld && this.downShiftSprite != null && this.downShiftSprite.collides(x, y, 10f)) {
                        shiftDown(builder);
                    }

                    if (!this.upHeld && this.shiftUpSprite != null && this.shiftUpSprite.collides(x, y, 10f)) {
                        shiftUp(builder);
                    }
                }

                break;

            // On the result screen each press goes to all four buttons, and each button checks
            // whether it was hit.
            case 3:
                this.nextButton.handlePress(x, y);
                this.winningsTab.handlePress(x, y);
                this.statsTab.handlePress(x, y);
                this.setupTab.handlePress(x, y);
                break;

            default:
                break;
        }

        // Blocks tutorial dismissal until the next release.
        this.pointerReady = false;
    }

    public final void onRelease(UiBuilder builder, float x, float y)
    {
        // Re-arms tutorial dismissal, then clears the held flags of the button under the pointer.
        this.pointerReady = true;

        if (this.sessionReady) {
            if (this.tutorialActive) {
                return;
            }

            switch (state)
            {
                case 0:
                    throttleHeld = false;
                    break;

                case 1:
                    if (this.nitroSprite != null && nitroSprite.collides(x, y, 20F)) {
                        nitroHeld = false;
                    }

                    if (this.shiftUpSprite != null && shiftUpSprite.collides(x, y, 20F)) {
                        upHeld = false;
                    }

                    if (!GameState.isNoDownshift() && this.downShiftSprite != null && downShiftSprite.collides(x, y, 40f)) {
                        nitroHeld = false;
                    }

                    break;

                case 3:
                    this.nextButton.handleRelease(builder, x, y);
                    this.winningsTab.handleRelease(builder, x, y);
                    this.statsTab.handleRelease(builder, x, y);
                    this.setupTab.handleRelease(builder, x, y);
                    break;

                default:
                    break;
            }
        }
    }

    private void pressGas()
    {
        // The first press starts the start-light countdown, and a later release does not stop it.
        this.throttleHeld = true;

        if (this.launchPhase == 0) {
            this.launchPhase = 1;
        }

        // Hiding the glow marks the first press, and at tutorial step 2 that moves the tutorial on
        // to step 3.
        if (this.gasGlow != null && this.gasGlow.isVisible()) {
            this.gasGlow.setVisible(false);

            if (this.tutorialMode && (this.tutorialStep == 2)) {
                this.tutorialStep++;
            }
        }
    }

    private void tapNitro(UiBuilder builder)
    {
        // Only a nitro shot that startRace accepts is logged (code 2) and timed, and the button is
        // then hidden.
        if (this.nitroSprite != null && this.playerCar.startRace(builder)) {
            vibrate(250L);

            actionLog.addElement(new Point(2, this.playerCar.getRaceTime()));

            // nitroTime holds the race time at which nitro fired. The stats tab shows it as "N
            // @" when it is above 0.
            this.raceStats.nitroTime = this.playerCar.getRaceTime();
            this.nitroSprite.setVisible(false);
            this.nitroHeld = true;
        }
    }

    private void shiftDown(UiBuilder builder)
    {
        // In first gear nothing happens. Otherwise the bands of the lower gear are drawn before
        // the shift, and the action is logged as code 1.
        if (this.playerCar.getGearIndex() > 0) {
            vibrate(70L);

            this.shiftDownTimerMs = 500L;

            actionLog.addElement(new Point(1, this.playerCar.getRaceTime()));

            this.updateRevMarkers(this.playerCar.getGearIndex() - 1);

            this.playerCar.shiftDown();

            this.shiftAllowed = false;
            this.nitroHeld = true;
        }
    }

    private void shiftUp(UiBuilder builder)
    {
        // In the top gear nothing happens. The shift is logged as code 0 before it is rated.
        if (this.playerCar.hasNextGear()) {
            vibrate(70L);

            this.shiftUpTimerMs = 500L;

            actionLog.addElement(new Point(0, this.playerCar.getRaceTime()));

            // A shift is rated only when no shift is already in progress and shiftAllowed is still
            // set.
            if (this.shiftAllowed && !this.playerCar.shifting) {
                this.totalShifts++;

                int rating = this.playerCar.getNitroState(0L);

                // A perfect indicator on screen counts as a perfect shift whatever
                // getNitroState(0) returns.
                if (this.tutorialIcon.isVisible() && this.tutorialIcon.getFrameIndex() == 1) {
                    rating = 2;
                }

                if (this.crashedOut) {
                    rating = -1;
                }

                if (!this.crashedOut || rating == -1) {
                    if (rating == 2) {
                        this.perfectShifts++;
                    } else if (rating == 1) {
                        this.goodShifts++;
                    } else if (rating == 0) {
                        // An unrated shift keeps the red retry hint up for 2 s.
                        hintDeadline = raceTimeMs + 2000L;
                    }

                    // Three rated shifts in tutorial mode mark the tutorial as completed for later
                    // races.
                    if (this.tutorialMode && (goodShifts + perfectShifts) >= 3) {
                        GameState.putBoolean("tutorialDone", true);
                    }

                    if (rating > 0) {
                        this.effects.addElement(new FloatingSprite(this, 1, rating));
                    } else if (rating == -1) {
                        this.effects.addElement(new FloatingSprite(this, 4, rating));
                    }
                }
            }

            this.playerCar.shiftRequested = false;
            this.crashedOut = false;
            // The rpm is stored under the gear being left, which the stats tab shows as the shift
            // into the next gear. The bands are then switched to that next gear.
            this.raceStats.shiftRpms[this.playerCar.getGearIndex()] = this.playerCar.getRpm();
            this.updateRevMarkers(this.playerCar.getGearIndex() + 1);
            this.playerCar.shiftUp();
            this.upHeld = true;
        }
    }


    // --------------------[ SETUP OPPONENT ]--------------------------

    public final int setupOpponent(GameView navigator)
    {
        // Builds the opponent from tuningOverride alone and returns its tier; it needs loadState
        // to have succeeded first.
        this.opponentCar = navigator.getTile(this.tuningOverride.tier);
        this.opponentCar.finish();

        this.opponentCar.setLevels(this.tuningOverride.toStatArray());

        return this.opponentCar.getTierFromPower();
    }

    // --------------------[ SHOW / INIT UI]--------------------------

    public final void onShow(UiBuilder builder, GameView nav)
    {
        this.navigator = nav;

        UnitFormatter.usePowerMetric = GameState.isMetricUnits();
        UnitFormatter.useMetric = GameState.isMetricWeight();

        // Setup background
        builder.setBackgroundColor(0xFF000000);
        // Tutorial mode applies during the first two races, until it has been completed.
        tutorialMode = navigator.getPlayerStats().races < 2 && !GameState.getBoolean("tutorialDone");

        // The sprite list skips the two mini-car slots here; they are loaded at the end of this
        // method, once both cars' colors are known.
        tutorialPanel = new TutorialPanel(builder);

        images = new Sprite2[texturePaths.length];

        // The mini car images are tinted later
        for (int i = 0; i < texturePaths.length; i++) {
            if (i != 13 && i != 14) {
                images[i] = builder.loadImage(texturePaths[i]);
            }
        }

        // Falls back to the selected car when no setup was given.
        if (this.tuning == null) {
            this.tuning = nav.getSelectedCar();
        }

        // Skipped for an online replay, where the player's car is built from the opponent further
        // down. A car set earlier through setPlayerCar is only recolored and initialized.
        if (!this.replayRace || !this.isOnline) {
            if (this.playerCar == null) {
                CarTuning carTuning;

                if ((carTuning = this.tuning) == null) {
                    carTuning = nav.getSelectedCar();
                }

                this.playerCar = nav.getTile(carTuning.tier);

                if (carTuning != null && carTuning.hasBodyColor()) {
                    playerCar.setBodyScale(carTuning.bodyRed, carTuning.bodyGreen, carTuning.bodyBlue);
                }

                if (carTuning != null && carTuning.hasDiskColor()) {
                    playerCar.setDiskScale(carTuning.diskRed, carTuning.diskGreen, carTuning.diskBlue);
                }

                playerCar.init(builder, true, false);

                // Each Point in statEntries is (part, level).
                for (int i = 0; i < carTuning.statEntries.size(); i++) {
                    Point p = (Point) carTuning.statEntries.elementAt(i);
                    playerCar.setLevel(p.x, p.y);
                }

                // When custom gearing exists, nitro duration and final drive are applied with it.
                if (carTuning.gearRatios != null) {
                    playerCar.setNitroDuration(carTuning.nitroDuration);

                    playerCar.setFinalDrive(carTuning.finalDrive);

                    playerCar.setGearRatios(carTuning.gearRatios);
                }
            } else {
                CarTuning carTuning;

                if ((carTuning = this.tuning) != null && carTuning.hasBodyColor()) {
                    playerCar.setBodyScale(carTuning.bodyRed, carTuning.bodyGreen, carTuning.bodyBlue);
                }

                if (carTuning != null && carTuning.hasDiskColor()) {
                    playerCar.setDiskScale(carTuning.diskRed, carTuning.diskGreen, carTuning.diskBlue);
                }

                playerCar.init(builder, true, false);
            }
        }

        // Without loaded opponent data, the opponent is generated either to reach initialOffset or
        // to fit targetBudget.
        if (tuningOverride == null) {
            if (this.targetBudget == 0) {
                // Pick a stock car that can reach the target time, then tune its upgrade levels towards it
                int targetTime = (int) (this.initialOffset * 1000.0F);
                boolean[] tried = new boolean[this.navigator.getCarModels().size()];
                int[] noUpgrades = {0, 0, 0, 0, 0, 0};
                int[] fullUpgrades = {6, 6, 6, 6, 6, 6};
                int triedCount = 0;
                float slowTime = 1.0F;
                float fastTime = 1.0F;
                int carIndex;

                // Tries cars in random order, each once. A usable car must be tier 0, no faster
                // than the target without upgrades and no slower with all six parts at level 6. If
                // none qualifies, a random car is taken and the last measured times are kept.
                while (true) {
                    if (triedCount == this.navigator.getCarModels().size()) {
                        carIndex = this.random.nextInt(this.navigator.getCarModels().size());
                        break;
                    }

                    int candidate = this.random.nextInt(this.navigator.getCarModels().size());

                    if (tried[candidate]) {
                        continue;
                    }

                    triedCount++;
                    tried[candidate] = true;

                    CarModel car;

                    if ((car = this.navigator.getTile(candidate)).getTierFromPower() > 0) {
                        continue;
                    }

                    car.finish();
                    car.setLevels(noUpgrades);

                    if ((slowTime = timeAtDistance(builder, this.scaleMode, car)) < targetTime) {
                        continue;
                    }

                    CarModel upgraded;
                    (upgraded = this.navigator.getTile(candidate)).finish();
                    upgraded.setLevels(fullUpgrades);

                    if (!((fastTime = timeAtDistance(builder, this.scaleMode, upgraded)) > targetTime)) {
                        carIndex = candidate;
                        break;
                    }
                }

                int level;

                // Starting level from where the target falls between the two times. For example,
                // 15000 ms without upgrades, 11000 ms fully upgraded and a 13000 ms target give
                // 2000 / 4000 * 6 = 3.
                if ((level = (int) ((slowTime - targetTime) / (slowTime - fastTime) * 6.0F)) < 0) {
                    level = 0;
                }

                if (level > 6) {
                    level = 6;
                }

                int[] levels = {level, level, level, level, level, level};

                CarModel car;
                (car = this.navigator.getTile(carIndex)).finish();
                car.setLevels(levels);

                float time;
                // belowTarget means the car beats the target. The loop below then lowers levels to
                // slow it down, or raises them when it is too slow.
                boolean belowTarget = (time = timeAtDistance(builder, this.scaleMode, car)) < targetTime;

                // Each round trials one level down (faster than the target) or up (slower) on every
                // part and applies the single move with the largest positive gain. It stops once the
                // time reaches or passes the target, no move gains or every part is at its limit.
                while (time != targetTime && (time < targetTime) == belowTarget) {
                    float[] gains = new float[6];
                    int best = 0;

                    for (int i = 0; i < levels.length; i++) {
                        gains[i] = -1.0F;

                        boolean atLimit = levels[i] <= 0;

                        if (!belowTarget) {
                            atLimit = levels[i] >= 6;
                        }

                        if (!atLimit) {
                            int[] trial = {levels[0], levels[1], levels[2], levels[3], levels[4], levels[5]};

                            if (belowTarget) {
                                trial[i]--;
                            } else {
                                trial[i]++;
                            }

                            CarModel trialCar;
                            (trialCar = this.navigator.getTile(carIndex)).finish();
                            trialCar.setLevels(trial);

                            if (belowTarget) {
                                // The gain is how far one level change moves the time toward the
                                // target. For example, a too-fast car at 12800 ms whose trial runs
                                // 12950 ms gains 150.
                                gains[i] = timeAtDistance(builder, this.scaleMode, trialCar) - time;
                            } else {
                                gains[i] = time - timeAtDistance(builder, this.scaleMode, trialCar);
                            }
                        }

                        if (gains[i] > 0.0F && gains[best] < gains[i]) {
                            best = i;
                        }
                    }

                    if (gains[best] < 0.0F) {
                        break;
                    }

                    // The measured gain is added to time without running the car again.
                    if (belowTarget) {
                        levels[best]--;
                        time += gains[best];
                        continue;
                    }

                    levels[best]++;
                    time -= gains[best];
                }

                CarModel opponent;
                (opponent = this.navigator.getTile(carIndex)).init(builder, false, true);
                opponent.setLevels(levels);

                this.opponentCar = opponent;
            } else {
                // Pick a car within the budget and spend the rest of it on random upgrades
                int budget = this.targetBudget;
                boolean[] tried = new boolean[this.navigator.getCarModels().size()];
                int triedCount = 0;
                int[] fullUpgrades = {6, 6, 6, 6, 6, 6};

                while (true) {
                    // When every car has been tried without a match, the budget is cut to 90% and
                    // every car is tried again.
                    if (triedCount == this.navigator.getCarModels().size()) {
                        budget = (int) (budget * 0.9F);
                        tried = new boolean[this.navigator.getCarModels().size()];
                        triedCount = 0;
                        continue;
                    }

                    int candidate = this.random.nextInt(this.navigator.getCarModels().size());

                    if (!tried[candidate]) {
                        triedCount++;
                        tried[candidate] = true;

                        CarModel car;

                        if ((car = this.navigator.getTile(candidate)).getPrice() <= budget) {
                            car.setLevels(fullUpgrades);

                            // A car qualifies when its price fits and its fully upgraded cost
                            // reaches at least 90% of the budget. For example, with a 100000
                            // budget, a 60000 car upgrading to 95000 qualifies.
                            if (!(car.getTotalCost() < budget * 0.9F)) {
                                CarModel baseCar;
                                int[] levels = (baseCar = this.navigator.getTile(candidate)).getCurrentLevels();
                                int price;
                                int spent = price = baseCar.getPrice();

                                while (true) {
                                    boolean canUpgrade = false;
                                    int[] remaining = new int[levels.length];

                                    for (int i = 0; i < remaining.length; i++) {
                                        remaining[i] = -1;

                                        if (levels[i] < 6) {
                                            // remaining is the money left if this part is upgraded
                                            // next, negative when unaffordable. For example,
                                            // budget 50000, 40000 spent and a 3000 upgrade leave
                                            // 7000.
                                            remaining[i] = budget - (int) UpgradeData.calcBoost(price, i, levels[i] + 1) - spent;

                                            if (remaining[i] >= 0) {
                                                canUpgrade = true;
                                            }
                                        }
                                    }

                                    if (!canUpgrade) {
                                        break;
                                    }

                                    int part;

                                    // A random affordable part is upgraded, and spent grows by its
                                    // cost until no part fits.
                                    do {
                                        part = this.random.nextInt(remaining.length);
                                    } while (remaining[part] < 0);

                                    levels[part]++;
                                    spent = budget - remaining[part];
                                }

                                CarModel opponent;
                                (opponent = this.navigator.getTile(candidate)).init(builder, false, true);
                                opponent.setLevels(levels);

                                this.opponentCar = opponent;
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            this.opponentCar = navigator.getTile(this.tuningOverride.tier);

            // Colors loaded with the replay take precedence, and tuningOverride's body color is
            // used only when none were loaded.
            if (!Float.isNaN(this.scaleX)) {
                this.opponentCar.setBodyScale(this.scaleX, this.scaleY, this.scaleZ);
            }

            if (!Float.isNaN(this.diskScaleX)) {
                this.opponentCar.setDiskScale(this.diskScaleX, this.diskScaleY, this.diskScaleZ);
            }

            if (!Float.isNaN(tuningOverride.bodyRed) && Float.isNaN(this.scaleX)) {
                this.opponentCar.setBodyScale(this.tuningOverride.bodyRed, this.tuningOverride.bodyGreen, this.tuningOverride.bodyBlue);
            }

            if (!Float.isNaN(this.tuningOverride.finalDrive)) {
                opponentCar.setFinalDrive(this.tuningOverride.finalDrive);
            }

            if (this.tuningOverride.gearRatios != null) {
                opponentCar.setGearRatios(this.tuningOverride.gearRatios);
            }

            this.opponentCar.init(builder, false, !this.isOnline);

            this.opponentCar.setLevels(this.tuningOverride.toStatArray());

            // Values decoded from the replay replace the model's gearing, final drive and nitro
            // duration after setLevels.
            if (gearOverrides != null) {
                this.opponentCar.setGearRatios(gearOverrides);
                this.opponentCar.setFinalDrive(launchTolerance);
                this.opponentCar.setNitroDuration(maxRpm);
            }

            if (this.isOnline) {
                this.opponentCar.setRpm(shiftTime);
            }
        }

        // In a player's very first offline race, the opponent gets 2.5 times its weight and its
        // gearing is recalculated.
        if (!this.isOnline && navigator.getPlayerStats().races == 0) {
            this.opponentCar.setMass((int) (this.opponentCar.getWeight() * 2.5F));
            this.opponentCar.recalcGearing();
        }

        // An online replay puts the player in a copy of the recorded car with its upgrade levels.
        if (this.replayRace && this.isOnline) {
            this.playerCar = navigator.getTile(this.opponentCar.getCarId());

            this.playerCar.setLevels(this.opponentCar.getCurrentLevels());

            this.playerCar.init(builder, true, false);
        }

        // Mini cars in the colors of both cars
        this.images[13] = builder.loadImage(texturePaths[13]).setTint(this.playerCar.getBodyScaleX(), this.playerCar.getBodyScaleY(), this.playerCar.getBodyScaleZ()).load();
        this.images[14] = builder.loadImage(texturePaths[14]).setTint(this.opponentCar.getBodyScaleX(), this.opponentCar.getBodyScaleY(), this.opponentCar.getBodyScaleZ()).load();

        // Warn about missing engine sounds
        int[] av = new int[]{this.playerCar.gearLevel, this.playerCar.turboLevel, this.playerCar.brakeLevel};

        for (int x = 0; x < 3; x++) {
            if (av[x] == 0) {
                System.out
                    .println(new StringBuffer().append("RaceView: Car ").append(this.playerCar.getName())
                            .append(" missing engine sound(s)!")
                            .toString());
            }
        }

        // For example, a 6500 redline with top speed above 200000 gives class 1, otherwise 2; a
        // 7200 redline gives 3 and a 7500 one gives 4.
        if (this.playerCar.getRedlineRpm() <= 7000F && (this.playerCar.getTopSpeed() > 200000F)) {
            this.engineSoundClass = 1;
        } else if ((this.playerCar.getRedlineRpm() < 7000F)) {
            this.engineSoundClass = 2;
        } else if ((this.playerCar.getRedlineRpm() < 7500F)) {
            this.engineSoundClass = 3;
        } else {
            this.engineSoundClass = 4;
        }

        // Created last, right before sessionReady allows ticks and input.
        this.raceStats = new RaceStats(playerCar);

        this.sessionReady = true;
    }

    public final int getRaceDistance()
    {
        return this.scaleMode;
    }

    public final void setRaceDistance(int scale)
    {
        // 400, 800 and 1600 are mapped onto the RaceDistance constants, and any other value is
        // stored as given.
        if (scale == 400) {
            scale = RaceDistance.QUARTER_MILE;
        }

        if (scale == 800) {
            scale = RaceDistance.HALF_MILE;
        }

        if (scale == 1600) {
            scale = RaceDistance.MILE;
        }

        this.scaleMode = scale;
    }

    public final void setPlayerCar(CarModel playerCar)
    {
        this.playerCar = playerCar;
    }

    public final void setOpponentScaleMode(int scale)
    {
        this.opponentScaleMode = scale;
    }

    // --------------------[ CLEANUP / BACK ]--------------------------
    public final boolean onBack(UiBuilder ui)
    {
        // During the race, Back closes an open dialog or asks for confirmation, removing the
        // tutorial overlay first. On the result screen it goes straight back to the screen the
        // race was started from.
        if (this.state != 3) {
            if (ui.getDialog() != null) {
                ui.closeDialog();
            } else {
                UiBuilder ui2 = ui;
                RaceSession self = this;

                if (self.tutorialOverlay != null) {
                    ui2.removeSprite(self.tutorialOverlay);
                    self.tutorialOverlay = null;
                }

                String text = ResourceUtil.getString("TXT_DONT_LEAVE");

                MessageDialog msg = new MessageDialog(ui2, self.navigator, ResourceUtil.getString("TXT_YOU_SURE_QUESTION"), text, 0, true);
                self.quitButton = new MenuButton(ResourceUtil.getString("TXT_QUIT"), ui2, self.navigator, self);
                msg.addButton(self.quitButton);

                ui2.setDialog(msg);
            }
        } else {
            // Unlike returnToMenu, this exit skips the first-race garage welcome and the career
            // advance.
            MusicPlayer.play(0);
            MusicPlayer.setVolume(100);

            if (this.fromTuning) {
                this.navigator.select(new TuningScreen(), false);
            } else if (this.worldRecordRace) {
                this.navigator.select(new RecordsMenu(), false);
            } else if (this.careerRace) {
                this.navigator.select(new CareerScreen(), false);
            } else if (this.fromCarLot) {
                this.navigator.select(new CarLotView(CarLotView.filter, this.navigator), false);
            } else {
                this.navigator.select(new ModeSelectionScreen(), false);
            }
        }

        return true;
    }

    // Leaves the race for the screen it was started from
    private void returnToMenu()
    {
        MusicPlayer.play(0);
        MusicPlayer.setVolume(100);

        // After the player's first race, the garage opens with its welcome shown, whatever mode
        // the race was in.
        if (navigator.getPlayerStats().races == 1) {

            GarageView garageView = new GarageView();
            garageView.showWelcome = true;

            navigator.select(garageView, false);

        } else if (this.fromTuning) {
            this.navigator.select(new TuningScreen(), false);

        } else if (this.worldRecordRace) {
            this.navigator.select(new RecordsMenu(), false);

        } else if (this.careerRace) {
            if (this.playerWon) {
                // A career win moves selectedCareer to the next slot, wrapping 4 back to 0. For
                // example, 2 becomes 3.
                int currentSelCar = GameState.getIntOr("selectedCareer", 0);

                if (currentSelCar < 4) {
                    currentSelCar++;
                    GameState.putInt("selectedCareer", currentSelCar);
                } else {
                    GameState.putInt("selectedCareer", 0);
                }
            }

            navigator.select(new CareerScreen(), false);

        } else if (this.isOnline) {
            this.navigator.select(new ModeSelectionScreen(), false);

        } else if (this.fromCarLot) {
            navigator.select(new CarLotView(CarLotView.filter, this.navigator), false);

        } else {
            navigator.select(new ModeSelectionScreen(), false);
        }
    }

    // Records race statistics and announces newly unlocked achievements
    private void updateAchievements()
    {
        // Adds this race's distance share (0.25 or 0.5), best times, top speed, perfect shifts and
        // nitro use to the achievement counters. It then pays out and announces every completed
        // achievement and resets the progress.
        if (!this.fromCarLot) {
            if (this.scaleMode == RaceDistance.QUARTER_MILE) {
                Achievement.recordBrandLoyalty(this.playerCar.getBrand(), 0.25F);
                Achievement.lowerValue(4, this.playerCar.getRaceTime() / 1000.0F);
                Achievement.addValue(9, 0.25F);
            } else {
                Achievement.recordBrandLoyalty(this.playerCar.getBrand(), 0.5F);
                Achievement.lowerValue(5, this.playerCar.getRaceTime() / 1000.0F);
                Achievement.addValue(9, 0.5F);
            }

            Achievement.raiseValue(6, this.playerCar.getTopSpeedMph());
            Achievement.addValue(7, (float) this.perfectShifts);

            if (this.nitroUsed) {
                Achievement.incrementValue(8);
            }

            Achievement.lowerValue(3, this.playerCar.getTime60() / 1000.0F);

            Vector unlocked = Achievement.getCompletedAchievements();

            for (int i = 0; i < unlocked.size(); i++) {
                Achievement achievement = (Achievement) unlocked.elementAt(i);
                String name = achievement.header;
                int reward = achievement.reward;

                this.navigator.showMessage(StringFormatter.getInstance().start(ResourceUtil.getString("TXT_ACHIEVEMENT_UNLOCKED")).addString(name).addInt(reward).toString());
                this.navigator.addRp(reward);
            }

            Achievement.resetProgress();
        }
    }

    public final void onKeyUp(UiBuilder ui, int key)
    {
        boolean a;

        // On the result screen, keys 2 and 5 move the focus left or right with wrap-around, and 8
        // or -6 activates the focused button. For example, pressing 2 on winnings focuses next.
        if (this.state == 3) {
            if (key != 2 && key != 5) {
                if (key == 8 || key == -6) {
                    this.resultTabs[this.selectedTab].activate(ui);
                    this.resultTabs[this.selectedTab].showPressed();
                }
            } else {
                this.resultTabs[this.selectedTab].hidePressed();

                if (key == 2) {
                    this.selectedTab--;

                    if (this.selectedTab < 0) {
                        this.selectedTab = this.resultTabs.length - 1;
                    }
                } else if (key == 5) {
                    this.selectedTab++;

                    if (this.selectedTab >= this.resultTabs.length) {
                        this.selectedTab = 0;
                    }
                }

                this.resultTabs[this.selectedTab].showPressed();
            }
        } else {
            // During the race the same tutorial gate as onPress applies: key 8 ends step 2 and key
            // 1 ends step 4.
            if (this.tutorialMode && (this.tutorialStep < 2 || this.tutorialTimer > 0)) {
                return;
            }

            if (this.tutorialActive && this.pointerReady) {
                a = true;

                if (this.tutorialMode) {
                    a = false;
                }

                if (this.tutorialStep == 2 && key == 8 || this.tutorialStep == 4 && key == 1) {
                    a = true;
                }

                if (!a) {
                    return;
                }

                this.tachoNeedle.withDepth(14);

                this.setTutorialActive(false);
            }

            // -6 fires nitro, 1 shifts up and 6 shifts down while racing; 8 presses the gas while
            // waiting.
            switch (key)
            {
                case -6:
                    if (this.state == 1) {
                        tapNitro(ui);
                    }
                    break;

                // shift up
                case 1:
                    if (this.state == 1) {
                        shiftUp(ui);
                    }
                    break;

                case 6:
                    if (this.state == 1 && !GameState.isNoDownshift()) {
                        shiftDown(ui);
                    }
                    break;

                case 8:
                    if (this.state == 0) {
                        pressGas();
                    }
                    break;

                default:
                    break;
            }
        }

        this.pointerReady = false;
    }

    public final void onKeyDown(UiBuilder ui, int key)
    {
        // Re-arms tutorial dismissal; key 8 in state 0 releases the gas.
        this.pointerReady = true;

        if (this.state == 0 && key == 8) {
            this.throttleHeld = false;
        }
    }

    private void setTutorialActive(boolean arg)
    {
        // The overlay, when present, follows the pause flag. onTick pauses the race while the flag
        // is set.
        this.tutorialActive = arg;

        if (tutorialOverlay != null) {
            this.tutorialOverlay.setVisible(arg);
        }
    }

    static Sprite2[] getImages(RaceSession session)
    {
        // Gives code holding a session its sprite array; after the result screen is built only
        // slot 17 holds a loaded image.
        return session.images;
    }
}
