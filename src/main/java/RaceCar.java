// A bike and the race it rides. Members only, as RaceCanvas uses them; the ride itself follows.
public final class RaceCar {

    public static byte carCount;
    public static int countdown;
    public static byte[] order = new byte[6];
    public static byte[] pointsOrder = new byte[6];
    public static int aiLevel;
    public static int startTimer;

    public int posX;
    public int posY;
    public short screenX;
    public short screenY;
    public short heading;
    public short viewHeading;
    public int speed;
    public int maxSpeed = 2048;
    public int sector;
    public int distance;
    public byte progress;
    public int lapTime;
    public int totalTime;
    public int finishTime;
    public int raceTime;
    public byte retired;
    public int stallTimer;
    public short lapCounts;
    public byte wins;

    public static void sort(byte mode) {
    }

    public static void sortByPoints() {
    }

    public static void updateAll() {
    }

    public void setup(short x, short y, byte rider, byte fallFrames, byte gridSlot) {
        this.posX = x << 16;
        this.posY = y << 16;
    }

    public void update() {
    }

    public void draw() {
    }
}
