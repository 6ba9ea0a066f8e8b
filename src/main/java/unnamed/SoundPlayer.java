package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays builtin or archived sounds and vibrates. It listens to its own players and closes them
 * when playback ends or fails.
 */
public final class  SoundPlayer
        implements AppListener, PlayerListener
{
        /**
         *      Builtin MIDI sound files, indexed by sound digit.
         */
        private static String[] soundFiles =
        {
                null,           // unused
                null,           // vibration
                "/guiro.mid",
                "/maracas.mid",
                "/scale.mid",
                "/bird.mid",
                "/alert6.mid",
                "/alert7.mid",
        };


        /** Used for vibration. */
        private Display                  display;
        /** Sound settings. */
        private AppManager          settings;
        /** File resources. */
        private ResourceStore        resources;


        public final boolean  supportsType(String type)
        {
                return "sound".equals(type);
        }


        public final void  init(Suite midlet)
        {
                this.display   = midlet.getDisplay();
                this.settings  = midlet.getAppManager();
                this.resources = midlet.getResourceStore();
        }



        public final void  start(Suite midlet)
        {
        }


        public final void  update(Suite midlet)
        {
        }


        public final void  destroy(Suite midlet)
        {
        }


        /**
         * The created player is discarded.
         */
        public final synchronized void  playSound(Widget archive, String name, int volume)
        {
                createPlayer(archive, name, volume);
        }


        /**
         *      Try to play a specific sound.
         *
         *      @param archive      Archive containing external sound resources, if any.
         *      @param name         Name of sound to play.
         *                              <ul>
         *                              <li>"1"         Vibrate</li>
         *                              <li>"2".."7"    Builtin MIDI sound</li>
         *                              <li>other       Sound resource in the archive</li>
         *                              </ul>
         *      @param volume       Volume level, 0-100
         *
         *      @return Created and started player, or null if not allowed by settings, or if the
         *                      specified sound could not be loaded.
         */
        public final synchronized Player  createPlayer(Widget archive, String name, int volume)
        {
                // Not allowed if not enabled in settings
                if (!this.settings.isLocked())
                        return null;

                // A single digit selects a builtin. "0", "8" and "9" give null; "9" fails because
                // 9 >= soundFiles.length (8).
                if (name.length() == 1 && Character.isDigit(name.charAt(0)))
                {
                        int index = name.charAt(0) - '0';
                        // Vibrate instead
                        if (index == 1)
                        {
                                // The duration is 15 ms per volume unit; volume 100 vibrates for
                                // 1500 ms. Volume is not clamped on this path.
                                this.display.vibrate(15 * volume);
                                return null;
                        }
                        // Not present
                        else if (1 >= index || index >= soundFiles.length)
                                return null;
                        // Play a builtin file
                        else
                                return startPlayer(this.resources.open(soundFiles[index]), volume, "audio/midi", true);
                }

                // No archive => done
                if (archive == null)
                        return null;

                // Pick the type from the file extension
                String lowerName = name.toLowerCase();
                // An unknown extension keeps the generic "audio" type. The match is
                // case-insensitive, but the resource lookup uses the name as given.
                String type = "audio";
                if      (lowerName.endsWith(".mid")) type = "audio/midi";
                else if (lowerName.endsWith(".mp3")) type = "audio/mpeg";
                else if (lowerName.endsWith(".wav")) type = "audio/x-wav";
                else if (lowerName.endsWith(".aac")) type = "audio/aac";
                else if (lowerName.endsWith(".amr")) type = "audio/amr";

                ResourceEntry resource;
                if ((resource = archive.getResource(name)) != null)
                        return startPlayer(new ByteArrayInputStream(resource.readBytes()), volume, type, true);
                else
                        CoreUtil.logError("Sound resource not found, " + name);

                return null;
        }


        /**
         *      Try to create a sound player for specified sound data.
         */
        public final synchronized Player  startPlayer(InputStream data, int volume, String type, boolean start)
        {
                // Skip if feature 21 is set
                if (CoreUtil.hasFeature(21))
                        return null;

                // Normalize volume level
                if      (volume < 0  ) volume =   0;
                else if (volume > 100) volume = 100;

                // Declared outside the try so the failure path can close a partly set-up player.
                Player player = null;
                try
                {
                        // Create player for specified data
                        player = Manager.createPlayer(data, type);
                        // Do minimum initialization
                        player.realize();
                        // The player must be realized before getControl(), which throws on an
                        // unrealized player; prefetch acquires resources so start() begins sooner.
                        player.prefetch();
                        player.addPlayerListener(this);

                        // Adjust volume
                        VolumeControl vol;
                        // The level is set only when it differs from the current one.
                        if ((vol = (VolumeControl)player.getControl("VolumeControl")) != null
                                        && vol.getLevel() != volume)
                                vol.setLevel(volume);

                        // With start false, a prefetched but stopped player is returned.
                        if (start)
                                player.start();
                        return player;
                }
                catch (Throwable e)
                {
                        CoreUtil.logException("Sound.play", e);
                        // Close errors are ignored; the caller gets null.
                        try { if (player != null) player.close(); } catch (Exception ex) { /* ignore */ }
                        return null;
                }
        }


        /**
         * Compares by reference, so it relies on the implementation passing the PlayerListener
         * constants themselves.
         */
        public final void  playerUpdate(Player player, String event, Object data)
        {
                if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.ERROR)
                        player.close();
        }
}
