/*
 * Lets the user pick a map position and a place label in a dialog. Typing a query and pressing Go
 * geocodes up to 20 matches into the dropdown, and picking one or long-pressing the map drops a
 * marker that can then be dragged. Each of these actions replaces mSelectedAddress. OK hands that
 * address to the Callbacks with the field's text, or reports it as cleared after Remove. The
 * GoogleMap arrives later through the child map fragment's callback, which wires the gestures and
 * either shows the initial coordinates or, when they are zero, asks for location permission and
 * follows the device through LocationManager updates that onStop cancels.
 */
package com.zalvono.dsnote.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.permission.PermissionUtil;
import com.zalvono.dsnote.utils.EdgeToEdgeHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MapDialogFragment extends DialogFragment
		implements LocationListener, EdgeToEdgeHelper.ImeInsetsAware {
	public static final String TAG = MapDialogFragment.class.getSimpleName();

	private Activity mActivity;
	private SynoSupportMapFragment mapFragment;
	private LocationManager mLocationManager;
	private AutoCompleteTextView mLocationView;
	private AddressAdapter mAdapter;
	private Callbacks mCallbacks;
	private Geocoder mGeocoder;
	private List<Address> mAddresses;
	private Address mSelectedAddress;
	private Double mLatitude;
	private Double mLongitude;
	private String mLocation;

	private static final int CODE_PERMISSION_REQUEST = 1;
	private static final String[] LOCATION_PERMISSIONS = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
	};

	/**
	 * Coordinates are stored as primitive doubles, so the Doubles read back in onCreate hold
	 * numbers; a caller with no stored position passes 0, which the map callback treats as having
	 * no location.
	 */
	public static MapDialogFragment newInstance(Double latitude, Double longitude, String location) {
		MapDialogFragment fragment = new MapDialogFragment();
		Bundle args = new Bundle();
		args.putDouble("latitude", latitude);
		args.putDouble("longitude", longitude);
		args.putString("location", location);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);
		mLatitude = getArguments().getDouble("latitude");
		mLongitude = getArguments().getDouble("longitude");
		mLocation = getArguments().getString("location");
		// Seeds the selection with the passed coordinates so that pressing OK without touching the
		// map returns them unchanged; only latitude and longitude are set, with no address lines.
		mSelectedAddress = new Address(Locale.getDefault());
		mSelectedAddress.setLatitude(mLatitude);
		mSelectedAddress.setLongitude(mLongitude);
		// mActivity is assigned in onAttach, which runs before onCreate, so the geocoder gets the
		// attached activity as its context.
		mGeocoder = new Geocoder(mActivity, Locale.getDefault());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dialog_map, container, false);
		Toolbar toolbar = view.findViewById(R.id.toolbar);
		mLocationView = view.findViewById(R.id.act_location);
		Button btnRemove = view.findViewById(R.id.remove_tag);
		Button btnOK = view.findViewById(R.id.ok);
		Button btnCancel = view.findViewById(R.id.cancel);

		// Simulate a back key press on the navigation icon
		toolbar.setNavigationOnClickListener(v -> {
			View rootView = v.getRootView();
			rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		});
		mLocationView.setOnEditorActionListener((v, actionId, event) -> {
			// Go from the keyboard or an Enter key-down runs a synchronous geocoder lookup of at
			// most 20 results and refreshes the dropdown. A failed lookup only logs and leaves the
			// previous list in place. Returning false keeps the view's default editor handling.
			if (actionId == EditorInfo.IME_ACTION_GO || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				mLocation = mLocationView.getText().toString();
				try {
					mAddresses = mGeocoder.getFromLocationName(v.getText().toString(), 20);
					mAdapter.notifyDataSetChanged();
				} catch (IOException e) {
					Log.e(TAG, "IOException:", e);
				}
			}
			return false;
		});

		mLocationView.setOnItemClickListener((parent, view1, position, id) -> {
			// Restores the text saved at search time, since picking a suggestion writes the item's
			// string form into the field. Then every marker is replaced by one at the address,
			// titled with that text, at zoom 12.
			mLocationView.setText(mLocation);
			Address address = mAdapter.getItem(position);
			mSelectedAddress = address;
			GoogleMap map = mapFragment.getMap();
			map.clear();
			LatLng location = new LatLng(address.getLatitude(), address.getLongitude());
			map.addMarker(new MarkerOptions().position(location).title(mLocation));
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 12));
		});

		// The adapter reads mAddresses directly, so the dropdown only changes after a search
		// assigns that field and calls notifyDataSetChanged.
		mAdapter = new AddressAdapter(mActivity);
		mLocationView.setAdapter(mAdapter);
		mLocationView.setText(mLocation);

		// Remove clears the map when it is ready and nulls the selection, which makes OK report
		// onMarkerCleared instead of a position.
		btnRemove.setOnClickListener(v -> {
			GoogleMap map = mapFragment.getMap();
			if (map != null) {
				map.clear();
			}
			mSelectedAddress = null;
		});

		btnOK.setOnClickListener(v -> {
			// The label sent back is whatever the field holds when OK is pressed, which may differ
			// from the last searched text.
			mLocation = mLocationView.getText().toString();

			if (mCallbacks != null) {
				if (mSelectedAddress == null) {
					mCallbacks.onMarkerCleared();
				} else {
					mCallbacks.OnMarkerSelected(mSelectedAddress, mLocation);
				}
			}

			dismiss();
		});

		btnCancel.setOnClickListener(v -> dismiss());

		FragmentManager childFM = getChildFragmentManager();
		FragmentTransaction trans = childFM.beginTransaction();

		mapFragment = SynoSupportMapFragment.newInstance();
		// Gesture handlers and the initial marker are set up only once the map fragment hands over
		// its GoogleMap here.
		mapFragment.setCallbacks(map -> {
			// A tap only pans the camera to the point; it changes neither the markers nor the
			// selection.
			map.setOnMapClickListener(latLng -> {
				map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
			});
			// A long press replaces all markers with one draggable marker and makes its bare
			// coordinates the selection, dropping any geocoded address details.
			map.setOnMapLongClickListener(latLng -> {
				map.clear();
				MarkerOptions options = new MarkerOptions().position(latLng).draggable(true);
				map.addMarker(options);
				mSelectedAddress = new Address(Locale.getDefault());
				mSelectedAddress.setLatitude(latLng.latitude);
				mSelectedAddress.setLongitude(latLng.longitude);
			});
			map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
				@Override
				public void onMarkerDragStart(Marker marker) {
				}

				@Override
				public void onMarkerDrag(Marker marker) {
				}

				// Only the drop point matters, so drag start and intermediate drag events are
				// ignored.
				@Override
				public void onMarkerDragEnd(Marker marker) {
					LatLng latLng = marker.getPosition();
					mSelectedAddress = new Address(Locale.getDefault());
					mSelectedAddress.setLatitude(latLng.latitude);
					mSelectedAddress.setLongitude(latLng.longitude);
				}
			});
			if (mLatitude != null && mLongitude != null) {
				// A zero latitude or longitude counts as no stored position. For example,
				// arguments (0.0, 0.0) skip the marker and go to requestCurrentLocation, which
				// prompts for permission if it is not yet held.
				if (mLatitude != 0 && mLongitude != 0) {
					LatLng latlng = new LatLng(mLatitude, mLongitude);
					map.clear();
					map.addMarker(new MarkerOptions().position(latlng).title(mLocation));
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 12));
				} else {
					requestCurrentLocation();
				}
			}
		});
		trans.add(R.id.map, mapFragment).commit();

		return view;
	}

	@Override
	public void onDestroyView() {
		// For a retained fragment the dismiss listener is detached before the view is torn down,
		// so destroying the view on a configuration change is not handled as the dialog being
		// dismissed.
		final Dialog dialog = getDialog();
		if (dialog != null && getRetainInstance()) {
			dialog.setOnDismissListener(null);
		}

		super.onDestroyView();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = (Activity) context;
	}

	@Override
	public void onResume() {
		super.onResume();
		// When Play services are missing or unusable, the resolution dialog is shown on every
		// resume; it reuses the permission request code.
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity.getApplicationContext());
		if (result != ConnectionResult.SUCCESS) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
					result,
					mActivity,
					CODE_PERMISSION_REQUEST
			);
			dialog.show();
		}
	}

	@Override
	public void onStop() {
		// Stops the updates registered in execGPS; the manager stays null if execGPS never got
		// past its permission check.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps the selection, search results and callbacks across
		// configuration changes.
		setRetainInstance(true);
	}

	public void setCallbacks(Callbacks callbacks) {
		mCallbacks = callbacks;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Both the request code and the exact permission array, in the same order, must match, and
		// every result must be granted. The retry passes false, so a denial never leads to another
		// prompt.
		boolean permissionGranted = requestCode == CODE_PERMISSION_REQUEST
				&& Arrays.equals(LOCATION_PERMISSIONS, permissions);
		boolean grantSuccessful = verifyPermissions(grantResults);
		if (permissionGranted && grantSuccessful) {
			requestCurrentLocation(false);
		}
	}

	private void requestCurrentLocation() {
		requestCurrentLocation(true);
	}

	/**
	 * With both permissions held, locating starts at once; otherwise the system is asked for them
	 * only when useDialog is true.
	 */
	private void requestCurrentLocation(boolean useDialog) {
		if (PermissionUtil.hasAllPermissions(mActivity, LOCATION_PERMISSIONS)) {
			execGPS();
		} else if (useDialog) {
			requestPermissions(LOCATION_PERMISSIONS, CODE_PERMISSION_REQUEST);
		}
	}

	private void execGPS() {
		// Checked again because the location calls below need the permissions at the moment they
		// run.
		if (!PermissionUtil.hasAllPermissions(mActivity, LOCATION_PERMISSIONS)) {
			return;
		}
		GoogleMap map = mapFragment.getMap();
		if (map != null) {
			map.setMyLocationEnabled(true);
		}
		mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		Location location = null;
		// The network provider is preferred over GPS. Updates come at most every 60000 ms or 10 m
		// of movement, and the last known fix, if any, is applied at once through
		// onLocationChanged.
		if (isNetworkEnabled) {
			Log.d(TAG, "Network");
			location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10, this);
		} else if (isGPSEnabled) {
			Log.d(TAG, "GPS Enabled");
			location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10, this);
		}
		if (location != null) {
			onLocationChanged(location);
		}
	}

	private boolean verifyPermissions(int... grantResults) {
		// An empty result array, as delivered when the request is interrupted, counts as not
		// granted.
		if (grantResults.length == 0) {
			return false;
		}

		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each fix clears the markers and recentres the camera at zoom 12, but it leaves
		// mSelectedAddress unchanged.
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		GoogleMap map = mapFragment.getMap();
		if (map != null) {
			map.clear();
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * OnMarkerSelected gets the chosen address with the field text; onMarkerCleared follows a
	 * Remove.
	 */
	public interface Callbacks {
		void OnMarkerSelected(Address address, String location);

		void onMarkerCleared();
	}

	/**
	 * Backs the dropdown with mAddresses instead of ArrayAdapter's own list by overriding count
	 * and item lookup; item ids are simply positions.
	 */
	private class AddressAdapter extends ArrayAdapter<Address> {
		public AddressAdapter(Context context) {
			super(context, R.layout.item_address);
		}

		@Override
		public int getCount() {
			return mAddresses.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Address getItem(int position) {
			return mAddresses.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			ViewHolder holder;
			// Rows are recycled, and a ViewHolder tag caches their two text views.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_address, parent, false);
				holder.name = convertView.findViewById(R.id.name);
				holder.address = convertView.findViewById(R.id.address);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Address address = getItem(position);
			String thoroughfare = address.getThoroughfare();
			// The title is the street name when the geocoder supplied one, otherwise the feature
			// name.
			if (!TextUtils.isEmpty(thoroughfare)) {
				holder.name.setText(thoroughfare);
			} else {
				holder.name.setText(address.getFeatureName());
			}
			// getMaxAddressLineIndex is -1 when there are no address lines, so the first line is
			// shown only if one exists.
			if (address.getMaxAddressLineIndex() > -1) {
				holder.address.setText(address.getAddressLine(0));
			}

			return convertView;
		}

		private class ViewHolder {
			TextView name;
			TextView address;
		}
	}
}
