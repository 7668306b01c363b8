import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 *
 * Shows the About alert with copyright text and memory statistics.
 *
 */

public class AboutScreen {


    private static String copyright = "\u00a9 Copyright " +
        "Example Labs 2002" +
        "\nAll rights reserved\n" +
        "The material(s) may be used and/or copied only with the written permission " +
        "of Example Labs Pty Ltd. or in accordance with the terms and " +
        "conditions stipulated in any agreement/contract under which " +
        "the material(s) have been supplied.\n";
    private Displayable displayable;

    private AboutScreen() {

    }

    /**
     * This method displays the About screen including splash image.
     *
     * @param display the display to show the alert on
     */
    public static void show(Display display) {
        Alert alert = new Alert("About");
        // FOREVER keeps the alert up until the user dismisses it, instead of letting it time out.
        alert.setTimeout(Alert.FOREVER);

        // numColors counts colours or grey levels, so only displays with more than two get the
        // image. An IOException while loading it leaves the alert with text only.
        if (display.numColors() > 2) {
            String imageName = "/icons/sf.png";
            Image image = null;
            try {
                image = Image.createImage(imageName);
                alert.setImage(image);
            } catch (IOException e) {
            }

        }

        /**
         * Returns the runtime environment
         */
        Runtime rt = Runtime.getRuntime();

        StringBuffer str = new StringBuffer();
        str.append("\nSystem Properties\n");
        // This figure is read before the garbage collection below, so the report shows used memory
        // twice: before rt.gc() and after it.
        str.append("Used Memory = " + (rt.totalMemory() - rt.freeMemory()) + "\n");



        long freeMemory = 0;
        long totalMemory = 0;
        long usedMemory = 0;
        // Collecting first makes the free, total and used figures below reflect memory still in
        // use, not garbage waiting to be collected.
        rt.gc();
        freeMemory = rt.freeMemory();
        totalMemory = rt.totalMemory();
        usedMemory = totalMemory - freeMemory;
        str.append("Used Memory = " + usedMemory + "\n");
        str.append("Free Memory = " + freeMemory + "\n");
        str.append("Total Memory = " + totalMemory + "\n");


        alert.setString(copyright + str.toString());
        display.setCurrent(alert);
    }
}
