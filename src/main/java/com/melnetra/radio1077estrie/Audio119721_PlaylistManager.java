package com.melnetra.radio1077estrie;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService runs onHandleIntent on one worker thread, one intent at a time. CANCEL is
 * therefore handled in onStartCommand on the main thread, and the shared fields below are volatile
 * so each thread sees the other's writes.
 */
public class Audio119721_PlaylistManager extends IntentService {
	
	// static fields:
	private static Playlist currentPlaylist;

	// instance fields:
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	
	public Audio119721_PlaylistManager() {
		super("Audio119721_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	
	/**
	 * Surcharge de la méthode onStartCommand() 
	 * @see android.app.Service#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// La méthode startService() a-t-elle été appelé?
		if(intent != null) {
			// Est-ce qu'on doit arrêter une tâche en cours?
			String action = intent.getAction();
			// This is checked here because onHandleIntent would only see CANCEL after the running
			// task had finished.
			if("com.melnetra.radio1077estrie.Audio119721.PlaylistManager.action.CANCEL".equals(action)) {
				// Marquer la tâche courante comme "annulée".
				cancelled = true;
				
				// Annuler toute tâche de lecture ou d'enregistrement d'un fichier:
				if(loader != null) {
					// Marquer la lecture du fichier comme "annulée":
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				
				// Annuler la tâche de déploiement:
				if(expander != null) {
					expander.cancel();
				}
				
				// Arrêter le service:
				stopSelf();
			}
		}
		
		// The super call still queues every intent, CANCEL included; onHandleIntent ignores
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	

	/**
	 * Surcharge de la méthode onHandleIntent(). <br />
	 * <br />
	 * Permet de charger, d'enregistrer et de déployer une playlist 
	 * si les paramètres appropriées ont été appelées.  
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Doit-on charger une playlist:
			if ("com.melnetra.radio1077estrie.Audio119721.PlaylistManager.action.LOAD".equals(action)) {
				// Changer le statut de Audio119721_PlaylistManager:
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = 
					intent.getStringExtra(
							"com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME");
				// The default is 86400000 ms, which is 24 hours. A value of 0 or less disables the
				// age check in loadPlaylist.
				final long maxAgeMillis = 
					intent.getLongExtra(
							"com.melnetra.radio1077estrie.PlaylistManager.extra.MAX_AGE_MILLISECS", 
							86400000L);
				// A null or empty filename never reaches the disk; it is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = 
						loadPlaylist(filename, maxAgeMillis);
					// A playlist that was read successfully is still discarded if any cancel flag
					// was raised during the read.
					if(!cancelled && 
							(loader == null || !loader.isCancelled()) && 
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(
										"com.melnetra.radio1077estrie.Audio119721.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast, so receivers
								// calling getCurrentPlaylist() see the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", 
										filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							final Intent broadcast = new Intent();
							broadcast.setAction(
									"com.melnetra.radio1077estrie.Audio119721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left behind, for example
							// NOT_FOUND, STALE or ERROR_LOADING.
							broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS", 
									status.name());
							broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", 
									filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						// Chargement de la playlist annulé:
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// Erreur de lecture de la playlist:
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			// Doit-on déployer une playlist:
			else if ("com.melnetra.radio1077estrie.Audio119721.PlaylistManager.action.EXPAND".equals(action)) {
				// Changer le statut de Audio119721_PlaylistManager:
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the static field, so a concurrent setCurrentPlaylist() cannot swap
				// the source during expansion.
				final Playlist source = currentPlaylist;
				Playlist expanded = null;
				
				if(source != null) {
					final String playlistId = source.id;
				
					// 0 is not a valid resource ID, so if an extra is missing, getStringArray
					// throws Resources.NotFoundException.
					final int playlistFilesResId = 
						intent.getIntExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILES_RES_ID", 0);
					final int playlistTitlesResId = 
						intent.getIntExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int playlistDescriptionsResId = 
						intent.getIntExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int playlistTrackTypesResId = 
							intent.getIntExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = 
							intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean doSaveAfterExpanding = 
						(!"".equals(filename) && 
								intent.getBooleanExtra(
										"com.melnetra.radio1077estrie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
						);
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					
					else if(source != null) {
						final Resources res = getResources();
						if(res != null) {
							expander = 
								new Playlist.PlaylistExpander(
									source.id, 
									source.title);
							
							if(expander != null) {
								// Load playlist data
								final String[] playlistFiles = 
											res.getStringArray(playlistFilesResId);
								final String[] playlistTitles = 
											res.getStringArray(playlistTitlesResId);
								final String[] playlistDescriptions = 
											res.getStringArray(playlistDescriptionsResId);
								final String[] playlistTrackTypes =
											res.getStringArray(playlistTrackTypesResId);

								// Metadata is copied from the loaded playlist so the expanded one
								// keeps the same description, image, artist and album.
								expander.description = source.description;
								expander.imageUrl = source.imageUrl;
								expander.artist = source.artist;
								expander.album = source.album;
								
								// Deploy playlist:
								expanded =
									expander.
										expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).
										getPlaylist();
							}
						}
					}
					
					// Cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if expand() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expanded != null) {
							// Send broadcast.
							final Intent broadcast = new Intent();
							broadcast.setAction(
									"com.melnetra.radio1077estrie.Audio119721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before receivers are
							// told.
							currentPlaylist = expanded;
							broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.PLAYLIST_ID", 
									expanded.id);
							sendBroadcast(broadcast);
						}
						
						// On doit sauvegarder la playlist deployée?
						if(doSaveAfterExpanding)
							savePlaylist(expanded, filename);
					}
					else {
						// Erreur de déploiement de la playlist:
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Erreur de déploiement de la playlist:
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			// Doit-on sauvegarder la playlist déployée:
			else if("com.melnetra.radio1077estrie.Audio119721.PlaylistManager.action.SAVE".equals(action)) {
				// Changer le statut de Audio119721_PlaylistManager:
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current. A null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME"));
			}
			
			// Doit-on annuler la tâche demandée:
			else if("com.melnetra.radio1077estrie.Audio119721.PlaylistManager.action.CANCEL".equals(action)) {
				// on a déja géré la demande d'annulation dans onStartCommand
			}
		}
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	@Override
	public void onDestroy() {
		// Annuler la lecture du fichier en cours:
		if(status != PlaylistStatus.SAVING && 
			loader != null && 
			(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		
		// Et arrêter la tâche de déploiement si elle n'est pas arrêtée:
		if(expander != null && 
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	

	/**
	 * Obtenir l'état actuel de 
	 * {@link Audio119721_PlaylistManager}.<br />
	 * 
	 * @param contextWrapper
	 * 				Un objet {@link ContextWrapper} (p.ex. une 
	 * 				activité).
	 * 
	 * @return
	 * 		L'état ({@link PlaylistStatus}) actuelle de 
	 * 		{@link Audio119721_PlaylistManager} ou 
	 * 		{@link PlaylistStatus#UNKNOWN} si aucun état 
	 * 		n'a encore été enregistré.<br /> 
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// The status is read from SharedPreferences, so any component can query it without binding
		// to the service.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = 
			contextWrapper.getSharedPreferences(
					"com.melnetra.radio1077estrie.Audio119721.PlaylistManager", MODE_PRIVATE);
		if(prefs != null && 
			prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			playlistStatus = 
				PlaylistStatus.valueOf(
						prefs.getString(
							"STATUS", 
							PlaylistStatus.UNKNOWN.name()) );
		}
		
		return playlistStatus;
	}
	
	
	/**
	 * Détermine la playlist chargée de 
	 * cette instance de 
	 * {@link Audio119721_PlaylistManager}.
	 * 
	 * @return
	 * 		L'objet {@link Playlist} contenant la 
	 * 		playliste courrant de 
	 * 		{@link Audio119721_PlaylistManager} 
	 * 		ou null si la playliste n'est pas encore 
	 * 		chargée de la disque.<br />
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Définit la playlist chargée de 
	 * {@link Audio119721_PlaylistManager}.
	 * 
	 * @param playlist
	 * 		L'objet {@link Playlist} contenant la 
	 * 		playliste courrant de 
	 * 		{@link Audio119721_PlaylistManager} ou
	 * 		null si la playliste n'est pas encore 
	 * 		chargée de la disque.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Détermine si la playlist de {@link Audio119721_PlaylistManager} 
	 * est en cours de chargement ou de déploiement.
	 * 
	 * @return
	 * 		true si la playlist est en cours de chargement 
	 * 		ou de déploiement et false dans le cas contraire.<br />
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = Audio119721_PlaylistManager.getStatus(contextWrapper);
		
		return
			(playlistStatus == PlaylistStatus.LOADING || 
				playlistStatus == PlaylistStatus.EXPANDING) ? true : false; 
	}
	
	
	/**
	 * Détermine si {@link Audio119721_PlaylistManager} est en cours 
	 * d'enregistrer un objet {@link Playlist} ou si 
	 * la playlist est en cours de déploiement.
	 * 
	 * @return
	 * 		true si {@link Audio119721_PlaylistManager} est en train 
	 * 		de sauvegarder un objet {@link Playlist} ou si 
	 * 		la playlist est en cours de déploiement 
	 * 		et false dans le cas contraire.<br />
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = Audio119721_PlaylistManager.getStatus(contextWrapper);
		
		return
			(playlistStatus == PlaylistStatus.SAVING || 
				playlistStatus == PlaylistStatus.EXPANDING) ? true : false; 
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = Audio119721_PlaylistManager.getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Lire une playlist du disque si elle n'est pas plus vieille 
	 * que maxAgeMillis (aucune limite si maxAgeMillis <= 0).
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
	
		// Lire la playlist de disque:
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The reference time is taken before the read, so slow reads do not age the file.
				// Example: with maxAge 86400000 and a file written 25 h earlier, the age is
				// 90000000 and the status becomes STALE.
				long referenceTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
			
				if(!loader.isCancelled() && !loader.hasFailed()) {
					final long fileAgeMillis = referenceTimeMillis - loader.timestamp;
					// A timestamp in the future gives a negative age and counts as STALE unless
					// the limit is disabled.
					if((maxAgeMillis <= 0) || (fileAgeMillis >= 0 && 
							fileAgeMillis <= maxAgeMillis))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex) {
				// La playlist n'a pas encore été enregistrée sur le disque 
				// ou elle a été supprimée.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Erreur de lecture du fichier:
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Enregistrer une playlist sur le disque.
	 * 
	 * @param playlist
	 * 		L'objet {@link Playlist} à enregistrer sur 
	 * 		le disque.<br />
	 * @param filename
	 * 		La nom du fichier où enregistrer la playlist.<br />
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean savedWithSuccess = false;
		
		final Intent broadcast;
		
		if(playlist != null && 
				filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try {
				loader.save(this, filename);
				
				// Enregistrement avec succée:
				broadcast = new Intent();
				// SAVED is committed before the broadcast so receivers querying getStatus() see
				// it.
				setStatus(PlaylistStatus.SAVED);
				savedWithSuccess = true;
				broadcast.setAction(
						"com.melnetra.radio1077estrie.Audio119721.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				// erreur... 
				e.printStackTrace();
			}
		}
		
		if(!savedWithSuccess) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Permet de changer 
	 * le statut de {@link Audio119721_PlaylistManager}.<br />
	 * 
	 * @param status
	 * 		Le nouvelle statut de {@link Audio119721_PlaylistManager}.
	 */
	private void setStatus(final PlaylistStatus status) {
		// commit() writes synchronously, so the stored status is already on disk when any
		// following broadcast is sent.
		this.status = status;
		
		final SharedPreferences prefs = 
				getSharedPreferences(
						"com.melnetra.radio1077estrie.Audio119721.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(
						"STATUS", 
						status.name());
				prefsEditor.commit();
			}
		}
	}
	

	/**
	 * Cette méthode doit être appelée quand une tâche de 
	 * {@link Audio119721_PlaylistManager} résulte sur une 
	 * erreur.  Elle diffuse l'intent d'erreur 
	 * et ajoute-les extra qui suit à l'intent à diffuser:  
	 * <ul>
	 * <li>l'état actuel de {@link Audio119721_PlaylistManager}.</li>
	 * <li>l'identifiant de la playlist en cours de déploiement, 
	 * s'il est fourni.</li>
	 * <li>le nom du fichier, s'il est fourni.</li>
	 * </ul>
	 * 
	 * @param filename
	 * 		Le nom du fichier ou la playlist était enregistrée lors 
	 * 		de l'erreur ou null dans tout autre cas.
	 * 
	 * @param playlistId
	 * 		L'identifiant de l'objet {@link Playlist} en cours de 
	 * 		déploiement lors de l'erreur ou null dans tout autre cas.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.melnetra.radio1077estrie.Audio119721.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS", 
				status.name());
		if(filename != null) {
			broadcast.putExtra(
					"com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(
					"com.melnetra.radio1077estrie.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
}
