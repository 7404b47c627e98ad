/*
 * Shows a browsable list of local files and lets the user open, open with, rename, delete, copy or
 * move, email and upload entries. The listed directory is held in mCurrentDir. reloadFileList
 * builds a fresh FileListNode from it through rebuildRoot and swaps that into the adapter, and
 * most file operations end by calling it. Context-menu actions act on the entry recorded in
 * mTargetNode, and each dialog id routes the user's answer back through the DialogUtil listener
 * callbacks implemented here. Copy or move is a two-step mode: the chosen nodes wait in
 * mCopyMoveNodes while the user navigates, and a bar then copies or moves them into mCurrentDir.
 */
package mobi.callavex.discover.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import mobi.callavex.discover.Constants;
import mobi.callavex.discover.R;
import mobi.callavex.discover.provider.FilesProvider;
import mobi.callavex.discover.ui.adapters.DiscoverAdapter;
import mobi.callavex.discover.ui.adapters.ModelBasedAdapter;
import mobi.callavex.discover.ui.client.BaseDiscoverClientListener;
import mobi.callavex.discover.ui.client.DiscoverClient;
import mobi.callavex.discover.ui.client.DiscoverClientListener;
import mobi.callavex.discover.ui.models.CreateFolderNode;
import mobi.callavex.discover.ui.models.EntityNode;
import mobi.callavex.discover.ui.models.FileListNode;
import mobi.callavex.discover.ui.models.FileNode;
import mobi.callavex.discover.ui.models.Node;
import mobi.callavex.discover.ui.models.ShortcutNode;
import mobi.callavex.discover.utils.DBUtil;
import mobi.callavex.discover.utils.DialogUtil;
import mobi.callavex.discover.utils.DiscoverUtil;
import mobi.callavex.discover.utils.PrefUtil;
import mobi.callavex.discover.utils.ServerUtil;

/**
 * All five DialogUtil listener interfaces are implemented here, so this activity receives the OK
 * and cancel answers for the dialogs it builds. The int id passed back is the DIALOG_ constant the
 * dialog was created with, and each callback switches on it.
 */
public class HomeActivity
	extends Activity
	implements DialogUtil.WarningDialogListener, DialogUtil.InputDialogListener, DialogUtil.ListDialogListener,
		DialogUtil.ProgressDialogListener, DialogUtil.UserPwdDialogListener
{	
	/**
	 * Dialog ids used with showDialog and onCreateDialog. The same id comes back in the listener
	 * callbacks, so each value must stay distinct within this set.
	 */
	private static final int DIALOG_CONFIRM_DELETE_LINK = 1;
	private static final int DIALOG_CONFIRM_DELETE_FILE = 2;
	private static final int DIALOG_CONFIRM_DELETE_NON_EMPTY_FOLDER = 3;
	private static final int DIALOG_INPUT_NEW_FOLDER_NAME = 4;
	private static final int DIALOG_RENAME_FILE = 5;
	private static final int DIALOG_FAILED_TO_DELETE_FILE = 6;
	private static final int DIALOG_FOLDER_NAME_IS_EMPTY = 7;
	private static final int DIALOG_NEW_FILE_NAME_IS_EMPTY = 8;
	private static final int DIALOG_FAILED_TO_RENAME_FILE = 9;
	private static final int DIALOG_FAILED_TO_CREATE_FOLDER = 10;
	private static final int DIALOG_PATH_STACK = 14;
	private static final int DIALOG_WARNING_MOVE_DEST_EXISTS = 15;
	private static final int DIALOG_FAILED_TO_MOVE_SINGLE_FILE = 16;
	private static final int DIALOG_FAILED_TO_MOVE_SINGLE_FILE_BECAUSE_DEST_CANNOT_BE_DELETE = 17;
	private static final int DIALOG_PLEASE_SELECT_MOVE_DEST = 18;
	private static final int DIALOG_NEW_RESOURCE_NAME_IS_SAME_AS_OLD = 19;
	private static final int DIALOG_NO_ENTITY_TO_UPLOAD = 20;
	private static final int DIALOG_UPLOADING = 21;
	private static final int DIALOG_INPUT_FILE_PASSWORD = 22;
	private static final int DIALOG_CONFIRM_USING_LAST_UPLOAD_LOCATION = 23;
	private static final int DIALOG_WARNING_LARGE_ATTACHMENT = 24;
	private static final int DIALOG_SELECT_SORT_BY = 25;
	private static final int DIALOG_CONFIRM_DELETE_MULTI_FILES = 26;
	private static final int DIALOG_SOME_FILE_FAILED_TO_DELETE = 27;
	private static final int DIALOG_CANNOT_OPEN_MULTI_FILES = 28;
	private static final int DIALOG_CANNOT_RENAME_MULTI_FILES = 29;
	private static final int DIALOG_CANNOT_EMAIL_MULTI_FILES = 30;
	private static final int DIALOG_SOME_FILES_FAIL_TO_COPY_MOVE = 31;
	private static final int DIALOG_PLEASE_SELECT_COPY_DEST = 32;
	private static final int DIALOG_WARNING_COPY_DEST_EXISTS = 33;
	private static final int DIALOG_FAILED_TO_COPY_SINGLE_FILE_BECAUSE_DEST_CANNOT_BE_DELETE = 34;
	private static final int DIALOG_FAILED_TO_COPY_SINGLE_FILE = 35;
	private static final int DIALOG_CANNOT_UPLOAD_MULTI_FILES = 36;

	/**
	 * Option menu ids. onPrepareOptionsMenu rebuilds the menu with these on each call, and
	 * onOptionsItemSelected dispatches on them.
	 */
	private static final int OPTION_ITEM_SEARCH = 2;
	private static final int OPTION_ITEM_SERVER_INFO = 3;
	private static final int OPTION_ITEM_START_OR_STOP_SERVER = 4;
	private static final int OPTION_ITEM_SETTINGS = 5;
	private static final int OPTION_ITEM_HELP = 6;
	
	/**
	 * Context menu ids. createFileContextMenu or createFolderContextMenu adds them, and
	 * onContextItemSelected dispatches on them.
	 */
	private static final int MENU_ITEM_OPEN = 1;
	private static final int MENU_ITEM_DELETE = 2;
	private static final int MENU_ITEM_RENAME = 3;
	private static final int MENU_ITEM_COPY_OR_MOVE = 4;
	private static final int MENU_ITEM_CREATE_FOLDER = 5;
	private static final int MENU_ITEM_UPLOAD = 6;
	private static final int MENU_ITEM_EMAIL_ATTACHMENT = 7;
	private static final int MENU_ITEM_OPEN_WITH = 8;
	private static final int MENU_ITEM_SELECT_ALL = 9;
	private static final int MENU_ITEM_DESELECT_ALL = 10;
	
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes. doSingleEmailAttachment asks for confirmation only when
	 * a file is strictly larger than this.
	 */
	private static final long MAX_EMAIL_ATTACHMENT_SIZE = 10 * 1024 * 1024;

	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState. onCreate also checks
	 * STATE_MOVE_NODES so it can reopen the copy/move bar.
	 */
	private static final String STATE_CURRENT_DIR = "mobi.callavex.discover.current.dir";
	private static final String STATE_TARGET_NODE_POSITION = "mobi.callavex.discover.target.node.position";
	private static final String STATE_MOVE_NODES = "mobi.callavex.discover.move.nodes";
	private static final String STATE_MOVE_FAIL_INFO = "mobi.callavex.discover.move.fail.info";

	private ListView mFileList;
	/**
	 * The directory being listed. rebuildRoot reads it. doUpLevel, the path-stack dialog, folder
	 * taps, the SD card shortcut and initStartFolder change it, then reload the list.
	 */
	private File mCurrentDir;
	/**
	 * Non-null only while copy/move mode is active. It holds the entries picked for copy or move,
	 * and endCopyMoveFileMode resets it to null. rebuildRoot also uses it to preselect those
	 * entries when their folder is listed again.
	 */
	private ArrayList<FileNode> mCopyMoveNodes;
	/**
	 * Failure text for a multi-entry copy or move. It must be set before
	 * DIALOG_SOME_FILES_FAIL_TO_COPY_MOVE is shown, because onCreateDialog uses this field as the
	 * dialog's message.
	 */
	private String mCopyMoveFailInfo;
	
	// for we can distingush which node do we operate,
	// because we may click a node to create a context menu whose item
	// will be clicked later. Between these two actions,
	// what the target node is modified.
	private Node mTargetNode;
	
	/**
	 * Set when onCreateDialog builds DIALOG_UPLOADING and cleared by clearUploading. The progress
	 * callbacks check it for null, so upload events that arrive after the dialog is gone change
	 * nothing.
	 */
	private ProgressDialog mUploadingProgressDialog;
	
	/**
	 * Hands each message to onMessage. Any message it does not claim (onMessage returns false)
	 * falls through to the default Handler processing.
	 */
	protected Handler mHandler =
		new Handler()
		{
			public void handleMessage(Message msg)
			{
				if (!onMessage(msg))
				{
					super.handleMessage(msg);
				}
			}
		};
	
	/**
	 * Reacts to the app's own file-change broadcasts. It is registered in onCreate and
	 * unregistered in onDestroy. A reload happens only when the changed path's parent is the
	 * directory on screen.
	 */
	private BroadcastReceiver mBroadcastReceiver =
		new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if ("mobi.callavex.discover.broadcast.file.did.created".equals(action)
						|| "mobi.callavex.discover.broadcast.file.did.deleted".equals(action)
						|| "mobi.callavex.discover.broadcast.file.did.uploaded".equals(action)
						|| "mobi.callavex.discover.broadcast.file.did.downloaded".equals(action))
				{
					// The full_path extra names the changed file, and its parent is compared. So a
					// change to /sd/a/b.txt reloads the list only while /sd/a is shown.
					File f = new File(intent.getStringExtra("full_path"));
					if (DiscoverUtil.isSameFile(mCurrentDir, f.getParentFile()))
					{
						reloadFileList();
					}
				}
				else if ("mobi.callavex.discover.broadcast.file.name.did.changed".equals(action))
				{
					// Rename broadcasts are matched on the parent of the old path given in
					// old_full_path.
					File oldFile = new File(intent
							.getStringExtra("old_full_path"));
					if (DiscoverUtil.isSameFile(mCurrentDir, oldFile.getParentFile()))
					{
						reloadFileList();
					}
				}
				else if ("mobi.callavex.discover.broadcast.reload.file.list".equals(action))
				{
					// need_modify_root asks for START and ROOT to be recomputed first.
					// initStartFolder also resets mCurrentDir to START, so the reload that follows
					// lists the start folder.
					boolean needModifyRoot =
						intent.getBooleanExtra("need_modify_root", false);
					if (needModifyRoot)
					{
						initStartFolder();
					}
					reloadFileList();
				}
			}
		};
	
	/**
	 * Watches media mount and unmount. It is registered separately from mBroadcastReceiver because
	 * its filter needs a data scheme.
	 */
	private BroadcastReceiver mSDCardBroadcastReceiver =
		new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if (Intent.ACTION_MEDIA_MOUNTED.equals(action))
				{
					// On mount, START and ROOT are recomputed from the external storage directory,
					// and the listing returns to START before reloading.
					initStartFolder();
					reloadFileList();
				}
				else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action))
				{
					// intent.getData() will return sd card's path.
					reloadFileList();
				}
			}
		};
	
	/**
	 * Each client callback is re-posted with runOnUiThread to the protected method of the same
	 * name below. This way dialog and view work runs on the UI thread, whichever thread the client
	 * reports from.
	 */
	private DiscoverClientListener mDiscoverListener =
		new BaseDiscoverClientListener()
		{
			@Override
			public void clientDidRequireAuthentication(final DiscoverClient client)
			{
				runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							HomeActivity.this.clientDidRequireAuthentication(client);
						}
					});
			}
	
			@Override
			public void clientDidStartUploadLocalFile(final DiscoverClient client, final String localPath,
					final String remotePath)
			{
				runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							HomeActivity.this.clientDidStartUploadLocalFile(client, localPath, remotePath);
						}
					});
			}
	
			@Override
			public void clientDidUploadData(final DiscoverClient client, final int uploadedDataLength, final String localPath,
					final String remotePath)
			{
				runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							HomeActivity.this.clientDidUploadData(client, uploadedDataLength, localPath, remotePath);
						}
					});
			}
			
			@Override
			public void clientDidFailUploadLocalFile(final DiscoverClient client, final String localPath,
					final String remotePath)
			{
				runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							HomeActivity.this.clientDidFailUploadLocalFile(client, localPath, remotePath);
						}
					});
			}
			
			@Override
			public void clientDidFinishUploadLocalFile(final DiscoverClient client, final String localPath,
					final String remotePath)
			{
				runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							HomeActivity.this.clientDidFinishUploadLocalFile(client, localPath, remotePath);
						}
					});
			}
		};
	
	/**
	 * Order matters here. PrefUtil must be initialised before initStartFolder and initViews read
	 * preferences, and initStartFolder must set mCurrentDir before initViews builds the first
	 * listing from it.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		PrefUtil.init(this);

		initAdContainer();
		initStartFolder();
		initViews();

		IntentFilter filter = new IntentFilter();
		filter.addAction("mobi.callavex.discover.broadcast.file.did.created");
		filter.addAction("mobi.callavex.discover.broadcast.file.did.deleted");
		filter.addAction("mobi.callavex.discover.broadcast.file.name.did.changed");
		filter.addAction("mobi.callavex.discover.broadcast.file.did.uploaded");
		filter.addAction("mobi.callavex.discover.broadcast.reload.file.list");
		filter.addAction("mobi.callavex.discover.broadcast.file.did.downloaded");
		registerReceiver(mBroadcastReceiver, filter);
		
		IntentFilter sdCardFilter = new IntentFilter();
		sdCardFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		sdCardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media mount and unmount intents carry a file URI as their data. A filter without the
		// file scheme would not match them.
		sdCardFilter.addDataScheme("file");
		registerReceiver(mSDCardBroadcastReceiver, sdCardFilter);
		
		// Only the copy/move bar is restored here, since showCopyMoveFileView needs
		// mCopyMoveNodes. The directory and target node are restored afterwards in
		// onRestoreInstanceState.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(STATE_MOVE_NODES))
			{
				mCopyMoveNodes = (ArrayList<FileNode>) savedInstanceState.getSerializable(STATE_MOVE_NODES);
				showCopyMoveFileView();
			}
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent)
	{
		switch (requestCode)
		{
			case Constants.REQ_SELECT_REMOTE_PATH:
			{
				if (resultCode == Activity.RESULT_OK)
				{
					// REQ_SELECT_REMOTE_PATH comes from SelectRemotePathActivity. The chosen location is
					// saved first so the next upload can offer it again.
					String uuid = dataIntent.getStringExtra("uuid");
					String remotePath = dataIntent.getStringExtra("remote_path");
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("pref.last.upload.entity.uuid", uuid);
					edit.putString("pref.last.upload.remote.path", remotePath);
					edit.commit();
					// doUpload reads the file to send from mTargetNode. So the node chosen before
					// SelectRemotePathActivity opened must still be in that field when the result
					// arrives.
					doUpload(uuid, remotePath);
				}
				break;
			}
			
			default:
			{
				super.onActivityResult(requestCode, resultCode, dataIntent);
				break;
			}
		}
	}

	/**
	 * Back climbs one directory while mCurrentDir is below ROOT. At ROOT, doUpLevel returns false
	 * and the default back handling runs, so the activity can finish.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (doUpLevel())
			{
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Looks up the stored entity by uuid, shows the progress dialog, then starts uploading
	 * mTargetNode's file to remotePath. If the uuid matches no entity, it only logs and returns,
	 * and no dialog appears. Progress, completion, failure and authentication requests arrive
	 * later through mDiscoverListener.
	 */
	private void doUpload(String entityUuid, String remotePath)
	{
		EntityNode en = DBUtil.getEntity(this, entityUuid);
		if (en == null)
		{
			Log.e("Discover", "Can't find entity whose uuid is " + entityUuid);
			return;
		}
		
		// The first showDialog for an id calls onCreateDialog immediately. So
		// mUploadingProgressDialog is already set by the time clientDidStartUploadLocalFile sets
		// its maximum.
		showDialog(DIALOG_UPLOADING);

		FileNode fileNode = (FileNode) mTargetNode;
		DiscoverClient client = new DiscoverClient();
		client.setContext(this);
		client.setListener(mDiscoverListener);
		client.setEntity(en);
		client.upload(fileNode.file.getAbsolutePath(), remotePath);
	}

	/**
	 * The current listing's root. reloadFileList replaces it, so callers must fetch it again
	 * rather than keep an earlier instance.
	 */
	private FileListNode getRoot()
	{
		return (FileListNode) getFileListAdapter().getRoot();
	}

	/**
	 * Builds the first listing and wires the toolbar controls and the list listeners. The search
	 * bar's visibility, the keyword text and the selection-mode and sort icons are restored from
	 * PrefUtil.
	 */
	private void initViews()
	{
		mFileList = (ListView) findViewById(R.id.lv_files);
		
		// rebuildRoot fills the root after the adapter holds it but before setAdapter. The
		// ListView's first layout therefore already sees the entries.
		FileListNode root = new FileListNode();
		DiscoverAdapter adapter = new DiscoverAdapter(root);
		rebuildRoot(root);
		mFileList.setAdapter(adapter);

		updatePathStackButton();

		View v = findViewById(R.id.ll_search_bar);
		v.setVisibility(PrefUtil.shouldShowLocalSearchBar() ? View.VISIBLE : View.GONE);
		
		EditText et = (EditText) findViewById(R.id.et_keyword);
		et.setText(PrefUtil.getLocalSearchKeywords());
		
		Button btn = (Button) findViewById(R.id.btn_search);
		btn.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onButtonSearch();
				}
			});
		
		ImageButton ib = (ImageButton) findViewById(R.id.btn_selection_mode);
		ib.setImageResource(PrefUtil.isLocalMultiSelection() ? R.drawable.multi_selection_mode : R.drawable.single_selection_mode);
		ib.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onButtonSelectionMode(v);
				}
			});
		
		ImageButton ibSortBy = (ImageButton) findViewById(R.id.btn_sort_by);
		ibSortBy.setImageResource(DiscoverUtil.getLocalSortByIconId());
		ibSortBy.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onButtonSortBy();
				}
			});

		mFileList.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> av, View v, int position, long id)
					{
						Node node = (Node) (mFileList.getAdapter().getItem(position));
						onItemClicked(node);
					}
				});

		// With the activity registered as the listener, a long press on a row reaches
		// onCreateContextMenu with v equal to mFileList.
		mFileList.setOnCreateContextMenuListener(this);

		Button b = (Button) findViewById(R.id.btn_path_stack);
		b.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Without external storage the path button does nothing, so the path-stack
						// dialog is not built then.
						if (DiscoverUtil.hasExternalStorage())
						{
							onButtonPathStack();
						}
					}
				});
		
		b = (Button) findViewById(R.id.btn_copy_file);
		b.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onButtonCopyFile();
					}
				});
		
		b = (Button) findViewById(R.id.btn_move_file);
		b.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onButtonMoveFile();
				}
			});
		
		b = (Button) findViewById(R.id.btn_copy_move_file_cancel);
		b.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onButtonCopyMoveFileCancel();
				}
			});
	}
	
	private void onButtonSortBy()
	{
		showDialog(DIALOG_SELECT_SORT_BY);
	}
	
	/**
	 * Toggles the stored multi-selection flag. The toast and icon are chosen from the old value
	 * with swapped resources, so both show the new mode; for example, going from single gives
	 * multi_selection_mode. Entering multi mode clears earlier selections, and the invalidate
	 * redraws the check states.
	 */
	private void onButtonSelectionMode(View v)
	{
		boolean multi = PrefUtil.isLocalMultiSelection();
		Toast.makeText(this, multi ? R.string.single_selection_mode : R.string.multi_selection_mode, Toast.LENGTH_SHORT).show();
		
		multi = !multi;
		ImageButton ib = (ImageButton) v;
		ib.setImageResource(multi ? R.drawable.multi_selection_mode : R.drawable.single_selection_mode);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("pref.local.multi.selection", multi);
		edit.commit();
		
		if (multi == true)
		{
			getRoot().deselectAll();
		}
		getFileListAdapter().notifyDataSetInvalidated();
	}
	
	/**
	 * The keyword is committed before the reload because rebuildRoot takes it from PrefUtil, not
	 * from the EditText. Tapping search with an empty field stores an empty keyword.
	 */
	private void onButtonSearch()
	{
		EditText et = (EditText) findViewById(R.id.et_keyword);
		String keyword = et.getText().toString();
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("pref.local.search.keywords", keyword);
		edit.commit();
		
		reloadFileList();
	}
	
	private void updateSortByIcon()
	{
		ImageButton ib = (ImageButton) findViewById(R.id.btn_sort_by);
		ib.setImageResource(DiscoverUtil.getLocalSortByIconId());
	}
	
	private void onButtonCopyMoveFileCancel()
	{
		endCopyMoveFileMode();
	}
	
	/**
	 * Copies the pending entries into mCurrentDir, keeping each source's name. With several
	 * entries, a source the utility reports as the destination or above it stops the whole batch
	 * with a prompt to choose another folder. Otherwise, if any name already exists, the overwrite
	 * warning is shown and the mode stays open until the user answers. The copy runs at once and
	 * the mode ends only when nothing blocks.
	 */
	private void onButtonCopyFile()
	{
		if (mCopyMoveNodes.size() != 1)
		{
			boolean canCopy = true;
			boolean dstExist = false;
			for (FileNode fn : mCopyMoveNodes)
			{
				File src = fn.file;
				String filename = src.getName();
				File dst = new File(mCurrentDir, filename);
				// When mCurrentDir is the source's own folder, dst is the same path as src.
				// Copying there is refused, so the user must navigate elsewhere first.
				if (DiscoverUtil.isSameOrParent(src, dst))
				{
					canCopy = false;
					showDialog(DIALOG_PLEASE_SELECT_COPY_DEST);
					break;
				}
				if (dst.exists())
				{
					dstExist = true;
				}
			}
			if (canCopy)
			{
				if (dstExist)
				{
					showDialog(DIALOG_WARNING_COPY_DEST_EXISTS);
					return;
				}
				doCopyMultiFiles();
				endCopyMoveFileMode();
			}
			else
			{
				showDialog(DIALOG_PLEASE_SELECT_COPY_DEST);
			}
		}
		else
		{
			// Single-entry path. It makes the same checks without the loop, and when dst exists
			// the overwrite decision moves to onWarningDialogOK.
			File src = mCopyMoveNodes.get(0).file;
			String filename = src.getName();
			File dst = new File(mCurrentDir, filename);
			if (DiscoverUtil.isSameOrParent(src, dst))
			{
				showDialog(DIALOG_PLEASE_SELECT_COPY_DEST);
			}
			else
			{
				if (dst.exists())
				{
					showDialog(DIALOG_WARNING_COPY_DEST_EXISTS);
				}
				else
				{
					doCopySingleFile(src, dst);
					endCopyMoveFileMode();
				}
			}
		}
	}
	
	/**
	 * Same flow as onButtonCopyFile, but it moves and uses the move-specific dialog ids. Its
	 * overwrite answer is handled under DIALOG_WARNING_MOVE_DEST_EXISTS.
	 */
	private void onButtonMoveFile()
	{
		if (mCopyMoveNodes.size() != 1)
		{
			boolean canMove = true;
			boolean dstExist = false;
			for (FileNode fn : mCopyMoveNodes)
			{
				File src = fn.file;
				String filename = src.getName();
				File dst = new File(mCurrentDir, filename);
				if (DiscoverUtil.isSameOrParent(src, dst))
				{
					canMove = false;
					showDialog(DIALOG_PLEASE_SELECT_MOVE_DEST);
					break;
				}
				if (dst.exists())
				{
					dstExist = true;
				}
			}
			if (canMove)
			{
				if (dstExist)
				{
					showDialog(DIALOG_WARNING_MOVE_DEST_EXISTS);
					return;
				}
				doMoveMultiFiles();
				endCopyMoveFileMode();
			}
			else
			{
				showDialog(DIALOG_PLEASE_SELECT_MOVE_DEST);
			}
		}
		else
		{
			File src = mCopyMoveNodes.get(0).file;
			String filename = src.getName();
			File dst = new File(mCurrentDir, filename);
			if (DiscoverUtil.isSameOrParent(src, dst))
			{
				showDialog(DIALOG_PLEASE_SELECT_MOVE_DEST);
			}
			else
			{
				if (dst.exists())
				{
					showDialog(DIALOG_WARNING_MOVE_DEST_EXISTS);
				}
				else
				{
					doMoveSingleFile(src, dst);
					endCopyMoveFileMode();
				}
			}
		}
	}
	
	/**
	 * Copies each entry independently, so one failure does not stop the rest. Failed names are
	 * appended one per line after the heading and a blank line, for example heading, then "a.txt",
	 * then "b.txt". The list reloads even after a partial failure, so the copies that worked
	 * appear.
	 */
	private void doCopyMultiFiles()
	{
		StringBuilder buf = new StringBuilder();
		buf.append(getString(R.string.warning_some_files_fail_to_copy));
		buf.append("\n\n");
		boolean partialFailed = false;

		for (FileNode fn : mCopyMoveNodes)
		{
			File src = fn.file;
			File dst = new File(mCurrentDir, src.getName());
			boolean success = DiscoverUtil.copyFile(src, dst, false);
			
			if (!success)
			{
				partialFailed = true;
				buf.append(src.getName());
				buf.append('\n');
			}
		}
		
		if (partialFailed)
		{
			// Stored in the field because onCreateDialog takes the message for
			// DIALOG_SOME_FILES_FAIL_TO_COPY_MOVE from mCopyMoveFailInfo.
			mCopyMoveFailInfo = buf.toString();
			showDialog(DIALOG_SOME_FILES_FAIL_TO_COPY_MOVE);
		}

		reloadFileList();
	}
	
	private void doCopySingleFile(File src, File dst)
	{
		if (DiscoverUtil.copyFile(src, dst, false))
		{
			reloadFileList();
		}
		else
		{
			showDialog(DIALOG_FAILED_TO_COPY_SINGLE_FILE);
		}
	}
	
	/**
	 * Tries a rename first and falls back to copy-then-delete. The failed names are collected the
	 * same way as in doCopyMultiFiles.
	 */
	private void doMoveMultiFiles()
	{
		StringBuilder buf = new StringBuilder();
		buf.append(getString(R.string.warning_some_files_fail_to_move));
		buf.append("\n\n");
		boolean partialFailed = false;

		for (FileNode fn : mCopyMoveNodes)
		{
			File src = fn.file;
			File dst = new File(mCurrentDir, src.getName());
			// if src and dst are not in the same volume, renameTo should fail.
			boolean success = src.renameTo(dst);
			if (!success)
			{
				// Because of the &&, the source is deleted only after a successful copy. A failed
				// copy leaves the original in place and marks the entry as failed.
				success = DiscoverUtil.copyFile(src, dst, false)
						&& DiscoverUtil.deleteFileRecursively(src);
			}
			
			if (!success)
			{
				partialFailed = true;
				buf.append(src.getName());
				buf.append('\n');
			}
		}
		
		if (partialFailed)
		{
			mCopyMoveFailInfo = buf.toString();
			showDialog(DIALOG_SOME_FILES_FAIL_TO_COPY_MOVE);
		}

		reloadFileList();
	}
	
	/**
	 * The single-entry version of the rename, then copy-and-delete fallback. It has its own
	 * failure dialog, which names the first pending entry.
	 */
	private void doMoveSingleFile(File src, File dst)
	{
		boolean rename = src.renameTo(dst);
		if (rename)
		{
			reloadFileList();
		}
		else
		{
			if (DiscoverUtil.copyFile(src, dst, false)
					&& DiscoverUtil.deleteFileRecursively(src))
			{
				reloadFileList();
			}
			else
			{
				showDialog(DIALOG_FAILED_TO_MOVE_SINGLE_FILE);
			}
		}
	}
	
	private void onButtonPathStack()
	{
		showDialog(DIALOG_PATH_STACK);
	}
	
	/**
	 * Returns true only when it moved up. ROOT is the ceiling, so when only the card is managed,
	 * going up stops at the card's top folder.
	 */
	private boolean doUpLevel()
	{
		if (!DiscoverUtil.isSameFile(mCurrentDir, Constants.ROOT))
		{
			mCurrentDir = mCurrentDir.getParentFile();
			reloadFileList();
			return true;
		}
		return false;
	}

	/**
	 * Saves the directory path, the target node's index in the current root, and the copy/move
	 * state. The node is saved as an index because a new root is built after recreation, and the
	 * index is looked up again there.
	 */
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putString(STATE_CURRENT_DIR, mCurrentDir.getAbsolutePath());
		int pos = getRoot().indexOfChild(mTargetNode);
		outState.putInt(STATE_TARGET_NODE_POSITION, pos);
		if (mCopyMoveNodes != null)
		{
			outState.putSerializable(STATE_MOVE_NODES, mCopyMoveNodes);
		}
		
		if (mCopyMoveFailInfo != null)
		{
			outState.putString(STATE_MOVE_FAIL_INFO, mCopyMoveFailInfo);
		}
		
		super.onSaveInstanceState(outState);
	}

	/**
	 * Restores only when a directory was saved. The list is reloaded before the index is read, so
	 * the index is applied to the freshly rebuilt root in rebuildRoot's order. A negative saved
	 * index leaves mTargetNode null.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		String currentDir = savedInstanceState.getString(STATE_CURRENT_DIR);
		if (currentDir != null)
		{
			mCurrentDir = new File(currentDir);
			reloadFileList();
			int pos = savedInstanceState.getInt(STATE_TARGET_NODE_POSITION);
			if (pos >= 0)
			{
				mTargetNode = getRoot().getChildAt(pos);
			}
			else
			{
				mTargetNode = null;
			}
			
			// getSerializable gives null when no copy/move was pending, which leaves the mode off.
			mCopyMoveNodes = (ArrayList<FileNode>) savedInstanceState.getSerializable(STATE_MOVE_NODES);
			mCopyMoveFailInfo = savedInstanceState.getString(STATE_MOVE_FAIL_INFO);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Activity keeps each dialog built here and shows the same instance on later showDialog calls
	 * until removeDialog drops it. The upload callbacks rely on this, calling removeDialog so each
	 * upload gets a fresh progress dialog.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		switch (id)
		{
			case DIALOG_CONFIRM_DELETE_LINK:
			{
				FileNode fileNode = (FileNode) mTargetNode;
				String filename = DiscoverUtil.getFilename(fileNode.file, false);
				result = DialogUtil
						.createYesNoWarningDialog(
								this,
								id,
								String.format(getString(R.string.warning_delete_link), filename),
								this);
				break;
			}

			case DIALOG_CONFIRM_DELETE_FILE:
			{
				FileNode fileNode = (FileNode) mTargetNode;
				String filename = DiscoverUtil.getFilename(fileNode.file, false);
				result = DialogUtil
						.createYesNoWarningDialog(
								this,
								id,
								String.format(getString(R.string.warning_delete_file), filename),
								this);
				break;
			}

			case DIALOG_CONFIRM_DELETE_NON_EMPTY_FOLDER:
			{
				FileNode fileNode = (FileNode) mTargetNode;
				String filename = DiscoverUtil.getFilename(fileNode.file, false);
				result = DialogUtil
						.createYesNoWarningDialog(
								this,
								id,
								String.format(getString(R.string.warning_delete_non_empty_folder), filename),
								this);
				break;
			}

			case DIALOG_INPUT_NEW_FOLDER_NAME:
			{
				result = DialogUtil.createInputDialog(this, id, getString(R.string.hint_enter_new_folder_name), null, false, this);
				break;
			}

			case DIALOG_RENAME_FILE:
			{
				result = DialogUtil
						.createInputDialog(this,
								id,
								getString(R.string.hint_enter_new_file_name),
								DiscoverUtil.getFilename(((FileNode) mTargetNode).file, false),
								false,
								this);
				break;
			}

			case DIALOG_FAILED_TO_DELETE_FILE:
			{
				FileNode fileNode = (FileNode) mTargetNode;
				String filename = DiscoverUtil.getFilename(fileNode.file, false);
				// A null listener means OK only closes the notice, and no callback follows.
				// Dialogs built with this as the listener do report back.
				result = DialogUtil
						.createOKWarningDialog(this, id, String.format(getString(R.string.warning_failed_to_delete_file), filename), null);
				break;
			}

			case DIALOG_FOLDER_NAME_IS_EMPTY:
			{
				result = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_folder_name_is_empty), null);
				break;
			}

			case DIALOG_NEW_FILE_NAME_IS_EMPTY:
			{
				result = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_new_file_name_is_empty), null);
				break;
			}

			case DIALOG_FAILED_TO_RENAME_FILE:
			{
				FileNode fileNode = (FileNode) mTargetNode;
				String filename = DiscoverUtil.getFilename(fileNode.file, false);
				result = DialogUtil
						.createOKWarningDialog(this, id, String.format(getString(R.string.warning_failed_to_rename_file), filename), null);
				break;
			}

			case DIALOG_PATH_STACK:
			{
				// onListDialogOK treats item i as i levels above mCurrentDir. The components must
				// therefore come with the current folder first, and the 0 passed here preselects
				// it.
				List<CharSequence> components = DiscoverUtil.getPathComponents(mCurrentDir, Constants.ROOT);
				CharSequence items[] = components.toArray(new CharSequence[components.size()]);
				result = DialogUtil.createListDialog(this, id, getString(R.string.path_stack), items, 0, this);
				break;
			}

			case DIALOG_WARNING_MOVE_DEST_EXISTS:
			{
				StringBuilder buf = new StringBuilder();
				buf.append(getString(R.string.warning_move_dest_exists));
				buf.append("\n\n");
				
				// Lists only the names that already exist in the destination, one per line below
				// the heading. Names that do not clash are left out.
				for (FileNode fn : mCopyMoveNodes)
				{
					File dst = new File(mCurrentDir, fn.file.getName());
					if (dst.exists())
					{
						buf.append(dst.getName());
						buf.append('\n');
					}
				}
				
				result = DialogUtil
						.createYesNoWarningDialog(this, id, buf.toString(), this);
				break;
			}

			case DIALOG_FAILED_TO_MOVE_SINGLE_FILE:
			{
				FileNode fileNode = mCopyMoveNodes.get(0);
				String msg = String.format(getString(R.string.warning_failed_to_move_file), fileNode.file.getName());
				result = DialogUtil.createOKWarningDialog(this, id, msg, null);
				break;
			}

			case DIALOG_FAILED_TO_MOVE_SINGLE_FILE_BECAUSE_DEST_CANNOT_BE_DELETE:
			{
				FileNode fileNode = mCopyMoveNodes.get(0);
				String msg =
					String.format(getString(R.string.warning_failed_to_move_file_because_dest_cannot_be_deleted),
							fileNode.file.getName());
				result = DialogUtil.createYesNoWarningDialog(this, id, msg, null);
				break;
			}

			case DIALOG_PLEASE_SELECT_MOVE_DEST:
			{
				result = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_please_select_move_dest), null);
				break;
			}

			case DIALOG_NEW_RESOURCE_NAME_IS_SAME_AS_OLD:
			{
				result = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_new_name_is_same_as_old), null);
				break;
			}

			case DIALOG_NO_ENTITY_TO_UPLOAD:
			{
				result = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_no_service_added), null);
				break;
			}
			
			case DIALOG_UPLOADING:
			{
				// Kept in a field so the upload callbacks can set its maximum and advance its
				// progress.
				mUploadingProgressDialog = DialogUtil.createDeterminateProgressDialog(this, id, getString(R.string.hint_uploading), true, this);
				result = mUploadingProgressDialog;
				break;
			}
			
			case DIALOG_INPUT_FILE_PASSWORD:
			{
				result = DialogUtil.createUserPwdDialog(this, id, this);
				break;
			}
			
			case DIALOG_CONFIRM_USING_LAST_UPLOAD_LOCATION:
			{
				// doSingleUpload shows this dialog only when both the last entity uuid and the
				// last path are non-empty.
				EntityNode en = DBUtil.getEntity(this, PrefUtil.getLastUploadEntityUUID());
				String path = PrefUtil.getLastUploadRemotePath();
				String msg =
					String.format(getString(R.string.warning_use_last_upload_dest_or_not), en.name, path);
				result = DialogUtil.createYesNoWarningDialog(this, id, msg, this);
				break;
			}
			
			case DIALOG_WARNING_LARGE_ATTACHMENT:
			{
				result = DialogUtil.createYesNoWarningDialog(this, id, getString(R.string.warning_large_attachment), this);
				break;
			}
			
			case DIALOG_SELECT_SORT_BY:
			{
				String[] items = getResources().getStringArray(R.array.sort_by_array);
				// The stored sort index preselects the matching entry of sort_by_array.
				// onListDialogOK saves the new index.
				result = DialogUtil.createListDialog(this, id, getString(R.string.sort), items, PrefUtil.getLocalSortBy(), this);
				break;
			}
			
			case DIALOG_CONFIRM_DELETE_MULTI_FILES:
			{
				// The count shown is the root's selection count at the moment this dialog is
				// built.
				String msg =
					String.format(getString(R.string.warning_delete_multi_files), getRoot()
							.getSelectionCount());
				result = DialogUtil.createYesNoWarningDialog(this, id, msg, this);
				break;
			}
			
			case DIALOG_SOME_FILE_FAILED_TO_DELETE:
			{
				result = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_some_file_failed_to_delete), null);
				break;
			}
			
			case DIALOG_CANNOT_OPEN_MULTI_FILES:
			{
				result = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_not_support_open_multi_files), this);
				break;
			}
			
			case DIALOG_CANNOT_RENAME_MULTI_FILES:
			{
				result = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_not_support_rename_multi_files), this);
				break;
			}
			
			case DIALOG_CANNOT_EMAIL_MULTI_FILES:
			{
				result = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_not_support_email_multi_files), this);
				break;
			}
			
			case DIALOG_SOME_FILES_FAIL_TO_COPY_MOVE:
			{
				result = DialogUtil.createOKWarningDialog(this, id, mCopyMoveFailInfo, null);
				break;
			}
			
			case DIALOG_PLEASE_SELECT_COPY_DEST:
			{
				result = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_please_select_copy_dest), null);
				break;
			}
			
			case DIALOG_WARNING_COPY_DEST_EXISTS:
			{
				StringBuilder buf = new StringBuilder();
				buf.append(getString(R.string.warning_copy_dest_exists));
				buf.append("\n\n");
				
				for (FileNode fn : mCopyMoveNodes)
				{
					File dst = new File(mCurrentDir, fn.file.getName());
					if (dst.exists())
					{
						buf.append(dst.getName());
						buf.append('\n');
					}
				}
				
				result = DialogUtil.createYesNoWarningDialog(this, id, buf.toString(), this);
				break;
			}
			
			case DIALOG_FAILED_TO_COPY_SINGLE_FILE_BECAUSE_DEST_CANNOT_BE_DELETE:
			{
				FileNode fileNode = mCopyMoveNodes.get(0);
				String msg =
					String.format(getString(R.string.warning_failed_to_copy_file_because_dest_cannot_be_deleted),
							fileNode.file.getName());
				result = DialogUtil.createYesNoWarningDialog(this, id, msg, null);
				break;
			}
			
			case DIALOG_FAILED_TO_COPY_SINGLE_FILE:
			{
				FileNode fileNode = mCopyMoveNodes.get(0);
				String msg = String.format(getString(R.string.warning_failed_to_copy_file), fileNode.file.getName());
				result = DialogUtil.createOKWarningDialog(this, id, msg, null);
				break;
			}
			
			case DIALOG_CANNOT_UPLOAD_MULTI_FILES:
			{
				result = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_not_support_upload_multi_files), this);
				break;
			}
			
			default:
			{
				result = super.onCreateDialog(id);
				break;
			}
		}

		return result;
	}

	/**
	 * Runs the follow-up for a confirmed warning. Plain notices not listed here do nothing on OK.
	 */
	@Override
	public void onWarningDialogOK(int id)
	{
		switch (id)
		{
			case DIALOG_CONFIRM_DELETE_LINK:
			case DIALOG_CONFIRM_DELETE_FILE:
			case DIALOG_CONFIRM_DELETE_NON_EMPTY_FOLDER:
			{
				// The actual deletion happens only here, after confirmation, and it uses
				// mTargetNode as set when the context menu opened.
				reloadFileListAfterRemoveNode(mTargetNode);
				break;
			}
			
			case DIALOG_WARNING_MOVE_DEST_EXISTS:
			{
				// Overwrite path. For one entry, the existing destination is deleted first, and
				// the move goes ahead only if that delete succeeded. For several entries,
				// doMoveMultiFiles runs directly.
				if (mCopyMoveNodes.size() == 1)
				{
					File src = mCopyMoveNodes.get(0).file;
					File dst = new File(mCurrentDir, src.getName());
					if (!DiscoverUtil.deleteFileRecursively(dst))
					{
						showDialog(DIALOG_FAILED_TO_MOVE_SINGLE_FILE_BECAUSE_DEST_CANNOT_BE_DELETE);
					}
					else
					{
						doMoveSingleFile(src, dst);
					}
				}
				else
				{
					doMoveMultiFiles();
				}
				// The mode ends whatever the outcome. On the delete-failure branch, the failure
				// dialog has already been built, because showDialog called onCreateDialog and read
				// mCopyMoveNodes.get(0) before this clears the list.
				endCopyMoveFileMode();
				break;
			}
			
			case DIALOG_CONFIRM_USING_LAST_UPLOAD_LOCATION:
			{
				doUpload(PrefUtil.getLastUploadEntityUUID(), PrefUtil.getLastUploadRemotePath());
				break;
			}
			
			case DIALOG_WARNING_LARGE_ATTACHMENT:
			{
				doEmailAttachment();
				break;
			}
			
			// After the multi-entry notice, the action continues on mTargetNode alone.
			case DIALOG_CANNOT_OPEN_MULTI_FILES:
			{
				doSingleOpen();
				break;
			}
			
			case DIALOG_CANNOT_RENAME_MULTI_FILES:
			{
				doSingleRename();
				break;
			}
			
			case DIALOG_CANNOT_EMAIL_MULTI_FILES:
			{
				doSingleEmailAttachment();
				break;
			}
			
			case DIALOG_CONFIRM_DELETE_MULTI_FILES:
			{
				doMultiDeleteStep2();
				break;
			}
			
			case DIALOG_WARNING_COPY_DEST_EXISTS:
			{
				if (mCopyMoveNodes.size() == 1)
				{
					File src = mCopyMoveNodes.get(0).file;
					File dst = new File(mCurrentDir, src.getName());
					if (!DiscoverUtil.deleteFileRecursively(dst))
					{
						showDialog(DIALOG_FAILED_TO_COPY_SINGLE_FILE_BECAUSE_DEST_CANNOT_BE_DELETE);
					}
					else
					{
						doCopySingleFile(src, dst);
					}
				}
				else
				{
					doCopyMultiFiles();
				}
				endCopyMoveFileMode();
				break;
			}
			
			case DIALOG_CANNOT_UPLOAD_MULTI_FILES:
			{
				doSingleUpload();
				break;
			}

			default:
			{
				break;
			}
		}
	}

	/**
	 * Only declining the last upload location has a follow-up. It opens SelectRemotePathActivity
	 * so the user can pick a new destination.
	 */
	@Override
	public void onWarningDialogCancel(int id)
	{
		switch (id)
		{
			case DIALOG_CONFIRM_USING_LAST_UPLOAD_LOCATION:
			{
				Intent intent = new Intent(this, SelectRemotePathActivity.class);
				// REQ_SELECT_REMOTE_PATH is matched in onActivityResult, which saves the chosen location
				// and starts the upload.
				startActivityForResult(intent, Constants.REQ_SELECT_REMOTE_PATH);
				break;
			}
			
			default:
			{
				break;
			}
		}
	}

	@Override
	public void onInputDialogOK(int id, String input)
	{
		switch (id)
		{
			case DIALOG_INPUT_NEW_FOLDER_NAME:
			{
				reloadFileListAfterCreateFolderNode(input);
				break;
			}

			case DIALOG_RENAME_FILE:
			{
				reloadFileListAfterRenameNode(mTargetNode, input);
				break;
			}

			default:
			{
				break;
			}
		}
	}

	@Override
	public void onInputDialogCancel(int id)
	{
	}

	@Override
	public void onListDialogOK(int id, CharSequence[] items, int selectedItem)
	{
		switch (id)
		{
			case DIALOG_PATH_STACK:
			{
				// Climbs selectedItem parents. For example, choosing item 2 while /sd/a/b/c is
				// listed moves to /sd/a, and choosing item 0 just reloads the same folder.
				for (int i = selectedItem; i > 0; --i)
				{
					mCurrentDir = mCurrentDir.getParentFile();
				}
				reloadFileList();
				break;
			}
			
			case DIALOG_SELECT_SORT_BY:
			{
				// Only a changed choice is saved, reloaded and reflected in the icon. Picking the
				// current order does nothing.
				if (selectedItem != PrefUtil.getLocalSortBy())
				{
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor edit = pref.edit();
					edit.putInt("pref.local.sort.by", selectedItem);
					edit.commit();
					reloadFileList();
					updateSortByIcon();
				}
				break;
			}

			default:
			{
				break;
			}
		}
	}

	@Override
	public void onListDialogCancel(int id, CharSequence[] items)
	{
	}
	
	@Override
	public void onProgressDialogCancel(int id)
	{
		
	}
	
	/**
	 * Dropping the reference makes later progress callbacks do nothing.
	 */
	private void clearUploading()
	{
		mUploadingProgressDialog = null;
	}
	
	/**
	 * Cancelling the credential prompt clears DiscoverClient.WAITING_CLIENT, so onUserPwdDialogOK
	 * can no longer resume that client.
	 */
	@Override
	public void onUserPwdDialogCancel(int id)
	{
		switch (id)
		{
			case DIALOG_INPUT_FILE_PASSWORD:
			{
				DiscoverClient.WAITING_CLIENT = null;
				clearUploading();
				break;
			}
			
			default:
			{
				break;
			}
		}
	}
	
	/**
	 * Takes the waiting client and clears the shared slot, then shows the progress dialog again.
	 * It saves the new credentials on the entity and in the database, and finally asks the client
	 * to repeat its last operation. Showing the dialog before restartLastOp sets
	 * mUploadingProgressDialog before any progress callback can arrive.
	 */
	@Override
	public void onUserPwdDialogOK(int id, String username, String password)
	{
		switch (id)
		{
			case DIALOG_INPUT_FILE_PASSWORD:
			{
				if (DiscoverClient.WAITING_CLIENT != null)
				{
					DiscoverClient client = DiscoverClient.WAITING_CLIENT;
					DiscoverClient.WAITING_CLIENT = null;
					
					showDialog(DIALOG_UPLOADING);
					
					EntityNode en = client.getEntity();
					en.username = username;
					en.password = password;
					
					DBUtil.updateEntityUserPwd(this, en.uuid, en.username, en.password);
					
					client.restartLastOp();
				}
				
				break;
			}
			
			default:
			{
				break;
			}
		}
	}

	/**
	 * TextUtils.isEmpty is true for null as well as "", so both show the empty-name notice. mkdirs
	 * also creates missing parents, so a name like x/y creates x and then y inside mCurrentDir.
	 */
	private void reloadFileListAfterCreateFolderNode(String name)
	{
		if (TextUtils.isEmpty(name))
		{
			showDialog(DIALOG_FOLDER_NAME_IS_EMPTY);
		}
		else
		{
			File newFolder = new File(mCurrentDir, name);
			if (newFolder.mkdirs())
			{
				reloadFileList();
			}
			else
			{
				showDialog(DIALOG_FAILED_TO_CREATE_FOLDER);
			}
		}
	}

	private ModelBasedAdapter getFileListAdapter()
	{
		return (ModelBasedAdapter) mFileList.getAdapter();
	}

	/**
	 * Renames within the same parent folder. The sameness check ignores case, so changing only the
	 * letter case, such as a.txt to A.TXT, is refused with the same-name notice.
	 */
	private void reloadFileListAfterRenameNode(Node node, String newName)
	{
		if (TextUtils.isEmpty(newName))
		{
			showDialog(DIALOG_NEW_FILE_NAME_IS_EMPTY);
		}
		else
		{
			File file = ((FileNode) node).file;
			if (file.getName().equalsIgnoreCase(newName))
			{
				showDialog(DIALOG_NEW_RESOURCE_NAME_IS_SAME_AS_OLD);
			}
			else
			{
				File newFile = new File(file.getParentFile(), newName);
				boolean rename = file.renameTo(newFile);
				if (rename)
				{
					reloadFileList();
				}
				else
				{
					showDialog(DIALOG_FAILED_TO_RENAME_FILE);
				}
			}
		}
	}

	/**
	 * Records the long-pressed node in mTargetNode before the menu appears, because the later item
	 * selection only carries an item id. Links are routed by whether they count as a folder, just
	 * like plain entries. Shortcut and create-folder rows get the default menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		if (v == mFileList)
		{
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Node node = (Node) (mFileList.getAdapter().getItem(acmi.position));
			mTargetNode = node;
			switch (node.type)
			{
				case Node.NODE_FILE:
				{
					FileNode fn = (FileNode) node;
					if (fn.isLink())
					{
						if (fn.isFolder())
						{
							createFolderContextMenu(menu, fn);
						}
						else
						{
							createFileContextMenu(menu, fn);
						}
					}
					else if (fn.isFolder())
					{
						createFolderContextMenu(menu, fn);
					}
					else
					{
						createFileContextMenu(menu, fn);
					}
					break;
				}

				default:
				{
					super.onCreateContextMenu(menu, v, menuInfo);
					break;
				}
			}
		}
		else
		{
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	/**
	 * A file always gets open, open with, upload and email. Delete, rename, copy/move and
	 * create-folder are added only when DiscoverUtil reports it writable, and select/deselect all
	 * only in multi mode.
	 */
	private void createFileContextMenu(ContextMenu menu, FileNode fileNode)
	{
		menu.add(Menu.NONE, MENU_ITEM_OPEN, Menu.NONE, R.string.open);
		menu.add(Menu.NONE, MENU_ITEM_OPEN_WITH, Menu.NONE, R.string.open_with);
		if (PrefUtil.isLocalMultiSelection())
		{
			menu.add(Menu.NONE, MENU_ITEM_SELECT_ALL, Menu.NONE, R.string.select_all);
			menu.add(Menu.NONE, MENU_ITEM_DESELECT_ALL, Menu.NONE, R.string.deselect_all);
		}
		if (DiscoverUtil.isWritable(fileNode.file))
		{
			menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE, R.string.delete);
			menu.add(Menu.NONE, MENU_ITEM_RENAME, Menu.NONE, R.string.rename);
			menu.add(Menu.NONE, MENU_ITEM_COPY_OR_MOVE, Menu.NONE, R.string.copy_or_move);
			menu.add(Menu.NONE, MENU_ITEM_CREATE_FOLDER, Menu.NONE, R.string.create_folder);
		}
		menu.add(Menu.NONE, MENU_ITEM_UPLOAD, Menu.NONE, R.string.upload);
		menu.add(Menu.NONE, MENU_ITEM_EMAIL_ATTACHMENT, Menu.NONE, R.string.email_attachment);
	}

	/**
	 * A folder gets no open, open-with, upload or email items. Taps open folders instead, through
	 * onItemClicked.
	 */
	private void createFolderContextMenu(ContextMenu menu, FileNode fileNode)
	{
		if (PrefUtil.isLocalMultiSelection())
		{
			menu.add(Menu.NONE, MENU_ITEM_SELECT_ALL, Menu.NONE, R.string.select_all);
			menu.add(Menu.NONE, MENU_ITEM_DESELECT_ALL, Menu.NONE, R.string.deselect_all);
		}
		if (DiscoverUtil.isWritable(fileNode.file))
		{
			menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE, R.string.delete);
			menu.add(Menu.NONE, MENU_ITEM_RENAME, Menu.NONE, R.string.rename);
			menu.add(Menu.NONE, MENU_ITEM_COPY_OR_MOVE, Menu.NONE, R.string.copy_or_move);
			menu.add(Menu.NONE, MENU_ITEM_CREATE_FOLDER, Menu.NONE, R.string.create_folder);
		}
		// We don't support upload folder.
	}
	
	/**
	 * The menu is cleared and rebuilt on each call, so the start/stop label and the search label
	 * follow the current server state and search-bar flag.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		menu.add(Menu.NONE, OPTION_ITEM_SERVER_INFO, Menu.NONE, R.string.server_info);
		menu.findItem(OPTION_ITEM_SERVER_INFO).setIcon(android.R.drawable.ic_menu_info_details);
		boolean started = ServerUtil.isServerRunning(this);
		menu.add(Menu.NONE, OPTION_ITEM_START_OR_STOP_SERVER, Menu.NONE, started ? R.string.stop_server : R.string.start_server);
		menu.findItem(OPTION_ITEM_START_OR_STOP_SERVER).setIcon(R.drawable.tab_item_stop_or_start_server);
		
		boolean visible = PrefUtil.shouldShowLocalSearchBar();
		menu.add(Menu.NONE, OPTION_ITEM_SEARCH, Menu.NONE, visible ? R.string.end_search : R.string.search);
		menu.findItem(OPTION_ITEM_SEARCH).setIcon(visible ? R.drawable.option_item_end_search : android.R.drawable.ic_menu_search);
		
		menu.add(Menu.NONE, OPTION_ITEM_SETTINGS, Menu.NONE, R.string.settings)
			.setIcon(android.R.drawable.ic_menu_preferences);
		
		menu.add(Menu.NONE, OPTION_ITEM_HELP, Menu.NONE, R.string.help)
			.setIcon(android.R.drawable.ic_menu_help);
		
		return true;
	}

	/**
	 * Returns true for the items handled here and leaves other ids to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_ITEM_OPEN:
			{
				onMenuItemOpen();
				break;
			}
	
			case MENU_ITEM_DELETE:
			{
				onMenuItemDelete();
				break;
			}
			
			case MENU_ITEM_RENAME:
			{
				onMenuItemRename();
				break;
			}
			
			case MENU_ITEM_COPY_OR_MOVE:
			{
				onMenuItemCopyOrMove();
				break;
			}
			
			case MENU_ITEM_CREATE_FOLDER:
			{
				onMenuItemCreateFolder();
				break;
			}
			
			case MENU_ITEM_UPLOAD:
			{
				onMenuItemUpload();
				break;
			}
			
			case MENU_ITEM_EMAIL_ATTACHMENT:
			{
				onMenuItemEmailAttachment();
				break;
			}
			
			case MENU_ITEM_OPEN_WITH:
			{
				onMenuItemOpenWith();
				break;
			}

			case MENU_ITEM_SELECT_ALL:
			{
				onMenuItemSelectAll();
				break;
			}
			
			case MENU_ITEM_DESELECT_ALL:
			{
				onMenuItemDeselectAll();
				break;
			}
			
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}
	
	/**
	 * The invalidate makes the list redraw every row's check state after the model change.
	 */
	private void onMenuItemDeselectAll()
	{
		getRoot().deselectAll();
		getFileListAdapter().notifyDataSetInvalidated();
	}
	
	private void onMenuItemSelectAll()
	{
		getRoot().selectAll();
		getFileListAdapter().notifyDataSetInvalidated();
	}
	
	/**
	 * Email works on one file. The multi-entry notice appears only when the tapped node is itself
	 * selected, multi mode is on, and more than one entry is selected. Otherwise the tapped node
	 * is sent alone.
	 */
	private void onMenuItemEmailAttachment()
	{
		FileNode fn = (FileNode) mTargetNode;
		if (fn.selected)
		{
			if (PrefUtil.isLocalMultiSelection())
			{
				if (getRoot().getSelectionCount() > 1)
				{
					showDialog(DIALOG_CANNOT_EMAIL_MULTI_FILES);
					return;
				}
			}
		}
		doSingleEmailAttachment();
	}
	
	private void doSingleEmailAttachment()
	{
		// Warn before attaching a file larger than MAX_EMAIL_ATTACHMENT_SIZE.
		FileNode fileNode = (FileNode) mTargetNode;
		File file = fileNode.file;
		if (file.length() > MAX_EMAIL_ATTACHMENT_SIZE)
		{
			showDialog(DIALOG_WARNING_LARGE_ATTACHMENT);
		}
		else
		{
			doEmailAttachment();
		}
	}
	
	/**
	 * An attachment record is added through DBUtil first, and the send intent is built only if
	 * that returns true. The file goes out as a FilesProvider URI made from its absolute path,
	 * typed with DiscoverUtil's MIME lookup.
	 */
	private void doEmailAttachment()
	{
		FileNode fileNode = (FileNode) mTargetNode;
		File file = fileNode.file;
		boolean success = DBUtil.addAttachmentRec(this, file);
		if (success)
		{
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_email_attachment));
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.body_email_attachment));
	
			Uri fileUri =
				Uri.parse(FilesProvider.makeAbsUri(file.getAbsolutePath()));
			sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
	
			String mimeType = DiscoverUtil.getMimeType(file);
			sendIntent.setType(mimeType);
	
			startActivity(Intent.createChooser(sendIntent, getString(R.string.email_attachment)));
		}
	}

	/**
	 * Unlike open, rename and email, upload refuses as soon as the tapped node is selected in
	 * multi mode, even when it is the only selected entry.
	 */
	private void onMenuItemUpload()
	{
		FileNode fn = (FileNode) mTargetNode;
		if (PrefUtil.isLocalMultiSelection())
		{
			if (fn.selected)
			{
				showDialog(DIALOG_CANNOT_UPLOAD_MULTI_FILES);
				return;
			}
		}
		doSingleUpload();
	}
	
	/**
	 * With no stored entity, a notice is shown. If both the last uuid and the last path are set,
	 * that location is offered for confirmation. Otherwise the remote path picker opens directly.
	 */
	private void doSingleUpload()
	{
		if (!DBUtil.hasEntity(this))
		{
			showDialog(DIALOG_NO_ENTITY_TO_UPLOAD);
		}
		else
		{
			String entityUuid = PrefUtil.getLastUploadEntityUUID();
			String path = PrefUtil.getLastUploadRemotePath();
			if (TextUtils.isEmpty(entityUuid) || TextUtils.isEmpty(path))
			{
				Intent intent = new Intent(this, SelectRemotePathActivity.class);
				startActivityForResult(intent, Constants.REQ_SELECT_REMOTE_PATH);
			}
			else
			{
				showDialog(DIALOG_CONFIRM_USING_LAST_UPLOAD_LOCATION);
			}
		}
	}

	private void onMenuItemCreateFolder()
	{
		showDialog(DIALOG_INPUT_NEW_FOLDER_NAME);
	}

	/**
	 * In multi mode with the tapped node selected, all selected file nodes are taken; otherwise
	 * only the tapped node is. Either way the result is an ArrayList, the type the field uses and
	 * putSerializable stores.
	 */
	private void onMenuItemCopyOrMove()
	{
		if (PrefUtil.isLocalMultiSelection())
		{
			FileNode fn = (FileNode) mTargetNode;
			if (fn.selected)
			{
				mCopyMoveNodes = new ArrayList<FileNode>(getRoot().getSelectedFileNode());
			}
			else
			{
				mCopyMoveNodes = new ArrayList<FileNode>(1);
				mCopyMoveNodes.add((FileNode) mTargetNode);
			}
		}
		else
		{
			mCopyMoveNodes = new ArrayList<FileNode>(1);
			mCopyMoveNodes.add((FileNode) mTargetNode);
		}
		showCopyMoveFileView();
	}

	private void onMenuItemRename()
	{
		FileNode fn = (FileNode) mTargetNode;
		if (fn.selected)
		{
			if (PrefUtil.isLocalMultiSelection())
			{
				if (getRoot().getSelectionCount() > 1)
				{
					showDialog(DIALOG_CANNOT_RENAME_MULTI_FILES);
					return;
				}
			}
		}
		doSingleRename();
	}
	
	private void doSingleRename()
	{
		showDialog(DIALOG_RENAME_FILE);
	}

	/**
	 * Several selected entries in multi mode go through one confirmation and doMultiDeleteStep2.
	 * Every other case uses the single-entry flow, which picks the dialog.
	 */
	private void onMenuItemDelete()
	{
		FileNode fn = (FileNode) mTargetNode;
		if (fn.selected)
		{
			if (PrefUtil.isLocalMultiSelection())
			{
				if (getRoot().getSelectionCount() > 1)
				{
					doMultiDeleteStep1();
				}
				else
				{
					doSingleDelete();
				}
			}
			else
			{
				doSingleDelete();
			}
		}
		else
		{
			doSingleDelete();
		}
	}

	private void doMultiDeleteStep1()
	{
		showDialog(DIALOG_CONFIRM_DELETE_MULTI_FILES);
	}
	
	/**
	 * Deletes each selected file node recursively and counts the failures. Any failure shows one
	 * summary notice, and the list reloads either way, so the entries that were deleted disappear.
	 */
	private void doMultiDeleteStep2()
	{
		int failCount = 0;
		List<FileNode> selected = getRoot().getSelectedFileNode();
		for (FileNode fn : selected)
		{
			boolean success = DiscoverUtil.deleteFileRecursively(fn.file);
			if (!success)
			{
				++failCount;
			}
		}
		if (failCount > 0)
		{
			showDialog(DIALOG_SOME_FILE_FAILED_TO_DELETE);
		}
		reloadFileList();
	}
	
	/**
	 * Links and files always ask first. An empty folder (childCount 0) is deleted immediately
	 * without a dialog, and a folder with children asks with the non-empty warning.
	 */
	private void doSingleDelete()
	{
		boolean isLink = ((FileNode) mTargetNode).isLink();
		if (isLink)
		{
			showDialog(DIALOG_CONFIRM_DELETE_LINK);
		}
		else
		{
			FileNode fn = (FileNode) mTargetNode;
			if (fn.isFolder())
			{
				if (fn.childCount > 0)
				{
					showDialog(DIALOG_CONFIRM_DELETE_NON_EMPTY_FOLDER);
				}
				else
				{
					reloadFileListAfterRemoveNode(mTargetNode);
				}
			}
			else
			{
				showDialog(DIALOG_CONFIRM_DELETE_FILE);
			}
		}
	}

	private void onMenuItemOpen()
	{
		FileNode fn = (FileNode) mTargetNode;
		if (fn.selected)
		{
			if (PrefUtil.isLocalMultiSelection())
			{
				if (getRoot().getSelectionCount() > 1)
				{
					showDialog(DIALOG_CANNOT_OPEN_MULTI_FILES);
					return;
				}
			}
		}
		doSingleOpen();
	}
	
	/**
	 * queryIntentActivities is checked before startActivity, which would throw
	 * ActivityNotFoundException if nothing handled the URI. An empty result shows a toast instead.
	 */
	private void doSingleOpen()
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		Uri fileUri = Uri.parse(FilesProvider.makeAbsUri(((FileNode) mTargetNode).file.getAbsolutePath()));
		i.setData(fileUri);
		
	    PackageManager pm = getPackageManager();
	    List<ResolveInfo> acts = pm.queryIntentActivities(i, 0);
	    if (acts.isEmpty())
	    {
	    	Toast.makeText(this, R.string.warning_no_viewer_found, Toast.LENGTH_SHORT).show();
	    }
	    else
	    {
	    	startActivity(i);
	    }
	}
	
	private void onMenuItemOpenWith()
	{
		FileNode fn = (FileNode) mTargetNode;
		if (fn.selected)
		{
			if (PrefUtil.isLocalMultiSelection())
			{
				if (getRoot().getSelectionCount() > 1)
				{
					showDialog(DIALOG_CANNOT_OPEN_MULTI_FILES);
					return;
				}
			}
		}
		doSingleOpenWith();
	}
	
	private void doSingleOpenWith()
	{
		File file = ((FileNode) mTargetNode).file;
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The wildcard type lets the chooser offer apps regardless of the file's real type. The
		// FilesProvider URI lets them read the file.
		i.setDataAndType(Uri.parse(FilesProvider.makeAbsUri(file.getAbsolutePath())), "*/*");
		startActivity(Intent.createChooser(i, getString(R.string.open_with)));
	}
	
	/**
	 * The hint uses the file name for one entry, or the count for several; for example, three
	 * entries fill the multi-entry hint with 3.
	 */
	private void showCopyMoveFileView()
	{
		String msg;
		if (mCopyMoveNodes.size() == 1)
		{
			FileNode fn = mCopyMoveNodes.get(0);
			msg = String.format(getString(R.string.hint_copy_move_file), fn.file.getName());
		}
		else
		{
			msg = String.format(getString(R.string.hint_copy_move_multi_files), mCopyMoveNodes.size());
		}
		
		TextView tv = (TextView) findViewById(R.id.tv_hint);
		tv.setText(msg);
		
		View v = findViewById(R.id.ll_copy_move_file);
		v.setVisibility(View.VISIBLE);
	}
	
	private void hideCopyMoveFileView()
	{
		View v = findViewById(R.id.ll_copy_move_file);
		v.setVisibility(View.GONE);
	}
	
	/**
	 * Clears both copy/move fields before hiding the bar. rebuildRoot then stops preselecting, and
	 * later saved state no longer includes them.
	 */
	private void endCopyMoveFileMode()
	{
		mCopyMoveNodes = null;
		mCopyMoveFailInfo = null;
		hideCopyMoveFileView();
	}

	/**
	 * Links and plain files are removed with a single delete, so deleting a link to a folder
	 * removes the link, not the folder's contents. Real folders are deleted recursively. On
	 * success the node is removed from the current root in place instead of rebuilding, and a
	 * create-folder row is added if no file rows remain.
	 */
	private void reloadFileListAfterRemoveNode(Node node)
	{
		FileNode fn = (FileNode) node;
		boolean success = false;
		if (fn.isLink() || !fn.isFolder())
		{
			success = fn.file.delete();
		}
		else
		{
			success = DiscoverUtil.deleteFileRecursively(fn.file);
		}
		if (success)
		{
			Node root = getRoot();
			root.removeChild(node);
			if (!hasFileNode(root))
			{
				Node cfNode = Node.newCreateFolderNode();
				root.addChild(cfNode);
			}
			getFileListAdapter().notifyDataSetInvalidated();
			updatePathStackButton();
		}
		else
		{
			showDialog(DIALOG_FAILED_TO_DELETE_FILE);
		}
	}

	/**
	 * The button shows mCurrentDir relative to ROOT's absolute path, as computed by
	 * DiscoverUtil.getRelativePath.
	 */
	private void updatePathStackButton()
	{
		Button b = (Button) findViewById(R.id.btn_path_stack);
		String path = DiscoverUtil.getRelativePath(this, Constants.ROOT.getAbsolutePath(), mCurrentDir);
		b.setText(path);
	}

	/**
	 * A FileListNode keeps its own file count, so only that count is checked. Any other node is
	 * scanned for a child of type NODE_FILE.
	 */
	private boolean hasFileNode(Node n)
	{
		if (n instanceof FileListNode)
		{
			return ((FileListNode) n).getFileCount() > 0;
		}
		else
		{
			Iterator<Node> i = n.getChildrenIterator();
			while (i.hasNext())
			{
				n = i.next();
	
				if (n.type == Node.NODE_FILE)
				{
					return true;
				}
			}
	
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case OPTION_ITEM_SEARCH:
			{
				onOptionItemSearch();
				break;
			}
			
			case OPTION_ITEM_SERVER_INFO:
			{
				onOptionItemServerInfo();
				break;
			}
			
			case OPTION_ITEM_START_OR_STOP_SERVER:
			{
				onOptionItemStartOrStopServer();
				break;
			}
	
			case OPTION_ITEM_SETTINGS:
			{
				onOptionItemSettings();
				break;
			}
			
			case OPTION_ITEM_HELP:
			{
				onOptionItemHelp();
				break;
			}
	
			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Flips the stored search-bar flag and the bar's visibility together, and focuses the keyword
	 * field when the bar opens. The reload is needed because rebuildRoot applies the keyword
	 * filter only while the bar is shown.
	 */
	private void onOptionItemSearch()
	{
		boolean visible = PrefUtil.shouldShowLocalSearchBar();
		View v = findViewById(R.id.ll_search_bar);
		v.setVisibility(visible ? View.GONE : View.VISIBLE);
		visible = !visible;
		if (visible)
		{
			EditText et = (EditText) findViewById(R.id.et_keyword);
			et.requestFocus();
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("pref.local.search.bar.visible", visible);
		edit.commit();
		reloadFileList();
	}
	
	private void onOptionItemStartOrStopServer()
	{
		if (ServerUtil.isServerRunning(this))
		{
			ServerUtil.stopServer(this);
		}
		else
		{
			ServerUtil.startServer(this);
		}
	}
	
	/**
	 * Server info is requested by broadcast; this activity does not display anything itself for
	 * it.
	 */
	private void onOptionItemServerInfo()
	{
		Intent intent = new Intent("mobi.callavex.discover.broadcast.show.startup.hint");
        sendBroadcast(intent);
	}

	private void onOptionItemHelp()
	{
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}
	
	private void onOptionItemSettings()
	{
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Returns true when the message was handled, which tells mHandler to skip the default
	 * handling.
	 */
	protected boolean onMessage(Message msg)
	{
		boolean result;
		switch (msg.what)
		{
			case Constants.MSG_RELOAD_LOCAL_FILE_LIST:
			{
				onMessageReloadLocalFileList(msg);
				result = true;
				break;
			}
			
			default:
			{
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	private void onMessageReloadLocalFileList(Message msg)
	{
		reloadFileList();
	}
	
	/**
	 * Sets the shared START to the external storage directory and resets mCurrentDir to it. ROOT
	 * is the upper limit for going up: START itself when only the card is managed, otherwise the
	 * filesystem root. Both are static fields on Constants, so other code reading them sees the
	 * change.
	 */
	private void initStartFolder()
	{
		Constants.START = Environment.getExternalStorageDirectory();
		mCurrentDir = Constants.START;
		if (PrefUtil.shouldManageSDCardOnly())
		{
			Constants.ROOT = Constants.START;
		}
		else
		{
			Constants.ROOT = new File("/");
		}
	}
	
	@Override
	public void onLowMemory()
	{
		DiscoverUtil.clearCache();
		super.onLowMemory();
	}
	
	/**
	 * Removes both receivers that onCreate registered, pairing each register with one unregister.
	 */
	@Override
	protected void onDestroy()
	{
		unregisterReceiver(mBroadcastReceiver);
		unregisterReceiver(mSDCardBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Builds a fresh root rather than editing the old one. Afterwards, node objects such as the
	 * one in mTargetNode belong to the previous listing. Code that needs the target in the new
	 * list must look it up again, as onRestoreInstanceState does by index.
	 */
	private void reloadFileList()
	{
		FileListNode root = new FileListNode();
		rebuildRoot(root);
		ModelBasedAdapter adapter = getFileListAdapter();
		adapter.setRoot(root);
		
		adapter.notifyDataSetInvalidated();
		updatePathStackButton();
	}

	/**
	 * On a tap, the SD card shortcut returns to START, the create-folder row asks for a name, and
	 * folders are entered. A file first becomes mTargetNode and then goes through the same checks
	 * as the Open menu item.
	 */
	private void onItemClicked(Node node)
	{
		switch (node.type)
		{
			case Node.NODE_SHORTCUT:
			{
				switch (((ShortcutNode) node).shortcutType)
				{
					case Constants.SHORTCUT_SD_CARD:
					{
						// The SD card shortcut jumps back to START; other shortcut types do nothing on
						// tap.
						mCurrentDir = Constants.START;
						reloadFileList();
						break;
					}
	
					default:
					{
						break;
					}
				}
	
				break;
			}
	
			case Node.NODE_CREATE_FOLDER:
			{
				showDialog(DIALOG_INPUT_NEW_FOLDER_NAME);
				break;
			}
			
			case Node.NODE_FILE:
			{
				FileNode fn = (FileNode) node;
				if (fn.isFolder())
				{
					mCurrentDir = fn.file;
					reloadFileList();
				}
				else
				{
					mTargetNode = node;
					onMenuItemOpen();
				}
				
				break;
			}
	
			default:
			{
				break;
			}
		}
	}
	
	/**
	 * Fills root in display order: an optional shortcut row, then the filtered and sorted files,
	 * then a create-folder row when there are no files and the folder is writable. When the listed
	 * folder holds the pending copy/move sources, those nodes are preselected.
	 */
	private void rebuildRoot(FileListNode root)
	{
		if (DiscoverUtil.hasExternalStorage())
		{
			// With storage present, the shortcut row appears only when browsing beyond the card is
			// allowed. Without storage, a no-card shortcut is added instead.
			if (!PrefUtil.shouldManageSDCardOnly())
			{
				Node n = Node.newShortcutNode();
				root.addChild(n);
			}
		}
		else
		{
			ShortcutNode sn = Node.newShortcutNode();
			sn.shortcutType = Constants.SHORTCUT_NO_SD_CARD;
			root.addChild(sn);
		}
		
		// s stays null while the search bar is hidden, so stored keywords do not filter the
		// listing then.
		String s = null;
		if (PrefUtil.shouldShowLocalSearchBar())
		{
			s = PrefUtil.getLocalSearchKeywords();
		}
		// listFiles returns null when mCurrentDir is not a readable directory, for example after
		// the card is unmounted. In that case no file rows are added.
		File files[] = mCurrentDir.listFiles(new DiscoverUtil.LocalFileFilter(PrefUtil.shouldShowHidden(), s));
		if (files != null)
		{
			Arrays.sort(files, new DiscoverUtil.FileSorter());
			root.setFiles(files);
		}
		
		if (!hasFileNode(root))
		{
			if (DiscoverUtil.isWritable(mCurrentDir))
			{
				CreateFolderNode n = Node.newCreateFolderNode();
				root.addChild(n);
			}
		}

		if (mCopyMoveNodes != null && !mCopyMoveNodes.isEmpty())
		{
			// Only the first entry's parent is compared. The pending entries were all taken from
			// one listing, so they share that parent.
			File moveSrcParent = mCopyMoveNodes.get(0).file.getParentFile();
			if (DiscoverUtil.isSameFile(moveSrcParent, mCurrentDir))
			{
				root.preSelect(mCopyMoveNodes);
			}
		}
	}
	
	/**
	 * Adds an ad view, black background and white text, that fills the container's width.
	 */
	private void initAdContainer()
	{
		LinearLayout container = (LinearLayout) findViewById(R.id.ll_ad_container);
		AdView ad = new AdView(this);
		ad.setGoneWithoutAd(true);
		ad.setBackgroundColor(Color.BLACK);
		ad.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		container.addView(ad, lp);
	}
	
	/**
	 * The progress dialog is removed rather than dismissed, so the next showDialog builds a new
	 * one. The client is parked in DiscoverClient.WAITING_CLIENT so onUserPwdDialogOK can resume
	 * it.
	 */
	protected void clientDidRequireAuthentication(DiscoverClient client)
	{
		removeDialog(DIALOG_UPLOADING);
		DiscoverClient.WAITING_CLIENT = client;
		showDialog(DIALOG_INPUT_FILE_PASSWORD);
	}
	
	/**
	 * Finishing and failing both tear down the progress dialog and its reference the same way.
	 */
	protected void clientDidFinishUploadLocalFile(DiscoverClient client, String localPath, String remotePath)
	{
		removeDialog(DIALOG_UPLOADING);
		clearUploading();
	}
	
	protected void clientDidFailUploadLocalFile(DiscoverClient client, String localPath, String remotePath)
	{
		removeDialog(DIALOG_UPLOADING);
		clearUploading();
	}
	
	/**
	 * Each callback adds uploadedDataLength to the current progress. For example, reports of 4096
	 * and then 4096 bring the bar to 8192.
	 */
	protected void clientDidUploadData(DiscoverClient client, int uploadedDataLength, String localPath, String remotePath)
	{
		if (mUploadingProgressDialog != null)
		{
			mUploadingProgressDialog.setProgress(mUploadingProgressDialog.getProgress() + uploadedDataLength);
		}
	}
	
	/**
	 * The maximum is the target file's length cast to int, and progress restarts at 0 each time an
	 * upload starts.
	 */
	protected void clientDidStartUploadLocalFile(DiscoverClient client, String localPath, String remotePath)
	{
		if (mUploadingProgressDialog != null)
		{
			FileNode fileNode = (FileNode) mTargetNode;
			mUploadingProgressDialog.setMax((int) fileNode.file.length());
			mUploadingProgressDialog.setProgress(0);
		}
	}
}
