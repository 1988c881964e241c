/*
 * Queues HTTP downloads and runs them as AsyncTasks, up to a set number at a time, reporting
 * start, progress, finish and failure to registered listeners on the main thread. Callers get a
 * TransferTask from the singleton, set its save path, optional MIME type and resume flag, then
 * pass it to addTransfer. processTransferQueue moves the head of the queue into the active list
 * while there is room. Each task streams the response body into its file, appending when the
 * server answers a Range request with 206. When a task ends or is cancelled, notifyTaskFinished
 * removes it from both lists, which can start the next queued task, and then posts the listener
 * callbacks.
 */
package com.garrotec.podcaster.lib.webclient;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class TransfersManager {
    public static String TAG = "TransfersManager";

    /**
     * Single instance, created lazily by sharedInstance; the constructor is private, so every
     * caller shares the same queues and listeners.
     */
    private static TransfersManager mTransfersManager = null;

    /**
     * Result handed to onTransferFailed. statusCode is the HTTP code, or -1 when an exception or
     * an unknown transfer type caused the failure.
     */
    public class TransferError
    {
        public String errorMessage = "";
        public int statusCode = 0;

        public TransferError()
        {

        }

        public TransferError(int statusCode, String message)
        {
            this.statusCode = statusCode;
            this.errorMessage = message;
        }
    }

    /**
     * Carries a failed HTTP response whose body may be JSON with "Type" and "Message" keys. It
     * extends Throwable, but here it is only built and read, never thrown.
     */
    private class WebError extends Throwable
    {
        public final static int STATUS_CODE_UNKNOWN = -1;

        private int mStatusCode;
        private String mType = "";
        private String mMessage = "";

        public WebError(int statusCode, String type, String message)
        {
            mStatusCode = statusCode;
            mType = type;
            mMessage = message;
        }

        /**
         * With a null jsonObject both strings stay empty. If either key is missing, getString
         * throws and the generic type and message are used instead.
         */
        public WebError(int statusCode, JSONObject jsonObject)
        {
            mStatusCode = statusCode;

            if (jsonObject != null) {
                try {
                    mType = jsonObject.getString("Type");
                    mMessage = jsonObject.getString("Message");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to create error object: " + e.getMessage());
                    mType = "Error";
                    mMessage = "An unknown error occurred.";
                }
            }
        }

        public int statusCode()
        {
            return mStatusCode;
        }

        public String message()
        {
            return mMessage;
        }

        public String type()
        {
            return mType;
        }
    }

    /**
     * The only type doInBackground handles; any other value yields a TransferError with status -1.
     */
    public static final int TYPE_DOWNLOAD = 0;

    /**
     * When true, the copy loop sleeps SLOW_TRANSFER_DELAY milliseconds after each buffer. Nothing
     * in this class sets it, so it stays off.
     */
    private static boolean SLOW_TRANSFER = false;
    private static int SLOW_TRANSFER_DELAY = 20;

    public interface TransferListener
    {
        void onTransferStarted(TransferTask task);
        void onTransferProgress(TransferTask task, float progress);
        void onTransferFinished(TransferTask task);
        void onTransferFailed(TransferTask task, TransferError error);
    }

    /**
     * One download. The result is null on success and a TransferError otherwise. Configure it
     * through the setters before addTransfer; like any AsyncTask it can be executed only once.
     */
    public class TransferTask extends AsyncTask<Void, Float, TransferError>
    {
        public static final String TAG = "TransferTask";

        private String mSavePath;
        private String mMimeType;
        private String mTransferURL;
        private Object mTag = "";
        private Bundle mUserData;
        /**
         * Fraction from 0 to 1, written only in onProgressUpdate on the main thread.
         */
        private float mTransferProgress = 0f;
        /**
         * Set true only after the whole body has been written to the file.
         */
        private boolean mIsComplete = false;
        private boolean mResumeEnabled;
        private int mTransferType;

        public TransferTask(int type, String url) {
            mTransferType = type;
            mTransferURL = url;
        }

        /**
         * Runs on the worker thread. It sends a ranged GET, checks the status and MIME type, then
         * copies the body to disk, publishing progress as it goes. Every failure path is turned
         * into a TransferError rather than thrown.
         */
        private TransferError executeDownloadTask() {

            TransferError error = null;

            try {
                OkHttpClient client = buildOKClient();

                File saveFile = new File(getSavePath());
                long savedBytes = 0;
                // Resume only when it is enabled and a partial file exists. The file length then
                // becomes the start of the Range header. A missing file still sends "bytes=0-".
                if (isResumeEnabled() && saveFile.exists()) {
                    savedBytes = saveFile.length();
                }

                boolean shouldResume = savedBytes > 0;

                Log.d(TAG, "Executing download from " + mTransferURL + " to " + mSavePath + " resuming from " + savedBytes + " bytes.");

                // A blocking call, which is fine here because this method only runs from
                // doInBackground.
                Response response = client.newCall(buildOKRequest(mTransferURL, savedBytes)).execute();
                ResponseBody body = response.body();

                // For a non-2xx answer, the body is read as a JSON error if possible; otherwise a
                // generic message with the same code is reported.
                if (!response.isSuccessful()) {
                    int code = response.code();
                    WebError webError = createWebClientErrorFromBody(code, body);

                    Log.d(TAG, "Transfer failed with code: " + webError.statusCode() + " message: " + webError.message());

                    error = new TransferError();
                    error.statusCode = webError.statusCode();
                    error.errorMessage = webError.message();
                    mIsComplete = false;

                } else {
                    FileOutputStream outputStream = null;
                    try {
                        // The check uses contains, so partial matches pass. Expected audio/mpeg
                        // with actual audio/mp3 matches on type, and only the subtype warning is
                        // logged. The download fails only when both parts differ, as with
                        // audio/mpeg against text/html.
                        if (mMimeType != null && mMimeType.length() > 0) {
                            MediaType actualType = body.contentType();
                            MediaType expectedType = MediaType.parse(mMimeType);
                            if (actualType != null && expectedType != null) {
                                boolean typeMatch = expectedType.type().contains(actualType.type());
                                boolean subMatch = expectedType.subtype().contains(actualType.subtype());

                                if (!typeMatch && !subMatch) {
                                    error = new TransferError();
                                    // The status here is the successful response code, for example
                                    // 200, even though the transfer is refused.
                                    error.statusCode = response.code();
                                    error.errorMessage = "Failed to transfer file. Expected type: " + expectedType.toString() + " but got type: " + actualType.toString();
                                    mIsComplete = false;

                                    body.close();
                                    return error;
                                }

                                if (!typeMatch) {
                                    Log.w(TAG, "Expected type: " + expectedType.type() + " but got type: " + actualType.type());
                                }
                                if (!subMatch) {
                                    Log.w(TAG, "Expected sub type: " + expectedType.subtype() + " but got type: " + actualType.subtype());
                                }
                            }
                        }

                        // A server that ignores the range answers 200 with the whole file, which
                        // then replaces the partial one.
                        if (response.code() != 206) {
                            savedBytes = 0;
                            shouldResume = false;
                        }

                        InputStream inputStream = body.byteStream();
                        // Appending must match savedBytes: the file length was read above, so
                        // bytes are added after the existing content instead of replacing it.
                        outputStream = new FileOutputStream(saveFile, shouldResume);

                        // contentLength covers only the bytes still to come, so the saved length
                        // is added back. For example, 1000 saved plus 3000 remaining gives 4000,
                        // and after reading 1000 more the progress is 2000/4000 = 0.5. An unknown
                        // length (-1) on a fresh download gives -1, and no progress is published.
                        long totalSize = body.contentLength();
                        totalSize += savedBytes;

                        final int BUF_SIZE = 4096;
                        byte[] buffer = new byte[BUF_SIZE];
                        int readLen = -1;
                        while ((readLen = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, readLen);

                            savedBytes += readLen;
                            if (totalSize > 0) {
                                float percentComplete = (float)savedBytes/(float)totalSize;
                                publishProgress(percentComplete);
                            }

                            if (SLOW_TRANSFER) {
                                Thread.sleep(SLOW_TRANSFER_DELAY);
                            }
                        }

                        outputStream.close();
                        inputStream.close();

                        mIsComplete = true;
                    } catch (Exception exception) {
                        Log.e(TAG, "Exception reading stream: " + exception.getMessage());
                        Utils.tryCloseHandle(outputStream);
                        body.close();

                        error = new TransferError();
                        error.statusCode = response.code();
                        error.errorMessage = "Failed to save file: " + exception.getMessage();
                        mIsComplete = false;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error transferring file: " + e.getMessage());
                error = new TransferError();
                error.statusCode = -1;
                error.errorMessage = e.getMessage();
                mIsComplete = false;
            }

            return error;
        }

        @Override
        protected TransferError doInBackground(Void... params) {
            TransferError error = null;

            if (mTransferType == TYPE_DOWNLOAD) {
                error = executeDownloadTask();
            } else {
                // Unknown type
                Log.e(TAG, "Unknown transfer type: " + mTransferType);
                error = new TransferError();
                error.statusCode = -1;
                error.errorMessage = "Transfer failed due to unknown type. Specify either upload or download";
            }

            return error;
        }

        public String getSavePath() {
            return mSavePath;
        }

        public Object getTag() {
            return mTag;
        }

        /**
         * The last value seen by onProgressUpdate; it stays 0 until the first published update.
         */
        public float getTransferProgress() {
            return mTransferProgress;
        }

        public int getTransferType() {
            return mTransferType;
        }

        public String getTransferURL() {
            return mTransferURL;
        }

        public Bundle getUserData() {
            return mUserData;
        }

        public boolean isComplete() {
            return mIsComplete;
        }

        public boolean isResumeEnabled() {
            return mResumeEnabled;
        }

        /**
         * After cancel, AsyncTask calls this instead of onPostExecute. Routing both to
         * notifyTaskFinished makes sure the task leaves the lists and frees its slot. If the
         * result is null, listeners receive onTransferFinished.
         */
        @Override
        protected void onCancelled(TransferError error) {
            super.onCancelled(error);

            notifyTaskFinished(this, error);
        }

        @Override
        protected void onPostExecute(final TransferError error) {
            super.onPostExecute(error);

            notifyTaskFinished(this, error);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            notifyTaskStarted(this);
        }

        /**
         * Listeners hear only when the whole percent changes. Going from 0.123 to 0.129 stays at
         * 12 and sends nothing; 0.131 reaches 13 and notifies. The stored value is updated either
         * way.
         */
        @Override
        protected void onProgressUpdate(Float... progress) {
            super.onProgressUpdate(progress);

            float newProgress = progress[0];
            if ((int)(newProgress*100) != (int)(mTransferProgress*100)) {
                notifyTaskProgress(this, newProgress);
            }
            mTransferProgress = newProgress;
        }

        public void setMimeType(String mimeType) {
            mMimeType = mimeType;
        }

        public void setResumeEnabled(boolean enabled) {
            mResumeEnabled = enabled;
        }

        public void setSavePath(final String savePath) {
            mSavePath = savePath;
        }

        public void setTag(final Object tag) {
            mTag = tag;
        }

        public void setUserData(final Bundle userData) {
            mUserData = userData;
        }
    }

    /**
     * Number of tasks allowed in mActiveTransfers at once; processTransferQueue starts nothing
     * while the active count is at or above it.
     */
    private int mMaxTransfers = 5;

    private ArrayList<TransferTask> mActiveTransfers = new ArrayList<TransferTask>();
    private ArrayList<TransferTask> mQueuedTransfers = new ArrayList<TransferTask>();

    private ArrayList<TransferListener> mListeners = new ArrayList<TransferListener>();

    /**
     * Bound to the main looper, so listener callbacks always run on the UI thread, whichever
     * thread triggered them.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized TransfersManager sharedInstance() {
        if (mTransfersManager == null) {
            mTransfersManager = new TransfersManager();
        }

        return mTransfersManager;
    }

    private TransfersManager() {

    }

    /**
     * A new client is built for each download, with BASIC logging of request and response lines.
     */
    private OkHttpClient buildOKClient() {
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
        logger.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(logger);

        return builder.build();
    }

    /**
     * The Range header is always sent, with negative sizes clamped to 0. A resume size of 1000
     * gives "bytes=1000-", asking for everything from byte 1000 on.
     */
    private Request buildOKRequest(String url, long resumeSize) {
        if (resumeSize < 0) resumeSize = 0;

        return new Request.Builder()
                .url(url)
                .addHeader("Range", "bytes=" + String.valueOf(resumeSize) + "-")
                .build();
    }

    /**
     * body.string() consumes the body. Any read or JSON parse failure falls through to a generic
     * error that keeps the status code.
     */
    private WebError createWebClientErrorFromBody(int statusCode, ResponseBody body) {
        if (body != null) {
            try {
                String bodyStr = body.string();
                JSONObject jsonObject = new JSONObject(bodyStr);

                return new WebError(statusCode, jsonObject);
            } catch (Exception e) {
                Log.e(TAG, "Error serializing JSON error: " + e.getMessage());
            }
        }

        return new WebError(statusCode, "Error", "An unknown error occurred.");
    }

    /**
     * URL lookup ignores case and checks queued tasks before active ones, so the first match wins
     * if a URL was added more than once.
     */
    private TransferTask findTask(String transferURL) {
        TransferTask activeTask = null;

        // Check the queued tasks
        for (int i = 0; i < mQueuedTransfers.size(); i++) {
            activeTask = mQueuedTransfers.get(i);

            if (transferURL.equalsIgnoreCase(activeTask.getTransferURL())) {
                return activeTask;
            }
        }

        // Check the active tasks
        for (int i = 0; i < mActiveTransfers.size(); i++) {
            activeTask = mActiveTransfers.get(i);

            if (transferURL.equalsIgnoreCase(activeTask.getTransferURL())) {
                return activeTask;
            }
        }

        return null;
    }

    /**
     * The task is removed first so its slot frees and the next queued task can start before
     * listeners run. The callbacks are then posted, choosing failed when there is an error and
     * finished for downloads otherwise.
     */
    private void notifyTaskFinished(final TransferTask task, final TransferError error) {
        removeTransfer(task);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {

                for (int i = 0; i < mListeners.size(); i++) {
                    TransferListener listener = mListeners.get(i);

                    if (error != null) {
                        listener.onTransferFailed(task, error);
                    } else if (task.getTransferType() == TYPE_DOWNLOAD) {
                        listener.onTransferFinished(task);
                    }
                }
            }
        });
    }

    private void notifyTaskProgress(final TransferTask task, final float progress) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mListeners.size(); i++) {
                    TransferListener listener = mListeners.get(i);

                    listener.onTransferProgress(task, progress);
                }
            }
        });
    }

    private void notifyTaskStarted(final TransferTask task) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {

                for (int i = 0; i < mListeners.size(); i++) {
                    TransferListener listener = mListeners.get(i);

                    listener.onTransferStarted(task);
                }
            }
        });
    }

    /**
     * Each call moves at most one task from the head of the queue. A head that is no longer
     * PENDING, for example one already cancelled or executed, is dropped without starting. Other
     * waiting tasks start on later calls, which removeTransfer makes each time a task ends.
     */
    private void processTransferQueue()
    {
        if (mQueuedTransfers.size() == 0) return;

        if (mActiveTransfers.size() >= mMaxTransfers) return;

        TransferTask nextTask = mQueuedTransfers.get(0);
        mQueuedTransfers.remove(nextTask);

        if (nextTask.getStatus() == AsyncTask.Status.PENDING) {
            Log.d(TAG, "Moving transfer task to active: " + nextTask.getTransferURL());
            mActiveTransfers.add(nextTask);

            // On Honeycomb and later, execute() runs tasks one at a time, so the thread pool
            // executor is used to let active downloads run in parallel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                nextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                nextTask.execute();
            }
        }
    }

    /**
     * Duplicates are not checked. The same task object added twice leaves a second queue entry,
     * which is dropped once the first has started, because it is no longer PENDING.
     */
    public void addTransfer(TransferTask task)
    {
        Log.d(TAG, "Adding transfer task to queue: " + task.getTransferURL());
        mQueuedTransfers.add(task);
        processTransferQueue();
    }

    /**
     * Each listener is registered at most once, so callbacks are not doubled.
     */
    public void addTransferListener(TransferListener listener)
    {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Each task is cancelled, then removed through its iterator, which avoids a concurrent
     * modification of the list being walked. Running tasks still report back later through
     * onCancelled.
     */
    public void cancelAll()
    {
        Iterator<TransferTask> queuedIterator = mQueuedTransfers.iterator();
        while (queuedIterator.hasNext()) {
            cancelTask(queuedIterator.next());
            queuedIterator.remove();
        }

        Iterator<TransferTask> activeIterator = mActiveTransfers.iterator();
        while (activeIterator.hasNext()) {
            cancelTask(activeIterator.next());
            activeIterator.remove();
        }

    }

    /**
     * Only tasks still pending or running, and not already cancelled, are cancelled. Passing true
     * interrupts a running worker so a blocked sleep stops.
     */
    public void cancelTask(TransferTask transferTask)
    {
        if (transferTask == null) return;

        if ((transferTask.getStatus() == AsyncTask.Status.PENDING ||
             transferTask.getStatus() == AsyncTask.Status.RUNNING) &&
             !transferTask.isCancelled()) {

            transferTask.cancel(true);
        }
    }

    public TransferTask createTransferTask(int type, String url)
    {
        return new TransferTask(type, url);
    }

    /**
     * A null tag returns null at once. Matching uses tag.equals, checking queued tasks before
     * active ones.
     */
    public TransferTask findTaskWithTag(Object tag)
    {
        TransferTask activeTask = null;

        if (tag == null) return null;

        // Check the queued tasks
        for (int i = 0; i < mQueuedTransfers.size(); i++) {
            activeTask = mQueuedTransfers.get(i);

            if (tag.equals(activeTask.getTag())) {
                return activeTask;
            }
        }

        // Check the active tasks
        for (int i = 0; i < mActiveTransfers.size(); i++) {
            activeTask = mActiveTransfers.get(i);

            if (tag.equals(activeTask.getTag())) {
                return activeTask;
            }
        }

        return null;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller alter the manager's own
     * state.
     */
    public List<TransferTask> getActiveItems()
    {
        return mActiveTransfers;
    }

    public int getActiveTransferCount()
    {
        return mActiveTransfers.size();
    }

    public List<TransferTask> getQueuedItems()
    {
        return mQueuedTransfers;
    }

    public int getQueuedTransferCount()
    {
        return mQueuedTransfers.size();
    }

    /**
     * Returns -1 when no task has this URL, otherwise the task's 0–1 progress.
     */
    public float getTaskProgress(String transferURL)
    {
        TransferTask task = findTask(transferURL);

        return task == null ? -1 : task.getTransferProgress();
    }

    public TransferTask getTransferTask(String transferURL)
    {
        return findTask(transferURL);
    }

    public boolean hasTransfers()
    {
        if (mActiveTransfers.size() > 0 || mQueuedTransfers.size() > 0) return true;

        return false;
    }

    /**
     * True only for a task whose AsyncTask is RUNNING; a queued, still-pending task with this URL
     * gives false.
     */
    public boolean isTaskTransferring(String transferURL)
    {
        TransferTask task = findTask(transferURL);

        return (task != null && task.getStatus() == AsyncTask.Status.RUNNING);
    }

    public boolean isTaskWithTagTransferring(Object tag)
    {
        TransferTask task = findTaskWithTag(tag);

        return (task != null && task.getStatus() == AsyncTask.Status.RUNNING);
    }

    /**
     * Cancels the task if it is still live, removes it from whichever list holds it, then gives
     * the queue a chance to start the next task.
     */
    public void removeTransfer(TransferTask task)
    {
        Log.d(TAG, "Removing transfer task: " + task.getTransferURL());

        cancelTask(task);

        mQueuedTransfers.remove(task);
        mActiveTransfers.remove(task);

        processTransferQueue();
    }

    public void removeTransferListener(TransferListener listener)
    {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Negative values become 1. Zero is kept, and then no queued task can start, because the
     * active count is always at least 0. Raising the limit starts at most one waiting task right
     * away.
     */
    public void setMaxTransfers(int maxTransfers)
    {
        mMaxTransfers = (maxTransfers < 0 ? 1 : maxTransfers);
        processTransferQueue();
    }
}
