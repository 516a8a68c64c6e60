/*
 * Runs startup loading and paces a progress screen. initAll loads images, fonts, sounds and
 * section data in a set order, and sets up the display before the board constants. setProgress
 * records a percentage, sleeps so that the screen lasts about five seconds in total, repaints no
 * more than once every 100 ms, and ends loading when given a negative value.
 */
import javax.microedition.lcdui.Canvas;

public final class Loader
{
  /**************** Propriedades ****************/
  static          int                      progress  = -1;
  static          long                     startTime;
  static          long                     lastRepaintTime = 0;

   public static void initAll()
   {
      BoardRenderer.loadImages();
      TextLayout.initFonts();
      MidiPlayer.loadTracks();
      PngDecoder.loadPaletteTable();
      PngDecoder.loadSection(0, true);
      KeyState.updateFont();
      Display.init();
    BoardRenderer.initConstants();
   }

   /**
    * Define loading progress.
    **/
   public static void setProgress(int percent)
   {
      // The first non-negative call after loading ends (or at start) sets the clock that the
      // pacing uses.
      if (progress < 0 && percent >= 0) {
          startTime = System.currentTimeMillis();
      }
       if (percent >= 0 && !Display.suspended) {
          Loader.progress = percent;
          long now = System.currentTimeMillis();
          // Target time is 50 ms per percent; at 50 % with 1000 ms gone, it sleeps 1500 ms.
          long delay = (5000 * percent / 100) - (now - startTime);
          if (delay > 0) {
              try {
                  Thread.sleep(delay);
              }catch (Exception e) {}
          }
          if((now - lastRepaintTime) > 100){
              ((Canvas) Display.canvas).repaint();
              ((Canvas) Display.canvas).serviceRepaints();
              lastRepaintTime = now;
          }
      }
      // A negative value first paints the finished 100 % frame, then stores the negative value and
      // frees the loading images.
      if (percent < 0) {
         progress = 100;
         ((Canvas) Display.canvas).repaint();
         ((Canvas) Display.canvas).serviceRepaints();
         progress = percent;

         BoardRenderer.unloadImages();
      }
   }
}
