/*
 * Builds the home screen. onCreateView inflates the layout, keeps the view, the container's
 * context and the background layout in fields, and has Picasso load the logo URL from the settings
 * file into the logo image. onStart then reads the background URL from settings and loads it
 * through mTarget, which sets the bitmap as the background of mCustomLayout. onStart relies on the
 * fields that onCreateView fills in. Failures are logged through Output and are not rethrown.
 */
package com.zenmetor.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zenmetor.utils.Output;
import com.zenmetor.utils.SettingsFileHandler;

public class HomeFragment extends Fragment {
	private static final String TAG = "SURFER: " + HomeFragment.class.getSimpleName();

	FrameLayout mCustomLayout;
	View thisview;
	Context thiscontext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_home, container, false);

		thisview = view;
		thiscontext = container.getContext();

		// setup mCustomLayout (background)
		mCustomLayout = view.findViewById(R.id.homeFragmentBackgrouond);

		// logo
		try {
			// The logo URL comes from the settings file; an exception here is caught below, so the
			// view is still returned, just without a logo.
			String logoURL = SettingsFileHandler.GetSettingsKey(thiscontext,"logo");
			ImageView logo = view.findViewById(R.id.imgStationLogoHome);

			Picasso.get().load(logoURL).into(logo, new Callback() {
				@Override
				public void onSuccess() {
				}

				@Override
				public void onError(Exception e) {
					Output.OutputToConsole(TAG,"onCreateView ERROR 1 (Picasso): " + e.getMessage(),2,e);
				}
			});
		} catch (Exception e) {
			Output.OutputToConsole(TAG,"onCreateView ERROR 2: " + e.getMessage(),2,e);
		}

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// This reads thiscontext, which is set in onCreateView; the fragment lifecycle runs
			// onCreateView before onStart.
			String backgroundUrl = SettingsFileHandler.GetSettingsKey(thiscontext,"app_background");
			// With an empty URL no load starts, and the layout keeps its default background.
			if (!"".equals(backgroundUrl)) {
				Picasso.get().load(backgroundUrl).into(mTarget);
			}
		}
		catch (Exception e) {
			Output.OutputToConsole(TAG,"onStart ERROR: " + e.getMessage(),2,e);
		}
	}

	/**
	 * The Target is kept in a field because Picasso holds only a weak reference to it, so a Target
	 * held nowhere else could be collected before the bitmap arrives.
	 */
	private Target mTarget = new Target() {
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			Output.OutputToConsole(TAG,"onStart:onBitmapLoaded - app background loaded OK",0, null);
			mCustomLayout.setBackground(new BitmapDrawable(bitmap));
			mCustomLayout.invalidate();
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {

		}

		@Override
		public void onBitmapFailed(Exception e, Drawable errorDrawable) {
			Output.OutputToConsole(TAG,"onStart:onBitmapFailed - Failed loading app background: " + e.getMessage(),2,e);
		}
	};

}
