/*
 * Bound Android service that runs a purchase: onStart builds ServiceDetails from the intent, picks
 * a BillingProcessor by billing method and opens a ServerConnection. Processor and connection
 * callbacks arrive through the PaymentListener and ConnectionListener methods; results are posted
 * to the main looper as MessageReadyTask, ResultTask, FlushTask or StopTask. handleResult blocks
 * its caller on waitLock until onParamsReceived supplies parameters and notifies. The waiting and
 * stopped flags, guarded by flagLock, decide whether service-list and stop events are forwarded to
 * the UI side.
 */
package com.obbelia.android;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.obbelia.android.lib.model.BillingMessage;
import com.obbelia.android.lib.model.BillingProcessor;
import com.obbelia.android.lib.model.ConnectionListener;
import com.obbelia.android.lib.model.DcbBillingProcessor;
import com.obbelia.android.lib.model.GetJarProcessor;
import com.obbelia.android.lib.model.MessageBuilder;
import com.obbelia.android.lib.model.MessageListener;
import com.obbelia.android.lib.model.Offer;
import com.obbelia.android.lib.model.PaymentInfo;
import com.obbelia.android.lib.model.PaymentListener;
import com.obbelia.android.lib.model.ServerConnection;
import com.obbelia.android.lib.model.ServiceDetails;
import com.obbelia.android.lib.model.SmsBillingProcessor;
import com.obbelia.android.lib.model.SmsFilterConfig;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class ObbeliaService extends Service implements ConnectionListener, PaymentListener {

    private final Binder binder = new ServiceBinder(this);

    /**
     * Every UI-facing task is posted to the main thread through this handler, whatever thread the
     * callback ran on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingProcessor processor = null;

    /**
     * Package-visible so the posted tasks can reach it; written under the service's monitor by
     * setListener.
     */
    MessageListener listener = null;

    ServiceDetails config;

    /**
     * Monitor pairing handleResult's wait with onParamsReceived's notify.
     */
    Object waitLock = new Object();

    private ServerConnection connection;

    private Object flagLock = new Object();

    /**
     * Set by startConnection; tells onServiceList and onStop that a caller expects a follow-up
     * task.
     */
    private volatile boolean waiting = false;

    /**
     * Once true, startConnection refuses to connect again.
     */
    private volatile boolean stopped = false;

    /**
     * Closes the DatabaseManager on every path, so the caller must not use it afterwards; returns
     * true only when a message was published and a MessageReadyTask posted.
     */
    private boolean checkMessage(DatabaseManager dm, BillingMessage message) {
        if (message != null) {
            if (message.getStatus() == 2) {
                // Message was billed
                message.publish(this);
                handler.post(new MessageReadyTask(this, message));
                dm.close();
                return true;
            } else if (message.getStatus() == 1) {
                // Pending messages are only re-checked within 12 hours of sending
                if ((System.currentTimeMillis() - message.getTimestamp()) < 43200000L) {
                    MessageUpdater updater = new MessageUpdater(this, dm.getDatabase());
                    updater.update(message);

                    // After the server refresh, a message that is still pending counts as
                    // restorable as well as a billed one.
                    if (message.getStatus() == 1 || message.getStatus() == 2) {
                        message.publish(this);
                        handler.post(new MessageReadyTask(this, message));
                        dm.close();
                        return true;
                    }
                }
            }
        }
        dm.close();
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the processor and detaches this service as its listener so it cannot call back
        // into a destroyed service.
        releaseProcessor();
    }

    private void releaseProcessor() {
        if (processor != null) {
            processor.stop();
            processor.setListener(null);
            processor = null;
        }
    }

    public final MessageListener getListener() {
        return listener;
    }

    @Override
    public final void handleResult(DialogWrapper result) {
        // The caller's thread blocks until onParamsReceived notifies; calling this from the main
        // thread would keep the posted ResultTask from ever running.
        handler.post(new ResultTask(this, result));
        synchronized (waitLock) {
            try {
                waitLock.wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    public final void startPurchase(Offer product, String productName) {
        try {
            // Any previous processor is stopped first, so only one processor is active at a time.
            releaseProcessor();
            processor = new GetJarProcessor();
            processor.setListener(this);
            processor.setConfig(config);
            // Listener and config are set before init, the reverse of the order used in onStart.
            processor.init(this, DatabaseManager.getInstance(this));

            PaymentInfo info = new PaymentInfo();
            info.setProductId(product.getId());
            info.setPrice(Integer.toString(product.getPrice()));
            info.setCurrency(config.getCurrency());
            info.setAmount("0");
            info.setDirect(true);
            info.setOperator("GETJAR");
            info.setShortcode("0000");

            MessageBuilder builder = new MessageBuilder(config);
            builder.setSubscriberId(DeviceUtils.getSubscriberId(this)).setPaymentInfo(info);

            builder.setProduct(productName, 2);

            final BillingMessage message = builder.build();

            // The first configured action is assumed to be an HttpAction; a different type or an
            // empty list throws and is only logged.
            HttpAction action = (HttpAction) config.getActions().get(0);

            action.addParam(new Param("app_id", product.getAppId(), true));

            final String amountDescription = "Amount: " + message.getAmount();
            processor.send(message);
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    @Override
    public final void onPaymentComplete(BillingMessage message) {
        message.publish(this);

        // Saves a fresh SmsFilterConfig and starts StatusUpdateService only when filters exist, so
        // later SMS confirmations can still be tracked.
        SmsFilterConfig config = new SmsFilterConfig(this);
        config.save();
        if (config.getCount() > 0) {
            StatusUpdateService.start(this);
        }
        handler.post(new MessageReadyTask(this, message));
    }

    /**
     * Sets the callback that receives payment events.
     */
    public final synchronized void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public final void onParamsReceived(Map rawParamMap) {
        for (Object item : rawParamMap.keySet()) {
            // Keys and values are cast to String, so any other type throws ClassCastException here
            // before the waiting thread is woken.
            processor.setParam((String) item, (String) rawParamMap.get(item));
        }
        // Wakes the thread parked in handleResult after the processor has its parameters.
        synchronized (waitLock) {
            waitLock.notify();
        }
    }

    @Override
    public final void onServicesUpdated(Offer[] services) {
    }

    public final boolean restorePayment(String productName, String serviceId, String appSecret) {
        DatabaseManager dm = DatabaseManager.getInstance(getApplicationContext());
        SQLiteDatabase database = dm.getDatabase();
        // Local data is tried first; the server is only asked when no row exists for this product
        // and service.
        BillingMessage message = BillingMessage.findByProduct(database, serviceId, productName);
        boolean result = false;
        if (message != null) {
            result = checkMessage(dm, message);
        } else {
            MessageFetcher fetcher = new MessageFetcher(this, database);
            fetcher.fetch(serviceId, appSecret, productName);
            message = BillingMessage.findByProduct(database, serviceId, productName);
            result = checkMessage(dm, message);
        }
        return result;
    }

    public final void sendMessage(BillingMessage message) {
        processor.send(message);
    }

    @Override
    public final void onServiceList(Offer[] serviceList) {
        // An empty service list marks the service stopped, which makes later startConnection calls
        // return false.
        if (serviceList.length == 0) {
            stopped = true;
        }
        config.setServices(serviceList);
        synchronized (flagLock) {
            if (waiting) {
                handler.post(new FlushTask(this));
            }
        }
    }

    public final boolean startConnection() {
        if (stopped) {
            return false;
        } else {
            // Setting waiting under flagLock lets onServiceList and onStop post their follow-up
            // tasks for this request.
            synchronized (flagLock) {
                waiting = true;
                try {
                    // The connection is created once and reused; a malformed server URL is
                    // ignored.
                    if ((connection == null) && !TextUtils.isEmpty(config.getServerUrl())) {
                        connection = new ServerConnection(this, config, new URI(config.getServerUrl()), this);
                    }
                } catch (URISyntaxException ignored) {
                }
            }
            connection.connect();
            return true;
        }
    }

    @Override
    public final void onStop() {
        stopped = true;
        synchronized (flagLock) {
            if (waiting) {
                handler.post(new StopTask(this));
            }
        }
    }

    public final void finishMessage(BillingMessage message) {
        synchronized (message) {
            // Billing method 1 resets the message to MESSAGE_STATUS_NOT_SENT, under the message's
            // own monitor.
            if (config.getBillingMethod() == 1) {
                message.setStatus(0);
            }
        }
        if (processor != null) {
            // Only DCB processors need finishPayment before being stopped.
            if (processor instanceof DcbBillingProcessor) {
                DcbBillingProcessor billingProcessor = (DcbBillingProcessor) processor;
                billingProcessor.finishPayment();
            }
            processor.stop();
        }
    }

    @Override
    public void onStart(Intent intent, int flags) {
        super.onStart(intent, flags);
        // Without this extra bundle the intent is ignored and existing state is left untouched.
        Bundle extra = intent.getBundleExtra("com.obbelia.android.extra.SERVICE");
        if (extra != null) {
            config = new ServiceDetails(this, extra);
            // When the bundle already lists services, a processor is prepared immediately;
            // otherwise the server is asked for them through startConnection.
            if (config.getServiceCount() > 0) {
                String dcbDescription = "Service is DCB? " + (config.getBillingMethod() == 1);
                if (processor != null) {
                    releaseProcessor();
                }
                if(processor == null) {
                    // Method 1 uses DCB billing, and any value other than 1 or 2 falls back to SMS
                    // billing.
                    if (config.getBillingMethod() == 1) {
                        processor = new DcbBillingProcessor();
                    } else if (config.getBillingMethod() == 2) {
                        DebugLog.error("CMCC SDK is not included!");
                    } else {
                        processor = new SmsBillingProcessor();
                    }

                    processor.init(this, DatabaseManager.getInstance(getApplicationContext()));
                    processor.setConfig(config);
                    processor.setListener(this);
                }

                OperatorInfo operator = DeviceUtils.getOperatorInfo(this);
                // The operator's MCC and MNC are passed to the processor as string parameters.
                processor.setParam("mcc", Integer.toString(operator.mcc));
                processor.setParam("mnc", Integer.toString(operator.mnc));
                try {
                    if ((connection == null) && !TextUtils.isEmpty(config.getServerUrl())) {
                        connection = new ServerConnection(this, config, new URI(config.getServerUrl()), this);
                        connection.connect();
                    }
                } catch (URISyntaxException ignored) {
                }
            } else if (config.getServerUrl() != null) {
                startConnection();
            }
        }
    }
}
