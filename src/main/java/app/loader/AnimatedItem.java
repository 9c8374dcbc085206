package app.loader;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A picture that AnimationTask animates: frames holds Integer durations in milliseconds and Image
 * frames in turn; index is the frame list position, timer the time left on it and image the
 * picture shown.
 */
final class AnimatedItem {
    Vector frames;
    int timer;
    int index;
    Image image;
}
