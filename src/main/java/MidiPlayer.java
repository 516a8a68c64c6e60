/*
 * Plays short segments ("tracks") of MIDI data through one shared Player. loadTracks parses a
 * resource of sound entries, each holding a table of track ids with start and end media times and
 * a MIDI blob, and builds the player. handleCommand starts a track by seeking to its start time,
 * stops it, or pauses and resumes it, using currentTrack and pendingTrack. updatePlayback must be
 * polled so that a track stops, or loops, once the media time passes its end.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
   /**************** Propriedades ****************/
   public static  boolean soundEnabled = true;

   private static Player player = null;

   /**
    * Start media times, indexed by track id and in microseconds, as setMediaTime expects;
    * trackEnds holds the matching end times.
    */
   public  static int    trackStarts[] = new int[22];  /* Tempo inicial de cada trilha */
   public  static int trackEnds[] = new int[22];

   private static String MIDI_FILE  = "";

/**
 * Trilha em execução.  -1=silêncio
 */
  private static  int currentTrack = -1;

/**
 * Próxima trilha a ser executada.  -1=silêncio
 */
  private static   int pendingTrack = -1;

/**
 * Flag que indica se o midi está looping
 */
  private static   boolean loopTrack = false;
  

   public static   void loadTracks() {
      DataInputStream in = null;
      int version;
      int soundCount;
      int j;
      try{
         in = new DataInputStream(MidiPlayer.MIDI_FILE.getClass().getResourceAsStream(MIDI_FILE));
         // Layout: unsigned byte sound count, then a skipped unsigned short, then one block per
         // sound.
         soundCount = in.readUnsignedByte();   /* number of sounds */
         in.readUnsignedShort();
         for (j = 0; j < soundCount; j++) {
            byte[] midiData;
            int dataLength;
            int trackIds[];
            int trackCount;
            int entrySize;
            // Each block: a skipped int, then track count, version and entry-size bytes, then
            // per-track entries.
            in.readInt();
            
            trackIds = new int[(trackCount = (in.readUnsignedByte()))];
            version = in.readUnsignedByte();
            entrySize = in.readUnsignedByte();
            for (int l = 0; l < trackCount; l++) {
               trackIds[l] = in.readUnsignedByte();
               // Only version 1 with 8-byte entries carries a start and end int; any other format
               // skips the entry bytes, leaving that track's times at 0.
               if (version == 1 && entrySize == 8) {
                  trackStarts[trackIds[l]] = (in.readInt());
                  trackEnds[trackIds[l]] = (in.readInt());
               } else {
                  in.skip(entrySize);
               }
            }
            
            // The MIDI data follows, prefixed by its unsigned-short length.
            midiData = new byte[(dataLength = (in.readUnsignedShort()))];
            GameScreen.readFully(in,midiData,0,dataLength);
            switch (("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0").charAt(trackIds[0])) {
               case 0: {
                  player = Manager.createPlayer(new ByteArrayInputStream(midiData), "audio/midi");
                  if (player != null) {
                     // Realize and prefetch bring the player to PREFETCHED, and start then stop
                     // leaves it ready at the start of the data.
                     player.realize();
                     player.prefetch();
                     VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
                     if (volumeControl != null) {
                        // The level is on the 0-100 scale of VolumeControl.
                        volumeControl.setLevel(20);
                     }
                     player.setLoopCount(1);
                     player.start();
                     player.stop();
                  }
                  break;
               }
            }
         }
         in.close();
      } catch (Exception e) {
         try {
            // Any read or media error stops parsing; tables filled before the error are kept.
            if (in != null) in.close();
         } catch (Exception ce) {
         }
      }

   }

/**
 * Set mute signal to sound player.
 */
   public static  void setSoundEnabled(boolean value) {
      // Only stores the flag; a track already playing keeps going until it is stopped.
      MidiPlayer.soundEnabled = value;   }

/**
 * Is sound enabled?
 */
   public static  boolean isSoundEnabled() {
    return MidiPlayer.soundEnabled;
   }

   public static  void release() {
      // The current track is stopped and forgotten before the player is closed; later play
      // commands find player null and just record currentTrack.
      controlTrack(-1, 1);
      if (player != null) {
        player.close();
        player = null;
      }
   }

/*
 * Realiza a checagem do MEdia time para parar o som e caso esteja setado para o looping
 * reinicia o som do inicio
 */
   public static void updatePlayback() {
      if(MidiPlayer.currentTrack != -1){
        switch("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(MidiPlayer.currentTrack)){
           case 0: {
              if(player != null){
                // Media time is in microseconds, the same unit as trackEnds.
                if( player.getMediaTime() >= trackEnds[MidiPlayer.currentTrack] ){
                    if(loopTrack){
                       // Replaying through handleCommand seeks back to the track start and keeps
                       // the loop flag set.
                       handleCommand(MidiPlayer.currentTrack, 0, 1 );
                    }else{
                       controlTrack(-1, 1);
                    }
                }
              }
           }
        }
      }
   }

/**
 * Emite um comando de controle para as trilhas..
 */
   public static  void controlTrack(int track, int action) {
      // Shorthand for handleCommand with no options, so play through this entry never loops.
      handleCommand(track, action, 0);
   }

/**
 * Emite um comando de controle para as trilhas..
 * action: 0 play, 1 stop and forget, 2 stop and remember, 3 resume
 */
   public static  void handleCommand(int track, int action, int option) {
      try{
         switch (action) {
            case 0: {
               // Play is ignored when sound is off or the id is outside 0-21.
               if (soundEnabled && (track >= 0) && track < trackStarts.length) {

                   int playerId;
                   // Option bit 0 requests looping, which updatePlayback carries out.
                   loopTrack = (option & 1) == 1;
                   switch ((playerId="\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(track) ) ) {
                      case -1:{
                         break;
                      }
                      default:{
                         // The running track is stopped and forgotten first, so only one track
                         // plays at a time.
                         controlTrack(-1, 1);
                         switch(playerId){
                            case 0: {
                               if(player != null) {
                                  player.setMediaTime(trackStarts[track]);
                                  player.start();                               
                               }
                            }
                         }
                         MidiPlayer.currentTrack = track;
                         break;
                      }
                   }
               }
               break;
            }
            // Stop-and-forget clears the pending track and then falls through into the stop code.
            case 1:{
               MidiPlayer.pendingTrack = -1;
            }
            case 2:{
               if(MidiPlayer.currentTrack != -1){
                   switch("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(MidiPlayer.currentTrack)){
                      case 0: {
                         if(player != null){
                           player.stop();
                         }                         
                      }
                   }
                   // Pause (2) remembers the stopped track for resume; stop (1) leaves nothing
                   // pending. When nothing is playing, pending is left as it was.
                   MidiPlayer.pendingTrack = action == 2 ? MidiPlayer.currentTrack : -1;
                   MidiPlayer.currentTrack = -1;
               }
               break;
            }
            case 3: {
               if (soundEnabled) {
                  try{
                     // Resume prepares the player again, which may be needed after playback was
                     // interrupted.
                     player.realize();
                     player.prefetch();
                     player.setLoopCount(1);
                     player.start();
                     player.stop();
                  }catch(Exception me){

                  }
                  if (MidiPlayer.pendingTrack != -1) {
                     switch ("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(pendingTrack)) {
                        case 0: {
                           if(player != null) {
                              try {
                                 // The paused track restarts from its start time, not from where
                                 // it was paused.
                                 player.setMediaTime(trackStarts[pendingTrack]);
                                 player.start();
                              }catch (Exception pe) {}
                           }
                        }
                     }
                     MidiPlayer.currentTrack = pendingTrack;
                     MidiPlayer.pendingTrack = -1;
                  }
               }else{
                 // Resuming with sound off turns into stop-and-forget, so the paused track is
                 // dropped.
                 controlTrack(-1, 1);
               }
               break;
            }
         }
      }catch(Exception me){
      }
   }
   
   
}
