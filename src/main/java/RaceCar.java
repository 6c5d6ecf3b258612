// A bike and the race it rides. cars[0] is the player's bike (rider 0), ridden by the keys; the others
// ride the track's racing line. Headings use 320 units per turn: 40 is down the map, 120 right, 200 up.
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
    public int maxSpeed;
    public int sector;
    public int distance;
    public byte progress;
    public int lapTime;
    public int totalTime;
    public int finishTime;
    public int bestLap;
    public byte finished;
    public int stallTimer;
    public short points;
    public byte wins;
    private byte rider;
    private byte fallFrames;
    private byte gridSlot;
    private boolean halfway;
    private boolean onGrass;

    // Live order (mode 1) by laps and the way along the racing line, finished bikes first by finish time;
    // final order (mode 0) by finish time.
    public static void sort(byte mode) {
        // This is an in-place insertion sort, and order[n] is read before any shift. A bike passes
        // only bikes strictly behind it, so ties keep their order.
        for (int n = 0; n < carCount; n++)
            insert(order, n, order[n], mode);
    }

    // Championship order by points, equal points in race order.
    public static void sortByPoints() {
        // Inserts bikes in race order, so sort runs first.
        for (int n = 0; n < carCount; n++)
            insert(pointsOrder, n, order[n], (byte) 2);
    }

    private static void insert(byte[] list, int count, byte bike, byte mode) {
        int place = count;
        while (place > 0 && isAhead(RaceCanvas.cars[bike], RaceCanvas.cars[list[place - 1]], mode)) {
            list[place] = list[place - 1];
            place--;
        }
        list[place] = bike;
    }

    private static boolean isAhead(RaceCar car, RaceCar other, byte mode) {
        if (mode == 2)
            return car.points > other.points;
        if (mode == 0 || car.finished != 0 && other.finished != 0)
            return car.finishTime < other.finishTime;
        if (car.finished != other.finished)
            return car.finished != 0;
        // Laps * samples + place on the line. With 180 samples, lap 2 at sample 30 scores 390.
        return car.progress * samples() + car.sector * 20 + car.distance > other.progress * samples() + other.sector * 20
                + other.distance;
    }

    // The start signal sounds on the first frame of the race.
    public static void updateAll() {
        // 31 is the first frame. The timer counts down to 0 and stays there.
        if (startTimer == 31)
            RaceCanvas.instance.queueSound(2);
        if (startTimer > 0)
            startTimer--;
    }

    // Puts the bike at (x, y), facing along the racing line; it falls for fallFrames frames when it hits a
    // barrier, and an opponent leaves the grid later the further back its slot is.
    public void setup(short x, short y, byte rider, byte fallFrames, byte gridSlot) {
        this.posX = x << 16;
        this.posY = y << 16;
        this.rider = rider;
        this.fallFrames = fallFrames;
        this.gridSlot = gridSlot;
        // This is above any lap time, so the first timed lap sets bestLap.
        this.bestLap = 268435455;
        // The first crossing counts. It takes progress from 0 to 1 without setting a best lap.
        this.halfway = true;
        setPace();
        int nearest = nearestSample(0, samples() - 1);
        this.sector = nearest / 20;
        this.distance = nearest % 20;
        this.heading = lineHeading(nearest);
        this.viewHeading = this.heading;
    }

    private static short lineHeading(int index) {
        return headingTo(sample(index + 1, 0) - sample(index, 0), sample(index + 1, 1) - sample(index, 1));
    }

    // The top speed: physicsParams[3], less a handicap per rider and AI level; opponents vary theirs each lap.
    private void setPace() {
        int handicap = RaceCanvas.performanceTable[this.rider][aiLevel];
        if (this.rider != 0)
            handicap += RaceCanvas.instance.randomInt(RaceCanvas.performanceTable[6][aiLevel]);
        this.maxSpeed = RaceCanvas.physicsParams[3] - handicap * RaceCanvas.physicsParams[4];
    }

    // One frame (83 ms). Speeds are pixels a frame << 8.
    public void update() {
        int[] params = RaceCanvas.physicsParams;
        if (this.finished == 0) {
            this.lapTime += 83;
            this.totalTime += 83;
        }
        // A fallen bike neither moves nor steers, but the timers above still run.
        if (this.stallTimer > 0) {
            // the fallen rider gets up facing along the racing line
            this.stallTimer--;
            if (this.stallTimer == 0)
                this.heading = lineHeading(this.sector * 20 + this.distance);
            return;
        }
        int keys = this.rider == 0 && this.finished == 0 ? RaceCanvas.instance.keysHeld : steer();
        // Over the limit, for example on reaching grass, the bike loses params[6] a frame rather
        // than dropping at once, throttle or not.
        int limit = this.onGrass ? params[5] : this.maxSpeed;
        if ((keys & 1) != 0) {
            if (this.speed < limit)
                this.speed = Math.min(this.speed + params[0], limit);
        } else if ((keys & 2) != 0) {
            this.speed -= params[1];
        } else {
            this.speed -= params[2];
        }
        if (this.speed > limit)
            this.speed = Math.max(this.speed - params[6], limit);
        if (this.speed < 0)
            this.speed = 0;
        // Below params[8], the keys don't turn the bike.
        if (this.speed > params[8]) {
            if ((keys & 4) != 0)
                this.heading += params[7];
            if ((keys & 8) != 0)
                this.heading -= params[7];
            // One step is less than a turn, so + 320 keeps the heading from going negative.
            this.heading = (short) ((this.heading + 320) % 320);
        }
        // Heading 40 (down) gives angle 0: sine 0 in x and sine[80] = 16384 in y. A speed of 256
        // gives 256 * 16384 >> 6 = 65536, one pixel of the << 16 position.
        int angle = (this.heading + 280) % 320;
        int x = this.posX + (this.speed * RaceCanvas.sineTable[angle] >> 6);
        int y = this.posY + (this.speed * RaceCanvas.sineTable[angle + 80] >> 6);
        int terrain = terrain(x >> 16, y >> 16);
        // The move is dropped, and the bike stops where it was.
        if (terrain == 2) {
            this.stallTimer = this.fallFrames;
            this.speed = 0;
            if (this.rider == 0) {
                RaceCanvas.instance.vibrate(params[12]);
                RaceCanvas.instance.queueSound(5);
            }
        } else {
            this.posX = x;
            this.posY = y;
            if (terrain == 1 && !this.onGrass && this.rider == 0)
                RaceCanvas.instance.queueSound(4);
            this.onGrass = terrain == 1;
        }
        follow();
    }

    // The terrain under a map pixel: the shape bits of its tile, 1 grass, 2 barrier, else road.
    private static int terrain(int x, int y) {
        // The map wraps at 1024 x 2048, with 16 blocks a row.
        int block = RaceCanvas.blockMap[(y & 2047) / 64 * 16 + (x & 1023) / 64] & 0xff;
        return RaceCanvas.blockTiles[block * 64 + (y & 63) / 8 * 8 + (x & 63) / 8] & 31;
    }

    // Finds the bike's place on the racing line (sector, distance), counts the laps and shows the player
    // the sign of the sector ahead.
    private void follow() {
        int count = samples();
        int index = this.sector * 20 + this.distance;
        // The window runs 3 samples back and 8 ahead, so a bike must cover fewer than 8 samples a
        // frame. Indices outside 0..count wrap.
        int nearest = nearestSample(index - 3, index + 8);
        // With 180 samples, samples 90..109 arm halfway. Going from 179 to 1 counts as a crossing,
        // since 1 < 179 - 90.
        if (nearest >= count / 2 && nearest < count / 2 + 20)
            this.halfway = true;
        if (nearest < index - count / 2 && this.halfway && this.finished == 0)
            crossLine();
        if (this.rider == 0 && nearest / 20 != this.sector) {
            int sign = RaceCanvas.instance.courseTable[RaceCanvas.instance.courseData[RaceCanvas.track] + nearest / 20];
            if (sign != 0) {
                RaceCanvas.signIndex = (byte) ((sign & 15) - 1);
                RaceCanvas.signWarning = (byte) (sign >> 4 & 1);
                RaceCanvas.signThreshold = (byte) (sign >> 8);
                RaceCanvas.signFlags = 3;
            } else {
                RaceCanvas.signFlags = 1;
            }
        }
        this.sector = nearest / 20;
        this.distance = nearest % 20;
    }

    private void crossLine() {
        int[] params = RaceCanvas.physicsParams;
        this.halfway = false;
        if (this.progress > 0 && this.lapTime < this.bestLap)
            this.bestLap = this.lapTime;
        this.finishTime += this.lapTime;
        this.lapTime = 0;
        if (this.progress == RaceCanvas.lapCount) {
            this.finished = 1;
            if (this.rider == 0) {
                countdown = params[10];
                RaceCanvas.instance.queueSound(6);
            }
        } else {
            this.progress++;
            if (this.rider != 0)
                setPace();
            else
                RaceCanvas.instance.queueSound(this.progress == RaceCanvas.lapCount ? 7 : 3);
        }
        if (this.rider == 0 && RaceCanvas.gameMode != 0) {
            RaceCanvas.gapTimer = (short) params[11];
            RaceCanvas.gapState = 0;
        }
    }

    // An opponent's keys (and a finished bike's, without throttle): toward the racing line a little ahead,
    // each rider on a line of its own across the road, at its pace or the corner's.
    private int steer() {
        int[] params = RaceCanvas.physicsParams;
        // Frames since the start are 31 - startTimer, at most 31 once the timer stops. A gridSlot
        // * params[13] over 31 would never leave the grid.
        if (31 - startTimer < this.gridSlot * params[13])
            return 0;
        int index = this.sector * 20 + this.distance;
        int target = index + 1;
        // Aims at the first sample at least params[9] pixels away (compared squared), at most 9
        // samples ahead.
        while (target < index + 10 && sampleDistance(target) < params[9] * params[9])
            target++;
        int dx = sample(target, 0) - (this.posX >> 16);
        int dy = sample(target, 1) - (this.posY >> 16);
        // rider % 3 - 1 is -1, 0 or 1, so riders keep a third of trackPoints' fourth value to
        // either side. For 24, that is 8 pixels.
        int side = (this.rider % 3 - 1) * RaceCanvas.trackPoints[this.sector * 4 + 3] / 3;
        // + 80 is a quarter turn on. + 280 turns a heading into a sine index, as in update.
        int across = (headingTo(dx, dy) + 80 + 280) % 320;
        dx += side * RaceCanvas.sineTable[across] >> 14;
        dy += side * RaceCanvas.sineTable[across + 80] >> 14;
        // Wraps the difference into -160..159. + 480 keeps the % operand positive.
        int turn = (headingTo(dx, dy) - this.heading + 480) % 320 - 160;
        int keys = 0;
        // Within half a turn step no key is pressed, so the bike doesn't swing every frame.
        if (turn > params[7] / 2)
            keys = 4;
        else if (turn < -params[7] / 2)
            keys = 8;
        int pace = Math.min(this.maxSpeed, RaceCanvas.trackPoints[this.sector * 4 + 2]);
        if (this.finished == 0 && this.speed < pace)
            keys |= 1;
        else if (this.speed > pace + params[1])
            keys |= 2;
        return keys;
    }

    // The heading of a direction, from the arctangent table (angleTable: 0..128 -> 0..40).
    private static short headingTo(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int angle;
        if (ax <= ay)
            angle = ay == 0 ? 0 : RaceCanvas.angleTable[ax * 128 / ay];
        else
            angle = 80 - RaceCanvas.angleTable[ay * 128 / ax];
        if (dy < 0)
            angle = 160 - angle;
        if (dx < 0)
            angle = 320 - angle;
        return (short) ((angle + 40) % 320);
    }

    private static int samples() {
        // The last point closes the loop, so 10 points give 9 segments, or 180 samples.
        return (RaceCanvas.trackPointCount - 1) * 20;
    }

    // A point of the racing line: 20 steps of the Bezier segment from each track point to the next.
    private static int sample(int index, int axis) {
        // Wraps any index down to -samples().
        index = (index + samples()) % samples();
        int segment = index / 20 * 4;
        int weight = index % 20 * 4;
        // The weights are in 1/16384 units (hence the >> 14). segment + 4 is the next point.
        return RaceCanvas.bezierWeights[weight] * RaceCanvas.trackPoints[segment + axis]
                + RaceCanvas.bezierWeights[weight + 1] * RaceCanvas.trackControls[segment + axis]
                + RaceCanvas.bezierWeights[weight + 2] * RaceCanvas.trackControls[segment + 2 + axis]
                + RaceCanvas.bezierWeights[weight + 3] * RaceCanvas.trackPoints[segment + 4 + axis] >> 14;
    }

    // The racing line's point nearest the bike, of those from first to last.
    private int nearestSample(int first, int last) {
        int nearest = first;
        int nearestDistance = sampleDistance(first);
        for (int i = first + 1; i <= last; i++) {
            int squared = sampleDistance(i);
            // Strict <, so ties keep the earliest sample.
            if (squared < nearestDistance) {
                nearest = i;
                nearestDistance = squared;
            }
        }
        return (nearest + samples()) % samples();
    }

    private int sampleDistance(int index) {
        int dx = sample(index, 0) - (this.posX >> 16);
        int dy = sample(index, 1) - (this.posY >> 16);
        return dx * dx + dy * dy;
    }

    // The rider's frame for its heading: the set holds headings from down to up through right, mirrored
    // for the left; frame 9 is the fallen rider.
    public void draw() {
        RaceCanvas canvas = RaceCanvas.instance;
        // + 290 is - 40 plus half a 20-unit step, to round. Heading 40 gives frame 0, 120 gives 4,
        // 200 gives 8, and 280 gives 12, drawn as 4 mirrored.
        int frame = ((this.heading + 290) % 320) / 20;
        int flags = 0;
        if (frame > 8) {
            frame = 16 - frame;
            flags = 0x40000;
        }
        if (this.stallTimer > 0)
            frame = 9;
        canvas.drawAnimFrame(RaceCanvas.screen, 8 + this.screenX, 28 + this.screenY,
                canvas.animFirstFrame[canvas.riderSprites & 0xfff] + frame, flags,
                canvas.getPalette(canvas.riderPalette, canvas.riderPalettes[this.rider]));
    }
}
