/*
 * Drives an app whose screens come from configuration: it loads a layout configuration and a
 * content configuration for an account code from a backend, as JSON or as XML turned into JSON,
 * and caches both in SharedPreferences. It can download and unpack a zip of assets first. It then
 * applies colors, fonts, header buttons, tab items and fragments to views held in a shared
 * GlobalViewModel. The usual path is readLayoutConfig, optionally downloadAndUnzipFileadmin and
 * unzip, then readContentConfig, optionally parseXML, then setUpConfig and showFragment, which
 * hands over to setCurrentFragmentToolbarTabbar. Fragments are built from content elements by
 * their nextviewtype, and list taps and header buttons route back into these same methods. Every
 * call needs the main activity and the views registered in its view model.
 */
package com.drarorio.android.lbd;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Instances keep no data of their own apart from the view model handle and the four tab listeners,
 * so any number of them can be created. They all act on the same views and configuration through
 * that view model.
 */
@SuppressWarnings("CatchMayIgnoreException")
public class GlobalMethods {

	private static final String TAG = "GlobalMethods";
	/**
	 * Fetched from the main activity's ViewModelProvider when the instance is constructed, so the
	 * main activity instance must exist first. Because the provider returns one view model per
	 * activity, every GlobalMethods instance reads and writes the same configuration, fragments
	 * and views.
	 */
	private GlobalViewModel globalViewModel = new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);

	/**
	 * Returns an identifier that stays the same across launches. The first call writes a random
	 * UUID into the file INSTALLATION under the app's files directory, and every call returns that
	 * file's text. The method is synchronized on the class so two first calls cannot both create
	 * the file, and any I/O error is rethrown as a RuntimeException.
	 */
	public synchronized static String id(Context context) {
		File installation = new File(context.getFilesDir(), "INSTALLATION");
		try {
			if (!installation.exists())
				writeInstallationFile(installation);
			return readInstallationFile(installation);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// The buffer is sized from the file length, so the whole file is read in one readFully;
		// the int cast is ample for the 36-character UUID the file holds.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		// Decodes with the platform default charset; the UUID text is plain ASCII, so any default
		// gives the same string.
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		// Writes the UUID text with no newline, so reading the file back returns exactly the
		// characters written.
		out.write(id.getBytes());
		out.close();
	}

	/**
	 * Loads the layout configuration for an account code and then hands over to readContentConfig,
	 * either directly or after downloading a zip of assets. On the first call for an authcode it
	 * asks the backend and caches the answer. On later calls it uses the cached array and fetches
	 * the zip again only when the installed version code differs from the stored one.
	 */
	void readLayoutConfig(final String authcode) {
		Log.i("_readLayoutConfig_AUTHCODE", "readLayoutConfig");
		// getJSONArrayFromPreferences gives an empty array when nothing is stored under
		// '<authcode>_appLayoutConfig', so a length of zero marks an account whose layout has
		// never been loaded.
		JSONArray jsonArrayAppLayoutConfig = getJSONArrayFromPreferences(authcode+"_appLayoutConfig");

		if (jsonArrayAppLayoutConfig.length() == 0) {
			Log.i("APP_LAYOUT_CONFIG", "onItemClick: NOCH NICHT EINGELESEN");
			AsyncHttpClient client = new AsyncHttpClient();
			// The authcode is appended to the query without encoding, so it must already be
			// URL-safe. The answer is expected as a JSON array whose first object holds the layout
			// settings.
			client.get(getBackendUrl() + "/accounts/app-designer/appbase/?interface=authenticate&authcode=" + authcode, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
					Log.i("APP_LAYOUT_CONFIG", "onItemClick: JETZT EINGELESEN " + response);
					//save jsonArrayAppLayoutConfig
					storeJSONArrayToPreferences(authcode + "_appLayoutConfig", response);
					String interfaceDataApp = null;
					try {
						// optString yields an empty string when download_files is absent, so
						// interfaceDataApp stays null only if the array has no first object.
						interfaceDataApp = response.getJSONObject(0).optString("download_files");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The zip path is chosen whenever '.zip' appears anywhere in the URL,
					// including its query part.
					if (Objects.requireNonNull(interfaceDataApp).contains(".zip")) {//is zip
						//save zip_file
						storeStringToPreferences("zipFile", interfaceDataApp);
						//save versionCode
						PackageInfo pInfo = null;
						try {
							pInfo = MainActivity.getMainActivityInstance().getPackageManager().getPackageInfo(MainActivity.getMainActivityInstance().getPackageName(), 0);
							// The version code is remembered so the cached path below downloads
							// the zip again only after the app has been updated. The keys zipFile
							// and versionCode are not prefixed with the authcode, so all accounts
							// share them.
							storeStringToPreferences("versionCode", String.valueOf(pInfo.versionCode));
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						//download and unzip
						try {
							// The first response object is passed on so the download step can put
							// it into the view model before the asynchronous download finishes.
							downloadAndUnzipFileadmin(interfaceDataApp, authcode, response.getJSONObject(0));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {//is no zip file
						try {
							// The content URL is the layout's interface_data with '&mode=json'
							// appended. The preferences key '<authcode>_appContentConfig' also
							// carries the authcode, which readContentConfig recovers by removing
							// the suffix.
							readContentConfig((response.getJSONObject(0).optString("interface_data")) + "&mode=json", authcode + "_appContentConfig");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}    //if zip
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
					// Only logged: nothing is cached, so the next call for this authcode asks the
					// backend again.
					Log.i("JSON", "onFailure: " + statusCode + " " + throwable.getMessage());
				}
			});
		} else {
			//jsonArrayAppLayoutConfig ist schon geladen
			//check zip
			Log.i("APP LAYOUT CONFIG", "onItemClick: WAR SCHON EINGELESEN");
			// The installed version code is looked up again; if the lookup fails it stays 0 for
			// the comparison below.
			PackageInfo pInfo = null;
			int versionCode = 0;
			try {
				pInfo = MainActivity.getMainActivityInstance().getPackageManager().getPackageInfo(MainActivity.getMainActivityInstance().getPackageName(), 0);
				versionCode = pInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Worked case: stored zipFile 'files.zip', stored versionCode '41' and installed 42,
			// so '42' is stored and the zip downloaded. On the next call both are 42 and the else
			// branch goes straight to readContentConfig. With no stored zipFile the getter returns
			// '' and the zip branch is never taken.
			if (getStringFromPreferences("zipFile").contains(".zip") && !getStringFromPreferences("versionCode").equals(String.valueOf(versionCode))) { //is zip
				//save versionCode
				storeStringToPreferences("versionCode", String.valueOf(versionCode));
				Log.i("_versionCode_neu", "readLayoutConfig: " + getStringFromPreferences("versionCode"));

				//download and unzip
				try {
					// The cached layout's first object takes the place that the fresh response has
					// in the first-load path.
					downloadAndUnzipFileadmin(getStringFromPreferences("zipFile"), authcode, jsonArrayAppLayoutConfig.getJSONObject(0));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					// Same hand-over as in the first-load path, built from the cached layout and
					// the same key naming.
					readContentConfig((jsonArrayAppLayoutConfig.getJSONObject(0).optString("interface_data")) + "&mode=json", authcode + "_appContentConfig");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}//readLayoutConfig

	/**
	 * Starts a system download of the asset zip under the fixed name fileadmin.zip in the app's
	 * external downloads folder. It registers a receiver that unzips the file once this download
	 * reports success. unzip then calls readContentConfig, which needs the authcode and layout
	 * stored in the view model first, hence the two setters at the top.
	 */
	private void downloadAndUnzipFileadmin(String _interfaceDataApp, final String authcode, final JSONObject jsonObjectResponse) {
		globalViewModel.setCurrentAppAuthcode(authcode);
		globalViewModel.setJsonLayoutConfig(jsonObjectResponse);
		//download zip file - fileadmin.zip
		//delete first
		File fileAdmin = new File(new ContextWrapper(MainActivity.getMainActivityInstance()).getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "fileadmin.zip");
		// An older fileadmin.zip is removed first so the new download can take the fixed name that
		// unzip opens. A false result, for example when no file existed, is only logged.
		boolean deleted = fileAdmin.delete();
		if (!deleted) {
			Log.i(TAG, "onSuccess: fileadmin.zip nicht gelöscht");
		}

		Uri uri = Uri.parse(_interfaceDataApp);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setDestinationInExternalFilesDir(MainActivity.getMainActivityInstance(), Environment.DIRECTORY_DOWNLOADS, "fileadmin.zip");
		// Both mobile and Wi-Fi are allowed and roaming is permitted, so the download is not held
		// back on a metered or roaming connection.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		request.setAllowedOverRoaming(true);
		// The id returned by enqueue is captured by the receiver to pick this download out of all
		// the app's downloads.
		final long downloadID = globalViewModel.getDownloadManager().enqueue(request);

		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Listens for ACTION_DOWNLOAD_COMPLETE, which fires for each finished download, not only
		// for this one.
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@SuppressLint("Range")
			@Override
			public void onReceive(Context context, Intent intent) {
				// An unfiltered query lists the downloads visible to this app, so the loop
				// compares each row's id with downloadID and also requires the successful status.
				DownloadManager.Query query = new DownloadManager.Query();
				Cursor c = globalViewModel.getDownloadManager().query(query);
				if (c.moveToFirst()) {
					do {
						// Get the current download id's column index in downloads database table.
						long reference = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));

						// Unzip only when this is the enqueued download and it completed successfully.
						if (downloadID == reference && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
							Log.i("_DOWNLOAD_SUCCESSFULL", "onReceive: " + downloadID);
							// Unregistered before unzipping, so the receiver handles this download
							// once. Until a matching successful row is seen it stays registered
							// and checks every later completion broadcast.
							MainActivity.getMainActivityInstance().unregisterReceiver(this);
							// The folder is turned into text by concatenating the File with an
							// empty string, and unzip appends '/fileadmin.zip' to it.
							unzip(new ContextWrapper(MainActivity.getMainActivityInstance()).getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "", "fileadmin.zip");
						}
					} while (c.moveToNext());
				}
				// The cursor is closed after the loop in every case, including when it has no
				// rows.
				c.close();
			}
		};
		// Registered on the main activity after the download is enqueued; the receiver lives as
		// long as that registration.
		MainActivity.getMainActivityInstance().registerReceiver(receiver, filter);
	}

	/**
	 * Makes the content configuration stored or fetched for preferencesFolder the active one and
	 * then calls setUpConfig. All four tab items are hidden and the search flags cleared first.
	 * This removes the tabs of a previously loaded configuration, and setUpConfig shows only those
	 * the new one defines.
	 */
	void readContentConfig(final String interfaceString, final String preferencesFolder) throws JSONException {
		globalViewModel.getTabbarMenu1().setVisibility(View.GONE);
		globalViewModel.getTabbarMenu2().setVisibility(View.GONE);
		globalViewModel.getTabbarMenu3().setVisibility(View.GONE);
		globalViewModel.getTabbarMenu4().setVisibility(View.GONE);
		globalViewModel.setFragment1SearchActive(false);
		globalViewModel.setFragment2SearchActive(false);
		globalViewModel.setFragment3SearchActive(false);
		globalViewModel.setFragment4SearchActive(false);
		// The authcode is derived from the key, so 'abc_appContentConfig' gives 'abc'. It is the
		// prefix for the downloads, favourites and layout keys read next.
		globalViewModel.setCurrentAppAuthcode(preferencesFolder.replace("_appContentConfig", ""));
		// Downloads and favourites are loaded per authcode, so switching accounts swaps both lists
		// in the view model.
		JSONArray jsonArray = getJSONArrayFromPreferences(globalViewModel.getCurrentAppAuthcode() + "_storedDownloads");
		globalViewModel.setArrayOfDownloadedObjects(jsonArray);
		jsonArray = getJSONArrayFromPreferences(globalViewModel.getCurrentAppAuthcode() + "_storedFavourites");
		globalViewModel.setArrayOfFavouriteObjects(jsonArray);

		// zuletzt geöffnete Config speichern
		storeStringToPreferences("currentContentConfig", preferencesFolder);

		// Layout-Config aus dem Storage lesen
		globalViewModel.setJsonLayoutConfig(getJSONArrayFromPreferences(globalViewModel.getCurrentAppAuthcode() + "_appLayoutConfig").getJSONObject(0));
		// The layout must already be stored under '<authcode>_appLayoutConfig', because
		// getJSONObject(0) on an empty array throws the JSONException this method declares. A
		// cached content array is used as is; only an empty one triggers the request below.
		globalViewModel.setJsonContentConfigArray(getJSONArrayFromPreferences(preferencesFolder));

		if (globalViewModel.getJsonContentConfigArray().length() == 0) {
			AsyncHttpClient client = new AsyncHttpClient();
			// The response decides the format: a JSON array reaches onSuccess, and any other text
			// reaches the string onFailure, which falls back to XML.
			client.get(interfaceString, new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					// loopj hands an answer that is no JSON here, after parsing it off the main thread
					if (globalViewModel.getJsonContentConfigArray().length() == 0) {
						// parseXML appends to the view model's array, so it is handed a fresh
						// empty array first.
						globalViewModel.setJsonContentConfigArray(new JSONArray());
						parseXML(interfaceString, preferencesFolder);
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
					globalViewModel.setJsonContentConfigArray(response);//For additional check whether JSONArray response.length() == 0 in onFailure
					// Stored before setUpConfig so later calls take the cached branch. setUpConfig
					// renames elements in memory only, so the stored copy keeps the untranslated
					// names.
					storeJSONArrayToPreferences(preferencesFolder, globalViewModel.getJsonContentConfigArray());
					setUpConfig();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
					// called when response HTTP status is "4XX" (eg. 401, 403, 404)
					Log.i("JSON", "onFailure: " + statusCode + " " + throwable.getMessage());
				}
			});
		} else {
			// Cached configuration: no request is made and the screens are built at once.
			setUpConfig();
		}
	}//readContentConfig

	/**
	 * Requests the same URL again as raw bytes, converts an XML answer into the JSON array form,
	 * then stores and applies it like a JSON answer. Each <element> becomes one JSONObject. Each
	 * child tag other than <structure> becomes a string property named after the tag, so
	 * <element><id>5</id><type>configuration_main</type></element> gives
	 * {"id":"5","type":"configuration_main"}.
	 */
	private void parseXML(final String interfaceString, final String preferencesFolder) {
		// XML parsen
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(interfaceString, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();

					JSONObject jsonObject = null;
					// Decoded as UTF-8 regardless of any charset the server names in its headers.
					String string = new String(response, StandardCharsets.UTF_8);

					xpp.setInput(new StringReader(string));
					int eventType = xpp.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						// getName returns null for text events; the name is used only in the two
						// tag branches, where it is set.
						String name = xpp.getName();
						switch (eventType) {
							case XmlPullParser.START_TAG:
								if (name.equals("element")) {
									jsonObject = new JSONObject();
								} else if (!name.equals("structure")) {
									// nextText reads the child's text and leaves the parser on
									// that child's end tag, so next() moves past it. The END_TAG
									// branch therefore sees only element and structure ends. A
									// child tag before any <element> has no object to go into.
									Objects.requireNonNull(jsonObject).put(name, xpp.nextText());
								}
								break;
							case XmlPullParser.END_TAG:
								if (name.equals("element")) {
									// Only a closing </element> adds the object, so properties
									// outside an element are not kept.
									globalViewModel.getJsonContentConfigArray().put(jsonObject);
								}
								break;
						}
						eventType = xpp.next();
					}
				} catch (XmlPullParserException | JSONException | IOException e) {
					e.printStackTrace();
				}
				// Runs after the try, so a partly parsed array is saved under the same key a JSON
				// answer would use.
				storeJSONArrayToPreferences(preferencesFolder, globalViewModel.getJsonContentConfigArray());
				setUpConfig();
			}

			// A failed XML request does nothing, so setUpConfig is not called and the tabs hidden
			// by readContentConfig stay hidden.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
			}
		});
	}

	/**
	 * Linear search of the content array that returns the first element whose type equals the
	 * argument, or null when none does. Entries that are not objects are logged and skipped.
	 */
	private JSONObject getEntryWithTypeOfGlobalArrData(String type) {
		for (int i = 0; i < globalViewModel.getJsonContentConfigArray().length(); i++) {
			try {
				if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("type").equals(type)) {
					return globalViewModel.getJsonContentConfigArray().getJSONObject(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Same search as the type lookup but on the id property; if ids repeat, the first match wins.
	 */
	JSONObject getEntryWithIDOfGlobalArrData(String id) {
		for (int i = 0; i < globalViewModel.getJsonContentConfigArray().length(); i++) {
			try {
				if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("id").equals(id)) {
					return globalViewModel.getJsonContentConfigArray().getJSONObject(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Applies the layout configuration to header, status bar, tab bar and the CSS strings, then
	 * translates element names. It then walks the content elements once, in array order, to wire
	 * the option menu, tabs, search, overlays, scanner, push templates and the shake sensor.
	 * Several cases read state set by earlier elements, so the order of elements in the
	 * configuration affects the result.
	 */
	private void setUpConfig() {
		// HEADER LOGO
		setHeaderLogo(globalViewModel.getToolbarLogo());

		// HEADER COLOR
		globalViewModel.getToolbar().setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("header_background_color")));
		// header_background_color is parsed twice, for the toolbar and the status bar.
		// Color.parseColor throws on an empty or malformed value, so the layout must define it.
		MainActivity.getMainActivityInstance().getWindow().setStatusBarColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("header_background_color")));
		// 'dark' asks for dark status bar icons via SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, 'light'
		// clears all flags, and any other value leaves the current flags alone.
		if (globalViewModel.getJsonLayoutConfig().optString("status_color").equals("dark")) {
			MainActivity.getMainActivityInstance().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		} else if (globalViewModel.getJsonLayoutConfig().optString("status_color").equals("light")) {
			MainActivity.getMainActivityInstance().getWindow().getDecorView().setSystemUiVisibility(0);
		}

		// HEADER ITEM COLOR
		if (!globalViewModel.getJsonLayoutConfig().optString("header_item_color").equals("")) {
			// One color for all four header buttons, applied only when header_item_color is given.
			int headerItemColor = Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("header_item_color"));
			globalViewModel.getToolbarOptionMenuButton().setTextColor(headerItemColor);
			globalViewModel.getToolbarBackButton().setTextColor(headerItemColor);
			globalViewModel.getToolbarLoadApplistButton().setTextColor(headerItemColor);
			globalViewModel.getToolbarReloadButton().setTextColor(headerItemColor);
		}

		// ITEM COLOR: Abbrechen-Text
		if (!globalViewModel.getJsonLayoutConfig().optString("item_color").equals("")) {
			// The cancel text gets item_color and a translated label. Languages not in the chain
			// below keep the text the view already has.
			globalViewModel.getTextViewCancel().setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("item_color")));
			if (Locale.getDefault().getLanguage().equals("en")) {
				globalViewModel.getTextViewCancel().setText(R.string.abbrechen_en);
			} else if (Locale.getDefault().getLanguage().equals("es")) {
				globalViewModel.getTextViewCancel().setText(R.string.abbrechen_es);
			} else if (Locale.getDefault().getLanguage().equals("da")) {
				globalViewModel.getTextViewCancel().setText(R.string.abbrechen_da);
			} else if (Locale.getDefault().getLanguage().equals("et")) {
				globalViewModel.getTextViewCancel().setText(R.string.abbrechen_et);
			} else if (Locale.getDefault().getLanguage().equals("lt")) {
				globalViewModel.getTextViewCancel().setText(R.string.abbrechen_lt);
			} else if (Locale.getDefault().getLanguage().equals("lv")) {
				globalViewModel.getTextViewCancel().setText(R.string.abbrechen_lv);
			} else if (Locale.getDefault().getLanguage().equals("ru")) {
				globalViewModel.getTextViewCancel().setText(R.string.abbrechen_ru);
			} else if (Locale.getDefault().getLanguage().equals("pl")) {
				globalViewModel.getTextViewCancel().setText(R.string.abbrechen_pl);
			} else if (Locale.getDefault().getLanguage().equals("sv")) {
				globalViewModel.getTextViewCancel().setText(R.string.abbrechen_sv);
			} else if (Locale.getDefault().getLanguage().equals("tr")) {
				globalViewModel.getTextViewCancel().setText(R.string.abbrechen_tr);
			} else if (Locale.getDefault().getLanguage().equals("fr")) {
				globalViewModel.getTextViewCancel().setText(R.string.abbrechen_fr);
			} else if (Locale.getDefault().getLanguage().equals("hu")) {
				globalViewModel.getTextViewCancel().setText(R.string.abbrechen_hu);
			}
		}

		// TABBAR COLOR
		globalViewModel.getTabbar().setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_background_color")));
		// All spacers start hidden; the tab 2, 3 and 4 cases show spacer 1, 2 and 3 as those tabs
		// appear.
		globalViewModel.getSpaceTabbarMenu1().setVisibility(View.GONE);
		globalViewModel.getSpaceTabbarMenu2().setVisibility(View.GONE);
		globalViewModel.getSpaceTabbarMenu3().setVisibility(View.GONE);

		// UI COLORS
		//H1_FONT_SIZE
		int h1_font_size;
		if (!globalViewModel.getJsonLayoutConfig().optString("headline_font_size").equals("")) {
			// The configured size is reduced by 2, so '20' gives 18px, and an empty value gives
			// 18. The value must be a bare integer, since Integer.parseInt rejects '20px'.
			h1_font_size = Integer.parseInt(globalViewModel.getJsonLayoutConfig().optString("headline_font_size")) - 2;
		} else {
			h1_font_size = 18;
		}
		// Font file extensions are removed, so 'Title.ttf' becomes 'Title'; setCSS adds '.ttf'
		// again when it loads the asset.
		globalViewModel.setFontH1(globalViewModel.getJsonLayoutConfig().optString("headline_font").replace(".ttf", "").replace(".otf", ""));
		// Builds a declaration list for setCSS such as
		// 'color:#333333;font-family:Title;font-size:18px;'. setHeaderTitleAndButton applies it to
		// the toolbar title.
		globalViewModel.setCssH1StyleString("color:" + globalViewModel.getJsonLayoutConfig().optString("headline_font_color") + ";font-family:" + globalViewModel.getFontH1() + ";font-size:" + h1_font_size + "px;");
		//BODY_FONT_SIZE
		int body_font_size;
		if (!globalViewModel.getJsonLayoutConfig().optString("copy_font_size").equals("")) {
			body_font_size = Integer.parseInt(globalViewModel.getJsonLayoutConfig().optString("copy_font_size")) - 2;
		} else {
			// Body text defaults to 12 when copy_font_size is empty; otherwise the same minus-2
			// rule applies.
			body_font_size = 12;
		}
		globalViewModel.setFontBody(globalViewModel.getJsonLayoutConfig().optString("copy_font").replace(".ttf", "").replace(".otf", ""));
		// The body string is applied by setHeaderTitleAndButton to the right-hand toolbar buttons.
		globalViewModel.setCssBodyStyleString("color:" + globalViewModel.getJsonLayoutConfig().optString("copy_font_color") + ";font-family:" + globalViewModel.getFontBody() + ";font-size:" + body_font_size + "px;");

		// BUTTON STYLES
		//ALWAYS
		globalViewModel.setCssButtonStyleString("color:" + globalViewModel.getJsonLayoutConfig().optString("button_text_color") + ";font-family:" + globalViewModel.getJsonLayoutConfig().optString("button_font") + ";");
		//OPTIONAL
		if (!globalViewModel.getJsonLayoutConfig().optString("button_font_size").equals("")) {
			// button_font keeps its extension here, since setCSS strips '.ttf' and '.otf' itself.
			// The size is appended without a unit check; setCSS accepts a bare number, 'px' or
			// '%'.
			globalViewModel.setCssButtonStyleString(globalViewModel.getCssButtonStyleString() + "font-size:" + globalViewModel.getJsonLayoutConfig().optString("button_font_size") + ";");
		}
		if (!globalViewModel.getJsonLayoutConfig().optString("button_font_style").equals("")) {
			// button_font_style is appended verbatim, so it must already be in 'key:value;' form
			// for setCSS to read it.
			globalViewModel.setCssButtonStyleString(globalViewModel.getCssButtonStyleString() + globalViewModel.getJsonLayoutConfig().optString("button_font_style"));
		}

		//TRANSLATION
		JSONObject jsonObjectTranslation = getEntryWithTypeOfGlobalArrData("translation");
		// Translation content holds one 'key|language|text' line per entry, and only lines for the
		// device language go into the map. For example, 'Home|de|Start' on a German device maps
		// 'Home' to 'Start'. Only the third part is taken as text, so a text containing '|' is cut
		// there.
		if (jsonObjectTranslation != null) {
			System.out.println("jsonObjectTranslation: " + jsonObjectTranslation);
			System.out.println("Locale.getDefault().getLanguage(): " + Locale.getDefault().getLanguage());
			String content = Objects.requireNonNull(jsonObjectTranslation).optString("content");
			String[] arrLines = content.split("[\\r\\n]+");
			HashMap<String, String> mapTranslation = new HashMap<>();
			for (String line : arrLines) {
				System.out.println("arrLines: " + line);
				String[] parts = line.split("\\|");
				if (parts.length < 3) continue; // an empty line or one that is no translation
				System.out.println("0: " + parts[0] + " 1: " + parts[1] + " 2: " + parts[2]);
				if (parts[1].equals(Locale.getDefault().getLanguage())) {
					mapTranslation.put(parts[0], parts[2]);
				}
			}
			System.out.println("mapTranslation: " + mapTranslation);
			//now replace name in GlobalArrData
			for (int i = 0; i < globalViewModel.getJsonContentConfigArray().length(); i++) {
				try {
					// Each element whose name is a key of the map is renamed in place. The objects
					// belong to the view model's array, so every later lookup sees the translated
					// name.
					JSONObject jsonElement = globalViewModel.getJsonContentConfigArray().getJSONObject(i);
					if (mapTranslation.get(jsonElement.optString("name")) != null) {
						System.out.println("mapTranslation---: " + mapTranslation.get(jsonElement.optString("name")));
						jsonElement.put("name", mapTranslation.get(jsonElement.optString("name")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Main pass over all elements in array order. Cases read state that earlier elements set,
		// such as the tab 1 object or the last chosen icon font. Moving an element in the
		// configuration can therefore change the outcome.
		for (int i = 0; i < globalViewModel.getJsonContentConfigArray().length(); i++) {
			try {
				/* ### TABBAR LABELS: Font and Icon ### */
				String iconID = "";
				// iconRAW ends as a string resource id holding the icon glyph, or as the fallback
				// logo id. It is 0 only when the icon is 'none' and no resource of that name
				// exists.
				int iconRAW = 0;
				// tabbar_icon wins over icon when both are set.
				if (!globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("tabbar_icon").equals("")) {
					iconID = globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("tabbar_icon");
				} else if (!globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").equals("")) {
					iconID = globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon");
				}
				if (!iconID.equals("")) {
					//set font
					Typeface font;
					String defType = "";
					// The prefix picks one of four icon fonts; any other prefix uses the fourth
					// font and adds 'ti_' to the resource name. For example, 'fa-home' looks up
					// the string resource 'fa_home' and 'menu' looks up 'ti_menu'. getIdentifier
					// returns 0 when no string resource has that name.
					if (iconID.startsWith("fa-")) {
						font = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/fontawesome-webfont.ttf");
					} else if (iconID.startsWith("et-")) {
						font = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/entypo.ttf");
					} else if(iconID.startsWith("gi-")) {
						font = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/glyphicons-halflings-regular.ttf");
					} else {
						font = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/themify.ttf");
						defType = "ti_";
					}
					// The font is kept in the view model, and later cases read it back with
					// getFont. An element without an icon therefore uses the font of the last
					// element that had one.
					globalViewModel.setFont(font);
					//set Icon
					iconRAW = MainActivity.getMainActivityInstance().getResources().getIdentifier(defType + iconID.replace("-", "_"), "string", MainActivity.getMainActivityInstance().getPackageName());
				}
				// Because an empty icon also takes this fallback, the 'iconRAW != 0' tests further
				// down are false only for the icon 'none'.
				if (iconRAW == 0 && !iconID.equals("none")) { //if no icon entered or requested icon is not available, show ti_themify_logo
					iconRAW = MainActivity.getMainActivityInstance().getResources().getIdentifier("ti_themify_logo", "string", MainActivity.getMainActivityInstance().getPackageName());
				}

				//optionMenu
				if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("type").equals("configuration_main_option") || globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("type").equals("configuration_option")) {
					if (iconRAW != MainActivity.getMainActivityInstance().getResources().getIdentifier("ti_themify_logo", "string", MainActivity.getMainActivityInstance().getPackageName())) {
						globalViewModel.getToolbarOptionMenuButton().setTypeface(globalViewModel.getFont());
						globalViewModel.getToolbarOptionMenuButton().setText(iconRAW);
						globalViewModel.setFontToolbarIconID(globalViewModel.getFont());
						globalViewModel.setToolbarIconID(iconRAW);
					} else {// Standard Action
						globalViewModel.getToolbarOptionMenuButton().setText(R.string.ti_menu);
						globalViewModel.setFontToolbarIconID(globalViewModel.getFont());
						globalViewModel.setToolbarIconID(R.string.ti_menu);//font für themify ti-menu, da default wenn nichts dabei steht
					}
					globalViewModel.getToolbarOptionMenuButton().setVisibility(View.VISIBLE);

					//baue optionMenu zusammen
					globalViewModel.getJsonContentConfigArray().getJSONObject(i).put("nextviewtype", "list");
					// nextviewtype is forced to 'list' just before this, so getFragmentForElement
					// builds a FragmentList. The inner loop then adds every element whose
					// parent_id is 'mo' or 'main_option', wherever it stands in the array.
					globalViewModel.setFragmentOptionMenu(getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
					for (int j = 0; j < globalViewModel.getJsonContentConfigArray().length(); j++) {
						if (globalViewModel.getJsonContentConfigArray().getJSONObject(j).optString("parent_id").equals("mo") || globalViewModel.getJsonContentConfigArray().getJSONObject(j).optString("parent_id").equals("main_option")) {
							((FragmentList) globalViewModel.getFragmentOptionMenu()).addItem(globalViewModel.getJsonContentConfigArray().getJSONObject(j));
						}
					}
				} //if option menu

				/* ### someAction ### */
				switch (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("type")) {
					// Tab 1: the fragment is built and shown at once under the tag 'main_root', so
					// it is on screen before later elements are read.
					case "configuration_main":
						globalViewModel.setFragment1Interface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
						globalViewModel.setFragment1jsonObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
						globalViewModel.setFragment1(getFragmentForElement(globalViewModel.getFragment1jsonObject()));
						showFragment(globalViewModel.getFragment1(), "main_root");
						// fill tabbar item 1 when an icon is set
						if (iconRAW != 0) {
							// The tab bar starts hidden with showTabbar false, and only the tab 2
							// case turns it on. A configuration with a single tab therefore never
							// shows the bar.
							globalViewModel.getTabbar().setVisibility(View.GONE);
							globalViewModel.setShowTabbar(false);
							globalViewModel.getTabbarMenu1().setVisibility(View.VISIBLE);
							((TextView) globalViewModel.getTabbarMenu1().getChildAt(0)).setTypeface(globalViewModel.getFont());//CAUTION getChildAt(0)
							((TextView) globalViewModel.getTabbarMenu1().getChildAt(0)).setText(iconRAW);//CAUTION getChildAt(0)
							((TextView) globalViewModel.getTabbarMenu1().getChildAt(1)).setText(globalViewModel.getFragment1jsonObject().optString("name"));//CAUTION getChildAt(1)
						}
						// The same element is also kept as tab 1's option object.
						globalViewModel.setFragment1jsonOptionObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
						break;
					// Search for tab 1 needs configuration_main earlier in the array. It shows
					// getFragment1 again so that setCurrentFragmentToolbarTabbar runs with the
					// search flag set.
					case "configuration_main_search":
						globalViewModel.setFragment1SearchActive(true);
						globalViewModel.setFragment1SearchInterface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
						globalViewModel.setFragment1SearchInterfaceParameter(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface_parameter"));
						// With filter_reference_id, the filter fragment is built from the element
						// whose id matches; the loop stops at the first match.
						if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).has("filter_reference_id")) {
							globalViewModel.setFragment1FilterButtonActive();
							globalViewModel.setFragment1SearchFilterButtonTitle(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("filter_title"));

							for (int j = 0; j < globalViewModel.getJsonContentConfigArray().length(); j++) {//set the filter_fragment
								if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("filter_reference_id").equals(globalViewModel.getJsonContentConfigArray().getJSONObject(j).optString("id"))) {
									globalViewModel.setFragmentFilterButton(getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(j)));
									break;
								}
							}
						}
						showFragment(globalViewModel.getFragment1(), "main_root");
						break;
					// The placeholder object is put into tab 1's list later, and only when that
					// list is shown empty under the tag main_root.
					case "configuration_tab1_data_empty":
						globalViewModel.setFragment1DataEmpty();
						globalViewModel.setFragment1EmptyJsonObject(getEntryWithTypeOfGlobalArrData("configuration_tab1_data_empty"));
						break;
					// Adds the right header button id to tab 1's object and also to the arguments
					// of the fragment already built from it, since that bundle was filled before
					// this element was reached.
					case "configuration_tab1_option_right":
						JSONObject jsonObjectFragment1 = globalViewModel.getFragment1jsonObject();
						jsonObjectFragment1.put("header_textbutton_right", globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("id"));
						globalViewModel.setFragment1jsonObject(jsonObjectFragment1);
						Objects.requireNonNull(globalViewModel.getFragment1().getArguments()).putString("header_textbutton_right", jsonObjectFragment1.optString("header_textbutton_right"));
						break;
					// Tab 2 turns the tab bar on, unless tab 1's nextviewtype_configuration
					// contains 'hideTabbar'. showTabbar is set either way, so screens outside tab
					// 1 can still show the bar.
					case "configuration_tab2":
						globalViewModel.setFragment2Interface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
						globalViewModel.setFragment2jsonObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
						globalViewModel.setFragment2(getFragmentForElement(globalViewModel.getFragment2jsonObject()));
						if (!globalViewModel.getFragment1jsonObject().optString("nextviewtype_configuration").contains("hideTabbar")) {
							globalViewModel.getTabbar().setVisibility(View.VISIBLE);
						}
						globalViewModel.setShowTabbar(true);
						globalViewModel.getTabbarMenu2().setVisibility(View.VISIBLE);
						((TextView) globalViewModel.getTabbarMenu2().getChildAt(0)).setTypeface(globalViewModel.getFont());//CAUTION getChildAt(0)
						if (iconRAW != 0) {
							((TextView) globalViewModel.getTabbarMenu2().getChildAt(0)).setText(iconRAW);//CAUTION getChildAt(0)
						}
						((TextView) globalViewModel.getTabbarMenu2().getChildAt(1)).setText(globalViewModel.getFragment2jsonObject().optString("name"));//CAUTION getChildAt(1)
						//tabbar
						if (!((TextView) globalViewModel.getTabbarMenu1().getChildAt(0)).getText().equals("")) {
							globalViewModel.getSpaceTabbarMenu1().setVisibility(View.VISIBLE);
							globalViewModel.getTabbar().setWeightSum(4);
						}
						break;
					// Option glyph for tab 2's header: its own icon, or the menu glyph when the
					// icon fell back to the logo. The option fragment and object are kept for the
					// t2_root branch of setCurrentFragmentToolbarTabbar.
					case "configuration_tab2_option":
						if (iconRAW != MainActivity.getMainActivityInstance().getResources().getIdentifier("ti_themify_logo", "string", MainActivity.getMainActivityInstance().getPackageName())) {
							globalViewModel.setFontToolbar2IconID(globalViewModel.getFont());
							globalViewModel.setToolbar2IconID(iconRAW);
						} else {// Standard Action
							globalViewModel.setToolbar2IconID(R.string.ti_menu);//font für themify ti-menu, da default wenn nichts dabei steht
						}
						globalViewModel.setFragment2Option();
						globalViewModel.setFragment2OptionMenu(getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
						globalViewModel.setFragment2jsonOptionObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
						break;
					// Only tab 2's JSON object gets the button id; the fragment built earlier
					// keeps the arguments it was created with.
					case "configuration_tab2_option_right":
						JSONObject jsonObjectFragment2 = globalViewModel.getFragment2jsonObject();
						jsonObjectFragment2.put("header_textbutton_right", globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("id"));
						globalViewModel.setFragment2jsonObject(jsonObjectFragment2);
						break;
					// Same search and filter setup as for tab 1, but nothing is shown here; the
					// flags take effect when the tab is opened under t2_root.
					case "configuration_tab2_search":
						globalViewModel.setFragment2SearchActive(true);
						globalViewModel.setFragment2SearchInterface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
						globalViewModel.setFragment2SearchInterfaceParameter(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface_parameter"));
						if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).has("filter_reference_id")) {
							globalViewModel.setFragment2FilterButtonActive();
							globalViewModel.setFragment2SearchFilterButtonTitle(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("filter_title"));

							for (int j = 0; j < globalViewModel.getJsonContentConfigArray().length(); j++) {//set the filter_fragment
								if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("filter_reference_id").equals(globalViewModel.getJsonContentConfigArray().getJSONObject(j).optString("id"))) {
									globalViewModel.setFragment2FilterButton(getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(j)));
									break;
								}
							}
						}
						break;
					case "configuration_tab2_data_empty":
						globalViewModel.setFragment2DataEmpty();
						globalViewModel.setFragment2EmptyJsonObject(getEntryWithTypeOfGlobalArrData("configuration_tab2_data_empty"));
						break;
					// Tab 3 shows its item and spacer 2; whether the tab bar itself is visible was
					// decided by the tab 2 case.
					case "configuration_tab3":
						globalViewModel.setFragment3Interface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
						globalViewModel.setFragment3jsonObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
						globalViewModel.setFragment3(getFragmentForElement(globalViewModel.getFragment3jsonObject()));
						globalViewModel.getTabbarMenu3().setVisibility(View.VISIBLE);
						((TextView) globalViewModel.getTabbarMenu3().getChildAt(0)).setTypeface(globalViewModel.getFont());//CAUTION getChildAt(0)
						if (iconRAW != 0) {
							((TextView) globalViewModel.getTabbarMenu3().getChildAt(0)).setText(iconRAW);//CAUTION getChildAt(0)
						}
						((TextView) globalViewModel.getTabbarMenu3().getChildAt(1)).setText(globalViewModel.getFragment3jsonObject().optString("name"));//CAUTION getChildAt(1)
						//tabbar
						globalViewModel.getSpaceTabbarMenu2().setVisibility(View.VISIBLE);
						globalViewModel.getTabbar().setWeightSum(6);
						break;
					case "configuration_tab3_option":
						if (iconRAW != MainActivity.getMainActivityInstance().getResources().getIdentifier("ti_themify_logo", "string", MainActivity.getMainActivityInstance().getPackageName())) {
							globalViewModel.setFontToolbar3IconID(globalViewModel.getFont());
							globalViewModel.setToolbar3IconID(iconRAW);
						} else {// Standard Action
							globalViewModel.setToolbar3IconID(R.string.ti_menu);//font für themify ti-menu, da default wenn nichts dabei steht
						}
						globalViewModel.setFragment3Option();
						globalViewModel.setFragment3OptionMenu(getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
						globalViewModel.setFragment3jsonOptionObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
						break;
					case "configuration_tab3_option_right":
						JSONObject jsonObjectFragment3 = globalViewModel.getFragment3jsonObject();
						jsonObjectFragment3.put("header_textbutton_right", globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("id"));
						globalViewModel.setFragment3jsonObject(jsonObjectFragment3);
						break;
					case "configuration_tab3_search":
						globalViewModel.setFragment3SearchActive(true);
						globalViewModel.setFragment3SearchInterface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
						globalViewModel.setFragment3SearchInterfaceParameter(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface_parameter"));
						if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).has("filter_reference_id")) {
							globalViewModel.setFragment3FilterButtonActive();
							globalViewModel.setFragment3SearchFilterButtonTitle(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("filter_title"));

							for (int j = 0; j < globalViewModel.getJsonContentConfigArray().length(); j++) {//set the filter_fragment
								if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("filter_reference_id").equals(globalViewModel.getJsonContentConfigArray().getJSONObject(j).optString("id"))) {
									globalViewModel.setFragment3FilterButton(getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(j)));
									break;
								}
							}
						}
						break;
					case "configuration_tab3_data_empty":
						globalViewModel.setFragment3DataEmpty();
						globalViewModel.setFragment3EmptyJsonObject(getEntryWithTypeOfGlobalArrData("configuration_tab3_data_empty"));
						break;
					// Tab 4 follows the same steps as tab 3, with spacer 3 and weight sum 9.
					case "configuration_tab4":
						globalViewModel.setFragment4Interface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
						globalViewModel.setFragment4jsonObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
						globalViewModel.setFragment4(getFragmentForElement(globalViewModel.getFragment4jsonObject()));
						globalViewModel.getTabbarMenu4().setVisibility(View.VISIBLE);
						((TextView) globalViewModel.getTabbarMenu4().getChildAt(0)).setTypeface(globalViewModel.getFont());//CAUTION getChildAt(0)
						if (iconRAW != 0) {
							((TextView) globalViewModel.getTabbarMenu4().getChildAt(0)).setText(iconRAW);//CAUTION getChildAt(0)
						}
						((TextView) globalViewModel.getTabbarMenu4().getChildAt(1)).setText(globalViewModel.getFragment4jsonObject().optString("name"));//CAUTION getChildAt(1)
						//tabbar
						globalViewModel.getSpaceTabbarMenu3().setVisibility(View.VISIBLE);
						globalViewModel.getTabbar().setWeightSum(9);
						break;
					case "configuration_tab4_option":
						if (iconRAW != MainActivity.getMainActivityInstance().getResources().getIdentifier("ti_themify_logo", "string", MainActivity.getMainActivityInstance().getPackageName())) {
							globalViewModel.setFontToolbar4IconID(globalViewModel.getFont());
							globalViewModel.setToolbar4IconID(iconRAW);
						} else {// Standard Action
							globalViewModel.setToolbar4IconID(R.string.ti_menu);//font für themify ti-menu, da default wenn nichts dabei steht
						}
						globalViewModel.setFragment4Option();
						globalViewModel.setFragment4OptionMenu(getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
						globalViewModel.setFragment4jsonOptionObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
						break;
					case "configuration_tab4_option_right":
						JSONObject jsonObjectFragment4 = globalViewModel.getFragment4jsonObject();
						jsonObjectFragment4.put("header_textbutton_right", globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("id"));
						globalViewModel.setFragment4jsonObject(jsonObjectFragment4);
						break;
					case "configuration_tab4_search":
						globalViewModel.setFragment4SearchActive(true);
						globalViewModel.setFragment4SearchInterface(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface"));
						globalViewModel.setFragment4SearchInterfaceParameter(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("interface_parameter"));
						if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).has("filter_reference_id")) {
							globalViewModel.setFragment4FilterButtonActive();
							globalViewModel.setFragment4SearchFilterButtonTitle(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("filter_title"));

							for (int j = 0; j < globalViewModel.getJsonContentConfigArray().length(); j++) {//set the filter_fragment
								if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("filter_reference_id").equals(globalViewModel.getJsonContentConfigArray().getJSONObject(j).optString("id"))) {
									globalViewModel.setFragment4FilterButton(getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(j)));
									break;
								}
							}
						}
						break;
					case "configuration_tab4_data_empty":
						globalViewModel.setFragment4DataEmpty();
						globalViewModel.setFragment4EmptyJsonObject(getEntryWithTypeOfGlobalArrData("configuration_tab4_data_empty"));
						break;
					// Overlay bar: a web view with JavaScript on and the object 'Android' exposed
					// to the page. The element's content gets the bridge functions from
					// addJSFunctionDefinitions before it is loaded.
					case "configuration_cbtabbar":
						globalViewModel.getCBTabbar().setVisibility(View.VISIBLE);
						globalViewModel.getCBTabbar().getSettings().setJavaScriptEnabled(true);
						globalViewModel.getCBTabbar().addJavascriptInterface(new JavaScriptInterface(MainActivity.getMainActivityInstance()), "Android");
						globalViewModel.getCBTabbar().setBackgroundColor(Color.TRANSPARENT);
						String data = addJSFunctionDefinitions(globalViewModel.getJsonContentConfigArray().getJSONObject(i).getString("content"));

						//html-seite
						File file = new ContextWrapper(MainActivity.getMainActivityInstance()).getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

						// The cache is cleared so a changed page or asset is loaded fresh.
						globalViewModel.getCBTabbar().clearCache(true);
						// Only the 'view{...}' block of the element's CSS is applied, to the web
						// view itself; str[1], the CSS without that block, is not used here.
						String[] str = getCSSString("view", globalViewModel.getJsonContentConfigArray().getJSONObject(i).getString("css"));
						setCSS(str[0], globalViewModel.getCBTabbar(), MainActivity.getMainActivityInstance());
						// The base URL is the external downloads folder, so relative links in the
						// page resolve to files unpacked there by unzip.
						globalViewModel.getCBTabbar().loadDataWithBaseURL("file://" + file + "/", data, "text/html", "UTF-8", null);
						break;
					case "configuration_cbglobaloverlay":
						// getFragmentForElement must return a BottomSheetDialogFragment for this
						// element, which only its class-name branch can produce; any other
						// fragment makes the cast throw.
						BottomSheetDialogFragment bottomSheetDialogFragment = (BottomSheetDialogFragment) getFragmentForElement(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
						bottomSheetDialogFragment.show(MainActivity.getMainActivityInstance().getSupportFragmentManager(), "detailView");
						break;
					case "configuration_scanner":
						// getString throws when interface is missing, and the JSONException ends
						// only this element's step.
						globalViewModel.setScannerjsonObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
						globalViewModel.setScannerInterface(globalViewModel.getScannerjsonObject().getString("interface"));
						break;
					case "configuration_push":
						// Each push element is appended, so several templates can be kept.
						addConfigurationToPushTemplateArray(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
						break;
					case "configuration_shake":
						globalViewModel.setShakejsonObject(globalViewModel.getJsonContentConfigArray().getJSONObject(i));
						// The main activity is registered as accelerometer listener; on a device
						// without that sensor nothing is registered.
						globalViewModel.mSensorMgr = (SensorManager) MainActivity.getMainActivityInstance().getSystemService(Context.SENSOR_SERVICE);
						Sensor accSensor = Objects.requireNonNull(globalViewModel.mSensorMgr).getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
						if (accSensor != null) {
							globalViewModel.mSensorMgr.registerListener(MainActivity.getMainActivityInstance(), accSensor, SensorManager.SENSOR_DELAY_NORMAL);
						}
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}//for i setUpConfig JSONArray
	}

	/**
	 * Loads the header_logo URL into the toolbar image and positions it by the layout's
	 * header_logo_position.
	 */
	void setHeaderLogo(ImageView toolbarLogo) {
		globalViewModel.getImageLoader().displayImage(globalViewModel.getJsonLayoutConfig().optString("header_logo"), toolbarLogo, globalViewModel.getDisplayImageOptions());
		toolbarLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		toolbarLogo.setPadding(0, 0, 0, 45);
		Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);

		// Padding depends on display width: up to 480 gives right 90 and bottom 5, up to 720 gives
		// right 120 and bottom 25, and wider screens keep only bottom 45.
		if (globalViewModel.getDisplayWidth() <= 480) {
			toolbarLogo.setPadding(0, 0, 90, 5);
		} else if (globalViewModel.getDisplayWidth() <= 720) {
			toolbarLogo.setPadding(0, 0, 120, 25);
		}
		//Position LOGO
		if (globalViewModel.getJsonLayoutConfig().optString("header_logo_position").equals("center")) {
			// 'center' centres the logo. 'right' sets gravity END and clears the right padding
			// while keeping the bottom one. Any other value keeps the default gravity of the new
			// layout params.
			params.gravity = Gravity.CENTER_HORIZONTAL;
		} else if (globalViewModel.getJsonLayoutConfig().optString("header_logo_position").equals("right")) {
			params.gravity = Gravity.END;
			toolbarLogo.setPadding(0, 0, 0, toolbarLogo.getPaddingBottom());
		}
		toolbarLogo.setLayoutParams(params);
	}

	private void addConfigurationToPushTemplateArray(JSONObject pushTemplate) {
		// Each push configuration is appended in the order setUpConfig meets it.
		globalViewModel.getArrayOfPushTemplates().put(pushTemplate);
	}

	/**
	 * Builds the fragment for one content element from its nextviewtype. Every fragment receives
	 * id, parent_id, header_title, header_textbutton_right and interface_parameter as arguments,
	 * and each case adds its own keys. Unknown types are instantiated by class name.
	 */
	Fragment getFragmentForElement(JSONObject jsonElement) throws JSONException {
		Log.i("_jsonElement", "getFragmentForElement: " + jsonElement);
		Fragment fragment = null;
		Bundle bundle = new Bundle();
		bundle.putString("id", jsonElement.optString("id"));
		bundle.putString("parent_id", jsonElement.optString("parent_id"));
		bundle.putString("header_title", jsonElement.optString("header_title"));
		bundle.putString("header_textbutton_right", jsonElement.optString("header_textbutton_right"));
		bundle.putString("interface_parameter", jsonElement.optString("interface_parameter"));

		switch (jsonElement.optString("nextviewtype")) {
			case "list":
			case "CBListView":
			case "downloadlist":
			case "CBMediaListView":
			case "CBFavouriteListView":
			case "CBFavouriteDetailListView":
				fragment = new FragmentList();
				// The favourites list view is filled from the downloaded objects. When there are
				// none, a single placeholder item with a name and subtitle is shown instead.
				if (jsonElement.optString("nextviewtype").equals("CBFavouriteListView")) {
					if (globalViewModel.getArrayOfDownloadedObjects().length() == 0) {
						JSONObject emptyJsonObject = new JSONObject();
						try {
							emptyJsonObject.put("name", "Keine Downloads vorhanden");
							emptyJsonObject.put("subtitle", "Sie haben noch kein Medium heruntergeladen.");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						((FragmentList) fragment).addItem(emptyJsonObject);
					} else {
						for (int i = 0; i < globalViewModel.getArrayOfDownloadedObjects().length(); i++) {
							JSONObject jsonObjectAddItem = globalViewModel.getArrayOfDownloadedObjects().getJSONObject(i);
							try {
								// The type is written into the download objects held by the view
								// model, not into copies, so they keep 'favourite' afterwards.
								jsonObjectAddItem.put("type", "favourite");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							((FragmentList) fragment).addItem(jsonObjectAddItem);
						}
					}
				}//favouritesList
				// The favourite detail list is filled from the favourites array in the same way,
				// with the type 'favouriteDetail'.
				if (jsonElement.optString("nextviewtype").equals("CBFavouriteDetailListView")) {
					if (globalViewModel.getArrayOfFavouriteObjects().length() == 0) {
						JSONObject emptyJsonObject = new JSONObject();
						try {
							emptyJsonObject.put("name", "Keine Favoriten vorhanden");
							emptyJsonObject.put("subtitle", "Sie haben noch keinen Inhalt als Favorit markiert.");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						((FragmentList) fragment).addItem(emptyJsonObject);
					} else {
						for (int i = 0; i < globalViewModel.getArrayOfFavouriteObjects().length(); i++) {
							JSONObject jsonObjectAddItem = globalViewModel.getArrayOfFavouriteObjects().getJSONObject(i);
							try {
								jsonObjectAddItem.put("type", "favouriteDetail");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							((FragmentList) fragment).addItem(jsonObjectAddItem);
						}
					}
				} else {
					// Every list type except the favourite detail list gets the interface URL with
					// the device language appended, so '?id=7' becomes '?id=7&cbl=de'. The
					// favourite detail list gets no interface argument.
					bundle.putString("interface", jsonElement.optString("interface") + "&cbl=" + Locale.getDefault().getLanguage());
				}
				fragment.setArguments(bundle);
				break;
			case "collection":
			case "CBCollectionView":
			case "downloadcollection":
				// Collection types get the interface URL unchanged, without the language
				// parameter.
				fragment = new FragmentStaggeredGrid();
				bundle.putString("interface", jsonElement.optString("interface"));
				fragment.setArguments(bundle);
				break;
			case "detail":
			case "CBDetailView":
			case "CBFullDetailView":
				fragment = new FragmentDetail();
				bundle.putString("nextviewtype_configuration", jsonElement.optString("nextviewtype_configuration"));
				bundle.putString("nextviewtype", jsonElement.optString("nextviewtype"));

				// Webapp mode is tracked separately because such an element has an interface and
				// would otherwise be loaded from it.
				boolean isWebappButHasInterface = false;
				if (!jsonElement.optString("webviewmode").equals("")) {
					if (jsonElement.optString("webviewmode").equals("webapp") && !jsonElement.optString("interface").equals("")) {
						isWebappButHasInterface = true;
					}
				}
				// A local element is handed to the fragment as a whole and no interface argument
				// is set. Worked cases: content set means local; empty content with an empty
				// interface means local; webviewmode 'webapp' with an interface means local. Empty
				// content with interface 'u' and no webviewmode instead gets 'u' as its interface
				// argument.
				if (!jsonElement.optString("content").equals("") || jsonElement.optString("interface").equals("") || isWebappButHasInterface) {//isLocal
					((FragmentDetail) fragment).jsonContentObject = jsonElement;
				} else {
					bundle.putString("interface", jsonElement.optString("interface"));
				}
				fragment.setArguments(bundle);
				break;
			case "CBEntryView":
				// Entry views get both picture keys and no interface.
				fragment = new FragmentEntryView();
				bundle.putString("picture", jsonElement.optString("picture"));
				bundle.putString("picture_primary", jsonElement.optString("picture_primary"));
				fragment.setArguments(bundle);
				break;
			case "CBCalendarView":
				fragment = new FragmentCalendar();
				bundle.putString("interface", jsonElement.optString("interface"));
				bundle.putString("css", jsonElement.optString("css"));
				bundle.putString("weekdays", jsonElement.optString("weekdays"));
				fragment.setArguments(bundle);
				break;
			case "map":
			case "CBMapView":
				// Map views get the interface plus css, selected, nextviewtype_css and
				// nextviewtype_configuration.
				fragment = new FragmentMap();
				bundle.putString("interface", jsonElement.optString("interface"));
				bundle.putString("nextviewtype_configuration", jsonElement.optString("nextviewtype_configuration"));
				bundle.putString("css", jsonElement.optString("css"));
				bundle.putString("selected", jsonElement.optString("selected"));
				bundle.putString("nextviewtype_css", jsonElement.optString("nextviewtype_css"));
				fragment.setArguments(bundle);
				break;
			case "add2photo":
				// The photo view gets the interface and scale.
				fragment = new FragmentAdd2photo();
				bundle.putString("interface", jsonElement.optString("interface"));
				bundle.putString("scale", jsonElement.optString("scale"));
				fragment.setArguments(bundle);
				break;
			default:
				try {
					// The class name is the app's package plus nextviewtype, so the type 'Foo'
					// loads '<package>.Foo' through its public no-argument constructor. Download
					// name and type are passed for such views.
					fragment = (Fragment) Class.forName(MainActivity.getMainActivityInstance().getPackageName() + "." + jsonElement.optString("nextviewtype")).newInstance();
					bundle.putString("interface", jsonElement.optString("interface"));
					bundle.putString("download_name", jsonElement.optString("download_name"));
					bundle.putString("download_type", jsonElement.optString("download_type"));
					fragment.setArguments(bundle);
				} catch (InstantiationException | IllegalAccessException e) {
					e.printStackTrace();
					// A class that exists but cannot be created leaves the result null, and
					// callers receive that null.
					fragment = null;
				} catch (ClassNotFoundException e) {
					// A missing class gives a detail fragment that shows the element, with its
					// content replaced by a message naming the type.
					FragmentDetail fragmentDetail = new FragmentDetail();
					fragment = fragmentDetail;
					fragmentDetail.jsonContentObject = jsonElement;
					jsonElement.put("content", "Der Inhaltstyp " + jsonElement.optString("nextviewtype") + " ist nicht definiert");
				}
				break;
		}
		return fragment;
	}

	/**
	 * Replaces the fragment in content_frame, records it on the back stack under tag, and updates
	 * toolbar and tab bar for that tag. The tag chooses the header setup in
	 * setCurrentFragmentToolbarTabbar, and getParentParentID later uses it to find the section a
	 * screen belongs to.
	 */
	void showFragment(final Fragment _fragment, final String tag) {
		Log.i("_showFragment", "showFragment: ");
		//show progress
		MainActivity.getMainActivityInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// runOnUiThread runs this at once on the UI thread or posts it from another
				// thread, so the progress bar can be shown from either.
				globalViewModel.getProgressBar().setVisibility(View.VISIBLE);
			}
		});
		FragmentManager fragmentManager = MainActivity.getMainActivityInstance().getSupportFragmentManager();
		// Only tags containing '_root_', that is '_root_' and '_root_hideHeader_', pop the top
		// entry first. 'main_root' and 't2_root' lack the trailing underscore and leave the stack
		// as it is.
		if(tag.contains("_root_")){
			fragmentManager.popBackStack();
		}
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// replace removes the fragment shown in content_frame, and addToBackStack lets back
		// navigation restore it under the same tag name.
		ft.replace(R.id.content_frame, _fragment, tag);
		ft.addToBackStack(tag);
		// commit is asynchronous, so the toolbar update below runs before the new fragment's views
		// exist.
		ft.commit();
		setCurrentFragmentToolbarTabbar(_fragment, tag);
	}

	/**
	 * Resets every header control to hidden, applies the normal tab text color, and then turns on
	 * what the tag calls for. 'main', 'mo', 't2' to 't4' and 'tab2' to 'tab4' are sub-screens with
	 * a back button. The '_root' forms are section roots, 'applist' and '_root_' have their own
	 * rules, and any other tag is mapped to the nearest section on the back stack.
	 */
	void setCurrentFragmentToolbarTabbar(Fragment _fragment, String tag) {
		globalViewModel.setCurrentFragment(_fragment);
		globalViewModel.getFullscreenOptionMenuButton().setVisibility(View.GONE);
		globalViewModel.getFullscreenReloadButton().setVisibility(View.GONE);
		globalViewModel.getToolbar().setVisibility(View.VISIBLE);
		globalViewModel.getToolbarOptionMenuButton().setVisibility(View.GONE);
		globalViewModel.getToolbarReloadButton().setVisibility(View.GONE);
		// hide toolbar back button
		globalViewModel.getToolbarBackButton().setVisibility(View.GONE);
		globalViewModel.getToolbarLoadApplistButton().setVisibility(View.GONE);

		//searchbar
		globalViewModel.getSearchbar().setVisibility(View.GONE);
		// Search field weight 3 is the width without a filter button; setFilterButton reduces it
		// to 2.
		globalViewModel.getRelativeLayoutSearchbar().setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3f));
		globalViewModel.getFilterButton().setVisibility(View.GONE);

		//tabbar
		if (globalViewModel.getShowTabbar()) {
			// Shown only when a tab 2 was configured; nothing here hides the bar, which is left to
			// the hideTabbar and applist branches below. The eight tab labels are then colored
			// with tabbar_normal_color, or with the tabbarText resource when the layout has none.
			globalViewModel.getTabbar().setVisibility(View.VISIBLE);
		}
		//tabbar colors
		if (globalViewModel.getJsonLayoutConfig() != null && !globalViewModel.getJsonLayoutConfig().optString("tabbar_normal_color").equals("")) {
			((TextView) globalViewModel.getTabbarMenu1().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_normal_color")));
			((TextView) globalViewModel.getTabbarMenu1().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_normal_color")));
			((TextView) globalViewModel.getTabbarMenu2().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_normal_color")));
			((TextView) globalViewModel.getTabbarMenu2().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_normal_color")));
			((TextView) globalViewModel.getTabbarMenu3().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_normal_color")));
			((TextView) globalViewModel.getTabbarMenu3().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_normal_color")));
			((TextView) globalViewModel.getTabbarMenu4().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_normal_color")));
			((TextView) globalViewModel.getTabbarMenu4().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_normal_color")));
		} else {
			((TextView) globalViewModel.getTabbarMenu1().getChildAt(0)).setTextColor(ResourcesCompat.getColor(MainActivity.getMainActivityInstance().getResources(), R.color.tabbarText, null));
			((TextView) globalViewModel.getTabbarMenu1().getChildAt(1)).setTextColor(ResourcesCompat.getColor(MainActivity.getMainActivityInstance().getResources(), R.color.tabbarText, null));
			((TextView) globalViewModel.getTabbarMenu2().getChildAt(0)).setTextColor(ResourcesCompat.getColor(MainActivity.getMainActivityInstance().getResources(), R.color.tabbarText, null));
			((TextView) globalViewModel.getTabbarMenu2().getChildAt(1)).setTextColor(ResourcesCompat.getColor(MainActivity.getMainActivityInstance().getResources(), R.color.tabbarText, null));
			((TextView) globalViewModel.getTabbarMenu3().getChildAt(0)).setTextColor(ResourcesCompat.getColor(MainActivity.getMainActivityInstance().getResources(), R.color.tabbarText, null));
			((TextView) globalViewModel.getTabbarMenu3().getChildAt(1)).setTextColor(ResourcesCompat.getColor(MainActivity.getMainActivityInstance().getResources(), R.color.tabbarText, null));
			((TextView) globalViewModel.getTabbarMenu4().getChildAt(0)).setTextColor(ResourcesCompat.getColor(MainActivity.getMainActivityInstance().getResources(), R.color.tabbarText, null));
			((TextView) globalViewModel.getTabbarMenu4().getChildAt(1)).setTextColor(ResourcesCompat.getColor(MainActivity.getMainActivityInstance().getResources(), R.color.tabbarText, null));
		}

		// Each branch enables its controls and recolors the active tab with tabbar_selected_color,
		// which must parse as a color.
		switch (tag) {
			// '_root_' keeps only the defaults set above; showFragment has already popped the top
			// entry for it.
			case "_root_":
				break;
			// Tab 1 sub-screens get a back button and the selected color on tab item 1, and hide
			// the bar when tab 1 asks for hideTabbar.
			case "main":
				globalViewModel.getToolbarBackButton().setVisibility(View.VISIBLE);
				((TextView) globalViewModel.getTabbarMenu1().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
				((TextView) globalViewModel.getTabbarMenu1().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
				if (globalViewModel.getFragment1jsonObject().optString("nextviewtype_configuration").contains("hideTabbar")) {
					globalViewModel.getTabbar().setVisibility(View.GONE);
				}
				break;
			case "mo":
				globalViewModel.getToolbarBackButton().setVisibility(View.VISIBLE);
				// The authcode '-1' gets extra buttons: load app list here, reload on main_root
				// and in the fullscreen header.
				if (globalViewModel.getAuthcode().equals("-1")) {
					globalViewModel.getToolbarLoadApplistButton().setVisibility(View.VISIBLE);
				}
				((TextView) globalViewModel.getTabbarMenu1().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
				((TextView) globalViewModel.getTabbarMenu1().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
				if (globalViewModel.getFragment1jsonObject().optString("nextviewtype_configuration").contains("hideTabbar")) {
					globalViewModel.getTabbar().setVisibility(View.GONE);
				}
				break;
			// Tab 1 root gets the reload button for '-1', search and filter when configured, the
			// empty placeholder, the option glyph, the selected color, and tab 1's hideHeader and
			// hideTabbar options.
			case "main_root":
				if (globalViewModel.getAuthcode().equals("-1")) {
					globalViewModel.getToolbarReloadButton().setVisibility(View.VISIBLE);
				}
				if (globalViewModel.getFragment1SearchActive()) {
					globalViewModel.getSearchbar().setVisibility(View.VISIBLE);
					if (globalViewModel.getFragment1FilterButtonActive()) {//show filterbutton
						setFilterButton(globalViewModel.getFragment1SearchFilterButtonTitle());
					}
				}

				// The class is checked by simple name. The empty placeholder is added when tab 1's
				// list has no items at the moment it is shown. It goes into the list's own array,
				// so it is not added again while that array stays non-empty.
				if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentList")) {
					if (globalViewModel.getFragment1DataEmpty()) {
						int countJSONArray = ((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().length();
						if (countJSONArray == 0) {
							((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().put(globalViewModel.getFragment1EmptyJsonObject());
						}
					}
				}
				globalViewModel.getToolbarOptionMenuButton().setVisibility(View.VISIBLE);
				// An icon id of 0 means no tab 1 option icon was configured, and the button keeps
				// its current text.
				if (globalViewModel.getToolbarIconID() != 0) {
					globalViewModel.getToolbarOptionMenuButton().setTypeface(globalViewModel.getFontToolbarIconID());
					globalViewModel.getToolbarOptionMenuButton().setText(globalViewModel.getToolbarIconID());
				}

				if (globalViewModel.getJsonLayoutConfig() != null) {
					((TextView) globalViewModel.getTabbarMenu1().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
					((TextView) globalViewModel.getTabbarMenu1().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
				}

				// hideHeader replaces the toolbar with fullscreen buttons, colored with the
				// fragment's own viewstyle_header_item_color when that is set.
				if (globalViewModel.getFragment1jsonObject().optString("nextviewtype_configuration").contains("hideHeader")) {
					globalViewModel.getToolbar().setVisibility(View.GONE);
					Log.i("__fragmentOptionMenu", "setCurrentFragmentToolbarTabbar: " + globalViewModel.getFragmentOptionMenu());
					globalViewModel.getFullscreenOptionMenuButton().setVisibility(View.VISIBLE);
					if (globalViewModel.getAuthcode().equals("-1")) {
						globalViewModel.getFullscreenReloadButton().setVisibility(View.VISIBLE);
					}
					if (!globalViewModel.getFragment1jsonObject().optString("viewstyle_header_item_color").equals("")) {
						int headerItemColor = Color.parseColor(globalViewModel.getFragment1jsonObject().optString("viewstyle_header_item_color"));
						globalViewModel.getFullscreenOptionMenuButton().setTextColor(headerItemColor);
						globalViewModel.getFullscreenReloadButton().setTextColor(headerItemColor);
					}
				}
				if (globalViewModel.getFragment1jsonObject().optString("nextviewtype_configuration").contains("hideTabbar")) {
					globalViewModel.getTabbar().setVisibility(View.GONE);
				}
				break;
			// Tab 2 sub-screens, tagged 't2' or 'tab2', get a back button and the selected color
			// on tab item 2; tabs 3 and 4 below follow the same pattern.
			case "t2":
			case "tab2":
				globalViewModel.getToolbarBackButton().setVisibility(View.VISIBLE);
				((TextView) globalViewModel.getTabbarMenu2().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
				((TextView) globalViewModel.getTabbarMenu2().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
				break;
			// Tab 2 root shows search and filter when configured, the empty placeholder, and the
			// option button only when a configuration_tab2_option element was read.
			case "t2_root":
				//optionMenu tab2
				if (globalViewModel.getFragment2SearchActive()) {
					globalViewModel.getSearchbar().setVisibility(View.VISIBLE);
					if (globalViewModel.getFragment2FilterButtonActive()) {//show filterbutton
						setFilterButton(globalViewModel.getFragment2SearchFilterButtonTitle());
					}
				}

				if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentList")) {
					if (globalViewModel.getFragment2DataEmpty()) {
						int countJSONArray = ((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().length();
						if (countJSONArray == 0) {
							((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().put(globalViewModel.getFragment2EmptyJsonObject());
						}
					}
				}
				if (globalViewModel.getFragment2Option()) {
					globalViewModel.getToolbarOptionMenuButton().setVisibility(View.VISIBLE);
					if (globalViewModel.getToolbar2IconID() != 0) {
						globalViewModel.getToolbarOptionMenuButton().setTypeface(globalViewModel.getFontToolbar2IconID());
						globalViewModel.getToolbarOptionMenuButton().setText(globalViewModel.getToolbar2IconID());
					}
				}

				((TextView) globalViewModel.getTabbarMenu2().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
				((TextView) globalViewModel.getTabbarMenu2().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
				break;
			case "t3":
			case "tab3":
				globalViewModel.getToolbarBackButton().setVisibility(View.VISIBLE);
				((TextView) globalViewModel.getTabbarMenu3().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
				((TextView) globalViewModel.getTabbarMenu3().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
				break;
			// Tab 3 and tab 4 roots follow the tab 2 root rules with their own flags, icons and
			// tab item.
			case "t3_root":
				//optionMenu tab3
				if (globalViewModel.getFragment3SearchActive()) {
					globalViewModel.getSearchbar().setVisibility(View.VISIBLE);
					if (globalViewModel.getFragment3FilterButtonActive()) {//show filterbutton
						setFilterButton(globalViewModel.getFragment3SearchFilterButtonTitle());
					}
				}

				if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentList")) {
					if (globalViewModel.getFragment3DataEmpty()) {
						int countJSONArray = ((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().length();
						if (countJSONArray == 0) {
							((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().put(globalViewModel.getFragment3EmptyJsonObject());
						}
					}
				}
				if (globalViewModel.getFragment3Option()) {
					globalViewModel.getToolbarOptionMenuButton().setVisibility(View.VISIBLE);
					if (globalViewModel.getToolbar3IconID() != 0) {
						globalViewModel.getToolbarOptionMenuButton().setTypeface(globalViewModel.getFontToolbar3IconID());
						globalViewModel.getToolbarOptionMenuButton().setText(globalViewModel.getToolbar3IconID());
					}
				}

				((TextView) globalViewModel.getTabbarMenu3().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
				((TextView) globalViewModel.getTabbarMenu3().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
				break;
			case "t4":
			case "tab4":
				globalViewModel.getToolbarBackButton().setVisibility(View.VISIBLE);
				((TextView) globalViewModel.getTabbarMenu4().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
				((TextView) globalViewModel.getTabbarMenu4().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
				break;
			case "t4_root":
				//optionMenu tab4
				if (globalViewModel.getFragment4SearchActive()) {
					globalViewModel.getSearchbar().setVisibility(View.VISIBLE);
					if (globalViewModel.getFragment4FilterButtonActive()) {//show filterbutton
						setFilterButton(globalViewModel.getFragment4SearchFilterButtonTitle());
					}
				}

				if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentList")) {
					if (globalViewModel.getFragment4DataEmpty()) {
						int countJSONArray = ((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().length();
						if (countJSONArray == 0) {
							((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray().put(globalViewModel.getFragment4EmptyJsonObject());
						}
					}
				}
				if (globalViewModel.getFragment4Option()) {
					globalViewModel.getToolbarOptionMenuButton().setVisibility(View.VISIBLE);
					if (globalViewModel.getToolbar4IconID() != 0) {
						globalViewModel.getToolbarOptionMenuButton().setTypeface(globalViewModel.getFontToolbar4IconID());
						globalViewModel.getToolbarOptionMenuButton().setText(globalViewModel.getToolbar4IconID());
					}
				}

				((TextView) globalViewModel.getTabbarMenu4().getChildAt(0)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
				((TextView) globalViewModel.getTabbarMenu4().getChildAt(1)).setTextColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("tabbar_selected_color")));
				break;
			// The app list screen has a reload button and never shows the tab bar.
			case "applist":
				globalViewModel.getToolbarReloadButton().setVisibility(View.VISIBLE);
				globalViewModel.getTabbar().setVisibility(View.GONE);
				break;
			// Screens that bring their own header; showFragment pops the top entry for this tag as
			// well.
			case "_root_hideHeader_":
				globalViewModel.getToolbar().setVisibility(View.GONE);
				break;
			// The recursion ends after one step, because getParentParentID returns only tags with
			// their own case, with '_root' removed, so 't3_root' becomes 't3'. getCurrentFragment
			// was set to _fragment at the start, so the same fragment is passed on.
			default:
				// unknown tag: use the settings of the nearest known back stack entry
				setCurrentFragmentToolbarTabbar(globalViewModel.getCurrentFragment(), getParentParentID());
				break;
		}//switch (tag

		// Example: the tag '_root_' turns on none of the three buttons, so the option button is
		// shown here with empty text.
		if (globalViewModel.getToolbarOptionMenuButton().getVisibility() == View.GONE && globalViewModel.getToolbarBackButton().getVisibility() == View.GONE && globalViewModel.getToolbarReloadButton().getVisibility() == View.GONE) {//if button was not set, show at least leading
			globalViewModel.getToolbarOptionMenuButton().setVisibility(View.VISIBLE);
			globalViewModel.getToolbarOptionMenuButton().setText("");
		}
	}//setCurrentFragmentToolbarTabbar

	/**
	 * Picks the filter button label from a title holding a <notempty …>…</notempty> block and an
	 * <empty …>…</empty> block, each with per-language <lid:xx>…</lid> parts. The empty block is
	 * used when the notempty block contains element="", otherwise the notempty block. On a German
	 * device, <notempty element="x"><lid:de>Filter x</lid></notempty> gives 'Filter x'.
	 */
	private void setFilterButton(String filter_title) {
		filter_title = parseInterfaceParameter("", filter_title);
		Log.i("_FILTER BUTTON TITLE GEPARST", "setCurrentFragmentToolbarTabbar: " + filter_title);
		// 11 and 8 are the lengths of '</notempty>' and '</empty>', so each substring includes its
		// closing tag. Both blocks must be present in the title.
		String stringNotemptySubstring = filter_title.substring(filter_title.indexOf("<notempty"), filter_title.indexOf("</notempty>", filter_title.indexOf("<notempty")) + 11);
		String stringEmptySubstring = filter_title.substring(filter_title.indexOf("<empty"), filter_title.indexOf("</empty>", filter_title.indexOf("<empty")) + 8);
		Log.i("_notemptySubstring", "setCurrentFragmentToolbarTabbar: " + stringNotemptySubstring);
		Log.i("_emptySubstring", "setCurrentFragmentToolbarTabbar: " + stringEmptySubstring);
		String filter_title_new;
		if (stringNotemptySubstring.contains("element=\"\"")) {
			filter_title_new = stringEmptySubstring;
		} else {
			filter_title_new = stringNotemptySubstring;
		}
		// The label is the text between '<lid:' plus the device language plus '>' and the next
		// '</lid>' inside the chosen block.
		String currentLocale = "<lid:" + Locale.getDefault().getLanguage() + ">";
		int firstpos = filter_title_new.indexOf(currentLocale);
		int lastpos = filter_title_new.indexOf("</lid>", firstpos);
		filter_title_new = filter_title_new.substring(firstpos + currentLocale.length(), lastpos);
		Log.i("_FILTER TITLE NEW", "setCurrentFragmentToolbarTabbar: " + filter_title_new);
		globalViewModel.getFilterButtonText().setText(filter_title_new);
		//adapt size of EditText and Button if filterButton is present
		globalViewModel.getRelativeLayoutSearchbar().setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2f));
		globalViewModel.getFilterButton().setVisibility(View.VISIBLE);
	}

	/**
	 * Walks the back stack from the top down to the first entry whose name is a known section tag,
	 * and returns that tag with any '_root' suffix removed. Example: stack names 't2_root',
	 * 'detail7', '' from bottom to top; the top two are skipped and 't2' is returned. Such a tag
	 * must exist on the stack, or the walk runs past the bottom entry.
	 */
	String getParentParentID() {
		String parent_parent_id;
		// Starts at 1 so the first entry read is the top one, at index count − 1.
		int backStackEntryCount = 1;
		do {
			parent_parent_id = MainActivity.getMainActivityInstance().getSupportFragmentManager().getBackStackEntryAt(MainActivity.getMainActivityInstance().getSupportFragmentManager().getBackStackEntryCount() - backStackEntryCount).getName();
			backStackEntryCount++;
		} while ((Objects.requireNonNull(parent_parent_id).equals("")) || !(parent_parent_id.equals("applist") || parent_parent_id.equals("mo") || parent_parent_id.equals("main") || parent_parent_id.equals("main_root") || parent_parent_id.equals("t2") || parent_parent_id.equals("tab2") || parent_parent_id.equals("t2_root") || parent_parent_id.equals("t3") || parent_parent_id.equals("tab3") || parent_parent_id.equals("t3_root") || parent_parent_id.equals("t4") || parent_parent_id.equals("tab4") || parent_parent_id.equals("t4_root")));
		// The suffix is cut at '_root', so 'main_root' becomes 'main', which
		// setCurrentFragmentToolbarTabbar treats as a tab 1 sub-screen with a back button.
		if (parent_parent_id.contains("_root")) {
			parent_parent_id = parent_parent_id.substring(0, parent_parent_id.indexOf("_root"));
		}
		return parent_parent_id;
	}

	/**
	 * Sets the toolbar title and the right header button. An empty title shows the logo instead. A
	 * non-empty button is the id of a content element: its name becomes the button text, its icon
	 * becomes the icon view's glyph, and its nextviewtype or action decides the click listener.
	 */
	void setHeaderTitleAndButton(String title, String button) {
		// HEADER_TITLE
		globalViewModel.getToolbarTitle().setText(title);
		// The headline CSS is applied before the color override below, so header_item_color wins
		// over the CSS color.
		setCSS(globalViewModel.getCssH1StyleString(), globalViewModel.getToolbarTitle(), MainActivity.getMainActivityInstance());

		if (globalViewModel.getJsonLayoutConfig() != null && !globalViewModel.getJsonLayoutConfig().optString("header_item_color").equals("")) {
			int headerItemColor = Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("header_item_color"));
			globalViewModel.getToolbarTitle().setTextColor(headerItemColor);
		}

		if (!title.equals("")) { // title is set in JSON
			globalViewModel.getToolbarLogo().setVisibility(View.GONE);
			globalViewModel.getToolbarTitle().setVisibility(View.VISIBLE);
		} else { // show toolbar logo if no title was set
			globalViewModel.getToolbarLogo().setVisibility(View.VISIBLE);
			globalViewModel.getToolbarTitle().setVisibility(View.GONE);
		}

		// HEADER_RIGHT_BUTTON
		if (!(button.equals(""))) {
			// Linear search for the button's element by id; a missing id leaves both button views
			// as they were.
			for (int i = 0; i < globalViewModel.getJsonContentConfigArray().length(); i++) {
				try {
					if ((globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("id")).equals(button)) {
						globalViewModel.getToolbarButton().setText(globalViewModel.getJsonContentConfigArray().getJSONObject(i).getString("name"));
						// An empty icon makes the icon view visible with whatever glyph it already
						// has, while 'none' leaves its visibility unchanged.
						if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").equals("") || globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").equals("none")) {
							if (!globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").equals("none")) {
								globalViewModel.getToolbarButtonThemify().setVisibility(View.VISIBLE);
							} //show no icon in toolbar
						} else {
							//set font
							Typeface font;
							String defType = "";
							// Same prefix-to-font mapping as in setUpConfig, so 'et-star' picks
							// the second font and the resource 'et_star'.
							if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").startsWith("fa-")) {
								font = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/fontawesome-webfont.ttf");
							} else if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").startsWith("et-")) {
								font = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/entypo.ttf");
							} else if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").startsWith("gi-")) {
								font = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/glyphicons-halflings-regular.ttf");
							} else {
								font = Typeface.createFromAsset(MainActivity.getMainActivityInstance().getAssets(), "fonts/themify.ttf");
								defType = "ti_";
							}
							globalViewModel.getToolbarButtonThemify().setTypeface(font);
							globalViewModel.getToolbarButtonThemify().setText(MainActivity.getMainActivityInstance().getResources().getIdentifier(defType + (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("icon").replace("-", "_")), "string", MainActivity.getMainActivityInstance().getPackageName()));
							globalViewModel.getToolbarButtonThemify().setVisibility(View.VISIBLE);
						}
						// always apply the body CSS to the toolbar buttons
						setCSS(globalViewModel.getCssBodyStyleString(), globalViewModel.getToolbarButton(), MainActivity.getMainActivityInstance());
						// setCSS keeps the font of views of class ThemifyTextView, which preserves
						// an icon font set above on such a view.
						setCSS(globalViewModel.getCssBodyStyleString(), globalViewModel.getToolbarButtonThemify(), MainActivity.getMainActivityInstance());
						// An empty name gives the icon a fixed size of 16, set after the CSS so it
						// overrides any font-size there.
						if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).getString("name").equals("")) {
							globalViewModel.getToolbarButtonThemify().setTextSize(16);
						}

						// set HEADER_ITEM_COLOR
						if (!globalViewModel.getJsonLayoutConfig().optString("header_item_color").equals("")) {
							int headerItemColor = Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("header_item_color"));
							globalViewModel.getToolbarButton().setTextColor(headerItemColor);
							globalViewModel.getToolbarButtonThemify().setTextColor(headerItemColor);
						}
						// Both views get listeners from getOnClickListener, which can return null,
						// and the search ends at the first element with the id.
						globalViewModel.getToolbarButton().setOnClickListener(getOnClickListener(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
						globalViewModel.getToolbarButtonThemify().setOnClickListener(getOnClickListener(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {//no right button: clear text and hide icon
			globalViewModel.getToolbarButton().setText("");
			globalViewModel.getToolbarButtonThemify().setVisibility(View.GONE);
		}//HEADER_RIGHT_BUTTON- Is there a button?
	}

	/**
	 * Applies a CSS-like declaration list such as 'color:#abc;font-size:14px;' to a view.
	 * Declarations are split at ';' and then at ':', so a value is cut at any further ':'.
	 * Text-related keys cast the view to TextView. Shadow keys are collected and applied together
	 * after the loop; unset shadow parts default to 0 and white.
	 */
	@SuppressLint("ResourceType")
	void setCSS(String strCss, View view, Context context) {
		String[] arrStrCss = strCss.split(";");
		float shadowOffsetX = 0, shadowOffsetY = 0, shadowRadius = 0;
		String shadowColorHex = "#FFFFFF";
		boolean isSetShadowLayer = false;
		for (String s : arrStrCss) {
			String[] keyValue = s.split(":");
			String type = keyValue[0].trim();
			String value;
			switch (type) {
				case "background-color":
					// expand short hex colors (#abc is #aabbcc) and handle an appended transparency
					value = keyValue[1].trim();
					// A three-digit color is doubled out, so '#abc' becomes '#aabbcc'.
					if (value.length() == 4) {
						value = value.replaceAll("#(.)(.)(.)", "#$1$1$2$2$3$3");
					}
					// The first seven characters give the opaque color. For a longer value such as
					// '#11223380', Color.parseColor reads it as AARRGGBB, so Color.blue returns
					// the last pair 0x80 and the alpha becomes 128/255, about 0.5.
					view.setBackgroundColor(Color.parseColor(value.substring(0, 7)));
					if (value.length() > 7) { // do we have another index? - then we have a transparency set
						view.setAlpha((Color.blue(Color.parseColor(value))) / 255f);
					}
					break;
				case "font-color":
				case "color":
					value = keyValue[1].trim();
					if (value.length() == 4) {
						value = value.replaceAll("#(.)(.)(.)", "#$1$1$2$2$3$3");
					}
					// A value without '#' gets one, so 'aabbcc' becomes '#aabbcc'; the three-digit
					// expansion above runs before this step.
					if (!value.contains("#")) {
						value = "#" + value;
					}
					((TextView) view).setTextColor(Color.parseColor(value));
					break;
				case "font-size":
					value = keyValue[1];
					float fontSize;
					// The number before 'px' or '%' goes as is to setTextSize, which takes scaled
					// pixels, so '14px' and '14%' both give size 14.
					if (value.contains("px")) {
						fontSize = Float.parseFloat(value.trim().substring(0, value.trim().indexOf("px")));
					} else if (value.contains("%")) {
						fontSize = Float.parseFloat(value.trim().substring(0, value.trim().indexOf("%")));
					} else {
						fontSize = Float.parseFloat(value.trim());
					}
					((TextView) view).setTextSize(fontSize);
					break;
				case "text-transform":
					// The raw value is compared, so 'uppercase' must follow the colon without a
					// space.
					if (keyValue[1].equals("uppercase")) {
						((TextView) view).setAllCaps(true);
					}
					break;
				case "font-family":
				case "font":
					try {
						// Views of class ThemifyTextView keep their font. For others the asset
						// 'fonts/<name>.ttf' is loaded with '.ttf' or '.otf' removed from the name
						// first, so an '.otf' name also looks for a '.ttf' file. A font that
						// cannot be loaded turns the text red.
						if (!view.getClass().getSimpleName().equals("ThemifyTextView")) {
							value = keyValue[1];
							Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/" + value.replace(".ttf", "").replace(".otf", "").trim() + ".ttf");
							((TextView) view).setTypeface(font);
						}
					} catch (Exception e) {
						((TextView) view).setTextColor(Color.RED);
						Log.e("Exception", "Unable to load typeface: " + e.getMessage());
					}
					break;
				case "shadow-offset-x":
					// Shadow offsets are bare numbers in pixels, with no unit allowed.
					shadowOffsetX = Float.parseFloat(keyValue[1].trim());
					isSetShadowLayer = true;
					break;
				case "shadow-offset-y":
					shadowOffsetY = Float.parseFloat(keyValue[1].trim());
					isSetShadowLayer = true;
					break;
				case "shadow-color":
					shadowColorHex = keyValue[1].trim();
					isSetShadowLayer = true;
					break;
				case "shadow-radius":
					value = keyValue[1];
					// shadow-radius, unlike the offsets, needs a 'px' unit.
					shadowRadius = Float.parseFloat(value.trim().substring(0, value.trim().indexOf("px")));
					isSetShadowLayer = true;
					break;
				case "height":
					value = keyValue[1];
					// Heights in px are scaled by densityDpi/160, like dp, so '40px' on a 480 dpi
					// screen becomes 40 × 3 = 120 pixels. The view must already have layout
					// params.
					view.getLayoutParams().height = (int) (Integer.parseInt(value.trim().substring(0, value.trim().indexOf("px"))) * (MainActivity.getMainActivityInstance().getResources().getDisplayMetrics().densityDpi / 160f));
					break;
				case "max-width":
					value = keyValue[1];
					// max-width is applied as a fixed width with the same scaling.
					view.getLayoutParams().width = (int) (Integer.parseInt(value.trim().substring(0, value.trim().indexOf("px"))) * (MainActivity.getMainActivityInstance().getResources().getDisplayMetrics().densityDpi / 160f));
					break;
			}
		}
		// A single setShadowLayer call uses all shadow values collected above, whatever order they
		// came in.
		if (isSetShadowLayer) {
			((TextView) view).setShadowLayer(shadowRadius, shadowOffsetX, shadowOffsetY, Color.parseColor(shadowColorHex));
		}
	}

	/**
	 * Builds the query-string suffix for backend requests. Each line of the interface parameter
	 * becomes '&line', so 'a=1' and 'b=2' on two lines give '&a=1&b=2'. Placeholders are then
	 * filled from preferences, and device data is appended as cbw, cbl, cbd, cbv, cbin and cbos.
	 */
	String getInterfaceParameterString(String string) {
		StringBuilder interfaceParameterString = new StringBuilder();
		if (!string.equals("")) {
			// A literal backslash-n and an encoded %0A both count as line breaks, as does a real
			// newline.
			string = string.replace("\\n", "\n");
			string = string.replace("%0A", "\n");
			String[] arrString = string.split("\n");
			for (String s : arrString) {
				interfaceParameterString.append("&");
				interfaceParameterString.append(s.trim());
			}
			System.out.println("interfaceParameterString -- " + interfaceParameterString.toString().trim());
			// The original lines act as the parameter list, and the '&'-joined text is the string
			// in which their placeholders are replaced.
			interfaceParameterString = new StringBuilder(parseInterfaceParameter(string, interfaceParameterString.toString()));
		}
		interfaceParameterString.append("&cbw=");
		// cbw is two fifths of the display width in integer arithmetic, so 1080 gives 2160 / 5 =
		// 432. An empty input yields only this device part, starting with '&cbw='.
		interfaceParameterString.append(2 * globalViewModel.getDisplayWidth() / 5);
		interfaceParameterString.append("&cbl=");
		interfaceParameterString.append(Locale.getDefault().getLanguage());
		interfaceParameterString.append("&cbd=");
		interfaceParameterString.append(globalViewModel.getDeviceName());
		interfaceParameterString.append("&cbv=");
		interfaceParameterString.append(globalViewModel.getVersionName());
		interfaceParameterString.append("&cbin=");
		interfaceParameterString.append(globalViewModel.getDeviceId());
		interfaceParameterString.append("&cbos=android");

		Log.i("INTERFACE PARAMETER", "getInterfaceParameterString: " + interfaceParameterString);
		return interfaceParameterString.toString();
	}

	/**
	 * Replaces placeholders in the second argument using values from preferences. Each line
	 * 'key=placeholder' replaces the placeholder with the URL-decoded value stored under key. For
	 * example, 'city=###city###' with 'city' stored as 'New%20Town' turns '###city###' into 'New
	 * Town'. An empty parameter list returns the string unchanged.
	 */
	String parseInterfaceParameter(String interfaceParameter, String interfacePramaterString) {
		System.out.println("parseInterfaceParameter START -- " + interfacePramaterString);
		if (!interfaceParameter.equals("")) {
			interfaceParameter = interfaceParameter.replace("\\n", "\n");
			String[] arrInterfaceParameter = interfaceParameter.split("\n");
			for (String s : arrInterfaceParameter) {
				try {
					// Lines without '=' skip this first step; for them the whole line serves as
					// key in the second step.
					if (s.split("=").length > 1) {
						interfacePramaterString = interfacePramaterString.replace(s.split("=")[1], URLDecoder.decode(getStringFromPreferences(s.split("=")[0]), "UTF-8"));
					}
					// Second step: if the decoded value is itself a preference key with a
					// non-empty value, each occurrence of the value is replaced by that value.
					// This follows the chain a checkbox tap stores in onListItemClickGlobal: the
					// field maps to a value, and the value maps to its selected form.
					if (!getStringFromPreferences(URLDecoder.decode(getStringFromPreferences(s.split("=")[0]), "UTF-8")).equals("")) {
						interfacePramaterString = interfacePramaterString.replace(URLDecoder.decode(getStringFromPreferences(s.split("=")[0]), "UTF-8"), getStringFromPreferences(URLDecoder.decode(getStringFromPreferences(s.split("=")[0]), "UTF-8")));
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("parseInterfaceParameter END -- " + interfacePramaterString);
		return interfacePramaterString;
	}

	/**
	 * Renders a template when jsonObject names a template id: that element's content is filled
	 * from jsonObject, the CSS, interface parameters and the device language. Without a template,
	 * or without an element of that id, content is returned unchanged. imageView must not be null
	 * when a non-empty picture fills a placeholder.
	 */
	String parseTemplate(JSONObject jsonObject, String content, String cssStr, ImageView imageView, String interfaceParameter) throws JSONException {
		String contentNew = content;

		if (jsonObject.has("template")) {
			for (int i = 0; i < globalViewModel.getJsonContentConfigArray().length(); i++) {
				if (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("id").equals(jsonObject.optString("template"))) {
					contentNew = globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("content");
					// css
					if (contentNew.contains("###CSS###")) {
						contentNew = contentNew.replace("###CSS###", cssStr);
					} else if (contentNew.contains("###cDEVss###")) {
						contentNew = contentNew.replace("###cDEVss###", cssStr);
					}

					// Each key of jsonObject fills both '###key###' and '###element_key###'. Empty
					// values are skipped so their placeholders remain for the notempty pass.
					// Values are taken with toString, so numbers and nested JSON are inserted as
					// text.
					Iterator<String> iterator = jsonObject.keys(); //get all keys
					while (iterator.hasNext()) {
						String key = iterator.next();
						try {
							String value = jsonObject.get(key).toString();
							if (contentNew.contains("###" + key + "###") || contentNew.contains("###element_" + key + "###")) {
								if (!(value.equals(""))) {
									contentNew = contentNew.replace("###" + key + "###", value);
									contentNew = contentNew.replace("###element_" + key + "###", value);
									// When the template itself shows the picture, the separate
									// image view is hidden.
									if (key.equals("picture")) {
										Objects.requireNonNull(imageView).setVisibility(View.GONE);
									}
								}
							}
						} catch (JSONException e) {
							// Something went wrong!
							Log.i("JSONException", "setContent: " + e.toString());
						}
					}

					//notempty
					//arraylist mit den Strings füllen, in denen notempty-attribut gelesen wurde
					ArrayList<String> arrayListNotempty = new ArrayList<>();

					try {
						BufferedReader br;
						br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(contentNew.getBytes())));

						String line;
						int offset = 0;
						String notempty = "";
						int notemptyID = 0;

						// A <notempty element="name"> block is removed when its ###name###
						// placeholder is still in it, that is, when the key was missing or empty.
						// Each block start is found with indexOf from offset, which moves past the
						// previous block, so blocks are matched in text order. The line with
						// '<notempty' must hold only the opening tag for the attribute name to be
						// read.
						while ((line = br.readLine()) != null) {
							if (line.contains("<notempty")) {
								notemptyID = contentNew.indexOf("<notempty", offset);
								// Removing the tag text leaves only the attribute value, so
								// '<notempty element="phone">' gives 'phone' plus any indentation,
								// which is trimmed below.
								notempty = line.replace("<notempty element=\"", "").replace("\">", "");
							}
							if (line.contains("</notempty>")) {
								String substring = contentNew.substring(notemptyID, contentNew.indexOf("</notempty>", notemptyID) + 11);

								if ((substring.contains("###")) && substring.contains("###" + notempty.trim() + "###")) {//nicht leer
									arrayListNotempty.add(substring);//leeren String hinzufuegen (array aus strings anlegen, die auch notempty enthalten)
									// A removed block containing an <img> means the template shows
									// no image, so the separate image view is made visible.
									if (substring.contains("<img")) {
										if (imageView != null) {
											imageView.setVisibility(View.VISIBLE);
										}
									}
								}
								// Moving past the block makes the next indexOf from offset find
								// the following block.
								notemptyID += substring.length();
								offset = notemptyID + 1;
							}
						}
					} catch (Exception e) {
						System.out.println("Error: " + e);
					}

					//Strings loeschen, die in notempty enthalten sind
					for (int j = 0; j < arrayListNotempty.size(); j++) {
						// Blocks are removed only after the scan, so the positions used above stay
						// valid while scanning.
						contentNew = contentNew.replace(arrayListNotempty.get(j), "");
					}

					// Interface parameter placeholders are filled after the notempty pass, so they
					// do not affect which blocks are kept.
					contentNew = parseInterfaceParameter(interfaceParameter, contentNew);

					//parse language
					System.out.println("PARSE LANGUAGE ++++++++++++++++++++++++++++++++++++++" + Locale.getDefault().getLanguage());
					//<language id="??"> ??? </language>
					Pattern p = Pattern.compile("<language\\sid=\"(.*?)\">(.*?)</language>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

					Matcher m = p.matcher(contentNew);

					while (m.find()) {
						System.out.println(m.group(0));
						System.out.println(m.group(1));
						System.out.println(m.group(2));
						if (Locale.getDefault().getLanguage().equals(m.group(1))) {
							System.out.println("LANGUAGE");
							contentNew = contentNew.replace(Objects.requireNonNull(m.group(0)), Objects.requireNonNull(m.group(2)));
						} else {
							System.out.println("not language");
							contentNew = contentNew.replace(Objects.requireNonNull(m.group(0)), "");
						}
					}

					//remove all remaining ###placeholders###
					ArrayList<String> arrayListEmpty = new ArrayList<>();
					try {
						String line;

						BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(contentNew.getBytes())));

						while ((line = br.readLine()) != null) {
							// Only the first ###…### pair on each line is collected, and lines
							// containing 'interface_parameter' are left alone. Each collected
							// placeholder is then removed wherever it appears.
							if ((line.contains("###")) && !(line.contains("interface_parameter")) && line.indexOf("###", line.indexOf("###") + 1) != -1) {
								String str = line.substring(line.indexOf("###"), line.indexOf("###", line.indexOf("###") + 1) + 3);
								arrayListEmpty.add(str);
							}
						}
					} catch (Exception e) {
						System.out.println("Error: " + e);
					}
					for (int j = 0; j < arrayListEmpty.size(); j++) {
						contentNew = contentNew.replace(arrayListEmpty.get(j), "");
					}

					// Only the first element with the template id is used.
					break;
				}
			}//for 0..globalViewModel.getJsonContentConfigArray().length()
		}
		return contentNew;
	}

	/**
	 * Splits one block out of a stylesheet: the declarations of the block starting at the first
	 * occurrence of strSearch, and the CSS without that block. For ('view', 'view{color:#fff;}
	 * p{x:y;}') it returns ['color:#fff;', ' p{x:y;}']. When strSearch is absent it returns ['',
	 * css]. The block needs a closing '}'.
	 */
	String[] getCSSString(String strSearch, String css) {
		String cssOnly = "";
		if (css.contains(strSearch)) {
			cssOnly = css.substring(css.indexOf(strSearch), css.indexOf("}", css.indexOf(strSearch)) + 1);
			css = css.replace(cssOnly, ""); // eigenes CSS entfernen
			cssOnly = cssOnly.replace(strSearch, "").replace("{", "").replace("}", "");
		}//if css.contains view
		return new String[]{cssOnly, css};
	}


	/**
	 * Chooses the click action for a button element by nextviewtype. tab1 to tab4 reuse the shared
	 * tab listeners and external_url opens the target. An empty type maps doCall, doMail or
	 * doScanner to its listener and any other action to null. Every other type opens the element's
	 * own fragment. A null result clears any listener the view had.
	 */
	View.OnClickListener getOnClickListener(JSONObject jsonObjectButton) {
		View.OnClickListener onClickListener;
		switch (jsonObjectButton.optString("nextviewtype")) {
			case "tab1":
				onClickListener = tab1ClickListener;
				break;
			case "tab2":
				onClickListener = tab2ClickListener;
				break;
			case "tab3":
				onClickListener = tab3ClickListener;
				break;
			case "tab4":
				onClickListener = tab4ClickListener;
				break;
			case "external_url":
				onClickListener = new ExternalLinkClickListener(jsonObjectButton.optString("target"));
				break;
			case "":
				CallClickListener callClickListener = null;
				MailClickListener mailClickListener = null;
				QRCodeClickListener qrCodeClickListener = null;
				// The action has one value, so at most one of the three listeners is created, and
				// the chain below picks it.
				if (jsonObjectButton.optString("action").equals("doCall")) {
					callClickListener = new CallClickListener(jsonObjectButton.optString("target"));
				}
				if (jsonObjectButton.optString("action").equals("doMail")) {
					mailClickListener = new MailClickListener(jsonObjectButton);
				}
				if (jsonObjectButton.optString("action").equals("doScanner")) {
					qrCodeClickListener = new QRCodeClickListener();
				}
				if (callClickListener != null) {
					onClickListener = callClickListener;
				} else if (mailClickListener != null) {
					onClickListener = mailClickListener;
				} else if (qrCodeClickListener != null) {
					onClickListener = qrCodeClickListener;
				} else {
					onClickListener = null;
				}
				break;
			default:
				onClickListener = new AnyViewClickListener(jsonObjectButton);
				break;
		}
		return onClickListener;
	}

	/**
	 * Opens the element's view. A 'modal' nextviewtype_configuration shows it as a bottom sheet
	 * and sets isModal. Otherwise the fragment is shown under the element's parent_id, or under
	 * the nearest section tag on the back stack when parent_id is missing or empty.
	 */
	private class AnyViewClickListener implements View.OnClickListener {
		JSONObject jsonObject;

		AnyViewClickListener(JSONObject _jsonObject) {
			super();
			jsonObject = _jsonObject;
		}

		@Override
		public void onClick(View v) {
			try {
				if (jsonObject.has("parent_id") && !(jsonObject.getString("parent_id").equals(""))) {
					if (jsonObject.has("nextviewtype_configuration") && jsonObject.getString("nextviewtype_configuration").contains("modal")) {
						// The modal path casts, so such an element's nextviewtype must name a
						// bottom sheet class.
						BottomSheetDialogFragment bottomSheetDialogFragment = (BottomSheetDialogFragment) getFragmentForElement(jsonObject);
						bottomSheetDialogFragment.show(MainActivity.getMainActivityInstance().getSupportFragmentManager(), "detailView");

						globalViewModel.isModal = true;
					} else {
						showFragment(getFragmentForElement(jsonObject), jsonObject.getString("parent_id"));
					}
				} else {
					if (jsonObject.has("nextviewtype_configuration") && jsonObject.getString("nextviewtype_configuration").contains("modal")) {
						BottomSheetDialogFragment bottomSheetDialogFragment = (BottomSheetDialogFragment) getFragmentForElement(jsonObject);
						bottomSheetDialogFragment.show(MainActivity.getMainActivityInstance().getSupportFragmentManager(), "detailView");

						globalViewModel.isModal = true;
					} else {
						showFragment(getFragmentForElement(jsonObject), getParentParentID());
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The tab listeners show the single fragment instance built in setUpConfig for each tab, under
	 * that tab's root tag, so returning to a tab reuses it.
	 */
	private View.OnClickListener tab1ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showFragment(globalViewModel.getFragment1(), "main_root");
		}
	};

	private View.OnClickListener tab2ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showFragment(globalViewModel.getFragment2(), "t2_root");
		}
	};

	private View.OnClickListener tab3ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showFragment(globalViewModel.getFragment3(), "t3_root");
		}
	};

	private View.OnClickListener tab4ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showFragment(globalViewModel.getFragment4(), "t4_root");
		}
	};

	private static class ExternalLinkClickListener implements View.OnClickListener {
		String target;

		ExternalLinkClickListener(String _target) {
			super();
			target = _target;
		}

		@Override
		public void onClick(View v) {
			// Opens the target URL with ACTION_VIEW in whatever app handles it.
			Uri uriURL = Uri.parse(target);
			Intent intent = new Intent(Intent.ACTION_VIEW, uriURL);
			MainActivity.getMainActivityInstance().startActivity(intent);
		}
	}

	private static class CallClickListener implements View.OnClickListener {
		String target;

		CallClickListener(String _target) {
			super();
			target = _target;
		}

		@Override
		public void onClick(View v) {
			// ACTION_DIAL opens the dialer with the number filled in and does not place the call
			// itself.
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + target));
			MainActivity.getMainActivityInstance().startActivity(intent);
		}
	}

	private static class MailClickListener implements View.OnClickListener {
		JSONObject jsonObject;

		MailClickListener(JSONObject _jsonObject) {
			super();
			jsonObject = _jsonObject;
		}

		@Override
		public void onClick(View v) {
			// The recipient array holds the target and an empty second entry; subject and body
			// come from the element's name and subtitle.
			String[] to = {jsonObject.optString("target"), ""};
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, to);
			intent.putExtra(Intent.EXTRA_SUBJECT, jsonObject.optString("name"));
			intent.putExtra(Intent.EXTRA_TEXT, jsonObject.optString("subtitle"));
			intent.setType("text/plain");
			MainActivity.getMainActivityInstance().startActivity(intent);
		}
	}

	private static class QRCodeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Starts ScanActivity from the main activity.
			Intent intent = new Intent(MainActivity.getMainActivityInstance(), ScanActivity.class);
			MainActivity.getMainActivityInstance().startActivity(intent);
		}
	}

	/**
	 * Handles a tap on a row of the current list or calendar fragment. 'checkaccount' loads
	 * another account's configuration, 'external_url' opens a link, any other non-empty
	 * nextviewtype opens its fragment, and an empty one runs the row's action. getString throws
	 * when nextviewtype is absent, so rows need the key even if empty; the exception is logged and
	 * the tap does nothing.
	 */
	void onListItemClickGlobal(final int position) {
		// The keyboard of the search field is closed first, and the tab bar is shown again when
		// one is configured.
		globalViewModel.getImm().hideSoftInputFromWindow(globalViewModel.getEditTextSearch().getWindowToken(), 0);
		if (globalViewModel.getShowTabbar()) {
			globalViewModel.getTabbar().setVisibility(View.VISIBLE);
		}
		JSONArray jsonArray = null;
		String parentID;
		try {
			if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentList")) {
				jsonArray = ((FragmentList) globalViewModel.getCurrentFragment()).getJSONContentArray();
			} else if (globalViewModel.getCurrentFragment().getClass().getSimpleName().equals("FragmentCalendar")) {
				jsonArray = ((FragmentCalendar) globalViewModel.getCurrentFragment()).getJSONContentArray();
			}
			if (jsonArray != null && jsonArray.getJSONObject(position).getString("nextviewtype").equals("checkaccount")) {
				// The row's value is used as the authcode whose layout and content are then
				// loaded.
				readLayoutConfig(jsonArray.getJSONObject(position).getString("value"));
			} else if (jsonArray != null && !jsonArray.getJSONObject(position).getString("nextviewtype").equals("")) {
				if (jsonArray.getJSONObject(position).getString("nextviewtype").equals("external_url")) {
					Uri uriURL = Uri.parse(jsonArray.getJSONObject(position).getString("target"));
					Intent intent = new Intent(Intent.ACTION_VIEW, uriURL);
					MainActivity.getMainActivityInstance().startActivity(intent);
				} else {
					// The row's parent_id names the section tag; without it, the nearest section
					// on the back stack is used.
					if (jsonArray.getJSONObject(position).has("parent_id") && !jsonArray.getJSONObject(position).getString("parent_id").equals("")) {
						parentID = jsonArray.getJSONObject(position).getString("parent_id");
					} else {
						parentID = getParentParentID();
					}
					showFragment(getFragmentForElement(jsonArray.getJSONObject(position)), parentID);
				}
			} else {
				if (jsonArray != null && jsonArray.getJSONObject(position).optString("action").equals("doCall")) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + jsonArray.getJSONObject(position).optString("target")));
					MainActivity.getMainActivityInstance().startActivity(intent);
				}
				if (jsonArray != null && jsonArray.getJSONObject(position).optString("action").equals("doMail")) {
					String[] to = {jsonArray.getJSONObject(position).optString("target"), ""};
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_EMAIL, to);
					intent.putExtra(Intent.EXTRA_SUBJECT, jsonArray.getJSONObject(position).optString("name"));
					intent.putExtra(Intent.EXTRA_TEXT, jsonArray.getJSONObject(position).optString("subtitle"));
					intent.setType("text/plain");
					MainActivity.getMainActivityInstance().startActivity(intent);
				}
				if (jsonArray != null && jsonArray.getJSONObject(position).optString("action").equals("doVideo")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonArray.getJSONObject(position).optString("link")));
					// force_fullscreen is passed as an extra to whatever app opens the link.
					intent.putExtra("force_fullscreen",true);
					MainActivity.getMainActivityInstance().startActivity(intent);
				}
				// The action is tested with contains, so one action string can trigger several
				// steps, in this order: setting, goBack, refreshView.
				if (jsonArray != null && jsonArray.getJSONObject(position).optString("action").contains("actionSetPrivateSetting")) {
					if (jsonArray.getJSONObject(position).optString("form_type").equals("input")) {
						// Values are URL-encoded here and decoded again by
						// storeStringToPreferences, so the text is stored as given.
						storeStringToPreferences(jsonArray.getJSONObject(position).optString("field"), URLEncoder.encode(jsonArray.getJSONObject(position).optString("value"), "UTF-8"));
					} else if (jsonArray.getJSONObject(position).optString("form_type").equals("checkbox")) {
						storeStringToPreferences(jsonArray.getJSONObject(position).optString("field"), URLEncoder.encode(jsonArray.getJSONObject(position).optString("value"), "UTF-8"));
						// The checkbox stores field → value and value → value_selected, the chain
						// that parseInterfaceParameter follows.
						storeStringToPreferences(jsonArray.getJSONObject(position).optString("value"), URLEncoder.encode(jsonArray.getJSONObject(position).optString("value_selected"), "UTF-8"));

						JSONObject jsonObject = getJSONObjectFromPreferences(globalViewModel.getCurrentAppAuthcode() + "_settings");

						System.out.println("jsonObject-------------- " + jsonObject);

						String valueSelected = "";
						String valueUnselected = "";

						if (!jsonArray.getJSONObject(position).optString("value_selected").equals("")) {
							valueSelected = jsonArray.getJSONObject(position).optString("value_selected");
						}
						if (!jsonArray.getJSONObject(position).optString("value_unselected").equals("")) {
							valueUnselected = jsonArray.getJSONObject(position).optString("value_unselected");
						}
						System.out.println("valueSelected-------------- " + valueSelected);
						System.out.println("valueUnselected-------------- " + valueUnselected);

						String currentValue = jsonArray.getJSONObject(position).optString("value");
						System.out.println("currentValue-------------- " + currentValue);
						// Toggles the value. With value_selected '1' and value_unselected '0', a
						// current '0' becomes '1' and '1' becomes '0'; any other current value
						// becomes the selected one. The new value is written into the row, so the
						// next tap toggles it back.
						if (currentValue.equals(valueSelected)) {
							currentValue = valueUnselected;
						} else {
							currentValue = valueSelected;
						}
						System.out.println("currentValue new-------------- " + currentValue);

						Objects.requireNonNull(jsonObject).put(jsonArray.getJSONObject(position).optString("field"), currentValue);
						System.out.println("jsonObject-------------- " + jsonObject);

						jsonArray.getJSONObject(position).put("value", currentValue);

						// The settings object is kept per authcode under '<authcode>_settings'.
						storeJSONObjectToPreferences(globalViewModel.getCurrentAppAuthcode() + "_settings", jsonObject);
					}
				}
				if (jsonArray != null && jsonArray.getJSONObject(position).optString("action").contains("goBack")) {
					MainActivity.getMainActivityInstance().onBackPressed();
				}
				if (jsonArray != null && jsonArray.getJSONObject(position).optString("action").contains("refreshView")) {
					onRefreshView();
				}
				//end action
			}
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each key gets its own SharedPreferences file named after the key, opened in mode 0
	 * (MODE_PRIVATE). apply writes to disk in the background, while reads through the same
	 * preferences see the new value at once.
	 */
	void storeJSONArrayToPreferences(String key, JSONArray jsonArray) {
		SharedPreferences sharedPreferences = MainActivity.getMainActivityInstance().getSharedPreferences(key, 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The array is stored as its JSON text under the same key as the file name.
		editor.putString(key, jsonArray.toString());
		editor.apply();
	}

	private void storeJSONObjectToPreferences(String key, JSONObject jsonObject) {
		SharedPreferences sharedPreferences = MainActivity.getMainActivityInstance().getSharedPreferences(key, 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, jsonObject.toString());
		editor.apply();
	}

	/**
	 * The value is URL-decoded before it is stored, so 'a%20b' and 'a+b' both become 'a b'. If
	 * decoding reports an unsupported encoding, an empty string is stored.
	 */
	void storeStringToPreferences(String key, String url) {
		String str = "";
		try {
			str = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		SharedPreferences sharedPreferences = MainActivity.getMainActivityInstance().getSharedPreferences(key, 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, str);
		editor.apply();
	}

	/**
	 * A missing key gives '[]', an empty array, while stored text that is not a JSON array gives
	 * null.
	 */
	JSONArray getJSONArrayFromPreferences(String key) {
		SharedPreferences sharedPreferences = MainActivity.getMainActivityInstance().getSharedPreferences(key, 0);
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(sharedPreferences.getString(key, "[]"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}

	/**
	 * A missing key gives '{}', an empty object, while text that is not a JSON object gives null.
	 */
	private JSONObject getJSONObjectFromPreferences(String key) {
		SharedPreferences sharedPreferences = MainActivity.getMainActivityInstance().getSharedPreferences(key, 0);
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(sharedPreferences.getString(key, "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	String getStringFromPreferences(String key) {
		SharedPreferences sharedPreferences = MainActivity.getMainActivityInstance().getSharedPreferences(key, 0);
		// A missing key gives the empty string, which callers treat as unset.
		return sharedPreferences.getString(key, "");
	}

	// The backend's address: the setting "backend_url", else the production host.
	String getBackendUrl() {
		String backendUrl = getStringFromPreferences("backend_url");
		return backendUrl.isEmpty() ? "https://www.backend.example" : backendUrl;
	}

	/**
	 * Favourite and download list changes touch only the in-memory arrays in the view model;
	 * nothing here writes them to the stored keys.
	 */
	void addObjectToFavouriteList(JSONObject jsonObjectDetailView) {
		globalViewModel.getArrayOfFavouriteObjects().put(jsonObjectDetailView);
	}

	void removeObjectFromFavouriteList(int favouriteIndex) {
		// JSONArray.remove returns null for an index out of range, so such a call changes nothing.
		globalViewModel.getArrayOfFavouriteObjects().remove(favouriteIndex);
	}

	void addObjectToDownloadList(final JSONObject jsonObjectDetailView) {
		globalViewModel.getArrayOfDownloadedObjects().put(jsonObjectDetailView);
	}

	void removeObjectFromDownloadList(int downloadIndex) {
		globalViewModel.getArrayOfDownloadedObjects().remove(downloadIndex);
	}

	/**
	 * Matching uses JSONObject.equals, which JSONObject does not override, so only the same object
	 * instance matches; with repeats, the last index is taken.
	 */
	void removeObjectFromDownloadListObject(JSONObject jsonObject) {
		int downloadIndexToRemove = 0;
		for (int i = 0; i < globalViewModel.getArrayOfDownloadedObjects().length(); i++) {
			JSONObject item = null;
			try {
				item = globalViewModel.getArrayOfDownloadedObjects().getJSONObject(i);
				if (item.equals(jsonObject)) {
					downloadIndexToRemove = i;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		globalViewModel.getArrayOfDownloadedObjects().remove(downloadIndexToRemove);
	}

	/**
	 * Maps an element id to its DownloadManager id, so isFileDownloading can tell whether a
	 * download for that element is under way.
	 */
	private void addDownloadingIDsToHashMap(String downloadingID, Long DLManagerID) {
		globalViewModel.getHashMapOfDownloadingIDs().put(downloadingID, DLManagerID);
	}

	void removeDownloadingIDsFromHashMap(String downloadingID) {
		globalViewModel.getHashMapOfDownloadingIDs().remove(downloadingID);
	}

	/**
	 * Enqueues a download of the element's 'download' URL into the app's external downloads folder
	 * under download_name, titled with name and described with subtitle. It records the download
	 * by element id and returns the DownloadManager id.
	 */
	public long download(JSONObject jsonObject) {
		Log.v("DOWNLOAD", "Permission is granted");

		Uri uri = Uri.parse(jsonObject.optString("download"));
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setDescription(jsonObject.optString("subtitle"));
		request.setTitle(jsonObject.optString("name"));
		// mkdirs also returns false when the folder already exists, so this message does not by
		// itself mean the folder is missing.
		if (!new File(String.valueOf(MainActivity.getMainActivityInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))).mkdirs()) {
			System.out.println("Directory not created.");
		}
		request.setDestinationInExternalFilesDir(MainActivity.getMainActivityInstance(), Environment.DIRECTORY_DOWNLOADS, jsonObject.optString("download_name"));
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		request.setAllowedOverRoaming(true);

		long download_id = globalViewModel.getDownloadManager().enqueue(request);
		addDownloadingIDsToHashMap(jsonObject.optString("id"), download_id);
		return download_id;
	}

	/**
	 * Extracts zipfile_name from folder into folder itself. It returns 'no_space' when the error
	 * message reports a full device, and '' on success or any other error. For fileadmin.zip it
	 * then loads the content configuration and deletes the zip.
	 */
	String unzip(String folder, String zipfile_name) {
		FileInputStream is;
		ZipInputStream zis;
		String error_log = "";
		try {
			is = new FileInputStream(folder + "/" + zipfile_name);
			zis = new ZipInputStream(is);
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;

			while ((ze = zis.getNextEntry()) != null) {
				// Entries with '__MACOSX' in their path are skipped.
				if (ze.getName().contains("__MACOSX")) {
					continue;
				}
				// Canonical paths resolve '..', so an entry like '../x' lands outside the folder
				// and is skipped with a warning.
				if (!isInsideFolder(folder, ze.getName())) {
					Log.w("Decompress", "Skipping entry outside target folder: " + ze.getName());
					continue;
				}
				Log.v("Decompress", "Unzipping " + ze.getName());

				if (ze.isDirectory()) {
					dirChecker(folder, ze.getName());
				} else {
					// File entries are written straight to their path, so their parent folders
					// must already exist, normally from directory entries earlier in the archive.
					FileOutputStream fout = new FileOutputStream(folder + "/" + ze.getName());
					BufferedOutputStream bufferout = new BufferedOutputStream(fout);

					// Copies in 1 KB chunks until the entry's data ends.
					while ((count = zis.read(buffer)) != -1) {
						bufferout.write(buffer, 0, count);
					}

					bufferout.close();
					zis.closeEntry();
					fout.close();
				}
			}

			zis.close();
			Log.d("Unzip", "Unzipping complete. path :  " + folder);
			if (zipfile_name.equals("fileadmin.zip")) {
				// Uses the authcode and layout put into the view model by
				// downloadAndUnzipFileadmin; the content key is '<authcode>_appContentConfig', as
				// in readLayoutConfig.
				readContentConfig(globalViewModel.getJsonLayoutConfig().optString("interface_data") + "&mode=json", globalViewModel.getCurrentAppAuthcode() + "_appContentConfig");
				File fileAdmin = new File(new ContextWrapper(MainActivity.getMainActivityInstance()).getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "fileadmin.zip");
				boolean deleted = fileAdmin.delete();
				if (!deleted) {
					Log.i(TAG, "unzip: fileadmin.zip nicht gelöscht");
				}
			}
		} catch (Exception e) {
			Log.e("Decompress", "unzip", e);
			Log.d("Unzip", "Unzipping failed");
			Log.i(TAG, "unzip Message: " + e.getMessage());
			// Only a message containing 'No space left on device' changes the result; other
			// failures are logged and return ''.
			if (Objects.requireNonNull(e.getMessage()).contains("No space left on device")) {
				error_log = "no_space";
			}
		}
		return error_log;
	}

	/**
	 * Both paths are made canonical, and the target counts as inside when it is the folder itself
	 * or starts with the folder plus a separator. With folder '/d', the name '../e' resolves to
	 * '/e' and fails. The separator also stops a sibling such as '/d2/x' from passing a plain
	 * prefix test.
	 */
	private static boolean isInsideFolder(String folder, String name) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = new File(folder, name).getCanonicalPath();
		return target.equals(base) || target.startsWith(base + File.separator);
	}

	/**
	 * Creates the folder for a directory entry, including missing parents; an existing folder is
	 * left as it is.
	 */
	private void dirChecker(String folder, String dir) {
		File f = new File(folder + "/" + dir);
		if (!f.isDirectory()) {
			boolean mkdirs = f.mkdirs();
			if (!mkdirs) {
				Log.i(TAG, "dirChecker: directoy wurde nicht erstellt");
			}
		}
	}

	/**
	 * Removes a downloaded element. Its stored update time is set to the earliest date and it
	 * leaves the download list. Its zip and the folder of the same name without '.zip' are
	 * deleted, and the current fragment is detached and reattached so it redraws.
	 */
	void deleteFile(JSONObject jsonObject) {
		//set last update of that file = 1970..
		try {
			storeStringToPreferences("update_" + jsonObject.getString("id"), "1970-01-01 00:00:00");
			Log.i("update_" + jsonObject.getString("id"), "onClick: " + getStringFromPreferences("update_" + jsonObject.getString("id")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//delete from download list
		removeObjectFromDownloadListObject(jsonObject);
		//delete file
		File fileZip = new File(String.valueOf(MainActivity.getMainActivityInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)), jsonObject.optString("download_name"));
		if (!fileZip.delete()) {
			System.out.println("File not deleted.");
		}
		//delete unzipped folder
		File fileFolder = new File(String.valueOf(MainActivity.getMainActivityInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)), jsonObject.optString("download_name").replace(".zip", ""));
		// Only files directly inside the folder are deleted. File.delete fails on a non-empty
		// subfolder, and the folder delete then fails too, which is only logged.
		if (fileFolder.isDirectory()) {
			String[] children = fileFolder.list();
			//for each content file
			for (String child : Objects.requireNonNull(children)) {
				File currentFile = new File(fileFolder, child);
				boolean deleted = currentFile.delete();
				if (!deleted) {
					Log.i(TAG, "deleteFile: Datei nicht gelöscht");
				}
			}
			//delete file folder
			boolean deletedFolder = fileFolder.delete();
			if (!deletedFolder) {
				Log.i(TAG, "deleteFile: Directory nicht gelöscht");
			}
		}

		//refresh downloads
		MainActivity.getMainActivityInstance().getSupportFragmentManager().beginTransaction().detach(globalViewModel.getCurrentFragment()).attach(globalViewModel.getCurrentFragment()).commit();
	}

	/**
	 * True when download recorded this id and it has not been removed with
	 * removeDownloadingIDsFromHashMap.
	 */
	boolean isFileDownloading(String id) {
		for (String key : globalViewModel.getHashMapOfDownloadingIDs().keySet()) {
			if (key.equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any downloaded object in the view model has this id.
	 */
	boolean isFileAlreadyThere(String id) throws JSONException {
		for (int j = 0; j < globalViewModel.getArrayOfDownloadedObjects().length(); j++) {
			if (globalViewModel.getArrayOfDownloadedObjects().getJSONObject(j).optString("id").equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts only Wi-Fi and cellular transports as online; with no active network
	 * getNetworkCapabilities returns null and the result is false.
	 */
	boolean isConnectedToInternet() {
		ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.getMainActivityInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities capabilities = Objects.requireNonNull(connectivityManager).getNetworkCapabilities(connectivityManager.getActiveNetwork());
		return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
	}

	/**
	 * Reloads the current list and keeps the scroll position: the first visible row and its top
	 * offset, for example row 12 at −30 px, go to refreshContent. The current fragment must be a
	 * FragmentList.
	 */
	void onRefreshView() {
		System.out.println("onRefreshView ");
		int index = ((FragmentList) globalViewModel.getCurrentFragment()).listView.getFirstVisiblePosition();
		View v = ((FragmentList) globalViewModel.getCurrentFragment()).listView.getChildAt(0);
		int top = (v == null) ? 0 : (v.getTop());
		((FragmentList) globalViewModel.getCurrentFragment()).refreshContent(index, top);
	}

	/**
	 * Adds the Android bridge to page HTML. Page definitions of the bridge function names are
	 * renamed with 'Old' so they no longer hold those names. Every '<script' is then prefixed by a
	 * script block whose functions forward to the same-named methods of the 'Android' object
	 * registered on the web view, so CBcall('123') calls Android.CBcall('123').
	 */
	String addJSFunctionDefinitions(String data) {
		data = data.replace("function CBcall", "function CBcallOld");
		data = data.replace("function CBmail", "function CBmailOld");
		data = data.replace("function CBwebsite", "function CBwebsiteOld");
		data = data.replace("function CBroute", "function CBrouteOld");
		data = data.replace("function CBcalendar", "function CBcalendarOld");
		data = data.replace("function CBnextviewtype", "function CBnextviewtypeOld");
		data = data.replace("function CBaction", "function CBactionOld");
		data = data.replace("function CBfavourite", "function CBfavouriteOld");
		data = data.replace("function CBvideo", "function CBvideoOld");
		data = data.replace("function CBTabBarViewController", "function CBTabBarViewControllerOld");
		data = data.replace("function CBfunction", "function CBfunctionOld");
		// Each '<script' gets its own copy of the block, so the functions exist before the first
		// page script runs. The match is case-sensitive, so an upper-case '<SCRIPT' gets none.
		data = data.replace("<script", "<script>" +
				"function CBvideo(videoURL) { Android.CBvideo(videoURL); }" +
				"function CBfavourite(nextviewtype) { Android.CBfavourite(nextviewtype); }" +
				"function CBaction(action) { Android.CBaction(action); }" +
				"function CBcalendar(eventLocation) { Android.CBcalendar(eventLocation); }" +
				"function CBroute(address) { Android.CBroute(address); }" +
				"function CBwebsite(url) { Android.CBwebsite(url); }" +
				"function CBmail(recipients) { Android.CBmail(recipients); }" +
				"function CBcall(number) { Android.CBcall(number); }" +
				"function CBnextviewtype(nextviewtype) { Android.CBnextviewtype(nextviewtype); }" +
				"function CBdownloadItem(config) { Android.CBdownloadItem(config); }" +
				"function CBTabBarViewController(method) { Android.CBTabBarViewController(method); }" +
				"function CBfunction(json) { Android.CBfunction(json); }" +
				"</script>" +
				" <script");
		return data;
	}
}
