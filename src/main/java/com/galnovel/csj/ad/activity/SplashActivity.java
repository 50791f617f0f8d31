/*
 * Runs a full-screen splash screen that first asks for missing runtime permissions, optionally
 * shows a privacy dialog, and then fetches an ad configuration over HTTP. Replies come back as
 * Messages on the activity's Handler. handleMessage applies them to the static config fields and
 * then either loads a splash ad or calls jumpToNext to open the next screen. SplashAdLoadListener
 * shares reportedFlags, splashContainer and stopped through the static accessors and also calls
 * jumpToNext. Several paths can reach jumpToNext: ad errors, skips, timeouts, replies and
 * onResume. Its isFinishing guard lets only the first of them start the next activity.
 */
package com.galnovel.csj.ad.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.galnovel.csj.PermissionRequester;
import com.galnovel.csj.PermissionChecker;
import com.galnovel.csj.ConfigKeys;
import com.galnovel.csj.AdSdkHelper;
import com.galnovel.csj.HttpRequester;
import com.galnovel.csj.AppLauncher;
import com.galnovel.csj.DeviceInfo;
import com.galnovel.csj.ToastUtil;
import com.galnovel.csj.PrefsStore;
import com.galnovel.csj.SplashView;
import com.galnovel.csjsdk.Entity.SDK;
import com.galnovel2.config.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
    private static final String     TAG         = "SplashActivity";
    /**
     * Passed to adNative.loadSplashAd as the load timeout in milliseconds.
     */
    private static final int        AD_TIMEOUT_MS       = 3000;
    private              FrameLayout splashContainer;
    private              TTAdNative  adNative;
    /**
     * When true, the ad slot also requests an express view sized to the screen. Otherwise only the
     * 1080x1920 image size is set.
     */
    private boolean     useExpressSize   = false;
    /**
     * Set in onStop and never cleared. onResume and the listener's onAdTimeOver read it to decide
     * who leaves the splash.
     */
    private boolean     stopped;
    /**
     * Receives every HttpRequester reply, with msg.what set to one of the MSG_ codes below and
     * msg.obj holding the body.
     */
    private Handler     handler;
    /**
     * True only after startLoading has found both config.appkey and config.token non-empty.
     * handleMessage uses it to rerun the upload part of startLoading when the first call returned
     * early.
     */
    private boolean     configReady      = false;
    /**
     * Index 0 is set once SPLASH_LOADED is tracked and index 1 once SPLASH_CLICKED is tracked,
     * both in SplashAdLoadListener.
     */
    private boolean[]   reportedFlags    = {false, false}; // 记录是否上传过广告已展示和广告被点击统计
    /**
     * Reset before each timed stage. The Log.v lines print the milliseconds elapsed since the last
     * reset.
     */
    private long        startTimeMillis  = System.currentTimeMillis();
    /**
     * 请求权限返回的权限状态
     * int数组类型，成功为0，失败为-1
     */
    public static final int             PERMISSION_DENIED   = -1;
    /**
     * The what codes handed to HttpRequester so handleMessage can tell the replies apart.
     * handleMessage also treats -1 as a signal to move on.
     */
    private static final int MSG_CONFIG_LOADED  = 1;
    private static final int MSG_SWITCH_CHECKED = 2;
    private static final int MSG_FIRST_OPEN_SAVED = 3;

    public SplashActivity() {
        super();
        // The Handler is built with handleMessage as its callback and the Looper of the
        // constructing thread, so replies are handled on that thread.
        handler = new Handler(this::handleMessage);
    }

    /**
     * These static accessors let the listener classes in this package reach private state. The
     * returned array is the live field, so writes through it are seen here.
     */
    public static boolean[] getReportedFlags(SplashActivity activity) {
        return activity.reportedFlags;
    }

    public static FrameLayout getSplashContainer(SplashActivity activity) {
        return activity.splashContainer;
    }

    public static void callJumpToNext(SplashActivity activity) {
        activity.jumpToNext();
    }

    /**
     * Passing true also issues the config GET before the upload steps run.
     */
    public static void loadConfigFrom(SplashActivity activity, boolean isPreData) {
        activity.startLoading(isPreData);
    }

    public static boolean isStopped(SplashActivity activity) {
        return activity.stopped;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashContainer = new SplashView(this);
        // requestWindowFeature must come before setContentView, or Android rejects the call.
        // AppLauncher and config are initialised before the permission flow because every later
        // step reads config fields.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(splashContainer);
        AppLauncher.init(this);
        config.init();
        requestNeededPermissions();
    }

    /**
     * 请求手机权限
     */
    private void requestNeededPermissions() {
        // Below API 23, permissions are granted at install time, so the flow goes straight on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showPrivacyOrLoad();
            return;
        }
        // Only permissions not yet granted are collected, for example READ_PHONE_STATE alone if
        // the other three are held.
        List<String> requestPermissionList = new ArrayList<>();
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            requestPermissionList.add(Manifest.permission.READ_PHONE_STATE);
        if (PermissionChecker.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            requestPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (PermissionChecker.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            requestPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
            requestPermissionList.add(Manifest.permission.ACCESS_NETWORK_STATE);
        // With nothing missing there is no prompt. Otherwise the request goes out with code 1 and
        // the flow resumes in onRequestPermissionsResult.
        if (requestPermissionList.size() < 1) {
            showPrivacyOrLoad();
            return;
        }
        // 请求权限
        PermissionRequester.requestPermissions(this, requestPermissionList.toArray(new String[0]), 1);
    }

    /**
     * requestCode is not checked. The loop stops at the first denied entry, so grantResults {0,
     * -1, -1} shows the toast once, at index 1. Every branch ends in showPrivacyOrLoad, so loading
     * continues whatever the user chose.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PERMISSION_DENIED) {
                Toast.makeText(this, "部分权限未开启\n可能部分功能暂时无法工作。", Toast.LENGTH_SHORT).show();
                // 禁止后，不再提示，防止烦人
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        !shouldShowRequestPermissionRationale(permissions[i])) {
                    // When the rationale is not to be shown, the app's settings page opens.
                    // Loading still proceeds underneath it, and the resulting onStop makes the
                    // later onResume jump on.
                    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    this.startActivity(intent);
                    showPrivacyOrLoad();
                    return;
                }
                // Only one toast is shown, and control falls through to showPrivacyOrLoad.
                break;
            }
        }
        showPrivacyOrLoad();
    }

    /**
     * 显示隐私协议弹窗，或直接开始加载资源
     */
    private void showPrivacyOrLoad() {
        // The dialog is shown until the user answers it, either way; its listeners clear the flag.
        boolean showPop = (boolean) PrefsStore.get("showPop", true);
        // The dialog appears only when config.ispopup is "y" and showPop is still true. Otherwise
        // loading starts at once with the config fetch.
        if (config.ispopup.equals("y") && showPop){
            showPrivacyDialog();
        } else
            startLoading(true);
    }

    public void showPrivacyDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("\t\t\t\t\t\t\t\t\t\t\t\t用户隐私保护");
        String message = "\t\t感谢您对（" + config.appname + "）的信任，我们将按法律法规要求，" +
                "采取严格的安全保护措施，保护您的个人隐私信息。在此，我们郑重的提醒您:\n" +
                "\t\t1.在您使用我方提供的服务时，建议您详细阅读本《用户隐私政策》，详细了解我方收集、存储、使用、" +
                "披露和保护您的个人信息的举措，进而帮助您更好地保护您的隐私。\n" +
                "\t\t2.根据相关法律法规要求，网络产品、服务具有收集用户信息功能的，其提供者应当向用户明示" +
                "并取得同意。我方特通过本隐私权政策明确向您告知，并请您知晓我方如何使用用户的必要信息，" +
                "进而为您提供更好的服务。\n" +
                "\t\t3.在使用我方各项产品或服务前，请您务必仔细阅读并透彻理解改用户隐私政策，如果您不同意本隐私政策的任何提供的任一服务时，即表示" +
                "您已同意我们按照本隐私权政策来合法收集、使用和保护您的个人信息。" +
                "如对本政策内容有任何疑问、意见或建议，您可以及时通过客服邮箱:  " + "service@example.com" +
                "与" + "  我们取得联系。\n" +
                "\t\t4.用户反馈邮箱为："+"feedback@example.com"+
                "有什么问题可以及时反馈，我们会第一时间给您答复\n" +
                "\t\t5.本公司获取的个人所有信息，除了以上提及的收集/使用目的或法律规定的使用目的以外，不会用于其它用途。" +
                "依据相关法规，如无正当的理由继续保存个人信息，或者个人信息收集使用目的已经达成，本公司会即时删除相关个人信息。" +
                "用户如要求删除个人信息，且相关法规规定不要求保存此类个人信息时，自接收到用户删除要求后，本公司会及时删除所有个人信息。\n" +
                "本公司不收集超出个人信息必须范围的个人敏感信息，例如财产、健康，生活隐私等个人敏感信息。\n" +
                "如确有正当业务需要，应经用户同意后进行最小化的收集和存储。\n" +
                "\t\t用户享有对个人信息的访问、更正、删除个人信息、注销账户等权利。\n" +
                "\t\t本公司收集的个人信息不会用于直接商业营销。\n" +
                "\t\t本公司与用户签订的合同存续期间。\n" +
                "\t\t从个人信息收集日开始一直到业务关系终止为止。";
        dialog.setMessage(message);
        // Both buttons hand control to startLoading(true) through their listeners.
        dialog.setPositiveButton("确定", new PrivacyAgreeListener(this));
        dialog.setNegativeButton("取消", new PrivacyDisagreeListener(this));
        dialog.show();
    }

    /**
     * 开始加载资源
     */
    private void startLoading(boolean isPreData) {
        // The timer restarts here, so the config-fetch log measures from this call.
        startTimeMillis = System.currentTimeMillis();
        // The GET reply arrives later as MSG_CONFIG_LOADED. The rest of the method runs right away
        // without waiting for it.
        if(isPreData) {
            // 获取广告配置
            HttpRequester.get(ConfigKeys.CONFIG_URL, handler, MSG_CONFIG_LOADED);
        }
        // 如果之前未获取广告配置
        if(TextUtils.isEmpty(config.appkey) || TextUtils.isEmpty(config.token))
            return;
        // Reaching this line means appkey and token are both present. If either was empty, the
        // method returned early, and handleMessage calls startLoading(false) after applying the
        // config reply.
        configReady = true;
        // 第一次打开应用，上传硬件信息
        if((boolean) PrefsStore.get("isFirstOpen", true)) {
            // isFirstOpen is cleared only when a MSG_FIRST_OPEN_SAVED reply with a JSON body
            // arrives. An upload that gets no such reply is repeated on the next launch.
            JSONObject uploadInfo = new JSONObject();
            try {
                // If put fails, the stack trace is printed and an empty object is posted.
                uploadInfo.put(ConfigKeys.DEVICE_INFO, DeviceInfo.collect());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpRequester.post(ConfigKeys.FIRST_OPEN_URL, uploadInfo, handler, MSG_FIRST_OPEN_SAVED);
        }
        // The launch request is queued and HttpRequester started on every call that gets past the
        // key check.
        HttpRequester.send(ConfigKeys.LAUNCH_URL);
        HttpRequester.start();
    }

    /**
     * msg.obj is parsed as a JSON string before the switch, so a null or unparsable body leads to
     * jumpToNext for every message code. Returning false lets the Handler's own handleMessage also
     * run.
     */
    private boolean handleMessage(Message msg){
        JSONObject resp = null;
        try {
            if (msg.obj != null)
                resp = new JSONObject((String) msg.obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resp == null) {
            jumpToNext();
            return false;
        }
        JSONObject dataObj = resp.optJSONObject(ConfigKeys.DATA);
        switch (msg.what){
            // A what of -1 leaves the splash without reading the body.
            case -1 :
                jumpToNext();
                break;
            case MSG_CONFIG_LOADED :
                Log.v(TAG, "网络获取广告配置耗时：" + (System.currentTimeMillis() - startTimeMillis));
                if(dataObj == null) {
                    jumpToNext();
                    return false;
                }
                // optString yields an empty string when the token is absent. That value is stored
                // both in config and in PrefsStore.
                config.token = dataObj.optString(ConfigKeys.TOKEN);
                PrefsStore.put("token", config.token);
                try {
                    // An absent COOPEN_OFF counts as false, so coopen becomes true. getJSONArray
                    // throws when TABLE_ADJUST is missing, which skips only the array copy.
                    // Entries that optBoolean cannot read become false, so [true, "x"] yields
                    // {true, false}.
                    SDK.coopen = !dataObj.optBoolean(ConfigKeys.COOPEN_OFF);
                    JSONArray tableAdjust = dataObj.getJSONArray(ConfigKeys.TABLE_ADJUST);
                    config.tableAdjust = new boolean[tableAdjust.length()];
                    for (int i = 0; i < tableAdjust.length(); i++) {
                        config.tableAdjust[i] = tableAdjust.optBoolean(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONObject switches = dataObj.optJSONObject(ConfigKeys.SWITCHES);
                JSONObject adinfo = dataObj.optJSONObject(ConfigKeys.AD_INFO);
                // Without ad info the SDK is never initialised, and the splash is left.
                if(adinfo == null) {
                    jumpToNext();
                    return false;
                }
                startTimeMillis = System.currentTimeMillis();
                // The SDK must be initialised before createAdNative. adNative must exist before
                // any loadSplashAd call.
                AdSdkHelper.init(this, adinfo);
                adNative = AdSdkHelper.get().createAdNative(this);
                Log.v(TAG, "初始化广告耗时:" + (System.currentTimeMillis() - startTimeMillis));

                // When switches is absent, the six config values keep their previous contents and
                // nothing is persisted or refreshed.
                if(switches != null) {
                    config.adsInterval = switches.optInt(ConfigKeys.ADS_INTERVAL);
                    config.adsPoptime = switches.optInt(ConfigKeys.ADS_POPTIME);
                    config.rateTolerance = switches.optInt(ConfigKeys.RATE_TOLERANCE);
                    config.tablescrTimes = switches.optInt(ConfigKeys.TABLESCR_TIMES);
                    config.spreaddlRate = switches.optInt(ConfigKeys.SPREADDL_RATE);
                    config.tablescrdlRate = switches.optInt(ConfigKeys.TABLESCRDL_RATE);
                    // A coin flip moves both download rates up or down by rateTolerance together.
                    // Rates of exactly 0 or 100 are left unchanged. For example, spreaddlRate 60
                    // with tolerance 5 becomes 65 or 55, while 100 stays 100.
                    Random random = new Random();
                    if (random.nextBoolean()) {
                        if(config.spreaddlRate != 100 && config.spreaddlRate != 0)
                            config.spreaddlRate += config.rateTolerance;
                        if(config.tablescrdlRate != 100 && config.tablescrdlRate != 0)
                            config.tablescrdlRate += config.rateTolerance;
                    } else {
                        if(config.spreaddlRate != 100 && config.spreaddlRate != 0)
                            config.spreaddlRate -= config.rateTolerance;
                        if(config.tablescrdlRate != 100 && config.tablescrdlRate != 0)
                            config.tablescrdlRate -= config.rateTolerance;
                    }
                    // The shifted rates are saved before AppLauncher.refresh, so a refresh that
                    // reads PrefsStore sees the new values.
                    PrefsStore.put("spreaddlRate", config.spreaddlRate);
                    PrefsStore.put("tablescrdlRate", config.tablescrdlRate);

                    AppLauncher.refresh();
                }
                
                // This reruns only the upload and launch part of startLoading, now that
                // config.token has been set. The config GET is not repeated.
                if(!configReady)
                    startLoading(false);

                startTimeMillis = System.currentTimeMillis();
                // An absent splash section counts as the splash ad turned off.
                JSONObject splashConfig = dataObj.optJSONObject(ConfigKeys.SPLASH_CONFIG);
                // The flag is stored in config so other readers see whether the splash ad was
                // enabled.
                config.isOpenAd = splashConfig != null && splashConfig.optBoolean(ConfigKeys.IS_OPEN);
                if (config.isOpenAd){
                    loadSplashAd();
                } else {
                    jumpToNext();
                }
                break;
            // This branch calls loadSplashAd, which relies on adNative, so it requires an earlier
            // MSG_CONFIG_LOADED reply to have created it.
            case MSG_SWITCH_CHECKED :
                if(dataObj == null) {
                    jumpToNext();
                    return false;
                }
                config.isOpenAd = dataObj.optBoolean(ConfigKeys.IS_OPEN_AD);
                Log.v(TAG, "网络检测广告开关耗时："+ (System.currentTimeMillis() - startTimeMillis));
                if(config.isOpenAd) {
                    loadSplashAd();
                } else {
                    jumpToNext();
                }
                break;
            case MSG_FIRST_OPEN_SAVED :
                // Only this reply clears the first-open flag.
                PrefsStore.put("isFirstOpen", false);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    protected void onResume() {
        // On the first onResume, stopped is false and the splash shows normally. After any onStop,
        // such as the settings page or backgrounding, returning goes straight to the next screen.
        if(stopped) {
            jumpToNext(); // 如果从后台返回重新进入这个页面，需要直接立即进入主界面。
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        Log.v(TAG, "onStop");
        // 用stopped变量来标记，如果确实已经stop，那就直接跳转到主界面，否则正常显示
    }

    private void loadSplashAd(){
        //创建开屏广告请求参数AdSlot

        startTimeMillis = System.currentTimeMillis();
        AdSlot adSlot;
        // useExpressSize chooses whether the slot also carries a screen-sized express view size.
        // Both variants share the code id, deep-link support and the 1080x1920 image size.
        if(useExpressSize) {
            float expressWidth = DeviceInfo.getScreenWidth(this);
            float expressHeight = DeviceInfo.getScreenHeight(this);
            adSlot = new AdSlot.Builder()
                    .setCodeId(AdSdkHelper.SPLASH_CODE_ID)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(1080, 1920)
                    .setExpressViewAcceptedSize(expressWidth, expressHeight)
                    .build();
        }
        else {
            adSlot = new AdSlot.Builder()
                    .setCodeId(AdSdkHelper.SPLASH_CODE_ID)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(1080, 1920)
                    .build();
        }

        //加载开屏广告
        adNative.loadSplashAd(adSlot, new SplashAdLoadListener(this), AD_TIMEOUT_MS);
        // The ad arrives later through SplashAdLoadListener, so this log covers only issuing the
        // request.
        Log.v(TAG, "广告展示耗时：" + (System.currentTimeMillis() - startTimeMillis));
    }

    /**
     * A config.pkg that cannot be loaded as a class falls back to MainActivity. Views are cleared
     * before finish so the ad view is released. Once the splash has left, later replies and ad
     * callbacks start nothing more.
     */
    private void jumpToNext() {
        // After finish(), isFinishing returns true. Later calls from replies, ad callbacks or
        // onResume then start nothing.
        if (isFinishing())
            return;

        Intent intent = null;
        try {
            intent = new Intent(this, Class.forName(config.pkg));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if(intent != null) {
            startActivity(intent);
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        if(splashContainer != null)
            splashContainer.removeAllViews();
        finish();
    }

    private void showToast(String msg) {
        ToastUtil.show(this, msg);
    }
}
