/*
 * Holds static upgrade tables and helpers: localized upgrade names and info text, RPM-based wear
 * and boost lookups, and per-tier effect lists. The string arrays stay null until
 * loadUpgradeStrings runs. calcWear and calcBoost clamp oversize indexes to the table bounds,
 * while getUpgradeEffects returns null instead.
 */
package unnamed;

public final class UpgradeData {
    public static String[] upgradeNames = null;
    public static String[][] upgradeInfo = null;
    public static float engineWearRate = 0.0015F;
    public static float gearWearRate = 0.0001F;

    // Wear and boost factor tables per tier per upgrade type
    private static final float[][] wearFactors = {
            {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F},
            {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F},
            {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F},
            {0.0001F, 0.0001F, 0.0001F, 0.0001F, 0.0001F, 0.0001F},
            {0.0002F, 0.0002F, 0.0002F, 0.0002F, 0.0002F, 0.0002F},
            {0.0005F, 0.0005F, 0.0005F, 0.0005F, 0.0005F, 0.0005F},
            {0.001F, 0.001F, 0.001F, 0.001F, 0.001F, 0.001F}
    };

    /**
     * This table and wearFactors are both read as [upgradeType][tier]: 7 rows selected by upgrade
     * type and 6 columns selected by tier.
     */
    private static final float[][] boostTable = {
            {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F},
            {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F},
            {0.1F, 0.3F, 0.02F, 0.1F, 0.02F, 0.06F},
            {0.2F, 0.15F, 0.04F, 0.15F, 0.04F, 0.12F},
            {0.2F, 0.15F, 0.04F, 0.15F, 0.04F, 0.12F},
            {0.2F, 0.15F, 0.04F, 0.15F, 0.04F, 0.12F},
            {0.2F, 0.15F, 0.04F, 0.15F, 0.04F, 0.12F}
    };

    /**
     * The per-tier tables from here on have 7 entries, tiers 0 to 6, matching the bound
     * getUpgradeEffects checks before indexing them.
     */
    private static float[][] tierLimits = {
            {0.0F, 0.0F},   // tier 0
            {0.0F, 0.0F},   // tier 1
            {0.05F, 0.0F},  // tier 2
            {0.05F, 0.05F}, // tier 3
            {0.1F, 0.05F},  // tier 4
            {0.1F, 0.1F},   // tier 5
            {0.15F, 0.1F}   // tier 6
    };

    private static float[] gripBonus = {0.0F, 0.0F, 0.3F, 0.35F, 0.4F, 0.45F, 0.5F};
    private static float[] driftBonus = {-0.15F, 0.0F, 0.04F, 0.05F, 0.06F, 0.07F, 0.08F};
    private static float[] speedBonus = {0.0F, 0.0F, 25.0F, 50.0F, 100.0F, 200.0F, 250.0F};
    private static float[] handlingPenalty = {-0.2F, 0.0F, -0.07F, -0.09F, -0.11F, -0.13F, -0.15F};
    private static float[] accelBonus = {-0.2F, 0.0F, 0.1F, 0.2F, 0.3F, 0.4F, 0.5F};

    public static void loadUpgradeStrings() {
        upgradeNames = new String[6];
        for (int i = 0; i < 6; i++) {
            upgradeNames[i] = ResourceUtil.getString(
                    new StringBuffer().append("TXT_UPGRADE_NAMES_").append(i + 1).toString());
        }

        // Each type gets 7 info slots: slots 0 and 1 hold empty strings and slots 2 to 6 take keys
        // TXT_UPGRADE_INFO_1 to _30 in order, so type 1's slot 2 reads key 6.
        upgradeInfo = new String[6][7];
        int globalIdx = 1;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                if (j < 2) {
                    upgradeInfo[i][j] = "";
                } else {
                    upgradeInfo[i][j] = ResourceUtil.getString(
                            new StringBuffer().append("TXT_UPGRADE_INFO_").append(globalIdx).toString());
                    globalIdx++;
                }
            }
        }
    }

    /**
     * High indexes are clamped, upgradeType to 6 and tier to 5; negative indexes are not checked.
     */
    public static int calcWear(int rpm, int tier, int upgradeType) {
        if (upgradeType > wearFactors.length - 1) {
            upgradeType = wearFactors.length - 1;
        }
        if (tier > 5) {
            tier = 5;
        }
        int unscaled = (int) (rpm * wearFactors[upgradeType][tier] * 10.0F);
        // The product is truncated to whole tenths, then rounded up when the tenths digit exceeds
        // 3: rpm 1500, type 6, tier 0 gives 15 tenths, and 5 > 3 makes the result 1 + 1 = 2.
        return (unscaled % 10 > 3 ? 1 : 0) + (unscaled / 10);
    }

    /**
     * Same clamping as calcWear, but the result is rpm times the factor with no rounding, so rpm
     * 1000, type 2, tier 1 gives about 300.
     */
    public static float calcBoost(int rpm, int tier, int upgradeType) {
        if (upgradeType > boostTable.length - 1) {
            upgradeType = boostTable.length - 1;
        }
        if (tier > 5) {
            tier = 5;
        }
        return (float) rpm * boostTable[upgradeType][tier];
    }

    /**
     * Returns null when tier is above 6 or effectType is not 0 to 5. Type 0 yields two entries
     * built from tierLimits with first arguments 0 and 1; types 1 to 5 yield one entry, so type 3
     * at tier 4 gives ColorMath(2, 100.0).
     */
    public static ColorMath[] getUpgradeEffects(int effectType, int tier) {
        if (tier > tierLimits.length - 1) {
            return null;
        }
        ColorMath[] result = null;
        switch (effectType) {
            case 0:
                result = new ColorMath[2];
                result[0] = new ColorMath(0, tierLimits[tier][0]);
                result[1] = new ColorMath(1, tierLimits[tier][1]);
                break;
            case 1:
                result = new ColorMath[]{new ColorMath(0, gripBonus[tier])};
                break;
            case 2:
                result = new ColorMath[]{new ColorMath(0, driftBonus[tier])};
                break;
            case 3:
                result = new ColorMath[]{new ColorMath(2, speedBonus[tier])};
                break;
            case 4:
                result = new ColorMath[]{new ColorMath(3, handlingPenalty[tier])};
                break;
            case 5:
                result = new ColorMath[]{new ColorMath(4, accelBonus[tier])};
                break;
        }
        return result;
    }
}
