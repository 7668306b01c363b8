/*
 * A canvas that paints a grey background with an image on top, drawn through an ImageScroller and
 * repainted on each scheduler tick. Key and pointer events are passed on to the scroller. The
 * scheduler is a static field, so register and the update controls act on whichever scheduler the
 * latest constructor created.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that shows a scrollable image.
 */
public class ScrollCanvas extends Canvas implements TickListener {
  private static Scheduler scheduler;

  private ImageScroller imageScroller;
  private Image image;
  
  public ScrollCanvas(Image image) throws Exception {
    // The scheduler must exist before the ImageScroller is built, because that constructor
    // registers itself through register().
    scheduler = new Scheduler(500, 100);
    imageScroller = new ImageScroller(this, image);
    register(this);
  }

  public ScrollCanvas() {    
    scheduler = new Scheduler(500, 100);
    // With this constructor there is no scroller until setImage is called, and paint relies on
    // one.
    register(this);
  }

  public void setImage(Image image) throws Exception {
    this.image = image;
    // Each image gets a new scroller, which registers itself for ticks and starts centred at speed
    // 1.
    imageScroller = new ImageScroller(this, this.image);
  }

  protected void paint(Graphics g) {
    g.setColor( 0x00808080 );
    g.fillRect( 0, 0, getWidth(), getHeight() );

    imageScroller.paintImage(g);
  }
  
  /**
   * Scheduler tick: repaints the canvas.
   */
  public void tick() {
    repaint();
  }

  protected void keyPressed(int keyCode) {
    // Key codes are turned into game actions, so the scroller sees Canvas.UP, DOWN, LEFT or RIGHT
    // whichever physical key was used.
    imageScroller.startDirection(getGameAction(keyCode));
  }

  public void fastScroll() {
    ImageScroller.speed = 10;
    imageScroller.keepMoving();
  }
  
  protected void keyReleased(int keyCode) {
    imageScroller.stopDirection(getGameAction(keyCode));
  }

  protected void pointerPressed(int x, int y) {
    imageScroller.setLastPointer(x, y);
  }

  protected void pointerDragged(int x, int y) {
    imageScroller.dragBy(x, y);
  }

  public static void register(TickListener listener) {
    scheduler.addListener(listener);
  }
  
  public void stopUpdates() {
    scheduler.cancel();
  }

  public void pauseUpdates() {
    // Clearing the flag pauses repaint ticks without cancelling the scheduler, so resumeUpdates
    // can restart them.
    scheduler.running = false;
  }
  
  public void resumeUpdates() {
    scheduler.running = true;
  }  
}
