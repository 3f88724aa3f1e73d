/**
 * Moves the cars over the level: driving, the map's tiles, pickups, props,
 * the opponent, traffic and cars that touch.
 */
public class Physics {

    static int tick = 0;

    /** Surface under a point in percent of top speed: 0 is an obstacle. */
    static int surface(int x, int y) {
        if (x < 0 || y < 0 || x >= Level.pixelWidth || y >= Level.pixelHeight) {
            return 0;
        }
        byte tile = Level.tileAt(Level.cellIndex(x, y));
        return tile < 0 ? 50 : Level.tileTypes[tile];
    }

    static boolean overlaps(Actor car, Actor thing) {
        int w = car.bounds[2] >> 1;
        int h = car.bounds[3] >> 1;
        return car.posX + w > thing.posX && car.posX - w < thing.posX + thing.bounds[2]
                && car.posY + h > thing.posY && car.posY - h < thing.posY + thing.bounds[3];
    }

    /** Drives the player's car one frame by its keys. */
    public static void move(Player p) {
        // Top speed in 1/32 pixels per frame; car 2 with engine 1 gives 176 + 32 + 24 = 232.
        int top = 176 + Level.carNumber * 16 + p.items[0] * 24;
        int grip = 6 + Level.carNumber + p.items[1] * 2;

        // Nitro fires only while boostCharge is negative; reset sets it to -1. Each shot lasts 40
        // frames.
        if ((p.keys & 0x10) != 0 && p.boostCharge < 0 && p.items[2] > 0) {
            p.items[2]--;
            p.stats[4]++;
            p.boostCharge = 40;
        }
        if (p.boostCharge > 0) {
            p.boostCharge--;
            // A boost raises top speed by half, e.g. 232 to 348, and accelerates even without the
            // key or fuel.
            top = top * 3 / 2;
        }

        p.steering = 0;
        // The car turns only while it moves; a standing car keeps its heading.
        if (p.speed != 0) {
            if ((p.keys & 0x1) != 0) {
                p.direction += grip;
                p.steering = 1;
            } else if ((p.keys & 0x2) != 0) {
                p.direction -= grip;
                p.steering = -1;
            }
            // Keeps direction within 0..359 so it can index the 360-entry tables.
            p.direction = (p.direction + 360) % 360;
            p.param = (short) p.direction;
            p.frame = Actor.toRow(p.param);
        }

        int limit = top * surface(p.posX, p.posY) / 100;
        // Forward is negative speed. Accelerating moves it toward -limit by grip per frame.
        if (p.boostCharge > 0 || ((p.keys & 0x4) != 0 && p.fuel > 0)) {
            p.speed = (short) Math.max(-limit, p.speed - grip);
        } else if ((p.keys & 0x8) != 0) {
            // Key 0x8 brakes and then reverses, up to a quarter of top speed.
            p.speed = (short) Math.min(top >> 2, p.speed + 16);
        } else {
            // Coasting eases speed 4 per frame toward 0 without passing it.
            p.speed = (short) (p.speed > 0 ? Math.max(0, p.speed - 4) : Math.min(0, p.speed + 4));
        }
        // On a slower surface, excess speed bleeds off 12 per frame instead of snapping; -232
        // against a limit of 116 becomes -220.
        if (p.speed < -limit) {
            p.speed = (short) Math.min(-limit, p.speed + 12);
        }

        int cos = Player.cosTable[p.direction];
        int sin = Player.sinTable[p.direction];
        // The tables are scaled by 256 and speed is in 1/32 pixels, hence 8192. Speed -232 at
        // direction 0 moves -7 pixels; division truncates toward zero.
        int x = p.posX + p.speed * cos / 8192;
        int y = p.posY + p.speed * sin / 8192;
        // The nose, or the tail when reversing, meets the map first.
        int reach = p.speed < 0 ? 10 : -10;
        boolean blocked = surface(x - reach * cos / 256, y - reach * sin / 256) == 0;
        int oldX = p.posX;
        int oldY = p.posY;
        // The car moves before the prop test because overlaps() reads its new position. A blocked
        // move restores the old one.
        p.moveTo(x, y);
        for (int i = 0; i < Level.propCount && !blocked; i++) {
            Actor prop = (Actor) Level.props.elementAt(i);
            blocked = !prop.linked && overlaps(p, prop);
        }
        if (blocked) {
            p.moveTo(oldX, oldY);
            // The hurt grows with speed: at -232 it is 40 + 116 = 156. The car then bounces back
            // at half its speed.
            p.crash(40 + Math.abs(p.speed) / 2);
            p.speed = (short) (-p.speed / 2);
        }

        for (int i = 0; i < Level.pickupCount; i++) {
            Actor item = (Actor) Level.pickups.elementAt(i);
            if (item.active && overlaps(p, item)) {
                p.take(item);
            }
        }
    }

    /** Everything else one frame: props that sway, the opponent and traffic. */
    public static void step() {
        tick++;
        for (int i = 0; i < Level.propCount; i++) {
            Actor prop = (Actor) Level.props.elementAt(i);
            if (prop.kind == 11 || prop.kind == 12) {
                // A swaying prop swings variant pixels either side of originX, one full cycle
                // every 90 ticks.
                prop.posX = prop.originX + prop.variant * Player.sinTable[tick * 4 % 360] / 256;
            }
        }

        Player p = GameScreen.player;
        // Mode 5 levels run toward larger y, matching Player.passed.
        boolean down = Level.levelModes[Level.levelIndex] == 5;
        // Spawns come from the sheet row one step ahead of the player, clamped to the table.
        int row = p.posY / Level.sheetDepth + (down ? 1 : -1);
        short[][] spots = Level.hotspots[Math.max(0, Math.min(Level.hotspots.length - 1, row))];
        for (int s = 0; spots != null && s < spots.length; s++) {
            // Slot 0 is the opponent, so traffic fills from slot 1. A spot is cleared once used,
            // so it spawns at most one car.
            for (int i = 1; spots[s] != null && i < Level.racers.length; i++) {
                if (Level.racers[i] == null) {
                    byte kind = (byte) spots[s][2];
                    Actor car = new Actor(kind, (byte) (kind - 1), spots[s][0], spots[s][1], (byte) 20,
                            (byte) 20, (byte) 1, (short) 10, (short) 20);
                    car.param = p.startParam;
                    car.frame = Actor.toRow(car.param);
                    // Heavier kinds drive faster: kind 3 gives -112.
                    car.baseSpeed = (short) (-64 - kind * 16);
                    car.speed = car.baseSpeed;
                    Level.racers[i] = car;
                    spots[s] = null;
                }
            }
        }

        for (int i = 0; i < Level.racers.length; i++) {
            Actor car = Level.racers[i];
            if (car == null) {
                continue;
            }
            drive(car);
            contact(p, car);
            // Starting at i + 1 tests each pair of cars only once.
            for (int j = i + 1; j < Level.racers.length; j++) {
                if (Level.racers[j] != null) {
                    contact(car, Level.racers[j]);
                }
            }
            car.visible = car.posY > GameScreen.cameraY - 64 && car.posY < GameScreen.cameraBottom + 64;
            // Traffic falls 300 pixels behind the view and frees its slot; the opponent in slot 0
            // is never dropped.
            if (i > 0 && (down ? car.posY < GameScreen.cameraY - 300 : car.posY > GameScreen.cameraBottom + 300)) {
                Level.racers[i] = null;
            }
        }
        // The player's contactDepth decays here, as drive() does for computer cars.
        if (p.contactDepth > 0) {
            p.contactDepth--;
        }
    }

    /** A computer car follows its path, keeping to the road. */
    static void drive(Actor car) {
        if (car.contactDepth > 0) {
            car.contactDepth--;
        }
        // While moveDelay counts down, the car stands still.
        if (car.moveDelay > 0) {
            car.moveDelay--;
            return;
        }
        int d = (car.param + 360) % 360;
        int aheadY = car.posY - 48 * Player.sinTable[d] / 256;
        int left = surface(car.posX - 24, aheadY);
        int right = surface(car.posX + 24, aheadY);
        // Steers toward the side with the faster surface 48 pixels ahead, shifting its lane 3
        // pixels.
        car.steering = (byte) (left < right ? 1 : right < left ? -1 : 0);
        car.originX += 3 * car.steering;
        // A floor of 1 percent keeps a car over an obstacle creeping.
        int limit = car.baseSpeed * Math.max(surface(car.posX, car.posY), 1) / 100;
        // Speed closes one eighth of the gap to the limit each frame.
        car.speed = (short) (car.speed + (limit - car.speed) / 8);
        car.moveStep++;
        int sway = car.moveMode == 0 ? 0 : car.moveRange * Player.sinTable[car.moveStep * car.moveCount % 360] / 256;
        // Only y follows speed; x is the lane plus the sway.
        car.moveTo(car.originX + sway, car.posY + car.speed * Player.sinTable[d] / 8192);
    }

    /** Cars that touch push each other apart and both take damage. */
    static void contact(Actor a, Actor b) {
        int dx = b.posX - a.posX;
        int dy = b.posY - a.posY;
        // Cars touch only when closer than 18 pixels on both axes.
        if (Math.abs(dx) >= 18 || Math.abs(dy) >= 18) {
            return;
        }
        // Both cars are pushed 4 pixels apart along x only; when dx is 0, b goes right.
        int push = dx < 0 ? -4 : 4;
        a.originX -= push;
        a.posX -= push;
        b.originX += push;
        b.posX += push;
        a.health -= 10;
        b.health -= 10;
        a.contactDepth += 3;
        b.contactDepth += 3;
        // Both cars take the average speed, truncated toward zero.
        short slow = (short) ((a.speed + b.speed) / 2);
        a.speed = slow;
        b.speed = slow;
    }
}
