/*
 * Helpers for bitmaps and the Fresco image pipeline: downsampled decoding of drawable resources,
 * choosing artwork from a PodcastState and the per-show "episode_artwork" setting, Fresco setup,
 * and loading images into views or delivering them to callbacks. Every loadImage overload ends in
 * the Uri variant, which stores the last requested Uri in the view's tag and skips reloading when
 * it matches. placeholderDrawable is created lazily and shared by every view it is set on.
 * initFresco has to run before loadImage or fetchImage call into Fresco.
 */
package com.garrotec.podcaster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.logging.FLog;
import com.facebook.common.references.CloseableReference;
import com.facebook.common.util.UriUtil;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.listener.RequestLoggingListener;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;
import com.garrotec.podcaster.model.AppSettings;
import com.garrotec.podcaster.model.PodcastState;
import com.garrotec.tomleykis.R;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

public class ImageUtils
{
	private static Bitmap cachedBitmap = null;
    private static ColorDrawable placeholderDrawable = null;
    
    /**
     * Returns a power of two; it stays 1 when either requested dimension is zero or negative, or
     * when the image already fits within the request.
     */
    public static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight ) 
    {
    	// Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The loop compares half dimensions, so the chosen size never shrinks either side below
        // the requested size.
        if ( reqWidth > 0 && reqHeight > 0 && ( height > reqHeight || width > reqWidth ) ) 
        {
        	final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ( ( halfHeight / inSampleSize ) > reqHeight && ( halfWidth / inSampleSize ) > reqWidth ) 
            {
                // Example: a 2000x1000 image with a 300x300 request has halves 1000x500; at 1 both
                // exceed 300 so it doubles to 2, then 500/2 = 250 fails, giving 2 and a 1000x500
                // decode.
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
    
    public static Bitmap decodeSampledBitmap( Context context, int resourceId, int reqWidth, int reqHeight ) 
    {
    	// Stays null when context is null, when decoding throws, or when BitmapFactory cannot
    	// decode the resource.
    	Bitmap resultBitmap = null;

    	if (context != null) 
        {
            try 
            {
            	// Collect to keep memory cache down
            	System.gc();
            	
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();

                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // The bounds-only pass fills outWidth and outHeight without allocating pixels,
                // which calculateInSampleSize needs before the real decode.
                options.inJustDecodeBounds = true;
                options.inTargetDensity = metrics.densityDpi;

                BitmapFactory.decodeResource( context.getResources(), resourceId, options );

                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize( options, reqWidth, reqHeight );

                if (options.inSampleSize <= 0)
                    options.inSampleSize = 1;

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                // A 16 KB scratch buffer is supplied for the decoder's temporary use.
                options.inTempStorage = new byte[16 * 1024];
                options.inPurgeable = true;

                // The second pass, with inJustDecodeBounds now false, allocates and returns the
                // sampled bitmap.
                resultBitmap = BitmapFactory.decodeResource( context.getResources(), resourceId, options );
            } 
            catch ( Exception e ) 
            {
                Log.e("ImageUtils", "Failed to decode bitmap resource: " + e.getMessage() );
            }
        }

        return resultBitmap;
    }
    
    /**
     * Yields the underlying Bitmap only when the result is a CloseableBitmap; a null source, a
     * missing result or any other image type gives null.
     */
    public static Bitmap getBitmapFromResult( DataSource<CloseableReference<CloseableImage>> dataSource )
    {
    	Bitmap resultBitmap = null;
    	if ( dataSource != null )
    	{
    		CloseableReference<CloseableImage> result = dataSource.getResult();
    		if ( result != null )
    		{
    			CloseableImage image = result.get();
    			if ( image instanceof CloseableBitmap )
    			{
    				CloseableBitmap bitmap = ( CloseableBitmap ) image;
    				resultBitmap = bitmap.getUnderlyingBitmap();
    			}
    		}
    	}
    	return resultBitmap;
    }
    
    public static Drawable getPlaceholderDrawable()
    {
    	// Created on the first call and returned on every later call, so all views share one
    	// drawable instance.
    	if ( placeholderDrawable == null )
    		placeholderDrawable = new ColorDrawable( 0xFF313131 );
    	return placeholderDrawable;
    }
    
    public static Uri getResourceUri( int resId )
    {
    	// Builds a Fresco local-resource Uri whose path is the numeric resource id.
    	return new Uri.Builder().scheme( UriUtil.LOCAL_RESOURCE_SCHEME ).path( String.valueOf( resId ) ).build();
    }
    
    public static String getResourceUriString( int resId )
    {
    	return getResourceUri( resId ).toString();
    }
    
    public static boolean isArtworkEnabled( Context context, PodcastState state )
    {
    	boolean isEnabled = false;
    	if ( context != null )
    	{
    		String showUid = null;
    		// Without a ready state the setting is read with a null show uid, and the lookup
    		// defaults to true when nothing is stored.
    		if ( state != null && state.isReady() )
    			showUid = state.show.guid;
    		AppSettings settings = AppSettings.getInstance( context );
    		isEnabled = settings.getBool( showUid, "episode_artwork", true );
    	}
    	return isEnabled;
    }
    
    /**
     * Resolves proper artwork URL for the given PodcastState
     */
    public static String getArtworkUrl( Context context, PodcastState state )
    {
    	// Uses episode artwork when enabled and present, otherwise the show's image;
    	// stays "" when the state isn't ready.
    	String artworkUrl = "";
    	if ( context != null && state != null && state.isReady() )
    	{
    		// The episode image is used only when artwork is enabled; a null or empty episode URL
    		// falls back to the show image, which may itself be null.
    		if ( isArtworkEnabled( context, state ) )
    			artworkUrl = state.currentEpisode.imageUrl;
    		if ( artworkUrl == null || artworkUrl.length() == 0 )
    			artworkUrl = state.show.imageUrl;
    	}
    	return artworkUrl;
    }
    
    public static void initFresco( Context context, boolean isDebugMode )
    {
    	// Only the first call has an effect, so the debug flag passed to any later call is
    	// ignored.
    	if ( !Fresco.hasBeenInitialized() )
    	{
    		Set<RequestListener> requestListeners = new HashSet<>();
    		RequestListener requestLogger = new RequestLoggingListener();
    		requestListeners.add( requestLogger );
    		// Debug mode lowers the minimum FLog level from ERROR to DEBUG; the request logging
    		// listener is attached in both modes.
    		int logLevel = FLog.ERROR;
    		
    		if ( isDebugMode )
    			logLevel = FLog.DEBUG;

			FLog.setMinimumLoggingLevel( logLevel );

			// And finally initialize Fresco
			ImagePipelineConfig config = ImagePipelineConfig.newBuilder( context )
					.setDownsampleEnabled( true )
					.setRequestListeners( requestListeners )
					.build();

			// Downsampling is enabled so that the ResizeOptions set in loadImage and fetchImage
			// can shrink decoded images.
			Fresco.initialize( context, config );
    	}
	}
    
    public static void loadImage( Uri imageUri, int width, int height, ImageView imageView )
    {
    	// Only SimpleDraweeView instances are handled; any other ImageView is ignored entirely,
    	// including its tag.
    	if ( imageView != null && imageView instanceof SimpleDraweeView )
    	{

    		// A null Uri only clears the tag and leaves the current image, so the next non-null
    		// Uri always reloads.
    		if ( imageUri != null )
    		{
    			if ( ImageUtils.shouldReloadImage( imageUri, imageView ) )
    			{
    				// The tag is written before the controller is set, so a repeated call with the
    				// same Uri is skipped by shouldReloadImage.
    				imageView.setTag( imageUri );

    				SimpleDraweeView draweeView = ( SimpleDraweeView ) imageView;
    				ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource( imageUri );
    				// Resizing applies only when both dimensions are positive; a view that has not
    				// been laid out reports 0 and gets a full-size decode.
    				if ( width > 0 && height > 0 )
    					requestBuilder.setResizeOptions( new ResizeOptions( width, height ) );
    				draweeView.getHierarchy().setPlaceholderImage( ImageUtils.getPlaceholderDrawable() );
    				draweeView.getHierarchy().setFailureImage( R.drawable.ic_show_default );

    				// Set the new image
    				PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
    						.setOldController( draweeView.getController() )
    						.setImageRequest( requestBuilder.build() );

    				// The old controller was passed to the builder so Fresco can reuse it instead
    				// of building a new one.
    				draweeView.setController( controllerBuilder.build() );
    			}
    		}
    		else
    			imageView.setTag( null );
    	}
    }
    
    public static void loadImage( String imageUrl, ImageView imageView )
    {
    	// getWidth and getHeight return 0 before layout, which turns off resizing further down.
    	int width = 0;
    	int height = 0;
    	
    	if ( imageView != null )
    	{
    		width = imageView.getWidth();
    		height = imageView.getHeight();
    	}
    	
    	ImageUtils.loadImage( imageUrl, width, height, imageView );
    }
    
    public static void loadImage( String imageUrl, int width, int height, ImageView imageView )
    {
    	// A null URL becomes a null Uri, which clears the view's tag in the Uri overload.
    	ImageUtils.loadImage( UriUtil.parseUriOrNull( imageUrl ), width, height, imageView );
    }
    
    public static void closeReference( CloseableReference<?> reference )
    {
    	if ( reference != null )
    		CloseableReference.closeSafely( reference );
    }
    
    /**
     * Without a callback no request is made at all.
     */
    public static void fetchImage( String imageUrl, int width, int height, final ImageCallback callback )
    {
    	if ( callback != null )
    	{
    		ImageRequestBuilder imageRequest = ImageRequestBuilder.newBuilderWithSource( UriUtil.parseUriOrNull( imageUrl ) );
    		if ( width > 0 && height > 0 )
    			imageRequest.setResizeOptions( new ResizeOptions( width, height ) );

    		ImagePipeline imagePipeline = Fresco.getImagePipeline();
    		DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage( imageRequest.build(), null );

    		dataSource.subscribe( new BaseDataSubscriber<CloseableReference<CloseableImage>>() 
    		{
    			@Override
    			protected void onNewResultImpl( DataSource<CloseableReference<CloseableImage>> dataSource ) 
    			{
    				// Intermediate results are dropped; only the finished result reaches the
    				// callback, which takes over closing it.
    				if ( dataSource.isFinished() )
    					callback.onImageResult( dataSource );
    			}

    			@Override
    			protected void onFailureImpl( DataSource<CloseableReference<CloseableImage>> dataSource ) 
    			{
    				// On failure the callback receives only the cause; the result is closed here.
    				// The subscriber runs on the UI thread through the immediate executor.
    				Throwable thrown = dataSource.getFailureCause();
    				callback.onImageError( thrown );

    				CloseableReference.closeSafely( dataSource.getResult() );
    			}
    		}, UiThreadImmediateExecutorService.getInstance());
    	}
    }
    
    public static boolean shouldUpdateTag( String url, Object view, String tag )
    {
    	boolean shouldUpdate = false;
    	// Example: with url "a" and tag "a" on a non-null view this returns false; a null view or
    	// null tag always returns true.
    	if ( view == null || tag == null || !tag.equals( url ) )
    		shouldUpdate = true;
    	return shouldUpdate;
    }
    
    /**
     * Checks if the new image should be loaded based on previous view tag
     * @param url The target url of the new image
     * @param imageView The view to check
     */
    public static boolean shouldReloadImage( Uri url, ImageView imageView )
    {
    	boolean shouldReload = false;
    	if ( imageView != null && url != null )
    	{
    		// A view with no drawable reloads even when its tag matches. A tag that is not a Uri
    		// throws on the cast, which is caught, leaving true.
    		shouldReload = true;
    		try
    		{
    			Uri imageTag = ( Uri ) imageView.getTag(); 
    			if ( imageView.getDrawable() == null )
    				shouldReload = true;
    			else if ( imageTag == null || !imageTag.equals( url ) )
    				shouldReload = true;
    			else
    				shouldReload = false;
    		}
    		catch ( Exception e )
    		{}
    	}
    	return shouldReload;
    }
    
    public static String encodeBitmapToBase64( Context context, int resId, int maxWidth, int maxHeight )
    {
		// Any failure gives "", including a null decoded bitmap, whose compress call throws inside
		// the try.
		String encodedString = "";
		try
		{
			Bitmap bmImg = ImageUtils.decodeSampledBitmap( context, resId, maxWidth, maxHeight );
			ByteArrayOutputStream compressedStream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 does not change the output.
			bmImg.compress( Bitmap.CompressFormat.PNG, 100, compressedStream );
			byte[] pngBytes = compressedStream.toByteArray();
			// Base64.DEFAULT wraps the output with line breaks, so callers that need a single-line
			// string must strip them.
			encodedString = Base64.encodeToString( pngBytes, Base64.DEFAULT );
			Utils.tryCloseHandle( compressedStream );
		}
		catch (Exception e)
		{
			Log.e("ImageUtils", "Failed to encode bitmap resource to base64: " + e.getMessage() );
			encodedString = "";
		}
		return encodedString;
    }
    
    /**
     * onImageResult receives the data source with its result still open; onImageError receives
     * only the cause, and fetchImage closes that result itself.
     */
    public interface ImageCallback
    {
    	/**
    	 * Called when a new image response has been received
    	 * Be sure to call closeSafely on the result!
    	 */
    	public void onImageResult( DataSource<CloseableReference<CloseableImage>> dataSource );
    	/**
    	 * Called when an error has occurred
    	 */
    	public void onImageError( Throwable throwable );
    }
}
