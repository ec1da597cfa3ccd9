/*
 * Formats numbers with localised unit labels; the labels are loaded from ResourceUtil on the first
 * format call, and the initialized flag prevents a second load. useMetric selects the system for
 * weight, speed and length, while usePowerMetric separately selects the system for power. Values
 * are rounded half up with Math.floor(x + 0.5). Because Math.floor returns a double, each
 * formatted string contains a decimal part; for example, 72.5 becomes "73.0" followed by the unit
 * label.
 */
package unnamed;

/**
 * This class is responsible for formatting the numeric values to string values 
 * according to user's preferred units. Also contains all the necessary 
 * conversion methods.
 */
public final class UnitFormatter
{
	private static String weightMetric;
	private static String weightImperial;
	public static String speedMetric;
	private static String speedImperial;
	public static String lengthMetric;
	private static String lengthImperial;
	private static String powerMetric;
	private static String powerImperial;

	public static boolean useMetric = false;
	public static boolean usePowerMetric = false;

	private static boolean initialized = false;

	public static void initUnits()
	{
		weightMetric = ResourceUtil.getString("TXT_WEIGHT_METRIC");
		weightImperial = ResourceUtil.getString("TXT_WEIGHT_IMPERIAL");
		speedMetric = ResourceUtil.getString("TXT_SPEED_METRIC");
		speedImperial = ResourceUtil.getString("TXT_SPEED_IMPERIAL");
		lengthMetric = ResourceUtil.getString("TXT_LENGTH_METRIC");
		lengthImperial = ResourceUtil.getString("TXT_LENGTH_IMPERIAL");
		powerMetric = ResourceUtil.getString("TXT_POWER_METRIC");
		powerImperial = ResourceUtil.getString("TXT_POWER_IMPERIAL");
		initialized = true;
	}

	public static String formatWeight(float kilos)
	{
		if (!initialized)
			initUnits();
		if (useMetric)
		{
			return Math.floor(kilos + 0.5f) + " " + weightMetric;
		}
		else
		{
			return Math.floor(2.20462262 * kilos + 0.5f) + " " + weightImperial;
		}
	}

	public static String formatWeightInt(int kilos)
	{
		if (!initialized)
			initUnits();
		if (useMetric)
		{
			return Math.floor(kilos + 0.5f) + " " + weightMetric;
		}
		else
		{
			return Math.floor(kilos + 0.5f) + " " + weightImperial;
		}
	}

	public static int weightDifference(float newKilos, float oldKilos)
	{
		if (!initialized)
			initUnits();
		// Both values are shifted by 75 and scaled, then rounded separately before subtracting, so
		// the result matches the difference of the rounded figures. For example, in imperial
		// units, 1200 and 1150 give 2480 - 2370 = 110.
		float kilos = 2.2046225f;
		if (useMetric)
		{
			kilos = 1.0f;
		}
		int value;
		value = (int) (Math.floor(kilos * (newKilos - 75.0f) + 0.5f) - Math.floor(kilos * (oldKilos - 75.0f) + 0.5f));
		return value;
	}

	public static int weightDifferenceMetric(float newKilos, float oldKilos)
	{
		int value;
		value = (int) (Math.floor(1.0f * (newKilos - 75.0f) + 0.5f) - Math.floor(1.0f * (oldKilos - 75.0f) + 0.5f));
		return value;
	}

	public static String formatSpeed(float kilos)
	{
		if (!initialized)
			initUnits();
		if (useMetric)
		{
			// Metric speed is the input multiplied by 1.609344; unlike the other formatters, no
			// space is placed before the label.
			return Math.floor(kilos * 1.609344f + 0.5f) + speedMetric;
		}
		else
		{
			return Math.floor(kilos + 0.5f) + speedImperial;
		}
	}

	/**
	 * Needs no initialisation because no label is used; only useMetric decides whether the
	 * 1.609344 factor is applied.
	 */
	public static float toKilometres(float value)
	{
		if (useMetric)
		{
			return value * 1.609344f;
		}
		else
		{
			return value;
		}
	}

	public static String formatLength(float miles)
	{
		if (!initialized)
			initUnits();
		if (useMetric)
		{
			return Math.floor(miles * 1.609344f + 0.5f) + " " + lengthMetric;
		}
		else
		{
			return Math.floor(miles + 0.5f) + " " + lengthImperial;
		}
	}

	public static String formatPower(float watts)
	{
		if (!initialized)
			initUnits();
		if (usePowerMetric)
		{
			return Math.floor(watts + 0.5f) + " " + powerMetric;
		}
		else
		{
			return Math.floor(watts * 1.341f + 0.5f) + " " + powerImperial;
		}
	}

	public static String formatPowerDirect(float watts)
	{
		if (!initialized)
			initUnits();
		// Applies no conversion in either branch; only the label depends on usePowerMetric.
		if (usePowerMetric)
		{
			return Math.floor(watts + 0.5f) + " " + powerMetric;
		}
		else
		{
			return Math.floor(watts + 0.5f) + " " + powerImperial;
		}
	}

	/**
	 * Difference of two power values in the selected units, plus the
	 * converted extra power.
	 */
	public static int powerDifference(float newWatts, float oldWatts, float miscWatts)
	{
		if (!initialized)
			initUnits();
		float watts = 1.341f;
		if (usePowerMetric)
		{
			watts = 1.0f;
		}
		int value;
		// Each value is divided by 1000, scaled and rounded on its own. The cast applies to
		// miscWatts * watts, and integer division then truncates. For example, in imperial units,
		// 150000, 140000 and 5000 give 201 - 188 + 6705 / 1000 = 13 + 6 = 19.
		value = (int) (Math.floor(watts * (newWatts / 1000.0f) + 0.5f) - Math.floor(watts * (oldWatts / 1000.0f) + 0.5f));
		value += ((int) (miscWatts * watts) / 1000);
		return value;
	}
}
