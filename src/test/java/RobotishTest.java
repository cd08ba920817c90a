/*
 * Tests the robotish sketch by calling its setup, draw, mousePressed and move methods directly and
 * then checking its public fields, such as gameMode, round, killed and the robots, mines and
 * explosions lists. setUp gives each test a new sketch that draws on a 500x500 offscreen Java2D
 * renderer, so no window is needed. The helpers build scenes: frames runs draw calls, startPlay
 * gets into play, robotAt places a robot and armedMineUnder arms a mine. Two tests start the real
 * program, one in-process through main and one as a separate JVM driven by java.awt.Robot.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PGraphicsJava2D;

/** Drives the sketch frame by frame on an offscreen renderer, with its real sounds loaded. */
public class RobotishTest {

  robotish sketch;

  @Before
  public void setUp() {
    sketch = new robotish();
    // sketch.g is assigned and beginDraw is called before setup, so the drawing in setup and in
    // later draw calls lands on this offscreen renderer.
    PGraphicsJava2D g = new PGraphicsJava2D();
    g.setParent(sketch);
    g.setSize(500, 500);
    sketch.g = g;
    g.beginDraw();
    sketch.setup();
    // The player stays where it is unless a test moves the mouse.
    sketch.mouseX = 250;
    sketch.mouseY = 250;
  }

  @After
  public void tearDown() {
    sketch.stop();
  }

  void frames(int n) {
    for (int i = 0; i < n; i++) {
      sketch.draw();
    }
  }

  /**
   * The first click leaves the card for TITLE_BEFORE and the second starts PLAY with preludeTime
   * 200. Zeroing preludeTime skips the frames in which robots stay still.
   */
  void startPlay() {
    sketch.mousePressed();
    sketch.mousePressed();
    sketch.preludeTime = 0;
  }

  robotish.Robot robotAt(float x, float y) {
    // Setting x with tx and y with ty to the same values pins the robot's start point for the
    // test.
    robotish.Robot r = sketch.new Robot(false);
    r.x = r.tx = x;
    r.y = r.ty = y;
    return r;
  }

  void armedMineUnder(robotish.Robot r) {
    robotish.Mine m = sketch.new Mine(r);
    // A zero timeTilReady arms the mine at once, instead of after the 50 moves counted in
    // clickInPlayDropsAMineThatArmsAfterFiftyFrames.
    m.timeTilReady = 0;
    sketch.mines.add(m);
  }

  @Test
  public void mainOpensTheWindowOnTheCard() throws Exception {
    robotish.main(new String[0]);
    robotish started = null;
    // This polls up to 200 times at 50 ms, about ten seconds, for a robotish component that has
    // drawn more than two frames.
    for (int i = 0; i < 200 && started == null; i++) {
      Thread.sleep(50);
      for (Frame f : Frame.getFrames()) {
        for (Component c : ((JFrame) f).getContentPane().getComponents()) {
          if (c instanceof robotish && ((robotish) c).frameCount > 2) {
            started = (robotish) c;
          }
        }
      }
    }
    assertNotNull("no frame drawn", started);
    // The sketch and its frame are disposed before the size and mode asserts, so a failed assert
    // still leaves no window open.
    started.dispose();
    started.frame.dispose();
    assertEquals(500, started.width);
    assertEquals(500, started.height);
    assertEquals(started.CARD, started.gameMode);
    assertTrue(started.cardImage.width > 0);
  }

  @Test
  public void clickOnCardShowsTitleWithMusic() {
    sketch.draw();
    sketch.mousePressed();
    assertEquals(sketch.TITLE_BEFORE, sketch.gameMode);
    assertTrue(sketch.music.isLooping());
    sketch.mouseX = 450;
    frames(10);
    assertTrue(sketch.player.x > 260);
  }

  @Test
  public void clickOnTitleStartsRoundOneBeforeOrAfterAGame() {
    for (int mode : new int[] { sketch.TITLE_BEFORE, sketch.TITLE_AFTER }) {
      sketch.gameMode = mode;
      sketch.round = 4;
      sketch.killed = 3;
      sketch.mines.add(sketch.new Mine(sketch.player));
      sketch.explosions.add(sketch.new Explosion(sketch.player));
      sketch.mousePressed();
      assertEquals(sketch.PLAY, sketch.gameMode);
      assertEquals(1, sketch.round);
      assertEquals(0, sketch.killed);
      assertTrue(sketch.mines.isEmpty() && sketch.explosions.isEmpty());
      assertEquals(1, sketch.robots.size());
      assertEquals(200, sketch.preludeTime);
    }
    robotish.Robot r = sketch.robots.get(0);
    float x = r.x, y = r.y;
    // With preludeTime at 200, the robot keeps its place through 199 frames and has moved after 10
    // more.
    frames(199);
    assertTrue(x == r.x && y == r.y);
    frames(10);
    assertFalse(x == r.x && y == r.y);
  }

  @Test
  public void robotsSpawnOnEdgeCellsAndSwingThroughTheCentreAlongOneAxis() {
    sketch.round = 39;
    // With round set to 39, roundStart gives 40 robots.
    sketch.roundStart();
    assertEquals(40, sketch.robots.size());
    for (robotish.Robot r : sketch.robots) {
      // Each start point is a cell centre on the 50-pixel grid, for example 475 = 9 * 50 + 25,
      // lying in the outer ring of cells.
      assertTrue(r.x % 50 == 25 && r.y % 50 == 25);
      assertTrue(r.x == 25 || r.x == 475 || r.y == 25 || r.y == 475);
      float x = r.x, y = r.y, min = 500, max = 0;
      for (int i = 0; i < 300; i++) {
        r.move();
        // along is whichever coordinate changes. The asserts require a robot to move on one axis
        // only and to cross 250.
        float along = x == r.x ? r.y : r.x;
        assertTrue(x == r.x || y == r.y);
        min = Math.min(min, along);
        max = Math.max(max, along);
      }
      assertTrue(min < 250 && max > 250);
    }
  }

  @Test
  public void playerAcceleratesTowardsTheMouseAndLosesOnePercent() {
    robotish.Robot p = sketch.player;
    p.x = 300;
    p.xs = 2;
    sketch.mouseX = 300;
    p.move();
    // The mouse is level with the player, so only the 1% loss applies: 2 * 0.99 = 1.98, and x
    // becomes 300 + 1.98.
    assertEquals(1.98f, p.xs, 1e-5);
    assertEquals(301.98f, p.x, 1e-4);
    sketch.mouseX = 400;
    sketch.mouseY = 100;
    p.move();
    // The mouse is to the right of and above the player, so 0.25 is added to xs and 0.25 is taken
    // from ys.
    assertEquals(1.98f * 0.99f + 0.25f, p.xs, 1e-5);
    assertEquals(-0.25f, p.ys, 1e-5);
  }

  @Test
  public void playerSpeedIsCappedAndBouncesOffTheEdgesAtHalfSpeed() {
    robotish.Robot p = sketch.player;
    p.xs = 10;
    p.ys = -10;
    p.move();
    // A speed of 10 on either axis is held to a magnitude of 4.
    assertEquals(4, p.xs, 0);
    assertEquals(-4, p.ys, 0);
    p.x = sketch.mouseX = -1;
    p.y = sketch.mouseY = 501;
    p.xs = -2;
    p.ys = 2;
    // Here the player is past the left and bottom edges and still moving outward. A speed of -2
    // loses 1% to -1.98, then reverses and halves to 0.99.
    p.move();
    assertEquals(0.99f, p.xs, 1e-6);
    assertEquals(-0.99f, p.ys, 1e-6);
  }

  @Test
  public void clickInPlayDropsAMineThatArmsAfterFiftyFrames() {
    startPlay();
    sketch.robots.set(0, robotAt(25, 25));
    sketch.mousePressed();
    robotish.Mine m = sketch.mines.get(0);
    // The mine is dropped 15 pixels below the player's centre.
    assertEquals(sketch.player.y + 15, m.y, 0);
    assertEquals(sketch.player.x, m.x, 0);
    for (int i = 0; i < 49; i++) {
      m.move();
    }
    assertFalse(m.hit(sketch.player));
    m.move();
    assertTrue(m.hit(sketch.player));
    sketch.player.draw();
    // The pixel 8 above the player's centre has a green value of 100 after the player is drawn.
    assertEquals(100, (int) sketch.green(sketch.g.get(250, 242)));
  }

  @Test
  public void armedMineBlowsUpARobotAndTheLastOneBringsTheNextRound() {
    startPlay();
    robotish.Robot r = robotAt(100, 100);
    sketch.robots.set(0, r);
    sketch.robots.add(robotAt(25, 25));
    armedMineUnder(r);
    // One frame lets the mine destroy r. The round stays 1 because the robot at (25, 25) is still
    // alive.
    sketch.draw();
    assertEquals(1, sketch.killed);
    assertEquals(1, sketch.robots.size());
    assertEquals(1, sketch.round);
    assertTrue(sketch.mines.isEmpty());
    assertEquals(1, sketch.explosions.size());
    // Both mines lie under the last robot, yet killed rises only to 2. Clearing the last robot
    // starts round 2 with 2 robots.
    armedMineUnder(sketch.robots.get(0));
    armedMineUnder(sketch.robots.get(0));
    sketch.draw();
    assertEquals(2, sketch.killed);
    assertEquals(2, sketch.round);
    assertEquals(2, sketch.robots.size());
  }

  @Test
  public void robotOnThePlayerEndsTheGameUntilAClick() {
    startPlay();
    sketch.robots.set(0, robotAt(250, 250));
    sketch.draw();
    assertEquals(sketch.TITLE_AFTER, sketch.gameMode);
    assertEquals(1, sketch.explosions.size());
    sketch.mouseX = 450;
    // In TITLE_AFTER the player no longer follows the mouse.
    frames(5);
    assertEquals(250, sketch.player.x, 0);
    sketch.mousePressed();
    assertEquals(sketch.PLAY, sketch.gameMode);
    assertEquals(1, sketch.round);
  }

  @Test
  public void playerOnAnArmedMineEndsTheGameAndNoRoundFollows() {
    startPlay();
    robotish.Robot r = robotAt(100, 100);
    sketch.robots.set(0, r);
    armedMineUnder(r);
    armedMineUnder(sketch.player);
    // In this frame a robot dies and the player hits a mine, so the game ends and no new round
    // begins.
    sketch.draw();
    assertEquals(sketch.TITLE_AFTER, sketch.gameMode);
    assertEquals(1, sketch.killed);
    assertTrue(sketch.robots.isEmpty());
    assertEquals(1, sketch.round);
  }

  @Test
  public void escEndsTheProgram() throws Exception {
    File log = File.createTempFile("robotish", ".log");
    // The game runs in a separate JVM on the same classpath, with stdout and stderr both sent to
    // the log.
    Process game = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "robotish")
        .redirectErrorStream(true).redirectOutput(log).start();
    try {
      java.awt.Robot keys = new java.awt.Robot();
      Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      int cx = screen.width / 2, cy = screen.height / 2;
      Color card = new Color(50, 50, 50);
      // This polls for about ten seconds until the screen centre shows the colour (50, 50, 50),
      // the card's colour.
      for (int i = 0; i < 200 && !card.equals(keys.getPixelColor(cx, cy)); i++) {
        Thread.sleep(50);
      }
      assertEquals(card, keys.getPixelColor(cx, cy));
      keys.mouseMove(cx, cy);
      keys.keyPress(KeyEvent.VK_ESCAPE);
      keys.keyRelease(KeyEvent.VK_ESCAPE);
      assertTrue(game.waitFor(10, TimeUnit.SECONDS));
      assertEquals(0, game.exitValue());
      // An empty log means the game printed nothing before it exited.
      assertEquals("", new String(Files.readAllBytes(log.toPath())));
    } finally {
      // destroyForcibly stops the game if it did not quit, so a failed test leaves no process
      // running.
      game.destroyForcibly();
      log.delete();
    }
  }
}
