/*
 * Drives the MIDlet lifecycle for one GameScreen kept in static fields: the constructor creates it
 * and starts its game thread, startApp makes it current and clears appHidden, pauseApp calls
 * hideNotify and sets appHidden, and destroyApp shuts it down and nulls both statics.
 */
package game2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet
{
      public static  GameScreen canvas;
    public static Display display;

    public final void startApp()
    {
        // The reference check sets the canvas only when another displayable is current.
        if(display.getCurrent()!=canvas) display.setCurrent(canvas);
        canvas.appHidden=false; 
    }

    public final void pauseApp()
    {
        if(canvas!=null)
        {
            canvas.hideNotify();
        }
        notifyPaused();
                canvas.appHidden=true; 
    }

    public final void destroyApp(boolean unConditional)
    {
        if(canvas!=null){
        canvas.shutdown();
        }
        canvas = null;
        if(display != null)
        {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public final void quit()
    {
        destroyApp(false);
    }

    public MainMidlet()
    {
        display = Display.getDisplay(this);
        try
        {
             canvas = new GameScreen(this);
             canvas.gameThread.start();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
