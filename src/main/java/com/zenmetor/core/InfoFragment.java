/*
 * Shows the info screen: onCreateView stores the container's context and returns the inflated
 * layout unattached, so the fragment manager adds it.
 */
package com.zenmetor.core;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class InfoFragment extends Fragment {
	private static final String TAG = "SURFER: " + InfoFragment.class.getSimpleName();

	Context thiscontext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		thiscontext = container.getContext();

		return inflater.inflate(R.layout.fragment_info, container, false);
	}
}
