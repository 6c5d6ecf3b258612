/*
 * Drives the game through the Phone rule from the main menu into a single race and into a
 * championship, then checks the outcome by reading the game's named fields. Each test starts at
 * the menu, starts a mode, and waits on state numbers through ride or waitFor, each with a time
 * limit. Between screens it taps keys, then asserts on the finish order, laps, points and saved
 * settings. The championship tests share the settings bytes: index 9 holds the track to continue
 * from, and 107 to 112 hold each bike's points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

// Races against the five riders: the single race and the championship, the player's bike ridden by keys.
public class RaceIT {

    @Rule
    public final Phone phone = new Phone();

    @Before
    public void start() throws Exception {
        this.phone.toMenu();
    }


    /**
     * The finish order, indexed by place and giving a bike number; it is fetched on every call
     * rather than cached, so each assert sees the current order.
     */
    private byte[] order() {
        return (byte[]) this.phone.get("RaceCar", "order");
    }

    /**
     * Reads one int field of a bike's car; bike 0 is the player, as the championship test finds 0
     * at the player's place in the order.
     */
    private int car(int bike, String name) {
        return Phone.number(this.phone.car(bike), name);
    }

    @Test
    public void singleRaceFromTheGridToTheResultsAndARecordUnlocksTheNextTrack() {
        this.phone.startRace("Single race");
        assertEquals(6, this.phone.number("RaceCar", "carCount"));
        // Start rows, kept so leaving the grid can be seen as every bike's posY dropping below its
        // own start.
        int[] gridY = new int[6];
        for (int bike = 0; bike < 6; bike++)
            gridY[bike] = car(bike, "posY");
        this.phone.ride("the bikes to leave the grid", 10, () -> {
            for (int bike = 0; bike < 6; bike++) {
                // Any bike still at or past its start row keeps the wait going.
                if (car(bike, "posY") >= gridY[bike])
                    return false;
            }
            return true;
        });
        this.phone.ride("the results", 150, () -> this.phone.state() == 9);

        // Six distinct bikes in the order mean no bike is listed twice, and finish times must not
        // decrease down the places.
        Set<Byte> riders = new HashSet<>();
        for (int place = 0; place < 6; place++) {
            riders.add(order()[place]);
            if (place > 0)
                assertTrue(car(order()[place - 1], "finishTime") <= car(order()[place], "finishTime"));
        }
        assertEquals(6, riders.size());
        // Only the five other bikes are checked for three laps; the player's bike is skipped.
        for (int bike = 1; bike < 6; bike++)
            assertEquals("laps of bike " + bike, 3, car(bike, "progress"));

        this.phone.tap(KeyEvent.VK_ENTER);
        Phone.waitFor("the unlock screen", 5, () -> this.phone.state() == 5);
        // Each poll taps Enter while the unlock screen is still shown, until menu item 0 is
        // selected.
        Phone.waitFor("the menu", 20, () -> {
            if (this.phone.state() == 5)
                this.phone.tap(KeyEvent.VK_ENTER);
            return this.phone.menu() == 0;
        });
        this.phone.choose("Play");
        this.phone.choose("Single race");
        this.phone.tap(KeyEvent.VK_RIGHT);
        assertEquals(this.phone.text(62), this.phone.items().get(1));
        assertNotEquals("Locked", this.phone.items().get(2));
        int[][] bestTimes = (int[][]) this.phone.get("RaceCanvas", "bestTimes");
        // The record for track 0 must be the player's finish time.
        assertEquals(car(0, "finishTime"), bestTimes[0][0]);
    }

    @Test
    public void championshipQualifiesRacesScoresAndContinuesFromTheMenu() {
        this.phone.startRace("Championship");
        Object canvas = this.phone.canvas();
        // playerPosition stays 0 until qualifying ends and is then 1-based, so position 1 is
        // checked at order()[0].
        this.phone.ride("the qualifying to end", 60, () -> Phone.number(canvas, "playerPosition") != 0);
        assertEquals(3, this.phone.state());
        int position = Phone.number(canvas, "playerPosition");
        assertEquals(0, order()[position - 1]);
        assertEquals(car(0, "bestLap"), Phone.number(canvas, "playerTime"));

        this.phone.tap(KeyEvent.VK_ENTER);
        Phone.waitFor("the race", 10, () -> this.phone.state() == 4);
        short[] points = (short[]) this.phone.get("RaceCanvas", "trackPoints");
        // posY keeps 16 fractional bits; the player starts 20 units per place from the track's
        // second point, so position 3 gives points[1] + 60.
        assertEquals(points[1] + 20 * position, car(0, "posY") >> 16);
        this.phone.ride("the results", 150, () -> this.phone.state() == 9);
        byte[] pointsTable = (byte[]) Phone.get(canvas, "pointsTable");
        byte[] settings = this.phone.settings();
        for (int place = 0; place < 6; place++) {
            int bike = order()[place];
            assertEquals(pointsTable[place], car(bike, "points"));
            assertEquals(pointsTable[place], settings[107 + bike]);
        }

        int[] scores = new int[6];
        // Enter is tapped until the results screen reaches championship stage 1, the standings.
        Phone.waitFor("the standings", 10, () -> {
            if (this.phone.state() == 9 && this.phone.number("RaceCanvas", "championshipStage") == 1)
                return true;
            this.phone.tap(KeyEvent.VK_ENTER);
            return false;
        });
        byte[] standings = (byte[]) this.phone.get("RaceCar", "pointsOrder");
        for (int place = 0; place < 6; place++) {
            // After one race the standings hold exactly one race's points, so place k must have
            // pointsTable[k].
            scores[standings[place]] = car(standings[place], "points");
            assertEquals(pointsTable[place], scores[standings[place]]);
        }
        this.phone.tap(KeyEvent.VK_ENTER);
        Phone.waitFor("the next track", 10, () -> this.phone.state() == 3 && this.phone.number("RaceCanvas", "track") == 1);
        assertEquals(1, settings[9]);

        // F2 leaves for the menu; continuing must restore track 1, in qualifying, with the scores
        // kept above.
        this.phone.tap(KeyEvent.VK_F2);
        Phone.waitFor("the menu", 20, () -> this.phone.menu() == 0);
        this.phone.startRace("Continue championship");
        assertEquals(1, this.phone.number("RaceCanvas", "track"));
        assertEquals(1, this.phone.number("RaceCanvas", "qualifying"));
        for (int bike = 0; bike < 6; bike++)
            assertEquals(scores[bike], car(bike, "points"));
    }

    @Test
    public void championshipEndsAfterTheSixthTrackWithTheFinalPlace() {
        // The settings a championship leaves at its last track: the player second on points.
        byte[] settings = this.phone.settings();
        // Track 5 is the sixth; the saved points put bike 1 first with 50 and the player second
        // with 40.
        settings[9] = 5;
        byte[] saved = { 40, 50, 20, 10, 0, 5 };
        System.arraycopy(saved, 0, settings, 107, 6);
        this.phone.startRace("Continue championship");
        assertEquals(5, this.phone.number("RaceCanvas", "track"));
        this.phone.ride("the qualifying to end", 60, () -> this.phone.state() == 3);
        this.phone.tap(KeyEvent.VK_ENTER);
        Phone.waitFor("the race", 10, () -> this.phone.state() == 4);
        this.phone.ride("the results", 150, () -> this.phone.state() == 9);

        byte[] standings = (byte[]) this.phone.get("RaceCar", "pointsOrder");
        for (int place = 1; place < 6; place++)
            assertTrue(car(standings[place - 1], "points") >= car(standings[place], "points"));
        // rank is the player's zero-based place in the standings; if the player stays second, rank
        // is 1.
        int rank = 0;
        while (standings[rank] != 0)
            rank++;
        int finalPlace = rank;
        Phone.waitFor("the championship end", 20, () -> {
            if (this.phone.state() == 8)
                return true;
            this.phone.tap(KeyEvent.VK_ENTER);
            return false;
        });
        assertEquals(finalPlace, Phone.number(this.phone.canvas(), "playerRank"));
        // Reaching the championship end resets the saved track to 0.
        assertEquals(0, settings[9]);
        Phone.waitFor("the menu", 20, () -> {
            if (this.phone.state() == 8)
                this.phone.tap(KeyEvent.VK_ENTER);
            return this.phone.menu() == 0;
        });
    }
}
