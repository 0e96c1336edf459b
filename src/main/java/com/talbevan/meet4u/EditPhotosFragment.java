/*
 * Fragment where users manage their own profile photos. It shows either an empty view with camera
 * and gallery buttons, or a full view with a photo grid. The grid's adapter holds the photos that
 * are not moderated; a header above it holds the moderated photos and the uploads still pending,
 * each with a progress bar. While resumed, it registers with the photo upload manager, and the
 * progress and moderation updates it gets through onPhotoProgress and showModerationState find
 * their view by upload Uri. The three launch buttons share one AtomicBoolean guard, which is reset
 * on each resume.
 */
package com.talbevan.meet4u;

import static com.talbevan.util.ViewFinder.find;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbevan.ImageInfo;
import com.talbevan.OneShotClickListener;
import com.talbevan.ThrottledClickListener;
import com.talbevan.list.BaseLoadingAdapter;
import com.talbevan.list.PagedAdapterLoader;
import com.talbevan.meet4u.server.Image;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.util.extras.BooleanExtra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class EditPhotosFragment extends Fragment {

	/**
	 * Forces the full view even when there are no photos; onResume clears it after one use.
	 */
	private static final BooleanExtra showFullExtra = new BooleanExtra("showFull");

	private AtomicBoolean clickGuard = new AtomicBoolean(false);

	private PhotoGridAdapter adapter;
	private View emptyView;
	private View fullView;
	private ViewGroup gridHeader;

	Profile profile;

	public static EditPhotosFragment newInstance(boolean showFull) {
		Bundle args = new Bundle();
		showFullExtra.put(args, showFull);
		EditPhotosFragment fragment = new EditPhotosFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Moderation is shown as a full bar (max 1, progress 1) tinted with a fixed color.
	 */
	private void setModerationState(TextView photoProgressText, ProgressBar progressBar) {
		photoProgressText.setText(R.string.on_moderation);
		progressBar.setMax(1);
		progressBar.setProgress(1);
		progressBar.getProgressDrawable().setColorFilter(0xfff84f90, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Moderated photo views get no Uri tag, so findPhotoView never matches them.
	 */
	private void addModeratedPhoto(final Image image) {
		View photoView = getActivity().getLayoutInflater().inflate(R.layout.photo_loading_item, gridHeader, false);
		ImageView photoImage = (ImageView) find(photoView, R.id.photo);
		TextView photoProgressText = (TextView) find(photoView, R.id.progress_text);
		ProgressBar progressBar = (ProgressBar) find(photoView, R.id.progress_bar);
		profile.getGender().setSmallImage(photoImage);
		UiUtils.loadImage(photoImage, image.getUrl());
		setModerationState(photoProgressText, progressBar);

		gridHeader.addView(photoView);
	}

	private void addLoadingViews(Collection<Uri> pendingUris) {
		for (Uri uri : pendingUris) {
			addLoadingView(uri);
		}
	}

	/**
	 * The header and adapter are cleared on each call before being refilled, so repeated calls
	 * never duplicate views. Pending views are inserted at index 0, so they come before moderated
	 * ones and in the reverse order of the Uri collection: Uris A, B give header B, A, then the
	 * moderated photos.
	 */
	private void showPhotos(List<Image> photos) {
		List<Image> normalPhotos = new ArrayList<Image>();
		List<Image> moderatedPhotos = new ArrayList<Image>();
		Collection<Uri> pendingUris = MeetApp.getPhotoUploadManager().getUris();
		partitionPhotos(photos, normalPhotos, moderatedPhotos);
		gridHeader.removeAllViews();
		adapter.clear();
		updateGrid(normalPhotos);
		addModeratedPhotos(moderatedPhotos);
		addLoadingViews(pendingUris);
	}

	private void partitionPhotos(List<Image> photos, List<Image> normalPhotos, List<Image> moderatedPhotos) {
		// A null or empty list leaves both output lists empty.
		if (photos != null && photos.size() > 0) {
			for (Image photo : photos) {
				if (photo.isModerated()) {
					moderatedPhotos.add(photo);
				} else {
					normalPhotos.add(photo);
				}
			}
		}
	}

	/**
	 * Matches the Uri tag set in addLoadingView; returns null when no pending view carries that
	 * Uri, and callers then do nothing.
	 */
	private View findPhotoView(Uri uri) {
		View result = null;
		for (int i = 0; i < gridHeader.getChildCount(); i++) {
			View photoView = gridHeader.getChildAt(i);
			if (uri.equals(photoView.getTag())) {
				result = photoView;
				break;
			}
		}
		return result;
	}

	private void addModeratedPhotos(List<Image> moderatedPhotos) {
		for (Image photo : moderatedPhotos) {
			addModeratedPhoto(photo);
		}
	}

	private void addLoadingView(Uri uri) {
		View photoView = getActivity().getLayoutInflater().inflate(R.layout.photo_loading_item, gridHeader, false);
		photoView.setTag(uri);
		ImageView photoImage = (ImageView) find(photoView, R.id.photo);
		TextView photoProgressText = (TextView) find(photoView, R.id.progress_text);
		ProgressBar progressBar = (ProgressBar) find(photoView, R.id.progress_bar);
		profile.getGender().setSmallImage(photoImage);
		// The preview is decoded at about 120dp square so a full-size image isn't loaded into the
		// cell.
		int size = UiUtils.dpToPx(getResources(), 120);
		photoImage.setImageBitmap(UiUtils.decodeSampledBitmap(getActivity(), uri, size, size));
		photoProgressText.setText(getString(R.string.loading_percent_format, 0));

		gridHeader.addView(photoView, 0);
	}

	private void updateGrid(List<Image> photos) {
		// All normal photos are handed over as a single page; the loader given in onCreateView has
		// an empty load method, so no further pages are fetched.
		adapter.onPageLoaded(photos.size(), photos);
	}

	protected void refreshPhotos() {
		List<Image> photos = profile.getPhotos();
		showPhotos(photos);
	}

	protected void showModerationState(Uri uri) {
		// Does nothing unless the fragment is attached.
		if (isAdded()) {
			View photoView = findPhotoView(uri);
			if (photoView != null) {
				TextView photoProgressText = (TextView) find(photoView, R.id.progress_text);
				ProgressBar progressBar = (ProgressBar) find(photoView, R.id.progress_bar);

				setModerationState(photoProgressText, progressBar);
			}
		}

	}

	public void onPhotoProgress(Uri uri, int current, int total) {
		if (isAdded()) {
			View photoView = findPhotoView(uri);
			if (photoView != null) {
				TextView progressText = (TextView) find(photoView, R.id.progress_text);
				ProgressBar progressBar = (ProgressBar) find(photoView, R.id.progress_bar);
				progressBar.setMax(total);
				progressBar.setProgress(current);
				// Integer percentage: 3 of 8 bytes gives 37.
				int percentage = current * 100 / total;
				progressText.setText(getString(R.string.loading_percent_format, percentage));
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		ImageInfo info = MeetApp.getPhotoCapturer().onActivityResult(getActivity(), requestCode, resultCode, intent);
		// Upload starts only when the capturer returns image info; the cast requires the host
		// activity to be a MeetActivity.
		if (info != null) {
			((MeetActivity) getActivity()).uploadPhoto(info.getUri());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.edit_photos_fragment, root, false);

		profile = MeetApp.getInstance().getUserSession().getProfile();

		fullView = find(view, R.id.full);
		emptyView = find(view, R.id.empty);

		Button addPhotoBtn = (Button) find(fullView, R.id.add_photo_btn);
		addPhotoBtn.setOnClickListener(new OneShotClickListener(clickGuard) {

			@Override
			public void onClicked(View v) {
				AddPhotoDialog.show(getActivity());
			}
		});

		gridHeader = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.photo_grid_header, null, false);

		adapter = new PhotoGridAdapter(new PagedAdapterLoader<Image>() {

			@Override
			public void load(BaseLoadingAdapter<Image> BaseLoadingAdapter, int page) {

			}
		}, profile);
		// Starts empty; onResume fills it through showPhotos.
		adapter.setup(fullView, gridHeader, 0, new ArrayList<Image>());

		adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) parent.getAdapter();
				ListAdapter wrappedAdapter = headerAdapter.getWrappedAdapter();
				// Clicks outside the photo count are ignored before the wrapped adapter is asked
				// for the item.
				if (position < 0 || position >= adapter.getItemCount()) {
					return;
				}
				final Image photo = (Image) wrappedAdapter.getItem(position);
				PhotoFullActivity.start(getActivity(), profile, photo, position);
			}
		});
		adapter.setOnEditClickListener(new ThrottledClickListener() {

			@Override
			public void onThrottledClick(View v) {
				Object item = v.getTag();
				// Only an edit view whose tag is an Image opens the edit dialog.
				if (item instanceof Image) {
					EditPhotoDialog.show(getActivity(), (Image) item);
				}
			}
		});

		Button cameraBtn = (Button) find(emptyView, R.id.camera_btn);
		cameraBtn.setOnClickListener(new OneShotClickListener(clickGuard) {

			@Override
			public void onClicked(View v) {
				MeetApp.getPhotoCapturer().startCamera(EditPhotosFragment.this);
			}
		});

		Button galleryBtn = (Button) find(emptyView, R.id.gallery_btn);
		galleryBtn.setOnClickListener(new OneShotClickListener(clickGuard) {

			@Override
			public void onClicked(View v) {
				MeetApp.getPhotoCapturer().startGallery(EditPhotosFragment.this);
			}
		});

		return view;
	}

	@Override
	public void onPause() {
		// Unregistering before pause stops upload callbacks from reaching this fragment while it
		// is not in front.
		MeetApp.getPhotoUploadManager().setEditPhotosFragment(null);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the guard makes the buttons clickable again after returning from the dialog,
		// camera or gallery they opened.
		clickGuard.set(false);
		MeetApp.getPhotoUploadManager().setEditPhotosFragment(this);

		Bundle args = getArguments();
		boolean showFull = args != null ? showFullExtra.get(args) : false;
		// The full view is used when the profile has photos, showFull was requested, or any upload
		// is still pending.
		if (profile.getPhotoCount() > 0 || showFull || MeetApp.getPhotoUploadManager().getUris().size() > 0) {
			fullView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);

			if (showFull) {
				// Cleared in the arguments, so later resumes decide from the real counts.
				showFullExtra.put(args, false);
			}
			showPhotos(profile.getPhotos());
		} else {
			fullView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

}
