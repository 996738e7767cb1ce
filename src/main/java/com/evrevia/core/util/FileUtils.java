/*
 * File helpers for recursive deletion, folder creation, file replacement and
 * overwrite-then-delete. Recursion is depth-first, so each directory's contents are removed before
 * the directory itself. safeDeleteRecursive sends every regular file through safeDelete and
 * deletes directories plainly.
 */
package com.evrevia.core.util;

import com.evrevia.app.AppResult;
import com.evrevia.core.CrashReporter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;

public class FileUtils {
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] filesInDirectory = fileOrDirectory.listFiles();
            // If listFiles returns null, the directory is still passed to delete, which fails
            // quietly when it is not empty.
            if (filesInDirectory != null) {
                for (File child : filesInDirectory)
                    deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    public static void safeDeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] filesInDirectory = fileOrDirectory.listFiles();
            if (filesInDirectory != null) {
                for (File child : filesInDirectory)
                    safeDeleteRecursive(child);
            }
        }

        if (fileOrDirectory.isDirectory()) {
            fileOrDirectory.delete();
        } else {
            safeDelete(fileOrDirectory);
        }
    }

    public static File createFolderIfNeed(File path) {
        if (path != null && !path.exists()) {
            path.mkdirs();
        }
        return path;
    }

    public static void replaceFile(File temp, File destFile) throws IOException {
        // Off Android, Files.move with REPLACE_EXISTING is tried first. Any error falls through to
        // renameTo, and only its failure throws.
        if (!GenericUtils.isAndroid()) {
            try {
                Files.move(temp.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (NoSuchMethodError e) {
                // Fall back to renameTo below
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        boolean success = temp.renameTo(destFile);
        if (!success) {
            throw new IOException("Failed to rename " + temp + " to " + destFile);
        }
    }

    public static AppResult safeDelete(File file) {
        boolean result;
        if (file.exists()) {
            try {
                long length = file.length();
                SecureRandom random = new SecureRandom();
                RandomAccessFile raf = new RandomAccessFile(file, "rws");
                raf.seek(0);
                raf.getFilePointer();
                byte[] data = new byte[64];
                int pos = 0;
                // Random data is written in 64-byte blocks until the old length is covered, so a
                // 100-byte file receives 128 bytes. Overwrite errors are reported, but the delete
                // still runs. The result is false for a missing file.
                while (pos < length) {
                    random.nextBytes(data);
                    raf.write(data);
                    pos += data.length;
                }
                raf.close();
            } catch (Exception e) {
                CrashReporter.getInstance().logException(e);
            }
            result = file.delete();
        } else {
            result = false;
        }
        return new AppResult(result);
    }
}
