/*
 * Gives every DiscoverClientListener callback an empty body, so a subclass overrides only the
 * events it cares about. It holds no state and calls nothing. Any callback that is not overridden
 * is dropped silently, including errors, failed transfers and authentication requests. Because the
 * class is abstract, it has to be subclassed before use. A method added to DiscoverClientListener
 * needs an empty override here too, or each subclass would have to implement it.
 */
package mobi.callavex.discover.ui.client;

import mobi.callavex.discover.ui.models.ResourceNode;

public abstract class BaseDiscoverClientListener implements
		DiscoverClientListener {

	@Override
	public void clientDidCreateFolder(DiscoverClient client, String remotePath) {

	}

	@Override
	public void clientDidDeleteRemoteFile(DiscoverClient client,
			String remoteSrcPath) {

	}

	@Override
	public void clientDidFailDownloadRemoteFile(DiscoverClient client,
			String remote, String err) {

	}

	@Override
	public void clientDidFailUploadLocalFile(DiscoverClient client,
			String local, String remote) {

	}

	@Override
	public void clientDidFailWithError(DiscoverClient client, String err) {

	}

	@Override
	public void clientDidFinishDownloadRemoteFile(DiscoverClient client,
			String remote) {

	}

	@Override
	public void clientDidFinishUploadLocalFile(DiscoverClient client,
			String local, String remote) {

	}

	@Override
	public void clientDidGetFileList(DiscoverClient client, ResourceNode dirEntry) {

	}

	@Override
	public void clientDidGetOptions(DiscoverClient client) {

	}

	@Override
	public void clientDidMoveRemoteFile(DiscoverClient client,
			String remoteSrcPath, String remoteDstPath) {

	}

	@Override
	public void clientDidReceiveDataOfRemoteFile(DiscoverClient client,
			byte[] data, String remote) {

	}

	@Override
	public void clientDidRequireAuthentication(DiscoverClient client) {

	}

	@Override
	public void clientDidStartDownloadRemoteFile(DiscoverClient client,
			String remote) {

	}

	@Override
	public void clientDidStartUploadLocalFile(DiscoverClient client,
			String local, String remote) {

	}

	@Override
	public void clientDidUploadData(DiscoverClient client,
			int uploadedDataLength, String local, String remote) {

	}

}
