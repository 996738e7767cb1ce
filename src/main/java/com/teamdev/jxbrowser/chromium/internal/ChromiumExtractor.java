/*
 * Makes sure a directory holds verified Chromium binaries, extracting them from an XZ archive when
 * it does not. extractChromiumBinariesIfNecessary checks each candidate archive in list order and
 * stops at the first whose files are all present and accepted by the ChromiumVerifier. Otherwise
 * findArchive picks the first archive XZExtractor can locate. Extraction then runs inside a
 * privileged action, after which files flagged executable get their permissions restored. A
 * failure while locating or extracting is logged and rethrown as ChromiumExtractorException.
 */
package com.teamdev.jxbrowser.chromium.internal;

import com.teamdev.jxbrowser.chromium.LoggerProvider;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extracts Chromium binaries from Chromium archive.
 */
public class ChromiumExtractor {
    private static final Logger LOGGER = LoggerProvider.getBrowserLogger();

    private final File binariesDir;
    private final List<ChromiumArchive> archives;
    private final ChromiumVerifier verifier;

    /**
     * @param chromiumDir      is a directory where to extract the archive.
     * @param chromiumArchives are the archives the binaries may be extracted from.
     * @param verifier         verifies the files from archive in the directory.
     */
    public ChromiumExtractor(String chromiumDir, List<ChromiumArchive> chromiumArchives, ChromiumVerifier verifier) {
        // A relative path is resolved against the working directory whenever getAbsolutePath is
        // called below.
        this.binariesDir = new File(chromiumDir);
        this.archives = chromiumArchives;
        this.verifier = verifier;
    }

    private static List<String> listFileNames(ChromiumFiles chromiumFiles) {
        final List<String> fileNames = new ArrayList<String>();
        for (ChromiumFile chromiumFile : chromiumFiles.getFiles()) {
            fileNames.add(chromiumFile.getFileName());
        }
        return fileNames;
    }

    /**
     * This method performs next steps in order:
     * <p>
     * 1. Check files from archive exist in chromium binaries directory
     * 2. Verify the files from archive in chromium binaries directory
     * 3. If 1 and 2 succeed do nothing
     * 4. Extract chromium binaries from archive
     */
    public void extractChromiumBinariesIfNecessary() {
        final String targetDir = binariesDir.getAbsolutePath();

        LOGGER.info("Chromium binaries dir: " + targetDir);

        // The first archive whose listed files exist and verify ends the method without
        // extracting. With an empty list nothing passes, and findArchive then throws its default
        // exception.
        for (ChromiumArchive archive : archives) {
            LOGGER.info("Analyzing Chromium binaries dir for " + archive.getArchiveName() + " archive...");

            final ChromiumFiles chromiumFiles = archive.getChromiumFiles();
            if (verifyBinaries(listFileNames(chromiumFiles), archive)) {
                return;
            }
        }
        try {
            // Called inside the try, so a ChromiumExtractorException from findArchive is caught
            // below and rewrapped with a message naming the target directory.
            final ChromiumArchive foundArchive = findArchive();
            // Extraction and permission changes run with this code's own permissions, not those of
            // its callers, when a security manager is active.
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run () {
                    ChromiumArchive chromiumArchive = foundArchive;
                    String dir = binariesDir.getAbsolutePath();

                    LOGGER.info("Extracting Chromium binaries from " + chromiumArchive.getArchiveName()
                            + " to '" + dir + "'...");
                    long mills = System.currentTimeMillis();

                    XZExtractor.extract(binariesDir, chromiumArchive);
                    long extractionTime = System.currentTimeMillis() - mills;

                    LOGGER.fine("Extracting xz archive time: " + extractionTime + "ms");
                    LOGGER.info(" Chromium binaries from " + chromiumArchive.getArchiveName()
                            + " are extracted to '" + dir + '\'');

                    // restore permissions of executable files
                    final ChromiumFiles chromiumFiles = chromiumArchive.getChromiumFiles();
                    // Runs only after the whole archive has been written, and touches just the
                    // files the archive listing marks executable.
                    for (ChromiumFile chromiumFile : chromiumFiles.getFiles()) {
                        if (chromiumFile.isExecutable()) {
                            String fileName = chromiumFile.getFileName();
                            File file = new File(binariesDir, fileName);
                            LOGGER.fine("Restoring file permissions for " + file.getAbsolutePath() + "...");
                            FileUtil.restorePermissionsForFile(file);
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            final String message = "Failed to extract Chromium binaries into " + targetDir;
            LOGGER.log(Level.SEVERE, message, e);
            // Rethrown unchecked with the original exception as cause, so callers see one
            // exception type whether locating, extracting or restoring permissions failed.
            throw new ChromiumExtractorException(message, e);
        }
    }

    private ChromiumArchive findArchive() {
        // This default is thrown only when the archive list is empty. Otherwise each failed lookup
        // replaces it. For example, with archives A and B both missing, the exception thrown
        // carries B's failure.
        Exception exception = new RuntimeException("Failed to locate Chromium binaries archive.");
        for (ChromiumArchive archive : archives) {
            try {
                XZExtractor.locateArchive(archive.getArchiveName());
                return archive;
            } catch (Exception e) {
                exception = e;
            }
        }
        throw new ChromiumExtractorException(exception.getMessage(), exception);
    }

    private boolean verifyBinaries(List<String> fileNames, ChromiumArchive archive) {
        // Returns the names that are missing; an empty result means every listed file is present.
        final List<File> nonExistingFiles = FileUtil.filesExist(binariesDir, fileNames);
        if (nonExistingFiles.isEmpty()) {
            LOGGER.fine("Chromium binaries dir contains all required files");

            LOGGER.info("Verifying Chromium binaries...");
            // Verification runs only when every file exists. A missing file or a failed
            // verification returns false, and the caller moves on to the next archive or to
            // extraction.
            if (verifier.verify(binariesDir, archive.getChromiumFiles())) {
                LOGGER.info("Verifying Chromium binaries... [OK]");
                return true;
            }
        } else {
            LOGGER.fine("The directory doesn't have the following files:");
            for (File file : nonExistingFiles) {
                LOGGER.fine(file.getAbsolutePath());
            }
        }

        return false;
    }
}
