package selmevia.timetracker;

import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backup and restore of the three databases (project, task, history) as one zip, written to and
 * read from the document the user picked in MainActivity.
 */
public class BackupManager {
    public static final String[] DATABASE_NAMES = {
            DBHelperProject.databaseName, DBHelperTask.DATABASE_NAME, DBHelperHistory.DATABASE_NAME};

    /**
     * Each database file goes into the zip under its own name, with its write-ahead log if one
     * is open.
     */
    public static void exportBackup(MainActivity activity, Uri uri) {
        try (OutputStream outputStream = activity.getContentResolver().openOutputStream(uri);
             ZipOutputStream zip = new ZipOutputStream(outputStream)) {
            for (String name : DATABASE_NAMES) {
                for (String fileName : new String[]{name, name + "-wal"}) {
                    File file = activity.getDatabasePath(fileName);
                    if (!file.exists()) {
                        continue;
                    }
                    zip.putNextEntry(new ZipEntry(fileName));
                    try (InputStream in = new FileInputStream(file)) {
                        copy(in, zip);
                    }
                    zip.closeEntry();
                }
            }
            zip.finish();
            Toast.makeText(activity, activity.getString(R.string.backup_done), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(MainActivity.LOG_TAG, "backup failed", e);
            Toast.makeText(activity, activity.getString(R.string.backup_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The zip is unpacked next to the databases first. Only a zip holding all three databases
     * replaces them; any other file leaves the current data as it is. The main screen then
     * restarts to show the restored data.
     */
    public static void importBackup(MainActivity activity, Uri uri) {
        boolean restored = false;
        try {
            restoreFile(activity, DATABASE_NAMES[0]).getParentFile().mkdirs();
            try (InputStream inputStream = activity.getContentResolver().openInputStream(uri);
                 ZipInputStream zip = new ZipInputStream(inputStream)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (isBackupFile(entry.getName())) {
                        try (OutputStream out = new FileOutputStream(restoreFile(activity, entry.getName()))) {
                            copy(zip, out);
                        }
                    }
                }
            }

            for (String name : DATABASE_NAMES) {
                if (!restoreFile(activity, name).exists()) {
                    throw new IOException("not a backup of this app: " + name + " is missing");
                }
            }

            // Each file is moved into place; a stale log of the old database must not be applied
            // to the restored one.
            for (String name : DATABASE_NAMES) {
                for (String suffix : new String[]{"-wal", "-shm", "-journal"}) {
                    activity.getDatabasePath(name + suffix).delete();
                }
                for (String fileName : new String[]{name, name + "-wal"}) {
                    File file = restoreFile(activity, fileName);
                    if (file.exists() && !file.renameTo(activity.getDatabasePath(fileName))) {
                        throw new IOException("cannot replace " + fileName);
                    }
                }
            }
            restored = true;
        } catch (Exception e) {
            Log.e(MainActivity.LOG_TAG, "restore failed", e);
            Toast.makeText(activity, activity.getString(R.string.restore_failed), Toast.LENGTH_LONG).show();
        } finally {
            for (String name : DATABASE_NAMES) {
                restoreFile(activity, name).delete();
                restoreFile(activity, name + "-wal").delete();
            }
        }

        if (restored) {
            activity.restartActivity();
        }
    }

    public static boolean isBackupFile(String fileName) {
        for (String name : DATABASE_NAMES) {
            if (name.equals(fileName) || (name + "-wal").equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    public static File restoreFile(MainActivity activity, String fileName) {
        return activity.getDatabasePath(fileName + ".restore");
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }
}
