/*
 * Declares the callbacks a DiscoverClient reports through: authentication and options, errors,
 * directory listings, folder creation, deletion and moves, plus the start, data, finish and
 * failure of uploads and downloads. Every callback takes a DiscoverClient as its first argument.
 * Upload callbacks carry both the local and the remote path, while download callbacks carry only
 * the remote path.
 */
package mobi.callavex.discover.ui.client;

import mobi.callavex.discover.ui.models.ResourceNode;

public interface DiscoverClientListener {
	public void clientDidRequireAuthentication(DiscoverClient client);

	public void clientDidGetOptions(DiscoverClient client);

	public void clientDidFailWithError(DiscoverClient client, String err);

	/**
	 * The listing arrives as a ResourceNode, the same model type that DiscoverAdapter renders as
	 * resource rows.
	 */
	public void clientDidGetFileList(DiscoverClient client, ResourceNode dirEntry);

	public void clientDidCreateFolder(DiscoverClient client, String remote);

	public void clientDidDeleteRemoteFile(DiscoverClient client, String remote);

	public void clientDidMoveRemoteFile(DiscoverClient client, String src,
			String dst);

	public void clientDidStartUploadLocalFile(DiscoverClient client,
			String local, String remote);

	public void clientDidFinishUploadLocalFile(DiscoverClient client,
			String local, String remote);

	public void clientDidUploadData(DiscoverClient client, int bytes,
			String local, String remote);

	public void clientDidFailUploadLocalFile(DiscoverClient client,
			String local, String remote);

	public void clientDidStartDownloadRemoteFile(DiscoverClient client,
			String remote);

	public void clientDidFinishDownloadRemoteFile(DiscoverClient client,
			String remote);

	public void clientDidReceiveDataOfRemoteFile(DiscoverClient client,
			byte[] data, String remote);

	public void clientDidFailDownloadRemoteFile(DiscoverClient client,
			String remote, String err);
}
