/*
 * Reuses the browsing screen to let the user pick a remote destination, and returns it to the
 * caller as a result holding an entity uuid and a remote path. A context-menu select item, or in
 * public-only mode a tap on an entity, opens a yes/no confirmation; confirming sets RESULT_OK and
 * finishes. With the public_folder_only extra, only entities with public folder support are
 * listed, and choosing one returns its public folder. Otherwise an entity returns its root and a
 * folder returns its own path.
 */
package mobi.callavex.discover.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

import mobi.callavex.discover.Constants;
import mobi.callavex.discover.R;
import mobi.callavex.discover.ui.models.EntityNode;
import mobi.callavex.discover.ui.models.Node;
import mobi.callavex.discover.ui.models.ResourceNode;
import mobi.callavex.discover.utils.DBUtil;
import mobi.callavex.discover.utils.DialogUtil;
import mobi.callavex.discover.utils.DiscoverUtil;

public class SelectRemotePathActivity extends BrowseActivity {
    /**
     * Menu item ids and dialog ids use the same numbers but are separate namespaces. Unknown ids
     * in each set fall through to the base class.
     */
    private static final int MENU_ITEM_SELECT = 2000;
    private static final int MENU_ITEM_SELECT_PUBLIC = 2001;
    private static final int MENU_ITEM_SELECT_ROOT = 2002;

    private static final int DIALOG_SELECT = 2000;
    private static final int DIALOG_SELECT_PUBLIC = 2001;
    private static final int DIALOG_SELECT_ROOT = 2002;

    /**
     * Read once from the launching intent; false unless the caller asks for public folders only.
     */
    private boolean mPublicFolderOnly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mPublicFolderOnly = intent.getBooleanExtra("public_folder_only", false);
    }

    @Override
    protected List<EntityNode> getEntities() {
        // In public-only mode, entities without public folder support are kept out of the list at
        // the source.
        return mPublicFolderOnly
            ? DBUtil.getAllEntitiesWithPublicFolderSupport(this)
            : DBUtil.getAllEntities(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_SELECT:
            // Each confirmation reads mTargetNode when it is built. It must be a ResourceNode for
            // this case and an EntityNode for the two entity cases, so the casts depend on which
            // menu item led here.
            dialog = DialogUtil.createYesNoWarningDialog(this,
                                                         id,
                                                         String.format(getString(R.string.warning_select_upload_destination), DiscoverUtil
                                                             .lastPathComponent(((ResourceNode) mTargetNode).path)),
                                                         this);
            break;

        case DIALOG_SELECT_PUBLIC:
            dialog = DialogUtil.createYesNoWarningDialog(this,
                                                         id,
                                                         String.format(getString(R.string.warning_select_public_of_this_entity),
                                                                       ((EntityNode) mTargetNode).name),
                                                         this);
            break;

        case DIALOG_SELECT_ROOT:
            dialog = DialogUtil.createYesNoWarningDialog(this,
                                                         id,
                                                         String.format(getString(R.string.warning_select_root_of_this_entity),
                                                                       ((EntityNode) mTargetNode).name),
                                                         this);
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onCreateContextMenuForResource(ContextMenu menu, ResourceNode targetNode) {
        // Only directory can be selected as target remote destination folder.
        if (targetNode.resType == Constants.RES_TYPE_FOLDER) {
            menu.add(Menu.NONE, MENU_ITEM_SELECT, Menu.NONE, getString(R.string.select));
        }
    }

    @Override
    protected void onCreateContextMenuForEntity(ContextMenu menu, EntityNode targetNode) {
        // Entities get exactly one select item, chosen by mode: the public folder in public-only
        // mode, the root otherwise.
        if (mPublicFolderOnly) {
            menu.add(Menu.NONE, MENU_ITEM_SELECT_PUBLIC, Menu.NONE, getString(R.string.select));
        } else {
            menu.add(Menu.NONE, MENU_ITEM_SELECT_ROOT, Menu.NONE, getString(R.string.select));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Starts true so the three select items report the event as consumed; other items defer to
        // the base class.
        boolean ret = true;

        switch (item.getItemId()) {
        case MENU_ITEM_SELECT:
            onMenuItemSelect();
            break;

        case MENU_ITEM_SELECT_PUBLIC:
            onMenuItemSelectPublic();
            break;

        case MENU_ITEM_SELECT_ROOT:
            onMenuItemSelectRoot();
            break;

        default:
            ret = super.onContextItemSelected(item);
            break;
        }
        return ret;
    }

    private void onMenuItemSelectRoot() {
        showDialog(DIALOG_SELECT_ROOT);
    }

    private void onMenuItemSelectPublic() {
        showDialog(DIALOG_SELECT_PUBLIC);
    }

    private void onMenuItemSelect() {
        showDialog(DIALOG_SELECT);
    }

    @Override
    protected void onEntityNodeClicked(EntityNode entity) {
        // In public-only mode, a tap on an entity goes straight to confirming its public folder
        // instead of browsing into it.
        if (mPublicFolderOnly) {
            showDialog(DIALOG_SELECT_PUBLIC);
        } else {
            super.onEntityNodeClicked(entity);
        }
    }

    @Override
    public void onWarningDialogOK(int id) {
        switch (id) {
        case DIALOG_SELECT:
            // A folder result pairs the active entity's uuid with the folder's path.
            Intent data = new Intent();
            data.putExtra("uuid", mActiveEntity.uuid);
            data.putExtra("remote_path", ((ResourceNode) mTargetNode).path);
            setResult(RESULT_OK, data);
            finish();
            break;

        case DIALOG_SELECT_PUBLIC:
            // Entity selections need the target to be an entity node. Any other node type throws
            // instead of returning a result.
            if (mTargetNode.type == Node.NODE_ENTITY) {
                data = new Intent();
                data.putExtra("uuid", ((EntityNode) mTargetNode).uuid);
                // Public-only mode always returns the fixed public path of the chosen entity.
                data.putExtra("remote_path", "/Public/");
                setResult(RESULT_OK, data);
                finish();
            } else {
                throw new RuntimeException("Active entity is null");
            }
            break;

        case DIALOG_SELECT_ROOT:
            if (mTargetNode.type == Node.NODE_ENTITY) {
                data = new Intent();
                data.putExtra("uuid", ((EntityNode) mTargetNode).uuid);
                // Root selection returns "/" for the chosen entity.
                data.putExtra("remote_path", "/");
                setResult(RESULT_OK, data);
                finish();
            } else {
                throw new RuntimeException("Active entity is null");
            }
            break;

        default:
            // Other ids are passed to the base class.
            super.onWarningDialogOK(id);
            break;
        }
    }
}
