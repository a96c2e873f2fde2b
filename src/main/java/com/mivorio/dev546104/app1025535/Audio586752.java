package com.mivorio.dev546104.app1025535;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev546104.app1025535.AudioService.PlaybackState;
import com.mivorio.dev546104.app1025535.CacheItem.CacheState;
import com.mivorio.dev546104.app1025535.Playlist.AdvanceReason;
import com.mivorio.dev546104.app1025535.Playlist.ExpansionMode;
import com.mivorio.dev546104.app1025535.Playlist.PlaylistExpander;
import com.mivorio.dev546104.app1025535.Playlist.PlaylistMode;
import com.mivorio.dev546104.app1025535.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click listener, and it is passed three times to the
 * PlaylistAdapter constructor, once for each listener role. Each control in the player bar is
 * routed by view id in onClick.
 */
public class Audio586752 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean DEBUG = true;

	/**
	 * -1 means no value has been set; onCreate then stores the result of AppInfo.getAppNameResId.
	 * The share actions later pass this value to AppInfo.getName to build the fallback text.
	 */
	int themeColor = -1;
	
	// Members
	private static ThemeChecker parentCheck = new ThemeChecker();
	private LocalBroadcastManager m_localBroadcastManager;
	private ImageButton m_playButton;
	private ImageButton m_pauseButton;
	private int m_toolbarColor;
	/**
	 * Holds the sound request code (1 ringtone, 2 notification, 3 alarm) while a permission
	 * dialog, the system permission request or the write-settings screen is open; -1 means nothing
	 * is pending. Every outcome path resets it.
	 */
	private int m_pendingRequestCode = -1;
	/**
	 * Holds the playlist position that goes with m_pendingRequestCode, so that setAsSound can be
	 * called after an asynchronous permission result; -1 means none.
	 */
	private int m_pendingTrackIndex = -1;
	private MenuItem m_refreshMenuItem;
	private PlayerType m_playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so a new mode message replaces the text of the toast already showing
	 * instead of queueing another one.
	 */
	private Toast m_toast = null;
	/**
	 * applyThemeColors overwrites both colors. The icon updaters use the primary color for an
	 * active shuffle or repeat mode and the secondary color for an inactive one.
	 */
	private int m_primaryColor = -536870913;
	private int m_secondaryColor = -536870913;
	
	/**
	 * Set to true once onServiceConnected has run, and set to false by onServiceDisconnected or
	 * onStop. playTrack checks it to decide whether to bind again or only refresh the UI.
	 */
	private boolean m_serviceBound = false;
	/**
	 * Set when bindService is issued and cleared only in onStop, where it decides whether
	 * m_playerConnection must be unbound. Together with m_serviceBound it stops onStart from
	 * binding twice.
	 */
	private boolean m_serviceBinding = false;
	/**
	 * Null until the connection callback runs, and null again after onDestroy; most methods that
	 * use the service check this field first.
	 */
	private AudioService m_audioService;
	private boolean m_cacheBound;
	private AudioCacheService m_cacheService;
	private CacheLoader m_cacheLoader;
	/**
	 * Shared with the adapter and, through setPlaylist, with the service. It is replaced when the
	 * playlist manager broadcasts a loaded or expanded list, and when the bound service already
	 * holds a list that isSameAs this one.
	 */
	private Playlist m_playlist;
	protected RecyclerView m_playlistView;
	protected LinearLayoutManager m_linearLayoutManager;
	/**
	 * The running cache sync task, kept so that onStop can cancel it before the cache service is
	 * unbound.
	 */
	private PlaylistCacheSyncTask m_cacheSyncTask;
	private AudioServiceReceiver m_audioServiceReceiver;
	private SetRingtoneReceiver m_setRingtoneReceiver;
	private PlaylistManagerReceiver m_playlistManagerReceiver;
	
    // Track info
    boolean m_showingTrackInfo;
    /**
     * The inflated content of dialog 2. onPrepareDialog reaches its child views through it, and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View m_trackInfoView;
    /**
     * These track info texts feed dialog 2. They are written by showTrackInfo, saved in
     * onSaveInstanceState and read back in onCreate, so the dialog can be shown again with the
     * same content after recreation.
     */
    String m_tiTitle;
    String m_tiAlbum;
    String m_tiArtist;
    String m_tiYear;
    String m_tiShoutcast;
    String m_tiDescription;
    /**
     * The vertical scroll position of the description in dialog 2. It is reset to 0 for each new
     * track, and onPrepareDialog restores it after a recreation.
     */
    int m_tiScrollY;
	/**
	 * The track whose info is being fetched. While it is non-null, dialog 3 is in progress, and it
	 * is saved as a parcelable so that onCreate treats the fetch as still pending.
	 */
	AudioItem pendingTrackItem;
    /**
     * The loader started by onPrepareDialog for dialog 3. Cancelling dialog 3 or destroying the
     * activity cancels it, and showTrackInfo clears it when the result arrives.
     */
    InfoLoader trackInfoTask;
	/**
	 * A stream URL compared by isNewBadHtml. When a live stream's URL equals this value, no
	 * StreamInfoTask is started and an empty info is shown instead. It is saved and restored with
	 * the instance state.
	 */
	volatile String lastBadHtml;

	// Options
	private boolean m_ringtoneMenuEnabled = true;
	private boolean m_notificationMenuEnabled = true;
	private boolean m_alarmMenuEnabled = true;
	private boolean m_shareMenuEnabled = true;
	private boolean m_shareActionEnabled = true;
	
	// State
	private boolean m_startPlaybackPending;		// True if playback pending
	/**
	 * True when the track resources must be expanded by the playlist manager. It selects the
	 * manager path in onCreate and onRestart, and it makes onStop save the playlist.
	 */
	private boolean m_playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only when the playlist
	 * is expandable.
	 */
	private boolean m_needRefreshAction;
	/**
	 * Set when startRefreshSpin runs before the refresh menu item exists. onCreateOptionsMenu
	 * starts the spinner once the item has been created, and the flag is saved with the instance
	 * state so that a recreation keeps the spinner going.
	 */
	private boolean m_startProgressWhenActionReady;
	private TextView m_currentTimeView;
	private TextView m_totalTimeView;
	private TextView m_trackTitleView;
	private SeekBar m_seekbar;
	private boolean m_blinkOn = false;
	/**
	 * The last text passed to setTrackTitle. It is saved and restored, and refreshPlayerUi and the
	 * receivers compare it with the no_track string.
	 */
	private String m_statusText;
	private boolean m_retainingInstance;
	/**
	 * Created while the activity is being constructed on the main thread, so the runnables posted
	 * from background loader callbacks run on the UI thread.
	 */
	private final Handler m_handler = new Handler();
	private int m_displayRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none.
	 * refreshPlaylistView or onServiceConnected, whichever first finds both a playlist and a bound
	 * service, uses it once and resets it to -1.
	 */
	private int m_autoPlayTrack = -1;
	
	///
	/// Main and utility methods go near the top of the file
	///
	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass is expected to call setContentView(), which inflates audio_main, so the
		// findViewById calls below find their views.
		super.onCreate(savedInstanceState);
				
		// Must be set before onStart registers the broadcast receivers with it.
		m_localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set the toolbar title
		setToolbarTitle(R.string.Audio586752_activity_title);
		
        // Set up the music controls
		ViewStub stub = findViewById(R.id.music_controls);
		// The stub may be missing from the layout. An inflation that returns null hides the stub
		// rather than failing.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id given in its own layout instead
			// of taking one from the stub.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// The buttons are looked up only when they are not cached yet. Each registers this
		// activity, and onClick then dispatches by view id.
		if (m_playButton == null) {
			m_playButton = findViewById(R.id.play);
		}
		if (m_playButton != null) {
			m_playButton.setOnClickListener(this);
		}
		if (m_pauseButton == null) {
			m_pauseButton = findViewById(R.id.pause);
		}
		if (m_pauseButton != null) {
			m_pauseButton.setOnClickListener(this);
		}
		ImageButton ib = findViewById(R.id.prev);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = findViewById(R.id.next);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		
		// Initialize the list view
		m_playlistView = findViewById(R.id.recycler);
        // The list's size does not depend on its content, so the RecyclerView can skip relayouts
        // when the adapter reports changes.
        m_playlistView.setHasFixedSize(true);
        m_linearLayoutManager = new LinearLayoutManager(this);
        m_playlistView.setLayoutManager(m_linearLayoutManager);

		// If no theme color has been set, then use the default
        if (themeColor == -1) {
        	themeColor = AppInfo.getAppNameResId(this);
        }

        // Get saved state
        boolean trackInfoPending;
        // trackInfoPending becomes true when the info dialog was showing or a fetch was still
        // running. The playlist load below then asks for a max age of 0 instead of 86400000 ms
        // (one day).
        if (savedInstanceState != null) {
        	trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
        	m_showingTrackInfo = trackInfoPending;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	// A saved pendingTrackItem means dialog 3 had not finished, so the recreated screen
        	// counts as waiting for track info.
        	if (pendingTrackItem != null) {
				trackInfoPending = true;
        	}

        	// Get the track info saved
			m_tiTitle = savedInstanceState.getString("TrackInfoTitle");
			m_tiAlbum = savedInstanceState.getString("TrackInfoAlbum");
			m_tiArtist = savedInstanceState.getString("TrackInfoArtist");
			m_tiYear = savedInstanceState.getString("TrackInfoYear");
			m_tiShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			m_tiDescription = savedInstanceState.getString("TrackInfoDescription");
			m_tiScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	// Set up track title
	        m_statusText = savedInstanceState.getString("StatusText");
        	// Restores the player bar title as it was before recreation, without waiting for a
        	// broadcast from the service.
        	if (m_statusText != null) {
        		setTrackTitle(m_statusText);
        	}
	        
			// Start progress when the refresh action is ready
	        m_startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        // These flags are restored before the playlist branch below, which may overwrite
	        // m_playlistExpandable and m_needRefreshAction again when the manager is idle.
	        m_needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

	        // Restore playlist expandable if possible
			m_playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	trackInfoPending = false;
        }
        
        // Check to see if we should play
        Intent intent = getIntent();
        if (intent != null) {
        	// Playback of this track is deferred until both a playlist and a bound service are
        	// available; see refreshPlaylistView and onServiceConnected.
        	m_autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }

        // Play requests are not carried across recreation; only m_autoPlayTrack can start playback
        // on its own.
        m_startPlaybackPending = false;
        
		// Get the currently saved or expanded playlist
        if (!Audio586752_PlaylistManager.isLoadingOrExpanding(this)) {
        	// The playlist hasn't been saved to internal storage yet - but it can only be saved if it's expandable
        	m_playlistExpandable = Playlist.isExpandable(this, R.array.Audio586752_track_types, R.array.Audio586752_track_files);
        	// Expandable playlists come back asynchronously as a PLAYLIST_LOADED or
        	// PLAYLIST_NOT_LOADED broadcast, and the refresh item is offered so the user can
        	// expand them again.
        	if (m_playlistExpandable) {
            	m_needRefreshAction = true;
        		loadPlaylist((!m_showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
        	} else {
        		// A non-expandable playlist is built synchronously from the four resource arrays
        		// and shown at once, with the modes read from the player preferences.
        		PlaylistExpander expander = new PlaylistExpander(this);
        		expander.folder = "Audio586752/playlist_1025535_546104_586752";
        		PlaylistExpander tracks = expander.withResources(this, R.array.Audio586752_track_files, R.array.Audio586752_track_titles, R.array.Audio586752_track_descriptions, R.array.Audio586752_track_types);
        		tracks.expansionMode = ExpansionMode.AUTOMATIC;
        		tracks.playlistMode = getSavedShuffleMode();
        		tracks.repeatMode = getSavedRepeatMode();
        		// expandPlaylist gives its playlist the same id, so both paths produce a playlist
        		// with this id.
        		tracks.playlistId = getClass().getName();
	        	m_playlist = tracks.build();
				refreshPlaylistView();
	        }
        } else {
			// When the manager is already loading or expanding, its broadcast will deliver the
			// playlist later. On a fresh start only the flags are computed here; a recreation
			// keeps the values restored above.
			if (savedInstanceState == null) {
				m_needRefreshAction = m_playlistExpandable = Playlist.isExpandable(this, R.array.Audio586752_track_types, R.array.Audio586752_track_files);
			}
			// Only an expansion shows the spinner; a plain load does not.
			if (Audio586752_PlaylistManager.isExpanding(this)) {
        		startRefreshSpin();
        	}
        }

		// Set the hardware volume control to music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Set up ads
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
		
		// The rotation is read once per creation. applyThemeColors(-1) follows, which derives the
		// colors from the toolbar theme because no swatch color is known yet.
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			m_displayRotation = d.getRotation();
		}

		// Get the current theme colors and apply them to the buttons and text
		applyThemeColors(-1);
	}

	/**
	 * A primaryColor of -1 means the color is taken from the toolbar theme attribute. If that
	 * attribute is 0 as well, m_primaryColor keeps its previous value. onToolbarSwatchReady calls
	 * this again with its text color.
	 */
	private void applyThemeColors(int primaryColor) {

		int color;
		// An explicit color comes from the toolbar swatch and takes priority over the theme.
		if (primaryColor != -1) {
			color = primaryColor;
			m_primaryColor = color;
		} else {
			// Derive the primary color from the toolbar theme, if there is one
			color = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// The text color of the themed toolbar context becomes the primary color, so the
			// controls match the toolbar's text.
			if (color != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, color));
				m_primaryColor = color;
			}
		}
		
		// Apply the secondary color
		m_secondaryColor = m_primaryColor;	// Set the default, but try to get a more appropriate color
		// The secondary color starts as a copy of the primary one. A theme that provides a toolbar
		// theme then supplies its secondary text color, derived with the primary color as input.
		color = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (color != 0) {
			color = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, color), m_primaryColor);
			m_secondaryColor = color;
		}
		
		// Now set the various elements to the correct colors

		// The PLAY/PAUSE buttons are themed
        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
        	// SRC_IN keeps only the icon's alpha shape and fills it with the color, so the
        	// drawable's own color is replaced.
        	iv.setColorFilter(m_primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
        	iv.setColorFilter(m_primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The track title is the primary color
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
        	tv.setTextColor(m_primaryColor);
        }
        
        // Current time is the primary color
        tv = findViewById(R.id.time_current);
        if (tv != null) {
        	tv.setTextColor(m_primaryColor);
        }
        
        // Prev, Next buttons are the primary color
        iv = findViewById(R.id.prev);
        if (iv != null) {
        	iv.setColorFilter(m_primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
        	iv.setColorFilter(m_primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        // Shuffle, Repeat buttons are the secondary color
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
        	iv.setColorFilter(m_secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
        	iv.setColorFilter(m_secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        // Total time is the primary color
        tv = findViewById(R.id.time_total);
        if (tv != null) {
        	tv.setTextColor(m_primaryColor);
        }
	}

	/**
	 * Asks the playlist manager to read "Audio586752_playlist.json", given a max age in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver turns into expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev546104.app1025535.Audio586752.PlaylistManager.action.LOAD", null, Audio586752.this, Audio586752_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME", "Audio586752_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		// Started rather than bound, so the manager keeps working even if this activity stops
		// before the result arrives.
		startService(intent);
	}
	
	/**
	 * The share item is placed in the action bar or removed, depending on m_shareActionEnabled.
	 * The refresh item is kept only when m_needRefreshAction is set; it is stored so that
	 * startRefreshSpin can put a progress view on it later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    
		MenuItem mi;
	    // Setting SHOW_AS_ACTION_ALWAYS moves share out of the overflow menu, so it needs an icon,
	    // which the menu XML may not supply.
	    if (m_shareActionEnabled) {
	    	// If the share action is enabled, then make the item always show it
		    mi = menu.findItem(R.id.share);
		    if (mi != null) {
		    	mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    	mi.setIcon(R.drawable.ic_share_black_24dp);
		    }
	    } else {
	    	menu.removeItem(R.id.share);
	    }
	    
	    if (m_needRefreshAction) {
		    m_refreshMenuItem = menu.findItem(R.id.refresh);
		    // A spin requested before the menu existed (for example by onCreate while the manager
		    // expands) is started now that the item exists.
		    if (m_startProgressWhenActionReady) {
		    	startRefreshSpin();
		    }
	    } else {
	    	m_refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    
	    // The superclass overload takes the inflater and a trailing false, and its result is what
	    // this method returns.
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Runs each time the menu opens, so the checked entries always follow the modes in the player
	 * preferences, even after changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi;
		
		SubMenu sm;
		mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			sm = mi.getSubMenu();
			if (sm != null) {
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				mi = sm.findItem(getSavedShuffleMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			sm = mi.getSubMenu();
			if (sm != null) {
				RepeatMode currentMode = getSavedRepeatMode();
				// OFF and any unmatched mode check the "off" entry.
				int itemId = R.id.repeat_mode_off;
				switch (currentMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				mi = sm.findItem(itemId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * handled stays true for items that are fully dealt with here. The shuffle items and, when no
	 * playlist exists, the repeat items fall through to the superclass, whose result is then
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;
		switch (id) {
		case R.id.share: {
			String nowPlaying = "";
			
			// When the service has a prepared track, its now-playing text and, for remote items,
			// the item's URL form the shared text. For example, now-playing text "X" with remote
			// URL U gives listening_to("X") followed by a space and U.
			if (m_audioService != null && m_audioService.isPrepared()) {
				String info = m_audioService.getNowPlayingText();
				// The no_track placeholder is not shared as if it were a title.
				if (info != null && info.length() > 0 && !info.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, info);
				}
				// The URL is appended even when no now-playing text was found, so the share then
				// carries the bare URL.
				AudioItem serviceItem = m_audioService.getCurrentItem();
				if (serviceItem != null && serviceItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += serviceItem.url;
				}
			} else if (m_playlist != null) {
				if (m_playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(m_playlist.getCurrentItem());
				}
			}

			// With neither service text nor a current playlist item, the share falls back to the
			// app name inside the listening_to string.
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
			}
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(sendIntent);
			}
			break;
		// The list position is saved first, so that refreshPlaylistView can scroll back to it when
		// the expanded playlist arrives.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();		// Implicitly calls startRefreshSpin()
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// The mode is stored and applied, but the item is still passed on to the superclass
		// handler, because handled is set to false.
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// Without a playlist nothing is changed, and the item goes to the superclass.
			if (m_playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (m_playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (m_playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			if (m_audioService != null) {
				startService(new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass()));
			}
			break;
		default:
			handled = false;
			break;
		}
		// A handled item returns true without asking the superclass.
		if (handled) {
			return true;
		}
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}
	
	/**
	 * onCreateContextMenu adds each entry with the track's list position as its item id and the
	 * action as its group id, so both are recovered here. A break out of the switch ends at the
	 * final return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		// -1 marks an item that was not added with a track position, so the superclass handles it.
		int currentTrack = item.getItemId();
		if (currentTrack == -1) {
			return super.onContextItemSelected(item);
		}
		// Groups 1 to 3 run in two steps: write-settings access through the system screen, then
		// storage permission in setSoundWithPermission. The pending fields carry the request
		// through those asynchronous steps.
		switch (item.getGroupId()) {
		case 1:	// Ringtone
			if (m_ringtoneMenuEnabled) {
				// When settings are not writable, requestWriteSettingsPermission records the
				// request and onActivityResult resumes it after the settings screen closes.
				if (canWriteSettings()) {
					setSoundWithPermission(1, currentTrack);
				} else {
					requestWriteSettingsPermission(1, currentTrack);
				}
				return true;
			}
			break;
		case 2:	// Notification sound
			if (m_notificationMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, currentTrack);
				} else {
					requestWriteSettingsPermission(2, currentTrack);
				}
				return true;
			}
			break;
		case 3:	// Alarm sound
			if (m_alarmMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(3, currentTrack);
				} else {
					requestWriteSettingsPermission(3, currentTrack);
				}
				return true;
			}
			break;
		case 4: // Share
			if (m_shareMenuEnabled) {
				intent = null;
				// The shared text is built from the selected row, not from the track that is
				// playing.
				if (m_playlist != null) {
					AudioItem selectedItem = m_playlist.getItem(currentTrack);
					if (selectedItem != null) {
						String nowPlaying = buildNowPlayingText(selectedItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
						}
							
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
    				startActivity(intent);
    				return true;
				}
			}
			break;
		case 6: // Track Info
			// Dialog 3 shows a progress dialog, and its onPrepareDialog starts the loader for
			// pendingTrackItem. The entry reports handled even when no item is found.
			if (m_playlist != null) {
				AudioItem selectedItem = m_playlist.getItem(currentTrack);
				if (selectedItem != null) {
					pendingTrackItem = selectedItem;
					showDialog(3);
				}
			}
			return true;
		case 11:	// Download and play
			if (m_playlist != null) {
				AudioItem selectedItem = m_playlist.getItem(currentTrack);
				// Live streams cannot be downloaded, so only cacheable non-live items are queued.
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
					// Each PendingIntent below gets a fresh request code, so it is not matched to
					// and reused in place of an earlier PendingIntent for an equal intent.
					int requestCode = RequestCodes.next();
					Playlist playlist = m_playlist;
					String title = selectedItem.title;	// Optional
					
					// We'll let the audio service handle this
    				intent = new Intent("com.mivorio.dev546104.app1025535.audio.action.PLAY", null, this, AudioService.class);
    				intent.putExtra("com.mivorio.dev546104.app1025535.extra.TRACK_INDEX", currentTrack);
    				intent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYER_TYPE", 0);
    				if (playlist != null) {
    					intent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYLIST_ID", playlist.id);
    				}
    				
    				// Get the prefix so we can load the playlist after caching it
		    		intent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYLIST_MANAGER_PREFIX", Audio586752_PlaylistManager.getActionPrefix());
    				if (title != null && !title.isEmpty()) {
	    				intent.putExtra("com.mivorio.dev546104.app1025535.extra.TITLE", title);
	    			}

					// Add a pending intent to load the playlist
    				Intent loadIntent = Audio586752_PlaylistManager.buildLoadIntent(this, "Audio586752_playlist.json");
    				// The load intent lets the service reload the saved playlist through the
    				// manager once the download has finished, even if this activity is gone.
    				intent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
    				
    				// Build the intent that will play when the download is finished
		    		PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
		    		// Without the play PendingIntent, a download with autoplay has nothing to
		    		// start, so the request is dropped with an error toast.
		    		if (pendingIntent == null) {
	    				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	    				return true;
	    			}
		    		
		    		// Download to the cache and schedule the play Intent after and on success
		    		if (m_cacheService != null) {
		    			// The two boolean arguments precede the PendingIntent that is started
		    			// after a successful download. When the cache service is not bound, the
		    			// same request is sent as a DOWNLOAD intent with AUTOPLAY set.
		    			m_cacheService.download(selectedItem.url, false, true, pendingIntent);
    				} else {
						// Use the service if we don't have a bound one
					    Intent downloadIntent = new Intent("com.mivorio.dev546104.app1025535.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					    downloadIntent.putExtra("com.mivorio.dev546104.app1025535.extra.FROM_URI", selectedItem.url);	// FromUri always has the web URI
					    downloadIntent.putExtra("com.mivorio.dev546104.app1025535.extra.AUTOPLAY", true);
					    downloadIntent.putExtra("com.mivorio.dev546104.app1025535.extra.AUTOPLAY_INTENT", pendingIntent);
		        		startService(downloadIntent);
					}
	        		getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case 12:	// Download
			if (m_playlist != null) {
				AudioItem selectedItem = m_playlist.getItem(currentTrack);
				if (selectedItem != null) {
					// Non-cacheable items and live streams are silently ignored, yet the entry
					// still reports handled.
					if (selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
			    		if (m_cacheService != null) {
			    			m_cacheService.download(selectedItem.url);
		    			} else {
	    					Intent downloadIntent = new Intent("com.mivorio.dev546104.app1025535.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						    downloadIntent.putExtra("com.mivorio.dev546104.app1025535.extra.FROM_URI", selectedItem.url);	// FromUri always has the web URI
			        		downloadIntent.putExtra("com.mivorio.dev546104.app1025535.extra.AUTOPLAY", false);
			        		startService(downloadIntent);
		    			}
			    		return true;
					}
				}
			}
	        return true;
		case 13:	// Cancel download
			// Cancelling needs the bound cache service; without it the entry falls through to the
			// final return true.
			if (m_playlist != null && m_cacheService != null) {
				AudioItem selectedItem = m_playlist.getItem(currentTrack);
				if (selectedItem != null) {
	    			m_cacheService.cancelDownload(selectedItem.url);
	    			return true;
	    		}
			}
			break;
		case 14:	// Play
		case 15:	// Replay
			playTrack(currentTrack);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:	// Pause
			// If the current stream is different or not playing/paused, then ignore this request as it could be a rapid double tap
			if (m_audioService != null && m_playlist != null && m_playlist.isSameAs(m_audioService.getPlaylist()) && m_playlist.isCurrentIndex(currentTrack)) {
				// Pause and stop act only when this row is the current track of the playlist the
				// service is playing. A row that is no longer current (for example after a quick
				// double tap) is ignored.
				m_audioService.trackIndex = 0;
				m_audioService.setPlayAfterLoad(false);
				intent = new Intent(m_audioService.getPauseAction(), null, this, m_audioService.getClass());
				startService(intent);
				return true;
			}
			break;
		case 17:	// Stop
			// If the current stream is different or not playing/paused, then ignore this request as it could be a rapid double tap
			if (m_audioService != null && m_playlist != null && m_playlist.isSameAs(m_audioService.getPlaylist()) && m_playlist.isCurrentIndex(currentTrack)) {
				m_audioService.trackIndex = 0;
				m_audioService.setPlayAfterLoad(false);
				intent = new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass());
				startService(intent);
				return true;
			}
			break;
		case 18:	// Restart
			// Restart on the current track seeks the service to 0 and resets the cached resume
			// position. On any other track only the resume position is reset, which the row redraw
			// then reflects.
			if (m_audioService != null && m_playlist != null) {
				if (m_playlist.isSameAs(m_audioService.getPlaylist()) && m_playlist.isCurrentIndex(currentTrack)) {
					m_audioService.trackIndex = 0;
					m_audioService.setPlayAfterLoad(false);
					m_audioService.seekTo(0);
					if (m_cacheService != null) {
						String fromUri = m_playlist.getUri(currentTrack);
						m_cacheService.setResumePosition(fromUri, 0);
					}
					RecyclerView.Adapter a = m_playlistView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else if (m_cacheService != null) {
					String fromUri = m_playlist.getUri(currentTrack);
					m_cacheService.setResumePosition(fromUri, 0);
					RecyclerView.Adapter a = m_playlistView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
			return true;
		case 19:	// Clear download
			// A bound cache service deletes directly; otherwise a DELETE intent starts the service
			// with the same web URI.
			if (m_playlist != null) {
				AudioItem selectedItem = m_playlist.getItem(currentTrack);
				if (selectedItem != null) {
					if (m_cacheService != null) {
						// Audio items are stored in the cache with the fromUri
						m_cacheService.delete(selectedItem.url);
						return true;
					}
					// Use the service if we don't have a bound one
				    Intent deleteIntent = new Intent("com.mivorio.dev546104.app1025535.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				    deleteIntent.putExtra("com.mivorio.dev546104.app1025535.extra.FROM_URI", selectedItem.url);	// FromUri always has the web URI
	        		startService(deleteIntent);
	        		return true;
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		// Reached only through a break, after an enabled sound, share or cancel case that did not
		// return.
		return true;
	}
	
	/**
	 * Binding creates the services if needed. The service fields stay null until the connection
	 * callbacks run, so the refreshPlayerUi call at the end usually shows the idle state first.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Get the player type
		m_playerType = PodcastPreferences.getPlayerType(this);
		
		// Start the service
		if (!m_serviceBound && !m_serviceBinding) {
			// Marked as binding before bindService returns, so a second onStart, or a playTrack
			// call before the connection arrives, does not bind again.
			m_serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev546104.app1025535.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYER_TYPE", 0);
			bindService(intent, m_playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!m_cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), m_cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Set a broadcast receiver for current audio service status and position changes
		if (m_audioServiceReceiver == null) {
	        // All five audio service actions are delivered to AudioServiceReceiver, which ignores
	        // them unless the service is playing this playlist.
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app1025535.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.mivorio.dev546104.app1025535.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.mivorio.dev546104.app1025535.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.mivorio.dev546104.app1025535.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.mivorio.dev546104.app1025535.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        m_audioServiceReceiver = new AudioServiceReceiver();
	        if (m_audioServiceReceiver != null) {
	        	m_localBroadcastManager.registerReceiver(m_audioServiceReceiver, intentFilter);
	        }
		}
		
		// Set up a broadcast receiver for processed ringtone messages
		if (m_setRingtoneReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app1025535.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.mivorio.dev546104.app1025535.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        m_setRingtoneReceiver = new SetRingtoneReceiver();
	        if (m_setRingtoneReceiver != null) {
	        	m_localBroadcastManager.registerReceiver(m_setRingtoneReceiver, intentFilter);
	        }
		}
		
		// Set up a broadcast receiver for playlist manager messages
		if (m_playlistManagerReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app1025535.Audio586752.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.mivorio.dev546104.app1025535.Audio586752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("com.mivorio.dev546104.app1025535.Audio586752.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.mivorio.dev546104.app1025535.Audio586752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.mivorio.dev546104.app1025535.Audio586752.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        m_playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (m_playlistManagerReceiver != null) {
	        	m_localBroadcastManager.registerReceiver(m_playlistManagerReceiver, intentFilter);
	        }
		}
		
		// Brings the seek bar, times and buttons up to date with whatever the service field holds
		// at this point.
		refreshPlayerUi();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * The list position and the playlist's current track are written now, while the views still
	 * exist.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaybackState();
		
		// onRetainCustomNonConfigurationInstance sets this flag again during a configuration
		// change, after this call.
		m_retainingInstance = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
    	// Marks that the activity is being recreated for a configuration change; the superclass
    	// result is passed through.
    	m_retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saving and cancelling come before unbinding, and the receivers are unregistered after that,
	 * so no broadcast reaches an activity whose service fields are already cleared.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// The save is skipped while the manager is already saving or expanding, since that work
		// ends with its own save.
		if (m_playlistExpandable && !Audio586752_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel any pending cache sync tasks
		if (m_cacheSyncTask != null) {
			// The task reads activity.m_cacheService on a background thread. Cancelling before
			// unbinding makes its loop stop at the next isCancelled check, and onPostExecute then
			// skips the refresh.
			m_cacheSyncTask.cancel(true);
			m_cacheSyncTask = null;
		}

		// m_cacheService is cleared along with the flag, so later menu actions fall back to
		// starting AudioCacheService with intents.
		if (m_cacheBound) {
			unbindService(m_cacheConnection);
			m_cacheBound = false;
			m_cacheService = null;
		}

		// A bind still waiting for its connection is undone too.
		if (m_serviceBinding) {
			// The player service reference itself is kept until onDestroy.
			unbindService(m_playerConnection);
			m_serviceBound = false;
			m_serviceBinding = false;
		}
		
		// Unregister the broadcast receivers
		if (m_audioServiceReceiver != null) {
			m_localBroadcastManager.unregisterReceiver(m_audioServiceReceiver);
			m_audioServiceReceiver = null;
		}
		if (m_setRingtoneReceiver != null) {
			m_localBroadcastManager.unregisterReceiver(m_setRingtoneReceiver);
			m_setRingtoneReceiver = null;
		}
		if (m_playlistManagerReceiver != null) {
			m_localBroadcastManager.unregisterReceiver(m_playlistManagerReceiver);
			m_playlistManagerReceiver = null;
		}

		// Release references to views
		m_trackTitleView = null;
		// The cached view references are dropped; setTrackTitle and refreshPlayerUi look them up
		// again on the next start.
		m_seekbar = null;

		// Stops the spinner; the manager's later broadcast is not received while the activity is
		// stopped.
		stopRefreshSpin();
	}
	
	/**
	 * A running track info loader is cancelled so that it does not post results to a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {

		// Clean up the track info task if necessary
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		m_audioService = null;
		
		super.onDestroy();
	}
	
	// Save the playlist through the playlist manager
	private void savePlaylist() {
		// The playlist object goes to the manager through a static setter instead of an intent
		// extra; only the file name travels in the intent.
		Intent intent = new Intent("com.mivorio.dev546104.app1025535.Audio586752.PlaylistManager.action.SAVE", null, this, Audio586752_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME", "Audio586752_playlist.json");
		// The static playlist must be set before startService, because the manager reads it when
		// it handles SAVE.
		Audio586752_PlaylistManager.setCurrentPlaylist(m_playlist);
		startService(intent);
	}
	
	// Set or refresh the playlist in the UI, autoplaying it if some track should be playing
	private void refreshPlaylistView() {
		// Broadcasts can arrive after onCreate has already set the view, but the guard keeps the
		// method a no-op if it has not.
		if (m_playlistView == null) {
			return;
		}
		// The first call creates the adapter with the row layout; later calls only swap the
		// playlist, which keeps the existing adapter and its listeners.
		if (m_playlistView.getAdapter() == null) {
			m_playlistView.setAdapter(new PlaylistAdapter(this, this, this, m_playlist, R.layout.audio_list_row_audio586752));
		} else {
			PlaylistAdapter a = (PlaylistAdapter) m_playlistView.getAdapter();
			if (a != null) {
    			a.setPlaylist(m_playlist);
			}
		}
		
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the first fully visible row that savePlaybackState recorded, or to
			// row 0 if none was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (m_linearLayoutManager != null) {
				m_linearLayoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (m_playlist != null && m_audioService != null) {
			// && binds tighter than ||, so a track is played when the service is stopped, or
			// paused on another playlist. A service paused on this playlist is left paused. The
			// request is consumed even when nothing plays.
			if (m_autoPlayTrack >= 0) {
				boolean samePlaylist = m_playlist.isSameAs(m_audioService.getPlaylist());
				if (m_audioService.isStopped() || m_audioService.isPaused() && !samePlaylist) {
					playTrack(m_autoPlayTrack);
				}
				m_autoPlayTrack = -1;
			} else {
				// Without a pending play request nothing starts, and the early return leaves
				// m_startPlaybackPending untouched.
				if (!m_startPlaybackPending) {
					return;
				}
				boolean samePlaylist = m_playlist.isSameAs(m_audioService.getPlaylist());
				if (m_audioService.isStopped() || m_audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			m_startPlaybackPending = false;
		}
	}
	
	// Handle list item clicks
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as -1 for a row that has no adapter position, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	// Create the context menu for list views
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry carries the position as its item id, so onContextItemSelected can find the
		// track. The info entry is added only when the item exists, and the ringtone entry only on
		// devices that report a phone type.
		if (m_playlist != null && m_playlist.isValidIndex(position)) {
			AudioItem item = m_playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (m_ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (m_notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (m_alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (m_shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// The offline cache's actions, for tracks that can be cached, by their cache state.
			PlaylistAdapter.addCacheActions(menu, position, item, m_cacheService);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Handle button clicks
	@Override
	public void onClick(View v) {
		// Play hands the current playlist to the service before starting it, so the service plays
		// this activity's list even when it last played another one.
		if (v != null) {
			boolean isPlaying;
			int id = v.getId();
			if (id == R.id.play) {
				if (m_audioService != null) {
					// Set the playlist again to make sure it's the correct one
					m_audioService.setPlaylist(m_playlist);
					m_audioService.trackIndex = 0;
					Intent intent = new Intent(m_audioService.getPlayAction(), null, this, m_audioService.getClass());
					// The playlist's current index is sent, or 0 when there is no playlist.
					intent.putExtra("com.mivorio.dev546104.app1025535.extra.TRACK_INDEX", m_playlist != null ? m_playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev546104.app1025535.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (m_audioService != null) {
					Intent intent = new Intent(m_audioService.getPauseAction(), null, this, m_audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (m_audioService != null) {
					Intent intent = new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// isPlayingPlaylist being true guarantees m_audioService is non-null here. When
				// the service is on this list, it moves and restarts the track; otherwise only the
				// playlist pointer moves and the rows are redrawn.
				isPlaying = isPlayingPlaylist();
				if (isPlaying) {
					// If there's a current stream, then make the audio service adjust the selection and restart the current stream
					Intent intent = new Intent(m_audioService.getPrevAction(), null, this, m_audioService.getClass());
					startService(intent);
				} else {
					// The stream hasn't started, so just move the pointer to the previous track
					if (m_playlist != null) {
						// Moving the pointer only changes which track the play button will start
						// later.
						m_playlist.previous();
						RecyclerView.Adapter a = m_playlistView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				isPlaying = isPlayingPlaylist();
				if (isPlaying) {
					// If there's a current stream, then make the audio service adjust the selection and restart the current stream
					Intent intent = new Intent(m_audioService.getNextAction(), null, this, m_audioService.getClass());
					startService(intent);
				} else {
					// The stream hasn't started, so just move the pointer to the next track
					if (m_playlist != null) {
						m_playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter a = m_playlistView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the mode
				// of the playlist object.
				if (getSavedShuffleMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a
				// toast for the new mode.
				RepeatMode currentRepeat = getSavedRepeatMode();
				switch (currentRepeat) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	// Handle the permission response
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the sound types that setSoundWithPermission passed to
		// requestPermissions. Each maps back to its RingtoneManager type, applied to
		// m_pendingTrackIndex.
		switch (requestCode) {
		case 1:
			// If request is cancelled, grantResults will be empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(m_pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// If request is cancelled, grantResults will be empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(m_pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// If request is cancelled, grantResults will be empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(m_pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after any result, whether granted, denied or for another
		// code.
		m_pendingRequestCode = -1;
		m_pendingTrackIndex = -1;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code that requestWriteSettingsPermission uses to open the
		// write-settings screen.
		if (requestCode == 50) {
			// The result code is not used; canWriteSettings is checked again to learn whether the
			// user granted access.
			if (canWriteSettings()) {
				// Keep the pending params and set the sound
				if (m_pendingRequestCode != -1 && m_pendingTrackIndex != -1) {
					setSoundWithPermission(m_pendingRequestCode, m_pendingTrackIndex);
				}
			} else {
				// We can't do anything now - clear them
				m_pendingRequestCode = -1;
				m_pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Dialog 2 is filled from the saved track info fields each time it is shown. Dialog 3 starts
	 * the loader for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each optional field has a heading, a divider line and a text view. All three are shown
		// when the field has text and hidden when it is null or empty.
		if (id == 2 && m_showingTrackInfo && m_trackInfoView != null) {
			// Set the title
			TextView tv = m_trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				String title = m_tiTitle;
				if (title != null && title.length() > 0) {
					tv.setText(title);
				} else {
					tv.setText(getString(R.string.track_has_no_title));
				}
			}
			
			// Set the artist
			View heading = m_trackInfoView.findViewById(R.id.artist_heading);
			View line = m_trackInfoView.findViewById(R.id.artist_line);
			tv = m_trackInfoView.findViewById(R.id.artist_text);
			if (m_tiArtist != null && m_tiArtist.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(m_tiArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			
			// Set the album
			heading = m_trackInfoView.findViewById(R.id.album_heading);
			line = m_trackInfoView.findViewById(R.id.album_line);
			tv = m_trackInfoView.findViewById(R.id.album_text);
			if (m_tiAlbum != null && m_tiAlbum.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(m_tiAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			
			// Set the year
			heading = m_trackInfoView.findViewById(R.id.year_heading);
			line = m_trackInfoView.findViewById(R.id.year_line);
			tv = m_trackInfoView.findViewById(R.id.year_text);
			if (m_tiYear != null && m_tiYear.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(m_tiYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			
			// Set the shoutcast metadata
			heading = m_trackInfoView.findViewById(R.id.shoutcast_heading);
			line = m_trackInfoView.findViewById(R.id.shoutcast_line);
			tv = m_trackInfoView.findViewById(R.id.shoutcast_text);
			if (m_tiShoutcast != null && m_tiShoutcast.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(m_tiShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			
			// Set the description
			heading = m_trackInfoView.findViewById(R.id.description_heading);
			line = m_trackInfoView.findViewById(R.id.description_line);
			tv = m_trackInfoView.findViewById(R.id.description_text);
			if (m_tiDescription != null && m_tiDescription.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(m_tiDescription);
					tv.setVisibility(View.VISIBLE);
					
					// Restore the scroll position
					final ScrollView scrollView = m_trackInfoView.findViewById(R.id.scrollview);
			        if (scrollView != null) {
				        // The scroll is posted so it runs after the dialog has laid out its
				        // content; scrolling earlier would have no content height to move within.
				        scrollView.post(new Runnable() { 
				            @Override
				            public void run() { 
				                scrollView.scrollTo(0, m_tiScrollY);   
				            } 
				        });
			        }
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
		} else if (id == 3) {
			// A null pendingTrackItem (for example a dialog 3 shown again without a selection)
			// posts a "no track info" toast instead of starting a loader.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				// Live streams are queried with StreamInfoTask, whose listener calls back with the
				// stream's info.
				if (trackItem.trackType.isLiveStream()) {
					// A stream URL equal to lastBadHtml skips the request and shows the track info
					// at once with ShoutcastInfo.empty().
					if (isNewBadHtml(trackItem.url)) {
						pendingTrackItem = trackItem;
						StreamInfoTask task = new StreamInfoTask(new Audio586752TrackLoadListener(this, trackItem));
						trackInfoTask = task;
						task.execute(trackItem.url);
						return;
					}
					showTrackInfo(trackItem, ShoutcastInfo.empty());
					return;
				}
				pendingTrackItem = trackItem;
				// The tags come to the track info dialog through Audio586752TrackInfoListener.
				TrackInfoListener listener = new Audio586752TrackInfoListener(this, trackItem);
				// Asset tracks are read through an AssetFileDescriptor; other tracks go to
				// FileInfoTask with their URL.
				if (trackItem.isAsset()) {
					AssetInfoLoader task = new AssetInfoLoader(listener);
					trackInfoTask = task;
					try {
						String fileName = trackItem.url;
						// A recreated screen may not have its list back yet; its tracks lie in its own folder.
						String folder = m_playlist != null ? m_playlist.folder : "Audio586752/playlist_1025535_546104_586752";
						// An asset path is the folder joined to the track's url; for example,
						// folder "f" and url "t.mp3" give "f/t.mp3". A null or empty folder leaves
						// the url as it is.
						if (folder != null && !"".equals(folder)) {
							fileName = folder + "/" + fileName;
						}
						AssetFileDescriptor afd = getAssets().openFd(fileName);
						task.execute(afd);
					} catch (IOException e) {
						// When the asset cannot be opened, the fetch state is cleared and the
						// failure is reported with a posted toast.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (m_handler != null) {
							m_handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(Audio586752.this, R.string.no_track_info_available, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					return;
				}
				// Non-asset, non-stream tracks are read with FileInfoTask, using the same listener
				// as assets.
				FileInfoTask task = new FileInfoTask(listener);
				trackInfoTask = task;
				task.execute(trackItem.url);
			} else {
				if (m_handler != null) {
					m_handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Audio586752.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Managed dialogs are created once and then reused until removeDialog. Id 2 is the track info
	 * alert and id 3 is the progress dialog shown while info loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			// Track info
			LayoutInflater factory = LayoutInflater.from(this);
			// The view is kept in a field because onPrepareDialog and onSaveInstanceState use its
			// child views after the dialog has been built.
			m_trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setView(m_trackInfoView)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        	@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Closing the dialog clears the flag, so a later recreation does not show
						// it again.
						m_showingTrackInfo = false;
					}
				})
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	 				@Override
	 				public void onCancel(DialogInterface dialog) {
	 					m_showingTrackInfo = false;
	 				}
	            })
	            .create();
        case 3:
        	// Get track info
        	ProgressDialog pd = new ProgressDialog(this);
        	pd.setMessage(getString(R.string.getting_track_info));
        	pd.setIndeterminate(true);
        	// Cancelling stops the loader and clears pendingTrackItem. removeDialog discards the
        	// dialog so that the next showDialog(3) builds it again.
        	pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
 				@Override
				public void onCancel(DialogInterface dialog) {
    				if (trackInfoTask != null) {
    					trackInfoTask.cancel(true);
    					trackInfoTask = null;
    	            	pendingTrackItem = null;
    	            	removeDialog(3);
    				}
				}
        	});
        	return pd;
		}
		return super.onCreateDialog(id);
	}
	
	///
	/// Builtin events follows
	///
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * A bgColor of -1 leaves the controls' background alone. The text color is always passed on,
	 * and -1 there makes applyThemeColors fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			m_toolbarColor = bgColor;
			
			// Set the music controls background
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(m_toolbarColor);
			}
		}
		
		applyThemeColors(textColor);
	}

	/**
	 * The keys match the ones onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", m_showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is showing; otherwise
		// the key is left out and onCreate restores 0.
		if (m_showingTrackInfo && m_trackInfoView != null) {
			View v = m_trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				m_tiScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", m_tiScrollY);
			}
		}
		outState.putString("TrackInfoTitle", m_tiTitle);
		outState.putString("TrackInfoAlbum", m_tiAlbum);
		outState.putString("TrackInfoArtist", m_tiArtist);
		outState.putString("TrackInfoYear", m_tiYear);
		outState.putString("TrackInfoShoutcast", m_tiShoutcast);
		outState.putString("TrackInfoDescription", m_tiDescription);
		outState.putBoolean("StartProgressWhenActionReady", m_startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", m_needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", m_playlistExpandable);
		outState.putString("StatusText", m_statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * When the activity comes back to the foreground, an expandable playlist is brought up to date
	 * from the manager's recorded status. EXPANDED expands again, SAVED reloads with a one-day max
	 * age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (m_playlistExpandable) {
			AdManager.onActivityRestart();
			// The status is read from the manager, not from this activity, because the manager's
			// work may have finished while the activity was stopped.
			PlaylistStatus status = Audio586752_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);	// 24 hours
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	///
	/// Builtin services follow
	///
	
	private ServiceConnection m_playerConnection = new ServiceConnection() {
		// The service comes from the ServiceBinder's reference. The UI is refreshed, then this
		// activity's playlist and the service's are reconciled, then any play request queued
		// before binding is carried out.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			m_audioService = (AudioService) b.reference.get();
			m_serviceBound = true;

			// If the player service is bound and playing the track indicated, show it now playing
			refreshPlayerUi();

			// A service that is already paused on this playlist starts the time display blinking,
			// as the Paused broadcast would.
			if (m_audioService != null && isPlayingPlaylist() && m_audioService.getState() == PlaybackState.Paused) {
				if (m_blink != null) {
					m_blink.start();
				}
			}
			
			// If the service holds a non-empty list that isSameAs this one, the activity and
			// adapter adopt the service's instance, so position and state are shared with it.
			if (m_playlist != null && m_audioService != null) {
				Playlist currentPlaylist = m_audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// The service's instance replaces this activity's own copy, so both refer to
					// one object from here on.
					if (m_playlist.isSameAs(currentPlaylist)) {
			    		m_playlist = currentPlaylist;
						m_audioService.trackIndex = 0;
						m_audioService.setPlayAfterLoad(false);
			    		PlaylistAdapter a = (PlaylistAdapter) m_playlistView.getAdapter();
						if (a != null)
			    			a.setPlaylist(currentPlaylist);
					}
				} else {
					// There's no current playlist - the button will play the current one
					m_audioService.setPlaylist(m_playlist);
					// The list is handed over without playing it; the play button or a queued
					// request starts it.
					m_audioService.trackIndex = 0;
					m_audioService.setPlayAfterLoad(false);
				}
				
				// Play a track that was requested before the service was bound
				if (m_autoPlayTrack >= 0) {
					// m_autoPlayTrack takes priority over m_startPlaybackPending, which plays
					// track 0. Both are cleared once one of them has been used.
					playTrack(m_autoPlayTrack);
					m_autoPlayTrack = -1;
					m_startPlaybackPending = false;
				} else if (m_startPlaybackPending) {
					playTrack(0);
					m_startPlaybackPending = false;
				}
			}
			
			// Set the mode buttons
			updateShuffleIcon(getSavedShuffleMode());
			// The icons are drawn from the stored modes now that the service and its playlist are
			// known.
			updateRepeatIcon(getSavedRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			m_serviceBound = false;
		}
	};

	/**
	 * Both cache files are opened before the sync task runs, because the task reads cache items
	 * from the service.
	 */
	private ServiceConnection m_cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			m_cacheService = (AudioCacheService) b.reference.get();
			m_cacheBound = true;

			// Two cache files are opened: one by a shared name and one named for this activity.
			m_cacheService.openSharedCache("audio_cache.dat");
			m_cacheService.openCache("Audio586752_cache.dat");
			// The task reaches the activity through its activity field, which must be set before
			// execute.
			m_cacheSyncTask = new PlaylistCacheSyncTask();
			m_cacheSyncTask.activity = Audio586752.this;
			m_cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			m_cacheBound = false;
			m_cacheLoader = null;
		}
	};
	
	/**
	 * Reacts to the playlist manager's results. LOADED and EXPANDED install the new playlist with
	 * the stored modes and hand it to the service; NOT_LOADED starts an expansion; ERROR for an
	 * expansion stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateCurrentPlayer = false;
			String action = intent.getAction();
			// updateCurrentPlayer is computed against the old m_playlist, before it is replaced.
			// The service is switched only when it had no list or the same list, so playback of
			// another list is not taken over.
			if ("com.mivorio.dev546104.app1025535.Audio586752.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (m_audioService != null) {
					// Make sure the cached playlist is the same one
					Playlist p = m_audioService.getPlaylist();
					// A service that has no list at all also counts as playing this one.
					if (p == null || p.isSameAs(m_playlist)) {
						updateCurrentPlayer = true;
					}
				}

				// Get the modes that we saved, so we don't have to worry about what the load does
				RepeatMode saveRepeatMode = getSavedRepeatMode();
				// The modes are read before the new list is installed, so the stored preferences
				// win over whatever the loaded file contained.
				PlaylistMode saveShuffleMode = getSavedShuffleMode();
				Playlist audioPlaylist = Audio586752_PlaylistManager.getCurrentPlaylist();
				if (audioPlaylist != null) {
					m_playlist = audioPlaylist;
					
					// Restore the modes from shared prefs
					m_playlist.repeatMode = saveRepeatMode;
					m_playlist.playlistMode = saveShuffleMode;
					
					// Set the audio service to the same playlist
					setServicePlaylist(m_playlist);
					
					// Update the UI to show the loaded items
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					
					// The loaded list is saved again right away, with the stored modes applied.
					savePlaylist();

					// m_audioService is non-null here, because updateCurrentPlayer can only be
					// true when it was set above.
					if (updateCurrentPlayer) {
						m_audioService.setPlaylist(m_playlist);
						m_audioService.trackIndex = 0;
					}
					
					refreshPlayerUi();
					if (m_audioService != null && isPlayingPlaylist() && m_audioService.getState() == PlaybackState.Paused) {
	    				if (m_blink != null) {
	    					m_blink.start();
	    				}
					}
				}
			} else if ("com.mivorio.dev546104.app1025535.Audio586752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist if one is not found
				expandPlaylist();
			} else if ("com.mivorio.dev546104.app1025535.Audio586752.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The expansion path installs the list like a load, but does not save it here,
				// because expandPlaylist sent SAVE_AFTER_EXPANDING and the manager saves it
				// itself.
				if (m_audioService != null) {
					// Make sure the cached playlist is the same one
					Playlist p = m_audioService.getPlaylist();
					if (p == null || p.isSameAs(m_playlist)) {
						updateCurrentPlayer = true;
					}
				}

				// Get the modes that we saved, so we don't have to worry about what the load does
				RepeatMode saveRepeatMode = getSavedRepeatMode();
				PlaylistMode saveShuffleMode = getSavedShuffleMode();
				Playlist audioPlaylist = Audio586752_PlaylistManager.getCurrentPlaylist();
				if (audioPlaylist != null) {
					m_playlist = audioPlaylist;
					
					// Restore the modes from shared prefs
					m_playlist.repeatMode = saveRepeatMode;
					m_playlist.playlistMode = saveShuffleMode;
					
					// Set the audio service to the same playlist
					setServicePlaylist(m_playlist);
					
					// Update the UI to show the loaded items
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					
					if (updateCurrentPlayer) {
						m_audioService.setPlaylist(m_playlist);
						m_audioService.trackIndex = 0;
					}
				}

				// The spinner was started by expandPlaylist and is stopped once the expanded list
				// arrives, whether or not a playlist came with it.
				stopRefreshSpin();
			} else if ("com.mivorio.dev546104.app1025535.Audio586752.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev546104.app1025535.Audio586752.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus constant name.
				String status = intent.getStringExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					// Only a failed expansion changes the UI here, because only expansions show
					// the spinner.
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						// Make sure the spinner's off
						stopRefreshSpin();
						break;
					case ERROR_SAVING:
					case ERROR_LOADING:
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the two actions of the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app1025535.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev546104.app1025535.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	
	///
	/// Private methods and helpers follow
	///

	// Save the list position and playback state to the activity preferences
	private void savePlaybackState() {
		// Without a layout manager, which is set in onCreate, there is nothing to save.
		if (m_linearLayoutManager == null) {
			return;
		}
		// The first row that is fully on screen is saved; -1 (no such row) is stored as 0.
		int currentTrack = m_linearLayoutManager.findFirstCompletelyVisibleItemPosition();
		if (currentTrack == -1) {
			currentTrack = 0;
		}
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", currentTrack);
				if (m_playlist != null) {
					editor.putString("playerState", m_playlist.playbackState.name());
					editor.putInt("currentTrack", m_playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before onPause returns.
				editor.commit();
			}
		}
	}

	// Hand the given playlist to the audio service, keeping the current track if the service plays the same list
	private void setServicePlaylist(Playlist playlist) {
		// If the service plays a different list that is not isSameAs the given one, the method
		// returns without touching the service. Otherwise the given list takes over the service's
		// current track and playback state, and is then handed to the service.
		if (m_audioService != null && playlist != null) {
			Playlist ps = m_audioService.getPlaylist();
			// A service without a list simply receives the given list.
			if (ps != null) {
				Playlist.prepare();
				// This branch is skipped when the service already holds m_playlist itself; only
				// the playback state is then copied across.
				if (ps != m_playlist) {
					// A service busy with an unrelated list keeps playing it undisturbed.
					if (!ps.isSameAs(playlist)) {
						return;
					}
					// The service list's current index is kept only if that entry is the item the
					// service is actually playing; otherwise the now-playing item is searched for
					// in the new list.
					int currentIndex = ps.getCurrentIndex();
					// For example, if the service list points at index 3 but is playing the item
					// found at index 5 of the new list, the new list's index becomes 5. A match by
					// item comes first, then a match by URL.
					if (currentIndex == -1 || !AudioItem.areSame(ps.getItem(currentIndex), m_audioService.getCurrentItem())) {
						AudioItem nowPlaying = m_audioService.getCurrentItem();
						if (nowPlaying != null) {
							currentIndex = playlist.indexOf(nowPlaying);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOf(nowPlaying.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's own
					// current index unchanged.
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// The list shows the service's real state, so the rows and savePlaybackState
				// reflect what is playing.
				playlist.playbackState = m_audioService.getState();
			}
			// trackIndex is reset each time the service is given a playlist.
			m_audioService.setPlaylist(playlist);
			m_audioService.trackIndex = 0;
		}
	}

	// Attempt to play the track indicated, if the playlist has an item there
	// The service is initialized with the current playlist
	private void playTrack(int index) {
		// Set the new index, regardless of whether there's an audio item there or not
		if (m_playlist != null)
			m_playlist.setCurrentIndex(index);
		
		// The item is read through the adapter, which shows the same playlist. A position without
		// an item only moves the current index and starts nothing.
		PlaylistAdapter a = (PlaylistAdapter)m_playlistView.getAdapter();
		AudioItem item = a != null ? a.getItem(index) : null;
		// Nothing is sent until the service is connected; onServiceConnected starts queued
		// requests.
		if (item != null && m_audioService != null) {
			m_audioService.setPlaylist(m_playlist);
			m_audioService.trackIndex = 0;	// Reset the seek position
			m_audioService.setPlayAfterLoad(false);
			
			// The PLAY action is sent with an explicit index, so the service starts this row even
			// if its own list was on another track.
			Intent intent = new Intent(m_audioService.getPlayAction(), null, this, m_audioService.getClass());
			intent.putExtra("com.mivorio.dev546104.app1025535.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Make sure the "current playing" status is output to the status text view
			m_trackTitleView = null;
			
			// If the player service isn't bound, then bind it
			if (!m_serviceBound) {
				// The same PLAY intent is used to bind, so the connection callback can pick up the
				// service that was just started.
				m_serviceBinding = true;
				bindService(intent, m_playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (m_currentTimeView == null) {
			m_currentTimeView = findViewById(R.id.time_current);
		}
		if (m_currentTimeView != null) {
			m_currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (m_totalTimeView == null) {
			m_totalTimeView = findViewById(R.id.time_total);
		}
		if (m_totalTimeView != null) {
			m_totalTimeView.setText(text);
		}
	}
	
	/**
	 * Before API 23 the write-settings permission is granted at install time, so only newer
	 * releases need the runtime check.
	 */
	private boolean canWriteSettings() {
		// For marshmallow or later check if we have permission to write settings
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// Sets the track as the given sound once the storage permission is granted, asking for it if needed
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		// The request is recorded first, so that the permission result and the rationale dialog
		// can act on it later.
		m_pendingRequestCode = requestCode;
		m_pendingTrackIndex = trackIndex;
		// Storage permission is needed before the sound can be set. When it is missing, the
		// request ends here and resumes in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the request is explained first.
			// The positive button then asks with m_pendingRequestCode, whose values 1 to 3
			// onRequestPermissionsResult maps back to sound types.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button goes on to the system permission request.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio586752.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, m_pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							m_pendingRequestCode = -1;
							m_pendingTrackIndex = -1;
							break;
						}
					}
				},
				
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						m_pendingRequestCode = -1;
						m_pendingTrackIndex = -1;
					}
				});
				return;
			}

			// The sound type's request code doubles as the permission request code.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// With permission already granted, the sound is set at once and the pending fields are
		// cleared.
		switch (requestCode) {
		case 1:
			setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		m_pendingRequestCode = -1;
		m_pendingTrackIndex = -1;
	}
	
	/**
	 * The request is recorded, then the user is offered the system screen where the app is given
	 * write-settings access. onActivityResult resumes the request, and declining clears it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		m_pendingRequestCode = requestCode;
		m_pendingTrackIndex = index;
	    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					// The package: URI opens the settings page for this app; request code 50 is
					// matched in onActivityResult.
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev546104.app1025535"));
					startActivityForResult(intent, 50);
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					m_pendingRequestCode = -1;
					m_pendingTrackIndex = -1;
					break;
				}
			}
		},
		
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				m_pendingRequestCode = -1;
				m_pendingTrackIndex = -1;
			}
		});
	}
	
	
	/**
	 * Both buttons share one listener, which tells them apart by its which argument. Dismissing
	 * with back goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String text, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	
	/**
	 * The new mode is applied to the service, the activity's playlist, the icon and the player
	 * preferences. Menu callers pass null text, so no toast appears for them; the indicator button
	 * passes a message.
	 */
	private void setRepeatMode(RepeatMode mode, String displayText) {
		if (m_audioService != null) {
			m_audioService.setRepeatMode(mode);
		}
		if (m_playlist != null) {
			m_playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// null or empty text suppresses the toast.
		if (displayText != null && displayText.length() > 0) {
			showToast(displayText);
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with the primary
	 * color, and OFF with the secondary one.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
        	int color;
        	switch (mode) {
        	case OFF:
        		iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		color = m_secondaryColor;
        		break;
        	// Only this mode changes the drawable shape; the other modes use the plain repeat
        	// icon.
        	case ONE_TRACK:
        		iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        		color = m_primaryColor;
        		break;
        	case ALL_TRACKS:
        		iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
        		color = m_primaryColor;
        		break;
        	default:
        		iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	iv.setColorFilter(m_secondaryColor, PorterDuff.Mode.SRC_IN);
        		return;
        	}
        	iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
	}
	
	/**
	 * The stored name is turned back into the enum, with OFF as the default when nothing is
	 * stored.
	 */
	private RepeatMode getSavedRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			String modeString = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeString);
		}
		// The fallback chain (playlist, then service, then OFF) is used only when no preferences
		// object is returned.
		if (mode == null) {
			if (m_playlist != null) {
				mode = m_playlist.repeatMode;
			} else if (m_audioService != null) {
				mode = m_audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * The mode is applied to the activity's playlist and to the service's playlist, then to the
	 * icon and the preferences under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(PlaylistMode mode, String displayText) {
		if (m_playlist != null) {
			m_playlist.playlistMode = mode;
			
			if (mode == PlaylistMode.SHUFFLE) {
				m_playlist.shuffle();
			}
		}
		Playlist ps = m_audioService != null ? m_audioService.getPlaylist() : null;
		if (ps != null) {
			ps.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				// The service's list is shuffled only when it does not have the same tracks as the
				// activity's list (or there is none), so a list already shuffled above is not
				// shuffled a second time.
				if ((m_playlist != null ? !ps.hasSameTracks(m_playlist) : true)) {
					ps.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (displayText != null && displayText.length() > 0) {
			showToast(displayText);
		}
	}
	
	/**
	 * SHUFFLE keeps the drawable already set and only changes its tint to the primary color.
	 */
	private void updateShuffleIcon(PlaylistMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
        	int color;
        	switch (mode) {
        	case SEQUENTIAL:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		color = m_secondaryColor;
        		break;
        	// Shuffle on is shown by color alone.
        	case SHUFFLE:
        		color = m_primaryColor;
        		break;
        	default:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	indicator.setColorFilter(m_secondaryColor, PorterDuff.Mode.SRC_IN);
            	return;
        	}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
	}
	
	/**
	 * The stored name is turned back into the enum, defaulting to SEQUENTIAL. The fallback to the
	 * playlist or service applies only when no preferences object is returned.
	 */
	private PlaylistMode getSavedShuffleMode() {
		PlaylistMode mode = null;
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			String modeString = settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
			mode = PlaylistMode.valueOf(modeString);
		}
		if (mode == null) {
			if (m_playlist != null) {
				mode = m_playlist.playlistMode;
			} else if (m_audioService != null) {
				mode = m_audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			// One Toast is created lazily and then reused, so rapid mode changes replace its text
			// instead of stacking several toasts.
			if (m_toast == null) {
				m_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (m_toast != null) {
				m_toast.setText(toastText);
				m_toast.show();
			}
		}
	}

	// Set the track as a ringtone, notification or alarm sound
	private void setAsSound(int index, int type) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED. Without mounted external storage
		// the sound cannot be set, and the user is told which sound type failed.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (m_playlist != null) {
			AudioItem item = m_playlist.isValidIndex(index) ? m_playlist.getItem(index) : null;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				}
				// A device with no phone type cannot take a ringtone; notification and alarm
				// sounds are still allowed.
				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The ringtone service receives the item, the playlist folder (used for asset
				// tracks) and the RingtoneManager type. It answers with the RINGTONE_SET or ERROR
				// broadcast.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev546104.app1025535.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev546104.app1025535.SetRingtoneService.AUDIO_FOLDER", m_playlist.folder);
				intent.putExtra("com.mivorio.dev546104.app1025535.SetRingtoneService.RINGTONE_TYPE", type);
		        startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	// Get the settings file that holds the player modes
	private SharedPreferences getPlayerPreferences() {
		// The file name is fixed rather than derived from this class, so any code opening the same
		// name reads and writes the same modes.
		String id = "com.mivorio.dev546104.app1025535.AudioActivity";
		return getSharedPreferences(id, MODE_PRIVATE);
	}
	
	/**
	 * True when the service's playlist isSameAs this activity's, whatever the play state. Many
	 * methods use it as the check that the service is working on this list.
	 */
	private boolean isPlayingPlaylist() {
		return (m_audioService != null && m_playlist != null && m_playlist.isSameAs(m_audioService.getPlaylist()));
	}
	
	/**
	 * Only the three RingtoneManager types have labels; setAsSound is only called with those.
	 */
	private String getSoundTypeLabel(int type) {
		int typeString = 0;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeString = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeString = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeString = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeString);
	}

	private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service, so the ringtone entry stays
        // offered.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE); 
	}

	/**
	 * The pause button shows only when the argument is true and the service is on this list;
	 * otherwise the play button shows. Callers pass isPlaying(), or true while preparing.
	 */
	private void updatePlayPauseButtons(boolean buffering) {
		boolean playingAudio = buffering && isPlayingPlaylist();
		if (m_playButton == null)
			m_playButton = findViewById(R.id.play);
		if (m_playButton != null) {
			if (playingAudio)
				m_playButton.setVisibility(View.GONE);
			else
				m_playButton.setVisibility(View.VISIBLE);
		}
		if (m_pauseButton == null)
			m_pauseButton = findViewById(R.id.pause);
		if (m_pauseButton != null) {
			if (playingAudio)
				m_pauseButton.setVisibility(View.VISIBLE);
			else
				m_pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The text is also kept in m_statusText, which is saved with the instance state and compared
	 * against no_track by the receivers.
	 */
	private void setTrackTitle(String title) {
		m_statusText = title;
		if (m_trackTitleView == null) {
			m_trackTitleView = findViewById(R.id.track_title);
		}
		if (m_trackTitleView != null) {
			m_trackTitleView.setText(title);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	// Starts the refresh spinner, or sets a flag to do it when the action is ready
	private void startRefreshSpin() {
		// Without the menu item the request is kept in m_startProgressWhenActionReady, which
		// onCreateOptionsMenu and the saved instance state honour.
		if (m_refreshMenuItem != null) {
			MenuItemCompat.setActionView(m_refreshMenuItem, R.layout.refresh_progress);
			m_startProgressWhenActionReady = false;
		} else {
			m_startProgressWhenActionReady = true;
		}
	}
	
	// Forces the refresh spinner off
	private void stopRefreshSpin() {
		// The flag is cleared as well, so a menu created later does not start the spinner again.
		if (m_refreshMenuItem != null) {
			MenuItemCompat.setActionView(m_refreshMenuItem, null);
		}
		m_startProgressWhenActionReady = false;
	}
	
	// Expand the playlist from the track resources
	// Implicit call to startRefreshSpin();
	private void expandPlaylist() {
		// The application context is used for the intent, so the request does not refer to this
		// activity once it has been sent.
		Intent intent = new Intent("com.mivorio.dev546104.app1025535.Audio586752.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio586752_PlaylistManager.class);
		
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.folder = "Audio586752/playlist_1025535_546104_586752";
		expander.expansionMode = ExpansionMode.AUTOMATIC;
		expander.playlistMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.playlistId = getClass().getName();
		// The manager receives an empty playlist carrying the folder, modes and id, and fills it
		// from the resource array ids passed in the intent.
		Audio586752_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILES_RES_ID", R.array.Audio586752_track_files);
		intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio586752_track_titles);
		intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio586752_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio586752_track_types);
		intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.FILENAME", "Audio586752_playlist.json");
		// The manager saves the expanded list itself, which is why the EXPANDED handler does not
		// call savePlaylist.
		intent.putExtra("com.mivorio.dev546104.app1025535.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshSpin();
	}
	
	/**
	 * The seek bar is looked up again on each call. With the service on this list, the bar, times,
	 * title and buttons follow the service; otherwise the bar is disabled and the idle state is
	 * shown.
	 */
	private void refreshPlayerUi() {
		m_seekbar = findViewById(R.id.seekbar);
		if (m_seekbar != null) {
			// isPlayingPlaylist gives the same result with or without the explicit null check in
			// front of it.
			if (m_audioService != null && isPlayingPlaylist()) {
				m_seekbar.setEnabled(true);
				boolean gotMax = m_audioService.isPrepared();
				if (gotMax) {
					m_seekbar.setMax(m_audioService.getDuration());
					
					// The service's text replaces the title only when no title view is cached yet,
					// no status was set, or the status is the no_track placeholder, so a title set
					// by a broadcast is not overwritten.
					if (m_trackTitleView == null || m_statusText == null || m_statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(m_audioService.getNowPlayingText());
					}
					int seekPosition = m_audioService.getPosition();
					// A position of -1 from the service is shown as 0:00.
					if (seekPosition != -1) {
						m_seekbar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					} else {
						m_seekbar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = m_audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");
					// Each call while the service is playing schedules progressUpdater once, and
					// it then reschedules itself every 1000 ms while playback lasts.
					if (m_audioService.isPlaying()) {
						m_seekbar.postDelayed(progressUpdater, 1000);
					}
				} else {
					m_seekbar.setProgress(0);
				}
				m_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the service; progress set in code reaches this
						// callback with fromUser false and is ignored.
						if (fromUser && m_audioService != null) {
							if (isPlayingPlaylist()) {
								m_audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(m_audioService.isPlaying());
			} else {
				// The rows are redrawn too, so they no longer mark a playing track.
				m_seekbar.setEnabled(false);
				m_seekbar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter a = m_playlistView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The time view is forced visible, so blinking never leaves it hidden.
	 */
	private void stopBlinking() {
		if (m_blink != null && m_currentTimeView != null) {
			m_blink.stop();
			m_currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	// Toggles the current time view on and off
    private Blinker m_blink = new Blinker(new Runnable() {
    	// Each run flips the current time view between visible and invisible, which makes the time
    	// blink while playback is paused.
    	@Override
		public void run() {
			if (m_currentTimeView != null) {
				int newVisibility = m_blinkOn ? View.VISIBLE : View.INVISIBLE;
				m_currentTimeView.setVisibility(newVisibility);
				m_blinkOn = !m_blinkOn;
			}
		}
    });
	
	// Updates the seekbar progress; reschedules itself while playing
	private Runnable progressUpdater = new Runnable() {
		// Keeps the bar and the time text in step with the service, and posts itself again after
		// 1000 ms only while the service is still playing.
		@Override
		public void run() {
			if (m_audioService != null) {
				if (m_seekbar != null) {
					int seekPosition = m_audioService.getPosition();
					if (seekPosition != -1) {
						m_seekbar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					} else {
						m_seekbar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					
					// Update again, but only if we're playing
					if (m_audioService.isPlaying()) {
						m_seekbar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". A remote item
	 * adds a space and its URI, and an item without a title uses its URI. A non-empty result is
	 * wrapped in the listening_to string; an empty one stays empty, so that the caller uses the
	 * app name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// A null item gives an empty string, so the callers fall back to the app name.
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean gotArtist = artist != null && artist.length() > 0;
				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotYear = year != null && year.length() > 0;
				// The parts present are joined with ", " in the order artist, album, year; for
				// example, album "B" and year "2001" alone give "Song (B, 2001)".
				if (gotArtist || gotAlbum || gotYear) {
					title += " (";
					if (gotArtist) {
						title += artist;
						if (gotAlbum) {
							title += ", " + album;
						}
						if (gotYear) {
							title += ", " + year;
						}
					} else if (gotAlbum) {
						title += album;
						if (gotYear) {
							title += ", " + year;
						}
					} else if (gotYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					// Add the stream source after the description
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
			} else {
				// A titleless item shows its URL, or nothing if the URL is empty too.
				title = "";
				if (item.url != null && item.url.length() > 0) {
					title = item.url;
				}
			}
			nowPlaying = title;
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio586752_activity_title);
	}
	
	/**
	 * Decided by the shared static ThemeChecker with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentCheck.check(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// True if the URI is not null and differs from the last bad one
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	// True if the cache service is bound and the named cache file exists
	private boolean cachedFileExists(String fileName) {
		// The path comes from the cache service, so the check is false while the service is
		// unbound.
		return m_cacheService != null && fileName != null && fileName.length() > 0
				&& new File(m_cacheService.getCacheFilePath(fileName)).exists();
	}
	
	/**
	 * Called with the loaded info for an item. The fetch fields are cleared at once, and the
	 * dialog work is posted to the handler so that it runs on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (m_handler != null) {
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not only dismissed, so the next info request
					// builds a fresh one.
					removeDialog(3);
					// A null info, or the shared empty instance (compared by identity), gives a
					// plain title and no stream section.
					if (info != null && info != ShoutcastInfo.empty()) {
						String sep = System.getProperty("line.separator");
						// A non-empty song title is added below the item's title after a blank
						// line; for example, "Radio" with song "Tune" becomes "Radio", a blank
						// line, then "Tune".
						m_tiTitle = info.getSongTitle().length() > 0 ? (item.title + sep + sep + info.getSongTitle()) : item.title;
						// The stream section lists, one per line: online status (online when
						// status is non-zero), current and unique listeners, peak listeners,
						// maximum listeners and bitrate.
						m_tiShoutcast =
								getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
								getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						m_tiTitle = item.title;
						m_tiShoutcast = "";
					}
					// These fields are emptied so that dialog 2 hides their rows.
					m_tiArtist = "";
					m_tiAlbum = "";
					m_tiYear = "";
					m_tiDescription = item.description;
					m_tiScrollY = 0;
					m_showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}
		
	///
	/// Overrides of base class for ad placement
	///

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
	}
	
	
	///
	/// Nested classes follow
	///
	
	final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute. doInBackground reads the activity's playlist and service
		 * fields from the background thread.
		 */
		Audio586752 activity;
		
		/**
		 * Brings each cached item's record in line with the files on disk and with the service's
		 * playback. It returns true when any record was changed, so that onPostExecute redraws the
		 * rows.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean cacheDataChanged = false;
			if (activity.m_playlist != null && activity.m_cacheService != null) {
				boolean isCachingEnabled = CachePrefs.isCacheEnabled();
				boolean isQueuingEnabled = CachePrefs.isDownloadEnabled();
				
				// If we have an audio service, then try to get the current track so we can set the correct resume or playing status
				if (activity.m_audioService != null) {
					// When the service is not on this list, current is the empty item, so every
					// item recorded as playing or streaming is set to STOPPED below.
					boolean isStreaming = activity.m_playlist.isSameAs(activity.m_audioService.getPlaylist());
					AudioItem current = isStreaming ? activity.m_audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.m_playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem item = activity.m_playlist.getItem(index);
						if (item != null) {
							String fromUri = item.url;
							boolean isCurrent = item.isSameAs(current);

							// Only items that the cache service knows are checked against disk;
							// unknown items are left alone.
							if (activity.m_cacheService.contains(fromUri)) {
								CacheItem cacheItem = activity.m_cacheService.getItem(fromUri);

								// If a file is cached, make sure the file exists
								if (cacheItem.cached) {
									// With caching disabled, exists is false, so every cached
									// record is marked as not downloaded.
									boolean exists = isCachingEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (!exists) {
										// It shouldn't be cached if the file doesn't exist
										activity.m_cacheService.setDownloaded(fromUri, false);
										cacheDataChanged = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {

									// Make sure the downloaded file is still there, or mark it not cached
									boolean exists = isCachingEnabled && activity.cachedFileExists(cacheItem.fileName);
									// A DOWNLOADED record whose file exists is marked as cached;
									// one whose file is gone returns to NONE. Either way the rows
									// need a redraw.
									if (exists) {
										activity.m_cacheService.setDownloaded(fromUri, true);
									} else {
										activity.m_cacheService.setStatus(fromUri, CacheState.NONE);
									}
									cacheDataChanged = true;
								}

								// The state is read from the cache item fetched before the updates
								// above.
								CacheState state = cacheItem.state;
								// A QUEUED item with queuing enabled is downloaded again; every
								// other state goes through the stale playing check.
								if (!isQueuingEnabled || state != CacheState.QUEUED) {

									// If it's set as playing or streaming but it's not the current item, then set it to STOPPED
									boolean isPlaying = state == CacheState.PLAYING;
									boolean isStreamingNow = state == CacheState.STREAMING;
									if (isPlaying || isStreamingNow) {
										// A record left as PLAYING or STREAMING that is not the
										// service's current item on this list is reset to STOPPED.
										if (!isStreaming || !isCurrent) {
											activity.m_cacheService.setStatus(fromUri, CacheState.STOPPED);
											cacheDataChanged = true;
										}
									}
								} else if (item.isCacheable() && !item.trackType.isLiveStream()) {
									// The queued download is requested again, so it is resumed
									// after the screen opens.
									activity.m_cacheService.download(item.url);
								}
							}

							// If the item is the current one, set its state by the playback state
							if (isStreaming && isCurrent) {
								// The current item's record follows the service: STREAMING or
								// PLAYING while playing, depending on isStreaming, or PAUSED.
								if (activity.m_audioService.isPlaying()) {
									if (activity.m_audioService.isStreaming()) {
										activity.m_cacheService.setStatus(fromUri, CacheState.STREAMING);
									} else {
										activity.m_cacheService.setStatus(fromUri, CacheState.PLAYING);
									}
								} else if (activity.m_audioService.isPaused()) {
									activity.m_cacheService.setStatus(fromUri, CacheState.PAUSED);
								} else {
									// Other service states leave the record and the change flag as
									// they are.
									continue;
								}
								cacheDataChanged = true;
							}
						}
					}
				} else {
					// Without a service, only the file checks run; no playback states are changed.
					int count = activity.m_playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem item = activity.m_playlist.getItem(index);
						if (item != null) {
							String fromUri = item.url;

							if (activity.m_cacheService.contains(fromUri)) {
								CacheItem cacheItem = activity.m_cacheService.getItem(fromUri);

								// If a file is cached, make sure the file exists
								if (cacheItem.cached) {
									boolean exists = isCachingEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (!exists) {
										// It shouldn't be cached if the file doesn't exist
										activity.m_cacheService.setDownloaded(fromUri, false);
										cacheDataChanged = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {

									// Make sure the downloaded file is still there, or mark it not cached
									boolean exists = isCachingEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (exists) {
										activity.m_cacheService.setDownloaded(fromUri, true);
									} else {
										activity.m_cacheService.setStatus(fromUri, CacheState.NONE);
									}
									cacheDataChanged = true;
								}
							}
						}
					}
				}
			}
			
			return cacheDataChanged;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Cancelled tasks and runs without changes do not redraw.
			if (!isCancelled() && result && activity.m_playlistView != null) {
				RecyclerView.Adapter a = activity.m_playlistView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}
	
	/**
	 * Updates the player bar from the service's broadcasts. Only broadcasts that arrive while the
	 * service is on this list are shown.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String action = intent.getAction();

			// We only show UI for the playlist being played
			if (!isPlayingPlaylist()) {
				// Broadcasts about another playlist are dropped, so this screen shows nothing for
				// tracks it does not list.
				return;
			}

			// The state extra holds a PlaybackState constant name, and each state sets buttons,
			// blinking and the title. After any state change the rows are redrawn.
			if ("com.mivorio.dev546104.app1025535.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.mivorio.dev546104.app1025535.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app1025535.extra.PLAYER_TYPE", 0);

				PlaybackState state = PlaybackState.valueOf(stateValue);
				switch (state) {
				// The title is emptied rather than set to no_track, unless it already shows
				// no_track.
				case Stopped:
					// Always set the seek bar to 0, no matter what it is
					if (m_seekbar == null) {
						m_seekbar = findViewById(R.id.seekbar);
					}
					if (m_seekbar != null) {
						m_seekbar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					
					updatePlayPauseButtons(false);
					
					// Stop blinking the time
					stopBlinking();

					if (m_statusText != null && !m_statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// The pause button shows during preparing, so the user can interrupt a slow start.
				case Preparing:
					if (m_audioService != null) {
						setTrackTitle(m_audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (m_seekbar != null)
						m_seekbar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				// refreshPlayerUi restarts the progress updater and reads the duration, which is
				// now known.
				case Playing:
					// Update buttons and title
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// The play button shows again and the time starts blinking to mark the pause.
				case Paused:
					updatePlayPauseButtons(false);
					
    				// Start flashing the time
    				if (m_blink != null) {
    					m_blink.start();
    				}
					break;
				default:
					// Keep the same state display
					break;
				}
				// The rows are redrawn so that their play state follows the service.
				RecyclerView.Adapter a = m_playlistView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev546104.app1025535.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are ignored until refreshPlayerUi has looked up the seek bar.
				if (m_seekbar == null) {
					return;
				}
				int position = intent.getIntExtra("com.mivorio.dev546104.app1025535.extra.SEEK_POSITION", 0);
				m_seekbar.setProgress(position);
				
				// Update the current seek time
				String positionText = TimeFormat.format(position);
				setCurrentTimeText(positionText);
			} else if ("com.mivorio.dev546104.app1025535.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev546104.app1025535.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped, a new text blanks
				// the title instead, unless it already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (m_audioService != null && m_audioService.getState() == PlaybackState.Stopped && m_statusText != null && !m_statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev546104.app1025535.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev546104.app1025535.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the title; a missing message leaves the
				// title as it is.
				String text = intent.getStringExtra("com.mivorio.dev546104.app1025535.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}
}
