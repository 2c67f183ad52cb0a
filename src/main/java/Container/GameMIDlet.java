/*
 * Builds the game screen, makes it current and starts the game already in the constructor, so
 * startApp and pauseApp do nothing; destroyApp stops the game before reporting destruction.
 */
package Container;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen2;

public class GameMIDlet extends MIDlet{
    public Display display=null;
    public GameScreen2 game=null;
    public GameMIDlet(){
        display = Display.getDisplay( this );        
        game=new GameScreen2(this);        

        display.setCurrent( game );
        game.startGame();
    }
    public void startApp() {}
    public void pauseApp() {}

    public void destroyApp(boolean arg0) {
        game.stopGame(); 
        notifyDestroyed();
    }
}
