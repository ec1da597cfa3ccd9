/*
 * Finds a recorded opponent on a background thread and, if the data checks out, hands a prepared
 * race session to the main view. startFetch copies its arguments into static fields and starts a
 * thread on the single shared instance, and run reads those fields. While the download is in
 * progress the fetching flag turns away new requests. run sets prize and respect from the static
 * tables, then loads and validates the downloaded state; on any failure it shows a message and
 * returns without selecting the race.
 */
package unnamed;

import com.telrilin.DragRacing.menus.MainMenu;

public final class OpponentFetcher implements Runnable
{

	public static final int[] BET_MULTIPLIERS =
	{
		1, 3, 5
	};
	private static final int[] ROUND_COUNTS =
	{
		3, 3, 3, 3, 3
	};
	private static final int[] RESPECT_TABLE =
	{
		1, 2, 3, 4, 6, 8, 10, 12, 15, 18, 21, 25
	};
	private static final int[] BATTLE_RESPECT_TABLE =
	{
		2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15
	};
	private static int carLevel;
	private static int mode;
	private static int trackLength;
	private static int betIndex;
	private static boolean fetching;
	private static OpponentFetcher instance;
	public static void startFetch(int selectedMode, int level, int selectedTrack, int bet)
	{
		if (instance == null)
		{
			instance = new OpponentFetcher();
		}
		// A request made during a download is dropped, not queued; run clears the flag as soon as
		// the download returns.
		if (fetching)
		{
			return;
		}
		fetching = true;
		mode = selectedMode;
		carLevel = level;
		trackLength = selectedTrack;
		betIndex = bet;
		Thread t = new Thread(instance);
		t.start();
		Thread.yield();
		try
		{
			Thread.sleep(10L);
		}
		catch (Exception e)
		{
		}
	}
	public void run()
	{
		GameView mainView = MainMenu.instance.getMainView();
		// Integer division: a track of two quarter miles gives 800, and a bet race (mode 2) sends
		// 801 instead.
		int distance = (trackLength / RaceDistance.QUARTER_MILE) * 400;
		// mode 2 is a race on a bet
		if (mode == 2)
		{
			++distance;
		}
		byte dataBuffer[] = RacingView.downloadRaceData(carLevel, distance);
		fetching = false;
		RaceSession racingSession = new RaceSession();
		racingSession.prizeMoney = computePrize(mode, carLevel);
		racingSession.respectBonus = computeRespect(mode, carLevel);
		if (mode == 1)
		{
			racingSession.replayRace = true;
		}
		if (dataBuffer == null)
		{
			// opponent not found
			mainView.showMessage(ResourceUtil.getString("TXT_NO_OPPONENT_FOUND"));
			return;
		}
		int loadError;
		if ((loadError = racingSession.loadState(dataBuffer, mainView)) == RaceSession.RESULT_PARSE_ERROR)
		{
			// cant load session data, it has been broken
			mainView.showMessage(ResourceUtil.getString("TXT_OPPONENT_DATA_BROKEN"));
			return;
		}
		else if (loadError == RaceSession.RESULT_FAILED)
		{
			// opponent has newer version of game
			mainView.showMessage(ResourceUtil.getString("TXT_OPPONENT_HAS_NEWER_VERSION"));
			return;
		}
		else if (loadError == RaceSession.RESULT_SAME_TRACK)
		{
			// no opponent found
			mainView.showMessage(ResourceUtil.getString("TXT_NO_OPPONENT_FOUND"));
			return;
		}
		try
		{
			int validationResult = racingSession.setupOpponent(mainView);
			// The level reported by the loaded opponent must equal the requested level; otherwise
			// the data counts as broken.
			if (carLevel != validationResult)
			{
				// data broken
				mainView.showMessage(ResourceUtil.getString("TXT_OPPONENT_DATA_BROKEN"));
				return;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			mainView.showMessage(ResourceUtil.getString("TXT_OPPONENT_DATA_BROKEN"));
			return;
		}
		racingSession.setRaceDistance(trackLength);
		if (mode == 2)
		{
			racingSession.setOpponentScaleMode(racingSession.getRaceDistance() + 1);
		}
		else
		{
			racingSession.setOpponentScaleMode(racingSession.getRaceDistance());
		}
		if (mode == 2)
		{
			// betIndex counts from 1: for level 4 and betIndex 2 the bet is 6 * 3 = 18 respect
			// points, deducted up front, and respectBonus becomes 36.
			int bet = (computeRespect(0, carLevel) * OpponentFetcher.BET_MULTIPLIERS[betIndex - 1]);
			if (mainView.getRp() < bet)
			{
				mainView.showMessage(ResourceUtil.getString("TXT_NOT_RP_FOR_BET"));
				return;
			}
			mainView.betRp(bet);
			racingSession.respectBonus = bet << 1;
		}
		mainView.select(racingSession, false);
	}
	public static int computePrize(int mode, int level)
	{
		// Mode 2 pays no money; mode 0 at level 2 pays 3 * 300 * 3 = 2700.
		return (mode == 2) ? 0 : (ROUND_COUNTS[mode] * 300 * (level + 1));
	}
	public static int computeRespect(int mode, int level)
	{
		// level indexes twelve-entry tables, so it must be 0 to 11; any mode other than 0 or 1
		// earns 0.
		switch (mode)
		{
			case 0:
				return RESPECT_TABLE[level];
			case 1:
				return BATTLE_RESPECT_TABLE[level];
		}
		return 0;
	}
}
