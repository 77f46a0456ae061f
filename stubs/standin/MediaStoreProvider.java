/*
 * Stand-in for the phone's media store (the "media" content provider behind MediaStore): not the
 * real provider. It serves the rows of the settings file named by the system property
 * "fluttv.tvs", under "phone" -> "media" -> <kind>, where <kind> is the second path segment of the
 * queried URI (content://media/external/images/media -> "images", .../video/media -> "video",
 * .../audio/media -> "audio"). Each row is a JSON object keyed by MediaStore column names. Of the
 * query it applies the projection, a selection of the form "<column> != 0" and a sort order of the
 * form "<column> DESC|ASC", as far as the project's queries need; other selections are refused.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaStoreProvider extends ContentProvider {
  private JSONObject media = new JSONObject();

  @Override
  public boolean onCreate() {
    String path = System.getProperty("fluttv.tvs");
    if (path != null && !path.isEmpty()) {
      try {
        JSONObject phone = new JSONObject(
            new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).optJSONObject("phone");
        if (phone != null && phone.optJSONObject("media") != null) {
          media = phone.getJSONObject("media");
        }
      } catch (Exception e) {
        throw new IllegalStateException("cannot read the phone's media from " + path, e);
      }
    }
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    JSONArray all = media.optJSONArray(uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "");
    List<JSONObject> rows = new ArrayList<>();
    for (int i = 0; all != null && i < all.length(); i++) {
      JSONObject row = all.optJSONObject(i);
      if (selection == null || selection.isEmpty()) {
        rows.add(row);
      } else if (selection.matches("\\w+ != 0")) {
        // Only rows whose column holds a non-zero number pass here; a missing or non-numeric value
        // counts as 0, and selectionArgs are ignored, unlike the real provider, which runs the
        // selection as SQL.
        if (row.optDouble(selection.split(" ")[0], 0) != 0) {
          rows.add(row);
        }
      } else {
        throw new IllegalArgumentException("stand-in media store: unsupported selection " + selection);
      }
    }
    if (sortOrder != null && !sortOrder.isEmpty()) {
      String[] sort = sortOrder.trim().split(" +");
      int direction = sort.length > 1 && sort[1].equalsIgnoreCase("DESC") ? -1 : 1;
      // Only the first sort column counts, compared as a number; text columns all compare as 0 and
      // keep their file order, whereas SQL ORDER BY sorts text too.
      rows.sort((a, b) -> direction * Double.compare(a.optDouble(sort[0], 0), b.optDouble(sort[0], 0)));
    }
    MatrixCursor cursor = new MatrixCursor(projection);
    for (JSONObject row : rows) {
      Object[] values = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        Object value = row.opt(projection[i]);
        values[i] = value == JSONObject.NULL ? null : value;
      }
      cursor.addRow(values);
    }
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    // Always null in this stub, unlike the media provider, which gives a MIME type for its URIs.
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Every write throws here, whereas the real media store accepts inserts, updates and deletes
    // from apps with the needed permissions.
    throw new UnsupportedOperationException("stand-in media store is read-only");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("stand-in media store is read-only");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("stand-in media store is read-only");
  }
}
