/*
 * Ties a GameScreen to the MIDlet lifecycle: startApp starts its thread and shows it, and
 * destroyApp clears its running flag and waits for that thread to end.
 */
package x.g;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class XtremeBlocks extends MIDlet {

    private static GameScreen game;

    public XtremeBlocks(){
        game = new GameScreen(this);
    }

    @Override
    public void startApp() { 
        
        if (game != null) {
            game.startThread();
        }
        
        Display.getDisplay(this).setCurrent(game); 
    }

    @Override
    public void pauseApp() {
    }

    @Override
    public void destroyApp(boolean unconditional) {
    
        try {
            // Cleared before the join, which blocks destroyApp until the game thread finishes.
            game.running = false;
            if (game.gameThread == null) return;
            try {
                game.gameThread.join();
                game.gameThread = null;
            } catch (InterruptedException ex) {
                return;
            }
        } catch (Throwable c) {}
        
    }
    
}
