package com.zi.zivpn.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import c4.BannerEventListener;
import c4.BannerVisibilityListener;

import com.google.android.material.textfield.TextInputEditText;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.zi.zivpn.BugTestMainActivity;
import com.zi.zivpn.R;
import com.zi.zivpn.voice.CustomJsonEditor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import r4.SpinnerItem;
import u3.SettingsStore;
import u4.ClipboardHelper;
import z3.Preferences;

/**
 * Settings screen that is also the BannerVisibilityListener handed to the banner's event listener
 * in loadBanner, so banner events can show or hide bannerFrame.
 */
public class V2raySettingActivity extends AppCompatActivity implements BannerVisibilityListener {

    /**
     * Form fields whose text the watchers set up in onCreate mirror into the preferences; setting
     * their text in code, as import and populateGuiFromConfig do, fires those watchers too.
     */
    public TextInputEditText addressEdit;
    public TextInputEditText portEdit;
    /**
     * Carries the gRPC multi mode chosen by updateConfig into writeConfigFile; as an instance
     * field it keeps its last value between calls.
     */
    public boolean multiMode = false;
    public TextInputEditText userIdEdit;
    public TextInputEditText requestHostEdit;
    public TextInputEditText pathEdit;
    public TextInputEditText sniEdit;
    /**
     * Wraps the app preferences; updateConfig reads every text setting through its getString,
     * while prefs below is read directly for booleans and ints.
     */
    public SettingsStore settingsStore;
    public CheckBox tlsCheckBox;
    public CheckBox insecureCheckBox;
    public Spinner protocolSpinner;
    public Spinner transportSpinner;
    public TextView statusText;
    public Preferences prefs;
    /**
     * One editor shared by every listener and import step. Its putInt takes the value first and
     * the key second. Handlers call apply before updateConfig, which reads the settings back
     * through settingsStore.
     */
    public Preferences.PreferencesEditor prefsEditor;
    public Spinner grpcModeSpinner;
    public LinearLayout tlsLayout;
    public LinearLayout grpcModeLayout;

    /**
     * True while the raw JSON editor is shown instead of the form; it decides which menu items are
     * visible and which way the switch item goes.
     */
    public boolean jsonMode = false;
    /**
     * Mode the options menu was last prepared for; onPrepareOptionsMenu compares it with jsonMode
     * to notice a switch and announce it once.
     */
    public boolean menuJsonMode = false;
    public ScrollView jsonScrollView;
    public LinearLayout guiLayout;
    public CustomJsonEditor jsonEditor;
    /**
     * Banner created by loadBanner; it is null if creation returned null, and it is destroyed and
     * detached when leaving for JSON mode or going back.
     */
    public IronSourceBannerLayout banner;
    public FrameLayout bannerFrame;

    /**
     * Lets the activity finish first, then destroys the banner, removes it from its frame and
     * hides the frame. The check is on the frame, not on the banner itself.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (bannerFrame != null) {
            IronSource.destroyBanner(banner);
            bannerFrame.removeView(banner);
            setBannerVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2raysetting);

        setSupportActionBar(findViewById(R.id.toolbar_main));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        jsonScrollView = findViewById(R.id.json_scroll_view);
        guiLayout = findViewById(R.id.gui_layout);

        jsonEditor = findViewById(R.id.json_editor);
        // Preferences are reached both through settingsStore and directly through prefs; the
        // editor is an inner-class instance of that same preferences object, so reads and writes
        // meet in one store.
        settingsStore = new SettingsStore(this);
        prefs = settingsStore.preferences;
        prefsEditor = prefs.new PreferencesEditor();
        statusText = findViewById(R.id.v2raytextview);

        addressEdit = findViewById(R.id.v2rayaddress);
        portEdit = findViewById(R.id.v2rayport);
        userIdEdit = findViewById(R.id.vessuserid);
        requestHostEdit = findViewById(R.id.requesthost);
        pathEdit = findViewById(R.id.vmesspath);
        sniEdit = findViewById(R.id.vmesssni);
        tlsLayout = findViewById(R.id.tlslayout);
        tlsCheckBox = findViewById(R.id.tls);
        insecureCheckBox = findViewById(R.id.insecure);
        protocolSpinner = findViewById(R.id.v2rayprotocolSpinner);
        transportSpinner = findViewById(R.id.transportnet_spin);
        grpcModeSpinner = findViewById(R.id.grpcmode_spin);
        grpcModeLayout = findViewById(R.id.grpcmodelayout);
        bannerFrame = findViewById(R.id.banner_frame_layout);

        // With gammaConfig set the form is hidden and shows as locked, and no stored value is
        // loaded into the fields; the spinners and listeners below are still attached.
        if (prefs.getBoolean("gammaConfig",false)) {
            addressEdit.setVisibility(View.GONE);
            portEdit.setVisibility(View.GONE);
            userIdEdit.setVisibility(View.GONE);
            requestHostEdit.setVisibility(View.GONE);
            pathEdit.setVisibility(View.GONE);
            sniEdit.setVisibility(View.GONE);
            tlsLayout.setVisibility(View.GONE);
            tlsCheckBox.setVisibility(View.GONE);
            insecureCheckBox.setVisibility(View.GONE);
            protocolSpinner.setVisibility(View.GONE);
            transportSpinner.setVisibility(View.GONE);
            grpcModeSpinner.setVisibility(View.GONE);
        } else {
            // The fields are filled before their watchers are attached further down, so this
            // initial setText does not write back to the preferences or rewrite the config file.
            addressEdit.setText(settingsStore.getString("v2rayserver"));
            portEdit.setText(settingsStore.getString("v2rayport"));
            userIdEdit.setText(settingsStore.getString("v2rayuserid"));
            requestHostEdit.setText(settingsStore.getString("v2rayrequesthost"));
            pathEdit.setText(settingsStore.getString("v2raypath"));
            sniEdit.setText(settingsStore.getString("v2raysni"));

            // The insecure checkbox and SNI field only matter with TLS, so they are shown only
            // when v2raytls is stored as true; the TLS click listener keeps the same pairing
            // afterwards.
            if (prefs.getBoolean("v2raytls",false)) {
                tlsCheckBox.setChecked(true);
                insecureCheckBox.setVisibility(View.VISIBLE);
                sniEdit.setVisibility(View.VISIBLE);
            } else {
                tlsCheckBox.setChecked(false);
                insecureCheckBox.setVisibility(View.GONE);
                sniEdit.setVisibility(View.GONE);
            }

            if (prefs.getBoolean("v2raytlsinsecure",false)) {
                insecureCheckBox.setChecked(true);
            } else {
                insecureCheckBox.setChecked(false);
            }
        }

        if (!prefs.getBoolean("gammaConfig",false)) {
            statusText.setText("V2ray Setting");
        } else {
            statusText.setText("Locked");
        }

       //protocol
        ArrayList<SpinnerItem> items = new ArrayList<>();
        // Each SpinnerItem pairs a label with the value stored under v2rayprotocol. Order matters:
        // the position is stored separately as currentv2rayprotocol, and the import and populate
        // code select 0 for vmess and 1 for vless.
        items.add(new SpinnerItem("Vmess", "vmess"));
        items.add(new SpinnerItem("Vless", "vless"));

        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(this, R.layout.spinner_style, items);
        protocolSpinner.setAdapter(adapter);

        // Restores the stored position, 0 (vmess) when none is stored.
        int previousSelection = prefs.getInt("currentv2rayprotocol", 0);

        protocolSpinner.setSelection(previousSelection);

        // Stores both the selected value and its position, then rebuilds the config. The listener
        // can also fire for selections made in code, such as the restore above or the import code,
        // so those end up written through updateConfig as well.
        protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                SpinnerItem selectedItem = (SpinnerItem) parent.getSelectedItem();
                prefsEditor.putString("v2rayprotocol", selectedItem.value);

                // Value first, key second, as with every putInt on this editor.
                prefsEditor.putInt(position, "currentv2rayprotocol");
                prefsEditor.apply();
                updateConfig(V2raySettingActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //transport
        ArrayList<SpinnerItem> items1 = new ArrayList<>();
        items1.add(new SpinnerItem("ws", "ws"));
        items1.add(new SpinnerItem("grpc", "grpc"));

        ArrayAdapter<SpinnerItem> adapter1 = new ArrayAdapter<>(this, R.layout.spinner_style, items1);
        transportSpinner.setAdapter(adapter1);

        // Transport position 0 is ws and 1 is grpc; without a stored position ws is shown.
        int previousSelection1 = prefs.getInt("currentv2raytransport", 0);

        transportSpinner.setSelection(previousSelection1);

        transportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                SpinnerItem selectedItem = (SpinnerItem) parent.getSelectedItem();
                prefsEditor.putString("v2raytransportnetwork", selectedItem.value);

                prefsEditor.putInt(position, "currentv2raytransport");
                prefsEditor.apply();
                updateConfig(V2raySettingActivity.this);

                // Only grpc uses the gun/multi choice, so its row is shown only for position 1.
                // The check is by position, so it relies on ws being first and grpc second in
                // items1.
                if (position == 0) {
                    grpcModeLayout.setVisibility(View.GONE);
                } else if (position == 1) {
                    grpcModeLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //grpc mode
        ArrayList<SpinnerItem> grpcModeitem = new ArrayList<>();
        // updateConfig maps gun to multiMode false and anything else to true; the position stored
        // by the listener is what this spinner restores next time.
        grpcModeitem.add(new SpinnerItem("gun", "gun"));
        grpcModeitem.add(new SpinnerItem("multi", "multi"));

        ArrayAdapter<SpinnerItem> grpcModeArray = new ArrayAdapter<>(this, R.layout.spinner_style, grpcModeitem);
        grpcModeSpinner.setAdapter(grpcModeArray);

        int previousGrpcModeSelection = prefs.getInt("currentv2raygrpcmode", 0);
        grpcModeSpinner.setSelection(previousGrpcModeSelection);

        grpcModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                SpinnerItem spinnerItem = (SpinnerItem) parent.getSelectedItem();
                prefsEditor.putString("v2raygrpcmode", spinnerItem.value);
                prefsEditor.putInt(position, "currentv2raygrpcmode");
                prefsEditor.apply();
                updateConfig(V2raySettingActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //server
        addressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    // Every change, including clearing the field, is stored as typed; updateConfig
                    // uses this address as the SNI when no SNI is stored.
                    prefsEditor.putString("v2rayserver", addressEdit.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                prefsEditor.apply();
                updateConfig(V2raySettingActivity.this);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //port
        portEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    // The port is stored as text. updateConfig parses it and falls back to 443
                    // when it is not a number, for example while the field is empty or half typed.
                    prefsEditor.putString("v2rayport", portEdit.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                prefsEditor.apply();
                updateConfig(V2raySettingActivity.this);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //userid
        userIdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // An empty user id is neither stored nor followed by a rewrite, so clearing the
                // field keeps the last stored id in the preferences and in the config file.
                if (userIdEdit.getText().toString().isEmpty()) {

                } else {

                    try {
                        prefsEditor.putString("v2rayuserid", userIdEdit.getText().toString());
                        prefsEditor.apply();
                        updateConfig(V2raySettingActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //request host
        requestHostEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    prefsEditor.putString("v2rayrequesthost", requestHostEdit.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                prefsEditor.apply();
                updateConfig(V2raySettingActivity.this);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //path
        pathEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Same rule as the user id: an empty path is ignored here, and updateConfig
                // replaces an empty stored path with /vmess anyway.
                if (pathEdit.getText().toString().isEmpty()) {

                } else {

                    try {
                        prefsEditor.putString("v2raypath", pathEdit.getText().toString());
                        prefsEditor.apply();
                        updateConfig(V2raySettingActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //sni
        sniEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // An empty SNI is ignored, so the stored SNI survives clearing the field; when
                // none has been stored, updateConfig falls back to the server address.
                if (sniEdit.getText().toString().isEmpty()) {

                } else {

                    try {
                        prefsEditor.putString("v2raysni", sniEdit.getText().toString());
                        prefsEditor.apply();
                        updateConfig(V2raySettingActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //tls checkbox
        tlsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A click listener, not a change listener, so only user clicks land here;
                // setChecked calls made by import or populateGuiFromConfig do not store v2raytls
                // through this path.
                if (tlsCheckBox.isChecked()) {
                    try {
                        prefsEditor.putBoolean("v2raytls", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    prefsEditor.apply();
                    updateConfig(V2raySettingActivity.this);
                    insecureCheckBox.setVisibility(View.VISIBLE);
                    sniEdit.setVisibility(View.VISIBLE);
                } else {
                    try {
                        prefsEditor.putBoolean("v2raytls", false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    prefsEditor.apply();
                    updateConfig(V2raySettingActivity.this);
                    insecureCheckBox.setVisibility(View.GONE);
                    sniEdit.setVisibility(View.GONE);
                }
            }
        });

        //insecure checkbox
        insecureCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stores the allowInsecure flag, which updateConfig turns into the string "true"
                // or "false" and writeConfigFile parses back into a JSON boolean.
                if (insecureCheckBox.isChecked()) {
                    try {
                        prefsEditor.putBoolean("v2raytlsinsecure", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    prefsEditor.apply();
                    updateConfig(V2raySettingActivity.this);
                } else {
                    try {
                        prefsEditor.putBoolean("v2raytlsinsecure", false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    prefsEditor.apply();
                    updateConfig(V2raySettingActivity.this);
                }
            }
        });

        // Runs last, after bannerFrame has been looked up, because the banner is added to that
        // frame.
        loadBanner();
    }

    /**
     * The toolbar's up arrow behaves exactly like the back button, including the banner teardown.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Reads every setting back from storage, fills defaults for empty ones and hands them to
     * writeConfigFile. It is static but works on the instance passed in, and each listener passes
     * the activity itself. Defaults: protocol vmess, transport ws, path /vmess, encryption none,
     * port 443. For example, a stored port "8080" is used as 8080, while "80a" fails parsing and
     * becomes 443.
     */
    public static void updateConfig(V2raySettingActivity v2raySettingActivity) {

        String Protocol = v2raySettingActivity.settingsStore.getString("v2rayprotocol");
        String Address = v2raySettingActivity.settingsStore.getString("v2rayserver");
        String Port = v2raySettingActivity.settingsStore.getString("v2rayport");
        String Encryption = v2raySettingActivity.settingsStore.getString("v2rayencryption");
        String Userid = v2raySettingActivity.settingsStore.getString("v2rayuserid");
        String requestHost = v2raySettingActivity.settingsStore.getString("v2rayrequesthost");
        String Path = v2raySettingActivity.settingsStore.getString("v2raypath");
        String TransportNetwork = v2raySettingActivity.settingsStore.getString("v2raytransportnetwork");
        int port;
        try {
            port = Integer.parseInt(Port);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            port = 443; // default port number
        }

        //encryption
        if (Encryption.isEmpty()) {
            Encryption = "none";
        }

        // Only the exact string "gun" turns multi mode off; "multi", an empty value or anything
        // else turns it on. If reading or comparing throws, multiMode keeps whatever value it had.
        try {
            String grpcMode = v2raySettingActivity.settingsStore.getString("v2raygrpcmode");

            if (grpcMode.equals("gun")) {
                v2raySettingActivity.multiMode = false;
            } else {
                v2raySettingActivity.multiMode = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TransportNetwork.isEmpty()) {
            TransportNetwork = "ws";
        }

        if (Protocol.isEmpty()) {
            Protocol = "vmess";
        }

        if (Path.isEmpty()) {
            Path = "/vmess";
        }

        String tls;
        // With TLS on, the stream security is "tls"; with it off it is an empty string, not
        // "none".
        if (v2raySettingActivity.prefs.getBoolean("v2raytls", false)) {
            tls = "tls";
        } else {
            tls = "";
        }

        String allowInsecure;
        if (v2raySettingActivity.prefs.getBoolean("v2raytlsinsecure", false)) {
            allowInsecure = "true";
        } else {
            allowInsecure = "false";
        }


        String sni = v2raySettingActivity.settingsStore.getString("v2raysni");

        // Without a stored SNI the server address becomes serverName; for example, server
        // example.com with no SNI gives serverName example.com.
        if (sni.isEmpty()) {
            sni = Address;
        }

        // The multiMode just computed is passed along; writeConfigFile only puts it into
        // grpcSettings when the transport is grpc.
        v2raySettingActivity.writeConfigFile(Protocol, Address, port, Encryption, Userid, TransportNetwork, tls, allowInsecure, sni, requestHost, Path, v2raySettingActivity.multiMode);

    }

    /**
     * Inflates the menu and hides whichever of save and import does not fit the current mode:
     * save_json only in JSON mode, import only in GUI mode. invalidateOptionsMenu after a mode
     * switch rebuilds it through here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i("onCreate", "menu");

        getMenuInflater().inflate(R.menu.v2ray_menu, menu);

        super.onCreateOptionsMenu(menu);

        menu.findItem(R.id.save_json).setVisible(jsonMode);
        menu.findItem(R.id.importv2raysetting).setVisible(!jsonMode);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared. A toast appears only when jsonMode differs from the
        // last prepared mode, and menuJsonMode then catches up, so each switch is announced once.
        if (jsonMode == menuJsonMode) {
            // the menu opened or was rebuilt without a mode switch
        } else if (jsonMode) {
            Toast.makeText(this, "Switched to JSON Mode", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Switched to GUI Mode", Toast.LENGTH_SHORT).show();
        }
        menuJsonMode = jsonMode;
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called with a View visibility constant; bannerFrame is looked up in onCreate before
     * loadBanner runs, so it is set by the time banner events arrive.
     */
    @Override
    public void setBannerVisibility(int visibility) {
        bannerFrame.setVisibility(visibility);
    }

    /**
     * Initialises ads, creates a standard banner and, if one was returned, adds it at child index
     * 0 of bannerFrame filling the frame. It then attaches a BannerEventListener that reports back
     * to this activity and requests an ad under the name "v2raysetting". It runs again on each
     * return to GUI mode, after the earlier banner was destroyed and removed.
     */
    public final void loadBanner() {
        BugTestMainActivity.Ads.init();
        banner = IronSource.createBanner(this, ISBannerSize.BANNER);


        if (banner != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            bannerFrame.addView(banner, 0, layoutParams);
            banner.setLevelPlayBannerListener(new BannerEventListener(this));
            IronSource.loadBanner(banner, "v2raysetting");
        }
    }

    /**
     * Handles three items: the mode switch, clipboard import and JSON save; any other item goes to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // From JSON mode the switch posts SwitchToGuiMode on the UI thread and loads a fresh
        // banner. From GUI mode it reads v2conf.json line by line into the editor, appending a
        // newline after each line so the layout of the file is kept.
        if (itemId == R.id.action_switch_mode) {
            if (jsonMode) {
                runOnUiThread(new SwitchToGuiMode(this));
                loadBanner();
            } else {
                StringBuilder jsonConfig = new StringBuilder();
                String appPath = getApplicationContext().getFilesDir().getPath();

                File jsonFile = new File(appPath, "v2conf.json");

                String json = null;

                try (BufferedReader bufferedReader = new BufferedReader(new FileReader(jsonFile))) {
                    String line;

                    while ((line = bufferedReader.readLine()) != null) {
                        jsonConfig.append(line).append("\n");
                    }

                    json = jsonConfig.toString();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // json stays null only when reading threw, for example when v2conf.json has not
                // been created yet, and then the mode does not change. An empty file still gives
                // an empty string and switches.
                if (json != null) {
                    jsonEditor.setText(json);
                    jsonEditor.setSelection(0);
                    jsonEditor.post(new ScrollJsonToTop(this));
                    jsonScrollView.setVisibility(View.VISIBLE);
                    guiLayout.setVisibility(View.GONE);
                    jsonMode = true;
                    // Rebuilding the menu swaps import for save and lets onPrepareOptionsMenu show
                    // the switch toast.
                    invalidateOptionsMenu();
                } else {
                    Toast.makeText(this, "Failed to read json config", Toast.LENGTH_SHORT).show();
                }

                // This teardown runs whether or not the read succeeded; the banner comes back
                // through loadBanner when switching back to the form.
                if (bannerFrame != null) {
                    IronSource.destroyBanner(banner);
                    bannerFrame.removeView(banner);
                    setBannerVisibility(View.GONE);
                }

            }
            return true;
        } else if (itemId == R.id.importv2raysetting) {
            String Protocol = "";
            String Address = "";
            int Port = 0;
            String Userid = "";
            String TransportNetwork = "";
            String RequestHost = "";
            String Path = "";
            String sni = "";
            String jsonConfig = "";
            String tlsData = "";
            String Encryption = "none";
            boolean allowInsecure = false;
            boolean HybridMode = false;
            boolean isVmess = ClipboardHelper.getText(getApplicationContext()).startsWith("vmess://");

            // A vmess link selects the vmess protocol and resets the stored transport position to
            // ws before parsing; a net value in the link can still change the transport
            // afterwards.
            if (isVmess) {
                Protocol = "vmess";
                try {
                    prefsEditor.putString("v2rayprotocol", "vmess");
                    prefsEditor.putInt(0, "currentv2rayprotocol");
                    prefsEditor.putInt(0, "currentv2raytransport");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                prefsEditor.apply();

                protocolSpinner.setSelection(0);
                grpcModeLayout.setVisibility(View.GONE);

                String clipboardData = ClipboardHelper.getText(getApplicationContext()).replace("vmess://", "");
                String url;

                // Everything after the scheme is treated as base64. Decoding is tried with the
                // standard alphabet, then the URL-safe one, each without line wrapping.
                try {
                    url = new String(Base64.decode(clipboardData, Base64.NO_WRAP), "UTF-8");
                } catch (Exception e) {
                    try {
                        url = new String(Base64.decode(clipboardData, Base64.URL_SAFE | Base64.NO_WRAP), "UTF-8");
                    } catch (Exception e1) {
                        url = null;
                    }
                }

                if (url == null) {
                    try {
                        // Second round: trimEnd removes all trailing '=' characters, then both
                        // alphabets are tried once more.
                        if (clipboardData.endsWith("=")) {
                            clipboardData = StringsKt.trimEnd(clipboardData, '=');
                        }
                        try {
                            url = new String(Base64.decode(clipboardData, Base64.NO_WRAP), "UTF-8");
                        } catch (Exception e) {
                            try {
                                url = new String(Base64.decode(clipboardData, Base64.URL_SAFE | Base64.NO_WRAP), "UTF-8");
                            } catch (Exception e1) {
                                url = null;
                            }
                        }
                    } catch (Exception e) {
                        url = null;
                    }
                }

                // When nothing decodes, url becomes empty. "".split(",") yields one empty entry,
                // substring(1) on it throws, and the import ends with the failure toast.
                if (url == null) {
                    url = "";
                }

                try {
                    // The decoded link is flat JSON; each "key":"value" pair is split at the first colon
                    String[] entries = url.trim().split(",");
                    for (String entry : entries) {
                        // The limit of 2 keeps later colons inside the value, so a path "/a:b"
                        // stays whole. An entry without a colon has no keyValue[1], which throws
                        // and ends the import with the failure toast.
                        String[] keyValue = entry.split(":", 2);
                        // Dropping the first character removes the '{' of the first entry or the
                        // opening quote of later ones; remaining quotes become spaces and are
                        // trimmed. Trace with {"add":"a.example","port":"443"}: entry
                        // {"add":"a.example" gives key add and value a.example. Entry
                        // "port":"443"} gives key port and value 443, because the '}' also turns
                        // into a space.
                        String key = keyValue[0].substring(1).replace('"', ' ').trim();
                        String value = keyValue[1].replace('"', ' ').replace('}', ' ').trim();

                        switch (key) {
                            case "add":
                                prefsEditor.putString("v2rayserver", value);
                                addressEdit.setText(value);
                                Address = value;
                                break;
                            case "id":
                                prefsEditor.putString("v2rayuserid", value);
                                userIdEdit.setText(value);
                                Userid = value;
                                break;
                            case "host":
                                prefsEditor.putString("v2rayrequesthost", value);
                                requestHostEdit.setText(value);
                                RequestHost = value;
                                break;
                            case "path":
                                prefsEditor.putString("v2raypath", value);
                                pathEdit.setText(value);
                                Path = value;
                                break;
                            case "port":
                                // Stored as an int here, while the port watcher stores text; the
                                // setText on portEdit right after fires that watcher, which stores
                                // the text form as well. A non-numeric port makes parseInt throw
                                // and the import stops with the failure toast.
                                prefsEditor.putInt(Integer.parseInt(value), "v2rayport");
                                portEdit.setText(value);
                                Port = Integer.parseInt(value);
                                break;
                            case "net":
                                prefsEditor.putString("v2raytransportnetwork", value);
                                // Only ws and grpc move the transport spinner, to positions 0 and
                                // 1. Any other net value is stored but leaves the spinner as it
                                // is, and the template further down is then empty, which ends in
                                // the failure toast.
                                if (value.equals("ws")) {
                                    prefsEditor.putInt(0, "currentv2raytransport");
                                    transportSpinner.setSelection(0);
                                } else if (value.equals("grpc")) {
                                    prefsEditor.putInt(1, "currentv2raytransport");
                                    transportSpinner.setSelection(1);
                                }
                                TransportNetwork = value;
                                break;
                            case "sni":
                                prefsEditor.putString("v2raysni", value);
                                sniEdit.setText(value);
                                sni = value;
                                break;
                            case "tls":
                                // TLS counts as on when the value contains "tls" or "true"; an
                                // empty string or "none" turns it off. Both branches reset
                                // insecure mode to off.
                                if (!value.contains("tls") && !value.contains("true")) {
                                    tlsCheckBox.setChecked(false);
                                    insecureCheckBox.setChecked(false);
                                    prefsEditor.putBoolean("v2raytls", false);
                                    prefsEditor.putBoolean("v2raytlsinsecure", false);
                                    insecureCheckBox.setVisibility(View.GONE);
                                    sniEdit.setVisibility(View.GONE);
                                } else {
                                    tlsCheckBox.setChecked(true);
                                    insecureCheckBox.setChecked(false);
                                    prefsEditor.putBoolean("v2raytls", true);
                                    prefsEditor.putBoolean("v2raytlsinsecure", false);
                                    insecureCheckBox.setVisibility(View.VISIBLE);
                                    sniEdit.setVisibility(View.VISIBLE);
                                }
                                tlsData = value;
                                break;
                            default:
                                break;
                        }
                        // apply runs after each entry, so keys parsed before a failing entry stay
                        // stored even though the import then stops with the failure toast.
                        prefsEditor.apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Failed to import, not supported. You can try direct JSON config paste in JSON view mode.", Toast.LENGTH_SHORT).show();
                    return true;
                }
            } else if (ClipboardHelper.getText(getApplicationContext()).startsWith("vless://")) {
                Protocol = "vless";
                try {
                    prefsEditor.putString("v2rayprotocol", "vless");
                    prefsEditor.putInt(1, "currentv2rayprotocol");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                prefsEditor.apply();

                protocolSpinner.setSelection(1);

                try {
                    String url = ClipboardHelper.getText(getApplicationContext()).replace("vless://", "")
                            .replaceAll(" ", "%20")
                            .replaceAll("\\|", "%7C");

                    int fragmentIndex = url.indexOf("#");
                    String decodedURL = fragmentIndex >= 0 ? url.substring(0, fragmentIndex) : url;
                    // Without a '?' there is no originalSplit[1], and without an '@' there is no
                    // mainPart[1]; either throws and ends in the failure toast.
                    String[] originalSplit = decodedURL.split("\\?");
                    String[] mainPart = originalSplit[0].split("@");

                    prefsEditor.putString("v2rayuserid", mainPart[0]);
                    // host:port is split at ':' and the first two pieces are used; a non-numeric
                    // port makes parseInt throw and aborts the import.
                    prefsEditor.putString("v2rayserver", mainPart[1].split(":")[0]);
                    prefsEditor.putInt(Integer.parseInt(mainPart[1].split(":")[1]), "v2rayport");

                    userIdEdit.setText(mainPart[0]);
                    addressEdit.setText(mainPart[1].split(":")[0]);
                    portEdit.setText(mainPart[1].split(":")[1]);

                    Userid = mainPart[0];
                    Address = mainPart[1].split(":")[0];
                    Port = Integer.parseInt(mainPart[1].split(":")[1]);

                    String[] remainingParts = originalSplit[1].split("&");

                    for (String str : remainingParts) {
                        // Each query pair is split at '='. A key with no value has no parts[1] and
                        // aborts the import, and a value containing '=' keeps only what comes
                        // before its first '='; for example, sni=a=b stores a.
                        String[] parts = str.split("=");
                        switch (parts[0]) {
                            case "security":
                                if (!parts[1].contains("tls") && !parts[1].contains("true")) {
                                    tlsCheckBox.setChecked(false);
                                    insecureCheckBox.setChecked(false);
                                    prefsEditor.putBoolean("v2raytls", false);
                                    prefsEditor.putBoolean("v2raytlsinsecure", false);
                                    insecureCheckBox.setVisibility(View.GONE);
                                    sniEdit.setVisibility(View.GONE);
                                } else {
                                    tlsCheckBox.setChecked(true);
                                    insecureCheckBox.setChecked(false);
                                    prefsEditor.putBoolean("v2raytls", true);
                                    prefsEditor.putBoolean("v2raytlsinsecure", false);
                                    insecureCheckBox.setVisibility(View.VISIBLE);
                                    sniEdit.setVisibility(View.VISIBLE);
                                }
                                tlsData = parts[1];
                                break;
                            // Only vless links can set encryption; for vmess the template keeps
                            // "none".
                            case "encryption":
                                prefsEditor.putString("v2rayencryption", parts[1]);
                                Encryption = parts[1];
                                break;
                            case "type":
                                prefsEditor.putString("v2raytransportnetwork", parts[1]);
                                TransportNetwork = parts[1];
                                if (TransportNetwork.equals("ws")) {
                                    prefsEditor.putInt(0, "currentv2raytransport");
                                    transportSpinner.setSelection(0);
                                } else if (parts[1].equals("grpc")) {
                                    prefsEditor.putInt(1, "currentv2raytransport");
                                    transportSpinner.setSelection(1);
                                }
                                break;
                            case "mode":
                                // mode sets the gRPC spinner position and HybridMode, which the
                                // grpc template writes as multiMode. Values other than gun and
                                // multi are stored but leave the spinner as it is.
                                prefsEditor.putString("v2raygrpcmode", parts[1]);
                                if (parts[1].equals("gun")) {
                                    prefsEditor.putInt(0, "currentv2raygrpcmode");
                                    grpcModeSpinner.setSelection(0);
                                } else if (parts[1].equals("multi")) {
                                    prefsEditor.putInt(1, "currentv2raygrpcmode");
                                    grpcModeSpinner.setSelection(1);
                                }
                                HybridMode = parts[1].equals("multi");
                                break;
                            case "host":
                                prefsEditor.putString("v2rayrequesthost", parts[1]);
                                requestHostEdit.setText(parts[1]);
                                RequestHost = parts[1];
                                break;
                            case "sni":
                                prefsEditor.putString("v2raysni", parts[1]);
                                sniEdit.setText(parts[1]);
                                sni = parts[1];
                                break;
                            case "path":
                                String path = parts[1];

                                // The path is percent-decoded twice, first with the platform
                                // default charset and then as UTF-8. For example, %252Fws becomes
                                // %2Fws and then /ws. A '+' becomes a space, and the %20 added for
                                // spaces above turns back into a space.
                                path = URLDecoder.decode(URLDecoder.decode(path), "utf-8");
                                prefsEditor.putString("v2raypath", path);
                                pathEdit.setText(path);
                                Path = path;
                                break;
                            // serviceName shares the v2raypath setting with the ws path, because
                            // both the template and writeConfigFile put the path into
                            // grpcSettings.serviceName when the transport is grpc.
                            case "serviceName":
                                prefsEditor.putString("v2raypath", parts[1]);
                                pathEdit.setText(parts[1]);
                                Path = parts[1];
                                break;
                            default:
                                break;
                        }
                        prefsEditor.apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Failed to import, not supported. You can try direct JSON config paste in JSON view mode.", Toast.LENGTH_SHORT).show();
                    return true;
                }
            } else {
                // Clipboard text starting with neither scheme is rejected before any setting is
                // touched.
                Toast.makeText(this, "Failed to import, not supported. You can try direct JSON config paste in JSON view mode.", Toast.LENGTH_SHORT).show();
                return true;
            }

            // Two full configs that differ only in streamSettings: ws fills wsSettings with the
            // Host header and path, grpc fills grpcSettings with multiMode and serviceName. Any
            // other transport, including an empty one from a link without net or type, gives an
            // empty template.
            String template = TransportNetwork.equals("ws")
                    ? "{\n" +
                    "  \"dns\": {\n" +
                    "    \"hosts\": {\n" +
                    "      \"domain:googleapis.cn\": \"googleapis.com\"\n" +
                    "    },\n" +
                    "    \"servers\": [\n" +
                    "      \"1.1.1.1\"\n" +
                    "    ]\n" +
                    "  },\n" +
                    "  \"inbounds\": [\n" +
                    "    {\n" +
                    "      \"listen\": \"127.0.0.1\",\n" +
                    "      \"port\": 1080,\n" +
                    "      \"protocol\": \"socks\",\n" +
                    "      \"settings\": {\n" +
                    "        \"auth\": \"noauth\",\n" +
                    "        \"udp\": true,\n" +
                    "        \"userLevel\": 8\n" +
                    "      },\n" +
                    "      \"sniffing\": {\n" +
                    "        \"destOverride\": [\n" +
                    "          \"http\",\n" +
                    "          \"tls\"\n" +
                    "        ],\n" +
                    "        \"enabled\": true\n" +
                    "      },\n" +
                    "      \"tag\": \"socks\"\n" +
                    "    }\n" +
                    "  ],\n" +
                    "  \"log\": {\n" +
                    "    \"loglevel\": \"warning\"\n" +
                    "  },\n" +
                    "  \"outbounds\": [\n" +
                    "    {\n" +
                    "      \"mux\": {\n" +
                    "        \"concurrency\": 8,\n" +
                    "        \"enabled\": false\n" +
                    "      },\n" +
                    "      \"protocol\": \"%s\",\n" +
                    "      \"settings\": {\n" +
                    "        \"vnext\": [\n" +
                    "          {\n" +
                    "            \"address\": \"%s\",\n" +
                    "            \"port\": %d,\n" +
                    "            \"users\": [\n" +
                    "              {\n" +
                    "                \"alterId\": 0,\n" +
                    "                \"encryption\": \"%s\",\n" +
                    "                \"flow\": \"\",\n" +
                    "                \"id\": \"%s\",\n" +
                    "                \"level\": 8,\n" +
                    "                \"security\": \"auto\"\n" +
                    "              }\n" +
                    "            ]\n" +
                    "          }\n" +
                    "        ]\n" +
                    "      },\n" +
                    "      \"streamSettings\": {\n" +
                    "        \"network\": \"ws\",\n" +
                    "        \"security\": \"%s\",\n" +
                    "        \"tlsSettings\": {\n" +
                    "          \"allowInsecure\": %s,\n" +
                    "          \"fingerprint\": \"\",\n" +
                    "          \"serverName\": \"%s\"\n" +
                    "        },\n" +
                    "        \"wsSettings\": {\n" +
                    "          \"headers\": {\n" +
                    "            \"Host\": \"%s\"\n" +
                    "          },\n" +
                    "          \"path\": \"%s\"\n" +
                    "        }\n" +
                    "      },\n" +
                    "      \"tag\": \"proxy\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"protocol\": \"freedom\",\n" +
                    "      \"settings\": {},\n" +
                    "      \"tag\": \"direct\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"protocol\": \"blackhole\",\n" +
                    "      \"settings\": {\n" +
                    "        \"response\": {\n" +
                    "          \"type\": \"http\"\n" +
                    "        }\n" +
                    "      },\n" +
                    "      \"tag\": \"block\"\n" +
                    "    }\n" +
                    "  ],\n" +
                    "  \"routing\": {\n" +
                    "    \"domainMatcher\": \"mph\",\n" +
                    "    \"domainStrategy\": \"IPIfNonMatch\",\n" +
                    "    \"rules\": [\n" +
                    "      {\n" +
                    "        \"ip\": [\n" +
                    "          \"1.1.1.1\"\n" +
                    "        ],\n" +
                    "        \"outboundTag\": \"proxy\",\n" +
                    "        \"port\": \"53\",\n" +
                    "        \"type\": \"field\"\n" +
                    "      }\n" +
                    "    ]\n" +
                    "  },\n" +
                    "  \"policy\": {\n" +
                    "    \"levels\": {\n" +
                    "      \"8\": {\n" +
                    "        \"connIdle\": 300,\n" +
                    "        \"downlinkOnly\": 1,\n" +
                    "        \"handshake\": 4,\n" +
                    "        \"uplinkOnly\": 1\n" +
                    "      }\n" +
                    "    }\n" +
                    "  }\n" +
                    "}"
                    : TransportNetwork.equals("grpc")
                    ? "{\n" +
                    "  \"dns\": {\n" +
                    "    \"hosts\": {\n" +
                    "      \"domain:googleapis.cn\": \"googleapis.com\"\n" +
                    "    },\n" +
                    "    \"servers\": [\n" +
                    "      \"1.1.1.1\"\n" +
                    "    ]\n" +
                    "  },\n" +
                    "  \"inbounds\": [\n" +
                    "    {\n" +
                    "      \"listen\": \"127.0.0.1\",\n" +
                    "      \"port\": 1080,\n" +
                    "      \"protocol\": \"socks\",\n" +
                    "      \"settings\": {\n" +
                    "        \"auth\": \"noauth\",\n" +
                    "        \"udp\": true,\n" +
                    "        \"userLevel\": 8\n" +
                    "      },\n" +
                    "      \"sniffing\": {\n" +
                    "        \"destOverride\": [\n" +
                    "          \"http\",\n" +
                    "          \"tls\"\n" +
                    "        ],\n" +
                    "        \"enabled\": true\n" +
                    "      },\n" +
                    "      \"tag\": \"socks\"\n" +
                    "    }\n" +
                    "  ],\n" +
                    "  \"log\": {\n" +
                    "    \"loglevel\": \"warning\"\n" +
                    "  },\n" +
                    "  \"outbounds\": [\n" +
                    "    {\n" +
                    "      \"mux\": {\n" +
                    "        \"concurrency\": 8,\n" +
                    "        \"enabled\": false\n" +
                    "      },\n" +
                    "      \"protocol\": \"%s\",\n" +
                    "      \"settings\": {\n" +
                    "        \"vnext\": [\n" +
                    "          {\n" +
                    "            \"address\": \"%s\",\n" +
                    "            \"port\": %d,\n" +
                    "            \"users\": [\n" +
                    "              {\n" +
                    "                \"alterId\": 0,\n" +
                    "                \"encryption\": \"%s\",\n" +
                    "                \"flow\": \"\",\n" +
                    "                \"id\": \"%s\",\n" +
                    "                \"level\": 8,\n" +
                    "                \"security\": \"auto\"\n" +
                    "              }\n" +
                    "            ]\n" +
                    "          }\n" +
                    "        ]\n" +
                    "      },\n" +
                    "      \"streamSettings\": {\n" +
                    "        \"network\": \"grpc\",\n" +
                    "        \"security\": \"%s\",\n" +
                    "        \"tlsSettings\": {\n" +
                    "          \"allowInsecure\": %s,\n" +
                    "          \"fingerprint\": \"\",\n" +
                    "          \"serverName\": \"%s\"\n" +
                    "        },\n" +
                    "        \"grpcSettings\": {\n" +
                    "          \"multiMode\": %s,\n" +
                    "          \"serviceName\": \"%s\"\n" +
                    "        }\n" +
                    "      },\n" +
                    "      \"tag\": \"proxy\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"protocol\": \"freedom\",\n" +
                    "      \"settings\": {},\n" +
                    "      \"tag\": \"direct\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"protocol\": \"blackhole\",\n" +
                    "      \"settings\": {\n" +
                    "        \"response\": {\n" +
                    "          \"type\": \"http\"\n" +
                    "        }\n" +
                    "      },\n" +
                    "      \"tag\": \"block\"\n" +
                    "    }\n" +
                    "  ],\n" +
                    "  \"routing\": {\n" +
                    "    \"domainMatcher\": \"mph\",\n" +
                    "    \"domainStrategy\": \"IPIfNonMatch\",\n" +
                    "    \"rules\": [\n" +
                    "      {\n" +
                    "        \"ip\": [\n" +
                    "          \"1.1.1.1\"\n" +
                    "        ],\n" +
                    "        \"outboundTag\": \"proxy\",\n" +
                    "        \"port\": \"53\",\n" +
                    "        \"type\": \"field\"\n" +
                    "      }\n" +
                    "    ]\n" +
                    "  },\n" +
                    "  \"policy\": {\n" +
                    "    \"levels\": {\n" +
                    "      \"8\": {\n" +
                    "        \"connIdle\": 300,\n" +
                    "        \"downlinkOnly\": 1,\n" +
                    "        \"handshake\": 4,\n" +
                    "        \"uplinkOnly\": 1\n" +
                    "      }\n" +
                    "    }\n" +
                    "  }\n" +
                    "}"
                    : "";
            // Arguments follow the %s and %d markers in order: protocol, address, port,
            // encryption, id, security, allowInsecure, serverName, then Host or multiMode, then
            // path or serviceName. Booleans print as true or false, so allowInsecure and multiMode
            // become JSON literals. Unlike updateConfig, an empty sni is not replaced with the
            // address here.
            jsonConfig = TransportNetwork.equals("ws")
                    ? String.format(template, Protocol, Address, Port, Encryption, Userid, tlsData, allowInsecure, sni, RequestHost, Path)
                    : TransportNetwork.equals("grpc")
                    ? String.format(template, Protocol, Address, Port, Encryption, Userid, tlsData, allowInsecure, sni, HybridMode, Path)
                    : "";

            // An empty result means the transport was neither ws nor grpc.
            if (jsonConfig.isEmpty()) {
                Toast.makeText(this, "Failed to import, not supported. You can try direct JSON config paste in JSON view mode.", Toast.LENGTH_SHORT).show();
                return true;
            }

            String appPath = getApplicationContext().getFilesDir().getPath();
            File jsonFile = new File(appPath, "v2conf.json");

            // The template replaces the whole file, including dns, routing or inbound edits made
            // in JSON mode; writeConfigFile, by contrast, only swaps outbounds. A write failure is
            // only printed. This branch has no return of its own, so the method ends through the
            // superclass call at the bottom.
            try {
                PrintWriter pw = new PrintWriter(jsonFile);
                pw.println(jsonConfig);
                pw.flush();
                pw.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (itemId == R.id.save_json) {

            // The editor text is saved as-is. It is accepted when it parses as a JSON object or,
            // failing that, as a JSON array.
            String jsonConfig = jsonEditor.getText().toString();

            boolean isValidJson = false;

            try {
                new JSONObject(jsonConfig);
                isValidJson = true;
            } catch (JSONException e) {
                try {
                    new JSONArray(jsonConfig);
                    isValidJson = true;
                } catch (JSONException ne) {
                    isValidJson = false;
                }
            }


            if (isValidJson) {
                boolean isValid = false;

                try {
                    new JSONObject(jsonConfig);
                    isValid = true;
                } catch (JSONException e) {
                    try {
                        new JSONArray(jsonConfig);
                        isValid = true;
                    } catch (JSONException ne) {
                        isValid = false;
                    }
                }

                if (isValid) {
                    String appPath = getApplicationContext().getFilesDir().getPath();
                    File jsonFile = new File(appPath, "v2conf.json");

                    // FileWriter truncates the file before writing, and try-with-resources closes
                    // it. The success toast is shown after write returns and before the writer is
                    // closed.
                    try (BufferedWriter fileWriter = new BufferedWriter(new FileWriter(jsonFile))) {
                        fileWriter.write(jsonConfig);
                        Toast.makeText(this, "JSON saved successfully", Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Failed to save json config", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "Invalid JSON", Toast.LENGTH_SHORT).show();
                }

                // After a save the form is refilled from the file, which also writes the values
                // back through the preferences and updateConfig. A top-level JSON array passes the
                // check above but cannot be read as an object there, so it ends in the
                // failed-update toast.
                populateGuiFromConfig();
            } else {
                Toast.makeText(this, "Invalid JSON format", Toast.LENGTH_SHORT).show();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void writeConfigFile(String protocol, String server, int port, String encryption, String userid, String networkTransport, String tls, String allowInsecure, String sni, String host, String path, boolean hybridMode) {
        File configFile = new File(getFilesDir(), "v2conf.json");

        if (!configFile.exists()) {
            JSONObject configJson = new JSONObject();

            try {
                JSONObject dnsJson = new JSONObject()
                        .put("hosts", new JSONObject().put("domain:googleapis.cn", "googleapis.com"))
                        .put("servers", new JSONArray().put("1.1.1.1"));
                configJson.put("dns", dnsJson);

                JSONObject inboundJson = new JSONObject()
                        .put("listen", "127.0.0.1")
                        .put("port", 1080)
                        .put("protocol", "socks")
                        .put("settings", new JSONObject().put("auth", "noauth").put("udp", true).put("userLevel", 8))
                        .put("sniffing", new JSONObject().put("destOverride", new JSONArray().put("http").put("tls")).put("enabled", true))
                        .put("tag", "socks");
                configJson.put("inbounds", new JSONArray().put(inboundJson));

                configJson.put("log", new JSONObject().put("loglevel", "warning"));

                JSONArray outboundsJsonArray = new JSONArray();
                // wsSettings and grpcSettings are both written each time; the one not matching
                // networkTransport is an empty object. For grpc, path becomes serviceName and
                // hybridMode becomes multiMode; for example, path svc with hybridMode true gives
                // multiMode true and serviceName svc.
                outboundsJsonArray.put(new JSONObject()
                        .put("mux", new JSONObject().put("concurrency", 8).put("enabled", false))
                        .put("protocol", protocol)
                        .put("settings", new JSONObject()
                                .put("vnext", new JSONArray()
                                        .put(new JSONObject()
                                                .put("address", server)
                                                .put("port", port)
                                                .put("users", new JSONArray()
                                                        .put(new JSONObject()
                                                                .put("alterId", 0)
                                                                .put("encryption", encryption)
                                                                .put("flow", "")
                                                                .put("id", userid)
                                                                .put("level", 8)
                                                                .put("security", "auto"))))))
                        .put("streamSettings", new JSONObject()
                                .put("network", networkTransport)
                                .put("security", tls)
                                .put("tlsSettings", new JSONObject()
                                        .put("allowInsecure", Boolean.parseBoolean(allowInsecure))
                                        .put("fingerprint", "")
                                        .put("serverName", sni))
                                .put("wsSettings", networkTransport.equals("ws")
                                        ? new JSONObject().put("headers", new JSONObject().put("Host", host)).put("path", path)
                                        : new JSONObject())
                                .put("grpcSettings", networkTransport.equals("grpc")
                                        ? new JSONObject().put("multiMode", hybridMode).put("serviceName", path)
                                        : new JSONObject())));

                outboundsJsonArray.put(new JSONObject()
                        .put("protocol", "freedom")
                        .put("settings", new JSONObject())
                        .put("tag", "direct"));

                outboundsJsonArray.put(new JSONObject()
                        .put("protocol", "blackhole")
                        .put("settings", new JSONObject().put("response", new JSONObject().put("type", "http")))
                        .put("tag", "block"));

                configJson.put("outbounds", outboundsJsonArray);

                JSONObject routingJson = new JSONObject()
                        .put("domainMatcher", "mph")
                        .put("domainStrategy", "IPIfNonMatch")
                        .put("rules", new JSONArray()
                                .put(new JSONObject()
                                        .put("ip", new JSONArray().put("1.1.1.1"))
                                        .put("outboundTag", "proxy")
                                        .put("port", "53")
                                        .put("type", "field")));
                configJson.put("routing", routingJson);

                JSONObject policyJson = new JSONObject()
                        .put("levels", new JSONObject()
                                .put("8", new JSONObject()
                                        .put("connIdle", 300)
                                        .put("downlinkOnly", 1)
                                        .put("handshake", 4)
                                        .put("uplinkOnly", 1)));
                configJson.put("policy", policyJson);

                // org.json escapes '/' as '\/', and the replace turns "\/vmess" back into
                // "/vmess"; toString(4) indents by four spaces. A JSONException while building
                // skips the write entirely.
                String configJsonString = configJson.toString(4).replace("\\/", "/");

                try (PrintWriter writer = new PrintWriter(configFile)) {
                    writer.write(configJsonString);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Lines are joined without separators, which JSON parsing does not need. If the file
            // cannot be read or parsed, the exception is printed and the file stays unchanged,
            // since the write comes later.
            try {
                StringBuilder jsonBuilder = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        jsonBuilder.append(line);
                    }
                }

                JSONObject configJson = new JSONObject(jsonBuilder.toString());
                // Only outbounds is rebuilt; dns, inbounds, log, routing, policy and any other
                // keys keep their existing values. The new array holds the same three outbounds as
                // a fresh config.
                configJson.remove("outbounds");

                JSONArray outboundsJsonArray = new JSONArray();
                outboundsJsonArray.put(new JSONObject()
                        .put("mux", new JSONObject().put("concurrency", 8).put("enabled", false))
                        .put("protocol", protocol)
                        .put("settings", new JSONObject()
                                .put("vnext", new JSONArray()
                                        .put(new JSONObject()
                                                .put("address", server)
                                                .put("port", port)
                                                .put("users", new JSONArray()
                                                        .put(new JSONObject()
                                                                .put("alterId", 0)
                                                                .put("encryption", encryption)
                                                                .put("flow", "")
                                                                .put("id", userid)
                                                                .put("level", 8)
                                                                .put("security", "auto"))))))
                        .put("streamSettings", new JSONObject()
                                .put("network", networkTransport)
                                .put("security", tls)
                                .put("tlsSettings", new JSONObject()
                                        .put("allowInsecure", Boolean.parseBoolean(allowInsecure))
                                        .put("fingerprint", "")
                                        .put("serverName", sni))
                                .put("wsSettings", networkTransport.equals("ws")
                                        ? new JSONObject().put("headers", new JSONObject().put("Host", host)).put("path", path)
                                        : new JSONObject())
                                .put("grpcSettings", networkTransport.equals("grpc")
                                        ? new JSONObject().put("multiMode", hybridMode).put("serviceName", path)
                                        : new JSONObject())));

                outboundsJsonArray.put(new JSONObject()
                        .put("protocol", "freedom")
                        .put("settings", new JSONObject())
                        .put("tag", "direct"));

                outboundsJsonArray.put(new JSONObject()
                        .put("protocol", "blackhole")
                        .put("settings", new JSONObject().put("response", new JSONObject().put("type", "http")))
                        .put("tag", "block"));

                configJson.put("outbounds", outboundsJsonArray);

                // Written back with the same indentation and slash unescaping as a fresh file.
                String updatedConfigJson = configJson.toString(4).replace("\\/", "/");

                try (PrintWriter writer = new PrintWriter(configFile)) {
                    writer.write(updatedConfigJson);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the first outbound, its first vnext entry and that entry's first user from
     * v2conf.json, shows them in the form and stores them. A missing link in that chain returns
     * quietly without a toast. Each setText here fires the field watchers, which store values and
     * call updateConfig, so the file can be rewritten several times while the form fills before
     * the explicit stores at the end.
     */
    public final void populateGuiFromConfig() {
        File jsonFile = new File(getFilesDir(), "v2conf.json");

        if (!jsonFile.exists()) {
            Toast.makeText(this, "Config file does not exist.", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            StringBuilder jsonBuilder = new StringBuilder();
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(jsonFile))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    jsonBuilder.append(line);
                }
            }

            // The top level must be an object; an array or unparsable text throws and ends in the
            // failure toast at the bottom.
            JSONObject configObject = new JSONObject(jsonBuilder.toString());
            JSONArray outbounds = configObject.optJSONArray("outbounds");

            if (outbounds == null || outbounds.length() == 0) {
                return;
            }

            JSONObject outbound = outbounds.optJSONObject(0);
            if (outbound == null) {
                return;
            }

            JSONObject settings = outbound.optJSONObject("settings");
            if (settings == null) {
                return;
            }

            JSONArray vnext = settings.optJSONArray("vnext");
            if (vnext == null || vnext.length() == 0) {
                return;
            }

            JSONObject vnextItem = vnext.optJSONObject(0);
            if (vnextItem == null) {
                return;
            }

            JSONArray users = vnextItem.optJSONArray("users");
            if (users == null || users.length() == 0) {
                return;
            }

            JSONObject user = users.optJSONObject(0);
            if (user == null) {
                return;
            }

            String protocol = outbound.optString("protocol", "");
            String address = vnextItem.optString("address", "");
            // A missing port gives 0, which is then shown in the form and stored.
            int port = vnextItem.optInt("port", 0);
            String userId = user.optString("id", "");

            JSONObject streamSettings = outbound.optJSONObject("streamSettings");
            // Each stream value becomes null rather than empty when the object above it is
            // missing; null values are skipped when storing below, so those settings keep their
            // earlier stored values.
            String network = streamSettings != null ? streamSettings.optString("network", "") : null;
            String security = streamSettings != null ? streamSettings.optString("security", "") : null;
            JSONObject tlsSettings = streamSettings != null ? streamSettings.optJSONObject("tlsSettings") : null;
            Boolean allowInsecure = tlsSettings != null ? tlsSettings.optBoolean("allowInsecure", false) : null;
            String sni = tlsSettings != null ? tlsSettings.optString("serverName", "") : null;

            JSONObject wsSettings = streamSettings != null ? streamSettings.optJSONObject("wsSettings") : null;
            JSONObject wsHeaders = wsSettings != null ? wsSettings.optJSONObject("headers") : null;
            String host = wsHeaders != null ? wsHeaders.optString("Host", "") : null;

            // The one path field shows the ws path for ws and the gRPC serviceName for grpc; for
            // any other network it stays null.
            String path = null;
            if ("ws".equals(network) && wsSettings != null) {
                path = wsSettings.optString("path", "");
            } else if ("grpc".equals(network) && streamSettings != null) {
                JSONObject grpcSettings = streamSettings.optJSONObject("grpcSettings");
                path = grpcSettings != null ? grpcSettings.optString("serviceName", "") : null;
            }

            JSONObject grpcSettings = streamSettings != null ? streamSettings.optJSONObject("grpcSettings") : null;
            // Read whenever grpcSettings exists, even for ws, where writeConfigFile writes an
            // empty grpcSettings object that yields false.
            Boolean multiMode = grpcSettings != null ? grpcSettings.optBoolean("multiMode", false) : null;

            // Only vmess and vless are shown; any other protocol stops here with a toast before
            // any field or setting changes. vless shows the gRPC mode row and sets its spinner
            // from multiMode, vmess hides the row.
            switch (protocol) {
                case "vmess":
                    protocolSpinner.setSelection(0);
                    grpcModeLayout.setVisibility(View.GONE);
                    break;
                case "vless":
                    protocolSpinner.setSelection(1);
                    grpcModeLayout.setVisibility(View.VISIBLE);
                    if (multiMode != null) {
                        grpcModeSpinner.setSelection(multiMode ? 1 : 0);
                    }
                    break;
                default:
                    Toast.makeText(this, "The " + protocol + " protocol is not supported in GUI mode. Please try configuring it in JSON mode.", Toast.LENGTH_SHORT).show();
                    return;
            }

            // These calls run the field watchers, so address, port and host are stored and
            // updateConfig runs for each, while user id, path and SNI do so only when non-empty. A
            // null path, host or SNI shows as an empty field.
            addressEdit.setText(address);
            portEdit.setText(String.valueOf(port));
            userIdEdit.setText(userId);
            pathEdit.setText(path);
            requestHostEdit.setText(host);
            sniEdit.setText(sni);

            // Setting the checkbox in code does not run its click listener, so v2raytls is stored
            // explicitly further down, and the SNI field's visibility is left as it was.
            if (security != null) {
                tlsCheckBox.setChecked(security.equals("tls"));
            }
            // The insecure checkbox is shown only when allowInsecure is true and hidden when it is
            // false, whatever the TLS state.
            if (allowInsecure != null) {
                insecureCheckBox.setChecked(allowInsecure);
                insecureCheckBox.setVisibility(allowInsecure ? View.VISIBLE : View.GONE);
            }

            // An unknown network stops here with a toast. Fields and spinners set above keep their
            // new values, and the watchers have already stored some of them, but the explicit
            // stores below are skipped.
            if (network != null) {
                switch (network) {
                    case "ws":
                        transportSpinner.setSelection(0);
                        break;
                    case "grpc":
                        transportSpinner.setSelection(1);
                        break;
                    default:
                        Toast.makeText(this, "The " + network + " transport network is not supported in GUI mode. Please try configuring it in JSON mode.", Toast.LENGTH_SHORT).show();
                        return;
                }
            }

            // Explicit stores cover values the watchers do not handle, such as the booleans and
            // grpc mode. The port is stored as an int here, while the port watcher stores it as
            // text.
            prefsEditor.putString("v2rayprotocol", protocol);
            prefsEditor.putString("v2rayserver", address);
            prefsEditor.putInt(port, "v2rayport");
            prefsEditor.putString("v2rayuserid", userId);
            if (host != null) prefsEditor.putString("v2rayrequesthost", host);
            if (path != null) prefsEditor.putString("v2raypath", path);
            if (network != null) prefsEditor.putString("v2raytransportnetwork", network);
            if (sni != null) prefsEditor.putString("v2raysni", sni);
            if (security != null) prefsEditor.putBoolean("v2raytls", security.equals("tls"));
            if (allowInsecure != null) {
                prefsEditor.putBoolean("v2raytlsinsecure", allowInsecure);
            }
            if (multiMode != null) prefsEditor.putString("v2raygrpcmode", multiMode ? "multi" : "gun");

            prefsEditor.apply();
            // Rebuilds outbounds from the stored values with updateConfig's defaults, so an empty
            // path stored here is written as /vmess and an empty SNI as the server address.
            updateConfig(this);
            Toast.makeText(this, "Update view successfully.", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            // Any exception while reading, parsing or filling the form, including a top level that
            // is not an object, ends here with a single toast.
            Toast.makeText(this, "Failed to update view. You can try connecting using the JSON config.", Toast.LENGTH_SHORT).show();
        }
    }

}
