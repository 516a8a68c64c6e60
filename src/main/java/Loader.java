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
   public static void setProgress(int p)
   {
      if (progress < 0 && p >= 0) {
          startTime = System.currentTimeMillis();
      }
       if (p >= 0 && !Display.suspended) {
          Loader.progress = p;
          long now = System.currentTimeMillis();
          long until = (5000 * p / 100);
          long delay = until - (now - startTime);
          if (delay > 0) {
              try {
                  Thread.sleep(delay);
              }catch (Exception le) {}
          }
          if((now - lastRepaintTime) > 100){
              ((Canvas) Display.canvas).repaint();
              ((Canvas) Display.canvas).serviceRepaints();
              lastRepaintTime = now;
          }
      }
      if (p < 0) {
         progress = 100;
         ((Canvas) Display.canvas).repaint();
         ((Canvas) Display.canvas).serviceRepaints();
         progress = p;

         BoardRenderer.unloadImages();
      }
   }
}
