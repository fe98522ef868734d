/*
 * Shows the content packages for one download token in a grid and lets the user select several of
 * them to delete their downloaded data. A tap outside selection mode passes the package id to the
 * hosting activity, which must implement onPhoneArchiveListener. Long-press selection through
 * ModeCheckedListener fills contentPackagesToDelete, and the delete menu action starts
 * DeleteNewspapersTask. The task removes files and database rows for each publication, then marks
 * the publications and packages as not downloaded. Back on the UI thread it broadcasts
 * CONTENTPACKAGE_DELETED for each package and resets the selection.
 */
package com.ixtazo.twpublishing.ui.to;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.CustomArchiveGridAdapter;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentDao;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentDao;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.CheckableCellLayout;
import com.ixtazo.twpublishing.view.TWToast;

import de.greenrobot.dao.query.DeleteQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TWPhoneArchiveGridFragment extends SherlockFragment {
	protected static final String TAG = "TWPhoneArchiveGridFragment";
	// action of the broadcast sent for each deleted content package
	public static final String CONTENTPACKAGE_DELETED = "contentpackage_deleted";

	/**
	 * Set in onAttach and used by the item click listener to report the tapped package.
	 */
	private onPhoneArchiveListener mListener;

	/**
	 * Created and shown in onPreExecute and dismissed in onPostExecute of the delete task.
	 */
	private ProgressDialog mDeleteDialog;
	private GridView gridview;
	// download token
	private String mDownloadToken;

	private ActionMode mActionMode;

	/**
	 * Selection queue for deletion; it is replaced by a new list in onCreateView, after each
	 * delete, and whenever the action mode ends.
	 */
	ArrayList<ContentPackage> contentPackagesToDelete;

	// analytics
	public void fireTrackerEvent(String label) {
		// Sends category "Archive", action "Click" and value 0 with the given label, for example
		// "Remove" from the delete action.
		AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Archive", "Click", label, 0);
	}

	public interface onPhoneArchiveListener {
		void onContentPackageSelected(int contentPackageId);
	}

	@Override
	public void onAttach(android.app.Activity activity) {
		super.onAttach(activity);
		try {
			// If the activity does not implement the interface, the cast fails and is rethrown
			// with a message naming the activity.
			mListener = (onPhoneArchiveListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement onArchiveListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.layout_archive_dialog, null);
		gridview = (GridView) root.findViewById(R.id.gridview);

		if (getArguments() != null) {
			// With no arguments the token stays null and is passed to the helper as it is.
			mDownloadToken = getArguments().getString("DOWNLOAD_TOKEN");
		}

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// While mActionMode is set, a tap toggles the checkable cell instead of opening
				// the package.
				if (mActionMode != null) {
					((CheckableCellLayout) v).toggle();
					((CheckableCellLayout) v).invalidate();
				} else {

					ContentPackage contentPackage = ((CustomArchiveGridAdapter) gridview.getAdapter())
							.getItem(position);
					// The package ID is narrowed to int for the listener.
					mListener.onContentPackageSelected((int) contentPackage.getContentPackageID());
				}
			}
		});

		// In modal multiple-choice mode, a long press starts an action mode and routes check
		// changes to ModeCheckedListener.
		gridview.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
		gridview.setMultiChoiceModeListener(new ModeCheckedListener());

		contentPackagesToDelete = new ArrayList<ContentPackage>();

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// update needs both the activity and the gridview from onCreateView, so it runs here.
		update();
	}

	/**
	 * Builds a new adapter on every call from the helper's list. An IllegalArgumentException is
	 * only printed, and the grid keeps whatever adapter it had before.
	 */
	public void update() {
		try {
			Log.e(TAG, "update archive for downloadtoken " + mDownloadToken);
			List<ContentPackage> contentPackages = ContentPackageHelper.getAllContentPackagesForDownloadToken(
					getActivity(), mDownloadToken);
			CustomArchiveGridAdapter adapter = new CustomArchiveGridAdapter(getActivity(), contentPackages);
			gridview.setAdapter(adapter);
			((CustomArchiveGridAdapter) gridview.getAdapter()).notifyDataSetChanged();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public void downloadOrOpenContentPackage(ContentPackage cp, int position) {
		Log.e(TAG, "download " + cp.getContentPackageID());
	}

	private void deleteSelectedItems() {
		// The single null argument is ignored by doInBackground.
		new DeleteNewspapersTask().execute((Void) null);
	}

	private class DeleteNewspapersTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Only TWApiException is recorded; it stops the loop and makes doInBackground return
		 * false.
		 */
		TWApiException mException;
		Activity mActivity;
		ArrayList<ContentPackage> mPackages;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mActivity = getActivity();
			// Keeps a reference to the current list, so later reassignment of the field does not
			// change what this task deletes.
			mPackages = contentPackagesToDelete;
			mDeleteDialog = ProgressDialog.show(getActivity(), "",
					getResources().getString(R.string.deleting_newspaper), true);
			mDeleteDialog.show();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				// This reads the selection list taken in onPreExecute on the background thread.
				for (final ContentPackage contentPackage : mPackages) {
					int cpId = (int) contentPackage.getContentPackageID();

					// delete all publication files
					if (contentPackage.getPublications() != null) {
						for (final ContentPackagePublication publication : contentPackage.getPublications()) {
							File publicationFilePath = PublicationHelper.publicationFilePathForPublicationID(
									(int) publication.getPublicationID(), mActivity);
							// Files are removed before the transaction runs, so a failing
							// transaction leaves the files already gone.
							TWUtils.deleteRecursive(publicationFilePath);
							final TWApplication application = (TWApplication) mActivity.getApplicationContext();
							// One transaction per publication, covering its pages, page contents,
							// contents with their items, and its download flag.
							Runnable r = new Runnable() {

								@Override
								public void run() {
									// PublicationPages
									DeleteQuery<PublicationPage> deleteQuery = application.daoSession
											.getPublicationPageDao()
											.queryBuilder()
											.where(PublicationPageDao.Properties.PublicationID.eq(publication
													.getPublicationID())).buildDelete();

									// Deletes the rows by query without detaching cached entities;
									// the session is cleared at the end of the transaction for
									// that reason.
									deleteQuery.executeDeleteWithoutDetachingEntities();

									// PublicationPageContent
									DeleteQuery<PublicationPageContent> pageContentdeleteQuery = application.daoSession
											.getPublicationPageContentDao()
											.queryBuilder()
											.where(PublicationPageContentDao.Properties.PublicationID.eq(publication
													.getPublicationID())).buildDelete();
									pageContentdeleteQuery.executeDeleteWithoutDetachingEntities();

									// Contents and ContentItems
									List<Content> contentArray = application.daoSession.getContentDao().queryBuilder()
											.where(ContentDao.Properties.PublicationID.eq(publication.getPublicationID()))
											.list();
									// ContentItems are keyed by ContentID, so the Contents are
									// read first to collect their IDs before the Contents
									// themselves are deleted.
									for (Content content : contentArray) {
										// ContentItems
										DeleteQuery<ContentItem> contentItemDeleteQuery = application.daoSession
												.getContentItemDao().queryBuilder()
												.where(ContentItemDao.Properties.ContentID.eq(content.getContentID()))
												.buildDelete();
										contentItemDeleteQuery.executeDeleteWithoutDetachingEntities();
									}
									// Contents
									DeleteQuery<Content> contentDeleteQuery = application.daoSession.getContentDao()
											.queryBuilder()
											.where(ContentDao.Properties.PublicationID.eq(publication.getPublicationID()))
											.buildDelete();
									contentDeleteQuery.executeDeleteWithoutDetachingEntities();

									// update ContentPackagePublication
									ContentPackagePublicationDao publicationDao = application.daoSession
											.getContentPackagePublicationDao();
									// The publication row is kept and only its downloaded flag is
									// cleared.
									publication.setDownloaded(false);
									publicationDao.update(publication);

									// clear all objects from session
									application.daoSession.clear();
								}
							};

							// runInTx runs r synchronously on this background thread inside a
							// database transaction.
							application.daoSession.runInTx(r);

						}
					}

					// delete html5 contentpackage file if downloaded for html 5
					// support
					TWUtils.deleteRecursive(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(
							mActivity, cpId));

					// The package row is kept with its downloaded flag cleared.
					contentPackage.setContentPackageDownloaded(false);
					TWApplication application = (TWApplication) mActivity.getApplicationContext();
					ContentPackageDao dao = application.daoSession.getContentPackageDao();
					dao.update(contentPackage);
				}
			} catch (TWApiException e) {
				mException = e;
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mDeleteDialog.dismiss();
			// A broadcast with int extra "cpId" goes out for every package in the snapshot, even
			// when the loop stopped early on an exception.
			for (ContentPackage cp : mPackages) {
				Intent in = new Intent(CONTENTPACKAGE_DELETED);
				in.putExtra("cpId", (int) cp.getContentPackageID());
				mActivity.sendBroadcast(in);
			}

			// reset selected items
			contentPackagesToDelete = new ArrayList<ContentPackage>();

			((CustomArchiveGridAdapter) gridview.getAdapter()).notifyDataSetChanged();

			// Only a TWApiException produces a toast, showing its message.
			if (mException != null) {
				new TWToast(mActivity, mException.getMessage()).show();
			}
		}
	}

	public class ModeCheckedListener implements AbsListView.MultiChoiceModeListener {

		@Override
		public void onDestroyActionMode(ActionMode arg0) {
			// Ending the mode, including through the delete action, drops the selection; a running
			// task still holds the old list.
			contentPackagesToDelete = new ArrayList<ContentPackage>();
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_archive_menu, menu);
			mode.setTitle(R.string.archive_delete_title);
			mode.setSubtitle(R.string.archive_delete_subtitle);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean retVal = false;

			if (item.getItemId() == R.id.menu_delete) {
				fireTrackerEvent("Remove");

				// The task is started before the mode finishes; the task keeps its own reference
				// to the queued list when onDestroyActionMode replaces it.
				deleteSelectedItems();
				// we must call this method to close the action mode bar.
				mode.finish();
				// Reports the click as handled only for the delete item.
				retVal = true;
			}

			return retVal;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

			// The count includes a package that was checked but not queued, so the subtitle can be
			// higher than the queue size; for three checked cells the subtitle format gets 3.
			int selectCount = gridview.getCheckedItemCount();
			mode.setSubtitle(String.format(getResources().getString(
					R.string.archive_delete_subtitle), selectCount));
			// Guards against a null list before adding or removing.
			if (contentPackagesToDelete == null) {
				contentPackagesToDelete = new ArrayList<ContentPackage>();
			}

			// the content package currently being downloaded is never queued for deletion
			ContentPackage contentPackage = ((CustomArchiveGridAdapter) gridview.getAdapter()).getItem(position);
			// A package is skipped only when its ID equals the downloading ID and a download is
			// running; with package 7 downloading, checking 7 queues nothing while checking 8
			// queues 8, and with no download running every package is queued.
			if (contentPackage.getContentPackageID() !=  ((TWApplication)getActivity().getApplicationContext()).getContentPackageIdDownloading() || 
					!((TWApplication)getActivity().getApplicationContext()).isDownloading()) {
				if (checked) {
					contentPackagesToDelete.add(contentPackage);

				} else {
					// Removal relies on ContentPackage equality; unchecking a package that was
					// never queued changes nothing.
					contentPackagesToDelete.remove(contentPackage);
				}
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}

	}

}
