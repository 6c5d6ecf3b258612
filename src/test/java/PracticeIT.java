/*
 * Drives practice races in the headless emulator, one fresh Phone for each test, after first
 * reaching the root menu. Phone.ride steers the bike along the racing line while the test's
 * condition is polled. The tests check the lap count read from the HUD, the best lap, a five-lap
 * time that beats the stored record and then shows on the track page, and pausing by key or by the
 * phone itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PracticeIT {

    @Rule
    public final Phone phone = new Phone();

    @Before
    public void start() throws Exception {
        // Every test starts at the root menu, with the logo and title skipped by key taps.
        this.phone.toMenu();
    }


    @Test
    public void practiceRaceCountsThreeLapsThenShowsTheResultThenTheMenu() {
        this.phone.startRace("Practice");
        List<Integer> laps = new ArrayList<>();
        this.phone.ride("the results", 150, () -> {
            // hudDigit reads the lap digit's grey at x 49 and gives -1 when the pixel is not one
            // of the expected greys.
            int lap = this.phone.hudDigit(49);
            // A lap is added only while racing (state 4) and only when the digit changes, so the
            // 50 ms polls record each lap once, e.g. 1,1,2,2,3 gives [1, 2, 3].
            if (this.phone.state() == 4 && lap > 0 && (laps.isEmpty() || laps.get(laps.size() - 1) != lap))
                laps.add(lap);
            return this.phone.state() == 9;
        });
        assertEquals(Arrays.asList(1, 2, 3), laps);
        int bestLap = Phone.number(this.phone.car(0), "bestLap");
        assertTrue("best lap " + bestLap, bestLap > 10000 && bestLap < 30000);

        this.phone.tap(KeyEvent.VK_ENTER);
        Phone.waitFor("the menu", 20, () -> this.phone.menu() == 0);
    }

    @Test
    public void fiveLapPracticeBetterThanTheRecordIsKeptAndShownOnTheTrackPage() {
        this.phone.choose("Options");
        this.phone.choose("Laps");
        assertEquals("Laps  5", this.phone.items().get(2));
        this.phone.tap(KeyEvent.VK_F2);
        // The record is read before racing, so the time saved after this race cannot change the
        // value it is compared with.
        int record = ((int[][]) this.phone.get("RaceCanvas", "bestTimes"))[1][0];
        this.phone.startRace("Practice");
        this.phone.ride("the results", 200, () -> this.phone.state() == 9);
        int time = Phone.number(this.phone.car(0), "finishTime");
        assertTrue(time + " against the record " + record, time < record);

        this.phone.tap(KeyEvent.VK_ENTER);
        Phone.waitFor("the menu", 20, () -> this.phone.menu() == 0);
        this.phone.choose("Play");
        this.phone.choose("Practice");
        // For example, a time of 83456 gives 1 minute, a remainder of 23456 (not below 10000, so
        // no leading zero), 23 seconds and 4 tenths, shown as 1'23''4. A remainder below 10000, as
        // in 65400, gives 1'05''4.
        String shown = time / 60000 + "'" + (time % 60000 < 10000 ? "0" : "") + time % 60000 / 1000 + "''"
                + time % 1000 / 100;
        assertEquals(shown, this.phone.items().get(2));
    }

    @Test
    public void pauseHoldsTheRaceAndQuitReturnsToTheMenu() throws Exception {
        this.phone.startRace("Practice");
        // frameCounter above 40 is the point the test treats as the lights having gone out.
        Phone.waitFor("the lights to go out", 10, () -> this.phone.number("RaceCanvas", "frameCounter") > 40);
        this.phone.tap(KeyEvent.VK_F1);
        assertNotEquals(0, this.phone.number("RaceCanvas", "pauseState"));
        int frame = this.phone.number("RaceCanvas", "frameCounter");
        Phone.pause(500);
        // An unchanged frameCounter after 500 ms shows that the race loop is held.
        assertEquals(frame, this.phone.number("RaceCanvas", "frameCounter"));
        this.phone.tap(KeyEvent.VK_ENTER);
        Phone.waitFor("the race to go on", 5, () -> this.phone.number("RaceCanvas", "frameCounter") > frame);

        // The phone pauses the MIDlet (a call comes in): the race holds with the pause menu, and goes on.
        MIDletBridge.getMIDletAccess().pauseApp();
        // A pause from the phone sets pauseState to 127, and startApp alone does not resume the
        // race; only Enter does.
        assertEquals(127, this.phone.number("RaceCanvas", "pauseState"));
        MIDletBridge.getMIDletAccess().startApp();
        int held = this.phone.number("RaceCanvas", "frameCounter");
        Phone.pause(500);
        assertEquals(held, this.phone.number("RaceCanvas", "frameCounter"));
        this.phone.tap(KeyEvent.VK_ENTER);
        Phone.waitFor("the race to go on", 5, () -> this.phone.number("RaceCanvas", "frameCounter") > held);

        // F1 opens the pause menu, and DOWN then Enter picks its second item, which leads back to
        // the root menu.
        this.phone.tap(KeyEvent.VK_F1);
        this.phone.tap(KeyEvent.VK_DOWN);
        this.phone.tap(KeyEvent.VK_ENTER);
        Phone.waitFor("the menu", 20, () -> this.phone.menu() == 0);
    }
}
