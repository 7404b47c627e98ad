/*
 * Implements an abstract Android screen that browses remote storage services. At the top level it
 * lists service entities grouped under sorted brand titles. Once an entity is opened, it shows the
 * folder on top of that entity's path stack. Taps, context menus, option menus and dialog results
 * call a DiscoverClient, and the client's callbacks are posted back to the UI thread, where they
 * update the path stack and node tree and then rebuild the list's root node. Dialog text and
 * targets come from fields that callers set before showDialog, and subclasses supply the entities
 * and may override the click, menu and hint hooks.
 */
package mobi.callavex.discover.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import mobi.callavex.discover.Constants;
import mobi.callavex.discover.R;
import mobi.callavex.discover.httpd.HttpConstants;
import mobi.callavex.discover.provider.FilesProvider;
import mobi.callavex.discover.ui.adapters.DiscoverAdapter;
import mobi.callavex.discover.ui.adapters.ModelBasedAdapter;
import mobi.callavex.discover.ui.client.BaseDiscoverClientListener;
import mobi.callavex.discover.ui.client.DiscoverClient;
import mobi.callavex.discover.ui.client.DiscoverClientListener;
import mobi.callavex.discover.ui.models.CreateFolderNode;
import mobi.callavex.discover.ui.models.EntityNode;
import mobi.callavex.discover.ui.models.HintNode;
import mobi.callavex.discover.ui.models.Node;
import mobi.callavex.discover.ui.models.ResourceNode;
import mobi.callavex.discover.ui.models.TitleNode;
import mobi.callavex.discover.utils.DBUtil;
import mobi.callavex.discover.utils.DialogUtil;
import mobi.callavex.discover.utils.DiscoverUtil;
import mobi.callavex.discover.utils.DiscoverUtil.ResourceNodeSorter;
import mobi.callavex.discover.utils.PrefUtil;

/**
 * Receives its own dialog results through the DialogUtil listener interfaces and dispatches on the
 * dialog id handed back.
 */
abstract class BrowseActivity extends Activity
		implements DialogUtil.ProgressDialogListener,
		DialogUtil.ListDialogListener,
		DialogUtil.InputDialogListener,
		DialogUtil.WarningDialogListener,
		DialogUtil.UserPwdDialogListener {
	/**
	 * Ids passed to showDialog and onCreateDialog; the same id comes back to the listener
	 * callbacks, which switch on it.
	 */
	private static final int DIALOG_PROGRESS = 1;
	private static final int DIALOG_OPERATION_FAILED = 2;
	private static final int DIALOG_PATH_STACK = 3;
	private static final int DIALOG_INPUT_NEW_FOLDER_NAME = 4;
	private static final int DIALOG_FOLDER_NAME_IS_EMPTY = 5;
	private static final int DIALOG_CONFIRM_DELETE = 6;
	private static final int DIALOG_RENAME_RESOURCE = 7;
	private static final int DIALOG_NEW_RESOURCE_NAME_IS_EMPTY = 8;
	private static final int DIALOG_PLEASE_SELECT_MOVE_DEST = 9;
	private static final int DIALOG_NEW_RESOURCE_NAME_IS_SAME_AS_OLD = 10;
	private static final int DIALOG_NO_ENOUGH_SD_CARD_STORAGE = 11;
	private static final int DIALOG_CANNOT_CREATE_DOWNLOAD_FOLDER = 12;
	private static final int DIALOG_CANNOT_CREATE_DOWNLOAD_FILE = 13;
	private static final int DIALOG_DOWNLOADING = 14;
	private static final int DIALOG_INPUT_FILE_PASSWORD = 15;
	private static final int DIALOG_CANNOT_DOWNLOAD_BECAUSE_NO_SDCARD = 16;
	private static final int DIALOG_SELECT_SORT_BY = 17;
	private static final int DIALOG_NO_ENOUGH_SPACE_TO_DOWNLOAD_TEMP = 18;
	/**
	 * Context menu item ids, dispatched by onContextItemSelected; they only need to be distinct
	 * from one another, since option items go through a separate menu and callback.
	 */
	private static final int MENU_ITEM_DOWNLOAD = 1;
	private static final int MENU_ITEM_DELETE = 2;
	private static final int MENU_ITEM_RENAME = 3;
	private static final int MENU_ITEM_MOVE = 4;
	private static final int MENU_ITEM_EMAIL_LINK = 5;
	private static final int MENU_ITEM_CREATE_FOLDER = 6;
	private static final int MENU_ITEM_OPEN = 7;
	private static final int MENU_ITEM_OPEN_WITH = 8;
	/**
	 * Options menu ids, dispatched by onOptionsItemSelected.
	 */
	private static final int OPTION_ITEM_ADD = 3;
	private static final int OPTION_ITEM_SETTINGS = 4;
	private static final int OPTION_ITEM_HELP = 5;
	private static final int OPTION_ITEM_REFRESH = 6;
	/**
	 * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState.
	 */
	private static final String STATE_ERROR_MESSAGE = "mobi.callavex.discover.error.message";
	private static final String STATE_PROGRESS_HINT = "mobi.callavex.discover.progress.hint";
	private static final String STATE_TARGET_NODE = "mobi.callavex.discover.target.node";
	private static final String STATE_MOVE_NODE = "mobi.callavex.discover.move.node";
	private static final String STATE_SORTED_BRANDS = "mobi.callavex.discover.sorted.brands";
	private static final String STATE_ENTITY_MAP = "mobi.callavex.discover.entity.map";
	private static final String STATE_ACTIVE_ENTITY = "mobi.callavex.discover.active.entity";
	private static final String STATE_PROGRESS_CANCELLABLE = "mobi.callavex.discover.progress.cancellable";
	private static final String STATE_OPEN_AFTER_DOWNLOAD = "mobi.callavex.discover.open.after.download";
	private static final String STATE_OPEN_WITH = "mobi.callavex.discover.open.with";
	/**
	 * Client for the entity in use; getClient replaces it when a different entity is asked for,
	 * and the cancel paths null it so the next action builds a fresh one.
	 */
	private DiscoverClient mClient;
	private ListView mFileList;
	/**
	 * Non-null only while the download dialog exists; the download callbacks test it to know
	 * whether a download is being shown.
	 */
	private ProgressDialog mDownloadProgressDialog;
	/**
	 * Forwards each client callback to the same-named method of the activity through
	 * runOnUiThread, because those methods touch views and dialogs.
	 */
	private DiscoverClientListener mDiscoverListener = new BaseDiscoverClientListener() {
		@Override
		public void clientDidRequireAuthentication(final DiscoverClient client) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BrowseActivity.this.clientDidRequireAuthentication(client);	
				}
			});
		}
		
		@Override
		public void clientDidFailWithError(final DiscoverClient client, final String error) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BrowseActivity.this.clientDidFailWithError(client, error);	
				}
			});
		}
		
		@Override
		public void clientDidGetFileList(final DiscoverClient client, final ResourceNode dirEntry) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BrowseActivity.this.clientDidGetFileList(client, dirEntry);	
				}
			});
		}
		
		@Override
		public void clientDidCreateFolder(final DiscoverClient client, final String remotePath) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BrowseActivity.this.clientDidCreateFolder(client, remotePath);	
				}
			});
		}
		
		@Override
		public void clientDidDeleteRemoteFile(final DiscoverClient client, final String remotePath) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BrowseActivity.this.clientDidDeleteRemoteFile(client, remotePath);	
				}
			});
		}
		
		@Override
		public void clientDidMoveRemoteFile(final DiscoverClient client, final String remoteSrcPath, final String remoteDstPath) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BrowseActivity.this.clientDidMoveRemoteFile(client, remoteSrcPath, remoteDstPath);	
				}
			});
		}
		
		@Override
		public void clientDidReceiveDataOfRemoteFile(final DiscoverClient client, final byte[] data, final String remotePath) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BrowseActivity.this.clientDidReceiveDataOfRemoteFile(client, data, remotePath);	
				}
			});
		}
		
		@Override
		public void clientDidStartDownloadRemoteFile(final DiscoverClient client, final String remotePath) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BrowseActivity.this.clientDidStartDownloadRemoteFile(client, remotePath);	
				}
			});
		}
		
		@Override
		public void clientDidFailDownloadRemoteFile(final DiscoverClient client, final String remotePath, final String err) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BrowseActivity.this.clientDidFailDownloadRemoteFile(client, remotePath, err);	
				}
			});
		}
		
		@Override
		public void clientDidFinishDownloadRemoteFile(final DiscoverClient client, final String remotePath) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BrowseActivity.this.clientDidFinishDownloadRemoteFile(client, remotePath);	
				}
			});
		}
	};
	/**
	 * Read by onCreateDialog when the failure and progress dialogs are built, so callers set them
	 * before showDialog.
	 */
	private String mErrorMessage;
	private String mProgressHint;
	private boolean mProgressCancellable = true;
	/**
	 * Node the last tap or long press landed on; the delete, rename, open and download actions all
	 * act on it.
	 */
	protected Node mTargetNode;
	/**
	 * Node being moved or renamed; clientDidMoveRemoteFile rewrites its path and re-parents it.
	 */
	private Node mMoveNode;
	/**
	 * Stream and file of the download in progress; clearDownloading closes the stream and, on
	 * failure, deletes the partial file.
	 */
	private OutputStream mDownloadingStream;
	private File mDownloadingFile;
	/**
	 * Decide what clientDidFinishDownloadRemoteFile does with the finished file: nothing, view it
	 * directly, or show a chooser.
	 */
	private boolean mOpenAfterDownload = false;
	private boolean mOpenWith = false;
	/**
	 * Brand names in sorted order and the entities under each brand, both filled by
	 * updateEntityMaps for the top-level list.
	 */
	private List<String> mSortedBrands = new ArrayList<String>();
	private Map<String, List<EntityNode>> mEntityMap = new HashMap<String, List<EntityNode>>();
	/**
	 * Entity being browsed, holding a stack of listed folders; null means the top-level entity
	 * list is shown.
	 */
	protected EntityNode mActiveEntity = null;
	
	/**
	 * Builds a new client bound to this activity, the shared forwarding listener and the given
	 * entity.
	 */
	private DiscoverClient acquireClient(EntityNode entity) {
		DiscoverClient ret = new DiscoverClient();
		ret.setContext(this);
		ret.setListener(mDiscoverListener);
		ret.setEntity(entity);
		
		return ret;
	}
	
	/**
	 * Reuses the current client while it belongs to an equal entity, so cancel and the stored last
	 * operation stay on one object; otherwise it creates a new client.
	 */
	protected DiscoverClient getClient(EntityNode entity) {
		if(mClient == null || !mClient.getEntity().equals(entity)) {
			mClient = acquireClient(entity);
		}
		return mClient;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews looks up its views.
		setContentView(R.layout.activity_browse);

		// init views
		initViews();
	}
	
	/**
	 * Android calls this only the first time an id is shown, or after removeDialog, so text baked
	 * in here, such as the progress hint, changes only because the callbacks remove dialogs
	 * instead of dismissing them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch(id) {
		case DIALOG_PROGRESS:
			dlg = DialogUtil.createIndeterminateProgressDialog(this, 
					id, 
					mProgressHint, 
					mProgressCancellable, 
					this);
			break;
			
		case DIALOG_OPERATION_FAILED:
			dlg = DialogUtil.createOKWarningDialog(this, 
					id, 
					mErrorMessage, 
					null);
			break;
			
		case DIALOG_PATH_STACK:
			// Lists the path from the current folder upward. For a top path of /a/b/, split gives
			// "", "a", "b". Reading backward and skipping empties gives b, then a, then the root
			// /, and finally the service list as the last row.
			List<CharSequence> components = new ArrayList<CharSequence>();
			if(mActiveEntity != null) {
				ResourceNode top = mActiveEntity.peek();
				String[] f = top.path.split("/");
				for(int i=f.length - 1; i>=0;i--) {
					if(!TextUtils.isEmpty(f[i]))
						components.add(f[i]);
				}
				components.add("/");
			}
			components.add(getString(R.string.service_list));
			dlg = DialogUtil.createListDialog(this, 
					id, 
					getString(R.string.path_stack), 
					components.toArray(new CharSequence[components.size()]), 
					0, 
					this);
			break;
			
		case DIALOG_INPUT_NEW_FOLDER_NAME:
			dlg = DialogUtil.createInputDialog(this, 
					id, 
					getString(R.string.hint_enter_new_folder_name), 
					null,
					false,
					this);
			break;
			
		case DIALOG_FOLDER_NAME_IS_EMPTY:
			dlg = DialogUtil.createOKWarningDialog(this, 
					id, 
					getString(R.string.warning_folder_name_is_empty), 
					null);
			break;
			
		case DIALOG_CANNOT_DOWNLOAD_BECAUSE_NO_SDCARD:
			dlg = DialogUtil.createOKWarningDialog(this,
					id,
					getString(R.string.warning_cannot_download_because_no_sdcard),
					null);
			break;
			
		case DIALOG_CONFIRM_DELETE:
			// Casts mTargetNode to a resource; in this class the delete item is added only by the
			// resource context menu.
			dlg = DialogUtil.createYesNoWarningDialog(this, 
					id, 
					String.format(getString(R.string.warning_delete_resource), ((ResourceNode)mTargetNode).getSortingName()), 
					this);
			break;
			
		case DIALOG_RENAME_RESOURCE:
			// The current name is prefilled so the user edits rather than retypes it.
			dlg = DialogUtil.createInputDialog(this, 
					id, 
					getString(R.string.hint_enter_new_file_name), 
					DiscoverUtil.lastPathComponent(((ResourceNode)mTargetNode).path), 
					false, 
					this);
			break;
			
		case DIALOG_NEW_RESOURCE_NAME_IS_EMPTY:
			dlg = DialogUtil.createOKWarningDialog(this, 
					id, 
					getString(R.string.warning_new_file_name_is_empty), 
					null);
			break;
			
		case DIALOG_PLEASE_SELECT_MOVE_DEST:
			dlg = DialogUtil.createOKWarningDialog(this, 
					id, 
					getString(R.string.warning_please_select_move_dest), 
					null);
			break;
			
		case DIALOG_NEW_RESOURCE_NAME_IS_SAME_AS_OLD:
			dlg = DialogUtil.createOKWarningDialog(this, 
					id, 
					getString(R.string.warning_new_name_is_same_as_old), 
					null);
			break;
			
		case DIALOG_NO_ENOUGH_SD_CARD_STORAGE:
			dlg = DialogUtil.createOKWarningDialog(this, 
					id, 
					getString(R.string.warning_no_enough_sd_card_space),
					null);
			break;
			
		case DIALOG_CANNOT_CREATE_DOWNLOAD_FOLDER:
			dlg = DialogUtil.createOKWarningDialog(this,
					id, 
					getString(R.string.warning_cannot_create_download_folder),
					null);
			break;
			
		case DIALOG_CANNOT_CREATE_DOWNLOAD_FILE:
			dlg = DialogUtil.createOKWarningDialog(this,
					id, 
					getString(R.string.warning_cannot_create_download_file),
					null);
			break;
			
		// Kept in a field so the start and data callbacks can set its maximum and progress.
		case DIALOG_DOWNLOADING:
			mDownloadProgressDialog = DialogUtil.createDeterminateProgressDialog(this, 
					id, 
					getString(R.string.hint_downloading), 
					true, 
					this);
			dlg = mDownloadProgressDialog;
			break;
			
		case DIALOG_INPUT_FILE_PASSWORD:
			dlg = DialogUtil.createUserPwdDialog(this,
							id,
							this);
			break;
			
		case DIALOG_NO_ENOUGH_SPACE_TO_DOWNLOAD_TEMP:
		    dlg = DialogUtil.createOKWarningDialog(this, 
	                id, 
	                getString(R.string.warning_no_enough_space_to_download_temp), 
	                null);
            break;
			
		// The stored sort preference is the preselected row.
		case DIALOG_SELECT_SORT_BY:
			dlg = DialogUtil.createListDialog(this, 
					id, 
					getString(R.string.sort), 
					getResources().getStringArray(R.array.sort_by_array), 
					PrefUtil.getRemoteSortBy(),
					this);
			break;
			
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		
		return dlg;
	}

	@Override
	public void onInputDialogCancel(int id) {
		// nothing to do
	}

	@Override
	public void onInputDialogOK(int id, String value) {
		switch(id) {
		case DIALOG_INPUT_NEW_FOLDER_NAME:
			if(TextUtils.isEmpty(value)) {
				showDialog(DIALOG_FOLDER_NAME_IS_EMPTY);
			} else {
				// show progress dlg
				setProgressHint(getString(R.string.hint_creating_folder));
				setProgressCancellable(false);
				showDialog(DIALOG_PROGRESS);
				
				// call client
				ResourceNode top = mActiveEntity.peek();
				// Folder paths carry a trailing slash here, so the new path gets one if
				// appendPathComponent did not add it.
				String fullPath = DiscoverUtil.appendPathComponent(top.path, value);
				if(!fullPath.endsWith("/")) {
					fullPath = fullPath + "/";
				}
				getClient(mActiveEntity).createFolder(fullPath);
			}
			break;
			
		case DIALOG_RENAME_RESOURCE:
			if(TextUtils.isEmpty(value)) {
				showDialog(DIALOG_NEW_RESOURCE_NAME_IS_EMPTY);
			} else if(value.equalsIgnoreCase(DiscoverUtil.lastPathComponent(((ResourceNode)mTargetNode).path))) {
				showDialog(DIALOG_NEW_RESOURCE_NAME_IS_SAME_AS_OLD);
			} else {
				// show progress dlg
				setProgressHint(getString(R.string.hint_renaming));
				setProgressCancellable(false);
				showDialog(DIALOG_PROGRESS);
				
				// call client
				mMoveNode = mTargetNode;
				String srcPath = ((ResourceNode)mTargetNode).path;
				ResourceNode top = mActiveEntity.peek();
				// The new name is joined to the folder on top of the stack, which is the folder
				// the renamed item was picked from.
				String dstPath = DiscoverUtil.appendPathComponent(top.path, value);
				// A folder keeps its trailing slash after renaming, so it is still treated as a
				// folder path.
				if(srcPath.endsWith("/") && !dstPath.endsWith("/")) {
					dstPath = dstPath + "/";
				}
				getClient(mActiveEntity).move(srcPath, dstPath);
			}
			break;

		}
	}

	@Override
	public void onUserPwdDialogCancel(int id) {
		switch(id) {
		case DIALOG_INPUT_FILE_PASSWORD:
			// Clears the shared waiting client so the abandoned operation cannot be restarted
			// later, then drops any partial download.
			DiscoverClient.WAITING_CLIENT = null;
			clearDownloading(false);
			break;
		}
	}

	@Override
	public void onUserPwdDialogOK(int id, String user, String pwd) {
		switch(id) {
		case DIALOG_INPUT_FILE_PASSWORD:
			// Acts only while a client is waiting, and clears the field before restarting so the
			// waiting request is taken only once.
			if(DiscoverClient.WAITING_CLIENT != null) {
				DiscoverClient client = DiscoverClient.WAITING_CLIENT;
				DiscoverClient.WAITING_CLIENT = null;
				switch(client.getOpCode()) {
				// A download gets its determinate dialog back.
				// clientDidRequireAuthentication removed both progress dialogs before asking.
				case HttpConstants.DS_OP_DOWNLOAD:
					showDialog(DIALOG_DOWNLOADING);
					break;
					
				default:
					showDialog(DIALOG_PROGRESS);
					break;
				}
				// The new credentials are stored on the client's entity and in the database under
				// its uuid before restartLastOp runs.
				EntityNode e = client.getEntity();
				e.username = user;
				e.password = pwd;
				DBUtil.updateEntityUserPwd(this, e.uuid, user, pwd);
				client.restartLastOp();
			}
			break;
		}
	}

	@Override
	public void onWarningDialogCancel(int id) {
		// do nothing
	}

	@Override
	public void onWarningDialogOK(int id) {
		switch(id) {
		case DIALOG_CONFIRM_DELETE:
	        setProgressHint(getString(R.string.hint_deleting));
            setProgressCancellable(false);
            showDialog(DIALOG_PROGRESS);
            getClient(mActiveEntity).delete(((ResourceNode)mTargetNode).path);
			break;
		}
	}

	@Override
	public void onListDialogCancel(int id, CharSequence[] items) {
		// do nothing
	}

	@Override
	public void onListDialogOK(int id, CharSequence[] items, int selectedItem) {
		switch(id) {
		case DIALOG_PATH_STACK:
			// The last row is the service list, which leaves the entity. Otherwise row i pops i
			// entries: with rows b, a, /, choosing a pops once and leaves /a/ on top.
			if(selectedItem == items.length - 1) {
				mActiveEntity = null;
			} else {
				for(int i=selectedItem;i>0;i--) {
					mActiveEntity.pop();	
				}
			}
			// The root is rebuilt from the new stack, and the list and path button are refreshed.
			rebuildRoot(getRoot());
			reloadFileList();
			break;
			
		case DIALOG_SELECT_SORT_BY:
			// Picking the option that is already active changes nothing.
			if(selectedItem != PrefUtil.getRemoteSortBy()) {
				// put to preference
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
				Editor edit = pref.edit();
				edit.putInt("pref.remote.sort.by", selectedItem);
				edit.commit();
				
				// refresh data
				rebuildRoot(getRoot());
	            reloadFileList();
	            updateSortByIcon();
			}
			break;
		}
	}

	@Override
	public void onProgressDialogCancel(int id) {
		switch(id) {
		case DIALOG_PROGRESS:
			// Cancels the running request and drops the client so the next action builds a new
			// one.
			mClient.cancel();
			mClient = null;
			break;
			
		case DIALOG_DOWNLOADING:
			mClient.cancel();
			mClient = null;
			// Also closes the stream and deletes the partial file.
			clearDownloading(false);
			break;
		}
	}

	/**
	 * Ends a download. It closes the stream, deletes the file unless success is true, and forgets
	 * the progress dialog; each step checks for null, so with no download in progress only the
	 * dialog field is cleared.
	 */
	private void clearDownloading(boolean success) {
		if(mDownloadingStream != null) {
			try {
				mDownloadingStream.close();
			} catch (IOException e) {
			}
			mDownloadingStream = null;
		}
		if(mDownloadingFile != null) {
			if(!success) {
				mDownloadingFile.delete();
			}
			mDownloadingFile = null;
		}
		mDownloadProgressDialog = null;
	}
		
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// putSerializable needs a Serializable type; the casts match the ArrayList and HashMap
		// these fields are initialised with.
		outState.putSerializable(STATE_SORTED_BRANDS, (ArrayList<String>)mSortedBrands);
		outState.putSerializable(STATE_ENTITY_MAP, (HashMap<String, List<EntityNode>>)mEntityMap);
		if(mActiveEntity != null) outState.putSerializable(STATE_ACTIVE_ENTITY, mActiveEntity);
		// Nodes go in through putSerializable, so Node and its subclasses must be Serializable.
		if(mTargetNode != null) outState.putSerializable(STATE_TARGET_NODE, mTargetNode);
		if(mMoveNode != null) outState.putSerializable(STATE_MOVE_NODE, mMoveNode);
		if(mErrorMessage != null) outState.putString(STATE_ERROR_MESSAGE, mErrorMessage);
		if(mProgressHint != null) outState.putString(STATE_PROGRESS_HINT, mProgressHint);
		outState.putBoolean(STATE_PROGRESS_CANCELLABLE, mProgressCancellable);
		outState.putBoolean(STATE_OPEN_AFTER_DOWNLOAD, mOpenAfterDownload);
		// The download stream, file and client are not part of the saved state.
		outState.putBoolean(STATE_OPEN_WITH, mOpenWith);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		if(savedInstanceState.containsKey(STATE_SORTED_BRANDS)) mSortedBrands = (List<String>)savedInstanceState.getSerializable(STATE_SORTED_BRANDS);
		if(savedInstanceState.containsKey(STATE_ENTITY_MAP)) mEntityMap = (Map<String, List<EntityNode>>)savedInstanceState.getSerializable(STATE_ENTITY_MAP);
		if(savedInstanceState.containsKey(STATE_ACTIVE_ENTITY)) mActiveEntity = (EntityNode)savedInstanceState.getSerializable(STATE_ACTIVE_ENTITY);
		if(savedInstanceState.containsKey(STATE_TARGET_NODE)) mTargetNode = (Node)savedInstanceState.getSerializable(STATE_TARGET_NODE);
		if(savedInstanceState.containsKey(STATE_MOVE_NODE)) mMoveNode = (Node)savedInstanceState.getSerializable(STATE_MOVE_NODE);
		if(savedInstanceState.containsKey(STATE_ERROR_MESSAGE)) mErrorMessage = savedInstanceState.getString(STATE_ERROR_MESSAGE);
		if(savedInstanceState.containsKey(STATE_PROGRESS_HINT)) mProgressHint = savedInstanceState.getString(STATE_PROGRESS_HINT);
		mProgressCancellable = savedInstanceState.getBoolean(STATE_PROGRESS_CANCELLABLE);
		mOpenAfterDownload = savedInstanceState.getBoolean(STATE_OPEN_AFTER_DOWNLOAD);
		mOpenWith = savedInstanceState.getBoolean(STATE_OPEN_WITH);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		if(v == mFileList) {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
			// A long press sets mTargetNode before the menu is shown, and the chosen item's
			// handler reads it afterwards.
			mTargetNode = (Node)mFileList.getAdapter().getItem(acmi.position);
			switch(mTargetNode.type) {
			case Node.NODE_ENTITY:
				onCreateContextMenuForEntity(menu, (EntityNode)mTargetNode);
				break;
				
			case Node.NODE_RESOURCE:
				onCreateContextMenuForResource(menu, (ResourceNode)mTargetNode);
				break;
				
			default:
				super.onCreateContextMenu(menu, v, menuInfo);
				break;
			}
		} else {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	/**
	 * Files get the download and open actions as well as the management ones; folders get only
	 * delete, rename, move and create folder.
	 */
	protected void onCreateContextMenuForResource(ContextMenu menu, ResourceNode targetNode) {
		switch(targetNode.resType) {
		case Constants.RES_TYPE_FILE:
			menu.add(Menu.NONE, MENU_ITEM_DOWNLOAD, Menu.NONE, R.string.download);
			menu.add(Menu.NONE, MENU_ITEM_OPEN, Menu.NONE, R.string.open);
			menu.add(Menu.NONE, MENU_ITEM_OPEN_WITH, Menu.NONE, R.string.open_with);
			menu.add(Menu.NONE, MENU_ITEM_EMAIL_LINK, Menu.NONE, R.string.email_link);
			menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE, R.string.delete);
			menu.add(Menu.NONE, MENU_ITEM_RENAME, Menu.NONE, R.string.rename);
			menu.add(Menu.NONE, MENU_ITEM_MOVE, Menu.NONE, R.string.move);
			menu.add(Menu.NONE, MENU_ITEM_CREATE_FOLDER, Menu.NONE, R.string.create_folder);
			break;
			
		case Constants.RES_TYPE_FOLDER:
			menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE, R.string.delete);
			menu.add(Menu.NONE, MENU_ITEM_RENAME, Menu.NONE, R.string.rename);
			menu.add(Menu.NONE, MENU_ITEM_MOVE, Menu.NONE, R.string.move);
			menu.add(Menu.NONE, MENU_ITEM_CREATE_FOLDER, Menu.NONE, R.string.create_folder);
			break;
		}
	}

	/**
	 * Hook for subclasses to add entity actions.
	 */
	protected void onCreateContextMenuForEntity(ContextMenu menu, EntityNode targetNode) {
		// no entity menu by default
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case MENU_ITEM_DOWNLOAD:
			onMenuItemDownload();
			break;
			
		case MENU_ITEM_OPEN:
		    onMenuItemOpen();
            break;
            
        case MENU_ITEM_OPEN_WITH:
            onMenuItemOpenWith();
            break;
			
		case MENU_ITEM_DELETE:
			onMenuItemDelete();
			break;
			
		case MENU_ITEM_RENAME:
			onMenuItemRename();
			break;
			
		case MENU_ITEM_MOVE:
			onMenuItemMove();
			break;
			
		case MENU_ITEM_EMAIL_LINK:
			onMenuItemEmailLink();
			break;
			
		case MENU_ITEM_CREATE_FOLDER:
			onMenuItemCreateFolder();
			break;
			
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	private void onMenuItemCreateFolder() {
		showDialog(DIALOG_INPUT_NEW_FOLDER_NAME);
	}

	/**
	 * A move starts here and finishes when the user browses to the destination and presses OK in
	 * the move bar.
	 */
	private void onMenuItemMove() {
		mMoveNode = mTargetNode;
		showMoveFileView();
	}

	private void onMenuItemRename() {
		showDialog(DIALOG_RENAME_RESOURCE);
	}

	private void onMenuItemDelete() {
		showDialog(DIALOG_CONFIRM_DELETE);
	}
	
	/**
	 * onMenuItemOpen resets mOpenWith to false, so the flag is set after it returns; the finish
	 * callback reads the flag once the download ends.
	 */
	private void onMenuItemOpenWith() {
	    onMenuItemOpen();
	    mOpenWith = true;
	}

	/**
	 * Downloads a file into a temporary folder and opens it when the download finishes. The folder
	 * is on external storage when present and in the app's files otherwise, and it is cleared on
	 * every open.
	 */
	private void onMenuItemOpen() {
	    mOpenWith = false;
	    ResourceNode res = (ResourceNode)mTargetNode;
	    File dir;
	    boolean bExternal = true;
        if(DiscoverUtil.hasExternalStorage()) {
            dir = new File(Environment.getExternalStorageDirectory(), "Download/temp");
        } else {
            bExternal = false;
            dir = new File(getFilesDir(), "download_temp");
        }
	    if(dir.exists()) {
	        DiscoverUtil.deleteFileRecursively(dir);
	    }
	    
	    // Free space on the chosen storage must be at least the file size reported by the listing.
	    if((bExternal && DiscoverUtil.getExternalStorageAvailableSize() < res.size) || 
	            (!bExternal && DiscoverUtil.getHomeAvailableSize() < res.size)) {
	        showDialog(DIALOG_NO_ENOUGH_SPACE_TO_DOWNLOAD_TEMP);
	    } else {
    	    // The file keeps its remote name. The folder is created only when missing, so a failed
    	    // mkdirs means it could not be created.
    	    mDownloadingFile = new File(dir, DiscoverUtil.lastPathComponent(res.path));
            if(!dir.exists() && !dir.mkdirs()) {
                showDialog(DIALOG_CANNOT_CREATE_DOWNLOAD_FOLDER);
            } else {
                try {
                    // Opening the stream creates or truncates the file; if that fails, the method
                    // returns before showing the download dialog or sending any request.
                    mDownloadingStream = new FileOutputStream(mDownloadingFile);
                } catch (FileNotFoundException e) {
                    showDialog(DIALOG_CANNOT_CREATE_DOWNLOAD_FILE);
                    return;
                }
                // Set before the download starts so the finish callback opens the file.
                mOpenAfterDownload = true;
                showDialog(DIALOG_DOWNLOADING);
                getClient(mActiveEntity).download(res.path);
            }
	    }
    }

    private void onMenuItemEmailLink() {
		// The shared link is the entity URL followed by the resource path, placed in the message
		// body.
		String s = mActiveEntity.url + ((ResourceNode)mTargetNode).path;
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		String[] tos = {"user@mail.example"};
		emailIntent.putExtra(Intent.EXTRA_EMAIL, tos);
		emailIntent.putExtra(Intent.EXTRA_TEXT, 	
				"Hi there,\n\nI want to share with you this file from my iPhone. Check it out by following this link.\n\n" + 
				s +
				"\n\nBy Discover for Android (Link: market://search?q=pname:mobi.callavex.discover )");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "File Sharing - from Discover");
		emailIntent.setType("text/plain");

		// Routes the message through a chooser so the user picks which mail app sends it.
		Intent i = Intent.createChooser(emailIntent, "Choose Email Client");
		startActivity(i);		
	}

	/**
	 * Saves a file into a Download folder, after checking that external storage is present and has
	 * room for the file's listed size.
	 */
	private void onMenuItemDownload() {
	    if(!DiscoverUtil.hasExternalStorage()) {
	        showDialog(DIALOG_CANNOT_DOWNLOAD_BECAUSE_NO_SDCARD);
	    } else {
	        ResourceNode res = (ResourceNode)mTargetNode;
	        long size = 0;
	        if(DiscoverUtil.hasExternalStorage()) {
	            size = DiscoverUtil.getExternalStorageAvailableSize();
	        }
	        
	        if(res.size > size) {
	            showDialog(DIALOG_NO_ENOUGH_SD_CARD_STORAGE);
	        } else {
	            File dir = new File(Constants.START, "Download");
	            mDownloadingFile = new File(dir, DiscoverUtil.lastPathComponent(res.path));
	            if(!dir.exists() && !dir.mkdirs()) {
	                showDialog(DIALOG_CANNOT_CREATE_DOWNLOAD_FOLDER);
	            } else {
	                try {
	                    mDownloadingStream = new FileOutputStream(mDownloadingFile);
	                } catch (FileNotFoundException e) {
	                    showDialog(DIALOG_CANNOT_CREATE_DOWNLOAD_FILE);
	                    return;
	                }
	                // A plain download leaves the file in place when it finishes.
	                mOpenAfterDownload = false;
	                showDialog(DIALOG_DOWNLOADING);
	                getClient(mActiveEntity).download(res.path);
	            }
	        }
	    }
	}

	/**
	 * Shows the move bar naming the item being moved; it stays visible while the user browses to
	 * the destination.
	 */
	private void showMoveFileView() {
		TextView tv = (TextView)findViewById(R.id.tv_hint);
		tv.setText(String.format(getString(R.string.hint_move_file), DiscoverUtil.lastPathComponent(((ResourceNode)mMoveNode).path)));
		View v = findViewById(R.id.ll_move_file);
		v.setVisibility(View.VISIBLE);
	}
	
	private void hideMoveFileView() {
		View v = findViewById(R.id.ll_move_file);
		v.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, OPTION_ITEM_REFRESH, Menu.NONE, R.string.refresh);
		menu.findItem(OPTION_ITEM_REFRESH).setIcon(R.drawable.tab_item_refresh);
		menu.add(Menu.NONE, OPTION_ITEM_ADD, Menu.NONE, R.string.add_service);
		menu.findItem(OPTION_ITEM_ADD).setIcon(android.R.drawable.ic_menu_add);
		menu.add(Menu.NONE, OPTION_ITEM_SETTINGS, Menu.NONE, R.string.settings);
		menu.findItem(OPTION_ITEM_SETTINGS).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, OPTION_ITEM_HELP, Menu.NONE, R.string.help);
		menu.findItem(OPTION_ITEM_HELP).setIcon(android.R.drawable.ic_menu_help);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case OPTION_ITEM_ADD:
			onOptionItemAdd();
			break;
			
		case OPTION_ITEM_SETTINGS:
			onOptionItemSettings();
			break;
			
		case OPTION_ITEM_HELP:
			onOptionItemHelp();
			break;
			
		case OPTION_ITEM_REFRESH:
			onOptionItemRefresh();
			break;
			
		default:
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	/**
	 * Lists the current top folder again; clientDidGetFileList then replaces the top entry with
	 * the new listing.
	 */
	private void onOptionItemRefresh() {
		if(mActiveEntity != null) {
			setProgressHint(getString(R.string.hint_listing_dir));
			setProgressCancellable(true);
			showDialog(DIALOG_PROGRESS);
			ResourceNode top = mActiveEntity.peek();
			getClient(mActiveEntity).list(top.path);
		}
	}

	private void onOptionItemAdd() {
		Intent intent = new Intent(this, AddServiceActivity.class);
		startActivity(intent);
	}

	private void onOptionItemHelp() {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}
	
	private void onOptionItemSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * Entities for the top-level list, supplied by the subclass; updateEntityMaps groups them by
	 * brand.
	 */
	protected abstract List<EntityNode> getEntities();
	
	/**
	 * Assumes the adapter installed in initViews is a ModelBasedAdapter.
	 */
	protected ModelBasedAdapter getFileListAdapter() {
		return (ModelBasedAdapter)mFileList.getAdapter();
	}
	
	protected Node getRoot() {
		return getFileListAdapter().getRoot();
	}
	
	/**
	 * notifyDataSetInvalidated makes the list reread the adapter after rebuildRoot has changed the
	 * root's children.
	 */
	protected void reloadFileList() {
		getFileListAdapter().notifyDataSetInvalidated();
		updatePathStackButton();
	}

	/**
	 * Drops the cached client, since the entities it could belong to are being rebuilt.
	 */
	protected void updateEntityMaps() {
		mClient = null;
		
		// clear
		mSortedBrands.clear();
		mEntityMap.clear();
		
		// new
		for(EntityNode en : getEntities()) {
			// A brand enters mSortedBrands only the first time it is seen, so each brand appears
			// once however many entities share it.
			List<EntityNode> its = mEntityMap.get(en.brand);
			if(its == null) {
				its = new ArrayList<EntityNode>();
				mEntityMap.put(en.brand, its);
				mSortedBrands.add(en.brand);
			}
			its.add(en);
		}
		
		// sort brands
		Collections.sort(mSortedBrands);
		
		// sort entities
		for(Entry<String, List<EntityNode>> e : mEntityMap.entrySet()) {
			List<EntityNode> entities = e.getValue();
			// Entities within a brand are ordered by sorting name, ignoring case.
			Collections.sort(entities, new Comparator<EntityNode>() {
				@Override
				public int compare(EntityNode object1, EntityNode object2) {
					return object1.getSortingName().compareToIgnoreCase(object2.getSortingName());
				}});
		}
	}
	
	/**
	 * Hook for a hint row shown when there are no entities; null shows an empty list.
	 */
	protected HintNode getNoResultHint() {
		return null;
	}
	
	private void updateSortByIcon() {
	    ImageButton ib = (ImageButton)findViewById(R.id.btn_sort_by);
        ib.setImageResource(DiscoverUtil.getRemoteSortByIconId());
	}
	
	/**
	 * Refills root from the current state. With no active entity it adds a title node per brand
	 * followed by that brand's entities. Inside an entity it adds the top folder's children, or a
	 * create-folder row when the folder is empty.
	 */
	protected void rebuildRoot(Node root) {
		root.clear();
		if(mActiveEntity == null) {
			if(mEntityMap.isEmpty()) {
				HintNode node = getNoResultHint();
				if(node != null) root.addChild(node);
			} else {
				for(String key : mSortedBrands) {
					TitleNode tn = Node.newTitleNode();
					tn.title = key;
					root.addChild(tn);

					List<EntityNode> ents = mEntityMap.get(key);
					for(EntityNode en : ents) {
						root.addChild(en);
					}
				}
			}
		} else {
			ResourceNode top = mActiveEntity.peek();
			// An open entity is expected to keep at least its root folder on the stack.
			if(top == null) {
				throw new RuntimeException("No resource in path stack!");
			}
			
			if(top.getChildCount() == 0) {
				CreateFolderNode node = Node.newCreateFolderNode();
				root.addChild(node);
			} else {
			    int curSortBy = PrefUtil.getRemoteSortBy();
			    // Each folder remembers the sort order it was last sorted in. A folder with sortBy
			    // 0 is resorted once after the preference becomes 1, and later rebuilds skip the
			    // sort.
			    if(top.sortBy != curSortBy) {
			        top.sort(new ResourceNodeSorter());
			        top.sortBy = curSortBy;
			    }
			    root.addAllChildrenOf(top);
			}
		}
	}
	
	protected void updatePathStackButton() {
		View bar = findViewById(R.id.ll_button_bar);
		Button btn = (Button)findViewById(R.id.btn_path_stack);
		if(mActiveEntity == null) {
			bar.setVisibility(View.GONE);
		} else {
			bar.setVisibility(View.VISIBLE);
			ResourceNode top = mActiveEntity.peek();
			String path = top.path;
			// Strips a trailing slash except on the root: /a/b/ shows as /a/b, while / stays /.
			if(path.length() > 1 && path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			btn.setText(path);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes up one folder while an entity is open; otherwise the default back action runs.
		if(keyCode == KeyEvent.KEYCODE_BACK && doUpLevel()) {
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Order matters: updateEntityMaps fills the maps that rebuildRoot reads, and the adapter is
	 * set before anything calls getFileListAdapter.
	 */
	private void initViews() {
		// file list
		mFileList = (ListView)findViewById(R.id.lv_files);
		Node root = Node.newRootNode();
		ListAdapter adapter = new DiscoverAdapter(root);
		updateEntityMaps();
		rebuildRoot(root);
		mFileList.setAdapter(adapter);
		updatePathStackButton();
		
		// sort by
		ImageButton ib = (ImageButton)findViewById(R.id.btn_sort_by);
		ib.setImageResource(DiscoverUtil.getRemoteSortByIconId());
		ib.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    showDialog(DIALOG_SELECT_SORT_BY);
			}
			
		});
		
        mFileList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap records the node as mTargetNode before dispatching; clientDidGetFileList
                // later uses it to learn which entity was opened.
                Node n = (Node)mFileList.getAdapter().getItem(position);
                mTargetNode = n;
                onItemClicked(n);
            }
        });
		
		// Long presses on the list reach onCreateContextMenu in this class.
		mFileList.setOnCreateContextMenuListener(this);
		
		Button btn = (Button)findViewById(R.id.btn_path_stack);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonPathStack();
			}
		});
		
		Button btnMoveFileOk = (Button)findViewById(R.id.btn_move_file_ok);
		btnMoveFileOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonMoveFileOK();
			}
		});
		
		Button btnMoveFileCancel = (Button)findViewById(R.id.btn_move_file_cancel);
		btnMoveFileCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonMoveFileCancel();
			}
		});
	}

	private void onButtonMoveFileCancel() {
		mMoveNode = null;
		hideMoveFileView();
	}

	/**
	 * Moves mMoveNode into the folder now on top of the stack, keeping its file name.
	 */
	private void onButtonMoveFileOK() {
		// collect data
		String srcPath = ((ResourceNode)mMoveNode).path;
		String filename = DiscoverUtil.lastPathComponent(srcPath);
		ResourceNode top = mActiveEntity.peek();
		String dstPath = DiscoverUtil.appendPathComponent(top.path, filename);
		
		// for folder, dst path must end with /
		if(srcPath.endsWith("/") && !dstPath.endsWith("/")) {
			dstPath = dstPath + "/";
		}
		// Equal paths mean the user is still in the source folder, so there is nothing to move.
		if(srcPath.equals(dstPath)) {
			showDialog(DIALOG_PLEASE_SELECT_MOVE_DEST);
		} else {
			// show progress dlg
			setProgressHint(getString(R.string.hint_moving));
			setProgressCancellable(false);
			showDialog(DIALOG_PROGRESS);
			
			// hand to client
			getClient(mActiveEntity).move(srcPath, dstPath);
		}		
	}

	private void onButtonPathStack() {
		showDialog(DIALOG_PATH_STACK);
	}

	/**
	 * Pops the top folder; popping the root / leaves the entity and returns to the service list.
	 * Returns false when the service list is already shown, so the back key falls through.
	 */
	private boolean doUpLevel() {
		boolean ret = false;
		if(mActiveEntity != null) {
			// clear top
			ResourceNode lv = mActiveEntity.pop();
			if("/".equals(lv.path)) {
				mActiveEntity = null;
			}
			
			rebuildRoot(getRoot());
			reloadFileList();
			
			ret = true;
		}
		return ret;
	}

	/**
	 * Dispatches by node type; titles, hints and other types do nothing on a tap.
	 */
	protected void onItemClicked(Node n) {
		switch(n.type) {
		case Node.NODE_ENTITY:
			onEntityNodeClicked((EntityNode)n);
			break;
			
		case Node.NODE_CREATE_FOLDER:
			onCreateFolderNodeClicked();
			break;
			
		case Node.NODE_RESOURCE:
			onResourceNodeClicked((ResourceNode)n);
			break;
		}
	}

	private void onCreateFolderNodeClicked() {
		showDialog(DIALOG_INPUT_NEW_FOLDER_NAME);
	}

	/**
	 * Tapping a file opens it the same way the Open menu item does; tapping a folder lists it.
	 */
	protected void onResourceNodeClicked(ResourceNode node) {
		switch(node.resType) {
		case Constants.RES_TYPE_FILE:
			mTargetNode = node;
			onMenuItemOpen();
			break;
			
		case Constants.RES_TYPE_FOLDER:
		case Constants.RES_TYPE_SERVICE_FOLDER:
			setProgressHint(getString(R.string.hint_listing_dir));
			setProgressCancellable(true);
			showDialog(DIALOG_PROGRESS);
			getClient(mActiveEntity).list(node.path);
			break;
		}
	}

	/**
	 * Opens an entity by listing its root; mActiveEntity is set only when that listing arrives.
	 */
	protected void onEntityNodeClicked(EntityNode entity) {
		setProgressHint(getString(R.string.hint_listing_dir));
		setProgressCancellable(true);
		showDialog(DIALOG_PROGRESS);
		getClient(entity).list("/");
	}
	
	protected void setProgressHint(String hint) {
		mProgressHint = hint;
	}
	
	/**
	 * Runs when the download completes. It removes the download dialog, announces the local file
	 * with a broadcast, flushes and closes the stream while keeping the file, then opens the file
	 * if requested.
	 */
	protected void clientDidFinishDownloadRemoteFile(DiscoverClient client, String remotePath) {
		removeDialog(DIALOG_DOWNLOADING);
		
		// The path is read here because clearDownloading nulls mDownloadingFile before the open
		// step needs it.
		String localPath = null;
		if(mDownloadingFile != null) {
			localPath = mDownloadingFile.getAbsolutePath();
		}
		
		// notify that the file was downloaded
		if(mDownloadingFile != null) { 
		    Intent intent = new Intent("mobi.callavex.discover.broadcast.file.did.downloaded");
		    intent.putExtra("full_path", mDownloadingFile.getAbsolutePath());
		    sendBroadcast(intent);
		}
		
		// clear
		if(mDownloadingStream != null) {
			try {
				// Flushed before clearDownloading closes the stream; a flush error is ignored, and
				// the file is still kept.
				mDownloadingStream.flush();
			} catch (IOException e) {
			}
		}
		clearDownloading(true);
		
		// open after download?
		if(mOpenAfterDownload) {
		    // Both use the FilesProvider URI, which other apps can read. "Open with" always shows a
		    // chooser with any type. Plain "open" first checks that some activity can view it,
		    // because startActivity throws when none can.
		    if(mOpenWith) {
	            // show app chooser
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(FilesProvider.makeAbsUri(localPath)), "*/*");
                startActivity(Intent.createChooser(i, getString(R.string.open_with)));
		    } else {
    			// query to see if any app can handle
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(FilesProvider.makeAbsUri(localPath)));
    			PackageManager pm = getPackageManager();
    			List<ResolveInfo> acts = pm.queryIntentActivities(i, 0);
    			if(acts.isEmpty()) {
    				Toast.makeText(this, R.string.warning_no_viewer_found, Toast.LENGTH_SHORT).show();
    			} else {
    			    startActivity(i);
    			}
		    }
		}
	}
	
	protected void clientDidFailDownloadRemoteFile(DiscoverClient client, String remotePath, String err) {
		removeDialog(DIALOG_DOWNLOADING);
		clearDownloading(false);
	}
	
	/**
	 * The bar counts bytes against the target node's listed size, which is cast to int for setMax.
	 */
	protected void clientDidStartDownloadRemoteFile(DiscoverClient client, String remotePath) {
		if(mDownloadProgressDialog != null) {
			mDownloadProgressDialog.setMax((int)((ResourceNode)mTargetNode).size);
			mDownloadProgressDialog.setProgress(0);
		}
	}
	
	protected void clientDidReceiveDataOfRemoteFile(DiscoverClient client, byte[] data, String remotePath) {
		if(mDownloadProgressDialog != null) {
			// Each chunk advances the bar by its length and is written to the stream; a write
			// failure cancels the request, removes the dialog and deletes the partial file.
			mDownloadProgressDialog.setProgress(mDownloadProgressDialog.getProgress() + data.length);
			try {
				mDownloadingStream.write(data);
			} catch (IOException e) {
				mClient.cancel();
				mClient = null;
				removeDialog(DIALOG_DOWNLOADING);
				clearDownloading(false);
			}
		}
	}
	
	/**
	 * Replaces the progress dialog with the failure dialog showing the client's error text.
	 */
	protected void clientDidFailWithError(DiscoverClient client, String error) {
		removeDialog(DIALOG_PROGRESS);
		setErrorMessage(error);
		showDialog(DIALOG_OPERATION_FAILED);
		
		// restore ui
		switch(client.getOpCode()) {
		// After a move, the move bar is hidden so the user is not left mid-move.
		case HttpConstants.DS_OP_MOVE:
			hideMoveFileView();
			break;
		}
	}

	/**
	 * Both progress dialogs are removed and the client is parked in the shared WAITING_CLIENT
	 * field; the password dialog's OK restarts that client's last operation.
	 */
	protected void clientDidRequireAuthentication(DiscoverClient client) {
		removeDialog(DIALOG_PROGRESS);
		removeDialog(DIALOG_DOWNLOADING);
		DiscoverClient.WAITING_CLIENT = client;
		showDialog(DIALOG_INPUT_FILE_PASSWORD);
	}

	/**
	 * Updates the local tree after a move or rename instead of listing the folder again.
	 */
	protected void clientDidMoveRemoteFile(DiscoverClient client, final String remoteSrcPath, final String remoteDstPath) {
		removeDialog(DIALOG_PROGRESS);
		
		// modify model
		if(!remoteSrcPath.equals(remoteDstPath)) {
			// first remove dst node from current dir
			ResourceNode top = mActiveEntity.peek();
			// Removes any entry already at the destination in the current folder, so the moved
			// node does not appear twice.
			top.removeChildByPath(remoteDstPath);
			
			// remove src node from its parent
			ResourceNode srcDir = mActiveEntity.tryFindParent((ResourceNode)mMoveNode);
			if(srcDir != null) {
				srcDir.removeChildByPath(remoteSrcPath);
			}
			
			// check if dst should be added
			if(remoteDstPath.startsWith(top.path)) {
				((ResourceNode)mMoveNode).path = remoteDstPath;
				top.addChild(mMoveNode);
				top.sort(new ResourceNodeSorter());
			}
			
			// refresh list view
			rebuildRoot(getRoot());
			reloadFileList();
		}
		mMoveNode = null;
		
		// hide move file view
		hideMoveFileView();
	}

	/**
	 * Pushes a new listing onto the active entity's stack and shows it.
	 */
	protected void clientDidGetFileList(DiscoverClient client, ResourceNode dirEntry) {
		removeDialog(DIALOG_PROGRESS);
		
		// for first level
		if(mActiveEntity == null) {
			// The first listing of an entity arrives with no active entity, so the tapped node
			// stored in mTargetNode becomes the active entity.
			if(mTargetNode.type != Node.NODE_ENTITY) {
				throw new RuntimeException("Active entity is null");
			} else {
				mActiveEntity = (EntityNode)mTargetNode;
			}
		}
		
		// check if top is same as listed dir
		ResourceNode top = mActiveEntity.peek();
		// Listing the folder that is already on top, as Refresh does, replaces that entry instead
		// of stacking a duplicate. Listing a folder further up, as the up-folder entry does, first
		// pops the folders below it.
		while(top != null && top.path.startsWith(dirEntry.path)) {
			// With a stack of /, /a/, /a/b/, a listing of /a/ pops /a/b/ and /a/ and then pushes
			// the new /a/; a listing of / empties the whole stack, since every path starts with /.
			mActiveEntity.pop();
			top = mActiveEntity.peek();
		}
		mActiveEntity.push(dirEntry);
		
		// refresh list
		rebuildRoot(getRoot());
		reloadFileList();
	}

	/**
	 * Adds a folder node for the created path to the current folder, stamped with the local time,
	 * without listing the folder again.
	 */
	protected void clientDidCreateFolder(DiscoverClient client, String remotePath) {
		// construct new folder node and add it to active entity's top node
		removeDialog(DIALOG_PROGRESS);
		ResourceNode newFolder = Node.newResourceNode();
		newFolder.resType = Constants.RES_TYPE_FOLDER;
		newFolder.path = remotePath;
		newFolder.lastModified = System.currentTimeMillis();
		
		ResourceNode top = mActiveEntity.peek();
		top.addChild(newFolder);
		top.sort(new ResourceNodeSorter());
		
		rebuildRoot(getRoot());
		reloadFileList();
	}
	
	/**
	 * The list is rebuilt only when a child with that path was found and removed.
	 */
	protected void clientDidDeleteRemoteFile(DiscoverClient client, String remotePath) {
		removeDialog(DIALOG_PROGRESS);
		ResourceNode top = mActiveEntity.peek();
		if(top.removeChildByPath(remotePath)) {
			rebuildRoot(getRoot());
			reloadFileList();
		}
	}

	protected void setErrorMessage(String errorMessage) {
		this.mErrorMessage = errorMessage;
	}

	/**
	 * Decides whether the next progress dialog can be cancelled: listings allow it, while create,
	 * rename, move and delete do not.
	 */
	public void setProgressCancellable(boolean progressCancellable) {
		this.mProgressCancellable = progressCancellable;
	}
}
