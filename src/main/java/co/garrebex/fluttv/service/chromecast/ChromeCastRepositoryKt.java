/*
 * Translates a Command into a key-name string through a fixed switch table, giving an empty string
 * for commands that have no case.
 */
package co.garrebex.fluttv.service.chromecast;

import co.garrebex.fluttv.service.Command;

public final class ChromeCastRepositoryKt {
   /**
    * Package-private and static, so only classes in this package can call it; a null command
    * throws NullPointerException at the switch. Example: OK yields "Select", OPTION yields "Info",
    * POWER yields "PowerOff".
    */
   static String getChromeCastKey(Command command) {
      String key;
      switch(command) {
      case LEFT:
         key = "Left";
         break;
      case RIGHT:
         key = "Right";
         break;
      case UP:
         key = "Up";
         break;
      case DOWN:
         key = "Down";
         break;
      case OK:
         key = "Select";
         break;
      case BACK:
         key = "Back";
         break;
      case HOME:
         key = "Home";
         break;
      case PLAY_PAUSE:
         key = "Play";
         break;
      case SEEK_BACKWARD:
         key = "Rev";
         break;
      case SEEK_FORWARD:
         key = "Fwd";
         break;
      case INSTANT_REPLAY:
         key = "InstantReplay";
         break;
      case OPTION:
         key = "Info";
         break;
      case MUTE:
         key = "VolumeMute";
         break;
      case VOLUME_UP:
         key = "VolumeUp";
         break;
      case VOLUME_DOWN:
         key = "VolumeDown";
         break;
      case POWER:
         key = "PowerOff";
         break;
      case ENTER:
         key = "Enter";
         break;
      case BACKSPACE:
         key = "Backspace";
         break;
      case SEARCH:
         key = "Search";
         break;
      // Any Command constant without a matching case, including one added to the enum later, lands
      // here and returns an empty string instead of failing.
      default:
         key = "";
      }

      return key;
   }
}
