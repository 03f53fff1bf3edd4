import java.util.Vector;

/**
 * Runs the whole game on one thread. Each tick updates the state chosen by GameData.combo, sleeps,
 * then calls repaint() and serviceRepaints(). serviceRepaints() blocks until the pending paint is
 * done, so the next update never overlaps a paint.
 */
public class GameLoop extends Thread {
  boolean running = true;
  boolean paused = false;
  GameScreen canvas;
  GridCell currentSprite;
  int stepCount = 0;
  /**
   * Holds the vector GameData.particles refers to when this object is built. A later reassignment
   * of GameData.particles is not seen here.
   */
  Vector sprites = GameData.particles;
  Vector enemies;
  Game game;
  int stateLimit;
  int stateTimer;
  int spareCounter;
  int activeTicks = 0;
  int uptime = 0;
  int holdCounter = 0;

  public GameLoop(GameScreen gv, Game g) {
    this.game = g;
    this.canvas = gv;
    this.running = true;
  }

  public void run() {
    try {
      while (running) {
        if (canvas.paused) {
          continue;
        }

        // tickCounter stays in 0..9999.
        ++canvas.tickCounter;
        if (canvas.tickCounter > 9999) {
          canvas.tickCounter = 0;
        }

        // Both counters wrap to 0 before an int could overflow. uptime counts paused ticks too;
        // activeTicks does not.
        uptime = uptime < 9999999 ? ++uptime : 0;
        if (paused) {
          continue;
        }
        activeTicks = activeTicks < 9999999 ? ++activeTicks : 0;
        // Post-hit grace window. A hit sets ready=false and cursorX=0, and 24 ticks later ready is
        // true again. Every damage check requires ready.
        if (!GameData.ready) {
          ++GameData.cursorX;
          if (GameData.cursorX == 24) {
            GameData.ready = true;
          }
        }

        // currentState holds the last cell that was hit, for 30 ticks. A new hit on a cell in
        // value 3 resets cursorY and restarts the window.
        if (GameData.currentState != null) {
          ++GameData.cursorY;
          if (GameData.cursorY == 30) {
            GameData.currentState = null;
            GameData.cursorY = 0;
          }
        }
        // combo is the state machine: negative for the intro, 0 for the main menu, 1 for play, and
        // other values for menus and transitions.
        if (GameData.combo == 1) {
          if (GameData.debug) {
            handleInput();
          } else {
            if (GameData.selectedOption != -1) {
              // The tick order matters. AI picks next actions, input sets player motion,
              // animations advance, collisions set blocking flags from the tentative width/height,
              // and only then moveSprites applies motion that respects those flags.
              beginRetreat();
            }
            updateEnemyAi();
            handleInput();
            updateSprites();
            checkCollisions();
            moveSprites();
            // stepCount cycles 0..8.
            stepCount = stepCount < 8 ? ++stepCount : 0;
          }
        } else if (GameData.combo >= 0) {
          // Main menu timing. Once the timer passes the limit it drops back to 29, so input stays
          // enabled (above 24) without the timer growing. Keys queued during the first 20 ticks
          // are discarded.
          if (GameData.combo == 0) {
            ++stateTimer;
            if (stateTimer > stateLimit) {
              stateTimer = 29;
            } else if (stateTimer == 20) {
              canvas.keyEvents.removeAllElements();
            } else if (stateTimer > 24) {
              handleInput();
            }
          } else if (GameData.combo >= 6 && (GameData.combo >= 16 || GameData.combo <= 11) && (GameData.combo >= 26 || GameData.combo <= 21) && (GameData.combo <= 31 || GameData.combo >= 36)) {
            if (GameData.combo == 7) {
              ++stateTimer;
              // The round intro lasts exactly stateLimit ticks (32 from nextRound). stateLimit
              // becomes 1 so beginRetreat switches to combo 8 two ticks after selectedOption is
              // set.
              if (stateTimer == stateLimit) {
                GameData.combo = 1;
                canvas.keyEvents.removeAllElements();
                stateTimer = 0;
                stateLimit = 1;
              }
            } else if (GameData.combo == 6) {
              game.quit();
            } else if (GameData.combo == 8) {
              if (GameData.debug) {
                handleInput();
              } else {
                ++stateTimer;
                // The timer is pinned at stateLimit + 1, and input is read only there. In the tick
                // before, queued keys are dropped so earlier presses cannot leave this state.
                if (stateTimer > stateLimit + 1) {
                  stateTimer = stateLimit + 1;
                  handleInput();
                } else if (stateTimer > stateLimit - 1) {
                  canvas.keyEvents.removeAllElements();
                }
              }
            } else if (GameData.combo == 9) {
              ++stateTimer;
              // Once past the limit the timer restarts at 32. That tick clears keys, and input is
              // read from 33 on.
              if (stateTimer > stateLimit) {
                stateTimer = 32;
              } else if (stateTimer > 32) {
                handleInput();
              } else if (stateTimer == 32) {
                canvas.keyEvents.removeAllElements();
              }
            } else if (GameData.combo == 115) {
              ++stateTimer;
              // Game over (set in updatePlayer with a limit of 66) returns to the main menu on
              // time out. A key after tick 16 starts a new round instead.
              if (stateTimer > stateLimit) {
                GameData.combo = 0;
                GameData.dirty = true;
                GameData.alive = true;
                this.canvas.runGc();
                this.canvas.loadMenuData();
                GameData.animate = true;
                stateLimit = 40;
                stateTimer = 0;
                GameData.lives = 0;
                GameData.speed = 1;
              } else if (stateTimer > 16) {
                handleInput();
              }
            } else if (GameData.combo == 1000) {
              // Waits 51 ticks. handleInput ignores every key in this state.
              ++holdCounter;
              if (holdCounter > 50) {
                holdCounter = 0;
                GameData.combo = 0;
                GameData.dirty = true;
                GameData.alive = true;
                this.canvas.runGc();
                this.canvas.loadMenuData();
                GameData.animate = true;
                stateLimit = 40;
                stateTimer = 0;
                GameData.lives = 0;
                GameData.speed = 1;
              }
            } else if (GameData.combo == 100) {
              ++stateTimer;
              if (stateTimer > stateLimit - 8) {
                handleInput();
              } else if (stateTimer > stateLimit) {
                stateTimer = stateLimit - 3;
              }
            }
          } else {
            // menus and their closing transitions
            ++stateTimer;
            handleInput();
            if (stateTimer > stateLimit) {
              // Closing transitions 12..15 end in the main menu and 32..35 end in combo 9. Open
              // menus rewind to 22 so they never time out and keep accepting input.
              if (GameData.combo < 16 && GameData.combo > 11) {
                GameData.combo = 0;
                stateLimit = 40;
                GameData.menuIndex = -1;
                GameData.checkpoint = -1;
              } else if (GameData.combo > 31 && GameData.combo < 36) {
                GameData.combo = 9;
                stateLimit = 40;
              } else {
                stateTimer = 22;
              }
            }
          }
        } else {
          // intro countdown towards the main menu
          ++stateTimer;
          // Each time the timer passes the limit the intro advances one step. The main menu is set
          // up only when combo reaches 0.
          if (stateTimer > stateLimit) {
            ++GameData.combo;
            canvas.keyEvents.removeAllElements();
            canvas.loadMenuData();
            if (GameData.combo == 0) {
              GameData.loaded = true;
              canvas.loadGameImages();
            }
          }
        }

        // The intro runs at a 60 ms pace; every other state sleeps 1 ms per tick.
        if (GameData.combo < 0) {
          sleepFor(60L);
        } else {
          sleepFor(1L);
        }
        canvas.repaint();
        canvas.serviceRepaints();
      }
    } catch (Exception e) {
      // Any exception ends the loop thread after printing its trace.
      e.printStackTrace();
    }
  }

  /**
   * Only counts while selectedOption is set. After stateLimit ticks play switches to combo 8, with
   * 120 ticks before input is read.
   */
  void beginRetreat() {
    ++stateTimer;
    if (stateTimer > stateLimit) {
      GameData.combo = 8;
      stateTimer = 0;
      stateLimit = 120;
    }
  }

  void handleInput() {
    GridCell bc = canvas.player;
    // Takes only the oldest queued key; the rest of the queue is cleared at the end of this call.
    // lastKey is the key still held and drives continuous movement below.
    IntValue iv = Utils.popFirst(canvas.keyEvents);
    int lastKey = canvas.lastKey;
    if (GameData.debug) {
      // 53 is the Canvas code for key 5. In debug mode every key is swallowed; only fire in combo
      // 1 or 8 clears the flag.
      if ((GameData.combo == 1 || GameData.combo == 8) && iv != null && (iv.value == 53 || iv.value == -5)) {
        GameData.debug = false;
      }
      canvas.keyEvents.removeAllElements();
      canvas.lastKey = 0;
    } else {
      // Motion is rebuilt on every call. Horizontal speed survives only in the shot (2) and value
      // 8 states, and vertical speed never does. A player with no key queued or held therefore
      // stops.
      bc.width = bc.value == 2 || bc.value == 8 ? bc.width : 0;
      bc.height = 0;
      if (iv != null) {
        if (GameData.combo == 1) {
          // The player ignores movement while hit (3), dying (5), in the value 8 action or
          // respawning (10).
          if (!(bc.value == 3 || bc.value == 5 || bc.value == 8 || bc.value == 10)) {
            // 50, 56, 52 and 54 are the Canvas codes for keys 2, 8, 4 and 6.
            if (iv.value == -1 || iv.value == 50) {
              // If the move is blocked on this side, the player slides sideways in the facing
              // direction instead, unless that side is blocked too.
              if (bc.flags[0]) {
                bc.height = 0;
                if (!bc.flags[2] && bc.visible) {
                  bc.width = -5;
                } else if (!bc.flags[3] && !bc.visible) {
                  bc.width = 5;
                }
              } else {
                bc.height = -3;
              }
              bc.value = bc.value == 5 || bc.value == 10 ? bc.value : -1;
            } else if (iv.value == -2 || iv.value == 56) {
              if (bc.flags[1]) {
                bc.height = 0;
                if (!bc.flags[2] && bc.visible) {
                  bc.width = -5;
                } else if (!bc.flags[3] && !bc.visible) {
                  bc.width = 5;
                }
              } else {
                bc.height = 3;
              }
              bc.value = bc.value == 5 || bc.value == 10 ? bc.value : -2;
            } else if (iv.value == -3 || iv.value == 52) {
              if (bc.flags[2]) {
                bc.width = 0;
                if (!bc.flags[0]) {
                  bc.height = -3;
                }
              } else {
                bc.width = -5;
              }
              bc.value = bc.value == 5 || bc.value == 10 ? bc.value : -3;
              bc.visible = true;
            } else if (iv.value == -4 || iv.value == 54) {
              if (bc.flags[3]) {
                bc.width = 0;
                if (!bc.flags[1]) {
                  bc.height = 3;
                }
              } else {
                bc.width = 5;
              }
              bc.value = bc.value == 5 || bc.value == 10 ? bc.value : -4;
              bc.visible = false;
            } else if (iv.value == 53 || iv.value == -5) {
              // Fire needs fade at 12. updatePlayer raises fade by one per tick and firing resets
              // it, so there is at most one shot per 12 ticks.
              if (GameData.fade == 12) {
                bc.value = 2;
                bc.width = bc.visible ? 1 : -1;
                bc.frame = 0;
                GameData.fade = 0;
              }
            } else if (iv.value == 57) {
              bc.value = 7;
            } else if (iv.value == 51) {
              bc.timer = 8;
              bc.value = 8;
              bc.frame = 0;
            } else if (iv.value == -6 || iv.value == -5) {
              // Leaving play: one round is taken back from lives and every obstacle is reset to
              // volume 12.
              GameData.combo = 0;
              GameData.lives = GameData.lives > 0 ? GameData.lives - 1 : 0;
              for (int i = 0, n = GameData.obstacles.size(); i < n; ++i) {
                ((Note)GameData.obstacles.elementAt(i)).volume = 12;
              }
              GameData.alive = false;
              GameData.dirty = false;
              canvas.runGc();
              stateTimer = 0;
              stateLimit = 40;
            }
          }
        } else if (GameData.combo == 0) {
          if (iv.value == -1 || iv.value == 50 || iv.value == -3 || iv.value == 52) {
            // pauseTimer is the main menu cursor, 0..5, and wraps at both ends. Setting stateTimer
            // to 22 blocks input for 3 ticks.
            GameData.pauseTimer = GameData.pauseTimer > 0 ? GameData.pauseTimer - 1 : 5;
            stateTimer = 22;
            GameData.stageIndex = -1;
          } else if (iv.value == -2 || iv.value == 56 || iv.value == -4 || iv.value == 54) {
            GameData.pauseTimer = GameData.pauseTimer < 5 ? GameData.pauseTimer + 1 : 0;
            stateTimer = 22;
            GameData.stageIndex = 1;
          } else if (iv.value == -6 || iv.value == 53 || iv.value == -5) {
            stateTimer = 0;
            stateLimit = 48;
            // Item 0 starts a game (combo 7). Items 1..5 open combo 2..6, and combo 6 quits.
            GameData.combo = GameData.pauseTimer == 0 ? 7 : GameData.pauseTimer + 1;
            GameData.menuIndex = 0;
            if (GameData.combo == 7) {
              GameData.gridRows = 3;
              canvas.player.maxFrame = 90;
              GameData.selectedItem = -1;
              GameData.gridCols = 0;
              GameData.dirty = true;
              GameData.alive = true;
              bc.timer = 0;
              GameData.gridRows = 3;
              bc.maxFrame = 90;
              bc.row = 0;
              bc.col = (GameData.hudY + GameData.groundY) / 2;
              GameData.speed = 1;
              GameData.lives = 0;
              nextRound();
            } else if (GameData.combo == 2) {
              GameData.checkpoint = 0;
              // The options menu edits copies. They are written back to difficulty, longMode and
              // musicOn only when the menu is confirmed.
              GameData.progress = GameData.difficulty;
              GameData.visible = GameData.longMode;
              GameData.won = GameData.musicOn;
            } else if (GameData.combo == 3) {
              GameData.ammo = GameData.speed;
            } else if (GameData.combo == 6) {
              game.quit();
            }
            canvas.loadMenuData();
          } else if (iv.value == -7 && !GameData.animate) {
            nextRound();
          }
        } else if (GameData.combo > 1 && GameData.combo < 6) {
          if (iv.value == -7) {
            // Adding 10 turns menu 2..5 into its closing transition 12..15, which returns to the
            // main menu after 22 ticks.
            GameData.combo += 10;
            stateTimer = 0;
            stateLimit = 22;
            canvas.loadMenuData();
          }
          if (GameData.combo != 4 && GameData.combo != 5) {
            if (GameData.combo == 2) {
              if (iv.value == -1 || iv.value == 50) {
                GameData.checkpoint = GameData.checkpoint > 0 ? GameData.checkpoint - 1 : 0;
              } else if (iv.value == -2 || iv.value == 56) {
                GameData.checkpoint = GameData.checkpoint < 2 ? GameData.checkpoint + 1 : 2;
              }
              if (GameData.checkpoint == 0) {
                if (iv.value == -3 || iv.value == 52) {
                  GameData.progress = GameData.progress > 0 ? GameData.progress - 1 : 0;
                  GameData.shake = -1;
                  // Volume follows progress at once, in the range 0..10.
                  SoundManager.setVolume(GameData.progress);
                } else if (iv.value == -4 || iv.value == 54) {
                  GameData.progress = GameData.progress < 10 ? GameData.progress + 1 : 10;
                  GameData.shake = 1;
                  SoundManager.setVolume(GameData.progress);
                }
              } else if (GameData.checkpoint == 1) {
                if (iv.value == -3 || iv.value == 52) {
                  GameData.visible = !GameData.visible;
                  GameData.shake = -1;
                } else if (iv.value == -4 || iv.value == 54) {
                  GameData.visible = !GameData.visible;
                  GameData.shake = 1;
                }
              } else if (GameData.checkpoint == 2) {
                if (iv.value == -3 || iv.value == 52) {
                  GameData.won = !GameData.won;
                  GameData.shake = -1;
                } else if (iv.value == -4 || iv.value == 54) {
                  GameData.won = !GameData.won;
                  GameData.shake = 1;
                }
              }
              if (iv.value == -6 || iv.value == -5) {
                GameData.longMode = GameData.visible;
                GameData.musicOn = GameData.won;
                GameData.difficulty = GameData.progress;
                GameData.combo += 10;
                stateTimer = 0;
                stateLimit = 22;
                canvas.loadMenuData();
              }
            } else if (GameData.combo == 3) {
              if (iv.value == -3 || iv.value == 52) {
                // Stage choice is kept in 1..maxStage and becomes speed only on confirm.
                GameData.ammo = GameData.ammo > 1 ? GameData.ammo - 1 : 1;
                GameData.shake = -1;
              } else if (iv.value == -4 || iv.value == 54) {
                GameData.ammo = GameData.ammo < GameData.maxStage ? GameData.ammo + 1 : GameData.maxStage;
                GameData.shake = 1;
              }
              if (iv.value == -6 || iv.value == -5) {
                GameData.speed = GameData.ammo;
                GameData.dirty = true;
                GameData.alive = true;
                GameData.lives = 0;
                canvas.player.row = 0;
                canvas.player.col = 77;
                GameData.gridRows = 3;
                GameData.selectedItem = -1;
                bc.maxFrame = 90;
                nextRound();
              }
            }
          } else if (iv.value == -1 || iv.value == 50 || iv.value == -3 || iv.value == 52) {
            GameData.menuIndex = GameData.menuIndex > 0 ? GameData.menuIndex - 1 : 0;
            GameData.shake = -1;
          } else if (iv.value == -2 || iv.value == 56 || iv.value == -4 || iv.value == 54) {
            // The upper bound is sprites.size() - 7. With 10 entries menuIndex stays in 0..3; with
            // fewer than 7 the bound is negative.
            GameData.menuIndex = GameData.menuIndex < GameData.sprites.size() - 7 ? GameData.menuIndex + 1 : GameData.sprites.size() - 7;
            GameData.shake = 1;
          }
        } else if (GameData.combo == 8) {
          // After the 120-tick lockout a fire key resumes play and clears selectedOption.
          if (stateTimer > 16 && (iv.value == 53 || iv.value == -6 || iv.value == -5)) {
            GameData.combo = 1;
            GameData.selectedOption = -1;
          }
        } else if (GameData.combo == 115) {
          if (iv.value == 53 || iv.value == -6 || iv.value == -5) {
            GameData.lives = GameData.lives > 0 ? GameData.lives - 1 : 0;
            GameData.combo = 7;
            stateTimer = 0;
            bc.row = 0;
            bc.col = 77;
            GameData.gridRows = 3;
            canvas.player.maxFrame = 90;
            GameData.selectedItem = -1;
            GameData.dirty = true;
            GameData.alive = true;
            stateLimit = 32;
            nextRound();
          }
        } else if (GameData.combo == 1000) {
        } else if (GameData.combo == 100 && (iv.value == -6 || iv.value == 53 || iv.value == -5)) {
          GameData.combo = 0;
          GameData.dirty = true;
          GameData.alive = true;
          canvas.runGc();
          canvas.loadMenuData();
          stateLimit = 40;
          stateTimer = 0;
          GameData.lives = 0;
          GameData.speed = 1;
        }
        canvas.keyEvents.removeAllElements();
      }
      // held key keeps the player moving
      if (lastKey != 0 && GameData.combo == 1 && !(bc.value == 3 || bc.value == 5 || bc.value == 8 || bc.value == 10)) {
        // A held key repeats the move logic for queued keys each tick.
        if (lastKey == -1 || lastKey == 50) {
          if (bc.flags[0]) {
            bc.height = 0;
            bc.width = bc.visible ? -5 : 5;
          } else {
            bc.height = -3;
          }
          bc.value = bc.value == 5 || bc.value == 10 ? bc.value : -1;
        } else if (lastKey == -2 || lastKey == 56) {
          if (bc.flags[1]) {
            bc.height = 0;
            bc.width = bc.visible ? -5 : 5;
          } else {
            bc.height = 3;
          }
          bc.value = bc.value == 5 || bc.value == 10 ? bc.value : -2;
        } else if (lastKey == -3 || lastKey == 52) {
          if (bc.flags[2]) {
            bc.width = 0;
            bc.height = -3;
          } else {
            bc.width = -5;
          }
          bc.value = bc.value == 5 || bc.value == 10 ? bc.value : -3;
          bc.visible = true;
        } else if (lastKey == -4 || lastKey == 54) {
          if (bc.flags[3]) {
            bc.width = 0;
            bc.height = 3;
          } else {
            bc.width = 5;
          }
          bc.value = bc.value == 5 || bc.value == 10 ? bc.value : -4;
          bc.visible = false;
        } else if (lastKey == 53 || lastKey == -5) {
          if (GameData.fade == 12) {
            bc.value = 2;
            bc.width = bc.visible ? 1 : -1;
            bc.frame = 0;
            GameData.fade = 0;
          }
        } else if (lastKey == 51) {
          bc.timer = 8;
          bc.value = 8;
          bc.frame = 0;
        }
      }
    }
  }

  void updateSprites() {
    updatePlayer(canvas.player);

    // size() is re-read because updateSprite removes a dying cell, and i steps back to visit the
    // element that shifted in. Cells appended during the pass are updated in the same pass.
    for (int i = 0; i < sprites.size(); ++i) {
      currentSprite = (GridCell)sprites.elementAt(i);
      if (updateSprite(currentSprite)) {
        --i;
      }
    }
    enemies = GameData.effects;
    for (int i = 0; i < enemies.size(); ++i) {
      currentSprite = (GridCell)enemies.elementAt(i);
      if (updateSprite(currentSprite)) {
        --i;
      }
    }
  }

  boolean updateSprite(GridCell cell) {
    // Animation speed per enemy type and action. An action ends when frame passes 23: at step 3
    // that is 8 ticks (0, 3, ... 24), at step 6 it is 4.
    if (cell.delay == 7) {
      cell.frame = cell.value == 4 ? cell.frame + 6 : cell.value == 6 ? cell.frame + 1 : cell.frame + 3;
    } else if (cell.delay == 6) {
      cell.frame = cell.value == 2 ? cell.frame + 2 : cell.frame + 3;
    } else {
      cell.frame = cell.delay == 0 ? cell.frame + 5 : cell.frame + 3;
    }
    if (cell.delay == 3 && cell.value == 2) {
      cell.width = cell.visible ? -3 : 3;
    }
    // The end of an attack animation (value 2) emits that type's projectiles. Facing (visible)
    // chooses the direction, and the opposite side spawns 24 px further along row.
    if (cell.frame > 23) {
      if (cell.value == 2) {
        Vector target = GameData.bullets;
        int fromPlayer = 0;
        if (cell.delay == 1) {
          if (cell.visible) {
            target.addElement(new Counter(cell.row, cell.col + 9, -5, 0, 12));
          } else {
            target.addElement(new Counter(cell.row + 24, cell.col + 9, 5, 0, 12));
          }
        } else if (cell.delay == 2) {
          if (cell.visible) {
            target.addElement(new Counter(cell.row, cell.col + 3, -5, 0, 13));
            target.addElement(new Counter(cell.row, cell.col + 13, -5, 0, 13));
          } else {
            target.addElement(new Counter(cell.row + 24, cell.col + 3, 5, 0, 13));
            target.addElement(new Counter(cell.row + 24, cell.col + 13, 5, 0, 13));
          }
        } else if (cell.delay == 4) {
          if (cell.visible) {
            target.addElement(new Counter(cell.row, cell.col + 9, -8, 0, 15));
          } else {
            target.addElement(new Counter(cell.row + 24, cell.col + 9, 8, 0, 15));
          }
        } else if (cell.delay == 5) {
          int schemeNum = Utils.randomInt(100);

          if (schemeNum < 35) {
            Counter weapon;
            if (cell.visible) {
              weapon = new Counter(cell.row, cell.col + 9, -3, -6, 2);
            } else {
              weapon = new Counter(cell.row + 30, cell.col + 9, 3, -6, 2);
            }
            target.addElement(weapon);
            // frameTimer and nextState tie the beam to its emitter; moveSprites keeps its origin
            // on the cell until scrollItems clears both.
            GameData.frameTimer = weapon;
            GameData.nextState = cell;
          } else if (schemeNum < 65) {
            if (cell.visible) {
              target.addElement(new Counter(cell.row, cell.col + 9, -(3 + Utils.randomInt(3)), 0, 16));
            } else {
              target.addElement(new Counter(cell.row + 24, cell.col + 9, 3 + Utils.randomInt(3), 0, 16));
            }
          } else {
            if (cell.visible) {
              target.addElement(new Counter(cell.row, cell.col + 9, -2, -4, 6));
              target.addElement(new Counter(cell.row, cell.col + 9, -2, 4, 6));
            } else {
              target.addElement(new Counter(cell.row + 24, cell.col + 9, 2, -4, 6));
              target.addElement(new Counter(cell.row + 24, cell.col + 9, 2, 4, 6));
            }
          }
        } else if (cell.delay == 6) {
          int recruitChance = Utils.randomInt(100);
          // At most 2 summons are live. One copy spawns at each screen edge and the summoner
          // itself takes one of the two spots.
          if (recruitChance < 70 && GameData.kills < 2) {
            GridCell bc = canvas.player;
            // The same scroll offset as in moveSprites. With bc.row 300 it is -224, so the copies
            // appear at rows 224 and 370.
            int baseRow = 76 - bc.row > 0 ? 0 : 76 - bc.row < 176 - GameData.scoreLimit ? 176 - GameData.scoreLimit : 76 - bc.row;
            int index = Utils.randomInt(2);
            GridCell[] fodder = {new GridCell(-baseRow, (GameData.hudY + GameData.groundY) / 2, 0, 0, 0, 20, 6), new GridCell(-baseRow + 176 - 30, (GameData.hudY + GameData.groundY) / 2, 0, 0, 0, 20, 6)};
            ++GameData.kills;
            for (int i = 0; i < 2; ++i) {
              if (i != index) {
                GameData.particles.addElement(fodder[i]);
              } else {
                cell.row = fodder[i].row;
                cell.col = fodder[i].col;
              }
            }
          }
        } else if (cell.delay == 7) {
          int schemeNum = Utils.randomInt(100);
          // 20% of the time nothing follows. Otherwise it is a burst of 5..7 ground shots (timer
          // 4) or a charge lasting 8..21 AI ticks (timer 6).
          if (schemeNum < 20) {
          } else if (schemeNum < 60) {
            cell.timer = 4;
            GameData.hits = 5 + Utils.randomInt(3);
          } else {
            cell.timer = 6;
            GameData.chargeTimer = 8 + Utils.randomInt(14);
          }
        } else if (cell.delay == 0) {
          GridCell bc = canvas.player;
          if (GameData.ready) {
            // A melee contact at the end of the swing costs 30 health and starts the grace window.
            // The player switches to dying (5) at 0 or below, otherwise to hit (3).
            if (Utils.intersects(new Rect(bc.row, bc.col + 22, 24, 2), new Rect(cell.row, cell.col + 18, 24, 2))) {
              GameData.cursorX = 0;
              GameData.ready = false;
              bc.maxFrame -= 30;
              bc.value = bc.maxFrame < 1 ? 5 : 3;
            }
          }
        } else if (fromPlayer != 0) {
          GridCell bc = canvas.player;
          if (GameData.ready) {
            if (Utils.intersects(new Rect(bc.row, bc.col + 22, 24, 2), new Rect(cell.row, cell.col + 30, 24, 5))) {
              bc.maxFrame -= 60;
              GameData.ready = false;
              bc.value = bc.maxFrame < 1 ? 5 : 3;
            }
          }
        } else {
          if (cell.delay == -1) {
            if (cell.visible) {
              target.addElement(new Counter(cell.row, cell.col + 4, -3, 0, 0));
              target.addElement(new Counter(cell.row, cell.col + 14, -3, 0, 0));
            } else {
              target.addElement(new Counter(cell.row + 24, cell.col + 4, 3, 0, 0));
              target.addElement(new Counter(cell.row + 24, cell.col + 14, 3, 0, 0));
            }
          } else if (cell.delay == -2) {
            if (cell.visible) {
              target.addElement(new Counter(cell.row, cell.col + 9, -3, 0, 6));
            } else {
              target.addElement(new Counter(cell.row + 24, cell.col + 9, 3, 0, 6));
            }
          } else if (cell.delay == -3) {
            if (cell.visible) {
              target.addElement(new Counter(cell.row, cell.col + 9, -3, 0, 0));
            } else {
              target.addElement(new Counter(cell.row + 24, cell.col + 9, 3, 0, 0));
            }
          }
        }
      } else if (cell.delay == 7 && cell.value == 4) {
        // Each ground shot uses one of hits. updateEnemyAi repeats timer 4 until hits reaches 0.
        GameData.bullets.addElement(new Counter(cell.row + (cell.visible ? 15 : 5), cell.col, 0, -4, 3));
        GameData.hits = GameData.hits > 0 ? GameData.hits - 1 : 0;
      } else if (cell.delay == 7 && cell.value == 6) {
      } else {
        if (cell.value == 5) {
          // Removing the last enemy sets running and widens the scroll limit from scoreLimit to
          // timeLimit, opening the rest of the level.
          sprites.removeElement(cell);
          boolean stillRunning = sprites.size() != 0;
          GameData.running = !stillRunning;
          GameData.scoreLimit = stillRunning ? GameData.scoreLimit : GameData.timeLimit;
          if (cell.delay == 6) {
            --GameData.kills;
          }
          return true;
        }
        if (cell.value == 3) {
          GameData.cursorY = 0;
        } else if (cell.value == 20) {
          int seed = Utils.randomInt(100);
          // GameData.effects and GameData.obstacles are parallel: the index of this cell in
          // effects selects its obstacle, so both must be removed together.
          int index = GameData.effects.indexOf(cell);
          Note obstacle = (Note)GameData.obstacles.elementAt(index);
          // 70% of the time the obstacle becomes -5, which checkHits does not treat as solid.
          // Otherwise it becomes a pickup of type 15..18.
          if (seed < 70) {
            obstacle.volume = -5;
          } else {
            obstacle.volume = 15 + seed % 4;
            int visibleW = obstacle.volume == 13 ? 13 : obstacle.volume == 14 ? 9 : 9;
            int visibleH = obstacle.volume == 13 ? 15 : obstacle.volume == 14 ? 11 : 9;
            // For volumes 15..18 both lookups give 9, so pitch moves by 10 and duration by 17.
            obstacle.pitch += (14 - visibleW / 2);
            obstacle.duration += (26 - visibleH);
          }
          GameData.effects.removeElement(cell);
          GameData.obstacles.removeElement(obstacle);
          return true;
        }
      }
      // The next action comes from timer, set by updateEnemyAi. Negative actions become walking
      // (value 1) at a random 1..factor px per tick in that direction: 1..2 in longMode, else
      // 1..3.
      cell.value = cell.timer;
      cell.frame = 0;
      int factor = GameData.longMode ? 2 : 3;
      cell.width = cell.value == -1 || cell.value == -2 ? 0 : cell.value == -3 ? -Utils.randomInt(factor) - 1 : cell.value == -4 ? Utils.randomInt(factor) + 1 : cell.value == 1 || cell.value == 2 ? cell.width : 0;
      cell.height = cell.value == -3 || cell.value == -4 ? 0 : cell.value == -1 ? -Utils.randomInt(factor) - 1 : cell.value == -2 ? Utils.randomInt(factor) + 1 : 0;
      cell.value = cell.value < 0 ? 1 : cell.value;
      // Attacks by all types except 0 drift 1 px per tick in the facing direction.
      if (cell.value == 2 && cell.delay != 0) {
        cell.width = cell.visible ? 1 : -1;
      }
    }
    return false;
  }

  void updatePlayer(GridCell bc) {
    // The respawn (10) advances 1 per tick, so it lasts 23 ticks. Moves and value 1 advance 12 per
    // tick (2 ticks); other actions advance 3 per tick (8 ticks).
    bc.frame = bc.value == 10 ? bc.frame + 1 : bc.value == 1 ? bc.frame + 12 : bc.value >= 0 ? bc.frame + 3 : bc.frame + 12;
    GameData.fade = GameData.fade < 12 ? GameData.fade + 1 : 12;
    if (bc.frame > 22) {
      if (bc.value == 2) {
        bc.timer = 0;
      } else if (bc.value == 10) {
        canvas.keyEvents.removeAllElements();
        bc.timer = 0;
        GameData.cursorX = 0;
        GameData.ready = false;
      } else if (bc.value == 7) {
        Vector target = GameData.enemies;
        // gridCols is the remaining uses of the item in selectedItem. Item 2 clears all enemy
        // bullets instead of firing.
        if (GameData.gridCols > 0) {
          --GameData.gridCols;
          if (GameData.selectedItem == 2) {
            GameData.bullets.removeAllElements();
          } else if (GameData.selectedItem == 0) {
            if (bc.visible) {
              target.addElement(new Counter(bc.row, bc.col + 9, -16, 0, 0));
            } else {
              target.addElement(new Counter(bc.row + 24, bc.col + 9, 16, 0, 0));
            }
          } else if (GameData.selectedItem == 1) {
            if (bc.visible) {
              target.addElement(new Counter(bc.row, bc.col + 9, -8, 0, 6));
            } else {
              target.addElement(new Counter(bc.row + 24, bc.col + 9, 8, 0, 6));
            }
          } else if (GameData.selectedItem == 3) {
            if (bc.visible) {
              target.addElement(new Counter(bc.row, bc.col + 4, -5, 0, 0));
              target.addElement(new Counter(bc.row, bc.col + 14, -5, 0, 0));
            } else {
              target.addElement(new Counter(bc.row + 24, bc.col + 4, 5, 0, 0));
              target.addElement(new Counter(bc.row + 24, bc.col + 14, 5, 0, 0));
            }
          }
        }
      } else if (bc.value == 3) {
        canvas.keyEvents.removeAllElements();
        bc.timer = 0;
        GameData.coins = 0;
      } else if (bc.value == 8) {
        canvas.keyEvents.removeAllElements();
        bc.timer = 0;
      } else if (bc.value == 5) {
        // A death costs one of gridRows; at 0 the game ends in combo 115.
        --GameData.gridRows;
        GameData.gridCols = 0;
        GameData.selectedItem = -1;
        SoundManager.playHit();
        if (GameData.gridRows == 0) {
          GameData.combo = 115;
          GameData.finished = true;
          stateTimer = 0;
          stateLimit = 66;
        } else {
          bc.timer = 10;
          GameData.jumpStartY = bc.col;
          // The respawn state adds 3 to col on each of its 23 ticks, which is 69 px. Starting 69
          // back therefore brings the player to jumpStartY.
          bc.col -= 69;
          bc.maxFrame = 90;
        }
      }
      // Moves fall back to standing (1); otherwise timer selects the next action. Only 5 and 10
      // are kept in timer afterwards.
      bc.value = bc.value < 0 ? 1 : bc.timer;
      bc.frame = 0;
      bc.timer = bc.value == 5 || bc.value == 10 ? bc.value : 0;
    } else {
      bc.width = bc.value == -1 || bc.value == -2 ? 0 : bc.value == -3 ? -5 : bc.value == -4 ? 5 : bc.value == 8 ? bc.visible ? -6 : 6 : bc.value == 2 || bc.value == 3 || bc.value == 5 ? bc.width : 0;
      bc.height = bc.value == -3 || bc.value == -4 ? 0 : bc.value == -1 ? -3 : bc.value == -2 ? 3 : 0;
      bc.value = bc.value < 0 ? 1 : bc.value;
    }
    // The shot leaves on the third tick of the fire animation, when frame reaches 6.
    if (bc.frame == 6 && bc.value == 2) {
      Vector target = GameData.enemies;
      if (bc.visible) {
        target.addElement(new Counter(bc.row, bc.col + 9, -8, 0, 0));
      } else {
        target.addElement(new Counter(bc.row + 24, bc.col + 9, 8, 0, 0));
      }
    }
  }

  void moveSprites() {
    GridCell bc = canvas.player;
    if (bc.value == 5 || bc.value == 10) {
      if (bc.value == 10) {
        // During respawn col moves 3 per tick, and the clamp below is skipped.
        bc.col += 3;
      }
    } else {
      if (!bc.flags[0] && !bc.flags[1]) {
        bc.col += bc.height;
      }
      if (!bc.flags[2] && !bc.flags[3]) {
        bc.row += bc.width;
      }
    }
    int m = GameData.groundY;
    int t = GameData.hudY;
    // The stage ends when the player reaches timeLimit - 24 with no enemies left. combo is set to
    // 1000 after nextRound, so it ends as 1000 either way.
    if (bc.row > GameData.timeLimit - 24 && sprites.size() == 0) {
      bc.row = 0;
      bc.col = 50;
      GameData.dirty = true;
      GameData.alive = true;
      if (GameData.speed == 1 && GameData.lives < 3) {
        nextRound();
      }
      GameData.combo = 1000;
    } else {
      if (bc.value == 10 || GameData.combo == 15) {
      } else {
        // Keeps row within 0..scoreLimit - 24 and col within hudY..groundY.
        bc.row = bc.row < 0 ? 0 : bc.row > GameData.scoreLimit - 24 ? GameData.scoreLimit - 24 : bc.row;
        bc.col = bc.col < t ? t : bc.col > m ? m : bc.col;
      }
    }
    int n = sprites.size();
    // Per-type col limits, indexed by delay; negative delays use entry 8. delay must stay at 8 or
    // below, here and in every other per-type table.
    int[] bMap = {m + 4, m, m + 2, m, m, m - 6, m - 6, m - 11, m};
    int[] tMap = {t + 4, t, t + 2, t, t, t - 6, t - 6, t - 11, t};
    for (int i = 0; i < n; ++i) {
      currentSprite = (GridCell)sprites.elementAt(i);
      int index = currentSprite.delay < 0 ? 8 : currentSprite.delay;
      if (!currentSprite.flags[0] && !currentSprite.flags[1]) {
        currentSprite.col += currentSprite.height;
      }
      if (!currentSprite.flags[2] && !currentSprite.flags[3]) {
        currentSprite.row += currentSprite.width;
      }
      currentSprite.row = currentSprite.row < 0 ? 0 : currentSprite.row > GameData.scoreLimit - 24 ? GameData.scoreLimit - 24 : currentSprite.row;
      currentSprite.col = currentSprite.col < tMap[index] ? tMap[index] : currentSprite.col > bMap[index] ? bMap[index] : currentSprite.col;
    }
    if (GameData.frameTimer != null) {
      // Visible emitters place the beam at their row, others at row + 30, matching the spawn
      // offsets in updateSprite.
      GameData.frameTimer.start = GameData.nextState.visible ? GameData.nextState.row : GameData.nextState.row + 30;
      GameData.frameTimer.limit = GameData.nextState.col + 10;
    }
    // The scroll offset keeps the player 76 px into a 176 px view, clamped to 176 - scoreLimit..0.
    // With scoreLimit 1000: row 50 gives 0, row 500 gives -424, row 990 gives -824.
    int h = 76 - bc.row > 0 ? 0 : 76 - bc.row < 176 - GameData.scoreLimit ? 176 - GameData.scoreLimit : 76 - bc.row;
    scrollItems(GameData.enemies, h);
    scrollItems(GameData.bullets, h);
  }

  void nextRound() {
    // lives counts rounds within the stage. Passing score moves on to the next speed and adds one
    // to gridRows; passing level ends in combo 100.
    GameData.combo = 7;
    canvas.player.value = 0;
    canvas.player.timer = 0;
    canvas.player.frame = 0;
    canvas.keyEvents.removeAllElements();
    GameData.animate = false;
    stateLimit = 32;
    stateTimer = 0;
    ++GameData.lives;
    if (GameData.lives > GameData.score) {
      GameData.lives = 1;
      ++GameData.speed;
      if (GameData.speed > GameData.level) {
        GameData.combo = 100;
        GameData.animate = true;
        canvas.loadMenuData();
      } else {
        ++GameData.gridRows;
        canvas.loadStage();
        SoundManager.playJump();
      }
    } else {
      canvas.loadStage();
      SoundManager.playJump();
    }
  }

  /**
   * rate selects each item's behaviour; -10000 marks it for removal on its next visit.
   */
  void scrollItems(Vector v, int xOffset) {
    int n = v.size();
    for (int i = 0; i < n; ++i) {
      Counter c = (Counter)v.elementAt(i);
      if (c.rate == 0 || c.rate == 6) {
        c.start += c.step;
        c.limit += c.span;
        // span is cleared after one step, so rates 0 and 6 drift sideways only once.
        c.span = 0;
      } else if (c.rate == 1) {
        c.start += c.step;
        c.limit += c.span;
        // rate 1 speeds its drift by 1 per tick until span equals reverse. It then runs a 7-tick
        // -1 phase before removal.
        if (c.span == c.reverse) {
          c.rate = -1;
          c.reverse = 0;
        } else {
          ++c.span;
        }
      } else if (c.rate == 2) {
        // The beam grows one step per tick, and once it reaches reverse its tracking in GameData
        // is cleared.
        ++c.span;
        if (c.span == c.reverse) {
          GameData.frameTimer = null;
          GameData.nextState = null;
          c.rate = -10000;
        }
      } else if (c.rate == 3) {
        c.limit += c.span;
        // Once limit drops below 0 the item reappears at a random column in view, converted to a
        // world position by subtracting the offset. It then falls 116 px: at span 3 that takes 39
        // ticks, followed by 6 ticks in -30, the only phase that hurts the player.
        if (c.limit < 0) {
          c.rate = -3;
          c.start = Utils.randomInt(176) - xOffset;
          c.limit = Utils.randomInt(88) + -24;
          c.begin = c.limit + 116;
          c.reverse = 116;
          c.span = 3 + Utils.randomInt(2);
        }
      } else if (c.rate == -3) {
        c.limit += c.span;
        c.reverse -= c.span;
        if (c.reverse < 0) {
          c.rate = -30;
          c.reverse = 6;
        }
      } else if (c.rate == -30) {
        --c.reverse;
        if (c.reverse == 0) {
          c.rate = -10000;
        }
      } else if (c.rate == -1) {
        c.reverse = c.reverse < 6 ? c.reverse + 1 : -1;
        if (c.reverse == -1) {
          c.rate = -10000;
        }
      } else if (c.rate == -10000) {
        // The element that shifted into slot i is visited next.
        v.removeElement(c);
        --i;
        --n;
      } else {
        c.start += c.step;
        c.limit += c.span;
      }
      if (c.rate != 2 && c.rate != 3) {
        // Items whose screen position leaves -1..176 are marked for removal. Beams (2) and rising
        // items (3) are exempt.
        c.rate = c.start + xOffset < -1 || c.start + xOffset > 176 ? -10000 : c.rate;
      }
    }
  }

  void checkCollisions() {
    if (GameData.combo == 1) {
      checkHits(canvas.player);
      checkEnemyHits(canvas.player);
      for (int i = 0; i < sprites.size(); i++) {
        currentSprite = (GridCell)sprites.elementAt(i);
        checkHits(currentSprite);
        if (checkEnemyHits(currentSprite)) {
          --i;
        }
      }
      Vector v = GameData.effects;
      for (int i = 0; i < v.size(); ++i) {
        currentSprite = (GridCell)v.elementAt(i);
        checkEnemyHits(currentSprite);
      }
    }
  }

  /**
   * Marks cell as the last one hit, removes it from sprites at 0 health or below, and puts it in
   * the hit state.
   */
  void applyDamage(GridCell cell, int amount) {
    GameData.currentState = cell;
    cell.maxFrame -= amount;
    if (cell.maxFrame < 1) {
      sprites.removeElement(cell);
      boolean stillRunning = sprites.size() != 0;
      GameData.running = !stillRunning;
      GameData.scoreLimit = stillRunning ? GameData.scoreLimit : GameData.timeLimit;
    }
    cell.value = 3;
    cell.frame = 0;
  }

  void checkHits(GridCell bc) {
    final int cellSize = 64;
    final Vector objects = canvas.sprites;
    final Vector[][] cellLists = canvas.cellLists;
    final Rect[] spriteRects = {new Rect(0, 0, 12, 12)};
    final int[] hitSpaceMap = {16, 20, 20, 18, 20, 26, 26, 30, 20};
    int index = bc.delay < 0 ? 8 : bc.delay;
    Rect bubbleSpot = new Rect(bc.row, bc.col + hitSpaceMap[index], 24, 4);
    Rect player = new Rect(bc.row + bc.width, bc.col + bc.height, 24, 24);
    boolean isPlayer = bc == canvas.player;
    // grid cells covered by the moved bounding box
    int leftCell = player.x / cellSize * 2 + 1;
    int rightCell = (player.x + player.width) / cellSize * 2 + 1;
    int upCell = player.y / cellSize * 2 + 1;
    int downCell = (player.y + player.height) / cellSize * 2 + 1;
    if (leftCell == rightCell) {
      --leftCell;
      ++rightCell;
    }
    if (upCell == downCell) {
      --upCell;
      ++downCell;
    }
    leftCell = leftCell < 0 ? 0 : leftCell;
    upCell = upCell < 0 ? 0 : upCell;
    rightCell = rightCell > canvas.cellLists.length - 1 ? canvas.cellLists.length - 1 : rightCell;
    downCell = downCell > 8 ? 8 : downCell;
    Rect brickHole = new Rect(0, 0, 0, 0);
    // flags[0..3] mark blocking on the negative height, positive height, negative width and
    // positive width side. They are recomputed from scratch on every call.
    for (int i = 0; i < 4; ++i) {
      bc.flags[i] = false;
    }
    for (int x = leftCell; x <= rightCell; ++x) {
      for (int y = upCell; y <= downCell; ++y) {
        Vector addys = cellLists[x][y];
        int n = addys.size();
        for (int i = 0; i < n; ++i) {
          int adID = ((IntValue)addys.elementAt(i)).value;
          Note ad = (Note)objects.elementAt(adID);
          int objectType = ad.volume;
          // Solid objects are volume -1, using a fixed 26x23 box, or above 11. Types above 18 take
          // box set (type - 19) / 4, entry (type - 19) % 4: type 23 gives set 1, entry 0. Types
          // 12..18 use 12x12.
          if (objectType > 11 || objectType == -1) {
            Rect[] map;
            int num;
            if (objectType == -1) {
              map = new Rect[1];
              map[0] = new Rect(0, 0, 26, 23);
              num = 0;
            } else {
              num = objectType > 18 ? (objectType - 18 - 1) % 4 : 0;
              map = objectType > 18 ? GameData.spriteRects[(objectType - 18 - 1) / 4] : spriteRects;
            }
            if (bc.height < 0) {
              brickHole.x = ad.pitch;
              brickHole.width = map[num].width;
              brickHole.y = ad.duration + map[num].height;
              brickHole.height = 5;
              if (Utils.intersects(brickHole, bubbleSpot)) {
                bc.flags[0] = true;
                if (isPlayer) {
                  if (triggerPowerup(bc, objectType)) {
                    // A collected pickup leaves only this grid list. Stepping back i and n keeps
                    // the scan on the element that shifted into its slot, and the taken
                    // pickup's sides are skipped.
                    cellLists[x][y].removeElementAt(i);
                    --n;
                    --i;
                    continue;
                  }
                }
              }
            } else if (bc.height > 0) {
              brickHole.x = ad.pitch;
              brickHole.width = map[num].width;
              brickHole.y = ad.duration + map[num].height - 8;
              brickHole.height = 5;
              if (Utils.intersects(brickHole, bubbleSpot)) {
                bc.flags[1] = true;
                if (isPlayer) {
                  if (triggerPowerup(bc, objectType)) {
                    cellLists[x][y].removeElementAt(i);
                    --n;
                    --i;
                    continue;
                  }
                }
              }
            }
            if (bc.width < 0) {
              brickHole.x = ad.pitch + map[num].width;
              brickHole.width = 4;
              brickHole.y = ad.duration + map[num].height - 5;
              brickHole.height = 5;
              if (Utils.intersects(brickHole, bubbleSpot)) {
                bc.flags[2] = true;
                if (isPlayer) {
                  if (triggerPowerup(bc, objectType)) {
                    cellLists[x][y].removeElementAt(i);
                    --n;
                    --i;
                  }
                }
              }
            } else if (bc.width > 0) {
              brickHole.x = ad.pitch - 4;
              brickHole.width = 4;
              brickHole.y = ad.duration + map[num].height - 5;
              brickHole.height = 5;
              if (Utils.intersects(brickHole, bubbleSpot)) {
                bc.flags[3] = true;
                if (isPlayer) {
                  if (triggerPowerup(bc, objectType)) {
                    cellLists[x][y].removeElementAt(i);
                    --n;
                    --i;
                  }
                }
              }
            }
          }
        }
      }
    }
    if (!isPlayer) {
      if (bc.delay == 3 && bc.value == 2) {
        GridCell bc1 = canvas.player;
        if (GameData.ready && canvas.player.value != 8) {
          if (Utils.intersects(new Rect(bc.row, bc.col, 24, 24), new Rect(bc1.row, bc1.col + 8, 24, 8))) {
            bc1.maxFrame -= 2;
            bc1.value = bc1.maxFrame < 1 ? 5 : 3;
            bc1.timer = bc1.value;
            bc1.width = bc.visible ? -1 : 1;
          }
        }
      } else if (bc.delay == 6 && bc.value == 2) {
        // The strike box grows and then shrinks with the animation. frame advances by 2, so frames
        // 2, 4 and 6 give lengths 20, 30 and 10.
        int shortenedHitBox = bc.frame < 4 ? bc.frame : 7 - bc.frame;
        if (GameData.ready && canvas.player.value != 10 && canvas.player.value != 8) {
          if (Utils.intersects(new Rect(canvas.player.row, canvas.player.col + 8, 24, 10), new Rect(bc.visible ? bc.row - shortenedHitBox * 10 : bc.row + 30, bc.col + 10, shortenedHitBox * 10, 10))) {
            canvas.player.maxFrame -= 30;
            canvas.player.value = canvas.player.maxFrame < 1 ? 5 : 3;
            canvas.player.timer = canvas.player.value;
            canvas.player.width = bc.visible ? -1 : 1;
            GameData.ready = false;
            GameData.cursorX = 0;
          }
        }
      } else if (bc.delay == 7) {
        if (bc.value == 6) {
          bc.row += bc.visible ? -4 : 4;
        }
        if (GameData.ready && canvas.player.value != 10) {
          if (Utils.intersects(new Rect(canvas.player.row, canvas.player.col + 15, 24, 9), new Rect(bc.row, bc.col + 28, 35, 7))) {
            canvas.player.maxFrame -= 30;
            canvas.player.value = canvas.player.maxFrame < 1 ? 5 : 3;
            GameData.ready = false;
            GameData.cursorX = 0;
          }
        }
      }
    }
  }

  boolean triggerPowerup(GridCell bc, int objectType) {
    if (objectType == 13) {
      SoundManager.muteAndReset();
      bc.maxFrame = 90;
      return true;
    } else if (objectType == 14) {
      bc.maxFrame = Math.min(bc.maxFrame + 30, 90);
      SoundManager.muteAndReset();
      return true;
    } else if (objectType == 15 || objectType == 16) {
      // Picking up the held item again adds 10 uses, up to 50; a different item replaces it with
      // 10. Types 15..18 map to items 0..3.
      GameData.gridCols = GameData.selectedItem == objectType - 15 ? Math.min(GameData.gridCols + 10, 50) : 10;
      GameData.selectedItem = objectType - 15;
      SoundManager.muteAndReset();
      return true;
    } else if (objectType == 17) {
      GameData.gridCols = GameData.selectedItem == 2 ? Math.min(GameData.gridCols + 10, 50) : 10;
      GameData.selectedItem = 2;
      SoundManager.muteAndReset();
      return true;
    } else if (objectType == 18) {
      GameData.gridCols = GameData.selectedItem == 3 ? Math.min(GameData.gridCols + 10, 50) : 10;
      GameData.selectedItem = 3;
      SoundManager.muteAndReset();
      return true;
    }
    return false;
  }

  boolean checkEnemyHits(GridCell bc) {
    boolean isPlayer = bc == canvas.player;
    int[] topOffsets = {7, 9, 9, 8, 9, 11, 11, 13, 9};
    int[] hitHeights = {5, 6, 6, 5, 6, 8, 8, 9, 6};
    int index = bc.delay < 0 ? 8 : bc.delay;
    Rect brick = new Rect(bc.row, bc.col + topOffsets[index], 24, hitHeights[index]);
    boolean hit = false;
    // The player is hit by enemy bullets; enemies are hit by the player's shots.
    Vector unholy = isPlayer ? GameData.bullets : GameData.enemies;
    for (int i = 0; i < unholy.size(); i++) {
      Counter enemy = (Counter)unholy.elementAt(i);
      boolean touching = false;
      // No damage to the player during states 8 and 10 or the grace window, to type 7 while in
      // action 4, or to any dying cell. Type 3 during its attack is hurt only by rate 6 shots.
      if ((!isPlayer || bc.value != 8 && bc.value != 10 && GameData.ready) && (bc.delay != 7 || bc.value != 4) && (bc.delay != 3 || bc.value != 2 || enemy.rate == 6) && bc.value != 5) {
        // Every rate other than 0 that is 10 or below is a special projectile with its own box.
        // Marked items (-10000) match none of the cases, so they never hit.
        if (enemy.rate != 0 && enemy.rate <= 10) {
          if (enemy.rate == 2) {
            if (GameData.nextState != null) {
              // Beam length is 8 px per step of reverse + span. It points toward negative row when
              // its emitter faces that way.
              int beamLength = (enemy.reverse + enemy.span) * 8;
              if (Utils.intersects(brick, new Rect(GameData.nextState.visible ? enemy.start - beamLength : enemy.start, enemy.limit + 5, beamLength, 5))) {
                touching = true;
                bc.maxFrame -= 40;
              }
            }
          } else if (enemy.rate == -30) {
            if (isPlayer) {
              if (Utils.intersects(brick, new Rect(enemy.start - 3, enemy.limit + 20, 16, 16))) {
                touching = true;
                bc.maxFrame -= 40;
              }
            }
          } else if (enemy.rate == 6) {
            if (Utils.intersects(brick, new Rect(enemy.start, enemy.limit, 15, 6))) {
              touching = true;
              if (isPlayer) {
                bc.maxFrame -= 30;
              } else {
                bc.maxFrame -= GameData.gapCounts[index];
              }
            }
          }
        } else if (Utils.intersects(brick, new Rect(enemy.start, enemy.limit + 2, 5, 2))) {
          bc.maxFrame -= isPlayer ? 20 : GameData.gapSizes[index];
          // Plain bullets are used up on a hit and removed on the next scroll; beams and melee
          // shots stay.
          enemy.rate = -10000;
          touching = true;
        }
      }
      if (touching) {
        GameData.currentState = isPlayer ? GameData.currentState : bc;
        // Cells of type 8 are not knocked back; they switch to value 20, and updateSprite then
        // removes them with their obstacle.
        if (isPlayer || GameData.currentState.delay != 8) {
          if (isPlayer) {
            GameData.ready = false;
            GameData.cursorX = 0;
          }
          bc.value = bc.maxFrame < 1 ? 5 : 3;
          bc.frame = 0;
          bc.timer = bc.value;
          // Knockback is 1 px per tick in the direction the projectile travelled.
          bc.width = enemy.step > 0 ? 1 : -1;
          bc.height = 0;
        } else if (GameData.currentState.value != 20) {
          GameData.currentState.value = 20;
          GameData.currentState.frame = 0;
        }
      }
    }
    return hit;
  }

  void updateEnemyAi() {
    GridCell bc = canvas.player;
    for (int i = 0, n = sprites.size(); i < n; ++i) {
      int z = 0;
      currentSprite = (GridCell)sprites.elementAt(i);
      // Type 8 cells and dying cells make no decisions.
      if (currentSprite.delay < 8 && currentSprite.value != 5) {
        int[] probs = null;
        int f = GameData.longMode ? 80 : 95;
        // Thresholds on a 0..99 roll: below the first is a col move toward the player, below the
        // second a row move, below z an attack, otherwise idle. With 30/60/95, an aligned enemy
        // gets z = 100 and never idles; otherwise z = 90 gives 30% attack and 10% idle.
        probs = currentSprite.delay == 0 ? new int[]{30, 60, f} : currentSprite.delay == 1 ? new int[]{20, 60, f} : currentSprite.delay == 2 ? new int[]{30, 60, f} : currentSprite.delay == 5 ? new int[]{30, 60, 100} : currentSprite.delay == 6 ? new int[]{30, 60, f} : currentSprite.delay == 7 ? new int[]{30, 50, 80} : new int[]{30, 60, f};
        // attack more often when lined up with the player
        z = bc.col > currentSprite.col - 10 && bc.col < currentSprite.col + 10 ? probs[2] + 5 : probs[2] - 5;
        int res = Utils.randomInt(100);
        // A type 7 enemy keeps shooting while hits remain, and a charging one counts chargeTimer
        // down before deciding again.
        if (currentSprite.delay == 7 && GameData.hits != 0) {
          currentSprite.timer = 4;
        } else if (currentSprite.delay == 7 && currentSprite.value == 6 && GameData.chargeTimer != 0) {
          --GameData.chargeTimer;
        } else if (res < probs[0]) {
          currentSprite.timer = bc.col <= currentSprite.col ? -1 : bc.col > currentSprite.col ? -2 : 1;
        } else if (res < probs[1]) {
          currentSprite.timer = bc.row <= currentSprite.row ? -3 : bc.row > currentSprite.row ? -4 : 1;
        } else if (res < z) {
          currentSprite.timer = 2;
        } else {
          currentSprite.timer = 0;
        }
      }
      // Facing follows horizontal motion, except while hit, dying or attacking.
      if (currentSprite.value != 3 && currentSprite.value != 5 && currentSprite.value != 2) {
        if (currentSprite.width < 0) {
          currentSprite.visible = true;
        } else if (currentSprite.width > 0) {
          currentSprite.visible = false;
        }
      }
    }
  }

  void sleepFor(long t) {
    try {
      Thread.sleep(t);
    } catch (InterruptedException ex) {
      // An interrupt only cuts the sleep short; the loop keeps running.
      ex.printStackTrace();
    }
  }
}
