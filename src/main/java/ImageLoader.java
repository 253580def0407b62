import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads the PNG images at the root of the resources.
 */
public final class ImageLoader {

    /**
     * Returns null when "/" + name + ".png" can't be read.
     */
    public Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            return null;
        }
    }
}
