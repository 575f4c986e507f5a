/*
 * Keeps downloaded page and image bytes, plus one text record per locally kept issue, as files in
 * a "scoped" folder under the app's external files directory. Content files are named
 * localIssues_<siteId>_<key filename> and are stored XORed with XOR_VALUE; issue records are named
 * localIssues_issue_<siteId> and hold UTF-8 text. An in-memory list of LocalIssue mirrors those
 * records and is rebuilt by syncFromDisk. The constructor must run first: it sets the scoped
 * location from the Context, moves files out of the legacy sync folder, then loads the records.
 * Reads run on a background thread that reports to an ILocalStoreReader, and storePage fetches
 * missing files with asynchronous OkHttp calls.
 */
package com.fenlarex.android.services.contentmanager.impl;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.fenlarex.android.Config;
import com.fenlarex.android.androidpaper.AndroidPaperApplication;
import com.fenlarex.android.services.contentmanager.ContentKey;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;
import com.fenlarex.android.services.contentmanager.IConnectionManager;
import com.fenlarex.android.services.contentmanager.ImageSpec;
import com.fenlarex.android.services.contentmanager.Issue;
import com.fenlarex.android.services.contentmanager.LocalIssue;
import com.fenlarex.android.services.contentmanager.PageSpec;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class LocalStore {

    /**
     * Shared prefix of every stored file name, for both content files and issue records.
     */
    private static final String DOCUMENT_PREFIX = "localIssues";

    /**
     * Name of the subfolder under the external files directory; migrateLegacyStorage also skips
     * any legacy entry whose name contains it.
     */
    private static final String SCOPED_PREFIX = "scoped";
    private static final String FILENAME_LOCAL_ISSUE = "issue";

    private static final String TAG = "LocalStore";
    private static final String ENCODING = "UTF-8";
    /**
     * Chunk size of 100 KiB used when LocalStoreThread reads a content file.
     */
    private static final int BUFFER_SIZE = 100 * 1024;

    private static final byte XOR_VALUE = 4;

    /**
     * Static, so shared by all instances: set when a directory listing returns null, cleared by a
     * successful syncFromDisk.
     */
    private static boolean m_bDisabled = false;

    /**
     * Legacy folder path, relative to mSDLocation, set by the constructor from the app name.
     */
    private static String m_svExternalFolder;
    /**
     * Set only by updateExternalStorageState with a non-null Context, so every path built before
     * the constructor's first call starts with "null".
     */
    private String m_svScopedStorageLocation;

    /**
     * Refreshed to the absolute external storage path each time storage is found mounted.
     */
    private String mSDLocation = Environment.getExternalStorageDirectory().getPath();

    /**
     * Guarded by the synchronized methods; contains and remove rely on LocalIssue equality, so a
     * fresh LocalIssue for the same Issue finds the stored one.
     */
    private List<LocalIssue> m_ltLocalIssues = new LinkedList<LocalIssue>();

    /**
     * Callbacks run on OkHttp's threads, so files are written after this method returns.
     * maybeStoreData is called with force set, so pages are stored even for issues with no local
     * record.
     */
    public void storePage(final Issue issue, final int pageNum) {
        // One client serves all three downloads. Each download is queued only when its file is
        // absent; failures and refusals store nothing, and a later call retries them.
        OkHttpClient client = new OkHttpClient();
        client.setFollowRedirects(true);

        // Credentials and connection manager are passed to each key to build its download URL.
        final ContentManager cm = ContentManagerFactory.getContentManager();
        final Credentials credentials = cm.getCredentials();
        final IConnectionManager icmUsing = cm.getConnectionManager(AndroidPaperApplication.getPaperContext());

        // The page key; both image keys below are built from it.
        final PageSpec pageSpec = new PageSpec(pageNum, issue);

        if (!isKeyAvailableLocally(pageSpec)) {

            String spec = pageSpec.getURLForSite(credentials, icmUsing);
            Request request = new Request.Builder()
                    .url(spec)
                    .build();

            client.setFollowSslRedirects(true);
            Call call = client.newCall(request);
            Callback cb = new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    try {
                        // Non-2xx responses are ignored, and a missing or read-only storage is
                        // swallowed, so the file stays absent and the existence check lets a later
                        // call fetch it again.
                        if (response.isSuccessful()) maybeStoreData(response.body().bytes(), pageSpec, true);
                    } catch (NoExternalStorageException e) {
                    }
                }
            };

            call.enqueue(cb);

        }

        // Image key for the page; the constructor arguments are passed through as given.
        final ImageSpec imageSpec = new ImageSpec(pageSpec, 3, 0, 1, "");
        if (!isKeyAvailableLocally(imageSpec)) {

            String spec = imageSpec.getURLForSite(credentials, icmUsing);
            Request request = new Request.Builder()
                    .url(spec)
                    .build();

            client.setFollowSslRedirects(true);
            Call call = client.newCall(request);
            Callback cb = new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    try {
                        if (response.isSuccessful()) maybeStoreData(response.body().bytes(), imageSpec, true);
                    } catch (NoExternalStorageException e) {
                    }
                }
            };

            call.enqueue(cb);

        }

        // Thumbnail key; it differs from the image key above only in its second argument (1
        // instead of 3).
        final ImageSpec imageSpecThumb = new ImageSpec(pageSpec, 1, 0, 1, "");
        if (!isKeyAvailableLocally(imageSpecThumb)) {

            String spec = imageSpecThumb.getURLForSite(credentials, icmUsing);
            Request request = new Request.Builder()
                    .url(spec)
                    .build();

            client.setFollowSslRedirects(true);
            Call call = client.newCall(request);
            Callback cb = new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    try {
                        if (response.isSuccessful()) maybeStoreData(response.body().bytes(), imageSpecThumb, true);
                    } catch (NoExternalStorageException e) {
                    }
                }
            };

            call.enqueue(cb);

        }
    }

    /**
     * Callbacks are made on the LocalStoreThread, not on the thread that called requestDataForKey.
     */
    public interface ILocalStoreReader {

		/**
		 * Called when an instance of LocalStore confirms that it has locally stored data
		 * corresponding to an issue and page.
		 *
		 * @param p_ick A ContentKey, indicating the Page ID and Issue for which
		 *              local data exists.
		 * @param p_baData An array of bytes containing the local data as returned by the
		 *                 LocalStore instance.
		 */
        public void dataFoundForKey(ContentKey p_ick, byte[] p_baData);

		/**
		 * Called when an instance of LocalStore confirms that no locally stored data was
		 * found corresponding to an issue and page.
		 *
		 * @param p_ick A ContentKey, indicating the Page ID and Issue for which
		 *              local data was not found.
		 */
        public void noDataFoundForKey(ContentKey p_ick);
    }

    /**
     * One-shot worker that serves a single requestDataForKey call and then drops its references.
     */
    private static class LocalStoreThread extends Thread {
        private ContentKey m_ick;
        private ILocalStoreReader m_ilsr;
        private LocalStore m_ls;

        LocalStoreThread(ContentKey p_ick, ILocalStoreReader p_ilsr, LocalStore p_ls) {
            m_ick = p_ick;
            m_ilsr = p_ilsr;
            m_ls = p_ls;
        }

        @Override
        public void run() {
            try {
                // The file is looked up by scanning the directory listing; the loop stops at the
                // first name match because baData becomes non-null.
                String svFilename = m_ls.filenameForKey(m_ick);
                // A null listing, which File.list gives when the folder is not a directory or
                // cannot be read, sends the run to the disabled branch below.
                String[] saFileList = m_ls.externalFileList();
                byte[] baData = null;

                if (saFileList != null) {
                    for (int i = 0; (i < saFileList.length) && (baData == null); i++) {
                        if (saFileList[i].equals(svFilename)) {
                            try {
                                // A null Context leaves the scoped location unchanged; the call
                                // only throws if storage is no longer mounted.
                                m_ls.updateExternalStorageState(null);
                                File fFile = new File(m_ls.fullPathForFilename(svFilename));

                                FileInputStream fis = new FileInputStream(fFile);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                                byte[] baBuffer = new byte[BUFFER_SIZE];
                                // Reads until read returns -1, adding each chunk to the in-memory
                                // buffer.
                                int nBytesRead = fis.read(baBuffer);
                                while (nBytesRead != -1) {
                                    baos.write(baBuffer, 0, nBytesRead);
                                    nBytesRead = fis.read(baBuffer);
                                }

                                baData = baos.toByteArray();
                                // XOR is its own inverse, so this restores the bytes
                                // maybeStoreData received.
                                baData = obfuscateByteArray(baData);

                                try {
                                    baos.close();
                                    fis.close();
                                } catch (IOException closeEx) {
                                }
                            } catch (IOException ioe) {
                                // A failed read discards any partial data, so the reader gets
                                // noDataFoundForKey.
                                baData = null;
                            }
                        }
                    }

                    // If the thread reads data, it will return it to the
                    // ILocalStoreReader provided, otherwise it will simply
                    // inform the reader that no data was found

                    if (baData != null) {
                        m_ilsr.dataFoundForKey(m_ick, baData);
                    } else {
                        m_ilsr.noDataFoundForKey(m_ick);
                    }
                } else {
                    // Marks the store disabled through the static flag, which every instance
                    // shares.
                    m_bDisabled = true;
                    m_ilsr.noDataFoundForKey(m_ick);
                }
            } catch (NoExternalStorageException e) {
                m_ilsr.noDataFoundForKey(m_ick);
            }

            // Null all the private fields so the garbage collector can
            // reclaim the referenced objects.

            m_ick = null;
            m_ilsr = null;
            m_ls = null;
        }
    }

    /**
     * Throws NoExternalStorageException when storage is absent or read-only. The order matters:
     * the first call sets the scoped location that migration and syncFromDisk use to build paths.
     */
    public LocalStore(Context context) throws NoExternalStorageException {

        updateExternalStorageState(context);

        // For an app name "X" this gives "/Android/data/com.fenlarex.android.X/sync/", which
        // migration appends to mSDLocation.
        m_svExternalFolder = "/Android/data/com.fenlarex.android." + Config.getAppName(context) + "/sync/";
        migrateLegacyStorage(context);

        syncFromDisk();
    }

    /**
     * The requestDataForKey method asynchronously requests data for a piece of
     * content corresponding to the ContentKey provided. The result will be
     * delivered as a call on the ILocalStoreReader specified.
     *
     * @param p_ick  A ContentKey, indicating the Page ID and Issue for which
     *               local data is required.
     * @param p_ilsr An ILocalStoreReader which will be used to call the application
     *               with any data loaded by this thread.
     */
    public void requestDataForKey(ContentKey p_ick, ILocalStoreReader p_ilsr) {
        try {
            // If the thread cannot be created for lack of memory, the error is swallowed and the
            // reader gets no callback at all.
            new LocalStoreThread(p_ick, p_ilsr, this).start();
        } catch (OutOfMemoryError oome) {
        }
    }

    /**
     * Writes only when forced or when the issue has a local record; otherwise the data is dropped
     * silently. An existing file is overwritten.
     */
    public void maybeStoreData(byte[] p_baData, ContentKey p_ick, boolean p_bForce) throws NoExternalStorageException {

        if (p_bForce || isStoringIssue(p_ick.getIssue())) {
            FileOutputStream fos = null;
            File fFile = null;

            try {
                String filename = filenameForKey(p_ick);
                updateExternalStorageState(null);
                fFile = new File(fullPathForFilename(filename));
                fos = new FileOutputStream(fFile);
                byte[] clone = p_baData.clone();
                obfuscateByteArray(clone);
                fos.write(clone);
                fos.close();
            } catch (IOException ioex) {
                // A partly written file is deleted so isKeyAvailableLocally does not report
                // truncated content as present.
                fFile.delete();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * XORs each byte in place and returns the same array; applying it twice gives back the input.
     */
    public static byte[] obfuscateByteArray(byte[] p_baData) {
        for (int i = 0; i < p_baData.length; i++) {
            p_baData[i] ^= XOR_VALUE;
        }

        return (p_baData);
    }

    /**
     * Persists only issues already in the list, and others are ignored. It overwrites the record
     * file with toPersistentString encoded as UTF-8, and passing the Context also refreshes the
     * scoped location.
     */
    public synchronized void updateLocalIssue(LocalIssue p_li, Context context) throws NoExternalStorageException {
        if (m_ltLocalIssues.contains(p_li)) {
            String svData = p_li.toPersistentString();
            FileOutputStream fos = null;
            File fFile = null;

            try {
                String filename = filenameForLocalIssue(p_li.getIssue());
                updateExternalStorageState(context);
                fFile = new File(fullPathForFilename(filename));
                fos = new FileOutputStream(fFile);
                fos.write(svData.getBytes(ENCODING));
            } catch (IOException ioex) {
                fFile.delete();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }

            }
        }
    }

    /**
     * Returns the instance held in the list rather than the probe, so callers share the stored
     * object. With p_bIfNotThere set, a missing issue is added and persisted; otherwise the result
     * is null.
     */
    public synchronized LocalIssue retrieveLocalIssue(Issue p_iIssue, boolean p_bIfNotThere, Context context) throws NoExternalStorageException {
        LocalIssue li = new LocalIssue(p_iIssue);

        if (m_ltLocalIssues.contains(li)) {
            List<LocalIssue> ltCurrentIssues = new LinkedList<LocalIssue>(m_ltLocalIssues);

            for (LocalIssue liCurrent : ltCurrentIssues) {
                if (liCurrent.equals(li)) {
                    li = liCurrent;

                    break;
                }
            }
        } else {
            if (p_bIfNotThere) {
                // Added before updateLocalIssue because that method writes only issues already in
                // the list.
                m_ltLocalIssues.add(li);
                updateLocalIssue(li, context);

                Log.d(TAG, "Added local issue for " + p_iIssue.getQualifiedName());
            } else {
                li = null;
            }
        }

        return (li);
    }

    /**
     * Each issue loses its record and all its content files.
     */
    public synchronized void removeAll(Context context) throws NoExternalStorageException {
        // Iterate over a copy, as removeIssueFromStore modifies the list
        for (LocalIssue li : new LinkedList<LocalIssue>(m_ltLocalIssues)) {
            removeIssueFromStore(li.getIssue(), context);
        }
    }

    /**
     * For site id 42 this deletes "localIssues_issue_42", every file starting "localIssues_42_",
     * and then an entry named exactly "localIssues_42".
     */
    public synchronized void removeIssueFromStore(Issue p_iIssue, Context context) throws NoExternalStorageException {
        Log.d(TAG, "Removing local issue for " + p_iIssue.getQualifiedName());

        // Removed from the list first, so isStoringIssue returns false and maybeStoreData stops
        // writing unforced data for this issue.
        m_ltLocalIssues.remove(new LocalIssue(p_iIssue));
        String filename = filenameForLocalIssue(p_iIssue);
        updateExternalStorageState(context);
        File fIssues = new File(fullPathForFilename(filename));
        fIssues.delete();

        String svPathPrefix = pathForIssue(p_iIssue);
        File fileParent = new File(fullPathForFilename(""));
        File[] faFileList = fileParent.listFiles();

        // If the folder cannot be listed, only the record file has been deleted.
        if (faFileList == null)
            return;

        for (File fFile : faFileList) {
            String fileName = fFile.getName();

            // The prefix is "localIssues_" plus the site id and "_", so every page and image file
            // stored for that issue, and no other issue's, is deleted. The issue record itself
            // starts with "localIssues_issue_" and was removed above.
            if (fileName.startsWith(svPathPrefix + "_")) {
                File fToDelete = new File(fullPathForFilename(fileName));
                fToDelete.delete();
            }
        }

        // This exact name has no trailing underscore, so the prefix loop never matches it;
        // File.delete removes a directory only when it is empty.
        File fToDelete = new File(fullPathForFilename(pathForIssue(p_iIssue)));
        fToDelete.delete();
    }

    /**
     * Returns a copy, so callers can iterate without holding this object's lock.
     */
    public synchronized List<LocalIssue> listAvailableIssues() {
        return (new LinkedList<LocalIssue>(m_ltLocalIssues));
    }

    public synchronized boolean isStoringIssue(Issue p_iIssue) {
        return (m_ltLocalIssues.contains(new LocalIssue(p_iIssue)));
    }

    /**
     * Free space is block size times available blocks, for example 4096 × 1000 = 4,096,000 bytes.
     * Any exception, including unmounted storage, yields 0.
     */
    public long bytesFreeForStorage() {
        long lRetValue = 0;

        try {
            updateExternalStorageState(null);
            File f = new File(fullPathForFilename(""));
            StatFs stat = new StatFs(f.getPath());

            lRetValue = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } catch (Exception e) {
            e.printStackTrace();
            lRetValue = 0;
        }

        return (lRetValue);
    }

    /**
     * Does not check the storage state; it uses the last scoped location, and canRead is false
     * when the file is missing.
     */
    public boolean isKeyAvailableLocally(ContentKey p_ick) {
        String filename = filenameForKey(p_ick);
        File file = new File(fullPathForFilename(filename));
        return file.canRead();
    }

    /**
     * Creates the scoped folder when needed and returns bare file names, not full paths.
     */
    private String[] externalFileList() throws NoExternalStorageException {
        updateExternalStorageState(null);
        File fileParent = new File(fullPathForFilename(""));

        if (!fileParent.isDirectory()) {
            fileParent.mkdirs();
        }

        return (fileParent.list());
    }

    /**
     * For site id 42 this returns "localIssues_42".
     */
    public static String pathForIssue(Issue p_iIssue) {
        String svPath = DOCUMENT_PREFIX + "_";
        svPath += p_iIssue.getSiteId();

        return (svPath);
    }

    /**
     * For site id 42 this returns "localIssues_42_" followed by the key's own local file name.
     */
    public String filenameForKey(ContentKey p_ick) {
        return (pathForIssue(p_ick.getIssue()) + "_" + p_ick.getLocalStorageFilename());
    }

    /**
     * For site id 42 this returns "localIssues_issue_42", which matches the prefix syncFromDisk
     * looks for.
     */
    private String filenameForLocalIssue(Issue p_iIssue) {
        String fileName = DOCUMENT_PREFIX + "_";
        fileName += FILENAME_LOCAL_ISSUE;
        fileName += "_";
        fileName += p_iIssue.getSiteId();

        return (fileName);
    }

    private String getPath(Issue p_iIssue) {
        String svPath = DOCUMENT_PREFIX + "_";
        svPath += FILENAME_LOCAL_ISSUE;
        svPath += "_";
        svPath += p_iIssue.getSiteId();

        return (svPath);
    }

    /**
     * Clears the list first, so any issue whose record cannot be read is dropped from memory. A
     * record's lines are joined without separators before parsing, and an empty file, or one the
     * parser turns into null, is skipped. An IOException on one file is logged and the loop moves
     * on.
     */
    public synchronized void syncFromDisk() throws NoExternalStorageException {
        Log.d(TAG, "Syncing from disk");

        m_ltLocalIssues.clear();
        String[] filelist = externalFileList();

        if (filelist == null) {
            m_bDisabled = true;
        } else {
            m_bDisabled = false;
            for (String filename : filelist) {
                if (filename.startsWith(DOCUMENT_PREFIX + "_" + FILENAME_LOCAL_ISSUE + "_")) {
                    String svEntry = "";

                    try {
                        updateExternalStorageState(null);
                        File fFile = new File(fullPathForFilename(filename));
                        FileInputStream fis = new FileInputStream(fFile);
                        InputStreamReader isr = new InputStreamReader(fis, ENCODING);
                        BufferedReader br = new BufferedReader(isr, 8192);

                        String svDataLine = br.readLine();
                        while (svDataLine != null) {
                            svEntry += svDataLine;
                            svDataLine = br.readLine();
                        }

                        br.close();
                        isr.close();
                        fis.close();

                        svEntry = new String(svEntry.getBytes());

                        LocalIssue li = null;
                        if (!svEntry.equals("")) {
                            li = LocalIssue.fromPersistedString(svEntry);
                        }
                        if (li != null) {
                            m_ltLocalIssues.add(li);
                            Log.d(TAG, "Found local issue " + li.toString() + " for " + li.getIssue().getQualifiedName());
                        }
                    } catch (IOException ioex) {
                        Log.w(TAG, ioex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * With scoped location "<dir>" and file "localIssues_42" this gives
     * "<dir>/scoped/localIssues_42"; an empty name gives the folder path with a trailing slash.
     */
    public String fullPathForFilename(String filename) {
        return m_svScopedStorageLocation + "/" + SCOPED_PREFIX + "/" + filename;
    }

    /**
     * Read-only storage is treated as unavailable because the store writes files. With a null
     * Context the method only checks the mount state.
     */
    private void updateExternalStorageState(Context p_ct) throws NoExternalStorageException {
        String svState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(svState)) {
            mSDLocation = Environment.getExternalStorageDirectory().getAbsolutePath();

            if (p_ct != null) {
                // Always use scoped storage.
                File fScopedStorage = p_ct.getExternalFilesDir(null);
                // getExternalFilesDir can return null, and then the previous location is kept.
                if (fScopedStorage != null) {
                    m_svScopedStorageLocation = fScopedStorage.getAbsolutePath();
                }
            }
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(svState)) {
            throw (new NoExternalStorageException("Unable to write to external storage."));
        } else {
            throw (new NoExternalStorageException("Unable to find external storage."));
        }
    }

    public boolean isDisabled() {
        return (m_bDisabled);
    }

    /**
     * Moves each entry of the legacy folder into the scoped folder one level deep. It tries
     * renameTo first and falls back to copy and delete when the rename fails. A failure on one
     * entry is logged and the rest are still processed.
     */
    private synchronized void migrateLegacyStorage(Context context) {
        Log.d(TAG, "Migrating legacy storage");

        File fScopedRoot = new File(fullPathForFilename(""));
        if (!fScopedRoot.isDirectory()) {
            Log.d(TAG, "Creating scoped storage root " + fScopedRoot.getAbsolutePath());
            // The root is created first so the rename or copy has a parent directory to write
            // into.
            fScopedRoot.mkdirs();
        }

        String svLegacySyncRoot = mSDLocation + m_svExternalFolder;
        File fLegacySyncRoot = new File(svLegacySyncRoot);

        if (fLegacySyncRoot.isDirectory()) {
            String[] files = fLegacySyncRoot.list();

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    String file = files[i];

                    // Matches the text anywhere in the name, not only as a prefix.
                    if (file.indexOf(SCOPED_PREFIX) >= 0) {
                        // This is a file that has already been migrated - ignore

                        Log.d(TAG, "Skipping scoped file " + file);
                    } else {
                        String newLocation = fullPathForFilename(file);

                        Log.d(TAG, "Moving legacy file " + file + " to " + newLocation);

                        // Attempt to move to new location

                        try {
                            File source = new File(svLegacySyncRoot + "/" + file);
                            File dest = new File(newLocation);

                            if (!source.renameTo(dest)) {
                                Log.d(TAG, "Failed to move legacy file " + file + ", copying.");

                                copy(source, dest);
                                source.delete();
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Failed to move legacy file " + file + ". " + e.getMessage());
                        }
                    }
                }
            }
        }

        Log.d(TAG, "Legacy storage migration complete");
    }

    /**
     * Overwrites dest. The nested finally blocks close both streams even when a read or write
     * throws, and the loop ends when read returns -1.
     */
    public static void copy(File source, File dest) throws IOException {
        InputStream in = new FileInputStream(source);

        try {
            OutputStream out = new FileOutputStream(dest);

            try {
                // Transfer bytes from in to out

                byte[] buf = new byte[1024];
                int len;

                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
