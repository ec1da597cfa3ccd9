package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Test;

/** Job 17: a newer career version on the server is downloaded, and used from the next start on. */
public class CareerUpdateTest extends GameRun.Case {
	@Test
	public void aNewerCareerIsDownloadedAndUsedAtTheNextStart() throws Exception {
		// The bundled career file with the first race's prize money (a little-endian int) set to 12345.
		InputStream in = getClass().getResourceAsStream("/career.bin");
		// available() is taken as the resource's whole length; readFully throws if fewer bytes
		// arrive.
		byte[] career = new byte[in.available()];
		new DataInputStream(in).readFully(career);
		// The low byte comes first: 0x39 + 0x30 * 256 = 12345, and the upper two bytes are
		// cleared.
		career[0] = 0x39;
		career[1] = 0x30;
		career[2] = career[3] = 0;
		server.setCareer("2", career);

		GameRun run = start("career-update");
		run.waitFor("the download", new GameRun.Check() {
			boolean ok(GameRun r) throws Exception {
				return r.call(Probe.class, "downloaded").equals(Boolean.TRUE);
			}
		});
		// The download is already stored, but the running game keeps the bundled prize until it
		// restarts.
		assertTrue("not used before the next start", !run.call(Probe.class, "firstPrize").equals(new Integer(12345)));
		run.toMainMenu();
		run.quit();

		run = restart("career-update");
		assertEquals(new Integer(12345), run.call(Probe.class, "firstPrize"));
	}

	static final class Probe {
		static Integer firstPrize() {
			return new Integer(RacingView.carStore.stageEntries[0][0].prizeMoney);
		}

		static Boolean downloaded() {
			return Boolean.valueOf(ResourceUtil.loadRecord("fcareer.bin") != null);
		}
	}
}
