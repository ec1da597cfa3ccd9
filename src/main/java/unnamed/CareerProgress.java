/*
 * Tracks career progress over 10 stages of 5 races each. load must run first: it reads the 50 race
 * definitions from the stream, then restores race completion and stage unlock flags from
 * GameState. A stage is finished once its race at index 4 is completed, which unlocks the next
 * stage, and every change is saved at once.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class CareerProgress {
    public int currentStage;
    public boolean[][] stageCompleted = new boolean[10][5];
    public CareerRace[][] stageEntries = new CareerRace[10][5];

    private boolean[] stageUnlocked = new boolean[10];
    /**
     * Starts as the stage index; load replaces each entry with the tier of that stage's race at
     * index 4.
     */
    private int[] stageIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Wins needed to open a stage once the stage before it is finished.
     */
    private int[] stageRequirements = new int[]{0, 10, 25, 40, 60, 80, 110, 130, 160, 200};

    public final void load(final DataInputStream stream) throws IOException {
        int i;
        int j;

        // The stream must hold the races stage by stage, five per stage.
        for (i = 0; i < stageEntries.length; ++i) {
            for (j = 0; j < stageEntries[i].length; ++j) {

                stageEntries[i][j] = new CareerRace();
                stageEntries[i][j].readFrom(stream);
                if (j == 4) {
                    stageIds[i] = stageEntries[i][j].section.tier;
                }
            }
        }

        for (i = 0; i < stageCompleted.length; ++i) {
            for (j = 0; j < stageCompleted[i].length; ++j) {
                // Completion flags are keyed per stage and race, so stage 2 race 4 is stored as
                // optionName2:4.
                stageCompleted[i][j] = GameState.getBooleanOr(new StringBuffer().append("optionName").append(i).append(":").append(j).toString(), false);
            }
        }

        for (i = 0; i < stageUnlocked.length; ++i) {
            stageUnlocked[i] = GameState.getBooleanOr(new StringBuffer().append("unlockedStages").append(i).toString(), false);
            // Stage 0 is always open, whatever was stored.
            if (i == 0) {
                stageUnlocked[i] = true;
            }
        }
    }

    public final int countCompleted() {
        int count = 0;

        for (int i = 0; i < this.stageCompleted.length; ++i) {
            if (this.stageCompleted[i][4]) {
                ++count;
            }
        }

        return count;
    }

    public final void unlockStage(int i) {
        if (stageUnlocked[i]) {
            GameState.putInt("selectedCareer", 0);
        }

        stageUnlocked[i] = true;
        GameState.putBoolean(new StringBuffer().append("unlockedStages").append(i).toString(), true);
        GameState.save();
    }

    /**
     * Returns 0 for finished, 1 for playable and 2 for locked. Stage 3 with stage 2 finished and
     * 40 wins against a need of 40 returns 1 even while its unlock flag is false.
     */
    public final int getStageStatus(GameView view, int i) {
        if (stageCompleted[i][4]) {
            return 0;
        } else if (stageUnlocked[i]) {
            return 1;
        } else if (i > 0 && stageCompleted[i - 1][4]) {
            int points = view.getPlayerStats().wins;
            if (points >= stageRequirements[i]) {
                return 1;
            }
        }

        return 2;
    }

    public final void markCompleted(final int stage, final int option) {
        if (stageCompleted[stage][option]) {
            GameState.putInt("selectedCareer", 0);
        }

        stageCompleted[stage][option] = true;
        GameState.putBoolean(new StringBuffer().append("optionName").append(stage).append(":").append(option).toString(), true);
        GameState.save();
        // Stage 9 is the last, so finishing it unlocks nothing.
        if (option == 4 && stage < 9) {
            this.unlockStage(stage + 1);
        }
    }

    public final int getStageCost(final int i) {
        return this.stageRequirements[i];
    }

    public final int getStageId(final int i) {
        return this.stageIds[i];
    }

    public final CarModel createStagePreview(final UiBuilder ui, final GameView view, int i) {
        CarModel car = view.loadCarModel(ui, stageIds[i], null);
        new Car(car, i);
        return car;
    }

}
