/*
 * Drives V2raySettingActivity under Robolectric and checks its effects through its views, the
 * shared settings and files/v2conf.json, which each config assertion rereads from disk. The
 * helpers launch a fully set-up activity and click menu items, then drain the main looper so
 * posted work has run before anything is checked. Import tests place a link on the clipboard as
 * plain text and trigger the import item after resetting recorded toasts. Settings and the config
 * file persist across launches within one test, and several tests relaunch to see what was saved.
 */
package com.zi.zivpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zi.zivpn.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class V2raySettingActivityTest {

    /**
     * setup runs create, start, post-create, resume and visible; draining the looper afterwards
     * lets runnables posted during start-up finish.
     */
    private static V2raySettingActivity launch() {
        V2raySettingActivity activity = Robolectric.buildActivity(V2raySettingActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs every task already queued on the main looper, so callbacks posted by view or menu
     * actions take effect before assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the activity's options-item handler as if the user picked itemId, then drains the
     * looper.
     */
    private static void click(V2raySettingActivity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /**
     * Reads the whole config file as UTF-8 text; throws if the activity never wrote it.
     */
    private static String configText(V2raySettingActivity activity) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "v2conf.json").toPath()), StandardCharsets.UTF_8);
    }

    // The first outbound of files/v2conf.json
    private static JSONObject proxy(V2raySettingActivity activity) throws Exception {
        return new JSONObject(configText(activity)).getJSONArray("outbounds").getJSONObject(0);
    }

    /**
     * The first server entry under settings.vnext, holding address, port and users.
     */
    private static JSONObject vnext(JSONObject proxy) throws Exception {
        return proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
    }

    /**
     * Works for any TextView subclass, including the EditText fields and the JSON editor.
     */
    private static String text(View field) {
        return ((TextView) field).getText().toString();
    }

    /**
     * Item visibility is read from the menu held by the toolbar with id toolbar_main.
     */
    private static Menu menu(V2raySettingActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar_main)).getMenu();
    }

    private static void importLink(V2raySettingActivity activity, String link) {
        // Clearing earlier toasts makes getTextOfLatestToast reflect only this import.
        ShadowToast.reset();
        // The import action reads the primary clip, so the link is placed there as plain text.
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("link", link));
        click(activity, R.id.importv2raysetting);
    }

    @Test
    public void opensWithSavedSettingsAndLocksAGammaConfig() throws Exception {
        V2raySettingActivity activity = launch();
        // A first launch shows the normal title and writes a config that already has an inbounds
        // section.
        assertEquals("V2ray Setting", activity.statusText.getText().toString());
        assertTrue(new JSONObject(configText(activity)).has("inbounds"));
        // No save action follows: typing into the fields alone lets the next launch show the
        // values.
        activity.addressEdit.setText("example.com");
        activity.portEdit.setText("8443");

        // Preferences outlive the activity within a test, so a second launch reads what the first
        // one stored.
        V2raySettingActivity again = launch();
        assertEquals("example.com", text(again.addressEdit));
        assertEquals("8443", text(again.portEdit));

        // Setting gammaConfig and applying it before relaunch puts the screen into its locked
        // state, which hides the editable fields.
        again.prefsEditor.putBoolean("gammaConfig", true);
        again.prefsEditor.apply();
        V2raySettingActivity locked = launch();
        assertEquals("Locked", locked.statusText.getText().toString());
        assertEquals(View.GONE, locked.addressEdit.getVisibility());
        assertEquals(View.GONE, locked.protocolSpinner.getVisibility());
    }

    @Test
    public void guiEditsSaveEachSettingAndRewriteTheOutbounds() throws Exception {
        V2raySettingActivity activity = launch();
        // Replaces the config with one holding only a log section, to show that later writes keep
        // keys other than outbounds.
        Files.write(new File(activity.getFilesDir(), "v2conf.json").toPath(), "{\"log\":{\"loglevel\":\"debug\"}}".getBytes(StandardCharsets.UTF_8));
        activity.addressEdit.setText("example.com");
        activity.portEdit.setText("8443");
        activity.userIdEdit.setText("uuid-1");
        activity.requestHostEdit.setText("cdn.example.com");
        activity.pathEdit.setText("/ws");
        // Clicking toggles each box and runs its listener; after these two, TLS is on and the SNI
        // field is shown.
        activity.tlsCheckBox.performClick();
        activity.insecureCheckBox.performClick();
        activity.sniEdit.setText("sni.example.com");
        assertEquals(View.VISIBLE, activity.sniEdit.getVisibility());

        JSONObject proxy = proxy(activity);
        // The log section survives, so the outbound is written into the existing document instead
        // of replacing the file.
        assertEquals("debug", new JSONObject(configText(activity)).getJSONObject("log").getString("loglevel"));
        assertEquals("example.com", vnext(proxy).getString("address"));
        assertEquals(8443, vnext(proxy).getInt("port"));
        assertEquals("uuid-1", vnext(proxy).getJSONArray("users").getJSONObject(0).getString("id"));
        JSONObject stream = proxy.getJSONObject("streamSettings");
        assertEquals("tls", stream.getString("security"));
        assertTrue(stream.getJSONObject("tlsSettings").getBoolean("allowInsecure"));
        assertEquals("sni.example.com", stream.getJSONObject("tlsSettings").getString("serverName"));
        assertEquals("cdn.example.com", stream.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"));
        assertEquals("/ws", stream.getJSONObject("wsSettings").getString("path"));

        // Emptying fields changes neither the file nor the stored user id: empty input is not
        // saved.
        String before = configText(activity);
        activity.userIdEdit.setText("");
        activity.pathEdit.setText("");
        activity.sniEdit.setText("");
        assertEquals(before, configText(activity));
        assertEquals("uuid-1", activity.settingsStore.getString("v2rayuserid"));

        // Index 1 is vless on the protocol spinner and grpc on the transport spinner, as the
        // asserts below confirm.
        activity.protocolSpinner.setSelection(1);
        activity.transportSpinner.setSelection(1);
        // Spinner selections are reported through a posted callback, so the looper is drained
        // before checking.
        idle();
        // Choosing grpc reveals the gRPC mode row.
        assertEquals(View.VISIBLE, activity.grpcModeLayout.getVisibility());
        activity.grpcModeSpinner.setSelection(1);
        idle();
        proxy = proxy(activity);
        assertEquals("vless", proxy.getString("protocol"));
        stream = proxy.getJSONObject("streamSettings");
        assertEquals("grpc", stream.getString("network"));
        // The path typed earlier becomes the gRPC serviceName, so one field serves as path or
        // service name depending on transport; mode index 1 gives multiMode true.
        assertEquals("/ws", stream.getJSONObject("grpcSettings").getString("serviceName"));
        assertTrue(stream.getJSONObject("grpcSettings").getBoolean("multiMode"));
    }

    @Test
    public void switchModeShowsTheConfigAsJsonWithoutTheBannerAndBack() throws Exception {
        V2raySettingActivity activity = launch();
        // At launch the banner loads, its frame is visible and the banner is the frame's first
        // child.
        assertEquals(View.VISIBLE, activity.bannerFrame.getVisibility());
        assertSame(activity.banner, activity.bannerFrame.getChildAt(0));

        click(activity, R.id.action_switch_mode);
        // Both sides are trimmed, so only surrounding whitespace is ignored; otherwise the editor
        // shows exactly the file's content.
        assertEquals(configText(activity).trim(), text(activity.jsonEditor).trim());
        assertEquals(View.VISIBLE, activity.jsonScrollView.getVisibility());
        assertEquals(View.GONE, activity.guiLayout.getVisibility());
        // In JSON mode the menu offers save_json and hides the import item.
        assertTrue(menu(activity).findItem(R.id.save_json).isVisible());
        assertFalse(menu(activity).findItem(R.id.importv2raysetting).isVisible());
        // The banner is taken out of its frame and the frame hidden while JSON is shown.
        assertEquals(View.GONE, activity.bannerFrame.getVisibility());
        assertEquals(0, activity.bannerFrame.getChildCount());

        // Switching again undoes each change, and the very same banner object is reattached.
        click(activity, R.id.action_switch_mode);
        assertEquals(View.GONE, activity.jsonScrollView.getVisibility());
        assertEquals(View.VISIBLE, activity.guiLayout.getVisibility());
        assertFalse(menu(activity).findItem(R.id.save_json).isVisible());
        assertTrue(menu(activity).findItem(R.id.importv2raysetting).isVisible());
        assertEquals(View.VISIBLE, activity.bannerFrame.getVisibility());
        assertSame(activity.banner, activity.bannerFrame.getChildAt(0));
    }

    @Test
    public void saveJsonWritesValidJsonAndFillsTheGui() throws Exception {
        V2raySettingActivity activity = launch();
        click(activity, R.id.action_switch_mode);
        // A complete outbound: vmess over ws with TLS, including an empty Host header.
        activity.jsonEditor.setText("{\"outbounds\":[{\"protocol\":\"vmess\",\"settings\":{\"vnext\":[{\"address\":\"json.example.com\","
                + "\"port\":8443,\"users\":[{\"id\":\"json-id\"}]}]},\"streamSettings\":{\"network\":\"ws\",\"security\":\"tls\","
                + "\"tlsSettings\":{\"allowInsecure\":false,\"serverName\":\"json.example.com\"},"
                + "\"wsSettings\":{\"headers\":{\"Host\":\"\"},\"path\":\"/json\"}}}]}");
        // Saving valid JSON writes it to the file and refills the GUI fields from its first
        // outbound.
        click(activity, R.id.save_json);
        assertEquals("Update view successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("json.example.com", text(activity.addressEdit));
        assertEquals("8443", text(activity.portEdit));
        assertEquals("json-id", text(activity.userIdEdit));
        assertEquals("/json", text(activity.pathEdit));
        assertTrue(activity.tlsCheckBox.isChecked());
        assertEquals("json.example.com", vnext(proxy(activity)).getString("address"));
        assertEquals("tls", proxy(activity).getJSONObject("streamSettings").getString("security"));

        String saved = configText(activity);
        // An unterminated array fails to parse.
        activity.jsonEditor.setText("{\"outbounds\": [");
        click(activity, R.id.save_json);
        assertEquals("Invalid JSON format", ShadowToast.getTextOfLatestToast());
        // After a parse failure the file still holds the last good config.
        assertEquals(saved, configText(activity));

        // A new launch shows the port from the saved JSON, so a JSON save also updates the
        // settings read at start-up.
        assertEquals("8443", text(launch().portEdit));
    }

    @Test
    public void upArrowClosesTheScreenAndRemovesTheBanner() {
        V2raySettingActivity activity = launch();
        // android.R.id.home is the toolbar's up arrow.
        click(activity, android.R.id.home);
        assertTrue(activity.isFinishing());
        // Closing tears down the banner, leaving its frame empty and hidden.
        assertEquals(0, activity.bannerFrame.getChildCount());
        assertEquals(View.GONE, activity.bannerFrame.getVisibility());
    }

    @Test
    public void importsAVmessLink() throws Exception {
        V2raySettingActivity activity = launch();
        String json = "{\"v\":\"2\",\"ps\":\"test\",\"add\":\"2001:db8::7\",\"port\":443,\"id\":\"uuid-vmess\",\"aid\":\"0\","
                + "\"net\":\"ws\",\"type\":\"none\",\"host\":\"cdn.example.com\",\"path\":\"/vmess-ws\",\"tls\":\"tls\",\"sni\":\"sni.example.com\"}";
        importLink(activity, "vmess://" + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));

        // The bare IPv6 address passes through unchanged, without brackets.
        assertEquals("2001:db8::7", text(activity.addressEdit));
        // The numeric port 443 appears as the text "443".
        assertEquals("443", text(activity.portEdit));
        assertEquals("uuid-vmess", text(activity.userIdEdit));
        assertEquals("cdn.example.com", text(activity.requestHostEdit));
        assertEquals("/vmess-ws", text(activity.pathEdit));
        assertEquals("sni.example.com", text(activity.sniEdit));
        assertTrue(activity.tlsCheckBox.isChecked());

        JSONObject proxy = proxy(activity);
        assertEquals("vmess", proxy.getString("protocol"));
        assertEquals("2001:db8::7", vnext(proxy).getString("address"));
        assertEquals(443, vnext(proxy).getInt("port"));
        JSONObject user = vnext(proxy).getJSONArray("users").getJSONObject(0);
        assertEquals("uuid-vmess", user.getString("id"));
        // The link gives no user security, yet the user entry receives auto.
        assertEquals("auto", user.getString("security"));
        JSONObject stream = proxy.getJSONObject("streamSettings");
        assertEquals("tls", stream.getString("security"));
        assertEquals("sni.example.com", stream.getJSONObject("tlsSettings").getString("serverName"));
        assertEquals("cdn.example.com", stream.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"));
        assertEquals("/vmess-ws", stream.getJSONObject("wsSettings").getString("path"));
    }

    @Test
    public void importsAVlessLink() throws Exception {
        V2raySettingActivity activity = launch();
        // The user id comes before @, host and port after it; query keys set transport, security,
        // serviceName and gRPC mode; the #name label goes unchecked.
        importLink(activity, "vless://uuid-vless@vless.example.com:8443?type=grpc&security=none&serviceName=grpc-svc&mode=multi&encryption=none#name");

        assertEquals("vless.example.com", text(activity.addressEdit));
        assertEquals("8443", text(activity.portEdit));
        assertEquals("uuid-vless", text(activity.userIdEdit));
        // serviceName fills the path field, as grpc does in the GUI test.
        assertEquals("grpc-svc", text(activity.pathEdit));
        // security=none leaves TLS off.
        assertFalse(activity.tlsCheckBox.isChecked());

        JSONObject proxy = proxy(activity);
        assertEquals("vless", proxy.getString("protocol"));
        assertEquals("vless.example.com", vnext(proxy).getString("address"));
        JSONObject stream = proxy.getJSONObject("streamSettings");
        assertEquals("grpc", stream.getString("network"));
        // Any security value except tls passes here, whether none or something else.
        assertNotEquals("tls", stream.getString("security"));
        assertEquals("grpc-svc", stream.getJSONObject("grpcSettings").getString("serviceName"));
        assertTrue(stream.getJSONObject("grpcSettings").getBoolean("multiMode"));
    }

    @Test
    public void importOfUnsupportedTextLeavesTheConfig() throws Exception {
        V2raySettingActivity activity = launch();
        String before = configText(activity);
        // Text with no recognised scheme is rejected.
        importLink(activity, "just some text");
        // startsWith allows extra text after the fixed prefix.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to import, not supported."));
        assertEquals(before, configText(activity));

        // A transport without a template, and links that don't parse, keep a config and say so
        String badPort = "{\"net\":\"ws\",\"port\":\"x\"}";
        // A vmess link whose port is not a number.
        importLink(activity, "vmess://" + Base64.getEncoder().encodeToString(badPort.getBytes(StandardCharsets.UTF_8)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to import"));
        // %zz is not a valid percent-escape, so decoding the path fails.
        importLink(activity, "vless://uuid-vless@vless.example.com:8443?type=ws&path=%zz");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to import"));
        // Valid vmess JSON using the tcp transport.
        String tcp = "{\"add\":\"tcp.example.com\",\"net\":\"tcp\"}";
        importLink(activity, "vmess://" + Base64.getEncoder().encodeToString(tcp.getBytes(StandardCharsets.UTF_8)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to import"));
        // Although the tcp import reported failure, its address was still written into the
        // outbound.
        assertEquals("tcp.example.com", vnext(proxy(activity)).getString("address"));
    }
}
