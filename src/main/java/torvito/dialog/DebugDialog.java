/*
 * Shows a debug dialog that reads and edits the app's static Config flags and strings.
 * onCreateDialog inflates the layout, stores every switch and text field, and fills the four text
 * fields and the device id. onStart fills in the version and id summary, sets each switch from
 * Config, and only then attaches this fragment as the listener. onStop detaches the listeners
 * again. Switch changes are written to Config at once through onCheckedChanged, while text edits
 * are applied only when OK is pressed, which then relaunches the app's start activity.
 */
package torvito.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.SwitchCompat;

import com.moo.joy.apollo.R;

import torvito.core.Config;
import torvito.util.Utils;

/**
 * The fragment is the one shared OnCheckedChangeListener for every switch and tells them apart by
 * view id. Any switch added to the layout needs a field, a findViewById in onCreateDialog, a case
 * in onCheckedChanged, a sync and attach in onStart, and a detach in onStop. If one of these is
 * missing, the switch either does nothing or is never detached.
 */
public class DebugDialog extends AppCompatDialogFragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Every view field is assigned in onCreateDialog. That runs before onStart and onStop, and
     * both of those dereference the fields without a null check.
     */
    private TextView versionText;
    /**
     * Each switch field pairs with one boolean in Config through its layout id in
     * onCheckedChanged. The field name does not always match the Config name: ownOffersSwitch uses
     * torvito_switch, and codeSwitch uses moocode_switch and writes Config.codeFeature.
     */
    private SwitchCompat ownOffersSwitch;
    private SwitchCompat facebookSwitch;
    private SwitchCompat videoSwitch;
    private SwitchCompat updateSwitch;
    private SwitchCompat migrateSwitch;
    private SwitchCompat forceSwitch;
    private SwitchCompat forceMigrateSwitch;
    private SwitchCompat inStoreSwitch;
    private SwitchCompat retentionSwitch;
    private SwitchCompat cashbackSwitch;
    private SwitchCompat sampleSwitch;
    private SwitchCompat webviewClickSwitch;
    private SwitchCompat lockscreenPrioritySwitch;
    private SwitchCompat dailyClaimSwitch;
    private SwitchCompat facebookNoCoinSwitch;
    private SwitchCompat trialpaySwitch;
    private SwitchCompat peanutlabSwitch;
    private SwitchCompat pollfishSwitch;
    private SwitchCompat enableCashbackSwitch;
    private SwitchCompat enableGigSwitch;
    private SwitchCompat enableInviteSwitch;
    private SwitchCompat staffSwitch;
    private SwitchCompat mopubSwitch;
    private SwitchCompat adcolonySwitch;
    private SwitchCompat fyberSwitch;
    private SwitchCompat shutdownSwitch;
    private SwitchCompat redeemSwitch;
    private SwitchCompat autoDownloadSwitch;
    private SwitchCompat doubleCoinSwitch;
    private SwitchCompat questSwitch;
    private SwitchCompat enableSearchRedirectSwitch;
    /**
     * The four text fields are prefilled from Config.dbm, dbmKeyMain, dbmKeyCash and
     * dbmKeyUploadHub in onCreateDialog, and are read back only in the OK handler. Unlike the
     * switches, they are not touched in onStart or onStop.
     */
    private EditText dbmText;
    private EditText dbmKeyMainText;
    private EditText dbmKeyCashText;
    private EditText dbmKeyUploadhubText;
    private SwitchCompat isPoliceSwitch;
    private SwitchCompat noticeControlSwitch;
    private SwitchCompat appUsageSwitch;
    private SwitchCompat codeSwitch;
    private SwitchCompat gigsTaskSwitch;
    private SwitchCompat enableAdscendmediaSwitch;
    private SwitchCompat isEnableYoutubeViewSwitch;
    private SwitchCompat intercomSwitch;
    private SwitchCompat synevikSwitch;
    private SwitchCompat enableGamblingSwitch;
    private SwitchCompat enableGooglePaySwitch;
    private SwitchCompat enableAutoRedirectPageSwitch;
    private SwitchCompat profileControlSwitch;
    private SwitchCompat enableIronsourceSwitch;
    private SwitchCompat enableGigsVideoContinuousSwitch;
    private SwitchCompat gigClutterSwitch;
    private SwitchCompat enableEmbedControlWebviewSwitch;
    private SwitchCompat enableEmbedDoubleVideoSwitch;
    private SwitchCompat forceScreenshotNotificationSwitch;

    /**
     * Factory for the fragment, so a host can build it with or without arguments.
     */
    public static DebugDialog newInstance(Bundle args) {
        DebugDialog fragment = new DebugDialog();
        // A null Bundle is replaced with an empty one, so setArguments always receives a non-null
        // Bundle. The arguments are not read anywhere in this class.
        if (args == null) {
            args = new Bundle();
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called only while the listeners are attached, which is from the end of onStart until onStop.
     * Each toggle is written straight into Config at that moment, so the change holds even if the
     * dialog is then dismissed without pressing OK.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Matches the id of the switch that changed against the layout ids and writes isChecked
        // into the matching static Config field. An id with no case is ignored with no error. Each
        // case ends in break, so exactly one field is written for each call.
        switch (compoundButton.getId()) {
            // The torvito_switch layout id drives Config.ownOffers, not a field named after the
            // id.
            case R.id.torvito_switch:
                Config.ownOffers = isChecked;
                break;
            case R.id.facebook_switch:
                Config.facebook = isChecked;
                break;
            case R.id.video_switch:
                Config.video = isChecked;
                break;
            case R.id.update_switch:
                Config.update = isChecked;
                break;
            case R.id.migrate_switch:
                Config.migrate = isChecked;
                break;
            case R.id.force_migrate_switch:
                Config.forceMigrate = isChecked;
                break;
            case R.id.force_switch:
                Config.force = isChecked;
                break;
            case R.id.in_store_switch:
                Config.inStore = isChecked;
                break;
            case R.id.retention_switch:
                Config.retention = isChecked;
                break;
            case R.id.cashback_switch:
                Config.cashback = isChecked;
                break;
            case R.id.sample_switch:
                Config.sample = isChecked;
                break;
            case R.id.webview_click_switch:
                Config.webViewClick = isChecked;
                break;
            case R.id.lockscreen_priority_switch:
                Config.lockscreenPriority = isChecked;
                break;
            case R.id.daily_claim_switch:
                Config.dailyClaim = isChecked;
                break;
            case R.id.facebook_no_coin_switch:
                Config.facebookNoCoin = isChecked;
                break;
            case R.id.trialpay_switch:
                Config.trialPay = isChecked;
                break;
            case R.id.peanutlab_switch:
                Config.peanutLabs = isChecked;
                break;
            case R.id.pollfish_switch:
                Config.pollfish = isChecked;
                break;
            case R.id.enable_cashback_switch:
                Config.enableCashback = isChecked;
                break;
            case R.id.enable_gig_switch:
                Config.enableGig = isChecked;
                break;
            case R.id.enable_invite_switch:
                Config.enableInvite = isChecked;
                break;
            case R.id.staff_switch:
                Config.staff = isChecked;
                break;
            case R.id.mopub_switch:
                Config.mopub = isChecked;
                break;
            case R.id.adcolony_switch:
                Config.adColony = isChecked;
                break;
            case R.id.fyber_switch:
                Config.fyber = isChecked;
                break;
            case R.id.shutdown_switch:
                Config.shutdown = isChecked;
                break;
            // Some layout ids lack the _switch suffix, and this case must use the id exactly as it
            // is declared in the layout. The same applies to the two embed cases and
            // force_screenshot_notification further down.
            case R.id.enable_search_redirect:
                Config.enableSearchRedirect = isChecked;
                break;
            case R.id.redeem_switch:
                Config.redeem = isChecked;
                break;
            case R.id.is_police_switch:
                Config.isPolice = isChecked;
                break;
            case R.id.notice_control_switch:
                Config.noticeControl = isChecked;
                break;
            case R.id.auto_download_switch:
                Config.autoDownload = isChecked;
                break;
            case R.id.double_coin_switch:
                Config.doubleCoin = isChecked;
                break;
            case R.id.enable_adscendmedia_switch:
                Config.enableAdscendMedia = isChecked;
                break;
            case R.id.gigs_task_switch:
                Config.gigsTask = isChecked;
                break;
            // The moocode_switch id writes Config.codeFeature.
            case R.id.moocode_switch:
                Config.codeFeature = isChecked;
                break;
            case R.id.app_usage_switch:
                Config.appUsage = isChecked;
                break;
            case R.id.quest_switch:
                Config.quest = isChecked;
                break;
            case R.id.is_enable_youtube_view_switch:
                Config.isEnableYoutubeView = isChecked;
                break;
            case R.id.intercom_switch:
                Config.intercom = isChecked;
                break;
            case R.id.synevik_switch:
                Config.syneVik = isChecked;
                break;
            case R.id.enable_gambling_switch:
                Config.enableGambling = isChecked;
                break;
            case R.id.enable_google_pay_switch:
                Config.enableGooglePay = isChecked;
                break;
            case R.id.enable_auto_redirect_page_switch:
                Config.enableAutoRedirectPage = isChecked;
                break;
            case R.id.profile_control_switch:
                Config.profileControl = isChecked;
                break;
            case R.id.enable_gigs_video_continuous_switch:
                Config.enableGigsVideoContinuous = isChecked;
                break;
            case R.id.enable_ironsource_switch:
                Config.enableIronSource = isChecked;
                break;
            case R.id.gig_clutter_switch:
                Config.gigClutter = isChecked;
                break;
            case R.id.enable_embed_control_webview:
                Config.enableEmbedControlWebView = isChecked;
                break;
            case R.id.enable_embed_double_video:
                Config.enableEmbedDoubleVideo = isChecked;
                break;
            case R.id.force_screenshot_notification:
                Config.forceScreenshotNotification = isChecked;
                break;
        }
    }

    /**
     * Builds the dialog view once and keeps references to every widget in fields, for onStart,
     * onStop and the OK handler. Nothing in this method attaches a switch listener, so the
     * switches stay unchecked here and their Config values are applied later in onStart.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The inflate call passes a null parent because AlertDialog places the view itself through
        // setView. As a result, any layout parameters on the layout's root element are not
        // applied.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_debug, null);
        // Every widget lookup has to match an id in layout_debug. A missing id gives a null field,
        // and onStart or onStop would then fail when they call it.
        versionText = view.findViewById(R.id.version);
        ownOffersSwitch = view.findViewById(R.id.torvito_switch);
        facebookSwitch = view.findViewById(R.id.facebook_switch);
        facebookNoCoinSwitch = view.findViewById(R.id.facebook_no_coin_switch);
        videoSwitch = view.findViewById(R.id.video_switch);
        trialpaySwitch = view.findViewById(R.id.trialpay_switch);
        peanutlabSwitch = view.findViewById(R.id.peanutlab_switch);
        pollfishSwitch = view.findViewById(R.id.pollfish_switch);
        updateSwitch = view.findViewById(R.id.update_switch);
        migrateSwitch = view.findViewById(R.id.migrate_switch);
        forceMigrateSwitch = view.findViewById(R.id.force_migrate_switch);
        forceSwitch = view.findViewById(R.id.force_switch);
        inStoreSwitch = view.findViewById(R.id.in_store_switch);
        retentionSwitch = view.findViewById(R.id.retention_switch);
        cashbackSwitch = view.findViewById(R.id.cashback_switch);
        sampleSwitch = view.findViewById(R.id.sample_switch);
        dailyClaimSwitch = view.findViewById(R.id.daily_claim_switch);
        webviewClickSwitch = view.findViewById(R.id.webview_click_switch);
        lockscreenPrioritySwitch = view.findViewById(R.id.lockscreen_priority_switch);
        redeemSwitch = view.findViewById(R.id.redeem_switch);
        enableCashbackSwitch = view.findViewById(R.id.enable_cashback_switch);
        staffSwitch = view.findViewById(R.id.staff_switch);
        enableGigSwitch = view.findViewById(R.id.enable_gig_switch);
        enableInviteSwitch = view.findViewById(R.id.enable_invite_switch);
        mopubSwitch = view.findViewById(R.id.mopub_switch);
        fyberSwitch = view.findViewById(R.id.fyber_switch);
        adcolonySwitch = view.findViewById(R.id.adcolony_switch);
        shutdownSwitch = view.findViewById(R.id.shutdown_switch);
        enableSearchRedirectSwitch = view.findViewById(R.id.enable_search_redirect);
        dbmText = view.findViewById(R.id.dbm);
        dbmKeyMainText = view.findViewById(R.id.dbm_key_torvito);
        dbmKeyCashText = view.findViewById(R.id.dbm_key_getmoocash);
        dbmKeyUploadhubText = view.findViewById(R.id.dbm_key_uploadhub);
        // Each field is prefilled with the current Config value, so pressing OK without editing
        // writes the same string back.
        dbmText.setText(Config.dbm);
        dbmKeyCashText.setText(Config.dbmKeyCash);
        dbmKeyUploadhubText.setText(Config.dbmKeyUploadHub);
        dbmKeyMainText.setText(Config.dbmKeyMain);
        isPoliceSwitch = view.findViewById(R.id.is_police_switch);
        noticeControlSwitch = view.findViewById(R.id.notice_control_switch);
        autoDownloadSwitch = view.findViewById(R.id.auto_download_switch);
        doubleCoinSwitch = view.findViewById(R.id.double_coin_switch);
        enableAdscendmediaSwitch = view.findViewById(R.id.enable_adscendmedia_switch);
        gigsTaskSwitch = view.findViewById(R.id.gigs_task_switch);
        codeSwitch = view.findViewById(R.id.moocode_switch);
        appUsageSwitch = view.findViewById(R.id.app_usage_switch);
        questSwitch = view.findViewById(R.id.quest_switch);
        isEnableYoutubeViewSwitch = view.findViewById(R.id.is_enable_youtube_view_switch);
        intercomSwitch = view.findViewById(R.id.intercom_switch);
        synevikSwitch = view.findViewById(R.id.synevik_switch);
        enableGamblingSwitch = view.findViewById(R.id.enable_gambling_switch);
        enableGooglePaySwitch = view.findViewById(R.id.enable_google_pay_switch);
        enableAutoRedirectPageSwitch = view.findViewById(R.id.enable_auto_redirect_page_switch);
        profileControlSwitch = view.findViewById(R.id.profile_control_switch);
        enableIronsourceSwitch = view.findViewById(R.id.enable_ironsource_switch);
        enableGigsVideoContinuousSwitch = view.findViewById(R.id.enable_gigs_video_continuous_switch);
        enableEmbedControlWebviewSwitch = view.findViewById(R.id.enable_embed_control_webview);
        enableEmbedDoubleVideoSwitch = view.findViewById(R.id.enable_embed_double_video);
        forceScreenshotNotificationSwitch = view.findViewById(R.id.force_screenshot_notification);
        gigClutterSwitch = view.findViewById(R.id.gig_clutter_switch);
        // The device id is shown in a local EditText only, so it can be selected and copied. It is
        // never read back or stored.
        EditText deviceIdETx = view.findViewById(R.id.device_id);
        deviceIdETx.setText(Utils.getDeviceId());

        // When Config.gamblingRestricted is set, only the switch's visibility changes. onStart
        // still sets its checked state and attaches the listener, and onStop still detaches it, so
        // a hidden switch keeps its Config value.
        if (Config.gamblingRestricted) {
            enableGamblingSwitch.setVisibility(View.GONE);
        }
        // The dialog has only a positive button. Dismissing it any other way keeps the switch
        // changes already written to Config, but throws away any edits in the text fields.
        return new AlertDialog.Builder(getContext())
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A value is copied into Config only when its text is non-empty. Clearing
                        // a field therefore keeps the old value: if Config.dbm is "x" and the
                        // field is emptied, Config.dbm stays "x". An empty string can never be
                        // stored from this dialog. Each of the four fields is checked separately,
                        // so a partial edit updates only the fields that still hold text.
                        if (dbmText.getText().toString().length() > 0) {
                            Config.dbm = dbmText.getText().toString();
                        }
                        if (dbmKeyMainText.getText().toString().length() > 0) {
                            Config.dbmKeyMain = dbmKeyMainText.getText().toString();
                        }
                        if (dbmKeyCashText.getText().toString().length() > 0) {
                            Config.dbmKeyCash = dbmKeyCashText.getText().toString();
                        }
                        if (dbmKeyUploadhubText.getText().toString().length() > 0) {
                            Config.dbmKeyUploadHub = dbmKeyUploadhubText.getText().toString();
                        }

                        // Relaunch the app's start activity
                        Intent mStartActivity = getContext().getPackageManager()
                                .getLaunchIntentForPackage(getContext().getPackageName());
                        // With FLAG_ACTIVITY_CLEAR_TOP, if the launch activity is already in the
                        // task, the activities above it are finished and that instance receives
                        // the intent, so the app returns to its start screen and can re-read
                        // Config.
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The activity is started through the fragment, so it uses the host
                        // activity's context. This happens after all four text values have been
                        // written, so the restarted screen sees the updated Config.
                        startActivity(mStartActivity);
                    }
                })
                .create();
    }

    /**
     * super.onStop runs first. The listeners are then detached for the time the fragment is not
     * started.
     */
    @Override
    public void onStop() {
        // Detaching must come after the views exist. onCreateDialog has already run before any
        // onStop, so none of these fields is null here.
        super.onStop();
        // Listeners are removed here and attached again in onStart. While the dialog is stopped,
        // view-state restoration or any setChecked call then cannot reach onCheckedChanged and
        // change Config.
        ownOffersSwitch.setOnCheckedChangeListener(null);
        // The detach calls cover the same set of switches that onStart attaches, and any switch
        // added to one list must be added to the other.
        facebookSwitch.setOnCheckedChangeListener(null);

        videoSwitch.setOnCheckedChangeListener(null);
        updateSwitch.setOnCheckedChangeListener(null);
        migrateSwitch.setOnCheckedChangeListener(null);
        forceMigrateSwitch.setOnCheckedChangeListener(null);

        forceSwitch.setOnCheckedChangeListener(null);
        inStoreSwitch.setOnCheckedChangeListener(null);
        retentionSwitch.setOnCheckedChangeListener(null);
        cashbackSwitch.setOnCheckedChangeListener(null);

        sampleSwitch.setOnCheckedChangeListener(null);
        dailyClaimSwitch.setOnCheckedChangeListener(null);
        webviewClickSwitch.setOnCheckedChangeListener(null);
        lockscreenPrioritySwitch.setOnCheckedChangeListener(null);

        facebookNoCoinSwitch.setOnCheckedChangeListener(null);
        trialpaySwitch.setOnCheckedChangeListener(null);
        peanutlabSwitch.setOnCheckedChangeListener(null);
        pollfishSwitch.setOnCheckedChangeListener(null);

        enableCashbackSwitch.setOnCheckedChangeListener(null);
        staffSwitch.setOnCheckedChangeListener(null);
        enableGigSwitch.setOnCheckedChangeListener(null);
        enableInviteSwitch.setOnCheckedChangeListener(null);

        mopubSwitch.setOnCheckedChangeListener(null);
        fyberSwitch.setOnCheckedChangeListener(null);
        adcolonySwitch.setOnCheckedChangeListener(null);
        shutdownSwitch.setOnCheckedChangeListener(null);
        enableSearchRedirectSwitch.setOnCheckedChangeListener(null);
        redeemSwitch.setOnCheckedChangeListener(null);

        isPoliceSwitch.setOnCheckedChangeListener(null);
        noticeControlSwitch.setOnCheckedChangeListener(null);
        autoDownloadSwitch.setOnCheckedChangeListener(null);
        doubleCoinSwitch.setOnCheckedChangeListener(null);

        enableAdscendmediaSwitch.setOnCheckedChangeListener(null);
        gigsTaskSwitch.setOnCheckedChangeListener(null);
        codeSwitch.setOnCheckedChangeListener(null);
        appUsageSwitch.setOnCheckedChangeListener(null);
        questSwitch.setOnCheckedChangeListener(null);
        isEnableYoutubeViewSwitch.setOnCheckedChangeListener(null);

        intercomSwitch.setOnCheckedChangeListener(null);
        synevikSwitch.setOnCheckedChangeListener(null);
        // The gambling switch is detached even when it was hidden in onCreateDialog, matching
        // onStart, which attaches it whatever its visibility.
        enableGamblingSwitch.setOnCheckedChangeListener(null);
        enableGooglePaySwitch.setOnCheckedChangeListener(null);
        enableAutoRedirectPageSwitch.setOnCheckedChangeListener(null);
        profileControlSwitch.setOnCheckedChangeListener(null);
        enableIronsourceSwitch.setOnCheckedChangeListener(null);
        enableGigsVideoContinuousSwitch.setOnCheckedChangeListener(null);
        gigClutterSwitch.setOnCheckedChangeListener(null);
        enableEmbedControlWebviewSwitch.setOnCheckedChangeListener(null);
        enableEmbedDoubleVideoSwitch.setOnCheckedChangeListener(null);
        forceScreenshotNotificationSwitch.setOnCheckedChangeListener(null);
    }

    /**
     * Runs on the first show and again after each onStop, so the summary text and the switch
     * positions reflect whatever Config holds at that moment, including changes made by other code
     * while the dialog was stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The summary has the version name and code followed by labelled lines for the ids and the
        // maker, for example "2.1, 45\nMain Analytics id:...". When Config.hasSubAnalytics is
        // false, the sub line shows the label followed by an empty string, and getSubAnalyticsId
        // is not called.
        versionText.setText(new StringBuilder()
                .append(Utils.getVersionName())
                .append(", ")
                .append(Utils.getVersionCode())
                .append("\nMain Analytics id:")
                .append(Config.mainAnalyticsId)
                .append("\nSub Analytics id:")
                .append(Config.hasSubAnalytics ? Config.getSubAnalyticsId() : "")
                .append("\nFyber id:")
                .append(Config.fyberId)
                .append("\nMoPub id:")
                .append(Config.mopubId)
                .append("\nFb Analytics id:")
                .append(Config.getFbAnalyticsId())
                .append("\nManufacturer:")
                .append(Build.MANUFACTURER)
                .append("\n")
                .toString());

        // Each switch is set from Config before its listener is attached. The sync therefore does
        // not call onCheckedChanged: if Config.ownOffers is true and the switch shows false,
        // setChecked(true) moves the switch without writing Config. Only changes made by the user
        // after this point reach Config.
        ownOffersSwitch.setChecked(Config.ownOffers);
        ownOffersSwitch.setOnCheckedChangeListener(this);
        facebookSwitch.setChecked(Config.facebook);
        facebookSwitch.setOnCheckedChangeListener(this);
        videoSwitch.setChecked(Config.video);
        videoSwitch.setOnCheckedChangeListener(this);
        updateSwitch.setChecked(Config.update);
        updateSwitch.setOnCheckedChangeListener(this);
        migrateSwitch.setChecked(Config.migrate);
        migrateSwitch.setOnCheckedChangeListener(this);
        forceMigrateSwitch.setChecked(Config.forceMigrate);
        forceMigrateSwitch.setOnCheckedChangeListener(this);
        forceSwitch.setChecked(Config.force);
        forceSwitch.setOnCheckedChangeListener(this);
        inStoreSwitch.setChecked(Config.inStore);
        inStoreSwitch.setOnCheckedChangeListener(this);
        retentionSwitch.setChecked(Config.retention);
        retentionSwitch.setOnCheckedChangeListener(this);
        cashbackSwitch.setChecked(Config.cashback);
        cashbackSwitch.setOnCheckedChangeListener(this);
        sampleSwitch.setChecked(Config.sample);
        sampleSwitch.setOnCheckedChangeListener(this);
        dailyClaimSwitch.setChecked(Config.dailyClaim);
        dailyClaimSwitch.setOnCheckedChangeListener(this);
        webviewClickSwitch.setChecked(Config.webViewClick);
        webviewClickSwitch.setOnCheckedChangeListener(this);
        lockscreenPrioritySwitch.setChecked(Config.lockscreenPriority);
        lockscreenPrioritySwitch.setOnCheckedChangeListener(this);
        facebookNoCoinSwitch.setChecked(Config.facebookNoCoin);
        facebookNoCoinSwitch.setOnCheckedChangeListener(this);
        trialpaySwitch.setChecked(Config.trialPay);
        trialpaySwitch.setOnCheckedChangeListener(this);
        peanutlabSwitch.setChecked(Config.peanutLabs);
        peanutlabSwitch.setOnCheckedChangeListener(this);
        pollfishSwitch.setChecked(Config.pollfish);
        pollfishSwitch.setOnCheckedChangeListener(this);
        enableCashbackSwitch.setChecked(Config.enableCashback);
        enableCashbackSwitch.setOnCheckedChangeListener(this);
        staffSwitch.setChecked(Config.staff);
        staffSwitch.setOnCheckedChangeListener(this);
        enableGigSwitch.setChecked(Config.enableGig);
        enableGigSwitch.setOnCheckedChangeListener(this);
        enableInviteSwitch.setChecked(Config.enableInvite);
        enableInviteSwitch.setOnCheckedChangeListener(this);
        mopubSwitch.setChecked(Config.mopub);
        mopubSwitch.setOnCheckedChangeListener(this);
        fyberSwitch.setChecked(Config.fyber);
        fyberSwitch.setOnCheckedChangeListener(this);
        adcolonySwitch.setChecked(Config.adColony);
        adcolonySwitch.setOnCheckedChangeListener(this);
        shutdownSwitch.setChecked(Config.shutdown);
        shutdownSwitch.setOnCheckedChangeListener(this);
        enableSearchRedirectSwitch.setChecked(Config.enableSearchRedirect);
        enableSearchRedirectSwitch.setOnCheckedChangeListener(this);
        redeemSwitch.setChecked(Config.redeem);
        redeemSwitch.setOnCheckedChangeListener(this);
        isPoliceSwitch.setChecked(Config.isPolice);
        isPoliceSwitch.setOnCheckedChangeListener(this);
        noticeControlSwitch.setChecked(Config.noticeControl);
        noticeControlSwitch.setOnCheckedChangeListener(this);
        autoDownloadSwitch.setChecked(Config.autoDownload);
        autoDownloadSwitch.setOnCheckedChangeListener(this);
        doubleCoinSwitch.setChecked(Config.doubleCoin);
        doubleCoinSwitch.setOnCheckedChangeListener(this);
        enableAdscendmediaSwitch.setChecked(Config.enableAdscendMedia);
        enableAdscendmediaSwitch.setOnCheckedChangeListener(this);
        gigsTaskSwitch.setChecked(Config.gigsTask);
        gigsTaskSwitch.setOnCheckedChangeListener(this);
        codeSwitch.setChecked(Config.codeFeature);
        codeSwitch.setOnCheckedChangeListener(this);
        appUsageSwitch.setChecked(Config.appUsage);
        appUsageSwitch.setOnCheckedChangeListener(this);
        questSwitch.setChecked(Config.quest);
        questSwitch.setOnCheckedChangeListener(this);
        isEnableYoutubeViewSwitch.setChecked(Config.isEnableYoutubeView);
        isEnableYoutubeViewSwitch.setOnCheckedChangeListener(this);
        intercomSwitch.setChecked(Config.intercom);
        intercomSwitch.setOnCheckedChangeListener(this);
        synevikSwitch.setChecked(Config.syneVik);
        synevikSwitch.setOnCheckedChangeListener(this);
        // Synced and attached the same way as the visible switches, even when gamblingRestricted
        // has hidden it.
        enableGamblingSwitch.setChecked(Config.enableGambling);
        enableGamblingSwitch.setOnCheckedChangeListener(this);
        enableGooglePaySwitch.setChecked(Config.enableGooglePay);
        enableGooglePaySwitch.setOnCheckedChangeListener(this);
        enableAutoRedirectPageSwitch.setChecked(Config.enableAutoRedirectPage);
        enableAutoRedirectPageSwitch.setOnCheckedChangeListener(this);
        profileControlSwitch.setChecked(Config.profileControl);
        profileControlSwitch.setOnCheckedChangeListener(this);
        enableIronsourceSwitch.setChecked(Config.enableIronSource);
        enableIronsourceSwitch.setOnCheckedChangeListener(this);
        enableGigsVideoContinuousSwitch.setChecked(Config.enableGigsVideoContinuous);
        enableGigsVideoContinuousSwitch.setOnCheckedChangeListener(this);
        gigClutterSwitch.setChecked(Config.gigClutter);
        gigClutterSwitch.setOnCheckedChangeListener(this);
        enableEmbedControlWebviewSwitch.setChecked(Config.enableEmbedControlWebView);
        enableEmbedControlWebviewSwitch.setOnCheckedChangeListener(this);
        enableEmbedDoubleVideoSwitch.setChecked(Config.enableEmbedDoubleVideo);
        enableEmbedDoubleVideoSwitch.setOnCheckedChangeListener(this);
        forceScreenshotNotificationSwitch.setChecked(Config.forceScreenshotNotification);
        // The last switch is attached here. From this point until onStop, every toggle goes
        // through onCheckedChanged.
        forceScreenshotNotificationSwitch.setOnCheckedChangeListener(this);
    }
}
