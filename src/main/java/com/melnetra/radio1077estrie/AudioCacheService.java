/*
 * Runs an Android service that owns the audio cache map and keeps the status of each URI. It
 * drives three helper services through intents (FileDownloader, AudioCacheSaver and
 * AudioCacheLoader) and hears back from them through three receivers registered in onCreate. Each
 * result updates the map and is sent on to the app as an AudioCache broadcast. Saves and loads are
 * tracked by file name, so a repeated request for the file already in flight is dropped and only
 * replies for that file are acted on. Switching files saves the current one first and loads the
 * new one when the saver replies. onDestroy unregisters the receivers, asks for a final save and
 * drops the map, after which the delegate methods return defaults.
 */
package com.melnetra.radio1077estrie;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.melnetra.radio1077estrie.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheListener by forwarding each call to whatever map the cache field holds at that
 * moment, so callers keep working after a load swaps the map.
 */
public class AudioCacheService extends Service 
							   implements CacheListener { 
	
	/**
	 * The three receivers are created and registered in onCreate and set back to null once
	 * unregistered, so a non-null field means the receiver is registered.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Only AudioCacheMap instances are ever assigned here, which the cast in saveCache relies on.
	 * A successful load replaces this map, and onDestroy sets it to null.
	 */
	private CacheListener cache = new AudioCacheMap();
	private CacheListener.Callback listener;
	private final Handler handler = new Handler();
	
	/**
	 * Name of the file the current map came from; stays empty until a LOADED reply arrives.
	 * onDestroy saves to it, and requestCacheFile compares new requests against it.
	 */
	private String cacheFilename = "";
	private boolean saving;
	/**
	 * Name of the save in flight, or "" when none; used both to skip a duplicate saveCache call
	 * and to match the saver's reply.
	 */
	private String savingFilename;
	private boolean loading;
	/**
	 * Name of the load in flight, or "" when none; a loader reply for any other name is ignored.
	 */
	private String loadingFilename;
	/**
	 * File to load once the running save of the current file reports back, whether it succeeded,
	 * was cancelled or failed.
	 */
	private String pendingFilename = "";

	@Override
	public boolean onUnbind(Intent intent){
		// Returning true makes the system call onRebind, instead of onBind, when clients bind
		// again after all of them have unbound.
		return true;
	}	

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
	}
	
	@Override 
	public void onCreate() {				
		
		// The field is set at construction, so this mainly swaps out the shared EMPTY map for a
		// map this service can write to.
		if(cache == null || cache == AudioCacheMap.EMPTY){				
			cache = new AudioCacheMap();
		}
		
		// Each map status change is sent first as a STATUS_CHANGE broadcast and then to the
		// optional listener. The same wiring is set again when a loaded map replaces this one.
		cache.setListener(new CacheListener.Callback(){
			
			@Override 
			public final void onStatusChanged(final String uri, final CacheStatus newStatus){
				
				AudioCacheService.this.broadcastStatusChange(uri, newStatus);
				
				if (AudioCacheService.this.listener !=null) {
					AudioCacheService.this.listener.onStatusChanged(uri, newStatus);
				}				
			}			
		});	
			
		// A single receiver covers all four downloader outcomes, and the null check keeps it from
		// being registered twice.
		if(downloaderReceiver == null){
			
			IntentFilter intentFilter = new IntentFilter("com.melnetra.radio1077estrie.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.melnetra.radio1077estrie.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.melnetra.radio1077estrie.FileDownloader.broadcast.CANCELLED");		
			intentFilter.addAction("com.melnetra.radio1077estrie.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);		  
	
			downloaderReceiver = new FileDownloaderReceiver();
			
			if(downloaderReceiver != null){
				registerAppReceiver(downloaderReceiver, intentFilter);				
			}
		}
		
		if(saverReceiver == null){
			IntentFilter intentFilter = new IntentFilter("com.melnetra.radio1077estrie.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.melnetra.radio1077estrie.AudioCacheSaver.broadcast.CANCELLED");		
			intentFilter.addAction("com.melnetra.radio1077estrie.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);		  
			
			saverReceiver = new AudioCacheSaverReceiver();		
			
			if(saverReceiver != null){
				registerAppReceiver(saverReceiver, intentFilter);
				// Save tracking starts cleared so the first saveCache call for any file is not
				// mistaken for a duplicate.
				saving = false;
				savingFilename = "";
			}
		}	
		
		if(loaderReceiver == null){
			IntentFilter intentFilter = new IntentFilter("com.melnetra.radio1077estrie.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.melnetra.radio1077estrie.AudioCacheLoader.broadcast.CANCELLED");		
			intentFilter.addAction("com.melnetra.radio1077estrie.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);		  
			
			loaderReceiver = new AudioCacheLoaderReceiver();		
			
			if(loaderReceiver != null){
				registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFilename = "";
			}
		}
	}
	
	/**
	 * From API 33 a receiver registered at runtime needs an export flag; RECEIVER_NOT_EXPORTED
	 * keeps other apps from reaching it, and older versions have no flag to pass.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {				

		if(downloaderReceiver != null){
			// Unregistering first means no downloader, saver or loader replies reach this service
			// after it is destroyed.
			unregisterReceiver(downloaderReceiver);		
			downloaderReceiver = null;
		}
		
		if(saverReceiver != null){
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}
		
		if(loaderReceiver != null){
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		
		// Because savingFilename was just cleared, this request is sent even if a save of the same
		// file was running. If nothing was ever loaded, cacheFilename is empty and no save starts.
		saveCache(cacheFilename);
		
		if(cache != null){
			// Detaching the callback stops later status changes on the map from reaching this
			// service. With cache null, the delegate methods below return their defaults.
			cache.setListener(null);							
		}
		
		cache = null; 				
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId){
		
		// With START_NOT_STICKY the system does not restart the service with a null intent, so
		// each intent here comes from an explicit startService call.
		final String action = intent.getAction();
		
		if(action.equals("com.melnetra.radio1077estrie.AudioCache.action.START")){
			//nothing to do here
		}
		
		else if(action.equals("com.melnetra.radio1077estrie.AudioCache.action.SAVE_CACHE")){
			String filename = intent.getStringExtra("com.melnetra.radio1077estrie.extra.FILENAME");
			// A missing or empty name falls back to the default cache file; the LOAD_CACHE branch
			// does the same.
			if(filename == null || filename.length() == 0)
				filename = "com.melnetra.radio1077estrie_cache.dat";			
			saveCache(filename);			
		} 
		
		else if(action.equals("com.melnetra.radio1077estrie.AudioCache.action.LOAD_CACHE")){
			String filename = intent.getStringExtra("com.melnetra.radio1077estrie.extra.FILENAME");
			if(filename == null || filename.length() == 0)
				filename = "com.melnetra.radio1077estrie_cache.dat";
			loadCache(filename);			
		}
		
		else if(action.equals("com.melnetra.radio1077estrie.AudioCache.action.SET_ITEM")){
			//nothing to do here
		}
		
		else if(action.equals("com.melnetra.radio1077estrie.AudioCache.action.DOWNLOAD")){
			
			String uri = intent.getStringExtra("com.melnetra.radio1077estrie.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.melnetra.radio1077estrie.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.melnetra.radio1077estrie.extra.AUTOPLAY", false);
			// Missing boolean extras default to false; a missing URI reaches download as null,
			// which then returns false.
			download(uri, overwrite, autoplay);
		}
		
		else if(action.equals("com.melnetra.radio1077estrie.AudioCache.action.DELETE")){
			
			String uri = intent.getStringExtra("com.melnetra.radio1077estrie.extra.FROM_URI");
			deleteItem(uri);
		}
	
		return Service.START_NOT_STICKY; //don't restart the service if killed		
	}		
	
	/**
	 * Download a file via an intent
	 * @param uri the source URI
	 * @return boolean a flag indicating whether or not the request was successful
	 */
	public final boolean download (final String uri, final boolean overwrite, final boolean autoplay){
		
		if(cache != null 
		   && uri != null
		   && uri.length() > 0){		
			
			// With overwrite set this lookup is skipped and the file is always fetched again. A
			// cached file is served here even when caching is now turned off, since that setting
			// is only checked below.
			if(!overwrite && cache.isCached(uri)){ //locally available
		    
		    	final String filename = cache.getItemPath(uri);
				// The map can still list an item whose file was removed; in that case control
				// falls through to a new download.
				if(new File(filename).exists()){
				    
		            cache.setItemStatus(uri, CacheStatus.READY);

				    final Intent intent = new Intent();
				    intent.setAction("com.melnetra.radio1077estrie.AudioCache.broadcast.ALREADY_IN_CACHE");
				    intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", uri); 
					intent.putExtra("com.melnetra.radio1077estrie.extra.TO_PATH", filename);
					intent.putExtra("com.melnetra.radio1077estrie.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent); 	
					return true;
				}
				//file is missing: download it again
			}
		
		    if(CacheSettings.isCacheEnabled()){
		       
			    // The item is QUEUED until the downloader's DOWNLOADING broadcast moves it on.
			    cache.setItemStatus(uri, CacheStatus.QUEUED);
			    
			    // The cache folder is created before the downloader needs it; the result is not
			    // checked, and mkdirs returns false when the folder already exists.
			    new File(cache.getCachePath()).mkdirs();
		    	
			    //save downloaded file to temporary path (will change to proper path if download successful)
			    final String tempPath = cache.getItemTempPath(uri);
			    // From here getItemPath returns the temp path, so the TO_PATH sent below is the
			    // temp path, not the final one.
			    cache.setItemPath(uri, tempPath);
			    
			    final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", uri); 
				intent.putExtra("com.melnetra.radio1077estrie.extra.TO_PATH", cache.getItemPath(uri));
				intent.putExtra("com.melnetra.radio1077estrie.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.melnetra.radio1077estrie.extra.AUTOPLAY", autoplay);
				// The downloader always gets false; the overwrite argument only decides whether
				// the cache lookup above runs.
				intent.putExtra("com.melnetra.radio1077estrie.extra.OVERWRITE", false);
				
				// Tells the downloader to reject a text/html response, such as a web page returned
				// in place of an audio file.
				final ArrayList<String> badMimeTypes = new ArrayList<String>();
				badMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.melnetra.radio1077estrie.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
				startService(intent);
				return true;
		    }
		}		
		
		return false;
	}	

	/**
	 * Cancel a download
	 * @param uri the source URI
	 */		
	public final void cancelDownload(String uri) {
		if(cache != null 
		   && uri != null
		   && uri.length() > 0){	
		   
		   final CacheStatus status = cache.getItemStatus(uri);	
		   
		   if(status == CacheStatus.QUEUED){
		       //queued downloads are not cancelled here
		   }
		   else if(status == CacheStatus.DOWNLOADING){
			   final Intent intent = new Intent("com.melnetra.radio1077estrie.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			   intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", uri); 
			   startService(intent);
		   }   
		}
	}	
	
	/**
	 * Returns true as soon as a cached item is found with caching on, before any file is removed.
	 * The real outcome arrives later as a DELETED or ERROR broadcast. When the stored path is
	 * empty it still returns true but changes nothing.
	 */
	public final boolean deleteItem(final String uri){
		
		boolean deleted = false;
		
		if(cache != null 
		   && uri != null
		   && uri.length() > 0
		   && CacheSettings.isCacheEnabled()){
		
		   if(cache.isCached(uri)){		   
		   
			   deleted = true;
			   final String path = cache.getItemPath(uri);
			   
			   if (path != null 
				   && path.length() > 0) {
				   final File file = new File(path);
			   
				   if(file.exists()){
					   // This callback runs when the DeleteTask finishes and uses whatever map the
					   // cache field holds at that moment; after onDestroy there is none to update.
					   final DeleteTask deleter = new DeleteTask(new DeleteTask.DeleteCallback(){
						@Override
						public final void onDeleted(final boolean success) {
							
							if(success){
								if(cache != null){
									cache.setItemFlag(uri, false);
									// After deletion the item stays in the map, with its flag
									// cleared and status READY, so it can be downloaded again.
									cache.setItemStatus(uri, CacheStatus.READY);
								}
								AudioCacheService.this.broadcastDeleted(uri, path);
							} else {							
								AudioCacheService.this.broadcastDeletionError(uri, path);
							}							
						}
					   });
					   deleter.execute(path);
				   } else {
					   // If the file is already gone, the entry is reset at once and no DELETED
					   // broadcast is sent.
					   cache.setItemFlag(uri, false);
					   cache.setItemStatus(uri, CacheStatus.READY);
				   }
			   }
		   }
		}
		
		return deleted;		
	}
	
	/**
	 * Sends the whole map to AudioCacheSaver and records the file name, so the saver's reply can
	 * be matched and a second request for the same file is skipped while this one runs.
	 */
	private void saveCache (String filename){
		
		if(filename != null 
		   && filename.length() > 0
		   && cache != null
		   && !filename.equals(savingFilename)){ //not already saving
				
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.melnetra.radio1077estrie.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.melnetra.radio1077estrie.extra.FILENAME", filename);
			
			saving = true;
			savingFilename = filename;
			
			startService(intent);	
		}
	}
	
	/**
	 * The name must not be null, since its length is read before any check. Example: with nothing
	 * loaded, "a.dat" is loaded directly. A later request for "b.dat" stores it as pending and
	 * saves "a.dat", and the saver's reply for "a.dat" then starts the load of "b.dat".
	 */
	public final void requestCacheFile(String filename){
			
		if(filename.length() > 0){
			
			if(cacheFilename == null 
			   || cacheFilename.length() == 0){ 
			   //nothing loaded
				loadCache(filename);
			} 
			
			else if(!filename.equals(cacheFilename)){
			    //filename has changed, needs to save and load the new one
				
				pendingFilename = filename;
				
				//save the current cache; loadCache(pendingFilename) will subsequently be called 
				//once AudioCacheSaver reports back
				saveCache(cacheFilename); 
				
			} else { // (filename.equals(cacheFilename))
			    //nothing to do here, just ignore it
				pendingFilename = "";
			}
		} 
	}

	/**
	 * Only starts AudioCacheLoader; the map is not replaced until the LOADED reply arrives.
	 * Clearing a matching pendingFilename stops the saver's reply from loading the same file
	 * again.
	 */
	final void loadCache(String filename) {
		
		if(filename != null 
		   && filename.length() > 0
		   && cache != null
		   && !filename.equals(loadingFilename)){ //not already loading
				
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.melnetra.radio1077estrie.extra.FILENAME", filename);
			
			loading = true;
			loadingFilename = filename;
			
			startService(intent);
			
			if(filename.equals(pendingFilename)){
				pendingFilename = "";
			}
		}	
	}	
	
	/**
	 * This and the delegates below return a default when the map is gone: false, NONE, an empty
	 * string or CacheItem.empty(). The setters then do nothing.
	 */
	@Override
	public final boolean isCached(String uri){
		
		boolean cached = false;
		
		if(cache != null){		
			cached = cache.isCached(uri);
		}
		
		return cached;		
	}

	@Override
	public final void setListener(CacheListener.Callback listener) {
		this.listener = listener;		
	}

	@Override
	public final boolean hasItem(String uri) {
		
		boolean hasItem = false;
		
		if(cache != null){		
			hasItem = cache.hasItem(uri);
		}
		
		return hasItem;
	}

	@Override
	public final void setItemIndex(String uri, int index) {
		if(cache != null){		
			cache.setItemIndex(uri, index);
		} 		
	}

	@Override
	public final void setItemIndexStatus(String uri, int index, CacheStatus status) {
		if(cache != null){		
			cache.setItemIndexStatus(uri, index, status);
		} 
		
	}

	@Override
	public final void setItemStatus(String uri, CacheStatus status) {	
		if(cache != null){		
			cache.setItemStatus(uri, status);
		} 	
	}

	@Override
	public final void setItemPath(String uri, String path) {	
		if(cache != null){		
			cache.setItemPath(uri, path);
		} 	
	}

	@Override
	public final void setItemFlag(String uri, boolean flag) {
		if(cache != null){		
			cache.setItemFlag(uri, flag);
		} 	
	}

	@Override
	public final CacheStatus getItemStatus(String uri) {
		
		CacheStatus status = CacheStatus.NONE;
		
		if(cache != null){		
			status = cache.getItemStatus(uri);
		}
		
		return status;
	}

	@Override
	public final String getItemPath(String uri) {

		String path = "";		
		
		if(cache != null){		
			path = cache.getItemPath(uri);
		}
		
		return path;
	}

	@Override
	public final String getItemFileName(String uri) {
		
		String filename = "";
		
		if(cache != null){		
			filename = cache.getItemFileName(uri);
		}
		
		return filename;
	}

	@Override
	public final String getItemTempPath(String uri) {
		
		String tempPath = "";
		
		if(cache != null){		
			tempPath = cache.getItemTempPath(uri);
		}
		
		return tempPath;
	}

	@Override
	public final String getCachePath() {
		
		String path = "";
		
		if(cache != null){		
			path = cache.getCachePath();
		}
		
		return path;
	}

	@Override
	public final CacheItem getItem(String uri) {
		
		CacheItem item;
		
		if(cache != null){		
			item = cache.getItem(uri);
		} else {
			item = CacheItem.empty();
		}
		
		return item;
	}	
	
	/**
	 * The status goes out as its enum name, so receivers can turn it back with
	 * CacheStatus.valueOf. The URI is sent under the FILE key, not FROM_URI.
	 */
	final void broadcastStatusChange(final String uri, final CacheStatus status){
		
		Intent intent = new Intent();
        intent.setAction("com.melnetra.radio1077estrie.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnetra.radio1077estrie.extra.STATUS", status.name());
        intent.putExtra("com.melnetra.radio1077estrie.extra.FILE", uri); 
        sendBroadcast(intent);				
	}
	
	/**
	 * Generic error with an empty FILE and no message, used when the failing side gave no details.
	 */
	final void broadcastError(){
		
		Intent intent = new Intent();
		intent.setAction("com.melnetra.radio1077estrie.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melnetra.radio1077estrie.extra.FILE", "");
		sendBroadcast(intent);		
	}
	
	/**
	 * Shared by cancelled saves and cancelled loads; the file name is the only detail sent.
	 */
	final void broadcastCancelled(String filename){
	
		Intent intent = new Intent();
		intent.setAction("com.melnetra.radio1077estrie.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melnetra.radio1077estrie.extra.FILENAME", filename);
		sendBroadcast(intent);		
	}
	
	private void broadcastDeleted(final String uri, final String path){
		
		final Intent broadcast = new Intent();
		broadcast.setAction("com.melnetra.radio1077estrie.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", uri);
		broadcast.putExtra("com.melnetra.radio1077estrie.extra.TO_PATH", path);
		sendBroadcast(broadcast);	
		
	}
	
	private void broadcastDeletionError(final String uri, final String path){
	
		// The message comes from a string resource, with the path filled in. It uses the same
		// ERROR action as other errors, with the URI under FILE.
		final String error = getString(R.string.unable_to_delete_file, path);
		
		final Intent broadcast = new Intent();
		broadcast.setAction("com.melnetra.radio1077estrie.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.melnetra.radio1077estrie.extra.ERROR_MESSAGE", error);
		broadcast.putExtra("com.melnetra.radio1077estrie.extra.FILE", uri);
		sendBroadcast(broadcast);	
	}
	
    /**
     * Turns downloader broadcasts into item statuses: DOWNLOADING, then DOWNLOADED, CANCELLED or
     * ERROR. Broadcasts for URIs missing from the current map are ignored, and so are those that
     * arrive after a load has replaced the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {  
	        
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	      
	        final String action = intent.getAction();	
	        final Intent broadcast = new Intent();
	        
	        if("com.melnetra.radio1077estrie.FileDownloader.broadcast.DOWNLOADING".equals(action)){    
	    		final String uri = intent.getStringExtra("com.melnetra.radio1077estrie.extra.FROM_URI");	
	    		
	    		if(uri != null 
	    		   && uri.length() > 0
	    		   && cache.hasItem(uri)){
	    			
	    			final String path = intent.getStringExtra("com.melnetra.radio1077estrie.extra.TO_PATH");
	    			
	    			cache.setItemStatus(uri, CacheStatus.DOWNLOADING);
	    			
	    			broadcast.setAction("com.melnetra.radio1077estrie.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", uri); 
					broadcast.putExtra("com.melnetra.radio1077estrie.extra.TO_PATH", path);
					sendBroadcast(broadcast); 			
	    		}	    		
	        }
		    
	    	if("com.melnetra.radio1077estrie.FileDownloader.broadcast.DOWNLOADED".equals(action)){    
	    		
	    		final String uri = intent.getStringExtra("com.melnetra.radio1077estrie.extra.FROM_URI");	
	    		
	    		if(uri != null 
	    		   && uri.length() > 0
	    		   && cache.hasItem(uri)){
	    			
	    			final String path = intent.getStringExtra("com.melnetra.radio1077estrie.extra.TO_PATH");
	    			
	    			// The flag marks the item as stored locally. The item path is not changed
	    			// here; the downloader's TO_PATH is only passed on in the broadcast.
	    			cache.setItemFlag(uri, true);
	    			cache.setItemStatus(uri, CacheStatus.DOWNLOADED);
	    			
	    			final boolean autoplay = intent.getBooleanExtra("com.melnetra.radio1077estrie.extra.AUTOPLAY", false);
	    			
	    			broadcast.setAction("com.melnetra.radio1077estrie.AudioCache.broadcast.DOWNLOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", uri); 
					broadcast.putExtra("com.melnetra.radio1077estrie.extra.TO_PATH", path);
					broadcast.putExtra("com.melnetra.radio1077estrie.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcast); 			
	    		}
	        } 
	    	
	    	else if("com.melnetra.radio1077estrie.FileDownloader.broadcast.CANCELLED".equals(action)){   
	    		
	    		final String uri = intent.getStringExtra("com.melnetra.radio1077estrie.extra.FROM_URI");	
	    		
	    		if(uri != null 
	    		   && uri.length() > 0
	    		   && cache.hasItem(uri)){
	    			
	    			// Only the status changes here; this handler sends no AudioCache broadcast of
	    			// its own.
	    			cache.setItemStatus(uri, CacheStatus.CANCELLED);   		
	    		}
	        } 
	      
	    	else if("com.melnetra.radio1077estrie.FileDownloader.broadcast.ERROR".equals(action)){               
	    		
	    		final String uri = intent.getStringExtra("com.melnetra.radio1077estrie.extra.FROM_URI");	
	    		
	    		if(uri != null 
	    		   && uri.length() > 0
	    		   && cache.hasItem(uri)){
	    			
	    			cache.setItemStatus(uri, CacheStatus.ERROR);  
	    			String errMessage = intent.getStringExtra("com.melnetra.radio1077estrie.extra.ERROR_MESSAGE");
	    			
	    			// The downloader's message is passed on when present. Otherwise the generic
	    			// error goes out with an empty FILE, and the URI is not included.
	    			if(errMessage != null 
	    			   && errMessage.length() > 0){
	    				
		    			broadcast.setAction("com.melnetra.radio1077estrie.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.melnetra.radio1077estrie.extra.ERROR_MESSAGE", errMessage);
						broadcast.putExtra("com.melnetra.radio1077estrie.extra.FILE", uri);
						sendBroadcast(broadcast);				
	    			} else {
	    				broadcastError();
	    			}
	    		}	    					    		
	        } 	    	
	    }
	}	
	
	/**
	 * All three saver outcomes end the save the same way, by clearing the save state and starting
	 * any pending load. A failed or cancelled save therefore still lets a file switch go ahead. A
	 * reply for a name other than savingFilename is ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {  
		
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	        
	        final String action = intent.getAction();	
	        final Intent broadcast = new Intent();
	        
	        if("com.melnetra.radio1077estrie.AudioCacheSaver.broadcast.SAVED".equals(action)){
	        	
	        	final String filename = intent.getStringExtra("com.melnetra.radio1077estrie.extra.FILENAME");
	        	if(filename != null
	        	   && filename.equals(savingFilename)){
	        		   
			        broadcast.setAction("com.melnetra.radio1077estrie.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.melnetra.radio1077estrie.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					
					saving = false;
					savingFilename = "";
	        		   
	        		//make sure to save and load a different file whenever necessary
	        		if(pendingFilename != null
	        		   && pendingFilename.length() > 0){
	        			
	        			// loadCache clears pendingFilename itself when it starts. The line after
	        			// covers the case where loadCache skipped because that file was already
	        			// loading.
	        			loadCache(pendingFilename);
	        			pendingFilename = "";
	        		}
	        	} 
	        }
	        
	        else if("com.melnetra.radio1077estrie.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
	        	
	        	final String filename = intent.getStringExtra("com.melnetra.radio1077estrie.extra.FILENAME");
	        	if(filename != null
	        	   && filename.equals(savingFilename)){
	        	
	        		broadcastCancelled(filename);
	        		
	        		saving = false;
					savingFilename = "";
	        		   
	        		//make sure to save and load a different file whenever necessary
	        		if(pendingFilename != null
	        		   && pendingFilename.length() > 0){
	        			
	        			loadCache(pendingFilename);
	        			pendingFilename = "";
	        		}
	        	} 
	        } 
	        
	        else if("com.melnetra.radio1077estrie.AudioCacheSaver.broadcast.ERROR".equals(action)){
	        	
	           final String filename = intent.getStringExtra("com.melnetra.radio1077estrie.extra.FILENAME");
	           if(filename != null
	        	  && filename.equals(savingFilename)){
	        		   
	        	   broadcastError();
	        	
	        	   saving = false;
	        	   savingFilename = "";
	        		   
	        	   //make sure to save and load a different file whenever necessary
	        	   if(pendingFilename != null
	        		  && pendingFilename.length() > 0){
	        			
	        		   loadCache(pendingFilename);
	        		   pendingFilename = "";
	        	   }
	           }	    					    		
	        }	
	    }
	}
    
    /**
     * Only LOADED replaces the map. CANCELLED and ERROR leave the previous map and cacheFilename
     * in place and only clear the load state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {  
		
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	        
	        final String action = intent.getAction();	
	        final Intent broadcast = new Intent();
	        
	        if("com.melnetra.radio1077estrie.AudioCacheLoader.broadcast.LOADED".equals(action)){
	        	
	        	final String filename = intent.getStringExtra("com.melnetra.radio1077estrie.extra.FILENAME");
	        	if(filename != null
	        	   && filename.equals(loadingFilename)){
	        		
	        		// From now on, requestCacheFile compares new requests against this name, and
	        		// onDestroy saves to it.
	        		cacheFilename = filename;	        		
	    			// The whole map is replaced by the one carried in the broadcast. The old
	    			// contents are not saved here; requestCacheFile saves them before it asks for
	    			// a different file.
	    			cache = (AudioCacheMap) intent.getParcelableExtra("com.melnetra.radio1077estrie.extra.AUDIO_CACHE");
	        		   
	        		//make sure to save and load a different file whenever necessary
	        		if(filename.equals(pendingFilename)){
	        			pendingFilename = "";
	        		}	        		
	        		
	        		//reassign the listener		        		
	        		cache.setListener(new CacheListener.Callback(){			
						@Override 
						public final void onStatusChanged(final String uri, final CacheStatus newStatus){				
							AudioCacheService.this.broadcastStatusChange(uri, newStatus);				
							if (listener !=null) {
								listener.onStatusChanged(uri, newStatus);
							}				
						}
					});	
	        		
			        broadcast.setAction("com.melnetra.radio1077estrie.AudioCache.broadcast.LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.melnetra.radio1077estrie.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					
					// The load state is cleared only after the broadcast, so a request for the
					// same file made while this reply is being handled is still skipped as a
					// duplicate.
					loading = false;
					loadingFilename = "";
	        	} 
	        }
	        
	        else if("com.melnetra.radio1077estrie.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
	        	
	        	final String filename = intent.getStringExtra("com.melnetra.radio1077estrie.extra.FILENAME");
	        	if(filename != null
	        	   && filename.equals(loadingFilename)){
	        	
	        		broadcastCancelled(filename);
	        		
	        		loading = false;
					loadingFilename = "";
	        	} 
	        } 
	        
	        else if("com.melnetra.radio1077estrie.AudioCacheLoader.broadcast.ERROR".equals(action)){
	        	
	           final String filename = intent.getStringExtra("com.melnetra.radio1077estrie.extra.FILENAME");
	           if(filename != null
	        	  && filename.equals(loadingFilename)){
	        		   
	        	   broadcastError();
	        		
	        	   loading = false;
					loadingFilename = "";	        		   
	           }	    					    		
	        }	
	    }
	}	
}
