/*
 * Computes race rewards from static tables indexed by race number (rows 0 to 9 of rewardTable) and
 * difficulty (columns 0 to 4), and opens the resulting RaceSession through MainMenu's main view.
 * showResultDialog builds and selects the session; calcPayout returns only its base prize money.
 */
package unnamed;

import com.telrilin.DragRacing.menus.MainMenu;

public final class RewardCalculator {
    public static final float[] levelMultipliers = {0.8F, 1.4F, 2.0F, 4.0F, 3.0F};
    private static final int[][] rewardTable = {{0, 0, 0, 0, 0},
            {25000, 35000, 45000, 0, 0}, {50000, 80000, 100000, 0, 0},
            {100000, 140000, 200000, 0, 0}, {200000, 270000, 360000, 0, 0},
            {340000, 500000, 700000, 0, 0}, {650000, 800000, 1300000, 0, 0},
            {1200000, 1700000, 2500000, 0, 0}, {2500000, 3200000, 4200000, 0, 0},
            {4000000, 5500000, 8400000, 0, 0}};
    private static final float[] baseTimes = {16.0F, 15.5F, 14.0F, 13.0F, 13.0F};
    private static final float[] minTimes = {23.0F, 22.5F, 21.5F, 14.0F, 13.0F};
    private static final float[][] timeTables = {baseTimes, minTimes};
    private static float[] bonusValues = {0.0F, 0.0F, 0.0F, 5.0F, 1.0F};

    public static void showResultDialog(int raceNumber, int raceTime, int difficulty) {
        // raceTime is divided by RaceDistance.QUARTER_MILE and shifted down by one to pick a row
        // of timeTables, so a quotient of 1 gives baseTimes and 2 gives minTimes; any other
        // quotient is out of range when entry is zero.
        int tableIndex = (raceTime / RaceDistance.QUARTER_MILE) - 1;
        // The base prize is multiplier × 300 × (raceNumber + 1), so difficulty 1 in race 2 gives
        // 1.4 × 300 × 3 = 1260; the RP bonus is (raceNumber + 1) × bonusValues, nonzero only for
        // difficulties 3 and 4.
        RaceSession session;
        (session = new RaceSession()).prizeMoney = (int) (levelMultipliers[difficulty] * 300.0F * (float) (raceNumber + 1));
        session.respectBonus = (int) (((float) (raceNumber + 1)) * bonusValues[difficulty]);
        int entry = rewardTable[raceNumber][difficulty];

        // Row 0 and columns 3 and 4 are all zero, so those sessions take a start offset from the
        // time tables; the others rescale the prize by entry over column 2, so race 1, difficulty
        // 0 gives 2.0 × 300 × 2 × 25000 / 45000 = 666.
        if (entry == 0) {
            session.initialOffset = timeTables[tableIndex][difficulty];
        } else {
            float rewardFactor = (float) (raceNumber + 1);
            session.prizeMoney = (int) ((long) ((levelMultipliers[2] * 300.0F * rewardFactor * (float) entry) / (float) rewardTable[raceNumber][2]));
            session.targetBudget = rewardTable[raceNumber][difficulty];
        }

        session.setRaceDistance(raceTime);
        MainMenu.instance.getMainView().select(session, false);
    }

    public static int calcPayout(int raceNumber, int difficulty) {
        // Same formula as the base prize in showResultDialog, without the rescaling; calcPayout(2,
        // 1) is 1260.
        return (int) (levelMultipliers[difficulty] * 300.0F * (float) (raceNumber + 1));
    }
}
