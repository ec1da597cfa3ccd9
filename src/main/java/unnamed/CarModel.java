/*
 * Holds one car's data read from a binary stream, the physics values derived from it, its per-race
 * simulation state and the sprites that draw it. load reads every field in a fixed order with
 * little-endian readers, then recalcGearing turns the applied upgrade levels into tuningBonus and
 * a scaled torque curve (wheelPoints), from which redline, grip and the cached peak force follow.
 * Each race tick goes through update, advance, updateAccel or updateBrake, all of which change rpm
 * only through setRpm's floor and limiter; render then places the sprites from that state. init
 * must run before render and before racing, since it creates the sprites and fills zero gear
 * ratios.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class CarModel implements Sortable, SelectionListener {
  /**
   * Ascending thresholds for getTotalCost; tier i means the total exceeds entry i but not entry
   * i+1, and getLevelLimit returns that upper entry.
   */
  private static int[] levelLimits = {0, 25000, 50000, 100000, 200000, 360000,
      700000, 1300000, 2500000, 4200000, 9999999};
  /**
   * Car ids whose rankIndex is price / 50 at load; ids in ids32 use price / 32 instead, and any
   * other car keeps rankIndex 0.
   */
  private static int[] ids50 = {45, 7, 52, 60, 42, 61, 40, 16, 17, 57, 25, 27,
      56, 29};
  private static int[] ids32 = {64};
  /**
   * The three body and three disk factors are passed to setTint in init, not used as geometric
   * scales.
   */
  private float bodyScaleX = 1.0F;
  private float bodyScaleZ = 1.0F;
  private float bodyScaleY = 1.0F;
  private float diskScaleX = 1.0F;
  private float diskScaleZ = 1.0F;
  private float diskScaleY = 1.0F;
  /**
   * Replaced at load by the stored value times 1.012; multiplies every force in computeForce and
   * divides it back out in computeRpmToSpeed and getPeakForce.
   */
  private float driveRatio = 0.8F;
  /**
   * Written only through setRpm, so the 800 floor and the redline limiter apply to every change.
   */
  private float rpm;
  /**
   * Last wheel-curve rpm minus one, reset by every recalcGearing.
   */
  private float redline;
  /**
   * Rate of rpm change per second in updateAccel, fixed at load from the peak force.
   */
  private float maxAccel;
  private float brakeRate;
  private float wheelCircumference;
  private int mass;
  private float finalDrive;
  /**
   * Indexed by gearIndex in every drive step; init replaces zero entries.
   */
  private float[] gearRatios;
  /**
   * Stock (rpm, torque) pairs; getTorqueAt's search for the first point above an rpm needs them in
   * ascending rpm order.
   */
  private Point[] torquePoints;
  /**
   * torquePoints with rpm stretched by tuningBonus[1]; rebuilt by each recalcGearing and read by
   * all torque lookups.
   */
  private Point[] wheelPoints;
  private float baseRatio = 1.2F;
  /**
   * Set to tireHeight * tireWidth at load and in copy; update multiplies it by speed cubed.
   */
  private float dragCoefficient = 0.5F;
  /**
   * Stock levels from the file, six slots; getTotalCost charges only levels above these.
   */
  private int[] upgradeLevels = new int[6];
  /**
   * Applied levels, starting as copies of the stock levels; the setters change them and rerun
   * recalcGearing.
   */
  private int[] currentLevels = new int[6];
  private float wheelDiameter;
  private float tireWidth;
  private float tireHeight;
  private int transmissionType;
  /**
   * Sums of upgrade effects: [0] raises torque power, [1] stretches curve rpm, [2] drives nitro
   * boost, [3] scales mass and [4] adds to the grip ratio.
   */
  private float[] tuningBonus = new float[5];
  private float maxGripForce = 0.0F;
  private float elapsedMs = 0.0F;
  private float topSpeed = 0.0F;
  /**
   * NaN until speed first passes 60 or 100 mph by getSpeedMph's conversion; elapsedMs at that
   * moment is stored.
   */
  private float time60 = Float.NaN;
  private float time100 = Float.NaN;
  /**
   * Zero until distance first reaches 400, then holds elapsedMs.
   */
  private float time400 = 0.0F;
  private float rpmPerMeter = 0.0F;
  /**
   * Negative means not computed; getTopSpeed stores the highest getForceAt of its rpm sweep here,
   * which is a force rather than a speed.
   */
  private float cachedTopSpeed = -1.0F;
  private boolean wheelSpin = false;
  /**
   * screenY is chosen by init and lifted once by the first render.
   */
  private int screenY = 0;
  private int screenX = 300;
  /**
   * Sprite offsets from the body position; render places the two disk sprites with bodyOffset and
   * diskOffset and the two wheels with the front and rear offsets.
   */
  public Point frontWheelOffset;
  public Point rearWheelOffset;
  public Point bodyOffset;
  public Point diskOffset;
  private float throttle = 0.0F;
  private int carId;
  private int gearIndex = 0;
  /**
   * Integrated from acceleration each tick; update then copies it into speed, which is what
   * distance and the records use.
   */
  private float velocity = 0.0F;
  private boolean raceOver = false;
  private float speed = 0.0F;
  private float distance = 0.0F;
  /**
   * Gates automatic shifting and nitro in update; finish sets it.
   */
  private boolean isPlayer = false;
  public boolean finished;
  private String displayName;
  private int driveType;
  private int price;
  private int rankIndex;
  private String imageName;
  private String wheelImage = "Wheel1";
  private String diskImage;
  private float spriteScaleX = 1.0F;
  private float spriteScaleY = 1.0F;
  /**
   * Millisecond budget that getNitroState spends while returning 2, and resets to 450 or 0.
   */
  private long nitroCharge = 450L;
  private boolean nitroActive = false;
  /**
   * One-shot latch: startRace clears it and no method here sets it back.
   */
  private boolean readyToStart = true;
  private long nitroElapsed = 0L;
  private int nitroDuration = 3000;
  private int chassisLevel;
  public int gearLevel;
  public int turboLevel;
  public int brakeLevel;
  private int engineLevel;
  private int wheelLevel;
  private float gearFactor = 1.0F;
  /**
   * Set by setRpm when the limiter trips after the race clock started; shiftUp clears
   * shiftRequested on a completed shift.
   */
  public boolean shiftRequested;
  public boolean exceededRedline;
  private String brand;
  private String country;
  private String category;
  private float baseRpm;
  private float peakRpm;
  private float gearFriction;
  private Point nitroPos;
  private AnimatedItem nitroEffect;
  private AnimatedItem bodySprite;
  private AnimatedItem leftWheelSprite;
  private AnimatedItem rightWheelSprite;
  private AnimatedItem leftDiskSprite;
  private AnimatedItem rightDiskSprite;
  /**
   * Simulation clock compared against nextShiftTime for the limiter cut.
   */
  private long timeMs;
  private Sprite2[] images;
  private Sprite2 nitroImage;
  /**
   * True from init until the first render applies the screenY lift; getBodySprite hides the sprite
   * meanwhile.
   */
  private boolean spritesReady;
  private float  loadRatio;
  /**
   * Builds up to maxAccel / 2 in updateAccel and down to -brakeRate / 2 in updateBrake, steepening
   * the rpm change.
   */
  private float clutchSlip;
  /**
   * Weight balance from 0 to 1, 0.5 neutral; getGripForce turns it into the share of weight on the
   * driven wheels.
   */
  private float weightTransfer = 0.5F;
  private float forceAccum;
  /**
   * Multiplier on engine force, capped at 1 where used; update restores it to 1 once slip falls
   * off and no shift runs.
   */
  private float powerFactor = 1.0F;
  private float acceleration;
  private float prevSpeed;
  /**
   * Bounded between 0 and 45 at the end of each update; its rate of change is limited per tick.
   */
  private float slipRate;
  /**
   * Counts milliseconds of a running shift; shiftTimeMs is its target, defaulted by driveType at
   * load when the file gives 0.
   */
  private int shiftTimer;
  private int shiftTimeMs = 0;
  public boolean shifting;
  /**
   * Until timeMs passes this, getTorqueAt returns zero, which is the limiter cut.
   */
  private long nextShiftTime;
  /**
   * Per gear four rpm marks from computeShiftPoints; the top gear row stays zero.
   */
  private int[][] shiftPoints;

  /**
   * Instances come only from load or copy.
   */
  private CarModel() {
  }

  /**
   * Returns the live array; writes through it do not rerun recalcGearing.
   */
  public final int[] getCurrentLevels() {
    return this.currentLevels;
  }

  public final int[] getUpgradeLevels() {
    return this.upgradeLevels;
  }

  /**
   * Builds (slot, level) points in the form setLevelsFromVector reads back.
   */
  public final Vector getLevelsVector() {
    Vector vector = new Vector();
    for (int i = 0; i < this.currentLevels.length; i++) {
      vector.addElement(new Point(i, this.currentLevels[i]));
    }
    return vector;
  }

  /**
   * Field order must match the stream layout exactly, since every value is read positionally with
   * no tags.
   */
  public static CarModel load(DataInputStream dataInputStream, int carId) throws IOException {
    CarModel car = new CarModel();
    car.carId = carId;
    car.imageName = readString(dataInputStream);
    car.displayName = readString(dataInputStream);
    car.price = readInt(dataInputStream);
    // Example: an id listed here with price 1000 gets rankIndex 20; the ids32 loop runs
    // afterwards, so its value would win for an id in both lists.
    for (int i = 0; i < ids50.length; i++) {
      if (car.carId == ids50[i]) {
        car.rankIndex = car.price / 50;
        break;
      }
    }
    for (int i = 0; i < ids32.length; i++) {
      if (car.carId == ids32[i]) {
        car.rankIndex = car.price / 32;
        break;
      }
    }
    car.driveType = readInt(dataInputStream);
    car.transmissionType = readInt(dataInputStream);
    car.mass = readInt(dataInputStream);
    car.finalDrive = readFloat3(dataInputStream);
    car.gearRatios = new float[readInt(dataInputStream)];
    for (int i = 0; i < car.gearRatios.length; i++) {
      car.gearRatios[i] = readFloat3(dataInputStream);
    }
    car.torquePoints = new Point[readInt(dataInputStream)];
    for (int i = 0; i < car.torquePoints.length; i++) {
      int pointRpm = readInt(dataInputStream);
      int pointTorque = readInt(dataInputStream);
      car.torquePoints[i] = new Point(pointRpm, pointTorque);
    }
    // The stored drive ratio is scaled by 1.012 before use.
    car.driveRatio = readFloat3(dataInputStream) * 1.012F;
    car.baseRatio = readFloat3(dataInputStream);
    car.wheelDiameter = readFloat3(dataInputStream);
    car.tireHeight = readFloat3(dataInputStream);
    car.tireWidth = readFloat3(dataInputStream);
    int bodyX = readInt(dataInputStream);
    int bodyY = readInt(dataInputStream);
    car.bodyOffset = new Point(bodyX, bodyY);
    int diskX = readInt(dataInputStream);
    int diskY = readInt(dataInputStream);
    car.diskOffset = new Point(diskX, diskY);
    int frontX = readInt(dataInputStream);
    int frontY = readInt(dataInputStream);
    car.frontWheelOffset = new Point(frontX, frontY);
    int rearX = readInt(dataInputStream);
    int rearY = readInt(dataInputStream);
    car.rearWheelOffset = new Point(rearX, rearY);
    car.bodyScaleX = readFloat3(dataInputStream);
    car.bodyScaleY = readFloat3(dataInputStream);
    car.bodyScaleZ = readFloat3(dataInputStream);
    car.diskScaleX = readFloat3(dataInputStream);
    car.diskScaleY = readFloat3(dataInputStream);
    car.diskScaleZ = readFloat3(dataInputStream);
    for (int i = 0; i < car.upgradeLevels.length; i++) {
      car.upgradeLevels[i] = readInt(dataInputStream);
    }
    car.brand = readString(dataInputStream);
    car.category = readString(dataInputStream);
    car.country = readString(dataInputStream);
    car.nitroPos = new Point(readInt(dataInputStream), readInt(dataInputStream));
    car.baseRpm = readFloat3(dataInputStream);
    car.peakRpm = readFloat3(dataInputStream);
    car.gearFriction = readFloat3(dataInputStream);
    car.wheelImage = readString(dataInputStream);
    car.diskImage = readString(dataInputStream);
    car.spriteScaleX = readFloat3(dataInputStream);
    car.spriteScaleY = readFloat3(dataInputStream);
    car.shiftTimeMs = readInt(dataInputStream);
    car.gearLevel = readInt(dataInputStream);
    car.turboLevel = readInt(dataInputStream);
    car.brakeLevel = readInt(dataInputStream);
    car.engineLevel = readInt(dataInputStream);
    car.chassisLevel = readInt(dataInputStream);
    car.wheelLevel = readInt(dataInputStream);
    // Applied levels start equal to the stock levels.
    for (int i = 0; i < car.upgradeLevels.length; i++) {
      car.currentLevels[i] = car.upgradeLevels[i];
    }
    // These must come before recalcGearing, which reads wheelCircumference for rpmPerMeter and
    // wheelDiameter for maxGripForce.
    car.dragCoefficient = car.tireHeight * car.tireWidth;
    car.wheelCircumference = car.wheelDiameter * 3.1415927F;
    car.recalcGearing();
    // Needs recalcGearing first, because getTopSpeed reads the rebuilt curve and bonus; the peak
    // force enters MessagePopup.power with 1.1 as base, scaling 3800.
    car.maxAccel = 3800.0F * MessagePopup.power(1.1F, car.getTopSpeed() / 200000.0F);
    // Example: redline 6999 gives a brakeRate of about 4666 rpm per second.
    car.brakeRate = car.redline / 1.5F;
    // Only a missing shift time is defaulted: 200 ms for drive type 0, 250 for 1, 150 for any
    // other.
    if (car.shiftTimeMs == 0) {
      if (car.driveType == 0) {
        car.shiftTimeMs = 200;
      } else if (car.driveType == 1) {
        car.shiftTimeMs = 250;
      } else {
        car.shiftTimeMs = 150;
      }
    }
    return car;
  }

  private float computeRatio() {
    // Base ratio plus 0.9 of the grip bonus; with gearFactor at 1 and bonus 0.2 over 1.2, this
    // gives 1.38.
    return this.baseRatio + this.tuningBonus[4] * (1.0F / this.gearFactor) * 0.9F;
  }

  public final void recalcGearing() {
    // A fresh array each call keeps repeated calls from adding the same effects twice.
    this.tuningBonus = new float[5];
    for (int i = 0; i < this.currentLevels.length; i++) {
      ColorMath[] upgradeEffect = UpgradeData.getUpgradeEffects(i, this.currentLevels[i]);
      if (upgradeEffect != null) {
        for (int j = 0; j < upgradeEffect.length; j++) {
          ColorMath normalizedEffect = upgradeEffect[j];
          // Each effect's rgb picks the bonus slot and its alpha is the amount added.
          tuningBonus[normalizedEffect.rgb] += normalizedEffect.alpha;
        }
      }

    }

    if (torquePoints.length == 0) {
      // Logs the car's identifying fields when the file supplied no torque points.
      System.out.println("Error loading " + displayName + " " + imageName + " " + carId);
    }

    wheelPoints = new Point[torquePoints.length];
    for (int k = 0; k < wheelPoints.length; k++) {
      // Rpm is scaled and rounded half up, torque only rounded; example: 7000 rpm with bonus 0.05
      // becomes 7350.
      wheelPoints[k] = new Point((int) Math.floor(torquePoints[k].x * (1.0F + tuningBonus[1]) + 0.5F), (int) Math.floor(torquePoints[k].y + 0.5F));
    }


    // With the example above, redline becomes 7349.
    redline = wheelPoints[wheelPoints.length - 1].x - 1;
    rpmPerMeter = wheelPoints[wheelPoints.length - 1].x / 60 * wheelCircumference;
    // Forces the peak force to be recomputed with the new curve and bonus.
    cachedTopSpeed = -1.0F;
    // Grip share by transmission type: 1.0 for type 0, 0.55 for type 1, 0.7 otherwise.
    float gripFactor = 0.7F;
    if (transmissionType == 0) {
      gripFactor = 1.0F;
    } else if (transmissionType == 1) {
      gripFactor = 0.55F;
    }

    maxGripForce = computeRatio() * 9.81F * this.getWeight() * gripFactor * wheelDiameter;
  }

  /**
   * Returns false when the one-shot has been used; otherwise starts nitro with a fresh timer and,
   * while the race is not over, creates its effect sprite.
   */
  public final boolean startRace(UiBuilder uibuilder) {
    if (!readyToStart) {
      return false;
    } else {
      readyToStart = false;
      nitroElapsed = 0L;
      nitroActive = true;
      if (!raceOver) {
        nitroEffect = uibuilder.createSprite(nitroImage, nitroPos.x, nitroPos.y, 6);
        if (carId == 31 || carId == 43) {
          // Cars 31 and 43 get their nitro effect on depth 10 for the player and 15 for others.
          nitroEffect.withDepth(!isPlayer ? 15 : 10);
        }

        nitroEffect.setScale(1, 4);
        nitroEffect.startAnimation(0, 3, 50, false);
        // When the item calls back onSelected, the same frame run 0 to 3 is started again.
        nitroEffect.setListener(this);
      }

      return true;
    }
  }

  public final void onSelected(AnimatedItem animatedItem) {
    animatedItem.startAnimation(0, 3, 50, false);
  }

  // Little-endian 32-bit integer.
  private static int readInt(DataInputStream dataInputStream) throws IOException {
    // Example: bytes 0x10, 0x27, 0, 0 give 10000.
    return (dataInputStream.readByte() & 255) + ((dataInputStream.readByte() & 255) << 8) + ((dataInputStream.readByte() & 255) << 16) + ((dataInputStream.readByte() & 255) << 24);
  }

  // Little-endian 32-bit float.
  private static float readFloat3(DataInputStream dataInputStream) throws IOException {
    // The array is reversed so that DataInputStream's big-endian readFloat decodes little-endian
    // data.
    byte[] raw = new byte[4];
    byte[] reversed = new byte[4];
    dataInputStream.readFully(raw);

    for (int i = 0; i < 4; i++) {
      reversed[i] = raw[3 - i];
    }

    return new DataInputStream(new ByteArrayInputStream(reversed)).readFloat();
  }

  /**
   * Static data and points are duplicated so edits to the copy do not reach this car; race state,
   * sprites and nitroDuration start at defaults, so the copy needs init.
   */
  public final CarModel copy() {
    CarModel car = new CarModel();
    car.carId = carId;
    car.imageName = imageName;
    car.displayName = displayName;
    car.price = price;
    car.rankIndex = rankIndex;
    car.driveType = driveType;
    car.transmissionType = transmissionType;
    car.mass = mass;
    car.finalDrive = finalDrive;
    car.gearRatios = new float[gearRatios.length];
    for (int i = 0; i < gearRatios.length; i++) {
      car.gearRatios[i] = gearRatios[i];
    }

    car.torquePoints = new Point[torquePoints.length];
    for (int i = 0; i < torquePoints.length; i++) {
      car.torquePoints[i] = new Point(torquePoints[i].x, torquePoints[i].y);
    }

    car.driveRatio = driveRatio;
    car.baseRatio = baseRatio;
    car.wheelDiameter = wheelDiameter;
    car.tireHeight = tireHeight;
    car.tireWidth = tireWidth;
    car.bodyOffset = new Point(bodyOffset.x, bodyOffset.y);
    car.diskOffset = new Point(diskOffset.x, diskOffset.y);
    car.frontWheelOffset = new Point(frontWheelOffset.x, frontWheelOffset.y);
    car.rearWheelOffset = new Point(rearWheelOffset.x, rearWheelOffset.y);
    car.bodyScaleX = bodyScaleX;
    car.bodyScaleZ = bodyScaleZ;
    car.bodyScaleY = bodyScaleY;
    car.diskScaleX = diskScaleX;
    car.diskScaleY = diskScaleY;
    car.diskScaleZ = diskScaleZ;
    for (int i = 0; i < upgradeLevels.length; i++) {
      car.upgradeLevels[i] = upgradeLevels[i];
    }

    car.gearLevel = gearLevel;
    car.turboLevel = turboLevel;
    car.brakeLevel = brakeLevel;
    car.engineLevel = engineLevel;
    car.chassisLevel = chassisLevel;
    car.wheelLevel = wheelLevel;
    car.brand = brand;
    car.category = category;
    car.country = country;
    car.nitroPos = new Point(nitroPos.x, nitroPos.y);
    car.baseRpm = baseRpm;
    car.peakRpm = peakRpm;
    car.gearFriction = gearFriction;
    car.wheelImage = wheelImage;
    car.diskImage = diskImage;
    car.spriteScaleX = spriteScaleX;
    car.spriteScaleY = spriteScaleY;
    car.shiftTimeMs = shiftTimeMs;
    // Applied levels are reset to the stock levels rather than copied from this car's current
    // ones.
    for (int i = 0; i < upgradeLevels.length; i++) {
      car.currentLevels[i] = upgradeLevels[i];
    }

    car.dragCoefficient = tireHeight * tireWidth;
    car.wheelCircumference = wheelDiameter * 3.1415927F;
    car.recalcGearing();
    // Taken from this car after recalcGearing instead of being recomputed from the copy's own peak
    // force.
    car.maxAccel = maxAccel;
    car.brakeRate = brakeRate;
    car.shiftTimeMs = shiftTimeMs;
    return car;
  }

  // Length-prefixed string whose byte pairs are swapped before decoding.
  private static String readString(DataInputStream dataInputStream) throws IOException {
    // The length is two bytes, high byte first; example: 0x00, 0x0A reads 10 bytes.
    byte[] bytes = new byte[(dataInputStream.readByte() << 8) + (dataInputStream.readByte() & 255)];
    dataInputStream.readFully(bytes);

    for (int i = 0; i < bytes.length; i += 2) {
      byte tmp = bytes[i + 1];
      bytes[i + 1] = bytes[i];
      bytes[i] = tmp;
    }

    return ResourceUtil.bytesToString(bytes);
  }

  /**
   * Marking the race over stops nitro sprite creation and hiding; rpm is then set to the best
   * curve point.
   */
  public final void finish() {
    isPlayer = true;
    raceOver = true;
    snapToBestGear();
  }

  /**
   * container picks the screen row (85 or 57) and the sprite layers (13 and 12, or 8 and 7).
   */
  public final void init(UiBuilder uibuilder, boolean container, boolean isPlayer) {
    this.isPlayer = isPlayer;
    if (container) {
      screenY = 85;
    } else {
      screenY = 57;
    }

    images = new Sprite2[3];
    images[0] = uibuilder.loadImage("graphics/cars/" + imageName + ".png").setTint(bodyScaleX, bodyScaleY, bodyScaleZ);
    images[1] = uibuilder.loadImage("graphics/cars/disk.png").setTint(diskScaleX, diskScaleY, diskScaleZ);
    images[2] = uibuilder.loadImage("graphics/cars/wheel.png");
    String path = "graphics/cars/nitro.png";
    // Reuses an already loaded nitro texture before loading it again.
    nitroImage = uibuilder.findTexture(path);
    if (nitroImage == null) {
      nitroImage = uibuilder.loadImage(path);
    }

    bodySprite = uibuilder.createSprite(images[0], screenX, screenY, container ? 13 : 8);
    leftWheelSprite = uibuilder.createSprite(images[1], screenX + 60, screenY + 200, container ? 13 : 8);
    // Both wheel sprites draw images[1] with frame 0; render later picks frames 0 to 5.
    leftWheelSprite.setScale(10, 1);
    leftWheelSprite.setFrameIndex(0);
    rightWheelSprite = uibuilder.createSprite(images[1], screenX + 60, screenY + 200, container ? 13 : 8);
    rightWheelSprite.setScale(10, 1);
    rightWheelSprite.setFrameIndex(0);
    leftDiskSprite = uibuilder.createSprite(images[2], screenX + 60, screenY + 200, container ? 12 : 7);
    rightDiskSprite = uibuilder.createSprite(images[2], screenX + 60, screenY + 200, container ? 12 : 7);
    spritesReady = true;
    // The player starts at the lowest curve rpm; other cars start at the best-force rpm.
    if (isPlayer) {
      setRpm((float) wheelPoints[0].x);
    } else {
      snapToBestGear();
    }

    for (int i = 0; i < gearRatios.length; i++) {
      if (gearRatios[i] == 0.0F) {
        // A zero ratio for gear i becomes 5 - i / 2; example: the third gear (i = 2) becomes 4.0.
        gearRatios[i] = 5.0F - (float) i / 2.0F;
      }
    }

    if (finalDrive == 0.0F) {
      finalDrive = 1.0F;
    }
  }

  public final float getTopSpeed() {
    // Returns the cache while it is positive; an all-zero sweep is recomputed on each call.
    if (this.cachedTopSpeed > 0.0F) {
      return this.cachedTopSpeed;
    } else {
      // Switches nitro off so its boost stays out of the stored peak.
      this.nitroActive = false;
      this.cachedTopSpeed = 0.0F;
      for (int i = 1500; i <= this.redline; i += 100) {
        if (getForceAt(i) > this.cachedTopSpeed) {
          this.cachedTopSpeed = getForceAt(i);
        }
      }

      return this.cachedTopSpeed;
    }
  }

  /**
   * Sweeps 1500 rpm to redline in 100 rpm steps on raw computeForce, without transmission loss or
   * powerFactor, then removes driveRatio; any active nitro is included.
   */
  public final float getPeakForce() {
    float peak = 0.0F;
    for (int i = 1500; i <= this.redline; i += 100) {
      if (computeForce(i, getTorqueAt(i)) > peak) {
        peak = computeForce(i, getTorqueAt(i));
      }
    }

    return peak / driveRatio;
  }

  private float computeForce(float engineRpm, float torque) {
    float boost = 0.0F;
    if (nitroActive) {
      boost = getNitroBoost();
    }

    // The torque term is torque times angular speed; example: 300 at 6000 rpm gives 188400, and
    // with no bonus and driveRatio 0.8 that becomes 150720.
    return (1000.0F * boost + torque * engineRpm / 60000.0F * 1000.0F * 6.28F * (1.0F + tuningBonus[0])) * driveRatio;
  }

  public final float getWeight() {
    // Example: mass 1200 with bonus -0.05 gives 1140 + 75 = 1215.
    return mass * (1.0F + tuningBonus[3]) + 75.0F;
  }

  public final float getNitroBoost() {
    // Example: bonus 0.5 with the default 3000 ms duration gives 0.5; a longer duration lowers it.
    return tuningBonus[2] * 3000.0F / nitroDuration;
  }

  private float computeRpmToSpeed(float engineRpm, float force) {
    // Force over rpm with driveRatio removed, the inverse of computeForce's rpm term.
    return 9.55414F / driveRatio * force / engineRpm;
  }

  /**
   * If the limiter cut was still running at the start of this tick, rpm falls by half of maxAccel
   * per second; otherwise clutchSlip builds and rpm rises faster at higher load.
   */
  public final void updateAccel(long delta) {
    timeMs += delta;
    loadRatio = getForceAt(rpm) / getTopSpeed();
    if (nextShiftTime >= timeMs - delta) {
      setRpm(rpm - 0.5F * maxAccel * delta / 1000.0F);
    } else {
      clutchSlip += maxAccel * (float) delta / 300.0F;
      if (clutchSlip > maxAccel / 2.0F) {
        clutchSlip = maxAccel / 2.0F;
      }

      // Example: maxAccel 4000, load 1, delta 100 from clutchSlip 0: clutchSlip becomes about 1333
      // and rpm gains about 1537.
      setRpm(rpm + 2.0F * (maxAccel * (1.0F + loadRatio * 1.7F) / 1.7F + clutchSlip) * delta / 1000.0F);
    }
  }

  public final void updateBrake(long delta) {
    timeMs += delta;
    // Example: brakeRate 4666 and delta 100 move clutchSlip by about -933, so rpm drops about 420;
    // the 1500 floor here sits above setRpm's 800.
    clutchSlip -= brakeRate * (float) delta / 500.0F;
    if (clutchSlip < -brakeRate / 2.0F) {
      clutchSlip = -brakeRate / 2.0F;
    }

    float rpm = this.rpm - 0.75F * (brakeRate - clutchSlip) * delta / 1000.0F;
    if (rpm < 1500.0F) {
      rpm = 1500.0F;
    }

    setRpm(rpm);
  }

  private void snapToBestGear() {
    // getBestGear returns an rpm, which becomes the new rpm.
    setRpm(getBestGear());
  }

  /**
   * Returns the curve rpm whose force, turned into acceleration in gear 0, is highest, or 0 when
   * none is positive.
   */
  public final int getBestGear() {
    int bestRpm = 0;
    float bestForce = 0.0F;

    for (int i = 0; i < wheelPoints.length; i++) {
      float force = computeForce(wheelPoints[i].x, wheelPoints[i].y);
      // Wheel speed for every point uses the current rpm, not the point's own.
      float wheelSpeed = computeRpmToSpeed(rpm, force);
      float wheelLoad = finalDrive * gearRatios[gearIndex] * wheelSpeed * 2.0F;
      float gearForce = calcForce(wheelPoints[i].x, force, 0);
      // Below full grip the acceleration is scaled by load over maxGripForce.
      if (wheelLoad / maxGripForce < 1.0F) {
        gearForce *= wheelLoad / maxGripForce;
      }

      if (bestForce < gearForce) {
        bestForce = gearForce;
        bestRpm = wheelPoints[i].x;
      }
    }

    return bestRpm;
  }

  public final int getShiftHint() {
    int bestRpm = getBestGear();
    // Example: rpm 5000 against best 5200 scores 800, giving 2; best 6500 gives -300 and 0; rpm
    // 7000 against best 5500 gives -500 and -1; gaps of 300 to 1000 give 1.
    int closeness = 1000 - (int) Math.abs(rpm - (float) bestRpm);
    if (closeness < 0) {
      if ((float) bestRpm < rpm) {
        return -1;
      } else {
        return 0;
      }
    } else if (closeness > 700) {
      return 2;
    } else {
      return 1;
    }
  }

  private float getTorqueAt(float engineRpm) {
    float torque = 0.0F;
    // No torque while a shift runs or the limiter cut lasts.
    if (this.shifting)
      return torque;

    if (this.timeMs < this.nextShiftTime)
      return torque;

    for (int i = 0; i < this.wheelPoints.length; i++) {
      // Below the first point returns its torque; past the last point the last segment is
      // extrapolated.
      if (this.wheelPoints[i].x > engineRpm || i == this.wheelPoints.length - 1) {
        if (i == 0) {
          torque = this.wheelPoints[0].y;
        } else {
          // linear interpolation between neighbouring curve points
          float torqueDelta = this.wheelPoints[i].y - this.wheelPoints[i - 1].y;
          int rpmDelta = this.wheelPoints[i].x - this.wheelPoints[i - 1].x;
          float offset = engineRpm - this.wheelPoints[i - 1].x;
          // Example: points (3000, 200) and (5000, 300) give 250 at 4000 and 350 at 6000.
          torque = this.wheelPoints[i - 1].y + torqueDelta * offset / rpmDelta;
        }
        break;
      }
    }

    return torque;
  }

  private float getForceAt(float engineRpm) {
    float force = computeForce(engineRpm, getTorqueAt(engineRpm));
    // Transmission loss is 18% for type 0 and 15% otherwise; example: 150720 becomes 128112 at
    // 15%.
    float loss = 0.15F;
    if (transmissionType == 0) {
      loss = 0.18F;
    }

    return force * (1.0F - loss) * Math.min(powerFactor, 1.0F);
  }

  /**
   * Coasting step: a weight-based deceleration, automatic downshifts, distance, and rpm taken from
   * wheel speed.
   */
  public final void advance(float delta, int finishLine) {
    timeMs += delta;
    float prevVelocity = velocity;
    // Example: weight 1215 gives about -20.6 per second squared.
    float decel = -25000.0F / getWeight();
    velocity += decel * delta / 1000.0F;
    acceleration = decel;
    if (velocity < 0.0F) {
      velocity = 0.0F;
    }

    // Downshifts below 1500 rpm, or below a third of redline when the lower gear would still keep
    // rpm under three quarters of redline.
    if (gearIndex > 0 && (rpm < 1500.0F || rpm < (float) redline / 3.0F && rpm / gearRatios[gearIndex] * gearRatios[gearIndex - 1] < (float) redline * 3.0F / 4.0F)) {
      shiftDown();
    }

    distance += speed * delta / 1000.0F;
    speed += velocity - prevVelocity;
    // Speeds under 0.4 snap to zero.
    if (speed < 0.4F) {
      speed = 0.0F;
    }

    // Wheel revolutions per minute times the overall ratio of the current gear.
    setRpm(speed / wheelDiameter / 3.1415927F * 60.0F * finalDrive * gearRatios[gearIndex]);
    if (nitroActive) {
      nitroElapsed += delta;
      if (nitroElapsed >= nitroDuration) {
        nitroActive = false;
        if (!raceOver) {
          nitroEffect.setVisible(false);
        }
      }
    }
  }

  public final void coast(float delta) {
    distance += speed / 1000.0F;
  }

  /**
   * Main race tick: clock and distance, finish-line trim, shift timing, forces and rpm, player
   * auto-shift and nitro, records, then weight transfer and slip.
   */
  public final void update(UiBuilder uibuilder, float delta, int finishLine) {
    elapsedMs += delta;
    timeMs += delta;
    float distancePrev = distance;
    distance += speed * delta / 1000.0F;
    float distanceNow = distance;
    if (distanceNow > finishLine) {
      // Crossing the line, only the fraction of this tick before the line counts; example: 398 to
      // 402 with the line at 400 and delta 20 adds 10 ms.
      elapsedMs -= delta;
      elapsedMs += (float) (finishLine - distancePrev) / (distanceNow - distancePrev) * delta;
    }

    if (time400 == 0.0F && distance >= 400.0F) {
      time400 = elapsedMs;
    }

    if (shifting) {
      // A shift completes when its timer reaches shiftTimeMs; shiftUp both starts and completes
      // it.
      if (shiftTimer >= shiftTimeMs) {
        shiftUp();
      } else {
        shiftTimer += delta;
      }
    }

    // Drag grows with speed cubed and rolling resistance with velocity; both are taken off engine
    // force before calcForce turns the rest into acceleration.
    float drag = 0.6F * dragCoefficient * (speed * speed * speed);
    float rollingResistance = 0.014F * (getWeight() - getDragForce()) * 9.81F * velocity;
    float resistForce = getForceAt(rpm) - drag - rollingResistance;
    float accel = calcForce(rpm, resistForce, gearIndex);
    float slipRatio = getSlipRatio();
    float speedMph = getSpeedMph();

    // limiter cut or over redline while moving: the car rolls out
    if ((this.timeMs < this.nextShiftTime || this.rpm > this.redline) && speedMph > 5.0F) {
      accel = -this.getTopSpeed() / 10.0F / this.getWeight();
      this.velocity += accel * delta / 1000.0F;
      if (this.velocity < 0.0F) {
        this.velocity = 0.0F;
      }

      float wheelSpeed = this.velocity * this.gearRatios[this.gearIndex];
      float newRpm = wheelSpeed * this.finalDrive * 60.0F / this.wheelCircumference;
      this.setRpm(newRpm);
    } else {
      // The velocity gain is cut by the share of force lost to slip.
      this.velocity += accel * delta / 1000.0F * (1.0F - slipRatio);
      float wheelSpeed = this.velocity * this.gearRatios[this.gearIndex];
      float targetRpm;
      float newRpm = targetRpm = wheelSpeed * this.finalDrive * 60.0F / this.wheelCircumference;
      if (targetRpm < this.rpm) {
        // Rpm falls gradually toward the wheel-speed target at 3000 to 5000 per second, with a
        // factor from MessagePopup.power on slip terms that differs for wheel spin, first gear
        // below redline, and other cases.
        float rpmDrop = Math.min(Math.max(this.rpm - targetRpm, 3000.0F), 5000.0F);
        if (this.wheelSpin) {
          newRpm = this.rpm - rpmDrop * delta / 1000.0F * (float) MessagePopup.power(slipRatio +
            1.0F, 1.5) / 4.0F;
        } else if (!(rpm >= redline) && this.gearIndex <= 0) {
          newRpm = this.rpm - rpmDrop * delta / 1000.0F * MessagePopup.power(1.0F - slipRatio, 3.0F) / 4.0F;
        } else {
          newRpm = this.rpm - rpmDrop * delta / 1000.0F * MessagePopup.power(1.0F -
            slipRatio, 3.0F) * 1.5F;
        }
      }

      if (this.shifting) {
        // During a shift rpm falls at 1.5 times brakeRate per second whatever the target.
        newRpm = this.rpm - 1.5F * this.brakeRate * delta / 1000.0F;
      }

      this.setRpm(newRpm);
    }

    float maxVelocity = this.rpmPerMeter / this.gearRatios[this.gearIndex];
    float shiftVelocityLimit = maxVelocity / this.finalDrive;
    if (isPlayer && !finished) {
      // At the gear's speed limit or within 10 rpm of redline the car shifts at once; otherwise it
      // compares acceleration in the next gear.
      if (!(velocity >= shiftVelocityLimit) && !(rpm >= this.redline - 10.0F)) {
        if (gearIndex < this.gearRatios.length - 1) {
          float currentRatio = this.gearRatios[this.gearIndex];
          float nextRatio = this.gearRatios[this.gearIndex + 1];
          float nextGearRpm = this.rpm * nextRatio / currentRatio;
          float nextGearForce = this.getForceAt(nextGearRpm);
          float nextResistForce = nextGearForce - drag - rollingResistance;
          float nextAccel = this.calcForce(nextGearRpm, nextResistForce, this.gearIndex + 1);
          // With over 2% slip, the next gear's acceleration is scaled by its estimated grip and
          // compared with the current slip-reduced acceleration.
          if (slipRatio > 0.02F) {
            float wheelSpeedNext = this.computeRpmToSpeed(nextGearRpm, this.getForceAt(rpm));
            float wheelSpeedMetersNext = this.finalDrive * this.gearRatios[this.gearIndex + 1] * wheelSpeedNext / this.wheelDiameter * 2.0F;
            float gripForceNext = this.getGripForce();
            float gripRatioNext = gripForceNext / wheelSpeedMetersNext;
            float nextAccelFinal = gripRatioNext * nextAccel;
            if (nextAccelFinal >= accel * (1.0F - slipRatio)) {
              this.shiftUp();
            }
          } else if (nextAccel >= accel) {
            this.shiftUp();
          }
        }
      } else {
        this.shiftUp();
      }

      float nitroBoost = this.getNitroBoost() * Math.min(this.powerFactor, 1.0F);
      // Nitro fires itself only when its capped boost is at least 0.85 and grip with the boost
      // added still stays above 0.85.
      if (nitroBoost >= 0.85F) {
        float forceNormalized = this.getForceAt(rpm) / 1000.0F;
        float totalForce = forceNormalized + this.getNitroBoost();
        float ratio = totalForce / forceNormalized;
        float gripRatioFinal = this.getGripRatio() / ratio;
        if (this.readyToStart && !shifting && gripRatioFinal > 0.85F) {
          this.startRace(uibuilder);
        }
      }
    }

    float slip = 1.0F - slipRatio;
    // speed takes velocity's value.
    speed += velocity - speed;
    wheelSpin = false;
    // Wheel spin means traction under 95%; without it powerFactor is restored unless a shift runs.
    if (slip < 0.95F) {
      wheelSpin = true;
    } else if (powerFactor < 1.0F && !shifting) {
      powerFactor = 1.0F;
    }

    if (speed > topSpeed) {
      topSpeed = speed;
    }

    if (Float.isNaN(time60) && speed > 26.666666F) {
      time60 = elapsedMs;
    }

    if (Float.isNaN(time100) && speed > 44.444443F) {
      time100 = elapsedMs;
    }

    if (nitroActive) {
      nitroElapsed += delta;
      if (nitroElapsed >= nitroDuration) {
        nitroActive = false;
        if (!raceOver) {
          nitroEffect.setVisible(false);
        }
      }
    }

    // Measured acceleration per second from this tick's speed change.
    acceleration = (speed - prevSpeed) / delta * 1000.0F;
    prevSpeed = speed;
    float accelForce = getWeight() * acceleration * 0.4F * (1.0F - getSlipRatio());
    float baseResist = (getWeight() + getDragForce()) * 9.81F * 2.25F;
    if (slipRate < 3.0F && accelForce < baseResist) {
      baseResist /= 1.3F;
    }

    float diff = accelForce - baseResist;
    // Increases are limited to 20000 per second, while decreases apply in full.
    forceAccum += Math.min(delta * 20000.0F / 1000.0F, diff - forceAccum);
    // The target rises above 0.5 under hard acceleration and is capped at 1; weightTransfer moves
    // delta/300 of the gap each tick and is clamped to 0 to 1.
    float weightTarget = 0.5F + Math.min(accelForce / baseResist / 1.5F, 0.5F);
    weightTransfer += (weightTarget - weightTransfer) * delta / 300.0F;
    if (weightTransfer > 1.0F) {
      weightTransfer = 1.0F;
    }

    if (weightTransfer < 0.0F) {
      weightTransfer = 0.0F;
    }

    float slipDelta = forceAccum * delta / 1000.0F / 20.0F;
    float slipCurrent = slipRate + slipDelta;
    float slipChange = slipCurrent - slipRate;
    float slipRecover = 10.0F;
    float slipFall = 15.0F;
    // When slip is low and power nearly full, the change limits tighten; example: delta 20 allows
    // +2 and -1.33 normally, but +0.5 and -0.33 here.
    if (slipRate < 3.0F && powerFactor > 0.9F) {
      slipRecover = 40.0F;
      slipFall = 60.0F;
    }

    if (slipChange > delta / slipRecover) {
      slipChange = delta / slipRecover;
    }

    if (slipChange < -delta / slipFall) {
      slipChange = -delta / slipFall;
    }

    slipRate += slipChange;
    slipRate = Math.min(slipRate, 45.0F);
    slipRate = Math.max(slipRate, 0.0F);
  }

  private float getDragForce() {
    // Example: speed 40 gives about 15.7, subtracted from weight in grip and rolling resistance.
    return 0.096F * (speed * speed) / 9.81F;
  }

  private float getSlipRatio() {
    // Zero whenever grip meets or exceeds the needed force.
    float grip = getGripRatio();
    float slip = 1.0F - grip;
    return Math.max(0.0F, slip);
  }

  private float getGripRatio() {
    float rpmForce = getForceAt(rpm);
    // With no positive force nothing can slip, so grip counts as full.
    if (rpmForce <= 0.0F) {
      return 1.0F;
    }

    float wheelSpeedMeters = this.computeRpmToSpeed(rpm, rpmForce);
    // Force needed at the driven wheels in the current gear; the ratio to available grip is the
    // grip ratio.
    float wheelSpeedAdjusted = finalDrive * gearRatios[gearIndex] * wheelSpeedMeters * 2.0F;
    float gripForce = getGripForce();
    float gripRatio = gripForce / wheelSpeedAdjusted;
    return gripRatio;
  }

  /**
   * For each gear but the top one, scans from redline down in 10 rpm steps; [3] and [0] bound the
   * first run where the next gear gives at least 1/1.1 of the acceleration, and [2] and [1] do the
   * same at 1/1.05.
   */
  public final void computeShiftPoints() {
    shiftPoints = new int[gearRatios.length][4];
    float maxTorque = 0.0F;
    // Drag and rolling are fixed from the velocity at call time for the whole scan.
    float drag = 0.6F * dragCoefficient * (velocity * velocity * velocity) / 0.8F;
    float rolling = 0.014F * getWeight() * 9.81F * velocity;

    for (int i = (int) redline; i > 0; i -= 10) {
      maxTorque = Math.max(maxTorque, getTorqueAt(i));
    }

    for (int i = 0; i < gearRatios.length - 1; i++) {
      boolean lateDone = false;
      boolean earlyDone = false;

      for (int shiftRpm = (int) redline; shiftRpm > 0; shiftRpm -= 10) {
        float force = getForceAt(shiftRpm);
        force -= drag;
        force -= rolling;
        float accel = calcForce(shiftRpm, force, i);
        float ratioRpm = (float) shiftRpm / gearRatios[i];
        int nextRpm = (int) (ratioRpm * gearRatios[i + 1]);
        float nextForce = getForceAt(nextRpm);
        nextForce -= drag;
        nextForce -= rolling;
        float nextAccel = calcForce(nextRpm, nextForce, i + 1);
        if (!lateDone && nextAccel * 1.1F >= accel) {
          if (shiftPoints[i][3] == 0) {
            shiftPoints[i][3] = shiftRpm;
          }

          shiftPoints[i][0] = shiftRpm;
        } else if (shiftPoints[i][3] != 0) {
          lateDone = true;
        }

        if (!earlyDone && nextAccel * 1.05F >= accel) {
          if (shiftPoints[i][2] == 0) {
            shiftPoints[i][2] = shiftRpm;
          }

          shiftPoints[i][1] = shiftRpm;
        } else if (shiftPoints[i][2] != 0) {
          earlyDone = true;
        }
      }

      // When the next gear never comes close, the marks fall back to redline, redline, redline -
      // 100 and redline - 300.
      if (shiftPoints[i][3] == 0) {
        shiftPoints[i][3] = (int) redline;
        shiftPoints[i][2] = (int) redline;
        shiftPoints[i][1] = (int) redline - 100;
        shiftPoints[i][0] = (int) redline - 300;
      }
    }
  }

  /**
   * Returns 0 in top gear; near the curve's top, or when the next gear already pulls as hard,
   * returns 2 while nitroCharge lasts and -1 after.
   */
  public final int getNitroState(long delta) {
    if (gearIndex == gearRatios.length - 1) {
      return 0;
    } else {
      float force = getForceAt(rpm);
      float drag = 0.6F * dragCoefficient * (velocity * velocity * velocity) / 0.8F;
      float rolling = 0.014F * getWeight() * 9.81F * velocity;
      force -= drag;
      force -= rolling;
      float accel = calcForce(rpm, force, gearIndex);
      float currentRatio = gearRatios[gearIndex];
      float nextRatio = gearRatios[gearIndex + 1];
      float nextRpm = rpm * nextRatio / currentRatio;
      float nextForce = getForceAt(nextRpm);
      nextForce -= drag;
      nextForce -= rolling;
      float nextAccel = calcForce(nextRpm, nextForce, gearIndex + 1);
      // Example: a top curve rpm of 7000 gives a step of 70 and a margin of 23.
      int step = wheelPoints[wheelPoints.length - 1].x / 100;
      int margin = step / 3;
      if ((float) margin + rpm >= (float) wheelPoints[wheelPoints.length - 1].x) {
        if (nitroCharge > 0L) {
          nitroCharge -= delta;
          return 2;
        } else {
          return -1;
        }
      } else {
        float shiftRpm = rpm;
        if (nextAccel >= accel) {
          if (nitroCharge > 0L) {
            nitroCharge -= delta;
            return 2;
          } else {
            return -1;
          }
        } else {
          // Steps rpm up until the next gear would match, stopping at the curve's top.
          for (; nextAccel < accel && shiftRpm < (float) wheelPoints[wheelPoints.length - 1].x; nextAccel = calcForce(nextRpm, nextForce, gearIndex + 1)) {
            shiftRpm += (float) step;
            nextRpm = shiftRpm * nextRatio / currentRatio;
            nextForce = getForceAt(nextRpm);
            nextForce -= drag;
            nextForce -= rolling;
          }

          if (shiftRpm > (float) wheelPoints[wheelPoints.length - 1].x - (float) margin) {
            shiftRpm = (float) wheelPoints[wheelPoints.length - 1].x - (float) margin;
          }

          // Fewer than 3 steps away empties the charge and gives 2; otherwise the charge is
          // refilled and 1 or 0 comes back for under 10 or more steps.
          float steps = Math.abs(shiftRpm - rpm);
          steps /= (float) step;
          if (steps < 3.0F) {
            nitroCharge = 0L;
            return 2;
          } else {
            nitroCharge = 450L;
            return steps < 10.0F ? 1 : 0;
          }
        }
      }
    }
  }

  public final boolean isNitroActive() {
    return nitroActive;
  }

  public final boolean isWheelSpin() {
    return wheelSpin;
  }

  public final void render(float x, float delta) {
    if (spritesReady) {
      spritesReady = false;
      // Done once after init: the body row is lifted by bodyOffset.y plus the body sprite width.
      int offset = bodyOffset.y + bodySprite.getWidth();
      screenY -= offset;
    }

    // Until the body image has loaded only the nitro effect is hidden.
    if (bodySprite != null && !bodySprite.isLoaded()) {
      if (nitroEffect != null) {
        nitroEffect.setVisible(false);
      }

    } else {
      throttle = x;
      if (nitroEffect != null) {
        if (nitroActive) {
          int nitroX = (int) x + nitroPos.x;
          int nitroY = screenY + nitroPos.y;
          nitroEffect.setPosition(nitroX, nitroY);
          nitroEffect.setVisible(true);
        } else {
          nitroEffect.setVisible(false);
        }
      }

      float wltCoef = speed;
      float wrtCoef = speed;
      // While accelerating, driven wheels turn with velocity: both for type 0, the rear-placed
      // sprite for type 1, the front one otherwise; wheels not driven turn with speed.
      if (acceleration > 0.0F) {
        if (transmissionType == 0) {
          wltCoef = velocity;
          wrtCoef = velocity;
        } else if (transmissionType == 1) {
          wrtCoef = velocity;
        } else {
          wltCoef = velocity;
        }
      }

      bodySprite.setPosition((int) x, screenY);
      if (leftDiskSprite != null) {
        leftDiskSprite.setPosition((int) (x + (float) bodyOffset.x),
            screenY + bodyOffset.y);
        rightDiskSprite.setPosition((int) (x + (float) diskOffset.x),
            screenY + diskOffset.y);
      }

      float rotation = leftWheelSprite.getRotation();
      rotation += wltCoef / wheelCircumference * delta;
      leftWheelSprite.setPosition((int) (x + (float) frontWheelOffset.x),
          screenY + frontWheelOffset.y);
      int frame = 0;
      if (getSpeedMph() > 50.0F) {
        frame = 5;
      } else {
        // Rotation modulo 90, divided by 18, picks frames 0 to 4; example: 200 gives frame 1, and
        // above 50 mph frame 5 is used.
        frame += (int) rotation % 90 / 18;
      }

      leftWheelSprite.setFrameIndex(frame);
      leftWheelSprite.setRotation(rotation);
      rotation = rightWheelSprite.getRotation();
      rotation += wrtCoef / wheelCircumference * delta;
      rightWheelSprite.setPosition((int) (x + (float) rearWheelOffset.x),
          screenY + rearWheelOffset.y);
      frame = 0;
      if (getSpeedMph() > 50.0F) {
        frame = 5;
      } else {
        frame += (int) rotation % 90 / 18;
      }

      rightWheelSprite.setFrameIndex(frame);
      rightWheelSprite.setRotation(rotation);
    }
  }

  private float calcForce(float rpm, float thro, int gearIdx) {
    float gearRatio = gearRatios[gearIdx];
    // Road speed at this rpm in the given gear; example: rpm 6000, ratio 2, final drive 4,
    // circumference 2 give 25.
    float wheelSpeed = rpm / gearRatio / finalDrive / 60.0F * wheelCircumference;
    // Example: 128112 over 25 over weight 1215 gives about 4.22.
    float force = thro / wheelSpeed / getWeight();
    return force;
  }

  public final boolean hasNextGear() {
    return gearIndex < gearRatios.length - 1;
  }

  /**
   * The first call starts a shift while the timer is short; a call after the timer reaches
   * shiftTimeMs completes it and moves up a gear if one remains.
   */
  public final void shiftUp() {
    if (shiftTimer < shiftTimeMs) {
      shifting = true;
    } else {
      shifting = false;
      shiftTimer = 0;
      if (gearIndex < gearRatios.length - 1) {
        gearIndex++;
        shiftRequested = false;
      }
    }
  }

  public final void shiftDown() {
    if (gearIndex > 0) {
      gearIndex--;
    }
  }

  public final void roundDistance() {
    // Drops the fractional milliseconds of the race clock.
    elapsedMs = (int) elapsedMs;
  }

  public final int getRaceTime() {
    // The 0.1 keeps a value like 12999.95 from truncating to 12999.
    return (int) (elapsedMs + 0.1F);
  }

  public final float getTime100() {
    return time100;
  }

  public final float getTime60() {
    return time60;
  }

  public final float getRedline() {
    return (float) wheelPoints[wheelPoints.length - 1].x;
  }

  public final float getTime400() {
    return time400;
  }

  public final float getSteer() {
    return throttle;
  }

  public final float getTopSpeedMph() {
    // Uses 1600 m per mile; example: 20 m/s gives 45 mph.
    return topSpeed * 3600.0F / 1600.0F;
  }

  public final float getSpeedMph() {
    return speed * 3600.0F / 1600.0F;
  }

  public final float getRedlineRpm() {
    return redline;
  }

  public final float getGripForce() {
    float base = computeRatio() * 9.81F;
    float netWeight = getWeight() - getDragForce();
    float force = base * netWeight;
    float weightBalance;
    if (transmissionType == 0) {
      // Type 0 gives 1 minus the distance from balance; example: 0.7 gives 0.5 + 0.3 = 0.8; type 1
      // uses the front share, others the rear share.
      weightBalance = Math.min(weightTransfer, 0.5F) + Math.min(1.0F - weightTransfer, 0.5F);
    } else if (transmissionType == 1) {
      weightBalance = 1.0F - weightTransfer;
    } else {
      weightBalance = weightTransfer;
    }

    force *= weightBalance;
    force *= this.wheelDiameter;
    return force;
  }

  public final int getTransmissionType() {
    return transmissionType;
  }

  public final float getFinalDrive() {
    return finalDrive;
  }

  public final float getBodyScaleX() {
    return bodyScaleX;
  }

  public final float getBodyScaleY() {
    return bodyScaleY;
  }

  public final float getBodyScaleZ() {
    return bodyScaleZ;
  }

  public final float getDiskScaleX() {
    return diskScaleX;
  }

  public final float getDiskScaleY() {
    return diskScaleY;
  }

  public final float getDiskScaleZ() {
    return diskScaleZ;
  }

  public final float getDistance() {
    return distance;
  }

  public final int getRankScore() {
    // Cars in ids32 rank by raw price; others by rankIndex times 25, so a listed car priced 1000
    // scores 500 and an unlisted one 0.
    for (int i = 0; i < ids32.length; i++) {
      if (carId == ids32[i]) {
        return price;
      }
    }

    return (int) (rankIndex * 25.0F);
  }

  public final int getCarId() {
    return carId;
  }

  public final int getRankIndex() {
    return rankIndex;
  }

  public final int getGearIndex() {
    return gearIndex;
  }

  public final String getName() {
    return displayName;
  }

  public final String getShortName() {
    try {
      // Keeps the leading space; a name without one makes indexOf return -1, and the exception
      // falls back to the localized unknown text.
      return displayName.substring(displayName.indexOf(" "));
    } catch (Exception exception) {
      exception.printStackTrace();
      return ResourceUtil.getString("TXT_UNKNOWN");
    }
  }

  public final int getTotalCost() {
    int total = 0;
    int slot = 0;

    for (int i = 0; i < currentLevels.length; i++) {
      // Example: stock level 1 and current level 3 charge levels 2 and 3 through
      // UpgradeData.calcBoost.
      for (int level = 0; level <= currentLevels[i]; level++) {
        if (upgradeLevels[slot] < level) {
          total = (int) (total + UpgradeData.calcBoost(price, slot,
              level));
        }
      }

      slot++;
    }

    return total + price;
  }

  public final int getTierFromPower() {
    int nativeTotalPowerInt = getTotalCost();
    int carTier = 0;
    // Example: a total of 60000 exceeds 0, 25000 and 50000, giving tier 2; totals of 0 or less
    // give tier 0.
    for (int i = 0, l = levelLimits.length - 1; i < l; i++) {
      if (nativeTotalPowerInt > levelLimits[i]) {
        carTier = i;
      } else {
        break;
      }
    }
    return carTier;
  }

  public static int getLevelLimit(int index) {
    // Upper threshold of a tier; index 9 gives the last entry, and index 10 is outside the array.
    return levelLimits[index + 1];
  }

  public static int getLevelFor(int totalPower) {
    int carTier = 0;
    for (int i = 0, l = CarModel.levelLimits.length - 1; i < l; i++) {
      if (totalPower > levelLimits[i]) {
        carTier = i;
      } else {
        break;
      }
    }
    return carTier;
  }

  public final boolean hasBrakeUpgrade() {
    // True only above level 1 in slot 3.
    if (currentLevels[3] > 1) {
      return true;
    } else {
      return false;
    }
  }

  public final void setLevel(int index, int value) {
    // recalcGearing refreshes the curve, grip and peak-force cache, but maxAccel and brakeRate
    // keep their load-time values.
    currentLevels[index] = value;
    recalcGearing();
  }

  public final void setLevels(int[] setLevels) {
    for (int i = 0; i < setLevels.length; i++) {
      currentLevels[i] = setLevels[i];
    }

    recalcGearing();
  }

  public final void setLevelsFromVector(Vector vector) {
    for (int i = 0; i < vector.size(); i++) {
      // Each point's x is the slot and y the level, as getLevelsVector writes them.
      currentLevels[((Point) vector.elementAt(i)).x] = ((Point) vector.elementAt(i)).y;
    }

    recalcGearing();
  }

  public final float getSpeed() {
    return speed;
  }

  public final float getRpm() {
    return rpm;
  }

  public final int getNitroDuration() {
    return nitroDuration;
  }

  public final void setNitroDuration(int duration) {
    // Changes getNitroBoost and how long nitro stays on.
    nitroDuration = duration;
  }

  public final void setMass(int mass) {
    // Weight-based values wait for the next recalcGearing; maxGripForce keeps the old weight until
    // then.
    this.mass = mass;
  }

  public final String getImageName() {
    return imageName;
  }

  public final Point getFrontWheelOffset() {
    return frontWheelOffset;
  }

  public final Point getRearWheelOffset() {
    return rearWheelOffset;
  }

  public final String getBrand() {
    return brand;
  }

  public final boolean isAmericanBrand() {
    // True for three fixed brand strings or car id 64.
    if (brand.equals("CM")) {
      return true;
    } else if (brand.equals("Dodge")) {
      return true;
    } else if (brand.equals("AM")) {
      return true;
    } else {
      return carId == 64;
    }
  }

  public final AnimatedItem getBodySprite() {
    // Null until the first render has applied the screen lift.
    return spritesReady ? null : bodySprite;
  }

  public final float getBodyAnimTime() {
    // The sprite's height, or 0 before init.
    return bodySprite == null ? 0.0F : bodySprite.getHeight();
  }

  public final boolean isReadyToStart() {
    return readyToStart;
  }

  public final void stopStart(boolean isReadyToStart) {
    this.readyToStart = false;
  }

  public final int getPrice() {
    return price;
  }

  public final float[] getGearRatios() {
    // Returns the live array; changes reach the simulation directly.
    return gearRatios;
  }

  public final void setGearRatios(float[] gearRatios) {
    // Stores the given array as is; gearIndex must still be a valid index into it.
    this.gearRatios = gearRatios;
  }

  public final void setFinalDrive(float finalDrive) {
    this.finalDrive = finalDrive;
  }

  public final void setBodyScale(float x, float y, float z) {
    bodyScaleX = x;
    bodyScaleY = y;
    bodyScaleZ = z;
  }

  public final void setDiskScale(float x, float y, float z) {
    diskScaleX = x;
    diskScaleY = y;
    diskScaleZ = z;
  }

  /**
   * Sets the rpm value.
   *
   * @param newRpm new rpm.
   */
  public final void setRpm(float newRpm) {
    // No rpm below 800 is ever stored.
    if (newRpm < 800.0F) {
      newRpm = 800.0F;
    }

    // The limiter trips only after the previous cut has expired; during a cut, rpm above redline
    // is stored unchanged.
    if (newRpm > redline && nextShiftTime < timeMs) {
      // The cut lasts 10 to 14 ms of simulation time.
      nextShiftTime = timeMs + 10L + timeMs % 5L;
      if (rpm <= redline) {
        // Crossing up from below redline pulls rpm back to 30 to 49 under it.
        newRpm = redline - 30.0F - (float) (timeMs % 20L);
      }

      float limit = redline + 1000.0F;
      if (limit % 1000.0F > 500.0F) {
        limit += 1000.0F;
      }

      // Caps rpm just under a rounded thousand above redline; example: redline 7349 caps at 7999,
      // while 7699 rounds past its half and caps at 8999.
      float rounded = limit - limit % 1000.0F;
      if (newRpm >= rounded) {
        newRpm = rounded - 1.0F;
      }

      // Flags are raised only once the race clock has started.
      if (elapsedMs > 0.0F) {
        shiftRequested = true;
        exceededRedline = true;
      }
    }

    rpm = newRpm;
  }

  /**
   * Orders cars by price, cheapest first.
   */
  public final int compare(Object car2) {
    int otherPrice = ((CarModel) car2).price;
    if (price < otherPrice) {
      return -1;
    } else {
      return price > otherPrice ? 1 : 0;
    }
  }
}
