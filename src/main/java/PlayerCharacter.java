/*
 * Runs the player character: position, health and magic, plus a state machine for standing,
 * walking, a sword combo, knockback, dying, dashing and a special attack that drains magic. Each
 * call to update is one tick. It steps the animation through advanceFrame, reads keys and map
 * collision from MainCanvas, and moves the player. It then applies sword and special hits to
 * MainCanvas.actors and changes state through setState. drawSprite maps the current state, frame
 * and facing to a record in frameData and queues it with MainCanvas.addSprite, while paint draws
 * slash and blood overlays straight onto a Graphics. Positions use 128 units per tile, and
 * snapToGrid, canMove and the hitboxes all depend on that scale.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PlayerCharacter {

   /**
    * Positions use 128 units per tile, since snapToGrid clears the low 7 bits, and 16 units per
    * screen pixel in drawSprite. health and magic start at 1024, the same cap takeDamage and
    * gainMagic enforce.
    */
   public int posX, posY, health = 1024, magic = 1024;
   /**
    * State 0 to 6, as labelled in update's switch. It indexes stateFrames in steps of 4 and
    * stateOffsets in steps of 2, so a value outside 0..6 would read past both tables.
    */
   public int state;
   /**
    * update copies state into this at the start of each tick. The state's case and the health
    * check may overwrite it, and setState runs at the end only if it differs.
    */
   public int nextState;
   public int direction; // 0=up, 2=right, 4=down, 6=left
   /**
    * Last horizontal facing, 2 or 6. It stays on a side while direction is up or down, picks the
    * standing sprite, and decides whether a left or right press walks or only turns.
    */
   public int lastDirection;
   /**
    * setState loads baseFrame and frameLimit from stateFrames, and frame moves from one toward the
    * other. While frameTimer is positive the frame holds; once it is negative, every advanceFrame
    * call steps one frame.
    */
   private int baseFrame, frameLimit = 3, frame, frameTimer;
   /**
    * Attack rectangle in position units, rebuilt on every tick of states 2 and 6 and passed to
    * each actor's intersects.
    */
   private int hitLeft, hitTop, hitRight, hitBottom;
   /**
    * Whether the most recent strike frame hit any actor. Sword frames 3, 6 and 9 continue the
    * combo only when this is set and the attack bit is held.
    */
   private boolean hitEnemy;

   // State frame ranges (indexed by state * 4)
   private static final byte[] stateFrames = new byte[] {
      0, 3, 12, 24,
      0, 1, 12, 24,
      0, 14, 12, 24,
      0, 2, 12, 24,
      0, 3, 12, 24,
      0, 1, 12, 24,
      0, 12, 12, 24
   };

   // Sprite frame data: x, y, w, h, centerX, centerY
   private static final byte[] frameData = new byte[] {
      0,0,22,33,11,25, 22,0,22,33,11,25, 44,0,22,33,11,25, 66,0,22,33,11,25,
      -102,0,22,33,11,25, -124,0,22,33,11,25, 110,0,22,33,11,25, 88,0,22,33,11,25,
      0,0,22,32,11,24, 22,0,22,32,11,24, 44,0,19,32,11,24, 63,0,19,32,11,24,
      82,0,19,32,11,24, 101,0,19,32,11,24, -114,0,22,32,11,24, 120,0,22,32,11,24,
      0,0,21,32,11,24, 21,0,33,32,17,24, 21,0,33,32,17,24, 54,2,26,30,11,22,
      80,3,24,29,7,21, 80,3,24,29,7,21, 104,2,31,30,17,22, -121,8,48,24,28,16,
      -121,8,48,24,28,16, -73,5,30,27,14,19, -73,5,30,27,14,19, -43,5,29,27,14,19,
      -43,5,29,27,14,19, -43,5,29,27,14,19, -43,5,29,27,14,19, 0,0,17,34,9,26,
      17,0,26,34,13,26, 17,0,26,34,13,26, 43,0,36,34,16,26, 79,0,26,34,13,26,
      79,0,26,34,13,26, 105,0,16,34,8,26, 120,0,14,34,7,26, 120,0,14,34,7,26,
      -122,0,20,34,10,26, -122,0,20,34,10,26, -102,0,22,34,11,26, -102,0,22,34,11,26,
      -102,0,22,34,11,26, -102,0,22,34,11,26, 0,48,26,29,11,21, 0,48,26,29,11,21,
      0,48,26,29,11,21, 28,48,20,29,10,21, 28,48,20,29,10,21, 28,48,20,29,10,21,
      27,23,22,25,11,17, 27,23,22,25,11,17, 27,23,22,25,11,17, 0,19,26,29,13,21,
      0,19,26,29,13,21, 0,19,26,29,13,21, 0,48,26,29,11,21, 0,48,26,29,11,21,
      0,48,26,29,11,21, 0,0,36,19,18,11, 28,48,20,29,10,21, 28,48,20,29,10,21,
      28,48,20,29,10,21, 0,0,36,19,18,11, 27,23,22,25,11,17, 27,23,22,25,11,17,
      27,23,22,25,11,17, 0,0,36,19,18,11, 0,19,26,29,13,21, 0,19,26,29,13,21,
      0,19,26,29,13,21, 0,0,36,19,18,11, 0,0,40,38,20,30, 40,0,40,38,20,30,
      80,0,24,38,12,30, 104,0,24,38,12,30, -128,0,22,38,11,30, -106,0,22,38,11,30,
      -84,0,40,38,20,30, -44,0,40,38,20,30, 0,0,21,32,13,24, 21,0,33,32,17,24,
      21,0,33,32,17,24, 54,2,26,30,11,22, 80,3,24,29,7,21, 80,3,24,29,7,21,
      0,0,21,32,11,24, -73,5,30,27,14,19, -43,5,29,27,14,19, -73,5,30,27,14,19,
      -43,5,29,27,14,19, -43,5,29,27,14,19, -43,5,29,27,14,19, 21,0,14,32,7,24,
      17,0,26,34,13,26, 17,0,26,34,13,26, 43,0,36,34,16,26, 79,0,26,34,13,26,
      79,0,26,34,13,26, 0,0,17,34,9,26, -122,0,20,34,10,26, -102,0,22,34,11,26,
      -122,0,20,34,10,26, -102,0,22,34,11,26, -102,0,22,34,11,26, -102,0,22,34,11,26
   };

   // Sprite rendering offsets per state: {spriteType, baseOffset}
   private static final byte[] stateOffsets = new byte[] {
      15, 0,
      18, 8,
      19, 16,
      21, 46,
      21, 58,
      22, 74,
      19, 82
   };

   /**
    * Places the player and restarts standing at frame 0. lastDirection is set to left whatever dir
    * is, so the standing sprite faces left and the first right press only turns the player.
    */
   public final void start(int x, int y, int dir) {
      this.posX = x;
      this.posY = y;
      this.direction = dir;
      this.nextState = 0;
      this.setState(0);
      this.lastDirection = 6; // left
      this.hitLeft = 0;
      this.hitTop = 0;
      this.hitRight = 0;
      this.hitBottom = 0;
   }

   /**
    * Once frameTimer has gone negative, moves frame one step toward frameLimit. Returns true when
    * the frame runs past the limit, and resets it to baseFrame. Example for standing (base 0,
    * limit 3) with the timer already negative: calls give frames 1, 2 and 3, then 4 wraps to 0 and
    * returns true, so every fourth call reports a finished cycle.
    */
   public final boolean advanceFrame() {
      // The timer is never reset here. After a hold runs out it stays negative, so the frame steps
      // on every later call until a caller sets it positive again.
      frameTimer--;
      if (frameTimer < 0) {
         if (frameLimit > baseFrame)
            frame++;
         else if (frameLimit < baseFrame)
            frame--;
      }
      // This wrap test runs even on calls where no step happened, so a frame a caller pushed past
      // the limit is caught too.
      if (frameLimit > baseFrame) {
         if (frame > frameLimit) {
            frame = baseFrame;
            return true;
         }
         return false;
      }
      // Handles a range that counts downward. Every base in stateFrames is 0 below a larger limit,
      // so no state uses this branch.
      if (frameLimit < baseFrame) {
         if (frame < frameLimit) {
            frame = baseFrame;
            return true;
         }
         return false;
      }
      return true;
   }

   /**
    * One tick of player logic, in a fixed order. advanceFrame runs first, so each case sees this
    * tick's frame and whether the cycle just ended. The case then picks nextState and moves the
    * player, and the health check can override that choice with dying. setState runs last, so a
    * new state starts at its base frame; the dash attack is the one path that calls setState
    * mid-case, to enter the sword at frame 6.
    */
   public final void update() {
      // Recomputed for each actor struck in the hit loops below.
      int damage = 0;
      nextState = state;
      boolean frameDone = advanceFrame();

      switch (state) {
         // Standing. When the idle cycle ends, the position snaps to the grid. On any other tick
         // frameTimer is zeroed, so the next decrement reaches -1 and the frame keeps stepping
         // even if a hold value was left over.
         case 0: // standing
            if (frameDone)
               snapToGrid();
            else
               frameTimer = 0;

            // Direction keys are tested in order, and later ones overwrite earlier choices: with
            // up and right both held and clear, direction ends as right. Each walk first needs
            // canMove for one full tile (128).
            if ((MainCanvas.takeKeyState() & 1) != 0 && canMove(0, 128)) {
               nextState = 1;
               direction = 0;
            }
            if ((MainCanvas.takeKeyState() & 2) != 0 && canMove(4, 128)) {
               nextState = 1;
               direction = 4;
            }
            // A left or right press while facing the other side only turns the player and updates
            // lastDirection. A press while already facing that side starts the walk.
            if ((MainCanvas.takeKeyState() & 4) != 0 && canMove(6, 128)) {
               if (lastDirection == 6)
                  nextState = 1;
               direction = 6;
               lastDirection = 6;
            }
            if ((MainCanvas.takeKeyState() & 8) != 0 && canMove(2, 128)) {
               if (lastDirection == 2)
                  nextState = 1;
               direction = 2;
               lastDirection = 2;
            }
            // The attack bit overrides any walk chosen above. The special key, tested next,
            // overrides both.
            if ((MainCanvas.takeKeyState() & 16) != 0)
               nextState = 2;

            // Entry needs at least 32 magic. frameTimer 10 holds frame 0 as a charge pause, which
            // isChargingSpecial reports.
            if (MainCanvas.pressedKey == Canvas.KEY_NUM1 && magic >= 32) {
               nextState = 6;
               frameTimer = 10;
               MainCanvas.animTick = 0;
               MainCanvas.playSound(0, false);
            }
            break;

         case 1: // walking
            // Walking moves 64 units a tick over its frames 0..1, and the cycle ends on the second
            // tick. One walk step therefore covers exactly 128 units, one tile, before snapToGrid
            // and the next decision.
            switch (direction) {
               case 0: posY -= 64; break;
               case 2: posX += 64; break;
               case 4: posY += 64; break;
               case 6: posX -= 64; break;
            }
            if (frameDone) {
               snapToGrid();
               nextState = 0;
               boolean up = (MainCanvas.takeKeyState() & 1) != 0;
               boolean down = (MainCanvas.takeKeyState() & 2) != 0;
               boolean left = (MainCanvas.takeKeyState() & 4) != 0;
               boolean right = (MainCanvas.takeKeyState() & 8) != 0;

               if (up || down || left || right) {
                  boolean doubleTap = false;
                  // A double tap is read from MainCanvas's key history: keyPressCount at least 1
                  // and the first two keysPressed entries equal and nonzero. The history is then
                  // cleared so one double tap gives one dash. update also clears it on any state
                  // change except into walking, so it survives chained walk steps.
                  if (MainCanvas.keyPressCount >= 1
                     && MainCanvas.keysPressed[0] == MainCanvas.keysPressed[1]
                     && MainCanvas.keysPressed[0] != 0) {
                     doubleTap = true;
                     MainCanvas.keyPressCount = 0;
                     MainCanvas.keysPressed[0] = 0;
                     MainCanvas.keysPressed[1] = 0;
                  }
                  if (doubleTap) {
                     // A dash needs two clear tiles (256), because dashing moves 128 a tick for
                     // two ticks.
                     if (up && canMove(0, 256)) { nextState = 5; direction = 0; }
                     if (down && canMove(4, 256)) { nextState = 5; direction = 4; }
                     if (left && canMove(6, 256)) { nextState = 5; direction = 6; lastDirection = 6; }
                     if (right && canMove(2, 256)) { nextState = 5; direction = 2; lastDirection = 2; }
                  } else {
                     // Without a double tap, a held key chains another one-tile walk. nextState
                     // was already reset to standing, so a blocked key leaves the player standing.
                     if (up && canMove(0, 128)) { nextState = 1; direction = 0; }
                     if (down && canMove(4, 128)) { nextState = 1; direction = 4; }
                     if (left && canMove(6, 128)) { nextState = 1; direction = 6; lastDirection = 6; }
                     if (right && canMove(2, 128)) { nextState = 1; direction = 2; lastDirection = 2; }
                  }
               }
            } else
               frameTimer = 0;
            break;

         case 2: // sword attack
            // Sword combo over frames 0 to 14. Frames 1-2, 4-5, 7-8 and 11-12 lunge 64 units
            // forward when canMove allows. Frames 3 and 6 end the combo unless the last strike hit
            // and attack is held. Frame 9 makes the same test and on success moves to a held frame
            // 10 before the final strike on frame 11.
            switch (frame) {
               case 0:
                  hitLeft = 0; hitTop = 0; hitRight = 0; hitBottom = 0;
                  break;
               case 1: case 2:
                  if (direction == 6) { if (canMove(6, 64)) posX -= 64; }
                  else if (direction == 2) { if (canMove(2, 64)) posX += 64; }
                  else if (direction == 0) { if (canMove(0, 64)) posY -= 64; }
                  else if (direction == 4) { if (canMove(4, 64)) posY += 64; }
                  break;
               case 3:
                  // The empty branch leaves nextState equal to state, so the combo carries on.
                  if (hitEnemy && (MainCanvas.takeKeyState() & 16) != 0) {}
                  else nextState = 0;
                  break;
               case 4: case 5:
                  if (direction == 6) { if (canMove(6, 64)) posX -= 64; }
                  else if (direction == 2) { if (canMove(2, 64)) posX += 64; }
                  else if (direction == 0) { if (canMove(0, 64)) posY -= 64; }
                  else if (direction == 4) { if (canMove(4, 64)) posY += 64; }
                  break;
               case 6:
                  if (hitEnemy && (MainCanvas.takeKeyState() & 16) != 0) {}
                  else nextState = 0;
                  break;
               case 7: case 8:
                  if (direction == 6) { if (canMove(6, 64)) posX -= 64; }
                  else if (direction == 2) { if (canMove(2, 64)) posX += 64; }
                  else if (direction == 0) { if (canMove(0, 64)) posY -= 64; }
                  else if (direction == 4) { if (canMove(4, 64)) posY += 64; }
                  break;
               case 9:
                  if (hitEnemy && (MainCanvas.takeKeyState() & 16) != 0) {
                     // advanceFrame has already run this tick, so frame++ moves straight to 10.
                     // With frameTimer 10, frame 10 holds for ten more ticks and the eleventh tick
                     // steps to 11. isChargingSpecial reports this hold.
                     frameTimer = 10;
                     frame++;
                     MainCanvas.animTick = 0;
                     MainCanvas.playSound(0, false);
                  } else {
                     nextState = 0;
                  }
                  break;
               case 11: case 12:
                  if (direction == 6) { if (canMove(6, 64)) posX -= 64; }
                  else if (direction == 2) { if (canMove(2, 64)) posX += 64; }
                  else if (direction == 0) { if (canMove(0, 64)) posY -= 64; }
                  else if (direction == 4) { if (canMove(4, 64)) posY += 64; }
                  break;
            }

            // calculate hitbox based on direction
            if (direction == 6) {
               hitLeft = posX - 512;
               hitTop = posY - 128;
               hitRight = posX;
               hitBottom = posY + 128;
            } else if (direction == 2) {
               hitLeft = posX;
               hitTop = posY - 128;
               hitRight = posX + 512;
               hitBottom = posY + 128;
            } else if (direction == 0) {
               hitLeft = posX - 128;
               hitTop = posY - 512;
               hitRight = posX + 128;
               hitBottom = posY + 64;
            } else if (direction == 4) {
               hitLeft = posX - 128;
               hitTop = posY;
               hitRight = posX + 128;
               hitBottom = posY + 512 + 128;
            }

            // Stepping past frame 14 ends the combo and returns to standing.
            if (frameDone) {
               snapToGrid();
               nextState = 0;
            }

            // check hits on damage frames
            if (frame == 1 || frame == 4 || frame == 7 || frame == 11) {
               // hitEnemy is reset at each strike, so the next combo test at frame 3, 6 or 9
               // depends only on this strike.
               hitEnemy = false;
               for (int i = 0; i < 20; i++) {
                  // Only active actors in state 0 or 1, and not in action 3 or 4, can be hit among
                  // the first 20 entries of MainCanvas.actors. A struck actor is put into action
                  // 3, or 4 once its health is 0 or less, so the same filter skips it on later
                  // strikes until its action changes.
                  if (MainCanvas.actors[i].active
                     && (MainCanvas.actors[i].state == 0 || MainCanvas.actors[i].state == 1)
                     && MainCanvas.actors[i].action != 3
                     && MainCanvas.actors[i].action != 4
                     && MainCanvas.actors[i].intersects(hitLeft, hitTop, hitRight, hitBottom)) {
                     MainCanvas.actors[i].snapToGrid();
                     // The struck actor is turned to face back toward the player, opposite the
                     // player's direction.
                     if (direction == 6) MainCanvas.actors[i].direction = 2;
                     else if (direction == 2) MainCanvas.actors[i].direction = 6;
                     else if (direction == 0) MainCanvas.actors[i].direction = 4;
                     else if (direction == 4) MainCanvas.actors[i].direction = 0;

                     damage = 0;
                     // A state 0 actor takes 256 / MainCanvas.currentLevel, 2 less on frame 7 and
                     // 64 more on frame 11. At level 2 that is 128, 126 on frame 7 and 192 on
                     // frame 11. A state 1 actor takes a flat 16 with the same adjustments.
                     // Cooldown is 5 when randomInt(0, 100) returns under 90 for state 0, and 2
                     // when it returns under 20 for state 1.
                     if (MainCanvas.actors[i].state == 0) {
                        damage = 256 / MainCanvas.currentLevel;
                        if (frame == 7) damage -= 2;
                        if (frame == 11) damage += 64;
                        if (MainCanvas.randomInt(0, 100) < 90) MainCanvas.actors[i].cooldown = 5;
                        else MainCanvas.actors[i].cooldown = 0;
                     } else if (MainCanvas.actors[i].state == 1) {
                        damage = 16;
                        if (frame == 7) damage -= 2;
                        if (frame == 11) damage += 64;
                        if (MainCanvas.randomInt(0, 100) < 20) MainCanvas.actors[i].cooldown = 2;
                        else MainCanvas.actors[i].cooldown = 1;
                     }
                     MainCanvas.actors[i].health -= damage;
                     MainCanvas.actors[i].action = 3;
                     MainCanvas.actors[i].frame = 0;
                     hitEnemy = true;
                     MainCanvas.registerHit();
                     // Each actor the sword strikes adds 32 magic, capped at 1024. This is what
                     // refills magic for the special attack, whose own hits add nothing.
                     gainMagic(32);
                     if (MainCanvas.actors[i].health <= 0) {
                        MainCanvas.actors[i].action = 4;
                        MainCanvas.actors[i].frame = 0;
                     }
                  }
               }
            }
            break;

         case 3: // taking damage
            // Knockback. Frames 1 and 2 each push the player 64 units away from the facing
            // direction, checked with canMove opposite to it. The wrap after frame 2 snaps the
            // position and returns to standing.
            if (frameDone) {
               snapToGrid();
               nextState = 0;
            }
            if (frame == 1 || frame == 2) {
               if (direction == 6) { if (canMove(2, 64)) posX += 64; }
               else if (direction == 2) { if (canMove(6, 64)) posX -= 64; }
               else if (direction == 0) { if (canMove(4, 64)) posY += 64; }
               else if (direction == 4) { if (canMove(0, 64)) posY -= 64; }
            }
            break;

         case 4: // dying
            if (frameDone) {
               // Pinned at 3 so the last dying frame holds. advanceFrame wraps on every later call
               // and this line restores it. gameOver is raised only once, with fadeTimer 20.
               frame = 3;
               if (!MainCanvas.gameOver) {
                  MainCanvas.gameOver = true;
                  MainCanvas.fadeTimer = 20;
               }
            }
            // Dying pushes back the same way on frames 1 and 2, before the frame is pinned at 3.
            if (frame == 1 || frame == 2) {
               if (direction == 6) { if (canMove(2, 64)) posX += 64; }
               else if (direction == 2) { if (canMove(6, 64)) posX -= 64; }
               else if (direction == 0) { if (canMove(4, 64)) posY += 64; }
               else if (direction == 4) { if (canMove(0, 64)) posY -= 64; }
            }
            break;

         case 5: // dash / run
            // Dashing moves 128 a tick over frames 0..1, so one dash cycle covers 256 units, two
            // tiles.
            switch (direction) {
               case 0: posY -= 128; break;
               case 2: posX += 128; break;
               case 4: posY += 128; break;
               case 6: posX -= 128; break;
            }
            if (frameDone) {
               snapToGrid();
               nextState = 0;
               // Chaining another dash needs the key for the current direction and two clear
               // tiles. Any other held direction key sets standing, and since the checks run in
               // order, a later mismatched key cancels an earlier match.
               if ((MainCanvas.takeKeyState() & 1) != 0) {
                  if (direction == 0) {
                     if (canMove(0, 256)) nextState = 5;
                     else nextState = 0;
                  } else nextState = 0;
               }
               if ((MainCanvas.takeKeyState() & 2) != 0) {
                  if (direction == 4) {
                     if (canMove(4, 256)) nextState = 5;
                     else nextState = 0;
                  } else nextState = 0;
               }
               if ((MainCanvas.takeKeyState() & 4) != 0) {
                  if (direction == 6) {
                     if (canMove(6, 256)) nextState = 5;
                     else nextState = 0;
                  } else nextState = 0;
               }
               if ((MainCanvas.takeKeyState() & 8) != 0) {
                  if (direction == 2) {
                     if (canMove(2, 256)) nextState = 5;
                     else nextState = 0;
                  } else nextState = 0;
               }
               // Attack during or at the end of a dash calls setState(2) directly and sets frame
               // 6. The next tick steps to frame 7, so only the last strikes of the combo run.
               // Because state already equals nextState, the transition at the end of update does
               // not repeat.
               if ((MainCanvas.takeKeyState() & 16) != 0) {
                  nextState = 2;
                  setState(2);
                  frame = 6;
               }
            } else {
               if ((MainCanvas.takeKeyState() & 16) != 0) {
                  // Mid-dash the position is snapped before the attack starts.
                  snapToGrid();
                  nextState = 2;
                  setState(2);
                  frame = 6;
               }
            }
            break;

         case 6: // special attack
            // Special attack. After the frame 0 charge, every tick costs 32 magic, floored at 0.
            // Example: entering with 128 magic leaves 96, 64, 32 and 0 on frames 1 to 4, so frame
            // 7 sees 0 and does not loop.
            if (frame != 0) {
               magic -= 32;
               if (magic < 0) magic = 0;
            }
            switch (frame) {
               case 0:
                  hitLeft = 0; hitTop = 0; hitRight = 0; hitBottom = 0;
                  break;
               case 1: case 2:
                  if (direction == 6) { if (canMove(6, 64)) posX -= 64; }
                  else if (direction == 2) { if (canMove(2, 64)) posX += 64; }
                  else if (direction == 0) { if (canMove(0, 64)) posY -= 64; }
                  else if (direction == 4) { if (canMove(4, 64)) posY += 64; }
                  break;
               case 4: case 5:
                  if (direction == 6) { if (canMove(6, 64)) posX -= 64; }
                  else if (direction == 2) { if (canMove(2, 64)) posX += 64; }
                  else if (direction == 0) { if (canMove(0, 64)) posY -= 64; }
                  else if (direction == 4) { if (canMove(4, 64)) posY += 64; }
                  break;
               case 7:
                  System.out.println("magic=" + magic);
                  // Frame 7 loops back to frame 1 while magic is above 32. The frame-1 hit test
                  // below runs on this same tick. With frameTimer 1 the next decrement only
                  // reaches 0, so frame 1 also lasts through the next tick.
                  if (magic > 32) {
                     frame = 1;
                     frameTimer = 1;
                  }
                  break;
               case 8: case 9:
                  if (direction == 6) { if (canMove(6, 64)) posX -= 64; }
                  else if (direction == 2) { if (canMove(2, 64)) posX += 64; }
                  else if (direction == 0) { if (canMove(0, 64)) posY -= 64; }
                  else if (direction == 4) { if (canMove(4, 64)) posY += 64; }
                  break;
            }

            // calculate hitbox based on direction
            if (direction == 6) {
               hitLeft = posX - 512;
               hitTop = posY - 128;
               hitRight = posX;
               hitBottom = posY + 128;
            } else if (direction == 2) {
               hitLeft = posX;
               hitTop = posY - 128;
               hitRight = posX + 512;
               hitBottom = posY + 128;
            } else if (direction == 0) {
               hitLeft = posX - 128;
               hitTop = posY - 512;
               hitRight = posX + 128;
               hitBottom = posY + 64;
            } else if (direction == 4) {
               hitLeft = posX - 128;
               hitTop = posY;
               hitRight = posX + 128;
               hitBottom = posY + 512 + 128;
            }

            if (frameDone) {
               snapToGrid();
               nextState = 0;
            }

            // Special strikes land on frames 1, 4, 8 and 11. Each deals 64, or 192 on frames 8 and
            // 11, sets cooldown to 0 and adds no magic.
            if (frame == 1 || frame == 4 || frame == 8 || frame == 11) {
               hitEnemy = false;
               for (int i = 0; i < 20; i++) {
                  if (MainCanvas.actors[i].active
                     && (MainCanvas.actors[i].state == 0 || MainCanvas.actors[i].state == 1)
                     && MainCanvas.actors[i].action != 3
                     && MainCanvas.actors[i].action != 4
                     && MainCanvas.actors[i].intersects(hitLeft, hitTop, hitRight, hitBottom)) {
                     MainCanvas.actors[i].snapToGrid();
                     if (direction == 6) MainCanvas.actors[i].direction = 2;
                     else if (direction == 2) MainCanvas.actors[i].direction = 6;
                     else if (direction == 0) MainCanvas.actors[i].direction = 4;
                     else if (direction == 4) MainCanvas.actors[i].direction = 0;

                     damage = 0;
                     if (MainCanvas.actors[i].state == 0 || MainCanvas.actors[i].state == 1) {
                        damage = 64;
                        if (frame == 8 || frame == 11) damage += 128;
                        MainCanvas.actors[i].health -= damage;
                        MainCanvas.actors[i].action = 3;
                        MainCanvas.actors[i].frame = 0;
                        MainCanvas.actors[i].cooldown = 0;
                     }
                     hitEnemy = true;
                     MainCanvas.registerHit();
                     if (MainCanvas.actors[i].health <= 0) {
                        MainCanvas.actors[i].action = 4;
                        MainCanvas.actors[i].frame = 0;
                     }
                  }
               }
            }
            break;
      }

      // Health at or below 0 overrides whatever state was chosen this tick. While already dying,
      // this keeps nextState at 4.
      if (health <= 0) {
         System.out.println("health <= 0 game_over");
         nextState = 4;
      }

      // setState runs only on a real change, so a continuing state keeps its frame. The key
      // history is cleared on every change except into walking, which lets walk steps chain into a
      // double-tap dash.
      if (nextState != state) {
         setState(nextState);
         if (state != 1) {
            MainCanvas.keyPressCount = 0;
            MainCanvas.keysPressed[0] = 0;
            MainCanvas.keysPressed[1] = 0;
         }
      }
   }

   /**
    * Reads only the first two of each group of four stateFrames entries and restarts at the base
    * frame. frameTimer is left alone, so a hold set just before, such as the special attack's 10,
    * carries into the new state.
    */
   public final void setState(int newState) {
      state = newState;
      int idx = state * 4;
      baseFrame = stateFrames[idx + 0];
      frameLimit = stateFrames[idx + 1];
      frame = baseFrame;
   }

   /**
    * A negative amount hurts and plays sound 1; a positive one heals, up to 1024. With
    * MainCanvas.cheatUnlocked the change is skipped, but the sound has already played. Nothing
    * stops health going below 0 here; update's check then starts dying.
    */
   public final void takeDamage(int amount) {
      if (amount < 0) MainCanvas.playSound(1, false);
      if (MainCanvas.cheatUnlocked) return;
      System.out.println("deltaHealth = " + amount);
      health += amount;
      if (health > 1024) health = 1024;
   }

   /**
    * Adds to magic and caps it at 1024. It has no lower bound; the special attack floors magic
    * itself.
    */
   public final void gainMagic(int amount) {
      magic += amount;
      if (magic > 1024) magic = 1024;
   }

   /**
    * The player's box spans posX-127 to posX+127 and posY+1 to posY+127, the same edges canMove
    * probes. The comparisons are strict, so a rectangle whose left edge is exactly posX+127 does
    * not overlap.
    */
   public final boolean overlaps(int left, int top, int right, int bottom) {
      int myLeft = posX - 127;
      int myRight = posX + 127;
      int myTop = posY + 1;
      int myBottom = posY + 127;
      return left < myRight
         && right > myLeft
         && top < myBottom
         && bottom > myTop;
   }

   /**
    * Shifts the two leading corners of the overlaps box by step in direction dir and asks
    * MainCanvas.tileNearPlayer about each. The move is allowed only when both return -1. Example:
    * dir 6 with step 128 probes (-255, 1) and (-255, 127) relative to the player. Any other dir
    * returns false.
    */
   public final boolean canMove(int dir, int step) {
      if (dir == 0) {
         if (MainCanvas.tileNearPlayer(-127, 1 - step, 128) == -1
            && MainCanvas.tileNearPlayer(127, 1 - step, 128) == -1) return true;
      } else if (dir == 4) {
         if (MainCanvas.tileNearPlayer(-127, 127 + step, 128) == -1
            && MainCanvas.tileNearPlayer(127, 127 + step, 128) == -1) return true;
      } else if (dir == 6) {
         if (MainCanvas.tileNearPlayer(-127 - step, 1, 128) == -1
            && MainCanvas.tileNearPlayer(-127 - step, 127, 128) == -1) return true;
      } else if (dir == 2) {
         if (MainCanvas.tileNearPlayer(127 + step, 1, 128) == -1
            && MainCanvas.tileNearPlayer(127 + step, 127, 128) == -1) return true;
      }
      return false;
   }

   /**
    * True during the sword's frame 10 hold while frameTimer is still positive, and during the
    * special attack's frame 0 charge.
    */
   public final boolean isChargingSpecial() {
      return (state == 2 && frame == 10 && frameTimer > 0) || (state == 6 && frame == 0);
   }

   /**
    * Clears the low 7 bits to align on a multiple of 128. The arithmetic shift rounds down, so 200
    * becomes 128 and -10 becomes -128.
    */
   public final void snapToGrid() {
      posX = (posX >> 7) << 7;
      posY = (posY >> 7) << 7;
   }

   /**
    * Converts the position to pixels at 16 units each (posX 2048 gives 128) and adds cx and cy. It
    * then picks a six-byte frameData record and queues it with MainCanvas.addSprite, shifted by
    * the record's anchor so the anchor lands on the position.
    */
   public final void drawSprite(int cx, int cy) {
      int screenX = (posX * 16 >> 8) + cx;
      int screenY = (posY * 16 >> 8) + cy;
      byte baseType = stateOffsets[state * 2];
      // Record index: stateOffsets gives the state's first record, and each frame adds one
      // six-byte record. The switch below adds a per-direction block of (frameLimit + 1) records:
      // walking adds 12 per direction for frames 0..1, knockback 18 for 0..2, dying 24 for 0..3.
      int frameIdx = (stateOffsets[state * 2 + 1] * 6) + frame * 6;

      // direction offset lookup
      switch (state) {
         case 0:
            // Standing faces only left or right, following lastDirection. The right-facing records
            // start four records later.
            if (lastDirection == 2) frameIdx += 24;
            break;
         case 1:
            if (direction == 0) frameIdx += 24;
            else if (direction == 2) frameIdx += 36;
            else if (direction == 4) frameIdx += 12;
            break;
         case 2:
            // Sword and special keep one record set for left and right and a second for up and
            // down, 15 and 13 records later, matching their frame ranges 0..14 and 0..12.
            if (direction == 4 || direction == 0) frameIdx += 90;
            break;
         case 3:
            if (direction == 0) frameIdx += 36;
            else if (direction == 2) frameIdx += 54;
            else if (direction == 4) frameIdx += 18;
            break;
         case 4:
            if (direction == 0) frameIdx += 48;
            else if (direction == 2) frameIdx += 72;
            else if (direction == 4) frameIdx += 24;
            break;
         case 5:
            if (direction == 0) frameIdx += 24;
            else if (direction == 2) frameIdx += 36;
            else if (direction == 4) frameIdx += 12;
            break;
         case 6:
            if (direction == 4 || direction == 0) frameIdx += 78;
            break;
      }

      // Each byte is masked with 255, so negative table entries read as 128 to 255.
      int srcX = frameData[frameIdx] & 255;
      int srcY = frameData[frameIdx + 1] & 255;
      int w = frameData[frameIdx + 2] & 255;
      int h = frameData[frameIdx + 3] & 255;
      int ox = frameData[frameIdx + 4] & 255;
      int oy = frameData[frameIdx + 5] & 255;
      int spriteType;

      // special handling for attack and special attack states
      if (state == 2) {
         spriteType = baseType;
         // Right-facing attack frames take the same region 32 pixels lower, and the horizontal
         // anchor is mirrored to measure from the other edge. Up and down use sprite type 20, with
         // up also 34 pixels lower.
         if (direction == 2) {
            srcY += 32;
            ox = w - ox;
         } else if (direction == 4) {
            spriteType = 20;
         } else if (direction == 0) {
            spriteType = 20;
            srcY += 34;
         }
      } else if (state == 6) {
         spriteType = baseType;
         // The special's charge frame uses sprite type 23 with a fixed source x for right and up
         // instead of the table's.
         if (frame == 0) {
            spriteType = 23;
            if (direction == 2) {
               srcX = 49;
               ox = w - 13;
            } else if (direction == 0) {
               srcX = 35;
            }
         } else if (direction == 2) {
            srcY += 32;
            ox = w - ox;
         } else if (direction == 4) {
            spriteType = 20;
         } else if (direction == 0) {
            spriteType = 20;
            srcY += 34;
         }
      } else {
         spriteType = baseType;
      }

      // Width and height are narrowed to byte, which holds every size in frameData (at most 48).
      MainCanvas.addSprite((short) (screenX - ox), (short) (screenY - oy), screenY,
         (byte) spriteType, (short) srcX, (short) srcY,
         (byte) w, (byte) h, -1, (byte) 4, (short) 0);
   }

   /**
    * Draws the slash overlay on attack frames and blood on hurt or dying frames. Each overlay
    * clips to a small rectangle and shifts the whole sheet so the wanted region lands inside it.
    * Right-facing mirrors the left clip across the sprite's width: on frame 1 the left clip spans
    * cx-15 to cx+1 and the right one spans cx+width-1 to cx+width+15.
    */
   public final void paint(Graphics g, int cx, int cy, int width) {
      // Sword overlays take regions of images[19] for left and right and images[20] for up and
      // down. Each right-facing draw reads the same images[19] region 32 pixels lower.
      if (state == 2) {
         if (frame == 1) {
            if (direction == 6) {
               cx -= 15; cy += 12;
               g.setClip(cx, cy, 16, 11);
               g.drawImage(MainCanvas.images[19], cx - 242, cy - 5, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 2) {
               cx += width - 16 + 15; cy += 12;
               g.setClip(cx, cy, 16, 11);
               g.drawImage(MainCanvas.images[19], cx - 242, cy - 5 - 32, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 4) {
               cx += 4; cy += 17;
               g.setClip(cx, cy, 21, 27);
               g.drawImage(MainCanvas.images[20], cx - 197, cy - 5, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 0) {
               cx += 3; cy -= 8;
               g.setClip(cx, cy, 21, 27);
               g.drawImage(MainCanvas.images[20], cx - 197, cy - 36, Graphics.TOP | Graphics.LEFT);
            }
         } else if (frame == 4) {
            // Frame 4 keeps frame 1's clip for left and right but reads a region 11 pixels lower.
            // For up and down it reads 21 pixels further left in images[20].
            if (direction == 6) {
               cx -= 15; cy += 12;
               g.setClip(cx, cy, 16, 11);
               g.drawImage(MainCanvas.images[19], cx - 242, cy - 16, Graphics.TOP | Graphics.LEFT);
            }
            if (direction == 2) {
               cx += width - 16 + 15; cy += 12;
               g.setClip(cx, cy, 16, 11);
               g.drawImage(MainCanvas.images[19], cx - 242, cy - 16 - 32, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 4) {
               cx += 1; cy += 17;
               g.setClip(cx, cy, 21, 27);
               g.drawImage(MainCanvas.images[20], cx - 176, cy - 5, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 0) {
               cy -= 8;
               g.setClip(cx, cy, 21, 27);
               g.drawImage(MainCanvas.images[20], cx - 176, cy - 36, Graphics.TOP | Graphics.LEFT);
            }
         } else if (frame == 7) {
            // Frames 7 and 8 share one source region in each image. Frame 8's clip sits 4 pixels
            // further out to the side, or further forward when facing up or down.
            if (direction == 6) {
               cx -= 11; cy += 3;
               g.setClip(cx, cy, 22, 13);
               g.drawImage(MainCanvas.images[19], cx - 299, cy - 12, Graphics.TOP | Graphics.LEFT);
            }
            if (direction == 2) {
               cx += width - 22 + 11; cy += 3;
               g.setClip(cx, cy, 22, 13);
               g.drawImage(MainCanvas.images[19], cx - 299, cy - 12 - 32, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 4) {
               cx += 1; cy += 24;
               g.setClip(cx, cy, 13, 22);
               g.drawImage(MainCanvas.images[20], cx - 224, cy - 11, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 0) {
               cx += 1; cy -= 9;
               g.setClip(cx, cy, 13, 22);
               g.drawImage(MainCanvas.images[20], cx - 224, cy - 35, Graphics.TOP | Graphics.LEFT);
            }
         } else if (frame == 8) {
            if (direction == 6) {
               cx -= 15; cy += 3;
               g.setClip(cx, cy, 22, 13);
               g.drawImage(MainCanvas.images[19], cx - 299, cy - 12, Graphics.TOP | Graphics.LEFT);
            }
            if (direction == 2) {
               cx += width - 22 + 15; cy += 3;
               g.setClip(cx, cy, 22, 13);
               g.drawImage(MainCanvas.images[19], cx - 299, cy - 12 - 32, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 4) {
               cx += 1; cy += 28;
               g.setClip(cx, cy, 13, 22);
               g.drawImage(MainCanvas.images[20], cx - 224, cy - 11, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 0) {
               cx += 1; cy -= 13;
               g.setClip(cx, cy, 13, 22);
               g.drawImage(MainCanvas.images[20], cx - 224, cy - 35, Graphics.TOP | Graphics.LEFT);
            }
         } else if (frame == 11) {
            // Frame 11 and the wind-down frame 13 draw 20 pixel wide regions 20 pixels apart on
            // images[19], with frame 13 placed slightly further out.
            if (direction == 6) {
               cx -= 11; cy -= 3;
               g.setClip(cx, cy, 20, 28);
               g.drawImage(MainCanvas.images[19], cx - 258, cy - 3, Graphics.TOP | Graphics.LEFT);
            }
            if (direction == 2) {
               cx += width - 20 + 11; cy -= 3;
               g.setClip(cx, cy, 20, 28);
               g.drawImage(MainCanvas.images[19], cx - 258, cy - 3 - 32, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 4) {
               cx -= 1; cy += 32;
               g.setClip(cx, cy, 25, 11);
               g.drawImage(MainCanvas.images[20], cx - 218, cy, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 0) {
               cx -= 1; cy -= 4;
               g.setClip(cx, cy, 25, 11);
               g.drawImage(MainCanvas.images[20], cx - 218, cy - 57, Graphics.TOP | Graphics.LEFT);
            }
         } else if (frame == 13) {
            if (direction == 6) {
               cx -= 12; cy -= 4;
               g.setClip(cx, cy, 20, 28);
               g.drawImage(MainCanvas.images[19], cx - 278, cy - 3, Graphics.TOP | Graphics.LEFT);
            }
            if (direction == 2) {
               cx += width - 20 + 12; cy -= 4;
               g.setClip(cx, cy, 20, 28);
               g.drawImage(MainCanvas.images[19], cx - 278, cy - 3 - 32, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 4) {
               cx -= 1; cy += 36;
               g.setClip(cx, cy, 25, 11);
               g.drawImage(MainCanvas.images[20], cx - 218, cy, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 0) {
               cx -= 1; cy -= 8;
               g.setClip(cx, cy, 25, 11);
               g.drawImage(MainCanvas.images[20], cx - 218, cy - 57, Graphics.TOP | Graphics.LEFT);
            }
         }
      } else if (state == 6) {
         // Special overlays reuse the sword's regions: frames 1 and 4 as in the sword, frame 8 as
         // sword frame 13, and frames 10 and 11 as sword frame 11, with frame 11 pushed 7 pixels
         // further out.
         if (frame == 1) {
            if (direction == 6) {
               cx -= 15; cy += 12;
               g.setClip(cx, cy, 16, 11);
               g.drawImage(MainCanvas.images[19], cx - 242, cy - 5, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 2) {
               cx += width - 16 + 15; cy += 12;
               g.setClip(cx, cy, 16, 11);
               g.drawImage(MainCanvas.images[19], cx - 242, cy - 5 - 32, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 4) {
               cx += 4; cy += 17;
               g.setClip(cx, cy, 21, 27);
               g.drawImage(MainCanvas.images[20], cx - 197, cy - 5, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 0) {
               cx += 3; cy -= 8;
               g.setClip(cx, cy, 21, 27);
               g.drawImage(MainCanvas.images[20], cx - 197, cy - 36, Graphics.TOP | Graphics.LEFT);
            }
         } else if (frame == 4) {
            if (direction == 6) {
               cx -= 15; cy += 12;
               g.setClip(cx, cy, 16, 11);
               g.drawImage(MainCanvas.images[19], cx - 242, cy - 16, Graphics.TOP | Graphics.LEFT);
            }
            if (direction == 2) {
               cx += width - 16 + 15; cy += 12;
               g.setClip(cx, cy, 16, 11);
               g.drawImage(MainCanvas.images[19], cx - 242, cy - 16 - 32, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 4) {
               cx += 1; cy += 17;
               g.setClip(cx, cy, 21, 27);
               g.drawImage(MainCanvas.images[20], cx - 176, cy - 5, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 0) {
               cy -= 8;
               g.setClip(cx, cy, 21, 27);
               g.drawImage(MainCanvas.images[20], cx - 176, cy - 36, Graphics.TOP | Graphics.LEFT);
            }
         } else if (frame == 8) {
            if (direction == 6) {
               cx -= 12; cy -= 4;
               g.setClip(cx, cy, 20, 28);
               g.drawImage(MainCanvas.images[19], cx - 278, cy - 3, Graphics.TOP | Graphics.LEFT);
            }
            if (direction == 2) {
               cx += width - 20 + 12; cy -= 4;
               g.setClip(cx, cy, 20, 28);
               g.drawImage(MainCanvas.images[19], cx - 278, cy - 3 - 32, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 4) {
               cx -= 1; cy += 36;
               g.setClip(cx, cy, 25, 11);
               g.drawImage(MainCanvas.images[20], cx - 218, cy, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 0) {
               cx -= 1; cy -= 8;
               g.setClip(cx, cy, 25, 11);
               g.drawImage(MainCanvas.images[20], cx - 218, cy - 57, Graphics.TOP | Graphics.LEFT);
            }
         } else if (frame == 10) {
            if (direction == 6) {
               cx -= 11; cy -= 3;
               g.setClip(cx, cy, 20, 28);
               g.drawImage(MainCanvas.images[19], cx - 258, cy - 3, Graphics.TOP | Graphics.LEFT);
            }
            if (direction == 2) {
               cx += width - 20 + 11; cy -= 3;
               g.setClip(cx, cy, 20, 28);
               g.drawImage(MainCanvas.images[19], cx - 258, cy - 3 - 32, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 4) {
               cx -= 1; cy += 32;
               g.setClip(cx, cy, 25, 11);
               g.drawImage(MainCanvas.images[20], cx - 218, cy, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 0) {
               cx -= 1; cy -= 4;
               g.setClip(cx, cy, 25, 11);
               g.drawImage(MainCanvas.images[20], cx - 218, cy - 57, Graphics.TOP | Graphics.LEFT);
            }
         } else if (frame == 11) {
            if (direction == 6) {
               cx -= 18; cy -= 3;
               g.setClip(cx, cy, 20, 28);
               g.drawImage(MainCanvas.images[19], cx - 258, cy - 3, Graphics.TOP | Graphics.LEFT);
            }
            if (direction == 2) {
               cx += width - 20 + 18; cy -= 3;
               g.setClip(cx, cy, 20, 28);
               g.drawImage(MainCanvas.images[19], cx - 258, cy - 3 - 32, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 4) {
               cx -= 1; cy += 39;
               g.setClip(cx, cy, 25, 11);
               g.drawImage(MainCanvas.images[20], cx - 218, cy, Graphics.TOP | Graphics.LEFT);
            } else if (direction == 0) {
               cx -= 1; cy -= 11;
               g.setClip(cx, cy, 25, 11);
               g.drawImage(MainCanvas.images[20], cx - 218, cy - 57, Graphics.TOP | Graphics.LEFT);
            }
         }
      } else if (state == 3 || (state == 4 && frame < 3)) {
         // Blood shows during knockback and on dying frames 0 to 2, so dying's pinned frame 3
         // shows none. Facing right or down, the splat sits near the left edge with argument 6;
         // facing left or up, it sits near the right edge with argument 2.
         if (direction == 2) {
            MainCanvas.drawBloodSplat(g, cx + 8, cy + 10, frame, 6);
         } else if (direction == 6) {
            MainCanvas.drawBloodSplat(g, cx + width - 8, cy + 10, frame, 2);
         } else if (direction == 4) {
            MainCanvas.drawBloodSplat(g, cx + 8 + 8, cy + 10, frame, 6);
         } else if (direction == 0) {
            MainCanvas.drawBloodSplat(g, cx + width - 8 - 8, cy + 10, frame, 2);
         }
      }
   }
}
