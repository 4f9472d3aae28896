/*
 * Shared state of the SDK screens: subclasses such as LandingFragment fill both fields from their
 * arguments in onCreate.
 */
package com.bridano.sdkandroid.core;

import android.support.v4.app.Fragment;

/**
 * Base of the SDK screens: the campaign shown and the settings it is shown with.
 */
public abstract class BaseFragment extends Fragment {
	protected Campaign campaign;
	protected SdkSettings settings;
}
