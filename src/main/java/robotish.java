/*
 * Runs a Processing game in which the player's robot chases the mouse around a 500-pixel grid,
 * drops mines that arm after a delay, and must dodge enemy robots that slide in from the edges.
 * Each frame, draw() picks a screen from gameMode, and play() does movement, collisions and
 * cleanup. Mouse clicks move the game from card to title to play, and during play they drop mines.
 * Minim sounds are created by loadSounds in setup and closed in stop, so the fx methods only work
 * between those two calls.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.AudioSnippet;
import ddf.minim.Minim;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;

public class robotish extends PApplet {
 
  Minim minim;
  

  /**
   * Closes every player and snippet before stopping Minim, then lets Processing finish its own
   * shutdown.
   */
  public void stop() {
    closeSounds();
    minim.stop();  
    super.stop();
  }

  int SAMPLECOUNT= 4;
  AudioPlayer music;
  AudioSnippet robot_boom;
  AudioSnippet player_boom;

  AudioSnippet mine_drop;
  AudioSnippet mine_ready;

  AudioSnippet[] scratch= new AudioSnippet[SAMPLECOUNT];

  public void loadSounds() {
    minim = new Minim(this);
    
    music= minim.loadFile("Space Game.wav"); 
    
    robot_boom= minim.loadSnippet("explsn.wav");

    player_boom= minim.loadSnippet("Playerexplsn.wav");

    mine_drop= minim.loadSnippet("Mineplacement.wav");
    mine_ready= minim.loadSnippet("Redmine.wav");
  }

  public void startMusic() {
    music.loop();
  }

  /**
   * Pausing and rewinding first makes the snippet restart from the beginning even if it is still
   * playing from an earlier trigger.
   */
  public void fx(AudioSnippet s) {
    s.pause(); 
    s.rewind(); 
    s.play();
  }

  public void fx_robot_boom() {
    fx(robot_boom);
  }

  public void fx_player_boom() {
    fx(player_boom);
  }

  public void fx_mine_drop() {
    fx(mine_drop);
  }
  public void fx_mine_ready() {
    fx(mine_ready);
  }


  public void closeSounds() {
    music.close();  
    robot_boom.close();
    player_boom.close();
    mine_drop.close();
    mine_ready.close();
  }






  int CARD=1;
  int TITLE_BEFORE=2;
  int PLAY=3;
  /**
   * TITLE_AFTER keeps Java's default int value of 0, which differs from the other three mode
   * codes.
   */
  int TITLE_AFTER;


  int gameMode= CARD;
  

  PImage cardImage;
  
  int SQ= 10;
  /**
   * 500/SQ is integer division, giving 50, so each grid cell is 50 pixels and cell centres fall at
   * 25, 75, … 475.
   */
  float SQSZ= 500/SQ;
  int killed;

  Robot player= new Robot(true);
  ArrayList<Mine> mines= new ArrayList();
  ArrayList<Explosion> explosions= new ArrayList();
  
  public void setup () {
    size (500, 500);
    
    loadSounds();
    
    cardImage= loadImage("smallbill.jpg");
    textAlign(CENTER, CENTER);
  }
  
  public void draw () {
    background(50);

    if (gameMode == CARD) {
      drawCard();
    }
    
    // play() also runs behind both title screens, so the grid, the player and any leftover robots
    // keep animating under the title text.
    if (gameMode==TITLE_BEFORE || gameMode==TITLE_AFTER || gameMode== PLAY) {
      play();
    }
    
    if (gameMode==TITLE_BEFORE || gameMode== TITLE_AFTER) {
      drawTitle();
    }
  }
  
  public void drawCard() {
    background(50);
    textAlign(CENTER);
    fill(255);
    image(cardImage, 202, 150);
    text("an studio.example /", 250, 145);    
    text("pixelsmith joint\n\n\naudio by\nsam rivera\n\n\n\n(click)", 250, 310);


  }

  public void drawTitle() {
    textSize(50);
    textAlign(CENTER, CENTER);
    fill(0, random(100, 255), 0);
    text("ROBOTISH", 0, 0, 500, 500);
    textSize(20);
    if (gameMode == TITLE_AFTER) {
      
      text("FINAL ROUND: "+ round + "\nROBOTS BLOWN UP:" +killed, 0, 0, 500, 200);
    }
    text("avoid blue head robots\n\nclick to drop delay-action mines", 0, 300, 500, 200);
  }

  ArrayList<Robot> robots= new ArrayList<Robot>();
  /**
   * Resets the mines, explosions, kill count and round, then starts round 1 through roundStart,
   * which increments round from 0.
   */
  public void gameStart() {
    explosions = new ArrayList();
    mines= new ArrayList();
    killed = 0;
    gameMode = PLAY;
    round = 0;
    roundStart();
  }
  
  int preludeTime= 0;  
  int round;
  /**
   * Round n spawns n enemy robots. For 200 frames the robots are drawn but frozen while the ready
   * banner shows.
   */
  public void roundStart() {
    round++;
    preludeTime= 200;
    robots= new ArrayList();
    
    for (int i=0; i< round; i++) {
      robots.add(new Robot(false) );
    }
  }

  
  
  public void mousePressed() {
    if (gameMode==CARD) {
      gameMode = TITLE_BEFORE;
      startMusic();
      return;
    }
    
    if (gameMode ==TITLE_BEFORE || gameMode== TITLE_AFTER) {
      gameStart();
    } else if (gameMode ==PLAY) {
      // The mine is placed at the player's current position, so the player must move off it before
      // it arms.
      mines.add( new Mine( player ));
      fx_mine_drop();
    }
  }
  
  public void play () {
    background(50);
    
    if (preludeTime>0) {
      preludeTime--;
      
      textSize(40);
      fill(0, random(100, 255), 0);
      text("ROUND "+ round + " READY", 0, 0, 500, 500);
    }

   

    strokeWeight(2.0f);
    stroke(0, random(100, 255), 0);
    for (int i=0; i< SQ; i++) {
      line(0, i*SQSZ, 500, i*SQSZ);
      line(i*SQSZ, 0, i*SQSZ, 500);
    }

    

    for (Explosion e : explosions) {
      e.draw();
    }

    for (Mine m : mines) {
      m.move(); m.draw();
    }

    for (Robot r : robots) {
      if (preludeTime<=0) {
        r.move();
      }
      r.draw();
    }

    // The player is hidden in TITLE_AFTER, so it vanishes after death while its explosion stays on
    // screen.
    if (gameMode==PLAY || gameMode==TITLE_BEFORE) {
      player.move();
      player.draw();
    }

    
    // Hits are collected into these lists and removed only after the loops end, because removing
    // from robots or mines while iterating them would throw ConcurrentModificationException.
    ArrayList<Robot> deadRobots= new ArrayList<Robot>();
    ArrayList<Mine> deadMines= new ArrayList<Mine>();

    for (Robot r : robots) {
      for (Mine m : mines) {
        if (m.hit(r)) {
          if (!deadRobots.contains(r)) deadRobots.add(r);
          deadMines.add(m);
        }
      }

      // Touching a robot ends the game only in PLAY. Robots and armed mines keep interacting on
      // the title screens, and the kill count can still grow there.
      if (gameMode==PLAY && player.hit(r)) {
        
        fx_player_boom();
        explosions.add(new Explosion(r)); 
        gameMode= TITLE_AFTER;
      }
    }

    if (deadRobots.size()>0) {
      fx_robot_boom();  
    }

    for (Mine m: mines ) {
      if (gameMode==PLAY &&  m.hit(player) ) {
        //Die, you darned ol' player
        explosions.add(new Explosion(player)); 
        gameMode= TITLE_AFTER;

        fx_player_boom();
      }
    }

    for (Robot r : deadRobots) {
      robots.remove(r);
      killed++;
      explosions.add(new Explosion(r));
    }

    for (Mine m : deadMines) {
      mines.remove(m);
    }

    // The next round begins only while still in PLAY. In the example round 3, clearing all three
    // robots starts round 4 with four robots.
    if (robots.size() == 0 && gameMode==PLAY) {
      roundStart();
    }
    
    
  }
  
  int VERT= 1; int HORIZ= 2;
  
  class Robot {
    float x= 250;
    float y= 250;
    float tx;
    float ty;
    float xs, ys;
    int travel;
    boolean isPlayer;
    /**
     * Per-frame acceleration. Enemies get a random value from 0.03 to 0.1, and the player is set
     * to 0.25.
     */
    float S= random(0.03f, 0.1f);
    
    Robot (boolean isPlayer) {
      if (isPlayer) {
        S= 0.25f;
      }
      this.isPlayer= isPlayer;
      
      // An enemy starts at a random cell centre along one of the four edges and targets the centre
      // line, 250, on its axis of travel. For example, edge 0 gives y=25 and ty=250, and tx equals
      // x so the robot moves only vertically.
      if (!isPlayer) {
        int edge = floor(random(4));
        if (edge==0) {
          travel= VERT;
          y= SQSZ/2;
          x= floor(random(SQ))*SQSZ  +SQSZ/2;
          tx= x; ty= 250;
        }
        if (edge==1) {
          travel= VERT;
          y= 500-SQSZ/2;
          x= floor(random(SQ))*SQSZ + SQSZ/2;          
          tx= x; ty= 250;
        }
        if (edge==2) {
          travel= HORIZ;
          x= SQSZ/2;
          y= floor(random(SQ))*SQSZ + SQSZ/2;
          tx= 250; ty= y;
        }
        if (edge==3) {
          travel= HORIZ;
          x= 500-SQSZ/2;
          y=  floor(random(SQ))*SQSZ + SQSZ/2;  
          tx= 250; ty= y;
        }
      }
    }
    
    /**
     * Each frame the velocity is pushed by S toward the target, and the position is then moved by
     * the velocity. Enemies have no damping, so they overshoot 250 and swing back and forth across
     * it.
     */
    public void move() {
      if (isPlayer) {
        tx= mouseX;
        ty= mouseY;   
        // The player loses 1% of its speed per frame, has its speed halved and reflected inward
        // when off screen, and is capped at 4 before acceleration, so its speed can reach 4.25.
        xs *= 0.99f;  
        ys *= 0.99f;
        if (x<0) {
          xs= abs(xs)*.5f;
        }
        if (x>500) {
          xs= -abs(xs)*.5f;
        }
        if (y<0) {
          ys= abs(ys)*.5f;
        }
        if (y>500) {
          ys= -abs(ys)*.5f;
        }

        
        float MAX= 4.0f;
        if (abs(xs)>MAX) {
          xs= MAX * (xs/abs(xs));
        }
        if (abs(ys)>MAX) {
          ys= MAX * (ys/abs(ys));
        }
      }

      if (x<tx) xs+= S;
      if (x>tx) xs-= S;
      if (y<ty) ys+= S;
      if (y>ty) ys-= S;

      x+= xs;
      y+= ys;
    }
    
    public boolean hit(Robot r) {
      float D= 20;
      // Both points are shifted by the same 15 pixels, so this tests whether the centres are less
      // than 20 pixels apart.
      if (dist(r.x, r.y+D-5, x, y+D-5)<D ) {
        return true;
      }
      return false;
    }
    
    public void draw () {
      stroke(0);
      pushMatrix();
      translate(x,y);
      
      // The robot tilts according to its horizontal speed: xs=0 gives no tilt, xs=5 gives -PI/6,
      // and xs=-10 gives PI/3. Values beyond ±10 are not clamped.
      float theta= map(xs, 10, -10, -PI/3f, PI/3);
      rotate(theta);
      
      if (isPlayer) {
        // The player turns red while standing on an armed mine, which warns that the mine is about
        // to kill it.
        boolean inmine=false;
        for (Mine m : mines) {
          if (m.hit(this)) {
            inmine =true;
          }
        }
        
        if (inmine) {
          fill(250,100,100);
        } else{
          fill(250,250,250);
        }
      } else {
        fill(100,100,250);
      }
      
      ellipse(0,-5,20,20);
      
      fill(50);
      ellipse(0,15,20,20);
      
      fill(100);
      rect(-10, -5, 20, 20);
      
      stroke(255, 0, 0);
      
      popMatrix();
    }
    
  }
  
  class Mine {
    float x,y;
    Mine (Robot r) {
      this.x= r.x;
      this.y= r.y+15;
    };
    
    /**
     * A mine counts down 50 frames before it arms, playing the ready sound once as the count
     * reaches 0.
     */
    int timeTilReady= 50;
    
    public void move() {
      if (timeTilReady>0) {
        timeTilReady--;
        
        if (timeTilReady==0) {
          fx_mine_ready();
        }
      }
    }
    
    public void draw () {
      stroke(0);
      if (timeTilReady>0) {
        fill(150);
      } else {
        fill(random(120,240), 0,0);
      }
      
      ellipse(x,y,20,20);
      
    }
    
    public boolean hit(Robot r) {
      // Compares the mine with the robot's foot point, 15 pixels below its centre, which is also
      // where mines are dropped. Unarmed mines never hit.
      if (dist(r.x, r.y+15,  x,y) <20 && timeTilReady<=0) {
        return true;
      } else {
        return false;
      }
    }
  }
  
  
  
  class vec2 {
    float x,y;
    vec2(float x, float y) {
      this.x= x; this.y= y;
    }
  }
  
  /**
   * A static gray polygon of 10 random points within ±20 pixels, offset to the robot's lower body.
   * It stays until gameStart clears the list.
   */
  class Explosion {
    float x, y;
    ArrayList<vec2> pts= new ArrayList<vec2>();
    
    
    Explosion(Robot r) {
      x= r.x +5; y= r.y+15;
      
      for (int i=0; i<10; i++) {
        pts.add( new vec2(random(-20,20), random(-20,20)) );
      }
    };
    
    public void draw() {
      pushMatrix();
      translate(x, y);
      fill(100);
      stroke(0);
      
      beginShape();
      for (vec2 v : pts) {
        vertex(v.x, v.y);
      }
      endShape(CLOSE);
      
      popMatrix();
    }
    
  }
  
  public static void main (String[] args) {
    // Launches the sketch by its class name, with the area around the window filled in a light
    // gray.
    PApplet.main(new String[] { "--bgcolor=#F0F0F0", "robotish" }); 
  }
}
