import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

// RaceCar's rules in a single race on track 0: its start line is the racing line's first point, on the
// left straight, ridden up the map; the road reaches 24 pixels to each side, grass to 56, then a barrier.
public class RaceCarIT {

    @Rule
    public final Phone phone = new Phone();

    /**
     * Bike 0, the one the keys ride.
     */
    private Object car;
    private int startX;
    private int startY;

    @Before
    public void start() throws Exception {
        this.phone.toMenu();
        this.phone.startRace("Single race");
        Phone.waitFor("the lights to go out", 10, () -> this.phone.number("RaceCanvas", "frameCounter") > 40);
        // The race stays paused here, so place() edits a held bike; place() resumes it.
        this.phone.tap(KeyEvent.VK_F1);
        this.car = this.phone.car(0);
        short[] points = (short[]) this.phone.get("RaceCanvas", "trackPoints");
        this.startX = points[0];
        this.startY = points[1];
    }


    // While the race is paused, puts the bike where it could have ridden (index: its place on the racing
    // line, 20 a segment) and has the map drawn anew there, then resumes.
    private void place(int x, int y, int heading, int speed, int index) {
        Phone.set(this.car, "posX", x << 16);
        Phone.set(this.car, "posY", y << 16);
        Phone.set(this.car, "heading", (short) heading);
        Phone.set(this.car, "speed", speed);
        Phone.set(this.car, "sector", index / 20);
        Phone.set(this.car, "distance", index % 20);
        this.phone.set("RaceCanvas", "redrawMap", true);
        this.phone.tap(KeyEvent.VK_ENTER);
    }

    private int number(String name) {
        return Phone.number(this.car, name);
    }

    @Test
    public void crossingTheLineCountsALapOnceAndTheLastLapFinishes() {
        // A bike on lap 1, 15 s into it and 2 s into its time, put 30 px below the line heading up
        // (200) at sample 175, just short of it.
        Phone.set(this.car, "progress", (byte) 1);
        Phone.set(this.car, "lapTime", 15000);
        Phone.set(this.car, "finishTime", 2000);
        place(this.startX, this.startY + 30, 200, 2000, 175);
        Phone.waitFor("the line", 5, () -> number("progress") == 2);
        assertTrue(number("bestLap") >= 15000 && number("bestLap") < 16000);
        assertEquals(2000 + number("bestLap"), number("finishTime"));
        // The lap time starts again from the line, so it is small right after.
        assertTrue(number("lapTime") < 1000);

        // Back over the line and forward again: no lap.
        this.phone.tap(KeyEvent.VK_F1);
        // 30 px past the line, heading down (40) at sample 3, so it rides back over the line into
        // sector 8.
        place(this.startX, this.startY - 30, 40, 2000, 3);
        Phone.waitFor("the line backwards", 5, () -> number("sector") == 8);
        this.phone.tap(KeyEvent.VK_F1);
        place(this.startX, this.startY + 30, 200, 2000, 175);
        Phone.waitFor("the line", 5, () -> number("sector") == 0);
        Phone.pause(300);
        // Crossing forward again after going back counts no second lap.
        assertEquals(2, number("progress"));

        // The last lap: the bike finishes and the race ends.
        this.phone.tap(KeyEvent.VK_F1);
        Phone.set(this.car, "progress", (byte) 3);
        // Lap 3 with halfway set: the bike is on its last lap and this crossing finishes it.
        Phone.set(this.car, "halfway", true);
        place(this.startX, this.startY + 30, 200, 2000, 175);
        Phone.waitFor("the finish", 5, () -> number("finished") != 0);
        assertEquals(3, number("progress"));
        assertTrue(this.phone.number("RaceCar", "countdown") > 50);
        Phone.waitFor("the results", 15, () -> this.phone.state() == 9);
    }

    @Test
    public void grassSlowsTheBikeAndABarrierMakesItFall() {
        int grassSpeed = ((int[]) this.phone.get("RaceCanvas", "physicsParams"))[5];
        this.phone.press(KeyEvent.VK_UP);
        // 40 px left of the line: past the road's 24, short of the grass's 56. Up is still held
        // from the press above, for the whole test.
        place(this.startX - 40, this.startY + 100, 200, number("maxSpeed"), 168);
        Phone.pause(1500);
        assertTrue(number("speed") + " on grass", number("speed") <= grassSpeed && number("speed") > 0);

        this.phone.tap(KeyEvent.VK_F1);
        // 44 px left, heading left (280), at grass speed: 12 px from the barrier, riding into it.
        place(this.startX - 44, this.startY, 280, grassSpeed, 0);
        Phone.waitFor("the fall", 5, () -> number("stallTimer") > 0);
        assertEquals(0, number("speed"));
        int x = number("posX") >> 16;
        assertTrue(x + " is short of the barrier", x >= this.startX - 56);
        Phone.pause(1000);
        assertEquals(x, number("posX") >> 16);
        Phone.waitFor("the rider to get up", 5, () -> number("stallTimer") == 0);
        Phone.pause(1000);
        assertEquals(0, number("stallTimer"));
        // Up is still held, so once standing the bike rides up the map again.
        assertTrue(number("speed") > 0 && number("posY") >> 16 < this.startY - 10);
    }

    // Puts a bike, standing, on the racing line (index: 20 a segment) on a lap, finished or not.
    private void put(int bike, int progress, int index, int finished, int finishTime, int lapTime) {
        Object car = this.phone.car(bike);
        Phone.set(car, "posX", this.phone.line(index, 0) << 16);
        Phone.set(car, "posY", this.phone.line(index, 1) << 16);
        Phone.set(car, "heading", (short) Phone.heading(this.phone.line(index + 1, 0) - this.phone.line(index, 0),
                this.phone.line(index + 1, 1) - this.phone.line(index, 1)));
        Phone.set(car, "speed", 0);
        Phone.set(car, "sector", index / 20);
        Phone.set(car, "distance", index % 20);
        Phone.set(car, "progress", (byte) progress);
        Phone.set(car, "finished", (byte) finished);
        Phone.set(car, "finishTime", finishTime);
        Phone.set(car, "lapTime", lapTime);
    }

    @Test
    public void liveOrderGoesByFinishThenLapsAndLineAndFinalOrderByFinishTime() {
        // Bikes 3 and 1 have finished, 3 first by time; 0 on lap 3; 2 ahead of 4 on lap 2 by place
        // on the line; 5 on lap 1.
        put(3, 3, 80, 1, 50000, 0);
        put(1, 3, 80, 1, 52000, 0);
        put(0, 3, 100, 0, 30000, 24000);
        put(2, 2, 120, 0, 40000, 21000);
        put(4, 2, 40, 0, 50000, 18000);
        put(5, 1, 100, 0, 30000, 10000);
        this.phone.set("RaceCanvas", "redrawMap", true);
        this.phone.tap(KeyEvent.VK_ENTER);
        Phone.pause(300);
        assertArrayEquals(new byte[] { 3, 1, 0, 2, 4, 5 }, (byte[]) this.phone.get("RaceCar", "order"));

        // The race ends: bikes still riding get their time so far and a guess at the rest of the lap.
        this.phone.set("RaceCar", "countdown", 3);
        Phone.waitFor("the results", 5, () -> this.phone.state() == 9);
        // Bike 5, on lap 1, now comes first: the final order goes by the times with the guess
        // added, not by laps.
        assertArrayEquals(new byte[] { 5, 3, 1, 0, 2, 4 }, (byte[]) this.phone.get("RaceCar", "order"));
    }
}
