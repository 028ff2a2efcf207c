/*
 * Simulates one race car in fixed-point coordinates, where positions are world pixels shifted left
 * by 10 bits. think steers computer cars: it runs findGaps, then adjustSpeed and adjustSteering,
 * and these set the pedal and turn flags. update turns those flags into heading, speed, fuel and
 * heat, calls move to advance the car and count laps, then clears the flags. paint draws the car
 * from an 18x18 frame grid chosen by drawAngle. Track tables, the sine table, scroll fields and
 * place tables are shared with RaceCanvas, and car 0 gets extra pit, sound and marker handling.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Car
{
	public boolean spinning;
	public boolean holdingGas;
	public boolean turnLeft;
	public boolean turnRight;
	public boolean accelerating;
	public boolean braking;
	public boolean removed;
	public boolean pitted;
	public boolean collided;
	/**
	 * Sign of the last turn, -1 left and 1 right; a spin keeps rotating this way.
	 */
	public int steerDir;
	public int tyreType;
	public int quartersPassed;
	public int place;
	public int angle;
	public int dirX;
	public int dirY;
	public int trackIndex;
	public int offTrack;
	public int fuel;
	public int heat;
	public int maxSpeed;
	public int waypoint;
	public int prevWaypoint;
	/**
	 * World position shifted left by 10 bits; paint and findPiece use posX >> 10.
	 */
	public long posX;
	public long posY;
	public int segment;
	public int hitCount;
	public int lapProgress;
	public int raceClock;
	public int lap;
	public long prevPosX;
	public long prevPosY;
	public int speed;
	public int speedLimit;
	public int invulnTimer;
	public int carIndex;
	public int crashTimer;
	public int blinkPeriod;
	public Image image;
	public int drawAngle;
	public int points;
	public int wreckTimer;
	/**
	 * screenNear and screenFar bracket the car's footprint along the current segment's axis and
	 * are recomputed each update; findGaps compares them with other cars' bounds.
	 */
	public int screenNear;
	public int screenFar;
	/**
	 * Free interval on that axis picked by findGaps; both are -1 when no gap qualifies, which
	 * makes adjustSpeed brake.
	 */
	public int freeStart;
	public int freeEnd;
	/**
	 * Nearest edges of cars alongside, narrowed from the wide defaults set in findGaps.
	 */
	public int blockLow;
	public int blockHigh;
	/**
	 * Start and end bounds of cars ahead, two entries per other car; a pair with equal values
	 * counts as an empty slot.
	 */
	public int[] blocks;
	public int slideX;
	public int slideY;
	public int slideScale;
	public int slideTimer;
	/**
	 * Turning time accumulated toward the next of 16 heading steps; each 320 moves angle by one,
	 * and 160 is the midpoint.
	 */
	public int steerFrac;
	RaceCanvas world;

	public Car( Image image, RaceCanvas game, int carIndex )
	{
		this.carIndex = carIndex;
		this.image = image;
		this.world = game;
		spinning = false;
		holdingGas = false;
		turnLeft = false;
		turnRight = false;
		accelerating = false;
		braking = false;
		collided = false;
	}

	public void paint( Graphics g )
	{
		if(removed)
			return;
		// Hidden while wrecked, and blinking while invulnerable (300 ms phases), while crashing
		// (blinkPeriod phases) or for car 0 during the mode 0 countdown; invulnTimer 2500 gives
		// 2500/300 = 8, even, so the car shows.
		if(wreckTimer > 0 || invulnTimer > 0 && invulnTimer / 300 % 2 != 0 || crashTimer > 0 && crashTimer / blinkPeriod % 2 != 0 || carIndex == 0 && world.mode == 0 && world.countdownMs / 300L % 2L != 0L)
			return;
		// Subtracting 9 centres the 18-pixel frame on the car.
		int screenX = (int) (posX >> 10) - 9 + (world.scrollX >> 10) - world.cameraX;
		int screenY = (int) (posY >> 10) - 9 + (world.scrollY >> 10) - world.cameraY;
		if(screenX >= world.screenWidth || screenX <= -18 || screenY >= world.screenHeight || screenY <= -18)
			return;
		// Car 0 gets a marker: four 3x3 corner pieces cut from iconImage and a black outline round
		// its frame.
		if(carIndex == 0)
		{
			g.setClip(screenX, 15 + screenY, 3, 3);
			g.drawImage(world.iconImage, screenX, 15 + screenY, 0);
			g.setClip(screenX, screenY, 3, 3);
			g.drawImage(world.iconImage, screenX - 3, screenY, 0);
			g.setClip(15 + screenX, screenY, 3, 3);
			g.drawImage(world.iconImage, screenX - 6 + 15, screenY, 0);
			g.setClip(15 + screenX, 15 + screenY, 3, 3);
			g.drawImage(world.iconImage, screenX - 9 + 15, screenY + 15, 0);
			g.setColor(0);
			g.drawRect(screenX, screenY, 17, 17);
		}
		g.setClip(screenX, screenY, 18, 18);
		// Frames form a grid four wide; drawAngle 6 picks column 2, row 1, so the image shifts by
		// -36 and -18 under the 18x18 clip.
		g.drawImage(image, screenX - 18 * (drawAngle % 4), screenY - 18 * (drawAngle / 4), 0);
	}

	// dt in ms
	public void update( long dt )
	{
		// A zero or negative step changes nothing.
		if(dt <= 0L)
			return;
		collided = false;
		if(crashTimer > 0)
		{
			// During odd blink phases blinkPeriod shrinks by dt, down to 50, so blinking speeds up
			// until crashTimer runs out and the car is removed.
			crashTimer = (int) (crashTimer - dt);
			if(crashTimer <= 0)
				removed = true;
			if(crashTimer / blinkPeriod % 2 == 1)
				blinkPeriod = (int) (blinkPeriod - dt);
			if(blinkPeriod < 50)
				blinkPeriod = 50;
		}
		if(removed)
			return;
		// A wrecked car sits out until wreckTimer expires, then respawns; nothing else updates
		// meanwhile.
		if(wreckTimer > 0)
		{
			wreckTimer = (int) (wreckTimer - dt);
			if(wreckTimer <= 0)
				respawn();
			return;
		}
		boolean turbo = false;
		// While pitOpen, car 0 on a piece below -1 is driven for it: stopped starts the pit stop;
		// past x 49 on piece -2, or on -3, it faces angle 0 and brakes with speed capped at 60000.
		if(world.pitOpen)
		{
			if(carIndex == 0)
			{
				if(trackIndex < -1)
				{
					if(speed <= 0)
					{
						world.startPitStop();
					}
					else
					{
						if(trackIndex == -2 && (posX >> 10) > 49L || trackIndex == -3)
						{
							angle = 0;
							updateDirection();
							drawAngle = angle;
							accelerating = false;
							holdingGas = false;
							braking = true;
							if(speed > 60000)
								speed = 60000;
						}
						else if(trackIndex == -2)
						{
							// Earlier on piece -2 it faces angle 2 and accelerates, or above 60000
							// brakes with turbo adding 122880 per second of extra braking.
							angle = 2;
							updateDirection();
							drawAngle = angle;
							if(speed > 60000)
							{
								accelerating = false;
								holdingGas = false;
								braking = true;
								turbo = true;
							}
							else
							{
								accelerating = true;
								holdingGas = false;
								braking = false;
							}
						}
						turnLeft = false;
						turnRight = false;
					}
				}
			}
		}
		// span is how far the car's 14 by 8 outline reaches along the axis
		// pieceGeometry[segment][5..6]; screenNear is the car's distance along it from point
		// [3..4], less half the span.
		int span = world.dot(dirX * 14, dirY * 14, world.pieceGeometry[segment][5], world.pieceGeometry[segment][6]) + world.dot(dirY * 8, -dirX * 8, world.pieceGeometry[segment][5], world.pieceGeometry[segment][6]) >> 10;
		screenNear = (int) ((world.pieceGeometry[segment][3] - posX) * world.pieceGeometry[segment][5] + (world.pieceGeometry[segment][4] - posY) * world.pieceGeometry[segment][6] >> 20) - span / 2;
		screenFar = screenNear + span;
		if(invulnTimer > 0)
			invulnTimer = (int) (invulnTimer - dt);
		if(spinning)
		{
			// Rotation is speed/30000 per ms, so below 30000 integer division stops it; speed
			// drops 44064 per second and at zero the car respawns. Car 0's crash sound is
			// throttled by crashSoundTimer.
			steer( (long) speed / 30000 * steerDir * dt);
			speed = (int) ( (long) speed - 44064L * dt / 1000L);
			spinning = speed > 0;
			if(!spinning)
				respawn();
			else if(carIndex == 0 && world.crashSoundTimer <= 0)
			{
				world.queueSound(0, 241, 1, false, 100);
				world.crashSoundTimer = 1155 / 2;
			}
		}
		else
		{
			if(turnLeft || turnRight)
			{
				// Turning above speedLimit starts a spin.
				spinning = speed > speedLimit;
				steerDir = turnLeft ? -1 : 1;
				int oldAngle = angle;
				steer(turnLeft ? -1L * dt : dt);
				// Only when steer crossed a heading step, since updateDirection also moves the
				// scroll targets.
				if(oldAngle != angle)
					updateDirection();
			}
			// Gas holds only when not braking and not off track (trackIndex -1).
			accelerating = (accelerating || holdingGas) && !braking && trackIndex != -1;
			// With the pit closed, car 0 on pit pieces is braked down to 60000.
			if(!world.pitOpen && carIndex == 0 && trackIndex < -1 && speed > 60000)
			{
				accelerating = false;
				braking = true;
			}
			// Rates per second, scaled by dt/1000: accelerate 22032, brake 30720, off-track drag
			// 102400; an empty tank brakes too.
			if(accelerating && fuel > 0)
			{
				speed = (int) ( (long) speed + 22032L * dt / 1000L);
				if(turbo)
					speed = (int) ( (long) speed + 154224L * dt / 1000L);
			}
			if(braking || fuel <= 0)
			{
				speed = (int) ( (long) speed - 30720L * dt / 1000L);
				if(turbo)
					speed = (int) ( (long) speed - 122880L * dt / 1000L);
			}
			speed = (int) ( (long) speed - (long) (offTrack != 0 ? 102400 : 0) * dt / 1000L);
			// Clamp to 0..maxSpeed; a stopped off-track car respawns.
			if(speed < 0)
				speed = 0;
			else if(speed > maxSpeed)
				speed = maxSpeed;
			if(speed <= 0 && offTrack != 0)
				respawn();
		}
		// Heat of 30000 destroys the car; crashTimer > 0 keeps explode from repeating.
		if(heat >= 30000 && crashTimer <= 0)
			explode(false);
		// Fuel use per second is (speed >> 10) / 2, plus 42 while accelerating: at 120000 that is
		// 117/2 + 42 = 100, so a 12000 tank lasts about 120 s. Running dry at a standstill, unless
		// pitted, destroys the car.
		fuel = (int) ( (long) fuel - (long) ((speed >> 10) / 2 + (accelerating && fuel > 0 ? 42 : 0)) * dt / 1000L);
		if(fuel <= 0)
		{
			fuel = 0;
			if(speed <= 0 && !pitted && crashTimer <= 0)
				explode(false);
		}
		// Heat rises by speed >> 10 per second, tripled while spinning; 117 per second at 120000
		// reaches 10000 in about 85 s.
		heat = (int) ( (long) heat + (long) ((speed >> 10) + (spinning ? (speed >> 10) * 2 : 0)) * dt / 1000L);
		move(dt);
		turbo = false;
		// Flags last one frame unless spinning.
		clearSteering();
	}

	/**
	 * Converts each full 320 of steerFrac into one heading step, wrapping angle into 0..15. From
	 * 160, steering 200 right gives 360, so angle rises by one and steerFrac becomes 40.
	 */
	public void steer( long dt )
	{
		steerFrac = (int) (steerFrac + dt);
		while(steerFrac >= 320)
		{
			steerFrac -= 320;
			angle++;
		}
		while(steerFrac < 0)
		{
			steerFrac += 320;
			angle--;
		}
		if(angle >= 16)
			angle -= 16;
		else if(angle < 0)
			angle += 16;
		drawAngle = angle;
	}

	/**
	 * Shortest signed step count from a1 to a2 on the 16-step circle: 15 to 1 gives -14, corrected
	 * to 2.
	 */
	public int angleDelta( int a1, int a2 )
	{
		int delta = a2 - a1;
		if(delta > 8)
			delta -= 16;
		if(delta < -8)
			delta += 16;
		return delta;
	}

	public void updateDirection()
	{
		// 16 table entries per step; the second lookup is offset by 64 and masked to 256 entries,
		// and Y is negated.
		dirX = world.sineTable[angle * 16] << 3;
		dirY = -world.sineTable[64 + (angle * 16) & 0xFF] << 3;
		// For the leader the scroll target moves opposite the heading, and scroll speed is set to
		// 1/1200 of the remaining distance.
		if(carIndex == world.leader)
		{
			world.scrollMaxX = world.screenWidth / 2 - (dirX * (world.screenWidth / 2 - 18) >> 10) << 10;
			world.scrollMaxY = world.screenHeight / 2 - (dirY * (world.screenHeight / 2 - 18) >> 10) << 10;
			world.scrollSpeedX = (world.scrollMaxX - world.scrollX) / 1200;
			world.scrollSpeedY = (world.scrollMaxY - world.scrollY) / 1200;
		}
	}

	public void updateSpeedLimit()
	{
		// Tyre type 1 gives 96000 in any weather, others 120000 dry and 72000 in rain; off track
		// cuts it to 70%.
		speedLimit = world.raining ? (tyreType == 1 ? 96000 : 72000) : (tyreType == 1 ? 96000 : 120000);
		if(offTrack != 0)
			speedLimit = speedLimit * 7 / 10;
		// Heat above 10000 caps top speed at 70%, above 20000 at 30%.
		if(heat > 20000)
			maxSpeed = (tyreType == 1 ? 96000 : 120000) * 3 / 10;
		else if(heat > 10000)
			maxSpeed = (tyreType == 1 ? 96000 : 120000) * 7 / 10;
		else
			maxSpeed = tyreType == 1 ? 96000 : 120000;
	}

	public void clearSteering()
	{
		// A spinning car keeps its flags so the spin continues.
		if(spinning)
			return;
		turnLeft = false;
		turnRight = false;
		accelerating = false;
		braking = false;
	}

	public void move( long dt )
	{
		// sign change of this value marks crossing the start/finish line
		int vertStart = (int) (posY + 118784L);
		// A slide adds displacement along slideX, slideY scaled by slideScale while slideTimer
		// lasts.
		if(slideTimer > 0)
		{
			slideTimer = (int) (slideTimer - dt);
			posX += (slideX * slideScale * dt) / 1000L >> 10;
			posY += (slideY * slideScale * dt) / 1000L >> 10;
		}
		posX += dirX * speed * dt / 1000L >> 10;
		posY += dirY * speed * dt / 1000L >> 10;
		int vertEnd = (int) (posY + 118784L);
		if(speed > 0)
		{
			// segment keeps the last on-track piece; findPiece searches 8 pieces from it, or the
			// whole track for car 0 in the pit.
			if(trackIndex >= 0 && !spinning)
				segment = trackIndex;
			trackIndex = world.findPiece(posX >> 10, posY >> 10, segment, carIndex == 0 && trackIndex < -1 ? world.trackLength : 5 + 3);
			if(!spinning)
			{
				// One bit per track quarter; a lap counts only once all four are set (15).
				// quadrant < 4 guards the remainder when trackLength is not a multiple of 4.
				int quadrant = segment / (world.trackLength / 4);
				if(quadrant < 4)
					quartersPassed |= 0x1 << quadrant;
				offTrack = trackIndex == -1 ? 1 : 0;
				updateSpeedLimit();
			}
		}
		// spawn sets lap -1 and quarters 15 with the grid at y -98..0, so the first crossing
		// starts lap 0.
		if(vertStart > 0 && vertEnd < 0 && quartersPassed >= 15)
		{
			quartersPassed = 0;
			lap++;
			if(trackIndex < 0)
			{
				segment = 7;
			}
			if(carIndex == 0)
			{
				world.scheduleWeather();
			}
			// In raceType 2 every lap from lap 1 on calls onLapCompleted.
			if(lap == world.totalLaps)
				world.finishCar(carIndex);
			if(world.raceType == 2 && lap > 0)
				world.onLapCompleted(carIndex);
		}
	}

	public void respawn()
	{
		// A positive trackPieces entry uses the midpoint of shape points 4..7 and heading 8; a
		// negative one uses points 0..3 and that heading turned 8 steps, half a circle.
		boolean overlaps = false;
		do
		{
			int shape = world.trackPieces[segment];
			posX = world.pieceGeometry[segment][0];
			posY = world.pieceGeometry[segment][1];
			if(shape > 0)
			{
				shape--;
				posX += ( (world.pieceShapes[shape][4] + world.pieceShapes[shape][6]) / 2);
				posY += ( (world.pieceShapes[shape][5] + world.pieceShapes[shape][7]) / 2);
				angle = world.pieceShapes[shape][8];
			}
			else
			{
				int piece = -shape - 1;
				posX += ( (world.pieceShapes[piece][0] + world.pieceShapes[piece][2]) / 2);
				posY += ( (world.pieceShapes[piece][1] + world.pieceShapes[piece][3]) / 2);
				angle = world.pieceShapes[piece][8] + 8;
				if(angle >= 16)
					angle -= 16;
			}
			posX <<= 10;
			posY <<= 10;
			// If any other car overlaps, step back one segment, wrapping to the last, and retry.
			for(int other = world.carCount - 1; other >= 0; other--)
				if(carIndex != other)
				{
					overlaps = world.carsOverlap(carIndex, other);
					if(overlaps)
					{
						segment--;
						if(segment < 0)
							segment = world.trackLength - 1;
						break;
					}
				}

		} while(overlaps);
		// Steering restarts centred at 160 and the car gets 3000 ms of invulnerability.
		steerFrac = 160;
		waypoint = world.pieceGeometry[segment][2];
		prevWaypoint = waypoint - 1;
		if(prevWaypoint < 0)
			prevWaypoint = world.checkpoints.length - 1;
		trackIndex = segment;
		offTrack = trackIndex == -1 ? 1 : 0;
		speed = 0;
		updateSpeedLimit();
		spinning = false;
		holdingGas = false;
		clearSteering();
		drawAngle = angle;
		updateDirection();
		invulnTimer = 3000;
	}

	public void spawn( int i, int tyreType )
	{
		// Even slots sit 16 right, odd 16 left, rows 14 apart: slot 0 at (16, -98).
		posX = (i % 2 == 0 ? 2 * 8 : -2 * 8);
		posY = -14 * (7 - i);
		posX <<= 10;
		posY <<= 10;
		speed = 0;
		lap = -1;
		quartersPassed = 15;
		invulnTimer = 0;
		wreckTimer = 0;
		steerFrac = 160;
		angle = 0;
		drawAngle = angle;
		updateDirection();
		this.tyreType = tyreType;
		heat = 0;
		maxSpeed = 120000;
		fuel = 12000;
		trackIndex = world.findPiece(posX >> 10, posY >> 10);
		segment = trackIndex;
		offTrack = trackIndex == -1 ? 1 : 0;
		updateSpeedLimit();
		clearSteering();
		holdingGas = false;
		removed = false;
		pitted = false;
		crashTimer = 0;
		blinkPeriod = 0;
		spinning = false;
		waypoint = 1;
		prevWaypoint = 0;
		invulnTimer = 0;
		// Two bound entries per other car for findGaps.
		blocks = new int[2 * (world.carCount - 1)];
		hitCount = 0;
		lapProgress = 0;
		raceClock = 0;
	}

	public void explode( boolean flag )
	{
		// Takes the last free (negative) placeOrder entry scanning from the end, marks it with -1
		// minutes, and stores the negated place in lap; crashTimer and blinkPeriod then drive the
		// blinking in update until removal.
		int i = world.carCount - 1;
		for(; world.placeOrder[i] >= 0; i--) ;
		lap = -i;
		world.placeOrder[i] = carIndex;
		world.placeMinutes[i] = -1;
		world.placeSeconds[i] = 0;
		world.placeMs[i] = 0;
		world.lastPlace--;
		crashTimer = 3000;
		blinkPeriod = 400;
	}

	public void think( long dt )
	{
		if(spinning || removed)
			return;
		// The car keeps racing unless it has 6000 fuel or less or 10000 heat or more, is within
		// the last 4 pieces, and car 0 is away from the start area; then it sits out refuelled and
		// cooled.
		if(fuel > 6000 && heat < 10000 || trackIndex <= world.trackLength - 5 || world.cars[0].segment <= 8 || world.cars[0].segment >= world.trackLength - 13)
		{
			// Checkpoint fields: 0,1 position, 2 heading, 3,4 line vector, 5 for turn speed, 6
			// heading step of the passing line; on or past that line (dot product ≤ 0) the next
			// checkpoint is targeted.
			short checkpoint[] = world.checkpoints[waypoint];
			long wayX = checkpoint[0] - (posX >> 10);
			long wayY = checkpoint[1] - (posY >> 10);
			if(wayX * (world.sineTable[checkpoint[6] * 16 & 0xFF] << 3) + wayY * (-world.sineTable[64 + (checkpoint[6] * 16) & 0xFF] << 3) <= 0L)
			{
				prevWaypoint = waypoint;
				waypoint++;
				if(waypoint >= world.checkpoints.length)
					waypoint = 0;
				checkpoint = world.checkpoints[waypoint];
				wayX = checkpoint[0] - (posX >> 10);
				wayY = checkpoint[1] - (posY >> 10);
			}
			long distSq = wayX * wayX + wayY * wayY;
			checkpoint = world.checkpoints[prevWaypoint];
			// side is a signed sideways distance from the previous checkpoint's line; crossed is
			// true when side and the heading error share a sign.
			long side = (checkpoint[0] - (posX >> 10)) * checkpoint[4] - (checkpoint[1] - (posY >> 10)) * checkpoint[3];
			int angleDelta = angleDelta(angle, checkpoint[2]);
			boolean crossed = (angleDelta != 0) && (side < 0L && angleDelta < 0 || side > 0L && angleDelta > 0);
			// findGaps must run first: adjustSpeed and adjustSteering read its gap.
			findGaps();
			adjustSpeed(dt, distSq, crossed, angleDelta);
			adjustSteering(dt, side, crossed, angleDelta);
		}
		else
		{
			// 1000 ms per 1250 fuel missing, plus 6000 less Midlet.random(2000): fuel 5000 gives
			// 7000/1250 = 5, so 5000 + 6000 minus the random part.
			wreckTimer = (12000 - fuel) / 1250 * 1000;
			wreckTimer += 3000 * 2 - Midlet.random(2000);
			fuel = 12000;
			heat = 0;
		}
	}

	public void adjustSteering( long dt, long side, boolean crossed, int angleDelta )
	{
		// Off track, a car far from the line (not crossed) or stopped respawns; above speedLimit
		// no turn is set, since update would spin it.
		if(offTrack != 0 && (!crossed && Math.abs(side) > 102400L || speed <= 0))
		{
			respawn();
			return;
		}
		if(speed > speedLimit)
			return;
		// corner is the piece heading, turned 8 steps for negative entries as in respawn.
		int corner = 0;
		if(world.trackPieces[segment] > 0)
		{
			int type = world.trackPieces[segment];
			corner = world.pieceShapes[type - 1][8];
		}
		else
		{
			int type = -world.trackPieces[segment];
			corner = world.pieceShapes[type - 1][8] + 8;
			if(corner >= 16)
				corner -= 16;
		}
		int angleDiff = angleDelta(angle, corner);
		// Time to reach that heading: the rest of the current step plus 320 per further step;
		// angleDiff 2 with steerFrac 100 gives 220 + 320 = 540.
		int steerTime = (angleDiff < 0 ? steerFrac : 320 - steerFrac) + (Math.abs(angleDiff) - 1) * 320;
		// Speed along the segment axis, floored at 1 to avoid dividing by zero; leftTime and
		// rightTime are ms until the car's edges, with a margin of 5, reach the nearest side
		// obstacles.
		int cosComp = Math.abs((speed * dirX >> 20) * world.pieceGeometry[segment][5] + (speed * dirY >> 20) * world.pieceGeometry[segment][6]);
		if(cosComp == 0)
			cosComp = 1;
		long leftTime = (((5 + blockLow - screenNear < 0 ? -(5 + blockLow - screenNear) : (5 + blockLow - screenNear)) << 10) * 1000) / cosComp;
		long rightTime = ((5 + blockHigh - screenFar < 0 ? -(5 + blockHigh - screenFar) : (5 + blockHigh - screenFar)) << 10) * 1000 / cosComp;
		// If an obstacle, then a free-gap edge, would be reached before the turn completes, steer
		// away from it.
		if(angleDiff > 0 && leftTime < (long) steerTime)
		{
			turnLeft = false;
			turnRight = true;
			return;
		}
		if(angleDiff < 0 && rightTime < (long) steerTime)
		{
			turnLeft = true;
			turnRight = false;
			return;
		}
		leftTime = (long) (((5 + freeStart - screenNear < 0 ? -(5 + freeStart - screenNear) : (5 + freeStart - screenNear)) << 10) * 1000) / cosComp;
		rightTime = (long) (((5 + freeEnd - screenFar < 0 ? -(5 + freeEnd - screenFar) : (5 + freeEnd - screenFar)) << 10) * 1000) / cosComp;
		if(angleDiff > 0 && leftTime < (long) steerTime)
		{
			turnLeft = false;
			turnRight = true;
			return;
		}
		if(angleDiff < 0 && rightTime < (long) steerTime)
		{
			turnLeft = true;
			turnRight = false;
			return;
		}
		// If the car sticks out of the gap, steer back into it.
		if((long) (5 + freeStart) > (long) screenNear && freeEnd > freeStart && angleDiff >= 0)
		{
			turnRight = true;
			turnLeft = false;
			return;
		}
		if((long) (freeEnd - 5) < (long) screenFar && freeEnd > freeStart && angleDiff <= 0)
		{
			turnRight = false;
			turnLeft = true;
			return;
		}
		// Near the line on track, either hold steerFrac near 160 (on a negative piece or when
		// aligned) or turn by the heading error; far away and not crossed, turn toward the line.
		if(Math.abs(side >> 10) <= 10L && offTrack == 0)
		{
			if(trackIndex < 0 || angleDelta == 0)
			{
				if(!turnLeft && !turnRight)
				{
					// Right only while steerFrac + dt stays below 160, left only while steerFrac -
					// dt stays above it, so near 160 neither is set.
					turnRight = (long) steerFrac + dt < 160L && (long) steerFrac - dt <= 160L;
					turnLeft = (long) steerFrac + dt >= 160L && (long) steerFrac - dt > 160L;
				}
			}
			else
			{
				turnLeft = angleDelta < 0;
				turnRight = !turnLeft;
			}
		}
		else if(!crossed)
		{
			turnLeft = side > 0L;
			turnRight = !turnLeft;
		}
		// Drop any turn that would take the car's edge within 5 of the gap's bound.
		turnLeft = turnLeft && (long) (5 + freeStart) < (long) screenNear;
		turnRight = turnRight && (long) (freeEnd - 5) > (long) screenFar;
	}

	public void adjustSpeed( long dt, long distSq, boolean crossed, int angleDelta )
	{
		// Brake when findGaps found no gap, or off track heading 4 or more steps wrong without
		// crossing.
		if(freeStart == freeEnd || !crossed && offTrack != 0 && (angleDelta >= 4 || angleDelta <= -4))
		{
			braking = true;
			accelerating = false;
			return;
		}
		int v = speedLimit;
		int angleDiff = angleDelta(angle, world.checkpoints[waypoint][2]);
		if(angleDiff != 0)
		{
			// Turn speed at the waypoint: field 5 shifted by 10, divided by the turn time, times
			// 1000, capped at speedLimit and maxSpeed.
			int steerTime = (angleDiff < 0 ? steerFrac : 320 - steerFrac) + Math.abs(angleDiff) * 320;
			int targetSpeed = Math.abs( (world.checkpoints[waypoint][5] << 10) / (steerTime != 0 ? steerTime : 1)) * 1000;
			if(targetSpeed > v)
				targetSpeed = v;
			if(targetSpeed > maxSpeed)
				targetSpeed = maxSpeed;
			if(speed > targetSpeed)
			{
				// Stopping distance at 30720 per second: 120000 to 60000 takes 1953 ms at mean
				// 90000, so (1953*90000 >> 10) / 1000 = 171; within that the target applies.
				int brakeDist = ((speed - targetSpeed) * 1000 / 30720 * ((speed + targetSpeed) / 2) >> 10) / 1000;
				if(brakeDist * brakeDist >= distSq)
					v = targetSpeed;
			}
		}
		// Accelerate if one more step of gas, less off-track drag, stays below v; brake only above
		// v.
		if(speed - (long) (offTrack != 0 ? 102400 : 0) * dt / 1000L + 22032L * dt / 1000L < v)
		{
			accelerating = true;
			braking = false;
		}
		else if(speed > v)
		{
			braking = true;
			accelerating = false;
		}
	}

	public void findGaps()
	{
		// Defaults -6..54; only cars from 1 segment behind to 5 ahead, wrapping near the lap line,
		// and less than 33 behind along our heading count.
		freeStart = -6;
		freeEnd = 6 + 48;
		blockLow = freeStart;
		blockHigh = freeEnd;
		for(int i = blocks.length - 1; i >= 0; i--)
			blocks[i] = 0;

		int blockCount = 0;
		for(int j = world.cars.length - 1; j >= 0; j--)
			if(j != carIndex)
			{
				int segDiff = world.cars[j].segment - segment;
				if(segDiff <= 5 && segDiff >= -1 || segDiff >= world.trackLength - 2 || segDiff <= -(world.trackLength - 5))
				{
					Car car = world.cars[j];
					int dx = (int) (car.posX - posX) >> 10;
					int dy = (int) (car.posY - posY) >> 10;
					int ahead = dx * dirX + dy * dirY >> 10;
					if(ahead > -3 * 11)
					{
						// Cars under 26 ahead and fully to one side narrow blockLow or blockHigh.
						if(ahead < 26)
						{
							if(car.screenNear >= screenFar && car.screenNear < blockHigh)
								blockHigh = car.screenNear;
							if(car.screenFar <= screenNear && car.screenFar > blockLow)
								blockLow = car.screenFar;
						}
						int carDirX = car.dirX * car.speed >> 10;
						int carDirY = car.dirY * car.speed >> 10;
						int relSpeed = dirX * carDirX + dirY * carDirY >> 10;
						// A car reached within 3000 ms at closing speed, or under 28 ahead, is an
						// obstacle; it fills the first empty slot or widens an overlapping pair,
						// and only new slots raise blockCount.
						if(speed - relSpeed > 0 && (ahead << 20) / (speed - relSpeed) < 3000 || ahead < 28)
						{
							int slot = 0;
							do
							{
								if(blocks[slot] == blocks[slot + 1])
								{
									blocks[slot] = car.screenNear;
									blocks[slot + 1] = car.screenFar;
									blockCount++;
									break;
								}
								if(car.screenNear >= blocks[slot] && car.screenNear <= blocks[slot + 1] && car.screenFar > blocks[slot + 1])
								{
									blocks[slot + 1] = car.screenFar;
									break;
								}
								if(car.screenFar >= blocks[slot] && car.screenFar <= blocks[slot + 1] && car.screenNear < blocks[slot])
								{
									blocks[slot] = car.screenNear;
									break;
								}
								if(car.screenNear < blocks[slot] && car.screenFar > blocks[slot + 1])
								{
									blocks[slot] = car.screenNear;
									blocks[slot + 1] = car.screenFar;
									break;
								}
								slot += 2;
							} while(slot < blocks.length);
						}
					}
				}
			}

		if(blockCount <= 0)
			return;
		else if(blockCount > 1)
		{
			// Bubble sort the used pairs by start bound.
			for(int pass = 1; pass < blockCount; pass++)
			{
				for(int pos = blockCount - 1; pos >= pass; pos--)
					if(blocks[ (pos * 2)] < blocks[ ( (pos - 1) * 2)])
					{
						int tmp = blocks[ (pos * 2)];
						blocks[ (pos * 2)] = blocks[ ( (pos - 1) * 2)];
						blocks[ ( (pos - 1) * 2)] = tmp;
						tmp = blocks[ (pos * 2) + 1];
						blocks[ (pos * 2) + 1] = blocks[ ( (pos - 1) * 2) + 1];
						blocks[ ( (pos - 1) * 2) + 1] = tmp;
					}

			}

		}
		// Pick the gap over 12 wide whose nearer edge is closest to our centre: from 1 before the
		// first obstacle, between obstacles, or up to 47 after the last when it ends below 28;
		// with none, both stay -1.
		freeStart = -1;
		freeEnd = -1;
		int sizeComp = -1;
		int center = (screenNear + screenFar) / 2;
		for(int gap = 0; gap < blockCount; gap++)
		{
			if(gap == 0)
			{
				if(blocks[0] > 12)
				{
					freeStart = 1;
					freeEnd = blocks[0] - 1;
					sizeComp = blocks[0] - center;
				}
			}
			else if( (blocks[gap * 2] - blocks[ ( (gap - 1) * 2) + 1]) > 12)
			{
				int dist = Math.abs(blocks[gap * 2] - center);
				int prevDist = Math.abs(blocks[ ( (gap - 1) * 2) + 1] - center);
				dist = Math.min(dist, prevDist);
				if(dist < sizeComp || sizeComp < 0)
				{
					freeStart = blocks[ ( (gap - 1) * 2) + 1] + 1;
					freeEnd = blocks[gap * 2] - 1;
					sizeComp = dist;
				}
			}
		}

		if(blocks[ (blockCount - 1) * 2 + 1] < 28)
		{
			int lastDist = Math.abs(blocks[ (blockCount - 1) * 2 + 1] - center);
			if(lastDist < sizeComp || sizeComp < 0)
			{
				freeStart = blocks[ (blockCount - 1) * 2 + 1] + 1;
				freeEnd = 47;
			}
		}
		
	}
}
