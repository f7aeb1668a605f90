/*
 * Moves a sprite by its velocity on each update and shows one frame of a sprite sheet, stepping
 * through a strip of frames set by setAnimation. update changes posX, posY and the scroll offsets,
 * and paint uses them to place the sheet so the current frame lands in the clip at posX, posY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {
    public boolean active;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public boolean visible;
    public int tickCount;
    public int delay;
    public int stepX;
    public int stepY;
    public int frameW;

    public Image image;
    public int frameH;
    public int colCount;
    public int rowCount;

    public int originX;
    public int originY;
    public int scrollX;
    public int scrollY;

    public Sprite(Image img) {
        image = img;
        active = true;
        visible = true;
        posX = 0;
        posY = 0;
        scrollX = 0;
        colCount = 0;
        originX = 0;
        scrollY = 0;
        rowCount = 0;
        originY = 0;
        velX = 0;
        velY = 0;
        frameW = 0;
        frameH = 0;
        stepX = 0;
        stepY = 0;
        tickCount = 0;
        delay = 0;
    }

    public void update() {
        if (active) {
            posX += velX;
            posY += velY;

            // Advance the animation frame once every (delay + 1) ticks
            if (tickCount <= delay) {
                tickCount++;
            } else {
                tickCount = 0;

                if (colCount > 0) {
                    scrollX += stepX;
                }
                if (rowCount > 0) {
                    scrollY += stepY;
                }

                // stepX and stepY start at 0 and stop() zeroes them, so the first frame advance
                // after either leaves the frame unchanged. Only later advances move by a full
                // frame.
                stepX = frameW;
                stepY = frameH;
            }

            // Wrap back to the first frame after the last one
            if (scrollX > originX + (frameW * (colCount - 1))) {
                scrollX = originX;
            }
            if (scrollY > originY + (frameH * (rowCount - 1))) {
                scrollY = originY;
            }
        }
    }

    public final void paint(Graphics g) {
        if (visible) {
            if (image != null) {
                // Clip the sprite to its actual position/size in the frame
                g.setClip(posX, posY, frameW, frameH);
                // Anchor 0 puts the sheet's top-left corner at posX - scrollX, posY - scrollY.
                // Sheet pixel (scrollX, scrollY) then lands at (posX, posY), and the clip shows
                // one frameW by frameH frame.
                g.drawImage(image, posX - scrollX, posY - scrollY, 0);
            }
        }
    }

    public final void stop() {
        stepX = 0;
        stepY = 0;
        active = false;
        visible = false;
    }

    public final void start() {
        active = true;
        visible = true;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void setAnimation(int dx, int dy, int colCount, int rowCount) {
        scrollX = dx;
        this.colCount = colCount;
        originX = dx;
        scrollY = dy;
        this.rowCount = rowCount;
        originY = dy;
    }

    public final void setVelocity(int vx, int vy) {
        velX = vx;
        velY = vy;
    }

    public final void setFrameSize(int w, int h) {
        frameW = w;
        frameH = h;
    }
}
