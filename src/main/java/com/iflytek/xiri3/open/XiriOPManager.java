/*
 * Keeps one process-wide link to a remote open-platform service and hands out feature managers
 * that talk through it. init or init2 stores the app id and callback and registers a foreground
 * listener and a start-broadcast receiver. It then connects in one of two ways: by binding the
 * service by action, or, in provider mode, by querying a content provider for a binder on the
 * worker thread. Once connected, action 1001 is sent as an auth request, and only an auth push
 * with status 1 sets mAuthPass, which every other send requires. Pushes are parsed on the worker
 * thread and dispatched on the main thread to the manager registered for their type. Status
 * changes reach the caller's callback on the main thread, and the link is dropped when the app
 * goes to background and rebuilt when it returns.
 */
package com.iflytek.xiri3.open;

import a.a.a.IOPCallback;
import a.a.a.IOpenPlatform;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.iflytek.xiri3.open.a.FeatureManager;
import com.iflytek.xiri3.open.a.IOpenAgent;
import com.iflytek.xiri3.open.b.BaseResult;
import com.iflytek.xiri3.open.b.IResult;
import com.iflytek.xiri3.open.b.MsgHelper;
import com.iflytek.xiri3.open.callback.XiriOpCallback;
import com.iflytek.xiri3.open.features.env.EnvManager;
import com.iflytek.xiri3.open.features.env.IEnv;
import com.iflytek.xiri3.open.features.evaluation.EvaluationManager;
import com.iflytek.xiri3.open.features.evaluation.IEvaluation;
import com.iflytek.xiri3.open.features.input.IInput;
import com.iflytek.xiri3.open.features.input.InputManager;
import com.iflytek.xiri3.open.features.semantic.ISemantic;
import com.iflytek.xiri3.open.features.semantic.SemanticManager;
import com.iflytek.xiri3.open.features.text.IText;
import com.iflytek.xiri3.open.features.text.TextManager;
import com.iflytek.xiri3.open.features.tts.ITts;
import com.iflytek.xiri3.open.features.tts.TtsManager;
import com.iflytek.xiri3.open.features.ui.FeedbackManager;
import com.iflytek.xiri3.open.features.ui.IFeedback;
import com.iflytek.xiri3.open.features.ui.IUiEvent;
import com.iflytek.xiri3.open.features.ui.UiEventManager;
import com.iflytek.xiri3.open.utils.ForegroundTracker;
import com.iflytek.xiri3.open.utils.LogX;
import com.iflytek.xiri3.open.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 管理者
 * <p>
 * 公开的API是{@link IOpManager}，使用的时候，不要直接使用此类
 * <p>
 * function：
 * 1、管理与服务的连接，连接使用AIDL接口{@link IOpenPlatform}，
 * 可以通过绑定服务{@link #bindService()}，或者通过Provider获取binder{@link #bindAIDL()}
 * <p>
 * 2、{@link #unInit()}时断开连接，释放各个功能管理器，清除回调
 */

public class XiriOPManager implements IOpManager {
    /***
     * log的tag
     */
    private static final String LOG_TAG = "Mgr";

    /**
     * 服务的action
     */
    private static final String SERVICE_ACTION = "com.iflytek.xiri.openplatform";

    /**
     * 接收启动广播的action
     */
    private static final String RECEIVER_ACTION = "com.iflytek.xiri.openplatform.START";

    /**
     * 是否注册action receiver
     */
    private static final boolean REG_RECEIVER = true;

    /**
     * 消息msg.what
     */
    private static final int MSG_RESET_BINDING = 0x02;

    /**
     * msg.what
     */
    private static final int MSG_FRONT_UPDATE = 0x03;

    /**
     * msg.what
     */
    private static final int MSG_TRY_AUTH = 0x04;

    /**
     * 服务的实例
     */
    private IOpenPlatform mIOpenPlatform;

    /***
     * binder，死亡回调接收器
     */
    private BinderDeathRecipient mDeathRecipient;

    /***
     * Provider方式下传给服务的binder，用于接收服务的回调
     */
    private AidlBinder mBinder;

    /**
     * 绑定服务时候，是否正在绑定中
     */
    private AtomicBoolean mBinding = new AtomicBoolean(false);

    /**
     * Service Connection 实例
     */
    private ServiceConnection mConnection;

    /**
     * 是否已经初始化
     */
    private AtomicBoolean mInit = new AtomicBoolean(false);

    /**
     * App唯一ID
     */
    private String mAppId;

    /**
     * 回调
     */
    private XiriOpCallback mOpCallback;

    /**
     * 单例
     */
    private static XiriOPManager instance;

    /**
     * Non-null only while the start receiver is registered; checkReceiver uses this to make
     * register and unregister idempotent.
     */
    private StartReceiver mReceiver;

    /**
     * Linked to the binder only on the provider path in bindAIDL; the service-binding path learns
     * of loss through onServiceDisconnected instead.
     */
    private class BinderDeathRecipient implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            LogX.e(LOG_TAG, "binderDied");
            if (mIOpenPlatform != null) {
                // Unlinking the dead proxy keeps this recipient from being held by a binder that
                // will never be used again.
                mIOpenPlatform.asBinder().unlinkToDeath(mDeathRecipient, 0);
            }
            mIOpenPlatform = null;
            mAuthPass = false;
            // Status 0 is the same value reported by unbindService, unbindAIDL and
            // onServiceDisconnected whenever a held connection is dropped.
            notifyOutCallback(0);
        }
    }

    /**
     * 是否检测Activity的生命周期
     */
    private final boolean mCheckActivity = true;

    /**
     * 是否使用Provider方式连接
     */
    private boolean mUseProvider = false;

    /**
     * Private so that only getInstance builds it; the main-looper handler serialises binding-state
     * resets, foreground changes and auth retries, while the worker looper takes provider calls
     * and push parsing.
     */
    private XiriOPManager() {
        mMgrList = new SparseArray<FeatureManager>(10);

        mMsgHelper = new MsgHelper();
        //处理绑定异步
        mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                //重置绑定中的状态
                if (msg.what == MSG_RESET_BINDING) {
                    // Posted 1000 ms after bindService finds a bind already in flight, so a bind
                    // that never calls back cannot block later attempts forever.
                    mBinding.set(false);
                } else if (msg.what == MSG_FRONT_UPDATE) {
                    //前后台切换：前台时连接，后台时断开
                    boolean status = (Boolean) msg.obj;
                    // The value is true from onForeground (after a 500 ms delay) and false from
                    // onBackground (immediately).
                    if (status) {
                        // Reconnects only when no proxy is held and no bind is in flight;
                        // otherwise a foreground flip could start a second bind.
                        if (mIOpenPlatform == null && !mBinding.get()) {
                            doConnect();
                        }
                    } else {
                        if (mIOpenPlatform != null) {
                            doDisconnect();
                        }
                    }
                } else if (msg.what == MSG_TRY_AUTH) {
                    //重新认证一下
                    if (mIOpenPlatform != null) {
                        // Action 1001 takes the auth branch of sendMessage2Xiri; on the provider
                        // path that bundle also carries mBinder so the service has a channel to
                        // push back through.
                        Bundle ret = sendMessage2Xiri(1001, null);
                        if (ret != null) {
                            final IResult baseResult = new BaseResult(ret);
                            if (baseResult.isLegal()) {
                                // The "_api" value defaults to 0 when absent, and checkApiLevel
                                // compares against whatever is stored here.
                                mApiLevel = ret.getInt("_api", 0);
                                LogX.d(LOG_TAG, "apiLevel = " + mApiLevel);
                            } else {
                                LogX.e(LOG_TAG, "return illegal");
                                // A reply to auth that BaseResult rejects drops the connection; a
                                // null reply leaves things as they are, and a thrown call is
                                // retried inside sendMessage2Xiri.
                                doDisconnect();
                            }
                        }
                    }
                }
                // Returning false lets Handler.handleMessage run as well; the anonymous Handler
                // does not override it, so nothing more happens.
                return false;
            }
        });

        //异步处理push数据
        HandlerThread workThread = new HandlerThread("OpenXiriSDk");
        // The worker thread keeps the provider query and delete and push parsing off the main
        // thread; mWorkHandler is bound to its looper.
        workThread.start();
        mWorkHandler = new Handler(workThread.getLooper());
    }

    /**
     * The first call builds the instance, including its worker thread; every later call returns
     * that same object.
     */
    public static IOpManager getInstance() {
        if (instance == null) {
            instance = new XiriOPManager();
        }
        return instance;
    }

    /***
     * 与service的连接
     */
    private ServiceConnection getServiceConn() {
        // Cached so that unbindService passes the very ServiceConnection given to bindService,
        // which Context.unbindService needs in order to match the binding.
        if (mConnection == null) {
            mConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    LogX.d(LOG_TAG, "onServiceConnected :" + name);
                    if (binder != null) {
                        mIOpenPlatform = IOpenPlatform.Stub.asInterface(binder);
                        // Status 200 or 201 reports whether a proxy was obtained; the binding flag
                        // is cleared and auth is queued in both cases, and the MSG_TRY_AUTH branch
                        // does nothing when mIOpenPlatform is null.
                        if (mIOpenPlatform != null) {
                            //联通
                            notifyOutCallback(200);
                        } else {
                            //联通异常
                            notifyOutCallback(201);
                        }
                    }

                    //绑定结束
                    mBinding.set(false);

                    //认证
                    mHandler.sendEmptyMessage(MSG_TRY_AUTH);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    LogX.d(LOG_TAG, "onServiceDisconnected:" + name);

                    //绑定结束
                    mBinding.set(false);

                    // Called while mIOpenPlatform is still set, because unbindService returns
                    // early when it is null; it then clears the proxy and posts status 0 itself.
                    // The block below therefore runs only when unbindService bailed out because
                    // Utils.getApp() was null.
                    unbindService();

                    if (mIOpenPlatform != null) {
                        mIOpenPlatform = null;
                        mAuthPass = false;
                        notifyOutCallback(0);
                    }
                }
            };
        }
        return mConnection;
    }

    /**
     * 使用的api
     */
    private int mApiLevel;

    /***
     * 初始化
     */
    private boolean doInit() {
        // A null or empty app id stops init from connecting; init then posts status 100 but leaves
        // mInit set.
        if (TextUtils.isEmpty(mAppId)) {
            LogX.e(LOG_TAG, "AppId is empty,please check init!");
            return false;
        }
        // MsgHelper holds the app id and package name, which go into the bind intent's extras and
        // into every message bundle.
        mMsgHelper.setAppId(mAppId);
        mMsgHelper.setPkg(Utils.getApp().getPackageName());
        //观察前后台
        if (mCheckActivity) {
            Utils.ForegroundListener listener = new Utils.ForegroundListener() {
                @Override
                public void onForeground() {
                    LogX.d(LOG_TAG, "onForeground");
                    // Dropping the pending update means only the latest state is applied; for
                    // example, background then foreground within 500 ms leaves a single connect
                    // after the delay.
                    mHandler.removeMessages(MSG_FRONT_UPDATE);
                    Message msg = mHandler.obtainMessage(MSG_FRONT_UPDATE, true);
                    // Connection on foreground is delayed by 500 ms, while disconnection on
                    // background (below) is sent at once.
                    mHandler.sendMessageDelayed(msg, 500L);
                }

                @Override
                public void onBackground() {
                    LogX.d(LOG_TAG, "onBackground");
                    mHandler.removeMessages(MSG_FRONT_UPDATE);
                    Message msg = mHandler.obtainMessage(MSG_FRONT_UPDATE, false);
                    mHandler.sendMessage(msg);
                }
            };
            // Keyed by this class; unInit removes it with the same key.
            ForegroundTracker.addListener(XiriOPManager.class, listener);
        }

        LogX.d(LOG_TAG, "XiriOPManager doInit,"
                + mMsgHelper + ", checkLife=" + mCheckActivity);

        return true;
    }

    /**
     * 注册或注销启动广播接收器
     */
    private void checkReceiver(Context context, boolean bind) {
        // Does nothing for a null context, so unInit with no application leaves mReceiver as it
        // is.
        if (context == null) {
            return;
        }

        if (bind) {
            // Registers at most once; a second call with bind true is a no-op while mReceiver is
            // set.
            if (mReceiver == null) {
                mReceiver = new StartReceiver();
                IntentFilter filter = new IntentFilter(RECEIVER_ACTION);
                try {
                    // A registration failure is swallowed, and mReceiver stays set anyway, so no
                    // retry happens until it is unregistered.
                    context.registerReceiver(mReceiver, filter);
                } catch (Exception e) {

                }
            }
        } else {
            if (mReceiver != null) {
                try {
                    context.unregisterReceiver(mReceiver);
                } catch (Exception e) {

                }
                // Cleared even if unregistering threw, so the next bind call registers a fresh
                // receiver.
                mReceiver = null;
            }
        }
    }

    /**
     * On the start broadcast, connects only if the app is currently in the foreground, and hands
     * the work to the main handler so it runs in order with the foreground messages.
     */
    private class StartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogX.d(LOG_TAG, "[onReceive] " + intent);

            if (!ForegroundTracker.isForeground()) {
                LogX.d(LOG_TAG, "[onReceive] app not foreground");
                return;
            }

            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // isConnect only checks whether a proxy is held; doConnect itself does
                        // nothing unless init has run.
                        if (!isConnect()) {
                            doConnect();
                        }
                    }
                });
            }
        }
    }

    /**
     * 启动连接服务
     */
    private void bindService() {
        // Runs on the caller's thread and is skipped when no application has been set through
        // Utils.init.
        if (Utils.getApp() == null) {
            return;
        }

        if (mIOpenPlatform != null) {
            LogX.d(LOG_TAG, "ignore bindService! done");
            return;
        }

        // compareAndSet lets only one bind be in flight. The flag is cleared by
        // onServiceConnected, onServiceDisconnected, a bind exception or MSG_RESET_BINDING.
        if (mBinding.compareAndSet(false, true)) {
            try {
                final Intent intent = new Intent(SERVICE_ACTION);
                // Setting the package makes the intent explicit, which Context.bindService
                // requires on Android 5.0 and later.
                intent.setPackage("com.iflytek.xiri");
                // The extras carry the MsgHelper header, so the service sees the app id and
                // package at bind time.
                intent.putExtras(mMsgHelper.getBundle());

                Utils.getApp().bindService(intent, getServiceConn(),
                        Context.BIND_AUTO_CREATE);
                LogX.d(LOG_TAG, "call bindService");
            } catch (Exception e) {
                LogX.e(LOG_TAG, "call bindService exception:" + e.getMessage());
                // Reset so that a failed bind call does not leave the flag stuck at true.
                mBinding.set(false);
            }
        } else {
            LogX.w(LOG_TAG, "ignore bindService! waiting 1s");
            // Removing first keeps a single pending reset, so repeated rejected attempts push the
            // reset 1000 ms past the latest one.
            mHandler.removeMessages(MSG_RESET_BINDING);
            mHandler.sendEmptyMessageDelayed(MSG_RESET_BINDING, 1000L);
        }
    }

    /**
     * 解除服务绑定
     */
    private void unbindService() {
        // A no-op when not connected, so unbindService is never called for a connection this
        // object does not hold.
        if (mIOpenPlatform == null) {
            LogX.d(LOG_TAG, "ignore unbindService");
            return;
        }

        if (Utils.getApp() == null) {
            return;
        }

        LogX.d(LOG_TAG, "call unbindService");
        try {
            Utils.getApp().unbindService(getServiceConn());
        } catch (Exception e) {
            LogX.e(LOG_TAG, "Service not registered!");
        }
        // The status is posted before the proxy is cleared, but the callback itself runs later on
        // the main thread.
        notifyOutCallback(0);
        mIOpenPlatform = null;
        mAuthPass = false;
    }

    /**
     * 通过Provider获取binder并绑定
     */
    private void bindAIDL() {
        // Runs on the worker thread through doConnect and returns at once if a proxy is already
        // held.
        if (mIOpenPlatform != null) {
            LogX.d(LOG_TAG, "ignore bind");
            return;
        }

        if (Utils.getApp() == null) {
            return;
        }

        // Builds a content URI on the fixed authority with query parameters pkg and action=binder;
        // unbindAIDL builds the same URI for its delete.
        final Uri uri = new Uri.Builder()
                .authority("com.iflytek.xiri.open.binder")
                .scheme(ContentResolver.SCHEME_CONTENT)
                .appendQueryParameter("pkg", Utils.getApp().getPackageName())
                .appendQueryParameter("action", "binder")
                .build();

        LogX.d(LOG_TAG, "query uri=" + uri.toString());

        Cursor cursor = Utils.getApp().getContentResolver()
                .query(uri, new String[]{}, null, null, null);
        try {
            if (cursor == null) {
                LogX.e(LOG_TAG, "query failed");
                return;
            }

            Bundle bundle = cursor.getExtras();
            if (bundle == null) {
                LogX.e(LOG_TAG, "query, bundle null");
                return;
            }

            IBinder aidl = null;
            // Bundle.getBinder exists only from API 18, so older devices fall through to the
            // Parcelable form below.
            if (Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                aidl = bundle.getBinder("binder");
            }

            if (aidl == null) {
                // The fallback writes the parcelable into a fresh Parcel, rewinds it and reads a
                // strong binder from the start. This expects the parcelable's first written value
                // to be that binder.
                final Parcelable aidlP = bundle.getParcelable("binder");
                if (aidlP == null) {
                    LogX.e(LOG_TAG, "query, aidl null");
                } else {
                    final Parcel parcel = Parcel.obtain();
                    aidlP.writeToParcel(parcel, 0);
                    parcel.setDataPosition(0);
                    aidl = parcel.readStrongBinder();
                    parcel.recycle();
                }
            }

            if (aidl == null) {
                LogX.e(LOG_TAG, "query, end error!");
                return;
            }

            // One recipient is created lazily and reused across reconnections.
            if (mDeathRecipient == null) {
                mDeathRecipient = new BinderDeathRecipient();
            }

            //设置死亡回调
            aidl.linkToDeath(mDeathRecipient, 0);
            // linkToDeath runs before the proxy is stored; if it throws, the catch below logs it
            // and mIOpenPlatform stays null.
            mIOpenPlatform = IOpenPlatform.Stub.asInterface(aidl);
            // Unlike the service path, auth is queued here only when a proxy was obtained.
            if (mIOpenPlatform != null) {
                //联通
                notifyOutCallback(200);

                //认证
                mHandler.sendEmptyMessage(MSG_TRY_AUTH);
            } else {
                //联通异常
                notifyOutCallback(201);
            }
        } catch (Exception e) {
            LogX.e(LOG_TAG, "Exception, " + e);
        } finally {
            // The cursor is closed on every exit, including the early returns above.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 解绑AIDL
     */
    private void unbindAIDL() {
        // Runs on the worker thread through doDisconnect and returns at once when no proxy is
        // held.
        if (mIOpenPlatform == null) {
            LogX.d(LOG_TAG, "ignore unbindAIDL");
            return;
        }

        if (Utils.getApp() == null) {
            LogX.e(LOG_TAG, "application is null!");
            return;
        }

        final Uri uri = new Uri.Builder()
                .authority("com.iflytek.xiri.open.binder")
                .scheme(ContentResolver.SCHEME_CONTENT)
                .appendQueryParameter("pkg", Utils.getApp().getPackageName())
                .appendQueryParameter("action", "binder")
                .build();

        LogX.d(LOG_TAG, "delete uri=" + uri.toString());

        // Asks the provider to release the binder for this package. Local state is cleared only
        // when exactly one row is reported deleted; with 0, or any other count, the proxy stays
        // held.
        int count = Utils.getApp().getContentResolver()
                .delete(uri, null, null);

        LogX.d(LOG_TAG, "unbindAIDL count:" + count);

        if (count == 1) {
            if (mIOpenPlatform != null) {
                // Unlinking stops the death recipient from firing for a binder this object has
                // already dropped.
                mIOpenPlatform.asBinder()
                        .unlinkToDeath(mDeathRecipient, 0);
            }
            mIOpenPlatform = null;
            mAuthPass = false;
            notifyOutCallback(0);
        }
    }

    /***
     * 通知外部状态
     */
    private void notifyOutCallback(final int status) {
        // The callback always runs on the main thread, and mOpCallback is read at run time, so
        // notifications still queued when unInit nulls it are dropped.
        mHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (mOpCallback != null) {
                            mOpCallback.onStatusChanged(status);
                        }
                    }
                }
        );

    }

    /**
     * 管理着各种OpManager
     */
    private SparseArray<FeatureManager> mMgrList;


    /**
     * 根据type获取一个manager
     */
    @Nullable
    private FeatureManager getMgr(int type) {
        // Returns null when no manager has been created for the type yet; getters treat that as
        // the cue to create one.
        return mMgrList.get(type);
    }

    /**
     * 给管理器中添加一个manager
     */
    private void setMgr(int type, @NonNull FeatureManager mgr) {
        // Getters call this only after getMgr returned null, so each type code holds at most one
        // manager.
        mMgrList.append(type, mgr);
    }

    /**
     * 消息体管理
     */
    private final MsgHelper mMsgHelper;

    /**
     * 处理机制
     */
    private Handler mHandler;

    /**
     * 异步处理push消息
     */
    private Handler mWorkHandler;

    /***
     * 是否认证通过
     */
    private boolean mAuthPass;

    @Override
    public boolean init(@NonNull Context context, String appId, XiriOpCallback callback) {
        // A repeat call returns true without changing the app id, callback or connection mode,
        // even if the arguments differ.
        if (mInit.get()) {
            LogX.d(LOG_TAG, "ignore call init");
            return true;
        }

        Application application = null;
        // Only an Activity or an Application is accepted; any other Context, such as a Service,
        // returns false and leaves the manager uninitialised.
        if (context instanceof Activity) {
            application = ((Activity) context).getApplication();
        } else if (context instanceof Application) {
            application = (Application) context;
        } else {
            LogX.e(LOG_TAG, "Context is not Activity or Application!");
            return false;
        }

        // Utils.init comes first because doInit, checkReceiver and the bind paths all read
        // Utils.getApp().
        Utils.init(application);

        // compareAndSet closes the gap between the get check above and the set, so only one of two
        // concurrent callers goes on.
        if (mInit.compareAndSet(false, true)) {
            // false selects the service-binding path in doConnect and doDisconnect and makes
            // sendMessage2Xiri pass mIOPCallback for pushes.
            mUseProvider = false;
            mAppId = appId;
            mOpCallback = callback;
            if (doInit()) {
                LogX.w(LOG_TAG, "Init, try connect");
                //启动广播的支持
                if (REG_RECEIVER) {
                    checkReceiver(application, true);
                }
                doConnect();
            } else {
                // On failure, status 100 is posted and mInit stays true, so a later init is
                // ignored until unInit resets it.
                notifyOutCallback(100);
            }
        }
        // true is returned even when doInit failed; that failure shows only as status 100 on the
        // callback.
        return true;
    }

    /***
     * Aidl Binder
     */
    private class AidlBinder extends IOpenPlatform.Stub {

        /**
         * This stub only receives pushes from the service on the provider path, so its auth
         * returns null.
         */
        @Override
        public Bundle auth(Bundle data, IOPCallback callback) {
            return null;
        }

        @Override
        public Bundle send(Bundle data) {
            // Parsing happens later on the worker thread; the service's send call gets null back
            // at once.
            postHandleEvent(data);
            return null;
        }
    }

    /***
     * 处理push，在工作线程中执行
     */
    private void postHandleEvent(final Bundle bundle) {
        // A null bundle, or a missing worker handler, drops the push silently.
        if (bundle != null) {
            if (mWorkHandler != null) {
                mWorkHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final BaseResult baseResult = new BaseResult(bundle);
                        // A push that BaseResult rejects drops the whole connection, not just this
                        // message.
                        if (baseResult.isLegal()) {
                            LogX.d(LOG_TAG, "[aidl callback]:" + baseResult.toString());
                            handleResultEvent(baseResult);
                        } else {
                            LogX.e(LOG_TAG, "[aidl callback]:illegal, disconnect");
                            doDisconnect();
                        }
                    }
                });
            }
        }
    }

    /***
     * aidl call 2 xiri
     */
    @Nullable
    private Bundle sendMessage2Xiri(int action, Bundle msgBundle) {
        // The request is the MsgHelper header for the action merged with the caller's bundle;
        // Bundle.putAll lets caller keys replace header keys of the same name.
        Bundle ret = null;
        if (mIOpenPlatform != null) {
            Bundle sendBundle = mMsgHelper.getBundle(action);
            if (msgBundle != null) {
                sendBundle.putAll(msgBundle);
            }
            try {
                //注册
                if (action == 1001) {
                    // In provider mode the auth bundle carries mBinder, which the service later
                    // calls send on; in binding mode mIOPCallback is passed as the auth callback
                    // instead.
                    if (mUseProvider) {
                        if (mBinder == null) {
                            mBinder = new AidlBinder();
                        }

                        //认证
                        if (Build.VERSION.SDK_INT
                                >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            // putBinder exists only from API 18; older devices get the binder
                            // wrapped in a BinderWrapper parcelable.
                            sendBundle.putBinder("binder", mBinder);
                        } else {
                            sendBundle.putParcelable("binder", new BinderWrapper(mBinder));
                        }
                    }
                    LogX.d(LOG_TAG, "[aidl init]:" + sendBundle.toString());

                    ret = mIOpenPlatform.auth(sendBundle, mUseProvider ? null : mIOPCallback);
                } else {
                    //鉴权不成功，不可继续发送
                    if (!mAuthPass) {
                        // Every action other than 1001 is refused until an auth push with status 1
                        // sets mAuthPass, and the caller then gets null, as with no connection.
                        LogX.e(LOG_TAG, "Not allow send2xiri,auth failed!" + action);
                        return null;
                    }

                    LogX.d(LOG_TAG, "[aidl call]:" + sendBundle.toString());
                    ret = mIOpenPlatform.send(sendBundle);
                }
            } catch (Exception e) {
                LogX.e(LOG_TAG, "Exception:" + e);
                // Only a failed auth is retried, 1000 ms later through MSG_TRY_AUTH, which resends
                // only if still connected; failed feature sends are not retried.
                if (action == 1001) {
                    LogX.d(LOG_TAG, "delay [aidl init]");
                    mHandler.sendEmptyMessageDelayed(MSG_TRY_AUTH, 1000L);
                }
            }
        } else {
            LogX.e(LOG_TAG, "service not connect!" + action);
        }
        return ret;
    }

    /**
     * redirect the feedback
     */
    private IOPCallback.Stub mIOPCallback = new IOPCallback.Stub() {
        @Override
        public void onPush(Bundle bundle) {
            // Binding-mode pushes go down the same worker-thread path as provider-mode pushes from
            // AidlBinder.send.
            postHandleEvent(bundle);
        }
    };

    /**
     * 不是共存的类型
     * <p>
     * 语义(2200)和文本(2000)互斥，开启其中一个时，使另一个失效
     */
    private void checkMutuallyExclusive(int type, Bundle bundle) {
        // A null bundle is ignored, so a send with no extras never invalidates the other manager.
        if (bundle == null) {
            return;
        }

        if (type == 2200 ||
                type == 2000) {
            // The "_action" key is read with a default of "", so a missing key does not count as
            // "1". For example, a send for 2200 with "_action" "1" calls invalid() on the 2000
            // manager, and does nothing if that manager was never created.
            String action = bundle.getString("_action", "");
            if ("1".equals(action)) {
                if (type == 2200) {
                    FeatureManager mgr = getMgr(2000);
                    if (mgr != null && mgr instanceof IText) {
                        ((IText) mgr).invalid();
                    }
                } else {
                    FeatureManager mgr = getMgr(2200);
                    if (mgr != null && mgr instanceof ISemantic) {
                        ((ISemantic) mgr).invalid();
                    }
                }
            }
        }
    }

    /**
     * 向服务发送消息的代理
     */
    private IOpenAgent mOpenAgent = new IOpenAgent() {
        @Override
        public IResult send(int type, Bundle msgBundle) {
            // The other feature is invalidated before sending, so it stays invalid even when the
            // send then fails or returns null.
            checkMutuallyExclusive(type, msgBundle);
            Bundle ret = sendMessage2Xiri(type, msgBundle);
            if (ret != null) {
                final IResult baseResult = new BaseResult(ret);
                if (baseResult.isLegal()) {
                    LogX.d(LOG_TAG, "return:" + baseResult.toString());
                    // A reply whose type matches the request goes back to the caller. A reply of a
                    // different type is dispatched like a push, and the caller gets null.
                    if (baseResult.getType() == type) {
                        return baseResult;
                    } else {
                        //重新分配一下，执行callback
                        LogX.i(LOG_TAG, "[Return 2 callback]");
                        postHandleEvent(ret);
                    }
                } else {
                    LogX.e(LOG_TAG, "return not legal!" + baseResult.toString());
                }
            } else {
                LogX.d(LOG_TAG, "return: null");
            }
            // Null covers no connection, no auth yet, a thrown call, an illegal reply and a type
            // mismatch alike.
            return null;
        }
    };

    /**
     * 恢复功能相关
     */
    private void recoveryFeature() {
        // Called only on the first switch to authorised, and it calls recovery on every registered
        // manager in ascending type order.
        StringBuilder sb = new StringBuilder("recoveryFeature");
        for (int i = 0; i < mMgrList.size(); i++) {
            FeatureManager mgr = mMgrList.valueAt(i);
            mgr.recovery();
            sb.append(",").append(mgr);
        }
        LogX.d(LOG_TAG, sb.toString());
    }

    /**
     * 解析并回调给相应的manager
     */
    private void handleResultEvent(final IResult result) {
        final int type = result.getType();

        // Runs on the worker thread; auth results (type 1001) change connection state here, while
        // all other types go to their manager on the main thread.
        if (1001 == type) {
            int status = result.getStatus();
            //认证成功
            if (status == 1) {
                // Only the switch from unauthorised acts, so repeated status-1 pushes neither
                // rerun recovery nor post status 103 again.
                if (!mAuthPass) {
                    mAuthPass = true;
                    LogX.i(LOG_TAG, "auth success");
                    recoveryFeature();
                    notifyOutCallback(103);
                }
            } else if (status == 2) {
                //认证失败
                mAuthPass = false;
                LogX.e(LOG_TAG, "auth failed");
                // Status 101 is posted before disconnecting, and the disconnect then posts its own
                // status 0.
                notifyOutCallback(101);
                //取消注册，解绑
                doDisconnect();
            } else if (status == 3) {
                //认证中...
                LogX.d(LOG_TAG, "auth ing");
                notifyOutCallback(102);
            }
        } else {
            // Posted to the main thread so that managers get results on the same thread as their
            // callers; types with no manager are logged and dropped.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    FeatureManager mgr = getMgr(type);
                    if (mgr != null) {
                        mgr.onResult(result);
                    } else {
                        LogX.e(LOG_TAG, "handleResultEvent not " + type);
                    }
                }
            });
        }
    }

    /**
     * Before any auth reply, mApiLevel is 0, so checkApiLevel(1) returns false.
     */
    private boolean checkApiLevel(int level) {
        return getApiLevel() >= level;
    }


    /**
     * Identical to init except that mUseProvider is set to true, which sends connect, disconnect
     * and auth through the content-provider path.
     */
    @Override
    public boolean init2(@NonNull Context context, String appId, XiriOpCallback callback) {
        if (mInit.get()) {
            LogX.d(LOG_TAG, "ignore call init");
            return true;
        }

        Application application = null;
        if (context instanceof Activity) {
            application = ((Activity) context).getApplication();
        } else if (context instanceof Application) {
            application = (Application) context;
        } else {
            LogX.e(LOG_TAG, "Context is not Activity or Application!");
            return false;
        }

        Utils.init(application);

        if (mInit.compareAndSet(false, true)) {
            mUseProvider = true;
            mAppId = appId;
            mOpCallback = callback;
            if (doInit()) {
                LogX.w(LOG_TAG, "Init, try connect");
                //启动广播的支持
                if (REG_RECEIVER) {
                    checkReceiver(application, true);
                }
                doConnect();
            } else {
                notifyOutCallback(100);
            }
        }
        return true;
    }

    @Override
    public int getApiLevel() {
        return mApiLevel;
    }

    @Override
    public boolean isConnect() {
        // True as soon as a proxy is held, whether or not auth has passed, so a connected manager
        // may still refuse sends.
        return mIOpenPlatform != null;
    }

    @Override
    public void doConnect() {
        // A no-op before init and after unInit. The provider path is moved to the worker thread,
        // while the service bind runs on the caller's thread.
        if (mInit.get()) {
            if (mUseProvider) {
                mWorkHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //异步处理
                        bindAIDL();
                    }
                });
            } else {
                bindService();
            }
        }
    }

    @Override
    public void doDisconnect() {
        // Like doConnect, it does nothing unless init has run; unInit relies on calling it before
        // clearing mInit.
        if (mInit.get()) {
            LogX.d(LOG_TAG, "doDisconnect");
            if (mUseProvider) {
                mWorkHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //异步处理
                        unbindAIDL();
                    }
                });
            } else {
                unbindService();
            }
        }
    }

    @Override
    public IEvaluation getEvaMgr() {
        // Returns null before init. Each getter creates its manager once per type code and returns
        // that same instance until unInit clears the list. The code is the type that sends carry
        // and that pushes are dispatched by.
        if (!mInit.get()) {
            return null;
        }

        int type = 2300;
        FeatureManager mgr = getMgr(type);
        if (mgr == null) {
            mgr = new EvaluationManager(type, mOpenAgent);
            setMgr(type, mgr);
        }

        return ((IEvaluation) mgr);
    }

    @Override
    public ITts getTtsMgr() {
        if (!mInit.get()) {
            return null;
        }

        int type = 2100;
        FeatureManager mgr = getMgr(type);
        if (mgr == null) {
            mgr = new TtsManager(type, mOpenAgent);
            setMgr(type, mgr);
        }

        return ((ITts) mgr);
    }

    @Override
    public IText getTextMgr() {
        if (!mInit.get()) {
            return null;
        }

        // Type 2000 is also the code checkMutuallyExclusive pairs with 2200.
        int type = 2000;
        FeatureManager mgr = getMgr(type);
        if (mgr == null) {
            mgr = new TextManager(type, mOpenAgent);
            setMgr(type, mgr);
        }

        return ((IText) mgr);
    }

    @Override
    public ISemantic getSemanticMgr() {
        if (!mInit.get()) {
            return null;
        }

        // Type 2200 is the counterpart of 2000 in checkMutuallyExclusive.
        int type = 2200;
        FeatureManager mgr = getMgr(type);
        if (mgr == null) {
            mgr = new SemanticManager(type, mOpenAgent);
            setMgr(type, mgr);
        }

        return ((ISemantic) mgr);
    }

    @Nullable
    @Override
    public IUiEvent getUiEventMgr() {
        if (!mInit.get()) {
            return null;
        }

        int type = 2400;
        FeatureManager mgr = getMgr(type);
        if (mgr == null) {
            mgr = new UiEventManager(type, mOpenAgent);
            setMgr(type, mgr);
        }

        return ((IUiEvent) mgr);
    }

    @Nullable
    @Override
    public IEnv getEnvMgr() {
        if (!mInit.get()) {
            return null;
        }

        int type = 2500;
        FeatureManager mgr = getMgr(type);
        if (mgr == null) {
            mgr = new EnvManager(type, mOpenAgent);
            setMgr(type, mgr);
        }

        return ((IEnv) mgr);
    }

    @Nullable
    @Override
    public IFeedback getFeedbackMgr() {
        if (!mInit.get()) {
            return null;
        }
        // Created lazily like the other managers; null before init.
        int type = 2600;
        FeatureManager mgr = getMgr(type);
        if (mgr == null) {
            mgr = new FeedbackManager(type, mOpenAgent);
            setMgr(type, mgr);
        }
        return ((IFeedback) mgr);
    }

    @Nullable
    @Override
    public IInput getInput() {
        if (!mInit.get()) {
            return null;
        }

        // Type 2700 gets the same lazy, one-per-type creation as the other getters.
        int type = 2700;
        FeatureManager mgr = getMgr(type);
        if (mgr == null) {
            mgr = new InputManager(type, mOpenAgent);
            setMgr(type, mgr);
        }

        return (IInput) mgr;
    }

    /**
     * doDisconnect runs first, while mInit is still true, because it does nothing once mInit is
     * cleared. In provider mode the actual unbind runs later on the worker thread.
     */
    @Override
    public void unInit() {
        //断开连接
        doDisconnect();

        //是否清除
        if (mInit.compareAndSet(true, false)) {
            //注销启动广播接收器
            if (REG_RECEIVER) {
                // Unregisters with Utils.getApp(), the same Application given to checkReceiver in
                // init.
                checkReceiver(Utils.getApp(), false);
            }

            StringBuilder sb = new StringBuilder("call unInit:");

            Context context = Utils.getApp();
            if (context != null) {
                sb.append(",UAL");
                //取消前后台监听
                if (mCheckActivity) {
                    // The foreground listener is removed only when an application is set;
                    // otherwise it stays registered.
                    ForegroundTracker.removeListener(XiriOPManager.class);
                }
            }

            for (int i = 0; i < mMgrList.size(); i++) {
                FeatureManager mgr = mMgrList.valueAt(i);
                // Each manager is torn down and then the list is cleared, so the getters build
                // fresh managers after a later init.
                mgr.unInit();
                sb.append(",").append(mgr);
            }

            mMgrList.clear();
            // Status notifications posted by the disconnect above read mOpCallback when they run,
            // so they are dropped if this line runs before them on the main thread.
            mOpCallback = null;
            LogX.d(LOG_TAG, sb.toString());
        } else {
            LogX.d(LOG_TAG, "ignore call unInit");
        }
    }

}
