import java.util.Vector;

/**
 * Runs the whole game on one thread. Each tick updates the state chosen by GameData.state, sleeps,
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
   * Holds the vector GameData.enemies refers to when this object is built. A later reassignment
   * of GameData.enemies is not seen here.
   */
  Vector enemies = GameData.enemies;
  Vector boxes;
  Game game;
  int stateLimit;
  int stateTimer;
  int spareCounter;
  int activeTicks = 0;
  int uptime = 0;
  int holdCounter = 0;

  public GameLoop(GameScreen screen, Game game) {
    this.game = game;
    this.canvas = screen;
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
        // Post-hit grace window. A hit sets ready=false and graceTimer=0, and 24 ticks later ready
        // is true again. Every damage check requires ready.
        if (!GameData.ready) {
          ++GameData.graceTimer;
          if (GameData.graceTimer == 24) {
            GameData.ready = true;
          }
        }

        // lastHit holds the last cell that was hit, for 30 ticks. A new hit on a cell in
        // action 3 resets lastHitTimer and restarts the window.
        if (GameData.lastHit != null) {
          ++GameData.lastHitTimer;
          if (GameData.lastHitTimer == 30) {
            GameData.lastHit = null;
            GameData.lastHitTimer = 0;
          }
        }
        // state is the state machine: negative for the intro, 0 for the main menu, 1 for play, and
        // other values for menus and transitions.
        if (GameData.state == canvas.state_play) {
          if (GameData.awaitingFire) {
            handleInput();
          } else {
            if (GameData.openingDialog != -1) {
              // The tick order matters. AI picks next actions, input sets player motion,
              // animations advance, collisions set blocked sides from the tentative dx/dy,
              // and only then moveSprites applies motion that respects those sides.
              countToDialog();
            }
            updateEnemyAi();
            handleInput();
            updateSprites();
            checkCollisions();
            moveSprites();
            // stepCount cycles 0..8.
            stepCount = stepCount < 8 ? ++stepCount : 0;
          }
        } else if (GameData.state >= 0) {
          // Main menu timing. Once the timer passes the limit it drops back to 29, so input stays
          // enabled (above 24) without the timer growing. Keys queued during the first 20 ticks
          // are discarded.
          if (GameData.state == canvas.state_mainmenu) {
            ++stateTimer;
            if (stateTimer > stateLimit) {
              stateTimer = 29;
            } else if (stateTimer == 20) {
              canvas.keyEvents.removeAllElements();
            } else if (stateTimer > 24) {
              handleInput();
            }
          } else if (GameData.state >= 6 && (GameData.state >= 16 || GameData.state <= 11) && (GameData.state >= 26 || GameData.state <= 21) && (GameData.state <= 31 || GameData.state >= 36)) {
            if (GameData.state == canvas.state_ready) {
              ++stateTimer;
              // The round intro lasts exactly stateLimit ticks (32 from nextRound). stateLimit
              // becomes 1 so countToDialog switches to state 8 two ticks after openingDialog is
              // set.
              if (stateTimer == stateLimit) {
                GameData.state = canvas.state_play;
                canvas.keyEvents.removeAllElements();
                stateTimer = 0;
                stateLimit = 1;
              }
            } else if (GameData.state == canvas.state_quit) {
              game.quit();
            } else if (GameData.state == canvas.state_dialog) {
              if (GameData.awaitingFire) {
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
            } else if (GameData.state == canvas.state_gameMenu) {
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
            } else if (GameData.state == canvas.state_continue) {
              ++stateTimer;
              // Game over (set in updatePlayer with a limit of 66) returns to the main menu on
              // time out. A key after tick 16 starts a new round instead.
              if (stateTimer > stateLimit) {
                GameData.state = canvas.state_mainmenu;
                GameData.dirty = true;
                GameData.alive = true;
                this.canvas.runGc();
                this.canvas.loadMenuData();
                GameData.nothingToResume = true;
                stateLimit = 40;
                stateTimer = 0;
                GameData.part = 0;
                GameData.stage = 1;
              } else if (stateTimer > 16) {
                handleInput();
              }
            } else if (GameData.state == 1000) {
              // Waits 51 ticks. handleInput ignores every key in this state.
              ++holdCounter;
              if (holdCounter > 50) {
                holdCounter = 0;
                GameData.state = canvas.state_mainmenu;
                GameData.dirty = true;
                GameData.alive = true;
                this.canvas.runGc();
                this.canvas.loadMenuData();
                GameData.nothingToResume = true;
                stateLimit = 40;
                stateTimer = 0;
                GameData.part = 0;
                GameData.stage = 1;
              }
            } else if (GameData.state == canvas.state_ending) {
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
              // Closing transitions 12..15 end in the main menu and 32..35 end in state 9. Open
              // menus rewind to 22 so they never time out and keep accepting input.
              if (GameData.state < 16 && GameData.state > 11) {
                GameData.state = canvas.state_mainmenu;
                stateLimit = 40;
                GameData.firstLine = -1;
                GameData.optionRow = -1;
              } else if (GameData.state > 31 && GameData.state < 36) {
                GameData.state = canvas.state_gameMenu;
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
          // up only when state reaches 0.
          if (stateTimer > stateLimit) {
            ++GameData.state;
            canvas.keyEvents.removeAllElements();
            canvas.loadMenuData();
            if (GameData.state == canvas.state_mainmenu) {
              GameData.loading = true;
              canvas.loadGameImages();
            }
          }
        }

        // The intro runs at a 60 ms pace; every other state sleeps 1 ms per tick.
        if (GameData.state < 0) {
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
   * Only counts while openingDialog is set. After stateLimit ticks play switches to state 8, with
   * 120 ticks before input is read.
   */
  void countToDialog() {
    ++stateTimer;
    if (stateTimer > stateLimit) {
      GameData.state = canvas.state_dialog;
      stateTimer = 0;
      stateLimit = 120;
    }
  }

  void handleInput() {
    GridCell player = canvas.player;
    // Takes only the oldest queued key; the rest of the queue is cleared at the end of this call.
    // lastKey is the key still held and drives continuous movement below.
    IntValue key = Utils.popFirst(canvas.keyEvents);
    int lastKey = canvas.lastKey;
    if (GameData.awaitingFire) {
      // 53 is the Canvas code for key 5. While awaiting fire every key is swallowed; only fire in
      // state 1 or 8 clears the flag.
      if ((GameData.state == canvas.state_play || GameData.state == canvas.state_dialog) && key != null && (key.value == 53 || key.value == -5)) {
        GameData.awaitingFire = false;
      }
      canvas.keyEvents.removeAllElements();
      canvas.lastKey = 0;
    } else {
      // Motion is rebuilt on every call. Horizontal speed survives only in the shot (2) and action
      // 8 states, and vertical speed never does. A player with no key queued or held therefore
      // stops.
      player.dx = player.action == 2 || player.action == 8 ? player.dx : 0;
      player.dy = 0;
      if (key != null) {
        if (GameData.state == canvas.state_play) {
          // The player ignores movement while hit (3), dying (5), in the action 8 slide or
          // respawning (10).
          if (!(player.action == 3 || player.action == 5 || player.action == 8 || player.action == 10)) {
            // 50, 56, 52 and 54 are the Canvas codes for keys 2, 8, 4 and 6.
            if (key.value == -1 || key.value == 50) {
              // If the move is blocked on this side, the player slides sideways in the facing
              // direction instead, unless that side is blocked too.
              if (player.blocked[0]) {
                player.dy = 0;
                if (!player.blocked[2] && player.facingLeft) {
                  player.dx = -5;
                } else if (!player.blocked[3] && !player.facingLeft) {
                  player.dx = 5;
                }
              } else {
                player.dy = -3;
              }
              player.action = player.action == 5 || player.action == 10 ? player.action : -1;
            } else if (key.value == -2 || key.value == 56) {
              if (player.blocked[1]) {
                player.dy = 0;
                if (!player.blocked[2] && player.facingLeft) {
                  player.dx = -5;
                } else if (!player.blocked[3] && !player.facingLeft) {
                  player.dx = 5;
                }
              } else {
                player.dy = 3;
              }
              player.action = player.action == 5 || player.action == 10 ? player.action : -2;
            } else if (key.value == -3 || key.value == 52) {
              if (player.blocked[2]) {
                player.dx = 0;
                if (!player.blocked[0]) {
                  player.dy = -3;
                }
              } else {
                player.dx = -5;
              }
              player.action = player.action == 5 || player.action == 10 ? player.action : -3;
              player.facingLeft = true;
            } else if (key.value == -4 || key.value == 54) {
              if (player.blocked[3]) {
                player.dx = 0;
                if (!player.blocked[1]) {
                  player.dy = 3;
                }
              } else {
                player.dx = 5;
              }
              player.action = player.action == 5 || player.action == 10 ? player.action : -4;
              player.facingLeft = false;
            } else if (key.value == 53 || key.value == -5) {
              // Fire needs fireTimer at 12. updatePlayer raises it by one per tick and firing
              // resets it, so there is at most one shot per 12 ticks.
              if (GameData.fireTimer == 12) {
                player.action = 2;
                player.dx = player.facingLeft ? 1 : -1;
                player.frame = 0;
                GameData.fireTimer = 0;
              }
            } else if (key.value == 57) {
              player.action = 7;
            } else if (key.value == 51) {
              player.nextAction = 8;
              player.action = 8;
              player.frame = 0;
            } else if (key.value == -6 || key.value == -5) {
              // Leaving play: one round is taken back from part and every box entry is reset to
              // type 12.
              GameData.state = canvas.state_mainmenu;
              GameData.part = GameData.part > 0 ? GameData.part - 1 : 0;
              for (int i = 0, n = GameData.boxEntries.size(); i < n; ++i) {
                ((Note)GameData.boxEntries.elementAt(i)).type = 12;
              }
              GameData.alive = false;
              GameData.dirty = false;
              canvas.runGc();
              stateTimer = 0;
              stateLimit = 40;
            }
          }
        } else if (GameData.state == canvas.state_mainmenu) {
          if (key.value == -1 || key.value == 50 || key.value == -3 || key.value == 52) {
            // mainMenuItem is the main menu cursor, 0..5, and wraps at both ends. Setting
            // stateTimer to 22 blocks input for 3 ticks.
            GameData.mainMenuItem = GameData.mainMenuItem > 0 ? GameData.mainMenuItem - 1 : 5;
            stateTimer = 22;
            GameData.menuArrow = -1;
          } else if (key.value == -2 || key.value == 56 || key.value == -4 || key.value == 54) {
            GameData.mainMenuItem = GameData.mainMenuItem < 5 ? GameData.mainMenuItem + 1 : 0;
            stateTimer = 22;
            GameData.menuArrow = 1;
          } else if (key.value == -6 || key.value == 53 || key.value == -5) {
            stateTimer = 0;
            stateLimit = 48;
            // Item 0 starts a game (state 7). Items 1..5 open state 2..6, and state 6 quits.
            GameData.state = GameData.mainMenuItem == 0 ? canvas.state_ready : GameData.mainMenuItem + 1;
            GameData.firstLine = 0;
            if (GameData.state == canvas.state_ready) {
              GameData.lives = GameData.LIVES_START;
              canvas.player.health = 90;
              GameData.selectedItem = -1;
              GameData.itemUses = 0;
              GameData.dirty = true;
              GameData.alive = true;
              player.nextAction = 0;
              GameData.lives = GameData.LIVES_START;
              player.health = 90;
              player.x = 0;
              player.y = (GameData.topY + GameData.groundY) / 2;
              GameData.stage = 1;
              GameData.part = 0;
              nextRound();
            } else if (GameData.state == canvas.state_options) {
              GameData.optionRow = 0;
              // The options menu edits copies. They are written back to volume, easy and
              // slowText only when the menu is confirmed.
              GameData.volumeChoice = GameData.volume;
              GameData.easyChoice = GameData.easy;
              GameData.slowTextChoice = GameData.slowText;
            } else if (GameData.state == canvas.state_stages) {
              GameData.stageChoice = GameData.stage;
            } else if (GameData.state == canvas.state_quit) {
              game.quit();
            }
            canvas.loadMenuData();
          } else if (key.value == -7 && !GameData.nothingToResume) {
            nextRound();
          }
        } else if (GameData.state > 1 && GameData.state < 6) {
          if (key.value == -7) {
            // Adding 10 turns menu 2..5 into its closing transition 12..15, which returns to the
            // main menu after 22 ticks.
            GameData.state += 10;
            stateTimer = 0;
            stateLimit = 22;
            canvas.loadMenuData();
          }
          if (GameData.state != canvas.state_help && GameData.state != canvas.state_about) {
            if (GameData.state == canvas.state_options) {
              if (key.value == -1 || key.value == 50) {
                GameData.optionRow = GameData.optionRow > 0 ? GameData.optionRow - 1 : 0;
              } else if (key.value == -2 || key.value == 56) {
                GameData.optionRow = GameData.optionRow < 2 ? GameData.optionRow + 1 : 2;
              }
              if (GameData.optionRow == 0) {
                if (key.value == -3 || key.value == 52) {
                  GameData.volumeChoice = GameData.volumeChoice > 0 ? GameData.volumeChoice - 1 : 0;
                  GameData.optionArrow = -1;
                  // Volume follows volumeChoice at once, in the range 0..10.
                  SoundManager.setVolume(GameData.volumeChoice);
                } else if (key.value == -4 || key.value == 54) {
                  GameData.volumeChoice = GameData.volumeChoice < 10 ? GameData.volumeChoice + 1 : 10;
                  GameData.optionArrow = 1;
                  SoundManager.setVolume(GameData.volumeChoice);
                }
              } else if (GameData.optionRow == 1) {
                if (key.value == -3 || key.value == 52) {
                  GameData.easyChoice = !GameData.easyChoice;
                  GameData.optionArrow = -1;
                } else if (key.value == -4 || key.value == 54) {
                  GameData.easyChoice = !GameData.easyChoice;
                  GameData.optionArrow = 1;
                }
              } else if (GameData.optionRow == 2) {
                if (key.value == -3 || key.value == 52) {
                  GameData.slowTextChoice = !GameData.slowTextChoice;
                  GameData.optionArrow = -1;
                } else if (key.value == -4 || key.value == 54) {
                  GameData.slowTextChoice = !GameData.slowTextChoice;
                  GameData.optionArrow = 1;
                }
              }
              if (key.value == -6 || key.value == -5) {
                GameData.easy = GameData.easyChoice;
                GameData.slowText = GameData.slowTextChoice;
                GameData.volume = GameData.volumeChoice;
                GameData.state += 10;
                stateTimer = 0;
                stateLimit = 22;
                canvas.loadMenuData();
              }
            } else if (GameData.state == canvas.state_stages) {
              if (key.value == -3 || key.value == 52) {
                // Stage choice is kept in 1..maxStage and becomes stage only on confirm.
                GameData.stageChoice = GameData.stageChoice > 1 ? GameData.stageChoice - 1 : 1;
                GameData.optionArrow = -1;
              } else if (key.value == -4 || key.value == 54) {
                GameData.stageChoice = GameData.stageChoice < GameData.maxStage ? GameData.stageChoice + 1 : GameData.maxStage;
                GameData.optionArrow = 1;
              }
              if (key.value == -6 || key.value == -5) {
                GameData.stage = GameData.stageChoice;
                GameData.dirty = true;
                GameData.alive = true;
                GameData.part = 0;
                canvas.player.x = 0;
                canvas.player.y = 77;
                GameData.lives = GameData.LIVES_START;
                GameData.selectedItem = -1;
                player.health = 90;
                nextRound();
              }
            }
          } else if (key.value == -1 || key.value == 50 || key.value == -3 || key.value == 52) {
            GameData.firstLine = GameData.firstLine > 0 ? GameData.firstLine - 1 : 0;
            GameData.optionArrow = -1;
          } else if (key.value == -2 || key.value == 56 || key.value == -4 || key.value == 54) {
            // The upper bound is textLines.size() - 7. With 10 entries firstLine stays in 0..3;
            // with fewer than 7 the bound is negative.
            GameData.firstLine = GameData.firstLine < GameData.textLines.size() - 7 ? GameData.firstLine + 1 : GameData.textLines.size() - 7;
            GameData.optionArrow = 1;
          }
        } else if (GameData.state == canvas.state_dialog) {
          // After the 120-tick lockout a fire key resumes play and clears openingDialog.
          if (stateTimer > 16 && (key.value == 53 || key.value == -6 || key.value == -5)) {
            GameData.state = canvas.state_play;
            GameData.openingDialog = -1;
          }
        } else if (GameData.state == canvas.state_continue) {
          if (key.value == 53 || key.value == -6 || key.value == -5) {
            GameData.part = GameData.part > 0 ? GameData.part - 1 : 0;
            GameData.state = canvas.state_ready;
            stateTimer = 0;
            player.x = 0;
            player.y = 77;
            GameData.lives = GameData.LIVES_START;
            canvas.player.health = 90;
            GameData.selectedItem = -1;
            GameData.dirty = true;
            GameData.alive = true;
            stateLimit = 32;
            nextRound();
          }
        } else if (GameData.state == 1000) {
        } else if (GameData.state == canvas.state_ending && (key.value == -6 || key.value == 53 || key.value == -5)) {
          GameData.state = canvas.state_mainmenu;
          GameData.dirty = true;
          GameData.alive = true;
          canvas.runGc();
          canvas.loadMenuData();
          stateLimit = 40;
          stateTimer = 0;
          GameData.part = 0;
          GameData.stage = 1;
        }
        canvas.keyEvents.removeAllElements();
      }
      // held key keeps the player moving
      if (lastKey != 0 && GameData.state == canvas.state_play && !(player.action == 3 || player.action == 5 || player.action == 8 || player.action == 10)) {
        // A held key repeats the move logic for queued keys each tick.
        if (lastKey == -1 || lastKey == 50) {
          if (player.blocked[0]) {
            player.dy = 0;
            player.dx = player.facingLeft ? -5 : 5;
          } else {
            player.dy = -3;
          }
          player.action = player.action == 5 || player.action == 10 ? player.action : -1;
        } else if (lastKey == -2 || lastKey == 56) {
          if (player.blocked[1]) {
            player.dy = 0;
            player.dx = player.facingLeft ? -5 : 5;
          } else {
            player.dy = 3;
          }
          player.action = player.action == 5 || player.action == 10 ? player.action : -2;
        } else if (lastKey == -3 || lastKey == 52) {
          if (player.blocked[2]) {
            player.dx = 0;
            player.dy = -3;
          } else {
            player.dx = -5;
          }
          player.action = player.action == 5 || player.action == 10 ? player.action : -3;
          player.facingLeft = true;
        } else if (lastKey == -4 || lastKey == 54) {
          if (player.blocked[3]) {
            player.dx = 0;
            player.dy = 3;
          } else {
            player.dx = 5;
          }
          player.action = player.action == 5 || player.action == 10 ? player.action : -4;
          player.facingLeft = false;
        } else if (lastKey == 53 || lastKey == -5) {
          if (GameData.fireTimer == 12) {
            player.action = 2;
            player.dx = player.facingLeft ? 1 : -1;
            player.frame = 0;
            GameData.fireTimer = 0;
          }
        } else if (lastKey == 51) {
          player.nextAction = 8;
          player.action = 8;
          player.frame = 0;
        }
      }
    }
  }

  void updateSprites() {
    updatePlayer(canvas.player);

    // size() is re-read because updateSprite removes a dying cell, and i steps back to visit the
    // element that shifted in. Cells appended during the pass are updated in the same pass.
    for (int i = 0; i < enemies.size(); ++i) {
      currentSprite = (GridCell)enemies.elementAt(i);
      if (updateSprite(currentSprite)) {
        --i;
      }
    }
    boxes = GameData.boxes;
    for (int i = 0; i < boxes.size(); ++i) {
      currentSprite = (GridCell)boxes.elementAt(i);
      if (updateSprite(currentSprite)) {
        --i;
      }
    }
  }

  boolean updateSprite(GridCell cell) {
    // Animation speed per enemy type and action. An action ends when frame passes 23: at step 3
    // that is 8 ticks (0, 3, ... 24), at step 6 it is 4.
    if (cell.type == 7) {
      cell.frame = cell.action == 4 ? cell.frame + 6 : cell.action == 6 ? cell.frame + 1 : cell.frame + 3;
    } else if (cell.type == 6) {
      cell.frame = cell.action == 2 ? cell.frame + 2 : cell.frame + 3;
    } else {
      cell.frame = cell.type == 0 ? cell.frame + 5 : cell.frame + 3;
    }
    if (cell.type == 3 && cell.action == 2) {
      cell.dx = cell.facingLeft ? -3 : 3;
    }
    // The end of an attack animation (action 2) emits that type's projectiles. Facing (facingLeft)
    // chooses the direction, and the opposite side spawns 24 px further along x.
    if (cell.frame > 23) {
      if (cell.action == 2) {
        Vector target = GameData.enemyShots;
        int fromPlayer = 0;
        if (cell.type == 1) {
          if (cell.facingLeft) {
            target.addElement(new Counter(cell.x, cell.y + 9, -5, 0, 12));
          } else {
            target.addElement(new Counter(cell.x + 24, cell.y + 9, 5, 0, 12));
          }
        } else if (cell.type == 2) {
          if (cell.facingLeft) {
            target.addElement(new Counter(cell.x, cell.y + 3, -5, 0, 13));
            target.addElement(new Counter(cell.x, cell.y + 13, -5, 0, 13));
          } else {
            target.addElement(new Counter(cell.x + 24, cell.y + 3, 5, 0, 13));
            target.addElement(new Counter(cell.x + 24, cell.y + 13, 5, 0, 13));
          }
        } else if (cell.type == 4) {
          if (cell.facingLeft) {
            target.addElement(new Counter(cell.x, cell.y + 9, -8, 0, 15));
          } else {
            target.addElement(new Counter(cell.x + 24, cell.y + 9, 8, 0, 15));
          }
        } else if (cell.type == 5) {
          int roll = Utils.randomInt(100);

          if (roll < 35) {
            Counter beam;
            if (cell.facingLeft) {
              beam = new Counter(cell.x, cell.y + 9, -3, -6, 2);
            } else {
              beam = new Counter(cell.x + 30, cell.y + 9, 3, -6, 2);
            }
            target.addElement(beam);
            // beam and beamEmitter tie the beam to its emitter; moveSprites keeps its origin
            // on the cell until moveShots clears both.
            GameData.beam = beam;
            GameData.beamEmitter = cell;
          } else if (roll < 65) {
            if (cell.facingLeft) {
              target.addElement(new Counter(cell.x, cell.y + 9, -(3 + Utils.randomInt(3)), 0, 16));
            } else {
              target.addElement(new Counter(cell.x + 24, cell.y + 9, 3 + Utils.randomInt(3), 0, 16));
            }
          } else {
            if (cell.facingLeft) {
              target.addElement(new Counter(cell.x, cell.y + 9, -2, -4, 6));
              target.addElement(new Counter(cell.x, cell.y + 9, -2, 4, 6));
            } else {
              target.addElement(new Counter(cell.x + 24, cell.y + 9, 2, -4, 6));
              target.addElement(new Counter(cell.x + 24, cell.y + 9, 2, 4, 6));
            }
          }
        } else if (cell.type == 6) {
          int roll = Utils.randomInt(100);
          // At most 2 summons are live. One copy spawns at each screen edge and the summoner
          // itself takes one of the two spots.
          if (roll < 70 && GameData.summons < 2) {
            GridCell player = canvas.player;
            // The same scroll offset as in moveSprites. With player.x 300 it is -224, so the copies
            // appear at x 224 and 370.
            int offset = 76 - player.x > 0 ? 0 : 76 - player.x < GameData.SCREEN_W - GameData.scrollLimit ? GameData.SCREEN_W - GameData.scrollLimit : 76 - player.x;
            int index = Utils.randomInt(2);
            GridCell[] summons = {new GridCell(-offset, (GameData.topY + GameData.groundY) / 2, 0, 0, 0, 20, 6), new GridCell(-offset + GameData.SCREEN_W - 30, (GameData.topY + GameData.groundY) / 2, 0, 0, 0, 20, 6)};
            ++GameData.summons;
            for (int i = 0; i < 2; ++i) {
              if (i != index) {
                GameData.enemies.addElement(summons[i]);
              } else {
                cell.x = summons[i].x;
                cell.y = summons[i].y;
              }
            }
          }
        } else if (cell.type == 7) {
          int roll = Utils.randomInt(100);
          // 20% of the time nothing follows. Otherwise it is a burst of 5..7 ground shots
          // (nextAction 4) or a charge lasting 8..21 AI ticks (nextAction 6).
          if (roll < 20) {
          } else if (roll < 60) {
            cell.nextAction = 4;
            GameData.groundShots = 5 + Utils.randomInt(3);
          } else {
            cell.nextAction = 6;
            GameData.chargeTimer = 8 + Utils.randomInt(14);
          }
        } else if (cell.type == 0) {
          GridCell player = canvas.player;
          if (GameData.ready) {
            // A melee contact at the end of the swing costs 30 health and starts the grace window.
            // The player switches to dying (5) at 0 or below, otherwise to hit (3).
            if (Utils.intersects(new Rect(player.x, player.y + 22, 24, 2), new Rect(cell.x, cell.y + 18, 24, 2))) {
              GameData.graceTimer = 0;
              GameData.ready = false;
              player.health -= 30;
              player.action = player.health < 1 ? 5 : 3;
            }
          }
        } else if (fromPlayer != 0) {
          GridCell player = canvas.player;
          if (GameData.ready) {
            if (Utils.intersects(new Rect(player.x, player.y + 22, 24, 2), new Rect(cell.x, cell.y + 30, 24, 5))) {
              player.health -= 60;
              GameData.ready = false;
              player.action = player.health < 1 ? 5 : 3;
            }
          }
        } else {
          if (cell.type == -1) {
            if (cell.facingLeft) {
              target.addElement(new Counter(cell.x, cell.y + 4, -3, 0, 0));
              target.addElement(new Counter(cell.x, cell.y + 14, -3, 0, 0));
            } else {
              target.addElement(new Counter(cell.x + 24, cell.y + 4, 3, 0, 0));
              target.addElement(new Counter(cell.x + 24, cell.y + 14, 3, 0, 0));
            }
          } else if (cell.type == -2) {
            if (cell.facingLeft) {
              target.addElement(new Counter(cell.x, cell.y + 9, -3, 0, 6));
            } else {
              target.addElement(new Counter(cell.x + 24, cell.y + 9, 3, 0, 6));
            }
          } else if (cell.type == -3) {
            if (cell.facingLeft) {
              target.addElement(new Counter(cell.x, cell.y + 9, -3, 0, 0));
            } else {
              target.addElement(new Counter(cell.x + 24, cell.y + 9, 3, 0, 0));
            }
          }
        }
      } else if (cell.type == 7 && cell.action == 4) {
        // Each ground shot uses one of groundShots. updateEnemyAi repeats nextAction 4 until
        // groundShots reaches 0.
        GameData.enemyShots.addElement(new Counter(cell.x + (cell.facingLeft ? 15 : 5), cell.y, 0, -4, 3));
        GameData.groundShots = GameData.groundShots > 0 ? GameData.groundShots - 1 : 0;
      } else if (cell.type == 7 && cell.action == 6) {
      } else {
        if (cell.action == 5) {
          // Removing the last enemy sets wayOpen and widens the scroll limit from scrollLimit to
          // levelLength, opening the rest of the level.
          enemies.removeElement(cell);
          boolean enemiesLeft = enemies.size() != 0;
          GameData.wayOpen = !enemiesLeft;
          GameData.scrollLimit = enemiesLeft ? GameData.scrollLimit : GameData.levelLength;
          if (cell.type == 6) {
            --GameData.summons;
          }
          return true;
        }
        if (cell.action == 3) {
          GameData.lastHitTimer = 0;
        } else if (cell.action == 20) {
          int seed = Utils.randomInt(100);
          // GameData.boxes and GameData.boxEntries are parallel: the index of this cell in
          // boxes selects its entry, so both must be removed together.
          int index = GameData.boxes.indexOf(cell);
          Note entry = (Note)GameData.boxEntries.elementAt(index);
          // 70% of the time the entry becomes -5, which checkHits does not treat as solid.
          // Otherwise it becomes a pickup of type 15..18.
          if (seed < 70) {
            entry.type = -5;
          } else {
            entry.type = 15 + seed % 4;
            int pickupWidth = entry.type == 13 ? 13 : entry.type == 14 ? 9 : 9;
            int pickupHeight = entry.type == 13 ? 15 : entry.type == 14 ? 11 : 9;
            // For types 15..18 both lookups give 9, so x moves by 10 and y by 17.
            entry.x += (14 - pickupWidth / 2);
            entry.y += (26 - pickupHeight);
          }
          GameData.boxes.removeElement(cell);
          GameData.boxEntries.removeElement(entry);
          return true;
        }
      }
      // The next action comes from nextAction, set by updateEnemyAi. Negative actions become
      // walking (action 1) at a random 1..factor px per tick in that direction: 1..2 in easy,
      // else 1..3.
      cell.action = cell.nextAction;
      cell.frame = 0;
      int factor = GameData.easy ? 2 : 3;
      cell.dx = cell.action == -1 || cell.action == -2 ? 0 : cell.action == -3 ? -Utils.randomInt(factor) - 1 : cell.action == -4 ? Utils.randomInt(factor) + 1 : cell.action == 1 || cell.action == 2 ? cell.dx : 0;
      cell.dy = cell.action == -3 || cell.action == -4 ? 0 : cell.action == -1 ? -Utils.randomInt(factor) - 1 : cell.action == -2 ? Utils.randomInt(factor) + 1 : 0;
      cell.action = cell.action < 0 ? 1 : cell.action;
      // Attacks by all types except 0 drift 1 px per tick in the facing direction.
      if (cell.action == 2 && cell.type != 0) {
        cell.dx = cell.facingLeft ? 1 : -1;
      }
    }
    return false;
  }

  void updatePlayer(GridCell player) {
    // The respawn (10) advances 1 per tick, so it lasts 23 ticks. Moves and action 1 advance 12 per
    // tick (2 ticks); other actions advance 3 per tick (8 ticks).
    player.frame = player.action == 10 ? player.frame + 1 : player.action == 1 ? player.frame + 12 : player.action >= 0 ? player.frame + 3 : player.frame + 12;
    GameData.fireTimer = GameData.fireTimer < 12 ? GameData.fireTimer + 1 : 12;
    if (player.frame > 22) {
      if (player.action == 2) {
        player.nextAction = 0;
      } else if (player.action == 10) {
        canvas.keyEvents.removeAllElements();
        player.nextAction = 0;
        GameData.graceTimer = 0;
        GameData.ready = false;
      } else if (player.action == 7) {
        Vector target = GameData.playerShots;
        // itemUses is the remaining uses of the item in selectedItem. Item 2 clears all enemy
        // bullets instead of firing.
        if (GameData.itemUses > 0) {
          --GameData.itemUses;
          if (GameData.selectedItem == 2) {
            GameData.enemyShots.removeAllElements();
          } else if (GameData.selectedItem == 0) {
            if (player.facingLeft) {
              target.addElement(new Counter(player.x, player.y + 9, -16, 0, 0));
            } else {
              target.addElement(new Counter(player.x + 24, player.y + 9, 16, 0, 0));
            }
          } else if (GameData.selectedItem == 1) {
            if (player.facingLeft) {
              target.addElement(new Counter(player.x, player.y + 9, -8, 0, 6));
            } else {
              target.addElement(new Counter(player.x + 24, player.y + 9, 8, 0, 6));
            }
          } else if (GameData.selectedItem == 3) {
            if (player.facingLeft) {
              target.addElement(new Counter(player.x, player.y + 4, -5, 0, 0));
              target.addElement(new Counter(player.x, player.y + 14, -5, 0, 0));
            } else {
              target.addElement(new Counter(player.x + 24, player.y + 4, 5, 0, 0));
              target.addElement(new Counter(player.x + 24, player.y + 14, 5, 0, 0));
            }
          }
        }
      } else if (player.action == 3) {
        canvas.keyEvents.removeAllElements();
        player.nextAction = 0;
        GameData.coins = 0;
      } else if (player.action == 8) {
        canvas.keyEvents.removeAllElements();
        player.nextAction = 0;
      } else if (player.action == 5) {
        // A death costs one of lives; at 0 the game ends in state 115.
        --GameData.lives;
        GameData.itemUses = 0;
        GameData.selectedItem = -1;
        SoundManager.playHit();
        if (GameData.lives == 0) {
          GameData.state = canvas.state_continue;
          GameData.finished = true;
          stateTimer = 0;
          stateLimit = 66;
        } else {
          player.nextAction = 10;
          GameData.respawnY = player.y;
          // The respawn state adds 3 to y on each of its 23 ticks, which is 69 px. Starting 69
          // back therefore brings the player to respawnY.
          player.y -= 69;
          player.health = 90;
        }
      }
      // Moves fall back to standing (1); otherwise nextAction selects the next action. Only 5 and
      // 10 are kept in nextAction afterwards.
      player.action = player.action < 0 ? 1 : player.nextAction;
      player.frame = 0;
      player.nextAction = player.action == 5 || player.action == 10 ? player.action : 0;
    } else {
      player.dx = player.action == -1 || player.action == -2 ? 0 : player.action == -3 ? -5 : player.action == -4 ? 5 : player.action == 8 ? player.facingLeft ? -6 : 6 : player.action == 2 || player.action == 3 || player.action == 5 ? player.dx : 0;
      player.dy = player.action == -3 || player.action == -4 ? 0 : player.action == -1 ? -3 : player.action == -2 ? 3 : 0;
      player.action = player.action < 0 ? 1 : player.action;
    }
    // The shot leaves on the third tick of the fire animation, when frame reaches 6.
    if (player.frame == 6 && player.action == 2) {
      Vector target = GameData.playerShots;
      if (player.facingLeft) {
        target.addElement(new Counter(player.x, player.y + 9, -8, 0, 0));
      } else {
        target.addElement(new Counter(player.x + 24, player.y + 9, 8, 0, 0));
      }
    }
  }

  void moveSprites() {
    GridCell player = canvas.player;
    if (player.action == 5 || player.action == 10) {
      if (player.action == 10) {
        // During respawn y moves 3 per tick, and the clamp below is skipped.
        player.y += 3;
      }
    } else {
      if (!player.blocked[0] && !player.blocked[1]) {
        player.y += player.dy;
      }
      if (!player.blocked[2] && !player.blocked[3]) {
        player.x += player.dx;
      }
    }
    int bottom = GameData.groundY;
    int top = GameData.topY;
    // The stage ends when the player reaches levelLength - 24 with no enemies left. state is set to
    // 1000 after nextRound, so it ends as 1000 either way.
    if (player.x > GameData.levelLength - 24 && enemies.size() == 0) {
      player.x = 0;
      player.y = 50;
      GameData.dirty = true;
      GameData.alive = true;
      if (GameData.stage == 1 && GameData.part < 3) {
        nextRound();
      }
      GameData.state = 1000;
    } else {
      if (player.action == 10 || GameData.state == canvas.state_aboutClosing) {
      } else {
        // Keeps x within 0..scrollLimit - 24 and y within topY..groundY.
        player.x = player.x < 0 ? 0 : player.x > GameData.scrollLimit - 24 ? GameData.scrollLimit - 24 : player.x;
        player.y = player.y < top ? top : player.y > bottom ? bottom : player.y;
      }
    }
    int n = enemies.size();
    // Per-type y limits, indexed by type; negative types use entry 8. type must stay at 8 or
    // below, here and in every other per-type table.
    int[] bottoms = {bottom + 4, bottom, bottom + 2, bottom, bottom, bottom - 6, bottom - 6, bottom - 11, bottom};
    int[] tops = {top + 4, top, top + 2, top, top, top - 6, top - 6, top - 11, top};
    for (int i = 0; i < n; ++i) {
      currentSprite = (GridCell)enemies.elementAt(i);
      int index = currentSprite.type < 0 ? 8 : currentSprite.type;
      if (!currentSprite.blocked[0] && !currentSprite.blocked[1]) {
        currentSprite.y += currentSprite.dy;
      }
      if (!currentSprite.blocked[2] && !currentSprite.blocked[3]) {
        currentSprite.x += currentSprite.dx;
      }
      currentSprite.x = currentSprite.x < 0 ? 0 : currentSprite.x > GameData.scrollLimit - 24 ? GameData.scrollLimit - 24 : currentSprite.x;
      currentSprite.y = currentSprite.y < tops[index] ? tops[index] : currentSprite.y > bottoms[index] ? bottoms[index] : currentSprite.y;
    }
    if (GameData.beam != null) {
      // Visible emitters place the beam at their x, others at x + 30, matching the spawn
      // offsets in updateSprite.
      GameData.beam.x = GameData.beamEmitter.facingLeft ? GameData.beamEmitter.x : GameData.beamEmitter.x + 30;
      GameData.beam.y = GameData.beamEmitter.y + 10;
    }
    // The scroll offset keeps the player 76 px into a 176 px view, clamped to 176 - scrollLimit..0.
    // With scrollLimit 1000: x 50 gives 0, x 500 gives -424, x 990 gives -824.
    int offset = 76 - player.x > 0 ? 0 : 76 - player.x < GameData.SCREEN_W - GameData.scrollLimit ? GameData.SCREEN_W - GameData.scrollLimit : 76 - player.x;
    moveShots(GameData.playerShots, offset);
    moveShots(GameData.enemyShots, offset);
  }

  void nextRound() {
    // part counts parts within the stage. Passing partCount moves on to the next stage and adds one
    // to lives; passing stageCount ends in state 100.
    GameData.state = canvas.state_ready;
    canvas.player.action = 0;
    canvas.player.nextAction = 0;
    canvas.player.frame = 0;
    canvas.keyEvents.removeAllElements();
    GameData.nothingToResume = false;
    stateLimit = 32;
    stateTimer = 0;
    ++GameData.part;
    if (GameData.part > GameData.partCount) {
      GameData.part = 1;
      ++GameData.stage;
      if (GameData.stage > GameData.stageCount) {
        GameData.state = canvas.state_ending;
        GameData.nothingToResume = true;
        canvas.loadMenuData();
      } else {
        ++GameData.lives;
        canvas.loadStage();
        SoundManager.playJump();
      }
    } else {
      canvas.loadStage();
      SoundManager.playJump();
    }
  }

  /**
   * kind selects each item's behaviour; -10000 marks it for removal on its next visit.
   */
  void moveShots(Vector shots, int xOffset) {
    int n = shots.size();
    for (int i = 0; i < n; ++i) {
      Counter shot = (Counter)shots.elementAt(i);
      if (shot.kind == 0 || shot.kind == 6) {
        shot.x += shot.dx;
        shot.y += shot.dy;
        // dy is cleared after one step, so kinds 0 and 6 drift sideways only once.
        shot.dy = 0;
      } else if (shot.kind == 1) {
        shot.x += shot.dx;
        shot.y += shot.dy;
        // kind 1 speeds its drift by 1 per tick until dy equals reverse. It then runs a 7-tick
        // -1 phase before removal.
        if (shot.dy == shot.reverse) {
          shot.kind = -1;
          shot.reverse = 0;
        } else {
          ++shot.dy;
        }
      } else if (shot.kind == 2) {
        // The beam grows one step per tick, and once it reaches reverse its tracking in GameData
        // is cleared.
        ++shot.dy;
        if (shot.dy == shot.reverse) {
          GameData.beam = null;
          GameData.beamEmitter = null;
          shot.kind = -10000;
        }
      } else if (shot.kind == 3) {
        shot.y += shot.dy;
        // Once y drops below 0 the item reappears at a random column in view, converted to a
        // world position by subtracting the offset. It then falls 116 px: at dy 3 that takes 39
        // ticks, followed by 6 ticks in -30, the only phase that hurts the player.
        if (shot.y < 0) {
          shot.kind = -3;
          shot.x = Utils.randomInt(GameData.SCREEN_W) - xOffset;
          shot.y = Utils.randomInt(88) + -24;
          shot.begin = shot.y + 116;
          shot.reverse = 116;
          shot.dy = 3 + Utils.randomInt(2);
        }
      } else if (shot.kind == -3) {
        shot.y += shot.dy;
        shot.reverse -= shot.dy;
        if (shot.reverse < 0) {
          shot.kind = -30;
          shot.reverse = 6;
        }
      } else if (shot.kind == -30) {
        --shot.reverse;
        if (shot.reverse == 0) {
          shot.kind = -10000;
        }
      } else if (shot.kind == -1) {
        shot.reverse = shot.reverse < 6 ? shot.reverse + 1 : -1;
        if (shot.reverse == -1) {
          shot.kind = -10000;
        }
      } else if (shot.kind == -10000) {
        // The element that shifted into slot i is visited next.
        shots.removeElement(shot);
        --i;
        --n;
      } else {
        shot.x += shot.dx;
        shot.y += shot.dy;
      }
      if (shot.kind != 2 && shot.kind != 3) {
        // Items whose screen position leaves -1..176 are marked for removal. Beams (2) and rising
        // items (3) are exempt.
        shot.kind = shot.x + xOffset < -1 || shot.x + xOffset > GameData.SCREEN_W ? -10000 : shot.kind;
      }
    }
  }

  void checkCollisions() {
    if (GameData.state == canvas.state_play) {
      checkHits(canvas.player);
      checkShotHits(canvas.player);
      for (int i = 0; i < enemies.size(); i++) {
        currentSprite = (GridCell)enemies.elementAt(i);
        checkHits(currentSprite);
        if (checkShotHits(currentSprite)) {
          --i;
        }
      }
      Vector boxes = GameData.boxes;
      for (int i = 0; i < boxes.size(); ++i) {
        currentSprite = (GridCell)boxes.elementAt(i);
        checkShotHits(currentSprite);
      }
    }
  }

  /**
   * Marks cell as the last one hit, removes it from enemies at 0 health or below, and puts it in
   * the hit state.
   */
  void applyDamage(GridCell cell, int amount) {
    GameData.lastHit = cell;
    cell.health -= amount;
    if (cell.health < 1) {
      enemies.removeElement(cell);
      boolean enemiesLeft = enemies.size() != 0;
      GameData.wayOpen = !enemiesLeft;
      GameData.scrollLimit = enemiesLeft ? GameData.scrollLimit : GameData.levelLength;
    }
    cell.action = 3;
    cell.frame = 0;
  }

  void checkHits(GridCell cell) {
    final int cellSize = 64;
    final Vector entries = canvas.entries;
    final Vector[][] cellLists = canvas.cellLists;
    final Rect[] pickupRects = {new Rect(0, 0, 12, 12)};
    final int[] footOffsets = {16, 20, 20, 18, 20, 26, 26, 30, 20};
    int index = cell.type < 0 ? 8 : cell.type;
    Rect feet = new Rect(cell.x, cell.y + footOffsets[index], 24, 4);
    Rect moved = new Rect(cell.x + cell.dx, cell.y + cell.dy, 24, 24);
    boolean isPlayer = cell == canvas.player;
    // grid cells covered by the moved bounding box
    int leftCell = moved.x / cellSize * 2 + 1;
    int rightCell = (moved.x + moved.width) / cellSize * 2 + 1;
    int upCell = moved.y / cellSize * 2 + 1;
    int downCell = (moved.y + moved.height) / cellSize * 2 + 1;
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
    Rect edge = new Rect(0, 0, 0, 0);
    // blocked[0..3] mark blocking on the negative dy, positive dy, negative dx and
    // positive dx side. They are recomputed from scratch on every call.
    for (int i = 0; i < 4; ++i) {
      cell.blocked[i] = false;
    }
    for (int x = leftCell; x <= rightCell; ++x) {
      for (int y = upCell; y <= downCell; ++y) {
        Vector entryIds = cellLists[x][y];
        int n = entryIds.size();
        for (int i = 0; i < n; ++i) {
          int entryId = ((IntValue)entryIds.elementAt(i)).value;
          Note entry = (Note)entries.elementAt(entryId);
          int type = entry.type;
          // Solid objects are type -1, using a fixed 26x23 box, or above 11. Types above 18 take
          // box set (type - 19) / 4, entry (type - 19) % 4: type 23 gives set 1, entry 0. Types
          // 12..18 use 12x12.
          if (type > 11 || type == -1) {
            Rect[] rects;
            int frame;
            if (type == -1) {
              rects = new Rect[1];
              rects[0] = new Rect(0, 0, 26, 23);
              frame = 0;
            } else {
              frame = type > 18 ? (type - 18 - 1) % 4 : 0;
              rects = type > 18 ? GameData.sceneryRects[(type - 18 - 1) / 4] : pickupRects;
            }
            if (cell.dy < 0) {
              edge.x = entry.x;
              edge.width = rects[frame].width;
              edge.y = entry.y + rects[frame].height;
              edge.height = 5;
              if (Utils.intersects(edge, feet)) {
                cell.blocked[0] = true;
                if (isPlayer) {
                  if (triggerPowerup(cell, type)) {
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
            } else if (cell.dy > 0) {
              edge.x = entry.x;
              edge.width = rects[frame].width;
              edge.y = entry.y + rects[frame].height - 8;
              edge.height = 5;
              if (Utils.intersects(edge, feet)) {
                cell.blocked[1] = true;
                if (isPlayer) {
                  if (triggerPowerup(cell, type)) {
                    cellLists[x][y].removeElementAt(i);
                    --n;
                    --i;
                    continue;
                  }
                }
              }
            }
            if (cell.dx < 0) {
              edge.x = entry.x + rects[frame].width;
              edge.width = 4;
              edge.y = entry.y + rects[frame].height - 5;
              edge.height = 5;
              if (Utils.intersects(edge, feet)) {
                cell.blocked[2] = true;
                if (isPlayer) {
                  if (triggerPowerup(cell, type)) {
                    cellLists[x][y].removeElementAt(i);
                    --n;
                    --i;
                  }
                }
              }
            } else if (cell.dx > 0) {
              edge.x = entry.x - 4;
              edge.width = 4;
              edge.y = entry.y + rects[frame].height - 5;
              edge.height = 5;
              if (Utils.intersects(edge, feet)) {
                cell.blocked[3] = true;
                if (isPlayer) {
                  if (triggerPowerup(cell, type)) {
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
      if (cell.type == 3 && cell.action == 2) {
        GridCell player = canvas.player;
        if (GameData.ready && canvas.player.action != 8) {
          if (Utils.intersects(new Rect(cell.x, cell.y, 24, 24), new Rect(player.x, player.y + 8, 24, 8))) {
            player.health -= 2;
            player.action = player.health < 1 ? 5 : 3;
            player.nextAction = player.action;
            player.dx = cell.facingLeft ? -1 : 1;
          }
        }
      } else if (cell.type == 6 && cell.action == 2) {
        // The strike box grows and then shrinks with the animation. frame advances by 2, so frames
        // 2, 4 and 6 give lengths 20, 30 and 10.
        int reach = cell.frame < 4 ? cell.frame : 7 - cell.frame;
        if (GameData.ready && canvas.player.action != 10 && canvas.player.action != 8) {
          if (Utils.intersects(new Rect(canvas.player.x, canvas.player.y + 8, 24, 10), new Rect(cell.facingLeft ? cell.x - reach * 10 : cell.x + 30, cell.y + 10, reach * 10, 10))) {
            canvas.player.health -= 30;
            canvas.player.action = canvas.player.health < 1 ? 5 : 3;
            canvas.player.nextAction = canvas.player.action;
            canvas.player.dx = cell.facingLeft ? -1 : 1;
            GameData.ready = false;
            GameData.graceTimer = 0;
          }
        }
      } else if (cell.type == 7) {
        if (cell.action == 6) {
          cell.x += cell.facingLeft ? -4 : 4;
        }
        if (GameData.ready && canvas.player.action != 10) {
          if (Utils.intersects(new Rect(canvas.player.x, canvas.player.y + 15, 24, 9), new Rect(cell.x, cell.y + 28, 35, 7))) {
            canvas.player.health -= 30;
            canvas.player.action = canvas.player.health < 1 ? 5 : 3;
            GameData.ready = false;
            GameData.graceTimer = 0;
          }
        }
      }
    }
  }

  boolean triggerPowerup(GridCell player, int type) {
    if (type == 13) {
      SoundManager.muteAndReset();
      player.health = 90;
      return true;
    } else if (type == 14) {
      player.health = Math.min(player.health + 30, 90);
      SoundManager.muteAndReset();
      return true;
    } else if (type == 15 || type == 16) {
      // Picking up the held item again adds 10 uses, up to 50; a different item replaces it with
      // 10. Types 15..18 map to items 0..3.
      GameData.itemUses = GameData.selectedItem == type - 15 ? Math.min(GameData.itemUses + 10, 50) : 10;
      GameData.selectedItem = type - 15;
      SoundManager.muteAndReset();
      return true;
    } else if (type == 17) {
      GameData.itemUses = GameData.selectedItem == 2 ? Math.min(GameData.itemUses + 10, 50) : 10;
      GameData.selectedItem = 2;
      SoundManager.muteAndReset();
      return true;
    } else if (type == 18) {
      GameData.itemUses = GameData.selectedItem == 3 ? Math.min(GameData.itemUses + 10, 50) : 10;
      GameData.selectedItem = 3;
      SoundManager.muteAndReset();
      return true;
    }
    return false;
  }

  boolean checkShotHits(GridCell cell) {
    boolean isPlayer = cell == canvas.player;
    int[] topOffsets = {7, 9, 9, 8, 9, 11, 11, 13, 9};
    int[] hitHeights = {5, 6, 6, 5, 6, 8, 8, 9, 6};
    int index = cell.type < 0 ? 8 : cell.type;
    Rect body = new Rect(cell.x, cell.y + topOffsets[index], 24, hitHeights[index]);
    boolean hit = false;
    // The player is hit by enemy bullets; enemies are hit by the player's shots.
    Vector projectiles = isPlayer ? GameData.enemyShots : GameData.playerShots;
    for (int i = 0; i < projectiles.size(); i++) {
      Counter projectile = (Counter)projectiles.elementAt(i);
      boolean touching = false;
      // No damage to the player during states 8 and 10 or the grace window, to type 7 while in
      // action 4, or to any dying cell. Type 3 during its attack is hurt only by kind 6 shots.
      if ((!isPlayer || cell.action != 8 && cell.action != 10 && GameData.ready) && (cell.type != 7 || cell.action != 4) && (cell.type != 3 || cell.action != 2 || projectile.kind == 6) && cell.action != 5) {
        // Every kind other than 0 that is 10 or below is a special projectile with its own box.
        // Marked items (-10000) match none of the cases, so they never hit.
        if (projectile.kind != 0 && projectile.kind <= 10) {
          if (projectile.kind == 2) {
            if (GameData.beamEmitter != null) {
              // Beam length is 8 px per step of reverse + dy. It points toward negative x when
              // its emitter faces that way.
              int beamLength = (projectile.reverse + projectile.dy) * 8;
              if (Utils.intersects(body, new Rect(GameData.beamEmitter.facingLeft ? projectile.x - beamLength : projectile.x, projectile.y + 5, beamLength, 5))) {
                touching = true;
                cell.health -= 40;
              }
            }
          } else if (projectile.kind == -30) {
            if (isPlayer) {
              if (Utils.intersects(body, new Rect(projectile.x - 3, projectile.y + 20, 16, 16))) {
                touching = true;
                cell.health -= 40;
              }
            }
          } else if (projectile.kind == 6) {
            if (Utils.intersects(body, new Rect(projectile.x, projectile.y, 15, 6))) {
              touching = true;
              if (isPlayer) {
                cell.health -= 30;
              } else {
                cell.health -= GameData.heavyShotDamage[index];
              }
            }
          }
        } else if (Utils.intersects(body, new Rect(projectile.x, projectile.y + 2, 5, 2))) {
          cell.health -= isPlayer ? 20 : GameData.shotDamage[index];
          // Plain bullets are used up on a hit and removed on the next scroll; beams and melee
          // shots stay.
          projectile.kind = -10000;
          touching = true;
        }
      }
      if (touching) {
        GameData.lastHit = isPlayer ? GameData.lastHit : cell;
        // Cells of type 8 are not knocked back; they switch to action 20, and updateSprite then
        // removes them with their entry.
        if (isPlayer || GameData.lastHit.type != 8) {
          if (isPlayer) {
            GameData.ready = false;
            GameData.graceTimer = 0;
          }
          cell.action = cell.health < 1 ? 5 : 3;
          cell.frame = 0;
          cell.nextAction = cell.action;
          // Knockback is 1 px per tick in the direction the projectile travelled.
          cell.dx = projectile.dx > 0 ? 1 : -1;
          cell.dy = 0;
        } else if (GameData.lastHit.action != 20) {
          GameData.lastHit.action = 20;
          GameData.lastHit.frame = 0;
        }
      }
    }
    return hit;
  }

  void updateEnemyAi() {
    GridCell player = canvas.player;
    for (int i = 0, n = enemies.size(); i < n; ++i) {
      int attackBelow = 0;
      currentSprite = (GridCell)enemies.elementAt(i);
      // Type 8 cells and dying cells make no decisions.
      if (currentSprite.type < 8 && currentSprite.action != 5) {
        int[] probs = null;
        int attackChance = GameData.easy ? 80 : 95;
        // Thresholds on a 0..99 roll: below the first is a y move toward the player, below the
        // second an x move, below z an attack, otherwise idle. With 30/60/95, an aligned enemy
        // gets z = 100 and never idles; otherwise z = 90 gives 30% attack and 10% idle.
        probs = currentSprite.type == 0 ? new int[]{30, 60, attackChance} : currentSprite.type == 1 ? new int[]{20, 60, attackChance} : currentSprite.type == 2 ? new int[]{30, 60, attackChance} : currentSprite.type == 5 ? new int[]{30, 60, 100} : currentSprite.type == 6 ? new int[]{30, 60, attackChance} : currentSprite.type == 7 ? new int[]{30, 50, 80} : new int[]{30, 60, attackChance};
        // attack more often when lined up with the player
        attackBelow = player.y > currentSprite.y - 10 && player.y < currentSprite.y + 10 ? probs[2] + 5 : probs[2] - 5;
        int roll = Utils.randomInt(100);
        // A type 7 enemy keeps shooting while groundShots remain, and a charging one counts chargeTimer
        // down before deciding again.
        if (currentSprite.type == 7 && GameData.groundShots != 0) {
          currentSprite.nextAction = 4;
        } else if (currentSprite.type == 7 && currentSprite.action == 6 && GameData.chargeTimer != 0) {
          --GameData.chargeTimer;
        } else if (roll < probs[0]) {
          currentSprite.nextAction = player.y <= currentSprite.y ? -1 : player.y > currentSprite.y ? -2 : 1;
        } else if (roll < probs[1]) {
          currentSprite.nextAction = player.x <= currentSprite.x ? -3 : player.x > currentSprite.x ? -4 : 1;
        } else if (roll < attackBelow) {
          currentSprite.nextAction = 2;
        } else {
          currentSprite.nextAction = 0;
        }
      }
      // Facing follows horizontal motion, except while hit, dying or attacking.
      if (currentSprite.action != 3 && currentSprite.action != 5 && currentSprite.action != 2) {
        if (currentSprite.dx < 0) {
          currentSprite.facingLeft = true;
        } else if (currentSprite.dx > 0) {
          currentSprite.facingLeft = false;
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
