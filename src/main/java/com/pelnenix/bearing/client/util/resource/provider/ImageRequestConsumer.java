package com.pelnenix.bearing.client.util.resource.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs on the given Looper. It queues image downloads, fetches each one to the asset path and
 * reports results to callbackHandler.
 */
class ImageRequestConsumer extends Handler {

    private final boolean DEBUG = DebugConstants.DEBUG_PROVIDER;
    /**
     * Tag used in debugging
     */
    private static final String TAG = ImageRequestConsumer.class.getSimpleName();

    /**
     * Number of downloads currently counted as running.
     */
    private AtomicInteger runningTasks = new AtomicInteger();

    /**
     * Number of downloads allowed to run at the same time.
     */
    private final int RUNNING_POOL_COUNT = 1;

    /**
     * This flag indicates if the running task count is checked against
     * RUNNING_POOL_COUNT.
     */
    private final boolean USING_LIMIT = true;

    /**
     * Set of the active downloads being run.
     */
    private final Set<ILoadable> activeDownloads = new HashSet<ILoadable>();

    private final BlockingQueue<LoadableRequest> queue;

    /**
     * Handle used to send processed requests back to the UI screen.
     */
    private Handler callbackHandler;
    
    /**
     * Constructor
     */
    public ImageRequestConsumer(Looper l)
    {
        super(l);
        queue = new LinkedBlockingQueue<LoadableRequest>();
    }

    /**
     * msg.obj must be an ImageMessage, or the cast throws.
     */
    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);
        ImageMessage action = (ImageMessage) msg.obj;
        enqueueRequest(action.loadable, action.processor,action.inflateBitmap);
    }

    /**
     * Add a request to be loaded
     *
     * @param loadable
     * @param processor
     */
    protected void enqueueRequest(ILoadable loadable, IDrawableProcessor processor,boolean inflateBitmap)
    {
        LoadableRequest request = new LoadableRequest(loadable, processor);
        request.setInflateBitmap(inflateBitmap);
        // On failure the loadable is told it failed to load, but next() still runs.
        if (!queue.add(request))
        {
            CCLogger.error(TAG, "enqueueRequest: failed to enqueue request for some reason.");
            if (loadable != null)
                loadable.didFinishLoad(false);
        }

        if (DEBUG)
            CCLogger.log(TAG, "enqueueRequest: queue size now " + queue.size());

        next();
    }

    /**
     * External check for whether the request is queued or being downloaded
     *
     * @param req
     * @return true if the loadable is active or queued
     */
    protected boolean requestInQueue(ILoadable req)
    {
        boolean containsOrder = false;

        // activeDownloads matches by equals/hashCode, while the queue scan below matches by
        // identity.
        if (activeDownloads.contains(req))
            containsOrder = true;

        for (LoadableRequest request : queue)
        {
            if (request.getLoadable() == req)
            {
                containsOrder = true;
                break;
            }
        }

        if (DEBUG)
            CCLogger.log(TAG, "requestInQueue: " + containsOrder);

        return containsOrder;
    }

    /**
     * Grabs the next item in the queue and starts its download.  This is called
     * after an item is finished and after a new item is enqueued.
     */
    private void next()
    {
    	// keep track of the number of tasks being run
    	final int count = runningTasks.incrementAndGet();
    	
        // With RUNNING_POOL_COUNT of 1, a count above 1 is decremented straight back and the request waits in the queue.
        if (DEBUG)
            CCLogger.verbose(TAG, "next: ", "count="+ count + " pool=" + RUNNING_POOL_COUNT);
    	
        if (USING_LIMIT)
        {
	    	// if we are over the limit, decrement count
	    	if (count > RUNNING_POOL_COUNT)
	    	{
	    	    runningTasks.decrementAndGet();
	    	    return;
	    	}
        }
    	
        final LoadableRequest	request;
        
        try
        {
            // Checking isEmpty first keeps take() from blocking the handler thread when nothing is
            // waiting.
            if (queue.isEmpty())
            {
                runningTasks.decrementAndGet();
                // A request enqueued on the other thread while this slot was held starts now.
                if (!queue.isEmpty())
                    next();
                return;
            }
            else
            {
                request = queue.take();
            }
        }
        catch (InterruptedException e)
        {
            CCLogger.warn(TAG, "next", "queue interrupted!");
            runningTasks.decrementAndGet();
            return;
        }

        final ILoadable loadable = request.getLoadable();
        if (loadable == null)
        {
            runningTasks.decrementAndGet();
            next();
            return;
        }

        // For example, "img/a.png" becomes "img/a.png.tmp".
        String temp = getTempPathForFile(loadable.getAssetPath());
        File localFile= new File(temp);
        // A path with no directory part, such as "a.png.tmp", has no parent, so nothing is
        // downloaded.
        if(localFile.getParentFile() == null)
        {
        	CCLogger.error(TAG, "next", String.format("failed to get local file. File will not be dowloaded. loadable=%s, temp=%s", loadable, temp));
        	runningTasks.decrementAndGet();
        	next();
        	return;
        }
        localFile.getParentFile().mkdirs();
        try
        {
        	// createNewFile returns false when the file already exists; that is not treated as an
        	// error.
        	if( localFile.createNewFile() && DEBUG )
        		CCLogger.log(TAG, "next", "file created file=" + localFile);
        }
        catch (IOException e)
        {
        	CCLogger.error(TAG, "next", "failed to create temp file.  File will not be downloaded. loadable=" + loadable);        	
            loadable.didFinishLoad(false);
            clear(request);
            sendRequestFailToUi(request);
            runningTasks.decrementAndGet();
            next();
        	return;
        }
        // URL of the asset to download
        final String assetUrl = loadable.getAssetUrl();
        CompassHttpClient.getInstance().getFileAsync(assetUrl, null, new HttpClientResultCallback()
        {
            @Override
            public void didStartRequest()
            {
                // The loadable stays in activeDownloads until clear() runs in a completion
                // handler.
                activeDownloads.add(request.getLoadable());
            }

            @Override
            public void didFinishRequest(int code, HttpHeaders headers, Object response)
            {
                if (DEBUG)
                    CCLogger.log(TAG, "next", "FileAsyncHttpResponseHandler.onSuccess: file=" + loadable.getAssetPath());

                // An existing file at the asset path is left untouched and still reported as a
                // success.
                File dest = new File(loadable.getAssetPath());
                boolean fileExists = false;

                fileExists = dest.exists();
                if( DEBUG && fileExists )
                    CCLogger.log(TAG, "onSuccess: file already exists in output");

                try
                {
                    // the response body is a byte[] that is written to the asset path
                    if (!fileExists && FilesystemUtil.saveDataToFile((byte[]) response, loadable.getAssetPath()) == null)
                    {
                        if (DEBUG)
                        {
                            CCLogger.warn(TAG, "next", "FileAsyncHttpResponseHandler.onSuccess: error occurred copying file");
                        }

                        sendRequestFailToUi(request);
                    } else
                        sendSuccessMessageToUi(request);
                }
                catch (Exception e)
                {
                    // On an exception, a failure message is sent to the UI, and the request is still
                    // cleared and the queue advanced.
                    if (DEBUG)
                    {
                        CCLogger.warn(TAG, "next", "FileAsyncHttpResponseHandler.onSuccess: error occurred copying file - " + e.getMessage());
                    }
                    sendRequestFailToUi(request);
                }

                // Clear, decrement, then next(), so the next request sees this one removed.
                clear(request);

                // we are finishing a process, so subtract one from the task count
                runningTasks.decrementAndGet();

                next();
            }

            @Override
            public void didFinishWithError(HubError error)
            {
                // A "Forbidden" error is also sent to ErrorTracker as a silent exception; other
                // errors are only logged.
                if ("Forbidden".equals(error.getMessage()))
                {
                    CCLogger.error(TAG, "next", String.format("FileAsyncHttpResponseHandler.onFailure: Error [e=%s, assetUrl = %s]. " +
                            "Error message = %s]", error, assetUrl, error.getHubErrorMessage()));

                    ErrorTracker.logSilentException(ImageRequestConsumer.class,
                            new Throwable(error.getMessage()));
                } else
                {
                    CCLogger.error(TAG, "next", String.format("FileAsyncHttpResponseHandler.onFailure: Error " + "[e=%s,  assetUrl = %s]. " +
                            "Error message = %s]", error, assetUrl, error.getHubErrorMessage()), new Throwable(error.getMessage()));
                }

                runningTasks.decrementAndGet();
                sendRequestFailToUi(request);
                clear(request);
                next();
            }
        });
    }

    private void sendSuccessMessageToUi(LoadableRequest request)
    {
    	ResultMessage	result = new ResultMessage();
    	// A bitmap is decoded only when the request asked for one; otherwise the result says none
    	// is expected.
    	if(request.isInflateBitmap())
        	result.bitmap = new LocalLoadableProvider().bitmapFromLoadable(request.getLoadable(), true );
    	else
    		result.bitmapExpected = false;
    	result.request = request;
    	Message successMessage = Message.obtain();
        successMessage.obj = result;
        // With no callbackHandler set, the result is dropped.
        if( callbackHandler != null )
        	callbackHandler.sendMessage(successMessage);
    }
    
    private void sendRequestFailToUi(LoadableRequest request)
    {
        RequestStatus result = new RequestStatus();
        result.request = request;
        result.status = "fail";
        Message failMessage = Message.obtain();
        failMessage.obj = result;
        if( callbackHandler != null )
        	callbackHandler.sendMessage(failMessage);
    }

    /**
     * Appends ".tmp" to the asset path; the directory is unchanged.
     */
    private String getTempPathForFile(String filePath)
    {
        return filePath + ".tmp";
    }

    /**
     * Removes the request's loadable from the active downloads.
     *
     * @param request
     * @return true if the loadable was active
     */
    public boolean clear(LoadableRequest request)
    {
        return activeDownloads.remove(request.getLoadable());
    }

    /**
     * Until this is set, success and failure messages are discarded.
     */
    public void setCallbackHandler(Handler handler)
    {
    	callbackHandler = handler;
    }
}
