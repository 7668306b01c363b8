/*
 * Keeps the scroll position of an image on a canvas and moves it by key direction on scheduler
 * ticks or by pointer drags. The owning canvas forwards key and pointer events here and calls
 * paintImage. Each tick moves the offset one step toward the image edge in the held direction. A
 * drag moves it by the pointer's travel, clamped between canvas size minus image size and 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ImageScroller Class
 */
public class ImageScroller implements TickListener {
  private final Image image;
  private final int canvasWidth, canvasHeight;
  private final int imageWidth, imageHeight;
  private int lastX = 0, lastY = 0;
  private int offsetX, offsetY;
  /**
   * Holds a Canvas game action code, or 0 when no direction key is held; 0 matches no case in
   * tick.
   */
  private int direction;
  /**
   * This field is static, so every instance shares it. Each constructor resets it to 1, and
   * ScrollCanvas.fastScroll raises it to 10.
   */
  public static int speed;

  public ImageScroller(Canvas canvas, Image image)  
    throws Exception {  
    // Registration uses ScrollCanvas's static scheduler, so a ScrollCanvas must be constructed
    // first; until then that scheduler is null.
    ScrollCanvas.register(this);
    
    canvasWidth  = canvas.getWidth();
    canvasHeight = canvas.getHeight();
    
    this.image = image;
    imageWidth  = this.image.getWidth();
    imageHeight = this.image.getHeight();
    
    // start with the image centred on the canvas
    offsetX = (canvasWidth - imageWidth)/2;
    // For example, a canvas height of 200 and an image height of 300 give offsetY -50, hiding 50
    // pixels at top and bottom.
    offsetY = (canvasHeight - imageHeight)/2;
    speed = 1;
  }

  protected void paintImage(Graphics g) {
    g.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT); 
    g.setColor(0xFFFFFF);
    // The captions are placed relative to offsetY, so they scroll vertically with the image but
    // stay at x 0.
    g.drawString("Example", 0, offsetY - 35, Graphics.TOP | Graphics.LEFT);
    g.drawString("  Labs (C)", 0, offsetY - 15, Graphics.TOP | Graphics.LEFT);
    g.drawString(" joystick - scroll", 0, offsetY + 50, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Scheduler tick: scrolls one step in the current direction.
   */
  public void tick() {
    switch (direction) {
      case Canvas.UP:
        // If a full step would pass the limit, the offset creeps by 1 instead. For example, speed
        // 10 at offsetY -4 moves to -3, not 6.
        if (offsetY + speed < 0) offsetY += speed;
        else if (offsetY < 0) offsetY++;
        break;
        
      case Canvas.DOWN:
        if (offsetY - speed > canvasHeight - imageHeight) offsetY -= speed;
        else if (offsetY > canvasHeight - imageHeight) offsetY--;
        break;
        
      case Canvas.LEFT:
        if (offsetX + speed < 0) offsetX += speed;
        else if (offsetX < 0) offsetX++;
        break;
        
      case Canvas.RIGHT:
        if (offsetX - speed > canvasWidth - imageWidth) offsetX -= speed;
        else if (offsetX > canvasWidth - imageWidth) offsetX--;
        break;
    }
  }

  protected void keepMoving() {
    switch (direction) {
      case Canvas.UP:
      case Canvas.DOWN:
      case Canvas.LEFT:
      case Canvas.RIGHT:
        direction = direction;
    }
  }

  protected void startDirection(int direction) {
    switch (direction) {
      case Canvas.UP:
      case Canvas.DOWN:
      case Canvas.LEFT:
      case Canvas.RIGHT:
        this.direction = direction;
    }
  }

  protected void stopDirection(int direction) {
    // Releasing a key other than the current direction leaves the scroll running.
    if (direction == this.direction) this.direction = 0;
  }

  protected void setLastPointer(int x, int y) {
    lastX = x;    lastY = y;
  }
  
  protected void dragBy(int x, int y) {
    // This uses the pointer's travel since the last event. For example, lastY 100 and y 90 lower
    // offsetY by 10 before the clamps below.
    offsetY += y - lastY;
    offsetX += x - lastX;
    lastX = x;    lastY = y;
    if (offsetY > 0) offsetY = 0;
    else if (offsetY < canvasHeight - imageHeight)
      offsetY = canvasHeight - imageHeight;

    if (offsetX > 0) offsetX = 0;
    else if (offsetX < canvasWidth - imageWidth)
      offsetX = canvasWidth - imageWidth;
  }  
}
