/*
 * Shows a list of audio tracks, drives playback through a bound AudioService, and keeps the
 * on-screen controls in step with the service. Tracks come either straight from resource arrays
 * or, when the arrays need expanding, from a separate playlist manager service; that service is
 * asked to LOAD, EXPAND or SAVE, the playlist object is handed over through its static
 * setCurrentPlaylist and getCurrentPlaylist slot, and the results come back as broadcasts. The
 * activity and the service share one playlist, which is reconciled by id whenever either side
 * changes it. Shuffle and repeat modes persist in shared preferences and are reapplied to every
 * new playlist. The activity binds and registers its receivers in onStart and releases them in
 * onStop, so service and broadcast state exists only between those two calls. Long-press menus set
 * ringtones through a chain of permission prompts, share text, show track info dialogs and manage
 * cached downloads.
 */
package com.Selbetor.Selbetor;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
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

import com.Selbetor.Selbetor.AudioService.PlaybackState;
import com.Selbetor.Selbetor.CacheItem.CacheState;
import com.Selbetor.Selbetor.Playlist.AdvanceSource;
import com.Selbetor.Selbetor.Playlist.PlaylistBuilder;
import com.Selbetor.Selbetor.Playlist.PlaylistOrder;
import com.Selbetor.Selbetor.Playlist.PlaylistSource;
import com.Selbetor.Selbetor.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio248448 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Dialog ids for showDialog and removeDialog. They are matched only in onCreateDialog and
   * onPrepareDialog, so the value 2 shared with a permission request code below causes no clash.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * These request codes also name the ringtone kind. handleRingtoneRequest stores one in
   * pendingPermissionRequest and passes it to requestPermissions as the request code, and both
   * that method and onRequestPermissionsResult map it back to a RingtoneManager type.
   */
  private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
  private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
  private static final int REQUEST_PERMISSION_SET_ALARM = 3;
  /**
   * Request code for the system write-settings screen. When the screen returns, onActivityResult
   * checks the grant again and continues the pending ringtone request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  private static boolean defaultFlag = true;
  /**
   * Static, so one checker serves every instance of the activity. isParentReachable queries it
   * with the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
   * onSaveInstanceState can store it and onCreate can put it back. The Stopped and
   * NOW_PLAYING_TEXT handlers compare it with the no_track string.
   */
  private String statusText;
  private int toolbarColor;
  /**
   * A value of -1 means the label resource has not been looked up yet. onCreate fills it once, and
   * both share paths use it for the fallback text.
   */
  int appLabelId = -1;
  /**
   * These two fields hold the request code and the playlist index of a ringtone action while a
   * permission dialog or the settings screen is open. A value of -1 in either means nothing is
   * pending, and each handler that finishes or declines the action resets both.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionResult = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * showToast reuses this single Toast and changes its text, so a new shuffle or repeat message
   * replaces the one on screen.
   */
  private Toast toast = null;
  /**
   * These starting colors apply until applyThemeColors runs. The highlight color marks active
   * controls and the inactive color marks the shuffle and repeat indicators when they are off.
   */
  private int highlightColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * serviceBound turns true only in onServiceConnected. serviceStartRequested turns true as soon
   * as bindService is called, so onStart does not bind twice. onStop unbinds when either flag is
   * set and then clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceStartRequested = false;
  /**
   * These flags gate the same entries in two places: onCreateItemContextMenu adds an entry only
   * when its flag is on, and onContextItemSelected acts on it only under the same flag.
   * shareActionEnabled instead decides whether the toolbar share item is kept.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * The activity's own playlist. onServiceConnected can replace it with the service's object when
   * both have the same id, and the manager receiver replaces it with a freshly loaded or expanded
   * list.
   */
  private Playlist playlist;
  /**
   * Background cache reconciliation. onStop cancels the task and drops the reference.
   */
  private PlaylistCacheSyncTask cacheUpdateTask;
  private CacheSession audioCacheHandle;
  private boolean cacheServiceBound;
  /**
   * Blink phase for the current-time text. The blinkTimer runnable reads it and flips it on each
   * tick.
   */
  private boolean blinkVisible = false;
  /**
   * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its scroll
   * position.
   */
  private View trackInfoView;
  /**
   * The scroll offset and the texts below fill the track info dialog. All of them go into the
   * saved bundle, so the dialog can be refilled after the activity is recreated.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. If it is still set when state is saved, onCreate
   * restores it and loads the playlist with a max age of 0.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * The fetch in progress. Cancelling the progress dialog or destroying the activity cancels it,
   * and showTrackInfo clears the reference when results arrive.
   */
  Fetcher trackInfoTask;
  /**
   * Uri of a stream whose status page is not fetched again. differsFromLastHtml compares against
   * it, and the bundle stores it under the LastBad7Html key.
   */
  volatile String lastBadHtml;
  /**
   * True when Playlist.isExpandable reports that the resource arrays need expanding. Only then is
   * the playlist loaded or expanded through the manager, saved in onStop and refreshed in
   * onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next adapter setup or service connection may start track 0, and each of them
   * clears the flag. onCreate resets it to false.
   */
  private boolean playlistRefreshPending;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Toolbar item whose expanded action view shows refresh progress. It is null before the menu
   * exists and when onCreateOptionsMenu removes the refresh item.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a request to show progress that arrived before the menu existed. onCreateOptionsMenu
   * replays it, and the flag survives recreation through the bundle.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu. It is set when the playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is up. Its OK button and its cancel listener clear the flag.
   * onSaveInstanceState uses it to decide whether to record the scroll offset, and onCreate uses
   * it to force a max age of 0.
   */
  boolean showingTrackInfo;
  /**
   * Built on the thread that constructs the activity, which is the main thread. Runnables posted
   * here from fetch callbacks therefore touch views on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display, recorded in onCreate.
   */
  private int displayRotation = -1;
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int tabColor, int iconColor) {
    // A tab color of -1 means the swatch gave none, and the controls keep their layout background.
    // The icon color is passed on unchanged, and applyThemeColors treats -1 as "use the toolbar
    // theme".
    if (tabColor != -1) {
      toolbarColor = tabColor;
      LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(iconColor);
  }

  /**
   * Turns a RingtoneManager type into the localized name shown in setRingtone's error toasts. Any
   * other value throws, so callers pass only the three types handled here.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    switch (ringtoneType) {
    case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
    default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }

  private static String getEventName() {
    // "Audio".toLowerCase() gives "audio", so the result is always "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Sends EXPAND to the playlist manager with the resource array ids. The new playlist, carrying
   * the stored shuffle and repeat modes, is handed over through the static setCurrentPlaylist slot.
   * The result returns as PLAYLIST_EXPANDED or an ERROR broadcast. The cache key and file name
   * must match those used in onCreate, loadPlaylist and savePlaylist.
   */
  private void expandPlaylist() {
    Intent serviceIntent = new Intent("com.Selbetor.Selbetor.Audio248448.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio248448_PlaylistManager.class);
    // No fromResources call is made here. The track data travels as resource ids in the intent
    // extras below.
    PlaylistBuilder builder = new PlaylistBuilder(this);
    builder.cacheId = "Audio248448/playlist_728356_591227_248448";
    builder.source = PlaylistSource.AUTOMATIC;
    builder.order = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.ownerClassName = this.getClass().getName();
    Playlist newPlaylist = builder.build();
    // The slot must hold the new playlist before startService sends EXPAND, because the result is
    // read back from the same slot in the PLAYLIST_EXPANDED handler.
    Audio248448_PlaylistManager.setCurrentPlaylist(newPlaylist);
    serviceIntent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248448_track_files);
    serviceIntent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248448_track_titles);
    serviceIntent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248448_track_descriptions);
    serviceIntent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248448_track_types);
    serviceIntent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", "Audio248448_playlist.json");
    serviceIntent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(serviceIntent);
    // Progress stays visible until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
    // hides it.
    showRefreshAction();
  }

  private void setupRecyclerAdapter() {
    RecyclerView recyclerView = this.recyclerView;
    if (recyclerView != null) {
      PlaylistAdapter adapter = null;
      // The first call creates the adapter with this activity as its click and context-menu
      // listener. Later calls keep that adapter and only swap in the current playlist.
      if (recyclerView.getAdapter() == null) {
        adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio248448);
        recyclerView.setAdapter(adapter);
      }
      else {
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }

      }

      // Restores the scroll position that savePlaylistState wrote under listIndex. It defaults to
      // row 0 when nothing was saved.
      SharedPreferences p = getPreferences(MODE_PRIVATE);
      if (p != null) {
        int listIndex = p.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // A pending refresh starts track 0 when the service is stopped, or when it is paused on a
      // different playlist. A service paused on this same playlist is left alone so it can resume.
      // The flag is cleared whether or not playback starts.
      if (playlistRefreshPending && playlist != null && audioService != null) {
        boolean alreadyPlaying = playlist.hasSameId(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
          playTrackAt(0);
        }

        playlistRefreshPending = false;
      }
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  private boolean isPlayingCurrentPlaylist() {
    // Playlists are compared by id, not by object identity. The result is false while the service
    // is unbound or no playlist exists.
    return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
  }

  @TargetApi(23)
  private boolean canWriteSettings() {
    // From API 23, writing system settings needs the user's separate grant, which
    // Settings.System.canWrite reports. Older versions grant it with the manifest, so the method
    // returns true.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    else {
      return true;
    }
  }

  private boolean hasCellularPhone() {
    // A null TelephonyManager counts as a phone. Only a device that reports PHONE_TYPE_NONE
    // returns false, and that hides the ringtone menu entry and makes setRingtone refuse the
    // ringtone type.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expanding the refresh item's action view shows the progress indicator. If the menu has not
   * been built yet, the request is stored in startProgressWhenReady and onCreateOptionsMenu
   * replays it.
   */
  private void showRefreshAction() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }

  }

  private void hideRefreshAction() {
    // The deferred flag is cleared even when no menu item exists, so a menu built later does not
    // bring the progress back.
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    startProgressWhenReady = false;
  }

  /**
   * The ringtoneType argument is one of the REQUEST_PERMISSION_* codes, not a RingtoneManager
   * type. Both arguments are stored first so any later callback can finish the job. If storage
   * permission is already held, the ringtone is set at once. If not, the user either sees a
   * rationale dialog whose OK requests the permission, or the permission is requested directly;
   * the answer arrives in onRequestPermissionsResult.
   */
  private void handleRingtoneRequest(int ringtoneType, int itemIndex) {
    pendingPermissionRequest = ringtoneType;
    pendingPermissionResult = itemIndex;
    boolean alreadyHavePermission = true;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      alreadyHavePermission = false;
    }

    if (!alreadyHavePermission) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // The stored pendingPermissionRequest becomes the request code, so
              // onRequestPermissionsResult can tell which ringtone type was asked for.
              ActivityCompat.requestPermissions(Audio248448.this,
                  new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  pendingPermissionRequest);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionRequest = -1;
              pendingPermissionResult = -1;
              break;
            }

          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
          }
        });
      }
      else {
        // The request code equals the ringtone code, and pendingPermissionResult keeps the item
        // index until onRequestPermissionsResult reads it.
        ActivityCompat.requestPermissions(this,
            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
      }
    }
    else {
      // Maps the request code to a RingtoneManager type. A code outside 1 to 3 sets nothing but
      // still clears the pending pair.
      switch (ringtoneType) {
      case REQUEST_PERMISSION_SET_RINGTONE:
        setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case REQUEST_PERMISSION_SET_NOTIFICATION:
        setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case REQUEST_PERMISSION_SET_ALARM:
        setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
        break;

      }

      pendingPermissionRequest = -1;
      pendingPermissionResult = -1;
    }
  }

  /**
   * Keeps the pending pair while the user visits the system settings screen. The screen is
   * launched with REQUEST_WRITE_SETTINGS, and on return onActivityResult checks the grant and, if
   * given, continues with handleRingtoneRequest, which then asks for storage permission.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
    pendingPermissionRequest = ringtoneType;
    pendingPermissionResult = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // A "package:" uri opens the write-settings page for this app's own package rather than
          // the general list.
          intent.setData(Uri.parse("package:com.Selbetor.Selbetor"));
          Audio248448.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingPermissionRequest = -1;
          pendingPermissionResult = -1;
          break;
        }

      }
    },
    new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
      }
    });

  }

  /**
   * Builds the share text. For example, title "Song", artist "A", no album and year "1999" give
   * "Song (A, 1999)". The uri is appended after a space when the item shows it. Without a title,
   * the uri alone is used. A non-empty result is wrapped in listening_to; else it is empty.
   */
  private String buildNowPlayingText(AudioItem item) {
    String itemTitle = "";
    if (item != null) {
      itemTitle = item.title;
      if (itemTitle != null && itemTitle.length() > 0) {
        String artist = item.performer;
        // The album text is read from the item's composer field, and the year string is used
        // exactly as stored.
        String album = item.composer;
        String yearString = item.year;
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveYear = (yearString != null && yearString.length() > 0);
        if (haveArtist || haveAlbum || haveYear) {
          itemTitle += " (";
          if (haveArtist) {
            itemTitle += artist;
            if (haveAlbum) {
              itemTitle += ", " + album;
            }

            if (haveYear) {
              itemTitle += ", " + yearString;
            }
          }
          else if (haveAlbum) {
            // With no artist, the album leads. For example, title "Song", album "B" and year
            // "1999" give "Song (B, 1999)".
            itemTitle += album;
            if (haveYear) {
              itemTitle += ", " + yearString;
            }
          }
          else if (haveYear) {
            itemTitle += yearString;
          }

          itemTitle += ")";
        }

        // The uri is appended only for url items. For example, "Song (A)" for a url item becomes
        // "Song (A) " followed by the uri.
        if (item.isUrl()) {
          if (itemTitle.length() > 0) {
            itemTitle += " ";
          }

          itemTitle += item.uri;
        }
      }
      else if (item.uri != null && item.uri.length() > 0) {
        itemTitle = item.uri;
      }
      else {
        itemTitle = "";
      }

    }

    // A null item leaves the text empty, so the caller gets "" and substitutes the app label.
    return itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
  }

  private void showToast(String text) {
    // Null or empty text shows nothing. The Toast is created on first use and then kept.
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(text);
        toast.show();
      }

    }

  }

  private void applyThemeColors(int iconColor) {
    // An icon color of -1 means "take the toolbar theme's icon color". If the theme attribute is
    // missing, the highlight color keeps its previous value.
    if (iconColor == -1) {
      int defaultToolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
      if (defaultToolbarTheme != 0) {
        highlightColor = ThemeUtils.getIconColor(ThemeUtils.resolveTheme(this, defaultToolbarTheme));
      }
    }
    else {
      highlightColor = iconColor;
    }

    // The inactive color equals the highlight color unless the toolbar theme provides a secondary
    // color derived from it.
    inactiveColor = highlightColor;
    int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), highlightColor);
    }

    // Transport buttons and time texts get the highlight color, while both mode indicators start
    // inactive. updateShuffleIndicator and updateRepeatIndicator recolor the indicators later
    // according to the current mode.
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }

    TextView currentTrackTitle = (TextView)findViewById(R.id.track_title);
    if (currentTrackTitle != null) {
      currentTrackTitle.setTextColor(highlightColor);
    }

    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(highlightColor);
    }

    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(highlightColor);
    }

  }

  private void setRingtone(int itemIndex, int ringtoneType) {
    // Checks run in this order: external storage mounted, a playlist present, a valid index, an
    // item that is not a stream, and, for the ringtone type only, a phone-capable device. Only
    // when all pass is SetRingtoneService started with the item, its folder and the type. Each
    // failure shows a long toast instead.
    boolean externalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    if (externalStorageAvailable) {
      if (playlist != null) {
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(itemIndex)) {
          selectedItem = playlist.getItem(itemIndex);
        }

        if (selectedItem != null) {
          if (!selectedItem.type.isStream()) {
            // Notification and alarm sounds skip the phone check. For example, a device reporting
            // PHONE_TYPE_NONE can still set an alarm sound but gets the
            // unable_to_set_ringtone_on_wifi toast for a ringtone.
            if (hasCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              Intent serviceIntent = new Intent(this, SetRingtoneService.class);
              serviceIntent.putExtra("com.Selbetor.Selbetor.SetRingtoneService.AUDIO_ITEM", selectedItem);
              serviceIntent.putExtra("com.Selbetor.Selbetor.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              serviceIntent.putExtra("com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(serviceIntent);
            }
            else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }

          }
          else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          }

        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    }
    else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }

  }

  private void loadPlaylist(long maxAge) {
    // Asks the manager to load the saved playlist file. The answer comes back as PLAYLIST_LOADED,
    // or as PLAYLIST_NOT_LOADED, which makes the receiver fall back to expandPlaylist.
    Intent loadIntent = new Intent("com.Selbetor.Selbetor.Audio248448.PlaylistManager.action.LOAD", null,
        this, Audio248448_PlaylistManager.class);
    loadIntent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", "Audio248448_playlist.json");
    // The age limit is sent in milliseconds. onCreate passes 0 while track info is shown or being
    // fetched, and a one-day value otherwise.
    loadIntent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  private void setPlaylistMode(PlaylistOrder order, String toastMessage) {
    // The local playlist is reshuffled each time shuffle is chosen.
    if (playlist != null) {
      playlist.order = order;
      if (order == PlaylistOrder.SHUFFLE) {
        playlist.shuffle();
      }

    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    // The service's list gets the same order. It is reshuffled only when it differs in tracks from
    // the local list, or when no local list exists. A list with the same tracks, which after
    // onServiceConnected can be the very same object, is left as just shuffled.
    if (servicePlaylist != null) {
      servicePlaylist.order = order;
      if (order == PlaylistOrder.SHUFFLE &&
        (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
        servicePlaylist.shuffle();
      }

    }

    updateShuffleIndicator(order);
    // The mode goes into a shared preferences file separate from getPreferences. loadShuffleMode
    // reads it back, and it seeds the order of every new playlist. commit writes synchronously.
    SharedPreferences prefs = getSharedPreferences(
        "com.Selbetor.Selbetor.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE", order.name());
        prefsEditor.commit();
      }

    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }

  }

  /**
   * Puts the current playlist into the manager's static slot and sends SAVE with the same file
   * name that loadPlaylist and expandPlaylist use.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.Selbetor.Selbetor.Audio248448.PlaylistManager.action.SAVE", null,
        this, Audio248448_PlaylistManager.class);
    saveIntent.putExtra("com.Selbetor.Selbetor.PlaylistManager.extra.FILENAME", "Audio248448_playlist.json");
    Audio248448_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private void savePlaylistState() {
    if (this.layoutManager != null) {
      // The first fully visible row is stored. It is -1 when no row is fully visible, for example
      // in an empty list, and that is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }

      // These go into the activity's private preferences, where setupRecyclerAdapter reads
      // listIndex back.
      SharedPreferences p = getPreferences(MODE_PRIVATE);
      if (p != null) {
        SharedPreferences.Editor edit = p.edit();
        if (edit != null) {
          edit.putInt("listIndex", listIndex);
          if (playlist != null) {
            edit.putString("playerState", playlist.playerState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }

          edit.commit();
        }

      }

    }

  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio248448_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Reads REPEAT_MODE and defaults to OFF when the key is unset. The fallback chain below applies
   * when no preferences object is returned: the local playlist first, then the service, then OFF.
   */
  private RepeatMode loadRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences(
        "com.Selbetor.Selbetor.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = RepeatMode.OFF;
      }

    }

    return repeatMode;
  }

  /**
   * Applies the mode to the service and the local playlist, updates the indicator, persists it
   * under REPEAT_MODE, and toasts only when a message is given. The menu handlers pass null, so
   * they change the mode silently.
   */
  private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getSharedPreferences(
        "com.Selbetor.Selbetor.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", repeatMode.name());
        prefsEditor.commit();
      }

    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }

  }

  /**
   * Reads PLAYLIST_MODE and defaults to SEQUENTIAL when the key is unset. The fallback chain below
   * mirrors loadRepeatMode.
   */
  private PlaylistOrder loadShuffleMode() {
    PlaylistOrder shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences(
        "com.Selbetor.Selbetor.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      shuffleMode = PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistOrder.SEQUENTIAL.name()));
    }

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.order;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getPlaylistOrder();
      }
      else {
        shuffleMode = PlaylistOrder.SEQUENTIAL;
      }

    }

    return shuffleMode;
  }

  private void updateShuffleIndicator(PlaylistOrder order) {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      // SHUFFLE keeps the current drawable and only highlights it. Every other order resets the
      // drawable and dims it.
      switch (order) {
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }

  }

  private void updateRepeatIndicator(RepeatMode mode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      // ONE_TRACK swaps to the repeat-one icon and ALL_TRACKS to the plain repeat icon, both
      // highlighted. OFF and any other value show the plain icon dimmed.
      switch (mode) {
      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        repeatIndicator.setColorFilter(color);
        repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }

  }

  /**
   * A null uri yields false, so a stream without a uri is treated like a known bad one. For
   * example, a uri of "x" with lastBadHtml still null yields true and allows a fetch.
   */
  private boolean differsFromLastHtml(String curHtml) {
    boolean different = false;
    if (curHtml != null) {
      different = (!curHtml.equals(this.lastBadHtml));
    }

    return different;
  }

  /**
   * May be called from a fetch callback. All dialog work is posted to the UI-thread handler. The
   * task and item are cleared first, so a later cancel of the progress dialog finds nothing to
   * cancel.
   */
  void showTrackInfo(final AudioItem trackItem, final StreamMetadata streamMetadata) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          // Metadata is compared with StreamMetadata.empty() by reference, so the empty instance
          // and null both take the plain branch with only the item title.
          if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            if (streamMetadata.getTitle().length() > 0) {
              // A non-empty stream title is placed under the track title after a blank line,
              // giving title, line break, line break, stream title.
              trackInfoTitle = trackItem.title + newLine + newLine + streamMetadata.getTitle();
            }
            else {
              trackInfoTitle = trackItem.title;
            }

            StringBuilder shoutcastText = new StringBuilder();
            // A status of 0 reads as offline and any other value as online. The lines after it
            // list listeners, peak, maximum and bitrate, one per line.
            if (streamMetadata.status != 0) {
              shoutcastText.append(getString(R.string.metadata_status_online));
            }
            else {
              shoutcastText.append(getString(R.string.metadata_status_offline));
            }

            shoutcastText.append(newLine);
            shoutcastText.append(getString(R.string.metadata_current_listeners,
              streamMetadata.currentListeners, streamMetadata.uniqueListeners)).append(newLine);
            shoutcastText.append(getString(R.string.metadata_peak_listeners,
              streamMetadata.peakListeners)).append(newLine);
            shoutcastText.append(getString(R.string.metadata_max_listeners,
              streamMetadata.maxListeners)).append(newLine);
            shoutcastText.append(getString(R.string.metadata_bitrate,
              streamMetadata.bitrate));
            trackInfoShoutcast = shoutcastText.toString();
          }
          else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
          }

          // Stream info has no artist, album or year, so those sections stay hidden in
          // onPrepareDialog. The scroll offset resets so a new dialog opens at the top.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          differsFromLastHtml(trackItem.uri);
        }
      });
    }

  }

  /**
   * Both buttons report to okListener, which tells them apart by the which argument. Back or a
   * touch outside the dialog goes to cancelListener, so every exit reaches one of the two.
   */
  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener okListener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button is shown only when the service is playing and the playlist it holds is this
    // activity's. Otherwise the play button shows.
    if (playing && isPlayingCurrentPlaylist()) {
      playing = true;
    }
    else {
      playing = false;
    }

    // Button views are looked up lazily and cached. onStop does not clear this cache.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }

    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }

    }

  }

  private void setTrackTitle(String title) {
    // statusText is updated even when no title view exists, so the text can still be saved. The
    // view is looked up again after onStop or playTrackAt clears the cache.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }

  }

  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }

  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }

  }

  /**
   * Sets the local current index, looks the item up through the adapter, and hands the playlist to
   * the service with start position 0 and auto advance off. The track index travels in the play
   * intent. recyclerView must already be set by onCreate. If the item or the service is missing,
   * only the local index moves.
   */
  private void playTrackAt(int itemIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(itemIndex);
    }

    PlaylistAdapter adapter = null;
    adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem playItem = null;
    if (adapter != null) {
      playItem = (AudioItem)adapter.getItem(itemIndex);
    }

    if (playItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoAdvance(false);
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      serviceIntent.putExtra("com.Selbetor.Selbetor.extra.TRACK_INDEX", itemIndex);
      startService(serviceIntent);
      // Clearing the cached title view makes updateSeekBar refresh the title from the service,
      // because it sets the title only when this view is null.
      trackTitleView = null;
      // While not yet bound, binding again makes onServiceConnected call updateSeekBar. When
      // already bound, the bar is refreshed here.
      if (!serviceBound) {
        serviceStartRequested = true;
        bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateSeekBar();
      }

    }

  }

  @Override
  public void onItemClick(int itemIndex) {
    // A negative index, such as RecyclerView.NO_POSITION, is ignored.
    if (itemIndex >= 0) {
      playTrackAt(itemIndex);
      getEventName();
      getActivityTitleForAnalytics();
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Context context = this;
    setToolbarTitle(R.string.Audio248448_activity_title);
    // The music controls layout is inflated into the stub. If inflation yields no view, the stub
    // is hidden.
    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      musicControlsStub.setInflatedId(0xFFFFFFFF);
      View musicControlsView = musicControlsStub.inflate();
      if (musicControlsView == null) {
        musicControlsStub.setVisibility(View.GONE);
      }

    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton curImageButton = (ImageButton)findViewById(R.id.prev);
    if (curImageButton != null) {
      curImageButton.setOnClickListener(this);
    }

    curImageButton = (ImageButton)findViewById(R.id.next);
    if (curImageButton != null) {
      curImageButton.setOnClickListener(this);
    }

    curImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (curImageButton != null) {
      curImageButton.setOnClickListener(this);
    }

    curImageButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (curImageButton != null) {
      curImageButton.setOnClickListener(this);
    }

    // The layout must contain the recycler view, because it is used without a null check here and
    // later in playTrackAt and the receivers.
    this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(context);
    this.recyclerView.setLayoutManager(layoutManager);
    if (this.appLabelId == -1) {
      this.appLabelId = AppLabels.getLabelResId(context);
    }

    long maxAge = 0;
    boolean gettingTrackInfo = false;
    // Restores the track info texts, the refresh flags and the title. A restored
    // gettingTrackInfoItem marks a fetch that was under way, which forces a fresh playlist load
    // below.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null) {
        gettingTrackInfo = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // When the manager is idle, the playlist is either loaded from its saved file through the
    // manager or, for arrays that need no expanding, built synchronously here. The adapter is then
    // set up at once.
    playlistRefreshPending = false;
    if (!Audio248448_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio248448_track_types, R.array.Audio248448_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The max age is 0 while track info is involved; otherwise it is 24 * 3600 * 1000 =
        // 86,400,000 ms, one day.
        maxAge = showingTrackInfo || gettingTrackInfo ? 0 : (24 * 3600 * 1000);
        loadPlaylist(maxAge);
      }
      else {
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.cacheId = "Audio248448/playlist_728356_591227_248448";
        builder = builder.fromResources(this, R.array.Audio248448_track_files, R.array.Audio248448_track_titles, R.array.Audio248448_track_descriptions, R.array.Audio248448_track_types);
        builder.source = PlaylistSource.AUTOMATIC;
        builder.order = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        playlist = builder.build();
        setupRecyclerAdapter();
      }

    }
    else {
      // The manager is already busy. On a first creation, expandability is computed here; on a
      // recreation, the restored flag is kept. The result arrives through playlistManagerReceiver,
      // which onStart registers.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio248448_track_types, R.array.Audio248448_track_files);
        needRefreshAction = playlistExpandable;
      }

      // An expansion already running shows progress now, or defers it through
      // startProgressWhenReady until the menu exists.
      if (Audio248448_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }

    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdBannerHelper.setup(this, adLayout);
    Display disp = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (disp != null) {
      this.displayRotation = disp.getRotation();
    }

    // Theme colors apply now, and onToolbarSwatchReady can override them later.
    applyThemeColors(-1);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    // Back from the write-settings screen. With the grant and a complete pending pair, the request
    // moves on to the storage permission step. Without the grant, the pending pair is dropped.
    // super runs in every case.
    case REQUEST_WRITE_SETTINGS:
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
          handleRingtoneRequest(pendingPermissionRequest, pendingPermissionResult);
        }

      }
      else {
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
      }

      break;
    default: break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The list scroll position and playlist state are saved on every pause, so
    // setupRecyclerAdapter can restore the scroll position later.
    savePlaylistState();
    this.retainingConfig = false;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The item being fetched is saved only when set, so a null read in onCreate means no fetch was
    // under way.
    if (gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing. Otherwise the
    // key is not written, and onCreate reads it as 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }

    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The player type is read again on every start.
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds with the START action and player type 0, once per start cycle. The flag is set before
    // binding so a second onStart before onStop does not bind again.
    if (!serviceBound && !serviceStartRequested) {
      serviceStartRequested = true;
      Intent serviceIntent = new Intent("com.Selbetor.Selbetor.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null, and onStop unregisters and clears
    // all three. RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.Selbetor.Selbetor.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.Selbetor.Selbetor.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.Selbetor.Selbetor.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.Selbetor.Selbetor.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.Selbetor.Selbetor.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
      }

    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.Selbetor.Selbetor.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
      }

    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.Selbetor.Selbetor.Audio248448.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.Selbetor.Selbetor.Audio248448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.Selbetor.Selbetor.Audio248448.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.Selbetor.Selbetor.Audio248448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.Selbetor.Selbetor.Audio248448.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
      }

    }

    // Refreshes the bar, which stays disabled until the service connects and holds this playlist.
    updateSeekBar();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed. A manager status of EXPANDED triggers a new
    // expansion, and SAVED reloads the file with the one-day limit. Any other status leaves the
    // playlist as it is.
    if (playlistExpandable) {
      AdBannerHelper.reload();
      PlaylistStatus status = Audio248448_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 3600 * 1000);
      }

    }

  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      // The playlist is saved unless the manager is already saving or expanding, which would also
      // overwrite the file.
      if (!Audio248448_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }

    }

    if (this.cacheUpdateTask != null) {
      this.cacheUpdateTask.cancel(true);
      this.cacheUpdateTask = null;
    }

    // Unbinding is also needed when a bind was requested but has not connected yet, because
    // bindService was still called.
    if (serviceBound || serviceStartRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceStartRequested = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping the cached title and seek bar views makes them be looked up again. It also stops
    // progressUpdater, which does nothing when seekBar is null.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A fetch still running is cancelled so its callback does not work with a destroyed activity.
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }

    gettingTrackInfoItem = null;
    audioService = null;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // A managed dialog is created once per id. Later showDialog calls reuse it and go only through
    // onPrepareDialog, so all content is filled there.
    Dialog result = null;
    switch (id) {
    case DIALOG_TRACK_INFO:
      trackInfoView = LayoutInflater.from(this).inflate(
          R.layout.audio_track_info, null);
      result = new AlertDialog.Builder(this)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                int whichButton) {
              showingTrackInfo = false;
            }
          })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
        .create();
      break;
    case DIALOG_GETTING_TRACK_INFO:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
      // showDialog builds a new one.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }

          }
        });
      result = progressDialog;
      break;
    default:
      result = super.onCreateDialog(id);
    }

    return result;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dlg) {
    // For the info dialog, each section of artist, album, year, stream status and description
    // shows its heading, ruler and text only when its string is non-empty. Otherwise all three are
    // hidden.
    super.onPrepareDialog(id, dlg);
    View curView = null;
    TextView curTextView = null;
    switch (id) {
    case DIALOG_TRACK_INFO:
      if (showingTrackInfo && this.trackInfoView != null) {
        curTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (curTextView != null) {
          if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            curTextView.setText(this.trackInfoTitle);
          }
          else {
            curTextView.setText(getString(R.string.track_has_no_title));
          }

        }

        curView = this.trackInfoView.findViewById(R.id.artist_heading);
        View trackInfoRuler = this.trackInfoView.findViewById(R.id.artist_line);
        curTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (curView != null) {
            curView.setVisibility(View.VISIBLE);
          }

          if (trackInfoRuler != null) {
            trackInfoRuler.setVisibility(View.VISIBLE);
          }

          if (curTextView != null) {
            curTextView.setText(this.trackInfoArtist);
            curTextView.setVisibility(View.VISIBLE);
          }

        }
        else {
          if (curView != null) {
            curView.setVisibility(View.GONE);
          }

          if (trackInfoRuler != null) {
            trackInfoRuler.setVisibility(View.GONE);
          }

          if (curTextView != null) {
            curTextView.setVisibility(View.GONE);
          }

        }

        curView = this.trackInfoView.findViewById(R.id.album_heading);
        trackInfoRuler = this.trackInfoView.findViewById(R.id.album_line);
        curTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (curView != null) {
            curView.setVisibility(View.VISIBLE);
          }

          if (trackInfoRuler != null) {
            trackInfoRuler.setVisibility(View.VISIBLE);
          }

          if (curTextView != null) {
            curTextView.setText(this.trackInfoAlbum);
            curTextView.setVisibility(View.VISIBLE);
          }

        }
        else {
          if (curView != null) {
            curView.setVisibility(View.GONE);
          }

          if (trackInfoRuler != null) {
            trackInfoRuler.setVisibility(View.GONE);
          }

          if (curTextView != null) {
            curTextView.setVisibility(View.GONE);
          }

        }

        curView = this.trackInfoView.findViewById(R.id.year_heading);
        trackInfoRuler = this.trackInfoView.findViewById(R.id.year_line);
        curTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (curView != null) {
            curView.setVisibility(View.VISIBLE);
          }

          if (trackInfoRuler != null) {
            trackInfoRuler.setVisibility(View.VISIBLE);
          }

          if (curTextView != null) {
            curTextView.setText(this.trackInfoYear);
            curTextView.setVisibility(View.VISIBLE);
          }

        }
        else {
          if (curView != null) {
            curView.setVisibility(View.GONE);
          }

          if (trackInfoRuler != null) {
            trackInfoRuler.setVisibility(View.GONE);
          }

          if (curTextView != null) {
            curTextView.setVisibility(View.GONE);
          }

        }

        curView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        trackInfoRuler = this.trackInfoView.findViewById(R.id.shoutcast_line);
        curTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (curView != null) {
            curView.setVisibility(View.VISIBLE);
          }

          if (trackInfoRuler != null) {
            trackInfoRuler.setVisibility(View.VISIBLE);
          }

          if (curTextView != null) {
            curTextView.setText(this.trackInfoShoutcast);
            curTextView.setVisibility(View.VISIBLE);
          }

        }
        else {
          if (curView != null) {
            curView.setVisibility(View.GONE);
          }

          if (trackInfoRuler != null) {
            trackInfoRuler.setVisibility(View.GONE);
          }

          if (curTextView != null) {
            curTextView.setVisibility(View.GONE);
          }

        }

        curView = this.trackInfoView.findViewById(R.id.description_heading);
        trackInfoRuler = this.trackInfoView.findViewById(R.id.description_line);
        curTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (curView != null) {
            curView.setVisibility(View.VISIBLE);
          }

          if (trackInfoRuler != null) {
            trackInfoRuler.setVisibility(View.VISIBLE);
          }

          if (curTextView != null) {
            curTextView.setText(this.trackInfoDescription);
            curTextView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the text has been laid out. Only the
              // description section restores the saved offset.
              scrollView.post(new Runnable() {
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }

          }

        }
        else {
          if (curView != null) {
            curView.setVisibility(View.GONE);
          }

          if (trackInfoRuler != null) {
            trackInfoRuler.setVisibility(View.GONE);
          }

          if (curTextView != null) {
            curTextView.setVisibility(View.GONE);
          }

        }

      }

      break;
    // Starts the loader that fits the item. A live stream's status page is fetched unless its uri
    // equals lastBadHtml. An asset is opened through a file descriptor. Any other item is read by
    // uri, and its tags fill the info dialog.
    case DIALOG_GETTING_TRACK_INFO:
      final AudioItem trackItem = this.gettingTrackInfoItem;
      if (trackItem != null) {
        if (trackItem.type.isStream()) {
          if (this.differsFromLastHtml(trackItem.uri)) {
            // The fetched item is reassigned so the fetch stays tied to the same item when the
            // dialog is prepared again.
            this.gettingTrackInfoItem = trackItem;
            MetadataFetcher.FetchListener callback = new Audio248448_TrackInfoFetchListener(this, trackItem);
            this.trackInfoTask = new StreamMetadataTask(callback);
            this.trackInfoTask.execute(new String[] {
              trackItem.uri
            });
          }
          else {
            // A stream whose uri matches lastBadHtml, or has no uri, gets the plain info with only
            // its title.
            showTrackInfo(trackItem, StreamMetadata.empty());
          }

        }
        else {
          this.gettingTrackInfoItem = trackItem;
          TrackInfoCallback callback = new Audio248448_TrackInfoLoadCallback(this, trackItem);
          if (trackItem.isAsset()) {
            this.trackInfoTask = new AssetMetadataTask(callback);
            AssetFileDescriptor afd = null;
            boolean wentOkay = true;
            try {
              String fileName = trackItem.uri;
              String folder = this.playlist != null ? this.playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                // The playlist folder prefixes the asset name. For example, folder "music" and uri
                // "a.mp3" open "music/a.mp3", and an empty folder leaves the uri as it is.
                fileName = folder + "/" + fileName;
              }

              afd = this.getAssets().openFd(fileName);
            }
            catch (IOException ex) {
              // A missing asset clears the task and item and posts the empty-info runnable instead
              // of starting a loader.
              wentOkay = false;
              ex.printStackTrace();
            }

            if (wentOkay) {
              this.trackInfoTask.execute(new AssetFileDescriptor[] {
                afd
              });
            }
            else {
              this.trackInfoTask = null;
              this.gettingTrackInfoItem = null;
              if (this.handler != null) {
                this.handler.post(new Audio248448_EmptyTrackInfoRunnable(this, trackItem));
              }

            }

          }
          else {
            this.trackInfoTask = new FileMetadataTask(callback);
            this.trackInfoTask.execute(new String[] {
              trackItem.uri
            });
          }

        }

      }
      else {
        // No item to fetch: the error runnable is posted instead of starting any task.
        if (this.handler != null) {
          this.handler.post(new Audio248448_TrackInfoErrorRunnable(this));
        }

      }

      break;
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is pinned to the toolbar when enabled and removed otherwise.
    if (shareActionEnabled) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }

      }

    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item stays only for expandable playlists. Its reference is kept so
    // showRefreshAction can expand it, and any progress request made before the menu existed is
    // replayed here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }

    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
    case R.id.stop:
      result = true;
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }

      break;
    case R.id.share:
      String listeningToText = "";
      // With a prepared service, the service's now-playing text is shared, with the current url
      // appended for url items. The no_track placeholder is not shared.
      if (audioService != null && audioService.isPrepared()) {
        String currentTitle = audioService.getNowPlayingText();
        if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
          listeningToText = getString(R.string.listening_to, currentTitle);
        }

        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isUrl()) {
          if (listeningToText.length() > 0) {
            listeningToText = listeningToText + " ";
          }

          listeningToText = listeningToText + currentItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
        AudioItem currentItem = playlist.getCurrentItem();
        listeningToText = buildNowPlayingText(currentItem);
      }

      // An empty result falls back to "listening to" plus the app label, so the share text is
      // never empty.
      if (listeningToText.length() == 0) {
        listeningToText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
      }

      Intent intent = new Intent(android.content.Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
      startActivity(intent);
      result = true;
      break;
    case R.id.refresh:
      // The scroll position is saved before expanding, so the rebuilt list can scroll back to it.
      savePlaylistState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      result = true;
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(PlaylistOrder.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode(PlaylistOrder.SEQUENTIAL, null);
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        result = true;
      }

      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        result = true;
      }

      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        result = true;
      }

      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      result = true;
      break;
    }

    // An unhandled item, or a handled one for which result stayed false, is offered to super.
    if (result || super.onOptionsItemSelected(item)) {
      result = true;
    }

    return result;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entry that matches the stored shuffle mode, not the playlist's own order
    // field.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        PlaylistOrder shuffleMode = loadShuffleMode();
        item = submenu.findItem(shuffleMode == PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }

      }

    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        int menuItemId = 0;
        RepeatMode repeatMode = loadRepeatMode();
        // An unmatched repeat mode checks the off entry.
        switch (repeatMode) {
        case OFF:
          menuItemId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          menuItemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          menuItemId = R.id.repeat_mode_all;
          break;
        default:
          menuItemId = R.id.repeat_mode_off;
          break;
        }

        item = submenu.findItem(menuItemId);
        if (item != null) {
          item.setChecked(true);
        }

      }

    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // An empty result array, or a result other than granted, sets nothing. The pending pair is
    // cleared in every case, including codes handed to super.
    switch (requestCode) {
    case REQUEST_PERMISSION_SET_RINGTONE:
      if ((grantResults.length > 0) &&
        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
      }

      break;
    case REQUEST_PERMISSION_SET_NOTIFICATION:
      if ((grantResults.length > 0) &&
        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
      }

      break;
    case REQUEST_PERMISSION_SET_ALARM:
      if ((grantResults.length > 0) &&
        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
      }

      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingPermissionRequest = -1;
    pendingPermissionResult = -1;
  }

  /**
   * The menu item id carries the playlist index, as set in onCreateItemContextMenu, and the group id
   * picks the action. onCreateItemContextMenu adds groups 1–4 and 6. Unknown groups go to super, and
   * every group handled here counts as consumed.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemIndex = -1;
    boolean result = false;
    // An id of -1 never comes from onCreateItemContextMenu, which uses the playlist index, so such
    // items go straight to super.
    itemIndex = item.getItemId();
    if (itemIndex != -1) {
      boolean canDo = false;
      switch (item.getGroupId()) {
      case 1:
        // The ringtone, notification and alarm groups first need the write-settings grant. Without
        // it the user is sent to the settings screen, and handleRingtoneRequest runs when that
        // screen returns.
        if (ringtoneMenuEnabled) {
          canDo = canWriteSettings();
          if (canDo) {
            handleRingtoneRequest(REQUEST_PERMISSION_SET_RINGTONE, itemIndex);
          }
          else {
            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, itemIndex);
          }

        }

        break;
      case 2:
        if (notificationMenuEnabled) {
          canDo = canWriteSettings();
          if (canDo) {
            handleRingtoneRequest(REQUEST_PERMISSION_SET_NOTIFICATION, itemIndex);
          }
          else {
            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, itemIndex);
          }

        }

        break;
      case 3:
        if (alarmMenuEnabled) {
          canDo = canWriteSettings();
          if (canDo) {
            handleRingtoneRequest(REQUEST_PERMISSION_SET_ALARM, itemIndex);
          }
          else {
            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, itemIndex);
          }

        }

        break;
      case 4:
        if (shareMenuEnabled) {
          Intent intent = null;
          // Shares the long-pressed item rather than the playing one, with the same app-label
          // fallback as the toolbar share.
          if (playlist != null) {
            AudioItem curItem = playlist.getItem(itemIndex);
            if (curItem != null) {
              String listeningToText = buildNowPlayingText(curItem);
              if (listeningToText.length() == 0) {
                listeningToText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
              }

              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }

          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }

        }

        break;
      case 6:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(itemIndex);
          if (trackItem != null) {
            trackItem.type.isStream();
            // Stores the item before showDialog, because onPrepareDialog reads it to choose and
            // start the loader.
            gettingTrackInfoItem = trackItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }

        }

        break;
      case 16:
        // Pause and stop act only on the row that is current in the service, and only when the
        // service holds this same playlist.
        if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
          audioService.startPosition = 0;
          audioService.setAutoAdvance(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }

        break;
      case 17:
        if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
          audioService.startPosition = 0;
          audioService.setAutoAdvance(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        break;
      case 18:
        if (audioService != null && playlist != null) {
          boolean deleteFile = false;
          // Group 18 rewinds the current row by seeking to 0 and resets its cached progress. For a
          // row that is not current, only the cached progress is reset, and only when the cache
          // service is bound. A reset redraws the list.
          if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
            audioService.startPosition = 0;
            audioService.setAutoAdvance(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
            }

            deleteFile = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
            deleteFile = true;
          }

          if (deleteFile) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }

          }

        }

        break;
      case 14:
        playTrackAt(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 15:
        playTrackAt(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 11:
        if (playlist != null) {
          AudioItem menuItem = null;
          menuItem = playlist.getItem(itemIndex);
          // Only downloadable items that are not streams are downloaded. Group 11 sets autoplay
          // and group 12 does not. When the cache service is unbound, a DOWNLOAD intent carries
          // the same choice.
          if (menuItem != null && menuItem.isDownloadable() && !menuItem.type.isStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadItem(menuItem.uri, false, true);
            }
            else {
              Intent serviceIntent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", menuItem.uri);
              serviceIntent.putExtra("com.Selbetor.Selbetor.extra.AUTOPLAY", true);
              startService(serviceIntent);
            }

            getEventName();
            getActivityTitleForAnalytics();
          }

        }

        break;
      case 12:
        if (playlist != null) {
          AudioItem menuItem = null;
          menuItem = playlist.getItem(itemIndex);
          if (menuItem != null && menuItem.isDownloadable() && !menuItem.type.isStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadItem(menuItem.uri, false, false);
            }
            else {
              Intent serviceIntent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", menuItem.uri);
              serviceIntent.putExtra("com.Selbetor.Selbetor.extra.AUTOPLAY", false);
              startService(serviceIntent);
            }

          }

        }

        break;
      case 13:
        // Cancelling needs a bound cache service and has no intent fallback, unlike download and
        // delete.
        if (playlist != null && audioCacheService != null) {
          AudioItem menuItem = null;
          menuItem = playlist.getItem(itemIndex);
          if (menuItem != null) {
            audioCacheService.cancelDownload(menuItem.uri);
          }

        }

        break;
      case 19:
        if (playlist != null) {
          AudioItem menuItem = null;
          menuItem = playlist.getItem(itemIndex);
          if (menuItem != null) {
            // Deletes through the bound cache service, or by a DELETE intent when it is unbound.
            if (audioCacheService != null) {
              audioCacheService.deleteItem(menuItem.uri);
            }
            else {
              Intent serviceIntent = new Intent("com.Selbetor.Selbetor.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.Selbetor.Selbetor.extra.FROM_URI", menuItem.uri);
              startService(serviceIntent);
            }

          }

        }

        break;
      default:
        return super.onContextItemSelected(item);
      }

      // every group handled above counts as consumed
      result = true;
    }
    else {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        // Play hands the local playlist to the service and starts at its current index, or at 0
        // when no playlist exists.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          serviceIntent.putExtra("com.Selbetor.Selbetor.extra.TRACK_INDEX", (playlist != null ?
            playlist.getCurrentIndex() : 0));
          serviceIntent.putExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
          startService(serviceIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // When the service plays this playlist, prev and next go to the service. Otherwise only
        // the local cursor moves and the list is redrawn, without starting playback.
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }

          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

        }

      }
      else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.next(AdvanceSource.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }

          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

        }

      }
      else if (id == R.id.indicator_shuffle) {
        // The toggle reads the stored mode, so it stays consistent with the preferences even if a
        // playlist's order differs.
        PlaylistOrder shuffleMode = loadShuffleMode();
        if (shuffleMode == PlaylistOrder.SEQUENTIAL) {
          setPlaylistMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

      }
      else if (id == R.id.indicator_repeat) {
        RepeatMode repeatMode = loadRepeatMode();
        // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // step.
        switch (repeatMode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }

      }

    }

  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
    // An invalid index or a missing playlist adds no entries. Each entry uses the playlist index
    // as its item id and the action as its group, which onContextItemSelected decodes.
    if (playlist != null && playlist.isValidIndex(itemIndex)) {
      AudioItem selectedItem = null;
      selectedItem = playlist.getItem(itemIndex);
      if (selectedItem != null) {
        menu.setHeaderTitle(selectedItem.title);
        menu.add(6, itemIndex, Menu.NONE,
          R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled) {
        // The ringtone entry appears only on devices that hasCellularPhone accepts.
        if (hasCellularPhone()) {
          menu.add(1, itemIndex, Menu.NONE,
            R.string.audio_context_menu_ringtone);
        }

      }

      if (notificationMenuEnabled) {
        menu.add(2, itemIndex, Menu.NONE,
          R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled) {
        menu.add(3, itemIndex, Menu.NONE,
          R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled) {
        menu.add(4, itemIndex, Menu.NONE,
          R.string.audio_context_menu_share);
      }

    }

  }

  private void updateSeekBar() {
    // The bar is looked up again on each call, so onStop's reset of the field is undone on the
    // next start.
    seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The bar is enabled only while the service holds this playlist. When the service is
      // prepared, the maximum is the duration, and a position or duration of -1 shows as 0:00.
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The title is refreshed from the service only when the cached view was cleared by
          // playTrackAt or onStop.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int curPosition = audioService.getPosition();
          if (curPosition != -1) {
            seekBar.setProgress(curPosition);
            setCurrentTimeText(TimeFormatter.format(curPosition));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          }
          else {
            setTotalTimeText("0:00");
          }

          // While playing, progressUpdater is scheduled one second ahead, and it keeps
          // rescheduling itself.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }

        }
        else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only when the service is playing this playlist.
            // Programmatic progress updates also call this listener, and the fromUser check
            // ignores them.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }

              setCurrentTimeText(TimeFormatter.format(progress));
            }

          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }

    }

  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.Selbetor.Selbetor.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.Selbetor.Selbetor.SetRingtoneService.ERROR".equals(action)) {
      }

    }

  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String stringExtra;
      PlaylistStatus status;
      String action = intent.getAction();
      if ("com.Selbetor.Selbetor.Audio248448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Before the playlist is replaced, this records whether the service has no playlist or one
        // with the same id as the old local playlist.
        boolean playlistEqualsServicePlaylist = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
        RepeatMode saveMode = loadRepeatMode();
        PlaylistOrder saveShuffle = loadShuffleMode();
        Playlist newPlaylist = Audio248448_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          // Saved files can carry older modes, so the stored preferences win.
          playlist.repeatMode = saveMode;
          playlist.order = saveShuffle;
          // hand the new list to the service, keeping its current track if it was playing the same list
          syncWithService:
          {
            if (audioService != null && newPlaylist != null) {
              Playlist servicePlaylist = audioService.getPlaylist();
              if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // A service playlist with a different id is left alone, and the whole sync is
                // skipped. For the same id, the service's current index is kept if the new list
                // holds the same item there. Otherwise the item is looked up by object and then by
                // uri. For example, a playing item at 3 that moved to 4 after an insertion ends up
                // at 4.
                if (!servicePlaylist.matches(playlist)) {
                  if (!servicePlaylist.hasSameId(newPlaylist)) {
                    break syncWithService;
                  }

                  int playlistCurrentIndex = servicePlaylist.getCurrentIndex();
                  if (playlistCurrentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(playlistCurrentIndex), audioService.getCurrentItem())) {
                    AudioItem serviceCurrentItem = audioService.getCurrentItem();
                    playlistCurrentIndex = -1;
                    if (serviceCurrentItem != null) {
                      playlistCurrentIndex = newPlaylist.indexOf(serviceCurrentItem);
                      if (playlistCurrentIndex == -1) {
                        playlistCurrentIndex = newPlaylist.indexOf(serviceCurrentItem.uri);
                      }

                    }

                  }

                  if (newPlaylist.isValidIndex(playlistCurrentIndex)) {
                    newPlaylist.setCurrentIndex(playlistCurrentIndex);
                  }

                }

                // The new list takes the service's playback state, so rows show the right play or
                // pause status.
                newPlaylist.playerState = audioService.getState();
              }

              audioService.setPlaylist(newPlaylist);
              audioService.startPosition = 0;
            }
          }

          setupRecyclerAdapter();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // The loaded list is saved again so the file holds the stored modes and any adjusted
          // index.
          savePlaylist();
          if (playlistEqualsServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateSeekBar();
          // A service paused on this playlist makes the current-time text blink again after the
          // reload.
          if (audioService != null && isPlayingCurrentPlaylist() &&
            audioService.getState() == PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }

          }

        }

      }
      else if ("com.Selbetor.Selbetor.Audio248448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file exists, so the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.Selbetor.Selbetor.Audio248448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistEqualsServicePlaylist = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
        RepeatMode saveMode = loadRepeatMode();
        PlaylistOrder saveShuffle = loadShuffleMode();
        Playlist newPlaylist = Audio248448_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = saveMode;
          playlist.order = saveShuffle;
          syncWithService:
          {
            if (audioService != null && newPlaylist != null) {
              Playlist servicePlaylist = audioService.getPlaylist();
              if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                  if (!servicePlaylist.hasSameId(newPlaylist)) {
                    break syncWithService;
                  }

                  int playlistCurrentIndex = servicePlaylist.getCurrentIndex();
                  if (playlistCurrentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(playlistCurrentIndex), audioService.getCurrentItem())) {
                    AudioItem serviceCurrentItem = audioService.getCurrentItem();
                    playlistCurrentIndex = -1;
                    if (serviceCurrentItem != null) {
                      playlistCurrentIndex = newPlaylist.indexOf(serviceCurrentItem);
                      if (playlistCurrentIndex == -1) {
                        playlistCurrentIndex = newPlaylist.indexOf(serviceCurrentItem.uri);
                      }

                    }

                  }

                  if (newPlaylist.isValidIndex(playlistCurrentIndex)) {
                    newPlaylist.setCurrentIndex(playlistCurrentIndex);
                  }

                }

                newPlaylist.playerState = audioService.getState();
              }

              audioService.setPlaylist(newPlaylist);
              audioService.startPosition = 0;
            }
          }

          setupRecyclerAdapter();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // There is no savePlaylist call here, since the EXPAND request was sent with
          // SAVE_AFTER_EXPANDING set.
          if (playlistEqualsServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

        }

        // Progress is hidden even when the slot held no playlist.
        hideRefreshAction();
      }
      else if ("com.Selbetor.Selbetor.Audio248448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.Selbetor.Selbetor.Audio248448.PlaylistManager.broadcast.ERROR".equals(action)) {
        stringExtra = intent.getStringExtra("com.Selbetor.Selbetor.PlaylistManager.extra.STATUS");
        if (stringExtra != null) {
          // Only ERROR_EXPANDING has handling here. It hides the progress that expandPlaylist
          // started.
          status = PlaylistStatus.valueOf(stringExtra);
          switch (status) {
          case ERROR_EXPANDING:
            hideRefreshAction();
            break;
          }

        }

      }

    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String nowPlayingText;
      String action = intent.getAction();
      // All service broadcasts are ignored unless the service is playing this activity's playlist,
      // so another list's playback does not change these controls.
      if (isPlayingCurrentPlaylist()) {
        if ("com.Selbetor.Selbetor.broadcast.STATE_CHANGED".equals(action)) {
          String stringExtra = intent.getStringExtra("com.Selbetor.Selbetor.extra.STATE");
          intent.getIntExtra("com.Selbetor.Selbetor.extra.PLAYER_TYPE", 0);
          PlaybackState state = PlaybackState.valueOf(stringExtra);
          switch (state) {
          // Preparing shows the new title and the pause button, stops blinking and resets the
          // time. Each place that stops the blink forces the time visible, because a tick may have
          // left it hidden.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            break;
          case Playing:
            // updateSeekBar restarts the one-second progressUpdater, which stops rescheduling
            // itself while the service is not playing.
            updateSeekBar();
            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }

            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            // On stop, the title is cleared unless it already shows the no_track placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }

            break;
          }

          // The list is redrawn on every state change so row indicators follow the service.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }

        }
        else if ("com.Selbetor.Selbetor.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int position = intent.getIntExtra("com.Selbetor.Selbetor.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }

        }
        else if ("com.Selbetor.Selbetor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          nowPlayingText = intent.getStringExtra("com.Selbetor.Selbetor.extra.NOW_PLAYING_TEXT");
          // Empty text shows the placeholder. Non-empty text is blanked while the service is
          // stopped and a real title is still shown, which matches the Stopped handling above.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          }
          else if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }

          setTrackTitle(nowPlayingText);
        }
        else if ("com.Selbetor.Selbetor.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.Selbetor.Selbetor.broadcast.ERROR".equals(action)) {
          // Service errors replace the track title with the error message.
          nowPlayingText = intent.getStringExtra("com.Selbetor.Selbetor.extra.ERROR_MESSAGE");
          if (nowPlayingText != null) {
            setTrackTitle(nowPlayingText);
          }

        }

      }

    }

  }

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The service instance is taken from the binder's reference. On connect, the bar refreshes
      // and a paused service makes the time blink.
      audioService = (AudioService)((ServiceBinder)service).reference.get();
      serviceBound = true;
      updateSeekBar();
      if (audioService.getState() == PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }

      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service receives this playlist. One with the same id is adopted instead, so the
        // activity, the adapter and the service share one object. With a different id, the service
        // keeps its own list.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoAdvance(false);
        }
        else if (playlist.hasSameId(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoAdvance(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(playlist);
          }

        }

        // A pending refresh starts track 0 here, which covers a refresh that was waiting for the
        // connection.
        if (playlistRefreshPending) {
          playTrackAt(0);
          playlistRefreshPending = false;
        }

      }

      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared. audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Once connected, the cache service is asked to persist its index under this activity's
      // cache file name.
      audioCacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
      cacheServiceBound = true;
      audioCacheService.requestSave("Audio248448_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      audioCacheHandle = null;
    }
  };

  /**
   * Each tick flips the current-time text between visible and invisible. BlinkController decides
   * when ticks run, and the Paused handlers start it.
   */
  private BlinkController blinkTimer = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        blinkVisible = !blinkVisible ? true : false;
      }

    }
  });

  /**
   * Runs off the UI thread over the owner's playlist and cache service, so owner must be set
   * before execute. It checks isCancelled before each item so onStop's cancel ends the pass early.
   * It returns whether any cache entry changed, and onPostExecute redraws the list only when that
   * is true.
   */
  final class PlaylistCacheSyncTask extends AsyncTask {
    Audio248448 owner;
    @Override
    protected Object doInBackground(Object[] params) {
      int onPlaylist = 0;
      boolean changed = false;
      AudioItem onService = null;
      if (owner.playlist != null && owner.audioCacheService != null) {
        boolean updateDownloadStatusOnCacheFiles = CachePolicy.isStorageAvailable();
        boolean queueDownloadsIfNeeded = CachePolicy.isAutoDownloadEnabled();
        if (owner.audioService != null) {
          boolean matchesService = owner.playlist.hasSameId(owner.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() stands in for its current item,
          // and matchesService keeps the status block below from running for any row.
          onService = matchesService ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int playlistSize = owner.playlist.size();
          for (onPlaylist = 0; onPlaylist < playlistSize; ++onPlaylist) {
            if (isCancelled()) {
              break;
            }

            AudioItem playlistItem = owner.playlist.getItem(onPlaylist);
            if (playlistItem != null) {
              String playlistItemUri = playlistItem.uri;
              boolean playlistItemIsCurrent = playlistItem.isSameAs(onService);
              if (owner.audioCacheService.containsItem(playlistItemUri)) {
                CacheItem cachedItem = owner.audioCacheService.getItem(playlistItemUri);
                // A downloaded entry keeps its flag only when storage is available and its file
                // exists. Otherwise it is marked not downloaded, and the pass counts as a change.
                if (cachedItem.downloaded) {
                  boolean cacheFileExists = false;
                  if (updateDownloadStatusOnCacheFiles) {
                    if (owner.audioCacheService != null && playlistItemUri != null && playlistItemUri.length() > 0) {
                      File file = new File(owner.audioCacheService.getFilePath(playlistItemUri));
                      cacheFileExists = file.exists();
                    }

                  }

                  if (!cacheFileExists) {
                    owner.audioCacheService.setDownloaded(playlistItemUri, false);
                    changed = true;
                  }

                }

                CacheState state = cachedItem.state;
                // With auto download on, queued entries for downloadable items that are not
                // streams start downloading. A playing or streaming mark on an item that is no
                // longer current is reset to STOPPED.
                if (queueDownloadsIfNeeded && state == CacheState.QUEUED) {
                  if (playlistItem.isDownloadable() && !playlistItem.type.isStream()) {
                    owner.audioCacheService.downloadItem(playlistItem.uri, false, false);
                  }

                }
                else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                  if (!matchesService || !playlistItemIsCurrent) {
                    owner.audioCacheService.setStatus(playlistItemUri, CacheState.STOPPED);
                    changed = true;
                  }

                }

              }

              // The current item is marked STREAMING or PLAYING while the service plays, and
              // PAUSED while it is paused. A stopped service leaves the mark as it is.
              if (matchesService && playlistItemIsCurrent) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.audioCacheService.setStatus(playlistItemUri, CacheState.STREAMING);
                  }
                  else {
                    owner.audioCacheService.setStatus(playlistItemUri, CacheState.PLAYING);
                  }

                  changed = true;
                }
                else if (owner.audioService.isPaused()) {
                  owner.audioCacheService.setStatus(playlistItemUri, CacheState.PAUSED);
                  changed = true;
                }

              }

            }

          }

        }
        else {
          // Without a bound audio service, only the downloaded flags are checked and no playback
          // state is touched.
          int playlistSize = owner.playlist.size();
          for (onPlaylist = 0; onPlaylist < playlistSize; ++onPlaylist) {
            if (isCancelled()) {
              break;
            }

            AudioItem playlistItem = owner.playlist.getItem(onPlaylist);
            if (playlistItem != null) {
              String playlistItemUri = playlistItem.uri;
              if (owner.audioCacheService.containsItem(playlistItemUri)) {
                CacheItem cachedItem = owner.audioCacheService.getItem(playlistItemUri);
                if (cachedItem.downloaded) {
                  boolean cacheFileExists = false;
                  if (updateDownloadStatusOnCacheFiles) {
                    if (owner.audioCacheService != null && playlistItemUri != null && playlistItemUri.length() > 0) {
                      File file = new File(owner.audioCacheService.getFilePath(playlistItemUri));
                      cacheFileExists = file.exists();
                    }

                  }

                  if (!cacheFileExists) {
                    owner.audioCacheService.setDownloaded(playlistItemUri, false);
                    changed = true;
                  }

                }

              }

            }

          }

        }

      }
      else {
        if (owner.playlist != null) {
          AudioCacheService tempCacheService = owner.audioCacheService;
        }

      }

      return new Boolean(changed);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object value) {
      Boolean result = (Boolean)value;
      // A cancelled task or an unchanged cache skips the redraw.
      if (!isCancelled() && result) {
        if (owner.recyclerView != null) {
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }

        }

      }

    }
  }

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Reads the live position every second, and shows 0:00 when the position is -1. It
      // reschedules itself only while the service is playing and seekBar is set, so pausing,
      // stopping or onStop ends the loop.
      if (audioService != null) {
        if (seekBar != null) {
          int curPosition = audioService.getPosition();
          if (curPosition != -1) {
            seekBar.setProgress(curPosition);
            setCurrentTimeText(TimeFormatter.format(curPosition));
          }
          else {
            seekBar.setProgress(curPosition);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }

        }

      }

    }
  };

}
