import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Splash screen: shows the icon, then the next displayable after the delay.
 */
public class SplashScreen {

    public SplashScreen(Display display, Displayable next, int delay, String iconPath) {
        Alert splash = new Alert(null);
        try {
            splash.setImage(Image.createImage(iconPath));
        } catch (IOException ex) {
        }
        splash.setTimeout(delay);
        display.setCurrent(splash, next);
    }
}
