/*
 * Extracts ZIP archives, from the app's packaged assets or from the filesystem, into a target
 * folder, and bundles file copy, path building, recursive delete, backup-protected move and
 * free-space helpers. Every public unzip overload funnels into the five-argument one, which picks
 * the stream-based asset reader or the random-access ZipFile reader. Both readers keep each entry
 * inside the target folder, cap an entry at 100 MB and the written file count at 1024. A supplied
 * delegate is told 0 percent first, then progress, then 100 followed by either an error or
 * completion. A single shared instance is created when the class loads.
 */
package com.pelnenix.bearing.client.util.file;

import android.content.Context;
import android.os.StatFs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class FileManager
{
    /**
     * Logging tag passed to the CCLogger calls, equal to this class's simple name.
     */
    private final static String TAG = FileManager.class.getSimpleName();

    /**
     * The single shared instance, assigned once by the static initializer before any outside
     * caller can reach getInstance.
     */
    private static FileManager instance;
    private final int SIXTY_FOUR_K_BYTES = 64 * 1024;//number of bytes written between delegate progress updates for large entries

    /**
     * entries of at most 1 megabyte are unzipped without progress updates while they are being written.
     */
    private final long MIN_FILE_SIZE_FOR_UPDATES = 1024 * 1024;

    /**
     * Runs when the class is first loaded, so getInstance does not return null to callers outside
     * this class.
     */
    static
    {
        initializeClass();
    }

    private static void initializeClass()
    {
        if (instance == null)
        {
            instance = new FileManager();
        }
    }

    /**
     * The unzip, directory-for-file, ensure-directory, move and deleteDirectory helpers are
     * instance methods reached through this object; copy, path and deletePath helpers are static.
     */
    public static FileManager getInstance()
    {
        return instance;
    }

    /**
     * Extracts with no target filename and no progress delegate; returns the last handled entry
     * name, or null on failure.
     */
    public String unzipZipArchiveFromPathToPath(String fromZipFilePath, String toFolderPath, boolean overwriteExisting)
    {
        return unzipZipArchiveFromPathToPath(fromZipFilePath, toFolderPath, overwriteExisting, null);
    }

    public String unzipZipArchiveFromPathToPath(String fromZipFilePath, String toFolderPath, boolean overwriteExisting, final @Nullable ILongRunningProcessDelegate delegate)
    {
        return unzipZipArchiveFromPathToPathWithTargetFilename(fromZipFilePath, toFolderPath, null, overwriteExisting, delegate);
    }

    /**
     * Never overwrites and reports no progress; the target filename only takes effect when the
     * archive holds exactly one entry.
     */
    public String unzipZipArchiveFromPathToPathWithTargetFilename(String fromZipFilePath, String toFolderPath, @Nullable String targetFilename)
    {
        return unzipZipArchiveFromPathToPathWithTargetFilename(fromZipFilePath, toFolderPath, targetFilename, false, null);
    }

    /**
     * Opens from packaged assets when an asset exists at that path, otherwise from the filesystem;
     * the caller owns the returned stream and must close it.
     */
    private ZipInputStream getZipInputStream(String zipFilePath) throws IOException
    {
        ZipInputStream zipInput;
        if (FileManager.fileExistsAtBundlePath(zipFilePath))
        {
            Context context = ApplicationDelegate.getContext();
            final InputStream istr = new BufferedInputStream(context.getAssets().open(zipFilePath));
            zipInput = new ZipInputStream(istr);
        } else
        {
            final InputStream istr = new BufferedInputStream(new FileInputStream(zipFilePath));
            zipInput = new ZipInputStream(istr);
        }
        return zipInput;
    }

    /**
     * A path outside the app storage root that opens as an asset goes to the sequential asset
     * reader; anything else goes to the ZipFile reader. Both return null on a null path argument
     * or any caught failure.
     */
    public String unzipZipArchiveFromPathToPathWithTargetFilename(String fromZipFilePath, String toFolderPath, @Nullable String targetFilename, boolean overwriteExisting, @Nullable final ILongRunningProcessDelegate delegate)
    {
        if (FileManager.fileExistsAtBundlePath(fromZipFilePath))
        {
            return unzipBundledZipArchive(fromZipFilePath, toFolderPath, targetFilename, overwriteExisting, delegate);
        } else
        {
            return unzipFilesystemZipArchive(fromZipFilePath, toFolderPath, targetFilename, overwriteExisting, delegate);
        }
    }

    /**
     * Rejects entry names that climb out of the target by comparing canonical paths. Example:
     * target /data/out with name ../x resolves to /data/x, which neither equals /data/out nor
     * starts with /data/out/, so it throws. The appended separator also stops /data/outer from
     * passing as inside /data/out.
     */
    @VisibleForTesting
    String validateFilenameRelativeToTargetDirectory(String fileName, String targetDirectory)
        throws IOException
    {
        File fileToUnzip = new File(targetDirectory, fileName);

        String canonicalPath = fileToUnzip.getCanonicalPath();
        File targetDirectoryFile = new File(targetDirectory);
        String targetDirectoryCanonical = targetDirectoryFile.getCanonicalPath();
        boolean isFileContained = canonicalPath.equals(targetDirectoryCanonical)
                || canonicalPath.startsWith(targetDirectoryCanonical + File.separator);

        if (!isFileContained)
        {
            throw new IllegalStateException("File is outside extraction target directory.");
        }

        return fileName;
    }

    /**
     * Callers pass the running byte count of the entry being written, not the header size, so this
     * can throw partway through a write.
     */
    @VisibleForTesting
    void validateEntrySize(long entrySize)
    {
        // This value is pretty arbitrary - the outcome if we hit it is that we throw an exception and fail to extract
        long maxBytes = 100 * 1024 * 1024;

        // The limit is 104,857,600 bytes; a running total of exactly that passes, one more byte
        // throws.
        if (entrySize > maxBytes)
        {
            throw new IllegalStateException("File being unzipped is too big.");
        }
    }

    /**
     * Callers pass the count of files written so far; counts 1 to 1024 pass and the 1025th written
     * file throws. Directories and skipped entries are never counted.
     */
    @VisibleForTesting
    void validateEntryCount(int entryIndex)
    {
        // Similar to above. Prevent someone sending us a billion unique empty files in a zip
        // Not bothering to get an exact count of the zip beforehand;
        // If they sent a zip of 100k files or something that's fine

        if (entryIndex <= 1024)
        {
            return;
        }

        throw new IllegalStateException("Too many files to unzip.");
    }

    /**
     * ZipFile gives the total entry count up front, so progress can be reported per entry and the
     * single-entry rename can be decided before extraction starts.
     */
    private String unzipFilesystemZipArchive(String fromZipFilePath, String toFolderPath, String targetFileName, boolean overwriteExisting, final @Nullable ILongRunningProcessDelegate delegate)
    {
        if (fromZipFilePath == null || toFolderPath == null)
        {
            return null;
        }

        if (delegate != null)
        {
            delegate.processDidUpdateToPercentComplete(0);
        }

        InputStream istr = null;
        OutputStream ostr = null;

        ZipFile zipFile = null;

        String fileName = null;

        try
        {
            zipFile = new ZipFile(fromZipFilePath);
            // Counts every entry, directories included; it is both the denominator for per-entry
            // progress and the test for the single-entry case.
            int size = zipFile.size();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            byte[] buffer = new byte[4096];
            int len;
            int numEntries = 0;

            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                long entrySize = entry.getSize();
                // Containment is checked on the entry's own name before any rename, so an escaping
                // name fails the whole extraction even in a single-entry archive.
                fileName = validateFilenameRelativeToTargetDirectory(entry.getName(), toFolderPath);
                //a single-entry archive is extracted under the target filename, if one is given
                if (size == 1 && targetFileName != null)
                {
                    fileName = targetFileName;
                }
                File newFile = new File(toFolderPath, fileName);
                if (!entry.isDirectory())
                {
                    // Creates the intermediate folders named in the entry path, since an archive
                    // need not list them as separate entries.
                    newFile.getParentFile().mkdirs();
                } else
                {
                    //attempt to unzip a directory, which may be empty incidentally.
                    String expandedOutFile = StringUtility.stringByAddingPathComponent(toFolderPath, fileName);
                    File folder = new File(expandedOutFile);

                    // Evaluates as (exists and not overwriting) or isDirectory: an existing
                    // directory is always skipped, and a non-directory already at that path is
                    // skipped unless overwriting.
                    if (folder.exists() && !overwriteExisting || folder.isDirectory())
                    {
                        continue;
                    }
                    folder.mkdirs();
                    continue;
                }

                // Without overwriting, an existing file is not deleted; createNewFile then fails
                // and the entry is skipped, so the existing file is kept.
                if (overwriteExisting)
                {
                    newFile.delete();
                }

                if (!newFile.createNewFile())
                {
                    // fail to create new file?  File probably already exists.
                    CCLogger.error(getClass(), null, "failed to create output file.  Does it exist already?");
                    continue;
                }

                // istr and ostr are reassigned for each entry and closed at the end of each
                // iteration; the finally block closes the last pair again on both normal and
                // failing exit.
                istr = zipFile.getInputStream(entry);
                ostr = new BufferedOutputStream(new FileOutputStream(newFile), 4 * 1024);
                long totalRead = 0;

                while ((len = istr.read(buffer)) != -1)
                {
                    totalRead += len;
                    // Checked before writing the chunk, so an entry crossing the limit stops
                    // before the chunk that crosses it reaches the file.
                    validateEntrySize(totalRead);
                    ostr.write(buffer, 0, len);

                    //for a large single-entry archive, update the delegate every 64 k bytes
                    if (size == 1 && entrySize > MIN_FILE_SIZE_FOR_UPDATES && delegate != null && totalRead % SIXTY_FOUR_K_BYTES == 0)
                    {
                        // Fires only when the running total lands exactly on a multiple of 65,536
                        // and the header size is above 1 MB. Example: a 2,097,152-byte entry at
                        // totalRead 65,536 gives ceil(3.125) = 4 percent.
                        delegate.processDidUpdateToPercentComplete((int) Math.ceil(((float) totalRead / entrySize) * 100));
                    }
                }

                ostr.flush();
                ostr.close();
                istr.close();
                numEntries++;

                // Checked after the file is fully written, so the file that trips the limit is
                // already on disk.
                validateEntryCount(numEntries);

                if (delegate != null)
                {
                    // Example: after 3 written files in an 8-entry archive the delegate sees
                    // ceil(37.5) = 38.
                    updateDelegate(delegate, numEntries, size);
                }
            }
        } catch (Exception ex)
        {
            // Any exception, including the containment and limit IllegalStateExceptions, ends the
            // whole extraction here; files already written stay on disk and null is returned.
            CCLogger.error(TAG, "unzipFilesystemZipArchive", String.format("Error - failed to unpack file. fromZipFilePath = %s, toFolderPath = %s, targetFilename = %s, " +
                    "overwriteExisting = %s, delegate = %s. Error message = %s", fromZipFilePath, toFolderPath, targetFileName, overwriteExisting, delegate, ex.getLocalizedMessage()), ex);
            if (delegate != null)
            {
                delegate.processDidUpdateToPercentComplete(100);
                delegate.processDidError(String.format("Error unpacking file %s", fromZipFilePath), ex);
            }
            return null;
        } finally
        {
            try
            {
                if (ostr != null)
                {
                    ostr.close();
                }
                if (istr != null)
                {
                    istr.close();
                }
                if (zipFile != null)
                {
                    zipFile.close();
                }
            } catch (IOException e)
            {
				/* there's really not much else we can do here */
                CCLogger.error(TAG, "unzipFilesystemZipArchive", "failed to close InputStream, OutputStream, or ZipFile");
            }
        }
        // Reached only when the loop finished without an exception.
        if (delegate != null)
        {
            delegate.processDidUpdateToPercentComplete(100);
            delegate.processDidComplete(this);
        }
        // The name from the last loop pass, which may be a directory or a skipped file; null when
        // the archive has no entries.
        return fileName;
    }

    /**
     * Reads the asset sequentially, so the entry count is unknown up front; a separate counting
     * pass runs only when a target filename is given.
     */
    private String unzipBundledZipArchive(String fromZipFilePath, String toFolderPath, String targetFilename, boolean overwriteExisting, final @Nullable ILongRunningProcessDelegate delegate)
    {
        if (fromZipFilePath == null || toFolderPath == null)
        {
            return null;
        }

        if (delegate != null)
        {
            delegate.processDidUpdateToPercentComplete(0);
        }

        ZipInputStream zipInput = null;
        OutputStream output = null;
        String outFileName = null;

        try
        {
            // This method is reached only after fileExistsAtBundlePath succeeded, so
            // getZipInputStream takes its asset branch here.
            zipInput = getZipInputStream(fromZipFilePath);

            if (zipInput == null)
            {
                return null;
            }

            ZipEntry zentry;
            byte[] buffer = new byte[32 * 1024];
            int len;
            int entryNumber = 0;//number of entries unzipped so far
            int size = 0;//number of entries in the archive, counted in a first pass only when a target filename is given
            // Without a target filename size stays 0, which only keeps the single-entry rename
            // below switched off.
            if (targetFilename != null)
            {
                // The counting stream is separate and closed by try-with-resources, so the main
                // stream stays at its first entry.
                try (ZipInputStream counter = getZipInputStream(fromZipFilePath))
                {
                    while (counter.getNextEntry() != null) size++;
                }
            }

            while (null != (zentry = zipInput.getNextEntry()))
            {
                // ZipEntry.getSize returns -1 when a streamed entry's size is unknown, and then
                // the progress condition below is never met.
                long entrySize = zentry.getSize();
                outFileName = validateFilenameRelativeToTargetDirectory(zentry.getName(), toFolderPath);
                //a single-entry archive is extracted under the target filename, if one is given
                if (size == 1 && targetFilename != null)
                {
                    outFileName = targetFilename;
                }
                File outFile = new File(toFolderPath, outFileName);
                if (!zentry.isDirectory())
                {
                    outFile.getParentFile().mkdirs();
                } else
                {
                    String expandedOutFile = StringUtility.stringByAddingPathComponent(toFolderPath, outFileName);
                    File folder = new File(expandedOutFile);

                    // Same grouping as the filesystem reader: an existing directory is always
                    // skipped, an existing non-directory is skipped unless overwriting.
                    if (folder.exists() && !overwriteExisting || folder.isDirectory())
                    {
                        continue;
                    }
                    folder.mkdirs();
                    continue;
                }

                if (overwriteExisting)
                {
                    outFile.delete();
                }

                // With overwriting off an existing file is not deleted, so createNewFile fails and
                // the entry is skipped, keeping the existing file.
                if (!outFile.createNewFile())
                {
                    CCLogger.error(TAG, "unzipBundledZipArchive", String.format("Error - failed to create output file.  Does it exist already?. outFile = %s", outFile));
                    continue;
                }
                output = new BufferedOutputStream(new FileOutputStream(outFile));

                int totalRead = 0;
                // Reads from zipInput end at the end of the current entry; the next getNextEntry
                // call moves on to the following one.
                while ((len = zipInput.read(buffer)) > 0)
                {
                    totalRead += len;
                    validateEntrySize(totalRead);
                    output.write(buffer, 0, len);

                    if (delegate != null && entrySize > MIN_FILE_SIZE_FOR_UPDATES && totalRead % SIXTY_FOUR_K_BYTES == 0)// only update delegate every 64k bytes if file is big enough to warrant it
                    {

                        // There is no per-entry updateDelegate call in this reader, so outside
                        // large entries the delegate only sees 0 and 100.
                        delegate.processDidUpdateToPercentComplete((int) Math.ceil(((float) totalRead / entrySize) * 100));
                    }
                }
                output.flush();
                output.close();
                entryNumber++;

                // Same rule as the filesystem reader: the 1025th written file throws after it has
                // been written.
                validateEntryCount(entryNumber);
            }
            zipInput.close();
        } catch (IOException | IllegalStateException | NullPointerException e)
        {
            // Only IOException, IllegalStateException and NullPointerException are caught; on
            // these the delegate gets 100 then an error and null is returned.
            CCLogger.error(TAG, "unzipBundledZipArchive",
                    String.format("Error unzipping file. fromZipFilePath = %s, toFolderPath = %s, outFileName = %s," +
                                    " targetFilename = %s, overwriteExisting = %s, delegate = %s. Error message = %s",
                            fromZipFilePath, toFolderPath, outFileName, targetFilename, overwriteExisting, delegate,
                            e.getLocalizedMessage()), e);
            if (delegate != null)
            {
                delegate.processDidUpdateToPercentComplete(100);
                delegate.processDidError(String.format("Error unpacking file %s", fromZipFilePath), e);
            }
            return null;
        } finally
        {
            try
            {
                if (output != null)
                {
                    output.close();
                }
                if (zipInput != null)
                {
                    zipInput.close();
                }
            } catch (IOException e)
            {
                CCLogger.error(TAG, "unzipBundledZipArchive", "Error closing file", e);
            }
        }
        if (delegate != null)
        {
            delegate.processDidUpdateToPercentComplete(100);
            delegate.processDidComplete(this);
        }
        // Last handled entry name, or null when the asset archive had no entries.
        return outFileName;
    }

    /**
     * Only called from inside the extraction loop, where the total is at least 1; ceil makes any
     * partial progress show as at least 1 percent.
     */
    private void updateDelegate(ILongRunningProcessDelegate delegate, int currentNumEntries, int totalNumEntries)
    {
        float entriesComplete = ((float) currentNumEntries) / totalNumEntries;

        delegate.processDidUpdateToPercentComplete((int) Math.ceil(entriesComplete * 100));
    }

    public static boolean copy(String fromFilePath, String toFilePath) throws IOException
    {
        // True only when at least one byte was copied, so an empty source yields false even though
        // an empty destination file is created.
        return FileManager.copy(new File(fromFilePath), new File(toFilePath)) > 0;
    }

    /**
     * Returns the number of bytes copied; returns 0 for a null argument, a missing source, or a
     * source that is a directory.
     */
    public static int copy(File fromFile, File toFile) throws IOException
    {
        if (fromFile == null || toFile == null)
        {
            return 0;
        }

        InputStream istr = null;
        OutputStream ostr = null;

        try
        {
            /* don't fail on nonexistent folder since a folder is sometimes listed as an entry in the list of files in a bundle/resources directory */
            if (!fromFile.exists())
            {
                return 0;
            }

            //create the parent directories, then remove whatever is at the destination itself
            String destPath = toFile.getPath();
            String destFileName = toFile.getName();
            // mkdirs creates the destination and its parents as directories, then deleting the
            // leaf leaves only the parents; delete also removes an existing file or empty
            // directory at the destination.
            toFile.mkdirs();
            toFile.delete();

            // For a directory source only a folder is made, at the path built from the destination
            // path and its own name; no contents are copied and 0 is returned.
            if (fromFile.isDirectory())
            {
                //make new dir at path
                destPath = StringUtility.stringByAddingPathComponent(destPath, destFileName);
                File folder = new File(destPath);

                if (!folder.exists())
                {
                    if (!folder.mkdirs())
                    {
                        CCLogger.error(TAG, "copy", "FileManager failed to make output path directory");
                    }
                }

                return 0;
                //TODO if this particular case ends up being needed, this should be completed.
            } else
            {
                ostr = new BufferedOutputStream(new FileOutputStream(toFile));
            }

            istr = new BufferedInputStream(new FileInputStream(fromFile));

            byte[] buffer = new byte[16384];
            int totalRead = 0;
            int len;

            // Copies in 16 KB chunks; totalRead is an int.
            while ((len = istr.read(buffer, 0, 16384)) > 0)
            {
                totalRead += len;
                ostr.write(buffer, 0, len);
            }
            ostr.flush();
            ostr.close();
            try
            {
                istr.close();
            } catch (IOException e)
            {
                // TODO This should probably be handled
                // also not sure what should happen, should istr or ostr be set to null thus making them eligible for GWC?
            }
            return totalRead;
        } catch (IOException ex)
        {
            // The partly written destination is removed before the same exception is rethrown to
            // the caller.
            CCLogger.error(TAG, "copy", String.format("Error copying file. fromFile = %s, toFile = %s. Error message = %s", fromFile, toFile, ex.getLocalizedMessage()), ex);
            if (toFile.exists())
            {
                toFile.delete();
            }
            throw ex;
        } finally
        {
            try
            {
                if (ostr != null)
                {
                    ostr.close();
                }
                if (istr != null)
                {
                    istr.close();
                }
            } catch (IOException e)
            {
                // TODO This should probably be handled
            }
        }
    }

    /**
     * Copies an asset byte for byte to destFileName; the destination's folder must already exist,
     * and any IOException reaches the caller.
     */
    public static void copyFromBundle(String bundleFileName, String destFileName) throws IOException
    {
        Context context = ApplicationDelegate.getContext();
        OutputStream ostr;
        InputStream istr;

        istr = context.getAssets().open(bundleFileName);
        ostr = new BufferedOutputStream(new FileOutputStream(destFileName));

        int len;
        byte[] buffer = new byte[16384];

        while ((len = istr.read(buffer)) > 0)
        {
            ostr.write(buffer, 0, len);
        }
        ostr.flush();
        ostr.close();
        istr.close();
    }

    @NonNull
    public static String getAppInternalStorageRoot()
    {
        // The app-private files directory; every storage path below is built on it.
        return ApplicationDelegate.getContext().getFilesDir().toString();
    }

    @NonNull
    public static String getAssetAbsolutePath()
    {
        // A folder named assets under the files directory, not the packaged APK assets that the
        // bundle helpers read.
        return getAppAbsoluteStoragePath() + "/assets/";
    }

    @NonNull
    public static String getAppAbsoluteStoragePath()
    {
        return getAppInternalStorageRoot();
    }

    public static String getEventAssetAbsolutePath(String eventOid)
    {
        // Example: eventOid 42 gives the asset folder path plus events/42/.
        return StringUtility.stringByAddingPathComponent(getAssetAbsolutePath(), "events/" + eventOid + "/");
    }

    public static String getEventAssetAbsolutePath()
    {
        // Same layout as above, for the event that Event reports as selected.
        return StringUtility.stringByAddingPathComponent(getAssetAbsolutePath(), "events/" + Event.getSelectedEventOid() + "/");
    }

    @NonNull
    private static File getTempAbsoluteDir()
    {
        return ApplicationDelegate.getContext().getCacheDir();
    }

    @NonNull
    public static String getTempAbsolutePath()
    {
        // Only builds the path string under the cache directory; nothing here creates the tmp
        // folder.
        return getTempAbsoluteDir().getAbsoluteFile() + "/tmp/";
    }

    /**
     * A path outside the app's storage root is treated as a path into the bundled assets.
     */
    private static boolean isBundlePath(String path)
    {
        // Example: with files directory /data/app/files, a path /data/app/files/a.zip is storage,
        // while a relative path such as zips/a.zip counts as an asset path.
        return path != null && !path.startsWith(getAppAbsoluteStoragePath());
    }

    /**
     * True only when an asset opens at that path; a failed open is logged as a warning and gives
     * false, and storage paths skip the asset lookup entirely.
     */
    private static boolean fileExistsAtBundlePath(String path)
    {
        InputStream istr = null;
        boolean isValid = false;
        if (isBundlePath(path))
        {
            try
            {
                istr = ApplicationDelegate.getContext().getAssets().open(path);
                isValid = true;
            } catch (IOException ex)
            {
                CCLogger.warn("FileManager:fileExistsAtBundlePath failed to open " + path);
            } finally
            {
                if (istr != null)
                {
                    try
                    {
                        istr.close();
                    } catch (IOException ex)
                    {
                        CCLogger.error("FileManager:encountered exception while tyring to close input stream. " + ex.getMessage());
                    }
                }
            }
        }
        return isValid;
    }

    public static boolean deletePath(String path)
    {
        CCLogger.warn(TAG, "deletePath", "deleting " + path);
        // Logs every deletion at warn level before delegating to the recursive File version.
        return deletePath(new File(path));
    }

    /**
     * Deletes depth first; the first failure returns false at once, leaving the remaining siblings
     * and all ancestors in place.
     */
    private static boolean deletePath(File file)
    {
        if (file.isDirectory())
        {
            for (String child : file.list())
            {
                if (!deletePath(new File(file, child)))
                {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * Example: /a/b/c.txt gives /a/b, c.txt gives null, /c.txt gives an empty string.
     */
    public String directoryForFile(String file)
    {
        if (file != null)
        {
            int index = file.lastIndexOf('/');
            if (index == -1)
            {
                return null;
            } else
            {
                return file.substring(0, index);
            }
        } else
        {
            return null;
        }
    }

    /**
     * True when the parent folder already existed or mkdirs created it; false for null, a path
     * with no slash, or a failed creation.
     */
    public boolean ensureDirectoryExistsForFile(String filePath)
    {
        if (filePath == null)
        {
            return false;
        }

        boolean isRemotePathExists;

        String targetDir = this.directoryForFile(filePath);
        File targetDirPath = null;

        if (targetDir != null)
        {
            targetDirPath = new File(targetDir);
        }

        isRemotePathExists = targetDirPath != null && targetDirPath.exists();
        if (!isRemotePathExists)
        {
            if (targetDirPath != null)
            {
                isRemotePathExists = targetDirPath.mkdirs();
            }
        }

        return isRemotePathExists;
    }

    /**
     * Sequence: rename any existing destination to a .bak backup, make the destination path,
     * remove the created leaf directory, rename the source into place, then restore or remove the
     * backup.
     */
    public boolean moveFileSafely(String fromPath, String toPath)
    {
        if (fromPath == null || toPath == null)
        {
            return false;
        }

        boolean isSuccessfulMove = false;
        // A missing source returns false without touching the destination.
        File fromFile = new File(fromPath);
        if (fromFile.exists())
        {
            File toFile = new File(toPath);
            File toFileBackup = new File(toPath + ".bak");
            boolean isCreateBackup = toFile.exists();
            if (isCreateBackup)
            {
                isCreateBackup = toFile.renameTo(toFileBackup);
            }

            // When the backup rename succeeded or there was no destination, mkdirs creates the
            // destination path plus missing parents; a false result, such as a destination still
            // present after a failed backup rename, aborts the move.
            boolean isSuccessfullMakePath = toFile.mkdirs();
            if (!isSuccessfullMakePath)
            {
                return false;
            }

            // mkdirs created the destination itself as a directory; remove it so the rename can take its place
            if (toFile.exists() && toFile.isDirectory())
            {
                boolean deleteSuccess = toFile.delete();
                if (!deleteSuccess)
                {
                    CCLogger.error("FileManager:moveFileSafely failed to delete file that was found to be directory");
                }
            }

            isSuccessfulMove = fromFile.renameTo(toFile);
            if (!isSuccessfulMove)
            {
                CCLogger.error(TAG, "moveFileSafely: ", String.format("failed to move from %s to %s", fromFile, toFile));
            }

            if (!isSuccessfulMove)
            {
                // On a failed move the backup is renamed back so the destination keeps its
                // previous content.
                if (isCreateBackup && !toFileBackup.renameTo(toFile))
                {
                    CCLogger.error("FileManager failed to rename backup file");
                }
            } else
            {
                // A directory backup needs the recursive delete, since File.delete only removes
                // empty directories.
                if (toFileBackup.isDirectory())
                {
                    deleteDirectory(toFileBackup);
                } else if (isCreateBackup && !toFileBackup.delete())
                {
                    CCLogger.error("FileManager failed to delete backup file");
                }
            }
        }

        return isSuccessfulMove;
    }


    /**
     * Please reuse this logic if you write any more deleteDirectory methods.
     */
    public boolean deleteDirectory(File directory)
    {
        if (directory == null)
        {
            return false;
        }

        boolean isSuccessfulDir = true;
        if (directory.exists())
        {
            File[] files = directory.listFiles();
            // listFiles returns null for a plain file or an unreadable directory, so the path is
            // deleted directly after the rename.
            if (files == null)
            {
                // The directory is renamed to its absolute path with the current millisecond count
                // appended, and that new path is deleted.
                File newDir = new File(directory.getAbsolutePath() + System.currentTimeMillis());
                directory.renameTo(newDir);
                isSuccessfulDir = newDir.delete();
                return isSuccessfulDir;
            }

            for (File file : files)
            {
                if (file.isDirectory())
                {
                    // The nested result is ignored; failures there surface only through the
                    // parent's final delete.
                    deleteDirectory(file);
                } else
                {
                    isSuccessfulDir = file.delete();
                    if (!isSuccessfulDir)
                    {
                        CCLogger.error("FileManager failed to delete files in directory at path " + directory.getAbsolutePath());
                    }
                }
            }
        }

        // If the rename fails, or the directory never existed, the delete targets a missing path
        // and false is returned.
        File newDirectory = new File(directory.getAbsolutePath() + System.currentTimeMillis());
        directory.renameTo(newDirectory);
        isSuccessfulDir = newDirectory.delete();
        return isSuccessfulDir;
    }

    /**
     * Checks if there is more than one megabyte of space
     *
     * @param path String of file path to check for space
     * @return true if more than 1 whole MB of space is available in path
     */
    public boolean pathHasFreeSpace(@NonNull String path)
    {
        final long NUM_MB_BLOCKS = 1024 * 1024; //1 MB

        // if path doesn't exist, there is nothing to check.
        if (!new File(path).exists())
        {
            // A missing path reports no free space rather than throwing from StatFs.
            return false;
        }

        StatFs stat = new StatFs(path);
        // The long cast applies before the multiply, so block size times block count cannot
        // overflow int.
        long bytesAvailable = ((long) stat.getBlockSize() * stat.getAvailableBlocks());

        // Integer division drops the remainder, so the method needs at least two whole megabytes.
        // Example: 2,047 KB gives 1 and false; 2,048 KB gives 2 and true.
        long mbAvailable = bytesAvailable / NUM_MB_BLOCKS;

        /**
         * Round-off to whole number MBs.
         * If you want 1024kB, you'd better have over 2048kB free. */
        return mbAvailable > 1;
    }

}
