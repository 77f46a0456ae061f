package co.garrebex.fluttv.service.roku;

import co.garrebex.fluttv.service.Command;

import kotlin.Metadata;

@Metadata(
   mv = {1, 6, 0},
   xi = 48,
   d1 = {"\u0000\u000e\n\u0000\n\u0002\u0010\u000e\n\u0002\u0018\u0002\n\u0002\b\u0003\"\u0018\u0010\u0000\u001a\u00020\u0001*\u00020\u00028BX\u0082\u0004¢\u0006\u0006\u001a\u0004\b\u0003\u0010\u0004\u00a8\u0006\u0005"},
   d2 = {"rokuKey", "", "Lco/garrebex/fluttv/service/Command;", "getRokuKey", "(Lco/garrebex/fluttv/service/Command;)Ljava/lang/String;", "fluttv_release"}
)
public final class RokuRepositoryKt {
   static final String getRokuKey(Command command) {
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
         key = "Power";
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
      default:
         key = "";
      }

      return key;
   }
}
