/*
 * Provides a random per-installation UUID that survives restarts by storing it in
 * daltalix/installation.id under the app's files dir. The first call creates the file if it is
 * missing and reads it back; later calls return the value held in a static field.
 */
package de.daltalix.lib;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Utility class for getting the installation id
 * 
 */
class InstallationId {

    /**
     * Stays null after a failed read or write, so the next call tries the files again; until then
     * callers get null.
     */
    private static String installationId = null;

    public static String getInstallationId(Context context) {
        if (installationId == null) {
            File dir = new File(context.getFilesDir(), "daltalix");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File installationFile = new File(dir, "installation.id");
            try {
                if (!installationFile.exists()) {
                    writeIdFile(installationFile);
                }

                installationId = readIdFile(installationFile);
            } catch (Exception e) {
                Logger.logError(e + " when reding/writing installationId: " + e.getMessage());
            }
        }

        return installationId;
    }

    private static String readIdFile(File installationFile) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installationFile, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // Returns exactly the file's bytes, which for a file written by writeIdFile are the 36
        // characters of the UUID string.
        return new String(bytes);
    }

    private static void writeIdFile(File installationFile) throws IOException {
        FileOutputStream out = new FileOutputStream(installationFile);
        String id = UUID.randomUUID().toString();
        try {
            out.write(id.getBytes());
        } catch (IOException e) {
            // A partial file would be read back as a truncated id.
            installationFile.delete();
            throw e;
        } finally {
            out.close();
        }
    }
}
