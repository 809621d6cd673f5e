/*
 * Content provider over the files in the cache's fotos folder. Each uri must carry exactly one
 * path segment naming a file there. getPhotoFile canonicalises that name and refuses any result
 * whose parent is not the canonical folder, and openFile and query both go through that check.
 * openFile returns a descriptor in the requested mode, creating the file first when that mode
 * includes create. query returns one row with the name and size. getType reports JPEG, and insert,
 * update and delete change nothing.
 */
package com.ixlera.pasajero.nativo;

import android.content.ContentProvider;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** Shares the camera photos kept in the cache "fotos" folder. */
public final class ProveedorFotos extends ContentProvider {
   /** Resolves the uri to a file directly inside the photo folder, refusing any other path. */
   public final File getPhotoFile(Uri uri) {
      try {
         Context context = this.getContext();
         if (context == null) {
            throw new FileNotFoundException();
         } else {
            String name = null;
            List paths = uri.getPathSegments();
            Intrinsics.checkNotNullExpressionValue(paths, "getPathSegments(...)");
            // Uris with zero segments or several leave name null and are refused; for example,
            // /a/b.jpg has two.
            if(paths.size() == 1) {
               name = (String) paths.get(0);
            }

            if (name == null) {
               throw new FileNotFoundException();
            } else {
               File dir = new File(context.getCacheDir(), "fotos");
               dir.mkdirs();
               // Both the folder and the target are canonicalised before the parent check, so ".."
               // or a symlink is judged by where it really points. For example, the name ".."
               // resolves to the cache directory itself, whose parent is not the folder, so it is
               // refused.
               File base = dir.getCanonicalFile();
               File result = new File(base, name).getCanonicalFile();
               if (!Intrinsics.areEqual(result.getParentFile(), base)) {
                  throw new FileNotFoundException();
               } else {
                  return result;
               }
            }
         }
      } catch (Throwable thrown) {
         // FileNotFoundException, the IOException that getCanonicalFile can throw and any other
         // throwable leave through rethrow unchanged, even from query, which declares no checked
         // exceptions.
         throw rethrow(thrown);
      }
   }

   @Override
   public final String getType(Uri uri) {
      Intrinsics.checkNotNullParameter(uri, "uri");
      // Every uri reports image/jpeg, whatever the file holds.
      return "image/jpeg";
   }

   /** Opens the photo file, creating it first when the mode asks for creation. */
   @Override
   public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      try {
         Intrinsics.checkNotNullParameter(uri, "uri");
         Intrinsics.checkNotNullParameter(mode, "mode");
         File file = this.getPhotoFile(uri);
         // Under parseMode, "r" has no create bit, so a missing file makes open fail. "w" and "rw"
         // include the 0x8000000 create bit, so the file is made first.
         int parsedMode = ParcelFileDescriptor.parseMode(mode);
         if (!file.exists() && (ParcelFileDescriptor.MODE_CREATE & parsedMode) != 0) {
            file.createNewFile();
         }

         return ParcelFileDescriptor.open(file, parsedMode);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /** Returns a single row with the name and size of the photo. */
   @Override
   public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      Intrinsics.checkNotNullParameter(uri, "uri");
      File file = this.getPhotoFile(uri);
      String[] columns;
      // A null projection defaults to the display-name and size columns.
      if (projection == null) {
         columns = new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE};
      } else {
         columns = projection;
      }

        MatrixCursor cursor = new MatrixCursor(columns);
        ArrayList row = new ArrayList(columns.length);
        int count = columns.length;

        for(int index = 0; index < count; ++index) {
            String column = columns[index];
            Object value;
            // Only a column matching SIZE gets the length in bytes (0 for a missing file). Every
            // other column, even an unknown name, gets the file name.
            if (Intrinsics.areEqual(column, android.provider.OpenableColumns.SIZE)) {
                value = file.length();
            } else {
                value = file.getName();
            }

            row.add(value);
        }

        cursor.addRow(row);
        return cursor;
    }

   @Override
   public final int update(Uri uri, android.content.ContentValues values, String selection, String[] selectionArgs) {
      Intrinsics.checkNotNullParameter(uri, "uri");
      // Changes through the provider are not supported: update and delete report 0 rows, and
      // insert returns null.
      return 0;
   }

   @Override
   public final int delete(Uri uri, String selection, String[] selectionArgs) {
      Intrinsics.checkNotNullParameter(uri, "uri");
      return 0;
   }

   @Override
   public final Uri insert(Uri uri, android.content.ContentValues values) {
      Intrinsics.checkNotNullParameter(uri, "uri");
      return null;
   }

   @Override
   public final boolean onCreate() {
      return true;
   }

   /** Rethrows any throwable without declaring it. */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is unchecked, so the original throwable propagates unchanged and the
      // RuntimeException return is never produced. Callers write "throw rethrow(...)" only so
      // their method ends in a throw statement.
      throw (T) thrown;
   }
}
